/*
 * Works out, once per class load, where the ITAM application and web servers are and which major
 * version is registered, then builds URLs and authentication tokens from that shared static state.
 * The static block runs initialize, which reads the registration row and the "apmws"
 * configuration. Every later getter and URL builder reads the static fields it fills and never
 * refreshes them. Tokens take one of two paths chosen by major version: above 11 a new ticket row
 * is inserted into al_user_ticket, otherwise an EEM one-time token is used. getITAMAssignAssetURL
 * joins the app server URL, request and subscription data, both kinds of token and configured
 * extra parameters into one query string.
 */
package com.ca.usm.integration.itam;

import com.ca.usm.billing.ServiceManager.RateItem;
import com.ca.usm.billing.ServiceManager.Request;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.common.Configuration;
import com.ca.usm.common.ConfigurationObject;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.system.SpringApplicationContext;
import com.ca.usm.system.configuration.ConfigurationManager;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.User;
import com.ca.usm.user.security.authentication.EiamConnectionManager;
import com.ca.usm.util.Util;

import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ITAMIntegrationManager is used for ITAM integration
 */
public class ITAMIntegrationManager {
    private static final Log log = LogFactory.getLog(ITAMIntegrationManager.class);
    /**
     * Product code bound into ITAM_PROD_SQL together with the two minimum version values below.
     */
    private static final int ITAM_PROD_CODE = 2002;
    private static final String ITAM_APP_NAME = "UAPM";
	
	/**
	 * Lower bounds for major_version and minor_version in ITAM_PROD_SQL; each bound is checked on
	 * its own column, not as one combined version number.
	 */
	private static final int ITAM_SUPPORTED_MAJOR_VERSION = 11;
	private static final int ITAM_SUPPORTED_MINOR_VERSION = 0;
    
    /**
     * Set only by initialize. Stays null when no registration row matches or the query fails.
     */
    private static String currentITAMAppServerBaseURL = null;
    private static String currentITAMWebServerBaseURL = null;
    /**
     * True only when the registration row had a non-empty product_specific_data value.
     */
    private static boolean isITAMInstalled = false;
	/**
	 * Keeps the default 11 when no row is found, so token and URL choices then follow the
	 * version-11 path.
	 */
	private static int currentITAMMajorVersion = 11;
	
	private static String FLD_MODEL_UUID = "model_uuid";
	
	/**
	 * Only the first returned row is read, and there is no ORDER BY, so when several rows match,
	 * the database decides which one wins.
	 */
	private static final String ITAM_PROD_SQL="SELECT major_version, product_specific_data FROM ca_application_registration" +
    		" WHERE product_code=? and major_version>=? and minor_version>=?";

	/**
	 * ticket_id receives the raw UUID bytes, while createITAMAuthToken returns their Base64 form
	 * to the caller.
	 */
	private static final String ITAM_INSERT_ITAM_TOKEN_SQL="INSERT INTO al_user_ticket " +
    "(application_name, expiration_time, user_id, ticket_id) VALUES (?,?,?,?)";
    // Static Initialization Block
    static {
        // Runs once when the class is loaded, so registration or configuration changes made later
        // are not seen by the static fields.
        initialize();
    }

