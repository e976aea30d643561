/*
 * Connects report queries to databases through DBCP connection pools that are shared statically
 * per JDBC URL, runs select, insert/update and CSV queries, and pages their rows into ReportObject
 * lists stored on a QueryObject. connect reads the database info, builds or reuses a pool, then
 * calls the parent connect and optionally sets the isolation level. executeQuery dispatches on the
 * query type to doSelect, doSelectCaseSensitive or doCsvSelect; these page through m_drv or a
 * file, expand "*" display fields through rearrangeDisplayFields, and may run again when the full
 * data set is needed. The static helpers open encoded file streams and keep per-field
 * SUM/AVERAGE/MIN/MAX tables: updateFunctionValues fills them row by row and
 * aggregateFunctionValues turns them into one string.
 */
package com.ca.usm.reporting;

import com.ca.usm.common.SetupConfiguration;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBSource;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.PreparedSql;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.CharConversionException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.sql.Connection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.commons.dbcp2.BasicDataSourceFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class for handling a Database connections, generates reportObjects
 */
public class ReportDB extends CommonDB {
  private static final Log log = LogFactory.getLog(ReportDB.class);

  /**
   * The TRANSACTION_ fields copy the JDBC isolation levels onto each instance so callers can pass
   * them to connect(databaseID, transactionIsolation); any non-negative value is applied,
   * including TRANSACTION_NONE (0).
   */
  int TRANSACTION_NONE = Connection.TRANSACTION_NONE;
  int TRANSACTION_READ_UNCOMMITTED = Connection.TRANSACTION_READ_UNCOMMITTED;
  int TRANSACTION_READ_COMMITTED = Connection.TRANSACTION_READ_COMMITTED;
  int TRANSACTION_REPEATABLE_READ = Connection.TRANSACTION_REPEATABLE_READ;
  int TRANSACTION_SERIALIZABLE = Connection.TRANSACTION_SERIALIZABLE;
  /**
   * Holds the time zone read from ictimezone, set only when icnormalizetimestamps is "true".
   */
  TimeZone m_Tz = null;
  /**
   * Tri-state flag: -1 means the database info never had an icnormalizetimestamps entry, 0 means
   * it was present but not "true", and 1 means "true".
   */
  int m_normalizeTimeStamp = -1;

  /**
   * Names of query columns that replaced a "*" in the display list during the most recent
   * rearrangeDisplayFields call; each call resets it.
   */
  private Vector m_wildFlds = new Vector();
  /**
   * Platform line separator, falling back to "\n" when the property is missing.
   */
  private static String m_newLineChar = System.getProperty("line.separator", "\n");
  /**
   * Pools shared by every ReportDB in the JVM, keyed only by the JDBC URL; whichever connection
   * first builds the pool for a URL fixes its credentials and settings for later connections to
   * that URL.
   */
  private static ConcurrentHashMap<String, BasicDataSource> datasourceCache = new ConcurrentHashMap<String, BasicDataSource>();
  /**
   * Pools built for test connections (connect called with explicit dbInfo) stay here, apart from
   * the shared cache; removeFromTemperoryDatasourceCache only drops the map entry and does not
   * close the pool.
   */
  private static ConcurrentHashMap<String, BasicDataSource> tempDatasourceCache = new ConcurrentHashMap<String, BasicDataSource>();

  /**
   * Returns null when no pool exists yet for the URL.
   */
  public static BasicDataSource checkDatasourceCacheForObject(String dbURL) {
    return datasourceCache.get(dbURL);
  }

  /**
   * Overwrites any pool already mapped to the URL without closing it, whereas connect itself uses
   * putIfAbsent.
   */
  public static void putObjectInDatasourceCache(String dbURL, BasicDataSource dataSource) {
    datasourceCache.put(dbURL, dataSource);
  }

  public static void putInTemperoryDatasourceCache(String dbUrl, BasicDataSource ds) {
    tempDatasourceCache.put(dbUrl, ds);
  }

  public static BasicDataSource getFromTemperoryDatasourceCache(String dbUrl) {
    return tempDatasourceCache.get(dbUrl);
  }

  public static void removeFromTemperoryDatasourceCache(String dbUrl) {
    tempDatasourceCache.remove(dbUrl);
  }


  /**
   * Display field list handed to each ReportObject made by newObject; it stays null until set, and
   * newObject then fills it with "*".
   */
  private Vector m_displayFields = null;
  /**
   * Only this constructor sets the inherited m_forceCase to 2; the Vector constructor leaves it at
   * the parent's value.
   */
  public ReportDB() {
    m_forceCase = 2;
  }
  public ReportDB(Vector displayFields) {
    m_displayFields = displayFields;
  }

  /**
   * Returns the default when the key is absent or mapped to null; a non-String value causes a
   * ClassCastException.
   */
  private static String getProperty(Map prop, String field, String value) {
    String v = (String) prop.get(field);
    return (v == null) ? value : v;
  }

  /**
   * Connects to the database with the given ID; the system database is handled by the parent class.
   *
   * @param ID
   *          database ID, an empty ID or a system database ID means "mdb".
   * @see CommonDB#connect(String ID, String domains)
   */
  public void connect(String ID, String domain)  throws Exception {
    // isSystemDB is tested after the null and empty checks, so it never sees a null ID.
    if (ID==null || ID.length()==0 || isSystemDB(ID)) {
      ID="mdb";
    }
    // Only "mdb" (in any case) goes to the parent; every other ID takes the pooled path with no
    // isolation change.
    if (ID.equalsIgnoreCase("mdb")) {
      super.connect(ID, domain);
    }
    else {
      this.connect(ID);
    }
  }

