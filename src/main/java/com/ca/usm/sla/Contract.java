/*
 * Maps one row of the usm_contract table onto a DBObject keyed by contract_id, with typed getters
 * and setters that read and write named fields through the inherited getInteger, getString,
 * getDate and put. Instance methods save or delete the row and fetch the contract-action and
 * service-config rows that carry this contract's id. Static methods look a contract up by id, test
 * whether it exists, run select statements built from a field list and where clause, and apply
 * bulk updates. Every database method obtains a CommonDB from CommonDB.getDB() and rolls it back
 * on failure before logging. The lookups and queries return null or false on failure, while save,
 * destroy and UpdateContract throw.
 */
package com.ca.usm.sla;

import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Contract extends DBObject
{

    /**
     * One logger shared by all instances and by the static methods.
     */
    private static final Log log = LogFactory.getLog(Contract.class);

    /** Table name for Contract */
    public static final String TBL_NAME = "usm_contract";
    
    /**
     * Related tables, each queried by its contract_id column against this contract's id.
     */
    private static final String TBL_CONTRACT_ACTION  = "usm_contract_action";
    private static final String TBL_SERVICE_CONFIG   = "usm_serviceconfig";

    /** Table Fields **/
    private static final String FLD_CONTRACT_ID ="contract_id";
    /**
     * Column names used as keys for put and the typed getters, so each must match the table column
     * exactly.
     */
    private static final String FLD_EXPIRE_DATE = "expiredate";
    private static final String FLD_REPORT_INTERVAL = "report_interval";
    private static final String FLD_REPORT_OFFSET = "report_offset";
    private static final String FLD_START_DATE = "start_date";
    /**
     * Public so other classes can name the status and account columns, for example as keys in the
     * Hashtable passed to UpdateContract or in where expressions.
     */
    public static final String FLD_STATUS = "status";
    private static final String FLD_DESCRIPTION = "description";
    public static final String FLD_ACCOUNT_ID = "account_id";
    private static final String FLD_TENANT_ID = "tenant_id";
    private static final String FLD_CONTRACT_TYPE = "contract_type";
    private static final String FLD_SERVICE_HOURS = "service_hours";
    private static final String FLD_LAST_UPDATE = "last_update";
    private static final String FLD_CONTRACT_PARTY = "contract_party";
    
    /** Contract Status values */
    public static final int ST_ACTIVE = 1; 
    /**
     * Integer codes stored in the status column by setStatus; cancelled is 0, not a negative
     * value.
     */
    public static final int ST_PENDING = 2;
    public static final int ST_CANCELLED = 0;
    public static final int ST_EXPIRED = 3;
    public static final int ST_INITIALIZED = 4;
    
    /** Field values */
    private int     m_id = -1;   
    
    /** Constructor */
    public Contract()
    {
        // Passing the table name to DBObject ties every persist, destroy and getObject on this
        // object to usm_contract.
        super(TBL_NAME);
    }
    
    
    /**
     * Returns a new single-element array on each call, so a caller that changes it does not affect
     * the key definition.
     */
    public String[] getPrimaryKeys() 
    {
        String[] keys = { FLD_CONTRACT_ID };
        return keys;
    }

    /**
     * Registers contract_id as the key with DBObject; save calls this for a contract whose id
     * reads as -1, before handing it to CommonDB.
     */
    public void setPrimaryKeys() 
    {
        String[] keys = { FLD_CONTRACT_ID };
        super.setPrimaryKeys(keys);
    }

    /**
     * Adds no behaviour of its own; the override is a place to adjust the object before DBObject
     * persists it.
     */
    protected IDataObject prePersist() throws Exception
    {
        return super.prePersist();
    }

    /**
     * Save the contract in DB
     * 
     */
    public void save() throws Exception
    {
        // Saves through CommonDB. On failure it rolls back, logs the id and throws a new Exception
        // carrying only the message.
        log.debug("In Save for Contract:");
        int id = -1;              
        CommonDB db = null;
        try
        {         
            db = CommonDB.getDB();
            // Read before the save so the id can go in the error log. It stays -1 in that message
            // if getDB throws first.
            id = this.getContractID();

            if (id == -1)
            {                
               // Table Contract has id set by DB, no code read back
               // to read it from DB we need to set primary keys
               this.setPrimaryKeys();
            }
            db.save( this );
            return;
        }
        catch(Exception exp)
        {
            if (db != null)
            {
                db.rollback();
            }
            log.error( "Could not save contract, contractID: " + id, exp);
            // Only the message is carried into the new exception; the original type and stack
            // trace survive only in the log line above.
            throw new Exception( exp.getMessage() );
        }
    }

    /**
     * Destroy Contract object
     * 
     */
    public void destroy() throws Exception{

        // Deletes this row and commits it in the same call. Any failure rolls back and is rethrown
        // as a plain Exception with the original message.
        log.debug("In Destroy for Contract, contractID:" + this.getContractID() );        
        CommonDB db = null;
        try
        {
            db = CommonDB.getDB();
            db.destroy( this );
            db.commit();            
            return;
        }
        catch(Exception exp)
        {
            if (db != null)
            {
                db.rollback();
            }
            log.error("Could not save Contract, contractID: " + this.getContractID(), exp );
            throw new Exception( exp.getMessage() );
        }
    }

    /**
     * isContractExist
     * The method checks if the given contract id exists in the database or not.
     * 
     * @params        ID of the Contract
     * 
     * @return        boolean value which is exact and positive in case the contract exists
     * 
     */
    public static boolean isContractExist(int contractID)
    {
        log.debug("In Contract.isContractExist, contractID:" + contractID);
        // Negative ids return false without touching the database. Zero and positive ids go on to
        // the lookup.
        if (contractID < 0) {
            return false;
        }

        CommonDB db = null;
        try {
            // Checking involves simple access the object using ID
            db = CommonDB.getDB();
            // Existence is inferred from getObject finishing without an exception; the returned
            // object is not inspected. Any exception, including a missing row, ends in the catch
            // and the method returns false.
            db.getObject(TBL_NAME, contractID);
            db.commit();
            return true;
        }
        catch(Exception ex){
            if (db != null){
                db.rollback();
            }
            log.error("Error occured Contract.isContractExist contractID:" + contractID, ex);
        }
        // Just say false
        return false;
    }

    // ----------------- Getters and Putters -----------------------
    
    public int getContractID(){
        // Reads the id from the field map and refreshes m_id as a side effect, so m_id follows the
        // latest read.
        m_id = getInteger(FLD_CONTRACT_ID);
        return m_id;
    }

    /**
     * The date getters return the CADate stored under the column; setExpireDate, setStartDate and
     * setLastUpdate put values of the same type.
     */
    public CADate getExpireDate(){
        return getDate(FLD_EXPIRE_DATE);
    }

    public int getReportInterval(){
        return getInteger(FLD_REPORT_INTERVAL);
    }

    public String getReportOffset(){
        return getString(FLD_REPORT_OFFSET);
    }

    public CADate getStartDate(){
        return getDate(FLD_START_DATE);
    }

    public int getStatus(){
        return getInteger(FLD_STATUS);
    }

    public String getDescription(){
        return getString(FLD_DESCRIPTION);
    }
    
    public String getAccountID(){
        return getString(FLD_ACCOUNT_ID);
    }

    public String getTenantID(){
        return getString(FLD_TENANT_ID);
    }
    
    public String getContractType(){
        return getString(FLD_CONTRACT_TYPE);
    }
    
    public String getContractParty(){
        return getString(FLD_CONTRACT_PARTY);
    }
    
    public String getServiceHours(){
        return getString(FLD_SERVICE_HOURS);
    }
        
    public CADate getLastUpdate(){
        return getDate(FLD_LAST_UPDATE);
    }

    public void setContractID(int contractID){
        // Writes the field and m_id together so getContractID and the cached value agree right
        // after the call.
        put(FLD_CONTRACT_ID, contractID);
        m_id = contractID;
    }

    public void setExpireDate(CADate expireDate){
        put(FLD_EXPIRE_DATE, expireDate);
    }

    public void setReportInterval(int reportingInterval){
        put(FLD_REPORT_INTERVAL, reportingInterval);
    }
    
    public void setReportOffset(String reportOffset){
        put(FLD_REPORT_OFFSET, reportOffset);
    }

    public void setStartDate(CADate startDate){
        put(FLD_START_DATE, startDate);
    }

    public void setStatus(int status){
        put(FLD_STATUS, status);
    }    

    public void setDescription(String description){
        put(FLD_DESCRIPTION, description);
    }

    public void setAccountID(String accountID){
        put(FLD_ACCOUNT_ID, accountID);
    }

    public void setTenantID(String tenantID){
        put(FLD_TENANT_ID, tenantID);
    }

    public void setContractType(String contractType ){
        put(FLD_CONTRACT_TYPE, contractType);
    }

    public void setContractParty(String contractParty){
        put(FLD_CONTRACT_PARTY, contractParty);
    }
    
    public void setServiceHours(String serviceHours){
        put(FLD_SERVICE_HOURS, serviceHours);
    }
    
    public void setLastUpdate(CADate lastUpdate){
        put(FLD_LAST_UPDATE, lastUpdate);
    }
    
    /**
     * Contract
     * 
     * @param     contractID      ID of the Contract object
     * 
     * @return    Contract object
     * 
     */
    public static Contract getContract(int contractID)
    {
        // Returns null when the lookup or the cast to Contract throws, after rolling back, so
        // callers must check for null.
        log.debug("In Contract.getContract , contractID = " + contractID );

        Contract conObj = null;

        CommonDB db = null;
        try
        {
            db = CommonDB.getDB();
            conObj = (Contract)db.getObject(TBL_NAME, contractID );
        }
        catch(Exception ex){
            if (db != null){
                db.rollback();
            }
            log.error("Error occured Contract.getContract contractID:" + contractID, ex);
        }
        return conObj;
    }
    
    /**
     * Query
     *
     * @param     whereExp     where expression for query
     *                        
     * @return    Iterator of Contract objects
     *                        
     */
    public static Iterator query(String whereExp) throws Exception
    {
        // A null field list means every column is selected.
        return query(null, whereExp);
    }

    /**
     * Query
     *
     * @param     fields       vector of fields to select, null means all
     * @param     whereExp     where expression for query
     *                        
     * @return    Iterator of Contract objects
     *                        
     */
    public static Iterator query( Vector fields, String whereExp ) throws Exception
    {
        log.debug("In Contract.query");

        Iterator iter = null;
        CommonDB db = null;
        try
        {
            db = CommonDB.getDB();
            
            // Normalising null to an empty string lets the length check below decide whether a
            // where clause is added, without a null dereference.
            if( whereExp == null ) 
            {
                whereExp = "";
            }

            StringBuffer flds = new StringBuffer();
            // A null or empty vector selects "*". Otherwise elements are joined with ", " using
            // their string form, so fields [contract_id, status] with where "status = 1" give
            // "select contract_id, status from usm_contract where status = 1".
            if( fields == null || fields.size() == 0)
            {
                flds.append("* ");
            }
            else
            {
                boolean first = true;
                Enumeration e = fields.elements();
                while (e.hasMoreElements())
                {

                    if (!first){
                        flds.append(", ");
                    }
                    else
                    {
                        flds.append("");
                    }
                    flds.append(e.nextElement());
                    first = false;
                } // End while
            } //End else    

            String sql = "select " + flds.toString() + " from " + TBL_NAME;
            if( whereExp.length() > 0 )
            {
                sql  += " where " + whereExp ;
            }
            // Commits after the query. On any failure iter stays null and null is returned, so
            // callers get null rather than an exception.
            iter = db.executeQuery( sql );
            db.commit();
        }
        catch (Exception ex)
        {
            if (db != null)
            {
                db.rollback();
            }
            log.error( "CONTR0016", ex );
       }
        return iter;
    }

    /** 
     * Get Associated Contract Actions
     * 
     * @return    Iterator of Contract Action objects
     */ 
    public Iterator getAssociatedContractActions()
    {
        // Builds "select * from usm_contract_action where contract_id = N" with this contract's
        // integer id, for example N = 7. It returns null if the query fails.
        log.debug("In Contract.getAssociatedContractActions, contractID:" + this.getContractID());

        Iterator iter = null;
        CommonDB db = null;
        try
        {
            db = CommonDB.getDB();
         	String sql = "select * from " + TBL_CONTRACT_ACTION + " where contract_id = " + this.getContractID();
         	log.debug( "getAssociatedContractActions Query=" + sql);
         	iter = db.executeQuery(sql);
            db.commit();
        }
        catch (Exception e)
        {
            if (db != null)
            {
                db.rollback();
            }
            log.error("CONTR0015", e );
        }
        return iter;
    }

    /** 
     * Get Associated Service Configs
     * 
     * @return    Iterator of Service Config objects
     */ 
    public Iterator getAssociatedServiceConfigs()
    {
        log.debug("In Contract.getAssociatedServiceConfigs, contractID:" + this.getContractID());
        CommonDB db = null;
        Iterator iter = null;
        try
        {
            db = CommonDB.getDB();
         	// Same pattern as the contract-action lookup, against usm_serviceconfig. It returns
         	// null on failure.
         	String sql = "select * from " + TBL_SERVICE_CONFIG + " where contract_id = " + this.getContractID();
            iter = db.executeQuery(sql);
            db.commit();
        }
        catch (Exception e)
        {
            if (db != null)
            {
                db.rollback();
            }
            log.error("CONTR0015", e );
        }
        return iter;
    }

    /**
     * UpdateContract
     * Update existing values in table usm_contract
     * @param flds Hashtable with field names and new values
     * @param WhereExp
     */
    public static void UpdateContract(Hashtable flds, String WhereExp) throws Exception
    {
 
        // Builds "update usm_contract set k1 = v1, k2 = v2 where WhereExp" from the Hashtable.
        // Each value is appended by its string form without quoting, so string values must carry
        // their own quotes. An empty table is only logged at debug level and the statement is
        // still built and run.
        CommonDB db = null;
        if (flds.size() == 0){
            log.debug("Error: nothing to be updated in ##Contract:UpdateContract()");
        }
        StringBuffer buf = new StringBuffer();
        Enumeration e = flds.keys();
        boolean first = true;
        // Column order follows Hashtable key enumeration, which is unspecified. For example,
        // {status=3} with "contract_id = 7" gives "update usm_contract set status = 3 where
        // contract_id = 7".
        while (e.hasMoreElements()){
            if (!first) {
                buf.append(", ");
           }
           if (first) {
                buf.append(" set ");
           }
           String key = (String)e.nextElement();
           buf.append(key).append(" = ");
           buf.append(flds.get(key));
           first = false;
        }
        String sql = "update " + TBL_NAME + buf.toString() + " where " + WhereExp;

        try {
           db = CommonDB.getDB();
           db.executeUpdate(sql);
           db.commit();
        }
        catch (Exception ex){
            if (db != null) {
                db.rollback();
                CommonDB.freeDB();
            }
            log.error("CONTR0021: Error updating ##Contract:UpdateContract()", ex);
            throw ex;
        }
        finally {
            // freeDB runs on every path where a database was obtained; after a failure it also
            // runs in the catch above.
            if (db != null) {CommonDB .freeDB();}
        }
    } // UpdateContract

} // End Contract