    /**
     * retrieve ITAM application server information (version and install URL) from Reference Table
     */
    private static void initialize() {
        IDataSource db = null;
        try {
            db = CommonDB.getDB();
            Vector<Integer> substitutions = new Vector<Integer>();
            substitutions.addElement(ITAM_PROD_CODE);
			substitutions.addElement(ITAM_SUPPORTED_MAJOR_VERSION);
			substitutions.addElement(ITAM_SUPPORTED_MINOR_VERSION);
            // The three Integer substitutions bind to the three placeholders in order: product
            // code, major bound, minor bound.
            Iterator<IDataObject> itr = db.executeQuery(ITAM_PROD_SQL, substitutions);
            if (itr.hasNext()) {
                DBObject caAppObj = (DBObject) itr.next();
                currentITAMAppServerBaseURL = caAppObj.getString("product_specific_data");
                if (currentITAMAppServerBaseURL != null && currentITAMAppServerBaseURL.length() > 0) {
                    isITAMInstalled = true;
                }
				// The major version is taken from the row even when its URL is empty, so
				// isITAMInstalled can be false while the version is above 11.
				currentITAMMajorVersion = caAppObj.getInteger("major_version");
            }
            itr = null;
            // Commits the read so the connection does not keep an open transaction before the
            // configuration lookup.
            db.commit();
            
            Configuration c = new Configuration();
            
            Hashtable<String, ConfigurationObject> cfg = c.queryConfigurationObjects("USV",
            		"INSTALLED_DEFAULT", "apmws");
            String wsHostName = null;
            String wsPort = null;
            String wsProtocol = "http";
            String name;
            String svalue;
            // Names are matched case-insensitively and unknown names are ignored; for enablehttps,
            // only the value "0" selects http and any other value selects https.
            for (ConfigurationObject config: cfg.values()) {
            	name = config.getName();
            	if ((name == null) || (name.equals(""))) {
            		continue;
            	}
            	svalue = config.getValue();
	        	if (config.getName().equalsIgnoreCase("hostname")) {
	        		wsHostName = svalue;
	        	} else if (config.getName().equalsIgnoreCase("portno")) {
	        		wsPort = svalue;
	        	}	else if (config.getName().equalsIgnoreCase("enablehttps")) {
	        		if (svalue.equalsIgnoreCase("0")) {
	        			wsProtocol = "http";
	        		} else
	        			wsProtocol = "https";
	        		}
	        	}
            
            
            if(Util.isEmpty(wsHostName)) {
            	if(currentITAMAppServerBaseURL != null) {
            		URL itamAppSvrBaseURL = new URL(currentITAMAppServerBaseURL);
                    currentITAMWebServerBaseURL =itamAppSvrBaseURL.getProtocol() +"://"+ itamAppSvrBaseURL.getHost();
                    int itamAppSvrURLPort = itamAppSvrBaseURL.getPort();
                    if((itamAppSvrURLPort != -1)) {
                    	currentITAMWebServerBaseURL += ":" +itamAppSvrURLPort;
                    } 
            	}
            } else {
            	currentITAMWebServerBaseURL =  wsProtocol +"://"+ wsHostName;
            	if(!Util.isEmpty(wsPort)) {
                	currentITAMWebServerBaseURL += ":" +wsPort;
                } 
            }
            
        } catch (Exception ex) {
            log.error("ITAM001", ex);
            if (db != null) {
                db.rollback();
            }
        }
    }
    
    /**
     * Versions above 11 get a new al_user_ticket entry; version 11, including the default when no
     * row was found, gets the EEM token.
     */
    public static String getITAMAuthToken(LoggedInUser loggedInUserObj) {
       	if(currentITAMMajorVersion>11){
    		return createITAMAuthToken(loggedInUserObj);
    	}
       	return getEemToken(loggedInUserObj);
    }   
   
    /**
     * Resolves the login configured under "apmws" to a User, wraps it in a LoggedInUser for that
     * user's default domain and passes it to getITAMAuthToken. Returns null when the login is
     * empty or unknown, and logs instead of rethrowing any exception from these steps.
     */
    public static String getITAMAuthTokenForPrivilegedUser() throws Exception {
        String itamToken = null;
    	try {
    		final ConfigurationManager confManager = (ConfigurationManager) SpringApplicationContext.getBean("configManager");
    		Map<String, Object> contentConfigAttrValues = confManager.getCatalogConfigValues("apmws", null);
    		String userId = (String)contentConfigAttrValues.get("login");
    		if(Util.isEmpty(userId)) {
    			log.warn("User not configured to access APM Webservices. Verify [Administration->CA APM Web Services] configuration");
    			return itamToken;
    		}
    		User user = ContactHelper.getUser(userId);
    		if(user == null) {
    			log.warn("Invalid userId("+userId+"). Verify [Administration->CA APM Web Services] configuration");
    			return itamToken;
    		}
    		LoggedInUser loggedInUser = LoggedInUser.createInstance(user, user.getDefaultDomain(), null, null);
    		itamToken =  getITAMAuthToken(loggedInUser);
    	} catch(Exception e) {
    		log.error("Error in creating ITAM Token for privileged User.", e);
    	}
    	return itamToken;
    }

