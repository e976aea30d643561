/*
 * Reads rows of the usm_configuration table through CommonDB and keeps them in static,
 * size-limited caches keyed by dot-joined strings such as product.domain.group or
 * product.domain.group.name. Most public lookups build a parameterized where clause, check their
 * cache first and fall back to the private query or get helpers, which fill the caches as they
 * read. updateCache writes a changed object, or reloads it from the database when given null, into
 * each cache entry that can hold it and then notifies other views. Group names may carry a
 * sub-group after a "$" separator, and the sub-group methods copy, delete and list these variants.
 */
package com.ca.usm.common;

import com.ca.usm.billing.ServiceManager.ObjectWorkflowInstance;
import com.ca.usm.contentInterface.IncorrectDataException;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.events.EventManager;
import com.ca.usm.events.EventObject;
import com.ca.usm.ruleEngine.receiver.CacheChangeListener;
import com.ca.usm.util.Cache;
import com.ca.usm.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service bean, but the caches are static, so every instance, including the
 * ones built with new in getConfigurationValue, reads and fills the same cached data.
 */
@Service
public class Configuration {
    private static final Log log = LogFactory.getLog(Configuration.class);
    public static final String INSTALLED_DEFAULT = "INSTALLED_DEFAULT";

    public static final String RT_PARAM_ALLOW_NEW_LIB_NSP = "allow_new_library_namespaces";
    public static final String RT_PARAM_ALLOW_LOGIN_DASHBOARDS = "allow_login_dashboards";
    public static final String RT_PARAM_SHOW_RESOURCE_TREE = "show_resource_tree";
    public static final String RT_PARAM_SHOW_EVENT_CONSOLE = "show_event_console";
    public static final String RT_PARAM_ALLOW_NEW_DOMAIN_NSP = "allow_new_document_domain_namespaces";
    public static final String RT_PARAM_ALLOW_NEW_USER_NSP = "allow_new_document_user_namespaces";
    public static final String RT_PARAM_UNIFIED_TENANT_MODEL = "INSTALLED_DEFAULT.catalogsystem.unifiedtenantmodel";
    /**
     * Passed to each Cache constructor when the class loads, so changing it later has no effect on
     * the caches below.
     */
    private static int CACHE_LIMIT = 100; // Default cache size limit

    public static final Cache configCache = new Cache(CACHE_LIMIT);
    public static final Cache prodCache = new Cache(CACHE_LIMIT);
    public static final Cache prodDomainCache = new Cache(CACHE_LIMIT);
    /**
     * prodDomainGroupCache holds mixed values: whole Hashtables under group keys and single
     * ConfigurationObjects under domain.group.name and product.domain.group.name keys, so each
     * reader casts according to the key shape it builds.
     */
    public static final Cache prodDomainGroupCache = new Cache(CACHE_LIMIT);
    public static final Cache prodDomainGroupDataTypeCache = new Cache(CACHE_LIMIT);

    /**
     * Cache-type codes passed to query and get to choose which cache receives the results; with
     * PROD_DOMAIN_GROUP_NAME, get stores nothing.
     */
    public static final int PROD = 1;
    public static final int PROD_DOMAIN = 2;
    public static final int PROD_DOMAIN_GROUP = 3;
    public static final int PROD_DOMAIN_GROUP_NAME = 4;
    public static final int PROD_DOMAIN_GROUP_DATATYPE = 5;
    /**
     * A group with a sub-group is stored as group$sub, and INSTALLED_DEFAULT as the sub-group
     * stands for the plain group name.
     */
    public static final String DEFAULT_SUB_GROUP="INSTALLED_DEFAULT";	
	public static final String GROUP_SEPARATOR="$";
	public static final String queueReceiverSize = "queuereceiversize";
	
	/**
	 * Last domain used for a lookup on this instance, written by getConfigurationObject and
	 * getConfigObjects.
	 */
	private String domainUsed = null;
	/**
	 * After any call to getConfigurationObject this is true, because both of its branches leave
	 * the domain at INSTALLED_DEFAULT; before that it is false.
	 */
	private boolean bDomainIsSP = false;
	
	public String getDomainUsed() {
		return this.domainUsed;
	}
	
	public boolean isDomainUsedSP() {
		return this.bDomainIsSP;
	}

