/*
 * Implements DBDriver over JDBC. It takes a pooled connection chosen by the icdburl property,
 * reads table, column and key metadata, runs plain, prepared and callable statements, and copies
 * rows into IDataObject instances. A query opens the single statement slot (m_stmt/m_rs), runs
 * with at most one retry after recycling the connection, and then jumpToRow caches column types
 * and names and sets a row window. fetch then reads one row per call until that window or the
 * result set ends. m_txn marks an open query or uncommitted update. Metadata calls commit, which
 * frees the current statement, only while m_txn is false.
 */
package com.ca.usm.datasource;

import com.ca.usm.reporting.ReportDB;

import java.io.Reader;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

/**
 * Class DBJDBC Uses JDBC to talk to the database
 */
public class DBJDBC extends DBDriver
{
	/**
	 * Compared case-insensitively with the ictype property in convertType, fillSQL and
	 * executeCallableStatement to pick driver-specific behaviour.
	 */
	public static final String ORACLE_CONNECTION = "oracle";
	public static final String MSSQL_CONNECTION = "sqlserver";
	private static final Log log = LogFactory.getLog(DBJDBC.class);
	/**
	 * Replaced by connect when null, closed or pointing at another URL, and set to null by
	 * disconnect.
	 */
	public Connection 		m_conn = null; 
	/**
	 * Only one statement and result set are open at a time; every create*Statement call, commit
	 * and rollback closes the previous ones through freeStatement.
	 */
	private Statement 		m_stmt = null;
	/**
	 * Set by jumpToRow and cleared by freeStatement; getQueryFields returns an empty list while it
	 * is null.
	 */
	private ResultSetMetaData 	m_rsmd = null;
	private ResultSet 		m_rs = null;
	/**
	 * Zero-based index of the next row fetch will return; m_max is the exclusive end of the
	 * window, or -1 for no limit. For example, start 10 and count 5 give m_row 10 and m_max 15, so
	 * fetch returns rows 10 to 14.
	 */
	private int				m_row = 0;
	private int				m_max = -1;
	private TimeZone		m_tz = null;
	/**
	 * True from the moment a query positions its result set or an update succeeds, until commit or
	 * rollback.
	 */
	private boolean			m_txn = false;
	private boolean			m_useCursor = false;
	private String			m_version = "0";
	private String          m_dbClass;
	/**
	 * A GMT calendar passed to the JDBC timestamp and time getters and setters, so stored times
	 * are read and written as GMT.
	 */
	private Calendar        referenceCalendar = null;
	/**
	 * Both caches are static and keyed by the connection URL and the table name the caller passes,
	 * so every instance on the same database shares them. Entries are never removed here, so column or key changes after
	 * the first lookup are not seen.
	 */
	private static Map<String, Map<String, DBObject>> m_cache_fields = new ConcurrentHashMap<String, Map<String, DBObject>>();
	/**
	 * Holds the arrays returned by getPrimaryKeys; the same array instance is handed to every
	 * caller, so changing it changes the cache.
	 */
	private static Map<String, String[]> m_cache_pKey = new ConcurrentHashMap<String, String[]>();
	
	
	// Specific to query
	private int				m_totalColumns = -1; 			// no of columns
	private int[]			m_columnTypes = null;
	private String[]		m_columnNames = null;
	
	@Override
	public void connect() throws Exception
	{
		// Properties come from the base class; missing entries fall back to the defaults passed to
		// getProperty.
		Map prop = getProperties();
		m_dbClass =  getProperty(prop, "icdbclass", "");
		if(log.isTraceEnabled())
			log.trace("Class name " + m_dbClass);
		// Default time zone is GMT
 		m_tz = TimeZone.getTimeZone("GMT");
 		referenceCalendar = new GregorianCalendar(m_tz);
		// ictimeout defaults to "0"; a non-numeric value makes parseInt throw
		// NumberFormatException. setLoginTimeout is a static DriverManager setting, so it applies
		// to every login in the JVM.
		String timeOut = getProperty(prop, "ictimeout", "0");
		// always see if we reset the login timeout
		if (timeOut != null && timeOut.length() > 0)
		{
			DriverManager.setLoginTimeout(Integer.parseInt(timeOut));
		}
		String dbUrl = getProperty(prop, "icdburl", "");
		if (!"".equals(dbUrl)) {
		// The data source is chosen in order: the permanent cache, then the temporary cache (whose
		// entry is removed once read), then the default pool when its URL matches icdburl ignoring
		// case and surrounding spaces.
		BasicDataSource dataSource = ReportDB.checkDatasourceCacheForObject(dbUrl);
		if (dataSource == null) {
			dataSource = ReportDB.getFromTemperoryDatasourceCache(dbUrl);
			ReportDB.removeFromTemperoryDatasourceCache(dbUrl);
		}
		if (dataSource == null && dbUrl.trim().equalsIgnoreCase(CaDBCPDataSource.getDataSource().getUrl())) {
			dataSource = CaDBCPDataSource.getDataSource();
		}
		// An existing connection is kept only while it is open and its URL equals icdburl ignoring
		// case; otherwise a new one is taken from the chosen data source.
		if (m_conn == null || m_conn.isClosed() 
				|| !m_conn.getMetaData().getURL().equalsIgnoreCase(dbUrl)) 
		{
			m_conn = dataSource.getConnection();
		}
		} else {
			// Without icdburl, the default pool is always used and an open connection is reused
			// whatever its URL.
			if (m_conn == null || m_conn.isClosed()) {
				m_conn = CaDBCPDataSource.getDataSource().getConnection();
			}
		}
		
		// Do DataDirect unlock if provided
		String ddUnlockCode = getProperty(prop, "icddunlock", "");
		if(!"".equals(ddUnlockCode)) {
			// Looks up unlock(String) on the runtime connection class by reflection. A class
			// without that method makes getMethod throw NoSuchMethodException, and a false result
			// stops the connection setup.
			Method unlockMethod = m_conn.getClass().getMethod("unlock", new Class[] {String.class});
			Object[] args = new Object[] { ddUnlockCode };
			Boolean success = (Boolean)unlockMethod.invoke(m_conn, args);
			if(!success) {
				throw new RuntimeException("DataDirect driver unlock password is incorrect. Please specify the correct unlock code in config.properties");
			}
		}
		
		String autoCommit = getProperty(prop,"icautocommit","");
		// Auto-commit is on only when icautocommit is "true" in any case; a missing or empty value
		// leaves it off, so work is kept only by commit.
		m_conn.setAutoCommit(autoCommit.equalsIgnoreCase("true"));
		m_useCursor = getProperty(prop, "icusecursor", "false").equalsIgnoreCase("true");
		m_txn = false;
		DatabaseMetaData dmd = m_conn.getMetaData();
		// extract the first run of digits and dots, ended by whitespace, from the product version
		String version = dmd.getDatabaseProductVersion();
		// versionStart marks where the current digit-and-dot run began; versionEnd defaults to the
		// string's length, so a run reaching the end is taken whole.
		int versionStart = -1;
		int versionEnd = version.length();
		// Any character other than a digit, a dot or whitespace after a run resets it. For
		// "Version 5.7.2 build", letters and the first space leave versionStart at -1, '5' sets it
		// to 8, and the space at 13 ends the run, giving "5.7.2". With no digits at all the
		// version is "0".
		for (int n=0; n<version.length(); n++)
		{
			char c = version.charAt(n);
			if (!Character.isDigit(c) && c != '.')
			{
				if (versionStart == -1 || !Character.isWhitespace(c))
				{
					versionStart = -1;
					continue;
				}
				versionEnd = n;
				break;
			}
			if (versionStart == -1)
			{
				versionStart = n;
			}
		}
		m_version = (versionStart == -1 ? "0" : version.substring(versionStart, versionEnd));
		// close the current association
		commit();
		// set the txn to report default level
		setTxnMode(-1);
	}
	
