/*
 * Runs a rule-engine action that opens an incident ticket in a service desk through SOAP web
 * services for one catalog request item, then links the ticket back to the catalog. The workflow
 * entry point runs five steps in order by switch fallthrough: create the ticket, store its persid
 * and reference number against the item, move the item's status, copy request notes as ticket
 * comments, and link request attachments as URLs. The steps share instance state: the service desk
 * manager and login handle, the parsed item and request ids, the ticket persid, and configurable
 * prefixes. The lazy initializer that each step calls first fills this state once per run. Any
 * failure is rethrown after the finally block logs out, clears that state and raises a system
 * alert carrying the last state reached.
 */
package com.ca.usm.ruleEngine.action.sdm;

import com.ca.usm.asset.Asset;
import com.ca.usm.asset.FolderAsset;
import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.Notes;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.billing.ServiceManager.TicketRequestItems;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.request.service.SubscriptionDetailsHelper;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.ruleEngine.IRuleEngine;
import com.ca.usm.ruleEngine.action.FormReader;
import com.ca.usm.ruleEngine.action.IRuleAction;
import com.ca.usm.soap.services.RequestServiceImplUtil;
import com.ca.usm.system.SpringApplicationContext;
import com.ca.usm.system.configuration.ConfigurationManager;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.util.Util;
import com.ca.usm.util.json.JSONWriter;
import com.ca.usm.webservices.ServiceDeskWebserviceManager;
import com.ca.usm.webservices.WebserviceException;
import com.ca.usm.xmlt.XmltUtil;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import javax.xml.rpc.holders.StringHolder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @see IRuleAction
 */
public class CreateIncidentAction implements IRuleAction {
	Log log = LogFactory.getLog(CreateIncidentAction.class);

	/**
	 * Set once the thread context has been initialized with the cert user; the workflow's finally
	 * block does not clear it, so it holds for the life of this instance.
	 */
	boolean contextInitialized = false;

	ServiceDeskWebserviceManager serviceDesk;
	/**
	 * Login handle from serviceDesk.login(); -1 means not logged in, and the workflow's finally
	 * block logs out only when it is not -1, then resets it.
	 */
	int handle = -1;

	public static final String SDM_CONFIGURATION_FORM_NAME = "ca_cc_sdm_incident_config";
	public static final String SDM_CONFIGURATION_FORM_EXTERNAL_REF_NUM_PREFIX = "ca_catalog_ext_ref_prefix";
	public static final String SDM_CONFIGURATION_FORM_ATTR_PREFIX_ = "ca_catalog_attr_prefix";
	public static final String SDM_CONFIGURATION_FORM_PROP_PREFIX_ = "ca_catalog_prop_prefix";

	/**
	 * Attribute and property key prefixes passed to FormReader and used to pick default
	 * attributes; getDefaultAttributeValues may overwrite them from configuration, and the new
	 * values stay on this instance for later runs.
	 */
	public String SDM_ATTR_KEY = "ca_sdm_attr_";
	public String SDM_PROP_KEY = "ca_sdm_prop_";

	/**
	 * Prefix for the external ticket reference, comment text and attachment titles; it can also be
	 * overwritten from configuration.
	 */
	public String DEFAULT_PREFIX = "CASC-";

	private final String SDM_CREATE_REQUEST_STATUS = "ca_catalog_openstatus";
	/**
	 * Status used when the configuration form has no open-status value.
	 */
	private final int SDM_CREATE_REQUEST_DEFAULT_STATUS = 1022;

	/**
	 * Last asset and notes ids handled, copied into the failure alert so it shows which item was
	 * being processed.
	 */
	private String currentAssetId="-1";

	private String currentNotesId="-1";

	// Request Item Id
	private int itemId;
	/**
	 * Both ids are parsed from params by the initializer; -1 marks a value that was not an
	 * integer.
	 */
	private int reqId;
	private String requestDomain=null;
	private ConfigurationManager confManager=null;

	/*TicketRequestItem interaction*/
	private String persid;
	/**
	 * Ticket handle and reference number, either returned by createRequest or loaded from an
	 * existing ticket row for this item; later steps attach notes and attachments to persid.
	 */
	private String refNum;

	/**
	 * Guards the initializer so params are parsed and the database read once per run; reset in the
	 * workflow's finally block.
	 */
	private boolean initialized=false;

	/**
	 * Progress markers; the workflow sets the state before each step and advances it after, so on
	 * failure it names the last step that completed.
	 */
	public enum States{
		INCIDENT_NOT_CREATED("INCIDENT_NOT_CREATED"),
		INCIDENT_CREATED("INCIDENT_CREATED"),
		INCIDENT_LINKED_TO_REQUEST("INCIDENT_LINKED_TO_REQUEST"),
		INCIDENT_STATUS_UPDATED("INCIDENT_STATUS_UPDATED"),
		INCIDENT_NOTES_ADDED("INCIDENT_NOTES_ADDED"),
		INCIDENT_ATTACHMENTS_ADDED("INCIDENT_ATTACHMENTS_ADDED");


