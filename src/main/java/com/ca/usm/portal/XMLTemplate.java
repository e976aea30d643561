/*
 * Abstract Template subtype that adds getters and setters for an XSL URL and for embedded XSL
 * text. Both setters raise m_changed, so these fields are written by the inherited save().
 */
package com.ca.usm.portal;

import com.ca.usm.datasource.DBObject;

public abstract class XMLTemplate extends Template {
	/**
	 * Instantiates an empty Template.
	 */
	public XMLTemplate() throws Exception {
		super();
	}

	XMLTemplate(DBObject template) throws Exception {
		// The keys are seeded by this() first, and only then are the other object's values copied
		// over them.
		this();
		this.cloneFrom(template);
	}

	public String getXSLUrl() {
		return getString(FLD_XSL_URL);
	}

	/**
	 * 
	 * @param xslurl
	 */
	public String setXSLUrl(String xslurl) {
		m_changed = true;
		return (String) put(FLD_XSL_URL, xslurl);
	}

	public String getEmbeddedXSL() {
		return getString(FLD_EMBEDDED_XSL);
	}

	public String setEmbeddedXSL(String embeddedxsl) {
		m_changed = true;
		return (String) put(FLD_EMBEDDED_XSL, embeddedxsl);
	}

}
