<?xml version="1.0" encoding="UTF-8"?>
<!--
	Page of a report data view. The report engine (JSinterpreter) also reads this file for the script
	files it names in src attributes and for its global variable block, whose functions column formulas
	may call; in this plain form it names none, so formulas use plain JavaScript. The page itself is shown
	as any other page.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:import href="../generic.xsl"/>
</xsl:stylesheet>
