/*
 * Writes objects into a DOM through a stack of open nodes: openTag creates an element, appends it
 * to the node on top of the stack (or to the document when the stack is empty) and pushes it, and
 * closeTag pops it, so each write lands under the innermost open element. initXML starts a fresh
 * document rooted at xmlRoot. addObject then dispatches on the object's type, passing wv values to
 * processVariant and wv items to processIItem, which recurse through collections and members and
 * end in scalar for leaf values. The public processCollection and convertCollectionToNode push a
 * fragment or a detached element for one call and restore the stack afterwards.
 */
package com.ca.usm.xmlt;

import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.producer.DomProcessor;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.User;
import com.ca.usm.user.security.Permission;
import com.ca.usm.util.DateTime;
import com.ca.usm.util.NamedVector;
import com.ca.usm.util.Util;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.StringReader;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import wv.Collection;
import wv.Date;
import wv.IItem;
import wv.IIterator;
import wv.INamedCollection;
import wv.INamedItem;
import wv.IObject;
import wv.Jasmine;
import wv.Variant;

/**
 * Builds a DOM from the same objects and by the same rules as XmltImp builds its string: a map
 * entry with key "" names the element, a data object becomes &lt;class _name _path&gt;, dates are
 * written as MM/dd/yyyy HH:mm:ss, collections become COLLECTION and scalars LITERAL. Scalars are
 * written inside a LITERAL element only when literals are included, as CDATA only when CDATA is
 * included, and carry a _type attribute only when types are included. Binary values (the uuids of the
 * databases) are written as their hex text.
 */
public class XmltDomImp
{
	private final static Log log = LogFactory.getLog(XmltDomImp.class);

	private final static String COLL = "COLLECTION";
	private final static String LIT = "LITERAL";
	private final static String BIN = "BINARY";
	private final static String TYP = "_type";
	private final static String DATE_FORMAT = "MM/dd/yyyy HH:mm:ss";

	/**
	 * Output switches, read on every scalar; by default scalars are wrapped in LITERAL, carry a
	 * _type and hold CDATA.
	 */
	private boolean m_includeCData = true;
	private boolean m_includeLiteral = true;
	private boolean m_includeType = true;
	private boolean m_includeLabel = false;

	private Document m_doc = null;
	/**
	 * Nodes still open, innermost on top; new nodes are appended to the top one, or to the
	 * document when the stack is empty.
	 */
	private final Stack<Node> m_stack = new Stack<Node>();
	/** Objects written through their properties, while they are being written. */
	private final Set<Object> m_beans = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
	/**
	 * Zone that dates are shifted into; initXML replaces it with the user's zone when the user has
	 * one.
	 */
	private TimeZone m_timezone = TimeZone.getDefault();
	private Locale m_locale = Locale.US;

	public void setIncludeCData(boolean include) { m_includeCData = include; }

	public void setIncludeLiteral(boolean include) { m_includeLiteral = include; }

	public void setIncludeType(boolean include) { m_includeType = include; }

	/** Labels are not written by the DOM builder; the flag is kept for its callers. */
	public void setIncludeLabel(boolean include) { m_includeLabel = include; }

	public Locale getLocale() { return m_locale; }

