/*
 * Serves billing configuration to a client through content-plugin methods that take the request
 * path, the object ID and string arguments, and return a Vector that ends with an AdditionalInfo
 * record. Read methods resolve the target tenant, check the logged-in user's access to it, then
 * add a group list and the tenant's config objects. Write methods update config values and commit.
 * Content configurations live in the same store under groups prefixed with ca_cc_;
 * saveContentConfigurations adds the prefix, getContentConfigurations strips it, and saving ends
 * by re-reading through getContentConfigurations. Changing the statement-engine bill run time also
 * reschedules the daily billing alarm and flips the automatic invoicing flag of each billing
 * group.
 */
package com.ca.usm.billing.ContentEngine;

import com.ca.usm.billing.AccountManager.AccountManager;
import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.billing.BillingGroup;
import com.ca.usm.billing.BillingGroupObject;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.common.CommonException;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.ruleEngine.receiver.CacheChangeListener;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.util.Util;
import com.ca.usm.util.json.JSONWriter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CBillingConfig extends BillingContentPlugin {

	/**
	 * Marks groups that hold content configurations: a client group "theme" is stored as
	 * "ca_cc_theme" and sent back as "theme".
	 */
	private static final String CONTENT_CONFIGURATION_GROUP_PREFIX = "ca_cc_";

	private static final Log log = LogFactory.getLog(CBillingConfig.class);

	/**
	 * This method is used to get the billing config objects for a domain
	 * 
	 * @param domain
	 *            ID to get the billing config objects
	 */
	public Object getCatalogConfig(String NspPath, String ObjectID, String domain) {
		// Passing null for both group and name makes the full overload list the whole domain
		// rather than look up a single object.
		return getCatalogConfig(NspPath, ObjectID, domain, null, null);
	}
	
	/**
	 * This method is used to get the billing config objects for a domain
	 * 
	 * @param domain
	 *            ID to get the billing config objects
	 * @param group_name group name
	 */
	public Object getCatalogConfig(String NspPath, String ObjectID, String domain, String group_name, String name) {

		log.debug("In getCatalogConfig for domain:" + domain);
		// Response order is the catalog-domain map, then, with access, the Groups record and the
		// config entry, and AdditionalInfo last; without access only the first and last are
		// present.
		Vector<Object> content = new Vector<Object>();
		IDataSource db = null;

		// These defaults remain in the response if an exception is thrown before the values below
		// are set, so a failed call reports authenticate 0 and result 0.
		DBObject ncAdditionalInfo = new DBObject("AdditionalInfo");
		ncAdditionalInfo.put("authenticate", 0);
		ncAdditionalInfo.put("result", 0);

		// send catalog domain for catalog use
		Tenant tenant = TenantHelper.getTenant(domain);
		// Passing false starts the catalog lookup at the tenant itself rather than its parent. It
		// uses the domain as passed, before an empty value is replaced below, and the resolved
		// domain is sent even when the user has no access.
		String catDomain = myCatalogDomain(tenant, false);
		HashMap<String, String> catDomainMap = new HashMap<String, String>();
		catDomainMap.put("catalogDomain", catDomain);
		content.addElement(catDomainMap);
		
		try {
			LoggedInUser userObj = getUserObj();
			// An empty domain falls back to the part of the user ID after "@", e.g.
			// "admin@tenantA" gives "tenantA"; with no "@", indexOf returns -1 and the whole ID is
			// used.
			if (domain.length() == 0) {
				String userID = userObj.getUserID();
				domain = userID.substring(userID.indexOf("@") + 1);
			}
			
			Tenant tentObj = TenantHelper.getTenant(domain);
			String domainName = tentObj.getTenantName();
			if (domainName == null)
				domainName = "";

			String domainType = tentObj.getDomainType();
			if (domainType == null)
				domainType = "";

			ncAdditionalInfo.put("domainid", domain);
			ncAdditionalInfo.put("domainname", domainName);
			ncAdditionalInfo.put("domaintype", domainType);
			ncAdditionalInfo.put("authenticate", 0);
			ncAdditionalInfo.put("result", 0);

			db = BillingManager.getBillingDB(domain);

			// We will check access_control was set or not for selected domain
			if (userObj.hasDomainAccess(domain)) { 
				// Set only after hasDomainAccess passes, so the client can tell a denied read
				// (authenticate 0, result 1) from a failed one (result 0).
				ncAdditionalInfo.put("authenticate", 1);

				DBObject ncGroups = new DBObject("Groups");

				// Group names are stored as both key and value.
				ncGroups.put("catalog", "catalog");				
				ncGroups.put("request", "request");
				// The system group is offered only when the domain is the service provider.
				if(TenantHelper.isServiceProvider(domain))
					ncGroups.put("system", "system");
				
				content.add(ncGroups);
				
				BillingConfig bc = new BillingConfig();
				Map<String,BillingConfigObject> billingConfig = null;
				// Either argument being non-null selects a single lookup, added as one element;
				// otherwise the whole domain's objects are sent.
				if (group_name != null || name != null) {
					content.add(bc.getBillingConfigObject(domain, group_name, name));
				}
				else {
					billingConfig = bc.queryBillingConfigObjects(domain);
					// Entries are keyed domain.group.name, so these two request settings are
					// dropped from the full listing before it is sent.
					billingConfig.remove(domain + ".request.access_control_9_show_shipping_info");
					billingConfig.remove(domain + ".request.access_control_2_edit_request_form");
					// The map's values go out as an Iterator, not as a collection.
					content.add(billingConfig.values().iterator());
				}
			}
			
			// Commit runs whether or not access was granted, so result 1 only means no exception
			// occurred.
			db.commit();
			ncAdditionalInfo.put("result", 1);
		}
		catch (Exception e) {
			// On any exception the billing DB, if already obtained, is rolled back and result
			// stays 0; elements already added to content are still returned.
			log.error("CBILCFG0048", e);
			if (db != null)
				db.rollback();
		}

		content.add(ncAdditionalInfo);
		return content;
	}

	/**
	 * This method is used to get the billing config objects for a domain
	 * 
	 * @param domain
	 *            ID to get the billing config objects
	 */
	public Object getAccountingConfig(String NspPath, String ObjectID, String domain) {

		log.debug("In getAccountingConfig for domain:" + domain);
		Vector<Object> content = new Vector<Object>();
		IDataSource db = null;

		DBObject ncAdditionalInfo = new DBObject("AdditionalInfo");
		ncAdditionalInfo.put("authenticate", 0);
		ncAdditionalInfo.put("result", 0);

		try {
			LoggedInUser userObj = getUserObj();
			if (domain.length() == 0) {
				// Unlike the other readers, an empty domain here falls back to the current tenant
				// object's ID rather than to the user ID suffix.
				domain = getTenantObj().getTenantID();
			}
			
			Tenant tentObj = TenantHelper.getTenant(domain);
			String domainName = tentObj.getTenantName();
			if (domainName == null)
				domainName = "";

			String domainType = tentObj.getDomainType();
			if (domainType == null)
				domainType = "";

			ncAdditionalInfo.put("domainid", domain);
			ncAdditionalInfo.put("domainname", domainName);
			ncAdditionalInfo.put("domaintype", domainType);
			ncAdditionalInfo.put("authenticate", 0);
			ncAdditionalInfo.put("result", 0);

			db = BillingManager.getBillingDB(domain);

			// We will check access_control was set or not for selected domain
			if (userObj.hasDomainAccess(domain)) { 
				ncAdditionalInfo.put("authenticate", 1);
				DBObject ncGroups = new DBObject("Groups");

				// Seven accounting groups are offered; catalog, request, system and extensions are
				// left out.
				ncGroups.put("billingprofile", "billingprofile");
				ncGroups.put("statementengine", "statementengine");
				ncGroups.put("paymentmethods", "paymentmethods");
				ncGroups.put("invoicemethods", "invoicemethods");
				ncGroups.put("billingcycles", "billingcycles");
				ncGroups.put("subscription", "subscription");
				ncGroups.put("general", "general");
				
				content.add(ncGroups);
				
				BillingConfig bc = new BillingConfig();
				Map<String,BillingConfigObject> billingConfig = bc.queryBillingConfigObjects(domain);
				content.add(billingConfig.values().iterator());
			}
			
			db.commit();
			ncAdditionalInfo.put("result", 1);
		}
		catch (Exception e) {
			log.error("CBILCFG0049", e);
			if (db != null)
				db.rollback();
		}

		content.add(ncAdditionalInfo);
		return content;
	}
	
	
	/**
	 * This method is used to get the billing config objects for a domain
	 * 
	 * @param domain
	 *            ID to get the billing config objects
	 */
	public Object getConfiguration1(String NspPath, String ObjectID, String domain) {

		log.debug("In getConfiguration1 for domain:" + domain);
		Vector<Object> content = new Vector<Object>();
		IDataSource db = null;

		DBObject ncAdditionalInfo = new DBObject("AdditionalInfo");
		ncAdditionalInfo.put("authenticate", 0);
		ncAdditionalInfo.put("result", 0);

		try {
			LoggedInUser userObj = getUserObj();
			if (domain.length() == 0) {
				String userID = userObj.getUserID();
				domain = userID.substring(userID.indexOf("@") + 1);
			}

			Tenant tentObj = TenantHelper.getTenant(domain);
			String domainName = tentObj.getTenantName();
			if (domainName == null)
				domainName = "";

			String domainType = tentObj.getDomainType();
			if (domainType == null)
				domainType = "";

			ncAdditionalInfo.put("domainid", domain);
			ncAdditionalInfo.put("domainname", domainName);
			ncAdditionalInfo.put("domaintype", domainType);
			ncAdditionalInfo.put("authenticate", 0);
			ncAdditionalInfo.put("result", 0);
			

			db = BillingManager.getBillingDB(domain);

			// We will check access_control was set or not for selected domain
			if (userObj.hasDomainAccess(domain)) { 
				ncAdditionalInfo.put("authenticate", 1);
				// All eleven group names are offered, including system whether or not the domain
				// is the service provider.
				DBObject ncGroups = new DBObject("Groups");

				ncGroups.put("billingprofile", "billingprofile");
				ncGroups.put("statementengine", "statementengine");
				ncGroups.put("paymentmethods", "paymentmethods");
				ncGroups.put("invoicemethods", "invoicemethods");
				ncGroups.put("billingcycles", "billingcycles");
				ncGroups.put("system", "system");
				ncGroups.put("general", "general");
				ncGroups.put("catalog", "catalog");
				ncGroups.put("subscription", "subscription");
				ncGroups.put("request", "request");
				ncGroups.put("extensions", "extensions");
				
				content.add(ncGroups);
				
				BillingConfig bc = new BillingConfig();
				Map<String,BillingConfigObject> billingConfig = bc.queryBillingConfigObjects(domain);
				content.add(billingConfig.values().iterator());
			}
			
			
			db.commit();
			ncAdditionalInfo.put("result", 1);
		}
		catch (Exception e) {
			log.error("CBILCFG0005", e);
			if (db != null)
				db.rollback();
		}

		content.add(ncAdditionalInfo);

		return content;
	}
	
	public Object getContentConfigurations(String NspPath, String ObjectID, String domain) {

		log.debug("In getContentConfigurations for domain:" + domain);
		Vector<Object> content = new Vector<Object>();
		IDataSource db = null;

		DBObject ncAdditionalInfo = new DBObject("AdditionalInfo");
		ncAdditionalInfo.put("authenticate", 0);
		ncAdditionalInfo.put("result", 0);

		//send catalog domain for catalog use
		Tenant tenant = TenantHelper.getTenant(domain);
		String catDomain = myCatalogDomain(tenant, false);
		HashMap<String, String> catDomainMap = new HashMap<String, String>();
		catDomainMap.put("catalogDomain", catDomain);
		content.addElement(catDomainMap);
		
		try {
			LoggedInUser userObj = getUserObj();
			if (domain.length() == 0) {
				String userID = userObj.getUserID();
				domain = userID.substring(userID.indexOf("@") + 1);
			}

			// Name and type come from the tenant looked up with the domain as passed, before an
			// empty domain is replaced by the user ID suffix.
			String domainName = tenant.getTenantName();
			if (domainName == null)
				domainName = "";

			String domainType = tenant.getDomainType();
			if (domainType == null)
				domainType = "";

			ncAdditionalInfo.put("domainid", domain);
			ncAdditionalInfo.put("domainname", domainName);
			ncAdditionalInfo.put("domaintype", domainType);
			ncAdditionalInfo.put("authenticate", 0);
			ncAdditionalInfo.put("result", 0);
			
			JSONWriter js = new JSONWriter();
			// The user and tenant objects are serialised together into one JSON string, which goes
			// into AdditionalInfo whatever the access check decides.
			List<Object> jsonObjList = Arrays.asList( new Object [] { getUserObj(), getTenantObj()});
			String jsonString = js.getJSONString(jsonObjList);
			ncAdditionalInfo.put("jsonString", jsonString);

			db = BillingManager.getBillingDB(domain);

			// We will check access_control was set or not for selected domain
			if (userObj.hasDomainAccess(domain)) { 
				ncAdditionalInfo.put("authenticate", 1);

				BillingConfig bc = new BillingConfig();
				Map<String, BillingConfigObject> billingConfig = bc.queryBillingConfigObjects(domain);
				// Only ca_cc_ groups are returned, each as its own element, with no Groups record
				// and no iterator.
				for (BillingConfigObject billingConfigObj : billingConfig.values()) {
					String groupName = billingConfigObj.getGroupName();
					if (groupName.startsWith(CONTENT_CONFIGURATION_GROUP_PREFIX)) {
						// The prefix is stripped on the object from copyBillingConfigObject,
						// leaving the queried object's group name as it was.
						BillingConfigObject copy = bc.copyBillingConfigObject(billingConfigObj);
						copy.setGroupName(groupName.substring(CONTENT_CONFIGURATION_GROUP_PREFIX.length()));
						content.add(copy);
					}
				}
			}

			db.commit();
			ncAdditionalInfo.put("result", 1);
		}
		catch (Exception e) {
			log.error("CBILCFG0048", e);
			if (db != null) {
				db.rollback();
			}
		}

		content.add(ncAdditionalInfo);

		return content;
	}

	/**
	 * Replaces one whole content configuration group from name/value arguments parsed by Util. On
	 * success it returns the same response as getContentConfigurations; on failure it returns only
	 * AdditionalInfo.
	 */
	public Object saveContentConfigurations(String NspPath, String ObjectID, String domain,
											String group, String values) 
	{
		//add ca_cc_ before the group name
		group = CONTENT_CONFIGURATION_GROUP_PREFIX + group;
		
		if(log.isDebugEnabled())
			log.debug("In editConfiguration for domain:" + domain + " values=" + values);

		DBObject ncAdditionalInfo = new DBObject("AdditionalInfo");

		Vector<DBObject> content = new Vector<DBObject>();

		IDataSource db = null;
		
		try {
			LoggedInUser userObj = getUserObj();
			String domainName = userObj.getLoggedInTenantID();
			if (domainName == null)
				domainName = "";

			ncAdditionalInfo.put("domainid", domain);
			ncAdditionalInfo.put("domainname", domainName);
			ncAdditionalInfo.put("authenticate", 0);
			// result starts at 1 here and is set to 0 only in the catch blocks.
			ncAdditionalInfo.put("result", 1);
			
			BillingConfigObject bcObj = null;

			db = BillingManager.getBillingDB(domain);

			if(userObj.hasDomainAccess(domain))  // We will check access_control was set or not for selected domain
			{
				ncAdditionalInfo.put("authenticate", 1);
				Iterator<String> argIterator = Util.getArgs(values).iterator();

				BillingConfig bc = new BillingConfig();
				
				if(log.isDebugEnabled()) {
					log.debug("removing configuration for domain : " + domain + " , group : " + group);
				}
				
				// Every existing entry of the group is removed before the loop, so names missing
				// from values are deleted rather than kept.
				bc.removeConfiguration(domain, group);
				
				// Group and domain cache entries are cleared, and other views' BILLING caches are
				// notified, so later reads see the replaced group.
				BillingConfig.billingDomainGroupCache.delete(domain + "." + group); 
				BillingConfig.billingDomainCache.delete(domain); 
				CacheChangeListener.clearOtherViewCaches("BILLING");
				
				while(argIterator.hasNext())
				{
					String configObj = argIterator.next();
					
					// Null or empty arguments are skipped.
					if (configObj == null || configObj.length() == 0)
						continue;

					String name = Util.getArgName(configObj);
					String value = Util.getArgValue(configObj);
					
					// Process any escape characters in "value"
					// ... check if this needs to be done in many other places
					value = value.replace("\\", "\\\\");
					// After backslashes are doubled, text after the last colon becomes the data
					// type when it parses as an integer and is cut from the value. For example,
					// "red:5" stores "red" with type 5, "a:b" keeps "a:b" with type 3, and "12:30"
					// stores "12" with type 30.
					String configObjDataType = "3";                    //default
					int index=value.lastIndexOf(":");
					if(index!=-1){
						configObjDataType=value.substring(index+1,value.length());
						try{
							Integer.parseInt(configObjDataType);
							value=value.substring(0, index);
						}catch(NumberFormatException e){
							configObjDataType = "3";         //default
						}
					}

					String keys[] = new String[3];
					keys[0] = domain;
					keys[1] = group;
					keys[2] = name;

					// Each name's own cache entry is dropped before it is written.
					BillingConfig.billingConfigCache.delete(domain + "." + group + "." + name); 
					CacheChangeListener.clearOtherViewCaches("BILLING");

					if(log.isDebugEnabled()) {
						log.debug("Updating object: " + domain + ":" + group + ":" + name + ", value: " + value);
					}
					
					// A null return from the update leads to an add carrying the parsed data type;
					// types are applied only on that path.
					bcObj = bc.setBillingConfigObject(domain, keys[1], keys[2], value);
					if(bcObj == null) // the object is not defined yet for this domain, so add it
						bcObj = bc.addBillingConfigObject(domain, keys[1], keys[2], value, Integer.parseInt(configObjDataType));
					
					// Commit happens per entry, so a later failure rolls back only work done since
					// the last commit.
					db.commit();
				}//while
			}
		}catch ( CommonException commEx)
		{
			// CommonException adds its code and message to the response; other exceptions report
			// result_code 0 with no details.
			log.error("CBILCFG0005", commEx);
			if(db != null)
				db.rollback();

			ncAdditionalInfo.put("result", 0);
			ncAdditionalInfo.put("result_code", commEx.getExceptionCode());
			ncAdditionalInfo.put("result_details", commEx.getMessage());

			content.add(ncAdditionalInfo);
			return content;
		}catch (Exception e) {
			log.error("CBILCFG0005", e);
			if(db != null)
				db.rollback();

			ncAdditionalInfo.put("result", 0);
			ncAdditionalInfo.put("result_code", 0);

			content.add(ncAdditionalInfo);
			return content;
		}
		

		// make sure the client gets updated values
		return getContentConfigurations(NspPath, ObjectID, domain);
	}


	
	/**
	 * This method is used to edit the value of a config object
	 * 
	 * @param domain
	 *            ID of the domain whose configuration objects are edited
	 * @param modifedValues
	 *            ID: value
	 */
	public Object editConfiguration(String NspPath, String ObjectID, String domain, String modifedValues) 
	{
		if(log.isDebugEnabled())
			log.debug("In editConfiguration for domain:" + domain + " values=" + modifedValues);

		DBObject ncAdditionalInfo = new DBObject("AdditionalInfo");

		Vector<DBObject> content = new Vector<DBObject>();

		IDataSource db = null;

		try {
			LoggedInUser userObj = getUserObj();
			String domainName = userObj.getLoggedInTenantID();
			if (domainName == null)
				domainName = "";

			ncAdditionalInfo.put("domainid", domain);
			ncAdditionalInfo.put("domainname", domainName);
			ncAdditionalInfo.put("authenticate", 0);
			ncAdditionalInfo.put("result", 1);
			// Holds the last statementengine billrun_time update, which triggers rescheduling
			// after the loop.
			BillingConfigObject newBillRunTime = null;

			// Sent as "refresh" so the client reloads its view when a setting tied to catalog
			// selection changes.
			boolean refreshCfgUI = false;
			
			Vector<BillingConfigObject> list = new Vector<BillingConfigObject>();

			db = BillingManager.getBillingDB(domain);

			BillingConfigObject bcObj = null;

			if(userObj.hasDomainAccess(domain))  // We will check access_control was set or not for selected domain
			{
				ncAdditionalInfo.put("authenticate", 1);
				Iterator<String> argIterator = Util.getArgs(modifedValues).iterator();

				BillingConfig bc = new BillingConfig();
				
				while(argIterator.hasNext())
				{
					// Obtain the configuration object ID
					String configObj = argIterator.next();

					String configObjID = Util.getArgName(configObj);
					String configObjValue = Util.getArgValue(configObj);

					if(log.isDebugEnabled()) {
						log.debug("Updating object: " + configObjID + ", value: " + configObjValue);
					}
					
					// Each argument name is "domain, group, name" with one character after each
					// comma, so "t1, statementengine, billrun_time" gives the group
					// "statementengine" and the name "billrun_time"; the write itself uses the
					// domain parameter.
					int firstComma = configObjID.indexOf(',');
					int secondComma = configObjID.indexOf(',',firstComma+1);

					String keys[] = new String[3];
					keys[0] = configObjID.substring(0, firstComma);
					keys[1] = configObjID.substring(firstComma+2, secondComma);
					keys[2] = configObjID.substring(secondComma+2);

					// is_passthru_catalog is read when the catalog domain is resolved; changing
					// any of these three names sets the refresh flag.
					if ("use_spconfig".equals(keys[2]) || "use_sp_catalog".equals(keys[2]) || "is_passthru_catalog".equals(keys[2])) { 
						refreshCfgUI = true;
					}
					
					// Unlike saveContentConfigurations, nothing is added when the update returns
					// no object, and no caches are cleared here.
					bcObj = bc.setBillingConfigObject(domain, keys[1], keys[2], configObjValue);
					list.add(bcObj);
					
					if(bcObj.getGroupName().equalsIgnoreCase("statementengine")&&bcObj.getName().equalsIgnoreCase("billrun_time")){
						newBillRunTime=bcObj;
					}
				}
			}
			
			// Value updates are committed before the scheduler work, so a later rollback in the
			// catch blocks does not undo them.
			db.commit();
			
			if(newBillRunTime!=null){
				String billDateStr=null;
				boolean disableAllAlarmsFirst=false;
				boolean deleteAlarm=true;
				// A value of "-1" leaves billDateStr null and deleteAlarm true. Any other value is
				// set as today's time of day and formatted MM/dd/yyyy HH:mm:ss, existing alarms
				// are disabled first, and the billing groups are updated.
				if(!newBillRunTime.getValue().equalsIgnoreCase("-1")){
					CADate today=new CADate();
					today.setTimeOfDay(newBillRunTime.getValue());
					billDateStr=today.toString("MM/dd/yyyy HH:mm:ss");
					disableAllAlarmsFirst=true;
					deleteAlarm=false;
					// updateGroup catches its own exceptions, so a failure there does not stop the
					// scheduler update.
					updateGroup(db);
				}
				AccountManager am=BillingManager.getAccountManager();
				// Called in both cases with a Daily interval of 1 and the current user's ID.
				am.updateScheduler("-1", "Daily", 1, billDateStr, disableAllAlarmsFirst, null, null, deleteAlarm,getUserObj().getUserID());	
				
			}
			
			db.commit();
			// Reached only when no exception occurred; failed calls carry no refresh entry.
			ncAdditionalInfo.put("refresh", refreshCfgUI);
			
		}catch ( CommonException commEx)
		{
			log.error("CBILCFG0005", commEx);
			if(db != null)
				db.rollback();

			ncAdditionalInfo.put("result", 0);
			ncAdditionalInfo.put("result_code", commEx.getExceptionCode());
			ncAdditionalInfo.put("result_details", commEx.getMessage());
		}catch (Exception e) {
			log.error("CBILCFG0005", e);
			if(db != null)
				db.rollback();

			ncAdditionalInfo.put("result", 0);
			ncAdditionalInfo.put("result_code", 0);
		}

		content.add(ncAdditionalInfo);
		
		return content;
	}
	
	/**
	 * Flips automatic invoicing on every billing group returned by an unfiltered usm_billing_group
	 * query: 1 becomes 0 and any other value becomes 1. It saves each group, then calls
	 * BillingGroup.doAction with automatic_invoicing set to "1" and commits. Errors are logged and
	 * rolled back but not rethrown.
	 */
	private void updateGroup(IDataSource db) throws Exception{
		try {
			Iterator<?> iter = db.queryObjects("usm_billing_group", "");
			while (iter.hasNext()) {
				BillingGroupObject bgo=(BillingGroupObject)iter.next();
				if(bgo.getAutomaticInvoicing()==1){
					bgo.setAutomaticInvoicing(0);
				}else{
					bgo.setAutomaticInvoicing(1);
				}
				 db.save(bgo);
			}
			Properties pContent=new Properties();
			pContent.put("ICANBILL.billing_account.automatic_invoicing", "1");
			BillingGroup.doAction(0, null, pContent);
			db.commit();
		}catch (Exception e) {
			log.error("CBILCFG0005", e);
			if(db != null)
				db.rollback();
		}
	}

}