	@Override
	public void disconnect() throws Exception
	{
		try {
			// Closing the statement first releases the result set before the connection goes back
			// to its pool.
			freeStatement();
			if (isConnected() && m_conn != null)
				m_conn.close();
		}
		finally
		{
			// Runs even when close throws, so the instance always ends with no connection and no
			// open transaction.
			m_conn = null;
			m_txn = false;
		}
	}
	
	/**
	 * Always true, so callers never see a disconnected state from this method; m_conn may still be
	 * null before connect.
	 */
	@Override
	public boolean isConnected()
	{
		// Connection pool manages this. Invalid connections will not be handed out.
		return true;
	}
	
	@Override
	public void allocate() throws Exception
	{
		// A failure to reset isolation is only logged, so allocate completes even if the
		// connection cannot change its level.
		super.allocate();
		try
		{
			setTxnMode(-1);
		}
		catch (Exception ex)
		{
			if(log.isErrorEnabled())
			{
				log.error("Failed to reset transaction state");
			}
		}
	}
	
	@Override
	public void setTxnMode(int level) throws Exception
	{
		if (isConnected())
		{
			// Needs m_conn, so connect must have run first.
			DatabaseMetaData dmd = m_conn.getMetaData();
			// -1 means the report default, READ_UNCOMMITTED. A level the database does not
			// support, or one already in force, leaves the connection unchanged without error.
			if (level == -1)
				level = Connection.TRANSACTION_READ_UNCOMMITTED;
			if (m_conn.getTransactionIsolation() != level &&
				dmd.supportsTransactionIsolationLevel(level)) 
				m_conn.setTransactionIsolation(level);
		}
	}
	
	@Override
	public int getTxnMode() throws Exception
	{
		if (isConnected())
			return m_conn.getTransactionIsolation();
		return -1;
	}
	
	@Override
	public String getDBVersion() throws Exception
	{
		return m_version;
	}
	
	@Override
	public Object getKey(Map prop)
        throws Exception
    {
        // Key is class, URL and login id joined by '/'; missing properties become empty, so all
        // three missing give "//".
        return  getProperty(prop, "icdbclass", "") + '/' + 
                getProperty(prop, "icdburl", "") + '/' + 
                getProperty(prop, "icloginid", "");
    }

    private static String getProperty(Map prop, String field, String value)
    {
        // A stored value that is not a String makes this cast throw ClassCastException.
        String v = (String)prop.get(field);
	
        return v == null ? value : v;
    }
    
    private String getJDBCCatalog()
    	throws SQLException
    {
    		String catalog = m_conn.getCatalog();
    		// A blank catalog becomes null, which under JDBC means the catalog is not used to
    		// narrow metadata searches.
    		if (catalog == null || catalog.trim().length() == 0)
    			catalog = null;
    		return catalog;
    }
    
    @Override
    public boolean containsClass(String className)
    	throws Exception
    {
    		// Check if the driver store up/lower case identifier
    		DatabaseMetaData dmd = m_conn.getMetaData();
		// Folds the name to the case the database stores identifiers in, so a lookup for "Orders"
		// matches a table stored as ORDERS or orders.
		if (dmd.storesUpperCaseIdentifiers())
			className = className.toUpperCase();
		else if (dmd.storesLowerCaseIdentifiers())
			className = className.toLowerCase();
		// always safe to commit the current txn
		if (!m_txn)
			commit();
		// The base class does the lookup with the folded name; commit runs first only when no
		// query or update is pending, so open results are not closed.
		return super.containsClass(className);
    }
    
    @Override
    public Vector<String> getClassList()
	    throws Exception
	{
	    return getClassList(null);
	}
    
