<?xml version="1.0" encoding="UTF-8"?>
<!-- The heading of the equipment part of a CSI 2004 specification, from the project XML: the
     number of equipment types and units. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" omit-xml-declaration="yes" encoding="UTF-8"/>
  <xsl:template match="/*">
    <div class="equipmentheader">
      <h2>Equipment</h2>
      <p><xsl:value-of select="count(equipmentsection/equipment)"/> equipment types,
        <xsl:value-of select="sum(equipmentsection/equipment/@qty)"/> units.</p>
    </div>
  </xsl:template>
</xsl:stylesheet>
