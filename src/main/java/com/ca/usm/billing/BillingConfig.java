/*
 * Reads and writes billing configuration rows in the usm_configuration table, addressed by domain,
 * group name and property name, with three shared static caches in front of the database. A lookup
 * first resolves the domain: an empty domain, or the use_spconfig setting, can redirect it to the
 * service-provider domain. It then checks billingConfigCache under "domain.group.name" and on a
 * miss calls query. query unions the domain's own rows with INSTALLED_DEFAULT rows whose aclinfo
 * fits the tenant type and whose names the domain does not define itself, and it fills the caches
 * as it reads. Writes go through save(), then evict the affected keys and tell other views to
 * clear their BILLING caches; getCatalogBusinessUnit climbs the tenant tree while passthru is set.
 */
package com.ca.usm.billing;

import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.ruleEngine.receiver.CacheChangeListener;
import com.ca.usm.util.Cache;
import com.ca.usm.util.Util;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;

@Service
public class BillingConfig {

	/**
	 * Domain value of the fallback rows; query skips the tenant-type lookup for it and leaves the
	 * aclinfo pattern empty.
	 */
	public static final String INSTALLED_DEFAULT = "INSTALLED_DEFAULT";
	private static int CACHE_LIMIT_DOMAIN = 100;
	private static int CACHE_LIMIT_DOMAIN_GROUP = 100;
	private static int CACHE_LIMIT_CONFIG = 500;
	/**
	 * Static, so every new BillingConfig() instance shares these caches; the two caches below hold
	 * the whole result Hashtables that query builds.
	 */
	public static final Cache	   billingConfigCache			= new Cache(CACHE_LIMIT_CONFIG); // Keyed by domain.groupname.name
	public static final Cache	   billingDomainCache			= new Cache(CACHE_LIMIT_DOMAIN); // Hash of domains
	public static final Cache	   billingDomainGroupCache		= new Cache(CACHE_LIMIT_DOMAIN_GROUP); // Hash of domain.groupname
	public static int DOMAIN 		 = 1;
	public static int DOMAIN_GROUP	 = 2;
	public static int DOMAIN_GROUP_NAME = 3;
	private static final Log log  = LogFactory.getLog( BillingConfig.class );

	/**
	 * Warms the caches by loading every row of the domain (the empty-group path), which query
	 * stores in billingDomainCache and billingConfigCache.
	 */
	public static void initialize(String spDomain)
	{
		log.trace("Initializing BillingConfig");
		BillingConfig bc=new  BillingConfig();
		bc.queryBillingConfigObjects(spDomain);
	}

	/**
	 * A missing system.use_spconfig row counts as true. The domain looked up is the same value
	 * getBillingConfigObject compares against, so that call takes its no-change branch and does
	 * not call back into this method.
	 */
	public boolean usingSPConfig()
	{
		log.trace("Calling usingSPConfig");
		String domain = BillingManager.getDomain();
		BillingConfigObject bc = getBillingConfigObject(domain, "system", "use_spconfig");

		return bc == null ? true : bc.getValueAsBoolean();
	}

	/**
	 * Returns null for a null tenant and the tenant's own ID for a service provider; otherwise
	 * finds whose catalog applies, starting at the parent when useParent is set.
	 */
	public static String getCatalogBusinessUnit(Tenant tenantObj,boolean useParent)
	{
		log.trace("Calling getCatalogBusinessUnit");
		if(tenantObj==null)
		{
			return null;
		}
		
		if(tenantObj.isServiceProvider())
		{
			 return tenantObj.getTenantID();
		}

		String bizUnit = "";

		try
		{
			bizUnit = useParent ? tenantObj.getParentTenantID() : tenantObj.getTenantID();

			BillingConfig bc=new  BillingConfig();

			// Ends when passthru is false or missing, or when no parent tenant is found.
			// use_sp_catalog is read on each pass, but it does not depend on bizUnit.
			while(true)
			{
				if(bc.useSpCatalog())
				{
					Tenant servProvObj = TenantHelper.getServiceProvider();
					return servProvObj.getTenantID();
				}
				else
				{
					// The catalog group is checked first, and general only when that row is
					// missing. Example: T has catalog.is_passthru_catalog true and its parent P
					// has no such row, so with useParent false the result is P.
					BillingConfigObject bco = bc.getBillingConfigObject(bizUnit, "catalog", "is_passthru_catalog");

					if(bco == null)
					{
						bco = bc.getBillingConfigObject(bizUnit, "general", "is_passthru_catalog");
					}

					if(bco == null || !bco.getValueAsBoolean())
					{
						return bizUnit;
					}

					// Moves tenantObj one level up. With useParent set, tenantObj still starts at
					// the child, so the first pass lands on the same parent and that unit is
					// checked twice before the walk climbs.
					tenantObj = TenantHelper.getTenant(tenantObj.getParentTenantID());

					if(tenantObj != null)
					{
						bizUnit = tenantObj.getTenantID();
					}
					else
					{
						return bizUnit;
					}
				}
			}
		}
		catch(Exception ex)
		{
			// On any exception the unit reached so far is returned.
			log.error("BCFG000", ex);
		}

		return bizUnit;
	}