		String value;

		States(String value){
			this.value=value;
		}

		public String getValue(){
			return value;
		}
	}

	private States currentState=States.INCIDENT_NOT_CREATED;

	/*
	 * (non-Javadoc)
	 *
	 * @see com.ca.usm.ruleEngine.action.IRuleAction#setEngine(com.ca.usm.ruleEngine.IRuleEngine)
	 */
	public void setEngine(IRuleEngine eng) {
		// do nothing
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.ca.usm.ruleEngine.action.IRuleAction#setProperty(java.lang.String,
	 * java.lang.String)
	 */
	public void setProperty(String name, String value) {
		// do nothing
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.ca.usm.ruleEngine.action.IRuleAction#run(java.util.Properties)
	 */
	public void run(Properties params) throws Exception {
		// Always starts at the first step, so every stage runs.
		startIncidentCreationWorkflow(1, params);
	}

	/**
	 * Start Incident Creation workflow.
	 * 1. Create Incident
	 * 2. Update the request information with the Ticket persid
	 * 3. Marks the stage as completed on Request
	 * 4. Add activity logs to the ticket
	 * 5. Add the attachments to the ticket
	 *
	 * @param step
	 * @param params
	 * @throws Exception
	 */
	public void startIncidentCreationWorkflow(int step, Properties params) throws Exception{

		// Stays null on success; set from any caught exception so the finally block knows to raise
		// an alert.
		String alertMessage=null;
		try {
			// No case has a break, so execution falls through from the chosen step to the last.
			// Step 3, for example, runs the status update, notes and attachments but neither
			// creates nor relinks the ticket. When a step throws, the state line after it is not
			// reached.
			switch(step){
				case 1:
					/* all variables need to be initialized to the default values */
					currentState=States.INCIDENT_NOT_CREATED;
					log.debug("createIncident() called");
					createIncident(params);
					currentState=States.INCIDENT_CREATED;
				case 2:
					// Re-set on entry so a run that starts at this case still records the right
					// state.
					currentState=States.INCIDENT_CREATED;
					log.debug("updateTicketInfo() called");
					updateTicketInfo(params);
					currentState=States.INCIDENT_LINKED_TO_REQUEST;
				case 3:
					currentState=States.INCIDENT_LINKED_TO_REQUEST;
					log.debug("updateRequestStatus() called");
					updateRequestStatus(params);
					currentState=States.INCIDENT_STATUS_UPDATED;
				case 4:
					currentState=States.INCIDENT_STATUS_UPDATED;
					log.debug("addActivityLogs() called");
					addActivityLogs(params);
					currentState=States.INCIDENT_NOTES_ADDED;
				case 5:
					currentState=States.INCIDENT_NOTES_ADDED;
					log.debug("addAttachments() called");
					addAttachments(params);
					currentState=States.INCIDENT_ATTACHMENTS_ADDED;
			}
			log.debug("Completed IncidentCreation action");
		}
		/*It is for failures of SDM or any other processes */
		catch (CreateIncidentException e) {
			// Each handler only records the message and logs before rethrowing the same exception;
			// CreateIncidentException and RemoteException must precede the general Exception
			// handler to be caught separately.
			alertMessage=e.getMessage();
			log.error("Create Incident action is failed. "+e.getMessage());
			throw e;
		}
		/*It is for getting remote objects for SDM Webservices */
		catch (RemoteException e) {
			alertMessage=e.getMessage();
			log.error("Error occurred while using SDM Webservices. "+e.getMessage());
			throw e;
		}
		/*It is unknown exceptions */
		catch (Exception e) {
			alertMessage=e.getMessage();
			log.error("Unknown exception occurred while creating the incident. "+e.getMessage());
			throw e;
		} finally{
			// logout from Service Desk if we are log'ed in
			if (serviceDesk != null && handle != -1) {
				serviceDesk.logout(handle);
			}
			// Clearing these forces the next run to build a new manager, log in again and re-read
			// params through the initializer.
			handle = -1;
			serviceDesk = null;
			confManager=null;
			initialized=false;

			//Reset the variables like caching
			Util.clearContentInfo();

			if(alertMessage!=null){
				alertMessage= "Incident Creation process executed with error(s)." +
				"\nError Message:"+alertMessage +
				".\nRequest Id:"+params.getProperty("request_id");

				//Adding the ids to the params
				params.put("assetid", currentAssetId);
				// Added to params so they appear in the alert details below; this changes the
				// caller's Properties.
				params.put("notesid", currentNotesId);

				ByteArrayOutputStream os = new ByteArrayOutputStream();
				Properties logProps=new Properties();
				// Only keys present in params are copied; a missing key is left out rather than
				// stored as null, which Properties does not accept.
				String[] logPropsKeys={"request_id","id","domain","req_by_user_id","req_for_user_id","offering_id",
						"group_id","rate_plan_id","sd_row","assetid","notesid"};
				for(String key:logPropsKeys){
					if(params.get(key)!=null){
						logProps.put(key, params.get(key));
					}
				}
				// storeToXML writes UTF-8 by default, matching the decode on the next line.
				logProps.storeToXML(os, "");
				String otherInfo1 = new String(os.toByteArray(), "UTF-8");

				// Names the last completed step, e.g. INCIDENT_LINKED_TO_REQUEST if
				// updateRequestStatus threw.
				String otherInfo2 = currentState.getValue();
				String otherInfo3 = null;

				// Raises a major-severity alert with the XML snapshot of ids, the state name and
				// no third detail.
				Util.logSystemAlertMessage(alertMessage,
						"INCIDENT_CREATION_FAILED",
						"CreateIncidentAction",
						Util.getHostName(),
                        params.getProperty("domain"),
						params.getProperty("logged_in_user_id"),
						"MAJOR",
						otherInfo1, otherInfo2, otherInfo3);
			}
		}
	}

	/**
	 * Creates the Incident in ServiceDesk by reading the information from the parameters.
	 *
	 * @param params - Incident Information
	 * @throws Exception - Any error occurred while the processing the information
	 */
	public void createIncident(Properties params) throws Exception{

		log.debug("Creating the Incident   . .  run Method");

		try {
			currentState=States.INCIDENT_NOT_CREATED;

			// Builds serviceDesk and fills the ids before the host check; on a later step of the
			// same run it returns without rereading.
			initializeAndValidateProperties(params);
			// An empty host means the service desk is not configured, so the step fails before any
			// login.
			if (Util.isEmpty(serviceDesk.getHost())) {
				throw new CreateIncidentException("Please add ServiceDesk configuration in the Administration->Configuration. Can't Create the Incident." );
			}
			// Stored in the field so getHandle and the workflow's logout see it.
			handle = serviceDesk.login();

			/*Get Default Configuration values*/
			Map<String, String> defaultAttr = getDefaultAttributeValues(confManager,requestDomain);
			/*Get Attributes that are from Catalog*/
			TreeMap<Integer, String> propValues=new TreeMap<Integer, String>();
			// Read after the defaults because getDefaultAttributeValues may change SDM_ATTR_KEY,
			// SDM_PROP_KEY and DEFAULT_PREFIX, which the form readers and the external reference
			// use.
			Map<String, String> userAttr = getUserAttributeValues(params, propValues);
			/* Merge the user provided data and default data */
			String[] attrValues= getAttributeValuesAsArray(defaultAttr, userAttr);
			for (int i = 0; i < attrValues.length; i++) {
				log.debug("createIncident attrValues[" + i+"] ::" + attrValues[i]);
			}

			// Property values are sent in ascending integer-key order because propValues is a
			// TreeMap.
			String[] propVals=convertMapToPropsArray(propValues);

			String template = "";
			String[] attributes = {"id"};
			StringHolder newRequestHandle = new StringHolder();
			StringHolder newRequestNumber = new StringHolder();

			// The creating agent is the handle resolved for the requesting user, unless a form
			// attribute replaced log_agent; the two holders receive the new ticket's handle and
			// number.
			String response = serviceDesk.wsSoap.createRequest(getHandle(), userAttr.get("log_agent"), attrValues, propVals, template, attributes, newRequestHandle, newRequestNumber);
			persid=newRequestHandle.value;
			refNum=newRequestNumber.value;
			log.debug("Response from CreateRequest WebService"+ response);
		} catch (Exception e) {
			log.error("Exception occurred while creating the incident. " + e.getMessage());

			throw e;
		}
	}


	/**
	 * Lazily prepares shared state for every step: config manager, domain, parsed ids, a new
	 * service desk manager, any existing ticket for the item, and the item's form data as JSON in
	 * params. Throws CreateIncidentException when either id is not an integer or the form data
	 * cannot be read.
	 */
	private void initializeAndValidateProperties(Properties params) throws CreateIncidentException{
		if(!initialized){

			confManager = (ConfigurationManager) SpringApplicationContext
					.getBean("configManager");
			// tenant scope
			requestDomain=params.getProperty("domain");
			// Request Item Id
			String requestItemId=params.getProperty("id");
			// Request Id
			String requestId=params.getProperty("request_id");

			try{
				// A null or non-numeric id becomes -1, e.g. id "12a" gives itemId -1, which the
				// check below rejects together with the request id.
				itemId=Integer.parseInt(requestItemId);
			}catch(NumberFormatException e){
				log.warn("Invalid request item id "+requestItemId);
				itemId=-1;
			}

			try{
				reqId=Integer.parseInt(requestId);
			}catch(NumberFormatException e){
				log.warn("Invalid request id "+requestId);
				reqId=-1;
			}
			if( reqId==-1 || itemId==-1){
				throw new CreateIncidentException("Invalid parameters RequestId ("+requestId+") and ItemId ("+requestItemId+") were received." +
						" Can't create the Incident");
			}

			Vector ticketObj = null;
			serviceDesk = new ServiceDeskWebserviceManager();

			/*Reading the Persid and RefNo from the db if the Incident is already created for the item*/
			try {
				// Failures here are printed and ignored, leaving persid and refNum as they were.
				ticketObj=TicketRequestItems.getTicketForRequestItem(null, null, itemId, reqId);
			} catch (Exception e) {
				e.printStackTrace();
			}

			/*If Incident is present, then read the persid and ref number*/
			if (null != ticketObj && ticketObj.size() == 1) {
				TicketRequestItems ticket= (TicketRequestItems)ticketObj.get(0);
				persid=ticket.getPersid();
				refNum=ticket.getRefNum();
			}

			JSONWriter jsonWriter=new JSONWriter();

			try{
				IDataSource db = BillingManager.getBillingDB("");
				Map<String,List<Map<String,String>>> formDataForSubscriptionRow = SubscriptionDetails.getSubscriptionRowRelatedFormDataMap(db,itemId);

				// An empty map is stored as an empty string, which getUserAttributeValues treats
				// as no form data.
				if(formDataForSubscriptionRow.size()!=0){
					params.put("form_data_sd_row", jsonWriter.toJson(formDataForSubscriptionRow));
				}else{
					params.put("form_data_sd_row", "");
				}
			}catch(Exception e){
				log.error("Failed to get form data for subscription detail id "+itemId,e);
				throw new CreateIncidentException(e);
			}
			// Set only after every read succeeded, so a failed initialization is attempted again
			// by the next step's call.
			initialized=true;
		}
	}



	/**
	 * Reads the User Attributes from the request and returns the Map.
	 *
	 * @param params
	 * @param outPropValues
	 * @return
	 * @throws Exception
	 */
	private Map<String, String> getUserAttributeValues(Properties params,  TreeMap<Integer, String> outPropValues) throws Exception {
		log.debug("Reading the getUserAttributeValues");

		Map<String, String> userAttrValues = new HashMap<String, String>();

		String requestedBy=params.getProperty("req_by_user_id");
		String requestedFor=params.getProperty("req_for_user_id");

		String requestId=params.getProperty("request_id");
		String requestItemId=params.getProperty("id");
		if(log.isTraceEnabled()){
			log.trace("Request Created By:" + requestedBy);
			log.trace("Request is For:" + requestedFor);
			log.trace("Request Id:" + requestId);
			log.trace("Request Item Id:" + requestItemId);
		}
		try {
			// Converts catalog user ids into service desk handles; when both ids match, ignoring
			// case, only one lookup is made.
			if(requestedBy.equalsIgnoreCase(requestedFor)){
				requestedBy = serviceDesk.wsSoap.getHandleForUserid(getHandle(), requestedBy);
				requestedFor=requestedBy;
			}else{
				requestedBy = serviceDesk.wsSoap.getHandleForUserid(getHandle(), requestedBy);
				requestedFor = serviceDesk.wsSoap.getHandleForUserid(getHandle(), requestedFor);
			}
		} catch (RemoteException e) {
			log.error("Error While fetching handle for the user. Please make sure that both ServiceDesk and Catalog connected to Same EEM.");
			throw new CreateIncidentException(e);
		}
		// log_agent and customer hold handles, not user ids. The external reference built next
		// joins prefix, item id and request id: prefix CASC-, item 12 and request 7 give
		// CASC-12-7.
		userAttrValues.put("log_agent", requestedBy);
		userAttrValues.put("customer", requestedFor);
		/*
			External Ref Number (to know the ticket is created for which request item and request).
		*/
		userAttrValues.put("external_system_ticket", DEFAULT_PREFIX+requestItemId+"-"+requestId);
		String formData=params.getProperty("form_data_sd_row");

		// Reading the Form values and update the Default Values
		if (!Util.isEmpty(formData) && ("NIL").compareToIgnoreCase(formData) != 0) {
			log.debug("Reading the form_data_sd_row");
			List<FormReader> formReaders=getFormUserAttributes(params);
			// Values from later readers overwrite earlier ones with the same key, and a form
			// attribute named log_agent, customer or external_system_ticket replaces the value set
			// above.
			for(FormReader incidentFormReader :formReaders ){
				userAttrValues.putAll(incidentFormReader.getFormAttrValues());
				outPropValues.putAll(incidentFormReader.getPropValues());
			}
		}
		if(log.isDebugEnabled()){
			log.debug("Populated User Attribute Values: "+userAttrValues);
		}
		return userAttrValues;
	}

	/**
	 * Merges the default attributes with user provided attributes and returns array of string
	 * @param default attr
	 * @param user attr
	 * @return array of string
	 */
	private  String[] getAttributeValuesAsArray(Map<String, String> defaultAttrVals, Map<String, String> userAttrVals){
		log.debug(" In getAttributeValuesAsArray");
		// Works on a copy of the defaults, so the caller's map is untouched; user values then win
		// on equal keys, e.g. a form value for type replaces the default I.
		Map<String, String> resultAttrVals = new HashMap<String, String>(defaultAttrVals);
		// Merging the user provided attributes with the default attributes(provided by catalog)
		Set<Entry<String, String>> userAttrEntries = userAttrVals
				.entrySet();
		for (Entry<String, String> userAttrEntry : userAttrEntries) {
			resultAttrVals.put(userAttrEntry.getKey(), userAttrEntry.getValue());
		}
		log.debug("Total number of attributes identified:" + resultAttrVals.size());
		String[] attrVals = convertMapToAttrArray(resultAttrVals);
		log.debug("Total Attributes : "+resultAttrVals);

		return attrVals;
	}

	private String[] convertMapToAttrArray(Map<String, String> mapAttr) {
		log.debug( "START:: convertMapToArray");
		// Flattens to alternating name and value, so {type=I, category=C} becomes [type, I,
		// category, C]. Pair order follows the HashMap's unspecified iteration, but each name
		// stays next to its value.
		String[] attrVals = new String[mapAttr.size() * 2];

		int index = 0;
		Set<Entry<String, String>> attrEntrySet = mapAttr.entrySet();

		for (Entry<String, String> attrEntry : attrEntrySet) {
			attrVals[index++] = attrEntry.getKey();
			attrVals[index++] = attrEntry.getValue();
		}
		log.debug( "END:: convertMapToArray");
		return attrVals;
	}

	private String[] convertMapToPropsArray(TreeMap<Integer, String> mapAttr) {

		log.debug("In convertMapToArray");
		// Keeps only the values, in ascending key order: {3=b, 1=a} gives [a, b].
		String[] attrVals = new String[mapAttr.size()];
		int index = 0;
		Set<Entry<Integer, String>> attrEntrySet = mapAttr.entrySet();
		for (Entry<Integer, String> attrEntry : attrEntrySet) {
			attrVals[index++]=attrEntry.getValue();
		}
		return attrVals;
	}

	/**
	 * Reads the Form input values and retrieves the attributes
	 * @param params
	 * @return
	 * @throws Exception
	 */
	private List<FormReader> getFormUserAttributes(Properties params) throws Exception {
		log.debug("In getFormUserAttributes");

		List<FormReader> formReaders=new ArrayList<FormReader>();
		// If this Catalog offering has a list of Form Id to process
		int[] keys = getFormJSONKeys(params);

		if(keys!=null){
			String formData=params.getProperty("form_data_sd_row");

			if(log.isTraceEnabled()){
				log.trace("Parsing the form data:"+formData);
			}

			for(int i=0;i<keys.length;i++){
				String key=String.valueOf(keys[i]);
				// Each reader parses the same JSON for one form id, using the current attribute
				// and property prefixes.
				FormReader formReader=new FormReader(key, formData, SDM_ATTR_KEY, SDM_PROP_KEY);
				formReaders.add(formReader);
			}
		}

		log.debug("Attribute Values from Form are:\n"+formReaders);
		return formReaders;
	}

	/**
	 * Fetches the Default Attributes from the Content Configuration Form and return them as Map
	 * @param confManager
	 * @param domain
	 * @return Default Attributes for Incident
	 */
	private Map<String,String> getDefaultAttributeValues(ConfigurationManager confManager, String domain) {
		log.debug("In getDefaultAttributeValues");

		Map<String, String> defaultAttr = new HashMap<String, String>();
		// Configuration is looked up by the catalog business unit of the request's tenant.
		String catalogBU=BillingConfig.getCatalogBusinessUnit(
					TenantHelper.getTenant(domain),true);
		Map<String, Object> contentConfigAttrValues = confManager
				.getCatalogConfigValues(SDM_CONFIGURATION_FORM_NAME,catalogBU);
		if (log.isTraceEnabled()) {
			log.trace("Configuration Items for Inclident: "+contentConfigAttrValues);
		}

		// Incident type is always present; a prefixed type entry in configuration or a form value
		// can replace it.
		defaultAttr.put("type", "I");

		if (contentConfigAttrValues != null
				&& contentConfigAttrValues.size() != 0) {

			//OverWriting the keys
			if (contentConfigAttrValues
					.containsKey(SDM_CONFIGURATION_FORM_ATTR_PREFIX_)) {
				SDM_ATTR_KEY = (String) contentConfigAttrValues
						.get(SDM_CONFIGURATION_FORM_ATTR_PREFIX_);
				log.debug("Default attribute prefix was changed to : "
						+ SDM_ATTR_KEY);
			}

			if (contentConfigAttrValues
					.containsKey(SDM_CONFIGURATION_FORM_PROP_PREFIX_)){
				SDM_PROP_KEY = (String) contentConfigAttrValues
						.get(SDM_CONFIGURATION_FORM_PROP_PREFIX_);
				log.debug("Default properties prefix was changed to : "
						+ SDM_PROP_KEY);
			}

			if (contentConfigAttrValues
					.containsKey(SDM_CONFIGURATION_FORM_EXTERNAL_REF_NUM_PREFIX)) {
				DEFAULT_PREFIX = (String) contentConfigAttrValues
						.get(SDM_CONFIGURATION_FORM_EXTERNAL_REF_NUM_PREFIX);
				log.debug("Default external_ref_num, Notes, Attachments prefix value was changed to : "
						+ DEFAULT_PREFIX);
			}

			Set<Entry<String, Object>> defaultAttrEntry = contentConfigAttrValues
					.entrySet();

			// Entries whose key lacks the attribute prefix are ignored; matching values must be
			// Strings or the cast fails.
			for (Entry<String, Object> entry : defaultAttrEntry) {
				if (entry.getKey().startsWith(SDM_ATTR_KEY)) {
				/*
				 * strips the attribute prefix, eg:
				 * ca_sdm_attr_category ==> category ( ca_sdm_attr_current_severity ==> current_severity )
				 */
					defaultAttr.put(entry.getKey().substring(SDM_ATTR_KEY.length()), (String) entry
							.getValue());
				}

			}
		} else {
			log.warn("No Content Configuration form was added for the domain "+domain+". So incident creation is taking the default values");
		}

		log.debug("Default configurations:"+defaultAttr);

		return defaultAttr;
	}

	/**
	 * Initilaizing the context with certuser
	 *
	 * @return boolean true once the context is initialized
	 */
	private boolean initializeContext() throws Exception {

		// Runs the cert-user setup at most once per instance.
		if(!contextInitialized){
			log.trace("Initilizing the context with certuser");
			// Init the context with the cert user

			Util.initContextWithCertUser();
			contextInitialized = true;
		}
		return contextInitialized;
	}
	/**
	 * Returns the webservice manager handle
	 *
	 * @return - manager handle
	 * @throws WebserviceException
	 */
	private int getHandle() throws WebserviceException {
		// Returns the stored handle without logging in; it is -1 when the run started after
		// createIncident.
		return handle;
	}

	/**
	 * Get the next status for the request
	 *
	 * @param requestDomain
	 * @return
	 */
	private int getRequestNextStatus(String requestDomain) {
		Object value = confManager.getCatalogConfigValue(
				SDM_CONFIGURATION_FORM_NAME, requestDomain, SDM_CREATE_REQUEST_STATUS);

		// A configured value must be a numeric string; when it is absent, the default 1022 is
		// used.
		return value==null ? SDM_CREATE_REQUEST_DEFAULT_STATUS: Integer.parseInt((String) value) ;
	}

	/**
	 * Updates the ticket information and stores in TicketRequestItems along with Request and Request Item
	 * @param params
	 * @throws Exception
	 */
	public void updateTicketInfo(Properties params) throws Exception{
		initializeAndValidateProperties(params);

		log.debug("updateTicketInfo: persid="+persid+", RefNum="+refNum+", ItemId="+itemId);
		if (itemId == -1) { //If lineItemId is -1 then reqId should be skipped.
			reqId = -1;
		}
		TicketRequestItems objTicket = new TicketRequestItems();
		// Records persid and refNum against the item and request; if step 1 was skipped, these
		// come from the existing ticket row read during initialization.
		objTicket.addTicketToRequestItem(persid, refNum,itemId, reqId);
		log.debug("Added the ticket information to the Request");
	}

	/**
	 * Updating the status of the request item on the catalog
	 * @param params
	 * @throws CreateIncidentException
	 */
	public void updateRequestStatus(Properties params) throws CreateIncidentException{
		initializeAndValidateProperties(params);

//		 use cert user
		RequestServiceImplUtil requestServiceUtil = null;
		// Read before the try, so an exception from the configuration lookup or the number parse
		// is neither wrapped nor followed by a rollback.
		int status=getRequestNextStatus(requestDomain);
		log.debug("updateRequestStatus for the item: "+itemId+" with the status: "+status);
		try {
			// The status update runs under the cert-user context.
			initializeContext();
			requestServiceUtil = new RequestServiceImplUtil();
			requestServiceUtil.updateRequestItemStatus(2 /*Stage ID*/, itemId /*RequestItemID*/, status);
			log.debug("Updated the status successfully");
		} catch (Exception e) {
			log.error(
					"Failed to update the status", e);
			if(requestServiceUtil!=null){
				// Rolls back only when the util was constructed; a failure in initializeContext
				// leaves nothing to roll back.
				requestServiceUtil.rollbackTransaction();
			}
			throw new CreateIncidentException(e);
		}
	}

	/**
	 * Get Form Keys List for the subscription row
	 *
	 * @param params
	 * @return
	 */
	private int[] getFormJSONKeys(Properties params) {
		log.debug("In getFormJSONKeys");
		new SubscriptionDetailsHelper();
		// Filters subscription details of the new-form rate item type by the request, offering,
		// group, rate plan and row taken from params.
		HashMap<String, Object> inputs = new HashMap<String, Object>();
		inputs.put("request_id", params.getProperty("request_id"));
		inputs.put("offering_id", params.getProperty("offering_id"));
		inputs.put("group_id", params.getProperty("group_id"));
		inputs.put("rate_plan_id", params.getProperty("rate_plan_id"));
		inputs.put("sd_row", params.getProperty("sd_row"));
		inputs.put("subscription_type", SubscriptionDetails.TY_NEW_FORM_RATE_ITEM);

		int[] ids = null;
		try {
			List<SubscriptionDetails> subscriptions = SubscriptionDetailsHelper
					.queryObject(inputs);

			// Returns the ids of the matching details in query order; on any exception it only
			// logs and returns null.
			ids = new int[subscriptions.size()];
			for (int i = 0; i < subscriptions.size(); i++) {
				ids[i] = subscriptions.get(i).getID();
			}
		} catch (Exception e) {
			log.error(
					"Failed to get the subscription details of type Form", e);
		}
		if(log.isDebugEnabled()){
			log.debug("Keys returning are"+Arrays.toString(ids));
		}
		return ids;
	}

	/**
	 * Adding the notes to the ticket
	 * @param params
	 * @throws CreateIncidentException
	 */
	public void addActivityLogs(Properties params) throws CreateIncidentException{
		try{
			initializeAndValidateProperties(params);

			log.debug("addActivityLogs: ticket=" + persid);
			// Non-numeric ids throw NumberFormatException, which the catch below absorbs.
			int requestID = Integer.parseInt(params.getProperty("request_id"));
			int offeringID = Integer.parseInt(params.getProperty("offering_id"));
			int subscriptionDetailID = Integer.parseInt(params.getProperty("id"));
			int groupID = Integer.parseInt(params.getProperty("group_id"));
			params.getProperty("notesid");

			//Updating the notes of Request level
			log.debug("adding the Request level notes to each incident");
			// Request-level notes are fetched first with only the request id supplied, then notes
			// that also pass the offering, item and group ids; both sets go to the same ticket.
			Vector vNotes = Notes.getNotes(5,requestID, -999, -1, -999);
			if(null != vNotes && vNotes.size()>0)
			{
				addActivityLogs0(persid, vNotes);
			}
			vNotes = null;

			//Updating the notes of SO level
			log.debug("adding the SO level notes to the incident");
			vNotes = Notes.getNotes(5, requestID, offeringID, subscriptionDetailID, groupID);
			if(null != vNotes && vNotes.size()>0)
			{
				addActivityLogs0(persid, vNotes);
			}

		}catch (Exception e) {
			// Errors are logged and not rethrown, so a notes failure neither stops the workflow
			// nor raises an alert.
			log.error("Adding the notes to incident failed. Reason:"+e.getMessage(), e);

		}
	}

	/* add activity logs to ticket*/
	private void addActivityLogs0(String ticketHandle, Vector vNotes)
	throws java.rmi.RemoteException, CreateIncidentException{
		log.debug("addActivityLog: updating the "+vNotes.size()+" notes");
		// The empty start value forces a login and impersonation on the first note; the local
		// handle shadows the field and holds the impersonated session.
		String userId = new String();
		int handle = -1;
		boolean doLogout = false;
		for (int i = 0; i < vNotes.size(); i++)
		{
			Notes notes = (Notes)vNotes.get(i);
			// Recorded before the remote calls so a failure alert names this note.
			currentNotesId=String.valueOf(notes.getNotesID());

			// A new impersonation is made only when the author changes between consecutive notes:
			// authors A, A, B need two impersonations, but A, B, A need three.
			if(!notes.getUserId().equals(userId)){
				if(doLogout){
					serviceDesk.wsSoap.logout(handle);
					doLogout = false;
				}
				int loginHandle = serviceDesk.login();
				try{
					handle = serviceDesk.wsSoap.impersonate(loginHandle, notes.getUserId());
					doLogout = true;
				}catch(RemoteException e){
					log.error("Impersonation to the user "+notes.getUserId() + " is failed.");
					throw new CreateIncidentException("Impersonation to the user "+notes.getUserId() + " is failed. Please check the service desk configuration.",e);
				}finally{
					// The plain login session is always closed; the impersonated handle stays open
					// for the notes that follow.
					serviceDesk.logout(loginHandle);
				}
			}
			userId = notes.getUserId();

			if(log.isTraceEnabled()){
				log.trace("Adding Notes (" + notes.getNotesID() + ") to  the incident");
			}
			String notesText = notes.getNoteText();

			// need to strip out the HTML tags
			notesText =DEFAULT_PREFIX + Notes.stripOutHTML(notesText);

			// Each comment is posted as its author, with the text prefixed by DEFAULT_PREFIX after
			// HTML is stripped.
			serviceDesk.wsSoap.logComment(handle, ticketHandle, notesText,0);
		}
		// logout if we impersonated
		if(doLogout){
			// Closes the last impersonated session; with an empty list no login happened.
			serviceDesk.wsSoap.logout(handle); // logged out
		}

	}

	/**
	 * Adding the attachments to the ticket
	 * @param params
	 * @throws CreateIncidentException
	 */
	public void addAttachments(Properties params) throws CreateIncidentException{

		try{
			initializeAndValidateProperties(params);

			log.debug("addAttachments: ticket=" + persid);
			int requestID = Integer.parseInt(params.getProperty("request_id"));
			int subscriptionDetailID = Integer.parseInt(params.getProperty("id"));

			// No root folder for the request means no attachments, so the step ends without error.
			FolderAsset root = FolderAsset.getRoot(100 /*Request Domain*/, requestID, null, false);
			if (root == null){
				log.debug("No Attachments were added to the request "+requestID);
				return;     // if no root folder then done
			}
			LoggedInUser userObj = Util.getRequestUser();

			//Adding the Request level attachments to each ticket within the Request
			log.debug("Adding the Request Level Attachments to each ticket within the request");
			// Request-level attachments go first, then those of this subscription item, all to the
			// same ticket.
			Vector<Asset> attachments = root.getRequestAttachments(userObj);
			if(null != attachments && attachments.size()> 0)
			{
				addAttachments0(persid, attachments);
			}

			//Adding the Subscription level attachments to each ticket within the Request
			attachments = null;
			log.debug("Adding the Subscription Level Attachments");
			attachments = root.getSubscriptionAttachments(subscriptionDetailID,userObj);
			if(null != attachments && attachments.size() > 0)
			{
				addAttachments0(persid, attachments);
			}

		}catch (Exception e) {
			log.error("Adding the attachments to incident failed. Reason:"+e.getMessage() );
			// Unlike the notes step, failures here are wrapped and rethrown, so they fail the
			// workflow and raise an alert.
			throw new CreateIncidentException("Adding the attachments to incident failed. Reason:"+e.getMessage() , e);
		}
	}
	/**
	 * @param ticketHandle
	 * @param attachments
	 * @throws RemoteException
	 * @throws CreateIncidentException
	 */
	private void addAttachments0(String ticketHandle, Vector<Asset> attachments)
	throws java.rmi.RemoteException, CreateIncidentException{
		log.debug("AddAttachment.." + attachments.size());

		String url = null;
		String attmntName = null;
		// Computed once per call; empty when the server URL could not be read.
		String hostURL = getPath();
		int handle = -1;
		boolean doLogout = false;
		String userId = new String();
		for (Asset attachment: attachments) {

			// The link points back to the catalog's document path for the asset's object id and
			// URI-encoded name.
			url = hostURL +
			"/documents/requests/" +
			XmltUtil.encodeURIComponent("Request ") + attachment.getObjectID()+ "/" +
			XmltUtil.encodeURIComponent(attachment.getName()) + "?isAttachment=true&eiamArtifact=ITSM_EEM_ARTIFACT";

			attmntName = attachment.getName();
			currentAssetId=attachment.getAssetID();
			// Keeps the text after the first !DUP!_ marker as the display name: a!DUP!_report.pdf
			// becomes report.pdf.
			String[] names = attmntName.split("!DUP!_",2);
			if (names.length > 1)
			{
				attmntName = names[1];
			}

			if(log.isTraceEnabled()){
				log.trace("AttachmentName: " + attmntName + "; URL: " + url + "; Description: " + attachment.getDescription());
			}

			// Same impersonation pattern as for notes: a new login and impersonation only when the
			// uploader changes, with the login session closed at once.
			if(!userId.equals(attachment.getUserID())){
				if(doLogout){
					serviceDesk.logout(handle);
					doLogout = false;
				}
				int loginHandle = serviceDesk.login();
				try{
					handle = serviceDesk.wsSoap.impersonate(loginHandle, attachment.getUserID());
					doLogout = true;
				}catch(RemoteException e){
					log.error("Impersonation to the user "+attachment.getUserID() + " is failed.");
					throw new CreateIncidentException("Impersonation to the user "+attachment.getUserID() + " is failed. Please check the service desk configuration.",e);
				}finally{
					serviceDesk.logout(loginHandle);
				}
				userId = attachment.getUserID();
			}

			// The title carries DEFAULT_PREFIX before the name.
			serviceDesk.wsSoap.attachURLLinkToTicket(handle, ticketHandle, url, DEFAULT_PREFIX+attmntName, attachment.getDescription());
		}
		if(doLogout){

			serviceDesk.logout(handle);
		}

		log.debug("AddAttachment..Done");
	}

	/**
	 * Get Catalog path or server information
	 *
	 * @return
	 */
	private String getPath() {
		String catalogUrl = new String();
		try {
			// On a malformed URL or bad number, the error is logged and an empty string is
			// returned.
			catalogUrl = Util.getServerURLInformation(false).toString();
			// appends the context path to the server url
			catalogUrl = catalogUrl + ""
					+ Util.getContextPathFromServerInfo().substring(1);

		} catch (NumberFormatException e) {
			log.error("Error Occurred while getting Server URL. " + e.getMessage(), e);
		} catch (MalformedURLException e) {
			log.error("Error Occurred while getting Server URL. " + e.getMessage(), e);
		}
		if(log.isTraceEnabled()){
			log.trace("Catalog Server Information: " + catalogUrl);
		}
		return catalogUrl;
	}
}
