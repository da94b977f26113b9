<?xml version="1.0" encoding="UTF-8"?>
<!-- The project's bidders (<bidders><bidder name=""/>...</bidders>) as an XHTML list. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" omit-xml-declaration="yes" encoding="UTF-8"/>
  <xsl:template match="/bidders">
    <div class="bidders">
      <h3>Approved bidders</h3>
      <ul>
        <xsl:for-each select="bidder"><li><xsl:value-of select="@name"/></li></xsl:for-each>
      </ul>
    </div>
  </xsl:template>
</xsl:stylesheet>
