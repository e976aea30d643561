/*
 * Provides JDBC data access for a set of named databases. A static initializer reads the
 * connection settings for the system database "mdb" and the "db." tuning keys. Other database IDs
 * are looked up on demand in the usm_db table and cached. Each instance binds to one database ID
 * on its first connect and gets a DBDriver either from a shared per-key pool of idle drivers or by
 * creating a new one under a global connection cap, waiting in 500 ms steps while the cap is
 * reached. Queries and updates call connect, then run through doSelect or the private
 * executeUpdate, which track a read/write mode on the driver that commit, rollback and resetStates
 * clear. freeIdleConnections is a static sweep that closes pooled drivers and CommonDB table
 * sources idle past the configured timeout, and the helper methods render literals, concatenation,
 * casts and join syntax for each supported database type.
 */
package com.ca.usm.datasource;

import com.ca.usm.common.SetupConfiguration;
import com.ca.usm.producer.WPFServlet;
import com.ca.usm.util.StringEncrypter;
import com.ca.usm.util.Util;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.security.GeneralSecurityException;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DBSource implements IDataSource {
	private static final Log log = LogFactory.getLog(DBSource.class);

	/**
	 * Driver activity states kept in DBDriver.m_mode: NA means nothing has run since the last
	 * commit, rollback or resetStates, and READ and WRITE record the kind of the last statement;
	 * isActive is true for any state but NA.
	 */
	protected static final int MODE_NA = -1;
	protected static final int MODE_READ = 0;
	protected static final int MODE_WRITE = 1;

	/**
	 * A separate public constant set; MODE_READWRITE shares the value 0 with MODE_READ, so values
	 * from the two sets must not be mixed.
	 */
	public static final int MODE_READWRITE = 0;
	public static final int MODE_READONLY = 1;

	/**
	 * Values for m_forceCase, which connect and setForceCase copy onto the driver.
	 */
	public static final int CASE_NONE = 0;
	public static final int CASE_UPPER = 1;
	public static final int CASE_LOWER = 2;

	static final int PASSKEY = 0xde;
	// key:id = {
	// icdbclass=string,
	// icdburl=string,
	// icloginid=string,
	// icpassword=string,
	// ictype=string,
	// icname=string,
	// icautocommit=boolean
	// }
	private static Map m_dbInfo = new ConcurrentHashMap();
	/**
	 * Holds every loaded property whose key starts with "db."; loadDBSource reads pool size, idle
	 * timeout, id buffer size and password encryption from it, and getConfig exposes it.
	 */
	private static Map m_config = new ConcurrentHashMap();
	/**
	 * Idle driver pool: the key is the lower-cased database ID followed by the key from
	 * DBDriver.getKey, and the value is a LinkedBlockingDeque; connect takes drivers from its tail
	 * and freeIdleConnections expires them from its head.
	 */
	private static ConcurrentHashMap m_pool = new ConcurrentHashMap();
	/**
	 * Upper bound on m_drvCount; connect waits rather than create a driver past it. Replaced by
	 * db.max.conn.pool.size when that parses.
	 */
	static int m_drvMax = 100;
	/**
	 * Number of drivers created and not yet freed: connect raises it by compare-and-set and
	 * freeIdleConnections lowers it.
	 */
	static AtomicInteger m_drvCount = new AtomicInteger(0);
	/**
	 * Idle limit in milliseconds; zero or less turns freeIdleConnections off. Starts at 1 and is
	 * replaced by loadDBSource when the key is present.
	 */
	static long m_drvTimeOut = 1;

	static boolean m_autocommit = false;
	/**
	 * Set from db.password.encryption and reported by useEncryption.
	 */
	static boolean m_encrypt = false;

	/**
	 * When true, doSelect and the update methods throw if a read and a write are mixed before the
	 * next commit or rollback.
	 */
	protected boolean m_debug = false;
	/**
	 * Driver held by this instance; it stays null until the first connect with a non-null ID.
	 */
	protected DBDriver m_drv = null;
	protected int m_forceCase = CASE_LOWER; // force lower case

	private String m_id = null;
	private String m_domain = null;
	private String m_name = null;
	/**
	 * Dialect code set in connect from ictype: 1 oracle, 2 sqlserver, 3 sybase, 4 mySQL, 5
	 * informix, 6 DB2, 7 Access, 0 for anything else; the SQL builders switch on it.
	 */
	protected int m_dbType = 0;
	/**
	 * Row counter set by the last query (counting from its start offset) or single update, and
	 * read through getCount.
	 */
	protected int m_rowCount = 0;

	static final String escapeStr = " escape '\\'";
	/**
	 * The shown code takes only the write lock, so it acts as a plain mutex between pool takes in
	 * connect and the sweep in freeIdleConnections.
	 */
	private static ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
	private static Lock writeLock = readWriteLock.writeLock();
	/**
	 * Read from db.next.id.buffer.size; a value that does not parse leaves 100.
	 */
	public static int NEXT_ID_BUFFER_SIZE = 100;
	/**
	 * Taken from mdb.configured; deregisterDriver acts only when it is true.
	 */
	public static boolean mdbConfigured = false;
	static {
		// Configuration loads once when the class initializes, so the static maps are filled
		// before any instance connects.
		loadDBSource();
	}

	/**
	 * Can be called again to reload: it replaces the mdb entry and adds "db." keys, but it does
	 * not remove keys that were loaded earlier.
	 */
	public static void loadDBSource() {
		if (log.isTraceEnabled()) {
			log.trace("DBSource Intitializing..");
		}
		try {
			Properties props = SetupConfiguration.getDBSourceProperties();
			// Boolean.parseBoolean gives false for a missing key, so a missing flag only logs a
			// warning and loading goes on.
			mdbConfigured = Boolean.parseBoolean(props.getProperty("mdb.configured"));
			if (!mdbConfigured) {
				if (log.isWarnEnabled()) {
					log.warn("DBsource is loading even before MDB is configured");
				}
			}
			else {
				if (log.isInfoEnabled()) {
					log.info("MDB is configured with the system. No harm to proceed.");
				}
			}
			// A plain HashMap holds the settings because property values may be null, which the
			// outer ConcurrentHashMap would reject; getDBHostname, getFQFunctionName and
			// deregisterDriver read this entry back.
			HashMap dbProps = new HashMap();
			dbProps.put("icdbclass", props.get("DBSource.driver"));
			dbProps.put("icdburl", props.get("DBSource.url"));
			dbProps.put("icloginid", props.get("DBSource.username"));
			dbProps.put("icpassword", props.get("DBSource.password"));
			dbProps.put("ictype", props.get("DBSource.type"));
			dbProps.put("icautocommit", props.get("DBSource.autocommit"));
			dbProps.put("icddunlock",props.getProperty("DBSource.DD.unlock.code"));
			// A missing or empty scan-node timeout falls back to the string "3".
			if(props.getProperty("DBSource.scannodetimeout")!=null && !props.getProperty("DBSource.scannodetimeout").equals("") ) {
			dbProps.put("icscannodetimeout",props.getProperty("DBSource.scannodetimeout"));
			}
			else {
			dbProps.put("icscannodetimeout", "3");	
			}
			m_dbInfo.put("mdb", dbProps);

			for (Map.Entry<Object, Object> e : props.entrySet()) {
				String field = String.valueOf(e.getKey());
				if (field.startsWith("db.")) {
					m_config.put(field, e.getValue());
				}
			}
		}catch (Throwable th) {
			//continue with default values
			if(log.isErrorEnabled()) {
				log.error("Cannot load config.properties");
				log.error("Cannot load config.properties check if usm.home is set");
			}
		}

		String val = null;
		try {
			// Each setting is parsed in its own try, so one bad value does not stop the others
			// from loading.
			val = (String) m_config.get("db.next.id.buffer.size");
			if (val != null) {
				NEXT_ID_BUFFER_SIZE = Integer.parseInt(val);
			}
		}
		catch (Throwable ignore) {
		}
		// maximum database connection pool size
		try {
			val = (String) m_config.get("db.max.conn.pool.size");
			if (val != null) {
				// try to parse value
				m_drvMax = Integer.parseInt(val);
			}
		}
		catch (Throwable ignore) {
		}
		// database connection pool timeout (in secs)
		try {
			val = (String) m_config.get("db.idle.conn.time.out");
			if (val != null) {
				// Seconds are converted to milliseconds, so "300" gives 300000; a value that fails
				// to parse sets five minutes (300000 ms) instead.
				m_drvTimeOut = Integer.parseInt(val) * 1000L;
			}
		}
		catch (Throwable ignore) {
			m_drvTimeOut = 5 * 60 * 1000;
		}
		if (log.isTraceEnabled()) {
			log.trace("maximum connection pool size=" + m_drvMax);
			log.trace("idle connection time out (in millisecs)=" + m_drvTimeOut);
		}
		// mdb password encryption
		val = (String) m_config.get("db.password.encryption");
		if (val != null) {
			// turn on/off password encryption
			m_encrypt = (val.equals("1") || val.equals("true"));
		}
	}

	public static Map getDBInfo() {
		return m_dbInfo;
	}
	public static String getDBHostname()
	{
		String dbhostname=null;
		Object dburl=((HashMap)m_dbInfo.get("mdb")).get("icdburl");
		if ( dburl!=null )
		{
			dbhostname=String.valueOf(dburl).split("//")[1].split(":")[0];
		}
		return dbhostname;	
	}
	public static boolean useEncryption() {
		return m_encrypt;
	}

	/**
	 * Each call builds a fresh StringEncrypter, so no encrypter state is shared between calls.
	 */
	public static String encrypt(String pass) throws IOException, GeneralSecurityException {
		return (new StringEncrypter()).encrypt(pass);
	}

	public static String decrypt(String pass) throws IOException, GeneralSecurityException {
		return (new StringEncrypter()).decrypt(pass);
	}

	public DBSource() {
	}

	public void connect(String ID) throws Exception {
		connect(ID, null, null, false);
	}

	@Override
	public void connect(String ID, String domain) throws Exception {
		connect(ID, domain, null, false);
	}

	/**
	 * Binds this instance to a database on the first call and, while no driver is held, takes one
	 * from the pool or creates one; later calls reconnect the held driver and rerun the session
	 * setup. A null ID returns without doing anything. When alwaysCreateNewConnection is true the
	 * pool is skipped and only the connection cap applies.
	 */
	public void connect(String ID, String domain, Map dbInfo, boolean alwaysCreateNewConnection) throws Exception {

		if (ID == null) {
			return;
		}
		if (log.isTraceEnabled()) {
			log.trace("Trying to connect with id " + ID);
		}
		String localID = ID;

		if (dbInfo == null) {
			// The map from getDBInfo is the cached entry itself, so the icusecursor flag written
			// below is stored in the cache.
			dbInfo = getDBInfo(ID);
		}
		// Identity is fixed only once: later calls with another ID or domain do not change m_id,
		// m_domain or m_dbType. ictype must be present, since equalsIgnoreCase is called on it.
		if (m_id == null) {
			m_domain = domain;
			m_id = localID;
			m_rowCount = 0;
			m_name = (String) dbInfo.get("icname");
			m_dbType = 0;
			String dbType = (String) dbInfo.get("ictype");
			if (dbType.equalsIgnoreCase("oracle")) {
				m_dbType = 1;
			}
			else if (dbType.equalsIgnoreCase("sqlserver")) {
				m_dbType = 2;
			}
			else if (dbType.equalsIgnoreCase("sybase")) {
				m_dbType = 3;
			}
			else if (dbType.equalsIgnoreCase("mySQL")) {
				m_dbType = 4;
			}
			else if (dbType.equalsIgnoreCase("informix")) {
				m_dbType = 5;
			}
			else if (dbType.equalsIgnoreCase("DB2")) {
				m_dbType = 6;
			}
			else if (dbType.equalsIgnoreCase("Access")) {
				m_dbType = 7;
			}
			String dbclass = (String) dbInfo.get("icdbclass");
			// Cursors are on for any driver class except the JDBC-ODBC bridge; a missing class
			// turns them off.
			boolean useCursor = (dbclass != null && !dbclass.equals("sun.jdbc.odbc.JdbcOdbcDriver"));
			dbInfo.put("icusecursor", (useCursor) ? "true" : "false");
		}

		if (m_drv == null) {
			// A candidate driver is built up front to compute the pool key; it is used only if the
			// loop below creates a new connection.
			DBDriver drv = new DBJDBC();
			Object key = drv.getKey(dbInfo);
			int size = 0;
			log.trace("ID value is " + m_id);
			log.trace("Key value is " + key);
			boolean isLocked = false;
			try {
				// Retries until it has a driver: it first tries to take an idle driver while
				// holding the lock, else creates one if the count is under m_drvMax, else releases
				// the lock and sleeps 500 ms. With the cap reached and no idle drivers, it waits
				// with no time limit.
				while (true) {
					if (!alwaysCreateNewConnection) {
						// search for corresponding driver
						if (!m_pool.containsKey(m_id.toLowerCase() + key)) {
							m_pool.put(m_id.toLowerCase() + key, new LinkedBlockingDeque());
						}
						LinkedBlockingDeque deQueue = (LinkedBlockingDeque) m_pool.get(m_id.toLowerCase() + key);

						// Attempts to acquire the lock with a timeout
						isLocked = writeLock.tryLock(50, TimeUnit.MILLISECONDS);
						log.info("Connection Leak:DB Connections size:" + m_drvCount.get());
						log.info("Connection Leak:DB Pool Size for " + m_id.toLowerCase() + ": " + deQueue.size());
						if (isLocked && deQueue.size() > 0) { // Thread has
							// acquired lock
							m_drv = (DBDriver) deQueue.removeLast();
							log.info("Connection Leak:Given from pool");
							log.trace("Giving driver " + ((DBJDBC) m_drv).m_conn);
							m_drv.m_lastTS.set(System.currentTimeMillis());
							break;
						}
					}
					// it can be alwaysNewConn flow irrespective of the
					// pool
					// size
					int current = m_drvCount.get();
					// compareAndSet joins the check against m_drvMax and the increment into one
					// step: if another thread changed the count in between, this attempt fails and
					// the loop retries. With m_drvMax 100 and the count at 99, only one of two
					// racing threads gets slot 100.
					if ((null == m_drv) && current < m_drvMax && m_drvCount.compareAndSet(current, current + 1)) {
						// create new connection
						m_drv = drv;
						log.info("Connection Leak:Given new Connection");
						size = current + 1;
						break;
					}

					// Releasing before the sleep lets other threads take or sweep drivers during
					// the wait; clearing isLocked keeps the finally block from unlocking a second
					// time.
					if (isLocked) {
						isLocked = false;
						writeLock.unlock();
					}
					log.info("Current DB Connections size:" + m_drvCount.get());
					Thread.sleep(500);
				}
			}
			finally {
				// IMPORTANT: unlock MUST be done in finally block
				if (isLocked) {
					writeLock.unlock();
				}
			}

			// set driver
			if (m_drv == drv) {
				m_drv.initialize(dbInfo);
				if (log.isTraceEnabled()) {
					log.trace("New: " + key + " (" + size + ")");
				}
			}
			else {
				drv = null;
			}

			// set identity and allocate resources
			if (log.isTraceEnabled()) {
				log.trace("Allocated to " + m_id);
			}
			// The case setting and allocate apply to both new and pooled drivers.
			m_drv.m_forceCase = m_forceCase;
			m_drv.allocate();
		}

		// establish (or retrieve) the database connection
		m_drv.connect();

		// session setup per database type
		switch (m_dbType) {
		// These session statements run on every connect call, including the ones made at the start
		// of each query and update. For generic and Sybase they commit, so they are skipped while
		// a transaction is active.
		case 0: // generic
			// The generic setup also needs a URL in the connection info; types 4 to 7 get no
			// session statement at all.
			if (dbInfo.get("icdburl") != null && !isActive()) {
				m_drv.update("set DATE_FORMAT 'US'");
				m_drv.commit();
			}
			break;
		case 1: // oracle
			// The Oracle and SQL Server statements run on every connect, whether or not a
			// transaction is active.
			m_drv.update("alter session set nls_date_format = 'mm/dd/yyyy hh24:mi:ss'");
			break;
		case 2: // sqlserver
			m_drv.update("set dateformat mdy");
			break;
		case 3: // sybase
			if (!isActive()) {
				m_drv.update("set chained off");
				m_drv.commit();
			}
			break;
		}
	}

	@Override
	public void disconnect() {
		disconnect(false);
	}

	public void disconnect(boolean force) {
	}

	/**
	 * Static sweep that closes pooled drivers and CommonDB table sources whose last-use time is
	 * older than m_drvTimeOut. With a limit of 300000 ms, a driver last used 400000 ms ago is
	 * removed and disconnected, while one used 200000 ms ago stays.
	 */
	public static void freeIdleConnections() {
		if (m_drvTimeOut <= 0) {
			return; // feature turned off
		}
		DBDriver drv = null;
		LinkedList free = new LinkedList();
		Iterator i = null;
		long now = System.currentTimeMillis();

		// lock
		boolean lockAcquired = false;
		try {
			// If the lock stays busy for 10 ms the whole sweep is skipped until the next call, so
			// the sweep never makes connect wait long.
			lockAcquired = writeLock.tryLock(10, TimeUnit.MILLISECONDS);
			if (lockAcquired) {
				// collect all old connection
				for (i = m_pool.values().iterator(); i.hasNext();) {
					LinkedBlockingDeque list = (LinkedBlockingDeque) i.next();
					// Each deque is scanned from its head, and the first driver still within the
					// limit ends the scan of that deque; this relies on older drivers sitting at
					// the head.
					while (list.size() > 0) {
						drv = (DBDriver) list.peekFirst();
						if (drv == null) {
							break;
						}
						if ((now - drv.m_lastTS.get()) > m_drvTimeOut) {
							if (drv != null && (now - drv.m_lastTS.get()) > m_drvTimeOut) {
								list.remove(drv);
								free.add(drv);
							}
						}
						else {
							// no old connection (keep idle increasing order)
							break;
						}
					}
				}

				log.trace("Number of connections to be cleared " + free.size());
				// free up all old connection
				for (i = free.iterator(); i.hasNext();) {
					drv = (DBDriver) i.next();
					try {
						if (null != drv) {
							if (log.isTraceEnabled()) {
								log.trace("Free: " + drv.getKey(drv.m_prop));
							}
							drv.disconnect();
							m_drvCount.getAndDecrement();

							drv.freeID();
						}
					}
					catch (Throwable ignore) {
						log.error("Error while trying to disconnect database connection ", ignore);
					}
				}
				free.clear();
				// Table keys are collected first and removed after the loop, so the map is not
				// changed while its key set is iterated.
				List<String> keysToBeRemoved = new CopyOnWriteArrayList<String>();
				for (String eachTable : CommonDB.tableDataSources.keySet()) {
					CommonDB dataSourceForEachTable = CommonDB.tableDataSources.get(eachTable);
					if ((null != dataSourceForEachTable) && (null != dataSourceForEachTable.m_drv)) {
						// Table sources are judged by their own last-used time, and CommonDB's
						// counter is lowered for each one.
						if ((now - dataSourceForEachTable.getLastUsed()) > m_drvTimeOut) {
							try {
								dataSourceForEachTable.m_drv.disconnect();
								CommonDB.m_drvCount.getAndDecrement();
								keysToBeRemoved.add(eachTable);
							}
							catch (Exception e) {
								log.error("Error while trying to disconnect ", e);
							}
						}
					}
				}
				for (String tableDataSourceToBeRemoved : keysToBeRemoved) {
					CommonDB.tableDataSources.remove(tableDataSourceToBeRemoved);
				}
			}
		}
		catch (InterruptedException e1) {
			log.error("Error while trying to acquire lock ", e1);
		}
		finally {
			if (lockAcquired) {
				writeLock.unlock();
			}
		}
	}

	/**
	 * Negative levels are ignored, and so is the call when no driver is held.
	 */
	public void setTxnMode(int level) throws Exception {
		if (m_drv != null && level >= 0) {
			m_drv.setTxnMode(level);
		}
	}

	/**
	 * Returns MODE_NA (-1) when no driver is held.
	 */
	public int getTxnMode() throws Exception {
		if (m_drv != null) {
			return m_drv.getTxnMode();
		}
		else {
			return MODE_NA;
		}
	}

	/**
	 * Also pushes the setting onto a driver already held; without a driver the setting is applied
	 * at the next connect.
	 */
	public void setForceCase(int forceCase) {
		m_forceCase = forceCase;
		if (m_drv != null) {
			m_drv.m_forceCase = forceCase;
		}
	}

	public int getForceCase() {
		return m_forceCase;
	}

	@Override
	protected void finalize() {
	}

	@Override
	public boolean isConnected() {
		return (!(m_drv == null) && m_drv.isConnected());
	}

	@Override
	public boolean isActive() {
		// True when the driver has run a query or update since the last commit, rollback or
		// resetStates.
		return (!(m_drv == null) && m_drv.m_mode != MODE_NA);
	}

	public static Map getConfig() {
		return m_config;
	}

	/**
	 * Drops a cached entry so the next getDBInfo for that ID reads usm_db again.
	 */
	public static void removeDBInfo(String ID) {
		m_dbInfo.remove(ID);
	}

	/**
	 * Null and the six system IDs resolve to the "mdb" entry loaded at startup. Other IDs are
	 * looked up once in usm_db through a separate CaDBCPDataSource and cached only when a row is
	 * found. With no row, or a failed lookup, an empty or partly filled Properties is returned and
	 * not cached, so the next call tries again.
	 */
	public static Map getDBInfo(String ID) throws Exception {
		if (ID == null || isSystemDB(ID)) {
			ID = "mdb";
		}
		Map props = (Map) m_dbInfo.get(ID);
		if (props == null) {
			// Properties is a Hashtable, so a null column value makes put throw; that lands in the
			// catch below, which rolls back and returns what was filled so far.
			props = new Properties();
			CaDBCPDataSource dbs = null;
			try {
				dbs = new CaDBCPDataSource();
				dbs.connect("mdb");
				if (dbs.isConnected()) {
					Iterator itr = dbs.executeQuery("select * from usm_db where db_id = ?", Arrays.asList(new Object[] { ID }));

					if (itr.hasNext()) {
						DBObject obj = (DBObject) itr.next();
						if (obj != null) {
							props.put("icdbclass", obj.getString("db_class"));
							props.put("icdburl", obj.getString("db_url"));
							props.put("icloginid", obj.getString("login_id"));
							props.put("icpassword", obj.get("password"));
							props.put("ictype", obj.getString("type"));
							props.put("icautocommit", obj.getString("autocommit"));
							props.put("icnormalizetimestamps", obj.getString("normalize_timestamps"));
							// put into cache
							m_dbInfo.put(ID, props);
						}
					}
					// The commit ends the read on the lookup connection before the finally block
					// disconnects it.
					dbs.commit();
				}
				else {
					if (log.isInfoEnabled()) {
						log.info("is not connected");
					}
				}
			}
			catch (Exception e) {
				if (log.isErrorEnabled()) {
					log.error("in getting Database :" + ID, e);
				}
				if (dbs != null) {
					dbs.rollback();
				}
			}
			finally {
				if (dbs != null) {
					dbs.disconnect();
				}
			}
		}
		return props;
	}

	/**
	 * The comparison ignores case, and ID must not be null.
	 */
	public static boolean isSystemDB(String ID) {
		return (((ID.equalsIgnoreCase("billingdb"))
				|| (ID.equalsIgnoreCase("commondb"))
				|| (ID.equalsIgnoreCase("sladb"))
				|| (ID.equalsIgnoreCase("smdb"))
				|| (ID.equalsIgnoreCase("workflowdb"))
				|| (ID.equalsIgnoreCase("mdb"))));
	}

	@Override
	public String getDomain() {
		return m_domain;
	}

	@Override
	public String getID() {
		return m_id;
	}

	@Override
	public String getName() {
		return m_name;
	}

	@Override
	public int getType() {
		return m_dbType;
	}

	@Override
	public int getCount() {
		return m_rowCount;
	}

	/**
	 * Values that are not DBObjects pass through unchanged; for a DBObject, the object its onLoad
	 * returns takes the fetched object's place in the result list.
	 */
	protected IDataObject onLoad(IDataObject obj) throws Exception {
		if (obj instanceof DBObject) {
			return ((DBObject) obj).onLoad();
		}
		return obj;
	}

	protected void prePersist(IDataObject obj) throws Exception {
		if (obj instanceof DBObject) {
			((DBObject) obj).prePersist();
		}
	}

	/**
	 * Renders a value as SQL literal text for direct insertion. Null becomes null and strings are
	 * quoted with embedded quotes doubled. Dates use the dialect's date syntax, collections and
	 * iterators become comma-separated lists of rendered elements, and anything else uses toString
	 * without quotes.
	 */
	@Override
	public String getQueryExpr(Object obj) throws Exception {
		if (obj == null) {
			return "null";
		}
		if (obj instanceof String) {
			// handle embeded single quote(s)
			String s = (String) obj;
			int n = 0;

			// Each quote found is doubled and the search skips past both quotes, so O'Brien
			// becomes 'O''Brien': the quote at 1 is doubled, the search resumes at 3 and finds no
			// more.
			while ((n = s.indexOf("'", n)) >= 0) {
				s = s.substring(0, n) + "'" + s.substring(n);
				n += 2;
			}
			return "'" + s + "'";
		}
		if (obj instanceof wv.Date) {
			obj = CADate.convert((wv.Date) obj);
		}
		if (obj instanceof Calendar) {
			obj = new CADate((Calendar) obj);
		}
		// date/time
		if (obj instanceof CADate) {
			CADate date = (CADate) obj;

			// Oracle uses to_date with an explicit MM/DD/YYYY HH24:MI:SS mask, Access wraps
			// yyyy-MM-dd HH:mm:ss text in #, generic uses date('MM/dd/yyyy HH:mm:ss'), and types 2
			// to 6 use CAST(... as DATETIME).
			switch (getType()) {
			case 0: // generic
				return "date('" + date.toString("MM/dd/yyyy HH:mm:ss") + "')";
			case 1: // oracle
				return "to_date('" + date.toString("MM/dd/yyyy HH:mm:ss") + "','MM/DD/YYYY HH24:MI:SS')";
			case 7: // access
				return "#" + date.toString("yyyy-MM-dd HH:mm:ss") + "#";
			default:
				return "CAST('" + date.toString("yyyy-MM-dd HH:mm:ss") + "' as DATETIME)";
			}
		}
		// collection of objects
		if (obj instanceof Collection) {
			obj = ((Collection) obj).iterator();
		}
		// iterator of objects
		if (obj instanceof Iterator) {
			// A list of "a" and 5 renders as 'a', 5, and an empty collection renders as an empty
			// string. The iterator passed in is used up.
			StringBuffer buf = new StringBuffer();
			Iterator i = (Iterator) obj;
			if (i.hasNext()) {
				buf.append(getQueryExpr(i.next()));
			}
			while (i.hasNext()) {
				buf.append(", ").append(getQueryExpr(i.next()));
			}
			return buf.toString();
		}
		return obj.toString();
	}

	/**
	 * Joins exactly two values into the dialect's concatenation expression.
	 */
	public String getConcatExpr(Object v1, Object v2) {
		ArrayList v = new ArrayList();
		v.add(v1);
		v.add(v2);
		return getConcatExpr(v.iterator());
	}

	/**
	 * Values are inserted with toString and not quoted, so callers pass column names or literals
	 * already rendered. Empty input gives "", and a single value is returned as it is (null as
	 * "null").
	 */
	public String getConcatExpr(Iterator values) {
		if (!values.hasNext()) {
			return "";
		}
		Object v1 = values.next();

		if (!values.hasNext()) {
			return (v1 == null) ? "null" : v1.toString();
		}
		StringBuffer buf = new StringBuffer();
		int n = 0;

		switch (getType()) {
		// SQL Server chains with +, so a, b, c gives (a + b + c).
		case 2: // sqlserver
			buf.append("(").append(v1);
			while (values.hasNext()) {
				buf.append(" + ").append(values.next());
			}
			buf.append(")");
			break;

		// Other types nest two-argument concat: for a, b, c the loop writes concat(a, and then
		// concat(b, leaving n at 2, then appends c and two closing parens, giving concat(a,
		// concat(b, c)).
		default: // oracle, etc
			while (values.hasNext()) {
				buf.append("concat(").append(v1).append(", ");
				v1 = values.next();
				n++;
			}
			buf.append(v1);
			for (; n > 0; n--) {
				buf.append(")");
			}
		}
		return buf.toString();
	}

	/**
	 * Type 0 maps to varchar, 1 to integer, 3 to date or datetime, and any other code to float.
	 * Oracle uses the to_char, to_date and to_number functions instead, and Access returns the
	 * value uncast. For x with type 1: generic gives integer(x), Oracle gives to_number(x), and
	 * the rest give CAST(x as integer).
	 */
	public String getCastExpr(String value, int type) {
		switch (getType()) {
		case 0: { // generic CA specific expression
			String toType;
			switch (type) {
			case 0:
				toType = "varchar";
				break;
			case 1:
				toType = "integer";
				break;
			case 3:
				toType = "date";
				break;
			default:
				toType = "float";
				break;
			}
			return toType + "(" + value + ")";
		}
		case 1: { // oracle
			String toType;
			switch (type) {
			case 0:
				toType = "to_char";
				break;
			case 3:
				toType = "to_date";
				break;
			default:
				toType = "to_number";
				break;
			}
			return toType + "(" + value + ")";
		}
		case 7: // access
			return value;
		default: { // using SQL_Convert^SQL_Expr
			String toType;
			switch (type) {
			case 0:
				toType = "varchar";
				break;
			case 1:
				toType = "integer";
				break;
			case 3:
				toType = "datetime";
				break;
			default:
				toType = "float";
				break;
			}
			return "CAST(" + value + " as " + toType + ")";
		}
		}
	}

	/**
	 * newObject already resolves the keys, falling back to driver metadata, so this returns what
	 * newObject stored.
	 */
	public String[] getPrimaryKeys(String table) throws Exception {
		IDataObject obj = newObject(table);
		return obj.getPrimaryKeys();
	}

	/**
	 * Keys declared on the object win; otherwise they are read from the driver for the object's
	 * table, which needs a held driver.
	 */
	public String[] getPrimaryKeys(IDataObject obj) throws Exception {
		String[] keys = obj.getPrimaryKeys();
		if (keys == null || keys.length == 0) {
			keys = m_drv.getPrimaryKeys(obj.getDataClass());
		}
		return keys;
	}

	@Override
	public boolean containsClass(String name) throws Exception {
		// Returns false when no driver is held, without connecting.
		return (m_drv == null) ? false : m_drv.containsClass(name);
	}

	@Override
	public Vector getClassList() throws Exception {
		// These metadata calls reconnect with the bound ID first, so the instance must already be
		// connected with an ID; with m_id null, connect returns early and m_drv stays null.
		connect(m_id, m_domain);
		return m_drv.getClassList();
	}

	public Vector getClassList(String tableNamePattern) throws Exception {
		connect(m_id, m_domain);
		return m_drv.getClassList(tableNamePattern);
	}

	@Override
	public Map<String, DBObject> getMetaData(String tableName) throws Exception {
		connect(m_id, m_domain);
		return m_drv.getMetaData(tableName);
	}

	@Override
	public Vector getFieldList(String className) throws Exception {
		connect(m_id, m_domain);
		return m_drv.getFieldList(className);
	}

	@Override
	public IDataObject createNewID(IDataObject obj) throws Exception {
		// Returns the object unchanged; no identifier is generated here.
		return obj;
	}

	@Override
	public IDataObject getObject(String table, int objectID) throws Exception {
		Object[] keys = new Object[] { Integer.valueOf(objectID) };
		return getObject(table, keys);
	}

	@Override
	public IDataObject getObject(String table, Object objectID) throws Exception {
		Object[] keys = new Object[] { objectID };
		return getObject(table, keys);
	}

	/**
	 * Builds key1=? AND key2=? from the table's primary keys and binds the values in objectID
	 * order: keys a, b with values 1, 2 query a=? AND b=? with 1 and 2. Throws when the table has
	 * no keys or the counts differ, and returns only the first row, or null.
	 */
	@Override
	public IDataObject getObject(String table, Object[] objectID) throws Exception {
		String[] keys = getPrimaryKeys(table);
		if (keys == null || keys.length == 0) {
			throw new Exception("No primary keys defined for table: " + table);
		}
		if (keys.length != objectID.length) {
			throw new IllegalArgumentException("Number of primary key values does not match that of object");
		}
		StringBuilder sql = new StringBuilder();
		sql.append(keys[0]).append("=?");
		for (int n = 1; n < objectID.length; n++) {
			sql.append(" AND ");
			sql.append(keys[n]).append("=?");
		}
		Iterator<IDataObject> i = queryObjects(table, sql.toString(), Arrays.asList(objectID));
		return (i.hasNext()) ? i.next() : null;
	}

	@Deprecated
	@Override
	public Iterator queryObjects(String table, String whereSQL) throws Exception {
		return queryObjects(table, whereSQL, null, 0, -1);
	}

	@Override
	public Iterator queryObjects(String table, String whereSQL, List substitutions) throws Exception {
		return queryObjects(table, whereSQL, substitutions, 0, -1);
	}

	@Override
	public Iterator queryObjects(String table, String whereSQL, Object... substitutions) throws Exception {
		return queryObjects(table, whereSQL, Arrays.asList(substitutions), 0, -1);
	}

	@Deprecated
	@Override
	public Iterator queryObjects(String table, String whereSQL, int start, int count) throws Exception {
		return queryObjects(table, whereSQL, null, start, count);
	}

	/**
	 * Text starting with "select" in any case runs as given. Anything else, including null and
	 * strings shorter than six characters, is treated as a where clause on table, so users with
	 * id=? becomes select * from users where id=?. Null, empty or "*" select the whole table.
	 */
	@Override
	public Iterator<IDataObject> queryObjects(String table, String whereSQL, List substitutions, int start, int count) throws Exception {
		String sql = whereSQL;
		if (sql == null || sql.length() < 6 || !sql.substring(0, 6).equalsIgnoreCase("select")) {
			StringBuffer buf = new StringBuffer("select * from ");
			buf.append(table);
			if (whereSQL != null && whereSQL.length() > 0 && !whereSQL.equals("*")) {
				buf.append(" where ");
				buf.append(whereSQL);
			}
			sql = buf.toString();
		}
		// execute query (assumes already in correct format - does not normalize
		// SQL)
		return doSelect(table, sql, substitutions, start, count);
	}

	/**
	 * Returns an empty Vector when no driver is held.
	 */
	public Vector<DBObject> getQueryFields() throws Exception {
		return (m_drv == null) ? new Vector() : m_drv.getQueryFields();
	}

	@Deprecated
	@Override
	public Iterator<IDataObject> executeQuery(String sql) throws Exception {
		return executeQuery(sql, null, 0, -1);
	}

	@Override
	public Iterator<IDataObject> executeQuery(String sql, List substitutions) throws Exception {
		return executeQuery(sql, substitutions, 0, -1);
	}

	@Override
	public Iterator<IDataObject> executeQuery(String sql, Object... substitutions) throws Exception {
		return executeQuery(sql, Arrays.asList(substitutions), 0, -1);
	}

	@Deprecated
	@Override
	public Iterator<IDataObject> executeQuery(String sql, int start, int count) throws Exception {
		return executeQuery(sql, null, start, count);
	}

	@Override
	public Iterator<IDataObject> executeQuery(String sql, List substitutions, int start, int count) throws Exception {
		return executeQuery(null, sql, substitutions, start, count);
	}

	@Override
	public Iterator<IDataObject> executeQuery(String table, String sql, List substitutions) throws Exception {
		return executeQuery(table, sql, substitutions, 0, -1);
	}

	/**
	 * With no table given, the table is the first word after a lower-case " from ": for select a
	 * from t1,t2 where x that word is t1,t2, which is cut at the comma to t1. If " from " is
	 * absent or at index 0, table stays null and rows come back as plain OBJECT rows.
	 */
	@Override
	public <X extends IDataObject> Iterator<X> executeQuery(String table, String sql, List<?> substitutions, int start, int count) throws Exception {
		if (table == null) {
			// check for 'from' table in query
			int k1 = sql.indexOf(" from ");
			int k2 = sql.indexOf(" ", k1 + 6);
			if (k1 > 0) {
				if (k2 < 0) {
					k2 = sql.length();
				}
				table = sql.substring(k1 + 6, k2);
				if ((k2 = table.indexOf(',')) > 0) {
					table = table.substring(0, k2);
				}
			}
		}
		// execute query (assuming already in correct format)
		return (Iterator<X>) (Iterator) doSelect(table, sql, substitutions, start, count);
	}

	@Deprecated
	@Override
	public Iterator<IDataObject> executeSimpleQuery(String sql) throws Exception {
		return executeSimpleQuery(sql, null);
	}

	/**
	 * Rows are plain DBObjects with no table or primary keys, since createObject is false.
	 */
	@Override
	public Iterator<IDataObject> executeSimpleQuery(String sql, List<Object> substitutions) throws Exception {
		return doSelect(null, sql, substitutions, 0, -1, false);
	}

	/**
	 * Builds a JDBC call escape with one placeholder per argument and, when
	 * hasCallableStmtResultSet is true, one more at the end. Name p with two arguments and a
	 * result set gives { call p( ?, ?, ? )}; null arguments and no result set give { call p}; an
	 * empty argument array gives { call p(  )}.
	 */
	@Override
	public Iterator<IDataObject> executeStoredProcedure(String sp_name, boolean hasCallableStmtResultSet, Object... substitutions) throws Exception {
		List subLists = null;
		StringBuffer sql = null;
		boolean openflag = false;

		sql = new StringBuffer("{ call ").append(sp_name);

		if (substitutions != null) {
			subLists = Arrays.asList(substitutions);
			sql.append("( ");
			openflag = true;
			if (substitutions.length > 0) {
				sql.append("?");
			}

			for (int i = 1; i < (substitutions.length); i++) {
				sql.append(", ?");
			}
		}

		// The extra placeholder gets a leading comma only when argument placeholders come before
		// it.
		if (hasCallableStmtResultSet) {
			if (substitutions != null && substitutions.length > 0) {
				sql.append(", ");
			}

			if (!openflag) {
				sql.append("( ");
				openflag = true;
			}

			sql.append("?");
		}

		if (openflag) {
			sql.append(" )");
		}

		sql.append("}");

		if (log.isTraceEnabled()) {
			log.trace("QUERY=" + sql.toString());
		}

		return doSelect(null, sql.toString(), subLists, 0, -1, false, true, hasCallableStmtResultSet);
	}

	/**
	 * Builds the same call text as the other overload; a table name makes the rows typed objects
	 * of that table, and start and count page the results.
	 */
	@Override
	public Iterator<IDataObject> executeStoredProcedure(String sp_name, boolean hasCallableStmtResultSet, String tablename, int start, int count,
			Object... substitutions) throws Exception {
		List subLists = null;
		StringBuffer sql = null;
		boolean openflag = false;

		sql = new StringBuffer("{ call ").append(sp_name);

		if (substitutions != null) {
			subLists = Arrays.asList(substitutions);
			sql.append("( ");
			openflag = true;
			if (substitutions.length > 0) {
				sql.append("?");
			}

			for (int i = 1; i < (substitutions.length); i++) {
				sql.append(", ?");
			}
		}

		if (hasCallableStmtResultSet) {
			if (substitutions != null && substitutions.length > 0) {
				sql.append(", ");
			}

			if (!openflag) {
				sql.append("( ");
				openflag = true;
			}

			sql.append("?");
		}

		if (openflag) {
			sql.append(" )");
		}

		sql.append("}");

		if (tablename == null) {
			return doSelect(null, sql.toString(), subLists, start, count, false, true, hasCallableStmtResultSet);
		}

		return doSelect(tablename, sql.toString(), subLists, start, count, true, true, hasCallableStmtResultSet);
	}

	// ==== normalize query statment (for outer joins and such)
	private boolean isMatch(String sql, String token, int start) {
		// Whole-word, case-insensitive match at start: the characters just before and after must
		// not be letters, digits or underscore, and the string's ends count as spaces. In "a
		// order_x", order at 2 fails because '_' follows.
		int len = token.length();
		if ((start + len) <= sql.length() && sql.substring(start, start + len).equalsIgnoreCase(token)) {
			char c = (start > 0) ? sql.charAt(start - 1) : ' ';
			if (!Character.isLetterOrDigit(c) && c != '_') {
				int tlen = token.length();
				c = (start + tlen < sql.length()) ? sql.charAt(start + tlen) : ' ';
				return (!Character.isLetterOrDigit(c) && c != '_');
			}
		}
		return false;
	}

	/**
	 * Skips leading whitespace, one run of non-whitespace and the whitespace after it, and returns
	 * the index of the next word or the length. From 0 in "  abc  def" it returns 7.
	 */
	private int skipWord(String sql, int start) {
		int n;
		int len = sql.length();

		for (n = start; n < len; n++) {
			if (!Character.isWhitespace(sql.charAt(n))) {
				break;
			}
		}
		for (; n < len; n++) {
			if (Character.isWhitespace(sql.charAt(n))) {
				break;
			}
		}
		for (; n < len; n++) {
			if (!Character.isWhitespace(sql.charAt(n))) {
				break;
			}
		}
		return n;
	}

	/**
	 * Rewrites the ANSI join at start into the comma-join form with (+) markers; sql is returned
	 * unchanged when token is not there. With left join, "select * from a left join b on a.x=b.x
	 * where a.y=1" becomes "select * from a , b where a.x=b.x(+) and a.y=1"; left and right are
	 * the markers put after the left and right expressions.
	 */
	protected String normalizeOracle(String sql, int start, String token, String left, String right) {
		if (!isMatch(sql, token, start)) {
			return sql;
		}

		StringBuffer expr = new StringBuffer();

		// get join table name and join conditions
		int slen = sql.length();
		int tlen = token.length();
		int t1 = start + tlen;
		int t2 = skipWord(sql, t1);

		// look for join condition
		int s1, s2, s3;

		// Without an alias, s1 already lands on the condition; with one, s1 lands on "on", which
		// is skipped and left out of the output because the copied table text ends at t2.
		s1 = skipWord(sql, t2);
		if (sql.substring(s1, s1 + 2).equalsIgnoreCase("on")) {
			t2 = s1;
			s1 = skipWord(sql, s1);
		}

		// check for multiple conditions
		do {
			// check for condition
			for (s2 = s1; s2 < slen; s2++) {
				// Each condition is taken as the text before '=' plus the next word after it, and
				// "and" links further conditions; the loop stops at the first condition without an
				// '='.
				if (sql.charAt(s2) == '=') {
					break;
				}
			}
			if (s1 == s2) {
				break;
			}
			if (s2 == slen) {
				s2--;
			}
			char c = sql.charAt(s2);
			if (c != '=') {
				break;
			}

			// condition --> normalized join
			s3 = skipWord(sql, s2 + 1);

			String leftExpr = sql.substring(s1, s2).trim();
			String rightExpr = sql.substring(s2, s3).trim();

			expr.append(leftExpr).append(left);
			expr.append(rightExpr).append(right);

			if (!isMatch(sql, "and", s3)) {
				s1 = s3;
				break;
			}
			expr.append(" and ");
			s1 = s3 + 4;
		} while (true);
		int t3 = s1;

		// first part - stop at where or right paren
		int t4;
		boolean w = true;

		// The rest of the text is copied up to a ')' or just past an existing where, and the join
		// conditions go there followed by and; with no where, one is created.
		for (t4 = t3; t4 < slen; t4++) {
			char c = sql.charAt(t4);
			if (c == ')') {
				break;
			}
			else if (isMatch(sql, "where", t4)) {
				t4 += 6;
				w = false;
				break;
			}
		}

		// insert in correct location
		return sql.substring(0, start)
				+ "," + sql.substring(t1, t2) + sql.substring(t3, t4) + ((w) ? "where " : "") + expr.toString() + ((w) ? "" : " and ") + sql.substring(t4);
	}

	public double getVersionNumber() throws Exception {
		String version = m_drv.getDBVersion();
		boolean dot = false;
		int n;
		for (n = 0; n < version.length(); n++) {
			char c = version.charAt(n);
			if (!Character.isDigit(c)) {
				if (c != '.') {
					break;
				}
				else {
					if (dot) {
						break;
					}
					dot = true;
				}
			}
		}
		return Double.parseDouble(version.substring(0, n));
	}

	/**
	 * Adapts the trimmed SQL to the dialect; types other than 1, 2 and 3 get only the trim.
	 */
	public String normalizeSQL(String sql) throws Exception {
		int n = 0;
		sql = sql.trim();
		switch (getType()) {
		case 1: // oracle
			for (n = 0; n < sql.length(); n++) {
				// Quoted literals are skipped whole, so keywords inside strings are not rewritten.
				if (sql.charAt(n) == '\'') {
					while (++n < sql.length()) {
						if (sql.charAt(n) == '\'') {
							break;
						}
					}
				}
				else {
					// normalize left/right joins (for Oracle before 9)
					if (getVersionNumber() < 9.0) {
						sql = normalizeOracle(sql, n, "left join", "", "(+)");
						sql = normalizeOracle(sql, n, "right join", "(+)", "");
					}
					String token = null;
					String tname = null;
					token = "ifnull";
					if (isMatch(sql, token, n) && ((n + token.length()) < sql.length()) && sql.charAt(n + token.length()) == '(') {
						tname = "nvl";
					}
					if (tname != null) {
						int tlen = token.length();
						sql = sql.substring(0, n) + tname + sql.substring(n + tlen);
						// Moves n to the last character of nvl, so the loop's increment resumes
						// right after it.
						n += tname.length() - 1;
					}
				}
			}
			break;
		case 2: // sqlserver
			sql = normalizeSqlServer(sql);
			break;
		case 3: // sybase
			// Reserved words are bracketed: transaction, plan and order become [transaction],
			// [plan] and [order], and ifnull( becomes isnull(. Literals are skipped the same way
			// as for Oracle. select plan from t becomes select [plan] from t.
			for (n = 0; n < sql.length(); n++) {
				if (sql.charAt(n) == '\'') {
					while (++n < sql.length()) {
						if (sql.charAt(n) == '\'') {
							break;
						}
					}
				}
				else {
					String token = null;
					String tname = null;
					token = "transaction";
					if (isMatch(sql, token, n)) {
						tname = "[transaction]";
					}
					else {
						token = "plan";
						if (isMatch(sql, token, n)) {
							tname = "[plan]";
						}
						else {
							// "order by" is matched first and left alone, so only a standalone
							// order is bracketed; the next position cannot match again because it
							// lies inside a word.
							token = "order by";
							if (isMatch(sql, token, n)) {
								tname = null;
							}
							else {
								token = "order";
								if (isMatch(sql, token, n)) {
									tname = "[order]";
								}
								else {
									token = "ifnull";
									if (isMatch(sql, token, n)
											&& ((n + token.length()) < sql.length())
											&& sql.charAt(n + token.length()) == '(') {
										tname = "isnull";
									}
								}
							}
						}
					}
					if (tname != null) {
						int tlen = token.length();
						sql = sql.substring(0, n) + tname + sql.substring(n + tlen);
						// Adds the bracketed length minus one, so the loop goes on after the
						// replacement; for isnull this also steps over the following '('.
						n += tlen + 2 - 1;
					}
				}
			}
			break;
		}
		return sql;
	}

	// ========== QUERY & RELATED SUPPORT METHODS =====================
	protected Iterator<IDataObject> doSelect(String table, String sql, List substitutions, int start, int count) throws Exception {
		return doSelect(table, sql, substitutions, start, count, true);
	}

	protected Iterator<IDataObject> doSelect(String table, String sql, List substitutions, int start, int count, boolean createObject) throws Exception {
		return doSelect(table, sql, substitutions, start, count, createObject, false, false);
	}

	/**
	 * Runs every query: it connects, marks the driver as reading, runs the prepared statement, and
	 * copies the rows into a list before returning, so the returned iterator is already filled.
	 * start and count go to the driver, and a count below zero means no limit.
	 */
	@SuppressWarnings("unchecked")
	protected Iterator<IDataObject> doSelect(String table, String sql, List substitutions, int start, int count, boolean createObject, boolean isCallableStmt,
			boolean haveCallableStmtResultSet) throws Exception {
		connect(m_id, m_domain);
		if (count > 0) {
			if (log.isTraceEnabled()) {
				log.trace("Query " + (start + 1) + "-" + (start + count) + ": " + sql);
			}
		}
		else {
			if (log.isTraceEnabled()) {
				log.trace("Query: " + sql);
			}
		}
		// In debug mode, a read right after an uncommitted write throws.
		if (m_debug && m_drv.m_mode == MODE_WRITE) {
			throw new Exception("Read after write before commit detected!");
		}
		m_drv.m_mode = MODE_READ;
		// m_rowCount counts absolute row positions, so with start 10 and count 5 the loop stops
		// once it reaches 15, after five fetched rows.
		m_rowCount = start;

		// begin query
		IDataObject obj = (createObject) ? newObject(table) : new DBObject((String) null);
		obj.clear();
		Vector<IDataObject> list = new Vector<IDataObject>();
		int ret = 0;
		try {
			// Null or empty substitutions become a new empty LinkedList, so PreparedSql always
			// gets a list.
			if (substitutions == null || substitutions.size() == 0) {
				substitutions = new LinkedList();
			}

			WPFServlet.counter++;
			ret = m_drv.query(new PreparedSql(sql, substitutions, this.getType()), start, count, isCallableStmt, haveCallableStmtResultSet);

			if (log.isTraceEnabled()) {
				log.trace("Query values: " + substitutions.toString());
			}

			while ((count < 0 || m_rowCount < (start + count)) && m_drv.fetch(obj)) {
				obj.setPersistent();
				// handle field ID swapping on load (dependent on object)
				list.addElement(onLoad(obj));
				obj = (createObject) ? newObject(table) : new DBObject((String) null);
				obj.clear();
				m_rowCount++;
			}

			// When the page limit ended the loop, the rest of the result is dropped and the count
			// dropQuery returns is added to m_rowCount.
			if (count >= 0 && m_rowCount >= start + count) {
				m_rowCount += m_drv.dropQuery();
			}

			// for non-Oracle databases append the stored procedure return code
			if (isCallableStmt && haveCallableStmtResultSet && this.getType() != 1) {
				obj.add("ret_code", new Integer(ret));
				list.add(obj);
			}

			if (list.size() == m_rowCount) {
				if (log.isTraceEnabled()) {
					log.trace("Rows=" + list.size());
				}
			}
			else {
				if (log.isTraceEnabled()) {
					log.trace("Rows=" + list.size() + "/" + m_rowCount);
				}
			}
		}
		finally {
			// end query
			m_drv.endQuery();
		}
		return list.iterator();
	}

	// ==================== UPDATE SUPPORT METHODS ====================
	@Deprecated
	@Override
	public int executeUpdate(String sql) throws Exception {
		return executeUpdate(new PreparedSql(sql, new LinkedList(), this.getType()));
	}

	@Override
	public int executeUpdate(String sql, Object... substitutions) throws Exception {
		return executeUpdate(new PreparedSql(sql, Arrays.asList(substitutions), this.getType()));
	}

	/**
	 * The PreparedSql is built from the array of substitution lists, and the driver returns one
	 * count per batch entry.
	 */
	@Override
	public int[] executeBatchUpdate(String sql, List[] substitutions) throws Exception {
		PreparedSql preparedSql = new PreparedSql(sql, substitutions, this.getType());
		connect(m_id, m_domain);
		if (log.isTraceEnabled()) {
			log.trace("Update [PreparedSql]: " + preparedSql.getSql());
		}
		if (m_debug && m_drv.m_mode == MODE_READ) {
			throw new Exception("Write after read before commit detected!");
		}
		m_drv.m_mode = MODE_WRITE;
		WPFServlet.counter++;
		// The per-statement counts are returned, not stored, so getCount keeps its previous value.
		return m_drv.batchUpdate(preparedSql);
	}

	@Override
	public int executeUpdate(String sql, List substitutions) throws Exception {
		return executeUpdate(new PreparedSql(sql, substitutions, this.getType()));
	}

	/**
	 * Shared path for every single update, including save and destroy: it connects, checks for
	 * mixed reads and writes in debug mode, marks the driver as writing, and stores the affected
	 * row count for getCount.
	 */
	private int executeUpdate(PreparedSql preparedSql) throws Exception {
		connect(m_id, m_domain);
		if (log.isTraceEnabled()) {
			log.trace("Update [PreparedSql]: " + preparedSql.getSql());
			log.trace("  Params [PreparedSql]: " + preparedSql.getSubstitutions());
		}
		if (m_debug && m_drv.m_mode == MODE_READ) {
			throw new Exception("Write after read before commit detected!");
		}
		m_rowCount = 0;
		m_drv.m_mode = MODE_WRITE;
		WPFServlet.counter++;
		m_rowCount = m_drv.update(preparedSql);
		if (log.isTraceEnabled()) {
			log.trace("Rows=" + m_rowCount);
		}
		return m_rowCount;
	}

	/**
	 * A null table becomes OBJECT, which skips the primary key lookup; other tables get their keys
	 * resolved now, which may need a held driver.
	 */
	@Override
	public IDataObject newObject(String tableName) throws Exception {
		if (tableName == null) {
			tableName = "OBJECT";
		}
		DBObject obj = new DBObject(tableName);
		if (!tableName.equals("OBJECT")) {
			obj.setPrimaryKeys(getPrimaryKeys(obj));
		}
		return obj;
	}

	/**
	 * Relies on fields and values iterating in the same order. Null values are written inline as
	 * null and get no placeholder, so fields a, b with values 1, null give insert into T (a,b)
	 * values (?,null) bound to 1. Returns null when the object has no fields.
	 */
	protected PreparedSql getInsertPreparedSQL(IDataObject obj) throws Exception {
		Iterator i = obj.fields();
		if (!i.hasNext()) {
			return null;
		}
		StringBuffer sql = new StringBuffer("insert into ");
		sql.append(obj.getDataClass());
		sql.append(" (");
		List substitutions = new ArrayList();
		boolean first = true;

		// fields
		while (i.hasNext()) {
			if (!first) {
				sql.append(',');
			}
			sql.append((String) i.next());
			first = false;
		}

		// values
		sql.append(") values (");
		first = true;
		i = obj.values();
		while (i.hasNext()) {
			if (!first) {
				sql.append(',');
			}
			Object o = i.next();
			if (o != null) {
				sql.append('?');
				substitutions.add(o);
			}
			else {
				sql.append("null");
			}
			first = false;
		}
		sql.append(")");
		return new PreparedSql(sql.toString(), substitutions, this.getType());
	}

	/**
	 * Returns null for an unmodified object, or when no changed field belongs to the table.
	 * Fields, new values and old values are walked in lockstep, and fields missing from the
	 * table's field list are skipped.
	 */
	protected PreparedSql getUpdatePreparedSQL(IDataObject obj) throws Exception {
		if (!obj.isModified()) {
			return null;
		}
		StringBuilder sql = null;

		Iterator<?> i1 = obj.fields();
		Iterator<?> i2 = obj.values();
		Iterator<?> i3 = obj.oldValues();

		ArrayList<String> classFieldNames = new ArrayList<String>();
		String className = obj.getDataClass();
		// getFieldList reconnects and reads the column metadata on each update.
		Vector v = getFieldList(className);
		for (int i = 0; i < v.size(); i++) {
			DBObject db = (DBObject) v.elementAt(i);
			String name = (String) db.get("name");
			classFieldNames.add(name);
		}

		List<Object> substitutions = new ArrayList<Object>();
		while (i1.hasNext()) {

			String field = (String) i1.next();
			Object newv = i2.next();
			Object oldv = i3.next();

			if (classFieldNames.contains(field) && valueChanged(newv, oldv)) {
				if (sql == null) {
					sql = new StringBuilder("update ");
					sql.append(obj.getDataClass());
					sql.append(" set ");
				}
				else {
					sql.append(", ");
				}
				if (newv != null) {
					sql.append(field).append("=?");
					substitutions.add(newv);
				}
				else {
					sql.append(field).append("= null");
				}
			}
		}
		if (sql != null) {
			// The where part is built from the old key values and appended after the set list.
			return new PreparedSql(sql.toString(), substitutions, this.getType()).append(getWherePreparedSQL(obj));
		}
		return null;
	}

	/**
	 * Compares normalized forms: byte arrays by their Util.getUuiDString text and dates by epoch
	 * milliseconds. Two nulls count as unchanged, while null against non-null in either direction
	 * is a change. A java.util.Date and a CADate for the same instant compare as equal.
	 */
	public boolean valueChanged(Object newValue, Object oldValue) {
		Object newCompareValue = getCompareValue(newValue);
		Object oldCompareValue = getCompareValue(oldValue);
		if (newCompareValue == oldCompareValue) {
			return false;
		}
		if (oldCompareValue != null && oldCompareValue.equals(newCompareValue)) {
			return false;
		}
		return true;
	}

	Object getCompareValue(Object value) {
		Object ret = value;
		if (value != null) {
			if (value instanceof byte[]) {
				ret = Util.getUuiDString((byte[]) value);
			}
			else if (value instanceof CADate) {
				ret = ((CADate) value).getTimeInMillis();
			}
			else if (value instanceof java.util.Date) {
				ret = ((java.util.Date) value).getTime();
			}
			else if (value instanceof wv.Date) {
				ret = CADate.convert((wv.Date) value).getTimeInMillis();
			}
		}
		return ret;
	}

	/**
	 * Old values are bound for the primary keys, so a row whose key is being changed is still
	 * found; objects with no keys match on every field's old value. Keys [id] give where id=?
	 * bound to the old id.
	 */
	protected PreparedSql getWherePreparedSQL(IDataObject obj) throws Exception {
		StringBuffer sql = new StringBuffer().append(" where ");
		String[] keys = getPrimaryKeys(obj);
		List substitutions = new ArrayList();

		// if object has primary key, use that (as long as not old value changed
		// during update)
		if (keys != null && keys.length != 0) {
			sql.append(keys[0]).append("=?");
			substitutions.add(obj.getOld(keys[0]));
			for (int n = 1; n < keys.length; n++) {
				sql.append(" and ").append(keys[n]).append("=?");
				substitutions.add(obj.getOld(keys[n]));
			}
		}
		// otherwise include all fields
		else {
			Iterator i1 = obj.fields();
			Iterator i2 = obj.oldValues();
			if (i1.hasNext()) {
				sql.append((String) i1.next()).append("=?");
				substitutions.add(i2.next());
			}
			while (i1.hasNext()) {
				sql.append(" and ").append((String) i1.next()).append("=?");
				substitutions.add(i2.next());
			}
		}
		return new PreparedSql(sql.toString(), substitutions, this.getType());
	}

	/**
	 * Null objects are ignored. New objects are inserted and others updated; when no statement is
	 * built nothing runs and the object is not marked persistent. postPersist and setPersistent
	 * run only after a successful update, and a failure is logged and rethrown.
	 */
	@Override
	public void save(IDataObject obj) throws Exception {
		if (obj == null) {
			return;
		}
		// handle field ID swapping on save (dependent on object)
		prePersist(obj);
		PreparedSql sql;
		if (obj.isNew()) {
			sql = getInsertPreparedSQL(obj);
		}
		else {
			sql = getUpdatePreparedSQL(obj);
		}
		if (sql != null) {
			try {
				executeUpdate(sql);
				// Post persist is used to handle field swapping
				postPersist(obj);
			}
			catch (Exception e) {
				if (log.isErrorEnabled()) {
					log.error("Error while saving object:" + obj);
				}
				throw e;
			}
			obj.setPersistent();
		}
	}

	private void postPersist(IDataObject obj) throws Exception {
		if (obj instanceof DBObject) {
			((DBObject) obj).postPersist();
		}
	}

	/**
	 * Objects never stored are ignored; others are deleted with the same where clause that updates
	 * use.
	 */
	@Override
	public void destroy(IDataObject obj) throws Exception {
		if (obj == null || obj.isNew()) {
			return;
		}

		StringBuilder sql = new StringBuilder("delete from ");
		sql.append(obj.getDataClass());

		PreparedSql preparedSql = new PreparedSql(sql.toString(), new ArrayList(), this.getType());
		preparedSql = preparedSql.append(getWherePreparedSQL(obj));

		this.executeUpdate(preparedSql);
	}

	/**
	 * Setting NA makes isActive false, so commit and rollback do nothing until the next read or
	 * write.
	 */
	@Override
	public void resetStates() {
		m_rowCount = 0;
		if (m_drv != null) {
			m_drv.m_mode = MODE_NA;
		}
	}

	@Override
	public void commit() throws Exception {
		// States are reset before the driver commits, so a failing commit still leaves the
		// instance marked inactive.
		if (isActive()) {
			resetStates();
			m_drv.commit();
			if (log.isTraceEnabled()) {
				log.trace("Transaction committed");
			}
		}
	}

	@Override
	public void rollback() {
		// Errors are logged and swallowed, so callers cannot tell whether the rollback succeeded.
		try {
			if (isActive()) {
				resetStates();
				m_drv.rollback();
				if (log.isTraceEnabled()) {
					log.trace("Transaction rolled back.");
				}
			}
		}
		catch (Throwable th) {
			if (th.getMessage() == null) {
				if (log.isErrorEnabled()) {
					log.error("Rollback failed!");
				}
			}
			else {
				if (log.isErrorEnabled()) {
					log.error("Rollback failed: " + th.getMessage());
				}
			}
		}
	}

	public static Integer getMaxNumberOfConnections() {
		return m_drvMax;
	}

	public static Integer getCurrentNumberOfConnections() {
		return m_drvCount.get();
	}

	/**
	 * Returns null when the lookup throws, including when no driver is held.
	 */
	public Vector getMetaDataInfo(String table) {

		Vector vec = null;
		try {
			DBJDBC Obj = (DBJDBC) m_drv;
			vec = Obj.getFieldList(table);
		}
		catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("DBSOURCE for export and import", e);
			}
		}
		return vec;
	}

	/**
	 * Lower-cases the text, so matches ignore case; leading whitespace prevents a prefix match,
	 * while the brace form allows spaces after the brace.
	 */
	protected static boolean isProc(String sql) {
		sql = sql.toLowerCase();
		return sql.startsWith("exec ") || sql.startsWith("execute ") || sql.startsWith("execute procedure ") || sql.startsWith("call ")
				|| Pattern.compile("^\\{\\s*call\\s+.*").matcher(sql).matches();
	}

	/**
	 * Returns a dynamic proxy implementing d whose calls are handled by a DBObjectDaoProxy bound
	 * to this source.
	 */
	@Override
	public <D extends DBObjectDao> D buildDao(Class<D> d) {
		D dao = (D) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { d },
				new DBObjectDaoProxy(d, this));
		return dao;

	}

	/**
	 * Oracle names are upper-cased, and SQL Server names are prefixed with the mdb login ID
	 * whatever database this instance is bound to, so fn becomes user.fn when that login is user;
	 * other types and null pass through.
	 */
	@Override
	public String getFQFunctionName(String functionName) {
		String fqName = functionName;
		if (fqName == null) {
			return null;
		}
		switch (m_dbType) {
		case 0: // generic
			break;
		case 1: // oracle
			fqName = functionName.toUpperCase();
			break;
		case 4: // mysql
			break;
		case 2: // sqlserver
			String userName = String.valueOf(((HashMap) m_dbInfo.get("mdb")).get("icloginid"));
			fqName = userName + "." + functionName;
			break;
		}
		return fqName;
	}

	// MS Sql Server treats '[' inside a LIKE pattern as the start of a character
	// range, so every '[' in the quoted pattern after "like" is escaped as "[[]".
	// For example, like'%[0wv%]%' will translate as like'%[[]0wv%]%'
	public static String normalizeSqlServer(String sql) {

		// Splits on the whole word like in any case, keeps the first piece as it is, and rejoins
		// the rest trimmed with " like " between, so the spacing around like becomes single
		// spaces. Only pieces containing '[' are changed: the leading pattern literal is escaped
		// as described above, and the text after it is appended unchanged.
		String[] sqlToken = sql.split("(?i)\\blike\\b");
		String[] likeStr = new String[sqlToken.length];
		StringBuffer sb = new StringBuffer();
		sb.append(sqlToken[0]);
		for (int i = 1; i < sqlToken.length; i++) {
			likeStr[i] = sqlToken[i].trim();
			if (likeStr[i].indexOf("[") > -1) {
				likeStr[i] = likeStr[i].substring(0, likeStr[i].indexOf(39, 1) + 1).replaceAll("\\[", "\\[[]");
				sb.append(" like ");
				sb.append(likeStr[i]);
				sb.append(sqlToken[i].trim().substring(sqlToken[i].trim().indexOf(39, 1) + 1));
			}
			else {
				sb.append(" like ");
				sb.append(likeStr[i]);
			}
		}
		return sb.toString();
	}
	/**
	 * Removes the JDBC driver registered for the mdb URL from DriverManager, but only when MDB is
	 * configured and a URL is set. DriverManager.getDriver throws SQLException when no driver
	 * accepts the URL, and that exception is logged. Synchronized, so concurrent calls run one at
	 * a time.
	 */
	public synchronized static void deregisterDriver()
	{
		Driver driver;
		Map<String, Object> dbProps;
		dbProps = ((Map)m_dbInfo.get("mdb"));
		try
		{
			if (mdbConfigured && dbProps.get("icdburl")!=null) 
			{
			driver = DriverManager.getDriver(dbProps.get("icdburl").toString());
			if (driver != null)
			{
				DriverManager.deregisterDriver(driver);
				if (log.isTraceEnabled()) {
					log.trace("Driver de-registration is successfull");
					}
			}
			}
		}
		catch(SQLException e) {
			if (log.isErrorEnabled()) {
				log.error("Driver de-registeration exception:" + e.getMessage(), e);
			}
		}
		
	}
	
	/**
	 * Both read or write the held driver's timestamp, so they need a connected instance; connect
	 * refreshes that timestamp when it takes a pooled driver.
	 */
	public long getLastUsed() {
		return m_drv.m_lastTS.get();
	}

	public void setLastUsed(long lastUsed) {
		this.m_drv.m_lastTS.set(lastUsed);
	}
}