	/*
	 * Note usingSPConfig takes into account use_spconfig in case where domain passed in
	 * does not equal Global domain.
	 */
	public BillingConfigObject getBillingConfigObject(String domain, String groupName, String name)
	{
		log.trace("Calling getBillingConfigObject1");
		// Passes override false, so use_spconfig may redirect the domain.
		return getBillingConfigObject(domain, groupName, name, false);
	}

	/*
	 * Note usingSPConfig takes into account use_spconfig in case where domain passed in
	 * does not equal Global domain.
	 */
	public BillingConfigObject getBillingConfigObject(String domain, String groupName, String name, boolean bOverrideSPConfig)
	{
		log.trace("Calling getBillingConfigObject2");
		// Domain resolution: with an empty SP domain the caller's domain is used as is. Example:
		// SP domain "SP1", domain "BU7", use_spconfig true and no override give the key
		// "SP1.group.name"; with the override the key stays "BU7.group.name".
		String spDomain =BillingManager.getDomain();

		if(!Util.isEmpty(spDomain))
		{
			// The domain is already the SP domain, so nothing changes and usingSPConfig is not
			// called.
			if(!Util.isEmpty(domain) && domain.equalsIgnoreCase(spDomain))
			{
			}
			else if(Util.isEmpty(domain) || (usingSPConfig() && !bOverrideSPConfig))
			{
				domain = spDomain;
			}
		}

		return getBillingConfigObjectFromCache(domain, groupName, name);
	}

	/*
	*If use_sp_catalog is true the sp catalog is used
	*false or null means use 'catalog' using is_passthru_catalog
	*/

	public boolean useSpCatalog()
	{
		log.trace("Calling useSpCatalog");
		// Reads from the service provider's ID through the cache directly, skipping domain
		// resolution; a missing row means false.
		String domain = TenantHelper.getServiceProviderID();
		BillingConfigObject bco= getBillingConfigObjectFromCache(domain, "system", "use_sp_catalog");

		return bco != null && bco.getValueAsBoolean();
	}

	private BillingConfigObject getBillingConfigObjectFromCache(String domain, String group, String name)
	{
		log.trace("Calling getBillingConfigObjectFromCache");
		// The StringBuffer constructor throws on a null domain, so domain must be non-null here; a
		// null group or name is appended as the text "null".
		StringBuffer cacheKeyBuff = new StringBuffer(domain);
		cacheKeyBuff.append(".");
		cacheKeyBuff.append(group);
		cacheKeyBuff.append(".");
		cacheKeyBuff.append(name);
		String cacheKey = cacheKeyBuff.toString();
		//Check cache
		BillingConfigObject bco = (BillingConfigObject)billingConfigCache.get(cacheKey);
		if(bco != null)
		{
			log.trace("Getting BCfg from CACHE... ");
		}
		else
		{
			log.trace("Getting BCfg from DB... ");
			// Queries just this one property; query also stores the row in billingConfigCache. A
			// missing row yields null and is not cached, so each later miss goes to the database
			// again.
			Map<String, BillingConfigObject> config = query(domain, group, name);
			bco = config.get(cacheKey);
		}
		return bco;
	}

