/*
 * Extends CaDBCPDataSource with per-thread database sessions, a table-to-class mapping read from
 * CommonDB.properties, cached id allocation and queued change events. A static initializer loads
 * the properties, builds the reverse class-to-table map and the per-id lock objects, and picks the
 * usm_lastid SQL to match the database type. prePersist and createNewID give new rows an id from
 * getNextObjectID. That method hands out ids from an in-memory block and reserves a new block in
 * usm_lastid, through a dedicated per-table CommonDB, when the block runs out. Events from saves,
 * deletes and fireEvent are queued in m_events, posted after commit succeeds, and discarded by
 * rollback.
 */
package com.ca.usm.datasource;

import com.ca.usm.common.SetupConfiguration;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.events.EventManager;
import com.ca.usm.events.EventObject;
import com.ca.usm.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

public class CommonDB extends CaDBCPDataSource {
	

	private static final int SQL_SERVER_DEADLOCK_1205 = 1205;
	private static final Log log = LogFactory.getLog(CommonDB.class);
	public static final String COMMON_DB_ID = "commondb";

	public static final String EVENT_TYPE_ADD = "ADDED";
	public static final String EVENT_TYPE_MODIFY = "MODIFIED";
	public static final String EVENT_TYPE_DELETE = "DELETED";
	
	public static final int ORACLE_VIOLATION_OF_UNIQUE_CONSTRAINT = 1;
	public static final int SQL_SERVER_VIOLATION_OF_PRIMARY_KEY_CONSTRAINT = 2627; // Violation
																					// of
																					// PRIMARY
																					// KEY
																					// constraint
																					// '<constraint
																					// name>'.
																					// Cannot
																					// insert
																					// duplicate
																					// key
																					// in
																					// object
																					// '<object
																					// name>'.
	public static final String CONSTRAINT_VIOLATION_STATE = "23000";

	/**
	 * Not read anywhere in this class.
	 */
	static boolean m_bUseStoredProc = false;
	/**
	 * Set once any event has been queued, and never cleared, so commit checks the queue after that
	 * point.
	 */
	private boolean m_useEvents = false;
	/**
	 * Caches concrete classes that newObject has resolved, keyed by table name, so Class.forName
	 * runs only once per table.
	 */
	static Map<String, Class<?>> m_clsList = new ConcurrentHashMap();
	static Map m_props = null;
	/**
	 * Maps a configured value, such as a class name, back to the key prefix before its first dot,
	 * giving a table name for a class.
	 */
	static Map m_propsReversed = new ConcurrentHashMap();
	/**
	 * Events waiting for commit; every add and the copy-and-clear in commit hold eventsObj.
	 */
	private LinkedList<EventObject> m_events = new LinkedList<EventObject>();
	/**
	 * Lock objects keyed by lowercase "table.id". getDBForEachTable synchronizes on these while it
	 * creates the per-table data source.
	 */
	private static ConcurrentHashMap sequenceIds = new ConcurrentHashMap();
	/**
	 * A second set of locks under the same keys. getNextObjectID synchronizes on these, so id
	 * allocation and data source creation do not block each other.
	 */
	private static ConcurrentHashMap nextSequenceIds = new ConcurrentHashMap();
	/**
	 * One dedicated CommonDB per lowercase table name, shared by all threads for id allocation, so
	 * id transactions commit apart from the caller's session.
	 */
	public static Map<String, CommonDB> tableDataSources = new ConcurrentHashMap();
	private static final Object eventsObj = new Object();
	/**
	 * Guards creation of missing lock objects in getDBForEachTable, so two threads cannot install
	 * different locks for one table.
	 */
	private static final Object newObject = new Object();
	/**
	 * The default is replaced in the static initializer by SQL chosen from DBSource.type.
	 */
	private static String SELECT_LAST_ID_SQL = "select id from usm_lastid with (NOLOCK) where name=?";
	private static String UPDATE_LAST_ID_SQL = "update usm_lastid with (ROWLOCK) set id=? where name=?";
	private static String UPDATE_LAST_ID_BY_1_SQL = "update usm_lastid with (ROWLOCK) set id=id + 1 where name=?";
	private static final String INSERT_LAST_ID_SQL = "insert into usm_lastid (name, id) values(?,?)";
	// Retries of getNextObjectID made on this thread, so a lasting failure ends in its exception.
	private static final ThreadLocal<Integer> nextIdRetries = new ThreadLocal<Integer>();
	private static final int MAX_NEXT_ID_RETRIES = 10;

