/*
 * Completes a workflow work item after a request has been handled. processWorkItem reads the work
 * item's ic_USMView_ variables through WFWebserviceManager. Only when ic_USMView_completeNode
 * matches the request node, with any text up to the first dot dropped, does it build output
 * values, save them and complete the activity. processVariables resolves each variable from the
 * request arguments or from the response DOM, and findValue does the DOM lookup through
 * XPathHelper.
 */
package com.ca.usm.workflow;

import com.ca.usm.util.Util;
import com.ca.usm.webservices.WFWebserviceManager;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WFServletDriver {
	private static final Log log = LogFactory.getLog(WFServletDriver.class);

	public static void processWorkItem(String userID, String workItemID,
			Properties properties, Document document) throws Exception {

		log.debug("Processing WorkItem:" + workItemID);

		WFWebserviceManager wfutil = null;
		try {
			String nodeName = (String) properties.get("Node");
			Vector args = (Vector) properties.get("Args");
			log.debug("requestNode=" + nodeName);

			wfutil = new WFWebserviceManager(2);
			String prefix = "ic_USMView_";
			Properties variables = wfutil.getVariables(workItemID, prefix);
			// strip actor name
			nodeName = nodeName.substring(nodeName.indexOf(".") + 1);
			String completeNode = (String) variables.get(prefix + "completeNode");
			// The match ignores case; a missing or different completeNode leaves the work item
			// untouched and raises nothing.
			if (completeNode != null && completeNode.equalsIgnoreCase(nodeName)) {

				log.debug("Do WorkItem completed.");

				Properties outputs = processVariables(variables, args, document);
				log.debug("Setting variables: " + outputs.toString());
				wfutil.saveRelevantData(workItemID, outputs);
				wfutil.completeActivity(workItemID);
			}
		} catch (Exception e) {
			log.error("Error occurred in processWorkItem: " + e.getMessage(), e);
			// The rethrown exception keeps only the message; the cause and stack trace reach only
			// the log.
			throw new Exception("Error occurred in processWorkItem:" + e.getMessage());
		}
	}

	/**
	 * Resolves each variable value by its prefix: REQ_NV:n:name, REQ:n, RES_XML:path, or any other
	 * text copied as is, with null read as empty.
	 */
	private static Properties processVariables(Properties properties, Vector args, Document document)
			throws Exception {

		Properties result = new Properties();
		Enumeration keys = properties.keys();
		Enumeration values = properties.elements();
		while (keys.hasMoreElements()) {
			String name = (String) keys.nextElement();
			String value = (String) values.nextElement();
			if (value == null) {
				value = "";
			}
			// if starts with REQ_NV find row with specific row number #argument
			// name
			if (value.startsWith("REQ_NV:")) {
				String argSpec = value.substring(7);
				int colonIndex = argSpec.indexOf(":");
				// For REQ_NV:2:Email, argSpec is 2:Email, which gives row 2 and argName Email;
				// without a colon, substring(0, -1) throws.
				String nodeIndexText = argSpec.substring(0, colonIndex);
				String argName = argSpec.substring(colonIndex + 1);
				// get row
				int nodeIndex = Integer.parseInt(nodeIndexText);
				String argsString = (String) args.elementAt(nodeIndex);
				// loop through the row and find the argument with name
				// #argName
				Vector argList = Util.getArgs(argsString);

				// There is no break, so the last matching argument wins; with no match the value
				// keeps its REQ_NV text.
				for (int i = 0; i < argList.size(); i++) {
					String currentArgName = Util.getArgName((String) argList.elementAt(i));
					if (argName.equalsIgnoreCase(currentArgName)) {
						// found - get value
						value = Util.getArgValue((String) argList.elementAt(i));
					}
				}

			}// if REQ get argument with specific position
			else if (value.startsWith("REQ:")) {
				String indexText = value.substring(4);
				int index = Integer.parseInt(indexText);
				// REQ:3 takes the whole row at index 3; an index outside args throws.
				value = (String) args.elementAt(index);
			} // else use xpath expression to get value
			else if (value.startsWith("RES_XML:")) {
				String xpath = value.substring(8);
				log.debug("Find in XML = " + xpath);
				value = findValue(xpath, document);
				log.debug("Found in XML = " + value);
			}
			// A null value, such as an XPath that finds no text, aborts the whole mapping with an
			// exception.
			if (value != null) {
				result.put(name, value);
			} else {
				throw new Exception("Value for a variable not found: " + name);
			}
		}
		return result;
	}

	/**
	 * Returns the first non-null node value among the children of the matched nodes, such as the
	 * text x of <a>x</a>. Element children give null and are passed over, and no match gives null.
	 */
	private static String findValue(String xpath, Document document) throws Exception {
		String value = null;
		XPathHelper helper = new XPathHelper();
		NodeList nodes = helper.processXPath(xpath, document.getDocumentElement());
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			NodeList children = node.getChildNodes();
			for (int j = 0; j < children.getLength(); j++) {
				Node child = children.item(j);
				if (value == null) {
					value = child.getNodeValue();
				}
			}
		}
		return value;
	}

}