	/**
	 * Merges the per-group maps into one Hashtable, with later groups overwriting equal keys; a
	 * null vector loads the whole domain instead.
	 */
	public Map<String, BillingConfigObject> queryBillingConfigObjects(String domain, Vector<String> groupNames)  {
		log.trace("Calling queryBillingConfigObjects1");
		Hashtable<String, BillingConfigObject> config = new Hashtable<String, BillingConfigObject>();
		if(groupNames != null){
			Iterator<String> groupNamesItr = groupNames.iterator();
			while(groupNamesItr.hasNext()){
				config.putAll(queryBillingConfigObjects(domain, groupNamesItr.next()));
			}
			return config;
		}else{
			return queryBillingConfigObjects(domain);
		}
	}


	public Map<String, BillingConfigObject> queryBillingConfigObjects(String domain)  {
		log.trace("Calling queryBillingConfigObjects2");
		// The empty group name selects the whole-domain path.
		return queryBillingConfigObjects(domain, "");
	}

	/*
	 * Method used to query the usm_configuration table
	 */
	public Map<String, BillingConfigObject> queryBillingConfigObjects(String domain, String groupName) {
		log.trace("Calling queryBillingConfigObjects3");
		Map<String, BillingConfigObject> config = null;
		// Unlike getBillingConfigObject, this uses getSPDomain and does not compare the domain
		// first, so with use_spconfig on every domain is read as the SP domain.
		String spDomain = BillingManager.getSPDomain();

		if(Util.isEmpty(domain) || usingSPConfig())
		{
			domain = spDomain;
		}

		String cacheKey = "";

		if(Util.isEmpty(groupName))
		{
			// The whole-domain map is cached under the bare domain, while a single group is cached
			// under "domain.group".
			cacheKey = domain;
			// Assign already loaded value if there else load it.
			config =(Hashtable) billingDomainCache.get(cacheKey);
			if(config == null){
			config = query(domain, null, null);
		}
		}
		else
		{
			cacheKey = domain +"."+ groupName;
			// Assign already loaded value if there else load it.
			config = (Hashtable) billingDomainGroupCache.get(cacheKey);
			if(config == null){
			config = query(domain, groupName, null);
		}
		}

		return config;
	}

