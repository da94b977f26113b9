<?xml version="1.0" encoding="UTF-8"?>
<!--
  Renders an assembled specification or checklist (the library's XML template, whose "userdata"
  child the writers have filled) as one XHTML page: the template's own XHTML first, then every
  section under userdata in order, as the spec and checklist previews need.
  The template's content is evaluated against the project settings (userdata/settings/setting
  name= value=): <if setting="NAME"> keeps its content when the setting is "true", <unless
  setting="NAME"> when it is not, and <setting-value name="NAME"/> shows the setting's value.
  Sections under userdata that are no XHTML (glossary, part_1_general...) become a div of that class.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" omit-xml-declaration="yes" encoding="UTF-8"/>

  <xsl:variable name="settings" select="/*/userdata/settings/setting"/>

  <xsl:template match="/*">
    <html>
      <head><title><xsl:value-of select="@title"/></title></head>
      <body>
        <xsl:apply-templates select="node()[not(self::userdata)]"/>
        <xsl:apply-templates select="userdata/*[not(self::settings)]" mode="section"/>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="if">
    <xsl:if test="$settings[@name = current()/@setting]/@value = 'true'">
      <xsl:apply-templates/>
    </xsl:if>
  </xsl:template>

  <xsl:template match="unless">
    <xsl:if test="not($settings[@name = current()/@setting]/@value = 'true')">
      <xsl:apply-templates/>
    </xsl:if>
  </xsl:template>

  <xsl:template match="setting-value">
    <xsl:value-of select="$settings[@name = current()/@name]/@value"/>
  </xsl:template>

  <!-- XHTML sections made by the writers are taken as they are. -->
  <xsl:template match="div|ul|ol|table|p|h1|h2|h3|li" mode="section">
    <xsl:apply-templates select="."/>
  </xsl:template>

  <xsl:template match="equipmentsection" mode="section">
    <ol class="equipment"><xsl:apply-templates/></ol>
  </xsl:template>

  <xsl:template match="*" mode="section">
    <div class="{local-name()}"><xsl:apply-templates/></div>
  </xsl:template>

  <xsl:template match="@*|node()">
    <xsl:copy>
      <xsl:apply-templates select="@*|node()"/>
    </xsl:copy>
  </xsl:template>
</xsl:stylesheet>
