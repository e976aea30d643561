package com.ca.usm.reporting;

import com.ca.usm.common.SystemInstall;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.producer.framework.WPFFramework;
import com.ca.usm.reporting.ContentEngine.COffline;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.security.authentication.EiamAuthHelper;
import com.ca.usm.util.QueueItem;
import com.ca.usm.util.QueueItemDetails;
import com.ca.usm.util.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.StringCharacterIterator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Offline implements Runnable {
    /** Logger */
    private static final Log log = LogFactory.getLog(Offline.class);

    /**
     * Output type codes held in m_outType. processOffline maps them to index.htm, index.csv or
     * index.pdf; any other value skips processURL, so only the folder and the .dat file are
     * produced.
     */
    public static final int TY_HTML = 0; // HTML
    public static final int TY_CSV = 1; // CSV
    public static final int TY_PDF = 2; // PDF
    /**
     * Delimiter values as they arrive in parameters. setDelimiter turns the three bracketed tokens
     * into a space, a tab and '!', while m_origDelimiter keeps the token form that save writes
     * back.
     */
    public static final String DL_COMMA = ",";
    public static final String DL_SEMICOLON = ";";
    public static final String DL_TAB = "[tb]";
    public static final String DL_SPACE = "[sp]";
    public static final String DL_EXCLAMATION = "[ex]";
    /**
     * Folder names joined by setFilePath: reporting sits below both usm.home and the file store
     * root, offline only below the file store root, and data, bin and templates below
     * usm.home/reporting.
     */
    public static final String ROOT_FOLDER_NAME = "reporting";
    public static final String OFFLINE_FOLDER_NAME = "offline";
    public static final String DATA_FOLDER_NAME = "data";
    public static final String BIN_FOLDER_NAME = "bin";
    public static final String TEMPLATE_FOLDER_NAME = "templates";
    /**
     * Passed as the engine identifier to WPFFramework.processRequest for every in-process render.
     */
    private static final String m_engineID = "ReportID";
    /**
     * Pattern for the $today$ placeholder and the folder suffix in processOffline: two-digit day,
     * abbreviated month, two-digit year, then time to the second and milliseconds. It is always
     * formatted with Locale.US, so the month text does not vary with the server locale.
     */
    private static final String m_dateFormat = "ddMMMyy_HHmmss_S";
    /**
     * Prepended by saveToFile to every file whose name ends with .htm, so saved pages declare
     * UTF-8 even when the rendered markup lacks a head.
     */
    private static final String META_TAG_UTF8 = "<META HTTP-EQUIV=Content-Type CONTENT=text/html; CHARSET=UTF-8 />";
    /**
     * Owner written on every queue item by addToQueue and used by main and executeOffline to look
     * items up, so producer and consumer must agree on it.
     */
    private static final String m_reportowner = "OFFLINE_REPORT";
    /**
     * Command name for the child JVM; it is resolved through the PATH of the current process, not
     * from java.home.
     */
    private static final String m_java = "java";
    /**
     * Static paths shared by all instances. setFilePath fills all of them except m_iCanPath in one
     * pass while m_usmHome is still null, and getiCanPath fills m_iCanPath lazily.
     */
    private static String m_usmHome = null;
    private static String m_docRoot = null;
    private static String m_rptBaseFolder = null;
    private static String m_rptOfflineFolder = null;
    private static String m_rptDataFolder = null;
    private static String m_rptBinFolder = null;
    private static String m_rptTemplFolder = null;
    private static String m_iCanPath = null;
    /**
     * Single framework shared across instances. getiCanViewHtml creates it on demand and clears it
     * after each successful render, so each successful request starts with a fresh one.
     */
    private static WPFFramework m_frm = null;

    /**
     * Per-run options, set through the setters or setOfflineParameters before processOffline reads
     * them.
     */
    private int m_outType = 0;
    private String m_baseURL = null;
    private String m_rootFolder = null;
    /**
     * m_delimiter holds the substituted characters used for output and m_origDelimiter the token
     * form stored by save; both start as a comma.
     */
    private String m_delimiter = DL_COMMA;
    private String m_origDelimiter = DL_COMMA;
    /**
     * m_origFileName keeps the name as given, with placeholders unexpanded, so save stores it for
     * later runs; m_fileName is the expanded, cleaned form.
     */
    private String m_origFileName = null;
    private String m_fileName = null;
    private boolean m_debug = false;
    private boolean m_writeDataTypes = false;
    private boolean m_writeFieldHeaders = false;
    private boolean m_overWrite = false;
    private boolean m_isAbsolutePath = false;
    /**
     * Defaults to server-side resources: processHTML then points the page at the server with a
     * base href instead of copying files.
     */
    private boolean m_isServerSide = true;
    private boolean m_singleFile = false;
    private boolean m_createJVM = false;
    private TimeZone m_tz = null;
    /**
     * Report definition loaded by setOfflineParameters(String, String); save requires it to be a
     * ReportDataView or a ReportLayout.
     */
    private DBObject m_rptObj = null;
    /**
     * Only set for the stream-draining instances created by executeOffline; run reads it.
     */
    private InputStream m_procStream = null;

    /**
     * m_sleep2 is the pause in main when no queue item is waiting.
     */
    private static long m_sleep1 = 10000; // 10 seconds
    private static long m_sleep2 = 30000; // 30 seconds
    /**
     * Child JVM started by executeOffline, held from exec until waitFor returns and then cleared.
     */
    private static Process m_proc = null;
    
    /**
     * Optional user that getiCanViewHtml passes to the framework as cachedUserObj.
     */
    private LoggedInUser m_userObj = null;
    
    static {
            // Sets the document base folder at class load, before any constructor runs, so
            // getOfflineBaseFolder has a value even for instances that never ran setFilePath. The
            // field's declaration at the end of the class has no initializer, so this assignment
            // is not overwritten. The root path is joined to the folder name without adding a
            // separator.
            log.trace("Loading Offline Framework");
            
            // Offline documents are stored below the file store root
            String documentRoot = Util.getFileStoreRootPath();
            m_rptOfflineDocumentBaseFolder = documentRoot + ROOT_FOLDER_NAME + File.separator;
            log.trace("Done Loading Offline Framework");
    }
    
    /**
     * Resolves the shared folder paths. A failure is logged, not thrown, so the instance is still
     * built, with any unset paths left null.
     */
    public Offline() {
        try {
            setFilePath();
        } catch (Exception e) {
            log.error("Error initializing class Offline", e);
        }
    }

    /**
     * Builds a stream drainer for executeOffline; it does not touch the folder paths.
     */
    public Offline(InputStream is) {
        m_procStream = is;
    }

    /**
     * Creates the shared framework only when none exists. getiCanViewHtml clears it after each
     * render, so this runs again for the next one.
     */
    private static void initFramework() throws Exception {
        if (m_frm == null) {
            m_frm = new WPFFramework();
        }
    }

    /**
     * The body runs only while m_usmHome is null, so the paths are computed once per JVM. If the
     * usm.home property is missing, m_usmHome stays null and the whole block runs again on the
     * next call. Example: usm.home /opt/usm gives the data folder /opt/usm/reporting/data/ and the
     * bin folder /opt/usm/reporting/bin/.
     */
    private void setFilePath() throws Exception {
        if (m_usmHome == null) {
	        m_usmHome = System.getProperty("usm.home");
	        
	        String rptiCanPath = m_usmHome;
	        
            SystemInstall sysinstall = SystemInstall.getSystemInstall();                
	        m_docRoot = sysinstall.getDocumentRoot();
	        
	        // Offline documents are stored below the file store root
	        String documentRoot = Util.getFileStoreRootPath();
	        
            m_rptBaseFolder = rptiCanPath + File.separator + ROOT_FOLDER_NAME + File.separator;
            m_rptOfflineDocumentBaseFolder = documentRoot + ROOT_FOLDER_NAME + File.separator;
            m_rptOfflineFolder = m_rptOfflineDocumentBaseFolder + OFFLINE_FOLDER_NAME + File.separator;
            m_rptDataFolder = m_rptBaseFolder + DATA_FOLDER_NAME + File.separator;
            m_rptBinFolder = m_rptBaseFolder + BIN_FOLDER_NAME + File.separator;
            m_rptTemplFolder = m_rptBaseFolder + TEMPLATE_FOLDER_NAME + File.separator;
            
	        if (log.isDebugEnabled()) {
	        	log.debug("Report Root folder path:" + m_rptBaseFolder);
	            log.debug("Report Offline folder path:" + m_rptOfflineFolder);
	            log.debug("Report Data folder path:" + m_rptDataFolder);
	            log.debug("Report Bin folder path:" + m_rptBinFolder);
	            log.debug("Report Template folder path:" + m_rptTemplFolder);
	        }
        }
    }

    private String getiCanPath() {
        if (m_iCanPath == null) {
            Properties serverInfo = ReportUtil.getServerInfo();
            m_iCanPath =    "http://" + 
            	            serverInfo.getProperty("host_name", "localhost") +
            	            ":" +  
            	            serverInfo.getProperty("port_no", "8080") +
            	            "/" + 
            	            serverInfo.getProperty("servlet_path", "iCan");
        }
        return m_iCanPath;
    }

    /**
     * Writes the whole string through ReportUtil's writer. The META tag is added only for names
     * ending in .htm, not .html or .htm.orig, so the debug copy saved as index.htm.orig keeps the
     * raw render.
     */
    private static void saveToFile(String fileName, String data)
            throws Exception {
        log.debug("Saving to:" + fileName);

        if (fileName.endsWith(".htm")) {
            data = META_TAG_UTF8 + data;
        }

        BufferedWriter br = ReportUtil.getOutputStream(fileName);
        br.write(data);
        br.close();
    }

    public void setOutputType(int type) {
        m_outType = type;
    }

    /**
     * A null delimiter becomes a comma. Tokens are replaced anywhere in the string, so [tb]
     * becomes a tab and [sp][sp] two spaces, while m_origDelimiter keeps the bracketed text for
     * save.
     */
    public void setDelimiter(String delim) {
        if (delim == null) {
            delim = DL_COMMA;
        }
        m_origDelimiter = delim;

        delim = ReportUtil.ReplaceString(delim, DL_SPACE, " ");
        delim = ReportUtil.ReplaceString(delim, DL_TAB, "\t");
        delim = ReportUtil.ReplaceString(delim, DL_EXCLAMATION, "!");
        m_delimiter = delim;
    }
    
   public void setTimeZone(TimeZone tz) {
       m_tz = tz;
    }

    public void setWriteDataTypes(boolean writeDataTypes) {
        m_writeDataTypes = writeDataTypes;
    }

    public int getOutputType() {
        return m_outType;
    }

    public boolean getWriteDataTypes() {
        return m_writeDataTypes;
    }

    public void setWriteFieldHeaders(boolean fieldTitles) {
        m_writeFieldHeaders = fieldTitles;
    }

    public void setIsAbsolutePath(boolean isAbsolutePath) {
        m_isAbsolutePath = isAbsolutePath;
    }

    public boolean getIsAbsolutePath() {
        return m_isAbsolutePath;
    }

    public void setIsServerSide(boolean isServerSide) {
        m_isServerSide = isServerSide;
    }

    public void setDebug(boolean debug) {
        m_debug = debug;
    }

    public void setSingleFile(boolean singleFile) {
        m_singleFile = singleFile;
    }

    public void setCreateJVM(boolean createJVM) {
        m_createJVM = createJVM;
    }

    /**
     * System values are expanded with m_tz, so setTimeZone must be called first for the zone to
     * apply; otherwise null is passed on.
     */
    public void setRootFolder(String rootFolder) {
        m_rootFolder = ReportData.parseForSystemValues(rootFolder, m_tz);
    }

   /**
    * Stores the raw name for save, expands system values using m_tz, then replaces characters
    * invalid in file paths with spaces. processOffline uses the returned value as its file name.
    */
   public String setFileName(String fileName) {
        m_origFileName = fileName;
        m_fileName = ReportData.parseForSystemValues(fileName, m_tz);
        m_fileName = Util.replaceInvalidFilePathChars(m_fileName, ' ');
        return m_fileName;
    }

   public boolean getIsServerSide() {
        return m_isServerSide;
    }

    public boolean getWriteFieldHeaders() {
        return m_writeFieldHeaders;
    }

    public boolean getOverWrite() {
        return m_overWrite;
    }

    public void setOverWrite(boolean overWrite) {
        m_overWrite = overWrite;
    }

    public String getDelimiter() {
        return m_delimiter;
    }

    public String getUrl() {
        return m_baseURL;
    }

    public String getFileName() {
        return m_fileName;
    }

    public boolean getSingleFile() {
        return m_singleFile;
    }

    public boolean getCreateJVM() {
        return m_createJVM;
    }
    
    public String getusmHome() {
        return m_usmHome;
    }

    public String getiCanDocRoot() {
        return m_docRoot;
    }

    public String getReportDataPath() {
        return m_rptDataFolder;
    }

    public String getReportBinPath() {
        return m_rptBinFolder;
    }

    public String getReportTemplatePath() {
        return m_rptTemplFolder;
    }

    public String getRootFolder() {
        return m_rootFolder;
    }

    public String getDefaultReportsFolder() {
        return m_rptBaseFolder;
    }

    public String getDefaultOfflineFolder() {
        return m_rptOfflineFolder;
    }

    /**
     * Falls back to the default offline folder when no root was set, and always returns the path
     * with a trailing separator.
     */
    public String getOfflineRootFolder() {
        String rootFolder = m_rootFolder;
        if (ReportUtil.isEmpty(rootFolder)) {
            rootFolder = m_rptOfflineFolder;
        }

        if (!rootFolder.endsWith(File.separator)) {
            rootFolder += File.separator;
        }
        
        return rootFolder;
    }

    /**
     * Returns the static document base folder set at class load and by setFilePath, adding a
     * trailing separator if it lacks one.
     */
    public String getOfflineBaseFolder() {
        String baseFolder = Offline.m_rptOfflineDocumentBaseFolder;
        if (ReportUtil.isEmpty(baseFolder)) {
            baseFolder = Offline.m_rptOfflineDocumentBaseFolder;
        }

        if (!baseFolder.endsWith(File.separator)) {
            baseFolder += File.separator;
        }
        
        return baseFolder;
    }

    /**
     * Takes the value of the first &Args= parameter, up to the next & or the end of the string,
     * trimmed. A match at index 0 is ignored, and no match returns null. Example:
     * USMView?Node=n&Args= 42 &Args=v gives 42.
     */
    public String getReportID(String url) {
        String rptID = null;
        int e, s = url.indexOf("&Args=");
        if (s > 0) {
            e = url.indexOf("&", s + 6);
            if (e == -1) {
                e = url.length();
            }
            rptID = url.substring(s + 6, e);
            rptID = rptID.trim();
        }

        log.debug("Report ID=" + rptID);
        return rptID;
    }

    /**
     * Applies name:value pairs from an external parameter string. Names are compared exactly, in
     * lower case; unknown names and null values are ignored, and a later pair overrides an earlier
     * one. A pair that fails to parse is logged and skipped, but a non-numeric outputtype throws
     * NumberFormatException out of this method. useip only ever switches ReportUtil's flag on, and
     * only for the value true.
     */
    public void setOfflineParameters(String params) throws Exception {
            Enumeration e = Util.getArgs(params).elements();
            String n = null, v = null;
            
            while (e.hasMoreElements()) {
                String arg = (String) e.nextElement();
                try {
                    n = Util.getArgName(arg);
                    v = Util.getArgValue(arg);
                } catch (Exception ignore) {
                    log.error("Invalid parameter in icexternalparams: " + arg + " continuing...");
                    continue;
                } 
 
                if (v != null) {
                    if (n.equals("useip") && v.equals("true")) {
                        ReportUtil.setUseIP(true);
                    } else if (n.equals("delimiter")) {
                        setDelimiter(v.toString());
                    } else if (n.equals("writedatatypes")) {
                        setWriteDataTypes(Boolean.valueOf(v.toString()).booleanValue());
                    } else if (n.equals("writefieldheaders")) {
                        setWriteFieldHeaders(Boolean.valueOf(v.toString()).booleanValue());
                    } else if (n.equals("isabsolutepath")) {
                        setIsAbsolutePath(Boolean.valueOf(v.toString()).booleanValue());
                    } else if (n.equals("isserverside")) {
                        setIsServerSide(Boolean.valueOf(v.toString()).booleanValue());
                    } else if (n.equals("outputtype")) {
                        setOutputType(Integer.parseInt(v.toString()));
                    } else if (n.equals("singlefile")) {
                        setSingleFile(Boolean.valueOf(v.toString()).booleanValue());
                    } else if (n.equals("createjvm")) {
                        setCreateJVM(Boolean.valueOf(v.toString()).booleanValue());
                    } else if (n.equals("icpath")) {
                        setRootFolder(v);
                    } else if (n.equals("debug")) {
                        setDebug(Boolean.valueOf(v.toString()).booleanValue());
                    } 
                }
            }
    }

    /**
     * Loads the stored data view or layout, keeps it in m_rptObj for save, and applies its saved
     * external parameters. Types are matched ignoring case; any other type leaves m_rptObj
     * unchanged and passes null parameters on.
     */
    public void setOfflineParameters(String reportType, String rptID)
            throws Exception {
        log.trace("In setOfflineParameter");

        String dvParams = null;
        
        if (reportType.equalsIgnoreCase("usm_report_dataview")) {
            ReportDataView dataView = ReportDataView.getReportDataView(rptID);
            m_rptObj = dataView;
            dvParams = dataView.getExternalParams();
        } else if (reportType.equalsIgnoreCase("usm_report_layout")) {
            ReportLayout layout = ReportLayout.getReportLayout(rptID);
            m_rptObj = layout;
            dvParams = layout.getExternalParams();
        }
        
        setOfflineParameters(dvParams);
    }

    /**
     * Writes the current options back to the loaded report, in the '!'-separated name:value form
     * that setOfflineParameters reads. The delimiter goes out in its bracketed token form, escaped
     * with Util.escapeArg; useip, icpath and debug are not stored. The raw file name is saved only
     * if setFileName was called, which keeps placeholders such as $today$ for later runs. Throws a
     * RuntimeException unless setOfflineParameters(String, String) has loaded a data view or
     * layout.
     */
    public void save() throws Exception {
        String dvParams = "";

        if (getDelimiter() != null) {
            dvParams += "delimiter:" + Util.escapeArg(m_origDelimiter) + "!";
        }

        // Example: a PDF run with every flag off writes
        // outputtype:2!writedatatypes:false!writefieldheaders:false!isabsolutepath:false!isserverside:false!singlefile:false!createjvm:false
        // after the delimiter pair.
        dvParams += "outputtype:" + getOutputType() + "!";
        dvParams += "writedatatypes:" + getWriteDataTypes() + "!";
        dvParams += "writefieldheaders:" + getWriteFieldHeaders() + "!";
        dvParams += "isabsolutepath:" + getIsAbsolutePath() + "!";
        dvParams += "isserverside:" + getIsServerSide() + "!";
        dvParams += "singlefile:" + getSingleFile() + "!";
        dvParams += "createjvm:" + getCreateJVM();

        if (m_rptObj instanceof ReportDataView) {
            ReportDataView dataView = (ReportDataView) m_rptObj;
            dataView.setExternalParams(dvParams);
            if (m_origFileName != null) {
                dataView.setFileName(m_origFileName);
            }
            dataView.save();
        } else if (m_rptObj instanceof ReportLayout) {
            ReportLayout layout = (ReportLayout) m_rptObj;
            layout.setExternalParams(dvParams);
            if (m_origFileName != null) {
                layout.setFileName(m_origFileName);
            }
            layout.save();
        } else {
            throw new RuntimeException("m_rptObj is null or neither a data view nor a layout");
        }
    }

    /**
     * Collects the values that follow each case-insensitive occurrence of tag in source, keeping
     * the original case of the values. An occurrence is scanned only if tag ends with '=' or the
     * character after it is a space, '=', '(' or a quote; for the url( tag, a value starting
     * directly with a letter is therefore skipped. Each next search starts tagLen + 1 characters
     * after the previous match. Values that are empty, or never reach their closing character, are
     * not returned.
     */
    public static Vector getTagValues(String source, String tag) {
        char sQuote = '\'';
        char dQuote = '"';
        char space = ' ';
        char equalSign = '=';
        char openPar = '(';
        char backSlash = '\\';
        char gtSign = '>';
        char semiColon = ';';
        
        Vector tags = new Vector();
        
        String sourceL = source.toLowerCase();
        String tagL = tag.toLowerCase();
        int i, e, bi, ei;
        i = e = bi = ei = -1;
        int tagLen = tag.length();
        // (char) 6 as endChar means no value has started yet; (char) 7 means an unquoted value is
        // being read.
        char ch = (char) 6;
        char endChar = (char) 6;
        
        for (i = sourceL.indexOf(tagL); i > -1; i = sourceL.indexOf(tagL, i + tagLen + 1)) {
            e = i + tagLen;
            bi = -1;
            ei = -1;
            ch = (char) 6;
            endChar = (char) 6;
            
            String val = source.substring(e);
            StringCharacterIterator si = new StringCharacterIterator(val);
            ch = si.first();
            
            if (tag.endsWith("=") || ch == space || ch == equalSign || ch == openPar || ch == dQuote || ch == sQuote) {
            }
            else {
                si = null;
            }

            // Walks the text after the tag until the value's end is found. Leading spaces and any
            // '=' are stepped over, and a ';' anywhere after a value has started discards this
            // occurrence, so src=a; yields nothing.
            while (si != null && ch != StringCharacterIterator.DONE && ei == -1 ) {
                if (ch == space && endChar == (char) 6) {
                    ch = si.next();
                    continue;
                } else if (ch == semiColon && bi != -1) {
                    bi = -1;
                    si = null;
                    continue;
                } else if (ch == equalSign) {
                    ch = si.next();
                    continue;
                } else if (ch == endChar) {
                    ei = si.getIndex();
                    continue;
                } else if (endChar == (char) 7) {
                    if (ch == backSlash) {
                        ch = si.next();
                        if (ch == gtSign) {
                            ei = si.getIndex() - 1;
                        }
                        continue;
                    } else if (ch == space) {
                        ei = si.getIndex();
                        continue;
                    }
                }

                // '(' starts a value closed by ')', unless the first non-space character after it
                // is a quote, in which case that quote closes it. Example: with tag " src=", the
                // text "a/b.gif"> sets bi to 1 at the opening quote and ei to 8 at the closing
                // one, giving a/b.gif.
                if (ch == openPar) {
                    bi = si.getIndex() + 1;
                    endChar = ')';
                    while ((ch = si.next()) == space) {}
                    if (ch == dQuote || ch == sQuote) {
                        bi = si.getIndex() + 1;
                        endChar = ch;
                    }
                } else if (ch == dQuote || ch == sQuote) {
                    bi = si.getIndex() + 1;
                    endChar = ch;
                } else if (endChar == (char) 6) {
                    bi = si.getIndex();
                    endChar = (char) 7;
                }

                ch = si.next();
            }
            
            if (bi > -1 && ei > bi) {
                String value = val.substring(bi, ei);
                tags.add(value);
            }
        }

        return tags;
    }

    /**
     * Splits a framework URL into the gui node, the ordered Args values, and the other name=value
     * parameters. The gui node runs from icguinode. to the next &, and without icguinode. all
     * three results are empty. Only the args name is compared case-insensitively; a pair without
     * '=' is skipped, a repeated other name keeps its last value, and nothing is URL-decoded.
     * Example: ...?Node=icguinode.x&Args=5&Args=a!b&strVariables=v gives guiNode icguinode.x, args
     * [5, a!b] and extraParams {strVariables=v}.
     */
    private static Properties getUrlParameters(String url) throws Exception {
        Properties params = new Properties();
        int i, s, e, k;
        i = s = e = k = -1;

        Vector args = new Vector();
        Properties props = new Properties();
        String guiNode = "";

        if ((i = url.indexOf("icguinode.")) != -1) {
            e = url.indexOf("&", i + 10);
            if (e == -1) {
                guiNode = url.substring(i);
            } else {
                guiNode = url.substring(i, e);
                String allArgs = url.substring(e);
                String allArgsL = allArgs.toLowerCase();

                String nextArg, n, v;
                // s moves to just past each '&', and indexOf returns -1 after the last one, which
                // ends the loop.
                for (s = 0; s > -1;) {
                    s = allArgsL.indexOf("&", s);
                    if (s > -1) {
                        nextArg = allArgs.substring(++s);

                        k = nextArg.indexOf("=");
                        if (k > -1) {
                            n = nextArg.substring(0, k);
                            v = nextArg.substring(k + 1);
                            e = v.indexOf("&");
                            if (e > -1) {
                                v = v.substring(0, e);
                            }

                            if (n.toLowerCase().equals("args")) {
                                args.add(v);
                            } else {
                                props.put(n, v);
                            }
                        }
                    }
                }
            }
        }

        params.put("guiNode", guiNode);
        params.put("args", args);
        params.put("extraParams", props);
        return params;
    }

    /**
     * Builds URLs for the second and later pages of a paged data view from two numbers in the
     * first page's script. strHTML must contain both nTotalBuckets=Number(" and
     * nBucketSize=Number("; each number is the text up to the following quote. Example:
     * nTotalBuckets 3 gives totPages 4 and URLs for pages 2 and 3, each carrying rptID, variables,
     * the bucket size and the page number as Args.
     */
    private static Vector getReportPageURLs(String strHTML, String rptID,
            String variables) {
        int posEnd, totPages, pos;
        String search, strTotalBuckets, strBucketSize;
        Vector pageUrls = new Vector();

        search = "nTotalBuckets=Number(\"";
        pos = strHTML.indexOf(search);
        posEnd = strHTML.indexOf("\"", (pos + search.length()));
        strTotalBuckets = strHTML.substring(pos + search.length(), posEnd);
        log.debug("Total Buckets --> " + strTotalBuckets);

        search = "nBucketSize=Number(\"";
        pos = strHTML.indexOf(search);
        posEnd = strHTML.indexOf("\"", (pos + search.length()));
        strBucketSize = strHTML.substring(pos + search.length(), posEnd);
        log.debug("Bucket Size --> " + strBucketSize);

        // Open second page onwards URLs
        totPages = ReportUtil.getInteger(strTotalBuckets) + 1;
        for (int i = 2; i < totPages; i++) {
            String url = "USMView?Node=icguinode.reportsgenericdataviewdisplay";
            url += "&Args=" + rptID;
            url += "&Args=" + variables;
            url += "&Args=" + strBucketSize + "&Args=" + i;
            pageUrls.add(url);
        }

        return pageUrls;
    }

    /**
     * Finds each chart object in a layout page, builds a data view display URL for it, and
     * rewrites the chart's urlLocation to a local frame folder. Returns the rewritten text under
     * html and the URLs, in page order, under dv_urls. processURL saves the URL at index N into
     * frame_N, so the numbering lines up when each chart yields both a URL and a urlLocation.
     */
    private Hashtable getLayoutDataViewURLs(String strHtml, String variables)
            throws Exception {
        String objTypeStr, dataViewID, predefinedVariables, dvUrl;
        int s, e, k, l, frmCount;
        Vector dvUrls = new Vector();
        Hashtable h = new Hashtable();

        if ((s = strHtml.indexOf("objType:Chart", 0)) > -1) {
            frmCount = 0;
            while (s > -1) {
                e = strHtml.indexOf("\"", s);
                if (e > -1) {
                    objTypeStr = strHtml.substring(s, e);
                    s += 12;
                    // The data view ID runs from &Args= to the next &, or failing that to the next
                    // ||. Example: ...&Args=17||... gives 17, with the page's variables used
                    // unchanged.
                    if ((k = objTypeStr.indexOf("&Args=")) > -1) {
                        if ((l = objTypeStr.indexOf("&", k + 6)) == -1) {
                            l = objTypeStr.indexOf("||", k + 6);
                        }
                        if (k != -1 && l != -1) {
                            dataViewID = objTypeStr.substring(k + 6, l);
                            dvUrl = "?Node=icguinode.reportsgenericdataviewdisplay";
                            dvUrl += "&Args=" + dataViewID;
                            String dvVariables = variables;
                            // When the ID ends at '&', a strVariables parameter is unescaped, its
                            // '|' turned into '!', and placed before the page's variables.
                            // Example: predefined x|y with variables z gives x!y!z.
                            if (objTypeStr.charAt(l) == '&') {
                                if ((k = objTypeStr.indexOf("&strVariables=", l)) != -1) {
                                    k += "&strVariables=".length();
                                    if ((l = objTypeStr.indexOf('&', k)) == -1) {
                                        l = objTypeStr.indexOf("||", k);
                                    }

                                    if (k != -1 && l != -1) {
                                        predefinedVariables = objTypeStr.substring(k, l);
                                        if (predefinedVariables.length() > 0) {
                                            dvVariables = ReportUtil.ReplaceString(Util.unescapeArg(predefinedVariables), "|", "!") + "!" + variables;
                                        }
                                    }
                                }
                            }
                            dvUrl += "&Args=" + dvVariables;
                            dvUrls.addElement(dvUrl);
                        }
                    }
                    // Point the urlLocation at the generated frame page
                    k = strHtml.indexOf("||urlLocation:", s);
                    // The edit lies after s, so s still points at this chart in the edited string
                    // and the next search continues from there.
                    if (k > -1) {
                        l = strHtml.indexOf("||", (k + 14));
                        if (l == -1) {
                            l = strHtml.indexOf("\"", (k + 14));
                        }
                    
                        strHtml = strHtml.substring(0, k) + "||urlLocation:frame_" + (frmCount++) + "/index.htm" + strHtml.substring(l);
                    }
                } else {
                    //If e==-1, skip this and update s
                    s += 12;
                }

                s = strHtml.indexOf("objType:Chart", s);
            }
        }

        h.put("html", strHtml);
        h.put("dv_urls", dvUrls);
        return h;
    }

    /**
     * Copies each layout image to the same relative path below dstHome. For every objType:Image,
     * the text after the next ||urlLocation:, up to || or a double quote, is taken as the relative
     * path. Example: urlLocation:img/logo.gif copies srcHome/img/logo.gif to dstHome/img/logo.gif.
     */
    private void getLayoutImages(String strHtml, String srcHome, String dstHome)
            throws Exception {
        int s, k, l;
        String imgUrl, srcFile, dstFile;

        for (s = strHtml.indexOf("objType:Image", 0); s > -1; s = strHtml.indexOf("objType:Image", s + 14)) {
            if ((k = strHtml.indexOf("||urlLocation:", s + 12)) > -1) {
                if ((l = strHtml.indexOf("||", (k + 14))) == -1) {
                    l = strHtml.indexOf("\"", (k + 14));
                }
                imgUrl = strHtml.substring((k + 14), l);
                imgUrl = File.separator + imgUrl;
                srcFile = srcHome + imgUrl;
                dstFile = dstHome + imgUrl;
                
                ReportUtil.copyFile(srcFile, dstFile);
            }
        }
    }

    /**
     * Opens the URL and reads it with the platform default character set.
     */
    private BufferedReader getStream(String url) throws Exception {
        URL u = new URL(url);
        return new BufferedReader(new InputStreamReader(u.openStream()));
    }

    /**
     * Fetches an absolute URL, joining its lines with '\n'. It inserts a base tag for that URL in
     * front of <html> (exact lower-case match), so relative links resolve against the fetched
     * address; a page without that tag comes back unchanged.
     */
    public String getHtml(String url) throws Exception {
        log.trace("Processing HTML....");
        String line;
        StringBuffer sb = new StringBuffer("");

        BufferedReader br = getStream(url);
        try {
            while ((line = br.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } finally {
            br.close();
        }

        String baseURL = "<base href=\"" + url + "\"/><html>";
        return ReportUtil.ReplaceString(sb.toString(), "<html>", baseURL);
    }

    /**
     * Renders a gui node in-process through the shared framework, using a default certificate
     * artifact and the service provider's login domain. args is cloned, so processRequest never
     * receives the caller's Vector. extraParams is passed as is, and the cached user is added to
     * that same object. fileName goes on to processRequest; processURL passes the target path only
     * for PDF output. On error the exception is logged and rethrown, and m_frm is kept.
     */
    private String getiCanViewHtml(Properties params, String fileName) throws Exception {
        String guiNode = (String) params.get("guiNode");
        Vector args = (Vector) ((Vector) params.get("args")).clone();
        Properties extraParams = (Properties) params.get("extraParams");
        log.debug("getiCanViewHtml for guiNode:" + guiNode + ", args" + args.toString());

        String htmlStr = "";
        try {
            if (m_frm == null) {
                initFramework();
            }
            if (m_userObj != null) {
                //Pass the cached user object on to the framework
                extraParams.put("cachedUserObj",m_userObj);
                log.debug("Offline m_userObj" + m_userObj.getLocale());
            }            
            String eiamCertArtifact = EiamAuthHelper.createEiamDefaultCertArtifact();
            htmlStr = m_frm.processRequest(eiamCertArtifact, TenantHelper.getServiceProvider()
            		.getLoginDomain(),guiNode, "", "",
                    Offline.m_engineID, args, fileName, extraParams);

            // Dropping the framework after each render means the next call builds a new one
            // through initFramework.
            m_frm = null;
            System.gc();
            return htmlStr;
        } catch (Exception ex) {
            log.error("Error fetching html for guinode:" + guiNode, ex);
            throw ex;
        }
    }

    /**
     * Copies one file into dstDir, creating the folder first, but only for top-level calls. When
     * processHTML recurses into a copied page, isRecursiveCall is true and nothing is copied, so
     * the shared jars are copied once per page tree.
     */
    private void copyFile(String srcFile, String dstFile,
            String dstDir, boolean isRecursiveCall) {
        srcFile = ReportUtil.normalizeFilePath(srcFile);
        dstFile = ReportUtil.normalizeFilePath(dstFile);
        File file = null;
        
        if (isRecursiveCall == false) {
            file = new File(dstDir);
            if (!file.isDirectory()) {
                file.mkdirs();
            }
            ReportUtil.copyFile(srcFile, dstFile);
        }
    }

    /**
     * Prepares rendered HTML for offline use. It marks the run type as Offline_BackEnd and adds a
     * UTF-8 META tag after <head>. For server-side resources it adds a base href to the server
     * root and returns. Otherwise it turns useServerSideJre off and, when getResources is true,
     * copies the chart jars and every file named by a src= or url( value from srcHome to the same
     * relative path below dstHome.
     */
    private String processHTML(String strHTML, boolean isServerSideResource,
            String srcHome, String dstHome, boolean getResources, boolean isRecursiveCall)
            throws Exception {
        log.debug("isServerSideResource:" + isServerSideResource);

        strHTML = ReportUtil.ReplaceString(strHTML, "var strRunType=\"\";", "var strRunType=\"Offline_BackEnd\";");
        strHTML = ReportUtil.ReplaceString(strHTML, "<head>", "<head><META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; CHARSET=UTF-8\"/>"); // Add the UTF-8 META tag

        String baseURL = null;
        if (isServerSideResource) {
            baseURL = "<base href=\"" + getiCanPath() + "\"/><html>";
            strHTML = ReportUtil.ReplaceString(strHTML, "<html>", baseURL);
        } else { // Client Side Resources
            //reset useServerSideJre variable to false
            strHTML = strHTML.replaceAll("var\\s+useServerSideJre\\s+=\\s+true;?", "var useServerSideJre = false;");
            // Without getResources only the text edits apply; processDataViewPages relies on this
            // for extra pages, as does processURL for a data view with no file name.
            if (!getResources) {
                return strHTML;
            } else {
                // A null srcHome falls back to the server's web_root; the jars below always come
                // from web_root, whatever srcHome is.
                if (srcHome == null) {
                    srcHome = (String) ReportUtil.getServerInfo().get("web_root");
                }
                String srcFile = "", dstFile = "";
                String scriptsRelativePath = File.separator + "explorer" + File.separator + "scripts" + File.separator;

                // Always copy chart, openviz and jimi libraries
                String srcHome1 = (String) ReportUtil.getServerInfo().get("web_root");
                String dstDir =   dstHome + scriptsRelativePath;
                String srcDir =   srcHome1 + scriptsRelativePath;

                srcFile = srcDir + "common.core.fragments.chart.jar";
                dstFile = dstDir + "common.core.fragments.chart.jar";
                copyFile(srcFile, dstFile, dstDir, isRecursiveCall);

                srcFile = srcDir + "openviz.jar";
                dstFile = dstDir + "openviz.jar";
                copyFile(srcFile, dstFile, dstDir, isRecursiveCall);
                
                srcFile = srcDir + "jimi.jar";
                dstFile = dstDir + "jimi.jar";
                copyFile(srcFile, dstFile, dstDir, isRecursiveCall);

                File file = null;
                String tagName, strHtml1, tagValue, dstDir1;
                Vector tagsToProcess = new Vector();
                tagsToProcess.add(" src=");
                tagsToProcess.add(" url(");

                // A file is copied only when its destination does not exist yet, which also keeps
                // the recursion below from looping between pages that reference each other.
                // Example: the value images/a.gif with dstHome /out/r copies to
                // /out/r/images/a.gif after creating /out/r/images/. A missing source is logged
                // and skipped.
                for (Enumeration tagEnum = tagsToProcess.elements(); tagEnum.hasMoreElements();) {
                    tagName = (String) tagEnum.nextElement();
                    Vector tags = getTagValues(strHTML, tagName);
                    for (Enumeration tagValueEnum = tags.elements(); tagValueEnum.hasMoreElements();) {
                        int i;
                        tagValue = (String) tagValueEnum.nextElement();
                        tagValue = ReportUtil.normalizeFilePath(tagValue);
                        log.debug("tagvalue:" + tagValue);
                       
                        dstFile = dstHome + File.separator + tagValue;
                        dstFile = ReportUtil.normalizeFilePath(dstFile);
                        File fileDst = new File(dstFile);
                        if (!fileDst.exists()) {
                            srcFile = srcHome + File.separator + tagValue;
                            srcFile = ReportUtil.normalizeFilePath(srcFile);
                        
                            File fileSrc = new File(srcFile);
                            if (fileSrc.exists()) {
                                i = dstFile.lastIndexOf(File.separator);
                                dstDir1 = dstFile.substring(0, i + 1);
                                dstDir = dstDir1;
                                file = new File(dstDir1);
                                if (!file.isDirectory()) {
                                    file.mkdirs();
                                }
                              
                                ReportUtil.copyFile(srcFile, dstFile);
    
                                // A copied .htm or .html page is read back and processed
                                // recursively, with its own folder as both source and destination
                                // base, so files it references relative to itself are copied too.
                                // Only that copying matters here; the recursive call's returned
                                // text is not used.
                                if (dstFile.toLowerCase().endsWith(".htm") ||
                                    dstFile.toLowerCase().endsWith(".html")) {
                                    strHtml1 = readFromFile(dstFile);
    
                                    i = srcFile.lastIndexOf(File.separator);
                                    srcDir = srcFile.substring(0, i + 1);
    
                                    srcDir = ReportUtil.normalizeFilePath(srcDir);
                                    dstDir = ReportUtil.normalizeFilePath(dstDir);
    
                                    // Trigger garbage collection to release the 
                                    // memory related to the contents
                                    fileSrc = null;
                                    fileDst = null;
                                    file = null;
                                    System.gc();
                                    processHTML(strHtml1, isServerSideResource,  srcDir, dstDir, true, true);
                                }
                            } else {
                                log.error("Expected Error: Source File not found:" + srcFile);
                            }
                            fileSrc = null;
                        }
                        fileDst = null;
                    }
                }
                file = null;
            }
        }
        // Trigger garbage collection to release the
        // memory related to the contents
        System.gc();
        return strHTML;
    }

    /**
     * Renders and saves the second and later pages of a paged data view next to the first. args
     * must hold the report ID at position 0 and the variables string at position 1. Each page is
     * rendered in-process, given only processHTML's text edits, and saved as Page2_index.htm,
     * Page3_index.htm and so on in dstFld, matching the numbers in the page URLs. A null strHtml
     * means there is nothing to page, and the method returns at once.
     */
    private void processDataViewPages(String strHtml, Vector args, String extraParamStr,
            boolean isServerSideResource, String srcHome, String dstFld)
            throws Exception {
        Properties params1;
        String url, rptPath, strHtml1, fileName1;

        if (strHtml == null) {
            return;
        }

        Vector pageUrls = getReportPageURLs(strHtml, (String) args.elementAt(0), (String) args.elementAt(1));
        Enumeration pageEnum = pageUrls.elements();
        for (int i = 2; pageEnum.hasMoreElements();) {
            url = (String) pageEnum.nextElement();
            // extraParamStr carries the original request's query parameters onto every page URL.
            url = getiCanPath() + url + extraParamStr;
            log.debug("\nPage Url=" + url);

            fileName1 = "Page" + (i++) + "_index.htm";
            params1 = getUrlParameters(url);
            strHtml1 = getiCanViewHtml(params1, null);
            strHtml1 = processHTML(strHtml1, isServerSideResource, srcHome, dstFld, false, false);
            rptPath = dstFld + File.separator + fileName1;
            saveToFile(rptPath, strHtml1);

            // Trigger garbage collection to release the 
            // memory related to the contents
            System.gc();
        }
    }

    /**
     * Produces the report files in dstFld. A URL containing icguinode., or flagged as relative, is
     * rendered in-process; any other URL is fetched over HTTP with getHtml. Data views get their
     * resources and extra pages; layouts get their images, one frame folder per chart, and those
     * frames' pages. The main page is saved as fileName last; for PDF the target path is handed to
     * the framework instead, and nothing is saved here.
     */
    private void processURL(String url, String baseFolder, String dstFld,
            String fileName, boolean isServerSideResource, boolean isRelativeURL)
            throws Exception {
        int i = url.indexOf("icguinode.");
        if (i != -1) {
            isRelativeURL = true;
        }
        Properties serverInfo = ReportUtil.getServerInfo();
        String servletName = serverInfo.getProperty("servlet_name", "USMView");
        // URLs that begin with the servlet name, or are relative, are prefixed with the server
        // root from getiCanPath.
        if (url.startsWith(servletName) || isRelativeURL) {

            url = getiCanPath() + url;
         }
        
        

        String strHtml = null;
        log.debug("\nProcessing URL=" + url);
        if (isRelativeURL) {
            Properties params = getUrlParameters(url);
            Vector args = (Vector) params.get("args");
            String rptPath = dstFld + File.separator + fileName;
            if (m_outType == Offline.TY_PDF) {
                strHtml = getiCanViewHtml(params, rptPath);
            } else {
                strHtml = getiCanViewHtml(params, null);
            }
            
            // In debug mode the unprocessed render is kept as index.htm.orig, whatever fileName
            // is.
            if (m_debug) {
                rptPath = dstFld + File.separator + "index.htm.orig";
                saveToFile(rptPath, strHtml);
            }
             
            Properties extraParams = (Properties) params.get("extraParams");
            log.debug("extraParams =" + extraParams);
            
            String srcHome;
            Enumeration keys, elm;
            String key, val, varStr = "", extraParamStr = "";
            keys = extraParams.keys();
            elm  = extraParams.elements();
            // key and val are read in step from the two enumerations. strVariables is kept in URL
            // form and also copied into varStr with '|' turned into '!'; other entries are
            // appended as &name:value. Example: strVariables=a|b gives varStr a!b and
            // &strVariables=a|b.
            while (keys.hasMoreElements()) {
               key = (String) keys.nextElement();
               val = (String) elm.nextElement();
               if (key.equals("strVariables")) {
                    varStr = val.replace('|', '!');
                    extraParamStr += "&" + key + "=" + val;
               }
               else {
                    extraParamStr += "&" + key + ":" + val;
               }
            }
       
           srcHome=(String) ReportUtil.getServerInfo().get("web_root");

            // Only the exact lower-case value dataview takes this branch; every other base folder
            // is handled as a layout.
            if (baseFolder.equals("dataview")) {
                log.trace("basefolder is dataview");
                // Without a file name the processed HTML is discarded, so processDataViewPages
                // below gets null and returns at once; processOffline always passes a file name.
                if (fileName != null) {
                    strHtml = processHTML(strHtml, isServerSideResource, srcHome, dstFld, true, false);
                } else {
                    processHTML(strHtml, isServerSideResource, srcHome, dstFld, false, false);
                    strHtml = null;
                }
                if (m_outType == Offline.TY_HTML) {
                    processDataViewPages(strHtml, args, extraParamStr, isServerSideResource, srcHome, dstFld);
                }
            } else {
                // The layout page itself is always processed with client-side resources, whatever
                // isServerSideResource says, so its files are copied; its charts use the requested
                // setting.
                strHtml = processHTML(strHtml, false, srcHome, dstFld, true, false);

                File file = null;
                String frameFolder;
                String dvUrl, strHtml1;
                String fileName1 = "index.htm";
                Hashtable h = null;
                Vector dvUrls = null;

                getLayoutImages(strHtml, srcHome, dstFld);
                h = getLayoutDataViewURLs(strHtml, varStr);
                dvUrls = (Vector) h.get("dv_urls");
                strHtml = (String) h.get("html");

                log.debug("\nLayout Data View Urls=" + dvUrls.toString());
                // Each chart's data view goes into frame_N with its own resources, extra pages and
                // index.htm. The folder is created here if resource copying has not already made
                // it, and failing to create it stops the run.
                for (int frmNo = 0; frmNo < dvUrls.size(); frmNo++) {
                    dvUrl = (String) dvUrls.elementAt(frmNo);

                    frameFolder = dstFld + File.separator + "frame_" + frmNo;
                    String dstFld1 = frameFolder;
                    fileName1 = "index.htm";
                    dvUrl = dvUrl + extraParamStr;
                    log.debug("\nProcessing Data View Url= " + dvUrl);

                    Properties params1 = getUrlParameters(dvUrl);
                    Vector args1 = (Vector) params1.get("args");

                    strHtml1 = getiCanViewHtml(params1, null);
                    strHtml1 = processHTML(strHtml1, isServerSideResource, srcHome, dstFld1, true, false);
                    file = new File(frameFolder);
                    if (!file.isDirectory()) {
                        log.debug("Directory does not exists -- creating directory:" + frameFolder);
                        if (!file.mkdirs()) {
                            throw new Exception("Error: Cannot create directory, check the directory pathname: "
                                    + frameFolder);
                        } else {
                            log.trace("Directory Created");
                        }
                    }
                    processDataViewPages(strHtml1, args1, extraParamStr, isServerSideResource, srcHome, dstFld1);

                    rptPath = dstFld1 + File.separator + fileName1;
                    saveToFile(rptPath, strHtml1);
                }
            }
        } else {
            // Absolute URLs are saved as fetched, with only the base href added and no resource
            // copying.
            strHtml = getHtml(url);
        }

        if (fileName != null && m_outType != Offline.TY_PDF) {
            String rptPath = dstFld + File.separator + fileName;
            saveToFile(rptPath, strHtml);
        }
    }

    /**
     * Runs one offline report synchronously and returns its description; url, baseFolder, folder
     * and fileName are all required. Output goes to root/baseFolder/folder/name, or straight under
     * the root when isAbsolutePath is set, with the start time appended to name unless singleFile
     * is set. A .dat properties file with the same name sits beside that folder. The returned
     * Properties repeat the .dat entries, plus an entry with an empty key holding file, and hold
     * created_time as a CADate rather than text.
     */
    public Properties processOffline(String url, String baseFolder,
            String folder, String fileName) throws Exception {
        Properties fileObj = new Properties();

        if ( log.isDebugEnabled()) {
            log.debug("Process Offline for url:" + url);
            log.debug("baseFolder=" + baseFolder + ", folder=" + folder + ", fileName=" + fileName);
            log.debug("isAbsolutePath=" + m_isAbsolutePath +  ", isServerSideResource:" + m_isServerSide + ", singleFile=" + m_singleFile + ", createJVM=" + m_createJVM);
        }

        if (ReportUtil.isEmpty(url)) {
            throw new Exception("Error: Required value, url is empty.");
        }

        if (ReportUtil.isEmpty(baseFolder)) {
            throw new Exception("Error: Required value, base folder is empty.");
        }

        if (ReportUtil.isEmpty(folder)) {
            throw new Exception("Error: Required value, folder is empty.");
        }

        if (ReportUtil.isEmpty(fileName)) {
            throw new Exception("Error: Required value, file name is empty.");
        }

        // setFileName expands system values and cleans the name. The three placeholders below are
        // expanded afterwards, so the paths they insert are not cleaned.
        fileName = setFileName(fileName);

        String rptFldPath = "";
        String filePath = "";
        String rptFld = "";
        String fileNameExt = "index.htm";

        String nowStr = "";
        // One CADate supplies both the $today$ text and the folder suffix, so they match within a
        // run; the .dat file records its GMT copy.
        CADate dt = new CADate();
        CADate gmtDt = dt.toGMT();
        
        String rootFolder = m_rootFolder;
        String rptOfflineURL = ReportServlet.getReportServletName();
        url = url.trim();
        baseFolder = baseFolder.trim();
        fileName = fileName.trim();
        fileName = ReportUtil.ReplaceString(fileName, "$today$", dt.toString(m_dateFormat, Locale.US), true);

        //Replace %USM_HOME% with the installation directory path
        fileName = ReportUtil.ReplaceString(fileName, "%USM_HOME%", getusmHome(), true);
        fileName = ReportUtil.ReplaceString(fileName, "%ICAN_DOC%", getiCanDocRoot(), true);

        rptFld = fileName;

        if (m_outType == Offline.TY_CSV) {
            fileNameExt = "index.csv";
        }

        if (m_outType == Offline.TY_PDF) {
            fileNameExt = "index.pdf";
        }

        // With no root folder set, the default offline folder is used and the URL gains the
        // offline segment; a custom root adds nothing to the URL.
        if (ReportUtil.isEmpty(rootFolder)) {
            rootFolder = m_rptOfflineFolder;
            rptOfflineURL += File.separator + OFFLINE_FOLDER_NAME;
        }
        // Any '.' in the root is rejected, which includes dotted directory names and relative
        // parts such as ../.
        if (rootFolder.indexOf(".") > -1) {
            throw new Exception("Error: root folder represents a path, but contains a file name. Invalid value: " + rootFolder);
        }
        if (!rootFolder.endsWith(File.separator)) {
            rootFolder += File.separator;
        }
        log.debug("rootFolder=" + rootFolder);

        // With an absolute path, the report folder sits directly under the root, and neither
        // baseFolder nor folder appears in the path or the URL.
        if (m_isAbsolutePath) {
            rptFldPath = rootFolder;
            filePath = rootFolder;
        } else {
            folder = folder.trim();
            filePath = rootFolder + baseFolder + File.separator + folder;
            rptOfflineURL += File.separator + baseFolder + File.separator + folder;
        }

        // Unless singleFile is set, each run gets a new folder named with its start time; with
        // singleFile the same folder name is reused on every run.
        if (m_singleFile == false) {
            nowStr = "_" + dt.toString(m_dateFormat, Locale.US);
            rptFld += nowStr;
        }

        // Example: default root /fs/reporting/offline/, base dataview, folder sales and name
        // Weekly give /fs/reporting/offline/dataview/sales/Weekly_ followed by the time stamp. The
        // URL is the servlet name, then /offline/dataview/sales/Weekly_ plus the stamp, then
        // /index.htm.
        rptFldPath = filePath + File.separator + rptFld;
        rptOfflineURL += File.separator + rptFld;
        filePath = ReportUtil.normalizeFilePath(filePath);
        log.debug("rptFldPath = " + rptFldPath);

        // Both paths are resolved canonically before the prefix test, so a baseFolder, folder or
        // file name that leads outside the root ends the run with an exception.
        if (!isWithinFolder(rootFolder, filePath) || !isWithinFolder(rootFolder, rptFldPath)) {
            throw new Exception("Error: report folder is outside the root folder. Invalid value: " + rptFldPath);
        }


        rptOfflineURL += File.separator + fileNameExt;
        // The URL is built with File.separator and then converted to forward slashes, so on
        // Windows it still has URL form.
        rptOfflineURL = rptOfflineURL.replace(File.separatorChar, '/');

        log.debug("offline URL=" + rptOfflineURL);
        log.debug("rptFldPath=" + rptFldPath);

        // Create the report folder if needed
        File file = new File(rptFldPath);
        if (!file.isDirectory()) {
            log.debug("Directory does not exist creating directory:" + rptFldPath);
            if (!file.mkdirs()) {
                throw new Exception("Error: Cannot create directory, check the directory pathname: " + rptFldPath);
            }
            log.debug("Directory Created");
        }

        if ((m_outType == Offline.TY_HTML) || (m_outType == Offline.TY_PDF) || (m_outType == Offline.TY_CSV)) {
        	log.debug("Offline Type:" + m_outType);

            processURL(url, baseFolder, rptFldPath, fileNameExt, m_isServerSide, false);
        }

        fileObj.put("id", rptFld);
        fileObj.put("url", rptOfflineURL);
        fileObj.put("base_folder", baseFolder);
        fileObj.put("folder", folder);
        fileObj.put("file_name", fileName);
        fileObj.put("output_type", Integer.valueOf(m_outType).toString());
        fileObj.put("root_folder", rootFolder);
        fileObj.put("created_time", gmtDt.toString("yyyy/MM/dd HH:mm:ss"));
        // The .dat file is named after the report folder and written into its parent, not into the
        // folder itself.
        String datFile = filePath + File.separator + rptFld + ".dat";

        FileOutputStream fos = new FileOutputStream(datFile);

        log.debug("Offline file encoding:");

        // Properties.store writes ISO 8859-1 text with escapes, whatever file.encoding is set to.
        fileObj.store(fos, "Offline Report for "+ folder + " " + fileName);
        fos.close();

        // These two entries are added after storing, so only the returned object has them;
        // created_time there becomes the local CADate object, not the GMT text written to the
        // file.
        fileObj.put("", "file");
        fileObj.put("created_time", dt);

        log.trace("Done Process Offline");
        return fileObj;
    }

    /**
     * Accepts the folder itself or anything below it, comparing canonical paths. Adding the
     * separator to the prefix keeps /r from matching /r2/x.
     */
    private static boolean isWithinFolder(String folder, String path) throws IOException {
        String base = new File(folder).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    /**
     * Reads a whole file by concatenating its lines without line breaks, so lines a and b become
     * ab. Only processHTML uses it, to rescan copied pages for tags.
     */
    private static String readFromFile(String fileName) throws Exception {
        String line = "";
        String ret = "";

        BufferedReader br = null;
        log.debug("Reading file:" + fileName + ", please wait this may take upto a minute....");
        try {
            br = ReportUtil.getInputStreamReader(fileName);
            while ((line = br.readLine()) != null) {
                ret += line;
            }
        } finally {
            if (br != null) {
                br.close();
            }
        }
        
        log.trace("Done Reading file...");
        return ret;
    }

    /**
     * Records one offline request for the worker that main runs. Every argument is stored as
     * given; main later reads serverSideResource, debug and saveParams with Boolean.valueOf, so
     * only true, in any case, counts as true. Errors are logged and rolled back, not thrown, so
     * the caller cannot tell whether the item was queued.
     */
    public void addToQueue(String url, String baseFolder, String folder,
            String fileName, String extraparams, String serverSideResource,
            String debug, String saveParams) {
        CommonDB db = null;

        log.trace("Adding to queue");
        
        try {
            db = CommonDB.getDB();

            // Create the QueueItem Object
            QueueItem qObj = new QueueItem();
            qObj.setName(folder);
            qObj.setStatus(0);
            qObj.setType("REPORTING");
            qObj.setPriorityNo(1);
            qObj.setOwner(m_reportowner);
            qObj.setDeleteItem(2);
            qObj.setGroupID("offline_reporting");
            CADate createdTime = CADate.getGMT();
            qObj.setCreatedTime(createdTime);
            // The item is saved and committed first, with status 0, so it has an ID for the
            // details row.
            db.save(qObj);
            db.commit();

            // The three flags go into the data columns that main reads back through getData1 to
            // getData3.
            qObj.setData1(serverSideResource);
            qObj.setData2(debug);
            qObj.setData3(saveParams);
            qObj.save();
            db.commit();

            // Get QueueID
            int id = qObj.getQueueItemID();
            // Create the QueueItemDetails Object
            QueueItemDetails qObjDetails = new QueueItemDetails();
            qObjDetails.setOwner(m_reportowner);
            qObjDetails.setQueueItemID(id);
            qObjDetails.setCreatedTime(createdTime);
            qObjDetails.setStatus(0);
            qObjDetails.setDetails1(url);
            qObjDetails.setDetails2(baseFolder);
            qObjDetails.setDetails3(folder);
            qObjDetails.setDetails4(fileName);
            qObjDetails.setDetails5(extraparams);
            db.save(qObjDetails);
            db.commit();

            // Update queue items so Offline Process can pick up
            qObj.setStatus(1);
            qObjDetails.setStatus(1);
            // The status change is committed last, after the details row exists, so this method
            // never leaves an item at status 1 without its details.
            db.save(qObjDetails);
            db.save(qObj);
            db.commit();

        } catch (Exception ex ) {
            log.error("OFFLN0000", ex);
            if (db != null) {
                db.rollback();
            }
        } finally {
            // freeDB is called on success and on failure alike.
            CommonDB.freeDB();
        }
    }

    /**
     * Runs the offline worker in a child JVM and waits for it. Two drainer threads copy the
     * child's error and output streams into the log, so the child cannot stall on a full pipe. An
     * exit code of 1 or more becomes an Exception carrying the comment of the first REPORTING item
     * for the offline owner.
     */
    public void executeOffline() throws Exception {
        Vector cmd = null;
        cmd = getJavaCmd();

        if (cmd == null ) {
            return;
        }
        
        if (cmd.size() == 0) {
            return;
        }

        StringBuffer buf = new StringBuffer();
        // The space-joined form is only for the log; exec gets the separate elements, so arguments
        // containing spaces stay intact.
        for (Iterator i = cmd.iterator(); i.hasNext();) {
            buf.append(i.next());
            if (i.hasNext()) {
                buf.append(" ");
            }
        }

        log.debug("Launching 2nd process...");
        log.debug(buf.toString());

        String arg[] = new String[cmd.size()];
        cmd.toArray(arg);
        m_proc = Runtime.getRuntime().exec(arg);
        log.debug("Executing java Offline to spawn new JVM");
        Thread th = new Thread(new Offline(m_proc.getErrorStream()));
        th.start();
        th = new Thread(new Offline(m_proc.getInputStream()));
        th.start();
        log.debug("Created threads to write error and input streams");
        int n = m_proc.waitFor();
        log.debug("Exit code " + n);
        m_proc = null;
        
        if (n >= 1) {
            Vector v = QueueItem.getAllQueueItems("REPORTING", m_reportowner, false);
            QueueItem qObj = (QueueItem) v.elementAt(0);
            String errorMsg = qObj.getComment();

            throw new Exception(errorMsg);
        }
    }

    /**
     * Builds the child command: java, the same class path, UTF-8 file encoding, log and ESAPI
     * configuration from usm.home/view/conf, every system property whose name contains .home, a
     * heap limit, and this class as the main class. usm.home must be set, since replace is called
     * on it. Example: report.jvmsize 512 gives -Xmx512m; without that property the limit is
     * -Xmx256m.
     */
    private Vector<String> getJavaCmd() {
        Properties prop = System.getProperties();
        String jvmSize = "256"; // Default memory
        Vector<String> cmd = new Vector<String>(); // Command line
        cmd.addElement(m_java);
        cmd.addElement("-cp");
        cmd.addElement(getClassPath(prop)); // new process gets same classpath
        String usmHome = System.getProperty("usm.home").replace(
                '\\', '/');
        cmd.addElement("-Dfile.encoding=UTF-8");
        cmd.addElement("-Dlog4j.configuration=file:///" + usmHome + "/view/conf/log4j.xml");
        cmd.addElement("-Dorg.owasp.esapi.resources=" + usmHome + "/view/conf");

        for (Map.Entry<Object, Object> o : prop.entrySet()) {
            String field = (String) (o.getKey());
            Object value = o.getValue();

            // Passing every .home property on gives the child usm.home, which setFilePath reads
            // there.
            if (field.indexOf(".home") > -1) {
                cmd.addElement("-D" + field + "=" + value);
            }
            if (field.equals("report.jvmsize")) {
                jvmSize = (String) value;
            }
        }

        cmd.addElement("-Xmx" + jvmSize + "m"); // New proceess also gets same max memory setting
        cmd.addElement("com.ca.usm.reporting.Offline");
        System.out.println(cmd);
        return cmd;
    }

    /** The class path of this process: the entries of its class loaders (a web application's
     *  own classes and libraries first), then java.class.path. */
    private static String getClassPath(Properties prop) {
        StringBuilder cp = new StringBuilder();
        // Walks from this class's loader up through its parents, taking only the file: URLs of
        // URLClassLoader instances. Converting through URI decodes escapes such as %20 in the
        // paths. Loaders of other kinds contribute nothing, and java.class.path is appended last.
        for (ClassLoader cl = Offline.class.getClassLoader(); cl != null; cl = cl.getParent()) {
            if (cl instanceof URLClassLoader) {
                for (URL u : ((URLClassLoader) cl).getURLs()) {
                    if ("file".equals(u.getProtocol())) {
                        cp.append(new File(URI.create(u.toString())).getPath()).append(File.pathSeparator);
                    }
                }
            }
        }
        return cp.append(prop.get("java.class.path")).toString();
    }

     /**
      * Copies the stream given to the constructor into the debug log line by line, until the
      * stream ends or the first error occurs.
      */
     @Override
     public void run() {
        String line;
        try {
            InputStreamReader isr = new InputStreamReader(m_procStream);
            BufferedReader reader = new BufferedReader(isr);
            while ((line = reader.readLine()) != null) {
              log.debug(line);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Entry point of the child JVM started by executeOffline. It takes the next REPORTING item for
     * the offline owner, or sleeps for m_sleep2 and returns when there is none. Otherwise it
     * rebuilds the options in layers that override each other: the report's stored parameters,
     * then the queue's extra parameters, then the debug and server-side flags. It optionally saves
     * them, runs processOffline, marks the item done and exits with 0. A failure inside marks the
     * item failed and exits with 1, which executeOffline turns into an exception.
     */
    public static void main(String[] args) {
        log.debug("Executing Offline Report");

        Hashtable offlineRptObj;
        Vector rptContent = new Vector();
        Hashtable info = COffline.createAdditionalInfo();

        QueueItem qObj = null;
        Offline o = new Offline();
        CommonDB db = null;

        boolean offlineError = false;
        String  errorMsg = null;
        
        try {
            qObj = QueueItem.getNext("REPORTING", m_reportowner, CADate.getGMT());
            if (qObj == null) {
                //Did not find anything to do, sleep for X seconds
                Thread.sleep(m_sleep2);
            } else {
                String url, baseFolder, folder, fileName, extraParams, serverSideResource, debug, saveParams;
                url = baseFolder = folder = fileName = extraParams = serverSideResource = debug = saveParams = null;
                serverSideResource = qObj.getData1();
                debug = qObj.getData2();
                saveParams = qObj.getData3();

                try {
                    db = CommonDB.getDB();
                    //Get details of queue item
                    log.debug("Before Calling QueueItem.getQueueItemDetails()");
                    // The details are read in a loop, so if an item has several detail rows, the
                    // last one's values are used.
                    Iterator iter = qObj.getQueueItemDetails();
                    while (iter.hasNext()) {
                        QueueItemDetails qobjDetails = (QueueItemDetails) iter.next();
                        url = qobjDetails.getDetails1();
                        baseFolder = qobjDetails.getDetails2();
                        folder = qobjDetails.getDetails3();
                        fileName = qobjDetails.getDetails4();
                        extraParams = qobjDetails.getDetails5();
                        log.debug("Extraparams:" + extraParams);
                    }

                    // Setting the name here lets save store its raw form; processOffline sets it
                    // again from the same value.
                    o.setFileName(fileName);

                    String rptID = o.getReportID(url);
                    // Only dataview and layout, in any case, load stored report parameters; other
                    // base folders go straight to the queue's parameters.
                    if (baseFolder.equalsIgnoreCase("dataview")) {
                    	o.setOfflineParameters("usm_report_dataview", rptID);
                    } else if (baseFolder.equalsIgnoreCase("layout")) {
                    	o.setOfflineParameters("usm_report_layout", rptID);
                    }

                    o.setOfflineParameters(extraParams);
                    o.setDebug((Boolean.valueOf(debug)).booleanValue());
                    // An empty serverSideResource keeps whatever the stored and queue parameters
                    // chose.
                    if (!ReportUtil.isEmpty(serverSideResource)) {
                    	o.setIsServerSide((Boolean.valueOf(serverSideResource)).booleanValue());
                    }

                    // Saving happens before the run, so the stored options are updated even if
                    // processOffline then fails.
                    if ((Boolean.valueOf(saveParams)).booleanValue()) {
                    	o.save();
                    }
                      
                    offlineRptObj = o.processOffline(url, baseFolder, folder, fileName);
                    rptContent.add(offlineRptObj);
                    info.put("result", Integer.valueOf(1));
                    qObj.processedOk(null);
                    db.save(qObj);
                    db.commit();
                 } catch(Exception ex) {
                    // Mark this item QU_ERROR
                    qObj.processedError(null);
                    // The error status is saved and committed before the rollback, so the rollback
                    // does not undo it; the process then ends with exit code 1.
                    qObj.save();
                    if (db != null) {
                        db.commit();
                    }
                    log.error("OFFLN0000", ex);
                    if (db != null) {
                        db.rollback();
                    }
                    System.exit(1);
                }
                
                //Close the current VM
                System.exit(0);
                
                //Sleep for 10 seconds
                Thread.sleep(m_sleep1);
            }
        } catch (Exception ex) {
            // Failures outside the inner block, such as in QueueItem.getNext, are recorded here
            // and handled in finally.
            log.error("OFFLN0000", ex);
            if (db != null) {
                db.rollback();
            }
            
            offlineError = true;
            errorMsg = ex.getMessage();
            
        } catch (Throwable th) {
            //catch all to make sure nothing is missed
            th.printStackTrace();
            if (db != null) {
                db.rollback();
            }
            
            offlineError = true;
            errorMsg = th.getMessage();
        } finally {
            // On a recorded failure with a connection open, the message becomes the item's
            // comment, which executeOffline reads, the item is marked failed, and the process
            // exits with 1.
            if (offlineError && (db != null)) {
                try {
                    if (qObj != null) {
                        if (errorMsg != null) {
                            qObj.setComment(errorMsg);
                            qObj.save();
                            db.commit();
                        }
    
                        qObj.processedError(null);
                        qObj.save();
                    }
                    db.commit();
                } catch (Exception ex) {
                    log.error("OFFLN0000", ex);
                    if (db != null) {
                        db.rollback();
                    }
                }
    
                db.disconnect();
                
                System.exit(1);
            }

            // Normal returns, such as an empty queue, disconnect and free the database without
            // calling System.exit.
            if (db != null) {
                db.disconnect();
            }

            CommonDB.freeDB();
        }
    }

    //get the logged in user object
    public LoggedInUser getLoggedInUserObj(){
        return m_userObj;
    }

    /**
     * A user set here before processOffline is passed to the framework as cachedUserObj by
     * getiCanViewHtml; with none set, no user is passed.
     */
    public void setLoggedInUserObj(LoggedInUser obj){
        this.m_userObj = obj;
    }

    /**
     * Offline document base folder, set in the static block at class load and again by
     * setFilePath. getOfflineBaseFolder reads it, and setFilePath builds m_rptOfflineFolder from
     * it.
     */
    private static String m_rptOfflineDocumentBaseFolder;
}
