package com.ca.usm.domain.catalog.service;

import com.ca.usm.billing.ServiceManager.Offerings;
import com.ca.usm.billing.ServiceManager.ParseXML;
import com.ca.usm.common.SystemInstall;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.ix.ix;
import com.ca.usm.soap.transformer.LocalizedValueTransformer;
import com.ca.usm.util.FileUtils;
import com.ca.usm.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Process XML file and extract default properties & update the file with l10n IDs
 * Process XML file and export locale properties
 */
public class LocalizationUtil {

	public static final String DEFAULT_PROPERTIES_SUFFIX = "_default.properties";
	public static final String L10N_ID = "l10nid";

	private static final Log log = LogFactory.getLog(LocalizationUtil.class);
	Document xmlDocument = null;

	/**
	 * Writes default data to properties file
	 *
	 * @param file
	 *            input xml file
	 * @throws Exception
	 */
	public void writeDefaultStringsToFile(File file) throws Exception {

		xmlDocument = ParseXML.parseFile(file);

		NodeList nodelist = selectNodeList(xmlDocument, LocalizableStrings.defaultStringsXPath);

		Properties defaultProps = new Properties();
		for (int i = 0; i < nodelist.getLength(); i++) {

			Node currentNode = nodelist.item(i);

			// The XPath must select only elements; any other node type fails this cast.
			Element elem = (Element) currentNode;

			// generating UUID and assigning as a new attribute
			elem.setAttribute(L10N_ID, Util.getUuiDString(Util.getUUID()));

			String l10nId = elem.getAttribute(L10N_ID);
			String data = elem.getTextContent();

			defaultProps.put(l10nId, data);
		}

		// Update the input xml file with attribute 'l10nid'
		updateXMLFile(xmlDocument, file);

		// Written to ix.getFileLocation(), not beside the input; e.g. offer.xml gives
		// offer_default.properties.
		FileUtils.writeToFile(defaultProps, ix.getFileLocation(), getFileNamePrefix(file) + DEFAULT_PROPERTIES_SUFFIX);

	}

	/**
	 * After generating l10n ID add 'l10nid' attribute values and save xml file
	 *
	 * @param doc
	 * @param file
	 * @throws TransformerException
	 */
	private void updateXMLFile(Document doc, File file) throws TransformerException {

		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = transformerFactory.newTransformer();
		DOMSource source = new DOMSource(doc);
		StreamResult result = new StreamResult(file.getAbsolutePath());

		// Overwrites the input file in place with transformer defaults, without indentation.
		transformer.transform(source, result);
	}

	private String getFileNamePrefix(File file) {
		String fileName = file.getName();
		// Strips the last extension: "offer.xml" gives "offer" and "a.b.xml" gives "a.b". A name
		// without a dot makes substring throw.
		return fileName.substring(0, fileName.lastIndexOf('.'));
	}

	/**
	 * Removes a trailing "_<locale>" for any installed locale, e.g. "offer_fr_FR" gives "offer"
	 * when fr_FR is installed. Other names come back unchanged.
	 */
	private String getFileNamePrefixWithoutLocale(String fileNamePrefix) {

		Collection<String> installedLocaleStrings = SystemInstall.getInstalledLocaleStrings();
		String fileNamePrefixWithoutLocale = fileNamePrefix;
		for (String locale : installedLocaleStrings) {
			if (fileNamePrefix.endsWith("_" + locale)) {
				fileNamePrefixWithoutLocale = fileNamePrefix.substring(0,
						fileNamePrefix.indexOf("_" + locale));
				break;
			}
		}

		return fileNamePrefixWithoutLocale;
	}

	private boolean isAppend = true;

	/**
	 * Read locale properties and replace the default strings
	 *
	 * @param file
	 * @param rootXpath
	 * @throws Exception
	 */
	public void replaceTranslatedStrings(File file, String rootXpath) throws Exception {
		// The flag is set back to true afterwards, so later appends on the same instance add
		// locale_attributes nodes again.
		isAppend = false;
		try {
			appendTranslatedStrings(file, rootXpath);
		} finally {
			isAppend = true;
		}
	}

