/*
 * Closes the service desk incident ticket linked to a catalog request item. run delegates to
 * closeIncident, which validates the item and request ids, logs in to the service desk web
 * service, and swaps in an impersonated session when a logged-in user id is supplied. It then
 * builds a status attribute from catalog configuration, looks up the ticket's persistent id, and
 * updates the ticket. Instance fields hold the per-run session and configuration, and the finally
 * block logs out and resets them. Any failure is logged, reported as a major system alert with
 * selected request parameters, and rethrown.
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
 * Action to close an incident against a request
 */
public class CloseIncidentAction implements IRuleAction {

	Log log = LogFactory.getLog(CloseIncidentAction.class);

	/**
	 * A handle of -1 marks that no session is open, so the finally block skips logout.
	 */
	ServiceDeskWebserviceManager serviceDesk;
	int handle = -1;

	/**
	 * This form is consulted both to check that configuration exists and to read the close status.
	 */
	public static final String SDM_CONFIGURATION_FORM_NAME = "ca_cc_sdm_incident_config";

	/**
	 * The form field whose value, when non-null, overrides the default close status.
	 */
	private final String SDM_CLOSE_REQUEST_STATUS = "ca_sdm_closestatus";

	/**
	 * Set to -1 when the "id" property fails to parse. It is used for the ticket lookup.
	 */
	private int itemId;
	/**
	 * Set to -1 when "request_id" fails to parse. It is only checked during validation.
	 */
	private int reqId;

	private String requestDomain = null; 

	private ConfigurationManager confManager = null;
	
	/**
	 * Failure alerts report which of these stages was reached. Each value repeats its constant's
	 * name.
	 */
	public enum States{
		INCIDENT_NOT_CLOSED("INCIDENT_NOT_CLOSED"),
		INCIDENT_CLOSED_POSTACTIVIES("INCIDENT_CLOSED_POSTACTIVIES");
		
		String value;
		
		States(String value){
			this.value = value;
		}
		
		public String getValue(){
			return this.value;
		}
	};
	