	/**
	 * A one-time token already held by the user is preferred; only when it is null is a new token
	 * requested from EiamConnectionManager, and a failure there is logged and leaves null.
	 */
	public static String getEemToken(LoggedInUser loggedInUserObj) {
        String eemToken = loggedInUserObj.getOneTimeUseSecurityToken();
        if (eemToken == null) {
        	try {
        		EiamConnectionManager emr = EiamConnectionManager.getInstance();
        		eemToken = emr.getEemToken();
        	} catch (Exception e) {
        		log.error("Exception occured generating the EEM token" + e.getMessage());
        	}
        }
		return eemToken;
	}
    
    /**
     * Same steps as getEemToken, applied to the certificate user from getLoggedInCertUser instead
     * of a passed-in user.
     */
    public static String getEemTokenForPrivilegedUser() {
    	LoggedInUser loggedInUserObj = LoggedInUser.getLoggedInCertUser();
		String eemToken = loggedInUserObj.getOneTimeUseSecurityToken();
        if (eemToken == null) {
        	try {
        		EiamConnectionManager emr = EiamConnectionManager.getInstance();
        		eemToken = emr.getEemToken();
        	} catch (Exception e) {
        		log.error("Exception occured generating the EEM token" + e.getMessage());
        	}
        }
		return eemToken;
	}

	public static String createITAMAuthToken(LoggedInUser loggedInUserObj) {
		
        String base64uuidStr = null;
        IDataSource db = null;
        
        /* Basic Steps to create ITAM Auth Token:
        *    -> Generate UUID / GUID (Byte Array)
        *    -> Convert UUID/GUID byte array into Base64 String
        *    -> Insert into AL_USER_TICKET Table
        * 
        */
        try {
            byte[] uuidArr = Util.getUUID();
            Base64 b64 = new Base64();
            // The Base64 text of the UUID is what callers place in URLs; the row stores the raw
            // bytes.
            base64uuidStr = new String(b64.encode(uuidArr));

            if (log.isTraceEnabled()) {
                log.trace("ITAM auth token generated");
            }

            // Insert Authentication Token into AL_USER_TICKET Table. 
            // Currently ITAM Token Expiration time is hardcoded to 3600 seconds (Expiration Time: CurrentServerTime+3600)
            Calendar now = Calendar.getInstance();
            // Expiration is in whole seconds since the epoch: 5,000,500 ms becomes 5000 s, plus
            // 3600 gives 8600.
            long expTime = (now.getTimeInMillis() / 1000) + 3600;
            
            db = CommonDB.getDB();
            Vector<Object> substitutions = new Vector<Object>();
            substitutions.addElement(ITAM_APP_NAME);
            substitutions.addElement(Long.valueOf(expTime));
            substitutions.addElement(loggedInUserObj.getUserID());
            substitutions.addElement(uuidArr);
            db.executeUpdate(ITAM_INSERT_ITAM_TOKEN_SQL, substitutions);
            db.commit();

        } catch (Exception ex) {
            log.error("Exception: " + ex);
            // Cleared so a token is never returned without a committed ticket row behind it.
            base64uuidStr = null;
            if (db != null) {
                db.rollback();
            }
        }
        // Null if UUID generation, the insert or the commit failed.
        return base64uuidStr;
	}

    public static boolean isITAMInstalled() {
        return isITAMInstalled;
    }
    
	public static int getITAMMajorVersion() {
		return currentITAMMajorVersion;
	}

    public static String getITAMAppServerBaseURL() {

        // Returns the value filled by initialize, or null when it was never set.
        if (currentITAMAppServerBaseURL != null) {
            log.debug("ITAM App Server Install URL:" + currentITAMAppServerBaseURL);
            return currentITAMAppServerBaseURL;
        }
        return null;
    }

    public static String getITAMWebServerBaseURL() {

        if (currentITAMWebServerBaseURL != null) {
            log.debug("ITAM Web Server Install URL:" + currentITAMWebServerBaseURL);
            return currentITAMWebServerBaseURL;
        }
        return null;
    }
    

