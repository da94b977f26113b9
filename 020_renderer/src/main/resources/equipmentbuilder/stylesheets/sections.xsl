<?xml version="1.0" encoding="UTF-8"?>
<!-- The selected related sections (<relatedsections><section name section_number is_selected/>
     </relatedsections>) as an XHTML list. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" omit-xml-declaration="yes" encoding="UTF-8"/>
  <xsl:template match="/relatedsections">
    <div class="relatedsections">
      <h3>Related sections</h3>
      <ul>
        <xsl:for-each select="section[@is_selected = 'true']">
          <li>Section <xsl:value-of select="@section_number"/> - <xsl:value-of select="@name"/></li>
        </xsl:for-each>
      </ul>
    </div>
  </xsl:template>
</xsl:stylesheet>
