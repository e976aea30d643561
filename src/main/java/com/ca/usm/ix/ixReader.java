/*
 * Reads an import file, either XML through a SAX parser or CSV line by line, and hands each record
 * to an ixProcessor through importData, passing this reader so the processor can fetch fields with
 * getData. For XML, startElement and endElement keep two parallel stacks of tag names and
 * Properties nodes, so each child of the root becomes a nested Properties tree holding the current
 * record. A record under a metadata tag sets the product version and may switch on options from
 * its header. A record under a tenants tag maps the file's tenant ids to destination tenants. Most
 * other records first have their tenant ids and login domains rewritten to destination tenant ids,
 * unless destination mode is on. importFile may run the whole parse twice, a verifying pass and
 * then an importing pass.
 */
package com.ca.usm.ix;

import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.ix.common.ixConfiguration;
import com.ca.usm.ix.common.ixTenant;
import com.ca.usm.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class ixReader extends ixUtil implements ContentHandler {

	private static final Log log = LogFactory.getLog(ixReader.class);
    /**
     * Pass counter for importFile: 0 is the verifying pass that isVerifyOnly reports, 1 is the
     * importing pass, and reaching 2 ends the loop.
     */
    int m_phase;
    ixProcessor m_handler;
    /**
     * m_xmlTags and m_xmlNodes are parallel stacks of the open element names and their Properties
     * nodes; m_rawData holds the fields of the current CSV line.
     */
    Vector m_xmlTags, m_xmlNodes, m_rawData;
    /**
     * Holds the root element's node for XML and stays null in CSV mode; both getData methods use
     * that null to choose the CSV branch.
     */
    Properties m_rowData;
    /**
     * Collects character data; it is emptied only when a leaf element ends, and trim drops the
     * whitespace gathered between tags.
     */
    StringBuffer m_buf;
    /**
     * Record counter used in warning and error messages; it advances once per child of the root in
     * XML and once per line, blank ones included, in CSV.
     */
    int m_rec;
    /**
     * Becomes true once the root element has closed, so an IOException from standard input after a
     * complete document is ignored.
     */
    boolean m_endTag;
    String m_file, m_ixObject;
    String m_domain = null;
    String m_cawf_domain = null;
    String m_folder = null;
    String m_display_name = null;
    String m_parentFolder = null;
    /**
     * These option flags are set by importFile and reInitializeProperties from whether the key is
     * present in the option map, not from its value.
     */
    boolean m_includeDeleted;
    String m_lastModifiedDate = null;
    boolean m_includeCmdbCi;
    boolean m_includeResourceType;
    boolean m_permissions;
    boolean m_includeRequestSLA;
    boolean m_includeServiceHour;
    boolean m_includeForms;
    boolean m_includeApplicationMetric;
    /**
     * When true, tenant ids are left as read and the destination login domains are never loaded.
     */
    private boolean m_destination;
    protected HashMap<String, String> tenantMap = new HashMap<String, String>(); // This lists holds two values - Id and login_domain of tenant present in file
    protected HashMap<String, String> tenantIdsRefMap = new HashMap<String, String>(); // This lists holds maps source tenant id with destination tenant Id.
    protected static HashMap<String, String> loginDomainDestTenantIdRefMap = new HashMap<String, String>(); // This map holds destination login domains mapped to destination tenant Ids.
    protected String productVersionFlag = null;// Product version read from the file's metadata.
    /**
     * Record keys whose values hold tenant ids, filled by setDomainFieldsList.
     */
    List<String> domainFieldsList = new ArrayList<String>();
    /**
     * Record keys whose text may embed tenant ids or login domains, rewritten by processXmlStr.
     */
    List<String> domainBasedFieldsList = new ArrayList<String>();
    /**
     * Source tenant ids that found a destination tenant, taken from the keys of tenantIdsRefMap.
     */
    List<String> srcTenantIdsList = new ArrayList<String>();
    /**
     * Login domains of all destination tenants, read from usm_tenant.
     */
    List<String> destLoginDomainList = new ArrayList<String>();
    /**
     * Set when the processor is an ixTenant or an ixConfiguration; such imports keep an unmapped
     * source tenant id instead of falling back to the service provider.
     */
    boolean isIXTenant = false;
    boolean isIXConfig = false;
    /**
     * The option map given to importFile; header options read from the file are added to it.
     */
    Map m_importFileProperties;

    /**
     * Class constructor.
     */
    public ixReader() {
        // Excludes no domain fields, so all ten default keys get tenant id mapping.
        initialize(Collections.<String>emptyList());
    }

    /**
     * Class constructor.
     *
     * @param domainFieldsExclusions the list of fields to exclude processing
     * from
     */
    public ixReader(List<String> domainFieldsExclusions) {
        initialize(domainFieldsExclusions);
    }

    /**
     * Initialize common member variables.
     *
     * @param domainFieldsExclusions the list of fields to exclude processing
     * from
     */
    private void initialize(List<String> domainFieldsExclusions) {
        m_buf = new StringBuffer();
        m_xmlTags = new Vector();
        m_xmlNodes = new Vector();
        m_rowData = null;
        m_rawData = null;
        m_phase = 0;
        m_warning = false;
        m_endTag = false;
        m_includeDeleted = false;
        m_includeCmdbCi = false;
        m_includeResourceType = false;
        m_includeRequestSLA = false;
        m_includeServiceHour = false;
        m_includeApplicationMetric = false;
        // counterMap is inherited and is created here, so isMapNUll returns false right after
        // construction.
        counterMap = new HashMap<>();
        setDomainFieldsList(domainFieldsExclusions);
        setDomainBasedFieldsList();
    }

    /**
     * This method retrieves the login domains at the destination system from
     * usm_tenant table
     */
    private void setDestLoginDomainIds() {
        try {
            CommonDB db =null;
                db = CommonDB.getDB();
                // Every non-null login domain is appended; any failure, including a missing table,
                // only prints a message and leaves the list empty or partial.
                String sqlString = "select login_domain from usm_tenant where login_domain is not null";
                Iterator<?> tenantItr = db.executeQuery(sqlString);
                if (tenantItr != null) {
                    while (tenantItr.hasNext()) {
                        DBObject dbObj = (DBObject) (tenantItr.next());
                        destLoginDomainList.add(dbObj.getString("login_domain"));
                    }
                }
           
        } catch (Exception e) {
            ix.out.println("Empty tenant table");
            e.printStackTrace();
        }
    }

    /**
     * Reports whether the inherited counterMap is null.
     */
    public boolean isMapNUll() {
        if (counterMap == null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Log warning message.
     *
     * @param message a warning message
     * @param ex an exception
     */
    public void warning(String message, Exception ex) {
        // Prints the exception text with the current record number on m_err before the inherited
        // handling.
        if (ex != null && ex.getMessage() != null) {
            m_err.println("Record " + m_rec + ":" + ex.getMessage());
        }
        super.warning(message, ex);
    }

    /**
     * Check if verification is in progress
     */
    public boolean isVerifyOnly() {
        // True only during the first pass of importFile, which runs only when ix.m_errRule is 1.
        return m_phase == 0;
    }

    /**
     * Skip pre-verification
     */
    public void skipVerification() {
        // importFile sets m_phase from the error rule when it starts, so this changes the pass
        // only while an import is running.
        m_phase = 1;
    }

    public void enforceVerification() {
        m_phase = 0;
    }

    /**
     * SAX may deliver one text node in several chunks, so characters are appended rather than
     * stored.
     */
    public void characters(char[] ch, int start, int length) {
        m_buf.append(ch, start, length);
    }

    public void ignorableWhitespace(char[] ch, int start, int length) {
    }

    public void processingInstruction(String target, String data) {
    }

    public void setDocumentLocator(Locator locator) {
    }

    public void startPrefixMapping(String prefix, String uri) {
    }

    public void endPrefixMapping(String prefix) {
    }

    public void skippedEntity(String name) {
    }

    public void startDocument() throws SAXException {
        // Empties both stacks so a later parse, such as the import pass after verification, starts
        // at depth zero.
        m_xmlTags.clear();
        m_xmlNodes.clear();
    }

    public void endDocument() throws SAXException {
    }

    /**
     * The innermost open node, or m_rowData when no element is open, which is where the root
     * element gets attached.
     */
    private Properties getCurrentNode() {
        int count = m_xmlNodes.size();
        return (count == 0) ? m_rowData
                : (Properties) m_xmlNodes.elementAt(count - 1);
    }

    public void startElement(String uri, String localName,
            String name, Attributes atts) throws SAXException {
        // Depth 1 means a new child of the root, that is a new record: the root node is cleared so
        // it holds only this record, and the counter advances.
        if (m_xmlTags.size() == 1) {
            getCurrentNode().clear();
            m_rec++;
        }
        Properties node = new Properties();
        Properties parent = getCurrentNode();
        // A repeated tag under the same parent becomes a Vector of its entries in document order;
        // for two item children the parent's item value becomes a Vector of both.
        Object old = parent.put(name, node);
        if (old != null) {
            Vector child = null;
            // m_xmlTags is a Vector, so this tests whether the earlier value is already such a
            // list.
            if (!m_xmlTags.getClass().isInstance(old)) {
                child = new Vector();
                child.addElement(old);
            } else {
                child = (Vector) old;
            }
            child.addElement(node);
            parent.put(name, child);
        }
        m_xmlTags.addElement(name);
        m_xmlNodes.addElement(node);
    }

    public void endElement(String uri, String localName,
            String name) throws SAXException {
    	
    	// Loads the destination login domains and fills the shared login-domain map; because it
    	// runs on every end tag while the list is empty, an empty tenant table makes the query
    	// repeat for each tag.
    	if(destLoginDomainList.size()==0 && !m_destination){
    			setDestLoginDomainIds();
    			cacheLoginDomainTenantId(destLoginDomainList);
        }
 
    	
        try {
            int n = m_xmlTags.size();
            if (n > 0) {
                // Depth 2 means a record element is closing and its tree is complete.
                if (n == 2) {
                	// contains searches the whole tag stack, so the root name counts as well.
                	if (m_xmlTags.contains("metadata")) {
                		retieveMetaData(this);
                	} else if (m_xmlTags.contains("tenants")) {
                		// tenantMap gets source id to login domain, cacheDestTenantIds turns those
                		// login domains into destination tenant ids, and the matched source ids
                		// then feed processXmlStr.
                		retrieveTenants(this);
                		cacheDestTenantIds(tenantMap);
                		setSourceTenantIdsList(tenantIdsRefMap);
                	} else {
                		
                		// In XML mode this is the record node at the top of the stack.
                		Properties props = getData(null);
                		
                		// Offerings whose parent_id is -1, and every record in destination mode,
                		// keep their ids as read.
                		if ((m_xmlTags.lastElement() != "datatype") &&
                        	!((name.equals("offering")) && (props.containsKey("parent_id")) &&
                        	((String) props.get("parent_id")).equals(Integer.toString(-1))) &&
                        	!m_destination) {
                			replaceTenantIds(props);
                		}
                		
                		// The processor reads the record back through this reader.
                		m_handler.importData(this);
                	}
                }
                // A closing element with no children is a leaf: its text replaces the empty
                // Properties placeholder that startElement put into the parent.
                if (n > 2 && getCurrentNode().size() == 0) {
                    int count = m_xmlNodes.size();
                    Properties props = (Properties) m_xmlNodes.elementAt(count - 2);
                    Object obj = props.get(name);
                    if (obj != null && obj instanceof Vector) {
                        Vector v = (Vector) obj;
                        // For a repeated tag the placeholder is the last Vector entry;
                        // <v>a</v><v>b</v> first stores a as text, then the second tag turns it
                        // into a Vector whose empty node becomes b, giving a then b.
                        int k = v.size() - 1;
                        if (((Properties) v.elementAt(k)).size() == 0) {
                            v.setElementAt(m_buf.toString().trim(), k);
                        } else {
                            v.addElement(m_buf.toString().trim());
                        }
                    } else {
                        props.put(name, m_buf.toString().trim());
                    }
                    m_buf.delete(0, m_buf.length());
                }
                // Pops both stacks; m_endTag turns true once the root itself has closed.
                m_xmlTags.remove(n - 1);
                m_xmlNodes.remove(n - 1);
                m_endTag = m_xmlTags.size() == 0;
            }
        } catch (IXException ixex) {
            throw new SAXException(ixex);
        } catch (Throwable ex) {
            throw new SAXException(ex.getMessage());
        }
    }

    private void setSourceTenantIdsList(HashMap<String, String> tempMap) {
        // Appends the keys of tenantIdsRefMap, the source ids that found a destination tenant.
        this.srcTenantIdsList.addAll(tenantIdsRefMap.keySet());
    
    }

    public void importFile(Map props, ixProcessor proc) throws Exception {
        m_handler = proc;
        m_warning = false;
        // With error rule 1 the file is parsed twice, first to verify and then to import;
        // otherwise only the import pass runs.
        m_phase = (ix.m_errRule == 1) ? 0 : 1;
        m_rec = 0;
        m_file = (String) props.get("f");
        m_ixObject = (String) props.get("ixObject");
        m_importFileProperties=props;
        String locale = Locale.getDefault().toString();
        int index = 0;
        String m_file1 = "";
        // These flags change the fallback in getDestTenantId for ids with no destination match.
        if(proc instanceof ixTenant){
        	isIXTenant = true;
        }
        
        if(proc instanceof ixConfiguration){
        	isIXConfig = true;
        }
        		
        // An XML file name must contain .xml or .XML; m_file1 keeps the text before it, so
        // offerings.xml gives offerings.
        if (((String) props.get("format")).equalsIgnoreCase("XML") && m_file != null && m_file.length() > 0) {
            index = m_file.indexOf(".xml");
            if (index == -1) {
                index = m_file.indexOf(".XML");
            }
            if (index == -1) {
                System.err.println("Invalid file format!");
                throw new Exception("Error: The Entered File format is invalid, The Format of a file must be .xml");
            } else {
                m_file1 = m_file.substring(0, index);
            }
        }

        String dParam = (String) props.get("Dlocale");
        String m_format = (String) props.get("format");

        if (m_format.equalsIgnoreCase("XML")) {
            if (dParam == null || (dParam != null && !dParam.equalsIgnoreCase("false"))) {
                // Unless the Dlocale option is false, a localized file is preferred: with a
                // default locale of fr_FR, offerings.xml is replaced by offerings_fr_fr.xml when
                // that file exists; en_US and names that already carry the locale are kept.
                if (m_file1.indexOf(locale.toLowerCase()) < 0 && !locale.equalsIgnoreCase("en_us")) {
                    m_file1 = m_file1 + "_" + locale.toLowerCase() + ".xml";
                    File file = new File(m_file1);
                    if (file.exists()) {
                        m_file = m_file1;
                    }
                }
            }
        }
        // With -D false, the name is cut at its last dot and ".xml" is appended. For example,
        // "offerings.XML" becomes "offerings.xml".
        if (dParam != null && dParam.equalsIgnoreCase("false") && m_file != null && m_file.length() > 0) {
            int indexOfDot = m_file.lastIndexOf(".");		//-D false
            m_file1 = m_file.substring(0, indexOfDot);
            m_file = m_file1 + ".xml";

        }
        // m_domain, when given, is also the value replaceTenantIds writes into single-value domain
        // fields.
        m_domain = (String) props.get("domain");
        m_cawf_domain = (String) props.get("domain");
        m_folder = (String) props.get("folder");
        m_display_name = (String) props.get("event");
        m_parentFolder = (String) props.get("parentfolder");
        m_permissions = props.containsKey("include_permissions");
        m_includeDeleted = props.containsKey("include_incomplete_sub");
        // This switch is valid for export only, so the import stops before any parsing.
        if (props.containsKey("date_last_modified")) {
            System.err.println("Invalid switch: -date_last_modified cannot be used with the import command.");
            throw new Exception("Error: The switch -date_last_modified is invalid."
                    + " This is valid only for IXUtil export command.");
        }
        m_includeCmdbCi = props.containsKey("include_cmdb_ci_mapping");
        m_includeResourceType = props.containsKey("include_resource_type");
        m_includeRequestSLA = props.containsKey("include_request_sla");
        m_includeServiceHour = props.containsKey("include_service_hour");
        m_includeForms = props.containsKey("include_forms");
        m_includeApplicationMetric = props.containsKey("include_application_metric");
        m_destination = props.containsKey("destination");
        while (m_phase < 2) {
            // The parser is chosen by the inherited m_dataType, not by the format key checked
            // above.
            if (m_dataType.equalsIgnoreCase("XML")) {
                if (m_phase == 0) {
                    debug("Format is XML");
                }
                // A fresh holder for each pass, so nothing from the verifying pass carries over.
                m_rowData = new Properties();
                XMLReader parser = new SAXParser();
                // do not resolve external entities from the import file
                parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
                parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                parser.setContentHandler(this);
                // With no file name the document is read from standard input.
                if (m_file == null || m_file.length() == 0) {
                    try {
                        parser.parse(new InputSource(System.in));
                    } catch (IOException ex) {
                        /* suppress end of file exception upon ctrl-d */
                        if (!m_endTag) {
                            throw ex;
                        }
                    }
                } else {
                    try {
                        parser.parse(new File(m_file).toURI().toString());
                    } catch (SAXException saxEx) {
                        // Unwraps the exception stored by endElement, so an IXException reaches
                        // the caller unchanged.
                        if (saxEx.getException() != null) {
                            throw saxEx.getException();
                        } else {
                            throw new IXException(IXEnum.CANNOT_PARSE_XML_FILE);
                        }
                    } catch (Exception ex) {
                        throw ex;
                    }
                }
            }
            if (m_dataType.equalsIgnoreCase("CSV")) {
                if (m_phase == 0) {
                    debug("Format is CSV");
                }
                m_rawData = new Vector();
                importCSV();
            }
            // After the verifying pass, any recorded warning stops the import before the import
            // pass begins.
            if (m_phase == 0 && m_warning) {
                throw new Exception("Errors found in import file: aborted!!!");
            }
            m_phase++;
        }
    }

    /**
     * Reads the CSV file line by line and passes each record to the handler.
     */
    private void importCSV() throws Exception {
        String line;
        BufferedReader read = new BufferedReader(new FileReader(m_file));
        try {
        while ((line = read.readLine()) != null) {
            int len = line.length(), n = 0, k = 0;
            String val;
            m_rawData.clear();
            // Splits the line on commas: leading spaces of a field are skipped, trailing ones are
            // kept, and a comma at the very end adds no empty field.
            while (n < len) {
                try {
                    while (n < len && line.charAt(n) == ' ') {
                        n++;
                    }
                    if (n >= len) {
                        break;
                    }
                    // Quoted field: doubled quotes are passed over while looking for the closing
                    // one and then collapsed, so a, "b ""x""",c yields a, b "x" and c.
                    if (line.charAt(n) == '"') {
                        k = line.indexOf('"', n + 1);
                        while (k > 0 && (k + 1) < line.length()
                                && line.charAt(k + 1) == '"') {
                            k = line.indexOf('"', k + 2);
                        }
                        if (k < 0) {
                            throw new Exception("CSV: mismatched quotes");
                        }
                        val = line.substring((n + 1), k).replace("\"\"", "\"");
                        // Text after the closing quote up to the next comma is dropped; with no
                        // further comma k is -1 and the line ends.
                        k = line.indexOf(',', k);
                    } else {
                        k = line.indexOf(',', n);
                        if (k < 0) {
                            k = len;
                        }
                        val = line.substring(n, k);
                    }
                    m_rawData.addElement(val);
                    n = (k < 0) ? len : k + 1;
                } catch (Exception ex) {
                    // Any failure in the field loop, the mismatched quote included, is reported
                    // only with the line counter.
                    throw new Exception("CSV: parsing error at line " + m_rec);
                }
            }
            // Blank lines are not passed to the processor but still advance the record counter.
            if (len > 0) {
                m_handler.importData(this);
            }
            m_rec++;
        }
        } finally {
        // The reader is closed even when parsing or the processor throws.
        if (read != null) {
            read.close();
        }
        }
    }

    public Properties getXMLData() {
        return m_rowData;
    }

    public Vector getCSVData() {
        return m_rawData;
    }

    /**
     * CSV mode pairs field names with the line's values by position and stops at the shorter list,
     * so extra values are dropped and extra names get no entry; XML mode ignores fields and
     * returns the current record node.
     */
    public Properties getData(Vector fields) throws Exception {
        if (m_rowData == null) {
            Properties props = new Properties();
            Enumeration e1 = fields.elements();
            Enumeration e2 = m_rawData.elements();
            while (e1.hasMoreElements() && e2.hasMoreElements()) {
                String field = (String) e1.nextElement();
                String value = (String) e2.nextElement();
                props.setProperty(field, value);
            }
            return props;
        }
        return getCurrentNode();
    }

    /**
     * CSV looks up by column index and ignores name; XML looks up by name among the record's
     * direct children, and getProperty yields null for nested or repeated children, so those come
     * back as an empty string like missing ones.
     */
    public String getData(int index, String name) throws Exception {
        if (m_rowData == null) {
            try {
                return (String) m_rawData.elementAt(index);
            } catch (Exception e) {
                throw new Exception("Error getting field at column "
                        + index);
            }
        } else {
            String rc = getCurrentNode().getProperty(name);
            if (rc == null) {
                log.trace("Warning: field not found - " + name);
                rc = "";
            }
            return rc;
        }
    }

    public String getDomain() {
        return m_domain;
    }

    public String getCAWFDomain() {
        return m_cawf_domain;
    }

    public String getFolder() {
        return m_folder;
    }

    public String getParentFolder() {
        return m_parentFolder;
    }

    /**
     * Clears m_parentFolder; it takes no value.
     */
    public void setParentFolder() {
        this.m_parentFolder = null;
    }

    public boolean getIsIncludeDeleted() {
        return this.m_includeDeleted;
    }

    public boolean getIsIncludeCmdbCi() {
        return this.m_includeCmdbCi;
    }

    public boolean isResourceTypeIncluded() {
        return this.m_includeResourceType;
    }

    public boolean includeRequestSLA() {
        return m_includeRequestSLA;
    }
    
    public boolean includeServiceHour() {
    	
    	return m_includeServiceHour;
    		
    }
    
    public boolean includeApplicationMetric() {
    	
    	return m_includeApplicationMetric;
    		
    }

    public String getDisplayName() {
        return this.m_display_name;
    }

    /**
     * True when a domain option was given, in which case replaceTenantIds writes that domain into
     * single-value domain fields.
     */
    public boolean domainSpecified() {
        if (Util.isEmpty(this.m_domain)) {
            return false;
        } else {
            return true;
        }
    }
    
    /**
     * Normalizes a child to an Enumeration: one node or text value gives a single element, a
     * repeated tag gives its Vector in order, and a missing or other value gives null.
     */
    public static Enumeration getChildData(Properties data, String name) {
        Object obj = data.get(name);
        if (obj == null) {
            return null;
        }
        if (obj instanceof Properties
                || obj instanceof String) {
            Vector list = new Vector();
            list.addElement(obj);
            return list.elements();
        }
        if (obj instanceof Vector) {
            return ((Vector) obj).elements();
        }
        return null;
    }

    public boolean getIsPermissions() {
        return m_permissions;
    }
    
    /**
     * Records product_version, which later decides how ids are mapped: when present, values are
     * source tenant ids mapped through the tenants block; when absent, values are treated as login
     * domains.
     */
    private void retieveMetaData(ixReader util) throws Exception {
    	Properties data = util.getData(null);
    	String productVersion = data.getProperty("product_version");
    	this.productVersionFlag = productVersion;
    	
    	// A file made for another object type is rejected before its records are imported.
    	if (!checkIfXMLMatchesObjectType(data)) {
    		throw new IXException(IXEnum.COMMON_XML_OBJECT_TYPE_NO_MATCH);
    	}
    	
    }
    
    private boolean checkIfXMLMatchesObjectType(Properties props) throws Exception {
    	boolean matchFlag = true;
    	Enumeration headerEnum = ixReader.getChildData(props, "header");
    	String headerVal = null;
    	// Only the last header value is used.
    	while (headerEnum != null && headerEnum.hasMoreElements()) {
    		headerVal = (String) headerEnum.nextElement();
    	}
    	if (!Util.isEmpty(headerVal)) {
    		// A header such as {ixObject=offering, include_forms=true} loses its braces and goes
    		// to Util.convertStringToVector with a comma separator, each element then read as
    		// name=value.
    		if (headerVal.startsWith("{") && headerVal.endsWith("}")) {
    			headerVal = headerVal.substring(1, headerVal.length() - 1);
    			}
	    	Vector<String> headerVec = Util.convertStringToVector(',', headerVal);
	    	for (int j = 0; j < headerVec.size(); j++) {
		    	String headerVecElem = headerVec.elementAt(j);
		    	if (!Util.isEmpty(headerVecElem)) {
		    		try {
						String headerVecElemName = Util.getArgName(headerVecElem, '=').trim();
						String headerVecElemValue = Util.getArgValue(headerVecElem, '=').trim();
						
						// An ixObject entry that differs from the requested object makes the check
						// fail; a header without ixObject passes.
						if (headerVecElemName.equals("ixObject")) {
							if (!headerVecElemValue.equals(m_ixObject)) {
								matchFlag = false;
								
							}
						}
						
						// These options are switched on when the header says true; a false value
						// leaves a command-line setting in place, since only presence is checked
						// later.
						if ("include_cmdb_ci_mapping".equals(headerVecElemName) || "include_forms".equals(headerVecElemName) ||
								"extract_translation".equals(headerVecElemName) || "merge_translation".equals(headerVecElemName) ||
								"include_permissions".equals(headerVecElemName) || "include_request_sla".equals(headerVecElemName) || 
								"include_service_hour".equals(headerVecElemName) || "include_resource_type".equals(headerVecElemName) ||
								"include_application_metric".equals(headerVecElemName) || "include_translation".equals(headerVecElemName) ||
								"modified_only".equals(headerVecElemName) || "disallow_duplicates".equals(headerVecElemName) ||
								"include_associated_policies_and_actions".equals(headerVecElemName) || "cawf".equals(headerVecElemName)) {
							if(!Util.isEmpty(headerVecElemValue)){
								if(headerVecElemValue.equalsIgnoreCase("true")){
									m_importFileProperties.put(headerVecElemName,true);
								}
							}
						}
					} catch (Exception ex) {
					}
		    	}
	    	}
    	}
    	
    	// Runs even without a header and re-reads every option from the map.
    	reInitializeProperties(m_importFileProperties);//reinitialize it again after we get values from XML headers.
    	
    	return matchFlag;
    }
    /**
     * Same assignments as in importFile, so options added from the header take effect for the
     * records that follow.
     */
    private void reInitializeProperties(Map props)
    {
        m_domain = (String) props.get("domain");
        m_cawf_domain = (String) props.get("domain");
        m_folder = (String) props.get("folder");
        m_display_name = (String) props.get("event");
        m_parentFolder = (String) props.get("parentfolder");
        m_permissions = props.containsKey("include_permissions");
        m_includeDeleted = props.containsKey("include_incomplete_sub");
        m_includeCmdbCi = props.containsKey("include_cmdb_ci_mapping");
        m_includeResourceType = props.containsKey("include_resource_type");
        m_includeRequestSLA = props.containsKey("include_request_sla");
        m_includeServiceHour = props.containsKey("include_service_hour");
        m_includeForms = props.containsKey("include_forms");
        m_includeApplicationMetric = props.containsKey("include_application_metric");
        m_destination = props.containsKey("destination");
    }

    /**
     * Retrieves tenants information from Metadata - for destination tenants
     * information, present in usm_tenant table is used
     *
     * @param util
     * @throws Exception
     */
    private void retrieveTenants(ixReader util) throws Exception {
        // Each tenant child gives tenant_id to login_domain; a repeated id keeps the last login
        // domain.
        Properties data = util.getData(null);
        Enumeration tenantsEnum = ixReader.getChildData(data, "tenant");
        Properties dataEnum = null;

        while ((tenantsEnum != null) && (tenantsEnum.hasMoreElements())) {
            dataEnum = (Properties) tenantsEnum.nextElement();
            this.tenantMap.put(dataEnum.getProperty("tenant_id"), dataEnum.getProperty("login_domain"));
        }
    }


    /**
     * Initialize domain-related fields.
     *
     * @param domainFieldsExclusions the list of fields to exclude from support
     */
    private void setDomainFieldsList(List<String> domainFieldsExclusions) {

        // Default keys that carry tenant ids; any named in the exclusions are left out.
        List<String> domainFieldsKeys = Arrays.asList(new String[]{
                    "domain",
                    "domain_name",
                    "parent_domain",
                    "tenant",
                    "tenant_id",
                    "offering_acl",
                    "rateplan_acl",
                    "rateitem_acl",
                    "base_domain",
                    "top_base_domain"
                });

        for (String key : domainFieldsKeys) {
            if (!domainFieldsExclusions.isEmpty()
                && domainFieldsExclusions.contains(key)) {
                continue;
            }
            this.domainFieldsList.add(key);
        }
    }

    private void setDomainBasedFieldsList() {
        this.domainBasedFieldsList.add("label");
        this.domainBasedFieldsList.add("account_label");
        this.domainBasedFieldsList.add("notify_stmt_id");
        this.domainBasedFieldsList.add("path");
        this.domainBasedFieldsList.add("action");
        this.domainBasedFieldsList.add("statement_label");
    }

    private void replaceTenantIds(Properties props) throws Exception {
        Object key = null;
        Object value = null;
        String valueStr = null;
        String destTenantId = null;
        String[] strArray = null;
        Enumeration<Object> enu = props.keys();

        // The domain option, when given, replaces lookup for single-value fields.
        String domainFlagStr = this.m_domain;

        while (enu.hasMoreElements()) {
            key = enu.nextElement();
            value = props.get(key);

            if (value instanceof String) { // Checking for contracts tenant id, usdomain domain id
                valueStr = (String) value;
                if (domainFieldsList.contains(key)) {
                    // A value may hold several entries separated by !; the ACL keys are always
                    // treated as such lists, even with one entry.
                    strArray = valueStr.split("!");
                    int arrSize = strArray.length;

                    if ((strArray.length > 1)
                        || key.toString().equals("offering_acl")
                        || key.toString().equals("rateplan_acl")
                        || key.toString().equals("rateitem_acl")) {

                        StringBuffer strBuff = new StringBuffer();
                        for (String str : strArray) {
                            arrSize--;

                            int pipeIndex = str.indexOf("|");
                            // The tenant id sits between the first colon and the first pipe, or
                            // starts at the beginning when there is no colon; x:T1|y!T2|z gives T1
                            // and T2, while entries without a pipe are kept as they are.
                            CharSequence old = (pipeIndex < 0) ? "" : str.subSequence(str.indexOf(":") + 1, pipeIndex);

                            if (old.length() > 0) {
                                // String.replace swaps every occurrence of the id within the
                                // entry, not only the one before the pipe.
                                strBuff.append(str.replace(old, this.getDestTenantId(old.toString())));
                            } else {
                                strBuff.append(str);
                            }

                            if (arrSize > 0) {
                                strBuff.append("!");
                            }
                        }
                        props.put(key, strBuff.toString());

                    } else {
                        // Single value: the domain option wins; otherwise getDestTenantId maps the
                        // value.
                        if (domainFlagStr != null) {
                            destTenantId = domainFlagStr;
                        } else {
                            destTenantId = this.getDestTenantId(valueStr);
                        }

                        props.put(key, destTenantId);
                    }
                } else if (domainBasedFieldsList.contains(key)) {

                    valueStr = processXmlStr(valueStr);
                    props.put(key, valueStr);
                }
            } else if (value instanceof Properties) {
                // Nested nodes and repeated tags are walked recursively; text entries inside a
                // Vector are not rewritten.
                replaceTenantIds((Properties) value);
            } else if (value instanceof Vector) {

                this.replaceTenantIds((Vector) value);
            }
        }
    }

    private void replaceTenantIds(Vector<?> propsVector) throws Exception {
        for (int i = 0; i < propsVector.size(); i++) {
            if (propsVector.get(i) instanceof Properties) {
                this.replaceTenantIds((Properties) propsVector.get(i));
            } else if (propsVector.get(i) instanceof Vector) {
                this.replaceTenantIds((Vector) propsVector.get(i));
            }
        }
    }

    /**
     * With a product version, each matched source id found in the text is replaced by its
     * destination id; without one, each destination login domain found is replaced by its tenant
     * id. replaceAll reads each id as a regular expression and the replacement as a replacement
     * pattern.
     */
    private String processXmlStr(String valueStr) {
        if (this.productVersionFlag != null) {
            Iterator<String> itr = srcTenantIdsList.iterator();
            while (itr.hasNext()) {
                String srcId = itr.next();
                if (valueStr.contains(srcId)) {
                    String destId = this.tenantIdsRefMap.get(srcId);
                    valueStr = valueStr.replaceAll(srcId, destId);
                }
            }
        } else {
            Iterator<String> itr = destLoginDomainList.iterator();
            while (itr.hasNext()) {
                String srcId = itr.next();
                if (valueStr.contains(srcId)) {
                    String destId = loginDomainDestTenantIdRefMap.get(srcId);
                    valueStr = valueStr.replaceAll(srcId, destId);
                }
            }
        }
        return valueStr;
    }

    /**
     * Keeps only source tenants whose login domain exists at the destination, mapping each source
     * id to the tenant found by that login domain; the others get no entry, and getDestTenantId
     * falls back for them.
     */
    public void cacheDestTenantIds(HashMap<String, String> hmp) {
        Set<String> s = hmp.keySet();
        Iterator<?> i = s.iterator();
        String str = null;
        String val = null;
        // cache table data for destination system tenants

        while (i.hasNext()) {
            str = (String) i.next();
            val = hmp.get(str);

            if (this.destLoginDomainList.contains(val)) {
                tenantIdsRefMap.put(str, this.getDestTenantUUId(val));
            }
        }
    }
    
    public void cacheLoginDomainTenantId(
    			List<String> destLoginDomainLst) {
    	
   // The map is static and filled only while empty, so later readers in the same JVM reuse the
   // login domains loaded first.
   if (loginDomainDestTenantIdRefMap.isEmpty()) {
	   Iterator<?> itr = destLoginDomainLst.iterator();
	   String str = null;
	   if (itr != null) {
		   while (itr.hasNext()) {
			   str = (String) itr.next();
			   loginDomainDestTenantIdRefMap.put(str, getDestTenantUUId(str));
		   			}
		   			}
    		}
    }

    /**
     * Looks up a tenant by login domain and returns its id; both callers pass only login domains
     * taken from usm_tenant.
     */
    private String getDestTenantUUId(String val) {
        Tenant t = TenantHelper.getTenantByLogin(val);
        return t.getTenantID();
    }
    
    /**
     * Static, so the invalid login domain notice prints at most once per JVM.
     */
    private static boolean INVALID_LOGIN_ID_WARNING_ISSUED = false;
    /**
     * Gets destination tenant id for given source tenant.
     *
     * @param srcTenantId source tenant id
     * @return destination tenant id
     */
    public String getDestTenantId(String srcTenantId) {

        String temp = null;

        // Without a product version the value is taken as a login domain; an unknown one falls
        // back to the service provider tenant.
        if (this.productVersionFlag == null) {
        	
        	Tenant t = TenantHelper.getTenantByLogin(srcTenantId);
        	if (t == null) {
        		if (!INVALID_LOGIN_ID_WARNING_ISSUED) {
        			ix.out.println("Invalid Login Domain Id specified in xml. Content will be imported to ServiceProvider domain");
        			INVALID_LOGIN_ID_WARNING_ISSUED = true;
        		}
        		return TenantHelper.getServiceProviderID();
        	}
        	return t.getTenantID();
        }
        // With a product version the value is a source tenant id mapped through tenantIdsRefMap.
        temp = this.tenantIdsRefMap.get(srcTenantId);
        
        if (temp == null) {
        	// An unmatched id is kept for tenant and configuration imports and becomes the service
        	// provider id for all others.
        	if (this.isIXTenant || this.isIXConfig) {
        		return srcTenantId;
        	}
        	return TenantHelper.getServiceProviderID();
        }

        return temp;
    }
    
    public HashMap<String, String> getTenantMap() {
        return this.tenantMap;
    }

    public String getProdVersion() {
        return this.productVersionFlag;
    }

    /**
     * Returns the destLoginDomainList.
     *
     */
    public List<String> getDestLoginDomainList() {
        // Returns the live list, so changes by the caller affect later id rewriting.
        return destLoginDomainList;
    }
}
