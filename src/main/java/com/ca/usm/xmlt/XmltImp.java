/*
 * Turns Variants, repository items, data objects, maps, collections and plain Java values into an
 * XML string, and parses such strings back into DOM Documents. A caller runs initXML to set the
 * time zone and start a buffer with an open xmlRoot element, then addObject, which picks a branch
 * by runtime type and recurses through the process methods. These append to m_buf through openTag,
 * fullTag and closeTag, while m_stack keeps the names of open elements so closeTag knows which one
 * to end. getXMLString closes the root and caches the text. Settings loaded by initialize and the
 * per-class property name cache are static, so all instances share them.
 */
package com.ca.usm.xmlt;

import com.ca.usm.contentInterface.IncorrectDataException;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.producer.DomProcessor;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.User;
import com.ca.usm.user.security.Permission;
import com.ca.usm.util.DateTime;
import com.ca.usm.util.Util;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import wv.Collection;
import wv.Date;
import wv.IItem;
import wv.IIterator;
import wv.INamedCollection;
import wv.INamedItem;
import wv.IObject;
import wv.IProperty;
import wv.Jasmine;
import wv.JavaL1Exception;
import wv.Variant;

/**
 * Each instance owns one buffer, one tag stack and one cached result, so it builds a single
 * document at a time; only the statics are shared.
 */
public class XmltImp
{
  private final static Log log = LogFactory.getLog(XmltImp.class);

  private final static String COLL = "COLLECTION";
  private final static String LIT = "LITERAL";
  private final static String BIN = "BINARY";
  /**
   * The key already carries the equals sign, so fullTag adds only the quoted value, as in
   * _type="integer".
   */
  private final static String TYP = "_type=";

  /**
   * Base path with no extension; writeFile adds either ".xml" or a thread-and-timestamp suffix.
   */
  private static String m_fileName = "";
  private static int m_case = 1; //case for properties: 1=lower, 2=upper, 0=as is.
  /**
   * Object paths that do not start with this prefix have their tag and property names
   * case-converted by processIItem according to m_case.
   */
  private static String m_regNspPath = "";
  /**
   * SimpleDateFormat is not thread-safe, so writeFile formats inside a block synchronized on this
   * shared instance.
   */
  private static SimpleDateFormat m_sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss S");

  private static boolean m_isInitialized = false;
  /**
   * When false, getPropertyNames returns null and objects are written with only the properties
   * they actually hold.
   */
  private static boolean m_fieldFill = false;

  /**
   * Maps a class or tag name to a Vector of its property names; it also serves as the lock for
   * initialize.
   */
  private static Map m_schema = new ConcurrentHashMap();

  /**
   * Null until initXML runs and again after getXMLString hands its contents to m_xmlStr.
   */
  private StringBuffer m_buf = null;
  private final Stack m_stack = new Stack();

  //cached xml string after a call to getXMLString()
  private String m_xmlStr = "";

  /**
   * Set by initXML; date branches use it to turn stored times into the user's local time.
   */
  private TimeZone m_timezone = null;

  /**
   * Reads usm.home and usm.properties, then sets the output case and field-fill options. When the
   * file cannot be read, the defaults apply: lowercase names and field fill on. A non-numeric
   * xmlt.case throws in parseInt, and the outer catch only logs it.
   */
  public static void initialize()
  {
	  FileInputStream in = null;
	  
	  try 
	  {
		  synchronized(m_schema)
		  {
			  // The flag is set before anything is loaded, so the early return for a missing
			  // usm.home also leaves it set, and later calls do not retry.
			  if (m_isInitialized) return;
			  log.debug("Initializing XMLT....");
			  m_isInitialized = true;

			  String usmHome = System.getProperty("usm.home");

			  if (usmHome == null) 
			  {
				  usmHome = System.getProperty("usm.home");
			  }

			  if (usmHome == null) 
			  {
				  log.warn("usm.home not defined");
				  return;
			  }

			  // With usm.home set to /opt/usm this gives /opt/usm/logs/final as the base name for
			  // debug dumps.
			  m_fileName = usmHome + File.separator + "logs" + File.separator + "final";
			  String confPath = usmHome + File.separator + "usm.properties";

			  Properties props = new Properties();
			  try 
			  {
				  in = new FileInputStream(confPath);
				  props.load(in);
			  } 
			  catch (IOException ex) 
			  {
				  log.error("Error loading usm.properties file...using defaults");
			  }

			  // "1" lowercases names, "2" uppercases them, and any other number keeps them as they
			  // are.
			  m_case = Integer.parseInt(props.getProperty("xmlt.case","1"));
			  // Only the exact value "1" turns field fill on; for example "true" turns it off.
			  m_fieldFill = props.getProperty("xmlt.field.fill","1").equals("1");
			  m_regNspPath = "";
		  }
	  } 
	  catch (Exception ex) 
	  {
		  log.error("XMLT0002", ex);
	  } finally 
	  {
		  // The finally block also runs after the early return inside the synchronized block, so
		  // the properties stream is closed on every path.
		  if (in != null) 
		  {
			  try 
			  {
				  in.close();
			  } 
			  catch (IOException e) 
			  {
				  log.error(e.getMessage());
			  }
		  }
	  }
  }


