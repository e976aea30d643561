<?xml version="1.0" encoding="UTF-8"?>
<!-- The dash item page of the login dashboards, cached by LoginDashboardServlet: its texts, the servlet name and the portal pages it names. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8" indent="yes"/>
	<xsl:template match="/">
		<html>
			<head><title><xsl:value-of select="/xmlRoot/portaldashitem/label[@id='title']"/></title></head>
			<body>
				<h1><xsl:value-of select="/xmlRoot/portaldashitem/label[@id='title']"/></h1>
				<p><xsl:value-of select="/xmlRoot/portaldashitem/label[@id='pages']"/> (<xsl:value-of select="normalize-space(/xmlRoot/icservletname)"/>)</p>
				<ul>
					<xsl:for-each select="/xmlRoot/icguinode/icguinodeinfo">
						<li><xsl:value-of select="normalize-space(.)"/></li>
					</xsl:for-each>
				</ul>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
