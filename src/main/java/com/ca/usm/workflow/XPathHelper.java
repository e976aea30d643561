/*
 * Evaluates an XPath expression against a DOM node through the Xalan XPathAPI and returns the
 * matching node list.
 */
package com.ca.usm.workflow;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XPathHelper {
	public XPathHelper() {
	}

	public NodeList processXPath(String xpath, Node target) throws TransformerException {
		return XPathAPI.selectNodeList(target, xpath);
	}
}
