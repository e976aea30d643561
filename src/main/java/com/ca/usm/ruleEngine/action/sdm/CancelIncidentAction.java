/*
 * Cancels the service desk incident ticket linked to a catalog request item. run hands the
 * parameters to cancelIncident, which does the work in order: it validates the item and request
 * ids, logs in to the service desk web service, and switches to an impersonated session when a
 * user id is given. It then builds a status attribute from catalog configuration, finds the
 * ticket's persistent id for the item, and updates that ticket. Per-run values live in instance
 * fields that the finally block logs out and clears. Any failure is logged, raised as a system
 * alert with selected request parameters attached, and rethrown.
 */
package com.ca.usm.ruleEngine.action.sdm;

import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.ServiceManager.TicketRequestItems;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.ruleEngine.IRuleEngine;
import com.ca.usm.ruleEngine.action.IRuleAction;
import com.ca.usm.system.SpringApplicationContext;
import com.ca.usm.system.configuration.ConfigurationManager;
import com.ca.usm.util.Util;
import com.ca.usm.webservices.ServiceDeskWebserviceManager;

import java.io.ByteArrayOutputStream;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Action to cancel an incident against a request
 */
public class CancelIncidentAction implements IRuleAction {

	Log log = LogFactory.getLog(CancelIncidentAction.class);

	/**
	 * The client and session handle for the current run. A handle of -1 means no session is open,
	 * and the finally block checks this before it logs out.
	 */
	ServiceDeskWebserviceManager serviceDesk;
	int handle = -1;

	/**
	 * The catalog configuration form that is read both to see whether any configuration exists and
	 * to find the configured cancel status.
	 */
	public static final String SDM_CONFIGURATION_FORM_NAME = "ca_cc_sdm_incident_config";

	/**
	 * The field in that form whose value, when present, replaces the default cancel status.
	 */
	private final String SDM_CANCEL_REQUEST_STATUS = "ca_sdm_cancelstatus";

	/**
	 * Parsed from the "id" property, or -1 when parsing fails. It is the key used to find the
	 * linked ticket.
	 */
	private int itemId;
	/**
	 * Parsed from the "request_id" property, or -1 when parsing fails. Only the validation check
	 * reads it.
	 */
	private int reqId;

	private String requestDomain = null; 

	private ConfigurationManager confManager = null;
	
	/**
	 * Progress marker that is sent as part of a failure alert. Each constant's value equals its
	 * own name.
	 */
	public enum States{
		INCIDENT_NOT_CANCELLED("INCIDENT_NOT_CANCELLED"),
		INCIDENT_CANCELLED_POSTACTIVIES("INCIDENT_CANCELLED_POSTACTIVIES");
		
		String value;
		
		States(String value){
			this.value = value;
		}
		
		public String getValue(){
			return this.value;
		}
	};
	
	/**
	 * Reset at the start of every cancelIncident call and advanced only after updateObject
	 * returns.
	 */
	private States currentState = States.INCIDENT_NOT_CANCELLED;
	
	 /* (non-Javadoc)
	  * @see com.ca.usm.ruleEngine.action.IRuleAction#setEngine(com.ca.usm.ruleEngine.IRuleEngine)
	  */
	@Override
	public void setEngine(IRuleEngine eng) {
		//Not required at this point of time
	}

	/* (non-Javadoc)
	 * @see com.ca.usm.ruleEngine.action.IRuleAction#setProperty(java.lang.String, java.lang.String)
	 */
	@Override
	public void setProperty(String name, String value) {
		//Not required at this point of time
	}

	/* (non-Javadoc)
	 * @see com.ca.usm.ruleEngine.action.IRuleAction#run(java.util.Properties)
	 */
	@Override
	public void run(Properties params) throws Exception {
		cancelIncident(params);
	}

	/**
	 * Fetches the configManager bean, reads the domain and parses both ids. A missing or
	 * non-numeric id makes Integer.parseInt throw NumberFormatException, which is turned into -1.
	 * For example, id "42" with request_id "abc" gives itemId 42 and reqId -1, so the method
	 * throws. It must run before the later steps, which read confManager, requestDomain and
	 * itemId.
	 */
	private void initializeAndValidateProperties(Properties params) throws CancelIncidentException {
		confManager = (ConfigurationManager) SpringApplicationContext.getBean("configManager");

		requestDomain = params.getProperty("domain");

		String requestItemId = params.getProperty("id");
		String requestId = params.getProperty("request_id");

		try{
			itemId = Integer.parseInt(requestItemId);
		}catch(NumberFormatException e){
			log.warn("Invalid request item id " + requestItemId);
			itemId = -1;
		}

		try{
			reqId = Integer.parseInt(requestId);
		}catch(NumberFormatException e){
			log.warn("Invalid request id " + requestId);
			reqId = -1;
		}

		if(reqId == -1 || itemId == -1){
			throw new CancelIncidentException("Invalid parameters RequestId (" + requestId + ") and ItemId (" + requestItemId + ") were received. Can't cancel the Incident");
		}


	}

