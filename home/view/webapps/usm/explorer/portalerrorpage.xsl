<?xml version="1.0" encoding="UTF-8"?>
<!-- The error page of the login dashboards, cached by LoginDashboardServlet. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8" indent="yes"/>
	<xsl:template match="/">
		<html>
			<head><title><xsl:value-of select="/xmlRoot/portalerrorpage/label[@id='title']"/></title></head>
			<body>
				<h1><xsl:value-of select="/xmlRoot/portalerrorpage/label[@id='title']"/></h1>
				<p><xsl:value-of select="/xmlRoot/portalerrorpage/message[@id='error']"/></p>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
