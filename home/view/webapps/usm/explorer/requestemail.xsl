<?xml version="1.0" encoding="UTF-8"?>
<!--
	The request as the body of a request e-mail: the sender's message (EmailRequest puts it in place of
	##msg## and shows the span), then the fields of the request as generic.xsl lists them, without menu.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:import href="generic.xsl"/>
	<xsl:output method="html" encoding="UTF-8" indent="yes"/>

	<xsl:template match="/">
		<html>
			<head>
				<title><xsl:call-template name="title"/></title>
			</head>
			<body>
				<p><span class="msg" style="display:none">##msg##</span></p>
				<ul>
					<xsl:apply-templates select="/xmlRoot/*[not(contains($frame, concat('|', name(), '|')))]" mode="data"/>
				</ul>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