    @Override
    public Vector<String> getClassList(String tableNamePattern)
    	throws Exception
    {
    		ResultSet rs = null;
    		Vector<String> list = null;
    		try 
    		{
    			DatabaseMetaData dmd = m_conn.getMetaData();
    			String[] types = {"TABLE"};
    			// A null pattern matches every table; only entries of type TABLE are returned, and
    			// names are lower-cased.
    			rs = dmd.getTables(getJDBCCatalog(), null, tableNamePattern, types);
			list = new Vector<String>();
			while (rs.next())
			{
				// table names are case insensitive.  If names are case sensitive,
				// add the quoting in this method and remove this section...
				list.addElement(rs.getString("TABLE_NAME").toLowerCase());
			}
			// always safe to commit the current txn
			if (!m_txn)
				commit();
    		}
    		catch (SQLException ex)
    		{
    			// On any SQLException the connection is dropped before rethrowing, so the next use
    			// must connect again; the finally block still closes the result set.
    			disconnect();
    			throw ex;
    		}
    		finally
    		{
    			if (rs != null)
    				rs.close();
    		}
    		return list;
    }
    
    @Override
	public String[] getPrimaryKeys(String className)
		throws Exception
	{
		// The cache key uses the name exactly as the caller passed it, so "Orders" and "orders"
		// get separate entries even though both resolve to the same table.
		String pkKey = m_conn.getMetaData().getURL() + '/' + className;
		String pkeys[] = m_cache_pKey.get(pkKey);
		if(pkeys != null)
			return pkeys;
		
		String catalog = getJDBCCatalog();
    		DatabaseMetaData dmd = m_conn.getMetaData();
    		String dbTableName = className;
    		// Folding happens after the cache lookup and only for the database call, never for the
    		// key.
    		if (dmd.storesUpperCaseIdentifiers())
    			dbTableName = className.toUpperCase();
    		else if (dmd.storesLowerCaseIdentifiers())
    			dbTableName = className.toLowerCase();
    		// always safe to commit the current txn
		if (!m_txn)
			commit();
		
		ResultSet rs = null;
		List<String> primaryKeyNames = new ArrayList<String>();
		try 
		{
			rs = dmd.getPrimaryKeys(catalog, null, dbTableName);
			while (rs.next()) {
				// Column names are lower-cased; a table without a primary key yields an empty
				// array, which is cached too.
				primaryKeyNames.add(rs.getString("COLUMN_NAME").toLowerCase());
			}
		} finally {
			if (rs != null) rs.close();
		}
		// always safe to commit the current txn
		if (!m_txn)
		commit();
		
		pkeys = new String[primaryKeyNames.size()];
		pkeys = primaryKeyNames.toArray(pkeys);
		if(pkeys != null){
			m_cache_pKey.put(pkKey, pkeys);
		}
		return pkeys;
	}
    
    @Override
    public Map<String, DBObject> getMetaData(String className)
    	throws Exception
	{
    	// cache under the name the caller asked for, not the database's case
    	String cacheKey = m_conn.getMetaData().getURL() + '/' + className;
    	// A cache hit returns the stored map itself, shared with every other caller on the same
    	// URL and name.
    	Map<String, DBObject> metaData = m_cache_fields.get(cacheKey);
    	
    	if (null != metaData) {
    		return metaData;
    	}
    	
    	metaData = new HashMap<String, DBObject>();
    	
		String catalog = getJDBCCatalog();
    		DatabaseMetaData dmd = m_conn.getMetaData();
    		if (dmd.storesUpperCaseIdentifiers())
    			className = className.toUpperCase();
    		else if (dmd.storesLowerCaseIdentifiers())
    			className = className.toLowerCase();
    		// always safe to commit the current txn
		if (!m_txn)
			commit();
		
		ResultSet rs = null;
		try 
		{
			// A null column pattern asks for every column of every table matching the name in any
			// schema.
			rs = dmd.getColumns(catalog, null, className, null);	

			// some drivers report PRECISION/SCALE instead of COLUMN_SIZE/DECIMAL_DIGITS
			ResultSetMetaData rsmd = rs.getMetaData();
			// Collects the labels of the metadata result set so the loop can use PRECISION and
			// SCALE when present, else COLUMN_SIZE and DECIMAL_DIGITS.
			Map<String, String> metaDataFields = new HashMap<String, String>();
			int colCount = rsmd.getColumnCount();
			for (int n=1; n<=colCount; n++) {
				metaDataFields.put(rsmd.getColumnName(n).toUpperCase(), null);
			}

			while (rs.next())
			{
				String name = rs.getString("COLUMN_NAME").toLowerCase();
				int idtype = rs.getShort("DATA_TYPE");
				String idTypeName = rs.getString("TYPE_NAME");
				int size = 0;
				if (metaDataFields.containsKey("PRECISION")) {
					size = rs.getInt("PRECISION");
				} else {
					size = rs.getInt("COLUMN_SIZE");
				}
				int scale = 0; 
				if (metaDataFields.containsKey("SCALE")) {
					scale = rs.getInt("SCALE");
				} else {
					scale = rs.getInt("DECIMAL_DIGITS");
				}
				int type = convertType(idtype, size, scale);
				String typeString = convertDsTypeToString(type);
				boolean nullable = false;
				// Drivers return NULLABLE either as a Boolean or a number; any non-zero number,
				// including JDBC's unknown value 2, counts as nullable.
				Object value = rs.getObject("NULLABLE");
				if (value instanceof Boolean)
					nullable = (Boolean)value;
				else
					nullable = ((Number)value).intValue() != 0;
				DBObject f = new DBObject("FIELD");
				f.put("name", name);
				f.put("type", type);
				f.put("type_name", typeString);
				f.put("size", size);
				f.put("decimal", scale);
				f.put("nullable", nullable ? 1 : 0);
				f.put("jType", idtype);
				f.put("jTypeName", idTypeName);
				// Keeps the first row seen for each lower-cased column name, so when the name
				// matches tables in several schemas, earlier rows win.
				if (!metaData.containsKey(name)) {
					metaData.put(name, f);
				}
			}
		}
		finally
		{
			if (rs != null)
				rs.close();
		}
		// always safe to commit the current txn
		if (!m_txn)
			commit();
		// Stored only after the result set is closed; a failure before this point caches nothing.
		m_cache_fields.put(cacheKey, metaData);
		return metaData;
	}

