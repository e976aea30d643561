package com.ca.usm.ix;

import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.ix.common.IxExportImportMapping;
import com.ca.usm.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * driver for ixutil import/export. Loads the configured plugins/processors and
 * dispatches the requested command to them
 */
public class ix {

    private static final Log log = LogFactory.getLog(ix.class);

    // XML data format
    public static final String DATA_XML = "XML";

    // CSV data format
    public static final String DATA_CSV = "CSV";

    // SQL statements data format
    public static final String DATA_SQL = "SQL";

    public static final String DATA_JSON = "JSON";

    public static final int CMD_IMPORT = 0;

    public static final int CMD_EXPORT = 1;

    public static final int RULE_IGNORE_ERRORS = 0;

    public static final int RULE_STOP_ON_ERROR = 1;

    public static final int ALERT_IGNORE = 0;

    public static final int ALERT_POST = 1;

    public static final int MODE_SERVICE = 0;

    public static final int MODE_CMDLINE = 1;

    public static final int MODE_MEDIATION = 2;

    public static final String SYNC_FIELD = "SYNC_FLAG";

    public static final String SYNC_ADD = "ADD";

    public static final String SYNC_MODIFY = "MODIFY";

    public static final String SYNC_DELETE = "DELETE";

    public static final String DEF_IX_FOLDER = "exports";

    private static final String DEPRECATED = "@deprecated";

    // Environment properties
    static Properties m_cfg = null;

    static int m_postAlert = ALERT_POST;

    static int m_errRule = RULE_STOP_ON_ERROR;

    // where to drop files
    static String m_fileloc = null;

    // Information about all the plugins
    static Map<Integer, ixProcessor> m_plugins = null;

    // Whether to suppress the plugin loading output
    static boolean m_bSilent = false;

    // List of deprecated plugins
    private static List<String> m_deprecatedPlugins = new ArrayList<String>();

    // Hashtable for holding properties by calling program
    private Hashtable<String, Object> props = null;

    public static final PrintStream out = System.out;

    // Maps new object names to the old plugin names
    private static HashMap<String, String> newOldObjectNamesMap = new HashMap<String, String>();

    private static HashMap<String, String> newOldFlagNamesMap = new HashMap<String, String>();

    private boolean internal;

    private IXUtilReport report = null;

    private String fileDisplayName = null;

    /**
     * loads the environment configuration from ixutil.cfg
     * 
     * @throws Exception
     */
    public static void initialize() throws Exception {
        // Only the first call reads the file and fills the name maps; later calls keep that
        // configuration until m_cfg is cleared.
        if (m_cfg != null) // already initialized
            return;

        log.info("Initializing the environment.");

        String v;
        m_cfg = new Properties();

        String path = System.getProperty("usm.home") + File.separator + "view";
        FileInputStream fis = new FileInputStream(System.getProperty("usm.home") + File.separator + "scripts" + File.separator + "ixutil.cfg");

        try {
            // load all the properties
            m_cfg.load(fis);
        } finally {
            fis.close();
        }
        // make all the properties lower case to make them case insensitive
        Enumeration<?> keys = m_cfg.keys(), values = m_cfg.elements();
        Properties m_cfgNew = new Properties();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String value = (String) values.nextElement();
            m_cfgNew.setProperty(key.toLowerCase(), value);
        }
        m_cfg = m_cfgNew;

        // get alert posting behavior
        v = m_cfg.getProperty("ix.post.alert");

        if (v != null) {
            // Any integer is accepted; a non-numeric value throws NumberFormatException out of
            // initialize.
            m_postAlert = Integer.parseInt(v);
        }

        // get error-continuing rule
        v = m_cfg.getProperty("ix.ignore.errors");
        // Only the exact value "1" switches to ignoring errors; anything else keeps stop-on-error.
        if (v != null && v.equals("1")) {
            m_errRule = RULE_IGNORE_ERRORS;
        }