	/**
	 * Each step needs the one before it: validation, host check, login, optional impersonation,
	 * attribute building, ticket lookup, then the update.
	 */
	public void cancelIncident(Properties params) throws Exception {
		String alertMessage = null;
		try {
			log.debug("Cancelling the Incident .. run Method");
			currentState = States.INCIDENT_NOT_CANCELLED; 
			initializeAndValidateProperties(params);

			serviceDesk = new ServiceDeskWebserviceManager();

			//Check if Servicedesk configuration is added in the Administration->Configuration
			if(Util.isEmpty(serviceDesk.getHost()) ){
				throw new CancelIncidentException("Please add ServiceDesk configuration in the Administration->Configuration. Can't Cancel the Incident.");
			}
			// From here on handle is no longer -1, so the finally block logs this session out if
			// any later step throws.
			handle = serviceDesk.login();

			//To impersonate the logged user
			if(params.getProperty("logged_in_user_id") != null){
				// Impersonation returns a new session handle that replaces the login handle; later
				// calls and the logout in finally use it. The login session is logged out here.
				int loginHandle = handle;
				// If impersonate throws, handle still holds the login handle, and the finally
				// block logs that one out instead.
				handle = serviceDesk.wsSoap.impersonate(loginHandle, params.getProperty("logged_in_user_id"));
				serviceDesk.logout(loginHandle);
			}

			// The map always holds a "status" entry, either the default or the configured value.
			Map <String, String> defaultAttr = getDefaultAttributeValues(confManager, requestDomain);
			String [] attrValues = convertMapToAttrArray(defaultAttr);

			// Passed to updateObject as the list of attributes to return.
			String[] attributes =  {"id"};

			String persId = getTicketPersId(itemId);
			// An empty persId means no ticket is linked to the item. Checking here means
			// updateObject is never called with an empty id.
			if(persId.equals("")) {
				throw new CancelIncidentException("No Service desk incident ticket exists with the associated Request Item Id.");
			}

			log.debug("About to cancel incident - handle: " + getHandle() + ", persId: " + persId);
			String response = serviceDesk.wsSoap.updateObject(getHandle(), persId, attrValues, attributes);
			log.debug("Response from UpdateObject WebService" + response);
			// Reached only when updateObject returns without throwing.
			currentState = States.INCIDENT_CANCELLED_POSTACTIVIES;

			log.debug("Completed Incident Cancellation action");
		}catch(CancelIncidentException e){
			// Carries messages built in this class, such as invalid ids, a missing host or no
			// linked ticket.
			alertMessage = e.getMessage();
			log.error("Cancel Incident action is failed. " + e.getMessage());
			throw e;
		} catch (RemoteException e) {
			// Raised by the SOAP calls to the service desk.
			alertMessage = e.getMessage();
			log.error("Error occurred while using SDM Webservices. "+ e.getMessage());
			throw e;
		} catch (Exception e) {
			// Any other exception, including runtime errors, is recorded and then rethrown
			// unchanged.
			alertMessage = e.getMessage();
			log.error("Unknown exception occurred while cancelling the incident. " + e.getMessage());
			throw e;
		}
		finally{
			// A handle of -1 here means login never succeeded, so there is no session to close.
			if(serviceDesk != null && handle != -1){
				serviceDesk.logout(handle);
			}
			// Clearing these fields returns the instance to its starting state for the next run.
			handle = -1;
			serviceDesk = null;
			confManager = null;
			// An exception whose getMessage() is null leaves alertMessage null, so no alert is
			// raised for it.
			if(alertMessage != null) {
				alertMessage = "Incident cancellation process executed with error(s)."+
				"\nError Message:" + alertMessage + ".\nRequest Id:"+params.getProperty("request_id");
	            ByteArrayOutputStream os = new ByteArrayOutputStream();
	            Properties logProps = new Properties();
	            // Only keys that are present are copied, so the alert carries a fixed subset of
	            // the input parameters.
	            String[] logPropsKeys = {"request_id","id","domain","req_by_user_id","req_for_user_id","offering_id","group_id","rate_plan_id","sd_row"};
	            for (String key : logPropsKeys) {
	                if (params.get(key) != null) {
	                    logProps.put(key, params.get(key));
	                }
	            }
	            // storeToXML writes UTF-8, which matches the decoding on the next line.
	            logProps.storeToXML(os, "");
	            String otherInfo1 = new String(os.toByteArray(), "UTF-8");
	            // The state reached when the failure happened.
	            String otherInfo2 = currentState.getValue();
	            String otherInfo3 = null;
	            Util.logSystemAlertMessage(alertMessage, "INCIDENT_CANCELLATION_FAILED", "CancelIncidentAction", Util.getHostName(), params.getProperty("domain"), params.getProperty("logged_in_user_id"), "MAJOR", otherInfo1, otherInfo2, otherInfo3);
			}
		}
	}

