/*
 * Loads JavaScript into a Rhino scope and then evaluates small generated calls, such as
 * convertNumber or convertDate, against the functions those scripts define. The scope is this
 * object itself. Scripts come either from .js files or from the script files that an .xsl
 * stylesheet references. The constructor installs the standard JavaScript objects and reads the
 * shared currency and quantity policies. Global variables declared in a stylesheet are resolved
 * from the user and tenant set through setUserObj and setTenantObj, so those are set before such a
 * load. Each evaluation enters and exits a Rhino Context on the calling thread, and all scripts
 * share one global scope, so definitions from earlier loads stay visible to later calls.
 */
package com.ca.usm.reporting;

import com.ca.usm.billing.Currency;
import com.ca.usm.billing.Quantity;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.user.LoggedInUser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

/**
 * The JavaScript interpreter class encapsulates
 * functionality to load and execute javascript functions
 */

public class JSinterpreter extends ScriptableObject{

    static private final Log log = LogFactory.getLog(JSinterpreter.class);

    // -----------------------------------------------------------------------
    //
    // M E M B E R   V A R I A B L E S
    //
    // -----------------------------------------------------------------------

    /**
     * Rhino Script-environment context
     */
    private Context m_cx = null;

    /**
     * The current user object.
     */
    private LoggedInUser m_userObj             = null;

    /**
     * The current tenant object.
     */
    private Tenant m_tentObj             = null;

    /**
     * The global variables read from the xsl file.
     */
    private Vector m_glbVars = null;

    // Quantity scales passed to the number conversion script
    private int m_qtyMinScale = 2;
    /**
     * Both scales default to 2 and stay at 2 when the quantity policy is missing or unreadable;
     * otherwise the constructor overwrites them with the policy's values.
     */
    private int m_qtyScale = 2;

    /* default line separator in a platform */
    private static String NEW_LINE_SEPARATOR = System.getProperty("line.separator","\n");

    /**
     * Currency and quantity policy objects
     */
    private static DBObject m_currObj = null;
    /**
     * Static, so every instance shares the policies loaded by the first constructor that finds the
     * currency policy unset.
     */
    private static DBObject m_qtyObj = null;

    /**
     * Constant
     */
    private final String SOURCE_NAME = "<reporting>";
    /**
     * Matched as an exact substring of one stylesheet line; the lines after it, up to the one
     * containing GLOBAL_VAR_END, are parsed as variable declarations.
     */
    private final String GLOBAL_VAR_START = "<script global_vars='true'>";
    private final String GLOBAL_VAR_END = "</script>";
    /**
     * readFile blanks out any script line containing this text.
     */
    private final String RESERVED_WORD_DEBUGGER = "debugger;";


// -----------------------------------------------------------------------------
//
// C O N S T R U C T O R
//
// -----------------------------------------------------------------------------
    public JSinterpreter(){
        // Enters a Rhino context for the current thread, installs the standard JavaScript
        // objects into this scope and leaves the context again. Scripts evaluated later see them
        // as globals.
        m_cx = Context.enter();
        try {
            m_cx.initStandardObjects(this);
        } finally {
            // The scope keeps the standard objects after the context is exited; each later
            // evaluation enters its own context.
            Context.exit();
        }

    // The policy objects are static and are loaded by the first instance that finds them unset.
    // Every instance reads scale and min_scale from the quantity policy when it is loaded.
    // Failures are only logged, so either policy may stay null, and the global-variable lookup
    // checks for this.
    synchronized (JSinterpreter.class) {
    if (JSinterpreter.m_currObj == null) {
      try {
            // Currency policy object
            JSinterpreter.m_currObj = Currency.getCurrency("sppolicy_cur");
            // Both lookups share one try block, so if the currency lookup throws, the quantity
            // policy stays null too.
            JSinterpreter.m_qtyObj = Quantity.getQuantity("sppolicy_qty");
        } catch (Exception ex) {
        JSinterpreter.log.error("JSINT000", ex);
      }
    }
    // Kept outside the null check above so that instances created after the policies were loaded
    // still copy the scales.
    if (JSinterpreter.m_qtyObj != null) {
      try {
            // Get Scale
            m_qtyScale = m_qtyObj.getInteger("scale", 2);
            m_qtyMinScale = m_qtyObj.getInteger("min_scale", 2);
        } catch (Exception ex) {
        JSinterpreter.log.error("JSINT000", ex);
      }
    }
    }
    }

