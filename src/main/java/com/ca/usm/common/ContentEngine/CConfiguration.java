/*
 * Serves configuration screens as a content plugin: it reads configuration objects through
 * Configuration, checks the logged-in user's access to a domain, and returns results as a Vector
 * of DBObject records. Nearly every public method follows one pattern: an empty domain is replaced
 * by the part of the user ID after '@', an "AdditionalInfo" record carries authenticate and result
 * flags, and exceptions are logged rather than thrown. editConfiguration writes changed values to
 * usm_configuration, updates Configuration's shared cache and pushes some viewportal values into
 * runtime parameter holders. Other methods test connections, build launch URLs that carry logon
 * tokens, and add or delete subgroups.
 */
package com.ca.usm.common.ContentEngine;

import com.ca.usm.asset.AssetRuntimeParams;
import com.ca.usm.common.Configuration;
import com.ca.usm.common.ConfigurationObject;
import com.ca.usm.common.Tenant;
import com.ca.usm.contentInterface.CContentPlugin;
import com.ca.usm.contentInterface.IncorrectDataException;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.DBSource;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.portal.PortalRuntimeParams;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.User;
import com.ca.usm.user.security.authentication.EiamAuthHelper;
import com.ca.usm.util.StringEncrypter;
import com.ca.usm.util.Util;
import com.ca.usm.util.config.ConfigurationTester;
import com.ca.usm.webservices.AbstractWebserviceManager;
import com.ca.usm.webservices.ConfigurableService;
import com.ca.usm.webservices.ConfigurableServiceFactory;
import com.ca.usm.webservices.OblicoreWebserviceManager;
import com.ca.usm.webservices.WebserviceManagerFactory;
import com.ca.usm.workflow.util.ITPAMLoadHelper;
import com.crystaldecisions.sdk.framework.CrystalEnterprise;
import com.crystaldecisions.sdk.framework.IEnterpriseSession;
import com.crystaldecisions.sdk.framework.ISessionMgr;
import com.crystaldecisions.sdk.framework.ITrustedPrincipal;
import com.microsoft.sqlserver.jdbc.SQLServerException;
import com.oblicore.www.OblicoreAuthLocator;
import com.oblicore.www.OblicoreAuthSoap;