	public static Map<String, BillingConfigObject> query(String domain, String groupName, String propertyName) {
		log.trace("Calling query");
		Hashtable<String, BillingConfigObject> results = new  Hashtable<String, BillingConfigObject>();
		IDataSource db                =  null;
		try{
		boolean groupNameIsEmpty = false;
		boolean propertyNameIsEmpty = false;

			if(Util.isEmpty(groupName))
			{
			groupNameIsEmpty = true;
			}

			if(Util.isEmpty(propertyName))
			{
			propertyNameIsEmpty = true;
			}


		String aclInfo = "";

		// The tenant's type selects which default rows are visible. Any type other than SP or ST
		// throws, and the catch below then returns an empty map.
		if(!domain.equalsIgnoreCase(INSTALLED_DEFAULT))
		{
			Tenant domainObj = TenantHelper.getTenant(domain);
			String domainType = domainObj.getDomainType();

			if(domainType.equalsIgnoreCase(Tenant.TenantType.SP.toString()))
			{
				aclInfo = "%111%";
			}
			else if(domainType.equalsIgnoreCase(Tenant.TenantType.ST.toString())){

				aclInfo = "%114%";
			}
			else
			{
				throw(new Exception(domain + " not a  SP or ST"));
			}
		}

		// Values are bound to the ? placeholders in order, so each list below must match its SQL
		// text position by position.
		Vector<String> substitutions = new Vector<String>();

		String whereSQL = "";
		boolean updateBillingDomainCache = false;
		boolean updateBillingDomainGroupCache = false;

		// Whole domain: only this case refreshes billingDomainCache. The group-only case below
		// refreshes billingDomainGroupCache, and the single-property case updates just
		// billingConfigCache.
		if(groupNameIsEmpty && propertyNameIsEmpty)
		{
			substitutions.addElement(domain);
			substitutions.addElement(aclInfo);
			substitutions.addElement(domain);
			whereSQL ="select domain, name, group_name, data_type, is_visible, value  from usm_configuration where domain= ?  "+
					"union "+
					"select domain, name, group_name, data_type, is_visible, value from usm_configuration "+
					"where domain='INSTALLED_DEFAULT' and aclinfo like ? and name not in ( "+
					"select name from usm_configuration where domain= ? "+
					") order by group_name, name";
			updateBillingDomainCache = true;
		}
		else if(propertyNameIsEmpty)
		{
			substitutions.addElement(domain);
			substitutions.addElement(groupName);
			substitutions.addElement(aclInfo);
			substitutions.addElement(groupName);
			substitutions.addElement(domain);
			substitutions.addElement(groupName);

			whereSQL ="select domain, name, group_name, data_type, is_visible, value  from usm_configuration "+
				"where domain= ?  and group_name = ?  "+
				"union "+
				"select domain, name, group_name, data_type, is_visible, value from usm_configuration "+
				"where domain='INSTALLED_DEFAULT' and aclinfo like ? and group_name = ? and name not in ( "+
				"select name from usm_configuration where domain= ? and group_name = ? "+
				") order by group_name, name";
			updateBillingDomainGroupCache = true;
		}
		else
		{
			substitutions.addElement(domain);
			substitutions.addElement(groupName);
			substitutions.addElement(propertyName);
			substitutions.addElement(aclInfo);
			substitutions.addElement(groupName);
			substitutions.addElement(propertyName);
			substitutions.addElement(domain);
			substitutions.addElement(groupName);
			substitutions.addElement(propertyName);
			whereSQL ="select domain, name, group_name, data_type, is_visible, value  from usm_configuration "+
				"where domain= ?  and group_name = ? and name = ? "+
				"union "+
				"select domain, name, group_name, data_type, is_visible, value from usm_configuration "+
				"where domain='INSTALLED_DEFAULT' and aclinfo like ? and group_name = ? and name = ? and name not in ( "+
				"select name from usm_configuration where domain= ?  and group_name = ? and name = ? "+
				") order by group_name, name";
		}

		db =BillingManager.getBillingDB();

		// Each element of the iterator is cast to BillingConfigObject.
		Iterator<?> configItr = db.executeQuery(whereSQL, substitutions);
		BillingConfigObject bco = null;
		String		bcoGroupName = "";
		String		bcoName = "";
		String		keyDomain = domain;
		String		keyGrpName = "";
		String		keyGrpAndName = "";


		while ( configItr.hasNext() )
		{
			bco = (BillingConfigObject) configItr.next();
			bcoGroupName = bco.getGroupName();
			bcoName = bco.getName();
			// Keys use the requested domain, not the row's own domain, so INSTALLED_DEFAULT rows
			// are cached under the tenant's key. Example: a default row billing.tax read for "BU7"
			// is stored as "BU7.billing.tax".
			keyGrpName = domain + "." + bcoGroupName;
			keyGrpAndName = domain + "." + bcoGroupName + "." + bcoName;
			if(updateBillingDomainGroupCache){
				// Adds the row to the group map already cached under "domain.group", or to a new
				// one, and puts the map back.
				Hashtable<String, BillingObject> bcObjs = (Hashtable<String,BillingObject>)billingDomainGroupCache.get(keyGrpName);
				if(null != bcObjs){
					bcObjs.put(keyGrpAndName, bco);
				}else{
					bcObjs =  new Hashtable<String,BillingObject>();
					bcObjs.put(keyGrpAndName, bco);
				}

					billingDomainGroupCache.put(keyGrpName, bcObjs);
			}

			billingConfigCache.put(keyGrpAndName, bco);
			results.put(keyGrpAndName, bco);
		}

		if(updateBillingDomainCache)
		{
				// Stored even when empty, so a domain with no rows is not queried again until it
				// is evicted.
				billingDomainCache.put(keyDomain, results);
			}
		}
		catch ( Exception ex ) {
			// Errors are only logged; rows read before the failure are still returned and left in
			// the caches.
			log.error("Error occured in BillingConfig common method query:",ex);
		}
		return (results);
	}