	/**
	 * Tables whose id columns updateLastIds must not run max(cast(... as int)) on; the match is
	 * exact and case-sensitive.
	 */
	private static final String[] NON_NUMERIC_ID_TABLES = { "usm_localization_ntext_value", "usm_localization_value",
			"usm_request_item_form", "usm_launchpad", "usm_search_node", "usm_report_data", "usm_report_dataview",
			"usm_tenant", "usm_asset", "usm_task", "usm_icon", "usm_report_variable", "usm_guinode", 
			"usm_dash","usm_report_layout"};

	//Keep track of next Id for each table
	private static ConcurrentHashMap<String, Integer> nextIds = new ConcurrentHashMap();

	//Keep track of delta of currently allocated next id for each table and next allocated id for each table
	private static ConcurrentHashMap<String, Integer> counterForNextIds = new ConcurrentHashMap();

	
	static {
		log.debug("1.Initializing CommonDB...");
		try {

			InputStream nameIs = null;
			// A system property naming the file path takes precedence; otherwise the file is
			// looked for under the usm.home directory.
			String cdbfile = System.getProperty("CommonDB.properties");
			if (cdbfile == null) {
				String home = System.getProperty("usm.home");
				if(home == null)
					home = System.getProperty("usm.home");
				log.debug("The home directory: " + home);
				cdbfile = home + File.separator + "CommonDB.properties";
			}

			// A missing or unreadable file is ignored here, so the two classpath lookups below act
			// as fallbacks.
			try {
				nameIs = new FileInputStream(cdbfile);
			} catch (Exception ee) {
			}

			if (nameIs == null)
				nameIs = CommonDB.class
						.getResourceAsStream("/com/ca/usm/datasource/CommonDB.properties");

			if (nameIs == null)
				nameIs = CommonDB.class.getClassLoader().getResourceAsStream(
						"CommonDB.properties");

			Properties props = new Properties();
			try {
				props.load(nameIs);
			} finally {
				// The stream is closed even if load fails, and the IOException still reaches the
				// outer catch.
				if (nameIs != null)
					nameIs.close();
			}

			// Copied into a ConcurrentHashMap so that later lookups from many threads need no
			// locking.
			m_props = new ConcurrentHashMap(props);
			processReversedProps();

			Properties dbProperties = SetupConfiguration.getDBSourceProperties();
			String dbType = (String) dbProperties.get("DBSource.type");
			// Oracle locks the row with "for update" and SQL Server uses NOLOCK/ROWLOCK hints; any
			// other type gets plain SQL.
			if ("oracle".equalsIgnoreCase(dbType)) {
				SELECT_LAST_ID_SQL = "select id from usm_lastid where name=? for update";
				UPDATE_LAST_ID_SQL = "update usm_lastid set id=? where name=?";
				UPDATE_LAST_ID_BY_1_SQL = "update usm_lastid set id=id + 1 where name=?";
			} else if ("sqlserver".equalsIgnoreCase(dbType)){
				SELECT_LAST_ID_SQL = "select id from usm_lastid with (NOLOCK) where name=?";
				UPDATE_LAST_ID_SQL = "update usm_lastid with (ROWLOCK) set id=? where name=?";
				UPDATE_LAST_ID_BY_1_SQL = "update usm_lastid with (ROWLOCK) set id=id + 1 where name=?";
			} else {
				SELECT_LAST_ID_SQL = "select id from usm_lastid where name=?";
				UPDATE_LAST_ID_SQL = "update usm_lastid set id=? where name=?";
				UPDATE_LAST_ID_BY_1_SQL = "update usm_lastid set id=id + 1 where name=?";
			}
			
		} catch (IOException ioex) {
			log.error("failed to load properties for CommonDB...", ioex);
		}
			nextIds = new ConcurrentHashMap();
			counterForNextIds = new ConcurrentHashMap();
		
		
	}

