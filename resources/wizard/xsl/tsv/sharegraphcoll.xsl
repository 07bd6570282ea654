<?xml version="1.0" encoding="UTF-8"?>
<!--
  Wizard shared GraphColl results (root <sharedgraphcoll>, or an overflow file whose root is <extra>) to TSV:
  a header line (main file only), then one line per <entry>, cells separated by tabs.
  Used by GeneratorBase.generateByTransform.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text" encoding="UTF-8"/>

	<xsl:template match="/">
		<xsl:if test="not(extra)">
			<xsl:text>ID&#9;term&#9;freq&#9;nbOriginNodes&#9;originNodes&#10;</xsl:text>
		</xsl:if>
		<xsl:for-each select="/*/body//entry | /extra/entry">
			<xsl:call-template name="cell"><xsl:with-param name="value" select="ID"/></xsl:call-template>
			<xsl:text>&#9;</xsl:text>
			<xsl:call-template name="cell"><xsl:with-param name="value" select="term"/></xsl:call-template>
			<xsl:text>&#9;</xsl:text>
			<xsl:call-template name="cell"><xsl:with-param name="value" select="freq"/></xsl:call-template>
			<xsl:text>&#9;</xsl:text>
			<xsl:call-template name="cell"><xsl:with-param name="value" select="nbOriginNodes"/></xsl:call-template>
			<xsl:text>&#9;</xsl:text>
			<xsl:call-template name="cell"><xsl:with-param name="value" select="originNodes"/></xsl:call-template>
			<xsl:text>&#10;</xsl:text>
		</xsl:for-each>
	</xsl:template>

	<!-- a cell's text, with tabs and line breaks turned into spaces -->
	<xsl:template name="cell">
		<xsl:param name="value"/>
		<xsl:value-of select="translate($value, '&#9;&#10;&#13;', '   ')"/>
	</xsl:template>
</xsl:stylesheet>