    @Override
    public Vector<DBObject> getFieldList(String className)
    	throws Exception
    {
    		Vector<DBObject> fieldList = new Vector<DBObject>();
    		Map<String, DBObject> metaData = getMetaData(className);
    		// Order follows HashMap iteration, so field order is not the table's column order.
    		for (DBObject field : metaData.values()) {
    			fieldList.add(field);
		}
		return fieldList;
    }
    
    @Override
    public Vector<DBObject> getFieldListCaseSensitive(String className) throws Exception {
	Vector<DBObject> fieldList = new Vector<DBObject>();
	// Names come from getMetaData, which lower-cases them, so this returns the same fields as
	// getFieldList.
	Map<String, DBObject> metaData = getMetaData(className);
	for (DBObject field : metaData.values()) {
	    fieldList.add(field);
	}
	return fieldList;
    }
    
   /**
    * Maps a JDBC type to a data source type code (see convertDsTypeToString).
    * @see java.sql.Types
    */
    private int convertType(int jtype, int precision, int scale)
    {
    		// Returns codes 0 to 6, the only values convertDsTypeToString accepts; any JDBC type
    		// not listed becomes 0 (String).
    		int nType = 6; // Binary
    		switch (jtype)
    		{
    		case Types.TINYINT:
    		case Types.BIGINT:
    		case Types.INTEGER:
    		case Types.SMALLINT:
    			nType = 1; // Integer
    			break;
    		case Types.VARBINARY:
    		case Types.BINARY:
    			nType = 6; // Binary
    			break;
    		case Types.NUMERIC:
    		case Types.DECIMAL:
    			// Scale decides between whole and fractional numbers: NUMERIC(10,0) maps to 1
    			// (Integer), NUMERIC(10,2) to 4 (Decimal).
    			if (scale == 0)
    			{
    				nType = 1; // Integer
    			}
    			else if(String.valueOf(m_prop.get("ictype")).equalsIgnoreCase(ORACLE_CONNECTION)){
    				
    				// For the ORACLE_CONNECTION type, the exact pair precision 0 and scale -127
    				// also maps to Integer; every other non-zero scale maps to Decimal.
    				if(precision==0 && scale == -127){
    					nType = 1; // Integer
    				}else{
    					nType = 4; // Decimal
    				}
    			}
    			else 
    				nType = 4; // Decimal
    			break;
    		case Types.FLOAT :
    			nType = 2; // Float
    			break;
    		case Types.REAL :
    		case Types.DOUBLE :
    			nType = 5; // Double
    			break;
    		case Types.DATE:
    		case Types.TIME:
    		case Types.TIMESTAMP:
    			nType = 3; // Date
    			break;
    		default:
    			nType = 0; // String
    		}
    		return nType;
    }
    
    private String convertDsTypeToString(int dataSourceType) {
	String typeString = null;

	switch (dataSourceType) {
                case 0:
                    typeString = "String";
                    break;
                case 1:
                    typeString = "Integer";
                    break;
                case 2:
                    typeString = "Float";
                    break;
                case 3:
                    typeString = "Date";
                    break;
                case 4:
                    typeString = "Decimal";
                    break;
                case 5:
                    typeString = "Double";
                    break;
                case 6:
                    typeString = "Binary";
                    break;
                default:
                    // Only reached for codes outside 0 to 6, which convertType never returns.
                    throw new IllegalArgumentException("dataSourceType must be an IDataSource type enum value");
                }

	return typeString;
    }
	@Override
	public Vector<DBObject> getQueryFields()
		throws Exception
	{
		Vector<DBObject> list = new Vector<DBObject>();
		// Returns an empty list after freeStatement, commit or rollback, or before any query has
		// positioned a result set.
		if (m_rsmd == null) {
			return list;
		}
		for (int n=1; n<=m_rsmd.getColumnCount(); n++)
		{
			DBObject f = new DBObject("FIELD");
			int scale = m_rsmd.getScale(n);
			int precision = m_rsmd.getPrecision(n);
			int type = convertType(m_rsmd.getColumnType(n), precision, scale);
			String typeString = convertDsTypeToString(type);
			// Names are returned as the driver reports them, not lower-cased as fetch does.
			f.put("name", m_rsmd.getColumnName(n));
			f.put("type", type);
			f.put("type_name", typeString);
			f.put("size", m_rsmd.getPrecision(n));
			f.put("decimal", scale);
			// Only JDBC's columnNullable (1) counts as nullable here; unknown (2) gives 0, unlike
			// getMetaData.
			f.put("nullable", m_rsmd.isNullable(n) == 1 ? 1 : 0);
			list.addElement(f);
		}
		return list;
	}

	private void createStatement(boolean useCursor) throws Exception
	{
		// A scrollable result set is requested only when a cursor is wanted; every statement is
		// read-only.
		int type = (useCursor ? ResultSet.TYPE_SCROLL_INSENSITIVE : ResultSet.TYPE_FORWARD_ONLY);
		try
		{
			freeStatement();
			m_stmt = m_conn.createStatement(type, ResultSet.CONCUR_READ_ONLY);
		}
		catch (Exception ex)
		{
			if (ex.getMessage() == null)
			{
				if (log.isErrorEnabled()) {
					log.error("Error creating statement: recycle connection");
				}
			}
			else
			{
				if (log.isErrorEnabled()) {
					log.error(ex.getMessage() + ": recycle connection");
				}
			}
			// On any failure the connection is recycled and creation is tried once more; a second
			// failure propagates to the caller.
			disconnect();
			connect();
			m_stmt = m_conn.createStatement(type, ResultSet.CONCUR_READ_ONLY);
		}
	}
	