  /**
   * Returns this so calls chain, as in openTag(name).addObject(v, false).closeTag(); every openTag
   * needs a matching closeTag to keep m_stack and the buffer in step.
   */
  public XmltImp openTag(String tagName)
  {
    m_stack.push(tagName);
    m_buf.append("<").append(tagName).append(">");

    return this;
  }

  /**
   * _name holds the full object path and _path its parent. For example /a/b/c gives _path /a/b,
   * while /a, whose only slash is at index 0, keeps /a. If the path lookup throws JavaL1Exception,
   * _path is written as empty.
   */
  protected void openTagAndInfo(String tagName, INamedCollection nc)
  {
    String objPath = nc.getPath().toString();
    String path = objPath;

    try {
      int i = path.lastIndexOf("/");

      if (i > 0) {
        path = path.substring(0, i);
      }
    } catch (JavaL1Exception e) {
      path = "";
    }

    m_stack.push(tagName);
    m_buf.append("<").append(tagName).append(" _name=\"").append(objPath).append("\"").append(" _path=\"").append(path).append("\">");
  }

  /**
   * On an empty stack nothing is written, so extra closes are silently ignored.
   */
  public XmltImp closeTag()
  {
    if (m_stack.size() > 0) {
      m_buf.append("</").append((String) m_stack.pop()).append(">");
    }

    return this;
  }

  /**
   * Writes a complete element whose data sits in a CDATA section; it never touches m_stack, so it
   * can be nested anywhere between an open and a close.
   */
  protected void fullTag(String tagName, String data, String propType)
  {
    m_buf.append("<").append(tagName);

    //add type information, if there
    if (propType != null) {
      m_buf.append(" ").append(TYP).append("\"").append(propType).append("\"");
    }

    //add the data
    m_buf.append("><![CDATA[");

    if (data != null) {
      // A CDATA section cannot contain its own terminator, so "a]]>b" is written as
      // <![CDATA[a]]]]><![CDATA[>b]]>, which a parser reads back as a]]>b.
      m_buf.append(data.replace("]]>", "]]]]><![CDATA[>"));
    }

    m_buf.append("]]></").append(tagName).append(">");
  }

  /**
   * The first call for a class name reads the property names from the object's class and caches
   * them in m_schema; later calls for that name reuse the cached list even if another object is
   * passed.
   */
  protected Iterator getPropertyNames(String className, IObject obj)
  {
    if (!m_fieldFill)
      return null;

    Vector v = (Vector) m_schema.get(className);

    if (v == null) {
      IIterator iterProp = obj.myClass().getProperties().iterate();
      v = new Vector();

      while (iterProp.inRange()) {
        String cPropName = ((IProperty) iterProp.getNextItem()).getName();

        v.addElement(cPropName);
      }

      // The repository iterator is cleared once its names are copied, since only the Vector is
      // kept.
      iterProp.clear();
      iterProp = null;
      m_schema.put(className, v);
    }

    return v.iterator();
  }

  /**
   * Elements are written with addTag true, so a nested collection gets its own COLLECTION wrapper.
   */
  protected void processCollection(Collection col, boolean addTag)
  {
    if (addTag)
      openTag(COLL);

    for (int i = 0; i < col.count(); i++) {
      processVariant(col.elem(i), true);
    }

    if (addTag)
      closeTag();
  }