    public static String getITAMAssignAssetURL(LoggedInUser loggedInUser, String requestID, String subcriptionDetailID) {

        log.trace("Getting ITAM Assign Asset URL");
        String itamAssignAssetURL = null;

        // Add parameters to itamAssignAssetURL in the following manner:
        //     1. type = rate item category (0 stays 0, any other value becomes 1)
        //     2. name = rate item text (string)
        //     3. contactid = requested-for user UUID (string (GUID))
        //     4. TicketID / token = ITAM Token (BASE64 string)

        try {
            itamAssignAssetURL = ITAMIntegrationManager.getITAMAppServerBaseURL();
            // With no app server URL, nothing is built and the method returns null.
            if(itamAssignAssetURL != null)  {
            	// Versions above 11 place the page under "/Pages"; version 11 uses the root path.
            	if(currentITAMMajorVersion>11){
            		itamAssignAssetURL += "/Pages/frmAssignAsset.aspx?";
            	}else{
            		itamAssignAssetURL += "/frmAssignAsset.aspx?";
            	}
            	
            	// Both IDs must parse as integers; a NumberFormatException is caught below and
            	// makes the result null.
            	Request reqObj = Request.getRequest(Integer.parseInt(requestID));
            	User reqForUserObj = ContactHelper.getUser(reqObj.getReqForUserId());
            	String reqForUserUUID = Util.getUuiDString((byte[])reqForUserObj.getUserUUID());
            	// Encoded as UTF-8 form data so the GUID text is safe as a query value.
            	reqForUserUUID = URLEncoder.encode(reqForUserUUID, "UTF-8");
            	SubscriptionDetails sd = SubscriptionDetails.getSubscriptionDetails(Integer.parseInt(subcriptionDetailID));
            	RateItem rateItem = sd.getRateItem();
            	String rateItemName = rateItem.getItemText();
            	if(rateItemName == null) {
            		rateItemName = "";
            	} else {
            		rateItemName =  URLEncoder.encode(rateItemName, "UTF-8");
            	}

            	int rateItemCategory = rateItem.getInteger("category");
            	// Any non-zero category is collapsed to 1, e.g. 3 becomes 1 and 0 stays 0.
            	if(rateItemCategory!=0) {
            		rateItemCategory = 1;
            	}            	
            	itamAssignAssetURL += "name="+rateItemName;
            	itamAssignAssetURL += "&contactid="+reqForUserUUID;

            	itamAssignAssetURL += "&type="+rateItemCategory;
                
            	// The privileged-user token is tried first; the caller's own user is used only
            	// when that comes back null or empty.
            	String itamAuthToken = getITAMAuthTokenForPrivilegedUser(); 
            	if(Util.isEmpty(itamAuthToken)) {
            		itamAuthToken = getITAMAuthToken(loggedInUser);
            	}

            	itamAuthToken=URLEncoder.encode(itamAuthToken, "UTF-8");
            	log.trace("ITAM Assign Asset itamAuthToken obtained");
            	// The parameter is named TicketID for versions above 11 and token for version 11,
            	// matching the two token paths in getITAMAuthToken.
            	if(currentITAMMajorVersion>11){
            		itamAssignAssetURL += "&TicketID="+itamAuthToken;
            	}else{
            		itamAssignAssetURL += "&token="+itamAuthToken;
            	}
            	
            	// This EEM token comes from the certificate user whatever the ITAM version, and is
            	// sent as token2.
            	String onetimeSecurityToken = getEemTokenForPrivilegedUser();
            	log.trace("ITAM Assign Asset onetimeSecurityToken obtained");
            	String addlParams = getAdditionalUrlParameters(rateItem, loggedInUser);
            	itamAssignAssetURL +="&token2="+URLEncoder.encode(onetimeSecurityToken, "UTF-8");
            	// A null result means no parameter template is configured, and nothing is added.
            	if (addlParams != null) {
            		itamAssignAssetURL +="&"+addlParams;
            	}
            	

            	// Request and subscription detail IDs joined by an encoded semicolon, e.g.
            	// requestID "12" and detail "34" give "12%3B34".
            	itamAssignAssetURL += "&additionalkeys="+requestID+URLEncoder.encode(";", "UTF-8")+subcriptionDetailID;
            }

        } catch (Exception ex) {
            // Any failure in the steps above, including encoding a null value, yields null rather
            // than a partially built URL.
            log.error("ITAM002", ex);
            itamAssignAssetURL = null;
        }

        log.trace("ITAM Assign Asset URL created: " + (itamAssignAssetURL != null));
        return itamAssignAssetURL;
    }

