package com.ca.usm.datasource;

import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** A database driver abstract API and extended helper functions. Provides a common API for accessing
 * many different databases.
 */

public abstract class DBDriver
{
    /**
     * Static and keyed on DBDriver, so every instance of every subclass shares this one logger.
     */
    private static final Log          log          = LogFactory.getLog(DBDriver.class);

    /** An opaque list of properties representing connection parameters. */
    Map                               m_prop       = new ConcurrentHashMap();

    /** The current transaction mode. */
    int                               m_mode       = -1;

    /** The table name case forcing mode: 1 forces upper case, 2 lower case, anything else leaves the name as is. */
    int                               m_forceCase  = 2;

    /** The last timestamp used. */
    AtomicLong                        m_lastTS     = new AtomicLong(0);

    /** Initialize the driver with connection parameters.
     * @param prop
     *            The driver initialization parameters; they are added to the driver properties.
     * @throws Exception
     *             if any exception occurs.
     */
    @SuppressWarnings("unchecked")
    public void initialize (final Map prop) throws Exception
    {
        // Merges into the existing properties rather than replacing them. Repeated calls overwrite
        // matching keys and never remove old ones. A ConcurrentHashMap rejects null keys and
        // values, so a map holding either throws NullPointerException here.
        m_prop.putAll(prop);
    }

    /** Diagnostic logging. */
    protected void log (final int level, final String message)
    {

    }

    /**
     * Convert an SQL name based on the force table case forcing.
     * 
     * @param in
     * @return
     */
    protected String doCase (final String in)
    {
        // The default mode 2 lower-cases every name passed through here. Modes 1 and 2 call a
        // method on the input, so a null name throws NullPointerException; other modes return null
        // unchanged.
        switch (m_forceCase)
        {
            case 1:
                return in.toUpperCase();
            case 2:
                return in.toLowerCase();
            default:
                // Any value other than 1 or 2, including the unset -1 used elsewhere, leaves the
                // name exactly as supplied.
                return in;
        }
    }

    /** Retrieve an opaque map of initialization properties. */
    protected Map getProperties ()
    {
        // Returns the live map, not a copy, so changes made by callers are seen by the driver.
        return m_prop;
    }

    /**
     * Get any internal resources allocated for this driver instance.
     * 
     * @throws Exception
     *             for any exception
     * @see DBConnector#getResource(String, Object[])
     */
    public void allocate () throws Exception
    {
    }

    /**
     * Release any internal resources allocated for this driver instance.
     * 
     * @throws Exception
     *             for any exception
     * @see DBConnector#freeResource(String, Object[], Object)
     */
    public void release () throws Exception
    {
    }

    /**
     * Free any statement resources which may be allocated for the current query.
     * 
     * @throws Exception
     *             for any exception
     */
    private void freeStatement () throws Exception
    {
    }

    /** Probe the database for the version string. */
    public abstract String getDBVersion () throws Exception;

    /**
     * Open a connection to the database.
     * 
     * @throws Exception
     *             for any exception
     */
    public abstract void connect () throws Exception;

    /**
     * Close the connection to the database.
     * 
     * @throws Exception
     *             for any exception
     */
    public abstract void disconnect () throws Exception;

    /** Return true if a connection to the database is open. */
    public abstract boolean isConnected ();

    /**
     * Test a class name for existence.
     * 
     * @throws Exception
     *             for any exception
     */
    public boolean containsClass (final String cls) throws Exception
    {
        // Fetches the whole class list on every call and compares with equals, so the match is
        // case-sensitive and doCase is not applied to the argument.
        return getClassList().contains(cls);
    }

    /**
     * Set the transaction processing mode.
     * 
     * @param mode
     *            may be one of AUTOCOMMIT, READ_ONLY, or WRITE_ONLY, DELETE_ONLY
     * @throws Exception
     *             for any exception
     * @see DBConnector#setTxnMode
     */
    public abstract void setTxnMode (int mode) throws Exception;

    /**
     * Fetch the transaction processing mode.
     * 
     * @throws Exception
     *             for any exception
     * @see DBConnector#getTxnMode
     */
    public abstract int getTxnMode () throws Exception;

    /**
     * Get the vector of class names available for queries.
     * 
     * @return an enumeration of all classes for which metadata is available
     * @throws Exception
     *             for any exception
     * @see #containsClass The metadata may be hidden and used internally for other purposes.
     */
    public abstract Vector getClassList () throws Exception;

    /**
     * Get the vector of class names available for queries.
     * 
     * @param match
     *            SQL wildcard match pattern in native terms
     * @return an enumeration of all classes for which metadata is available
     * @throws Exception
     *             for any exception
     * @see #containsClass The metadata may be hidden and used internally for other purposes.
     */
    public abstract Vector getClassList (String match) throws Exception;

    /**
     * Get the meta data for the specified table name.
     * 
     * @throws Exception
     *             for any exception
     */
    public abstract Map<String, DBObject> getMetaData (final String table) throws Exception;

    /**
     * Get the field name list for the specified table name.
     * This is a database appropriate list of the fields names as they would appear if selecting
     * from the table.
     * 
     * @param table
     * @return a vector of strings containing the fields
     * @throws Exception
     *             for any exception
     * @see #getMetaData(String)
     */
    public abstract Vector getFieldList (String table) throws Exception;