  /**
   * All Variants are copied out and the iterator is cleared before any of them is written, so the
   * iterator is released before the recursion opens other items.
   */
  protected void processIIterator(IIterator iter, boolean addTag)
  {
    if (addTag)
      openTag(COLL);

    Vector varVector = new Vector();

    while (iter.inRange()) {
      varVector.addElement(iter.getNext());
    }

    iter.clear();
    iter = null;

    Enumeration vars = varVector.elements();

    while (vars.hasMoreElements()) {
      processVariant((Variant) vars.nextElement(), true);
    }

    if (addTag)
      closeTag();
  }

  /**
   * addTag is not used; the user's map is always written with addTag true, so its "" entry, if
   * any, names the wrapping element.
   */
  protected void processUser(User user, boolean addTag)
          throws Exception
  {
    addObject(user.getUserMap(), true);
  }

  /**
   * Puts the permission map into the data object under "_permission" before writing it, so the
   * caller's data object keeps that extra field afterwards.
   */
  protected void processPermission(Permission p, boolean addTag)
          throws Exception
  {
    IDataObject obj = p.getDataObject();

    obj.put("_permission", p.getPermissionMap());
    addObject(obj, true);
  }

  /**
   * Picks a layout by the item's type code; a code not listed writes nothing at all.
   */
  protected void processIItem(IItem item, boolean addTag)
  {
    switch (item.getTypeCode()) {
      default:
        break;

      case 103: //Collection
        processIIterator((IIterator) item, addTag);
        break;

      case 101:
        processCollection((Collection) item, addTag);
        break;

      case 104: //NamedCollection
      {
        INamedCollection nc = (INamedCollection) item;
        String tagName = nc.getName().toString();
        // A name such as Host@1 becomes Host; a name that starts with @ (index 0) is kept whole
        // here.
        int i = tagName.indexOf("@");

        if (i > 0) {
          tagName = tagName.substring(0, i);
        }

        if (tagName.equalsIgnoreCase("")) {
          tagName = COLL;
        }

        openTagAndInfo(tagName, nc);

        // The named element already wraps the members, so they are written without a COLLECTION
        // wrapper.
        processIIterator(nc.iterate(), false);
        closeTag();

        break;
      }

      case 105: //NamedItem
      {
        INamedItem ni = (INamedItem) item;

        openTag(ni.getName()).processVariant(ni.getValue(), false);
        closeTag();

        break;
      }

      case 106: //Object
      {
		IObject obj = null;
		// The stack depth is recorded so a failure part way through can close exactly the tags
		// this object opened.
		int depth = m_stack.size();
		
        try {
          obj = (IObject) item;
          String tag = obj.getName();
          int k = tag.indexOf('@');

          // Unlike the named collection branch, an @ at index 0 also cuts here, so a name like @x
          // becomes empty and is then written as COLLECTION.
          if (k >= 0) {
            tag = tag.substring(0, k);
          }

          int doCase = 0;

          //if a tagname is not provided use 'COLLECTION'
          if (tag.length() == 0) {
            tag = COLL;
          } else {
            //get the variable '<'tag'>'... and use proper case handling
            if (!obj.getPath().toString().startsWith(m_regNspPath)) {
              if (m_case == 1) {
                tag = tag.toLowerCase();
                doCase = 1;
              } else if (m_case == 2) {
                tag = tag.toUpperCase();
                doCase = 2;
              }
            }
          }

          openTagAndInfo(tag, obj);

          //create a list of properties represented in the object
          IIterator iterProp = obj.iterate();
          INamedItem ini;
          Properties props = new Properties();

          while (iterProp.inRange()) {
            ini = iterProp.getNextItem();

            String cPropName = ini.getName();

            //apply case handling
            if (doCase == 1) {
              cPropName = cPropName.toLowerCase();
            } else if (doCase == 2) {
              cPropName = cPropName.toUpperCase();
            } else {
              // Names are recorded only in the no-conversion case, because the missing-property
              // pass below runs only then.
              props.put(cPropName, cPropName);
            }

            openTag(cPropName);
            processVariant(ini.getValue(), false);
            closeTag();
          }

          iterProp.clear();
          iterProp = null;

          //if case sensitive include properties there not represented in the object
          if (doCase == 0) {
            Iterator vi = getPropertyNames(tag, obj);

            if (vi != null) {
              while (vi.hasNext()) {
                String cPropName = (String) vi.next();

                if (!props.containsKey(cPropName)) {
                  openTag(cPropName);
                  fullTag(LIT, "", "string");
                  closeTag();
                }
              }
            }
          }

          closeTag();
          props = null;

        } catch (Exception e) {
          // Closing down to the saved depth keeps the output well-formed, so one bad object does
          // not leave open elements behind.
          while (m_stack.size() > depth) {
            closeTag();
          }
          log.error("Error Process IObject: " + obj.getPath().toString(), e);
        }

        break;
      }
    }
  }