    /**
     * Returns "1" when no usm_tenant row has a null ca_tenant_uuid and "0" when at least one does,
     * so a single such row makes hasNext true and gives "0". On any exception it prints the trace
     * and returns the initial "0". The query runs on every call, and callers copy the result into
     * cached objects to keep that setting live.
     */
    public static String getUnifiedTenantModelStatus() {
        boolean tenantColumnEmpty=false;
        String tenantTablesMerged = "0";
        CommonDB db=null;

        try{
            db = CommonDB.getDB();
            Iterator<IDataObject> itr=db.executeQuery("select tenant_id from usm_tenant where ca_tenant_uuid is null");

            if(itr.hasNext()) {
                tenantColumnEmpty = true;
            } else {
                tenantColumnEmpty = false;
            }

            if(tenantColumnEmpty)
                tenantTablesMerged="0";
            else
                tenantTablesMerged="1";
            db.commit();
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return tenantTablesMerged;
    }

    /**
     * Runs a parameterized select on usm_configuration and returns every row keyed by
     * domain.group.name. Each row is also cached alone under that key, and for PROD_DOMAIN_GROUP
     * it is also placed inside a per-group table. After the loop, the whole result goes into the
     * cache that cacheType names. On an exception it logs and returns the rows read so far,
     * skipping the final store.
     */
    private static Hashtable<String, ConfigurationObject> query(String whereExp,int cacheType, String cacheKey, List<String> subs) {
        log.trace("Entered query in Configuration..");
        Hashtable<String, ConfigurationObject> results = new Hashtable<String, ConfigurationObject>();
        IDataSource db = null;
        try {
            db = CommonDB.getDB();
            Iterator<?> iter = db.queryObjects("usm_configuration",whereExp,subs);
            while (iter.hasNext()) {
                ConfigurationObject obj = (ConfigurationObject) iter.next();
                String domain = obj.getDomain();
                String groupName = obj.getGroupName();
                String name = obj.getName();

                //Use backslashes in the filestoreconfiguration > documentroot path
                if(groupName.equals("filestoreconfiguration") && name.equals("documentroot")) {
                    String filestorePath = obj.getValue();

                    if(!Util.isEmpty(filestorePath)) {
                        // replaceAll works on regexes: "/" matches a slash, and the replacement
                        // written as four backslashes in source is two in the string, which
                        // replacement syntax reduces to one, so "C:/docs/root" becomes
                        // "C:\docs\root".
                        filestorePath = filestorePath.replaceAll("/","\\\\");
                        obj.setValue(filestorePath);
                    }
                }

                //Set unifiedtenantmodel value in real-time
                if(groupName.equals("catalogsystem") && name.equals("unifiedtenantmodel"))
                    obj.setValue(getUnifiedTenantModelStatus());

                String temp=null;            
                // configID leaves out the product code, so rows with the same domain, group and
                // name from different products replace one another in results and in the
                // single-object cache entry.
                String configID = domain + "." + groupName + "." + name;
                
             // query returns either one product or whole system
             // add a cache key prefix to differentiate between both as it will be used to cache returned DB results 
                String prodCacheKey = "USV" + "." + domain + "." + groupName;
                // For cacheKey "USV.INSTALLED_DEFAULT.itpam" and a row in domain
                // INSTALLED_DEFAULT, group itpam, the row is filed under
                // "USV.INSTALLED_DEFAULT.itpam". Any other cacheKey, including one with a product
                // code other than USV, files it under "USF.INSTALLED_DEFAULT.itpam".
                if(prodCacheKey.equals(cacheKey)){
                    temp="USV" + "." + domain + "." + groupName;                
                }
                else
                {
                    temp="USF" + "." + domain + "." + groupName;
                    
                }
                
                // The per-group table is fetched, extended and put back, so all rows of one group
                // in a single query build up one Hashtable.
                if (cacheType == PROD_DOMAIN_GROUP) {
                    Hashtable<String, ConfigurationObject> bcObjs = (Hashtable<String, ConfigurationObject>)prodDomainGroupCache.get(temp);
                    if (null != bcObjs) {
                    	bcObjs.put(configID, obj);
                    	prodDomainGroupCache.put(temp, bcObjs);
                    } else
                    {
                    	bcObjs = new Hashtable<String, ConfigurationObject>();
                    	bcObjs.put(configID, obj);
                    	prodDomainGroupCache.put(temp, bcObjs);
                    }
                }
                results.put(configID, obj);
                // Every row is also cached alone under its three-part domain.group.name key, the
                // form that updateCache and getConfigurationObjectFromKey treat as a domain-type
                // key.
                prodDomainGroupCache.put(configID, obj);
            }
            db.commit();
        } catch (Exception ex) {
            log.error("Error occured during Query Operation.."+ ex.getMessage(), ex);
            return results;
        }
        // PROD_DOMAIN_GROUP results are not stored under cacheKey here, because they were filed
        // per row in the loop above. The other cache types store the whole table. Nothing is
        // stored here if the query threw.
        if (cacheType==PROD) {
            prodCache.put(cacheKey, results);
        }        
        else if (cacheType==PROD_DOMAIN)
        {
            prodDomainCache.put(cacheKey, results);
        }
        else if(cacheType==PROD_DOMAIN_GROUP_DATATYPE)
        {
            prodDomainGroupDataTypeCache.put(cacheKey, results);
        }
        return results;
    }
    
    /**
     * Returns the first matching row, or null when none matches or the query fails. Only
     * PROD_DOMAIN_GROUP stores a found object, under cacheKey in prodDomainGroupCache. A null
     * result is never cached, so a missing row is queried again on every call. whereExp is
     * complete SQL text with no bound values.
     */
    private static ConfigurationObject get(String whereExp, int cacheType, String cacheKey) {
        log.trace("Entered query in Configuration..");
        IDataSource db = null;
        ConfigurationObject obj  = null;
        Iterator<?> iter =null;
        try {
            db = CommonDB.getDB();
            iter = db.queryObjects("usm_configuration",whereExp);
            if(iter.hasNext())
            {
                obj = (ConfigurationObject) iter.next();
            }
            db.commit();
        } catch (Exception ex) {
            log.error("Error occured during Get Operation.."+ ex.getMessage(), ex);
        }
 
        if(obj!=null && cacheType == PROD_DOMAIN_GROUP)
        {
            prodDomainGroupCache.put(cacheKey, obj);
        }
        return obj;
    }
    
    /**
     * Same as the overload above, but the values are bound through substitutions; here commit runs
     * before the first row is read from the iterator.
     */
    private static ConfigurationObject get(String whereExp, List substitutions, int cacheType, String cacheKey) {
        log.trace("Entered query in Configuration..");
        IDataSource db = null;
        ConfigurationObject obj  = null;
        Iterator<?> iter =null;
        try {
            db = CommonDB.getDB();
            iter = db.queryObjects("usm_configuration",whereExp,substitutions);
            db.commit();
            if(iter.hasNext())
            {
                obj = (ConfigurationObject) iter.next();
            }
        } catch (Exception ex) {
            log.error("Error occured during Get Operation.."+ ex.getMessage(), ex);
        }
 
        if(obj!=null && cacheType == PROD_DOMAIN_GROUP)
        {
            prodDomainGroupCache.put(cacheKey, obj);
        }
        return obj;
    }
    
    /**
     * Returns all rows of one product keyed by domain.group.name, or null when prodCode is null.
     * On a cache hit, the unified tenant model entry is refreshed in place, because its key
     * constant matches the domain.group.name key that query builds.
     */
    public Hashtable<String, ConfigurationObject> queryConfigurationObjects(String prodCode) {
        log.trace("In queryConfigurationObjects for prodCode : "+prodCode);
        Hashtable<String, ConfigurationObject> config = null;
        StringBuffer sql  = new StringBuffer();
        String cacheKey = null;
        List<String> subs = new LinkedList<String>();
        
        if (prodCode != null) {
            sql.append("product_code= ?");
            subs.add(prodCode);
            log.debug("sql is : "+sql.toString());
            cacheKey = prodCode;
            config = (Hashtable) prodCache.get(cacheKey);
            if (config == null) {
                config = query(sql.toString(), PROD,cacheKey,subs);
            } else {
                if(config.containsKey(RT_PARAM_UNIFIED_TENANT_MODEL)) {
                    ConfigurationObject confObj = config.get(RT_PARAM_UNIFIED_TENANT_MODEL);
                    confObj.setValue(getUnifiedTenantModelStatus());
                    config.put(RT_PARAM_UNIFIED_TENANT_MODEL,confObj);
                }
            }
            return config;
        }
        return null;
    }
    
    /**
     * Looks up one setting by product, domain, group and name. The cache key uses the domain as
     * passed, with null or empty turned into INSTALLED_DEFAULT, but the query always binds
     * domainUsed, which is INSTALLED_DEFAULT. So for domain "D1" the key is "USV.D1.g.n", while
     * the row read and cached under it is the INSTALLED_DEFAULT one.
     */
    public ConfigurationObject getConfigurationObject(String prodCode, String domain, String groupName, String name) {
        log.trace("In getConfigurationObjects for domain : "+domain);
        ConfigurationObject config = null;
        String spDomain = INSTALLED_DEFAULT;
        String cacheKey = null; 
        
        if(((domain == null) || (domain.length() == 0) )){
            domain = spDomain;
        }

        List<Object> paramQuery = new ArrayList<Object>();

        if(domain.equals(INSTALLED_DEFAULT))
        {
        	domainUsed = domain;
        	bDomainIsSP = domain.equals(spDomain);
        }
        else
        {
        	domainUsed = spDomain;
        	bDomainIsSP = true;
        }
                                       
        cacheKey = getProdDomainGroupCacheKey(prodCode, domain,groupName, name);
        config = (ConfigurationObject) prodDomainGroupCache.get(cacheKey);

        // Forces a database read for the USV unified tenant model setting on every call. prodCode,
        // groupName and name must be non-null here, or equals throws NullPointerException.
        if(prodCode.equals("USV") && groupName.equals("catalogsystem") && name.equals("unifiedtenantmodel"))
            config = null;

        if (config==null) {
            paramQuery = getParameterizedQueryBasedOnConfigParameters(prodCode, domainUsed,groupName,name);
            // paramQuery holds the where-clause StringBuilder at index 0 and its substitution list
            // at index 1; get caches a found row under cacheKey.
            config = get(paramQuery.get(0).toString(),(List)paramQuery.get(1),PROD_DOMAIN_GROUP,cacheKey);
        }
        return config; 
    }
    
    /**
     * Reloads one object from a cache key by splitting it on dots. Three parts are read as
     * domain.group.name and four as product.domain.group.name. A null key or any other count
     * returns null, so a part that itself contains a dot, as in "USV.D.g.x.n", yields nothing. The
     * three-part case does not cache the result, while the four-part case stores it in
     * prodDomainGroupCache under the key.
     */
    private static ConfigurationObject getConfigurationObjectFromKey(String cacheKey)
    {
        ConfigurationObject config = null;
        String domain = null;
        String groupName = null;
        String name = null;
        String prodCode = null;
        String sql = "";
        
        if(cacheKey !=null){
            String[] keys = cacheKey.toString().split("\\.");
            if(keys.length == 3)//domain.group.name(domain type)
            {
                domain = keys[0];
                groupName = keys[1];
                name = keys[2];
                sql = getQueryBasedOnConfigParameters(null,domain,groupName,name);
                config = get(sql.toString(), PROD_DOMAIN_GROUP_NAME,cacheKey);
            }
            if(keys.length == 4)//product.domain.group.name(product type)
            {
                prodCode = keys[0];
                domain = keys[1];
                groupName = keys[2];
                name = keys[3];
                sql = getQueryBasedOnConfigParameters(prodCode,domain,groupName,name);
                config = get(sql.toString(), PROD_DOMAIN_GROUP,cacheKey);
            }
        }
        return config; 
    }
    
    /**
     * Builds the clause with values quoted inline and skips empty parts; all four set gives
     * "product_code='USV' and domain='D' and group_name='g' and name='n'".
     */
    private static String getQueryBasedOnConfigParameters(String prodCode, String domain,String groupName, String name)
    {
        StringBuilder sql  = new StringBuilder();
    
        if(!Util.isEmpty(prodCode)){
            sql.append("product_code='").append(prodCode).append("' and ");
        }
        if(!Util.isEmpty(domain)){
            sql.append("domain='").append(domain).append("' and ");
        }            
        if(!Util.isEmpty(groupName)){
            sql.append("group_name='").append(groupName).append("' and ");
        }
        if(!Util.isEmpty(name)){
            sql.append("name='").append(name).append("'");
        }
        return sql.toString();
    }
    
    /**
     * Same clause shape with ? placeholders, adding one substitution per placeholder in the same
     * order, so index i of the list binds the i-th ?.
     */
    private static List<Object> getParameterizedQueryBasedOnConfigParameters(String prodCode, String domain,String groupName, String name)
    {
        StringBuilder sql  = new StringBuilder();
        List<String> substitutions = new ArrayList<String>();
        List<Object> paramQuery = new ArrayList<Object>();

        if(!Util.isEmpty(prodCode)){
            sql.append("product_code=? and ");
            substitutions.add(prodCode);
        }
        if(!Util.isEmpty(domain)){
            sql.append("domain=? and ");
            substitutions.add(domain);
        }            
        if(!Util.isEmpty(groupName)){
            sql.append("group_name=? and ");
            substitutions.add(groupName);
        }
        if(!Util.isEmpty(name)){
            sql.append("name=? ");
            substitutions.add(name);
        }
        paramQuery.add(sql);
        paramQuery.add(substitutions);

        return paramQuery;
    }

    /**
     * Builds the four-part product.domain.group.name key for single objects. Since it is protected
     * and non-static, an override changes the keys used by getConfigurationObject and
     * deleteSubGroupConfiguration, but not the four-part key that updateCache builds itself.
     */
    protected String getProdDomainGroupCacheKey(String prodCode, String domain,String groupName, String name)
    {
        return prodCode + "." + domain + "." + groupName + "." + name;
    }

    /**
     * The domain argument is not used: both the bound domain and the cache key
     * product.INSTALLED_DEFAULT use INSTALLED_DEFAULT. An empty result table is cached too, so
     * later calls for a product with no rows return it without querying.
     */
    public Hashtable<String, ConfigurationObject> queryConfigurationObjects(String prodCode, String domain) {
        log.trace("In queryConfigurationObjects for domain : INSTALLED_DEFAULT");
        Hashtable<String, ConfigurationObject> config = null;
        String spDomain = INSTALLED_DEFAULT;
        String cacheKey = null;
        List<String> subs = new LinkedList<String>();
                    
        StringBuffer sql = new StringBuffer();
        sql.append("product_code= ? and ");
        sql.append("domain= ?");
        subs.add(prodCode);
        subs.add(spDomain);

        log.trace("sql is : "+sql.toString());        
        cacheKey = prodCode+"."+spDomain;

        config = (Hashtable) prodDomainCache.get(cacheKey);
        if (config==null)
            config = query(sql.toString(), PROD_DOMAIN,cacheKey,subs);
        
        return config; 
    }
    
    /**
     * Also always uses INSTALLED_DEFAULT. The check uses product.INSTALLED_DEFAULT.group, but
     * query files group tables under USV.- or USF.-prefixed keys, so this key matches only when
     * the product code is USV. For other products, every call reaches the database.
     */
    public Hashtable<String, ConfigurationObject> queryConfigurationObjects(String prodCode, String domain, String groupName) {
        log.trace("In queryConfigurationObjects for domain/groupName : INSTALLED_DEFAULT/"+groupName);
        Hashtable<String, ConfigurationObject> config = null;
        StringBuffer sql = new StringBuffer();
        String spDomain = INSTALLED_DEFAULT;
        String cacheKey = null;
        List<String> subs = new LinkedList<String>();
        cacheKey = prodCode+ "." +spDomain + "." + groupName;
        config = (Hashtable) prodDomainGroupCache.get(cacheKey);
        if (config==null) {
            sql.append("product_code= ? and ");
            sql.append("domain= ? and ");
            sql.append("group_name= ?");
            subs.add(prodCode);
            subs.add(spDomain);
            subs.add(groupName);
            config = query(sql.toString(), PROD_DOMAIN_GROUP,cacheKey,subs);
        }
        return config; 
    }
        
    /**
     * Merges the rows of several groups in INSTALLED_DEFAULT into one new table, ignoring domain;
     * getConfigObjects fills it and sets domainUsed.
     */
    public Hashtable<String, ConfigurationObject> queryConfigurationObjects(String prodCode, String domain, Vector<?> groupName) {
        log.trace("In queryConfigurationObjects for domain: INSTALLED_DEFAULT");
        Hashtable<String, ConfigurationObject> config = new Hashtable<String, ConfigurationObject>();
        String spDomain = INSTALLED_DEFAULT;
        getConfigObjects(config , prodCode, spDomain, groupName);
        return config; 
    }
    
    /**
     * Adds cached group tables straight into config and gathers the uncached groups into one
     * or-list, then queries them in a single call with product and domain bound last. Example:
     * group a cached and groups b and c not gives "(group_name= ? or group_name= ?) and
     * product_code= ? and domain= ?" bound to b, c, prod, domain. The cacheKey passed to query is
     * the last group's key, which only decides its USV/USF prefix. An empty vector adds nothing
     * but still sets domainUsed.
     */
    private void getConfigObjects(Hashtable<String, ConfigurationObject> config,String prodCode, String domain, Vector<?> groupName)
    {
        Iterator<?> groupIterator = groupName.iterator();
        Hashtable<String, ConfigurationObject> temp = null;
        StringBuffer sql = new StringBuffer();
        String cacheKey = "";
        List<String> subs = new LinkedList<String>();
        
        while (groupIterator.hasNext()) {
            String group = (String) groupIterator.next();
            cacheKey = prodCode + "." + domain + "." + group;
            temp = (Hashtable) prodDomainGroupCache.get(cacheKey);
            if(temp!=null)
            {
                config.putAll(temp);
            }
            else
            {
                // Opens the parenthesis before the first uncached group and joins later ones with
                // or, so the or-list groups together ahead of the and terms added below.
                sql.append((sql.length()>0)?" or ":"(");
                sql.append("group_name= ?");
                subs.add(group);
            }
        }        
        if(sql.length()>0 )
        {
            sql.append(")");
        }
        if(sql.length()>0 )
        {
            sql.append(" and product_code= ?");
            sql.append(" and domain= ?");   
            subs.add(prodCode);
            subs.add(domain);
            temp = query(sql.toString(),PROD_DOMAIN_GROUP,cacheKey,subs);
        }
        // When every group was cached, temp still refers to the last cached table, so this putAll
        // only repeats entries already added.
        if(temp!=null)
        {
            config.putAll(temp);    
        }
        this.domainUsed = domain;
    }
    
    /**
     * Also filters by data_type, binding the integer as its decimal string, so 3 becomes "3". The
     * domain argument is replaced by INSTALLED_DEFAULT, and results are cached under
     * product.INSTALLED_DEFAULT.group.dataType in their own cache.
     */
    public Hashtable<String, ConfigurationObject> queryConfigurationObjects(String prodCode, String domain, String groupName,int dataType) {
        Hashtable<String, ConfigurationObject> config = null;
        String spDomain = INSTALLED_DEFAULT;
        String cacheKey = null;

        List<String> subs = new LinkedList<String>();
        
        StringBuffer sql = new StringBuffer();
        sql.append("product_code= ? and ");
        sql.append("domain= ? and ");
        sql.append("group_name= ? and ");
        sql.append("data_type= ?");

        subs.add(prodCode);
        subs.add(spDomain);
        subs.add(groupName);
        subs.add(""+ dataType);
        
        cacheKey = prodCode+"."+spDomain + "." + groupName + "." + dataType;
        config = (Hashtable) prodDomainGroupDataTypeCache.get(cacheKey);
        
        if (config==null) {
            config = query(sql.toString(), PROD_DOMAIN_GROUP_DATATYPE,cacheKey,subs);
        }
        return config;  
    }

    /**
     * Returns true only when the USV value parses to exactly 1. A missing object or null value
     * gives false, "2" gives false, and text such as "yes" or " 1" fails parseInt, prints its
     * trace and gives false.
     */
    public static boolean isConfigurationEnabled(String group, String name) {
        String val = getConfigurationValue(group, name);

        int i = 0;
        try {
            i = (val == null) ? 0 : Integer.parseInt(val);
        } catch (NumberFormatException e) {
            i = 0;
            e.printStackTrace();
        }

        return i == 1 ? true : false;
    }
    
    /**
     * Creates a new Configuration so the instance lookup can run from static code; the caches it
     * uses are static and shared. Returns the "value" field of the USV object in
     * INSTALLED_DEFAULT, or null when no row matches.
     */
    public static String getConfigurationValue(String group, String name) {
        Configuration config = new Configuration();
        
        // Get the corresponding configuration object.
        String prodCode="USV"; // product code
        String domainCode="INSTALLED_DEFAULT"; // domain
        
        ConfigurationObject configObj= config.getConfigurationObject(prodCode, domainCode, group, name);
        String val = null;
        if (null != configObj) {
            val = (String) configObj.get("value");
        }
        return val;
    }

    /**
     * Pushes one changed setting into each cache entry that can hold it: the product table, the
     * single domain.group.name and product.domain.group.name entries, the product.domain table and
     * the product.domain.group table. With cObj null, each updateOrClearCacheKey call reloads the
     * object from the database by its key. Other views are told last.
     */
    public static void updateCache(String prodCode, String domain, String group, String name, ConfigurationObject cObj)
    {
        String cacheKey = domain+"."+group+"."+name;
        String cacheKey1 = prodCode+"."+domain;
        String cacheKey2 = prodCode+"."+domain+"."+group;
        String cacheKey3 = prodCode+"."+domain+"."+group+"."+name;

        // The product table cached by queryConfigurationObjects(prodCode) is keyed by prodCode and
        // holds its entries under domain.group.name.
        updateOrClearCacheKey(prodCache,prodCode,cacheKey,cObj);

        updateOrClearCacheKey(prodDomainGroupCache,cacheKey,cObj);
        updateOrClearCacheKey(prodDomainCache,cacheKey1,cacheKey,cObj);
        updateOrClearCacheKey(prodDomainGroupCache,cacheKey2,cacheKey,cObj);
        updateOrClearCacheKey(prodDomainGroupCache,cacheKey3,cObj);

        sendMessageToRemoteViews(prodCode, domain, group, name, cObj);
    }

    /**
     * When the keys are equal, cacheKey2 is updated directly in the cache. Otherwise it is updated
     * inside the table cached under cacheKey1, which is put back afterwards. When no table is
     * cached under cacheKey1, nothing changes.
     */
    private static void updateOrClearCacheKey(Cache cache, String cacheKey1, String cacheKey2, ConfigurationObject cObj)
    {
        if(cacheKey1.equals(cacheKey2))
        {
            updateOrClearCacheKey(cache,cacheKey2,cObj);
        }
        else
        {
            Hashtable cacheTable = (Hashtable) cache.get(cacheKey1);
            if(null != cacheTable)
            {
                updateOrClearCacheKey(cacheTable,cacheKey2,cObj);
                cache.put(cacheKey1,cacheTable);
            }
        }
    }

    /**
     * With cObj null, reloads the object by key and stores it even when the key was absent, so a
     * reload can add an entry. With a non-null cObj, only an existing key is replaced, so the
     * object is never added to a table that lacked it.
     */
    private static void updateOrClearCacheKey(Map cacheTable, String cacheKey, ConfigurationObject cObj)
    {
        if(cObj == null)
        {
            cObj = getConfigurationObjectFromKey(cacheKey);
            cacheTable.put(cacheKey,cObj);
        }
        if ((cacheTable.containsKey(cacheKey)))
        {
            if(cObj != null)
            {
                cacheTable.put(cacheKey, cObj);
            }
        }
    }

    /**
     * A non-null object clears matching caches in other views directly through CacheChangeListener
     * under "ADMIN". A null object instead posts an OBJECT_CHANGED event for usm_configuration
     * with the id "domain,group,name". Any failure is only logged at trace level.
     */
    private static void sendMessageToRemoteViews(String productCode, String domain, String groupName, String name, ConfigurationObject cObj)
    {
        try
        {
            if (cObj != null)
            {
                CacheChangeListener.clearOtherViewCaches("ADMIN", productCode, domain, groupName, name);
            }
            else
            {
                //Create a bogus Event for posting..
                EventManager evtMgr = EventManager.getEventManager();
                String objectId = new StringBuffer(domain).append(",").append(groupName).append(",").append(name).toString();
                EventObject evtObj = new EventObject(Util.getRequestUserID(), Util.getRequestDomainID(), "commondb", null, "usm_configuration", "OBJECT_CHANGED", "DATABASE", "commondb:OBJECT_CHANGED for usm_configuration",objectId);
                evtMgr.postEvent(evtObj);
                Properties newProps = new Properties();
                newProps.setProperty("group_name!String", groupName);
                newProps.setProperty("domain!String", domain);
                evtObj.addDetail(null,newProps);
            }
        }
        catch (Exception e)
        {
            log.trace("Exception while clearing the cache in remote views: "+e.getMessage());
        }
    }
    /**
     * Splits "itpam$s1" into {"itpam", "s1"}. The separator is escaped because "$" is a regex
     * anchor. A name without "$", or "itpam$" whose trailing empty part split drops, gets
     * INSTALLED_DEFAULT as its sub-group. With more than one "$", the whole split array is
     * returned, and callers read only its first two parts.
     */
    private String []extractGroupAndSubGroupName(String groupName)
    {
    	String []groups = new String[2];
    	String[] tmp = groupName.split("\\"+GROUP_SEPARATOR);
    	if(tmp.length <= 1)
    	{
    		groups[0] = tmp[0];
    		groups[1] = DEFAULT_SUB_GROUP;
    	}
    	else
    	{
    		groups = tmp;
    	}
    	return groups;
    }
    
    /**
     * Joins with "$" unless the sub-group is empty or INSTALLED_DEFAULT: ("itpam","s1") gives
     * "itpam$s1", while ("itpam","INSTALLED_DEFAULT") gives "itpam".
     */
    public static String createGroupName(String groupName, String subGroupName)
    {
    	String ret= groupName;
        if(!Util.isEmpty(subGroupName) && !DEFAULT_SUB_GROUP.equals(subGroupName))
        {
        	ret= groupName + GROUP_SEPARATOR+subGroupName;
        }
    	return ret;
    }
    
    public boolean hasSubGroupName(String groupName)
    {
    	return groupName.contains(GROUP_SEPARATOR);
    }

    /**
     * Accepts 1 to 25 ASCII letters and digits; an empty string fails the + quantifier, and
     * underscores, as in INSTALLED_DEFAULT, fail the character class.
     */
    private boolean isSubGroupNameValid(String subGroupName)
    {
    	return (subGroupName.matches("^[a-zA-Z0-9]+$") && subGroupName.length() <= 25);
    }

    /**
     * Values given to visible settings when a sub-group copy is made; a visible setting with no
     * entry here is saved with a null value.
     */
    private Map<String,String> getDefaultValues(String groupName)
    {
    	Map<String,String> values = new HashMap<String,String>();
    	if("itpam".equals(groupName))
    	{
			values.put("enablehttps", "0");
			values.put("enablepki", "1");
			values.put("hostname", "");            
			values.put("login","");
			values.put("password","");
			values.put("portno", "8080");
			values.put("retrycount","3");
			values.put("retryinterval","15");
			values.put("ws_key_filename","ITPAMCertfile.pem");
			values.put("pam_cert_path","");
			values.put("pam_key_path","");
			values.put("pam_cert_pass","");
			values.put("autoretry", "1");
    	}
    	else
    	{
    		throw new UnsupportedOperationException("Not supported for other groups except itpam, - "+groupName);
    	}
    	return values;
    }
    
    /**
     * Names of "itpam" settings left out of a sub-group copy. Like getDefaultValues, it throws
     * UnsupportedOperationException for any other group, and addSubGroupConfiguration calls it
     * before any database access.
     */
    private List<String> getIgnoreProperties(String groupName)
    {
    	List<String> ignoreKeys = null;
    	if("itpam".equals(groupName))
    	{
    		ignoreKeys = Arrays.asList("add_configuration", "delete_configuration");
    	}
    	else
    	{
    		throw new UnsupportedOperationException("Not supported for other groups except itpam, - "+groupName);
    	}
    	return ignoreKeys;
    }

    /**
     * Copies each setting of groupName into a new row under group$subGroup. Visible settings take
     * the itpam defaults, hidden ones keep their current values, and the other fields are copied.
     * Each saved row is reloaded into the caches through updateCache with null. All rows are
     * committed together, or on any exception rolled back together before the exception is
     * rethrown.
     */
    public void addSubGroupConfiguration(String groupName,String subGroupName,String domain,String prodCode)throws Exception
    {
    	log.debug(new StringBuffer("Inputs: groupName(").append(groupName)
    			.append("),subGroupName(").append(subGroupName)
    			.append("),domain(").append(domain)
    			.append("),prodCode(").append(prodCode)
    			.append(")")
    			.toString());
    	if(!isSubGroupNameValid(subGroupName))
    	{
    		throw new IncorrectDataException("Invalid input subGroupName[alphanumaric and <25 ]: "+subGroupName);
    	}
    	List<String> ignoreKeys = getIgnoreProperties(groupName);
    	log.trace("ignoreKeys:"+ignoreKeys);
    	Map<String,String> defaultValues = getDefaultValues(groupName);
    	log.trace("defaultValues:"+defaultValues);
        Hashtable<String, ConfigurationObject> config = new Hashtable<String, ConfigurationObject>();
        Vector<String> grpVector = new Vector<String>();
        grpVector.add(groupName);
        // Existing rows come from cache or database through getConfigObjects, which also sets
        // domainUsed; if none are found, nothing is copied but the commit still runs.
        getConfigObjects(config, prodCode, domain, grpVector);
        log.trace("Existing records:" + config);
    	Set<String> keys = config.keySet();
    	IDataSource db = null;
    	try
    	{
	    	db = CommonDB.getDB();
	    	for(String key : keys)
	    	{
	    		ConfigurationObject def= config.get(key);
	    		if(ignoreKeys.contains(def.getName())) continue;
	    		ConfigurationObject confObj= new ConfigurationObject();
	    		confObj.setGroupName(createGroupName(groupName,subGroupName));
	    		confObj.setName(def.getName());
	    		confObj.setDomain(def.getDomain());
	    		confObj.setDataType(def.getDataType());
	    		confObj.setVisible(def.isVisible());
	    		confObj.setValue(def.isVisible( )?defaultValues.get(def.getName()):def.getValue());
	    		confObj.setComponentID(def.getComponentID());
	    		confObj.setProductCode(def.getProductCode());
	    		confObj.save(db);
	    		log.debug("Newly Created object:"+confObj);
	    		// Passing null makes updateCache reload each key for the new row from the database
	    		// and post a change event instead of clearing other views directly.
	    		updateCache(prodCode,domain,confObj.getGroupName(),confObj.getName(),null);
	    	}
	    	log.debug("Commiting the chages");
	    	db.commit();
    	}
    	catch(Exception e)
    	{
    		log.error("An exception occurred while adding a subgroup");
    		if(db != null)
    		{
    			db.rollback();
    		}
    		throw e;
    	}
    }

    /**
     * subGroupNames is a ";"-separated list, so "s1;s2" deletes the rows of itpam$s1 and itpam$s2.
     * Names are validated one at a time, and an invalid one, including the empty entry in
     * "s1;;s2", throws and rolls back any rows already destroyed in this call.
     */
    public void deleteSubGroupConfiguration(String groupName,String subGroupNames,String domain,String prodCode)throws Exception
    {
    	log.debug("Inputs: groupName(" + groupName + "),subGroupNames("
				+ subGroupNames + "),domain(" + domain + "),prodCode("
				+ prodCode + ")");
        String[] arySubGroupName = subGroupNames.split(";");
    	IDataSource db= null;
    	String groupName_db = null;
    	try
    	{
	    	db = CommonDB.getDB();
        	for(String subGroupName:arySubGroupName)
        	{
	        	if(!isSubGroupNameValid(subGroupName))
	        	{
	        		throw new IncorrectDataException("Invalid subGroupName:"+subGroupName);
	        	}
	        	groupName_db = createGroupName(groupName,subGroupName);
	        	log.info("Deleting the configuration object: " + groupName_db);
	    		if(!groupName.equals(groupName_db))
	    		{
		            // Rows are found through the INSTALLED_DEFAULT group lookup, which does not
		            // use domain, so it may come from the cached group table or from the database.
		            Hashtable<String, ConfigurationObject> config = queryConfigurationObjects(prodCode, domain, groupName_db);
		    	    if(config==null)
		    	    {
		    	    	log.warn("Configuration item not found."+groupName_db);
		    	    }
		    	    else
		    	    {
				    	Set<String> keys = config.keySet();
				    	for(String key : keys)
				    	{
				    		ConfigurationObject def= config.get(key);
				    		def.destroy(db);
				    		log.debug("Destroy the object"+def);
				    		// Each key is domain.group.name, so this drops the single cached
				    		// object, and the next line drops its product-prefixed entry.
				    		prodDomainGroupCache.remove(key);
				    		prodDomainGroupCache.remove(getProdDomainGroupCacheKey(prodCode, def.getDomain(), def.getGroupName(), def.getName()));
				    	}
				    	// Drops the group table key checked by queryConfigurationObjects(prodCode,
				    	// domain, group), so a later lookup cannot return the destroyed rows.
				    	prodDomainGroupCache.remove(prodCode + "." + INSTALLED_DEFAULT + "." + groupName_db);
		    	    }
	    		}
        	}
	    	log.debug("Commiting the chages");
	    	db.commit();
    	}
    	catch(Exception e)
    	{
    		log.error("An Exception occured while deleting the subgroup");
    		db.rollback();
			throw e;
    	}
    }
    public Hashtable<String, List<String>> querySubGroupsInfo(String productCode)
    {
    	// The "%" argument becomes "%%" in the LIKE pattern and so matches every group of the
    	// product.
    	return querySubGroupsInfo(productCode,"%");
    }
    
    /**
     * Maps each base group of the product to its sub-group names, matching group_name against
     * groupNameStartsWith followed by "%". Rows without "$" list INSTALLED_DEFAULT as their
     * sub-group, so rows itpam and itpam$s1 give {itpam=[INSTALLED_DEFAULT, s1]}. The group by
     * returns each stored name once. On failure, the map built so far is returned.
     */
    public Hashtable<String, List<String>> querySubGroupsInfo(String productCode,String groupNameStartsWith)
    {
       	IDataSource db = null;
        Hashtable<String, List<String>> grps = new Hashtable<String, List<String>>();  
        try
        {
        	db = CommonDB.getDB();
	        Iterator<IDataObject> itr = db.executeQuery("select group_name from usm_configuration where "
	    			+ "product_code= ? and group_name like ? "
	    			+ "group by group_name",
	    			new Object[]{productCode,groupNameStartsWith+"%"}
	    	);
	        
	    		while(itr.hasNext())
	    		{
	    			IDataObject obj= itr.next();
	    			String[] groupAndSubgroup = extractGroupAndSubGroupName(obj.getString("group_name", "")) ;
	    			String grpName = groupAndSubgroup[0];
	    			String subGrpName = groupAndSubgroup[1];
	    			List<String> sub = grps.get(grpName) != null?grps.get(grpName):new ArrayList<String>();
	    			sub.add(subGrpName);
	    			grps.put(grpName, sub);
	    		}
	    	db.commit();
        }
        catch(Exception e)
        {
        	log.error("Exception occured while retriving the groups",e);
        }
		return grps;
    }

	/**
	 * Maps each process instance id of the request's workflow instances, fetched with type
	 * argument 2, to a sub-group name. This is the text after the first "$" of the process server
	 * id, null for INSTALLED_DEFAULT, or the id unchanged otherwise, so "itpam$s1" gives "s1".
	 * Errors are logged, and the entries gathered so far are returned.
	 */
	public Map<String, String> getConfigName(int requestid) {
		Map<String,String> retMap = new HashMap<String,String>();
		try{
			Iterator<?> objWFInsts = ObjectWorkflowInstance.getObjectWorkflowInstancesForWFTypeWithOnlyRequestId(requestid, 2);

	        while (objWFInsts.hasNext()) {
	            ObjectWorkflowInstance reqWFInst = (ObjectWorkflowInstance)objWFInsts.next();
	            String serverId =  reqWFInst.getProcessServerID();
	            if(serverId.indexOf("$") != -1)
	            	serverId = serverId.substring(serverId.indexOf("$")+1);
	            else if(serverId.equals(INSTALLED_DEFAULT)){
	            	serverId = null;
	            }
	            String id = reqWFInst.getProcInstId();
	            retMap.put(id, serverId);
	        }
		}catch(Exception e){
        	log.error("Exception occured while retrieving the groups",e);
		}
		return retMap;
	}
}
