/*
 * Reads and maintains tenant rows in usm_tenant through the CommonDB data source and keeps one
 * shared, lazily reloaded copy of the service-provider tenant. Single-tenant lookups run one of
 * several joined queries that add location, state, country and currency columns, then fill in a
 * default logo from usm_branding_variable when the tenant has none. Tree helpers walk
 * parent_tenant_id links and descend only through super tenants to gather tenant ids. The cached
 * service provider is guarded by spTenantLock and is rebuilt on class load, on demand when empty,
 * and after explicit clears. Cache clears and updates are also passed to UsmTenantCacheListener so
 * that other views can refresh their own copies.
 */
package com.ca.usm.common;

import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.producer.branding.BrandingVariable;
import com.ca.usm.util.Util;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UsmTenantDao
{
    private static final Log log = LogFactory.getLog(UsmTenantDao.class);

    //Table Tenant
    public static final String TBL_NAME = "usm_tenant";
    protected static final String TBL_ACCOUNT =  "usm_account";
    protected static final String TBL_CURRENCY_TYPE = "ca_currency_type";
    protected static final String TBL_CONTACT = "ca_contact";
    protected static final String TBL_CONTRACT = "usm_contract";
    protected static final String TBL_TIME_ZONE = "ca_time_zone";
    protected static final String TBL_TENANT_EXT_LDAP_CONF = "usm_tenant_ext_ldap_conf";
    protected static final String TBL_PWD_POLICY = "usm_pwd_policy";
    protected static final String TBL_COMPANY = "ca_company";
    //Columns
    public static final String FLD_TENANT_ID = "tenant_id";
    public static final String FLD_TENANT_UUID = "ca_tenant_uuid";
    public static final String FLD_TENANT_NAME = "tenant_name";
    protected static final String FLD_PARENT_TENANT_ID = "parent_tenant_id";
    public static final String FLD_DOMAIN_TYPE = "domain_type";
    public static final String FLD_STATUS = "status";
    public static final String FLD_LOGIN_DOMAIN = "login_domain";
    protected static final String FLD_OPENED_DATE = "opened_date";
    protected static final String FLD_CLOSED_DATE = "closed_date";
    protected static final String FLD_EMAIL = "email";
    protected static final String FLD_WEBSITE = "website";
    protected static final String FLD_DESCRIPTION = "description";
    protected static final String FLD_FEDERAL_TAX_PAYER_ID = "federal_tax_payer_id";
    protected static final String FLD_STATE_TAX_PAYER_ID = "state_tax_payer_id";
    protected static final String FLD_TAX_REGION = "tax_region";
    protected static final String FLD_DATE_FORMAT = "date_format";
    protected static final String FLD_TIME_FORMAT = "time_format";
    protected static final String FLD_SINGLE_ACCOUNT_MODE = "single_account_mode";
    protected static final String FLD_DECIMAL_FORMAT = "decimal_format";
    protected static final String FLD_PWD_POLICY_ID = "pwd_policy_id";
    protected static final String FLD_DATA1 = "data1";
    protected static final String FLD_DATA2 = "data2";
    protected static final String FLD_DATA3 = "data3";
    protected static final String FLD_DATA4 = "data4";
    protected static final String FLD_DATA5 = "data5";
    protected static final String FLD_DATA6 = "data6";
    protected static final String FLD_DATA7 = "data7";
    protected static final String FLD_CURRENCY_TYPE_CODE = "currency_type_code";
    protected static final String FLD_TIME_ZONE_CODE = "time_zone_code";
    public static final String FLD_LOCATION_UUID = "location_uuid";
    protected static final String FLD_COMPANY_UUID = "company_uuid";
    protected static final String FLD_ORGANIZATION_UUID = "organization_uuid";
    protected static final String FLD_CONTACTID = "contact_uuid";
    public static final String FLD_PATH = "path";
    protected static final String FLD_CURRENCY_SYMBOL = "symbol";
    protected static final String FLD_CURRENCY_NAME = "name";
    protected static final String FLD_TIME_ZONE_NAME = "time_zone_name";
    protected static final String FLD_TIME_ZONE_DESC = "time_zone_description";
    protected static final String FLD_TIME_ZONE_DESCR = "description";    
    
    // Table Location
    public static final String TBL_LOCATION = "ca_location";
    public static final String LOC_LOCATION_UUID = "location_uuid";
    public static final String LOC_LOCATION_NANE = "location_name";
    public static final String LOC_INACIVE = "inactive";
    public static final String LOC_PRIMARY_PHONE = "pri_phone_number";
    public static final String LOC_FAX = "fax_number";
    public static final String LOC_ADDRESS1 = "address_1";
    public static final String LOC_ADDRESS2 = "address_2";
    public static final String LOC_ADDRESS3 = "address_3";
    public static final String LOC_ADDRESS4 = "address_4";
    public static final String LOC_ADDRESS5 = "address_5";
    public static final String LOC_ADDRESS6 = "address_6";
    public static final String LOC_MAILING_ADDRESS1 = "mail_address_1";
    public static final String LOC_MAILING_ADDRESS2 = "mail_address_2";
    public static final String LOC_MAILING_ADDRESS3 = "mail_address_3";
    public static final String LOC_MAILING_ADDRESS4 = "mail_address_4";
    public static final String LOC_MAILING_ADDRESS5 = "mail_address_5";
    public static final String LOC_MAILING_ADDRESS6 = "mail_address_6";
    public static final String LOC_CITY = "city";
    public static final String LOC_STATE = "state";
    public static final String LOC_ZIP = "zip";
    public static final String LOC_COUNTRY = "country";
    public static final String LOC_COUNTY = "county";
    public static final String LOC_PRIMARY_CONTACT_UUID = "primary_contact_uuid";
    public static final String LOC_GEO_COORDINATES_TYPE = "geo_coord_type";
    public static final String LOC_GEO_COORDINATES = "geo_coords";
    public static final String LOC_CREATION_DATE = "creation_date";
    public static final String LOC_COMMENT = "comments";
    public static final String XSL_COMMENT = "comment";
    public static final String LOC_VERSION = "version_number";
    public static final String LOC_DELETE_TIME = "delete_time";
    
    //Tenant Types
    public static final String TE_TENANT = "TE";
    public static final String TE_SUPERTENANT = "ST";
    public static final String TE_SERVICEPROVIDER = "SP";

    //Admit Account user groups
    public static final String GP_SPADMIN = "spadministrator";
    public static final String GP_ADMIN = "administrator"; // tenant admin
    public static final String GP_ENDUSER = "enduser"; // end user
    public static final String GP_STADMIN = "stadministrator";
    public static final String GP_SYSADMIN = "sysadmin";
    
    //Decimal format
    public static final int DEC_DECIMAL = 0;
    public static final int DEC_COMMA = 1;
    
    public static final int ST_INACTIVE = 0;
    public static final int ST_OPEN = 1;
    /**
     * Matches the "cc.symbol as iccurrencysymbol" alias in the lookup queries, so the currency
     * symbol joined from ca_currency_type comes back under this column name.
     */
    private static final String ICCURSYMBOL = "iccurrencysymbol";
    /**
     * Matches the "cc.name as iccurrencyname" alias in the same queries.
     */
    private static final String ICCURNAME =   "iccurrencyname";
	//For Storing Cache Service Provider
    private static volatile Tenant cachedSPTenant = null;
    
    //Query parameters
    private static final String GET_TENANT_NAME_QRY =
        "select tenant_name from " + UsmTenantDao.TBL_NAME +
        " where status=1 and tenant_id = ?";
    /**
     * Every lookup query below keeps only rows with status 1, the same value as ST_OPEN. The left
     * outer joins keep a tenant even when it has no location, state, country or currency row,
     * leaving those columns null. The constant 'true' column retrieved_location is returned with
     * every row.
     */
    private static final String GET_TENANT_BY_QRY =
        "select t.*, l.location_name, l.address_1, l.address_2, l.address_3, l.address_4, l.address_5, l.address_6, " +        
        "l.city, l.comments, l.country, l.county, l.fax_number as loc_fax_number, l.mail_address_1, l.mail_address_2, l.mail_address_3, l.mail_address_4, l.mail_address_5, l.mail_address_6, " +        
        "l.pri_phone_number, l.state, l.zip, ca_state_province.description as state_name, ca_country.name as country_name, 'true' as retrieved_location, " +
        "cc.symbol as iccurrencysymbol, cc.name as iccurrencyname " +        
        "from " + TBL_NAME + " t " +
        "left outer join " + TBL_LOCATION + " l on t.location_uuid = l.location_uuid " + 
        "left outer join ca_state_province on l.state = ca_state_province.id  " +
        "left outer join ca_country on l.country = ca_country.id  " +
        "left outer join ca_currency_type cc on cc.currency_type_code = t.currency_type_code " +
        "where t.status = 1";
    /**
     * Identical to GET_TENANT_BY_QRY except for the extra filter on tenant_id. Any change to the
     * select list must be made in all four variants.
     */
    private static final String GET_TENANT_BY_ID_QRY =
        "select t.*, l.location_name, l.address_1, l.address_2, l.address_3, l.address_4, l.address_5, l.address_6, " +        
        "l.city, l.comments, l.country, l.county, l.fax_number as loc_fax_number, l.mail_address_1, l.mail_address_2, l.mail_address_3, l.mail_address_4, l.mail_address_5, l.mail_address_6, " +        
        "l.pri_phone_number, l.state, l.zip, ca_state_province.description as state_name, ca_country.name as country_name, 'true' as retrieved_location, " +  
        "cc.symbol as iccurrencysymbol, cc.name as iccurrencyname " +
        "from " + TBL_NAME + " t " +
        "left outer join " + TBL_LOCATION + " l on t.location_uuid = l.location_uuid " + 
        "left outer join ca_state_province on l.state = ca_state_province.id  " +
        "left outer join ca_country on l.country = ca_country.id  " +
        "left outer join ca_currency_type cc on cc.currency_type_code = t.currency_type_code " +
        "where t.status = 1 and t." + FLD_TENANT_ID + " = ?";
    /**
     * Same select as above, keyed on login_domain, for getTenantByLogin.
     */
    private static final String GET_TENANT_BY_LD_QRY =
        "select t.*, l.location_name, l.address_1, l.address_2, l.address_3, l.address_4, l.address_5, l.address_6, " +        
        "l.city, l.comments, l.country, l.county, l.fax_number as loc_fax_number, l.mail_address_1, l.mail_address_2, l.mail_address_3, l.mail_address_4, l.mail_address_5, l.mail_address_6, " +        
        "l.pri_phone_number, l.state, l.zip, ca_state_province.description as state_name, ca_country.name as country_name, 'true' as retrieved_location, " +
        "cc.symbol as iccurrencysymbol, cc.name as iccurrencyname " +
        "from " + TBL_NAME + " t " +
        "left outer join " + TBL_LOCATION + " l on t.location_uuid = l.location_uuid " + 
        "left outer join ca_state_province on l.state = ca_state_province.id  " +
        "left outer join ca_country on l.country = ca_country.id  " +
        "left outer join ca_currency_type cc on cc.currency_type_code = t.currency_type_code " +
        "where t.status = 1 and t." + FLD_LOGIN_DOMAIN + " = ?";
    /**
     * Same select as above, keyed on the tenant's UUID column, for getTenantByUuid.
     */
    private static final String GET_TENANT_BY_UUID_QRY =
        "select t.*, l.location_name, l.address_1, l.address_2, l.address_3, l.address_4, l.address_5, l.address_6, " +        
        "l.city, l.comments, l.country, l.county, l.fax_number as loc_fax_number, l.mail_address_1, l.mail_address_2, l.mail_address_3, l.mail_address_4, l.mail_address_5, l.mail_address_6, " +        
        "l.pri_phone_number, l.state, l.zip, ca_state_province.description as state_name, ca_country.name as country_name, 'true' as retrieved_location, " +
        "cc.symbol as iccurrencysymbol, cc.name as iccurrencyname " +
        "from " + TBL_NAME + " t " +
        "left outer join " + TBL_LOCATION + " l on t.location_uuid = l.location_uuid " +  
        "left outer join ca_state_province on l.state = ca_state_province.id  " +
        "left outer join ca_country on l.country = ca_country.id  " +
        "left outer join ca_currency_type cc on cc.currency_type_code = t.currency_type_code " + 
        "where t.status = 1 and t." + FLD_TENANT_UUID + " = ?";
    private static final String GET_ACCOUNTS_IDS_BY_TENANT_ID_QRY =
        "select account_id from " + TBL_ACCOUNT + " where tenant_id = ?";
    private static final String CHECK_ACCOUNT_BY_TENANT_ID_QRY =
        "select count(account_id) as account_cnt from " + TBL_ACCOUNT + " where tenant_id = ?";
    private static final String GET_CHILD_TENANT_IDS_QRY =
        "select tenant_id from " + TBL_NAME + " where parent_tenant_id = ? and status = 1"; 
    /**
     * Holds only a where-clause fragment, because queryObjects is given the table name separately.
     * The open status is built in from ST_OPEN, so closed children are skipped.
     */
    private static final String GET_CHILD_TENANTS_QRY =
        FLD_PARENT_TENANT_ID + " = ? and " + FLD_STATUS + " = " + ST_OPEN;
    private static final String GET_CURRENCY_BY_TYPE_QRY =
        "select " + FLD_CURRENCY_SYMBOL + ", " + FLD_CURRENCY_NAME + " from " + TBL_CURRENCY_TYPE + 
        " where " + FLD_CURRENCY_TYPE_CODE + "=?";

    /**
     * Guards every write to cachedSPTenant. It must be initialised before the static block below
     * runs, and its textual position ahead of that block ensures this.
     */
    private static Object spTenantLock = new Object();
    private static final String DELETE_TENANT_QRY = "delete from usm_tenant_ext where tenant_id =?";

    /**
     * Loads the service provider once at class load. If that load fails, the error is only logged
     * and getServiceProvider tries again on its next call.
     */
    static
    {
        //Initialize Tenant in Cache, if not initialized.
        synchronized(spTenantLock)
        {
            populateSPTenantInCache();
        }
    }

    public static void populateSPTenantInCache()
    {
        // Reloads when nothing is cached yet or when the MT config option is on. Otherwise an
        // existing cached tenant is kept and no query runs.
        if(cachedSPTenant == null || new Util().isMTConfigOptionOn())
        {
            CommonDB db = null;
            try
            {
                db = CommonDB.getDB();
                // Finds the service provider by domain type SP, with no status filter. Only the
                // first row returned is used. If there is no row, the cache keeps its previous
                // value, so it stays null after a clear.
                Iterator<?> iter = db.executeQuery("select * from " + TBL_NAME + " where " + FLD_DOMAIN_TYPE + "=?", TE_SERVICEPROVIDER);
                if (iter.hasNext())
                {
                    cachedSPTenant = (Tenant) iter.next();
                    // The tenant object is assigned to the shared field before its logo is set, so
                    // the logo is filled in on the same instance other threads may already be
                    // reading.
                    cachedSPTenant.setLogo(getLogoForTenant(db, cachedSPTenant.getTenantID(), cachedSPTenant.getLogo()));
                }
                db.commit();    
            }
            catch (Exception ex)
            {
                if (db != null) db.rollback();
                log.error("Error occured loading service provider tenant", ex);
            }            
        }
    }
    
    /**
     * Runs one of the joined lookup queries and returns a copy built by the Tenant copy
     * constructor, so callers never get the row object itself. Only the first row is used.
     * Database errors are rolled back and logged, and the method then continues to the copy step.
     */
    private Tenant getTenant(String query, Object... substitutions)
    {
        Tenant t = null;
        CommonDB db = null;

        try
        {
            db = CommonDB.getDB();
            Iterator<?> iter = db.executeQuery(query, substitutions);

            if (iter.hasNext())
            {
                t = (Tenant) iter.next();
                //Use the default logo if the tenant has none
                t.setLogo(getLogoForTenant(db, t.getTenantID(), t.getLogo()));
            }
            db.commit();
        }
        catch (Exception e)
        {
            if (db != null) db.rollback();
            log.error("Error occured Tenant.getTenant", e);
        }
        // When no row matched or the query failed, t is still null when it reaches the copy
        // constructor. Any exception thrown by that constructor makes the method return null.
        try
        {
            return new Tenant(t);
        }
        catch (Exception e)
        {
            return null;
        }
    }
    
    public Tenant getTenantByUuid(byte[] uuid) {
    	// Wraps the byte array in an Object array so that it is bound as the single value for the
    	// one placeholder.
    	return getTenant(GET_TENANT_BY_UUID_QRY, new Object[] {uuid});
    }
    
    public Tenant getTenantByLogin(String loginDomain)
    {
    	return getTenant(GET_TENANT_BY_LD_QRY, loginDomain);
    }
    
    /**
     * Returns the name of an open tenant, or null when none matches or the query fails. Each row
     * is cast to Tenant, so the data source must map usm_tenant rows to Tenant objects.
     */
    public String getTenantNameById(String tenantID)
    {
    	String tenantName = null;
        CommonDB db = null;
        try
        {
            db = CommonDB.getDB();
            Iterator<?> iter = db.executeQuery(GET_TENANT_NAME_QRY, tenantID);
            if (iter.hasNext())
            {
            	tenantName = ((Tenant) iter.next()).getTenantName();
            }
            db.commit();
        }
        catch (Exception e)
        {
            if (db != null) db.rollback();
            log.error("Error occured Tenant.getTenant", e);
        }
        return tenantName;
    }

    public Tenant getById(String tenantID)
    {
    	return getTenant(GET_TENANT_BY_ID_QRY, tenantID);
    }

    /**
     * Reads the volatile field once into a local variable so that a concurrent clear cannot turn
     * the value into null between the check and the return. Only the empty case takes the lock and
     * reloads. When a tenant is already cached, it is returned without reloading, even if the MT
     * option is on.
     */
    public Tenant getServiceProvider()
    {
        Tenant sp = cachedSPTenant;
        if(sp != null){
            return sp;
        }else
        {
            synchronized(spTenantLock)
            {
                populateSPTenantInCache();
                // Can still return null when the reload finds no service-provider row or fails.
                return cachedSPTenant;
            }
        }
    }

    /**
     * To delete tenant extended information.
     * @param db IDataSource DB object
     * @param tenantId String tenant id
     * @throws Exception if an error occurs
     */
    public void deleteTenant(IDataSource db, String tenantId) throws Exception
    {
        // delete tenant information from usm_tenant_ext
        db.executeUpdate(DELETE_TENANT_QRY, Arrays.asList(tenantId));
    }

    /**
     * To delete location information from tenant extended table
     * @param db IDataSource DB object
     * @param field String field need to be updated
     * @param origValue Vector contains old value which is used for searching
     * @throws Exception if an error occurs
     */
    public void deleteTenantLocation(IDataSource db, String field, Vector origValue) throws Exception
    {
        // clear the field in usm_tenant_ext where it holds the old value
        StringBuffer bulkFieldUpdateSQL = new StringBuffer("update ");
        // The field name is placed directly into the SQL text, so it must be a real column of
        // usm_tenant_ext. Only the old value is bound, taken from origValue for the one
        // placeholder. The caller's data source decides when the change is committed.
        bulkFieldUpdateSQL.append("usm_tenant_ext").append(" set ")
            .append(field).append(" = null where ")
            .append(field).append(" = ?");
        db.executeUpdate(bulkFieldUpdateSQL.toString(), origValue);
    }
    
    
    /**
     * Resets this view's copy first and then asks the listener to clear the copies held by other
     * views.
     */
    public void clearSPTenantCache()
    {
        clearSPTenantCacheLocally();
        UsmTenantCacheListener cacheListener = UsmTenantCacheListener.getInstance();
        cacheListener.clearOtherViewSPTenantCache();
    }

    /**
     * Setting the field to null before repopulating forces a fresh query even when the MT option
     * is off. Both steps run under the lock, so getServiceProvider cannot reload in between.
     */
    public void clearSPTenantCacheLocally()
    {
        synchronized(spTenantLock){
            cachedSPTenant = null;
            populateSPTenantInCache();
        }
    }

    /**
     * Builds "select <fields or *> from usm_tenant [where whereExp]" and returns the rows. Fields
     * are joined with ", ". For example, fields [tenant_id, path] with an empty where expression
     * give "select tenant_id, path from usm_tenant". The where expression is appended as raw SQL.
     */
    public Iterator<?> query(Vector<?> fields, String whereExp) throws Exception
    {
        Iterator<?> iter = null;

        CommonDB db = CommonDB.getDB();
        StringBuffer flds = new StringBuffer();

        // Treats null like an empty expression, so the length check below can safely omit the
        // where clause.
        if (whereExp == null || whereExp.length() == 0) whereExp = "";

        if (fields == null || fields.size() == 0)
        {
            flds.append("* ");

        }
        else
        {
            boolean first = true;
            Enumeration<?> e = fields.elements();
            while (e.hasMoreElements())
            {
                if (!first) flds.append(", ");
                flds.append(e.nextElement());
                first = false;
            }
        }
        String sql = "select " + flds.toString() + " from " + TBL_NAME;
        if (whereExp.length() > 0) sql += " where " + whereExp;
        
        try
        {
            iter = db.executeQuery(sql);
            // Commits before the caller reads the iterator, so reading rows must not depend on the
            // transaction staying open.
            db.commit();
            return iter;
        }
        catch (Exception ex)
        {
            if (db != null) db.rollback();
            log.error("Error occured Tenant.query", ex);
            // The new exception carries the generated SQL but not the original cause; the cause
            // appears only in the log.
            throw new Exception("Error occured Tenant.query : " + sql);
        }
    }

    /**
     * Collects the account_id of every account of the tenant in query order. Any failure is rolled
     * back and logged, and whatever was collected so far is returned.
     */
    public Vector<String> getAccountIDs(String tenantID)
    {
    	Vector<String> retQry = new Vector<String>();
        CommonDB db = null;
        try
        {
             db = CommonDB.getDB();
             Iterator<?> iter = db.executeQuery(GET_ACCOUNTS_IDS_BY_TENANT_ID_QRY, tenantID);

             while (iter.hasNext())
             {
                 DBObject obj = (DBObject)iter.next();
                 if(obj != null)
                    retQry.add(obj.getString("account_id"));
             }
             db.commit();
        }
        catch (Exception e)
        {
             if (db != null) db.rollback();
             log.error("TENANT0022", e);
        }
        return retQry;
    }

    /**
     * Checks the count of the tenant's accounts. A failed query also yields true, the same answer
     * as when accounts exist.
     */
    public boolean isAccountExist(String tenantID)
    {
        boolean isAccntExist = false;
        CommonDB db = null;
        try
        {
             db = CommonDB.getDB();
             Iterator<?> iter = db.executeQuery(CHECK_ACCOUNT_BY_TENANT_ID_QRY, tenantID);
             if (iter.hasNext())
             {
                 DBObject obj = (DBObject)iter.next();
                 // getInteger must return a value here, because unboxing a null count would throw
                 // and be handled as an error, which also yields true.
                 if(obj != null && obj.getInteger("account_cnt") > 0)
                	isAccntExist = true;
             }
             db.commit();
        }
        catch (Exception e)
        {
             if (db != null) db.rollback();
             log.error("TENANT0022", e);
             isAccntExist = true;
        }
        return isAccntExist;
    }


    /**
     * Returns the ids of the direct open children only, without recursion and without duplicates.
     */
    public Vector<String> getChildTenantIDs(String tenantID)
    {
    	CommonDB db = null;
        Vector<String> vec = new Vector<String>();
        try
        {
            db = CommonDB.getDB();
            Iterator<?> itr = db.executeQuery(GET_CHILD_TENANT_IDS_QRY, tenantID);
            db.commit();
            // The transaction is finished at this point, so clearing db keeps the catch block from
            // rolling back after an error raised while reading the rows.
            db = null;
            while(itr.hasNext())
            {
                String id = ((DBObject)itr.next()).getString("tenant_id");
                if (!vec.contains(id)) {
                    vec.addElement(id);
                }
            }
        }
        catch (Exception ex)
        {
            if (db != null) db.rollback();
            log.error("Exception occured in search" + ex.getMessage(), ex);
        }
        return vec;
    }
    
    /**
     * Checks requests, subscriptions and accounts tied to the tenant, in that order, and stops at
     * the first table that has a row. For example, a tenant with no requests but one subscription
     * detail returns true after two queries, and usm_account is never read. Neither commit nor
     * rollback is called here. Any exception prints a stack trace and returns true.
     */
    public boolean isRequestSubscriptionAccountExist(String tenantID){
        boolean isRequestAttached = false;
        boolean isSubscriptionAttached = false;
        boolean isAccountAttached = false;
     
        try{
            CommonDB db = CommonDB.getDB();// get db connection
            Vector<String> subs = new Vector<String>(); //values to be used in prepared Statement
            subs.add(tenantID);

            StringBuffer sqlRequestsQuery = new StringBuffer();
            sqlRequestsQuery.append("select request_id from usm_request where domain=?");
            Iterator itr = db.executeQuery(sqlRequestsQuery.toString(), subs);
            if(itr.hasNext()){
                isRequestAttached = true;
            }
            if(isRequestAttached){
                return isRequestAttached; //If requests are attached we don't have to check for subscriptions.
            }
                        
            StringBuffer sqlSubscriptionsQuery = new StringBuffer();
            sqlSubscriptionsQuery.append("select id from usm_subscription_detail where domain=?");
            itr = db.executeQuery(sqlSubscriptionsQuery.toString(), subs);
            if(itr.hasNext()){
                isSubscriptionAttached = true;
            }
            if(isSubscriptionAttached){
                return isSubscriptionAttached; //If subscriptions are attached we don't have to check for accounts.
            }
            
            StringBuffer sqlAccountsQuery = new StringBuffer();
            sqlAccountsQuery.append("select account_id from usm_account where tenant_id=?");
            itr = db.executeQuery(sqlAccountsQuery.toString(), subs);
            if(itr.hasNext()){
                isAccountAttached = true;
            }
        }catch(Exception e){
            e.printStackTrace();
            return true;
        }
        return isRequestAttached || isSubscriptionAttached || isAccountAttached;
    }

    /**
     * Recursively adds to vec the ids of all open tenants below tenantID, but not tenantID itself.
     * The search goes deeper only through children that are super tenants. For example, if P has a
     * super-tenant child A and an ordinary child B, and A has a child C, then starting from P vec
     * becomes [A, B] and the recursion on A then adds C. The same vec is filled in place and
     * returned.
     */
    public Vector getChildTenants(String tenantID, Vector vec)
    {
        CommonDB db = null;
        try
        {
            db = CommonDB.getDB();
            Vector<String> stVec = new Vector<String>();
            Iterator<?> itr = db.queryObjects(UsmTenantDao.TBL_NAME, UsmTenantDao.GET_CHILD_TENANTS_QRY, Arrays.asList(tenantID));
            db.commit();
            // Clearing db after the commit keeps a later failure, including one in a recursive
            // call, from rolling back a finished transaction.
            db = null;
            while(itr.hasNext())
            {
                Tenant t = (Tenant)itr.next();
                String id = t.getTenantID();
                // The contains check keeps ids unique even when the caller passes a vec that
                // already holds some of them.
                if (!vec.contains(id)) {
                    vec.addElement(id);
                }
                if (t.isSuperTenant()) {
                    stVec.addElement(id);
                }
            }
            // Recursion happens after this level's rows are read, so each call finishes its own
            // query and commit before going one level down.
            for (int i = 0; i < stVec.size(); i++) {
                getChildTenants(stVec.elementAt(i), vec);
            }
        }
        catch (Exception ex)
        {
            if (db != null) db.rollback();
            log.error("Exception occured in search" + ex.getMessage(), ex);
        }
        return vec;
    }
    
    /**
     *
     * @param tenantID id of the tenant at the root of the sub tree
     * @param vec - Vector which collects the tenant ids of the sub tree,
     *              including the given tenant unless it is the service provider
     * @return vector of tenant ids
     */
    public Vector<String> getSubTreeTenantIDs(String tenantID, Vector<String> vec)
    {
        CommonDB db = null;
        try
        {
            db = CommonDB.getDB();
            Vector<String> stVec = new Vector<String>();
            // This first level mirrors getChildTenants. Deeper levels are handled by
            // getChildTenants itself.
            Iterator<?> itr = db.queryObjects(UsmTenantDao.TBL_NAME, UsmTenantDao.GET_CHILD_TENANTS_QRY, Arrays.asList(tenantID));
            db.commit();
            db = null;
            while(itr.hasNext())
            {
                Tenant t = (Tenant)itr.next();
                String id = t.getTenantID();
                //checking whether the tenant is already added in the vector 
                if (!vec.contains(id)) {
                    vec.addElement(id);
                }
                if (t.isSuperTenant()) {
                    stVec.addElement(id);
                }
            }
            //recursive call
            for (int i = 0; i < stVec.size(); i++) {
                getChildTenants(stVec.elementAt(i), vec);
            }
            // if a service provider, service provider already added into vec
            if(!this.getServiceProvider().getTenantID().equals(tenantID))
                vec.addElement(tenantID);
        }
        catch (Exception ex)
        {
            if (db != null) db.rollback();
            log.error("Exception occured in getting sub tree ids" + ex.getMessage(), ex);
        }
        return vec;
    }

    /**
     * Queries only when currencyName is null or empty, and otherwise returns null without touching
     * the database. If several rows match the type code, the last one read is returned. A failure
     * is only logged, with no rollback, and gives null.
     */
    public DBObject getCurrency(String currencyName, String currencyTypeCode)
    {
        DBObject obj = null;
        if(currencyName == null || currencyName.equals(""))
        {
            try
            {
                CommonDB db = CommonDB.getDB();
                Iterator<?> iter = db.executeQuery(GET_CURRENCY_BY_TYPE_QRY, currencyTypeCode);
                while(iter.hasNext())
                {
                     obj = (DBObject)iter.next();
                }
                db.commit();
            }
            catch (Exception e)
            {
                 log.error("TENANT0022", e);
            }
        }
        return obj;
    }

    /**
     * Returns the tenant's own logo, or the default branding logo when Util.isEmpty finds it
     * empty. The db and tenantID arguments are not used in the lookup.
     */
    public static String getLogoForTenant(CommonDB db, String tenantID, String logo) {
        if (Util.isEmpty(logo)) {
            // If the logo is not set in tenant, then use the default logo path which is set from 
            // the usm_branding_variable
            logo = getDefaultLogoForTenant();
        }

        return logo;
    }
    
    public static String getDefaultLogoForTenant() {
        String defaultLogoPath = "";
        String logoString = "logo.gif";
        
        try {
            CommonDB db = CommonDB.getDB();
            // Reads the branding row by its composite key, the "logo.gif" name together with
            // "ca_default_top", from the data source.
            BrandingVariable variable = (BrandingVariable) db.getObject("usm_branding_variable", new Object[] {logoString, "ca_default_top"});
            defaultLogoPath = variable.getValue();
        }
        catch (Exception e) {
            // Any failure, including a lookup that yields no object and so fails on getValue,
            // leaves the default path empty.
            log.error("Error in retrieving default logo path from usm_branding_variable", e);
        }
        
        return defaultLogoPath; 
    }

    /**
     * Affects only other views through the listener. This class keeps no per-tenant cache of its
     * own.
     */
    public void clearTenantCache(String tenantId) {
        UsmTenantCacheListener cacheListener = UsmTenantCacheListener.getInstance();
        cacheListener.clearOtherViewTenantCache(tenantId);
    }

    /**
     * Passes the tenant's new name to the listener so that other views can refresh their cached
     * entry for that tenant.
     */
    public void updateTenantCache(String tenantId, String tenantName) {
        UsmTenantCacheListener cacheListener = UsmTenantCacheListener.getInstance();
        cacheListener.updateOtherViewTenantCache(tenantId, tenantName);
    }

}