  /**
   * A null Variant writes nothing; every other type code writes exactly one LITERAL or BINARY
   * element, except collections and references, which recurse.
   */
  protected void processVariant(Variant vIn, boolean addTag)
  {
    if (vIn == null) {
      return;
    }

    switch (vIn.getTypeCode()) {
      default:
        fullTag(LIT, vIn.toString(), null);

        break;

      case 0: //EMPTY
        fullTag(LIT, "", null);

        break;

      case 8: //BSTR
        // A nil string is written as an empty value rather than as the Variant's own text.
        fullTag(LIT, (vIn.isNil()) ? "" : vIn.toString(), "string");

        break;
      case 11: //BOOL
        fullTag(LIT, vIn.toString(), "boolean");
        break;
      case 3: //INTEGER
       fullTag(LIT, vIn.asString(), "integer");
       break;
      case 2: //SHORT
        fullTag(LIT, vIn.asString(), "short");
        break;
      case 6: //CHAR
        fullTag(LIT, vIn.toString(), "char");
        break;
      case 9: //BINARY
       // Binary content (such as a uuid) is written as its hex text, or an empty string when nil.
       fullTag(BIN, (vIn.isNil()) ? "" : Util.convertBytesToString((byte[]) vIn.getObject()), null);   
        break;
      case 4: //FLOAT
        fullTag(LIT, Float.toString(vIn.getFloat()), "float");

        break;

      case 5: //DOUBLE
        fullTag(LIT, Double.toString(vIn.getDouble()), "double");

        break;

      case 7: //DATE
		String strDate = "";
        try {
			// The stored time is converted to m_timezone; if that fails, the error is logged and
			// an empty date element is still written.
			strDate = DateTime.gmtToLocal(vIn.getDate(), m_timezone);
		} catch(Exception e) {
			log.error("Date could not be converted to local time... ", e);
		}
        fullTag(LIT, strDate, "date");

        break;

      case 16: //COLLECTION
        processCollection(vIn.getCollection(), addTag);

        break;

      case 10: //VARIANT
      {
        // A reference Variant is resolved by looking up its target path from the session root, and
        // the item found is written in its place.
        INamedItem ni = Jasmine.getSession().getRoot().find(vIn.getTargetPath());

        processIItem(ni, addTag);

        break;
      }

      case 12: //IITEM
        processIItem(vIn.getItem(), addTag);

        break;
    }
  }

