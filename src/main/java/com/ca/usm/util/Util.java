package com.ca.usm.util;

import com.ca.usm.common.Configuration;
import com.ca.usm.common.ConfigurationObject;
import com.ca.usm.common.SystemInstall;
import com.ca.usm.contentInterface.ContentInfo;
import com.ca.usm.contentInterface.contentInitializeException;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.DBSource;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.security.authentication.EiamAuthHelper;
import com.ca.usm.util.json.JSONEvaluator;

import java.io.File;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is used for conversions between data structures such as String,
 * Vector, InetAddress, etc. The escapeArg() methods of this class
 * should be used on each argument in an absolute comparison or when using RV
 * request. When using getArg on the return of an RV request, you should use the
 * unescapeArg() method to return the special characters (most commonly quotes).
 * The special characters that should be escaped are: !,|,$,^ and ','.
 * <p>
 * This class also holds the convertStringToVector to convert a string with a
 * delimiter between each item to a string vector.
 */
public class Util {
    private static final Log log = LogFactory.getLog(Util.class);

    public final static String ACL_SAME = "ACL_SAME";
    public final static String ACL_NONE = "ACL_NONE";
    public static final String DO_NOT_ESCAPE_ARGS = "DO_NOT_ESCAPE_ARGS";

    /**
     * Nesting used by the parsers below: '!' separates args, '|' separates sub-args within an arg,
     * ':' splits a sub-arg into name and value, and '^' separates multiple values.
     */
    public static final char DELIM_ARG = '!';
    public static final char DELIM_SUBARG = '|';
    public static final char DELIM_NAMEVALUE = ':';
    public static final char DELIM_MULTIVALUE = '^';
    public static final char DELIM_COLL = ',';
    public static final char DELIM_EQUAL = '=';
    /**
     * Matches any string containing '[', '%' or '_'. Because '.' does not match line breaks, a
     * string with a newline does not match even if it has one of these.
     */
    public static final String SQL_ESCAPE_CHARS_REGEX = ".*[\\[\\%\\_].*";
    private static ThreadLocal<ContentInfo> m_cInfoObj = new ThreadLocal<ContentInfo>();
    private static boolean m_isUNIX = false;
    private static SystemInstall m_systemInstallObj;
    private static String m_OSType = System.getProperty("os.name", "Win").startsWith("Win") ? "Win" : "UNIX";

    private static void getSystemInstall() {
        if (m_systemInstallObj == null) {
            m_systemInstallObj = SystemInstall.getSystemInstall();
            String osName = System.getProperty("os.name", "Windows");
            m_OSType = osName.startsWith("Windows") ? "Win" : osName.startsWith("Linux") ? "Lin" : osName;
            // m_isUNIX is derived only once, on the first call that finds no cached SystemInstall.
            if (!m_OSType.equalsIgnoreCase("Win")) {
                m_isUNIX = true;
            }
        }
    }

    public static wv.Date getTodayAsGMT() {
        java.util.TimeZone tz = TimeZone.getTimeZone("GMT");
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTimeZone(tz);

        // Calendar.MONTH is zero-based, so 1 is added. The fields are read after setTimeZone, so
        // they give GMT time.
        String month = String.valueOf(cal.get(Calendar.MONTH) + 1);
        String day = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
        String year = String.valueOf(cal.get(Calendar.YEAR));
        String hour = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
        String min = String.valueOf(cal.get(Calendar.MINUTE));
        String sec = String.valueOf(cal.get(Calendar.SECOND));
        short wvday = (short) Integer.parseInt(day);
        short wvmonth = (short) Integer.parseInt(month);
        short wvyear = (short) Integer.parseInt(year);
        short wvhour = (short) Integer.parseInt(hour);
        short wvmin = (short) Integer.parseInt(min);
        short wvsec = (short) Integer.parseInt(sec);
        return new wv.Date(wvday, wvmonth, wvyear, wvhour, wvmin, wvsec, (short) 1);

    }

    private static String hostname = null;

    public static String getHostName() {
        // The result is cached in a static field for the life of the JVM, so later network changes
        // are not seen.
        if (hostname != null) {
            return hostname;
        }
        String computerName = null;
        try {
            InetAddress ia = InetAddress.getLocalHost();
            computerName = ia.getHostName();
            // if unique name not found, use just the first name of the FQDN
            try {
                if (!ia.getHostAddress().equals(computerName) && (computerName.indexOf(".") != -1)) {
                    computerName = computerName.substring(0, computerName.indexOf("."));
                }
            } catch (Exception ignored) {
            }

        } catch (UnknownHostException uhe) {
            computerName = "localhost";
        }
        // force lowercase so that the same machine is not considered as
        // different machines
        hostname = computerName.toLowerCase();
        return hostname;
    }

    /**
     * This method escapes the special characters that need to be escaped in
     * order to allow their use without affecting the RV request. The special
     * characters are ! , | $ ^ \n and '.
     * 
     * @param origStr Original String to be converted (escaped).
     * @return the escaped string.
     */
    public static String escapeArg(String origStr) {

        StringBuffer r = new StringBuffer();
        // Input is split into lines on '\n' and each line is trimmed before escaping, so a
        // trailing '\r' and leading spaces are dropped. Empty lines vanish because StringTokenizer
        // skips empty tokens: "a\n\nb" gives "a$5b". origStr must not be null.
        StringTokenizer tokens = new StringTokenizer(origStr, "\n", false);
        while (tokens.hasMoreTokens()) {
            // The "$5" separator is added only after something has been written, so a line that
            // trims to nothing at the start adds no leading separator.
            if (r.length() > 0) {
                r.append("$5");
            }
            String token = tokens.nextToken();
            token = token.trim();
            char[] origArray = token.toCharArray();
            int len = origArray.length;
            for (int i = 0; i < len; i++) {
                char curChar = origArray[i];
                switch (curChar) {
                case '!':
                    r.append("$1");
                    break;
                case '|':
                    r.append("$2");
                    break;
                case '$':
                    r.append("$0");
                    break;
                case '^':
                    r.append("$3");
                    break;
                case ',':
                    r.append("$4");
                    break;
                case '\'':
                    r.append("$6");
                    break;
                default:
                    r.append(curChar);
                }
            }
        }
        return r.toString();
    }

    /**
     * This method escapes only the special characters that could affect the RV
     * request. The special characters are ! , $ ^ and \n.
     * 
     * @param origStr Original String to be converted (escaped).
     * @return the escaped string.
     */
    public static String escapeSpecialChar(String origStr) {

        StringBuffer r = new StringBuffer();
        StringTokenizer tokens = new StringTokenizer(origStr, "\n", false);
        while (tokens.hasMoreTokens()) {
            if (r.length() > 0) {
                r.append("$5");
            }
            String token = tokens.nextToken();
            token = token.trim();
            char[] origArray = token.toCharArray();
            int len = origArray.length;
            for (int i = 0; i < len; i++) {
                char curChar = origArray[i];
                switch (curChar) {
                case '!':
                    r.append("$1");
                    break;
                case '$':
                    r.append("$0");
                    break;
                case '^':
                    r.append("$3");
                    break;
                case ',':
                    r.append("$4");
                    break;
                default:
                    r.append(curChar);
                }
            }
        }
        return r.toString();
    }

