<?xml version="1.0" encoding="UTF-8"?>
<!-- The selected building codes (<codes><code description is_selected><section_reference
     description is_selected/></code></codes>) with their selected references, as an XHTML list. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" omit-xml-declaration="yes" encoding="UTF-8"/>
  <xsl:template match="/codes">
    <div class="codes">
      <h3>Codes and standards</h3>
      <ul>
        <xsl:for-each select="code[@is_selected = 'true']">
          <li>
            <xsl:value-of select="@description"/>
            <xsl:if test="section_reference[@is_selected = 'true']">
              <ul>
                <xsl:for-each select="section_reference[@is_selected = 'true']"><li><xsl:value-of select="@description"/></li></xsl:for-each>
              </ul>
            </xsl:if>
          </li>
        </xsl:for-each>
      </ul>
    </div>
  </xsl:template>
</xsl:stylesheet>