  /**
   * Checks run in order and the first match wins. null writes an empty literal, and any type not
   * matched falls through to toString with the Java class name as _type.
   */
  protected XmltImp addObject(Object obj, boolean addTag)
          throws Exception
  {
    if (obj == null) {
      fullTag(LIT, "", null);
      return this;
    }

    if (obj instanceof User) {
      processUser((User) obj, addTag);
      return this;
    }

    if (obj instanceof Permission) {
      processPermission((Permission) obj, addTag);
      return this;
    }

    if (obj instanceof Variant) {
      processVariant((Variant) obj, addTag);
      return this;
    }

    if (obj instanceof IItem) {
      processIItem((IItem) obj, addTag);
      return this;
    }

    // Writes an element named after the data class, with _name set to the data ID, then one child
    // per field. The fields and values iterators are read in step, so they must yield the same
    // number of entries in the same order.
    if (obj instanceof IDataObject) {
      IDataObject dbObj = (IDataObject) obj;
      String clsName = dbObj.getDataClass();

      m_buf.append("<").append(clsName);
      m_buf.append(" _name=\"").append(dbObj.getDataID());
      m_buf.append("\" _path=\"").append(dbObj.getDataPath()).append("\">");

      m_stack.push(clsName);

      Iterator fieldIter = dbObj.fields();
      Iterator valueIter = dbObj.values();

      while (fieldIter.hasNext()) {
        String tagName = (String) fieldIter.next();
        Object tagValue = valueIter.next();

        openTag(tagName).addObject(tagValue, false).closeTag();
      }

      closeTag();

      return this;
    }

    if (obj instanceof String) {
      fullTag(LIT, (String) obj, "string");
      return this;
    }

    if (obj instanceof Integer) {
      fullTag(LIT, obj.toString(), "integer");
      return this;
    }

    if (obj instanceof Float) {
      fullTag(LIT, obj.toString(), "float");
      return this;
    }

    if (obj instanceof Double) {
      fullTag(LIT, obj.toString(), "double");
      return this;
    }

    if (obj instanceof Boolean) {
      fullTag(LIT, obj.toString(), "boolean");
      return this;
    }

    if (obj instanceof byte[]) {
      // new String(byte[]) decodes with the platform default charset.
      fullTag(LIT, new String((byte[]) obj), "string");
      return this;
    }

	// The date branches fall through on purpose: a wv Date becomes a Calendar and is printed
	// below. If the conversion fails, obj stays a wv Date, matches no later check and ends in the
	// toString fallback.
	if (obj instanceof Date) {
		try {
			// convert this to a java calendar
			obj = DateTime.wvDateToCalendar((Date)obj);
		} catch(Exception e) {
			log.error("Date could not be converted to calendar... ", e);
		}
    }

	// A java.util.Date is wrapped in a GregorianCalendar in the JVM default zone, so the next
	// branch formats it.
	if (obj instanceof java.util.Date) {
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime((java.util.Date)obj);
		obj = cal;
    }

	if (obj instanceof GregorianCalendar) {
		// date is in calendar format so just print it
		String strDate = "";
        try {
			GregorianCalendar cal = ((GregorianCalendar)obj);
			DateTime.gmtToLocal(cal, m_timezone);
			// The calendar is printed as month/day/year with a 24-hour time; on an exception an
			// empty date element is written.
			strDate = DateTime.calendarToString(
				cal, "MM/dd/yyyy HH:mm:ss");
		} catch(Exception e) {
			log.error("Date could not be converted to local time... ", e);
		}
        fullTag(LIT, strDate, "date");
		return this;
    }
	
	if (obj instanceof CADate) {
		// date is in CADate format so just print it
		String strDate = "";
        try {
			CADate icdate = ((CADate)obj);
			// CADate formats itself in the same pattern and zone as the calendar branch.
			strDate = icdate.toString("MM/dd/yyyy HH:mm:ss", m_timezone);
		} catch(Exception e) {
			log.error("Date could not be converted to local time... ", e);
		}
        fullTag(LIT, strDate, "date");
		return this;
    }

    // Any Java collection is turned into its iterator so the single Iterator branch below handles
    // both.
    if (obj instanceof java.util.Collection) {
      obj = ((java.util.Collection) obj).iterator();
    }

    // The COLLECTION wrapper is added only when addTag is set, but each element is written with
    // addTag true.
    if (obj instanceof Iterator) {
      if (addTag)
      {
        openTag(COLL);
      }

      Iterator i = (Iterator) obj;

      while (i.hasNext()) {
        addObject(i.next(), true);
      }

      if (addTag)
      {
        closeTag();
      }

      return this;
    }

    // The entry under the empty key names the wrapping element. For example, {"" -> "item", "size"
    // -> 3} gives <item><size><LITERAL _type="integer"><![CDATA[3]]></LITERAL></size></item>.
    // Without that entry, or with addTag false, the children are written unwrapped.
    if (obj instanceof Map) {
      //get tag name if present, do not add if null value
      Map map = (Map) obj;
      String mapName = (String) map.get("");

      if (addTag && (mapName != null)) {
        openTag(mapName);
      }

      // Keys and values come from two separate iterators that are assumed to walk the map in the
      // same order; a key that is not a String fails the cast.
      Iterator keyIter = map.keySet().iterator();
      Iterator valueIter = map.values().iterator();

      while (keyIter.hasNext()) {
        String tagName = (String) keyIter.next();
        Object tagValue = valueIter.next();

        //do not add blank tag names, this also skips the map name entry
        if (tagName.length() > 0) {
          openTag(tagName).addObject(tagValue, false).closeTag();
        }
      }

      if (addTag && (mapName != null)) {
        closeTag();
      }

      return this;
    }

    // The value's class name is written as _type, so readers can see which type missed every
    // branch above.
    fullTag(LIT, obj.toString(), obj.getClass().getName());

    return this;
  }