    /**
     * This method returns the escaped characters back to their functional
     * characters. The special characters to be returned are $ ! | ^ , \n and '
     * 
     * @param origStr Original String to be converted.
     * @return the unescaped string.
     */
    public static String unescapeArg(String origStr) {

        StringBuffer r = new StringBuffer();
        char[] origArray = origStr.toCharArray();
        int len = origArray.length;
        for (int i = 0; i < len; i++) {
            char curChar = origArray[i];
            if ((curChar == '$') && (i < len - 1)) {
                char nextChar = origArray[i + 1];
                switch (nextChar) {
                case '0':
                    r.append("$");
                    i++;
                    break;
                case '1':
                    r.append("!");
                    i++;
                    break;
                case '2':
                    r.append("|");
                    i++;
                    break;
                case '3':
                    r.append("^");
                    i++;
                    break;
                case '4':
                    r.append(",");
                    i++;
                    break;
                case '5':
                    r.append("\n");
                    i++;
                    break;
                case '6':
                    r.append("'");
                    i++;
                    break;
                // "$7" also decodes to '$', because curChar is the '$' itself; the '7' is
                // consumed. Any other character after '$' leaves the '$' in place, and that
                // character is handled on the next pass.
                case '7':
                    r.append(curChar);
                    i++;
                    break;
                default:
                    r.append(curChar);
                }
            } else {
                r.append(origArray[i]);
            }
        }
        return r.toString();
    }

    /**
     * This method parses the return of an RV request into arguments separated
     * by '!' (exclamation point).
     * 
     * @param str String to parse.
     * @return the Vector of Strings of arguments.
     */
    public static Vector<String> getArgs(String str) {
        return getArgs(str, false);
    }

    /**
     * This method parses the return of an RV request into arguments separated
     * by '!' (exclamation point).
     * 
     * @param str String to parse.
     * @param escapeArgs If true, whether args should be unescaped.
     * @return the Vector of Strings of arguments.
     */
    public static Vector<String> getArgs(String str, boolean escapeArgs) {
        return (convertStringToVector(DELIM_ARG, str, escapeArgs));
    }

    /**
     * This method parses an argument into sub-arguments separated by '|' (pipe
     * character).
     * 
     * @param arg String to parse.
     * @return the Vector of Strings sub-arguments.
     */
    public static Vector<String> getSubArgs(String arg) {
        return (getSubArgs(arg, false));
    }

    /**
     * This method parses an argument into sub-arguments separated by '|' (pipe
     * character).
     * 
     * @param arg String to parse.
     * @param escapeArgs If this value is true, result is escaped.
     * @return the Vector of Strings sub-arguments.
     */
    public static Vector<String> getSubArgs(String arg, boolean escapeArgs) {
        return (convertStringToVector(DELIM_SUBARG, arg, escapeArgs));
    }

    public static Vector<String> convertStringToVector(char delimiter, String strOfValues) {
        return (convertStringToVector(delimiter, strOfValues, false));
    }

    /**
     * This method converts a string with 'delimiter' between each item into a
     * string vector
     * 
     * @param delimiter Delimiter character.
     * @param strOfValues String to parse.
     * @param escapeArgs If this value is true, result is escaped.
     * @return the Vector of Strings sub-arguments.
     */
    public static Vector<String> convertStringToVector(char delimiter, String strOfValues, boolean escapeArgs) {

        Vector<String> strVec = new Vector<String>();

        // Null and whitespace-only input both give an empty vector rather than one empty element.
        if (isEmpty(strOfValues)) {
            return strVec;
        }

        // Each delimiter splits, so n delimiters give n + 1 elements, empty ones included. "a!!b"
        // gives ["a", "", "b"] and "a!" gives ["a", ""]. This differs from stringToList, which
        // drops empty items.
        int index = strOfValues.indexOf(delimiter);
        while (index != -1) {
            String subArg = strOfValues.substring(0, index);
            if (escapeArgs) {
                strVec.add(replaceArgs(subArg));
            } else {
                strVec.add(subArg);
            }
            strOfValues = strOfValues.substring(index + 1);
            index = strOfValues.indexOf(delimiter);
        }

        if (escapeArgs) {
            strVec.add(replaceArgs(strOfValues));
        } else {
            strVec.add(strOfValues);
        }

        return strVec;
    }

    /**
     * This method parses sub-argument into argument name.
     * 
     * @param subArg String to parse.
     * @return the argument name.
     */
    public static String getArgName(String subArg) throws Exception {
        return getArgName(subArg, DELIM_NAMEVALUE);
    }

    /**
     * This method parses sub-argument into argument name.
     * 
     * @param subArg String to parse.
     * @param delimiter Argument and value delimiter.
     * @return the argument name.
     */
    public static String getArgName(String subArg, char delimiter) throws Exception {
        int index = subArg.indexOf(delimiter);
        if (index == -1) {
            throw new Exception("Invalid sub argument.");
        }
        return subArg.substring(0, index);
    }

    /**
     * This method parses sub-argument into argument value.
     * 
     * @param subArg String to parse.
     * @return the argument value.
     */
    public static String getArgValue(String subArg) throws Exception {
        return getArgValue(subArg, DELIM_NAMEVALUE);
    }

    /**
     * This method parses sub-argument into argument value.
     * 
     * @param subArg String to parse.
     * @param delimiter Argument name and value delimiter.
     * @return the argument value.
     */
    public static String getArgValue(String subArg, char delimiter) throws Exception {
        int index = subArg.indexOf(delimiter);
        if (index == -1) {
            throw new Exception("Invalid sub argument.");
        }
        String subArgStr = subArg.substring(index + 1);
        return replaceArgs(subArgStr);
    }

    /**
     * This method parses sub-argument into argment value.
     * 
     * @param subArg String to parse.
     * @return the argument value.
     */
    public static Vector<String> getArgValues(String subArg) throws Exception {
        int index = subArg.indexOf(DELIM_NAMEVALUE);
        if (index == -1) {
            throw new Exception("Invalid sub argument.");
        }

        String subArgStr = subArg.substring(index + 1);

        Vector<String> values = new Vector<String>();

        // StringTokenizer drops empty values, so "n:a^^b" gives [a, b] and "n:" gives an empty
        // vector. Each value is passed through replaceArgs.
        StringTokenizer st = new StringTokenizer(subArgStr, String.valueOf(DELIM_MULTIVALUE));
        while (st.hasMoreTokens()) {
            String replacedStr = replaceArgs(st.nextToken());
            values.addElement(replacedStr);
        }
        return values;
    }

    // decode method to decode the encoded character from UI
    public static String caDecodeUserData(String userinput) throws Exception {
        if (!isEmpty(userinput)) {
            // Each marker is replaced by its delimiter character. Null or blank input is returned
            // unchanged.
            userinput = userinput.replaceAll("_caexclam_", "!").replaceAll("_capipe_", "|").replaceAll("_cacolon_", ":")
                    .replaceAll("_cacarat_", "^").replaceAll("_caequal_", "=").replaceAll("_cacomma_", ",");

        }
        return userinput;

    }

    /**
     * This method parses sub-argument into argument value.
     * 
     * @param subArg String to parse.
     * @return the argument value.
     */
    public static Vector<String> getArgValues(String subArg, boolean escapeArgs) throws Exception {
        int index = subArg.indexOf(DELIM_NAMEVALUE);
        if (index == -1) {
            throw new Exception("Invalid sub argument.");
        }

        String subArgStr = subArg.substring(index + 1);

        Vector<String> values = new Vector<String>();

        StringTokenizer st = new StringTokenizer(subArgStr, String.valueOf(DELIM_MULTIVALUE));

        String valueStr = "";
        while (st.hasMoreTokens()) {
            if (escapeArgs) {
                valueStr = replaceArgs(st.nextToken());
            } else {
                valueStr = st.nextToken();
            }
            values.addElement(valueStr);
        }
        return values;
    }