    /**
     * Get the field name list for the specified table name.
     * This is a java appropriate list of the fields names as they would appear if selecting
     * from the table.
     * 
     * @param table
     * @return a vector of strings containing the fields
     * @throws Exception
     *             for any exception
     * @see #getMetaData(String)
     */
    public abstract Vector getFieldListCaseSensitive (String table) throws Exception;

    /**
     * Get an array of the primary key names for the specified table name.
     * 
     * @throws Exception
     *             for any exception
     */
    public abstract String[] getPrimaryKeys (String sTable) throws Exception;

    /**
     * Execute and query the database
     * 
     * @param sql
     *            a query statement with parameter place holders (?)
     * @param start
     *            a starting offset into the result set or -1 (start at the beginning) DBDriver (specific implementations) may choose
     *            to leave the result unfiltered.
     * @param count
     *            then number of rows to return or -1 (for all) DBDriver (specific implementations) may choose to leave the result
     *            unfiltered.
     * @throws Exception
     *             for any exception
     */
    public abstract void query (String sql, int start, int count) throws Exception;

    /**
     * Execute and query the database.
     * 
     * @param sql
     *            a query statement with parameter place holders (?)
     * @param start
     *            a starting offset into the result set or -1 (start at the beginning) DBDriver (specific implementations) may choose
     *            to leave the result unfiltered.
     * @param count
     *            then number of rows to return or -1 (for all) DBDriver (specific implementations) may choose to leave the result
     *            unfiltered.
     * @throws Exception
     *             for any exception
     */
    public abstract void query (final PreparedSql query, int start, int count) throws Exception;

    /**
     * Execute and query the database.
     * 
     * @param sql
     *            the query statement
     * @param start
     *            a starting offset into the result set or -1 (start at the beginning) DBDriver (specific implementations) may choose
     *            to leave the result unfiltered.
     * @param count
     *            then number of rows to return or -1 (for all) DBDriver (specific implementations) may choose to leave the result
     *            unfiltered.
     * @param lowercase
     *            Should the return list be normalized to lower case
     * @throws Exception
     *             for any exception
     */
    public abstract void query (String sql, int start, int count, boolean lowercase) throws Exception;

    /**
     * Execute and query the database.
     * 
     * @param sql
     *            a query statement with parameter place holders (?)
     * @param start
     *            a starting offset into the result set or -1 (start at the beginning) DBDriver (specific implementations) may choose
     *            to leave the result unfiltered.
     * @param count
     *            then number of rows to return or -1 (for all) DBDriver (specific implementations) may choose to leave the result
     *            unfiltered.
     * @throws Exception
     *             for any exception
     */
    public abstract int query (final PreparedSql query, int start, int count, boolean lowercase, boolean refreshCache)
            throws Exception;

    /**
     * Execute and query the database.
     * Same as Query but the sql and where are case sensitive
     * 
     * @param sql
     *            a query statement with parameter place holders (?)
     * @param start
     *            a starting offset into the result set or -1 (start at the beginning) DBDriver (specific implementations) may choose
     *            to leave the result unfiltered.
     * @param count
     *            then number of rows to return or -1 (for all) DBDriver (specific implementations) may choose to leave the result
     *            unfiltered.
     * @throws Exception
     *             for any exception
     */
    public abstract int queryCaseSensitive (final PreparedSql query, int start, int count, boolean lowercase,
                                            boolean refreshCache) throws Exception;

    /**
     * Return the base table DBFields for the joined base table from the most recent query.
     * 
     * @throws Exception
     *             for any exception
     */
    public abstract Vector<DBObject> getQueryFields () throws Exception;

    /**
     * Fetch the next line of a query operation.
     * 
     * @return true unless the end of a query has been reached
     * @throws Exception
     *             for any exception
     */
    public abstract boolean fetch (IDataObject dest) throws Exception;

    /**
     * Disconnect from the current open query if any.
     * 
     * @return 0
     * @throws Exception
     *             for any exception
     */
    public abstract int dropQuery () throws Exception;

    /**
     * Disconnect from the current open query if any.
     * 
     * @throws Exception
     *             for any exception
     */
    public abstract void endQuery () throws Exception;

    /**
     * Execute the SQL DML or other command.
     * 
     * @param cmd
     *            an validate query or DML statement. This is generally not portable between database
     * @return an integer count or 0 if not applicable
     * @throws Exception
     *             for any exception
     */
    public abstract int update (String cmd) throws Exception;

    /**
     * Execute the SQL DML or other command.
     * 
     * @see #update(String)
     */
    @SuppressWarnings("unchecked")
    public abstract int update (final PreparedSql update) throws Exception;

    /**
     * Execute a batch update.
     * 
     * @see #update(String)
     */
    @SuppressWarnings("unchecked")
    public abstract int[] batchUpdate (final PreparedSql update) throws Exception;

    /**
     * Return a possibly very approximate row count for all rows in the current query.
     * 
     * @throws SQLException
     *             for any exception
     */
    public abstract int getTotalRowCount () throws SQLException;

    /** Complete the current transaction by commiting the changes. */
    public abstract void commit () throws Exception;

    /** Complete the current transaction by rolling back the changes. */
    public abstract void rollback () throws Exception;

    /**
     * Releases the current set of acquired database-wide IDs; does nothing by default.
     */
    public void freeID ()
    {

    }

    /**
     * Gets the next row ID to use.
     * 
     * @param keys
     *            the key ColumnSpecs.
     */
    public abstract Object getKey (Map keys) throws Exception;
}