	/**
	 * Flattens the map into alternating name and value entries. For example, {status=CNCL} becomes
	 * ["status", "CNCL"], an array of length 2. The pair order follows the HashMap's iteration
	 * order.
	 */
	private String[] convertMapToAttrArray(Map <String, String> mapAttr){
		log.debug("In convertMapToArray");
		String [] attrVals = new String[mapAttr.size() * 2];

		int index = 0;
		Set<Map.Entry<String, String>> attrEntrySet = mapAttr.entrySet();
		for (Map.Entry<String, String> attrEntry : attrEntrySet) {
			attrVals[index++] = attrEntry.getKey();
			attrVals[index++] = attrEntry.getValue();
		}
		return attrVals;
	}

	/**
	 * Starts with status "CNCL". If the form holds values for the tenant's catalog business unit,
	 * a non-null configured cancel status replaces it. If the form is empty or missing, the
	 * default stays.
	 */
	private  Map <String, String> getDefaultAttributeValues(
			ConfigurationManager confManager, String domain) {
		log.debug("In getDefaultAttributeValues");
		Map <String, String> defaultAttr = new HashMap<String, String>();

		// The presence check uses the catalog business unit resolved from the domain's tenant,
		// while getSDMCancelStatus is given the domain itself.
		String catalogBU = BillingConfig.getCatalogBusinessUnit(TenantHelper.getTenant(domain), true);
		Map <String, Object> defaultAttrValues = confManager.getCatalogConfigValues(SDM_CONFIGURATION_FORM_NAME, catalogBU);

		if(log.isTraceEnabled()){
			log.trace("Configuration Items for Inclident: " + defaultAttrValues);
		}

		// Added first, so the map has a status even when no configuration exists.
		defaultAttr.put("status", "CNCL"); //default value for status attribute

		if(defaultAttrValues == null || defaultAttrValues.size() == 0) {
			log.warn("No Content Configuration form was added for the domain " + domain + ". So incident closure is taking the default values");
		} else {
			String status = getSDMCancelStatus(confManager, domain);
			log.debug("status: " + status);
			if(status != null){
				defaultAttr.put("status", status);
			}
		}
		
		log.debug("Default configurations:" + defaultAttr);

		return defaultAttr;
	}

	private String getSDMCancelStatus(ConfigurationManager confManager, String requestDomain) {
		Object value = confManager.getCatalogConfigValue(SDM_CONFIGURATION_FORM_NAME, requestDomain, SDM_CANCEL_REQUEST_STATUS);
		// A stored value that is not a String fails this cast with ClassCastException.
		return (value == null) ? null : (String) value;
	}
	
	private int getHandle() {
		return handle;
	}

	
	/**
	 * Uses only the first linked ticket, if any. Returns "" when the item has no ticket, and
	 * cancelIncident treats that as a failure.
	 */
	private String getTicketPersId(int requestItemId) throws Exception {
		String ticketPersId = "";
		log.debug("getTicketInfo: ItemId="+requestItemId );
		Vector<TicketRequestItems> ticketsVec = TicketRequestItems.getTicketForRequestItem("", "", requestItemId, -1);
		if(ticketsVec.size() > 0) {
			ticketPersId = ticketsVec.get(0).getPersid();
		}
		log.debug("Obtained ticket persId of the corresponding requestItemId");
		return ticketPersId;
	}
}
