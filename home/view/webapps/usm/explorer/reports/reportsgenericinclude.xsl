<?xml version="1.0" encoding="UTF-8"?>
<!--
	Templates shared by the report pages. The report engine (JSinterpreter) reads this file for the
	script files it names in src attributes (the formatting functions it calls for report columns) and
	for the global variable block, whose values it takes from the user's tenant.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:import href="../generic.xsl"/>

	<xsl:template name="reportscripts">
<script global_vars='true'>
var currencySymbol = <xsl:value-of select="ictenant/iccurrencysymbol"/>
</script>
<script type="text/javascript" src="explorer/reports/reports.js"></script>
	</xsl:template>
</xsl:stylesheet>