  /**
   * Top-level form: the value's own wrapper element is added.
   */
  public XmltImp addObject(Object obj)
          throws Exception
  {
    return addObject(obj, true);
  }

	/**
	 * Takes the locale only from a LoggedInUser, and the time zone from any user. Either one falls
	 * back to Locale.US or the JVM default zone when missing, so the two-argument form never sees
	 * null from here.
	 */
	public void initXML(User user)
	{
		Locale locale = null;
		TimeZone timeZone = null;
		
		if(user != null)
		{
			if(user instanceof LoggedInUser)
			{
				locale = ((LoggedInUser)user).getLocaleObject();
			}
		
			timeZone = user.getTimeZone();
		}
		
		if(locale == null)
		{
			locale = Locale.US;
		}
		
		if(timeZone == null)
		{
			timeZone = TimeZone.getDefault();
		}
		
		initXML(timeZone, locale);
	}
	
	/**
	 * Must run before addObject, because it creates m_buf; xmlRoot stays open on m_stack until
	 * getXMLString closes it.
	 */
	public void initXML(TimeZone timeZone, Locale locale)
	{
		if(timeZone == null)
		{
			throw new IllegalArgumentException("Time zone should not be null");
		}

		if(locale == null)
		{
			throw new IllegalArgumentException("Locale should not be null");
		}
		
		initialize();
		m_timezone = timeZone;
		
		//add the start
		m_buf = new StringBuffer("<?xml version=\"1.0\"?>");
		openTag("xmlRoot");
	}
	
  /**
   * Returns the XML string. If the string has already been generated,
   * returns a cached copy instead.
   */
  public String getXMLString()
  {
    //if no buffer exists but a xml string is cached return that.
    if ((m_buf != null) && ((m_xmlStr == null) || (m_xmlStr.length() == 0))) {
      // Closes only the top of the stack, which is xmlRoot as long as every open element has been
      // closed.
      closeTag();
      m_xmlStr = m_buf.toString();
      // The buffer is dropped, so later calls return the cached string.
      m_buf = null;
    }

    return m_xmlStr;
  }
  
  /**
   * Does nothing unless trace logging is on. It then returns at once and writes the dump on a new
   * thread, named after the calling thread, and only logs failures.
   */
  public void writeToFile(String xmlStr) throws Exception
  {
    if (log.isTraceEnabled()) 
	{
      final String domStr = xmlStr;
      final String thName = Thread.currentThread().getName().toString();
      final String fileName = m_fileName;

      Runnable r = new Runnable()
      {
        public void run()
        {
          try
          {
            writeFile(fileName, thName, domStr);
          } catch (Exception exp2)
          {
			log.error("XMLT01067", exp2);
          }
        }
      };
      new Thread(r).start();
    }
    
  }
  
   public void writeFile(String fileName, String threadName, String fileContent)
            throws Exception
    {
		writeFile(fileName, threadName, fileContent, "UTF-8");
	}
 
