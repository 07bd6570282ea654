<?xml version="1.0" encoding="UTF-8"?>
<!--
  Wizard GraphColl results (root <graphColl>, or an overflow file whose root is <extra>) to TSV:
  a header line (main file only), then one line per <word>, cells separated by tabs.
  Used by GeneratorBase.generateByTransform.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text" encoding="UTF-8"/>

	<xsl:template match="/">
		<xsl:if test="not(extra)">
			<xsl:text>ID&#9;status&#9;position&#9;collocate&#9;stat&#9;freq_coll&#9;freq_corpus&#10;</xsl:text>
		</xsl:if>
		<xsl:for-each select="/*/body//word | /extra/word">
			<xsl:call-template name="cell"><xsl:with-param name="value" select="ID"/></xsl:call-template>
			<xsl:text>&#9;</xsl:text>
			<xsl:call-template name="cell"><xsl:with-param name="value" select="status"/></xsl:call-template>
			<xsl:text>&#9;</xsl:text>
			<xsl:call-template name="cell"><xsl:with-param name="value" select="position"/></xsl:call-template>
			<xsl:text>&#9;</xsl:text>
			<xsl:call-template name="cell"><xsl:with-param name="value" select="collocate"/></xsl:call-template>
			<xsl:text>&#9;</xsl:text>
			<xsl:call-template name="cell"><xsl:with-param name="value" select="stat"/></xsl:call-template>
			<xsl:text>&#9;</xsl:text>
			<xsl:call-template name="cell"><xsl:with-param name="value" select="freq_coll"/></xsl:call-template>
			<xsl:text>&#9;</xsl:text>
			<xsl:call-template name="cell"><xsl:with-param name="value" select="freq_corpus"/></xsl:call-template>
			<xsl:text>&#10;</xsl:text>
		</xsl:for-each>
	</xsl:template>

	<!-- a cell's text, with tabs and line breaks turned into spaces -->
	<xsl:template name="cell">
		<xsl:param name="value"/>
		<xsl:value-of select="translate($value, '&#9;&#10;&#13;', '   ')"/>
	</xsl:template>
</xsl:stylesheet>
