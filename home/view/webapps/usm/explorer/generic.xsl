<?xml version="1.0" encoding="UTF-8"?>
<!--
	Renders any result document as plain HTML: the menu as lists of links, the data of the page as
	nested lists of fields. An element that holds a Node child (and optional Args children) becomes a
	link to that node; launch pads of the menu and the links of a UI node link to their pages.
	Texts come from the locale file locale/<dir>/generic.xml, which the page generator adds to the
	document as the element "generic".
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8" indent="yes"/>

	<xsl:variable name="servlet" select="normalize-space(/xmlRoot/icservletname)"/>
	<xsl:variable name="text" select="/xmlRoot/generic"/>
	<xsl:variable name="node" select="/xmlRoot/icguinode | /xmlRoot/iclaunchpad"/>

	<!-- Elements the page generator adds around the data of every page (a user the page returns is data) -->
	<xsl:variable name="frame"
		select="'|icservletname|iccontextname|icproxyurl|icsysteminstall|icuser|ictenant|iclogout|icmultitenancy|iccurrencypolicy|icquantitypolicy|icguinode|iclaunchpad|menu|generic|login|exceptionInfo|Args|'"/>

	<xsl:template match="/">
		<html>
			<head>
				<title><xsl:call-template name="title"/></title>
			</head>
			<body>
				<xsl:if test="normalize-space(/xmlRoot/icuser/icuserid) != ''">
					<p>
						<xsl:value-of select="$text/label[@id='user']"/>
						<xsl:text> </xsl:text>
						<xsl:value-of select="normalize-space(/xmlRoot/icuser/icuserid)"/>
						<xsl:text> (</xsl:text>
						<xsl:value-of select="normalize-space(/xmlRoot/icuser/icdomainname)"/>
						<xsl:text>) | </xsl:text>
						<a href="{$servlet}?Node=icguinode.logout"><xsl:value-of select="$text/label[@id='logout']"/></a>
					</p>
				</xsl:if>
				<xsl:apply-templates select="/xmlRoot/menu"/>
				<h1><xsl:call-template name="title"/></h1>
				<xsl:apply-templates select="/xmlRoot/exceptionInfo"/>
				<xsl:if test="/xmlRoot/*[not(contains($frame, concat('|', name(), '|'))) or (self::icuser and not(icuserid))]">
					<ul>
						<xsl:apply-templates select="/xmlRoot/*[not(contains($frame, concat('|', name(), '|'))) or (self::icuser and not(icuserid))]" mode="data"/>
					</ul>
				</xsl:if>
				<xsl:if test="/xmlRoot/text()[normalize-space(.) != '']">
					<p><xsl:value-of select="/xmlRoot/text()"/></p>
				</xsl:if>
				<xsl:call-template name="links"/>
			</body>
		</html>
	</xsl:template>

	<xsl:template name="title">
		<xsl:choose>
			<xsl:when test="/xmlRoot/exceptionInfo"><xsl:value-of select="$text/label[@id='error']"/></xsl:when>
			<xsl:when test="normalize-space($node//ictitle) != ''"><xsl:value-of select="normalize-space($node//ictitle)"/></xsl:when>
			<xsl:when test="normalize-space($node//title) != ''"><xsl:value-of select="normalize-space($node//title)"/></xsl:when>
			<xsl:otherwise><xsl:value-of select="$text/label[@id='page']"/></xsl:otherwise>
		</xsl:choose>
	</xsl:template>

	<!-- The menu: each level of launch pads as a list of links, the selected one in bold -->
	<xsl:template match="menu">
		<div>
			<xsl:for-each select="*[*[launchpad_id]]">
				<ul>
					<xsl:for-each select="*[launchpad_id]">
						<li>
							<a href="{$servlet}?Node=iclaunchpad.{normalize-space(launchpad_id)}">
								<xsl:choose>
									<xsl:when test="normalize-space(is_selected) = 'true'">
										<b><xsl:value-of select="normalize-space(title)"/></b>
									</xsl:when>
									<xsl:otherwise><xsl:value-of select="normalize-space(title)"/></xsl:otherwise>
								</xsl:choose>
							</a>
						</li>
					</xsl:for-each>
				</ul>
			</xsl:for-each>
		</div>
	</xsl:template>

	<xsl:template match="exceptionInfo">
		<xsl:variable name="code" select="normalize-space(errorCode)"/>
		<p>
			<xsl:choose>
				<xsl:when test="$text/error[@id=$code]"><xsl:value-of select="$text/error[@id=$code]"/></xsl:when>
				<xsl:otherwise><xsl:value-of select="$code"/></xsl:otherwise>
			</xsl:choose>
			<xsl:if test="normalize-space(errorParams) != ''">
				<xsl:text> (</xsl:text><xsl:value-of select="normalize-space(errorParams)"/><xsl:text>)</xsl:text>
			</xsl:if>
		</p>
	</xsl:template>

	<!-- Links of the UI node to other nodes -->
	<xsl:template name="links">
		<xsl:variable name="links" select="$node//icguinodeinfo[normalize-space(.) != '']"/>
		<xsl:if test="$links">
			<ul>
				<xsl:for-each select="$links">
					<li><a href="{$servlet}?Node=icguinode.{normalize-space(.)}"><xsl:value-of select="normalize-space(.)"/></a></li>
				</xsl:for-each>
			</ul>
		</xsl:if>
	</xsl:template>

	<!-- Data: a link where the element names a node -->
	<xsl:template match="*[Node]" mode="data" priority="3">
		<li>
			<a>
				<xsl:attribute name="href">
					<xsl:value-of select="$servlet"/>
					<xsl:text>?Node=</xsl:text>
					<xsl:value-of select="normalize-space(Node)"/>
					<xsl:for-each select="Args">
						<xsl:text>&amp;Args=</xsl:text>
						<xsl:value-of select="normalize-space(.)"/>
					</xsl:for-each>
				</xsl:attribute>
				<xsl:call-template name="label"/>
			</a>
		</li>
	</xsl:template>

	<!-- Data: a field, an element that holds only text -->
	<xsl:template match="*[not(*[not(self::LITERAL or self::BINARY)])]" mode="data" priority="2">
		<li>
			<xsl:if test="not(self::LITERAL)">
				<b><xsl:value-of select="name()"/></b>
				<xsl:text>: </xsl:text>
			</xsl:if>
			<xsl:value-of select="normalize-space(.)"/>
		</li>
	</xsl:template>

	<!-- Data: a record or a list, with its items nested -->
	<xsl:template match="*" mode="data" priority="1">
		<li>
			<xsl:call-template name="label"/>
			<ul>
				<xsl:apply-templates select="*" mode="data"/>
			</ul>
		</li>
	</xsl:template>

	<xsl:template name="label">
		<xsl:choose>
			<xsl:when test="self::COLLECTION and @_name"><b><xsl:value-of select="@_name"/></b></xsl:when>
			<xsl:when test="self::COLLECTION"><b>-</b></xsl:when>
			<xsl:otherwise><b><xsl:value-of select="name()"/></b></xsl:otherwise>
		</xsl:choose>
	</xsl:template>
</xsl:stylesheet>
