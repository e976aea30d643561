package com.ca.usm.billing.ServiceManager;

import com.ca.usm.common.SystemInstall;
import com.ca.usm.producer.CLPUtil;
import com.ca.usm.util.Util;
import com.ca.usm.util.WebUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the XML request forms of type 13 rate items. The form file is named in text_1 and lies in
 * the forms folder of the file store. Every element with an "id" attribute is a field, and fields
 * are not nested. The element name gives the field type, e.g. xf:input, xf:select1, xf:select,
 * xf:secret, radiogroup or checkbox. The field's label, default and required settings are an
 * attribute of that name or, failing that, the text of a child element with that local name.
 * Options are "item" elements inside the field, each with its own label and value. Example:
 *
 * <pre>
 * &lt;document&gt;
 *   &lt;xf:input id="host" required="true" default="$user.userid"&gt;&lt;xf:label&gt;Host&lt;/xf:label&gt;&lt;/xf:input&gt;
 *   &lt;radiogroup id="size" label="Size"&gt;&lt;item value="1" label="Small"/&gt;&lt;/radiogroup&gt;
 * &lt;/document&gt;
 * </pre>
 */
public class ParseXML {

	private static final Log log = LogFactory.getLog(ParseXML.class);

	private static final String FORMS_FOLDER = "forms";
	private static final String REQUEST_LOCALE_XSL = "request/requestshared.xsl";

	// Type numbers of Attribute_types: drop-down list, radio buttons, multi-valued (comma separated)
	// fields, and text for every other field.
	private static final String TYPE_DROPDOWN = "9";
	private static final String TYPE_RADIO = "12";
	private static final String TYPE_MULTIPLE = "7";
	private static final String TYPE_TEXT = "5";

	private String fileLocation = null;
	private HashMap<String, HashMap<String, String>> attributeInfoMap = new HashMap<String, HashMap<String, String>>();

