/*
 * Rule action that assigns an ITAM asset to the requested-for user. run checks the required ids,
 * then gathers form attributes through getRequestAttributeValues, getForms and getFormJSONKeys,
 * which look up the request's form subscriptions and read each one with the ca_itam_attr_ prefix.
 * It validates asset_id and passes it to AssignAssetsToUser. That method resolves the user's UUID,
 * privileged ITAM and EEM tokens and a status setting, then posts them as a form-encoded request
 * to the ITAM fulfil-assets web service, failing on any non-2xx status. setProperty only stores
 * engine-supplied settings in actionProperties.
 */
package com.ca.usm.integration.itam;

import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.domain.request.service.SubscriptionDetailsHelper;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.ruleEngine.IRuleEngine;
import com.ca.usm.ruleEngine.action.FormReader;
import com.ca.usm.ruleEngine.action.IRuleAction;
import com.ca.usm.system.SpringApplicationContext;
import com.ca.usm.system.configuration.ConfigurationManager;
import com.ca.usm.user.User;
import com.ca.usm.util.Util;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class AssignAssetAction implements IRuleAction {

	/**
	 * log variable for tracking any messages
	 */
	Log log = LogFactory.getLog(AssignAssetAction.class);
	/**
	 * Filled by setProperty, with null values stored as empty strings.
	 */
	Properties actionProperties = new Properties();
	boolean contextInitialized = false;
	
	private final String ITAM_ASSET_ID_KEY  = "asset_id";
	/**
	 * The error at 474 names the form field as this prefix followed by ITAM_ASSET_ID_KEY, i.e.
	 * ca_itam_attr_asset_id.
	 */
	private final String ITAM_ATTR_PREFIX      = "ca_itam_attr_";

	@Override
	public void setEngine(IRuleEngine eng) {
	}

	@Override
	public void setProperty(String name, String value) {
		// Properties inherits Hashtable's ban on null values, so a null would otherwise make
		// setProperty throw NullPointerException.
		if (value == null) {
			value = "";
		}
		actionProperties.setProperty(name, value);
	}

	@Override
	public void run(Properties params) throws Exception {
		try {
			log.info("Inside AssignAssetAction.run()");
			
			String domain = params.getProperty("domain");
			String offeringId = params.getProperty("offering_id");
			String rateItemId = params.getProperty("item_id");
			String requestId = params.getProperty("request_id");
			String subscriptionId = params.getProperty("id");
			String requestedFor = params.getProperty("req_for_user_id");
			String logMessage = "AssignAssetAction parameters. Domain(domain): "
					+ domain + ", SubscriptionId(id): "  + subscriptionId
					+ ", RequestId(request_id): "+ requestId +", RateItemId(id): " + rateItemId
					+ ", OfferingId(request_id): " + offeringId 
					+ ", RequestedFor: " + requestedFor;
			log.debug(logMessage);
			// request_id, id, offering_id and item_id must all be non-empty per Util.isEmpty;
			// req_for_user_id is not checked here.
			if (Util.isEmpty(requestId) || Util.isEmpty(subscriptionId)
					|| Util.isEmpty(offeringId) || Util.isEmpty(rateItemId)) {
			  log.warn("One of the AssignAssetAction parameters is invalid." + logMessage);
			  throw new Exception("Invalid parameters recieved. Can't assign asset to user.");	
			}
			Map<String, String> requestAttrValues = new HashMap<String, String>();
			requestAttrValues = getRequestAttributeValues(params);
			
			String itamAssetId = null;
			//Get the ITAM AssetId
			itamAssetId = requestAttrValues.get(ITAM_ASSET_ID_KEY);
			log.debug("ITAM AssetId: " + itamAssetId);
			// Only lengths 32 and 34 are accepted, and a 34-character value loses its first two
			// characters, so the id passed on is always 32 long; a 33-character value, for
			// example, throws.
			if(!Util.isEmpty(itamAssetId)){
			// Lets check the validity of AssetId
				if (itamAssetId.length() == 32 || itamAssetId.length() == 34) 
				{						
					if(itamAssetId.length() == 34) itamAssetId = itamAssetId.substring(2);
				}
				else
				{
					throw new Exception("Invalid AssetId. It should be a valid 32 char binary.");
				}
			}
			else
			{
				throw new Exception("No Associated AssetID with the form. Verify if the form has a field with id='"  + ITAM_ATTR_PREFIX+ITAM_ASSET_ID_KEY +"'.");
			}
			
			AssignAssetsToUser(itamAssetId,requestedFor,requestId,subscriptionId);
			log.trace("User attribute values fetched successfully.");
		} catch (Exception ex) {
			log.error("Error while assigning asset to user.", ex);
			throw ex;
		}
	}
	
	public void AssignAssetsToUser(String itamAssetId,String assignToUserId,String requestId,String subscriptionId) throws Exception
	{
		try
		{
			String assignToUserUUID = null;
			String loginTokenForITAM  = null;
			String loginTokenForCatalog = null;
			String additionalKeys = null;
			
			// The Spring bean configManager supplies the apmws catalog configuration, from which
			// asset_fulfillment_status_params is read.
			ConfigurationManager confManager = (ConfigurationManager) SpringApplicationContext.getBean("configManager");
			//Get the content configuration for the Apmws component.
			Map<String, Object> contentConfigAttrValues = confManager.getCatalogConfigValues("apmws", "INSTALLED_DEFAULT");
			String statusParams = (String) contentConfigAttrValues.get("asset_fulfillment_status_params");
			log.debug("Status URL Parameter fetched from database" + statusParams);
			// An empty or absent setting falls back to 1002.
			if(Util.isEmpty(statusParams)) statusParams = "1002";
	
			//Get the user UUID from catalog 
			User assigToUser = ContactHelper.getUser(assignToUserId);
	
			byte[] uuid = (byte[])assigToUser.getUserUUID();
			// The user's UUID is held as bytes and turned into the string form sent as contactID.
			assignToUserUUID = Util.getUuiDString(uuid);
	
			//login to ITAM 	
			loginTokenForITAM = ITAMIntegrationManager.getITAMAuthTokenForPrivilegedUser();
	
			//Eem login token
			loginTokenForCatalog = ITAMIntegrationManager.getEemTokenForPrivilegedUser();
	
			//RequestId, SubscriptionId and status parameters as a semicolon separated string 
			additionalKeys = requestId + ";" + subscriptionId + ";" + statusParams;
	
			// additionalKeys joins request id, subscription id and status setting with semicolons;
			// request 101, subscription 7 and the default setting give 101;7;1002.
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("loginToken", loginTokenForITAM));
			params.add(new BasicNameValuePair("contactID",  assignToUserUUID));
			params.add(new BasicNameValuePair("assetUUID", itamAssetId));
			params.add(new BasicNameValuePair("token2", loginTokenForCatalog));
			params.add(new BasicNameValuePair("action", "0"));
			params.add(new BasicNameValuePair("additionalKeys", additionalKeys));
			
			// login tokens are left out of the log
			log.debug("ITAM Webservice parameters: contactID=" + assignToUserUUID + ", assetUUID=" + itamAssetId
					+ ", action=0, additionalKeys=" + additionalKeys);
			// Building a URL makes a malformed configured address fail with MalformedURLException
			// before any client is created.
			URL allowedUrl = new URL(ITAMIntegrationManager.getITAMWebserviceFulfillAssetsURL());
	
			// A new client is made per call; the finally block shuts its connection manager down
			// whether the post succeeds or throws.
			HttpClient client = new DefaultHttpClient();
			try {
			HttpPost method = new HttpPost(allowedUrl.toString());
			method.setEntity(new UrlEncodedFormEntity(params));
	
			HttpResponse httpResponse = client.execute(method);
			// Only a 501 is logged. The body is read and logged either way, and a status outside
			// 2xx then throws.
			if (httpResponse.getStatusLine().getStatusCode() == 501) {
				log.error("The Post method is not implemented by URI: " + allowedUrl.toString());
			}
			
			String assetResp = EntityUtils.toString(httpResponse.getEntity());
			log.debug("Response from ITAM Webservice: \n" + assetResp);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			if (statusCode < 200 || statusCode >= 300) {
				throw new Exception("ITAM Webservice returned status " + statusCode);
			}
			} finally {
				client.getConnectionManager().shutdown();
			}
		}
		catch(Exception e)
		{
			// The failure is rethrown as a plain Exception carrying only the message, so run sees
			// neither the original type nor its cause.
			log.error("Error in assigning assets to user." + e.getMessage());
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Extracts the form data and returns the request attribute values.
	 * @param params
	 * @return the attribute values read from the request forms
	 * @throws Exception
	 */
	private Map<String, String> getRequestAttributeValues(
			Properties params) throws Exception {
		log.debug("Inside getRequestAttributeValues()");

		Map<String, String> userAttrValues = new HashMap<String, String>();
		String requestedBy = params.getProperty("req_by_user_id");
		String requestedFor = params.getProperty("req_for_user_id");
		String requestId = params.getProperty("request_id");
		String requestItemId = params.getProperty("id");
		log.debug("Request created by(req_by_user_id): " + requestedBy
				+ ", Request created for(req_for_user_id): " + requestedFor
				+ ", RequestId(request_id): " + requestId + ", RequestItemId(id): "
				+ requestItemId);

		String formData = params.getProperty("form_data_sd_row");
		log.debug("FormData: " + formData);

		// A missing form_data_sd_row throws NullPointerException here; NIL, in any case, returns
		// an empty map.
		if (("NIL").compareToIgnoreCase(formData) != 0) {
			log.debug("Reading the form_data_sd_row");
			List<FormReader> formReaders = getForms(params);
			for (FormReader incidentFormReader : formReaders) {
				// Forms read later overwrite keys already present from earlier ones.
				userAttrValues.putAll(incidentFormReader.getFormAttrValues());
			}
		}
			
		if (log.isDebugEnabled()) {
			log.debug("Populated request attribute values: " + userAttrValues);
		}
		return userAttrValues;
	}
	
	/**
	 * Builds one FormReader per form subscription id, each reading the whole form_data_sd_row with
	 * ITAM_ATTR_PREFIX and an empty last argument.
	 */
	private List<FormReader> getForms(Properties params) throws Exception {
		log.debug("In getFormUserAttributes");

		List<FormReader> formReaders = new ArrayList<FormReader>();
		int[] formSubscriptionIds = getFormJSONKeys(params);
		// A failed lookup yields null and so an empty list; run then finds no asset_id and throws
		// the No Associated AssetID exception.
		if (formSubscriptionIds != null) {
			String formData = params.getProperty("form_data_sd_row");
			if (log.isTraceEnabled()) {
				log.trace("Parsing the form data:" + formData);
			}
			for (int index = 0; (index < formSubscriptionIds.length); index++) {
				String subscriptionId = String.valueOf(formSubscriptionIds[index]);
				// we will be reading all the form prefix values
				FormReader formReader = new FormReader(subscriptionId, formData, ITAM_ATTR_PREFIX, "");
				formReaders.add(formReader);
			}
		}

		log.debug("Attribute Values of form are:\n" + formReaders);
		return formReaders;
	}
	
	/**
	 * returns the Forms keys of the request
	 * @return the form subscription ids, or null if they could not be read
	 */
	private int[] getFormJSONKeys(Properties params) {
		log.debug("In getFormJSONKeys");
		HashMap<String, Object> inputs = new HashMap<String, Object>();
		inputs.put("request_id", params.getProperty("request_id"));
		inputs.put("offering_id", params.getProperty("offering_id"));
		inputs.put("group_id", params.getProperty("group_id"));
		inputs.put("rate_plan_id", params.getProperty("rate_plan_id"));
		inputs.put("sd_row", params.getProperty("sd_row"));
		// subscription type of forms
		inputs.put("subscription_type", SubscriptionDetails.TY_NEW_FORM_RATE_ITEM);
		// queryObjects and get the list of subscriptions
		int[] ids = null;
		try {
			List<SubscriptionDetails> subscriptions = SubscriptionDetailsHelper
					.queryObject(inputs);
			// An empty query result gives a zero-length array, not null, which also produces an
			// empty form list.
			ids = new int[subscriptions.size()];
			for (int i = 0; i < subscriptions.size(); i++) {
				ids[i] = subscriptions.get(i)
						.getID();
			}
		} catch (Exception e) {
			log.error("Failed to get the subscription details of type Form", e);
		}

		if (log.isDebugEnabled()) {
			log.debug("Keys returning are" + Arrays.toString(ids));
		}
		return ids;
	}
}