  /**
   * Connects to the database with the given ID without changing the transaction isolation.
   * <p>This also caches data sources.
   *
   * @param databaseID
   *          database ID.
   * @see CommonDB#connect(String ID, String domains)
   */
  public void connect(String databaseID) throws Exception{
    // Passing -1 skips the setTxnMode call at the end of the three-argument connect.
    this.connect(databaseID, -1);
  }

  /**
   * Connects to the database with the given ID; a non-negative transactionIsolation is applied.
   * <p>This also caches data sources.
   *
   * @param databaseID
   *          database ID.
   * @see CommonDB#connect(String ID, String domains)
   */
  public void connect(String databaseID, int transactionIsolation) throws Exception{
    connect(databaseID, transactionIsolation, null);
  }

  public void connect(String databaseID, int transactionIsolation, Map dbInfo) throws Exception{
    // Set when the caller supplies dbInfo; such connections get their pool in the temporary cache
    // and forward dbInfo to the parent.
    boolean isTestConnection = false;
    if (databaseID == null || databaseID.length() == 0) {
      databaseID = "mdb";
    }else {
      // Registry and CSV IDs return without opening anything: CSV queries read their file directly
      // in doCsvSelect, and executeQuery rejects registry queries.
      if (databaseID.equalsIgnoreCase("registry") ||
          databaseID.equalsIgnoreCase("csv") ) {
        return;
      }
    }
    if (dbInfo == null)
      dbInfo = getDBInfo(databaseID);
    else
      isTestConnection = true;

    // A missing key leaves m_normalizeTimeStamp at its current value (initially -1).
    String normalizeTimeStamp = (String)dbInfo.get("icnormalizetimestamps");
    if (normalizeTimeStamp != null) {
      if (normalizeTimeStamp.equalsIgnoreCase("true")) {
        m_normalizeTimeStamp = 1;
        String timezone = (String)dbInfo.get("ictimezone");
        m_Tz = CADate.getTimeZone(timezone);
      }
      else {
        m_normalizeTimeStamp = 0;
      }
    }

    // get Datasource from Cache
    String dbUrl = getProperty(dbInfo, "icdburl", "");
    // An empty string is the key when icdburl is missing, so all such configurations share one
    // cache entry.
    BasicDataSource ds = checkDatasourceCacheForObject(dbUrl);
    if (ds == null) {
      // Pool tuning comes from the setup configuration under ReportDBSource.* keys; each value
      // below falls back to a built-in default and is trimmed.
      Properties prop = SetupConfiguration.getDBSourceProperties();
      String user = getProperty(dbInfo, "icloginid", null);
      String pass = getProperty(dbInfo, "icpassword", null);
      // Missing credentials become empty strings because Properties.setProperty rejects null
      // values.
      if (user == null) {
        user = "";
      }
      if (pass == null) {
        pass = "";
      }

      // The stored password is decrypted only when DBSource reports encryption in use, so the pool
      // always receives a usable password.
      if (DBSource.useEncryption()) {
        pass = DBSource.decrypt(pass);
      }
      Properties p = new Properties();
      p.setProperty("url", dbUrl);
      p.setProperty("username", user);
      p.setProperty("password", pass);


      // Example: with no ReportDBSource.initialsize entry the pool opens 10 connections at start;
      // by default it allows 500 in total and keeps between 10 and 50 idle.
      p.setProperty("initialSize",
          getProperty(prop, "ReportDBSource.initialsize",
          "10").toString().trim());
      p.setProperty("maxTotal",
          getProperty(prop, "ReportDBSource.maxtotal",
          "500").toString().trim());
      p.setProperty("maxIdle",
          getProperty(prop, "ReportDBSource.maxidle",
          "50").toString().trim());
      p.setProperty("minIdle",
          getProperty(prop, "ReportDBSource.minidle",
          "10").toString().trim());
      p.setProperty("suspectTimeout",
          getProperty(prop, "ReportDBSource.suspecttimeout",
          "60").toString().trim());
      // By default idle eviction runs every 30000 ms and removes connections that have been idle
      // for at least 60000 ms.
      p.setProperty("timeBetweenEvictionRunsMillis",
          getProperty(prop, "ReportDBSource.timebetweenevictionrunsmillis",
          "30000").toString().trim());
      p.setProperty("minEvictableIdleTimeMillis",
          getProperty(prop, "ReportDBSource.minevictableidletimemillis",
          "60000").toString().trim());

      // By default abandoned connections are reclaimed during eviction runs after 1200 seconds,
      // and their stack traces are logged only when logabandoned is true.
      p.setProperty("removeAbandonedOnMaintenance",
          getProperty(prop, "ReportDBSource.removeabandonedonmaintenance",
          "true").toString().trim());
      p.setProperty("removeAbandonedTimeout",
          getProperty(prop, "ReportDBSource.removeabandonedtimeout",
          "1200").toString().trim());
      p.setProperty("logAbandoned",
          getProperty(prop, "ReportDBSource.logabandoned",
          "false").toString().trim());

      // DBCP passes these semicolon-separated pairs to the JDBC driver each time it opens a
      // connection.
      p.setProperty("connectionProperties",
          getProperty(prop, "ReportDBSource.connectionProperties",
          "useUnicode=yes;characterEncoding=utf8;").toString().trim());

      p.setProperty("abandonWhenPercentageFull",
          getProperty(prop, "ReportDBSource.abandonwhenpercentagefull",
          "50").toString().trim());

      ds = BasicDataSourceFactory.createDataSource(p);

      if (ds != null && !isTestConnection) {
        // putIfAbsent settles two threads building a pool for the same URL at once: the loser
        // closes the pool it just made and uses the cached one, so only one pool per URL survives.
        BasicDataSource existing = datasourceCache.putIfAbsent(dbUrl, ds);
        if (existing != null) {
          ds.close();
          ds = existing;
        }
      }else if (isTestConnection) {
        // A test pool replaces any earlier test pool for the same URL without closing it.
        putInTemperoryDatasourceCache(dbUrl, ds);
      }
    }
    // Only test connections forward the supplied dbInfo to the parent.
    if (isTestConnection) {
       super.connect(databaseID, true, dbInfo);
    }else {
      super.connect(databaseID, true);
    }
    // The isolation level is set only after the parent connect, and only for non-negative values,
    // so the -1 from connect(databaseID) leaves it unchanged.
    if (transactionIsolation >= 0) {
      this.setTxnMode(transactionIsolation);
      log.debug("Transaction Isolation Set to:" + transactionIsolation);
    }
  }

