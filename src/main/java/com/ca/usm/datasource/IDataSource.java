package com.ca.usm.datasource;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * IDataSource Interface for accessing a data source
 */

public interface IDataSource {
    /* Data Source types */
    public static final int DB_Ingres = 0;

    /**
     * Type codes are compared by value; PreparedSql rewrites statements only when the type equals
     * DB_Ingres (0).
     */
    public static final int DB_Oracle = 1;

    public static final int DB_SQLServer = 2;

    public static final int DB_Sybase = 3;

    public static final int DB_mySQL = 4;

    public static final int DB_Informix = 5;

    public static final int DB_DB2 = 6;

    public static final int DB_Access = 7;
    
    /* Data Types */
    public static final int DB_String = 0;
    /**
     * Data type codes reuse the same numbers as the source type codes, so the two sets must not be
     * mixed.
     */
    public static final int DB_Integer = 1;
    public static final int DB_Float = 2;
    public static final int DB_Date = 3;
    public static final int DB_Decimal = 4;
    public static final int DB_Double = 5;
    public static final int DB_Binary = 6;

    /**
     * DBSession calls this with the id and an empty password every time it hands out a source,
     * even a cached one.
     */
    public void connect(String id, String password) throws Exception;

    /**
     * Declares no checked exception, so release loops can call it without a try block.
     */
    public void disconnect();

    public boolean isConnected() throws Exception;

    /* Returns the ID (Alias) of the data source */
    public String getID() throws Exception;

    /* Returns the Name of the data source */
    public String getName() throws Exception;
    
    /* Returns the internal domain name of the data source */
    public String getDomain();

    /* Returns the number of objects available for connectivity within this data source */
    public int getCount() throws Exception;

    /* Returns the type of data source we are connected to, one of DB_ defined above */
    public int getType() throws Exception;

    /* Does the requested class(Table) exist in this data source? */
    public boolean containsClass(String classname) throws Exception;

    /* Returns the list of all classes(Tables) available in this data source */
    public Vector getClassList() throws Exception;

    public Vector getFieldList(String classname) throws Exception;
    
    /**
     * Keys are column names; DBSourceWrapper looks FilterBean fields up here and reads each
     * entry's jType.
     */
    public Map<String,DBObject> getMetaData(String tableName) throws Exception;

    /**
     * Returns the expression for where LocalOccuranceCD is equal to to the
     * passed string.
     */
    public String getQueryExpr(Object LocalOccuranceCD)
        throws Exception;

    /* Returns an instance of an object type specific to this data source */
    public IDataObject getObject(String className, int arrayIndex)
        throws Exception;
    
    // === new retrieval methods

    // getObject - usage retrieve a DataObject by indicating the primary keys and values
    public IDataObject getObject(String classname, Object keys) throws Exception;
    public IDataObject getObject(String classname, Object[] keys) throws Exception;

    // === following should be deprecated!

    // deprecated - see queryObjects(String,String,Object... )
    /**
     * Retrieve an iterator to objects using the passed query expression.
     * This is a synchronous query.
     */
    @Deprecated public Iterator<IDataObject> queryObjects(String classname, String queryExpression)
        throws Exception;
    
    @Deprecated public Iterator<IDataObject> queryObjects(String classname,String queryExpression,int fromArrayIndex,int toArrayIndex)
        throws Exception;
    
    /**
     * Substitutions bind to the ? placeholders in queryExpression in list order.
     */
    public Iterator<IDataObject> queryObjects(String classname, String queryExpression, List substitutions) throws Exception;

    /**
     * A List argument picks the List overload above, because Java tries non-varargs overloads
     * before varargs ones.
     */
    public Iterator<?> queryObjects(String classname,String queryExpression,Object... substitutions)
        throws Exception;

    public Iterator<IDataObject> queryObjects(String classname,String queryExpression,List substitutions, int fromArrayIndex,int toArrayIndex)
        throws Exception;

    // deprecated - see executeQuery(String, Object...)
    @Deprecated public Iterator<IDataObject> executeQuery(String sql)
        throws Exception;