	// Create a reversed lookup map to find db table name by the java class
	// name
	private static void processReversedProps() {
		// For a key "usm_x.id" this registers both lock objects under "usm_x.id". For any dotted
		// key "usm_x.class" with value "com.a.X", it maps "com.a.X" to "usm_x". When values
		// repeat, the key visited last wins, in the map's iteration order.
		Iterator<?> iter = m_props.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			String val = (String) m_props.get(key);

			if (key.endsWith(".id")) {
				sequenceIds.put(key.trim().toLowerCase(), new Object());
				nextSequenceIds.put(key.trim().toLowerCase(), new Object());
			}
			int pos = key.indexOf(".");
			if (pos != -1) {
				key = key.substring(0, pos);
				m_propsReversed.put(val, key);
			}
		}
	}

	public static String getTableName(String className) {
		// Returns null when no property value equals the class name.
		return (String) m_propsReversed.get(className);
	}

	public static String getClassName(String classKey) {
		// Looks up "<classKey>.class" and trims it, since values in properties files can carry
		// trailing spaces.
		String className = (String) m_props.get(classKey + ".class");
		if (className != null)
			className = className.trim();
		return className;
	}

	public static CommonDB getDB(String dbID) throws Exception {
		// ThreadDbSession keeps one session per thread and id, so repeated calls on the same
		// thread return the same CommonDB.
		return (CommonDB) ThreadDbSession.get(dbID);
	}

	public static CommonDB getDB() throws Exception {
		return (CommonDB) ThreadDbSession.get(COMMON_DB_ID);
	}

	public static CommonDB getDBForEachTable(String tableName) throws Exception {
		// This fast path needs no lock once the table's data source exists.
		CommonDB ds = tableDataSources.get(tableName.toLowerCase());
		if (null != ds) {
			return ds;
		}

		Object lock = sequenceIds.get(tableName.toLowerCase() + ".id");
		synchronized (newObject) {
			// Read again under newObject, because another thread may have installed the lock after
			// the first read.
			lock = sequenceIds.get(tableName.toLowerCase() + ".id");
			if (null == lock) {
				lock = new Object();
				sequenceIds.putIfAbsent(tableName.toLowerCase() + ".id", lock);

				Object tempObject = new Object();
				nextSequenceIds.putIfAbsent(tableName.toLowerCase() + ".id", tempObject);
			}
		}
		// Under the per-table lock, the map is checked again so that only one CommonDB is created
		// and connected per table.
		synchronized (lock) {
			log.trace("Creating new commondb datasource for table " + tableName.toLowerCase());
			ds = tableDataSources.get(tableName.toLowerCase());
			if (null == ds) {
				ds = new CommonDB();
				log.trace("Trying to connect data source with id " + COMMON_DB_ID);
				ds.connect(COMMON_DB_ID, "", null, true);
				ds.setLastUsed(System.currentTimeMillis());
				// The transaction mode is set before the data source is published in
				// tableDataSources.
				ds.setTxnMode(4);
				log.trace("Connected successfully");
				tableDataSources.put(tableName.toLowerCase(), ds);
				log.trace("Putting into data source map table name " + tableName.toLowerCase());
			}
		}
		return ds;
	}

	public static CommonDB getExistingDB() throws Exception {
		// Reuses a session already bound to this thread, and opens one through getDB only when
		// none exists.
		CommonDB db = (CommonDB) ThreadDbSession.getExisting(COMMON_DB_ID);

		if (db == null)
			db = getDB();

		return db;
	}

	public static void freeDB() {
		freeDB(null, false);
	}

	public static void freeDB(String dbID) {
		freeDB(dbID, false);
	}

	public static void freeDB(String dbID, boolean force) {
		// A null or empty id falls back to COMMON_DB_ID. force removes the thread's session
		// outright, while the default only releases it.
		if (dbID == null || dbID.length() == 0)
			dbID = COMMON_DB_ID;

		if (force)
			ThreadDbSession.remove(dbID);
		else
			ThreadDbSession.release(dbID);
	}

	@Override
	protected void prePersist(IDataObject obj) throws Exception {
		String key = null;
		String eventType = null;
		String e_type = null;
		super.prePersist(obj);

		// Unchanged loaded objects produce neither a new id nor an event.
		if (!obj.isNew() && !obj.isModified())
			return;

		// The id is assigned before the event is built, so the event's ObjectID includes the new
		// key.
		if (obj.isNew())
			createNewID(obj);

		if (obj.isNew()) {
			eventType = EVENT_TYPE_ADD;
			e_type = "OBJECT_CREATED";
		} else if (obj.isModified()) {
			eventType = EVENT_TYPE_MODIFY;
			e_type = "OBJECT_CHANGED";
		} else {
			eventType = EVENT_TYPE_DELETE;
			e_type = "OBJECT_DELETED";
		}
		key = EventManager.getEventKey(obj.getDataClass(), eventType);

		if (log.isTraceEnabled()) {
			log.trace("The Key during OnSave is: " + key);
		}
		// Events are queued only for class and type pairs that EventManager has registered; the OR
		// keeps m_useEvents true once set.
		if (EventManager.isEventRegistered(key)) {

			log.trace("Loading Events...");
			m_useEvents = createEvent(obj, false, getID(), e_type) || m_useEvents;
		}
	}

	public void fireEvent(DBObject obj, String eventType) throws Exception {

		String key = null;
		String e_Type = null;
		if (eventType == null || eventType.equals(""))
			return;

		// Maps ADDED, MODIFIED and DELETED to OBJECT_CREATED, OBJECT_CHANGED and OBJECT_DELETED;
		// any other non-empty type leaves e_Type null.
		if (eventType.equals(EVENT_TYPE_ADD)) {
			e_Type = "OBJECT_CREATED";
		} else if (eventType.equals(EVENT_TYPE_MODIFY)) {
			e_Type = "OBJECT_CHANGED";
		}
		if (eventType.equals(EVENT_TYPE_DELETE)) {
			e_Type = "OBJECT_DELETED";
		}
		key = EventManager.getEventKey(obj.getDataClass(), eventType);

		if (log.isTraceEnabled()) {
			log.trace("The Key during fireEvent is: " + key);
		}
		if (EventManager.isEventRegistered(key)) {

			log.trace("Loading Events...");
			m_useEvents = createEvent(obj, false, getID(), e_Type) || m_useEvents;
		}
	}

	@Override
	public void destroy(IDataObject obj) throws Exception {
		// The delete event is built before super.destroy runs, from the object's current key and
		// field values.
		String key = EventManager.getEventKey(obj.getDataClass(), EVENT_TYPE_DELETE);

		log.trace("The Key during OnSave is: " + key);
		if (EventManager.isEventRegistered(key))
			m_useEvents = createEvent(obj, false, getID(), "OBJECT_DELETED") || m_useEvents;

		super.destroy(obj);
	}

	@Override
	public IDataObject newObject(String table) throws Exception {
		IDataObject newObject = null;

		// A null table goes straight to the base class.
		if (table == null)
			newObject = super.newObject(table);
		else if (m_clsList.containsKey(table)) {
			newObject = (IDataObject) ((Class<?>) m_clsList.get(table))
					.newInstance();
		} else {
			String className = getClassName(table);
			if (className == null)
				newObject = super.newObject(table);
			else {
				Class<? extends IDataObject> c = (Class<? extends IDataObject>) Class
						.forName(className);
				// An interface cannot be instantiated, so a dynamic proxy backed by a DBObject for
				// the table is built. It is not cached, so each call resolves the class again.
				if (c.isInterface())
					newObject = (IDataObject) Proxy.newProxyInstance(getClass()
							.getClassLoader(), new Class[] { c,
							IDataObject.class }, new DBObjectProxy(c,
							new DBObject(table)));
				else {
					m_clsList.put(table, c);
					newObject = c.newInstance();
				}
			}
		}

		return newObject;
	}

	@Override
	public IDataObject createNewID(IDataObject obj) throws Exception {
		// Only the first primary key is filled, and only when it is null or "-1". For example, a
		// new object whose key "id" is -1 gets the value getNextObjectID returns for its data
		// class.
		if (obj.isNew()) {
			String[] keys = getPrimaryKeys(obj);

			if (keys != null
					&& keys.length >= 1
					&& (obj.get(keys[0]) == null || obj.get(keys[0]).toString().equals("-1"))) {
				log.trace("In createNewID for object: "+obj.getDataClass());
				int newID = getNextObjectID(obj.getDataClass());
				obj.put(keys[0], newID);
			}
		}

		return obj;
	}

	public String getNextObjectIDAsString(String type) throws Exception {
		return String.valueOf(getNextObjectID(type));
	}

	public int getNextObjectID(String type) throws Exception {
		return getNextObjectID(type, null);
	}
	
	private static Boolean hasNonNumericId(String tableName) {
        // Exact, case-sensitive match against NON_NUMERIC_ID_TABLES.
        return Arrays.asList(NON_NUMERIC_ID_TABLES).contains(tableName);
    }

	private static void updateLastIds() {
	      CommonDB dbForEachRow = null;
	      String idField = null,tempIdField=null;
		// Resyncs usm_lastid with the data. For each "table.id" property it reads the column's
		// current maximum and writes it as that id's last value. Failures are logged and that
		// table is skipped.
		for (Object eachTable : m_props.keySet()) {
		  if (eachTable.toString().trim().endsWith(".id")) {
	            try {
    			// One session from getDB is reused for every table in the loop.
    			if(null == dbForEachRow ) {
    				 dbForEachRow = CommonDB.getDB();
    			}
	                idField = ((String) m_props.get(eachTable)).trim();
	                int totalRowCount = -1;
	                String tableName = eachTable.toString().substring(0, eachTable.toString().lastIndexOf('.'));
    			// Empty metadata means the table is absent, and listed non-numeric tables are
    			// skipped.
    			Map metadata = dbForEachRow.getMetaData(tableName);
    			if (!metadata.isEmpty() && !hasNonNumericId(tableName)) {
    			    log.trace("Table found :"+tableName);
    			    // Some configured id names differ from the real column name, so these are
    			    // mapped to the column that is queried.
    			    if (idField.equals("cost_pool_cp_id")) {
    			        tempIdField = "cp_id";
                        } else if (idField.equals("planning_set_ps_id")) {
                        tempIdField = "ps_id";
                        } else if (idField.equals("fiscal_period_fp_id")) {
                        tempIdField = "fp_id";
                        } else if (idField.equals("subscription_detail_id")) {
                            tempIdField = "id";
                        }  else if (idField.equals("dashboard_id")) {
                            tempIdField = "dash_id";
                        } else if (idField.equals("search_id")) {
                            tempIdField = "search_node_id";
                        } else {
                            tempIdField = idField;
                        }
    			    Iterator<IDataObject> i = dbForEachRow.executeQuery("select max( cast("+tempIdField+" as int) ) as "+tempIdField+ " from "+tableName, new LinkedList());
    				    if (i.hasNext()) {
                    				IDataObject row = i.next();
                    				Object obj = row.get(tempIdField);
                    				if (null != obj) {
                    				     // With no rows, max() yields null and the table's last id
                    				     // stays unchanged.
                    				     totalRowCount = Integer.parseInt( obj.toString() );
                    				}
                                }
                                if (totalRowCount != -1) {
                                    // Each table's update is committed on its own, so a later
                                    // failure does not undo earlier tables.
                                    int rowsUpdated = dbForEachRow.executeUpdate(UPDATE_LAST_ID_SQL, Arrays.asList(new Object[] { totalRowCount, idField }));
    				    			dbForEachRow.commit();
    				    			log.trace("Successfully updated last id value as " + totalRowCount + " for column " + idField + " for database table "+tableName+". Updated rows count: " + rowsUpdated );
                                }
                            } else {
    				    log.trace("Skipping unavailable table :"+tableName);
    				    continue;
    				}
                            } catch (ClassNotFoundException exception) {
                    log.trace("Unable to find class, may be removed or deprecated");
                    continue;
                            } catch (NumberFormatException exception) {
                    log.trace("Unable to cast String to integer : " + tempIdField);
                    continue;
                } catch (Exception exception) {
                    log.trace("Error while trying to update database ", exception);
                    continue;
                }
		  }
		}
	}

	public int getNextObjectID(String table, String idField) throws Exception {
		if (idField == null) {
			// Without an explicit field, the trimmed "<table>.id" property names the usm_lastid
			// row.
			String configuredIdField = (String) m_props.get(table + ".id");
			idField = configuredIdField == null ? null : configuredIdField.trim();
		}

		if (log.isDebugEnabled())
			log.debug("next ID for table: " + table + ", field=" + idField);

		if (idField == null)
			throw new IllegalArgumentException("Type/Table not supported: "	+ table);
		int nextId = -1;
		int rowsUpdated = -1;
		int errorCode=-1;
		String sqlState = null;
		boolean retry=false;
		// This call also registers the table's lock objects when they are missing, so it must run
		// before the nextSequenceIds lookup below.
		CommonDB dbForEachRow =  getDBForEachTable(table);
		dbForEachRow.setLastUsed(System.currentTimeMillis());
		Object lock = nextSequenceIds.get(table.toLowerCase() + ".id");

		// All allocation for one table is serialized on this lock, across every CommonDB instance.
		synchronized (lock) {
			Integer nextSequenceId = nextIds.get(table+ ".id");

			Integer counterForNextIdValue = counterForNextIds.get(table+ ".id");

			// usm_request is never buffered: each call reads the stored id, returns id + 1, and
			// increments the row by 1, which costs one round trip per id.
			if ((table.trim()).equalsIgnoreCase("usm_request")) {
				log.trace("Locking only "+ table + " column " + idField);
				try {
					Iterator<IDataObject> i = dbForEachRow.executeQuery(SELECT_LAST_ID_SQL, idField);
					log.trace("Executed select query ");
					if (i.hasNext()) {
						IDataObject row = i.next();
						nextId = row.getInteger("id", 0) + 1;
						log.trace("Trying to update database with nextid");
						// Zero rows updated means the usm_lastid row was not there to update, so
						// the whole call is retried.
						rowsUpdated = dbForEachRow.executeUpdate(UPDATE_LAST_ID_BY_1_SQL,Arrays.asList(new Object[] { idField }));
						if(rowsUpdated==0)
						{
							log.error("Retry ... next ID for table: " + table + ", field=" + idField);
							retry=true;
						}
					}
					dbForEachRow.commit();

				} catch (SQLException e) {
					sqlState = e.getSQLState();
					errorCode = e.getErrorCode();
					// A retry happens when getType() is 2 and the error is SQLState 40001 with
					// code 1205, or whenever the failure came before an id was read. A failure
					// after the id was read, or one left after MAX_NEXT_ID_RETRIES retries, is
					// rolled back and thrown.
					if ((dbForEachRow.getType() == 2 && "40001".equals(sqlState) && 1205 == errorCode) || (nextId == -1)) {
						retry = true;
					}
					log.error("SQLException occurred while creating the next id for " + table, e);
					dbForEachRow.rollback();
					if (!retry || (nextIdRetries.get() != null && nextIdRetries.get() >= MAX_NEXT_ID_RETRIES))
						throw e;

				} catch (Exception e) {
					log.error("CDB0010", e);
					dbForEachRow.rollback();
					throw e;
				}
			} else {
			    
			    // Serves ids from the block in memory. For example, with NEXT_ID_BUFFER_SIZE 10
			    // and stored id 500, a refill returns 501, stores 510 and sets the counter to 1.
			    // The next calls return 502 up to 510, raising the counter to 10, and then the
			    // following call refills and returns 511.
			    if ((null != nextSequenceId) && (null != counterForNextIdValue) && (counterForNextIdValue != NEXT_ID_BUFFER_SIZE)) {
					nextIds.put(table+ ".id", nextSequenceId + 1);
					counterForNextIds.put(table+ ".id", counterForNextIdValue+ 1);
					return nextSequenceId + 1;

				} else {
					log.trace("Locking only "+ table + " column " + idField);
					try {
						Iterator<IDataObject> i = dbForEachRow.executeQuery(SELECT_LAST_ID_SQL, idField);
						log.trace("Executed select query ");
						
						if (i.hasNext()) {
							IDataObject row = i.next();
							nextId = row.getInteger("id", 0) + 1;
							nextIds.put(table+ ".id", nextId);
							counterForNextIds.put(table+ ".id", 1);
							log.trace("Trying to update database with nextid");
							// Reserves the whole block at once by storing its last id, nextId +
							// NEXT_ID_BUFFER_SIZE - 1.
							rowsUpdated = dbForEachRow.executeUpdate(UPDATE_LAST_ID_SQL,Arrays.asList(new Object[] { nextId + NEXT_ID_BUFFER_SIZE - 1, idField }));
							if(rowsUpdated==0)
							{
								log.error("Retry ... next ID for table: " + table + ", field=" + idField);
								retry=true;
								nextIds.remove(table+ ".id");
							}
						} else {
							// With no usm_lastid row yet, the block starts at 10001 and a row is
							// inserted holding the block's last id.
							nextId = 10001;
							dbForEachRow.executeUpdate(INSERT_LAST_ID_SQL, Arrays.asList(new Object[] { idField, nextId + NEXT_ID_BUFFER_SIZE - 1 }));
							nextIds.put(table+ ".id", nextId);
							counterForNextIds.put(table+ ".id", 1);							
						}

						dbForEachRow.commit();
					} catch (SQLException e) {
						sqlState = e.getSQLState();
						errorCode = e.getErrorCode();
						// The cached block is dropped, so the next call reads the database again
						// instead of serving ids that may not have been committed.
						nextIds.remove(table+ ".id");
						if ((dbForEachRow.getType() == 2 && "40001".equals(sqlState) && 1205 == errorCode) || (nextId == -1)) {
							retry = true;
						}
						log.error("SQLException occurred while creating the next id for " + table, e);
						dbForEachRow.rollback();
						if (!retry || (nextIdRetries.get() != null && nextIdRetries.get() >= MAX_NEXT_ID_RETRIES))
							throw e;

					} catch (Exception e) {
						log.error("CDB0010", e);
						nextIds.remove(table+ ".id");
						dbForEachRow.rollback();
						throw e;
					}
				}
			}
		}
		
		// The retry count is kept per thread and restored in finally, so the limit applies to this
		// chain of calls only.
		if(retry)
		{
			log.debug("Detected deadlock in getNextObjectID(), trying to get next id again");
			Integer retries = nextIdRetries.get();
			nextIdRetries.set(retries == null ? 1 : retries + 1);
			try {
				return getNextObjectID(table,idField);
			} finally {
				nextIdRetries.set(retries);
			}
		}
		
		if (log.isDebugEnabled())
			log.debug("Got next ID for " + table + ": " + nextId);

		return nextId;
	}

	protected boolean createEvent(IDataObject obj, boolean forceDeleted,
			String component, String eventType) {
		log.trace("In create event");
		try {
			EventManager evtMgr = EventManager.getEventManager();

			if (evtMgr == null)
				return false;

			// ObjectID joins the primary key values with commas; for example, keys {a, b} with
			// values 5 and 7 give "5,7".
			String[] keys = obj.getPrimaryKeys();
			if (keys == null || keys.length == 0)
				return false;

			StringBuffer buf = new StringBuffer();
			for (int n = 0; n < keys.length; n++) {
				if (n > 0)
					buf.append(',');

				buf.append(obj.get(keys[n]));
			}

			String ObjectID = buf.toString();

			String userID = Util.getRequestUserID();
			String domainID = Util.getRequestDomainID();

			// An empty domain falls back to the service provider id, and an empty user becomes
			// "SYSTEM@<domain>".
			if (domainID.length() == 0)
				domainID = TenantHelper.getServiceProviderID();

			if (userID.length() == 0)
				userID = "SYSTEM@" + domainID;

			String description = component + ":" + eventType + " for "
					+ obj.getDataClass();

			if (log.isTraceEnabled()) {
				log.trace("DB event object: " + obj.getDataClass() + ": "
						+ ObjectID + ", " + eventType);
				log.trace("DB event Component:" + component);
			}

			EventObject evtObj = new EventObject(userID, domainID, component,
					null, obj.getDataClass(), eventType,
					"DATABASE", description, ObjectID);

			Properties newProps = new Properties();
			Properties oldProps = new Properties();
			// Load NEWLY INSERTED & CHANGED values
			Iterator<?> fieldIter = obj.fields();
			Iterator<?> newValueIter = obj.values();
			Iterator<?> oldValueIter = obj.oldValues();

			// Fields, new values and old values are read in step, so the iterators must have the
			// same order and length. The type suffix comes from the new value, or from the old
			// value when the new one is null.
			while (fieldIter.hasNext()) {
				String field = (String) fieldIter.next();
				Object value = newValueIter.next();
				Object oldVal = null;
				if (oldValueIter != null)
					oldVal = oldValueIter.next();

				Object type = value == null ? oldVal : value;
				if (type == null)
					field = field + "!String";
				else {
					if (type instanceof Integer)
						field = field + "!Integer";
					else if (type instanceof Date)
						field = field + "!Date";
					else if (type instanceof Double)
						field = field + "!Double";
					else
						field = field + "!String";
				}
				// Nulls are stored as "NIL" because Properties does not accept null values. For
				// example, a field "name" with new "x" and no old value gives name!String mapped
				// to "x" in the new props and to "NIL" in the old ones.
				newProps.put(field, value == null ? "NIL" : value);
				oldProps.put(field, oldVal == null ? "NIL" : oldVal);
			}

			if (log.isDebugEnabled()) {
				log.trace("Old Values:\n" + oldProps.toString());
				log.trace("New Values:\n" + newProps.toString());
			}

			evtObj.addDetail(oldProps, newProps);
			synchronized (eventsObj) {
				this.m_events.add(evtObj);
			}
		} catch (Exception ex) {
			log.error("CDB0015", ex);
		}
		// Returns true even when building the event threw; false only when there is no event
		// manager or no primary key.
		return true;
	}

	/**
	 * add an event to a postevent list for later firing.
	 */
	public void addToPostEvent(EventObject evtObj) {
		if (log.isTraceEnabled())
			log.trace("Event Object added to PostEvent List:"
					+ evtObj.getEventType() + ":" + evtObj.getObjectID());
		synchronized (eventsObj) {
			this.m_events.add(evtObj);
		}
		m_useEvents = true;
	}
	
    /**
     * Commit the transaction
    */
    public void onlyCommit() throws Exception {
        // Commits without posting queued events; they stay in m_events until commit() runs.
        super.commit();
    }

	@Override
	public void commit() throws Exception {
		super.commit();

		// Events are posted only after the database commit succeeds.
		if (m_useEvents && !this.m_events.isEmpty()) {
			LinkedList<EventObject> clonedEvents = null;
			// The queue is copied and cleared under the lock, so posting happens outside the lock
			// and events queued meanwhile wait for the next commit.
			synchronized (eventsObj) {
				clonedEvents = new LinkedList(m_events);
				m_events.clear();
			}
			if (null != clonedEvents && clonedEvents.size() > 0) {
				log.trace("Into create event:commit");
				try {
					EventManager evtMgr = EventManager.getEventManager();
					if (null != evtMgr) {
						for (EventObject eventObject : clonedEvents) {
							log.trace("Trying to post event with id " + eventObject.getTransactionID());
							evtMgr.postEvent(eventObject);
						}
					}
				} catch (Throwable th) {
					String msg = th.getMessage();
					if (msg == null)
						msg = "Post events failed";

					log.error("Failed to post events: " + msg);
				}
				clonedEvents = null;
			}
		}
		
	}

	@Override
	public void rollback() {
		super.rollback();
		// Queued events for work that was rolled back are discarded and never posted.
		this.m_events.clear();
	}

}