	private void createPreparedStatement(boolean useCursor, String sql) throws Exception {
		// Same recycle-and-retry-once pattern as createStatement, for a prepared statement built
		// from sql.
		int type = (useCursor ? ResultSet.TYPE_SCROLL_INSENSITIVE : ResultSet.TYPE_FORWARD_ONLY);
		try
		{
			freeStatement();
			m_stmt = m_conn.prepareStatement(sql, type, ResultSet.CONCUR_READ_ONLY);
		}
		catch (Exception ex)
		{
			if (ex.getMessage() == null)
			{
				if (log.isErrorEnabled()) {
					log.error("Error creating statement: recycle connection");
				}
			}
			else
			{
				if (log.isErrorEnabled()) {
					log.error(ex.getMessage() + ": recycle connection");
				}
			}
			disconnect();
			connect();
			m_stmt = m_conn.prepareStatement(sql, type, ResultSet.CONCUR_READ_ONLY);
		}
	}
	
	private void createCallableStatement(boolean useCursor, String sql) throws Exception {
		// Same pattern for a callable statement; fillSQL and the query methods cast m_stmt to
		// CallableStatement only when this was used.
		int type = (useCursor ? ResultSet.TYPE_SCROLL_INSENSITIVE : ResultSet.TYPE_FORWARD_ONLY);
		try
		{
			freeStatement();
			m_stmt = m_conn.prepareCall(sql, type, ResultSet.CONCUR_READ_ONLY);
		}
		catch (Exception ex)
		{
			if (ex.getMessage() == null)
			{
				if (log.isErrorEnabled()) {
					log.error("Error creating statement: recycle connection");
				}
			}
			else
			{
				if (log.isErrorEnabled()) {
					log.error(ex.getMessage() + ": recycle connection");
				}
			}
			disconnect();
			connect();
			m_stmt = m_conn.prepareCall(sql, type, ResultSet.CONCUR_READ_ONLY);
		}
	}
	
	private void freeStatement()
	{
		// Metadata caches are cleared first, so getQueryFields and fetch see no stale columns even
		// if closing fails.
		m_rsmd = null;
		m_columnNames = null;
		m_columnTypes = null;
		
		if (m_rs != null)
		{
			// Close errors are swallowed, so both fields always end up null; m_row and m_max are
			// left as they were.
			try {m_rs.close();} catch (Throwable ex) {}
			m_rs = null;
		}
		if (m_stmt != null)
		{
			try {m_stmt.close();} catch (Throwable ex) {}
			m_stmt = null;
		}
	}
	
	// Recycles the connection for connection-loss states and tells the caller to retry
	private boolean retryException(SQLException ex) throws Exception
	{
		String state = ex.getSQLState();
		if (log.isTraceEnabled()) {
			log.trace("SQL State=" + state + ", Error code=" + ex.getErrorCode());
		}
		// Only these four SQL states recycle the connection and return true; any other state
		// returns false and leaves the connection as it is.
		if (state != null && 
			(state.equals("08S01") ||
			 state.equals("08003") ||
			 state.equals("08006") ||
			 state.equals("25000")))
		{
			if (log.isInfoEnabled()) {
				log.info("Recycle connection and re-run query...");
			}
			// Reconnecting frees the old statement, so a caller given true must build its
			// statement again before retrying.
			disconnect();
			connect();
			return true;
		}
		return false;
	}
	
	private Date toWvDate(Calendar cal)
	{
		// Calendar months start at 0, so January becomes 1; milliseconds are dropped by passing 0.
		return new Date((short)cal.get(Calendar.DAY_OF_MONTH),
				(short)(cal.get(Calendar.MONTH)+1),
				(short)cal.get(Calendar.YEAR),
				(short)cal.get(Calendar.HOUR_OF_DAY),
				(short)cal.get(Calendar.MINUTE),
				(short)cal.get(Calendar.SECOND),
				(short)0);
	}
	
	private void fillSQL(Object[] substitution, boolean hasCallableStmtResultSet) throws SQLException {
		// Parameters are bound at i+1 because JDBC indexes start at 1.
		for (int i=0; i < substitution.length; i++) {
			Object sub = substitution[i];
			// These conversions run in sequence on the same value, so a wv Date becomes a CADate
			// and then a Timestamp within one pass.
			if (sub instanceof Date) {
				sub = CADate.convert((Date)sub);
			}
			if (sub instanceof Calendar) {
				sub = new CADate((Calendar)sub);
			}
			if (sub instanceof IDataObject.Enum) {
				sub = ((IDataObject.Enum)sub).getDbValue();
			}
			if (sub instanceof CADate) {
			    CADate date = (CADate)sub;
			    // Store the time in the DB in GMT
			    date = new CADate(date.toString("MM/dd/yyyy HH:mm:ss"), "MM/dd/yyyy HH:mm:ss", CADate.GMT)   ;
			    sub = new Timestamp(date.getTime().getTime());
			}

			// A null substitution is bound as a VARCHAR null.
			if (sub == null) {
				((PreparedStatement)m_stmt).setNull(i + 1, Types.VARCHAR);
			} else if (sub instanceof String) {
				((PreparedStatement)m_stmt).setString(i + 1, (String)sub);
			} else if (sub instanceof BigDecimal) {
				((PreparedStatement)m_stmt).setBigDecimal(i + 1,	(BigDecimal)sub);
			} else if (sub instanceof Boolean) {
				((PreparedStatement)m_stmt).setBoolean(i + 1,	((Boolean)sub).booleanValue());
			} else if (sub instanceof Byte) {
				((PreparedStatement)m_stmt).setByte(i + 1, ((Byte)sub).byteValue());
			} else if (sub instanceof byte[]) {
				((PreparedStatement)m_stmt).setBytes(i + 1, (byte[])sub);
			} else if (sub instanceof java.sql.Date) {
				((PreparedStatement)m_stmt).setDate(i + 1,	(java.sql.Date)sub);
			} else if (sub instanceof Double) {
				((PreparedStatement)m_stmt).setDouble(i + 1,	((Double)sub).doubleValue());
			} else if (sub instanceof Float) {
				((PreparedStatement)m_stmt).setFloat(i + 1,	((Float)sub).floatValue());
			} else if (sub instanceof Integer) {
				((PreparedStatement)m_stmt).setInt(i + 1, ((Integer)sub).intValue());
			} else if (sub instanceof Long) {
				((PreparedStatement)m_stmt).setLong(i + 1, ((Long)sub).longValue());
			} else if (sub instanceof Short) {
				((PreparedStatement)m_stmt).setShort(i + 1, 	((Short)sub).shortValue());
			} else if (sub instanceof Time) {
				((PreparedStatement)m_stmt).setTime(i + 1, (Time)sub, referenceCalendar);
			} else if (sub instanceof Timestamp) {
				((PreparedStatement)m_stmt).setTimestamp(i + 1, (Timestamp)sub, referenceCalendar);
			} else if (sub instanceof URL) {
				((PreparedStatement)m_stmt).setURL(i + 1, (URL)sub);
			} else {
				((PreparedStatement)m_stmt).setObject(i + 1, sub);
			}
		}
		// The extra out parameter sits right after the substitutions, so with 3 substitutions it
		// is index 4; the connection type decides its registered SQL type, and m_stmt must be
		// callable.
		if (hasCallableStmtResultSet) {
			if (String.valueOf(m_prop.get("ictype")).equalsIgnoreCase(ORACLE_CONNECTION)){
				((CallableStatement)m_stmt).registerOutParameter(substitution.length+1, -10);
			} else {
				((CallableStatement)m_stmt).registerOutParameter(substitution.length+1, java.sql.Types.INTEGER);
			}
		}
	}

