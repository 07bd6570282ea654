<?xml version="1.0" encoding="UTF-8"?>
<!--
  Wizard KWIC single-file text view (root <kwic>, body of <line>text</line>) to TSV:
  a header line, then one line per <line>. Used by GeneratorBase.generateByTransform.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text" encoding="UTF-8"/>

	<xsl:template match="/">
		<xsl:if test="not(extra)">
			<xsl:text>line&#9;text&#10;</xsl:text>
		</xsl:if>
		<xsl:for-each select="/*/body/line | /extra/line">
			<xsl:value-of select="position()"/>
			<xsl:text>&#9;</xsl:text>
			<xsl:value-of select="translate(., '&#9;&#10;&#13;', '   ')"/>
			<xsl:text>&#10;</xsl:text>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
