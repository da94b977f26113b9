<?xml version="1.0" encoding="UTF-8"?>
<!-- A tree payload (a root holding TREENODE elements with CONTENT key/value children) as JSON
     text: {"ROOT":{"TREENODE":[{"attr":"v",...,"CONTENT":{"key":{"value":"v"}}}],"attr":"v"}} -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text" encoding="UTF-8"/>

  <xsl:template match="/*">
    <xsl:text>{"</xsl:text><xsl:value-of select="name()"/><xsl:text>":{"TREENODE":[</xsl:text>
    <xsl:apply-templates select="TREENODE"/>
    <xsl:text>]</xsl:text>
    <xsl:for-each select="@*">
      <xsl:text>,"</xsl:text><xsl:value-of select="name()"/><xsl:text>":"</xsl:text><xsl:value-of select="."/><xsl:text>"</xsl:text>
    </xsl:for-each>
    <xsl:text>}}</xsl:text>
  </xsl:template>

  <xsl:template match="TREENODE">
    <xsl:text>{</xsl:text>
    <xsl:for-each select="@*">
      <xsl:text>"</xsl:text><xsl:value-of select="name()"/><xsl:text>":"</xsl:text><xsl:value-of select="."/><xsl:text>",</xsl:text>
    </xsl:for-each>
    <xsl:text>"CONTENT":{</xsl:text>
    <xsl:for-each select="CONTENT">
      <xsl:text>"</xsl:text><xsl:value-of select="@key"/><xsl:text>":{</xsl:text>
      <xsl:if test="@editable">
        <xsl:text>"editable":"</xsl:text><xsl:value-of select="@editable"/><xsl:text>",</xsl:text>
      </xsl:if>
      <xsl:text>"value":"</xsl:text><xsl:value-of select="@value"/><xsl:text>"}</xsl:text>
      <xsl:if test="position() != last()"><xsl:text>,</xsl:text></xsl:if>
    </xsl:for-each>
    <xsl:text>}}</xsl:text>
    <xsl:if test="position() != last()"><xsl:text>,</xsl:text></xsl:if>
  </xsl:template>
</xsl:stylesheet>
