<?xml version="1.0" encoding="UTF-8"?>
<!--
	The log-in form. It posts username, pass and domain with Node=iclaunchpad.launch to the servlet,
	which signs the user in and goes on to the launch pad, or comes back here with Args=LoginInvalid...;
	the login node's plugin method turns that code into loginStatus, shown with the text of
	locale/<dir>/login.xml. A page asked for before signing in comes back as previousUrl.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8" indent="yes"/>

	<xsl:param name="previousUrl" select="''"/>
	<xsl:param name="domain" select="''"/>

	<xsl:variable name="servlet" select="normalize-space(/xmlRoot/icservletname)"/>
	<xsl:variable name="text" select="/xmlRoot/login"/>
	<xsl:variable name="status" select="normalize-space(/xmlRoot/loginStatus)"/>

	<xsl:template match="/">
		<html>
			<head>
				<title><xsl:value-of select="$text/label[@id='title']"/></title>
			</head>
			<body>
				<h1><xsl:value-of select="$text/label[@id='title']"/></h1>
				<xsl:if test="$status != '' and $status != 'OK'">
					<p>
						<xsl:choose>
							<xsl:when test="$text/message[@id=$status]"><xsl:value-of select="$text/message[@id=$status]"/></xsl:when>
							<xsl:otherwise><xsl:value-of select="$status"/></xsl:otherwise>
						</xsl:choose>
					</p>
				</xsl:if>
				<form method="post" action="{$servlet}">
					<input type="hidden" name="Node" value="iclaunchpad.launch"/>
					<xsl:if test="$previousUrl != ''">
						<input type="hidden" name="previousUrl" value="{$previousUrl}"/>
					</xsl:if>
					<p>
						<label for="username"><xsl:value-of select="$text/label[@id='username']"/></label><br/>
						<input type="text" id="username" name="username"/>
					</p>
					<p>
						<label for="pass"><xsl:value-of select="$text/label[@id='password']"/></label><br/>
						<input type="password" id="pass" name="pass"/>
					</p>
					<p>
						<label for="domain"><xsl:value-of select="$text/label[@id='domain']"/></label><br/>
						<input type="text" id="domain" name="domain" value="{$domain}"/>
					</p>
					<p><input type="submit" value="{$text/label[@id='submit']}"/></p>
				</form>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
