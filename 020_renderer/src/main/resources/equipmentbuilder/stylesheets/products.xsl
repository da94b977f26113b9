<?xml version="1.0" encoding="UTF-8"?>
<!-- One product group (<products name><section name section_number><product name is_selected/>
     </section></products>): each section with selected products, and those products, as an
     XHTML list. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" omit-xml-declaration="yes" encoding="UTF-8"/>
  <xsl:template match="/products">
    <div class="products">
      <h3><xsl:value-of select="@name"/></h3>
      <ul>
        <xsl:for-each select="section[product/@is_selected = 'true']">
          <li>Section <xsl:value-of select="@section_number"/> - <xsl:value-of select="@name"/>
            <ul>
              <xsl:for-each select="product[@is_selected = 'true']"><li><xsl:value-of select="@name"/></li></xsl:for-each>
            </ul>
          </li>
        </xsl:for-each>
      </ul>
    </div>
  </xsl:template>
</xsl:stylesheet>
