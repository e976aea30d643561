/*
 * Implements a rule action that starts a workflow process instance when a rule fires. setProperty
 * gathers the action's configuration before run is called. A few known keys go into fields, and
 * every other key goes into m_propVar as a template whose tokens are replaced from the event
 * properties at run time. run resolves the request, offering and item IDs from those templates or
 * from the event itself, may skip the action for discrete requests, and builds the process
 * input-parameter string. It then asks the web service manager to create the instance with
 * retries. On failure it logs a critical system alert, and it uninitializes any web service
 * manager it created.
 */
package com.ca.usm.workflow.util;

import com.ca.usm.billing.ServiceManager.DiscreteRequest;
import com.ca.usm.billing.ServiceManager.RateItem;
import com.ca.usm.billing.ServiceManager.Request;
import com.ca.usm.billing.ServiceManager.RequestPendingAction;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.domain.catalog.service.ServiceOptionElementHelper;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.ruleEngine.IRuleEngine;
import com.ca.usm.ruleEngine.action.IRuleAction;
import com.ca.usm.ruleEngine.receiver.RuleActionParameterHelper;
import com.ca.usm.util.Util;
import com.ca.usm.webservices.WFWebserviceManager;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Rule action to create a workflow process instance
 * 
 */
public class WFAction implements IRuleAction {

	private static final Log log = LogFactory.getLog(WFAction.class);
	/**
	 * Whatever setProperty stores here is replaced in run by the ID looked up from m_procDefName.
	 */
	private String m_procDefID;
	private String m_procDefName;
	/**
	 * Holds every configured property not captured by a named field, keyed by name; values may
	 * contain tokens resolved per event in run and logWFActionAlert.
	 */
	private Properties m_propVar;
	private String m_action;
	private String m_action_id;
	/**
	 * Set from the event in run and read later by logWFActionAlert, so alerts carry the user and
	 * domain of the current event.
	 */
	private String m_loggedInUserId = null;
	private String m_domain = null;
	/**
	 * Holds the name of the property whose value was $request_id$, not an ID; it is "" after any
	 * setProperty call without such a property, and null before the first call.
	 */
	private String requestID = null;
	/**
	 * Filled from the event in run only when the event properties are non-empty, so otherwise they
	 * keep the values from the previous run.
	 */
	private String rowID;
	private String status;

	public WFAction() {
		m_procDefID = null;
		m_procDefName = null;
		m_propVar = new Properties();
		m_action = "";
		m_action_id = "";
	}

	@Override
	public void setEngine(IRuleEngine engine) {
	}

	@Override
	public void setProperty(String name, String value) {
		// Nulls become empty strings so the trims and comparisons below cannot throw.
		if (name == null) {
			name = "";
		}
		if (value == null) {
			value = "";
		}
		// run dereferences requestID only when m_propVar is non-empty, which happens only after a
		// setProperty call, so this keeps that dereference valid.
		if (requestID == null)
			requestID = "";
		name = name.trim();
		value = value.trim();

		// action_id is outside the else-if chain below, so it also reaches the final branch and is
		// stored in m_propVar as well.
		if (name.equalsIgnoreCase("action_id")) {
			m_action_id = value;
		}
		// Matching is case-insensitive; an icaction property is accepted but neither stored nor
		// used.
		if (name.equalsIgnoreCase("procDefID"))
			m_procDefID = value;
		else if (name.equalsIgnoreCase("procDefName"))
			m_procDefName = value;
		else if (name.equalsIgnoreCase("action"))
			m_action = value;
		else if (name.equalsIgnoreCase("icaction")) {
		} else {
			m_propVar.put(name, value);
			// A property whose value is the $request_id$ token turns requestID into that
			// property's name. run() later uses the token-substituted value of that property in
			// a local copy.
			if (value.equalsIgnoreCase("$request_id$"))
				requestID = name;
		}
		log.trace("In WFAction.setProperty(): " + name + "=" + value);
	}