	/**
	 * File names become base_thread_timestamp.xml, with spaces, colons and slashes in the
	 * timestamp replaced by underscores. When single-XML mode is on, every dump goes to base.xml
	 * and overwrites the last one.
	 */
	public void writeFile(String fileName, String threadName, String fileContent, String characterEncoding)
			throws Exception
    {
      String nowStr;
      synchronized (m_sdf) {
        nowStr = m_sdf.format(new java.util.Date());
      }

      //colons and slashes are illegal characters for filenames
      nowStr = nowStr.replace(' ', '_');
      nowStr = nowStr.replace(':', '_');
      nowStr = nowStr.replace('/', '_');

	  if (DomProcessor.m_single_xml)
	  {
		  fileName = fileName.concat(".xml");
      }
	  else
	  {
      fileName = fileName.concat("_" + threadName + "_" + nowStr + ".xml");
          }
      
	  //strip everything before the xmlRoot element
      int index = fileContent.indexOf("<xmlRoot>");
      // The index test is > 0, so content that already starts with <xmlRoot>, or lacks it (-1), is
      // written unchanged.
      if (index > 0)
          fileContent = fileContent.substring(index);
	  
	  // A null or empty encoding falls back to UTF-8.
	  if (characterEncoding == null || characterEncoding.length() <= 0)
	  {
		  characterEncoding = "UTF-8";
      }

	  log.debug("Writing XML data to: " + fileName);
      FileOutputStream fout = new FileOutputStream(fileName);
	  BufferedOutputStream bufOutStream = new BufferedOutputStream(fout);
	  OutputStreamWriter outStream = new OutputStreamWriter(bufOutStream, characterEncoding); 
      outStream.write(fileContent);
      outStream.flush();
      outStream.close();
      fout.close();
      fileContent = null;
    }
  
  /**
   * Serializes the Document with Xerces' XMLSerializer into a string; any failure is logged and
   * null is returned.
   */
  public static String generateXMLString(Document document)
  {
	  String xmlt = null;
	  try {
		StringWriter writer = new StringWriter();
		XMLSerializer serializer = new XMLSerializer();

		serializer.setOutputCharStream(writer);
		serializer.serialize(document);

		xmlt = writer.toString();
      }
	catch (Exception ex)
	{
		log.error("XMLTIMP0200", ex);
	}
	  
    return xmlt;
  }
  
	/**
	 * Optionally dumps the string, then parses it into a DOM. Each failure kind is logged and
	 * rethrown as xmlTranslationException, with SAX, I/O and other errors given separate messages.
	 */
	public Document processDOM(String xmlStr) throws xmlTranslationException
	{


		try
		{
			log.trace("Processing xml into DOM...");
			initialize();
			
			writeToFile(xmlStr);
			
			// The string is encoded to UTF-8 bytes and decoded back with the same charset, so the
			// parser sees the same characters.
			InputStream xmlInputStream = new ByteArrayInputStream(xmlStr.getBytes("UTF8"));
			InputStreamReader inStream = new InputStreamReader(xmlInputStream, "UTF8");
			
			DOMParser parser = new DOMParser();


			//this ErrorHandler will throw any errors we find.
			xmlDOMException errorHandler = new xmlDOMException();

			// This handler raises parse problems as exceptions, which land in the SAXException
			// catch below.
			parser.setErrorHandler(errorHandler);
			// Validation is off, and external entities and DTDs are not loaded, so parsing uses
			// only the given string.
			parser.setFeature("http://xml.org/sax/features/validation", false);
			//no external entities or DTDs are resolved
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

			parser.parse(new InputSource(inStream));

			log.trace("DOM created....returning");
			return parser.getDocument();
		}
		catch (SAXException e)
		{
			log.error("DOM Translation error:..." + e.getMessage(), e);
			throw new xmlTranslationException("\nDOM Translation error: " + e.getMessage());
		}
		catch (IOException ex)
		{
			log.error("Could not read XML string in DOM Parser:" + ex.getMessage(), ex);
			throw new xmlTranslationException("\nCould not read XML string in DOM Parser: " + ex.getMessage());
		}
		catch (Exception exp )
		{
			log.error("Unexpected error in DOM Parser:" + exp.getMessage(), exp);
			throw new xmlTranslationException("\nCould not read XML string in DOM Parser: " + exp.getMessage());
		}
		catch (Throwable th)
		{
			log.error("Unexpected Exception in XMLT.processDom...", th);
			throw new xmlTranslationException("Unexpected Exception in XMLT.processDom...");
		}
	}