import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.rpc.ServiceException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CConfiguration extends CContentPlugin
{
   private static final Log log = LogFactory.getLog(CConfiguration.class);
   /**
    * Product codes and version passed to isProductInstalled when editConfiguration decides whether
    * common tenant administration may be switched on.
    */
   public static final String SERVICEDESK_PRODUCT_CODE = "2003";
   public static final String UAPM_PRODUCT_CODE = "2002";
   public static final String MAJOR_VERSION = "12";
   public static final String MINOR_VERSION = "5";
   
   /**
    * Numeric codes written to the "errorcode" entry of the Context_Info record returned by
    * addConfiguration and deleteConfiguration, next to the exception message.
    */
   private int INCORRECT_DATA_EXCEPTION = 1;
   private int SQL_EXCEPTION_ADD = 2;
   private int SQL_EXCEPTION_DELETE = 3;
   private int UNKNOW_EXCEPTION = 4;
   private int SIZE_LIMIT_EXCEEDED_EXCEPTION = 5;
   
   /**
    * Builds a new two-entry map on each call, with eemHost and eemApp read from the EiamAuthHelper
    * defaults.
    */
   public Map<String, String> getEEMConfig()
   {
      HashMap<String, String> config = new HashMap<String, String>();
      config.put("eemHost", EiamAuthHelper.getEiamDefaultBackend());
      config.put("eemApp", EiamAuthHelper.getEiamDefaultAppName());
      return config;
   }
   /**
    * Loads every configuration object for product code "USF" and drops the ones the UI must not
    * show; the returned hashtable is keyed the same way Configuration keys it.
    */
   private Hashtable<String, ConfigurationObject> queryFulfillmentConfig()
   {
       Configuration conf = new Configuration();
       Hashtable<String, ConfigurationObject> workflowConfig = conf.queryConfigurationObjects("USF");
       // Remove httpsportno, wfretrycount and wfretryinterval from the list as we don't want to show them on the UI.
       List<String> keys = new ArrayList<String>();
       // The keys are copied into a separate list first, because removing entries while iterating
       // the hashtable's own key set would make that iterator fail.
       keys.addAll(workflowConfig.keySet());
       for(String key: keys){
    	   // This is a substring match, so any key that merely contains one of the three words is
    	   // removed, whatever its group.
    	   if(key.contains("httpsportno") || key.contains("wfretrycount") || key.contains("wfretryinterval")){
    		   workflowConfig.remove(key);
    	   }
       }
       return workflowConfig;
   }
   /**
    * When the user may access the domain, the Vector holds the Groups record, then an iterator
    * over the fulfillment configuration, then AdditionalInfo; without access, or after an
    * exception, it holds only AdditionalInfo.
    */
   @SuppressWarnings({ "rawtypes", "unchecked" })
   public Object getFulfillmentConfig(String domain)
   {
      log.debug("In getFulfillmentConfig for domain:" + domain);
      Vector<Object> content = new Vector<Object>();
      CommonDB db = null;
      DBObject ncAdditionalInfo = new DBObject("AdditionalInfo");
      // Both flags start at 0 so an exception before the tenant lookup finishes still reports
      // unauthenticated and failed.
      ncAdditionalInfo.put("authenticate", 0);
      ncAdditionalInfo.put("result", 0);
      try
      {
         LoggedInUser userObj = getUserObj();
         // With no '@' in the user ID, indexOf gives -1 and the substring starts at 0, so the
         // whole ID is used; for "user@tenant1" the domain becomes "tenant1". A null domain throws
         // here and ends in the catch with result 0.
         if (domain.length() == 0)
         {
            String userID = userObj.getUserID();
            domain = userID.substring(userID.indexOf("@") + 1);
         }
         // If no tenant is returned, the next line throws NullPointerException, which the catch
         // turns into result 0.
         Tenant tentObj = TenantHelper.getTenant(domain);

         String domainName = tentObj.getTenantName();
         if (domainName == null)
         {
            domainName = "";
         }

         String domainType = tentObj.getDomainType();
         if (domainType == null)
         {
            domainType = "";
         }
         
         ncAdditionalInfo.put("domainid", domain);
         ncAdditionalInfo.put("domainname", domainName);
         ncAdditionalInfo.put("domaintype", domainType);
         ncAdditionalInfo.put("authenticate", 0);
         ncAdditionalInfo.put("result", 0);
         // db stays null until here, so the catch block rolls back only when a connection was
         // obtained.
         db = CommonDB.getDB();
         if (userObj.hasDomainAccess(domain))
         {
            ncAdditionalInfo.put("authenticate", 1);
            DBObject ncGroups = new DBObject("Groups");
            ncGroups.put("eventmanagement", "eventmanagement");
            ncGroups.put("ruleengine", "ruleengine");
            ncGroups.put("workflowmanagement", "workflowmanagement");
            
            content.add(ncGroups);
            // An Iterator is added rather than the collection, so whoever consumes the Vector can
            // walk these configuration objects only once.
            content.add(queryFulfillmentConfig().values().iterator());
         }
         db.commit();

         // result becomes 1 whenever no exception occurred, even when domain access was refused;
         // authenticate is what tells the two cases apart.
         ncAdditionalInfo.put("result", 1);
      } catch (Exception e)
      {
         log.error("CCONF.GETFULFILLCONF.EXCPT", e);
         if(db!=null)db.rollback();
      }
      // AdditionalInfo is appended after the try block, so it is always the last element whether
      // or not the call succeeded.
      content.add(ncAdditionalInfo);

      return content;
   }
     
   /**
    * Passing null context means no Context_Info record is appended.
    */
   public Object getViewConfig(String domain)
   {
      return getViewConfig(domain, null, null);
   }
   /**
    * On access, the Vector holds in order: the Groups record, the USV and USF subgroup info, an
    * iterator over USV configuration merged with the read-only database entries, an iterator over
    * fulfillment configuration, and AdditionalInfo; Context_Info follows when context_grp is not
    * null.
    */
   public Object getViewConfig(String domain, String context_grp, String context_subgrp)
   {
      log.debug("In getViewConfig for domain:" + domain);
      Vector<Object> content = new Vector<Object >();
      CommonDB db = null;
      DBObject ncAdditionalInfo = new DBObject("AdditionalInfo");
      ncAdditionalInfo.put("authenticate", 0);
      ncAdditionalInfo.put("result", 0);
      try
      {
         LoggedInUser userObj = getUserObj();
         if (domain.length() == 0)
         {
            String userID = userObj.getUserID();
            domain = userID.substring(userID.indexOf("@") + 1);
         }
         Tenant tentObj = TenantHelper.getTenant(domain);

         String domainName = tentObj.getTenantName();
         if (domainName == null)
         {
            domainName = "";
         }

         String domainType = tentObj.getDomainType();
         if (domainType == null)
         {
            domainType = "";
         }
         
         ncAdditionalInfo.put("domainid", domain);
         ncAdditionalInfo.put("domainname", domainName);
         ncAdditionalInfo.put("domaintype", domainType);
         ncAdditionalInfo.put("authenticate", 0);
         ncAdditionalInfo.put("result", 0);
         // Defaults to 0 and is raised to 1 below only when at least one matching rate definition
         // exists.
         ncAdditionalInfo.put("oblicore_config_edit", 0);
         db = CommonDB.getDB();
         if (userObj.hasDomainAccess(domain))
         {
            DBObject ncGroups = new DBObject("Groups");
            ncGroups.put("viewportal", "viewportal");
            ncGroups.put("eventmanagement", "eventmanagement");
            ncGroups.put("ruleengine", "ruleengine");
            ncGroups.put("workflowmanagement", "workflowmanagement");
            ncGroups.put("mailserver", "mailserver");
            ncGroups.put("proxyconfiguration", "proxyconfiguration");
            ncGroups.put("userdefaults", "userdefaults");
            ncGroups.put("servicedesk", "servicedesk");
            ncGroups.put("cmdb", "cmdb");
            ncGroups.put("cmdbvisualizer", "cmdbvisualizer");
            ncGroups.put("filestoreconfiguration", "filestoreconfiguration");
            ncGroups.put("apmws", "apmws");
            ncGroups.put("cabi", "cabi");
            ncGroups.put("itpam", "itpam");
            ncGroups.put("rm", "rm");
            ncGroups.put("catalogsystem", "catalogsystem");
            ncGroups.put("requestsla", "requestsla");
            ncGroups.put("ssoauthentication", "ssoauthentication");
            ncGroups.put("oblicore", "oblicore");
            content.add(ncGroups);
            Configuration conf = new Configuration();
            // Returned as a mutable map so the read-only database entries can be merged into it.
            Map<String, ConfigurationObject> viewConfObjs = conf.queryConfigurationObjects("USV");
   
            content.add(conf.querySubGroupsInfo("USV"));
            content.add(conf.querySubGroupsInfo("USF"));
            
            Map<String, ConfigurationObject> dbConfig = getDbConfiguration();
            // putAll replaces any USV entry stored under icloginid, icdbclass or icdburl with the
            // read-only database entry of the same key.
            viewConfObjs.putAll(dbConfig);
            
            content.add(viewConfObjs.values().iterator());
            content.add(queryFulfillmentConfig().values().iterator());
            // Only whether any row exists is checked; item_type 5, a non-null text_2 and status 1
            // are the match conditions, and the rows themselves are never read.
            Iterator<?> slaMetrics = db.executeQuery("select * from usm_rate_definition where item_type = 5 and text_2 is not null and status = 1", new ArrayList<String>());
            if(slaMetrics.hasNext()) {
            	ncAdditionalInfo.put("oblicore_config_edit", 1);
            }
         }
         db.commit();
         ncAdditionalInfo.put("result", 1);
      } catch (Exception e)
      {
         log.error("CCONF.GETFULFILLCONF.EXCPT", e);
         if(db!=null)db.rollback();
      }
      content.add(ncAdditionalInfo);
      // The context record is added only when a group is given; context_subgrp may still be null
      // and is stored as passed.
      if (context_grp != null){
    	  DBObject context = new DBObject("Context_Info");
    	  context.put("context_grp", context_grp);
    	  context.put("context_subgrp", context_subgrp);
    	  content.add(context);
      }      
      return content;
   }

   /**
    * Reads the connection details of the "mdb" data source and wraps three of them as read-only
    * proxyconfiguration entries. The map key is the plain property, while the entry name gets a
    * "z" prefix, so icdburl is stored under key "icdburl" with name "zicdburl". A property missing
    * from dbInfo yields an entry with a null value.
    */
   @SuppressWarnings("rawtypes")
   private Map<String, ConfigurationObject> getDbConfiguration() throws Exception
   {
      Map<String, ConfigurationObject> dbConfig = new HashMap<String, ConfigurationObject>();
      Map<String, String> dbInfo = DBSource.getDBInfo("mdb");
      String[] dbProps = {"icloginid","icdbclass","icdburl"};
      for (String prop: dbProps){
         dbConfig.put(prop, buildReadonlyConfig("INSTALLED_DEFAULT","proxyconfiguration","z"+prop,dbInfo.get(prop)));
      }
      return dbConfig;
   }

   /**
    * Every object built here is visible, read-only, uses product code "USV", and is created in
    * memory only, not saved.
    */
   private ConfigurationObject buildReadonlyConfig(String domain, String group, String name, String value)
   {
      ConfigurationObject co = new ConfigurationObject();
      co.setDataType(ConfigurationObject.DT_READONLY);
      co.setDomain(domain);
      co.setGroupName(group);
      co.setName(name);
      co.setProductCode("USV");
      co.setValue(value);
      co.setVisible(true);
      return co;
   }
   
    /**
     * Resolves the domain, checks access, and then lets the ConfigurableService chosen by product
     * code, domain and group run configure(); result is 1 only when configure() returns true. If
     * an exception is thrown before the flags are set, the returned AdditionalInfo has no
     * authenticate or result entry.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public Vector<DBObject> configureService(String domain, String groupName,String productCode)
    {
       DBObject ncAdditionalInfo = new DBObject("AdditionalInfo");
       Vector<DBObject> content = new Vector<DBObject>();
	   try
	   {
		   LoggedInUser userObj = getUserObj();
		   if (domain.equalsIgnoreCase(""))
		   {
			   String userID = userObj.getUserID();
			   int d = userID.indexOf("@");
			   domain = userID.substring(d + 1);
		   }
		   // Here domainname carries the logged-in tenant ID, not the tenant name that the two
		   // view methods report.
		   String domainName = userObj.getLoggedInTenantID();
		   if (domainName == null)
		   {
			   domainName = "";
		   }

		   ncAdditionalInfo.put("domainid", domain);
		   ncAdditionalInfo.put("domainname", domainName);
		   ncAdditionalInfo.put("authenticate", 0);
		   ncAdditionalInfo.put("result", 0);

		   log.trace("" + domain + ":" + domainName);

		   if (userObj.hasDomainAccess(domain))
		   {
			   ncAdditionalInfo.put("authenticate", 1);
			   ConfigurableService configurator = ConfigurableServiceFactory.getInstance().getConfigurableService(productCode,domain,groupName);
			   if(configurator.configure()){
				   ncAdditionalInfo.put("result", 1);
			   }else{				   
				   ncAdditionalInfo.put("result", 0);
			   }
			   
		   }
	   } catch (Exception e)
	   {
		   log.error("CCONF.TESTCONF.EXCPT", e);
	   }
	   content.add(ncAdditionalInfo);  
	   return content;
   }

    /**
     * Boolean.valueOf yields true only for "true" in any case, so null or any other text gives
     * false. The hashtable gets result "1" and an empty resultmsg only when load() reports
     * "success" ignoring case; otherwise it is returned empty. Nothing is caught here, so an
     * exception from the helper reaches the caller.
     */
    public Object loadConfiguration(String ver, String opr, String groupName)
    {
    	boolean impVerCurrent =  Boolean.valueOf(ver);
    	boolean oprAvailable = Boolean.valueOf(opr);
    	Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
    	ITPAMLoadHelper itpamLoadHelper = new ITPAMLoadHelper(impVerCurrent, oprAvailable, groupName);
    	if (itpamLoadHelper.load().equalsIgnoreCase("success"))
    	{
    		hashtable.put("result", "1");
    		hashtable.put("resultmsg", "");
    	}
    	
		return hashtable;
    	
    }
   /**
    * Sends a test_roundtrip flag of "1" through addlnInfo to the tester, and in the finally block
    * copies every entry of addlnInfo into AdditionalInfo. This way values a web service manager
    * adds to that map come back to the caller even when the test throws.
    */
   public Object testConfiguration(String domain, String groupName,String productCode)
   {
      log.debug("In testConfiguration for domain :" + domain + " groupName = " + groupName);
      final String TEST_ROUNDTRIP_ID = "test_roundtrip";
      final String TEST_ROUNDTRIP_FLAG = "1";
      Vector<DBObject> content = new Vector<DBObject>();
      HashMap<String,String> addlnInfo = new HashMap<String, String>();
      addlnInfo.put(TEST_ROUNDTRIP_ID,TEST_ROUNDTRIP_FLAG);
      DBObject ncAdditionalInfo = new DBObject("AdditionalInfo");
      try
      {
         LoggedInUser userObj = getUserObj();
         if (domain.equalsIgnoreCase(""))
         {
            String userID = userObj.getUserID();
            int d = userID.indexOf("@");
            domain = userID.substring(d + 1);
         }
         String domainName = userObj.getLoggedInTenantID();
         if (domainName == null)
         {
            domainName = "";
         }

         ncAdditionalInfo.put("domainid", domain);
         ncAdditionalInfo.put("domainname", domainName);
         ncAdditionalInfo.put("authenticate", 0);
         ncAdditionalInfo.put("result", 0);

         log.trace("" + domain + ":" + domainName);
         boolean success = false;
         if (userObj.hasDomainAccess(domain))
         {
            ncAdditionalInfo.put("authenticate", 1);
            // An empty test_connection value for the group selects the web service manager;
            // otherwise its value is taken as a class name.
            String testClass = Configuration.getConfigurationValue(groupName,"test_connection");
            if (Util.isEmpty(testClass))
            {
               AbstractWebserviceManager manager = WebserviceManagerFactory.getInstance().getWebserviceManager(productCode,domain,groupName);
               success = manager.testConnection(addlnInfo);
            }else
            {	            
               // The class is created through its no-argument constructor and used only if it
               // implements ConfigurationTester; any other class leaves success false. A missing
               // class throws and ends in the catch.
               Object tester = Class.forName(testClass).newInstance();
               if (tester instanceof com.ca.usm.util.config.ConfigurationTester)
               {
                  success = ((ConfigurationTester) tester).test(new Configuration());
               }
            }
         } else
         {
            log.trace("User does not have domain access to test this configuration");
         }
         // Without domain access, success stays false, so result is 0 and authenticate is 0.
         ncAdditionalInfo.put("result", success ? 1 : 0);
      } catch (Exception e)
      {
         log.error("CCONF.TESTCONF.EXCPT", e);
      } finally{
    	  if(addlnInfo != null){
    		  // Entries are copied after the try and catch, so they overwrite any same-named keys
    		  // set above, including a result entry if the map holds one.
    		  for(String key:addlnInfo.keySet()){
    			  ncAdditionalInfo.put(key, addlnInfo.get(key));
    		  }
    	  }
      }
      content.add(ncAdditionalInfo);
      
      return content;
   }
   
   /**
    * Returns true when a registration row exists with install_count 1 and a version at or above
    * the given one. With "12" and "5": major 12 minor 7 matches, major 12 minor 3 does not, and
    * major 13 minor 0 matches through the second clause. Any exception prints a stack trace and
    * yields false.
    */
   private boolean isProductInstalled(String productCode, String majorVersion, String minorVersion) {
	   boolean isProductInstalled = false;
       try {
           CommonDB db = CommonDB.getDB();
           String sqlAppQuery = "select product_code  from ca_application_registration where product_code =? and ( (major_version=? and minor_version>=?) or (major_version>? and minor_version>=0) ) and install_count=1";
           Vector<String> subs = new Vector<String>();
           subs.add(productCode);
           subs.add(majorVersion);
           subs.add(minorVersion);
           // majorVersion is bound twice because the query has four placeholders, and the fourth
           // compares the major version again.
           subs.add(majorVersion);  
           Iterator itr = db.executeQuery(sqlAppQuery,subs);
           if(itr.hasNext())
           {
        	   isProductInstalled = true;
           }
           db.commit();
       } catch (Exception e) {
           e.printStackTrace();
       }
       return isProductInstalled;
   }
   
   /**
    * Each entry from Util.getArgs has a name of the form "domain, group, name", with a comma
    * followed by one space as separator; the domain part is ignored and INSTALLED_DEFAULT is
    * always used. A first pass stores each value and refreshes the cache, and a second pass pushes
    * some viewportal values into runtime parameters. result is 1 when no exception occurred, even
    * without access.
    */
   @SuppressWarnings({ "rawtypes", "unchecked" })
   public Object editConfiguration(String domain, String modifedValues) throws Exception
   {
      log.debug("In editConfiguration for domain :" + domain);
      DBObject ncAdditionalInfo = new DBObject("AdditionalInfo");
      boolean updateCache = true;
      Vector<Object> content = new Vector<Object>();
      Iterator<?> itr = null;
      CommonDB db = null;
      try
      {
         LoggedInUser userObj = getUserObj();
         if (domain.equalsIgnoreCase(""))
         {
            String userID = userObj.getUserID();
            int d = userID.indexOf("@");
            domain = userID.substring(d + 1);
         }
         String domainName = userObj.getLoggedInTenantID();
         if (domainName == null)
         {
            domainName = "";
         }

         ncAdditionalInfo.put("domainid", domain);
         ncAdditionalInfo.put("domainname", domainName);
         ncAdditionalInfo.put("authenticate", 0);
         ncAdditionalInfo.put("result", 0);
         Vector<ConfigurationObject> list = new Vector<ConfigurationObject>();
         db = CommonDB.getDB();
         if (userObj.hasDomainAccess(domain))
         {
            ncAdditionalInfo.put("authenticate", 1);
            Iterator<String> i = Util.getArgs(modifedValues).iterator();
            String productCode = "";
            while (i.hasNext())
            {
               String configObj = i.next();
               // Reset for each entry, so a refused multi-tenancy change skips the cache update
               // only for that entry.
               updateCache = true;
               String configObjID = Util.getArgName(configObj);
               String configObjValue = Util.getArgValue(configObj);
               // For "INSTALLED_DEFAULT, itpam, password", n1 is 17 and n2 is 24, so the group is
               // substring(19, 24) = "itpam" and the name is substring(26) = "password". A name
               // without two commas makes substring throw, which ends in the catch and rollback.
               int n1 = configObjID.indexOf(',');
               int n2 = configObjID.indexOf(',', n1 + 1);
               String key1 = "INSTALLED_DEFAULT";//Domain
               String key2 = configObjID.substring(n1 + 2, n2);//Group
               String key3 = configObjID.substring(n2 + 2);//name
               Object[] keys = { key1, key2, key3 };
               ConfigurationObject cObj = null;
               String cacheKey = keys[0] + "."
                     + keys[1] + "." + keys[2];
               //code for encryption - when enablepki is set to 1, ITPAM password needs to be encrypted before storing
               if (configObjID.equals("INSTALLED_DEFAULT, itpam, password"))
               {
            	   Configuration config = new Configuration();            	   
            	   ConfigurationObject enablePKI = config.getConfigurationObject("USV",
                           "INSTALLED_DEFAULT", "itpam", "enablepki");
            	  // The password is encrypted with StringEncrypter only when the itpam enablepki
            	  // value is exactly "1", and this happens before it reaches the cached object and
            	  // the database.
            	  if(enablePKI.get("value").equals("1"))
                  {
            		  configObjValue = new StringEncrypter().encrypt(configObjValue);
                  }               	
               }
               
               // The shared cache keyed "domain.group.name" is consulted first and the
               // usm_configuration row is loaded only on a miss; if neither finds the object,
               // getValue throws and the work is rolled back.
               cObj = (ConfigurationObject) Configuration.prodDomainGroupCache.get(cacheKey);
               if(null == cObj)
                   cObj = (ConfigurationObject) db.getObject("usm_configuration", keys);
               
               // Kept so the object can be restored if enabling common tenant administration is
               // refused below.
               String previousValue = cObj.getValue();
               cObj.setValue(configObjValue);
               list.add(cObj);
               productCode=cObj.getProductCode();
               
               if (configObjID.equals("INSTALLED_DEFAULT, catalogsystem, commontenantadministration"))
               {
                   // Setting "1" is allowed only when the unified tenant model status is "1" and a
                   // product with code 2003 or 2002 at version 12.5 or later is installed.
                   // Otherwise the object is removed from the save list, its old value restored,
                   // the cache left alone and canEnableMultiTenancy set to 0. Any value other than
                   // "1" turns the trigger off.
                   String mergeStatus = Configuration.getUnifiedTenantModelStatus();
                   if (configObjValue.equals("1"))
                   {
                	   if (mergeStatus.equals("1") && (isProductInstalled(SERVICEDESK_PRODUCT_CODE,MAJOR_VERSION,MINOR_VERSION) || isProductInstalled(UAPM_PRODUCT_CODE,MAJOR_VERSION,MINOR_VERSION)))
                	   {                   		   
                           Util.enableCommonMultiTenancyTrigger(true);
                	   } else  
                	   { 
                		   list.remove(cObj);
                		   cObj.setValue(previousValue);
                           updateCache = false;                           
	                       configObjValue = "0";
                		   ncAdditionalInfo.put("canEnableMultiTenancy",0);                		   
                	   }
                   }
                   else
                   {
                 	  Util.enableCommonMultiTenancyTrigger(false);
                   }
               }
               db.commit();

               // The list keeps growing across entries and is saved in full each time, so with
               // three entries the first object is saved three times; each save writes its current
               // value.
               itr = list.iterator();
               while (itr.hasNext())
               {
                  db.save((DBObject) itr.next());
               }
               db.commit();
               // The cache entry is replaced with the same object that was just saved, under that
               // object's own product code.
               if (updateCache)
            	   Configuration.updateCache(productCode, (String) keys[0], (String) keys[1], (String) keys[2], cObj);
            }
         }
         ncAdditionalInfo.put("result", 1);
         //Set the runtime params
         itr = Util.getArgs(modifedValues).iterator();
         // Checking access in the loop condition means nothing is pushed to runtime parameters for
         // a user without access to the domain.
         while (userObj.hasDomainAccess(domain) && itr.hasNext())
         {
            String configObj = (String) itr.next();
            String configObjID = Util.getArgName(configObj);
            String configObjValue = Util.getArgValue(configObj);
            int n1 = configObjID.indexOf(',');
            int n2 = configObjID.indexOf(',', n1 + 1);
            String key1 = "INSTALLED_DEFAULT";
            String key2 = configObjID.substring(n1 + 2, n2);
            String key3 = configObjID.substring(n2 + 2);
            Object[] keys = { key1, key2, key3 };

            log.debug("In editConfiguration setValue() key is : " + key2);
            if (key2.equalsIgnoreCase("viewportal"))
            {
               String key = (String) keys[2];
               if (key.equalsIgnoreCase("allow_login_dashboards") || key.equalsIgnoreCase("allow_new_library_namespaces") ||
                     key.equalsIgnoreCase("show_resource_tree")  || key.equalsIgnoreCase("show_event_console"))
               {
                  // These four names go to PortalRuntimeParams and the two namespace names below
                  // go to AssetRuntimeParams; any other viewportal name is only stored in the
                  // database.
                  PortalRuntimeParams.setValue((String) keys[2], configObjValue);
               } else if (key.equalsIgnoreCase("allow_new_document_domain_namespaces") || key.equalsIgnoreCase("allow_new_document_user_namespaces"))
               {
                  AssetRuntimeParams.setValue((String) keys[2], configObjValue);
               }
               
            }
         }
      } catch (Exception e)
      {
         log.error("CCONF.EDTCONF.EXCPT", e);
         // Only uncommitted work is undone; entries committed in earlier loop passes stay saved.
         if(db!=null)db.rollback();
      }
      content.add(ncAdditionalInfo);

      return content;
   }
   
   public Object getInfoviewConfig(){
      return getInfoviewConfig(new Configuration());
   }
   
   /**
    * Reads the cabi group for product USV and builds the group's base URL plus a logon token from
    * getBOXIToken. Keys have the form "domain.group.name", and the part after the second dot is
    * the property name, so "INSTALLED_DEFAULT.cabi.hostname" gives "hostname". On an exception the
    * Vector is returned empty, without AdditionalInfo.
    */
   @SuppressWarnings({ "rawtypes", "unchecked" })
   public Object getInfoviewConfig(Configuration c){
      log.debug("..start getInfoviewConfig");

      DBObject ncAdditionalInfo = new DBObject("AdditionalInfo");
      Vector<DBObject> content = new Vector<DBObject>();
      
      try{
         Hashtable<?,?> cfg = c.queryConfigurationObjects("USV", "", "cabi");
         Enumeration<?> enu = cfg.keys();
         String sHostName="";
         String sCMSHostName="";
         String sPort="";
         String sCMSPort="";
         String sHTTPSPort ="";
         String sProtocol="";
         String sContextPath="";
         while (enu.hasMoreElements()){
            String skey = (String) enu.nextElement();
            int n1 = skey.indexOf(".");
            int n2 = skey.indexOf(".", n1 + 1);
            String[] stkey = new String[3];
            stkey[0] = skey.substring(0, n1);
            stkey[1] = skey.substring(n1 + 1, n2);
            stkey[2] = skey.substring(n2 + 1);
            
            ConfigurationObject obj = (ConfigurationObject)cfg.get(skey);
            String svalue = obj.getValue();
            if( stkey[2].equalsIgnoreCase("hostname")){
               sHostName = svalue;
            }else if( stkey[2].equalsIgnoreCase("cmshostname")){
               sCMSHostName = svalue;
            }else if( stkey[2].equalsIgnoreCase("portno")){
               sPort = svalue;
            }else if( stkey[2].equalsIgnoreCase("cmsportno")){
               sCMSPort = svalue;
            }else if( stkey[2].equalsIgnoreCase("enablehttps")){
               // Only "0" in any case means http; any other enablehttps value means https, and a
               // missing enablehttps leaves the protocol empty.
               if(svalue.equalsIgnoreCase("0"))
                  sProtocol = "http";
               else
                  sProtocol = "https";
            }else if( stkey[2].equalsIgnoreCase("launch_connection")){
               sContextPath = svalue;
            }else if( stkey[2].equalsIgnoreCase("httpsportno")){
               sHTTPSPort = svalue;
            }
         }
         
         // Under https a non-empty httpsportno replaces portno, so portno "8080" and httpsportno
         // "8443" give port "8443".
         if(sProtocol.equals("https") && !"".equals(sHTTPSPort))
         {
        	 sPort = sHTTPSPort;
         }
         
         // The token host falls back to the main host name, and a CMS port is appended after a
         // colon, for example host "bo1" with cmsportno "6400" becomes "bo1:6400".
         if("".equals(sCMSHostName))
        	 sCMSHostName = sHostName;
         
         if (!"".equals(sCMSPort))
        	 sCMSHostName=sCMSHostName+":"+sCMSPort;
         
         
         // A missing protocol, host or port still returns the partial URL with result 0, for
         // example "://bo1:8080/" when the protocol is empty.
         if("".equals(sProtocol) || "".equals(sHostName) || "".equals(sPort)){
            ncAdditionalInfo.put("result", 0);
            String sBaseURL = sProtocol+"://"+sHostName+":"+sPort+"/"+sContextPath;
            ncAdditionalInfo.put("url", sBaseURL);
         }else{
            ncAdditionalInfo.put("result", 1);
            String sBaseURL = sProtocol+"://"+sHostName+":"+sPort+"/"+sContextPath;
            // The token is concatenated into the query string as is, so when getBOXIToken returns
            // null the URL ends in "ivsLogonToken=null".
            String BOXIToken = getBOXIToken(sCMSHostName);
            sBaseURL += "/logon/start.do?ivsLogonToken="+BOXIToken;
            ncAdditionalInfo.put("url", sBaseURL);
         }
         
         content.add(ncAdditionalInfo);
      }catch(Exception e){
         log.error("WSMGR", e);
      }

      return content;
   }
   
   /**
    * Parses the given product, domain and group the same way as getInfoviewConfig, also collecting
    * launchport, login and organization, and then picks the URL by group name: cabi appends a
    * logon token, rm swaps in the launch port, oblicore asks a web service for a session, and any
    * other group keeps the base URL.
    */
   @SuppressWarnings({ "rawtypes", "unchecked" })
   public Object launchConfiguration(String domain, String groupName, String productCode)
   {
      DBObject ncAdditionalInfo = new DBObject("AdditionalInfo");
      Vector<DBObject> content = new Vector<DBObject>();
      
      try{
         Configuration c = new Configuration();
         Hashtable<?,?> cfg = c.queryConfigurationObjects(productCode, domain, groupName);
         Enumeration<?> enu = cfg.keys();
         String sHostName="";
         String sCMSHostName="";
         String sPort="";
         String sCMSPort="";
         String sHTTPSPort ="";
         String sProtocol="";
         String sContextPath="";
         String launchPort="";
         String sUserName="";
         String sOrganization="";
         while (enu.hasMoreElements())
         {
            String skey = (String) enu.nextElement();
            int n1 = skey.indexOf(".");
            int n2 = skey.indexOf(".", n1 + 1);
            String[] stkey = new String[3];
            stkey[0] = skey.substring(0, n1);
            stkey[1] = skey.substring(n1 + 1, n2);
            stkey[2] = skey.substring(n2 + 1);
            
            ConfigurationObject obj = (ConfigurationObject)cfg.get(skey);
            String svalue = obj.getValue();
            if( stkey[2].equalsIgnoreCase("hostname")){
               sHostName = svalue;
            }else if( stkey[2].equalsIgnoreCase("cmshostname")){
               sCMSHostName = svalue;
            }else if( stkey[2].equalsIgnoreCase("portno")){
               sPort = svalue;
            }else if( stkey[2].equalsIgnoreCase("cmsportno")){
               sCMSPort = svalue;
            }else if( stkey[2].equalsIgnoreCase("enablehttps")){
               if(svalue.equalsIgnoreCase("0"))
                  sProtocol = "http";
               else
                  sProtocol = "https";
            }else if( stkey[2].equalsIgnoreCase("launch_connection")){
               sContextPath = svalue;
            }else if( stkey[2].equalsIgnoreCase("httpsportno")){
               sHTTPSPort = svalue;
            }else if( stkey[2].equalsIgnoreCase("launchport")){
               launchPort = svalue;
            }           
            //Oblicore fields to support authenticate user
            else if( stkey[2].equalsIgnoreCase("login")){
               sUserName = svalue;
            }
            else if( stkey[2].equalsIgnoreCase("organization")){
               sOrganization = svalue;
            }
         }
         
         if(sProtocol.equals("https") && !"".equals(sHTTPSPort))
         {
        	 sPort = sHTTPSPort;
         }
         
         if("".equals(sCMSHostName))
        	 sCMSHostName = sHostName;
         
         if (!"".equals(sCMSPort))
        	 sCMSHostName=sCMSHostName+":"+sCMSPort;
         
         if("".equals(sProtocol) || "".equals(sHostName) || "".equals(sPort)){
            ncAdditionalInfo.put("result", 0);
         }else{
            ncAdditionalInfo.put("result", 1);
            String sBaseURL = sProtocol+"://"+sHostName+":"+sPort+"/"+sContextPath;
            if("cabi".equals(groupName)){
            	String BOToken=getBOXIToken(sCMSHostName);
            	sBaseURL+="/logon/start.do?ivsLogonToken="+BOToken;
            }else if("rm".equals(groupName)){
               // An empty launchport sets result 0 but still returns the URL built on the regular
               // port.
               if(Util.isEmpty(launchPort))
                  ncAdditionalInfo.put("result", 0);
               else
               {
                  sBaseURL = sProtocol+"://"+sHostName+":"+launchPort+"/"+sContextPath;
               }
            }else if("oblicore".equals(groupName)){
               // The web service endpoint is built from the same protocol, host and port; a
               // malformed URL or a failure other than ServiceException reaches the outer catch
               // and returns an empty Vector.
               sBaseURL = sProtocol+"://"+sHostName+":"+sPort+"/WebServices/OblicoreAuth.asmx";
               //Pass the URL of the webservice we need to connect.
               // Gets the  web service locator
               URL portAddress = new URL(sBaseURL);
               OblicoreAuthLocator wsLocator = new OblicoreAuthLocator(); 
               OblicoreAuthSoap _oblicoreSoapservice;
          	try
          	{
          	     _oblicoreSoapservice = wsLocator.getOblicoreAuthSoap(portAddress);
          	    // Execute Operation
          	    String usrSessionID = _oblicoreSoapservice.authenticateUser(sUserName, sOrganization);
          	    log.debug("Got the user session ID");
          	    // The session ID returned for the configured login and organization is passed as
          	    // AuthToken; if ServiceException is caught instead, the URL stays at the .asmx
          	    // endpoint and result is still 1.
          	    String strOblicoreURL = sProtocol+"://"+sHostName+":"+sPort+"/SilentLogin.asp?AuthToken="+usrSessionID+"&desiredpage=/";
          	    sBaseURL = strOblicoreURL;
          	    log.debug("Oblicore URL: "+sProtocol+"://"+sHostName+":"+sPort+"/SilentLogin.asp");
          	}
          	catch (ServiceException e)
          	{
          	    log.error("Exception while launching oblicore url "+e.toString());
          	}
            }
            ncAdditionalInfo.put("url", sBaseURL);
            
         }
         
         content.add(ncAdditionalInfo);
      }catch(Exception e){
         log.error("WSMGR", e);
      }

      return content;
   }
   
   /**
    * Looks up the user record for the logged-in user's ID and logs that user on to the reporting
    * server as a trusted principal at the given host, then returns a logon token. Any failure is
    * logged and null is returned.
    */
   private String getBOXIToken(String sHostName){
      String logonToken = null;
      try{
         User userObj = ContactHelper.getUser(getUserObj().getUserID());
         String userID = userObj.getUserID();
         // This sets a JVM-wide system property on every call, built from usm.home plus a
         // backslash-separated path.
         System.setProperty("bobj.trustedauth.home", System.getProperty("usm.home") + "\\reporting\\cabi");
         ISessionMgr sessionMgr = CrystalEnterprise.getSessionMgr();
         ITrustedPrincipal trustedPrincipal =sessionMgr.createTrustedPrincipal(userID, sHostName);
         IEnterpriseSession enterpriseSession = sessionMgr.logon(trustedPrincipal);
         // The token is created with an empty client name, a one-minute lifetime and a single
         // allowed logon.
         logonToken = enterpriseSession.getLogonTokenMgr().createLogonToken("", 1, 1);
      }catch(Exception e){
         log.error("WSMGR", e);
      }
      return logonToken;
   }
   
   public static boolean isOblicoreConfigurationCorrect()
   {
	  return OblicoreWebserviceManager.isOblicoreConfigurationCorrect();
   }
   
   /**
    * Returns true as soon as any one of eight oblicore properties in USV and INSTALLED_DEFAULT has
    * a value other than the empty string; names are compared ignoring case and entries with null
    * or empty names are skipped. A null value also counts, because only "" is excluded.
    */
   public static boolean isOblicoreConfigured()
   {
	  boolean isOblicorConfigured = false;	   
      Configuration c = new Configuration();
      Hashtable<String, ConfigurationObject> cfg = c.queryConfigurationObjects("USV", "INSTALLED_DEFAULT", "oblicore");
      for(ConfigurationObject config : cfg.values()){
    	  if(config.getName() != null && !config.getName().equals("")){
			String svalue = config.getValue();
			String cName = config.getName();
		    if( cName.equalsIgnoreCase("certificatealias") && !"".equals(svalue))
		    {
		       isOblicorConfigured = true;
		    }else if( cName.equalsIgnoreCase("keystorepassword") && !"".equals(svalue))
		    {
		    	isOblicorConfigured = true;
		    }else if( cName.equalsIgnoreCase("organization") && !"".equals(svalue))
		    {
		    	isOblicorConfigured = true;
		    }else if( cName.equalsIgnoreCase("hostname") && !"".equals(svalue))
		    {
		    	isOblicorConfigured = true;
		    }else if( cName.equalsIgnoreCase("login") && !"".equals(svalue))
		    {
		    	isOblicorConfigured = true;
		    }else if( cName.equalsIgnoreCase("password") && !"".equals(svalue))
		    {
		    	isOblicorConfigured = true;
		    }
		    else if( cName.equalsIgnoreCase("portno") && !"".equals(svalue))
		    {
		    	isOblicorConfigured = true;
		    }
		    else if( cName.equalsIgnoreCase("ws_key_filename") && !"".equals(svalue))
		    {
		    	isOblicorConfigured = true;
		    }
    	  }
      }      
      return isOblicorConfigured;
   }
   
   public static boolean isOblicoreOpenApiEnabled()
   {
	   return OblicoreWebserviceManager.isOblicoreOpenApiEnabled();
   }
   /**
    * This method adds the new subgroup's value to the db for the existing group & product code
    * @param groupName	The existing group name
    * @param newSubGroupName	The new sub group name
    * @param prodCode	The existing product code
    * @return Output object
    */
   public Object addConfiguration(String groupName, String newSubGroupName, String prodCode)
   {
	   DBObject context = new DBObject("Context_Info");
	   try{
		   // Empty inputs throw IncorrectDataException so they are reported with
		   // INCORRECT_DATA_EXCEPTION rather than reaching the database.
		   if(Util.isEmpty(groupName) || Util.isEmpty(newSubGroupName) || Util.isEmpty(prodCode))
			   throw new IncorrectDataException("Input has empty values");
		   
		   Configuration conf = new Configuration();
		   conf.addSubGroupConfiguration(groupName, newSubGroupName, "INSTALLED_DEFAULT", prodCode);
		   // The context fields are set only after the subgroup was added, so an error result
		   // carries errormessage and errorcode and no context.
		   context.put("context_grp", groupName);
		   context.put("context_subgrp", newSubGroupName);
	   }catch(IncorrectDataException e){
		   log.error("Wrong input provided while adding the configuration", e);
		   context.put("errormessage", e.getMessage());
		   context.put("errorcode", INCORRECT_DATA_EXCEPTION);
	   }catch(SQLServerException e){
		   log.error("SQL exception while adding the configuration", e);
		   context.put("errormessage", e.getMessage());
		   context.put("errorcode", SQL_EXCEPTION_ADD);
	   }catch(Exception e){
		   log.error("Unknow error occured while adding the configuration", e);
		   context.put("errormessage", e.getMessage());
		   context.put("errorcode", UNKNOW_EXCEPTION);
	   }
	   
	   return context;
   }
   
   /**
    * This method deletes the subgroup value from db for the existing group name and prod code
    * @param groupName	The existing group name
    * @param subGroupNames	The sub group name to be deleted
    * @param prodCode	The existing product code
    * @return Output object
    */
   
   public Object deleteConfiguration(String groupName, String subGroupNames, String prodCode)
   {
	   DBObject context = new DBObject("Context_Info");
	   try{
		   // subGroupNames is checked only for emptiness and passed unchanged as one string; how
		   // it is split, if at all, is left to deleteSubGroupConfiguration.
		   if(Util.isEmpty(groupName) || Util.isEmpty(subGroupNames) || Util.isEmpty(prodCode))
			   throw new IncorrectDataException("Input has empty values");
		   
		   Configuration conf = new Configuration();
		   conf.deleteSubGroupConfiguration(groupName, subGroupNames, "INSTALLED_DEFAULT", prodCode);
		   context.put("context_grp", groupName);
		   context.put("context_subgrp", "INSTALLED_DEFAULT"); // by default "INSTALLED_DEFAULT" sub group is always displayed.
	   }catch(IncorrectDataException e){
		   log.error("Wrong input provided while adding the configuration", e);
		   context.put("errormessage", e.getMessage());
		   context.put("errorcode", INCORRECT_DATA_EXCEPTION);
	   }catch(SQLServerException e){
		   log.error("SQL exception while adding the configuration", e);
		   context.put("errormessage", e.getMessage());
		   context.put("errorcode", SQL_EXCEPTION_DELETE);
	   }catch(Exception e){
		   log.error("Unknow error occured while adding the configuration", e);
		   context.put("errormessage", e.getMessage());
		   context.put("errorcode", UNKNOW_EXCEPTION);
	   }
	   
	   return context;
   }
   
}