	@Override
	public void run(Properties properties) throws Exception {
		// A local copy lets each run substitute tokens without overwriting the property name kept
		// in the field.
		String requestID = this.requestID;
		String sInputParams = "";
		int errorID = -1;
		String retryAlertID = null;
		String failedMessage = null;
		String m_trans_id = null;
		String lineItemID = null;
		String procInstID = null;
		String offeringID = null;
		String offeringName = null;
		String itemName = null;
		String groupID = null;
		// whether item details are included in failure messages
		boolean bDisplayItemStuckStatus = true;
		int requestPendingActionType = -1;

		if (!m_propVar.isEmpty()) {
			String value = null;
			// Example: after setProperty("ReqId", "$request_id$"), requestID is "ReqId", so the
			// template "$request_id$" is looked up and passed to replaceTokens with this event's
			// properties.
			if (!requestID.equals("")) {
				value = m_propVar.getProperty(requestID);
				if (value != null)
					requestID = RuleActionParameterHelper.replaceTokens(value,
							properties);
			}
			value = m_propVar
					.getProperty("OfferingID");
			if (value != null)
				offeringID = RuleActionParameterHelper.replaceTokens(value,
						properties);
			value = m_propVar
					.getProperty("RequestItemID");
			if (value != null)
				lineItemID = RuleActionParameterHelper.replaceTokens(value,
						properties);
			value = m_propVar
					.getProperty("BusinessUnit");
		}

		WFWebserviceManager wfWebserviceManager = null;
		try {
			if (log.isTraceEnabled()) {
				log.trace("In WFAction.run(): event properties="
						+ properties.toString());
				log.trace("In WFAction.run(): action m_propVar="
						+ m_propVar.toString());
			}

			if (!properties.isEmpty()) {
				m_trans_id = properties.getProperty("event_id", "");
				// event_id is preferred; tran_id is used only when event_id is missing or blank.
				if (((m_trans_id != null) && (m_trans_id.trim().length() == 0)) || (m_trans_id == null)) {
					m_trans_id = properties.getProperty("tran_id","");
				}
				m_loggedInUserId = properties.getProperty("logged_in_user_id","");
				// Configured templates take precedence; event values fill in only where no
				// template gave a value, and an item_id of "NIL" counts as no item.
				if (offeringID == null)
					offeringID = properties.getProperty(
							"offering_id", "");
				if (Util.isEmpty(requestID))
					requestID = properties.getProperty(
							"request_id", "");
				if (lineItemID == null) {
					lineItemID = properties.getProperty(
							"item_id", "");
					if (lineItemID.equals("NIL"))
						lineItemID = "";
				}
				m_domain = properties.getProperty("domain", "");
				
				// These three stay null when the event lacks them, which disables the row check
				// below.
				groupID = properties.getProperty("group_id");
				rowID = properties.getProperty("sd_row");
				status = properties.getProperty("status");
			}
			
			// Skip the action unless this is row 1 or a discrete request is allowed for the status
			if((rowID != null) && (status != null))			
			{
				// Row 1 always proceeds; other rows proceed only when discrete requests are
				// allowed for the tenant and status. A non-numeric row or status is printed and
				// the action continues. The early return still runs the finally block, but with
				// errorID at -1 no alert is raised.
				try{
					if((Integer.valueOf(rowID).intValue() == 1) || 
							DiscreteRequest.isDiscreteRequestAllowed(TenantHelper.getTenant(m_domain), Integer.valueOf(status))) {
					}
					else
					{	
						return;
					}
				}catch(Exception e){
					e.printStackTrace();
				}	
			}


			if (offeringID != null && offeringID.trim().length() > 0)
				offeringName = ServiceOfferingHelper
						.getOffering(offeringID)
						.getOfferingName();
			
			if (!Util.isEmpty(lineItemID)) {
				// lineItemID must be numeric here; otherwise the exception reaches the outer catch
				// and the run fails with error 3.
				SubscriptionDetails subObj = SubscriptionDetails.getSubscriptionDetails(Integer.valueOf(lineItemID).intValue());
				if( subObj != null){
					int itemID = subObj.getItemID();
					RateItem rpdObj = ServiceOptionElementHelper.getRateItem(itemID);
					itemName = rpdObj.getItemText();
				}
			}
					
			// This int shadows the status field, so from here on status means the request's
			// status, and it stays -1 when either ID is missing.
			int status = -1;
			if (!Util.isEmpty(requestID) && !Util.isEmpty(lineItemID)) {
				status = Request.getRequest(Integer.valueOf(requestID))
						.getStatus();
				// The loop keeps the action type of the last non-null pending action; with none it
				// stays -1.
				Iterator it = RequestPendingAction
						.getRequestPendingActionsByRequestItemId(
								Integer.valueOf(requestID),
								Integer.valueOf(lineItemID));
				while (it.hasNext()) {
					RequestPendingAction requestPendingActionObject = (RequestPendingAction) it
							.next();
					if (requestPendingActionObject != null)
						requestPendingActionType = requestPendingActionObject
								.getActionType();
				}

			}
			// Item details appear in the later failure messages only when the request status is
			// 1000 or more, e.g. 999 or the default -1 leaves them out. The default message built
			// next always names the item.
			bDisplayItemStuckStatus = status >= 1000;
			// prepare failed message to be display on UI in case of failure
			failedMessage = "Failed to complete workflow action for request "
					+ requestID
					+ (offeringID != null && offeringID.trim().length() > 0 ? (" for offering ID "
							+ offeringID + " (" + offeringName + ")" + (groupID == null ? ""
							: " belonging to offering groupID "
									+ groupID))
							: "")
					+ (lineItemID == null ? ""
							: " for item " + lineItemID + " ("+ itemName + ")")
					+ " because of a CA Workflow Error";
			// sicPropName receives the configured template for a parameter, and sicPropValue
			// receives that template after token substitution and escaping.
			String sicPropName = null;
			String sicPropValue = null;
			// Any other pending action type skips creation entirely, and with errorID still -1 no
			// failure alert is raised.
			if (requestPendingActionType == 2
					|| requestPendingActionType == -1) {
				// Proceed only if the pending action type is 2 or no
				// request pending action is entered
				log.trace("Creating WFWebserviceManager(PM_SESSION) object");
				wfWebserviceManager = new WFWebserviceManager(1);
				// Derive Process definition ID from Process definition Name
				m_procDefID = wfWebserviceManager
						.getProcessDefinitionID(m_procDefName);

				// Only an empty action or create_proc_inst creates an instance; any other action
				// value stops after the definition lookup.
				if ((m_action == null) || (m_action.length() == 0)
						|| (m_action.equalsIgnoreCase("create_proc_inst"))) {
					log.trace("Getting input parameters for: " + m_procDefID);

					// The definition's "input_parms" entry is a vector of hashtables, each
					// carrying the parameter's "name".
					Hashtable<String, Object> inputParamsHashtable = wfWebserviceManager
							.getProcessDefInputParamList(m_procDefID);
					Vector<?> inputParamsVector = (Vector<?>) inputParamsHashtable
							.get("input_parms");

					log.trace("Total input parameters for " + m_procDefID
							+ ": " + inputParamsVector.size());

					Hashtable<?, ?> inputParamHashtable;
					String paramName;
					Iterator<?> vItr = inputParamsVector.iterator();
					while (vItr.hasNext()) {
						inputParamHashtable = (Hashtable<?, ?>) vItr.next();
						paramName = (String) inputParamHashtable.get("name");
						log.trace("Input parameter for " + m_procDefID + ": "
								+ paramName);

						// Builds name:value pairs joined by "!" with no trailing separator, e.g.
						// parameters A and B give "A:" plus A's escaped value, then "!B:" plus
						// B's. A parameter without a template gets an empty value.
						sInputParams += paramName + ":";

						sicPropName = m_propVar.getProperty(paramName, "");
						log.trace("Rule input parameter: Property: "
								+ paramName + ", value: " + sicPropName);

						sicPropValue = RuleActionParameterHelper
								.replaceTokens(sicPropName, properties);

						// A RequestItemID parameter overrides lineItemID, so failure messages name
						// the item actually sent to the workflow.
						if (paramName
								.equals("RequestItemID"))
							lineItemID = sicPropValue;

						log.trace("Tokens substituted, input parameter: Property: "
								+ paramName + ", value: " + sicPropValue);
						sicPropValue = Util.escapeArg(sicPropValue);
						sInputParams += sicPropValue;
						if (vItr.hasNext()) {
							sInputParams += "!";
						}
					}
					// The map carries everything needed to create the instance and to describe it
					// in retry alerts.
					HashMap<String, Object> alertParametersMap = new HashMap<String, Object>();
					alertParametersMap.put("actionType", "wfaction");
					alertParametersMap.put("procDefID", m_procDefID);
					alertParametersMap.put("procDefName", m_procDefName);
					alertParametersMap.put("source", m_action_id);
					alertParametersMap.put("transactionID", m_trans_id);
					alertParametersMap.put("inputParams", sInputParams);
					alertParametersMap.put("eventProperties", properties);
					alertParametersMap.put("eventActionValues", m_propVar);
					alertParametersMap.put("requestID", requestID);
	
					String methodName = "createProcessInstance";
	
					Class<?> wfClass = null;
					// retryTemp receives the reflected createProcessInstance method with the map
					// as its argument array; run reads element 0 of the result as the process
					// instance ID and element 1 as the retry alert ID.
					wfClass = Class.forName("com.ca.usm.webservices.WFWebserviceManager");	 
					Method method = wfClass.getMethod(methodName,
							String.class, String.class);
					Object[] args = { alertParametersMap };
					
					Vector<String> retValues = wfWebserviceManager.retryTemp(method, args);
					
					procInstID = retValues.get(0);
					retryAlertID = retValues.get(1);
					
					// A null or empty instance ID is reported as error 1.
					if (procInstID == null || procInstID.length() <= 0) {
						log.error("Failed while creating workflow process instance for id, "
								+ m_procDefID + ".");
						failedMessage = "Failed to complete workflow action for request "
								+ requestID
								+ (offeringID != null && offeringID.trim().length() > 0 ? (" for offering ID "
										+ offeringID + " (" + offeringName + ")" + (groupID != null && !groupID.equals("") ? (" belonging to offering groupID " + groupID)
												: ""))
										: "")
								+ (bDisplayItemStuckStatus == true ? ((lineItemID == null ? ""
										: " for item " + lineItemID + " ("+ itemName + ")")) : "")
								+ " because CA Workflow returned a null process instance ID";
						errorID = 1;
					} else {
						// The reply "113" is treated as a busy workflow service and reported as
						// error 113.
						if (procInstID.equals("113")) {
							log.error("Failed while creating workflow process instance for id, "
									+ m_procDefID + ".");
							failedMessage = "Failed to complete workflow action for request "
									+ requestID
									+ (offeringID != null && offeringID.trim().length() > 0 ? (" for offering ID "
											+ offeringID + " (" +  offeringName + ")" + (groupID != null && !groupID.equals("") ? (" belonging to offering groupID " + groupID)
													: ""))
													: "") + (bDisplayItemStuckStatus == true ? ((lineItemID == null ? ""
															: " for item " + lineItemID + " (" + itemName + ")")) : "") + " because CA Workflow is busy processing other requests.";
							errorID = 113;
						} else {
							String alertMsg = "Process instance created with ID="
									+ procInstID;
							log.debug(alertMsg);
							// If everything is successful, then delete the WF
							// action alert
							if (retryAlertID != null) {
								// On success the retry alert is no longer needed and is removed.
								deleteWFActionAlert(retryAlertID);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Every exception, including those from ID parsing and lookups, is reported as error
			// 3; a ConnectException mentioned in the message selects the connection-failure text.
			errorID = 3;
			log.error("Error creating process instance. Error ID: " + errorID
					+ ". " + e.toString(), e);
			if (e.getMessage() != null
					&& e.getMessage().indexOf("java.net.ConnectException") >= 0) {
				failedMessage = "Failed to complete workflow action for request "
						+ requestID
						+ (offeringID != null && offeringID.trim().length() > 0 ? (" for offering ID "
								+ offeringID + " (" + offeringName + ")" + (groupID != null && !groupID.equals("") ? (" belonging to offering groupID " + groupID)
										: ""))
										: "")
										+ (bDisplayItemStuckStatus == true ? ((lineItemID == null ? ""
												: " for item " + lineItemID + " ("+ itemName + ")")) : "") + " because the connection to CA Workflow failed.";
			} else {
				failedMessage = "Failed to complete workflow action for request "
						+ requestID
						+ (offeringID != null && offeringID.trim().length() > 0 ? (" for offering ID "
								+ offeringID + " (" + offeringName + ")" + (groupID != null && !groupID.equals("") ? (" belonging to offering groupID " + groupID)
										: ""))
										: "")
										+ (bDisplayItemStuckStatus == true ? ((lineItemID == null ? ""
												: " for item " + lineItemID + " ("+ itemName + ")")) : "") + " because of a CA Workflow error. Exception:" + e.toString();
			}
			log.error("WFAC0012", e);
		} finally {
			// Any of errors 1, 3 or 113 removes the retry alert first and then raises a CRITICAL
			// WFACTION_FAILED alert, so at most one alert remains for the failure.
			if ((errorID != -1 || errorID == 3)) {
				if (retryAlertID != null) {
					deleteWFActionAlert(retryAlertID);
				}
				logWFActionAlert("CRITICAL",
						"WFACTION_FAILED",
						failedMessage, m_procDefName, m_action_id, m_trans_id,
						sInputParams, properties);
				log.error("WORKFLOW ACTION FAILED:FAILED MESSAGE:"
						+ failedMessage + " ,ACTION_ID:" + m_action_id
						+ ",EVENT_TRANS_ID=" + m_trans_id);
			}
			if (wfWebserviceManager != null) {
				try {
					wfWebserviceManager.uninitialize();
				} catch (Exception e) {
					// uninitialize has logged it; the action's outcome is already reported above
				}
			}
			log.trace("Done WFAction.run()");
		}
	}

	/**
	 * Raises a system alert with the process definition name as source and the action and
	 * transaction IDs as extra info. The alert ID returned by Util.logSystemAlertMessage is not
	 * used by run.
	 */
	private String logWFActionAlert(String alertSeverity, String alertType,
			String alertMessage, String procDefName, String actionID,
			String transID, String inputParams, Properties eventProps) {
		String source = procDefName;
		String otherInfo1 = actionID;
		String otherInfo2 = transID;
		String otherInfo3 = "";

		// When no input string was built, for example because creation failed before parameters
		// were read, it is rebuilt from every m_propVar entry in the same name:value!name:value
		// form. The entries follow the key set's iteration order rather than the order setProperty
		// received them.
		if (inputParams != null && inputParams.length() > 0) {
			otherInfo3 = inputParams;
		} else {
			if (!m_propVar.isEmpty()) {
				String name, value, finalValue;

				for (Iterator<?> iter = m_propVar.keySet().iterator(); iter
						.hasNext();) {
					name = (String) iter.next();
					inputParams += name + ":";
					value = m_propVar.getProperty(name);
					finalValue = RuleActionParameterHelper.replaceTokens(value,
							eventProps);
					inputParams += finalValue;
					if (iter.hasNext()) {
						inputParams += "!";
					}
				}
			}
			otherInfo3 = inputParams;
		}
		return Util.logSystemAlertMessage(alertMessage, alertType, source,
				Util.getHostName(), m_domain, m_loggedInUserId, alertSeverity,
				otherInfo1, otherInfo2, otherInfo3);

	}

	/**
	 * Delegates to Util.deleteSystemAlert and is used for the retry alert, both after success and
	 * before a failure alert is logged.
	 */
	private void deleteWFActionAlert(String alertID) {
		Util.deleteSystemAlert(alertID);
	}

}