  /**
   * returns OutStream reference
   */
  public static OutputStreamWriter getOutputStreamWriter(String fileName) throws IOException {
    // Uses the Java charset name "UTF8".
    return getOutputStreamWriter(fileName, "UTF8");
  }


  public static OutputStreamWriter getOutputStreamWriter(String fileName, String FileEncoding) throws IOException {
     log.debug("File Encoding set to:" + FileEncoding);
     // FileOutputStream creates the file or truncates an existing one; the caller owns the
     // returned writer and must close it to flush the buffered bytes and release the file.
     FileOutputStream fout = new FileOutputStream(fileName);
     BufferedOutputStream bufOutStream = new BufferedOutputStream(fout);
     return new OutputStreamWriter(bufOutStream, FileEncoding);
  }

  /**
   * returns InputStream reference
   */
  public static BufferedReader getInputStreamReader(String fileName) throws IOException {
    return getInputStreamReader(fileName, "UTF8");
  }


  public static BufferedReader getInputStreamReader(String fileName, String FileEncoding) throws IOException {
     log.debug("File Encoding set to:" + FileEncoding);
     // The caller owns the returned reader and must close it to release the file.
     FileInputStream fin = new FileInputStream(fileName);
     BufferedReader buf = new BufferedReader(new InputStreamReader(fin, FileEncoding));
     return buf;
  }

  /**
   * Returns NEW LINE CHARACTER
   */
  public static String getNewLineChar() {
    return m_newLineChar;
  }

  /**
   * Sets display fields
   */
  public void setDisplayFields(Vector displayFields) {
    m_displayFields = displayFields;
  }

  /**
   * Adds one value to the running aggregates of field name in a table of tables whose inner keys
   * "SUM", "AVERAGE", "MIN" and "MAX" each hold a Double; the inner table is changed in place and
   * rptFunc is returned.
   */
  public static Hashtable updateFunctionValues(Hashtable rptFunc, String name, Object value) {
    Hashtable func = null;
    double temp = 0;
    double val = 0;
    double value1 = 0;
    try {
      // A null value, or one that does not parse as a double such as "n/a", returns rptFunc
      // untouched.
      value1 =  (new Double(value.toString())).doubleValue();
    }catch (Exception ignore) {
      return rptFunc;
    }
    // A null rptFunc, or a name with no entry, is a no-op.
    if (rptFunc != null) {
      func = (Hashtable)rptFunc.get(name);
      if (func != null) {
        try {
          val = ( (Double) func.get("SUM")).doubleValue();
          // On every key, an entry equal to Double.MIN_VALUE is left alone and only the others are
          // updated.
          if (val != Double.MIN_VALUE) {
            val += value1;
            func.put("SUM", new Double(val));
          }
          // AVERAGE accumulates the same running total as SUM, and aggregateFunctionValues later
          // divides it by the row count; for example, values 4 and 6 leave SUM and AVERAGE both at
          // 10.
          val = ( (Double) func.get("AVERAGE")).doubleValue();
          if (val != Double.MIN_VALUE) {
            val += value1;
            func.put("AVERAGE", new Double(val));
          }
          // MIN and MAX move only when the new value lies beyond them: MIN 3 becomes 1 for value 1
          // but stays 3 for value 5.
          temp = ( (Double) func.get("MIN")).doubleValue();
          if (temp != Double.MIN_VALUE) {
            if (value1 < temp) {
              func.put("MIN", new Double(value1));
            }
          }
          temp = ( (Double) func.get("MAX")).doubleValue();
          if (temp != Double.MIN_VALUE) {
            if (value1 > temp) {
              func.put("MAX", new Double(value1));
            }
          }
          // func was already changed in place, so this put stores the same object again.
          rptFunc.put(name, func);
        }catch (Exception ex) {
          // A missing key or a non-Double entry is logged, and any updates made before the failure
          // stay applied.
          log.error( "RPTDAT0060", ex);
        }
      }
    }
    return rptFunc;
  }

  /**
   * Returns the non-empty keys of rptFunc in Hashtable enumeration order, or null when rptFunc is
   * null or has no non-empty key.
   */
  public static Vector getFunctionFields(Hashtable rptFunc) {
    if (rptFunc == null) {
      return null;
    }
    Vector flds = new Vector();
    String fld = null;
    Enumeration e = rptFunc.keys();
    while (e.hasMoreElements()) {
      fld = (String)e.nextElement();
      if (fld.length() > 0) {
        flds.add(fld);
      }
    }
    if (flds.size() == 0) {
      return null;
    }
    return flds;
  }


