<?xml version="1.0" encoding="UTF-8"?>
<!-- The stylesheet of the pages' tables (TagTable hands it to the ControlHtmlTable control): the
     rows of the table's data become table rows, their values the cells. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html"/>
  <xsl:template match="/">
    <table class="ControlHtmlTable">
      <xsl:for-each select="/*/*">
        <tr id="{@id}">
          <xsl:for-each select="*">
            <td class="{name()}"><xsl:value-of select="."/></td>
          </xsl:for-each>
        </tr>
      </xsl:for-each>
    </table>
  </xsl:template>
</xsl:stylesheet>
