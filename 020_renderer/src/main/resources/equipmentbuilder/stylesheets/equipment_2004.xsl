<?xml version="1.0" encoding="UTF-8"?>
<!--
  One equipment of a specification (CSI 2004 format) as an XHTML list item: its name and quantity as a link anchor,
  then its sequence of operation and its point list, each in a div. The
  sequence-and-points writer keeps li/a and every li/div.
  Input: <equipment index reference_name type name qty><pointlist><point name type is_trend
  is_alarm show_on_graphic/>...</pointlist><sequenceofoperation>...</sequenceofoperation></equipment>
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" omit-xml-declaration="yes" encoding="UTF-8"/>

  <xsl:template match="/equipment">
    <li value="{@index}">
      <a name="{@reference_name}"><xsl:value-of select="@name"/> (typical of <xsl:value-of select="@qty"/>)</a>
      <div class="sequence">
        <xsl:apply-templates select="sequenceofoperation/node()"/>
      </div>
      <xsl:if test="pointlist/point">
        <div class="points">
          <table border="1" cellpadding="3" cellspacing="0">
            <tr><th>Point</th><th>Type</th><th>Trend</th><th>Alarm</th><th>Graphic</th></tr>
            <xsl:for-each select="pointlist/point">
              <tr>
                <td><xsl:value-of select="@name"/></td>
                <td><xsl:value-of select="@type"/></td>
                <td><xsl:if test="@is_trend = 'true'">X</xsl:if></td>
                <td><xsl:if test="@is_alarm = 'true'">X</xsl:if></td>
                <td><xsl:if test="@show_on_graphic = 'true'">X</xsl:if></td>
              </tr>
            </xsl:for-each>
          </table>
        </div>
      </xsl:if>
    </li>
  </xsl:template>

  <!-- An input field shows its value. -->
  <xsl:template match="input">
    <span class="value"><xsl:value-of select="@value"/></span>
  </xsl:template>

  <xsl:template match="@*|node()">
    <xsl:copy>
      <xsl:apply-templates select="@*|node()"/>
    </xsl:copy>
  </xsl:template>
</xsl:stylesheet>