	/**
	 * Builds the label "Exception." plus expType and splits the message on "!" into tokens. It
	 * then replaces each %n% placeholder in the label with token n and returns the result as a
	 * one-literal XML document. The locale argument is only logged.
	 */
	public String processException(String expMsg, String expType, String locale)
	{
		String context = "Exception." + expType;
		
		log.debug("In XMLT.processException():" + context + " locale=" + locale);
		String str = "";

		initialize();

		String label = null;

		label = context;
		log.debug("In XMLT.processException():label=" + label);

		try
		{
			String next_label = "";

			if (expMsg == null)
			{
				expMsg = "Error occurred while processing this request.";
			}

			Vector tokens = new Vector();
			
			int i = expMsg.indexOf("!");

			// A message with no "!" gets one appended, so it still yields exactly one token.
			if (i < 0)
			{
				// this doesn't have tokens
				expMsg = expMsg + "!";
			}

			StringTokenizer st_exps = new StringTokenizer(expMsg, "!");

			String next_exp = "";
			String next_exp_locale = "";

			// Each pass adds one token and rebuilds next_label from scratch, so only the last
			// pass, with all tokens available, decides the result.
			while (st_exps.hasMoreElements())
			{
				next_exp = st_exps.nextToken();
				next_label = "";

				next_exp_locale = next_exp;

				if (next_exp_locale == null)
				{
					tokens.add(next_exp);
				}
				else	
				{
					tokens.add(next_exp_locale);
				}

				int tCount = tokens.size();

				StringTokenizer st_labels = new StringTokenizer(label, "%");

				String placeHolder = "";
				
				int iPH = -1;

				// For the label "Exception.Bad %1 % here" and the message "disk!full", the
				// placeholder text "1 " loses its last character, is trimmed to 1, and the result
				// is "Exception.Bad disk here".
				while (st_labels.hasMoreElements())
				{
					// the odd tokens are free text, append them as is
					next_label = next_label + st_labels.nextToken();

					if (st_labels.hasMoreElements())
					{
						// there are tokens left, so grab it
						placeHolder = st_labels.nextToken();
						//drop the last character
						placeHolder = placeHolder.substring(0,placeHolder.length()-1);
						//remove trailing spaces
						placeHolder = placeHolder.trim();
						try {
							iPH = Integer.parseInt(placeHolder);
						} catch (Exception ignore) { iPH = tCount + 1; }

						// but it must not be higher than tCount
						if (iPH <= tCount)
						{
							next_label = next_label + tokens.elementAt(iPH - 1);
						}
					}
					else
					{
						break;
					}
				}
				// A label with no placeholders comes through unchanged.
				if (next_label.equals(""))
				{
					next_label = label;
				}
			}

			try
			{
				if (next_label == null)
				{
					next_label = "";
				}

				// The finished label is wrapped as a string Variant and returned as a full XML
				// document; if that fails, the result is "".
				str = translateToValidXML(new Variant(next_label),null);
			}
			catch (Exception exp)
			{
				return "";
			}

			return str;
		}
		catch (Throwable th)
		{
			log.error("Unexpected Exception in XMLT processException...");
			th.printStackTrace();
		}

		return str;
	}
	
	/**
	 * Runs initXML, addObject and getXMLString in that order, then returns the cached string.
	 * Exceptions become xmlTranslationException. Other Throwables are only printed, and whatever
	 * is cached is returned.
	 */
	public String translateToValidXML(Object obj, User user) throws xmlTranslationException, IncorrectDataException
	{
		log.trace("****** Entering TranslatingToValidXML   *****");

		try
		{
			initXML(user);
			addObject(obj);
			getXMLString();
			
			log.trace("****** XMLT String Processed, returning from TranslatingToValidXML   *****");
					
		}
		catch (Exception ignore)
		{
			log.error("Exception TranslatingToValidXML... rolling back transaction countinuing....", ignore);
			throw new xmlTranslationException();
		}
		catch (Throwable th)
		{
			log.error("Unexpected Exception in XMLT...");
			th.printStackTrace();
		}
		
		return m_xmlStr;
	}
	
	/**
	 * Builds the XML string and parses it back, so the trace dump in processDOM also applies here.
	 */
	public org.w3c.dom.Document translateToValidXMLDoc(Variant vIn, User user) throws xmlTranslationException, IncorrectDataException
	{
		return (processDOM((translateToValidXML((Object)vIn, user))));
	}
	
	public String translateToValidXML(Variant vIn, User user) throws xmlTranslationException, IncorrectDataException
	{
		return translateToValidXML((Object)vIn, user);
	}

	/**
	 * With no user, output uses Locale.US and the JVM default time zone.
	 */
	public String translateToValidXML(Variant vIn) throws xmlTranslationException, IncorrectDataException
	{
		return translateToValidXML((Object)vIn, (User)null);
	}
}