	public static Document parseFile(File file) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
	}

	/**
	 * The form is looked up by its file name in the forms folder of the file store.
	 */
	public void setFileLocation(String formFileName) {
		fileLocation = Util.getFileStoreRootPath() + FORMS_FOLDER + File.separator + formFileName;
	}

	public String getFileLocation() {
		return fileLocation;
	}

	/**
	 * Field id to label, in form order. A field without a label is labelled with its id. Also fills
	 * the attribute info map: "Select_labels" maps id.value to the option's label and
	 * "Attribute_types" maps each id to its type number.
	 */
	public Map<String, String> parseFile() throws Exception {
		Map<String, String> labels = new LinkedHashMap<String, String>();
		HashMap<String, String> selectLabels = new LinkedHashMap<String, String>();
		HashMap<String, String> types = new LinkedHashMap<String, String>();

		for (Element field : getFields(load().getDocumentElement())) {
			String id = field.getAttribute("id");
			labels.put(id, getLabel(field));
			types.put(id, getTypeNumber(field));
			for (Element item : getItems(field)) {
				selectLabels.put(id + "." + getProp(item, "value"), getProp(item, "label"));
			}
		}
		attributeInfoMap = new HashMap<String, HashMap<String, String>>();
		attributeInfoMap.put("Select_labels", selectLabels);
		attributeInfoMap.put("Attribute_types", types);
		return labels;
	}

	/**
	 * Filled by parseFile(); empty before.
	 */
	public HashMap<String, HashMap<String, String>> getAttributeInfoMap() {
		return attributeInfoMap;
	}

	/**
	 * Field id to element name (e.g. "xf:select1" or "radiogroup") for the fields under the first
	 * element named rootNode; empty when there is none.
	 */
	public Map<String, String> getNodesNames(String formFileLocation, String rootNode) throws Exception {
		Map<String, String> names = new LinkedHashMap<String, String>();
		Document doc = parseFile(new File(formFileLocation));
		Element root = doc.getDocumentElement();
		if (!root.getNodeName().equals(rootNode)) {
			root = (Element) doc.getElementsByTagName(rootNode).item(0);
		}
		if (root != null) {
			for (Element field : getFields(root)) {
				// Interned, because callers compare the names with ==.
				names.put(field.getAttribute("id"), field.getNodeName().intern());
			}
		}
		return names;
	}

	/**
	 * Field id to default value, for the fields of the form that have a non-empty default.
	 */
	public Properties getDefaultValues(String formFileName) throws Exception {
		setFileLocation(formFileName);
		Properties defaults = new Properties();
		for (Element field : getFields(load().getDocumentElement())) {
			String value = getProp(field, "default");
			if (!Util.isEmpty(value)) {
				defaults.setProperty(field.getAttribute("id"), value);
			}
		}
		return defaults;
	}

	/**
	 * Field id to label, for the required fields of the form ("true" or "true()").
	 */
	public Properties getMandatoryfields(String formFileName) throws Exception {
		setFileLocation(formFileName);
		Properties mandatory = new Properties();
		for (Element field : getFields(load().getDocumentElement())) {
			if (Boolean.parseBoolean(getProp(field, "required").replace("()", ""))) {
				mandatory.setProperty(field.getAttribute("id"), getLabel(field));
			}
		}
		return mandatory;
	}

	/**
	 * The label of the option with value attrVal in the field with id attrIDVal; attrVal itself
	 * when there is no such option.
	 */
	public String getWFRadioChkboxLabel(String attrIDVal, String attrVal) throws Exception {
		for (Element field : getFields(load().getDocumentElement())) {
			if (field.getAttribute("id").equals(attrIDVal)) {
				for (Element item : getItems(field)) {
					if (getProp(item, "value").equals(attrVal)) {
						return getProp(item, "label");
					}
				}
			}
		}
		return attrVal;
	}

	/**
	 * Display name of a request status or priority code, taken from the request texts of the
	 * system locale (children "st_" + status or "pr_" + priority of request_header). The value is
	 * returned unchanged when there is no such text.
	 */
	public Object getReqValue(String reqProperty, Object value) {
		if (value == null) {
			return null;
		}
		try {
			Vector<Object> localeXML = CLPUtil.getLocaleXML(SystemInstall.getWebRoot(),
					WebUtil.getChosenLocale(Locale.getDefault()).getLocaleDirectoryName(), REQUEST_LOCALE_XSL);
			if (localeXML == null) {
				return value;
			}
			Node header = ((Document) localeXML.elementAt(1)).getElementsByTagName("request_header").item(0);
			String nodeName = reqProperty.substring(0, 2) + "_" + value;
			for (Node n = header == null ? null : header.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.getNodeName().equals(nodeName)) {
					return n.getTextContent();
				}
			}
		} catch (Exception e) {
			log.debug("No display name for request " + reqProperty + " " + value, e);
		}
		return value;
	}

	private Document load() throws Exception {
		return parseFile(new File(getFileLocation()));
	}

	private static List<Element> getFields(Element container) {
		List<Element> fields = new ArrayList<Element>();
		for (Node n = container.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				if (((Element) n).getAttribute("id").length() > 0) {
					fields.add((Element) n);
				} else {
					fields.addAll(getFields((Element) n));
				}
			}
		}
		return fields;
	}

	private static List<Element> getItems(Element field) {
		List<Element> items = new ArrayList<Element>();
		NodeList all = field.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			if (localName(all.item(i)).equals("item")) {
				items.add((Element) all.item(i));
			}
		}
		return items;
	}

	private static String getTypeNumber(Element field) {
		String name = localName(field);
		if (name.equals("select1")) {
			return TYPE_DROPDOWN;
		} else if (name.equals("radiogroup")) {
			return TYPE_RADIO;
		} else if (name.equals("select") || name.equals("checkbox")) {
			return TYPE_MULTIPLE;
		}
		return TYPE_TEXT;
	}

	private static String getLabel(Element field) {
		String label = getProp(field, "label");
		return label.length() > 0 ? label : field.getAttribute("id");
	}

	/**
	 * The attribute of that name or, when it is empty, the trimmed text of the first child element
	 * with that local name; "" when there is neither.
	 */
	private static String getProp(Element el, String name) {
		String value = el.getAttribute(name);
		if (value.length() > 0) {
			return value;
		}
		for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && localName(n).equals(name)) {
				return n.getTextContent().trim();
			}
		}
		return "";
	}

	private static String localName(Node n) {
		String name = n.getNodeName();
		return name.substring(name.indexOf(':') + 1);
	}
}