  /**
   * Formats each non-empty field as "name^SUM:s~AVERAGE:a~COUNT:n~MIN:m~MAX:x", joined by "!", and
   * also rewrites the inner tables: AVERAGE becomes the divided value, COUNT becomes count as an
   * Integer, and every entry except SUM that equals Double.MIN_VALUE becomes -1. Example: SUM
   * 30.0, AVERAGE 30.0 and count 3 give "cost^SUM:30.0~AVERAGE:10.0~COUNT:3~…".
   */
  public static String aggregateFunctionValues(Hashtable rptFunc, int count) {
    String s = "";
    String fld = "";
    double val = 0;
    if (rptFunc != null) {
      Enumeration e = rptFunc.keys();
      while (e.hasMoreElements()) {
        try {
          fld = (String)e.nextElement();
          if (fld.length() > 0) {

            Hashtable func = (Hashtable) rptFunc.get(fld);
            s += fld + "^";
            val = ( (Double) func.get("SUM")).doubleValue();
            s += "SUM:";
            // A SUM equal to Double.MIN_VALUE prints the label with no number and is stored back
            // unchanged.
            if (val != Double.MIN_VALUE) {
              s += val;
            } else {
              func.put("SUM", new Double(val));
            }


            val = ( (Double) func.get("AVERAGE")).doubleValue();
            s += "~AVERAGE:";
            if (val != Double.MIN_VALUE) {
              // A count of 0 yields Infinity or NaN instead of throwing; because the divided
              // AVERAGE is stored back, a second call on the same table divides it again.
              val /= (double) count;
              s += val;
              func.put("AVERAGE", new Double(val));
            } else {
              func.put("AVERAGE", new Double( -1));
            }
            // COUNT may hold an Integer (written by an earlier call) or a Double; either way it is
            // used only for the marker check, and the printed number is the count argument.
            Object o = func.get("COUNT");
            if (o instanceof java.lang.Integer) {
              val = ((Integer) o).doubleValue();
            } else {
              val = ( (Double) func.get("COUNT")).doubleValue();
            }
            s += "~COUNT:";
            if (val != Double.MIN_VALUE) {
              s += count;
              func.put("COUNT", new Integer(count));
            } else {
              func.put("COUNT", new Double( -1));
            }

          // MIN and MAX print their stored value unless it equals Double.MIN_VALUE, in which case
          // only the label is printed and -1 is stored.
          val = ( (Double) func.get("MIN")).doubleValue();
          s += "~MIN:";
          if (val != Double.MIN_VALUE) {
            s += val;
          } else if (val == Double.MAX_VALUE) {
            s += val;
          } else {
            func.put("MIN", new Double( -1));
          }

          val = ( (Double) func.get("MAX")).doubleValue();
          s += "~MAX:";
          if (val != Double.MIN_VALUE) {
            s += val;
          } else {
            func.put("MAX", new Double( -1));
          }


          // The "!" separator is added only while more keys remain.
          if (e.hasMoreElements()) {
            s += "!";
          }
          rptFunc.put(fld, func);
          }
        }catch (Exception ex) {
          // A failure on one field is logged and the loop moves on to the next key, keeping any
          // text already added for that field in the result.
          log.error( "Error aggregating Function Values for:" + fld + "=" + val, ex);
        }
      }
    }
    return s;
  }

  /**
   * Returns the list filled by the latest rearrangeDisplayFields call, so it has to be read right
   * after that call.
   */
  protected Vector getWildFields() {
    return m_wildFlds;
  }

  /**
   * Without "*", a non-empty doFlds filters dFlds to the entries it contains (exact match),
   * keeping dFlds order. With "*", each query column missing from dFlds is inserted where the "*"
   * was, in query order, and the "*" is then removed. Example: dFlds [id,*,name], columns
   * [id,name,age,city] and a null doFlds give [id,age,city,name], with wild fields [age,city].
   */
  protected Vector rearrangeDisplayFields(Vector dFlds, Vector dbFlds, Vector doFlds) {
    m_wildFlds = new Vector();
    if (dFlds == null) {
      return null;
    }
    // Works on a copy so the caller's dFlds is left unchanged.
    Vector reArrangedFlds = (Vector) dFlds.clone();
    boolean doContainsStar = false;
    if (doFlds != null) {
      doContainsStar = doFlds.contains("*");
    }
    int wCharPos = dFlds.indexOf("*");
    if (wCharPos == -1) {
      if (doFlds != null && doFlds.size() > 0) {
        reArrangedFlds.clear();
        Object fld;
        for (Iterator flds = dFlds.iterator(); flds.hasNext();) {
          fld = flds.next();
          if (doFlds.contains(fld)) {
            reArrangedFlds.add(fld);
          }
        }
      }
    }else {
      int fldPos;
      String dataObjField =null;
      for (Iterator flds = dbFlds.iterator(); flds.hasNext(); ) {
        String fld = (String)flds.next();
        // Presence in dFlds is checked with exact case, so "Name" in dFlds and "NAME" from the
        // query can both end up in the result.
        fldPos = dFlds.indexOf(fld);
        dataObjField = containsCaseInsensitive(doFlds,fld);
        if ((fldPos == -1) &&
            (doFlds == null || doContainsStar || doFlds.size() == 0 || null!=dataObjField)) {
          // wCharPos advances before each insert so the new columns follow one another in query
          // order; the "*" keeps its index until it is removed.
          wCharPos++;
          if(dataObjField!=null) {
            reArrangedFlds.add(wCharPos,dataObjField);
          } else{
          reArrangedFlds.add(wCharPos, fld);
          }
          // Records the query's own spelling even when doFlds' spelling was inserted.
          m_wildFlds.add(fld);
        }
      }
      reArrangedFlds.remove("*");
      reArrangedFlds.trimToSize();
    }
    return reArrangedFlds;
  }

  /**
   * Returns the first entry that equals fld ignoring case, in the list's own spelling, or null for
   * a null list or when nothing matches.
   */
  private String containsCaseInsensitive(List<String> list, String fld){
    if (list == null) {
      return null;
    }

    for(String doFld:list){
      if(doFld.equalsIgnoreCase(fld)) {
        return doFld;
      }
    }
    return null;
  }