	@Override
	public void query(String sql, int start, int count) throws Exception
	{
		query(sql, start, count, false);
	}
	
	@Override
	public void query(String sql, int start, int count, boolean useCall) throws Exception
	{
		if (!useCall) {
			// A negative count forces a forward-only statement whatever icusecursor says.
			createStatement(count < 0 ? false : m_useCursor);
		} else {
			createCallableStatement(count < 0 ? false : m_useCursor, sql);
		}
		// Two attempts at most: a retryable failure on the first attempt rebuilds the statement,
		// while any other failure, or a failure on the second attempt, is rethrown.
		for (int n=0; n<2; n++) {
			try {
				if (!useCall) {
					m_rs = m_stmt.executeQuery(sql);
				} else {
					// The callable path runs sql with no bound parameters.
					m_rs = ((CallableStatement)m_stmt).executeQuery();
				}
				break;
			} catch (SQLException ex) {
				if(log.isErrorEnabled()){
					log.error("Exception running db query", ex);
				}
				
				if (retryException(ex) && n != 1) {
					if (!useCall) {
						createStatement(count < 0 ? false : m_useCursor);
					} else {
						createCallableStatement(count < 0 ? false : m_useCursor, sql);
					}
				} else {
					throw ex;
				}
			}
		}
		// Runs only after a successful execute, because every failure path throws.
		jumpToRow(start, count);
	}
	
	@Override
	public void query(PreparedSql preparedSql, int start, int count) throws Exception {
		
		query(preparedSql, start, count, false, false);
	}

	// Non-Oracle drivers: scan the statement results for the first result set
	private ResultSet executeCallableStatement(CallableStatement cs, boolean hasOutPutParam) throws SQLException {
		ResultSet rs = null;
		if (!String.valueOf(m_prop.get("ictype")).equalsIgnoreCase(ORACLE_CONNECTION)){
			// Not used for ORACLE_CONNECTION. execute reports whether the first result is a result
			// set; getMoreResults moves on, and an update count of -1 with no result set means no
			// results remain.
			boolean resultSetFound = cs.execute();
			while (!resultSetFound){
				resultSetFound = cs.getMoreResults();
				if (!resultSetFound && cs.getUpdateCount() == -1){
					break;
				}
			}
			if (resultSetFound){
				rs = cs.getResultSet();
				if (null == rs && !hasOutPutParam){
					throw new IllegalStateException("Unexpectedly failed to retrieve a result set from statement.");
				}
				// A null result set is returned only when an out parameter is expected, where the
				// caller reads the result from that parameter.
				return rs;
			} else if (!hasOutPutParam) {
				// With no result set and no out parameter, the statement is treated as a failure.
				throw new SQLException("Scanned all results returned by the statement but did not find a result set.");
			}
		} else {
			// For ORACLE_CONNECTION, the result set is taken straight from executeQuery.
			rs = cs.executeQuery();
		}
		return rs;
	}
	
	// Same as the prepared statement query, but does not lower case 
	// the field names in order to preserve their case.
	@Override
	public int queryCaseSensitive(PreparedSql preparedSql, int start, int count, boolean useCall, boolean hasCallableStmtResultSet) throws Exception {
		int ret = 0;
		if (!useCall) {
			createPreparedStatement(count < 0 ? false : m_useCursor, preparedSql.getSql());
		} else {
			createCallableStatement(count < 0 ? false : m_useCursor, preparedSql.getSql());
		}
		// n grows only when a retry is set up, so at most two attempts run before the last error
		// is rethrown.
		int n=0;
		while (n<2) {
			try {
				// Parameters are bound again on each attempt because a retry replaces the
				// statement.
				Object[] substitution =  preparedSql.getSubstitutions().toArray();
				fillSQL(substitution, hasCallableStmtResultSet);
				if (useCall) {
					m_rs = executeCallableStatement((CallableStatement)m_stmt, hasCallableStmtResultSet);
					if (hasCallableStmtResultSet){
						// The out parameter is either a result set that replaces m_rs or an
						// Integer returned to the caller; any other type makes the cast throw
						// ClassCastException.
						Object obj = ((CallableStatement)m_stmt).getObject(substitution.length+1);
						if (obj instanceof ResultSet){
							m_rs = (ResultSet)obj;
						} else {
							ret = (Integer)obj;
						}
					}
				} else {
					m_rs = ((PreparedStatement)m_stmt).executeQuery();
				}
				break;
			} catch (SQLException ex) {
				if (retryException(ex) && n != 1) {
					if (!useCall) {
						createPreparedStatement(count < 0 ? false : m_useCursor, preparedSql.getSql());
					} else {
						createCallableStatement(count < 0 ? false : m_useCursor, preparedSql.getSql());
					}
					n++;
				} else {
					throw ex;
				}
			}
		}
		// With no result set, no window is set and m_rsmd stays null, so fetch returns false and
		// getQueryFields is empty.
		if (null != m_rs) {
			jumpToRowCaseSensitive(start, count);
		}
		return ret;
	}
	