        // The file location is usm.home/view/ plus ix.file.location, or "exports" when that is
        // absent or empty. For usm.home=/opt/usm on Unix this gives /opt/usm/view/exports.
        m_fileloc = path + File.separator;

        // get file location
        v = m_cfg.getProperty("ix.file.location");
        if (v != null && v.length() != 0)
            m_fileloc += v;
        else
            m_fileloc += DEF_IX_FOLDER; // default exports

        // Keys are the new object names and values are the old plugin names. getPlugin maps
        // forward and printSyntax maps back.
        newOldObjectNamesMap.put("service", "offeringrateplan");
        newOldObjectNamesMap.put("businessunit", "tenant");

        newOldFlagNamesMap.put("businessunit", "domain");
        newOldFlagNamesMap.put("servicename", "offering");
    }

    /**
     * returns the file location
     * 
     * @return
     */
    public static String getFileLocation () {
        return m_fileloc;
    }

    /**
     * Outputs syntax for accessing all installed plug-ins
     */
    static void printSyntax() {
        // The flag suppresses load messages during the getPlugins call below. Nothing shown resets
        // it, so later loads in this JVM also stay silent.
        m_bSilent = true; // shhhh!

        out.println();
        out.println("IXUtil - General data export and import utility");
        out.println();
        out.println("Syntax:");

        // Create a sorted list of plugins using a tree
        TreeMap<String, ixProcessor> sorted = new TreeMap<String, ixProcessor>();

        // gather all the plugins
        Iterator<ixProcessor> i = getPlugins();
        while (i.hasNext()) {
            ixProcessor proc = i.next();
            // Deprecated names come from the "@deprecated" marker handled in getPlugins and are
            // stored lower-cased.
            if (m_deprecatedPlugins.contains(proc.getName().toLowerCase())) { // exclude deprecated plugins from the help
                                                                              // msg
                continue;
            }
            sorted.put(proc.getName().toLowerCase(), proc);
        }

        i = sorted.values().iterator();

        // parse through all the plugins and display the syntax
        while (i.hasNext()) {
            ixProcessor proc = i.next();

            // get Class name (this will have to suffice for now).
            String cname = proc.getName().toLowerCase();
            String params;

            if (cname.startsWith("ix")) {
                cname = cname.substring(2);
            }

            // This is the reverse of getPlugin's mapping, so the help shows the new name, e.g.
            // "service" instead of "offeringrateplan".
            if (newOldObjectNamesMap.containsValue(cname.toLowerCase())) {
                for (String key : newOldObjectNamesMap.keySet()) {
                    if (newOldObjectNamesMap.get(key).equals(cname)) {
                        cname = key;
                    }
                }
            }

            // import specific options
            params = proc.getParamHelp(CMD_IMPORT);
            // A null help string means the plugin does not offer this command, so no syntax line
            // is printed.
            if (params != null) {
                out.print("    ixutil import ");
                out.print(cname);
                out.print(" [-f file] ");
                out.println(params);

                if (cname.equalsIgnoreCase("offering")) {
                    out.println("     *** NOTE: ixutil import offering will be deprecated in the future release, please use offeringrateplan instead.");
                } else if (cname.equalsIgnoreCase("rateplan")) {
                    out.println("     *** NOTE: ixutil import rateplan will be deprecated in the future release, please use offeringrateplan instead.");
                }
            }

            // export specific options
            if ((params = proc.getParamHelp(CMD_EXPORT)) != null) {
                out.print("    ixutil export ");
                out.print(cname);
                out.print(" [-f file] ");
                out.println(params);

                if (cname.equalsIgnoreCase("offering")) {
                    out.println("     *** NOTE: ixutil export offering will be deprecated in the future release, please use offeringrateplan instead.");
                } else if (cname.equalsIgnoreCase("rateplan")) {
                    out.println("     *** NOTE: ixutil export rateplan will be deprecated in the future release, please use offeringrateplan instead.");
                }
            }
        }

        // arguments help section
        out.println();
        out.println("Argument Notes:");
        out.println(" - Businessunit id refers to the Business Unit Login ID");
        out.println(" - Values that contain spaces must be in double quotes");
        out.println(" - List of values are separated by commas");
        out.println(" - Date values must use format YYYY/MM/DD H24:MM:SS");
    }

    /**
     * Whether or not the rule is set to <code>STOP_ON_ERROR</code>
     * 
     * @return
     */
    public static boolean isStopOnError() {
        return m_errRule == RULE_STOP_ON_ERROR;
    }

    /**
     * Parses all the possible parameters for service based invocation
     * 
     * @param ixProc
     * @param argv
     * @return
     * @throws Exception
     */
    Hashtable<String, Object> parseFromService(ixProcessor ixProc, String argv) throws Exception {
        
        // Get parameter outer sections by the argument delimiter
        Vector<String> params = Util.getArgs(argv);

        // Parse the union arguments (might consist of sub arguments)
        for (int i = 0; i < params.size(); i++) {
            String param = params.elementAt(i);
            Vector<String> nvpairs = Util.getSubArgs(param);

            for (int j = 0; j < nvpairs.size(); j++) {
                String nvpair = nvpairs.elementAt(j);
                String name = Util.getArgName(nvpair);
                String value = Util.getArgValue(nvpair);

                // Add the parameter
                props.put(name, value);
            }
        }

        return ixProc.checkParams(props) ? props : null;
    }

    /**
     * Parses all the possible parameters for command-line based invocation
     * 
     * @param ixProc
     * @param argv
     * @return
     * @throws IXException
     */
    Hashtable<String, Object> parseFromCommandline(ixProcessor ixProc, String argv[]) throws IXException {
        boolean properArgsFlag = true;
        // Add the first argument, which is the command
        props.put("command", argv[0].toLowerCase());

        // Start at the third argument and go so long as there are params...
        for (int i = 2; i < argv.length; i++) {
            // Each value-taking parameter consumes two slots: this i++ takes the name and the
            // loop's i++ steps past the value. For "export x -f out.xml -internal", i=2 reads "-f"
            // with value argv[3], then i=4 reads "-internal".
            String name = argv[i++];

            // Ensure proper parameter specification
            if (name.charAt(0) != '-')
                return null;

            // Trim leading '-'
            name = name.substring(1);

            // Old flag names are looked up lower-cased here. Every other flag comparison below is
            // case-sensitive, so "-F" is not the file flag.
            if (newOldFlagNamesMap.containsKey(name.toLowerCase())) {
                name = newOldFlagNamesMap.get(name.toLowerCase());
            }

            // Capture filename parameter
            if ("f".equals(name)) {
                // This reads argv[i] only to detect a missing file name after "-f". That case
                // clears properArgsFlag and ends parsing, so the method returns null.
                try {
                    // if the next argument is not specified
                    String s = argv[i];
                } catch (ArrayIndexOutOfBoundsException e) {
                    log.error("File name not specified");
                    properArgsFlag = false;
                    break;
                }

                props.put(name, argv[i]);
            }
            else if ("include_incomplete_sub".equals(name)) {
            	if (argv[0].equalsIgnoreCase("export")) {
            		out.println("-include_incomplete_sub cannot be used with the export command");
            	    return null;
            	}
                props.put(name, true);
                // Value-less flags step i back one, so the loop's increment lands on the next
                // flag, not past it.
                i--;
			} else if ("include_cmdb_ci_mapping".equals(name)
					|| "include_forms".equals(name)
					|| "extract_translation".equals(name)
					|| "merge_translation".equals(name)
					|| "include_permissions".equals(name)
					|| "include_request_sla".equals(name)
					|| "include_service_hour".equals(name)
					|| "include_resource_type".equals(name)
					|| "include_application_metric".equals(name)
					|| "include_translation".equals(name)
					|| "modified_only".equals(name)
					|| "disallow_duplicates".equals(name)
					|| "include_associated_policies_and_actions".equals(name)
					|| "cawf".equals(name)) {
                props.put(name, true);
                i--;
            }
            else if ("disable".equals(name)) {
            	if (argv[0].equalsIgnoreCase("export")) {
            		out.println("-disable flag cannot be used with the export command");
            	    return null;
            	}            	
                props.put(name, true);
                i--;
            }
            else if ("contentpack".equals(name)) {
            	if (argv[0].equalsIgnoreCase("export")) {
            		out.println("-contentpack flag cannot be used with the export command");
            	    return null;
            	}            	
                if (i >= argv.length)
                    return null;
                props.put(name, argv[i]);
            }
            // resolve the business unit ('businessunit' is mapped to 'domain') by login id or tenant id
            else if ("domain".equals(name)) {
                Tenant t = null;
                String loginDomain = null;

                try {
                    // A missing value after "-businessunit"/"-domain" surfaces as
                    // ArrayIndexOutOfBoundsException and is turned into the business-unit error.
                    loginDomain = argv[i];
                } catch (ArrayIndexOutOfBoundsException e) {
                    IXException ex = new IXException(IXEnum.BUSINESSUNIT_NOT_SPECIFIED);
                    out.println(ex.getMessage());
                    throw ex;
                }

                // check for login id of tenant
                t = TenantHelper.getTenantByLogin(loginDomain);

                // The login-ID lookup comes first. The tenant-ID lookup is the fallback when
                // nothing matches or the match has no tenant ID.
                if (t == null || t.getTenantID() == null) {
                    // check for tenant id
                    t = TenantHelper.getTenant(loginDomain);
                }

                // if tenant with specific organization_id (domain) does not seem to exist
                if (t == null) {
                    IXException ex = new IXException(IXEnum.COMMON_INVALID_BUSINESSUNIT);
                    out.println(ex.getMessage() + " '" + loginDomain + "'");
                    throw ex;
                }

                // The resolved tenant ID is stored, not the text the user typed.
                props.put("domain", t.getTenantID());
            }
            else if ("internal".equals(name)) {
                // internal

                props.put(name, true);
                i--;
            }
            // Capture other simple parameters such as <name, value> pairs
            else if (i < argv.length) {
                if (!ixProc.checkObjectSpecificParam(name)) {
                    log.error("Incorrect command parameter specified. Parameter Name : " + name );
                    return null;
                }
                props.put(name, argv[i]);
            }
            else {
                if (!ixProc.checkObjectSpecificParam(name)) {
                    log.error("Incorrect command parameter specified. Parameter Name : " + name );
                    return null;
                }
            }
        }

        // properArgsFlag is cleared only by a missing "-f" value.
        if (properArgsFlag) {
            return ixProc.checkParams(props) ? props : null;
        }

        return null;
    }

    public static Properties getConfig() {
        return m_cfg;
    }

    /**
     * retrieves a list of plugin installed.
     * <p>
     * Finds all lines in ixutil.cfg beginning with "ix.plugin." and with a number following. The value of each line is a ixProcessor class. The number after the prefix "ix.plugin." is the plugin id and the simple class name is the plugin name.
     * <p>
     * A plugin is a derived class from ixProcessor initialized with the ordinal for this plugin. That plugin must implement ixProcessor.checkParams() as well as ixProcessor.getParamHelp()
     * <p>
     * The plugin is invoked by using the name of the plugin.
     * <p>
     * "ix.plugin.1 = com.ca.usm.ix.ixemPlanRate" would relate to "ixutil import/export ixemPlanRate"
     * 
     * @return
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static Iterator<ixProcessor> getPlugins() {
        if (!m_bSilent) {
            log.debug("Load plugins..."); // lets the user know something is
            // happening
        }

        // create the hashtable for the plugins
        m_plugins = new Hashtable<Integer, ixProcessor>();

        try {
            initialize();
        } catch (Throwable th) {
            log.error("Exception while getting plugins", th);
            // Returns null when the configuration cannot be loaded.
            return null; // return.
        }

        Enumeration<?> keys = m_cfg.keys(), values = m_cfg.elements();

        // get the plugin information from the properties
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            key = key.trim();
            String pClass = (String) values.nextElement();
            pClass = pClass.trim();

            if (!(key.startsWith("ix.plugin.") && pClass.length() != 0))
                continue;

            try {
                // "ix.plugin." is ten characters, so the remainder is the id, e.g. "ix.plugin.12"
                // gives 12. A non-numeric suffix throws NumberFormatException, which is caught
                // below and skips that entry.
                int id = Integer.parseInt(key.substring(10));
                int index = pClass.lastIndexOf(".");
                String pName = (index >= 0) ? pClass.substring(index + 1) : pClass;

                // A value such as "a.b.ixFoo @deprecated" yields class "a.b.ixFoo" and name
                // "ixFoo". The name is taken after the last dot, which comes before the marker, so
                // both need the marker cut off.
                if (pClass.endsWith(DEPRECATED)) {

                    pClass = pClass.substring(0, pClass.indexOf(DEPRECATED)).trim();
                    pName = pName.substring(0, pName.indexOf(DEPRECATED)).trim();

                    m_deprecatedPlugins.add(pName.toLowerCase());
                }

                if (!m_bSilent) {
                    log.debug("Load: " + pClass); // plugin class is loading
                }

                Class<?> cls = Class.forName(pClass);

                // instantiate the class
                ixProcessor plugin = (ixProcessor) cls.newInstance();
                plugin.initialize(id, pName);
                // If two keys carry the same id, the later one in the Hashtable's unspecified
                // order wins.
                m_plugins.put(id, plugin);
            } catch (NumberFormatException ex) {
                if (!m_bSilent) {
                    log.error(ex.getMessage());
                    out.println(ex.getMessage());
                }
            } catch (NoClassDefFoundError ncex) {
                if (!m_bSilent) {
                    log.error("No class definition found for class.");
                    out.println("No class definition found for class: " + ncex.getMessage());

                }
            } catch (ClassNotFoundException cnfe) {
                if (!m_bSilent) {
                    log.error("No class definition found for class.");
                    out.println("No class definition found for class: " + cnfe.getMessage());
                }
            } catch (Exception ex) {
                if (!m_bSilent) {
                    log.error("Error loading plugin: " + ex.getMessage(), ex);
                    out.println("Error loading plugin: " + ex.getMessage());
                }
            }
        }

        // Iteration order is unspecified; printSyntax sorts by name for display.
        return m_plugins.values().iterator();
    }

    /**
     * retrieves the export plugin from the name of the export module/class
     * <p>
     * the name is compared case insensitively against the plugin names, ignoring a leading "ix" and mapping new object names to the old ones
     * 
     * @param name
     * @return the plugin or null if there is no such plugin
     * @throws IllegalAccessException
     * @throws InstantiationException
     */
    public static ixProcessor getPlugin(String name) throws InstantiationException, IllegalAccessException {

        if (name.startsWith("ix")) {
            name = name.substring(2);
        }

        // New object names are mapped to old plugin names, e.g. "businessunit" becomes "tenant".
        // The "ix" prefix check above is case-sensitive, but the match below ignores case.
        if (newOldObjectNamesMap.containsKey(name.toLowerCase())) {
            name = newOldObjectNamesMap.get(name.toLowerCase());
        }

        Iterator<ixProcessor> i = getPlugins();

        // find a plug-in with matching name
        while (i.hasNext()) {
            ixProcessor proc = i.next();

            // get Class name (this will have to suffice for now).
            String cname = proc.getName();
            if (cname.startsWith("ix")) {
                cname = cname.substring(2);
            }

            // if names match...
            if (name.equalsIgnoreCase(cname)) {
                return proc;
            }
        }

        // ERROR! No such plug-in
        log.error("No such plugin: " + name);
        return null;
    }

    /**
     * loads the specified plugin
     * 
     * @param id
     * @return
     * @throws IllegalAccessException
     * @throws InstantiationException
     */
    public static ixProcessor getPlugin(int id) throws InstantiationException, IllegalAccessException {
        getPlugins();
        ixProcessor proc = m_plugins.get(id);
        if (proc == null) {
            log.error("No such plugin: " + id);
            return null;
        }

        return proc;
    }

    /**
     * fetches a record to insert into the export list
     * 
     * @param props
     *            properties of the export
     * @return DBObject representing an 'exports' record or null if not running in service mode or not valid
     */
    public static DBObject getExportRecord(Map<?, ?> props) {

        String domain = (String) props.get("domain");

        // => if not running in service mode return null
        if (((Integer) props.get("mode")).intValue() != MODE_SERVICE)
            return null;

        // => if domain is not specified
        if (domain == null || domain.length() <= 0)
            return null;

        String file = (String) props.get("f");

        // => if file is not specified
        if (file == null || file.length() <= 0)
            return null;

        // form and return exports item
        DBObject obj = new DBObject("exports");
        obj.put("type", ((Integer) props.get("pluginid")).intValue());
        obj.put("domain", domain);
        obj.put("filename", file);
        obj.put("format", props.get("format"));
        obj.put("export_date", new CADate());

        return obj;
    }

    /**
     * Command-line entry point
     * 
     * @param argv
     * @throws Exception
     */
    public static void main(String[] argv) throws Exception {

        ix ixObject = new ix();
        ixObject.performImportExport(argv);
    }

    /**
     * This method is used for import operation for updating data to database tables
     * 
     * @param dbObj
     * @param whereClause
     * @param db
     * @throws Exception
     */
    public void executeUpdate (DBObject dbObj, String whereClause, CommonDB db) throws Exception {
        StringBuffer sql = null;

        Iterator fieldIterator = dbObj.fields();
        Iterator valueIterator = dbObj.values();

        // Parameters substitutions
        List substitutions = new ArrayList();

        // form the 'update' statement.
        while (fieldIterator.hasNext()) {

            // get field name and value
            String field = (String) fieldIterator.next();
            Object obj = valueIterator.next();

            // if this is the first iteration then prepare the sql and it
            // to the final update sql statement.
            if (sql == null) {
                // begin creating the 'update' SQL statement.
                sql = new StringBuffer("update ");
                sql.append(dbObj.getDataClass());
                sql.append(" set ");
            }
            else {
                sql.append(", ");
            }

            if (obj != null) {
                // Only non-null values become placeholders; nulls are written as a literal null,
                // so the substitutions list matches the "?" count one for one. For a=1, b=null
                // this gives "update T set a=?, b=null" with substitutions [1].
                sql.append(field).append("=").append("?");
                substitutions.add(obj);
            }
            else {
                sql.append(field).append("=").append("null");
            }
        }

        // if sql is not null, means there is atleast one field.
        if (sql != null) {
            // The where clause is appended verbatim, so it must begin with a space. Any
            // placeholder in it gets no value from here, since substitutions only carry field
            // values.
            sql.append(whereClause);

            db.executeUpdate(sql.toString(), substitutions);
            // Each update is committed on its own; when there are no fields, no statement is run.
            db.commit();
        }
    }

    /**
     * If the object already maps to a different tracking ID, the object ID is moved to this
     * tracking ID. If it maps to the same one, only the date is updated. Without a mapping, a new
     * one is inserted. Failures are reported through util and not rethrown.
     */
    public void processTrackingIDForUniqueObjects (String trackingID, String objectID, String type, String domain, ixReader util, Map<String, Object> flags) {
        try {
            String existingTrackingID = IxExportImportMapping.getTrackingIDByObjectID(type, objectID);

            if (!Util.isEmpty(existingTrackingID)) {
                if (!existingTrackingID.equals(trackingID)) { // Update the object ID of the tracking ID
                    IxExportImportMapping.updateObjectIdForTrackingId(objectID, trackingID);
                }
                else {
                    IxExportImportMapping.updateLastExportedImportDate(false, type, objectID, trackingID, flags);
                }
            }
            else { // If object id is mapping is not present at all then insert.
                IxExportImportMapping.insertObjectIDTrackID(type, objectID, true, domain, flags);
            }
        } catch (Exception e) {
            util.error("Error in updating tracking ID ", e);
            e.printStackTrace();
        }
    }

    public IXUtilReport performImportExport (String[] argv) throws Exception {

        log.info("IXUtil started with arguments:" + Arrays.asList(argv).toString().replace(",", " "));
        
        try {

            initialize();

            // internal
            internal = Util.checkIfArgExists(argv, "-internal");
            if (!internal) {
                // This system property is JVM-wide, so it also affects anything else running in
                // this process.
                System.setProperty("usm.jmsevents.disable", "true");
            }

            boolean rc = false;

            // figure out what command to execute
            int cmd = validateOperation(argv);

            ixProcessor ixProc = null;

            // this is the properties object which holds properties for the plugins
            props = new Hashtable<String, Object>();

            // We just have the command
            if (argv.length == 1) {

                ixProc = populatePropertiesForService();

            }
            else { // We have the command, object, and parameters
                
                ixProc = populatePropertiesForCmdLine(argv);
            }

            // ixProc is non-null here, since every path that leaves it null has already thrown.
            props.put("ixObject", ixProc.getName());
            
            log.debug("Populated properties for command line/ui invocation: " + props);

            //Call import/export
            switch (cmd) {
            case CMD_IMPORT:
                // The input file is checked only for import, and "f" is replaced with its
                // canonical path before the plugin sees it.
                validateInputFile();
                report = ixProc.importFile(props);
                break;
            case CMD_EXPORT:
                report = ixProc.exportFile(props);
                break;
            default:
                IXException ex = new IXException(IXEnum.INCORRECT_COMMAND);
                throw ex;
            }

            //Result
            if (internal) {
                // Internal callers get an exception for a null report; others just receive null.
                if (report == null) {
                    IXException ex = new IXException(IXEnum.UNSUCESSFUL_MESSAGE);
                    throw ex;
                }
                log.info("IXUtil completed successfully with arguments: " + Arrays.asList(argv).toString().replace(",", " "));
            }

        }
        catch(Exception e) {
            // Outside internal mode, failures are only logged and the current report, possibly
            // null, is returned.
            if (internal) {
                throw e;
            }else{
                log.error(e.getMessage());   
            }          
        }

        return report;
    }
    private ixProcessor populatePropertiesForService () throws Exception {
        ixProcessor ixProc = null;

        // Command, with no object specified, so get export field ordering and
        // criteria via system properties...
        String fieldOrder = System.getProperty("ican.ix.field_order");
        String criteria = System.getProperty("ican.ix.criteria");
        String ixID = System.getProperty("ican.ix.id");

        out.println("fieldOrder: " + fieldOrder);
        out.println("criteria: " + criteria);
        out.println("export ID: " + ixID);

        // The field order may be absent; the plugin id and criteria may not. ican.ix.id must parse
        // as an integer.
        if (ixID == null || criteria == null) {
            throw new Exception("ican.ix.id and ican.ix.criteria properties are not set");
        }

        // load the plugin
        ixProc = getPlugin(Integer.parseInt(ixID));
        if (ixProc == null) {
            IXException ex = new IXException(IXEnum.INCORRECT_PLUGIN);
            out.println(ex.getMessage());
            out.println();
            throw ex;
        }

        // parse from service call
        props = parseFromService(ixProc, criteria);

        if (props == null) {
            IXException ex = new IXException(IXEnum.INCORRECT_COMMAND_PARAMETERS);
            out.println(ex.getMessage());
            out.println();

            // print the syntax
            if (!internal) {
                printSyntax();
            }
            throw ex;
        }

        // add the field order!
        Vector<?> parsedFieldOrder = ixUtil.parseFieldOrder(ixProc.getFields(), fieldOrder, "!");
        props.put("parsedfieldorder", parsedFieldOrder);
        props.put("mode", MODE_SERVICE);

        return ixProc;
    }

    private ixProcessor populatePropertiesForCmdLine (String[] argv) throws Exception {
        ixProcessor ixProc = null;

        // Command and object specified
        if (argv.length >= 2) {

        // internal
            if (internal) {
                setFileDisplayName(argv[1]);
            }

            ixProc = getPlugin(argv[1]);

            if (ixProc == null) {
                IXException ex = new IXException(IXEnum.INCORRECT_PLUGIN);
                out.println(ex.getMessage() + " '" + argv[1] + "'");
                throw ex;
            }

            // parse from command line
            props = parseFromCommandline(ixProc, argv);

            if (props == null) {
                
                IXException ex = new IXException(IXEnum.INCORRECT_COMMAND_PARAMETERS);
                out.println(ex.getMessage());
                out.println();

                // print syntax
                if (!internal) {
                    printSyntax();
                }

                throw ex;
            }

            // write the default field order for command line!
            props.put("parsedfieldorder", ixProc.getFields());
            props.put("mode", MODE_CMDLINE);
        }

        return ixProc;
    }

    private int validateOperation (String[] argv) throws IXException {
        int cmd = -1;

        // check to see if a valid command was entered
        if (argv.length > 0) {
            if (argv[0].equalsIgnoreCase("import"))
                cmd = CMD_IMPORT;
            else if (argv[0].equalsIgnoreCase("export"))
                cmd = CMD_EXPORT;
        }

        if (cmd == -1) {
            IXException ex = new IXException(IXEnum.INCORRECT_COMMAND);
            log.error(ex.getMessage());
            if (!internal) {
                printSyntax();
            }

            throw ex;
        }

        return cmd;
    }

    private void validateInputFile () throws IXException, IOException {
        String file = (String) props.get("f");
        // An empty or missing "f" skips the check and leaves the file handling to the plugin.
        if (!Util.isEmpty(file)) {
            File in = new File(file);
            in.getAbsolutePath();
            if (!in.canRead()) {

                IXException ex = new IXException(IXEnum.CANNOT_READ_FILE);
                out.println(ex.getMessage() + " '" + file + "'");
                throw ex;
            }
            props.put("f", in.getCanonicalPath());
        }

        log.debug("Validated the input file: " + file);
    }

    public String getFileDisplayName() {
        return fileDisplayName;
    }

    private void setFileDisplayName(String ixObjType) {
        // The name has the form ixutil_<object>_yyyyMMdd_HHmmss.xml, using the object name as
        // typed in argv[1].
        this.fileDisplayName = "ixutil_" + ixObjType + "_" + new CADate().toString("yyyyMMdd_HHmmss") + ".xml";
    }

    public static String getFileName (Map props) {
        String file = (String) props.get("f");
        String domain = (String) props.get("domain");
        Integer pluginid = (Integer) props.get("pluginid");

        StringBuffer filename = new StringBuffer();

        if (file != null && file.length() > 0) {
            // in service mode the file is placed in the file location, prefixed by domain and plugin id
            if (props.get("mode") != null && ((Integer) props.get("mode")).intValue() == MODE_SERVICE) {
                // In service mode the name is location, platform separator, domain, plugin id and file. For
                // location L, domain D1, plugin 3 and file out.xml this gives L/D1_3_out.xml on Unix. An
                // empty "f" yields "".
                filename.append(m_fileloc).append(File.separator).append(domain).append("_");
                filename.append(pluginid.intValue()).append("_");
            }

            filename.append(file);
        }

        return filename.toString();
    }
}
