<?xml version="1.0" encoding="UTF-8"?>
<!-- The table-of-contents entries of a project's equipment, from the project XML
     (<specification>...<equipmentsection><equipment reference_name name/></equipmentsection>):
     <equipmenttoc><entry title anchor/>...</equipmenttoc>. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" omit-xml-declaration="yes" encoding="UTF-8"/>
  <xsl:template match="/*">
    <equipmenttoc>
      <xsl:for-each select="equipmentsection/equipment">
        <entry title="{@name}" anchor="{@reference_name}"/>
      </xsl:for-each>
    </equipmenttoc>
  </xsl:template>
</xsl:stylesheet>