	public void appendTranslatedStrings(File file, String rootXpath) throws Exception {

		try {

			String fileNamePrefix = getFileNamePrefix(file);
			String fileLocation = file.getParent();

			// The backup sits beside the input, e.g. offer.xml gives offer_backup_<millis>.xml,
			// and is taken before the file is overwritten.
			File backupFile = new File(fileLocation, fileNamePrefix + "_backup_" + System.currentTimeMillis() + ".xml");

			// Create backup file
			org.apache.commons.io.FileUtils.copyFile(file, backupFile);

			// read the whole file
			NodeList nodeList = null;
			// get the all the available languages in the system
			Collection<String> installedLocaleStrings = SystemInstall.getInstalledLocaleStrings();

			// Locale files are looked up next to the XML by base name, e.g. offer_fr_FR.xml reads
			// offer_de_DE.properties, offer_fr_FR.properties and so on.
			String fileNamePrefixWithoutLocale = getFileNamePrefixWithoutLocale(fileNamePrefix);
			// read all locale property files and append to the XML files
			for (String locale : installedLocaleStrings) {
				// The XML is parsed once, on the first locale. Every locale's changes build up in
				// that one DOM, which is written back once after the loop.
				if (nodeList == null) {
					xmlDocument = ParseXML.parseFile(file);
					nodeList = selectNodeList(xmlDocument, rootXpath);
				}

				// retrieve properties from file
				Properties l1onProps = FileUtils.readFile(fileLocation, fileNamePrefixWithoutLocale + "_" + locale
						+ ".properties");

				/**
				 * Each property tag has 'l10nid' attribute using this we can extract the
				 * localized string from each locale files
				 */
				if (!(l1onProps == null || l1onProps.size() <= 0)) {
					// A missing or empty properties file for a locale is skipped.
					appendByLocale(nodeList, l1onProps, locale);
				}

			}

			writeXmlFile(xmlDocument, file);

		} catch (Exception e) {
			// Errors, including from the backup copy, are printed and passed on to the caller.
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Selects the node list
	 *
	 * @param node
	 * @param path
	 * @return node list
	 * @throws TransformerException
	 */
	private NodeList selectNodeList(Node node, String path) throws TransformerException {
		return XPathAPI.selectNodeList(node, path);
	}

	/**
	 * Gets the children by tag name
	 *
	 * @param parent
	 * @param name
	 * @return list
	 */
	public List<Element> getChildrenByTagName(Element parent, String name) {
		// Only direct children are matched, unlike getElementsByTagName, which searches all
		// descendants.
		List<Element> nodeList = new ArrayList<Element>();
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName())) {
				nodeList.add((Element) child);
			}
		}
		return nodeList;
	}

	/**
	 * Add data to Locale_Attributes vector
	 *
	 * @param objectType
	 * @param objectFieldsAndValues
	 */
	public void addL10nStringsToObject(int objectType, Vector[] objectFieldsAndValues, int objectId) {

		List<Vector<Object>> l10nExportList = getLocaleValuesToExport(objectType, objectId);

		if (l10nExportList != null && l10nExportList.size() > 0) {
			/**
			 * l10nExportList will be containing only consolidated localized string data
			 * Eventhough, we are frequently calling the query, but for each object localized
			 * strings will be retrieved from cache
			 */
			LocalizedValueTransformer transformer = new LocalizedValueTransformer();
			for (Vector<Object> l10nExportObj : l10nExportList) {
				// Slot 0 collects field names and slot 1 the matching values, so both must grow
				// together. Each row adds one "locale_attributes" name and one [fields, row] pair.
				// The array needs at least two vectors.
				objectFieldsAndValues[0].addElement("locale_attributes");
				Vector[] vec = new Vector[2];
				vec[0] = transformer.getL10nFields();
				vec[1] = l10nExportObj;
				objectFieldsAndValues[1].addElement(vec);
			}

		}
	}

	// map to store locale string data, key of the map is objectType_objectId
	Map<String, List<Vector<Object>>> dbL10nValues = null;

	//collect all the l10n values for the FIRST time
	//and filter/extract the data for subsequent objects
	private List<Vector<Object>> getLocaleValuesToExport(int objectType, int objectId) {

		// The map is built once per instance, on the first call, using whereClause and params as
		// they are at that moment. So prepareForL10nExport must run before the first export, and
		// later calls to it do not refresh the map. If loading fails, an empty map is kept, so
		// every lookup returns null and the query is not retried.
		if (dbL10nValues == null) {
			try {
				createL10nValuesMap();
			} catch (Exception e) {
				dbL10nValues = new HashMap<String, List<Vector<Object>>>();
				e.printStackTrace();
			}
		}
		//return from the dbL10nValues map
		return dbL10nValues.get(objectType + "_" + objectId);
	}

	private Iterator<IDataObject> getL10nStrings() throws Exception {
		//Prepares query to retrieve l10n strings
		StringBuilder localeValuesQuery = new StringBuilder(LocalizationSQLQueries.GET_LOCALIZATION_STRINGS)
												.append(whereClause)
												.append(LocalizationSQLQueries.GET_LOCALIZATION_STRINGS_WHERE_CLAUSE);

		//execute query
		IDataSource db = CommonDB.getDB();
		return db.executeQuery(localeValuesQuery.toString(), params);
	}


	private String whereClause = "";
	private List<Object> params = null;
	public void prepareForL10nExport(String domain, Iterator offeringIterator, boolean isFolder) {
		StringBuilder sb = new StringBuilder();

		// Parameters are collected in placeholder order: the domain first, then one path pattern
		// or offering id per offering.
		params = new ArrayList<Object>();

		StringBuilder whereCondition = new StringBuilder("");

		//If domain is passed as part of export criteria
		if (!Util.isEmpty(domain)) {
			whereCondition.append(" a.domain = ?");
			params.add(domain);
		}

		/*
		 * offerings may be folders or offerings
		 * if folder then export all the offerings under the folder paths
		 * else export the given offering ids
		 */
		if (offeringIterator != null && offeringIterator.hasNext()) {
			//if folder
			if (isFolder) {
				StringBuilder orCondition = new StringBuilder("");
				while (offeringIterator.hasNext()) {
					Offerings offering = (Offerings) offeringIterator.next();
					orCondition.append(" or a.path like ?");
					// The trailing % makes this a prefix match on the folder path, taking every
					// offering below it.
					params.add(offering.getPath()+"%");
				}
				// Drops the leading " or" of the first term, e.g. " or a.path like ? or a.path
				// like ?" becomes " a.path like ? or a.path like ?".
				orCondition.delete(0, 3);

				if (!Util.isEmpty(domain)) {
					whereCondition.append(" and ");
				}
				whereCondition.append("(").append(orCondition.toString()).append(")");
			} else {
				// export all the given offerings by id
				List<Object> offeringIdList = new ArrayList<Object>();
				while (offeringIterator.hasNext()) {
					Offerings offering = (Offerings) offeringIterator.next();
					offeringIdList.add(offering.getOfferingID());
				}

				if (!Util.isEmpty(domain)) {
					whereCondition.append(" and ");
				}
				whereCondition.append(" a.offering_id in ").append(Util.buildInQuery(offeringIdList.toArray()));
				params.addAll(offeringIdList);

			}

		}

		/*
		 * Append the user input criteria with original SQL query
		 */
		if (!Util.isEmpty(whereCondition.toString())) {
			sb.append(" and ").append(whereCondition);
		}

		// Either empty or starting with " and ", e.g. " and  a.domain = ? and ( a.path like ?)",
		// so it can sit between the base query and its closing where clause.
		whereClause = sb.toString();
	}


	/*
	 * Iterates over localized values and builds a list of l10n values.
	 * Values will be cached against object type and id.
	 */
	private void createL10nValuesMap() throws Exception {

		// Both queries use the same whereClause and params and merge into this one map. Plain
		// string rows land before ntext rows in each list.
		dbL10nValues = new HashMap<String, List<Vector<Object>>>();

		//get non multi-language strings
		Iterator<IDataObject> l10nStrings = getL10nStrings();
		fetchValues(l10nStrings);

		Iterator<IDataObject> l10nNTextStrings = getL10nNTextStrings();
		fetchValues(l10nNTextStrings);

	}

	private Iterator<IDataObject> getL10nNTextStrings() throws Exception {
		//Prepares query to retrieve l10n strings
		StringBuilder localeValuesQuery = new StringBuilder(LocalizationSQLQueries.GET_LOCALIZATION_NTEXT_STRINGS)
												.append(whereClause)
												.append(LocalizationSQLQueries.GET_LOCALIZATION_STRINGS_WHERE_CLAUSE);

		//execute query
		IDataSource db = CommonDB.getDB();
		return db.executeQuery(localeValuesQuery.toString(), params);
	}

	private void fetchValues(Iterator<IDataObject> l10nStrings) {

		while (l10nStrings != null && l10nStrings.hasNext()) {
			IDataObject obj = l10nStrings.next();
			String attrLocalizedValue = obj.getString("attr_value", "");
			// Rows with an empty localized value are dropped.
			if (Util.isEmpty(attrLocalizedValue)) {
				continue;
			}

			// A missing type or id falls back to -1 and "", so such rows share the key "-1_".
			int objectType = obj.getInteger("object_type", -1);
            String objectId = obj.getString("object_id", "");

            String attrName = obj.getString("attr_name", "");
            String locale = obj.getString("locale_code", "");

            // Row layout is type, id, attribute name, locale, value. addL10nStringsToObject passes
            // the row unchanged as the values beside getL10nFields().
            Vector<Object> values = new Vector<Object>();
            values.add(objectType);
            values.add(objectId);
            values.add(attrName);
            values.add(locale);
            values.add(attrLocalizedValue);

            String key = objectType + "_" + objectId;
            List<Vector<Object>> elementList = dbL10nValues.get(key);
            if (elementList == null) {
            	elementList = new ArrayList<Vector<Object>>();
            }
            elementList.add(values);
            dbL10nValues.put(key, elementList);
		}

	}

	public void appendByLocale(NodeList nodelist, Properties props, String localeCode) throws Exception {
		try {
			// One failing element stops the rest of this list; the exception is printed, not
			// rethrown.
			for (int i = 0; i < nodelist.getLength(); i++) {
				Element elem = (Element) nodelist.item(i);
				appendToElement(elem, props, localeCode);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void appendByLocale(List<Element> nodeList, Properties props, String localeCode) throws Exception {
		try {
			for (Element elem : nodeList) {
				appendToElement(elem, props, localeCode);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void appendToElement(Element elem, Properties props, String localeCode) throws Exception {

		String tagName = elem.getTagName();
		String keyProperty = LocalizableStrings.getKeyProperty(tagName);
		int objectType = LocalizableStrings.getObjectType(tagName);
		List<String> localizableStrings = LocalizableStrings.getLocalizableStrings(tagName);

		// Text of the first descendant named by the key property, or "" when there is none.
		String objectId = getElementText(elem, keyProperty);

		for (String localizableString : localizableStrings) {
			appendString(elem, props, objectType, objectId,
					localizableString, localeCode);
		}

		// Appending to Child Elements After appending strings for the
		// parent.
		appendToChildElements(elem, props, localeCode, tagName);

	}

	private void appendToChildElements(Element elem, Properties props, String localeCode, String tagName)
			throws TransformerException, Exception {
		List<String> children = LocalizableStrings.getChildren(tagName);
		for (String child : children) {

			// Child names containing "[" are run as XPath relative to elem; plain names match
			// direct children only. Each child goes back through appendToElement, so nesting depth
			// follows LocalizableStrings.getChildren.
			if (child.contains("[")) {
				NodeList childNodes = selectNodeList(elem, child);
				appendByLocale(childNodes, props, localeCode);
			} else {
				List<Element> childNodes = getChildrenByTagName(elem, child);
				appendByLocale(childNodes, props, localeCode);

			}
		}
	}

	/**
	 * Appends or replaces the localized value of the given property
	 *
	 * @param elem
	 * @param props
	 * @param objectType
	 * @param objectId
	 * @param propertyName
	 * @param localeCode
	 * @throws Exception
	 */
	public void appendString(Element elem, Properties props, int objectType, String objectId,
			String propertyName, String localeCode) throws Exception {

		String defaultPropertyVal = getElementText(elem, propertyName);
		String childElementL10nId = getElementL10nId(elem, propertyName);

		// Nothing is written unless the element has both default text and an l10nid for this
		// property.
		if (Util.isEmpty(defaultPropertyVal) || Util.isEmpty(childElementL10nId)) {
			return;
		}

		Object value = props.get(childElementL10nId);
		String tagName = elem.getTagName();
		String attributeName = getAttributeName(elem, tagName);
		String localePropertyName = LocalizableStrings.getLocalePropertyName(tagName, propertyName, attributeName);

		// A key missing from this locale's properties leaves the element untouched.
		if (value != null) {
			if (isAppend) {
				Element l10nNode = createL10nNode(objectType, objectId, localePropertyName, localeCode, value);

				// Leaf elements get the locale node as a sibling under their parent; others get it
				// as their own child.
				if (LocalizableStrings.isLeafElement(elem.getTagName())) {
					elem.getParentNode().appendChild(l10nNode);
				} else {
					elem.appendChild(l10nNode);
				}
			} else {
				// Replace mode overwrites the first child of the first descendant named
				// localePropertyName.
				setElementText(elem, localePropertyName, value.toString());
			}
		}
	}

	private String getAttributeName(Element elem, String tagName) throws Exception {
		String attributeName = "";
		// Only component_attributes elements carry an attribute name, taken from their name child;
		// all others pass "".
		if (!Util.isEmpty(tagName) && tagName.equalsIgnoreCase("component_attributes")) {
			attributeName = getElementText(elem, "name");
		}
		return attributeName;
	}

	private Element createL10nNode(int objectType, String objectId, String propertyName, String localeCode,
			Object value) {

		Element l10nNode = xmlDocument.createElement("locale_attributes");

		// object_type and object_id are left out when the element has no key value.
		if (!Util.isEmpty(objectId)) {
			createNode(l10nNode, "object_type", String.valueOf(objectType));
			createNode(l10nNode, "object_id", objectId);
		}

		createNode(l10nNode, "locale", localeCode);
		createNode(l10nNode, "name", propertyName);
		createNode(l10nNode, "value", value.toString());

		return l10nNode;
	}

	private void createNode(Element node, String tagName, String value) {
		Element locale = xmlDocument.createElement(tagName);
		// CDATA keeps markup characters in values verbatim.
		locale.appendChild(xmlDocument.createCDATASection(value));
		node.appendChild(locale);
	}

	private String getElementL10nId(Element elem, String tagName) throws Exception {

		// Searches all descendants and uses the first match in document order. Returns "" when
		// there is no match or it has no l10nid attribute.
		NodeList childElements = elem.getElementsByTagName(tagName);
		Node node = null;
		Element childElement = null;
		String childElementL10nId = "";
		try {
			if (childElements != null) {
				if (childElements.getLength() > 0) {
					node = childElements.item(0);
					childElement = (Element) node;
					if (childElement != null) {
						childElementL10nId = childElement.getAttribute(L10N_ID);
					}
				}
			}
		} catch (Exception e) {
		}
		return childElementL10nId;
	}

	private String getElementText(Element elem, String tagName) throws Exception {

		NodeList childElements = elem.getElementsByTagName(tagName);
		Node node = null;
		try {
			if (childElements != null) {
				if (childElements.getLength() > 0) {
					node = childElements.item(0);
				}
			}
		} catch (Exception e) {
		}
		return (node == null ? "" : node.getTextContent());

	}

	private void setElementText(Element elem, String tagName, String localeVal) throws Exception {

		NodeList childElements = elem.getElementsByTagName(tagName);
		Node node = null;
		try {
			if (childElements != null) {
				if (childElements.getLength() > 0) {
					node = childElements.item(0);
				}
			}
			xmlDocument.createCDATASection(localeVal);
			// With no matching node, or a node without a child, this throws; the exception is
			// printed and the text stays as it was.
			node.getFirstChild().setNodeValue(localeVal);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Write xml file to disk
	 *
	 * @param doc
	 * @param file
	 */
	private static void writeXmlFile(Document doc, File file) {
		FileOutputStream fout = null;
		OutputStreamWriter osw = null;
		try {
			// write the content into xml file
			Source source = new DOMSource(doc);
			fout = new FileOutputStream(file);
			// Output is UTF-8 and indented, unlike updateXMLFile, which uses transformer defaults.
			osw = new OutputStreamWriter(fout, "UTF-8");
			Result result = new StreamResult(osw);
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(source, result);

		} catch (Exception e) {
			// Failures are logged, then rethrown unchecked.
			log.error("Error while writing xml file:" + (file == null ? "null" : file.getName())
					+ ". Error Message:" + e.getMessage());
			throw new RuntimeException(e);
		} finally {
			try {
				if (osw != null) {
					osw.close();
				}
				if (fout != null) {
					fout.close();
				}
			} catch (IOException ioe) {
				log.error("Error occurred while trying to close OutputStreams");
			}
		}
	}
}