    /**
     * This method replaces the string with escaped sting
     */
    private static String replaceArgs(String str) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == '$') {
                if ((i + 1) == str.length()) {
                    buf.append(c);
                } else {
                    char c1 = str.charAt(i + 1);
                    // This table differs from unescapeArg's. "$7" becomes '$' and "$6" becomes two
                    // single quotes, ready for a SQL literal ("it$6s" gives "it''s"). "$0", "$5"
                    // and any other pair stay unchanged, and a trailing '$' is kept.
                    if (c1 == '7') {
                        buf.append('$');
                        i++;
                    } else if (c1 == '1') {
                        buf.append('!');
                        i++;
                    } else if (c1 == '2') {
                        buf.append('|');
                        i++;
                    } else if (c1 == '3') {
                        buf.append('^');
                        i++;
                    } else if (c1 == '4') {
                        buf.append(',');
                        i++;
                    } else if (c1 == '6') {
                        buf.append("''");
                        i++;
                    } else {
                        buf.append(c);
                    }
                }
            } else {
                buf.append(c);
            }
        }
        return (buf.toString());
    }

    /**
     * This method replaces invalid file path characters with given replacement
     * character.
     * 
     * @param path path which needs to be replace.
     * @param replacement with this character.
     * @return the path with invalid characters replaced.
     */
    public static String replaceInvalidFilePathChars(String path, char replacement) {
        // Invalid characters defined by microsoft as well as '/'
        final char[] invalidCharacters = { ':', '*', '?', '\"', '<', '>', '|', '\\', '/' };

        // Sorting gives the lowest and highest invalid character for the range check
        Arrays.sort(invalidCharacters);

        int min = invalidCharacters[0];
        int max = invalidCharacters[invalidCharacters.length - 1];

        // create a copy of the path to modify it
        char[] pathChars = path.toCharArray();

        for (int i = 0; i < pathChars.length; i++) {
            // Do a quick range check. This provides a quick path to skip early for most
            // valid characters.
            if (pathChars[i] >= min && pathChars[i] <= max) {
                // character is is in the range of invalid characters, value still may not be a
                // match

                // Do a linear search through the invalid characters.
                for (char aChar : invalidCharacters) {
                    if (pathChars[i] == aChar) {
                        // is a invalid character, replace it
                        pathChars[i] = replacement;
                        break;
                    }
                }
            }
        }

        // return a string version of the char[]
        return new String(pathChars);
    }

    /**
     * The value is bound only to the calling thread, so clearContentInfo must run before a pooled
     * thread handles another request.
     */
    public static void setContentInfo(ContentInfo infoObj) {
        m_cInfoObj.set(infoObj);
    }

    // clears the contentInfo of the current thread
    public static void clearContentInfo() {
        m_cInfoObj.remove();
        m_cInfoObj.set(null);
    }

    public static ContentInfo getRequestContentInfo() {
        return m_cInfoObj.get();
    }

    public static String getRequestUserID() {
        String userID = "";

        ContentInfo info = m_cInfoObj.get();
        // Without a ContentInfo on this thread the result is "". A non-String parameter would
        // throw ClassCastException.
        if (info != null)
            userID = (String) info.getParameter(5);

        return userID;
    }

    public static LoggedInUser getRequestUser() {
        LoggedInUser userObj = null;

        ContentInfo info = m_cInfoObj.get();
        if (info != null)
            userObj = (LoggedInUser) info.getParameter(2);

        return userObj;
    }

    public static String getRequestDomainID() {
        String domainID = "";

        ContentInfo info = m_cInfoObj.get();
        if (info != null)
            domainID = (String) info.getParameter(6);

        return domainID;
    }

    public static void initContextWithCertUser() throws contentInitializeException {
        LoggedInUser loggedInUser = LoggedInUser.getLoggedInCertUser();
        ContentInfo context = new ContentInfo();
        context.initialize(loggedInUser);
        setContentInfo(context);
    }

    ////////////////////////////////////////////////////////////////////
    // SQL Statement Utilities

    static public String collToSQL(Collection coll) {
        if (coll == null)
            return "";
        StringBuffer sql = new StringBuffer();

        Iterator i = coll.iterator();
        while (i.hasNext()) {
            Object item = i.next();
            if (sql.length() != 0) {
                sql.append(",");
            }
            // Strings are wrapped in single quotes and other objects use their toString, so [1,
            // "a"] gives 1,'a'. Null or empty input gives "".
            if (item instanceof String)
                sql.append("'").append(item).append("'");
            else
                sql.append(item);
        }
        return sql.toString();
    }

    static public ArrayList<String> stringToList(String str, char delim) {
        return stringToList(str, delim, false);
    }

    static public ArrayList<String> stringToList(String str, char delim, boolean unescape) {
        ArrayList<String> list = new ArrayList<String>();
        // Empty items are dropped: "a,,b" gives [a, b]. str must not be null.
        StringTokenizer tokens = new StringTokenizer(str, String.valueOf(delim));
        while (tokens.hasMoreTokens()) {
            if (unescape) {
                list.add(unescapeArg(tokens.nextToken()));
            } else {
                list.add(tokens.nextToken());
            }
        }
        return list;
    }

    /**
     * check whether USM is being run unix env
     */
    public static boolean isUNIX() {
        getSystemInstall();
        return m_isUNIX;
    }

    /**
     * replace instances of a substring with another string
     */
    public static String replaceStr(String str, String rep, String tok) {
        if (str == null)
            return str;
        StringBuffer retStr = new StringBuffer();
        int k = 0;
        int rlen = rep.length();

        // rep must not be empty, since k would never advance. Matches are replaced left to right
        // without overlap: replaceStr("a.b.c", ".", "/") gives "a/b/c".
        for (int j = 0; (j = str.indexOf(rep, k)) >= 0; k = j + rlen) {
            retStr.append(str.substring(k, j)).append(tok);
        }

        // k stays 0 only when nothing matched, so the original instance is returned unchanged.
        if (k == 0)
            return str;

        if (k < str.length()) {
            retStr.append(str.substring(k));
        }
        return retStr.toString();
    }

    public static String getOSType() {
        getSystemInstall();
        return m_OSType;
    }

    private static String truncate(String str, int len) {
        if ((str != null) && (str.length() > len)) {
            // An over-long string keeps len - 1 characters: with len 1024, a 2000-character
            // message keeps 1023. A string of exactly len characters is left as it is.
            str = str.substring(0, len - 1);
        }
        return str;
    }

    private static final String LOG_NEWS_MSG_SQL = "insert into usm_news( news_id, message, message_type,"
            + "importance,source_name,tenant_id,role_id,user_name,expire_time,delete_on_expire,description,"
            + "time_stamp ) values (?,?,?,?,?,?,?,?,?,?,?,?)";

    public static String logNewsMessage(String message, String type, String importance, String source, String domain,
            List<String> groups, List<String> users, int daysToExpire, boolean deleteOnExpire, String otherInfo)
            throws Exception {
        String messageID = null;
        CommonDB db = null;

        try {
            messageID = new wv.UUID().toString();
            String groupnames = join(groups, "^");
            String usernames = join(users, "^");
            List subs;
            try {
                db = CommonDB.getDB();

                // make sure field sizes are not exceeded
                Vector fields = db.getFieldList("usm_news");
                for (int j = 0; j < fields.size(); j++) {
                    DBObject field = (DBObject) fields.elementAt(j);
                    String fname = field.getString("name");
                    if (fname.equalsIgnoreCase("message")) {
                        // The message is escaped before truncation, and the limit comes from the
                        // column size reported by the schema, not a fixed number.
                        message = truncate(escapeArg(message), field.getInteger("size"));
                    }
                }
                String doe = Boolean.valueOf(deleteOnExpire).toString();
                java.util.TimeZone tz = TimeZone.getTimeZone("GMT");
                String date = new CADate(tz).toString("MM/dd/yyyy HH:mm:ss");

                subs = Arrays.asList(messageID, message, type, importance, source, domain, groupnames, usernames,
                        daysToExpire, doe, otherInfo, date);
                db.executeUpdate(LOG_NEWS_MSG_SQL, subs);
                db.commit();

                return messageID;
            } catch (Exception ex) {

                log.error("UTIL0101", ex);
                if (db != null) {
                    db.rollback();
                }
                throw ex;
            }
        } catch (Exception e) {
            log.error("UTIL0101", e);
            throw e;
        }
    }

    private static final String LOG_SYS_ALERT_MSG_SQL = "insert into usm_system_alert( system_alert_id, message, message_type,"
            + " source_name, host_name, tenant_id, user_name, severity, other_info1, other_info2, other_info3, "
            + "status, time_stamp ) values (?,?,?,?,?,?,?,?,?,?,?,?,?)";
    public static final int SYSTEM_ALERT_STATUS_DELETE = 0;
    public static final int SYSTEM_ALERT_STATUS_ACTIVE = 1;
    public static final int SYSTEM_ALERT_STATUS_INACTIVE = 2;

    public static String logSystemAlertMessage(String message, String type, String source, String computer,
            String domain, String user, String severity, String otherInfo1, String otherInfo2, String otherInfo3) {
        String messageID = "";
        CommonDB db = null;

        try {
            db = CommonDB.getDB();
            java.util.List subs;

            // synchronized on Util.class so that concurrent callers get distinct IDs
            synchronized (Util.class) {
                // getNextObjectID is called under a lock on Util.class.
                messageID = Integer.toString(db.getNextObjectID("usm_system_alert"));
            }

            Vector fields = db.getFieldList("usm_system_alert");
            for (int j = 0; j < fields.size(); j++) {
                DBObject field = (DBObject) fields.elementAt(j);
                String fname = field.getString("name");
                if (fname.equalsIgnoreCase("message")) {
                    // Fixed limit of 1024, applied only to columns that exist in usm_system_alert.
                    message = truncate(message, 1024);
                } else if (fname.equalsIgnoreCase("other_info1")) {
                    otherInfo1 = truncate(otherInfo1, 1024);
                } else if (fname.equalsIgnoreCase("other_info2")) {
                    otherInfo2 = truncate(otherInfo2, 1024);
                } else if (fname.equalsIgnoreCase("other_info3")) {
                    otherInfo3 = truncate(otherInfo3, 1024);
                }
            }

            java.util.TimeZone tz = TimeZone.getTimeZone("GMT");
            String date = new CADate(tz).toString("MM/dd/yyyy HH:mm:ss");
            subs = Arrays.asList(messageID, message, type, source, computer, domain, user, severity, otherInfo1,
                    otherInfo2, otherInfo3, SYSTEM_ALERT_STATUS_ACTIVE, date);

            db.executeUpdate(LOG_SYS_ALERT_MSG_SQL, subs);
            /****---- Posting Added event on the event queue, fire Event only while inserting. ----***/
            CommonDB commonDB = CommonDB.getDB();
            // The inserted row is read back and committed before the event fires, so the event
            // carries the stored row. If nothing is found, fireEvent gets null.
            String selectQuery = "select * from usm_system_alert where system_alert_id=?";
            java.util.List subsArgs = Arrays.asList(messageID);
            Iterator<?> itr = commonDB.executeQuery(selectQuery, subsArgs);
            commonDB.commit();
            DBObject dbObject = null;
            if (itr.hasNext()) {
                dbObject = (DBObject) itr.next();
            }
            String eventType = "ADDED";

            commonDB.fireEvent(dbObject, eventType);
            log.trace("Finished logSystemAlertMessage postevent...");
            db.commit();
        } catch (Exception ex) {

            log.error("UTIL0101", ex);
            if (db != null) {
                db.rollback();
            }
            // Errors are logged and rolled back but not thrown. The result is "" if the ID was
            // never allocated, otherwise the allocated ID even though the insert failed.
            return messageID;
        } finally {
            CommonDB.freeDB();
        }
        return messageID;
    }

    /**
     * Check null and empty string.
     */
    public static boolean isEmpty(String str) {
        // Whitespace-only strings count as empty.
        return ((str == null) || (str.trim().length() == 0));
    }

    /**
     * Converts string data to java properties. String data contains of
     * name,multivalue pairs separated with DELIM_ARG
     */
    public static Properties convertStringDataToProperties(String p_Data) {
        try {
            boolean escapeArgs = true;
            // A leading DO_NOT_ESCAPE_ARGS marker is stripped and turns off '$' decoding of
            // values. Example: "a:1^2|b:x!c:y" gives a=[1,2], b=[x] and c=[y].
            if (p_Data.startsWith(DO_NOT_ESCAPE_ARGS)) {
                escapeArgs = false;
                p_Data = p_Data.substring(DO_NOT_ESCAPE_ARGS.length());
            }
            Properties props = new Properties();
            Vector args = getArgs(p_Data);

            for (int i = 0; i < args.size(); i++) {
                Vector subArgs = Util.getSubArgs((String) args.elementAt(i));

                for (int j = 0; j < subArgs.size(); j++) {
                    String subArg = (String) subArgs.elementAt(j);
                    if (!isEmpty(subArg)) {
                        String name = getArgName(subArg);
                        Vector values = new Vector();
                        if (escapeArgs) {
                            values = getArgValues(subArg);
                        } else {
                            values = getArgValues(subArg, escapeArgs);
                        }
                        // Each value is stored as a Vector rather than a String, so
                        // Properties.getProperty returns null for these keys. Read them with
                        // getValueByName. A repeated name keeps its last value.
                        props.put(name, values);
                    }
                }
            }
            return props;
        } catch (Exception e) {
            log.error("Exception in Util.convertStringDataToProperties: " + e.getMessage(), e);
            // Any parse failure, such as a sub-arg without ':' or null input, returns null rather
            // than partial properties.
            return null;
        }
    }

    /**
     * Converts string data to java properties. String data contains of
     * name:multivalue pairs separated with DELIM_ARG. Ignoring '|' as the
     * delimiter between name and multivalue pairs
     * 
     * E.g. p_Data='name:sample!URL:http://host.example/a|b!email:sample'.
     * The URL field has | as part of its data instead of delimiter. This method
     * returns name, URL and email as key,value pairs
     */
    public static Properties convertStringDataToPropertiesIgnorePipeDelimiter(String p_Data) {
        try {
            boolean escapeArgs = true;
            if (p_Data.startsWith(DO_NOT_ESCAPE_ARGS)) {
                escapeArgs = false;
                p_Data = p_Data.substring(DO_NOT_ESCAPE_ARGS.length());
            }
            Properties props = new Properties();
            Vector args = getArgs(p_Data);

            for (int i = 0; i < args.size(); i++) {
                Vector<String> subArgs = new Vector<>();

                // The whole arg is taken as one name:value pair, so '|' stays inside the value;
                // the value is still split on '^'.
                if (!isEmpty((String) args.elementAt(i))) {
                    if (escapeArgs) {
                        subArgs.add((String) args.elementAt(i));
                    } else {
                        subArgs.add((String) args.elementAt(i));
                    }

                    for (int j = 0; j < subArgs.size(); j++) {
                        String subArg = subArgs.elementAt(j);
                        if (!isEmpty(subArg)) {
                            String name = getArgName(subArg);
                            // Remove newline and carriage return characters from name
                            name = name.trim().replaceAll("\n", "").replaceAll("\r", "");
                            Vector values = new Vector();
                            if (escapeArgs) {
                                values = getArgValues(subArg);
                            } else {
                                values = getArgValues(subArg, escapeArgs);
                            }
                            props.put(name, values);
                        }
                    }
                }
            }
            return props;
        } catch (Exception e) {
            log.error("Exception in Util.convertStringDataToProperties: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * This static method return the boolean output of check,
     * whether parameter being passed into the method is number or not
     * 
     * @param number
     * @return
     */
    public static boolean isNumber(String number) {
        if (number != null) {
            // The group may repeat, so besides "-3" and "+2.5" this also accepts strings like
            // "1-2" or "1.5+3". An empty string does not match.
            return number.matches("((-|\\+)?[0-9]+(\\.[0-9]+)?)+");
        } else {
            return false;
        }
    }

    /**
     * Gets value by given name. If found value contains multiparameters then the
     * method returns these parameters as ^ separated string
     */
    public static String getValueByName(Properties p_Properties, String p_Name) {
        try {
            String value = "";
            Object valueObj = p_Properties.get(p_Name);
            if (valueObj != null) {
                Vector valueVec = (Vector) valueObj;
                if (!valueVec.isEmpty()) {
                    if (valueVec.size() > 1) {
                        Iterator valueItr = valueVec.iterator();
                        while (valueItr.hasNext()) {
                            log.trace(" multi element value");
                            // Values are joined with '^' and the last '^' is cut off, so [a, b]
                            // gives "a^b". A missing key gives "", and a value that is not a
                            // Vector ends in the catch and returns null.
                            value += ((String) valueItr.next() + Util.DELIM_MULTIVALUE);
                            log.trace(" multi element value 1:" + value);
                        }
                        value = value.substring(0, value.length() - 1);
                        log.trace(" multi element value 2:" + value);
                    } else {
                        value = valueVec.firstElement().toString();
                        log.trace(" single element value:" + value);
                    }
                }
            }
            return value;
        } catch (Exception e) {
            log.error("Exception in Util.getValueByName" + e.getMessage(), e);
            return null;
        }
    }

    /**
     * This method returns true if the string contains only the charcters defined
     * in Iso-8859-x Old code for ISO-8859-'x' regardless 'x'
     */
    public static boolean isIso8859xString(String str) {
        char[] chars = str.toCharArray();
        for (int i = 0; i < str.length(); ++i) {
            // Every character must be at most 0xFF. An empty string returns true.
            if (chars[i] > 255) {
                return false;
            }
        }
        return true;
    }

    /**
     * This method returns true if the string contains only the printable
     * charcters defined
     * 
     * in Iso-8859-x Old code for ISO-8859-'x' regardless 'x'
     */
    public static boolean isPrintableIso8859xString(String str) {
        char[] chars = str.toCharArray();
        for (int i = 0; i < str.length(); ++i) {
            char code = chars[i];
            // Accepts only 0x20 to 0x7E and 0xA0 to 0xFF. Control characters, DEL (0x7F) and the
            // 0x80 to 0x9F range are rejected. An empty string returns true.
            if ((code < 0x20) || ((code > 0x7e) && (code < 0xa0)) || (code > 0xff)) {
                return false;
            }
        }
        return true;
    }

    /*
     * tradition method to return Byte array from uuid, following uuiD format used
     * to index of objects in USM
     */
    public static byte[] getUuiDBytes(String uuid) {

        if (uuid == null)
            return null;

        // Exactly 32 hex characters with no dashes are required. Null returns null.
        if (!(uuid.length() == 32))
            throw new java.lang.IllegalArgumentException("uuid length is not 32: " + uuid);

        byte[] ret = new byte[16];
        String s1 = null, s2 = null;
        int i = 0, j = 0, i1 = 0, i2 = 0;
        byte b = 0;

        while (i < uuid.length()) {
            s1 = uuid.substring(i, i + 1);
            s2 = uuid.substring(i + 1, i + 2);

            i1 = Integer.parseInt(s1.trim(), 16);
            i2 = Integer.parseInt(s2.trim(), 16);

            // Two hex digits make one byte, high nibble first: "FF" gives 15 << 4 | 15 = 255,
            // which byteValue stores as -1. A non-hex character throws NumberFormatException, and
            // so does a space, because trim leaves an empty string.
            b = Integer.valueOf(((i1 << 4) | i2)).byteValue();
            ret[j] = b;
            i += 2;
            j++;
        }
        return ret;
    }

    /*
     * utility method to return UUID string from byte array, followed uuiD format
     * used to index objects in USM
     */
    public static String getUuiDString(byte[] uuid) {
        if (uuid == null)
            return "";
        // Only a 16-byte array is accepted. Null returns "", the opposite of getUuiDBytes, which
        // returns null.
        if (!(uuid.length == 16))
            throw new java.lang.IllegalArgumentException("uuid length is not 16: " + uuid);
        return convertBytesToString(uuid);
    }

    /**
     * get the individual byte and Returns the string value
     */
    public static String convertBytesToString(byte[] b) {
        StringBuffer sb = new StringBuffer(b.length * 2);
        for (byte element : b) {
            // Integer.toHexString sign-extends negative bytes, so byte -1 gives "ffffffff";
            // prefixing "0" and keeping the last two characters yields "FF", and byte 10 yields
            // "0A". Every byte therefore becomes exactly two uppercase hex digits.
            String s = "0" + Integer.toHexString(element).toUpperCase();
            s = s.substring(s.length() - 2, s.length());
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * this function generates the uuiD and returns the corresponding Byte Array
     */
    public static byte[] getUUID() throws Exception {
        UuidGenerator gen = new UuidGenerator();
        String uuid = gen.randomHexUUID();
        return getUuiDBytes(uuid);
    }

    /**
     * Validate the valuie and returns true if the value matches the parameter
     * format provided
     * 
     * @param strDate
     * @param strFormat
     * @return
     * @throws Exception
     */
    public static boolean validDate(String strDate, String strFormat) throws Exception {
        ParsePosition posObj = new ParsePosition(0);
        SimpleDateFormat formatter = new SimpleDateFormat(strFormat);
        formatter.setLenient(false);
        // Non-lenient parsing rejects out-of-range fields, but trailing text is not checked: a
        // valid date followed by extra characters still returns true. An invalid pattern throws
        // IllegalArgumentException.
        if (formatter.parse(strDate, posObj) == null) {
            return (false);
        } else {
            return (true);
        }
    }

    public static int parseInt(String value, int defaultValue) {

        try {
            // A null or non-numeric value, or one outside the int range, returns defaultValue.
            return Integer.parseInt(value);
        } catch (NumberFormatException nfe) {
            return defaultValue;
        }
    }

    /**
     * This method returns the entries of smallVector that are not contained in
     * bigVector
     * 
     * @param bigVector
     * @param smallVector
     * @return
     */
    public static Vector deltaVec(Vector bigVector, Vector smallVector) {
        if (bigVector == null) {
            bigVector = new Vector();
        }

        if (smallVector == null) {
            smallVector = new Vector();
        }

        Vector diff = new Vector();
        for (int i = 0; i < smallVector.size(); ++i) {
            Object obj = smallVector.elementAt(i);
            // Membership uses equals, and duplicates in smallVector are kept. A null argument
            // counts as empty.
            if (!bigVector.contains(obj)) {
                diff.addElement(obj);
            }
        }
        return diff;
    }

    public static String escapeSingleQuoteforInsert(String str) {
        if ((str != null) && (!str.equals(""))) {
            // Doubles each single quote for a SQL literal: "it's" becomes "it''s".
            return str.replaceAll("'", "''");
        }
        return str;
    }

    /**
     * This method will delete the system alert record with the given ID
     * 
     * @param msgID
     */
    public static void deleteSystemAlert(String msgID) {
        CommonDB db = null;
        try {
            db = CommonDB.getDB();
            String query = "delete from usm_system_alert where system_alert_id = ?";
            int status = db.executeUpdate(query, Arrays.asList(new Object[] { msgID }));
            // A commit happens only when executeUpdate does not report -1. Failures are rolled
            // back and logged, not thrown, and the connection is always freed.
            if (status != -1) {
                db.commit();
            }
        } catch (Exception ex) {
            if (db != null) {
                db.rollback();
            }
            log.error("UTIL0101", ex);
        } finally {
            CommonDB.freeDB();
        }
    }

    /**
     * Get the document root to store files
     * 
     * @return root of "filestore" from the configuration
     */
    public static String getFileStoreRootPath() {

        String defaultDocumentRoot = System.getProperty("usm.home") + File.separator + "filestore";
        String documentRoot = null;
        if (!Util.isSetupModeActive()) {
            try {
                Configuration config = new Configuration();
                ConfigurationObject documentRootObj = config.getConfigurationObject("USV", "INSTALLED_DEFAULT",
                        "filestoreconfiguration", "documentroot");
                if (documentRootObj != null) {
                    documentRoot = documentRootObj.getString("value", null);
                }
            } catch (Exception e) {
                log.error(e);
            }
        }
        // Setup mode, configuration errors and a blank setting all fall back to
        // usm.home/filestore. The result always ends with a separator.
        if (isEmpty(documentRoot)) {
            documentRoot = defaultDocumentRoot;
        }
        // Adding file separator at the end of the file path
        documentRoot = documentRoot + File.separator;
        return documentRoot;
    }

    public static String getServerURL() {
        String serverUrl = "";

        try {
            serverUrl = getServerURLInformation().toString();

        } catch (Exception ignore) {
        }

        return serverUrl;
    }

    public static java.net.URL getServerURLInformation() throws NumberFormatException, MalformedURLException {

        return getServerURLInformation(true);
    }

    public static java.net.URL getServerURLInformation(boolean includeServlet) throws NumberFormatException,
            MalformedURLException {
        Configuration config = new com.ca.usm.common.Configuration();
        String usmHost = config
                .getConfigurationObject("USV", "INSTALLED_DEFAULT", "proxyconfiguration", "hostname").getValue();
        String usmPort = config
                .getConfigurationObject("USV", "INSTALLED_DEFAULT", "proxyconfiguration", "portno").getValue();
        ConfigurationObject proxyProto = config.getConfigurationObject("USV", "INSTALLED_DEFAULT",
                "proxyconfiguration", "enablehttps");
        String usmProto = proxyProto.getValue();

        if (usmHost == null || usmHost.trim().equals("")) {
            usmHost = SystemInstall.getSystemInstall().getHostName();
            usmPort = String.valueOf(SystemInstall.getSystemInstall().getPortNo());
            usmProto = "http";
        } else {
            // With a proxy host set, enablehttps "0" means http and any other value means https.
            // Without one, the local install host and port are used with plain http.
            if (proxyProto.getValue().equals("0")) {
                usmProto = "http";
            } else {
                usmProto = "https";
            }

        }
        String servletName = "";

        servletName = "/";
        if (includeServlet) {
            servletName += (SystemInstall.getSystemInstall()).getServletName();
        }
        if (isEmpty(usmPort)) {
            usmPort = "-1";
        }

        return new URL(usmProto, usmHost, Integer.valueOf(usmPort).intValue(), servletName);

    }

    public static String getContextPathFromServerInfo() {
        Configuration config = new com.ca.usm.common.Configuration();
        String usmContextPath = config.getConfigurationObject("USV", "INSTALLED_DEFAULT", "proxyconfiguration",
                "contextpath").getValue();

        // A blank proxy context path falls back to the contextPath system property, default
        // "/usm".
        if (usmContextPath == null || usmContextPath.trim().equals("")) {
            usmContextPath = getContextPath();
        }

        return usmContextPath;
    }

    public static void enableCommonMultiTenancyTrigger(boolean enable) throws Exception {
        String flag = "DISABLE";
        if (enable) {
            flag = "ENABLE";
        }
        CommonDB db = null;
        db = CommonDB.getDB();

        // Type 1 uses JDBC call escape syntax, other types use "exec". When enabling, the sync
        // procedure is committed before the toggle, so its effect stays even if the toggle fails.
        if (db.getType() == IDataSource.DB_Oracle) {
            if (enable) {
                db.executeUpdate("{call USM_SP_SYNC_TENANT_GRANT_ROLE }");
                db.commit();
            }
            db.executeUpdate("{call USM_SP_TENANT_TRIGGER_TOGGLE (?)}", Arrays.asList(flag));
        } else {
            db.executeUpdate("exec USM_SP_TENANT_TRIGGER_TOGGLE ?", Arrays.asList(flag));
        }
        db.commit();
    }

    static public String removeString(String sourceStr, String strToRemoved, char delim) {
        if (sourceStr == null || sourceStr.trim().length() == 0) {
            return sourceStr;
        }
        ArrayList<String> sourceList = Util.stringToList(sourceStr, delim);
        if (sourceList.contains(strToRemoved)) {
            // Removes only the first occurrence. The rebuilt string also loses empty items,
            // because stringToList skips them: removeString("a,,b,c", "b", ',') gives "a,c".
            sourceList.remove(strToRemoved);
        }
        return Util.join(sourceList, String.valueOf(delim));
    }

    /**
     * Formats string using Formatter class using the specified format string and
     * arguments.
     * 
     * @param format - A format string as described Format String Syntax.
     *               For example, "%1$s=%2$s!% 1$s=%3$s".
     * @param args   - Arguments list referenced by the format specifiers in the
     *               format string. If there are more arguments than format
     *               specifiers, the extra arguments are ignored. Number of
     *               arguments is variable and may be zero. The maximum number of
     *               arguments is limited by the maximum dimension of a Java array
     *               as defined by the Java Virtual Machine Specification. The
     *               behaviour on a null argument depends on the conversion.
     */
    public static String formatString(String format, Object... args) {
        // A null or empty format returns "" without formatting. Formatting uses the default
        // locale.
        if (format == null || format.length() == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        Formatter f = new Formatter(sb);
        f.format(format, args);
        return sb.toString();
    }

    /**
     * Converts java properties to java map.
     * 
     * @param properties - Java properties that needs to be converted.
     * @return - Java map containing the key-value pairs of java properties.
     */
    public static Map<String, String> convertPropToMap(Properties properties) {
        Map<String, String> map = new HashMap<String, String>();
        Set<Object> keySet = properties.keySet();
        for (Object key : keySet) {
            String keyStr = String.valueOf(key);
            // getProperty returns null for non-String values, such as the Vectors built by
            // convertStringDataToProperties, so those keys map to null. Only the table's own keys
            // are copied, not defaults.
            map.put(keyStr, properties.getProperty(keyStr));
        }
        return map;
    }

    /**
     * Joins given collection/list of objs separated by the specified delimiter.
     * 
     * @param <T>       - Type of the objs in the list/collection.
     * @param objs      - Collection/list of objs, for which the elements needs to be
     *                  joined.
     * @param delimiter - Delimiter that separates the elements of the list objs.
     * @return - String of elements that were joined.
     */
    public static <T> String join(final Iterable<T> objs, final String delimiter) {
        if (objs == null) {
            return "";
        }
        Iterator<T> iter = objs.iterator();
        // handle null, zero and one elements before building a buffer
        if (!iter.hasNext()) {
            return "";
        }
        // A null delimiter is treated as "", and null elements are written as "null". join([a, b],
        // "^") gives "a^b".
        String delim = (delimiter == null) ? "" : delimiter;
        StringBuilder buffer = new StringBuilder(String.valueOf(iter.next()));
        while (iter.hasNext()) {
            buffer.append(delim).append(String.valueOf(iter.next()));
        }
        return buffer.toString();
    }

    /**
     * Checks whether the given input/string matches the given pattern.
     * 
     * @param inputString - Input.
     * @param pattern     - Pattern.
     * @return - Return true if inputString matches the pattern, else false.
     */
    public static boolean isPatternMatch(String inputString, String pattern) {
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(inputString);
        // find() succeeds on any substring match, so "abc" matches pattern "b". Use anchors for a
        // whole-string test.
        return m.find();
    }

    /**
     * Checks for given input pattern in given inputString and returns the set of
     * matching input patterns.
     * 
     * @param inputString - String in which the inputPattern needs to be searched
     * @param pattern     - Input pattern that needs to be searched in inputString
     * @return - Set of unique values that match the input pattern is returned,
     *           if no matches then empty set is returned.
     */
    public static Set<String> tokenizeAsSet(String inputString, String pattern) {
        Set<String> matches = new HashSet<String>();
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(inputString);
        while (m.find()) {
            // The pattern must have capture group 1, and group 1 must take part in every match.
            // Results are trimmed before adding, so "{a}{ a }{b}" with "\\{([^}]*)\\}" gives {a,
            // b}.
            matches.add(m.group(1).trim());
        }
        return matches;
    }

    /**
     * Creates a query string that is part of "IN" clause for given sub.
     * 
     * @param subs - Reference objects.
     * @return - Query string for "IN" clause.
     */
    public static String buildInQuery(Object[] subs) {
        StringBuilder qry = new StringBuilder();
        if (subs != null && subs.length > 0) {
            // Three subs give "(?,?,?)". Null or empty input gives "", so the caller must not
            // write an IN clause then.
            qry.append("(?");
            for (int i = 1; i < subs.length; i++) {
                qry.append(",?");
            }
            qry.append(")");
        }
        return qry.toString();
    }

    // For processQuery
    public static final Pattern SQL_LOGICAL_OPERATOR_PATTERN = Pattern.compile("(AND)|(OR)|(NOT)");
    /**
     * A field is one to three dot-separated names, such as schema.table.col. Each name starts with
     * a word character and may then contain word characters, '@', '#' or '$'.
     */
    public static final Pattern SQL_FIELD_PATTERN = Pattern.compile("\\w[\\w@#$]*(\\.\\w[\\w@#$]*){0,2}");
    /**
     * This is used with matches(), so the whole operator must equal one alternative. LIKE is
     * accepted in any case, while "is null" must be lowercase with a single space.
     */
    public static final Pattern SQL_OPERATOR_PATTERN = Pattern
            .compile("=|<|(<=)|>|(>=)|([Ll][Ii][Kk][Ee])|(is null)");

    /**
     * Processes the queryStr into the condition of a where clause.
     * Each token in queryStr (a bracket, a logical operator or a condition) is
     * separated by '!', and the field, operator and optional value of a
     * condition are separated by '|'.
     * 
     * @param queryStr - Query string of the above mentioned format.
     * @param subs     - List of reference objects for the conditions that are built
     *                 and appended to queryString.
     * @return - qryString that forms the condition of where clause.
     */
    public static String processQuery(String queryStr, List<Object> subs, String queryString) throws Exception {
        // Example: "(!name|=|x!OR!age|is null!)" appends "( name = ? OR age is null ) " and adds
        // "x" to subs. Field names and operators reach the SQL text only after matching the
        // patterns below; values are always bound as parameters.
        for (String condition : Util.getArgs(queryStr)) {
            Vector<String> conditionElements = getSubArgs(condition.trim());
            // The bracket test uses the untrimmed condition, while the elements are split from the
            // trimmed one. A condition that is empty after the split, as from "a!!b", yields no
            // elements and is skipped.
            if (!"(".equals(condition) && !")".equals(condition)) {
                if (conditionElements.size() == 1) {
                    // For logical operator AND/OR/NOT
                    String operator = conditionElements.get(0);
                    Matcher oMatcher = SQL_LOGICAL_OPERATOR_PATTERN.matcher(operator);
                    if (!oMatcher.matches()) {
                        log.error("Illegal logical operator: " + operator);
                        throw new Exception("Illegal logical operator: " + operator);
                    }
                    queryString += operator + " ";
                } else if (conditionElements.size() >= 2) {
                    String field = conditionElements.get(0);
                    String operator = conditionElements.get(1);
                    Matcher fMatcher = SQL_FIELD_PATTERN.matcher(field);
                    if (!fMatcher.matches()) {
                        log.error("Illegal field: " + field);
                        throw new Exception("Illegal field: " + field);
                    }
                    Matcher oMatcher = SQL_OPERATOR_PATTERN.matcher(operator);
                    if (!oMatcher.matches()) {
                        log.error("Illegal operator: " + operator);
                        throw new Exception("Illegal operator: " + operator);
                    }
                    queryString += field + " " + operator + " ";
                    // Only a three-element condition binds a value, so each "?" in queryString
                    // lines up with one entry appended to subs, in order.
                    if (conditionElements.size() == 3) {
                        // Only conditions with a value get a bind parameter; 'is null' has none
                        String value = conditionElements.get(2);
                        queryString += "? ";
                        subs.add(value);
                    }
                }
            } else {
                // Bracket ( or )
                queryString += condition + " ";
            }
        }
        return queryString;
    }

    /**
     * Validate input data for boolean. If input data is null or empty string then
     * should be considered as valid input data for boolean. Return true in this
     * case. If parameter is specified, then data must be boolean false or true.
     * Return false in other cases.
     * 
     * @param list input string values that needs to be validated for boolean.
     * @return true if it is a valid input for boolean else false.
     */
    public static boolean validateBooleanInput(String... list) {
        // Null and empty values count as valid, and "true" and "false" are matched ignoring case.
        for (String value : list) {
            if (value != null && value.length() > 0 && !value.equalsIgnoreCase("true")
                    && !value.equalsIgnoreCase("false")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Validate date.
     * 
     * @param pattern  pattern of date.
     * @param strDate  input data string values that needs to be validated for date
     *                 format.
     * @return true if it is a valid Date else false.
     */
    public static boolean validateDateInput(String pattern, String... strDate) {
        SimpleDateFormat formatter = new SimpleDateFormat();
        formatter.applyPattern(pattern);
        for (String value : strDate) {
            try {
                ParsePosition pos = new ParsePosition(0);
                formatter.parse(value, pos);
                // The whole string must be consumed. An empty string parses nothing, and its
                // length 0 equals index 0, so it counts as valid. The formatter stays lenient, so
                // an out-of-range month rolls over instead of failing.
                if (value.length() == pos.getIndex()) {
                    continue;
                }
                return false;
            } catch (Exception e) {
                log.error("Wrong date format");
                return false;
            }
        }
        return true;
    }

    public boolean isMTConfigOptionOn() {
        return Configuration.isConfigurationEnabled("catalogsystem", "commontenantadministration");
    }

    /**
     * This method validates the URL provided.
     * 
     * @param urlStr
     * @return true if string is valid URL format, false otherwise.
     */
    public boolean isValidURL(String urlStr) {
        boolean isURL = true;
        try {
            @SuppressWarnings("unused")
            URL url = new URL(urlStr);
        } catch (MalformedURLException e) {
            isURL = false;
        }
        return isURL;
    }

    public static boolean isValidHostName(String hostname) {
        if (isEmpty(hostname)) {
            return false;
        }

        // Regex accepts any combination of alphanumerics, underscores,
        // slashes, hyphens and dots.
        return hostname.matches("^[a-zA-Z0-9_/\\-\\.]+");
    }

    /**
     * Get the contextPath for the USM application.
     */
    public static String getContextPath() {
        return System.getProperty("contextPath", "/usm");
    }

    public static boolean checkIfArgExists(String[] args, String arg) {
        for (int i = 0; i < args.length; i++) {
            if (arg.equals(args[i])) {
                return true;
            }
        }
        return false;
    }

    public static boolean checkIfArgExists(Vector<String> args, String input) {
        for (String arg : args) {
            if (input.equals(arg)) {
                return true;
            }
        }
        return false;
    }

    public static int getBucketStart(int bucketSize, int rowNumber) {
        int bucketStart = 0;
        // rowNumber is 1-based. With bucketSize 10, rows 1 to 10 give 0, row 11 gives 10 and row
        // 25 gives 20. Row 0 also gives 0, because integer division truncates toward zero. A
        // bucketSize of 0 throws ArithmeticException.
        bucketStart = ((rowNumber - 1) / bucketSize) * bucketSize;
        return bucketStart;
    }

    public static boolean isSetupModeActive() {
        // Only the value "true", ignoring case, turns setup mode on. A missing property means off.
        return Boolean.parseBoolean(System.getProperty("setup.utility.active"));
    }

    public static String trimTokensInString(String str, String tok) {
        if (isEmpty(str)) {
            return str;
        }
        StringBuilder buffer = new StringBuilder();
        // tok is a regular expression for split but is appended literally, so only a tok without
        // regex metacharacters rebuilds the same separators. Trailing empty items are dropped: "a
        // , b ," with "," gives "a,b".
        String[] strArr = str.split(tok);
        for (int i = 0; i < strArr.length; i++) {
            buffer.append(strArr[i].trim());
            if (i < strArr.length - 1) {
                buffer.append(tok);
            }
        }
        return buffer.toString();
    }

    public static void getDBStatus() throws Exception {
        int status = -1;
        try {
            DBSource db = CommonDB.getDB();
            java.util.Iterator itr = db.executeQuery("select 1 as status from mdb");
            if (itr.hasNext()) {
                DBObject dobj = (DBObject) itr.next();
                status = dobj.getInteger("status", -1);
            }
        } catch (Exception e) {
            log.error("Error while connecting to database.", e);
            // Connection or query failures are logged and rethrown. A working database returns
            // normally.
            throw e;
        }
    }

    public static Boolean validateSession(String sessionID) throws Exception {
        int count = -1;
        try {
            CommonDB commonDB = CommonDB.getDB();
            String selectQuery = "SELECT COUNT(*) AS session_count FROM usm_webservice_sessions WHERE session_id = ?";
            log.debug("Query :" + selectQuery);
            java.util.List subsArgs = Arrays.asList(sessionID);
            Iterator<?> itr = commonDB.executeQuery(selectQuery, subsArgs);
            commonDB.commit();

            if (itr.hasNext()) {
                DBObject dobj = (DBObject) itr.next();
                count = dobj.getInteger("session_count", -1);
            }
            // Only exactly one matching session counts as valid. No row, or a missing column (read
            // as -1), gives false.
            if (count == 1) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            log.error("Error validating session created by ITPAM.", e);
            throw e;
        }
    }

    /**
     * Evaluates form expressions
     * 
     * @param hiddenExpr
     * @param jsonString
     */
    public static Boolean evalFormExpressions(String hiddenExpr, String jsonString) {
        Boolean hideForm = false;
        try {
            String hideFormStr = evalExpression(hiddenExpr, jsonString);
            if (hideFormStr.length() > 0) {
                // Only a result equal to "true", ignoring case, hides the form. A blank result,
                // any other text, or a RuntimeException leaves it false.
                hideForm = Boolean.valueOf(hideFormStr.toLowerCase());
            }
        } catch (RuntimeException e) {
            log.warn("Exception while evaluating expression: " + hiddenExpr + " assuming false.", e);
        }

        return hideForm;
    }

    /**
     * Evaluates expressions
     * 
     * @param expr
     * @param jsonString
     */
    public static String evalExpression(String expr, String jsonString) {
        String val = "";
        // A blank expression returns "" without evaluating. A null result is also turned into "".
        if (expr != null && expr.trim().length() > 0) {
            JSONEvaluator jsE = new JSONEvaluator();

            val = jsE.evalExpression(jsonString, expr).getResultAsString();

        }
        return (val == null ? "" : val);
    }

    /**
     * This method verifies if a user is a special user i.e cert user, guest cert
     * user or not
     * 
     * @param userid
     * @return
     */
    public static boolean isSpecialUser(String userid) {
        boolean flag = false;
        try {
            String certUserid = EiamAuthHelper.getEiamDefaultCertName();
            if (isEmpty(userid) || isEmpty(certUserid))
                return flag;

            if (userid.toLowerCase().startsWith("cert-") && userid.equals(certUserid)) {
                flag = true;
            }
            // The guest name is "GUEST-" plus whatever follows the first five characters of the
            // cert name: cert "CERT-x" pairs with "GUEST-x". The prefix test ignores case, but
            // equals does not. A cert name shorter than five characters throws, which the catch
            // turns into false.
            if (userid.toLowerCase().startsWith("guest-")
                    && userid.equals("GUEST-" + certUserid.substring("CERT-".length())))
                flag = true;
        } catch (Exception e) {
            log.error("Exception raised while checking whether " + userid + " is special user or not.");
        }

        return flag;
    }
}