    /**
     * Drops the reference to the Rhino context.
     */
    public void finalize(){
        m_cx = null;
    }

    public String getClassName() {
        return this.getClass().getName();
    }

    public void setUserObj(LoggedInUser uObj){
        m_userObj = uObj;
    }

    public void setTenantObj(Tenant tObj){
        m_tentObj = tObj;
    }
    /**
     * Converts the relative file path to absolute path
     * and returns the converted file path.
     * @param fileName: Relative URL of file path to be converted.
     */
    private String convertRelativeToAbsolutePath(String fileName){
            // Only paths that start with explorer or netscape, in any letter case, are prefixed.
            // For example, explorer/x.js becomes usm.home, then view, webapps, usm, then
            // explorer/x.js, joined with the platform separator.
            String fileNameL = fileName.toLowerCase();
            if (fileNameL.startsWith("explorer") || fileNameL.startsWith("netscape")) {
                String usmHome = System.getProperty("usm.home");
                String iCanViewHome = usmHome +
                                      File.separatorChar + "view" +
                                      File.separatorChar + "webapps" +
                                      File.separatorChar + "usm";

                fileName = iCanViewHome + File.separator + fileName;
            }
            fileName = ReportUtil.normalizeFilePath(fileName);
            return fileName;
    }

    /**
     * Loads all the files in the Vector. The javascripts associated
     * with the xsls are loaded.
     */
    public void load(Vector fileNames) throws Exception{
        // A null vector loads nothing and raises no error.
        if (fileNames == null) {
            return;
        }

        Enumeration eFiles = fileNames.elements();
        String errStr = "";
        String fileName = "";

        // A failing file does not stop the loop. Each message is appended to errStr, and one
        // exception listing them all is thrown after every file has been tried.
        while (eFiles.hasMoreElements()){
            try {
                fileName = eFiles.nextElement().toString();
                load(fileName);
            } catch( Exception e){
                errStr += "Error in file:" + fileName + " ["+ e.getMessage() +"]\n";
                JSinterpreter.log.error("JSINT000",e);
            }
        }
        if ( errStr.length() > 0) {
            throw new Exception("Error loading script files...\n" + errStr);
        }
    }