  /**
   * Creates a report object for the current display fields.
   *
   * @param tableName
   *          table to build content for.
   * @return IDataObject for the table.
   */
  public IDataObject newObject(String tableName) throws Exception{
    // With no display fields set, every column is shown and the "*" list is kept for later calls;
    // tableName is not used.
    if (m_displayFields == null) {
      m_displayFields = new Vector();
      m_displayFields.add("*");
    }
    return new ReportObject(m_displayFields);
  }

  /**
   * Runs the query with no bound parameters.
   */
  public QueryObject executeQuery(QueryObject qObj) throws Exception {
    return this.executeQuery(qObj, null);
  }


  /**
   * Same dispatch as executeQuery; the only difference is that select queries go through
   * doSelectCaseSensitive.
   */
  public QueryObject executeQueryCaseSensitive(QueryObject qObj, List<Object> subs)
      throws Exception {
    log.trace("In ReportDB.executeQuery");
    String sql;
    String sql1;
    int rows;
    String qryStr = qObj.getQuery();
    int type = qObj.getType();
    switch (type) {
      case 0: // database select
        sql = qryStr;
        sql1 = sql.trim().toLowerCase();
        if (sql1.startsWith("select ") || this.isProc(sql1)) {
          return doSelectCaseSensitive(sql, qObj,subs);
        }else {
          throw new Exception("Query is not a select statement: " + sql);
        }
      case 1: // registry
        throw new Exception("Registry queries not supported.");
      case 2: // CSV file
        sql = qryStr;
        return doCsvSelect(sql, qObj);
      case 3: // database update
        log.trace("In ReportDB update query...");
        sql = qryStr;
        sql1 = sql.trim().toLowerCase();
        qObj.setTotalCount( -1);
        if (sql1.startsWith("insert ") || sql1.startsWith("update ")) {
          rows = -1;
          if (subs == null) {
            rows = this.executeUpdate(sql);
          } else {
            rows = this.executeUpdate(sql,subs);
          }
          qObj.setTotalCount(rows);
          this.commit();
          return qObj;
        }else {
          throw new Exception("Only insert and update statement allowed: " + sql);
        }

      default:
        log.trace("Done ReportDB.executeQuery");
        return qObj;

    }
  }


  public QueryObject executeQuery(QueryObject qObj, List<Object> subs)
      throws Exception {
    log.trace("In ReportDB.executeQuery");
    String sql;
    String sql1;
    int rows;
    String qryStr = qObj.getQuery();
    int type = qObj.getType();
    // Type codes: 0 is a select or stored procedure, 1 is registry (rejected), 2 is CSV with the
    // query string as a file path or http URL, and 3 is insert or update; any other code returns
    // qObj unchanged.
    switch (type) {
      case 0: // database select
        sql = qryStr;
        sql1 = sql.trim().toLowerCase();
        // The check runs on the trimmed, lower-cased text and needs a space after "select", so
        // "SELECT *" passes while "select\t*" is left to isProc.
        if (sql1.startsWith("select ") || this.isProc(sql1)) {
          return doSelect(sql, qObj,subs);
        }else {
          throw new Exception("Query is not a select statement: " + sql);
        }
      case 1: // registry
        throw new Exception("Registry queries not supported.");
      case 2: // CSV file
        sql = qryStr;
        return doCsvSelect(sql, qObj);
      case 3: // database update
        log.trace("In ReportDB update query...");
        sql = qryStr;
        sql1 = sql.trim().toLowerCase();
        // The total stays -1 until the update returns its row count, so a failing update leaves -1
        // in qObj.
        qObj.setTotalCount( -1);
        if (sql1.startsWith("insert ") || sql1.startsWith("update ")) {
          rows = -1;
          if (subs == null) {
            rows = this.executeUpdate(sql);
          } else {
            rows = this.executeUpdate(sql,subs);
          }
          qObj.setTotalCount(rows);
          // Each update is committed immediately; with subs, the values are bound as parameters.
          this.commit();
          return qObj;
        }else {
          throw new Exception("Only insert and update statement allowed: " + sql);
        }

      default:
        log.trace("Done ReportDB.executeQuery");
        return qObj;

    }
  }