	/**
	 * Creates the document lazily, so after initXML sets m_doc to null the next call starts an
	 * empty one.
	 */
	public Document getDocument()
	{
		if (m_doc == null) {
			try {
				m_doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return m_doc;
	}

	/** Starts a new document with the xmlRoot element in the user's time zone and locale. */
	public void initXML(User user)
	{
		if (user != null) {
			if (user instanceof LoggedInUser && ((LoggedInUser) user).getLocaleObject() != null)
				m_locale = ((LoggedInUser) user).getLocaleObject();
			if (user.getTimeZone() != null)
				m_timezone = user.getTimeZone();
		}
		// The document is dropped before the stack is cleared, so openTag("xmlRoot") creates a new
		// document, becomes its root element and stays open for the objects added afterwards.
		m_doc = null;
		m_stack.clear();
		openTag("xmlRoot");
	}

	public XmltDomImp openTag(String tagName)
	{
		Element e = getDocument().createElement(tagName);
		append(e);
		m_stack.push(e);
		return this;
	}

	public XmltDomImp closeTag()
	{
		// A surplus closeTag does nothing instead of throwing on an empty stack.
		if (!m_stack.isEmpty()) m_stack.pop();
		return this;
	}

	public XmltDomImp addObject(Object obj) throws Exception
	{
		addObject(obj, true);
		return this;
	}

	public String getXMLString()
	{
		return generateXMLString(getDocument());
	}

	public Document translateToValidXMLDoc(Object obj, User user) throws xmlTranslationException
	{
		try {
			initXML(user);
			addObject(obj, true);
			// xmlRoot is still open on the stack, so later addObject calls also write under it.
			return m_doc;
		} catch (Exception e) {
			log.error("Exception translating to a DOM", e);
			throw new xmlTranslationException(e.getMessage());
		}
	}

	/** An element of the given name that holds the collection's items, detached from any tree. */
	public Node convertCollectionToNode(String name, Collection coll)
	{
		// The element is pushed without being appended, so the items attach to it while it stays
		// outside the tree; the finally pops it even when writing fails.
		Element e = getDocument().createElement(name);
		m_stack.push(e);
		try {
			processCollection(coll);
		} finally {
			m_stack.pop();
		}
		return e;
	}

	public Node convertToNode(String name, DocumentFragment df)
	{
		Element e = getDocument().createElement(name);
		if (df != null)
			e.appendChild(df.getOwnerDocument() == m_doc ? df : m_doc.importNode(df, true));
		return e;
	}

	public DocumentFragment processCollection(Collection coll, boolean addTag)
	{
		DocumentFragment df = getDocument().createDocumentFragment();
		// The depth is recorded so that setSize can drop the fragment and any COLLECTION tag left
		// open, also on an exception. Example: depth 1, then fragment (2), then COLLECTION (3);
		// the finally cuts the stack back to 1.
		int depth = m_stack.size();
		m_stack.push(df);
		try {
			if (addTag) openTag(COLL);
			processCollection(coll);
		} finally {
			m_stack.setSize(depth);
		}
		return df;
	}

	public Document processDOM(String xmlStr) throws xmlTranslationException
	{
		return new XmltImp().processDOM(xmlStr);
	}

	public String processException(String expMsg, String expType, String locale)
	{
		return new XmltImp().processException(expMsg, expType, locale);
	}

	public static String generateXMLString(Document document)
	{
		return XmltImp.generateXMLString(document);
	}

	/**
	 * Parses XML given inline (starting with "&lt;"), read from a file, whose path is taken as is
	 * when it exists, else below the web root, or read from a URI such as file:/... Returns null
	 * when it cannot be read.
	 */
	public static Document translateXMLResourceToDOM(String uri)
	{
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// The parser resolves no external entities and fetches no external DTD.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(new xmlDOMException());
			String text = uri.trim();
			if (text.startsWith("<"))
				return builder.parse(new InputSource(new StringReader(text)));
			File file = new File(text);
			// A scheme needs at least two characters before ":/", so "file:/a.xml" is parsed as a
			// URI, while a missing "C:/a.xml" is looked up below the web root.
			if (!file.exists() && text.matches("[a-zA-Z][a-zA-Z0-9+.-]+:/.*"))
				return builder.parse(text);
			if (!file.exists())
				file = new File(DomProcessor.getWebrootLocation(), text);
			return builder.parse(file);
		} catch (Exception e) {
			log.error("Could not read XML resource: " + uri, e);
			return null;
		}
	}

	private Node current()
	{
		// With nothing open, new nodes go to the document itself.
		if (m_stack.isEmpty()) return getDocument();
		return m_stack.peek();
	}

	private void append(Node n)
	{
		Node parent = current();
		if (parent == m_doc && m_doc.getDocumentElement() != null && n instanceof Element) {
			// A document holds one element: further top-level elements go below the first.
			parent = m_doc.getDocumentElement();
		}
		parent.appendChild(n);
	}

	private void scalar(String tag, String data, String type)
	{
		// A null value is written as an empty scalar.
		if (data == null) data = "";
		Node text = m_includeCData ? getDocument().createCDATASection(data) : getDocument().createTextNode(data);
		// Without literals a LITERAL value becomes bare text in its parent element, e.g. a field
		// element holding CDATA "x", and loses its _type; a BINARY value, or one whose parent is a
		// fragment or the document, keeps its wrapper.
		if (!m_includeLiteral && LIT.equals(tag) && !m_stack.isEmpty() && m_stack.peek() instanceof Element) {
			append(text);
			return;
		}
		Element e = getDocument().createElement(tag);
		if (m_includeType && type != null) e.setAttribute(TYP, type);
		e.appendChild(text);
		append(e);
	}

	private void openTagAndInfo(String tagName, INamedCollection nc)
	{
		// _name carries the full path and _path its parent: "/a/b/c" gives "/a/b", while "/a"
		// keeps "/a" because its only "/" is at index 0.
		String objPath = nc.getPath().toString();
		String path = objPath;
		int i = path.lastIndexOf("/");
		if (i > 0) path = path.substring(0, i);
		openTag(tagName);
		((Element) m_stack.peek()).setAttribute("_name", objPath);
		((Element) m_stack.peek()).setAttribute("_path", path);
	}

	private void processCollection(Collection col)
	{
		// Each item is written with a tag, so a nested collection gets its own COLLECTION element.
		for (int i = 0; i < col.count(); i++) {
			processVariant(col.elem(i), true);
		}
	}

	private void processIterator(IIterator iter)
	{
		// The iterator is drained and cleared before any value is written.
		java.util.Vector<Variant> vars = new java.util.Vector<Variant>();
		while (iter.inRange()) {
			vars.addElement(iter.getNext());
		}
		iter.clear();
		for (Variant v : vars) {
			processVariant(v, true);
		}
	}

	private void processIItem(IItem item, boolean addTag)
	{
		switch (item.getTypeCode()) {
		case 103: //Collection
			if (addTag) openTag(COLL);
			processIterator((IIterator) item);
			if (addTag) closeTag();
			break;
		case 101:
			if (addTag) openTag(COLL);
			processCollection((Collection) item);
			if (addTag) closeTag();
			break;
		case 104: //NamedCollection
		{
			INamedCollection nc = (INamedCollection) item;
			String tagName = nc.getName().toString();
			// The name is cut at an "@" after its first character, e.g. "Order@12" becomes the tag
			// "Order".
			int i = tagName.indexOf("@");
			if (i > 0) tagName = tagName.substring(0, i);
			if (tagName.length() == 0) tagName = COLL;
			openTagAndInfo(tagName, nc);
			processIterator(nc.iterate());
			closeTag();
			break;
		}
		case 105: //NamedItem
		{
			INamedItem ni = (INamedItem) item;
			openTag(ni.getName());
			// Written without a tag, so a collection value's items sit directly in the named
			// element.
			processVariant(ni.getValue(), false);
			closeTag();
			break;
		}
		case 106: //Object
		{
			IObject obj = (IObject) item;
			// On failure the stack is cut back to this depth, so later output is not nested inside
			// the half-written object; elements already appended stay in the tree.
			int depth = m_stack.size();
			try {
				String tag = obj.getName();
				int k = tag.indexOf('@');
				// Here an "@" at the start also cuts the name, and the empty result becomes
				// COLLECTION.
				if (k >= 0) tag = tag.substring(0, k);
				if (tag.length() == 0) tag = COLL;
				openTagAndInfo(tag, obj);
				IIterator iterProp = obj.iterate();
				while (iterProp.inRange()) {
					INamedItem ini = iterProp.getNextItem();
					openTag(ini.getName());
					processVariant(ini.getValue(), false);
					closeTag();
				}
				iterProp.clear();
				closeTag();
			} catch (Exception e) {
				m_stack.setSize(depth);
				log.error("Error Process IObject: " + obj.getPath().toString(), e);
			}
			break;
		}
		default:
			break;
		}
	}

	private void processVariant(Variant vIn, boolean addTag)
	{
		// A null variant writes nothing, unlike addObject(null), which writes an empty LITERAL.
		if (vIn == null) return;

		switch (vIn.getTypeCode()) {
		case 0: //EMPTY
			scalar(LIT, "", null);
			break;
		case 8: //BSTR
			scalar(LIT, vIn.isNil() ? "" : vIn.toString(), "string");
			break;
		case 11: //BOOL
			scalar(LIT, vIn.toString(), "boolean");
			break;
		case 3: //INTEGER
			scalar(LIT, vIn.asString(), "integer");
			break;
		case 2: //SHORT
			scalar(LIT, vIn.asString(), "short");
			break;
		case 6: //CHAR
			scalar(LIT, vIn.toString(), "char");
			break;
		case 9: //BINARY
			scalar(BIN, vIn.isNil() ? "" : Util.convertBytesToString((byte[]) vIn.getObject()), null);
			break;
		case 4: //FLOAT
			scalar(LIT, Float.toString(vIn.getFloat()), "float");
			break;
		case 5: //DOUBLE
			scalar(LIT, Double.toString(vIn.getDouble()), "double");
			break;
		case 7: //DATE
			String strDate = "";
			try {
				// The date is shifted from GMT into m_timezone; on failure it is written as an
				// empty value still typed date.
				strDate = DateTime.gmtToLocal(vIn.getDate(), m_timezone);
			} catch (Exception e) {
				log.error("Date could not be converted to local time... ", e);
			}
			scalar(LIT, strDate, "date");
			break;
		case 16: //COLLECTION
			if (addTag) openTag(COLL);
			processCollection(vIn.getCollection());
			if (addTag) closeTag();
			break;
		case 10: //VARIANT
			// The target path is resolved from the session root, and the item found there is
			// written in place of the reference.
			processIItem(Jasmine.getSession().getRoot().find(vIn.getTargetPath()), addTag);
			break;
		case 12: //IITEM
			processIItem(vIn.getItem(), addTag);
			break;
		default:
			// Other type codes are written as their text, without a _type.
			scalar(LIT, vIn.toString(), null);
			break;
		}
	}

	private void addObject(Object obj, boolean addTag) throws Exception
	{
		if (obj == null) {
			scalar(LIT, "", null);
		} else if (obj instanceof User) {
			addObject(((User) obj).getUserMap(), true);
		} else if (obj instanceof Permission) {
			IDataObject dataObj = ((Permission) obj).getDataObject();
			// The permission map is put into the data object returned by getDataObject under
			// _permission, so it is written as one of its fields.
			dataObj.put("_permission", ((Permission) obj).getPermissionMap());
			addObject(dataObj, true);
		} else if (obj instanceof Variant) {
			processVariant((Variant) obj, addTag);
		} else if (obj instanceof IItem) {
			processIItem((IItem) obj, addTag);
		} else if (obj instanceof IDataObject) {
			IDataObject dbObj = (IDataObject) obj;
			openTag(dbObj.getDataClass());
			((Element) m_stack.peek()).setAttribute("_name", String.valueOf(dbObj.getDataID()));
			((Element) m_stack.peek()).setAttribute("_path", String.valueOf(dbObj.getDataPath()));
			// Fields and values are read in step, so values() must yield one value per field, in
			// the same order; each value is written without a tag.
			Iterator fieldIter = dbObj.fields();
			Iterator valueIter = dbObj.values();
			while (fieldIter.hasNext()) {
				openTag((String) fieldIter.next());
				addObject(valueIter.next(), false);
				closeTag();
			}
			closeTag();
		} else if (obj instanceof String) {
			scalar(LIT, (String) obj, "string");
		} else if (obj instanceof Integer) {
			scalar(LIT, obj.toString(), "integer");
		} else if (obj instanceof Float) {
			scalar(LIT, obj.toString(), "float");
		} else if (obj instanceof Double) {
			scalar(LIT, obj.toString(), "double");
		} else if (obj instanceof Boolean) {
			scalar(LIT, obj.toString(), "boolean");
		} else if (obj instanceof byte[]) {
			// Here bytes are typed string and wrapped in LITERAL, whereas a binary variant gets a
			// BINARY element.
			scalar(LIT, Util.convertBytesToString((byte[]) obj), "string");
		} else if (obj instanceof Date || obj instanceof java.util.Date || obj instanceof GregorianCalendar) {
			// All three date forms become a calendar formatted as DATE_FORMAT; any failure leaves
			// an empty value typed date.
			String strDate = "";
			try {
				GregorianCalendar cal;
				if (obj instanceof Date) {
					cal = DateTime.wvDateToCalendar((Date) obj);
				} else if (obj instanceof java.util.Date) {
					cal = new GregorianCalendar();
					cal.setTime((java.util.Date) obj);
				} else {
					cal = (GregorianCalendar) obj;
				}
				DateTime.gmtToLocal(cal, m_timezone);
				strDate = DateTime.calendarToString(cal, DATE_FORMAT);
			} catch (Exception e) {
				log.error("Date could not be converted to local time... ", e);
			}
			scalar(LIT, strDate, "date");
		} else if (obj instanceof CADate) {
			String strDate = "";
			try {
				// The date formats itself in the user's zone.
				strDate = ((CADate) obj).toString(DATE_FORMAT, m_timezone);
			} catch (Exception e) {
				log.error("Date could not be converted to local time... ", e);
			}
			scalar(LIT, strDate, "date");
		} else if (obj instanceof NamedVector) {
			// A named vector is written as an element of its name, with its attributes, when its
			// name is the tag name; otherwise as a collection that carries the name.
			NamedVector nv = (NamedVector) obj;
			openTag(nv.isNameAsTagName() ? nv.getName() : COLL);
			Element e = (Element) m_stack.peek();
			if (!nv.isNameAsTagName()) e.setAttribute("_name", nv.getName());
			if (nv.getAttributes() != null) {
				for (Map.Entry<String, Object> attr : nv.getAttributes().entrySet()) {
					e.setAttribute(attr.getKey(), String.valueOf(attr.getValue()));
				}
			}
			for (Object item : nv) {
				// Items are written with tags, so a nested list inside the vector gets its own
				// COLLECTION element.
				addObject(item, true);
			}
			closeTag();
		} else if (obj instanceof java.util.Collection || obj instanceof Iterator) {
			Iterator i = obj instanceof Iterator ? (Iterator) obj : ((java.util.Collection) obj).iterator();
			// COLLECTION is added only with a tag; as a field value the items sit directly in the
			// field element.
			if (addTag) openTag(COLL);
			while (i.hasNext()) {
				addObject(i.next(), true);
			}
			if (addTag) closeTag();
		} else if (obj instanceof Map) {
			Map map = (Map) obj;
			String mapName = (String) map.get("");
			// The map's name is used only when a tag is wanted, so as a field value its entries go
			// straight into the field element.
			if (addTag && mapName != null) openTag(mapName);
			for (Object o : map.entrySet()) {
				Map.Entry entry = (Map.Entry) o;
				// Keys must be strings; the naming entry with key "" is not written as a child.
				String tagName = (String) entry.getKey();
				if (tagName.length() > 0) {
					openTag(tagName);
					addObject(entry.getValue(), false);
					closeTag();
				}
			}
			if (addTag && mapName != null) closeTag();
		} else if (!obj.getClass().isArray() && obj.getClass().getMethod("toString").getDeclaringClass() == Object.class) {
			// An object without text of its own (e.g. a form of the form designer) is written as
			// its readable properties, named by its class; one met again inside itself is left empty.
			if (m_beans.add(obj)) {
				// Insertion order keeps the name entry first and the properties in the order the
				// introspector lists them; stopping at Object leaves out getClass.
				Map<String, Object> props = new LinkedHashMap<String, Object>();
				props.put("", obj.getClass().getSimpleName());
				for (PropertyDescriptor pd : Introspector.getBeanInfo(obj.getClass(), Object.class).getPropertyDescriptors())
					try {
						props.put(pd.getName(), pd.getReadMethod().invoke(obj));
					} catch (Exception e) {
						// a property without a reader, or one that cannot be read, is left out
					}
				// The tag flag is passed on, so as a field value the class-name element is left
				// out and the properties are written directly in the field.
				addObject(props, addTag);
				// The object is removed once written, so it is written again where it appears
				// elsewhere; only a reference back into itself is skipped.
				m_beans.remove(obj);
			}
		} else {
			// Arrays and objects with their own toString are written as that text, typed with the
			// fully qualified class name.
			scalar(LIT, obj.toString(), obj.getClass().getName());
		}
	}
}