	/**
	 * Reset at the start of each closeIncident call and advanced only after updateObject returns.
	 */
	private States currentState = States.INCIDENT_NOT_CLOSED;
	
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
		closeIncident(params);
	}

	/**
	 * Loads the configManager bean and parses both ids. A null or non-numeric value becomes -1
	 * through the NumberFormatException handler. For example, request_id "7" with id missing gives
	 * reqId 7 and itemId -1, so validation fails. The exception thrown here is
	 * CreateIncidentException, so it reaches closeIncident's general Exception branch rather than
	 * the CloseIncidentException branch.
	 */
	private void initializeAndValidateProperties(Properties params) throws CreateIncidentException {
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
			throw new CreateIncidentException("Invalid parameters RequestId (" + requestId + ") and ItemId (" + requestItemId + ") were received. Can't create the Incident");
		}


	}

	/**
	 * The steps must stay in order: validate, check the host, log in, optionally impersonate,
	 * build attributes, find the ticket, update.
	 */
	public void closeIncident(Properties params) throws Exception {
		String alertMessage = null;
		try {
			log.debug("Closing the Incident .. run Method");
			currentState = States.INCIDENT_NOT_CLOSED; 
			initializeAndValidateProperties(params);

			serviceDesk = new ServiceDeskWebserviceManager();

			//Check if Servicedesk configuration is added in the Administration->Configuration
			if(Util.isEmpty(serviceDesk.getHost()) ){
				throw new CloseIncidentException("Please add ServiceDesk configuration in the Administration->Configuration. Can't Close the Incident.");
			}
			// After this, a failure in any later step still leads to this session being logged out
			// in the finally block.
			handle = serviceDesk.login();

			//To impersonate the logged user
			if(params.getProperty("logged_in_user_id") != null){
				// The impersonated handle replaces the login handle and is the one logged out in
				// finally; the login session is logged out here.
				int loginHandle = handle;
				// If impersonate throws, handle still holds the login handle, and the finally
				// block closes that session.
				handle = serviceDesk.wsSoap.impersonate(loginHandle, params.getProperty("logged_in_user_id"));
				serviceDesk.logout(loginHandle);
			}

			// The result always contains a "status" key.
			Map <String, String> defaultAttr = getDefaultAttributeValues(confManager, requestDomain);
			String [] attrValues = convertMapToAttrArray(defaultAttr);

			String[] attributes =  {"id"};

			// A return value of "" means the item has no linked ticket, so the update is skipped
			// by throwing.
			String persId = getTicketPersId(itemId);
			if(persId.equals("")) {
				throw new CloseIncidentException("No Service desk incident ticket exists with the associated Request Item Id.");
			}

			log.debug("About to close incident - handle: " + getHandle() + ", persId: " + persId);
			String response = serviceDesk.wsSoap.updateObject(getHandle(), persId, attrValues, attributes);
			log.debug("Response from UpdateObject WebService" + response);
			// Reached only after updateObject returns normally.
			currentState = States.INCIDENT_CLOSED_POSTACTIVIES;

			log.debug("Completed IncidentClosure action");
		}catch(CloseIncidentException e){
			alertMessage = e.getMessage();
			log.error("Close Incident action is failed. " + e.getMessage());
			throw e;
		} catch (RemoteException e) {
			// Failures in the SOAP calls arrive here.
			alertMessage = e.getMessage();
			log.error("Error occurred while using SDM Webservices. "+ e.getMessage());
			throw e;
		} catch (Exception e) {
			// Other exceptions, including validation failures and runtime errors, are recorded and
			// rethrown.
			alertMessage = e.getMessage();
			log.error("Unknown exception occurred while closing the incident. " + e.getMessage());
			throw e;
		}
		finally{
			// Logs out whichever handle is current: the login handle, or the impersonated one if
			// the swap happened.
			if(serviceDesk != null && handle != -1){
				serviceDesk.logout(handle);
			}
			// The reset lets the same instance start the next run with no leftover session or
			// configuration.
			handle = -1;
			serviceDesk = null;
			confManager = null;
			// Skipped when the caught exception had a null message.
			if(alertMessage != null) {
				alertMessage = "Incident closing process executed with error(s)."+
				"\nError Message:" + alertMessage + ".\nRequest Id:"+params.getProperty("request_id");
	            ByteArrayOutputStream os = new ByteArrayOutputStream();
	            Properties logProps = new Properties();
	            // Keys that are absent from params are left out of the alert.
	            String[] logPropsKeys = {"request_id","id","domain","req_by_user_id","req_for_user_id","offering_id","group_id","rate_plan_id","sd_row"};
	            for (String key : logPropsKeys) {
	                if (params.get(key) != null) logProps.put(key, params.get(key));
	            }
	            // The XML is written in UTF-8 and decoded the same way below.
	            logProps.storeToXML(os, "");
	            String otherInfo1 = new String(os.toByteArray(), "UTF-8");
	            String otherInfo2 = currentState.getValue();
	            String otherInfo3 = null;
	            Util.logSystemAlertMessage(alertMessage, "INCIDENT_CLOSING_FAILED", "CloseIncidentAction", Util.getHostName(), params.getProperty("domain"), params.getProperty("logged_in_user_id"), "MAJOR", otherInfo1, otherInfo2, otherInfo3);
			}
		}
	}

	/**
	 * Builds the name, value pairs that updateObject takes. For example, {status=CL} becomes
	 * ["status", "CL"], so the array length is always twice the map size.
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
	 * The result defaults to status "CL". A non-null configured close status overrides it, but
	 * only when the form has values for the tenant's catalog business unit.
	 */
	private  Map <String, String> getDefaultAttributeValues(
			ConfigurationManager confManager, String domain) {
		log.debug("In getDefaultAttributeValues");
		Map <String, String> defaultAttr = new HashMap<String, String>();

		String catalogBU = BillingConfig.getCatalogBusinessUnit(TenantHelper.getTenant(domain), true);
		Map <String, Object> defaultAttrValues = confManager.getCatalogConfigValues(SDM_CONFIGURATION_FORM_NAME, catalogBU);

		if(log.isTraceEnabled()){
			log.trace("Configuration Items for Inclident: " + defaultAttrValues);
		}

		// Set before the configuration check so the default survives an empty or missing form.
		defaultAttr.put("status", "CL"); //default value for closestatus attribute

		if(defaultAttrValues == null || defaultAttrValues.size() == 0) {
			log.warn("No Content Configuration form was added for the domain " + domain + ". So incident closure is taking the default values");
		} else {
			String status = getSDMCloseStatus(confManager, domain);
			log.debug("status: " + status);
			if(status != null){
				defaultAttr.put("status", status);
			}
		}
		
		log.debug("Default configurations:" + defaultAttr);

		return defaultAttr;
	}

	private String getSDMCloseStatus(ConfigurationManager confManager, String requestDomain) {
		Object value = confManager.getCatalogConfigValue(SDM_CONFIGURATION_FORM_NAME, requestDomain, SDM_CLOSE_REQUEST_STATUS);
		// A value stored as something other than a String would throw ClassCastException here.
		return (value == null) ? null : (String) value;
	}
	
	private int getHandle() {
		return handle;
	}

	
	/**
	 * Returns the persistent id of the first ticket linked to the item, or "" when none is linked.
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