    @Deprecated public Iterator<IDataObject> executeQuery(String sql, int fromArrayIndex,int toArrayIndex)
        throws Exception;
    
    /**
     * Substitutions bind to the ? placeholders in sql in list order.
     */
    public Iterator<IDataObject> executeQuery(String sql, List substitutions)
        throws Exception;

    /**
     * As with queryObjects, a single List argument resolves to the List overload, not to this one.
     */
    public Iterator<IDataObject> executeQuery(String sql, Object... substitutions)
        throws Exception;

    public Iterator<IDataObject> executeQuery(String sql, List substitutions, int fromArrayIndex,int toArrayIndex)
        throws Exception;

    
    /**
         * this method is a variant of query
     */
    public <X extends IDataObject> Iterator<X> executeQuery(String sql, 
                                                            String whereClause, 
                                                            List<?> subsitutions, 
                                                            int firstRecord, 
                                                            int lastRecord) throws Exception;


    /**
     * Execute the passed SQL statement. This method is used to send SQL
     * statements that do not return results.
     * 
     * Use this method to insert, update or delete from the database. It is also
     * used to call stored procedures that return collections of data.
     * 
     */
    @Deprecated public int executeUpdate(String sql) throws Exception;
    
    public int executeUpdate(String sql, List substitutions) throws Exception;

    public int executeUpdate(String sql, Object... substitutions) throws Exception;


    /* Builds a new data object (no database activity implied or performed */
    public IDataObject newObject(String classname)
        throws Exception;

    /*
     * Reserves a new primary key in the data source for the passed data object
     * The new ID can be retrieved from the object (set via a put call)
     */
    public IDataObject createNewID(IDataObject dataObject)
        throws Exception;

    /*
     * Actually commit a data object to the data base. If the data object is a
     * new object, an insert will occur. An update will happen for an object
     * marked as modified. Objects marked persistent or deleted will be ignored.
     */
    public void save(IDataObject dataObject)
        throws Exception;

    public void destroy(IDataObject dataObject)
        throws Exception;
    
    public void resetStates();
    
    /* Is a transaction in progress? */
    public boolean isActive() throws Exception;
    
    /* Commits latest transaction to the database */
    public void commit() throws Exception;
    
    /* Rollsback the latest transaction. Usefull if an error is encountered and all previous work
    during the transaction should be discarded */
    public void rollback();
    
    /* 
     * Execute the passed sql query. The query given must not be
     * a subselect, union etc.. This should only be used for simple queries (one level) that
     * do not require joins. This method performs the requested sql plus additional qualifications
     * to qualify for LocalOccuranceCD equal to the agent.
     * @param whereClause is anything valid after a 'where'
     */
    // deprecated
    @Deprecated public Iterator<IDataObject> executeSimpleQuery(String whereClause)
        throws Exception;
    
    /* 
    * Executes a simple query with substitutions. It does not add the
    * cabinet AND row limiters in the 'where' clause 
    * @param whereClause is anything valid after a 'where'
    */
    public Iterator<IDataObject> executeSimpleQuery(String whereClause,List<Object> substitutions)
        throws Exception;

    /**
     * Execute a stored procedure whose return value is an iterator.
     */

     public Iterator<IDataObject> executeStoredProcedure(String procedureName,
                                                        boolean addLocalOccuranceCD,
                                                        Object... parameters)
             throws Exception;

     public Iterator<IDataObject> executeStoredProcedure(String procedureName, boolean addLocalOccuranceCD, String alias, int result_set_size, int retries, Object... parameters) throws Exception;
     
     /**
      * Returns the fully qualified name of the given function.
      * @param sp_App_name
      * @return
      */
     public String getFQFunctionName(String sp_App_name);

    /**
     * Each list in batchList holds the substitutions for one execution of the same statement.
     */
    public int[] executeBatchUpdate(String string, List[] batchList) throws Exception;

    public <D extends DBObjectDao> D buildDao(Class<D> daoClass);

	/**
	 * Here the first argument is a table. A (String, String, List) call binds to this overload
	 * rather than to the varargs executeQuery.
	 */
	public Iterator<IDataObject> executeQuery(String table,String whereClause,List substitutions) throws Exception;

}
