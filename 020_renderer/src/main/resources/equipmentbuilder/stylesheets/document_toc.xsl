<?xml version="1.0" encoding="UTF-8"?>
<!-- The table of contents printed in the specification, from the same TOC template as the
     navigation one (see navigation_toc.xsl). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" omit-xml-declaration="yes" encoding="UTF-8"/>
  <xsl:template match="/*">
    <div class="toc">
      <h2>Table of contents</h2>
      <ol>
        <xsl:for-each select="entry | userdata/equipmenttoc/entry">
          <li><a href="#{@anchor}"><xsl:value-of select="@title"/></a></li>
        </xsl:for-each>
      </ol>
    </div>
  </xsl:template>
</xsl:stylesheet>