    /**
	 * Creates the parameters to be appended to the redirected host URL.
	 */
	private static String getAdditionalUrlParameters(RateItem rateItem, LoggedInUser loggedInUser) {

		// Each placeholder value defaults to empty, so a placeholder whose data is missing is
		// removed from the template rather than left as is.
		String modelList = "";
		String locationUUID = "";
		String organizationUUID = "";
		String department = "";
		String tenant = "";
		String costCenter = "";
		
		String returnUrl = "";
		
		
		try {
			String urlParams = null;
			final ConfigurationManager confManager = (ConfigurationManager) SpringApplicationContext.getBean("configManager");
			Map<String, Object> contentConfigAttrValues = 
				confManager.getCatalogConfigValues("apmws", "INSTALLED_DEFAULT");
			String urlConfig = (String) contentConfigAttrValues.get("asset_fulfillment_url_params");
			// A null return tells getITAMAssignAssetURL to add no extra parameters.
			if(urlConfig  == null) {
			    log.warn("No fulfillment url parameters configured.");
			    return urlParams;
			} else {
			    urlParams = urlConfig;
			}
			
			try {
				//-- get model list.
				Vector<?> models = rateItem.getAssetModelUUIDs();
				
				// Builds a comma-separated list of model UUID strings, one for each asset model
				// row of the rate item.
				for(int index=0; index< models.size(); index++) {
					DBObject dbObj = (DBObject) models.get(index);
					if(index == 0) {
						modelList = 
							Util.getUuiDString((byte[])dbObj.get(FLD_MODEL_UUID));													
					} else {
						
						modelList += "," +
								Util.getUuiDString((byte[])dbObj.get(FLD_MODEL_UUID));
					}
				}
			} catch(Exception e) {
				log.warn("Error fetching model informaiton.");
			}
			// Turns the list into repeated parameters: a template "model=$model_ids$" with models
			// A and B becomes "model=A&model=B".
			modelList = modelList.replace(",","&model=");
			
			locationUUID = Util.getUuiDString(loggedInUser.getLocationUuid());
			
			organizationUUID = Util.getUuiDString(loggedInUser.getOrganizationUuid());
			
			int dep = loggedInUser.getDepartment();
			// Department values below 1 become empty; the cost center below uses the same rule.
			department = (dep < 1)?"":String.valueOf(dep);
			
			tenant = loggedInUser.getDefaultDomain();
			
			int cc = loggedInUser.getCostCenter();
			costCenter = (cc < 1)?"":String.valueOf(cc);
			
			// Plain literal replacements; the values inserted here are not URL-encoded by this
			// method.
			urlParams = urlParams.replace("$model_ids$", modelList);
			urlParams = urlParams.replace("$loc_id$", locationUUID);
			urlParams = urlParams.replace("$org_id$", organizationUUID);
			urlParams = urlParams.replace("$dept_id$", department);
			urlParams = urlParams.replace("$costcenter$", costCenter);
			urlParams = urlParams.replace("$tenant_id$", tenant);
			
			returnUrl = urlParams;
		} catch(Exception e) {
			log.error("Error in fetching URL parameter information.", e);
		}
		return returnUrl;
	}

	public static String getITAMWebserviceGetObectInformationURL() {
        String itamWSgetObjectInformation = getITAMWebServerBaseURL();
        log.trace("ITAM Host URL:"+itamWSgetObjectInformation);
        // Versions above 11 use the ITAMService GetObjectInformation path; version 11 uses the
        // APMWS path.
        if(getITAMMajorVersion()>11) {
        	itamWSgetObjectInformation +="/ITAMService/Service.asmx/GetObjectInformation";        	
        } else {
        	itamWSgetObjectInformation +="/APMWS/uapm.asmx/getObjectInformation";
        }
        log.trace("ITAM GetObj WS URL :"+itamWSgetObjectInformation);
        return itamWSgetObjectInformation; 
    }
    
    public static String getITAMWebserviceFulfillAssetsURL() {
        String itamWSfulFillAssets = getITAMWebServerBaseURL();
        // The ITAMService path is appended whatever the registered major version.
        itamWSfulFillAssets +="/ITAMService/Service.asmx/FulfillAssets";
        log.trace("ITAM GetObj WS URL :"+itamWSfulFillAssets);
        return itamWSfulFillAssets; 
    }
}