	public BillingConfigObject setBillingConfigObject(String domain, String groupName, String propertyName, String propertyValue) throws Exception
	{
		log.trace("Calling setBillingConfigObject");
		// The lookup may resolve to the SP domain or a default row, while
		// validateNewBillingConfigObjectValue decides from the caller's domain whether to insert
		// or update.
		BillingConfigObject billCfgObj = getBillingConfigObject(domain, groupName, propertyName);

		if(billCfgObj == null)
		{
			log.warn("Could not update configuration for domain:" + domain + " groupName:" + groupName + " config:" + propertyName);
		}
		else
		{
			switch(billCfgObj.validateNewBillingConfigObjectValue(domain, propertyValue))
			{
				case 1: // We need to create a new config value for this domain
					// Copies every attribute of the row found and gives it the caller's domain and
					// the new value, so the domain gets its own row.
					BillingConfigObject newBillCfgObj = new BillingConfigObject();
					newBillCfgObj.setDomain(domain);
					newBillCfgObj.setComponentID(billCfgObj.getComponentID());
					newBillCfgObj.setDataType(billCfgObj.getDataType());
					newBillCfgObj.setGroupName(billCfgObj.getGroupName());
					newBillCfgObj.setName(billCfgObj.getName());
					newBillCfgObj.setAclinfoAsString(billCfgObj.getAclinfoAsString());
					newBillCfgObj.setComponentID(billCfgObj.getComponentID());
					newBillCfgObj.setVisible(billCfgObj.isVisible());
					newBillCfgObj.setValue(propertyValue);
					newBillCfgObj.save();
					billCfgObj = newBillCfgObj;
					break;
				case 2: // Update the existing value
					billCfgObj.setValue(propertyValue);
					billCfgObj.save();
					break;
				default:
					break;
			}
			//Delete the cached entry
			billingConfigCache.delete(domain + "." + groupName + "." + propertyName);
			billingDomainGroupCache.delete(domain + "." + groupName);
			billingDomainCache.delete(domain);

			CacheChangeListener.clearOtherViewCaches("BILLING");
		}

		return (billCfgObj);
	}

	/**
	 * Returns an unsaved copy holding the same domain, component, data type, group, name,
	 * visibility and value.
	 */
	public BillingConfigObject copyBillingConfigObject(BillingConfigObject obj) throws Exception
	{
		log.trace("Calling copyBillingConfigObject");
		BillingConfigObject newBillCfgObj = new BillingConfigObject();
		newBillCfgObj.setDomain(obj.getDomain());
		newBillCfgObj.setComponentID(obj.getComponentID());
		newBillCfgObj.setDataType(obj.getDataType());
		newBillCfgObj.setGroupName(obj.getGroupName());
		newBillCfgObj.setName(obj.getName());
		newBillCfgObj.setVisible(obj.isVisible());
		newBillCfgObj.setValue(obj.getValue());

		return(newBillCfgObj);

	}

	/**
	 * Always inserts a visible row with component ID 0, then evicts the same three cache keys as
	 * setBillingConfigObject.
	 */
	public BillingConfigObject addBillingConfigObject(String domain, String groupName, String name, String value,
		int dataType) throws Exception
	{
		log.trace("Calling addBillingConfigObject");
		BillingConfigObject newBillCfgObj = new BillingConfigObject();
		newBillCfgObj.setDomain(domain);
		newBillCfgObj.setComponentID(0);
		newBillCfgObj.setDataType(dataType);
		newBillCfgObj.setGroupName(groupName);
		newBillCfgObj.setName(name);
		newBillCfgObj.setVisible(true);
		newBillCfgObj.setValue(value);
		newBillCfgObj.save();
		//Delete the cached entry
		billingConfigCache.delete(domain + "." + groupName + "." + name);
		billingDomainGroupCache.delete(domain + "." + groupName);
		billingDomainCache.delete(domain);

		CacheChangeListener.clearOtherViewCaches("BILLING");
		return (newBillCfgObj);
	}

	/**
	 * A missing statementengine.use_time row means false.
	 */
	public static final boolean useTime()
	{
		log.trace("Calling useTime");
		String spDomain =BillingManager.getDomain();
		BillingConfig billCfg=new  BillingConfig();
		BillingConfigObject billCfgObj = billCfg.getBillingConfigObject(spDomain, "statementengine", "use_time");

		return billCfgObj == null ? false : billCfgObj.getValueAsBoolean();
	}

