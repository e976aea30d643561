package com.ca.usm.xmlt;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Parser error handler that throws on errors and fatal errors, so a broken document stops the
 * parse. Warnings are only logged.
 */
public class xmlDOMException implements ErrorHandler {

	private static final Log log = LogFactory.getLog(xmlDOMException.class);

	public void warning(SAXParseException e) throws SAXException {
		log.warn("XML warning at line " + e.getLineNumber() + ", column " + e.getColumnNumber() + ": " + e.getMessage());
	}

	public void error(SAXParseException e) throws SAXException {
		throw e;
	}

	public void fatalError(SAXParseException e) throws SAXException {
		throw e;
	}
}
