/*
 * Maps one row of usm_sla_instance onto a DBObject keyed by sla_instance_id, with typed field
 * accessors built on the inherited get and put methods. save assigns an id from getNextObjectID
 * when none is set, then saves and commits. Static and instance lookups read this table and the
 * related serviceconfig, slo_instance, sla_metric_instance and schema tables with SQL built from
 * ids or from caller-supplied where clauses. Some of these release the database with
 * CommonDB.freeDB() in a finally block and some do not. importData fills the fields from a
 * Properties object, rejecting missing required values with InvalidObjectException.
 */
package com.ca.usm.sla;

import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;

import java.io.InvalidObjectException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SLAInstance extends DBObject{

    /** Table name for SLAinstance */
    public static final String TBL_NAME = "usm_sla_instance";
    /**
     * Logger shared by all instances and static methods of this class.
     */
    private static final Log log = LogFactory.getLog(SLAInstance.class);
    
    /** Associated Tables */
    private static final String TBL_SERVICECONFIG = "usm_serviceconfig";
    private static final String TBL_SLO_INSTANCE = "usm_slo_instance";
    private static final String TBL_SLA_METRIC_INSTANCE = "usm_sla_metric_instance";
    private static final String TBL_SCHEMA = "usm_schema";

    /** Table Fields */
    private static final String FLD_SLA_INSTANCE_ID ="sla_instance_id";
    private static final String FLD_TEXT_SLO = "text_slo";
    private static final String FLD_AGGREGATION_TYPE = "aggregation_type";
    private static final String FLD_TENANT_ID = "tenant_id";
    private static final String FLD_DESCRIPTION = "description";
    private static final String FLD_STATUS = "status";
    private static final String FLD_PACKAGE_TYPE = "package_type";
    private static final String FLD_SCHEMA_ID = "schema_id";

    /** SLAInstance Status values */
    public static final int ST_ACTIVE = 1; 
    /**
     * Status codes; importData produces only ST_CANCELLED and ST_ACTIVE, and
     * getSLAInstancebySchemaID filters on the literal 1, which equals ST_ACTIVE.
     */
    public static final int ST_PENDING = 2; 
    public static final int ST_CANCELLED = 0;
    
    /** Field values **/
    private int     m_id = -1;   

    public SLAInstance()
    {
        // Binds this object to usm_sla_instance for DBObject persistence.
        super(TBL_NAME);
    }

    /**
     * Single-column key; a new array is returned on each call.
     */
    public String[] getPrimaryKeys() 
    {
        String[] keys = { FLD_SLA_INSTANCE_ID };
        return keys;
    }

    /**
     * Reads the id from the field map and refreshes m_id each time it is called.
     */
    public int getSLAInstanceID()
    {
        m_id = getInteger(FLD_SLA_INSTANCE_ID);
        return m_id;
    }

    /**
     * Delegates unchanged to DBObject; it serves as the place to adjust the object before it is
     * persisted.
     */
    protected IDataObject prePersist() throws Exception 
    {
        return super.prePersist();
    }

    public String getTextslo()
    {
        String text = null;
        text = getString(FLD_TEXT_SLO);
        return text;
    }
    
    public String getAggregationType()
    {
        return getString(FLD_AGGREGATION_TYPE);
    }
    
    public String getTenantID()
    {
        return getString(FLD_TENANT_ID);
    }
    

    public int getStatus()
    {
        return getInteger(FLD_STATUS);
    }
    
    public String getDescription()
    {
        return getString(FLD_DESCRIPTION);
    }
    
    public String getPackageType()
    {
        return getString(FLD_PACKAGE_TYPE);
    }
    
    /**
     * Returns the schema_id column, the same value getAssociatedSchema uses to find the usm_schema
     * row.
     */
    public int getSchemaID()
    {
        return getInteger(FLD_SCHEMA_ID);
    }
    
    /** 
     * getSLAInstancebyID is to get sla_instance object through sla_instance _id
     * @param ID sla_instance_id
     * @return SLAInstance Object
     */
    public static SLAInstance getSLAInstancebyID(int ID) throws Exception
    {
        /* get SLAInstance Object by sla_instance _id */
        CommonDB db = null;

        // Rolls back and rethrows the original exception unchanged; a failed cast to SLAInstance
        // takes the same path.
        try
        {
            db = CommonDB.getDB();
            return (SLAInstance)db.getObject(TBL_NAME, ID);
        }
        catch (Exception e)
        {
            if (db != null){
                db.rollback();
            }
            log.error("Failure in getting usm_sla_instance", e);
            throw e;
        }
    }

    /** 
     * getSLAInstancebySchemaID is to get list of active sla_instance of given schema
     * @param schemaID 
     * @return itr list of sla_instance objects
     */
    public static Iterator getSLAInstancebySchemaID(int schemaID) throws Exception
    {
        /* get list of active sla_instance of given schema */
        IDataSource db = null;
        Iterator itr = null;
        // Returns only active rows: schemaID 5 gives "select * from usm_sla_instance where
        // schema_id = 5 and status = 1". No commit or rollback is issued, and errors are logged
        // and rethrown.
        String query = "select * from " + TBL_NAME +
               " where " + FLD_SCHEMA_ID + " = " + schemaID + " and " + FLD_STATUS + " = 1";
        try
        {
            db = (IDataSource)CommonDB.getDB();
            itr = db.executeQuery(query);
        }
        catch (Exception e)
        {
            log.error("Failure in getting usm_sla_instance", e);
            throw e;
        }
        return itr;
    }

    /**
     * Registers sla_instance_id as the key with DBObject. save sets the id itself from the
     * sequence rather than calling this.
     */
    public void setPrimaryKeys()
    {
        String[] keys = { FLD_SLA_INSTANCE_ID };
        super.setPrimaryKeys(keys);
    }
    
    /**
     * Writes the field and m_id together so getSLAInstanceID agrees with the cache.
     */
    public void setSLAInstaneID(int ID)
    {
        put(FLD_SLA_INSTANCE_ID, ID);
        m_id = ID;
    }
    
    public void setTextSlo(String text)
    {
        put(FLD_TEXT_SLO, text);
    }
    
    public void setAggregationType(String type)
    {
        put(FLD_AGGREGATION_TYPE, type);
    }
    
    public void setTenantID(String tenantid)
    {
        put(FLD_TENANT_ID, tenantid);
    }
    
    public void setDescription(String Descr)
    {
        put(FLD_DESCRIPTION, Descr);
    }
    
    public void setStatus(int status)
    {
        put(FLD_STATUS, status);
    }
    
    public void setPackageType(String type)
    {
        put(FLD_PACKAGE_TYPE, type);
    }
    
    public void setSchemaID(int schemaID)
    {
        put(FLD_SCHEMA_ID, schemaID);
    }

    /**
     * @throws Exception
     */
    public void save() throws Exception
    {
        log.debug("In Save for SLAInstance");
        int id = -1;
        try
        {
            // Ids of -1 or 0 count as unset and are replaced with getNextObjectID(TBL_NAME). A new
            // object reading 0 might get 42, which is stored before the save and commit. A
            // caller-set negative id such as -5 is not replaced and fails the positive check
            // below.
            id = this.getSLAInstanceID();
            CommonDB db = CommonDB.getDB();
            /* get sla_instance_id from sequence for persisting */
            if(id == -1 || id == 0)
            {
                id = db.getNextObjectID(TBL_NAME);
            }
            if( id <= 0 )
            {
                log.debug("Failure getting " + FLD_SLA_INSTANCE_ID);
                throw new Exception("Failuer getting " + FLD_SLA_INSTANCE_ID);
            }
            this.setSLAInstaneID(id);
            
            db.save( this );
            db.commit();
            return;
        }
        catch(Exception exp)
        {
            // Logged at debug level only, and no rollback is issued. Only the message is carried
            // into the new exception.
            log.debug("Could not save " + FLD_SLA_INSTANCE_ID +  ": " + id);
            throw new Exception( exp.getMessage() );
        }
    }

    public void destroy() throws Exception
    {
        // Deletes this row through CommonDB.destroy; no commit is issued in this method, and
        // failures are rethrown with the original message.
        log.debug("In Destroy for " + TBL_NAME +":" + this.getSLAInstanceID() );        
        try
        {
            CommonDB db = CommonDB.getDB();
            db.destroy( this );
            return;
        }
        catch(Exception e)
        {
            log.error("Could not destroy " + TBL_NAME +": " + this.getSLAInstanceID());
            throw new Exception( e.getMessage() );
        }
    }

    /**
     * getAssocaitedServicConfigs is to get serviceconfig objects attached to sla_instance_id
     * inputs - sla_instance_id
     * @return iitr list of serviceconfig objects
     */
    public Iterator getAssocaitedServicConfigs() throws Exception
    {
        IDataSource db = null;
        Iterator itr = null;
        // Selects every usm_serviceconfig row whose sla_instance_id equals this object's id. It
        // commits on success, and on failure rolls back, frees the database and rethrows.
        String sql = "select * from " + TBL_SERVICECONFIG + " where "+
                        FLD_SLA_INSTANCE_ID + " = " + this.getSLAInstanceID();
        try
        {
            /* getting list of serviceconfig objects */
            db = (IDataSource)CommonDB.getDB();
            itr = db.executeQuery(sql);
            db.commit();
        }
        catch (Exception e)
        {
            if (db != null){
                db.rollback();
                CommonDB.freeDB();
            }
            log.debug("Failure in getting the associated " + TBL_SERVICECONFIG, e);
            throw e;
   
         }
        return itr;
    }


    /** 
    * get AssociatedSlaMetricInstance is to get list of sla_metric_instance objects of the SLAInstance object
    * @return itr list of sla_metric_instance objects
    */
    public Iterator getAssociatedSlaMetricInstance() throws Exception 
    {
        // Returns the raw query iterator, while freeDB runs in the finally block before the caller
        // receives it. Errors are logged and rethrown without a rollback.
        Iterator itr = null;
        IDataSource db = null;
        String sql = "select * from " + TBL_SLA_METRIC_INSTANCE + " where "+
                        FLD_SLA_INSTANCE_ID + " = " + this.getSLAInstanceID();
        try
        {
            db = (IDataSource)CommonDB.getDB();
            itr = db.executeQuery(sql);
            
        }
        catch(Exception e)
        {
            log.error("SLAInstance0012 Error in getting associated sla_metric_instance", e);
            throw e;
        }
        finally
        {
            if (db != null) {CommonDB.freeDB();}
        }
        return itr;
    }

    /** 
    * get AssociatedSLOInstance is to get list of slo_instance objects of the SLAInstance Object
    * @returns itr list of slo_instance objects
    */
    public Iterator getAssociatedSLOInstance() throws Exception 
    {
        Iterator itr = null;
        IDataSource db = null;
        Vector vec = null;
        // Queries usm_slo_instance by this sla_instance_id, then fetches each row again by its
        // slo_instance_id and copies it into a Vector. The returned iterator walks that Vector,
        // which is filled before freeDB in the finally block. No matching rows give an empty
        // iterator.
        String sql = "select * from " + TBL_SLO_INSTANCE + " where "+
                        FLD_SLA_INSTANCE_ID + " = " + this.getSLAInstanceID();
        try
        {
            db = (IDataSource)CommonDB.getDB();
            itr = db.executeQuery(sql);
            vec = new Vector();
            while(itr.hasNext())
            {
                DBObject insObj = (DBObject)itr.next();
                // getInteger("slo_instance_id") reads the key column of each query row to drive
                // the getObject lookup.
                DBObject sloObj = (DBObject) db.getObject(TBL_SLO_INSTANCE, insObj.getInteger("slo_instance_id"));
                vec.add(sloObj);
            }
         }
        catch(Exception e)
        {
            if (db != null){
                db.rollback();
                CommonDB.freeDB();
            }
            log.error("SLAInstance0013 Error in getting associated " + TBL_SLO_INSTANCE, e);
            throw new Exception("Error in getting associated " + TBL_SLO_INSTANCE, e);
        }
        finally
        {
            if (db != null) {CommonDB.freeDB();}
        }
        return vec.iterator();
    }

    /**
     * Query is to get list of objects specified through where expression
     * @param  whereExp where clause
     * @return  itr list of usm_sla_instance objects
     * @throws Exception
     */
    public static Iterator query(String whereExp) throws Exception{
        return query(null, whereExp);
    }

    /**
     * Query is to get list of objects specified through where and fld
     * @param  fields are fields need to be specified
     * @param  whereExp the where clause
     * @return itr list of usm_sla_instance objects
     * @throws Exception
     */
    public static Iterator query( Vector fields, String whereExp ) throws Exception{

        log.debug(" in " + TBL_NAME + " query");
        Iterator iter = null;
        
        // getDB is outside the try, so a failure to obtain the database propagates as-is without
        // rollback or logging.
        CommonDB db = CommonDB.getDB();
    
        if( whereExp == null )
        {
            whereExp = "";
        }

        StringBuffer flds = new StringBuffer();
        // Field list handling matches Contract.query: null or empty selects "*", otherwise the
        // names are joined with ", ". With where "status = 1" this gives "select * from
        // usm_sla_instance where status = 1".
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
            sql += " where " + whereExp;
        }
        try{
            iter = db.executeQuery( sql );
            db.commit();
            return iter;
        }
        catch(Exception e)
        {
            if (db != null){
                db.rollback();
                CommonDB.freeDB();
            }
            log.error("SLAInstance0014  Failure in query of " + TBL_NAME , e );
            // Wraps the failure with the original exception as its cause, so the stack trace is
            // kept, unlike save and destroy.
            throw new Exception("Failure in query of " + TBL_NAME , e );
        }
    }
    
    /**
     * isSlaInstanceExit is to know that given sla_instance_id is in database or not
     * @param ID sla_instance_id
     * @return boolean value
     * @throws Exception
     */
    public boolean isSlaInstanceExit(int ID) throws Exception
    {
        // Returns true only when getObject returns a non-null object. Exceptions are rethrown
        // rather than mapped to false, unlike Contract.isContractExist. The argument alone drives
        // the lookup; this object's fields are not used.
        IDataSource db = null;
        DBObject instObj = null;
        try
        {
            db = (IDataSource)CommonDB.getDB();
            instObj = (DBObject) db.getObject(TBL_NAME, ID);
            db.commit();
            
        }
        catch (Exception e)
        {
            if (db != null){
                db.rollback();
                CommonDB.freeDB();
            }
            log.error("SLAInstance0015 Error in query " + TBL_NAME , e );
            throw e;
        }
        finally
        {
            if (db != null) {CommonDB.freeDB();}
        }
        if (instObj == null)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * getAssociatedSchema is to get usm_schema object associated with this SLAInstance object
     * @return usm_schema object
     * @throws Exception
     */
    public DBObject getAssociatedSchema() throws Exception
    {
        IDataSource db = null;
        DBObject Obj = null;
        // Uses this object's schema_id, for example 3 giving "select * from usm_schema where
        // schema_id = 3". Only the first row is returned. It returns null when there are no rows,
        // and also on error, because the catch returns instead of rethrowing; finally still runs
        // freeDB.
        String sql = "select * from " + TBL_SCHEMA + " where "+
                        "schema_id" + " = " + this.getInteger(FLD_SCHEMA_ID);
        try
        {
            db = (IDataSource)CommonDB.getDB();
            Iterator itr = db.executeQuery(sql);
            db.commit();
            if (itr.hasNext())
            {
                Obj = (DBObject)itr.next();
            }
        }
        catch (Exception e)
        {
            if (db != null){
                db.rollback();
                CommonDB.freeDB();
            }
            log.error("SLAInstance0016 Error in getting " + TBL_SCHEMA , e);
            return Obj;
         }
        finally
        {
            if (db != null) {CommonDB.freeDB();}
        }
        return Obj;
    }
    
    /**
     * getSchemaByschemaID is to get usm_schema object through schema_id
     * @param schemaID
     * @return usm_schema object
     * @throws Exception
     */
    public static DBObject getSchemaByschemaID(int schemaID) throws Exception
    {
        IDataSource db = null;
        DBObject Obj = null;
        try
        {
            db = (IDataSource)CommonDB.getDB();
            // Direct lookup by key. On error it returns null instead of throwing, and freeDB in
            // finally runs even if getDB itself failed.
            Obj = (DBObject)db.getObject(TBL_SCHEMA, schemaID);
            db.commit();
        }
        catch (Exception e)
        {
            if (db != null){
                db.rollback();
                CommonDB.freeDB();
            }
            log.error("SLAInstance0017 Error in getting " + TBL_SCHEMA + ", schema_id:"+schemaID, e);
            return Obj;            
        }
        finally
        {
            CommonDB.freeDB();
        }
        return Obj;
    }

    /**
     * Get ServicConfig is to get list of objects of usm_serviceconfig through where Clause
     * @param WhereExp
     * @return itr list of usm_serviceconfig objects
     * @throws Exception
     */
    
    public static Iterator getServicConfig(String WhereExp) throws Exception
    {
        IDataSource db = null;
        Iterator itr = null;
        // WhereExp is appended verbatim after "where", so callers must pass a complete, non-empty
        // condition, for example "sla_instance_id = 7".
        String sql = "select * from " + TBL_SERVICECONFIG + " where "+
                        WhereExp;
        try
        {
             db = (IDataSource)CommonDB.getDB();
             itr = db.executeQuery(sql);
             db.commit();
         }
        catch (Exception e){
            if (db != null)
            {
                db.rollback();
                CommonDB.freeDB();
            }
            log.error("SLAInstance0018: Error getting " + TBL_SERVICECONFIG, e);
            throw e;
        }
        return itr;
    }

    /**
     * GetAllSLAinstance is to get all objects of usm_sla_instance 
     * @return itr list of usm_sla_instance objects
     * @throws Exception
     */
    public static Iterator getAllSLAInstances() throws Exception
    {
        IDataSource db = null;
        Iterator itr = null;
        // Selects every row with no filter. It commits, and freeDB in finally runs before the
        // iterator is returned.
        String sql = "select * from " + TBL_NAME;
        try
        {
            db = (IDataSource)CommonDB.getDB();            
            itr = db.executeQuery(sql);
            db.commit();
        }
        catch (Exception e)
        {
            if (db != null)
            {
                db.rollback();
                CommonDB.freeDB();
            }
            log.error("SLAInstance0019: failed to get all " + TBL_NAME, e);
            throw e;
        }
        finally
        {
            if (db != null) {CommonDB.freeDB();}
        }
        return itr;
    }

    /** import is to import a serialized object of SLAInstances file into database
     * @param data Properties object with name/value pairs getting from the file
     * @throws Exception if any problem to import object into database
     */
    public void importData(Properties data) throws Exception
    {
        String value = null;
        // text_slo and aggregation_type are copied as-is and may be null. Fields are set one by
        // one, so an exception further down leaves the object partly filled.
        setTextSlo(data.getProperty(FLD_TEXT_SLO));
        setAggregationType(data.getProperty(FLD_AGGREGATION_TYPE));
        value = data.getProperty(FLD_TENANT_ID);
        // The value is stored before it is checked, so a blank tenant_id is already set when
        // InvalidObjectException is thrown; description follows the same order.
        setTenantID(value);
        if (value == null || value.length() == 0)
        {
            throw new InvalidObjectException("SLAInstance/tenant_id not defined");
        }
        value = data.getProperty(FLD_DESCRIPTION);
        setDescription(value);
        if (value == null || value.length() == 0)
        {
            throw new InvalidObjectException("SLAInstance/description not defined");
        }

        value = data.getProperty(FLD_STATUS);
        // A present but empty value or "0" maps to ST_CANCELLED, and "1" maps to ST_ACTIVE. A
        // missing value (null) or anything else, such as "2", throws InvalidObjectException with
        // the offending value in the message.
        if (value != null && (value.length() == 0 || value.equalsIgnoreCase("0")))
        {
            setStatus(ST_CANCELLED);
        }
        else
        {
            if ("1".equalsIgnoreCase(value))
            {
                setStatus(ST_ACTIVE);
            }
            else
            {
                throw new InvalidObjectException("Invalid SLAInstance/"+FLD_STATUS+": "+value);
            }
        }
        setPackageType(data.getProperty(FLD_PACKAGE_TYPE));
        value = data.getProperty(FLD_SCHEMA_ID);
        if ((value == null) || (value.length() == 0))
        {
            throw new InvalidObjectException("SLAInstance.status cannot be blank");
        }
        // A non-numeric schema_id makes Integer.parseInt throw NumberFormatException after every
        // other field has been set.
        setSchemaID(Integer.parseInt(value));
    }
}