	public String getDefaultUserForRequestActions(String domain)
	{
		log.trace("Calling getDefaultUserForRequestActions");
		Tenant tenantObj = TenantHelper.getTenant(domain);
		// The catalog unit is resolved from the tenant's parent, so passthru settings and
		// use_sp_catalog decide which unit's request setting applies.
		String catalogBU = BillingConfig.getCatalogBusinessUnit(tenantObj, true);
		BillingConfigObject billCfgObj = getBillingConfigObject(catalogBU, "request", "default_user_for_request_actions");
		String defaultUserIDForBU = "";

		if(billCfgObj != null)
		{
			defaultUserIDForBU = billCfgObj.getValue();
		}
		else
		{
			// An empty string is returned when no row exists.
			log.warn("default user for request actions does not exist for domain:" + catalogBU);
		}

		return(defaultUserIDForBU);
	}

	//Clears all billing configuration caches.
	public static void clearCaches()
	{
		log.trace("Calling clearCaches");
		billingConfigCache.clear();
		billingDomainCache.clear();
		billingDomainGroupCache.clear();

	}


	public BillingConfigObject getCatalogBUBillingConfigObject(String loggedIndomain, String groupName, String name)
	{
		log.trace("Calling getCatalogBUBillingConfigObject");
		Tenant tenant = TenantHelper.getTenant(loggedIndomain);
		if (tenant == null) {
			return null;
		}
		return getCatalogBUBillingConfigObject(tenant, groupName, name);
	}

	public BillingConfigObject getCatalogBUBillingConfigObject(Tenant loggedInTenant, String groupName, String name)
	{
		log.trace("Calling getCatalogBUBillingConfigObject");
		// Same parent-based catalog resolution as getDefaultUserForRequestActions, followed by a
		// normal domain-resolved lookup.
		String catalogBU = BillingConfig.getCatalogBusinessUnit(loggedInTenant, true);
		return getBillingConfigObject(catalogBU, groupName, name);

	}

	public boolean isConfigurationEnabled(String buId, String groupName, String configName) {
		log.trace("Calling isConfigurationEnabled");
		BillingConfigObject bcObj = getBillingConfigObject(buId, groupName, configName);
		int i = 0;
		if (bcObj != null) {
			try {
				// Enabled only when the value parses to the integer 1: "1" and "01" are true,
				// while "true", "yes" or a missing row give false.
				i = Integer.parseInt(bcObj.getValue());
			} catch (NumberFormatException ne) {
				i = 0;
			}
		}
		return (i == 1);
	}

	public boolean isCatalogConfigurationEnabled(String buId, String groupName, String configName) {
		log.trace("Calling isCatalogConfigurationEnabled");
		Tenant tenant = TenantHelper.getTenant(buId);
		// Checks the setting on the catalog business unit that getCatalogBusinessUnit resolves
		// from the parent, not on buId itself.
		String catalogBU = BillingConfig.getCatalogBusinessUnit(tenant, true);
		return isConfigurationEnabled(catalogBU, groupName, configName);
	}
	
	/**
	 * Deletes every row of the domain and group in one update and commits it; the caches are left
	 * as they are.
	 */
	public void removeConfiguration(String domain, String groupName) 
	{
		log.trace("Calling removeConfiguration");
		IDataSource db = null;
		int noRowsDeleted = 0;

		try {
			db 		= 	BillingManager.getBillingDB();
			String sql = "delete from usm_configuration where domain=? and group_name=?";
			List<Object> subs = new ArrayList<Object>();
			subs.add(domain);
			subs.add(groupName);

			noRowsDeleted = db.executeUpdate(sql,subs);
			
			if (log.isDebugEnabled()) {
				log.debug("Number of configuration entries removed : " + noRowsDeleted);
			}
			
			db.commit();
		} catch (Exception e) {
			// db is still null when getBillingDB itself failed, so rollback is skipped; the
			// failure is logged only at debug level and not rethrown.
			if(db != null){
				db.rollback();
			}
			if (log.isDebugEnabled()) {
				log.debug("Could not remove configuration for domain : " + domain + " , group : " + groupName);
			}
		}
	}
}