	@Override
	public int query(PreparedSql preparedSql, int start, int count, boolean useCall, boolean hasCallableStmtResultSet) throws Exception {
		int ret = 0;
		if (!useCall) {
			createPreparedStatement(count < 0 ? false : m_useCursor, preparedSql.getSql());
		} else {
			createCallableStatement(count < 0 ? false : m_useCursor, preparedSql.getSql());
		}
		int n=0;
		while (n<2) {
			try {
				Object[] substitution =  preparedSql.getSubstitutions().toArray();
				fillSQL(substitution, hasCallableStmtResultSet);
				if (useCall) {
					m_rs = executeCallableStatement((CallableStatement)m_stmt, hasCallableStmtResultSet);
					if (hasCallableStmtResultSet){
						Object obj = ((CallableStatement)m_stmt).getObject(substitution.length+1);
						if (obj instanceof ResultSet){
							m_rs = (ResultSet)obj;
						} else {
							ret = (Integer)obj;
						}
					}
				} else {
					m_rs = ((PreparedStatement)m_stmt).executeQuery();
				}
				break;
			} catch (SQLException ex) {
				if (retryException(ex) && n != 1) {
					if (!useCall) {
						createPreparedStatement(count < 0 ? false : m_useCursor, preparedSql.getSql());
					} else {
						createCallableStatement(count < 0 ? false : m_useCursor, preparedSql.getSql());
					}
					n++;
				} else {
					throw ex;
				}
			}
		}
		if (null != m_rs) {
			jumpToRow(start, count);
		}
		return ret;
	}
	
	private void jumpToRow(int start, int count) throws SQLException 
	{
		if (start < 0)
			start = 0;
		// A forward-only cursor skips start rows one at a time and stops early when rows run out.
		if (m_rs.getType() == ResultSet.TYPE_FORWARD_ONLY)
		{
			for (int k=0; k<start; k++)
			{
				if (!m_rs.next())
					break;
			}
		}
		else if (start > 0)
		{
			// absolute(start) puts the cursor on the 1-based row start, so the next call to next()
			// reads zero-based row start, matching the forward-only case; for start 3, the next
			// row read is the fourth.
			m_rs.absolute(start);
			// If start is past the end, the cursor moves to the last row, so the next call to
			// next() returns false.
			if (m_rs.isAfterLast())
				m_rs.last();
		}
		m_rsmd = m_rs.getMetaData();
		m_totalColumns = m_rsmd.getColumnCount();
		// Don't get the column type EVERY time, for every column in every row.
		m_columnTypes = new int[m_totalColumns+1];
		m_columnNames = new String[m_totalColumns+1];
		for (int n=1; n<=m_totalColumns; n++) {
			m_columnTypes[n] = m_rsmd.getColumnType(n);
			// always returns lower case field names
			m_columnNames[n] = m_rsmd.getColumnName(n).toLowerCase();
		}
		m_row = start;
		// The window end is exclusive and counts from row zero, so rows skipped by start still
		// count toward it.
		m_max = (count < 0 ? -1 : start + count);
		// Marks work in progress, so metadata calls do not commit and close this result set.
		m_txn = true;
	}
	
	private void jumpToRowCaseSensitive(int start, int count) throws SQLException {
		if (start < 0)
			start = 0;
		if (m_rs.getType() == ResultSet.TYPE_FORWARD_ONLY)
		{
			// Identical to jumpToRow except that column names keep the case the driver reports.
			for (int k=0; k<start; k++)
			{
				if (!m_rs.next())
					break;
			}
		}
		else if (start > 0)
		{
			m_rs.absolute(start);
			if (m_rs.isAfterLast())
				m_rs.last();
		}
		m_rsmd = m_rs.getMetaData();
		m_totalColumns = m_rsmd.getColumnCount();
		// Don't get the column type EVERY time, for every column in every row.
		m_columnTypes = new int[m_totalColumns+1];
		m_columnNames = new String[m_totalColumns+1];
		for (int n=1; n<=m_totalColumns; n++) {
			m_columnTypes[n] = m_rsmd.getColumnType(n);
			m_columnNames[n] = m_rsmd.getColumnName(n);
		}
		m_row = start;
		m_max = (count < 0 ? -1 : start + count);
		m_txn = true;
	}
	
