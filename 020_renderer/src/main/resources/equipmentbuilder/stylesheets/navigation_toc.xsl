<?xml version="1.0" encoding="UTF-8"?>
<!-- The navigation table of contents: the library's TOC template (<table_of_contents><entry title
     anchor/>...<userdata><settings/><equipmenttoc/></userdata></table_of_contents>) as XHTML links
     into the specification preview, the equipment entries after the template's own. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" omit-xml-declaration="yes" encoding="UTF-8"/>
  <xsl:template match="/*">
    <ul class="navigation">
      <xsl:for-each select="entry | userdata/equipmenttoc/entry">
        <li><a href="#{@anchor}" target="specification"><xsl:value-of select="@title"/></a></li>
      </xsl:for-each>
    </ul>
  </xsl:template>
</xsl:stylesheet>