  /**
   * Fetches one bucket (page) of rows into ReportObjects and fills qObj with the row iterator,
   * column names, display fields, data types and total count; a prior connect is needed because it
   * uses m_drv.
   */
  private QueryObject doSelect(String sql, QueryObject qObj, List<Object> subs) throws Exception {
    int rowCount = 0;
    int bucketSize = qObj.getBucketSize();
    int bucketNum = qObj.getBucketNumber();
    int startNum = qObj.getStartNum();
    int totalCount = 0;
    Vector qryFlds = new Vector();
    boolean includeIndex = false;
    Vector dFlds = qObj.getDisplayFields();
    Vector dataTypes = null;
    log.debug("Query:" + sql);
    long sTime = System.currentTimeMillis();

    Vector list = null;
    // A bucketSize of -1 means no paging, so the list starts with 100 slots; otherwise it grows
    // one bucket at a time.
    if (bucketSize == -1) {
      list = new Vector(100);
    }else {
      list = new Vector(bucketSize, bucketSize);
    }
    boolean bFullDataSet = qObj.processFullDataSet();
    try {
      // Pivot data needs every column and row, so "*" is added to the caller's own display list
      // and paging is turned off.
      if (qObj.isPivotData()) {
        bucketSize = -1;
        startNum = 1;
        if (!dFlds.contains("*")) {
          dFlds.add("*");
        }
      }
      if (bFullDataSet) {
        bucketSize = -1;
        startNum = 1;
      }
      // The start offset comes from this formula whatever startNum was set to above: size 50 and
      // bucket 3 give 150 - 50 = 100, while bucketSize -1 gives 0 for bucket 1 and a negative
      // value, clamped to 0, for later buckets.
      startNum = bucketSize * bucketNum - bucketSize;
      if (startNum < 0) {
        startNum = 0;
      }
      if (dFlds.contains("_index")) {
        includeIndex = true;
      }
      // Both counters start at the offset, so _index values and rowCount are absolute row numbers.
      m_rowCount = startNum;
      rowCount = startNum;
      // The first row is fetched into an object with no display fields, because the columns are
      // known only once that row arrives.
      ReportObject obj = new ReportObject();
      ReportObject objNew;
      boolean doOnce = true;
      // Unbound SQL may be a stored procedure; bound SQL goes through PreparedSql with the
      // connection's type.
      if (subs == null) {
        m_drv.query(sql, startNum, bucketSize, this.isProc(sql));
      } else {
        PreparedSql psql = new PreparedSql(sql,subs,getType());
        m_drv.query(psql, startNum, bucketSize, false, false);
      }
      while (m_drv.fetch(obj)) {
        // On the first row only, this reads the column list, appends "_index" when requested,
        // expands "*" and copies the row into an object built with the final display fields; later
        // rows are fetched straight into such objects.
        if (doOnce) {
          qryFlds = obj.getDBFields();
          if (includeIndex) {
            qryFlds.addElement("_index");
          }
          if (dFlds.contains("*")) {
            Vector dFldsNew = this.rearrangeDisplayFields(dFlds, qryFlds,
                                                          qObj.getDataObjectFields());
            qObj.setDisplayFields(dFldsNew);
            qObj.setWildFields(this.getWildFields());
            dFlds = dFldsNew;
          }

          objNew = new ReportObject(dFlds);
          objNew.copyFrom(obj);
          obj.clear();
          obj = objNew;
          dataTypes = obj.getDataTypes();
        }
        if (includeIndex) {
          // Example: bucket 3 of size 50 numbers its first row 101.
          obj.put("_index", Integer.valueOf(rowCount + 1));
        }
        list.addElement( (Object) obj);
        doOnce = false;
        rowCount++;
        obj = new ReportObject(dFlds);
      } // while
      totalCount = m_drv.getTotalRowCount();
    }finally {
      // endQuery runs even when the query or a fetch throws.
      m_drv.endQuery();
    }
    log.debug("Total Rows:" + totalCount + "; Rows Processed:" + rowCount + "; time taked: " + (System.currentTimeMillis() - sTime) + " ms.");
    // Example: bucket 1 of size 50 over 120 rows ends with rowCount 50 and totalCount 120, so this
    // branch runs. The total is stored first, and if qObj then asks for the full data set, this
    // bucket is dropped and the query runs again; that pass starts with processFullDataSet true,
    // so it skips this branch as long as the answer stays the same.
    if (!bFullDataSet &&
        (bucketNum != 1 || totalCount != rowCount )) {
      qObj.setTotalCount(totalCount);
      if (qObj.processFullDataSet()) {
        log.debug("Need to process full data set, refetching data...");
        list.clear();
        qObj = this.doSelect(sql, qObj,subs);
        return qObj;
      }
    }
    // The result holds an iterator over this bucket's rows, the query's own columns and the
    // resolved display list.
    qObj.setTotalCount(totalCount);
    qObj.setQueryIterator(list.iterator());
    qObj.setQueryFields(qryFlds);
    qObj.setDisplayFields(dFlds);
    // Data types are set only when at least one row was fetched.
    if (dataTypes != null) {
      qObj.setDataTypes(dataTypes);
    }
    return qObj;
  }

  /**
   * Mirror of doSelect, except that bound SQL goes through m_drv.queryCaseSensitive; any change to
   * paging or field handling has to be made in both methods.
   */
  private QueryObject doSelectCaseSensitive(String sql, QueryObject qObj, List<Object> subs) throws Exception {
    int rowCount = 0;
    int bucketSize = qObj.getBucketSize();
    int bucketNum = qObj.getBucketNumber();
    int startNum = qObj.getStartNum();
    int totalCount = 0;
    Vector qryFlds = new Vector();
    boolean includeIndex = false;
    Vector dFlds = qObj.getDisplayFields();
    Vector dataTypes = null;
    log.debug("Query:" + sql);
    long sTime = System.currentTimeMillis();

    Vector list = null;
    if (bucketSize == -1) {
      list = new Vector(100);
    } else {
      list = new Vector(bucketSize, bucketSize);
    }
    boolean bFullDataSet = qObj.processFullDataSet();
    try {
      if (qObj.isPivotData()) {
        bucketSize = -1;
        startNum = 1;
        if (!dFlds.contains("*")) {
          dFlds.add("*");
        }
      }
      if (bFullDataSet) {
        bucketSize = -1;
        startNum = 1;
      }
      startNum = bucketSize * bucketNum - bucketSize;
      if (startNum < 0) {
        startNum = 0;
      }
      if (dFlds.contains("_index")) {
        includeIndex = true;
      }
      m_rowCount = startNum;
      rowCount = startNum;
      ReportObject obj = new ReportObject();
      ReportObject objNew;
      boolean doOnce = true;
      if (subs == null) {
        m_drv.query(sql, startNum, bucketSize, this.isProc(sql));
      } else {
        PreparedSql psql = new PreparedSql(sql, subs, getType());
        // Unbound SQL still uses the ordinary m_drv.query call.
        m_drv.queryCaseSensitive(psql, startNum, bucketSize, false, false);
      }
      while (m_drv.fetch(obj)) {
        if (doOnce) {
          qryFlds = obj.getDBFields();
          if (includeIndex) {
            qryFlds.addElement("_index");
          }
          if (dFlds.contains("*")) {
            Vector dFldsNew = this.rearrangeDisplayFields(dFlds, qryFlds,
                qObj.getDataObjectFields());
            qObj.setDisplayFields(dFldsNew);
            qObj.setWildFields(this.getWildFields());
            dFlds = dFldsNew;
          }

          objNew = new ReportObject(dFlds);
          objNew.copyFrom(obj);
          obj.clear();
          obj = objNew;
          dataTypes = obj.getDataTypes();
        }
        if (includeIndex) {
          obj.put("_index", Integer.valueOf(rowCount + 1));
        }
        list.addElement( (Object) obj);
        doOnce = false;
        rowCount++;
        obj = new ReportObject(dFlds);
      } // while
      totalCount = m_drv.getTotalRowCount();
    } finally {
      m_drv.endQuery();
    }
    log.debug("Total Rows:" + totalCount + "; Rows Processed:" + rowCount +
              "; time taked: " + (System.currentTimeMillis() - sTime) + " ms.");
    if (!bFullDataSet &&
        (bucketNum != 1 || totalCount != rowCount)) {
      qObj.setTotalCount(totalCount);
      if (qObj.processFullDataSet()) {
        log.debug("Need to process full data set, refetching data...");
        list.clear();
        qObj = doSelectCaseSensitive(sql, qObj, subs);
        return qObj;
      }
    }
    qObj.setTotalCount(totalCount);
    qObj.setQueryIterator(list.iterator());
    qObj.setQueryFields(qryFlds);
    qObj.setDisplayFields(dFlds);
    if (dataTypes != null) {
      qObj.setDataTypes(dataTypes);
    }
    return qObj;
  }