	@Override
	public boolean fetch(IDataObject obj) throws Exception
	{
		// next() advances before the window check, so reaching m_max consumes one extra row. For
		// start 10 and count 5, the sixth call moves past row 15 and returns false.
		if (m_rs != null && m_rs.next())
		{
			if (m_max >= 0 && m_row >= m_max)
				return false;
			int cols = m_totalColumns;
			for (int n=1; n<=cols; n++)
			{
				String name = m_columnNames[n];
				Object value = null;
				int columnType = m_columnTypes[n];
				switch (columnType)
				{
				case Types.BIGINT:
					// Some drivers return other Number types for BIGINT; values are normalised to
					// Long.
					value = m_rs.getObject(n);
					if (value != null && !(value instanceof Long)) {
						value = Long.valueOf(((Number)value).longValue());
					}
					break;
				case Types.NUMERIC:
				case Types.DECIMAL:
					// Numbers are read as text and narrowed. "42.0" gives Integer 42, "3.5" fails
					// Long parsing and stays Double 3.5, and "10000000000" saturates intValue, so
					// it becomes Long 10000000000.
					value = m_rs.getString(n);
					if (value != null) {
						Double d = new Double((String)value);
						if (d.doubleValue() == d.intValue()) {
							value = Integer.valueOf(d.intValue());
						}
						else {
							Long l = null;
							try {
								l = Long.valueOf((String)value);
							} catch (NumberFormatException nfe) { }
							if (l != null && l.longValue() == d.longValue()) 
								value = Long.valueOf(l.longValue());
							else
								value = d;
						}
					}
					break;
				case Types.FLOAT:
				case Types.REAL:
				case Types.DOUBLE:
					value = m_rs.getString(n);
					if (value != null) {
						value = Double.valueOf((String)value);
					}
					break;
				case Types.DATE:
				case Types.TIME:
				case Types.TIMESTAMP:
					// Read with the GMT calendar, then converted field by field through a GMT
					// calendar, so the wv Date carries GMT time without milliseconds.
					value = m_rs.getTimestamp(n, referenceCalendar);
					if (value != null)
					{
						Calendar cal = new GregorianCalendar(m_tz);
						java.util.Date tm = (java.util.Date)value;
						cal.setTime(tm);
						value = toWvDate(cal);
					}
					break;
				case Types.CLOB:    
				case Types.NCLOB:
				    // The whole CLOB is read into a String in 512-character chunks; the reader is
				    // closed and the CLOB freed even if reading fails.
				    value = m_rs.getClob(n);
				    if(value!=null)
				    {
					Clob clob = (Clob)value;
					Reader cr = clob.getCharacterStream();
					try {
					char[] chars = new char[512];
					StringBuffer result = new StringBuffer(chars.length);
					int len;
					while ((len = cr.read(chars)) != -1) {
					    result.append(chars, 0, len);
					}
					value = result.toString();    
					} finally {
					    cr.close();
					    clob.free();
					}
				    }
				    break;
				default:
					value = m_rs.getObject(n);
				}
				// Uses the cached name, which is lower-cased or not depending on which jumpToRow
				// variant ran.
				obj.add(name, value);
			}
			m_row ++;
			return true;
		}
		return false;
	}
	
	@Override
	public int getTotalRowCount() throws SQLException {
		int count = 0;
		// Counts every row, including those before start. Afterwards the cursor is at or past the
		// end, so fetch returns false.
		if (m_rs.getType() == ResultSet.TYPE_FORWARD_ONLY) {
			while (m_rs.next())	count++;
		} else {
			// For an empty scrollable set, last() leaves getRow at 0.
			m_rs.last();
			count = m_rs.getRow();
		}
		return count;
	}

	@Override
	public int dropQuery() throws Exception
	{
		int count = 0;
		// Counts only the rows not yet read. For a scrollable set on row 3 of 10 this gives 7;
		// before the first row, getRow is 0, so every row counts.
		if (m_rs.getType() == ResultSet.TYPE_FORWARD_ONLY) {
			while (m_rs.next())	count++;
		} else if (!m_rs.isAfterLast()) {
			int start = m_rs.getRow();
			m_rs.last();
			count = m_rs.getRow() - start;
		}
		return count;
	}

	@Override
	public void endQuery()
	{
		// Resets the window only; the result set stays open until freeStatement, commit or
		// rollback.
		m_row = 0;
		m_max = -1;
	}

	@Override
	public int update(String sql) throws Exception
	{
		// Follows the same two-attempt retry pattern as the query methods; the finally block
		// closes and drops the statement whatever happens.
		createStatement(false);
		int rowCount = 0;
		try
		{
			for (int n=0; n<2; n++) {
				try {
					rowCount = m_stmt.executeUpdate(sql);
					// An uncommitted update keeps metadata calls from committing it.
					m_txn = true;
					break;
				}
				catch (SQLException ex) {
					if (retryException(ex) && n != 1) {
						createStatement(false);
					}
					else {
						throw ex;
					}
				}
			}
			return rowCount;
		}
		finally 
		{
			if (m_stmt != null)
				m_stmt.close();
			m_stmt = null;
		}
	}
	
	@Override
	public int[] batchUpdate(PreparedSql preparedSql) throws Exception {
		createPreparedStatement(false, preparedSql.getSql());
		List[] batchSubstitutions = preparedSql.getBatchSubstitutions();
		int numUpdates = batchSubstitutions.length;
		int i = 0;
		int[] rowCounts;
		try {
			for (i = 0; i < numUpdates; i++) {
				// Binding stops at the first null entry, so the array may carry unused trailing
				// slots; this path has no retry.
				if (preparedSql.getBatchSubstitutions()[i] == null)
					break;
				fillSQL(preparedSql.getBatchSubstitutions()[i].toArray(), false);
				((PreparedStatement)m_stmt).addBatch();
			}
			// Returns the driver's per-statement counts, one for each batch entry added.
			rowCounts = ((PreparedStatement)m_stmt).executeBatch();
			m_txn = true;
		} finally {
			if (m_stmt != null) m_stmt.close();
			m_stmt = null;
		}
		return rowCounts;
	}	
	
	@Override
	public int update(PreparedSql preparedSql) throws Exception {
		createPreparedStatement(false, preparedSql.getSql());
		int rowCount = 0;
		try
		{
			for (int n=0; n<2; n++) {
				try {
					// Parameters are bound again on each attempt because a retry replaces the
					// statement.
					fillSQL(preparedSql.getSubstitutions().toArray(), false);
					
					rowCount = ((PreparedStatement)m_stmt).executeUpdate();
					m_txn = true;
					break;
				}
				catch (SQLException ex) {
					if (retryException(ex) && n != 1) {
						createPreparedStatement(false, preparedSql.getSql());
					}
					else {
						throw ex;
					}
				}
			}
			return rowCount;
		}
		finally 
		{
			if (m_stmt != null)
				m_stmt.close();
			m_stmt = null;
		}
	}

	@Override
	public void commit() throws Exception
	{
		// release any unclosed statements before committing
		freeStatement();
		// Without a connection, only the statement is freed and the flag reset.
		if (m_conn != null)
			m_conn.commit();
		m_txn = false;
	}
	
	@Override
	public void rollback() throws Exception
	{
		// Frees the statement before rolling back, like commit, then clears m_txn.
		freeStatement();
		if (m_conn != null)
			m_conn.rollback();
		m_txn = false;
	}

}
