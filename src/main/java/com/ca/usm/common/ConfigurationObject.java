/*
 * Represents one configuration entry stored through the DBObject layer: a usm_configuration row
 * identified by domain, group name and name. It holds a string value with a data type code, a
 * visibility flag, a component id and a product code. Setters put column values into the
 * underlying object and getters read them back. Entries are fetched by getObject or
 * getConfigurationByDomain and filled from Properties by importData. They are written or deleted
 * through save and destroy, where prePersist first checks the key fields and value. The stored
 * string is converted on read according to the DT_ type codes.
 */
package com.ca.usm.common;

import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.util.Util;

import java.io.InvalidObjectException;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConfigurationObject extends DBObject {
    private static final Log log = LogFactory.getLog(ConfigurationObject.class);
    
    /**
     * Codes stored in data_type; getValueAsObject uses them to choose how the string value is
     * converted.
     */
    public static final int DT_INTEGER     = 0;
    public static final int DT_FLOAT       = 1;
    public static final int DT_BOOLEAN     = 2;
    public static final int DT_STRING      = 3;
    public static final int DT_OBJECT      = 4;
    public static final int DT_TIME        = 5;
    public static final int DT_DATE        = 6;
    public static final int DT_DATETIME    = 7;
    public static final int DT_STRING_LIST = 8; // parsed with Util.getArgs
    public static final int DT_PASSWORD    = 9;
    public static final int DT_READONLY    = 10;
    public static final int DT_EXPRESSION  = 11;

    /**
     * Configuration Group Names
     */
    public static final String GRP_EVENTMANAGEMENT        = "eventmanagement";
    public static final String GRP_WORKFLOWMANAGEMENT     = "workflowmanagement";
    public static final String GRP_SERVICEDESK            = "servicedesk";
    public static final String GRP_CMDB                   = "cmdb";
    public static final String GRP_CMDBVISUALIZER         = "cmdbvisualizer";
    public static final String GRP_APM_WEBSERVER          = "apmws";
    public static final String GRP_RULEENGINE             = "ruleengine";
    public static final String GRP_VIEWPORTAL             = "viewportal";
    public static final String GRP_VIEWMANAGER            = "viewmanager";
    public static final String GRP_MAILSERVER             = "mailserver";
    public static final String GRP_USER_DEFAULTS          = "userdefaults";
    public static final String GRP_PROXYCONFIG            = "proxyconfiguration";
    
    public static final String GRP_FILESTORECONFIG        = "filestoreconfiguration";

    public static final String GRP_CABI                   = "cabi";

    public static final String PRODCODE_VIEW = "USV";
    public static final String PRODCODE_FULFILLMENT = "USF";
    public static final String GRP_ITPAM = "itpam";

    public static final String GRP_RM = "rm";
    
    public static final String GRP_CATALOG_SYSTEM = "catalogsystem";

    public static final String GRP_REQUEST_SLA = "requestsla";
    
    public static final String GRP_SSO_AUTH = "ssoauthentication";
    
    public static final String GRP_OBLICORE = "oblicore";
    
    public static final String NAME_COMMONTENANTADMIN  = "commontenantadministration";
    
    public static final String NAME_MAX_DELAY_REQUEST_SLA_ALERTS  = "max_sla_alert_delay_interval";
    
    public static final String NAME_TERMS_OF_USAGE  = "termsofusage";

    /**
     * The default type is the usm_configuration name, the same string as
     * Constants.TY_CONFIGURATION.
     */
    public ConfigurationObject() {
        super("usm_configuration");
    }

    public ConfigurationObject(String type) {
        super(type);
    }
    
    
    /**
     * Returns the first object of the given type that matches id used as a query condition. It
     * returns null when nothing matches or anything fails. The type must map to
     * ConfigurationObject, otherwise the cast fails and is logged as a warning.
     */
    public static ConfigurationObject getObject(String type, String domain, String id) {
        try {
            CommonDB db = CommonDB.getDB();
            
            String sql = id;
            int commaIndex;
            // Each pass replaces the first comma, so "domain='x',name='y'" becomes "domain='x' AND
            // name='y'". The loop runs while a comma is found after index 0.
            while ( (commaIndex = sql.indexOf(',')) > 0)
                sql = sql.substring(0, commaIndex) + " AND " + sql.substring(commaIndex+1);
            
            Iterator<?> objects = db.queryObjects(type, sql);
            if (objects.hasNext())
                return (ConfigurationObject) objects.next();
        }
        catch (ClassCastException ex) {
            log.warn("Error on getObject(): not a configuration object");
            return null;
        }
        catch (Exception ex) {
            // getMessage can be null, so it is replaced by an empty string before logging.
            String msg = ex.getMessage();
            if (msg == null) { msg = ""; }
            log.warn("Error on getObject(): " + msg);
            return null;
        }
        
        log.warn("Object not found: " + id);
        return null;
    }

    @Override
    public int getInteger(String name) {
        // Overrides the one-argument form so every integer read on this class, such as data_type
        // and component_id, passes -1 to the two-argument getInteger.
        return getInteger(name, -1);
    }
    
    
    /* (non-Javadoc)
     * @see com.ca.usm.datasource.DBObject#getPrimaryKeys()
     */
    @Override
    public String[] getPrimaryKeys() {
        // The same three columns that prePersist requires to be non-empty.
        String[] keys = {"domain", "group_name", "name"};
        return keys;
    }
    
    
    public void setProductCode(String productCode) {
        put("product_code", productCode);
    }
    
    public String getProductCode() {
        return getString("product_code");
    }


    public void setDomain(String domain) {
        put("domain", domain);
    }    
    
    /**
     * @return the domain
     */
    public String getDomain() {
        return getString("domain");
    }

    
    public void setGroupName(String groupName) {
        put("group_name", groupName);
    }
    
    public String getGroupName() {
        return getString("group_name");
    }

    
    public void setName(String name) {
        put("name", name);
    }
    
    
    /**
     * @return the name
     */
    public String getName() {
        return getString("name");
    }
    
    
    public void setDataType(int dataType) {
        put("data_type", dataType);
    }
    
    
    public int getDataType() {
        return getInteger("data_type");
    }

    
    public void setVisible(boolean isVisible) {
        // Stored as 1 or 0; isVisible treats any nonzero value as visible.
        put("is_visible", isVisible ? 1 : 0);
    }
    
    public boolean isVisible() {
        return (getInteger("is_visible") != 0);
    }
    
    
    /**
     * @param value the value to set
     */
    public void setValue(String value) {
        put("value", value);
    }

    /**
     * @return the value
     */
    public String getValue() {
        return getString("value");
    }
    
    
    public void setComponentID(int componentID) {
        put("component_id", componentID);
    }

    public int getComponentID() {
        return getInteger("component_id");
    }

    
    //
    // Persist Methods
    //

    public void save() throws Exception {
        // Both save and destroy default to the data source from CommonDB.getDB(); the IDataSource
        // overloads let callers pass another one.
        save(CommonDB.getDB());
    }
    
    
    public void save(IDataSource db) throws Exception {
        db.save(this);
    }
    
    

    public void destroy() throws Exception {
        destroy(CommonDB.getDB());
    }


    public void destroy(IDataSource db) throws Exception {
        db.destroy(this);
    }
    
    
    @Override
    protected IDataObject prePersist() throws Exception {
        // Runs before persisting. Domain, group name and name must be non-empty, and the value
        // column must be present, though an empty value string passes. A failed check throws
        // InvalidObjectException before the parent check runs.
        if (getDomain().length() == 0) {
            throw new InvalidObjectException("You must specify a value for the domain");
        }
        if (getGroupName().length() == 0) {
            throw new InvalidObjectException("You must specify a value for the group name");
        }
        if (getName().length() == 0) {
            throw new InvalidObjectException("You must specify a value for the name");
        }
        if (get("value") == null) {
            throw new InvalidObjectException("You must specify a value for the value");
        }
        return super.prePersist();
    }
    
    
    public int getValueAsInt() {
        return getValueAsInt(-1);
    }
    
    /*
     * Get give value in int
     */
    public int getValueAsInt(int defaultValue) {
        
        try {
                // Integer.parseInt throws NumberFormatException for a null or non-numeric value.
                // So "42" gives 42, while "4.2" or a missing value logs an error and returns
                // defaultValue (-1 from the no-argument form).
                return Integer.parseInt(getValue());
        }
        catch(NumberFormatException e) {
            log.error("CONFOBJ.GETVALASINT.NFEXCPT", e);
            return defaultValue;
        }   
    }

   /*
    * Get give value in boolen
    */
    public boolean getValueAsBoolean() {
        return getValueAsBoolean(false);
    }
   /*
    * Get give value in Boolen
    */
    public boolean getValueAsBoolean(boolean defaultValue) {
        
       String value = getValue();
       // Only "0" and "1" are accepted: "1" gives true and "0" gives false. Anything else,
       // including "true" or null, is logged and returns defaultValue. getValueAsObject is looser
       // and also accepts "true".
       if ("0".equals(value) || "1".equals(value)) 
            return value.equals("1");
       
       log.info("Config value is not a valid boolean");
       return defaultValue;
    }

    /**
     *  Get the configuration for a tenant 
     * @param tenantID
     * @return
     */
    public static Vector<ConfigurationObject> getConfigurationByDomain(String tenantID) throws Exception {
        
        CommonDB db = null;
        Vector<ConfigurationObject> configuration = new Vector<ConfigurationObject>();
        try {
            db = CommonDB.getDB();

            // escape single quotes in the tenant id
            String escapedTenantID = (tenantID == null) ? null : tenantID.replace("'", "''");
            // For example, a tenant id a'b becomes the literal 'a''b'.
            Iterator<?> itr = db.queryObjects(Constants.TY_CONFIGURATION, "domain = '" + escapedTenantID + "'");
            while (itr.hasNext()) {               
                ConfigurationObject co = (ConfigurationObject) itr.next();
                if (co != null) 
                    configuration.add(co);
            }
            // The read is committed on success. On an exception it is logged and the transaction
            // rolled back, and whatever entries were already collected are returned instead of
            // rethrowing.
            db.commit();
         } catch (Exception be) {
            log.error("Exception occured getting configuration...", be);
            if (db != null)
                db.rollback();
        }
        return configuration;
    }

    public void importData(Properties data) throws Exception
    {
        // Each field is set before it is validated, so a rejected Properties leaves the object
        // partly filled with the bad value.
        String value = data.getProperty(("group_name"));
        setGroupName(value);
        
        if ((value == null) ||(value.length() ==0))
            throw new InvalidObjectException("Invalid configuration/group_name : "+value );
        
        value = data.getProperty(("name"));
        setName(value);
        if ((value == null) ||(value.length() ==0))
            throw new InvalidObjectException("Invalid configuration/name : "+value  );
        
        // Domain and value are not checked here; prePersist checks them when the object is saved.
        value = data.getProperty(("domain"));
        setDomain(value);
        
        
        value = data.getProperty(("data_type"));
        
        if ((value == null) ||(value.length() ==0))
            throw new InvalidObjectException("Invalid configuration/data_type : "+value  );
        
        // Integer.parseInt throws NumberFormatException for a non-numeric data_type or
        // component_id, and it propagates out of importData.
        setDataType(Integer.parseInt(value ));
        
        value = data.getProperty(("is_visible"));
        
        if ((value == null) ||(value.length() ==0))
            throw new InvalidObjectException("Invalid configuration/is_visible : "+value  );
        
        // Only "1" makes the entry visible; any other non-empty text hides it.
        setVisible(value.equals("1"));
        
        setValue( data.getProperty(("value")));
        
        value = data.getProperty(("component_id"));
        if ((value == null) ||(value.length() ==0))
            throw new InvalidObjectException("Invalid configuration/domain : "+value  );
        
        setComponentID(Integer.parseInt(value));
        

    }
    
    /**
     * 
     * @return Object for the configuration value based on its data type
     */
    public Object getValueAsObject() {
        return getValueAsObject(getValue(), getDataType());
    }
    
    
    /**
     * Internal helper method that can be used in other classes
     * 
     * @param value
     * @param dataType
     * @return
     */
    public static Object getValueAsObject(String value, int dataType) {
        Object obj = null;
        // A null value yields null for every data type.
        if(value == null) {
            return obj;
        }
                
        switch (dataType) {
        case DT_INTEGER:
            // Integer and float values that Util.isEmpty reports as empty give null. Otherwise
            // valueOf parses them and throws NumberFormatException on bad text, so ("2.5",
            // DT_FLOAT) gives Float 2.5 but ("2.5", DT_INTEGER) throws.
            if (Util.isEmpty(value))
                obj = null;
            else 
                obj = Integer.valueOf(value);
            break;
        case DT_FLOAT:
            if (Util.isEmpty(value))
                obj = null;
            else 
                obj = Float.valueOf(value);
            break;
        case DT_BOOLEAN:
            // Unlike getValueAsBoolean, "1" or "true" in any case gives TRUE, and every other text
            // gives FALSE, with no default.
            if ("1".equals(value) || "true".equalsIgnoreCase(value))
               obj = Boolean.TRUE;
            else 
                obj = Boolean.FALSE;
            break;
        case DT_STRING:
        case DT_PASSWORD:
        case DT_READONLY:
        case DT_EXPRESSION:
            obj = value;
            break;
        case DT_STRING_LIST:
            obj = Util.getArgs(value);
            break;
        default:
            // DT_OBJECT, DT_TIME, DT_DATE, DT_DATETIME and any unknown code return the raw string
            // unconverted.
            return value;
        }
        return obj;
    }
}