  /**
   * Reads a delimited text file or http URL: the first line is the header, an optional
   * "_datatypes:" line gives per-column types, and the remaining non-blank lines become
   * ReportObjects for the requested bucket, while totalCount counts every data row in the source.
   */
  protected QueryObject doCsvSelect(String fileName, QueryObject qObj) throws Exception {
    Vector list = null;
    int rowCount = 0;
    int bucketSize = qObj.getBucketSize();
    int bucketNum = qObj.getBucketNumber();
    int startNum = qObj.getStartNum();
    int endNum = qObj.getEndNum();
    int totalCount = 0;
    Vector displayFields = qObj.getDisplayFields();
    BufferedReader br = null;
    String delimiter = qObj.getDelimiter();
    String quote = "\"";
    Hashtable heading = new Hashtable();
    Vector qryFlds = new Vector();
    Vector dataTypes = null;
    String row = null, type = null;
    Object value = null;
    boolean includeIndex = false;
    String fileType = null;
    // Encodings are tried in this order; the empty entry stands for the platform default reader
    // built without a charset name.
    String enc = System.getProperty("file.encoding");
    String[] fileTypes = {
        "UTF8", "Unicode", enc, ""};

    if (bucketSize == -1) {
      list = new Vector(100);
    }else {
      list = new Vector(bucketSize, bucketSize);
    }
    boolean bFullDataSet = qObj.processFullDataSet();
    try {
      log.debug("Fetching data from: " + fileName);
      if (qObj.isPivotData()) {
        bucketSize = -1;
        startNum = 1;
        if (!displayFields.contains("*")) {
          displayFields.add("*");
        }
      }
      if (bFullDataSet) {
        bucketSize = -1;
        startNum = 1;
      }
      startNum = bucketSize * bucketNum - bucketSize;
      // endNum is exclusive: size 20 and bucket 2 keep data rows 20 to 39, counting from 0; with
      // bucketSize -1 the skip test below is off.
      endNum = bucketSize * bucketNum;
      if (startNum < 0) {
        startNum = 0;
      }
      //URL support
      if (fileName.toLowerCase().startsWith("http://")) {
        // URLs are read with the platform default charset and no encoding probing; only the http
        // scheme, matched in any case, takes this path.
        URL url = new URL(fileName);
        // (1) open the socket connection
        br = new BufferedReader(
            new InputStreamReader(url.openStream()));
        row = br.readLine();
      } else {
        //Normalize filePath
        fileName = ReportUtil.normalizeFilePath(fileName);
        FileInputStream fis = null;
        InputStreamReader isr = null;

        // try each encoding until the first line can be read
        for (int i = 0; i < fileTypes.length && fileType == null; i++) {
          // Each attempt reopens the file; only a CharConversionException moves on to the next
          // encoding, any other error ends the method, and the first encoding whose header line
          // reads wins.
          try {
            br = null;
            isr = null;
            fis = null;
            fis = new FileInputStream(fileName);
            if (fileTypes[i].length() == 0) {
              isr = new InputStreamReader(fis);
            } else {
              isr = new InputStreamReader(fis, fileTypes[i]);
            }
            br = new BufferedReader(isr);
            row = br.readLine();
            // Reached only when readLine succeeded, which also ends the loop.
            fileType = fileTypes[i];
          }catch (CharConversionException ignore) {
            log.debug("File is not of type:" + fileTypes[i]);
            // Closing br also closes the stream opened for that attempt.
            if (br != null) {
                br.close();
            }
          }
        }
        log.debug("File is of type:" + fileType);
        // All four attempts failed with a conversion error.
        if (fileType == null) {
          String errMsg = "Error: Cannot determine the file type. The file may contain non-ascii characters, please check the file: " +
              fileName;
          throw new Exception(errMsg);
        }
      } // else of file reading

      log.debug( "Delimiter is:" + delimiter);
      qObj.getDataObjectFields();
      String column, dName;
      Enumeration en;
      int columnPosition = 0;
      Object columnName;
      // The header is tokenized again for each display field; heading maps a column position (as a
      // string) to its header name when the name matches a display field ignoring case, or maps
      // every column when "*" is listed. Example: header "id,name,age" with display [name] maps
      // "1" to "name". With no display fields, qryFlds stays empty.
      for (int i = 0; i < displayFields.size(); i++) {
        dName = displayFields.elementAt(i).toString();
        columnPosition = 0;
        qryFlds = ReportUtil.getTokens(row, delimiter, quote, true, true, true,
                                       br);
        for (Enumeration e = qryFlds.elements(); e.hasMoreElements(); ) {
          column = (String) e.nextElement();
          if (dName.equalsIgnoreCase(column) || dName.equals("*")) {
            heading.put( (new Integer(columnPosition)).toString(), column);
          }
          columnPosition++;
        }
      }
      // Expansion treats the header names as the query's columns.
      if (displayFields.contains("*")) {
        displayFields = this.rearrangeDisplayFields(displayFields, qryFlds, qObj.
            getDataObjectFields());
        qObj.setDisplayFields(displayFields);
        qObj.setWildFields(this.getWildFields());
      }

      // _index is added to the query fields after expansion, so "*" never turns it into a header
      // column.
      if (displayFields.contains("_index")) {
        includeIndex = true;
        qryFlds.addElement("_index");
      }

      while ( (row = br.readLine()) != null) {
        // may have blank lines in CSV files. skip that line.
        if (row.length() == 0 || row.equals(String.valueOf((char) 13))) {
          continue;
        }
        // A "_datatypes:" line is recognised only before the first data row is counted; 11 is the
        // length of "_datatypes:", and the text after it is split into types matched to columns by
        // position.
        if (rowCount == 0) {
          int n = row.indexOf("_datatypes:");
          if (n >= 0) {
            row = row.substring(n + 11);
            dataTypes = ReportUtil.getTokens(row, delimiter, quote, false,
                                             false, false,
                                             br);
            continue;
          }
        }
        // Rows outside the bucket are still counted, so the total covers the whole file.
        if (bucketSize > 0 && (rowCount < startNum || rowCount >= endNum)) {
          rowCount++;
          continue;
        }
        ReportObject obj = new ReportObject(displayFields);
        columnPosition = 0;
        Vector columns = ReportUtil.getTokens(row, delimiter, quote, false,
                                              false, false,
                                              br);
        column = "";

        for (en = columns.elements(); en.hasMoreElements(); ) {
          column = (String)en.nextElement();
          // Columns missing from heading are dropped; columnPosition counts every token so
          // positions line up with the header.
          columnName = heading.get((new Integer(columnPosition)).toString());
          if (columnName != null) {
            value = column;
            type = "String";
            // Without a types line every value stays a String. Empty Double and Integer cells
            // become 0, an empty Date becomes "", a Date is parsed as "yyyy/MM/dd HH:mm:ss" in
            // GMT, and an unknown type name leaves the text as it is.
            if (dataTypes != null) {
              type = (String) dataTypes.elementAt(columnPosition);
              try {
                if (type.equalsIgnoreCase("String")) {
                  value = column;
                }else if (type.equalsIgnoreCase("Double")) {
                  if (column.length() == 0) {
                    value = new Double(0);
                  }
                  else {
                    value = new Double(column);
                  }
                }else if (type.equalsIgnoreCase("Integer")) {
                  if (column.length() == 0) {
                    value = Integer.valueOf(0);
                  }else {
                    value = Integer.valueOf(column);
  }
                }else if (type.equalsIgnoreCase("Date")) {
                  if (column.length() == 0) {
                    value = "";
                  }else {
                    value = new CADate(column, "yyyy/MM/dd HH:mm:ss", CADate.GMT);
                  }
                }
              }catch (Exception ex) {
                // A value that fails conversion is logged and kept as text, so one bad cell does
                // not stop the load.
                log.error("Expected Error: Converting to " +  type + " for column " + columnName + " value = " + column + " continuing...", ex);
                value = column;
              }
            }
            obj.put(columnName.toString(), value);
          }
          columnPosition++;
        }
        if (includeIndex) {
          obj.put("_index", Integer.valueOf(rowCount + 1));
        }
        list.add(obj);

        rowCount++;
      }
      // Counts every non-blank data row, including those skipped for paging but not the types
      // line.
      totalCount = rowCount;
    }catch (FileNotFoundException ex) {
      // A missing local file is reported with its normalized path; other I/O errors propagate
      // unchanged.
      throw new Exception( "File not found on the server: " + fileName);
    }finally {
      // Closes the reader for both files and URLs, on success or failure.
      if (br != null) {
        br.close();
      }
    }
    log.debug("Total Rows:" + totalCount + "; Rows Processed:" + list.size());
    // Unlike doSelect, a re-read is considered whenever the first pass was not already a full
    // fetch, and it happens only when qObj asks for the full data set and is not served from its
    // cache.
    if (!bFullDataSet) {
      qObj.setTotalCount(totalCount);
      if (qObj.processFullDataSet() && !qObj.fetchDataFromCache()) {
        log.debug("Need to process full data set, refetching data...");
        list.clear();
        qObj = this.doCsvSelect(fileName, qObj);
        return qObj;
      }
    }
    // Unlike the database path, display fields are set on qObj only when "*" was expanded.
    qObj.setTotalCount(totalCount);
    qObj.setQueryIterator(list.iterator());
    qObj.setQueryFields(qryFlds);
    if (dataTypes != null) {
      qObj.setDataTypes(dataTypes);
    }
    return qObj;
  }
}