    private String readFile(String fileName){
        StringBuffer sb = new StringBuffer();
        BufferedReader br = null;
        try
        {
            br = new BufferedReader(new FileReader(fileName));
            String source = "";
            int lineNum = 0;
            while ((source = br.readLine()) != null) {
                // The separator is added before the debugger check, so a skipped line still leaves
                // an empty line and the line numbers in Rhino errors match the file.
                if ( lineNum > 0 ) {
                    sb.append(NEW_LINE_SEPARATOR);
                }
                lineNum++;
                if ( source.indexOf(RESERVED_WORD_DEBUGGER) == -1 ) {
                    sb.append(source);
                }
                else {
                    JSinterpreter.log.info("Reserve word found in: " + fileName + " at line number: " + lineNum );
                }
            }
            br.close();
            // Cleared after closing so the finally block does not close the reader a second time.
            br = null;
        }
        catch(Exception e){
            // A read error is only logged; the text read before it is still returned and
            // evaluated.
            JSinterpreter.log.error("JSINT000", e);
        }
        finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e) {
                    JSinterpreter.log.error("JSINT000", e);
                }
            }
        }
        return sb.toString();
    }
    /**
     * Loads the xsl or script file and loads the javascript functions.
     *
     * @param fileName The xsl file or a script file to be loaded.
     *        Can either be ".xsl" or ".js" file.
     *
     */
    public void load(String fileName) throws Exception{

    // A null or empty name throws before any path conversion.
    if (fileName == null || fileName.length() == 0) {
            throw new Exception("File Name not specified");
        }

        fileName = convertRelativeToAbsolutePath(fileName);

    String fileNameL = fileName.toLowerCase();

        // The extension test is case-insensitive. A name ending in neither .js nor .xsl is ignored
        // without error.
        if (fileNameL.endsWith(".js")){
            File f = new File(fileName);
            if ( f.exists() ) {
                String source = readFile(fileName);
                Context cx = Context.enter();
                try {
                    cx.evaluateString(this, source,fileName, 1,null);
                } finally {
                    Context.exit();
                }
            } else {
                throw new Exception("File: " + fileName + " does not exist. ");
            }
        } else if (fileNameL.endsWith(".xsl")){
            // Each script file named by the stylesheet goes back through load(Vector), which
            // collects per-file errors.
            Vector scriptFiles =getScriptFilesFromXsl(fileName);
            load(scriptFiles);
        }
    }

    private Vector getScriptFilesFromXsl(String fileName) throws Exception{
        Vector scriptFiles = new Vector();

        String findStr = "src=";
        // The extra 1 skips the opening quote after src=, so the captured value starts at the file
        // name itself.
        int findStrLen = findStr.length()+1;

        int s=0,e=-1;
        BufferedReader br = null;
        try
        {
            br = new BufferedReader(new FileReader(fileName));
            String source = "";
            while ((source = br.readLine()) != null)
            {
                 s=0;
                 while (s != -1){
                    s = source.indexOf(findStr,s);
                    if ( s != -1 ) {
                        e = source.indexOf("\"",s+findStrLen);
                        if ( e != -1 ) {
                            String fName = source.substring(s+findStrLen,e);
                            // Only .js and .jse references are kept. For example, src="lib/a.jse"
                            // captures lib/a.jse, converts the path and then swaps the extension
                            // to .js.
                            if (fName.toLowerCase().endsWith(".js") || fName.toLowerCase().endsWith(".jse")){
                                fName = convertRelativeToAbsolutePath(fName);
                                 if (fName.toLowerCase().endsWith(".jse")) {
                                     fName = ReportUtil.ReplaceString(fName,".jse",".js");
                                 }
                                 scriptFiles.add(fName);
                            }
                        }
                        // Resuming at the closing quote moves the search past this value. When no
                        // closing quote was found, e is -1, which ends the scan of this line.
                        s = e;
                    }
                 }
                // The reader is passed on so the global-variable block is consumed here; lines
                // inside that block are never scanned for src= references.
                loadGlobalVariables(source,br);
            }
        }
        finally {
            if (br != null) {
                br.close();
            }
        }
        return scriptFiles;
    }



    private void loadGlobalVariables(String source,BufferedReader br) throws Exception {
        // Once a block has been processed, later global-variable blocks in this or any later
        // stylesheet are ignored by this instance.
        if ( null != m_glbVars ) {
            // Global variables already loaded
            return;
        }
        int s1 = source.indexOf(GLOBAL_VAR_START);

        if (s1 != -1) {
                m_glbVars = new Vector();

                String left;
                String right;
                String var;
                int sQ,eQ;
                int sE;
                int k;
                int e1 = -1;
                while( e1 == -1 ){
                    source = br.readLine();
                    e1 = source.indexOf(GLOBAL_VAR_END);
                    if (e1 != -1) {
                        break;
                    }
                    // left keeps the line up to and including its first equals sign. For example,
                    // var loc = "<xsl:value-of select="icuser/iclocale"/>" gives left var loc =
                    // and the lookup key icuser/iclocale, because the 8 skipped characters are
                    // select=".
                    sE = source.indexOf("=");
                    if ( sE != -1) {
                        left = source.substring(0,sE+1);
                        right = source.substring(sE).trim();
                        sQ = right.indexOf("select=\"");
                        if (sQ != -1) {
                            sQ += 8;
                            eQ = right.indexOf("\"",sQ);
                            right = right.substring(sQ,eQ);
                            k = right.indexOf("/");
                            // Only the first slash splits the key, so the object type is the text
                            // before it and the property name is everything after it.
                            if ( k != -1 ) {
                                String objType = right.substring(0,k);
                                String propName = right.substring(k+1);
                                String propVal = null;
                                if (objType.equals("icuser")) {
                                    if ( propName.equals("iclocale")) {
                                        propVal = m_userObj.getLocale();
                                    }
                                    else if ( propName.equals("icgroupname")) {
                                        // Only the first role is used
                                        List<String> roles = m_userObj.getRoles();
                                        // Only the first role is used; an empty role list leaves
                                        // the value unset, which becomes an empty string below.
                                        Iterator iterator = roles.iterator();
                                        if(iterator.hasNext()){
                                           String role = (String)iterator.next();
                                           propVal = role;
                                        }
                                    }
                                }
                                else if ( objType.equals("ictenant")) {
                                    if ( propName.equals("icdateformat")) {
                                        propVal = m_tentObj.getDateFormat();
                                    }
                                    else if (propName.equals("ictimeformat")) {
                                        propVal = m_tentObj.getTimeFormat();
                                    }
                                    else if (propName.equals("icdecimalformat")) {
                                        propVal = Integer.toString(m_tentObj.getDecimalFormat());
                                    }
                                    else if (propName.equals("iccurrencyname")) {
                                        propVal = m_tentObj.getCurrencyName();
                                    }
                                    else if (propName.equals("iccurrencysymbol")) {
                                        propVal = m_tentObj.getCurrencySymbol();
                                    }
                                }
                                else if ( objType.equals("iccurrencypolicy") && m_currObj != null) {
                                    if (propName.equals("icscale")){
                                        propVal = m_currObj.getString("scale");
                                    }
                                }
                                else if (objType.equals("icquantitypolicy") && m_qtyObj != null) {
                                    if (propName.equals("icscale")){
                                        propVal = m_qtyObj.getString("scale");
                                    } else if ( propName.equals("icminscale")) {
                                        propVal = m_qtyObj.getString("min_scale");
                                    }
                                }

                                if (null == propVal) {
                                    propVal = "";
                                }
                                // Backslashes are doubled before double quotes are escaped.
                                // Reversing the order would double the backslashes just added in
                                // front of the quotes.
                                propVal = propVal.replace("\\","\\\\").replace("\"","\\\"");
                                var = left + "\"" + propVal + "\";";
                                m_glbVars.add(var);
                                // Each statement is evaluated at once, and the stylesheet's script
                                // files are evaluated only after the scan, so those scripts see
                                // these globals.
                                processSource(var);
                            }
                        }
                    }
                }
        }
    }


    /**
	 * Float number formatting function iCan ReportDataView colum.
	 *
	 */
    public Object convertNumber(Object num) throws Exception {
        // Backslashes and then single quotes are escaped because the value sits inside
        // single-quoted JavaScript strings. For example, 12.5 with the default scales gives
        // convertNumber('12.5',2,2,'12.5');.
        String number = (num == null)? null : num.toString().replace("\\","\\\\").replaceAll("'","\\\\'");
        String source = "convertNumber('" + number + "'," + m_qtyScale + "," + m_qtyMinScale + ",'" + number + "');";
        return processSource(source);
    }

    /**
	 * Float number formatting function iCan ReportDataView colum.
	 *
	 */
    public Object convertNumber(Object num,int numDecPlaces,boolean groupNum,int negFmt) throws Exception {

        String number = (num == null)? null : num.toString().replace("\\","\\\\").replaceAll("'","\\\\'");

        StringBuilder sb = new StringBuilder();
        sb.append("convertNumber('");
        sb.append(number);
        sb.append("',");
        sb.append(numDecPlaces);
        sb.append(",");
        // Appends the literal null as the third argument in place of a minimum scale. For example,
        // 1234.5 with 2, true and 1 gives convertNumber('1234.5',2,null,'1234.5',true,1);.
        sb.append((Object)null);
        sb.append(",'");
        sb.append(number);
        sb.append("',");
        sb.append(groupNum);
        sb.append(",");
        sb.append(negFmt);
        sb.append(");");
        String source = sb.toString();
        return processSource(source);
    }
    /**
	 * Calls the convertFormatToCurrency script function for the value.
	 */
    public Object convertFormatToCurrency(Object num) throws Exception {
        // Uses the same single-quote escaping as convertNumber; the script function receives the
        // value as a string.
        String number = (num == null)? null : num.toString().replace("\\","\\\\").replaceAll("'","\\\\'");
        String source = "convertFormatToCurrency('" + number + "');";
        return processSource(source);
    }

    /**
     * Calls the convertDecimal script function for the value.
	 */
    public Object convertDecimal(Object num) throws Exception {
        String number = (num == null)? null : num.toString().replace("\\","\\\\").replaceAll("'","\\\\'");
        String source = "convertDecimal('" + number + "');";
        return processSource(source);
    }

    /**
     * Calls the convertDate script function for the date.
	 *
	 */
    public Object convertDate(CADate dt) throws Exception {
        // The date is passed as text in the MM/dd/yyyy HH:mm:ss pattern, with the two boolean
        // arguments fixed at true and false.
        String date = dt.toString("MM/dd/yyyy HH:mm:ss").replaceAll("'","\\\\'");
        String source = "convertDate('" + date +"'," + true + "," + false + ");";
        return processSource(source);
    }

    /**
     * Call this function to process source...
     */
    public Object processSource(String source) throws Exception{
        Context cx = Context.enter();
        try {
            // The finally block pairs every enter with an exit, even when the script throws. The
            // result is what Rhino returns for the last statement evaluated.
            return cx.evaluateString(this, source.toString(),SOURCE_NAME, 1,null);
        } finally {
            Context.exit();
        }
    }


}
