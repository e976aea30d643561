/*
 * Sends a notification email when a rule fires on a request event. run merges the event and action
 * properties, resolves the request or request item id to loaded request and subscription records,
 * adds pending-action assignees and the server URL as extra values, then picks a mail locale and
 * hands everything to the request email sender. validateAction fills the shared fields requestId,
 * requestItemId, reqObj and subDetailObj, which the later steps and postMessageAlert read, so it
 * must run before them. Failures inside run are caught, logged and raised as MAJOR system alerts
 * instead of being rethrown.
 */
package com.ca.usm.ruleEngine.action;

import com.ca.usm.billing.ServiceManager.DiscreteRequest;
import com.ca.usm.billing.ServiceManager.PatternEvaluator;
import com.ca.usm.billing.ServiceManager.Request;
import com.ca.usm.billing.ServiceManager.RequestPendingAction;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.common.Configuration;
import com.ca.usm.common.ConfigurationObject;
import com.ca.usm.common.Constants;
import com.ca.usm.common.Tenant;
import com.ca.usm.contentInterface.ContentInfo;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.ruleEngine.IRuleEngine;
import com.ca.usm.soap.services.RequestServiceImplUtil;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.User;
import com.ca.usm.util.UsmLocale;
import com.ca.usm.util.Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.mail.SendFailedException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Represents a Request Email Action.
 */
public class RequestEmailAction implements IRuleAction {
	private static final Log log = LogFactory.getLog(RequestEmailAction.class);
	private static final String DELIM_MULTI_EMAIL_ID = ";";
	/**
	 * Alert type passed to Util.logSystemAlertMessage for every alert this action raises.
	 */
	private static final String MSG_ALERT_REQEMAIL_TYPE = "REQEMAILACTION_FAILED";
	/**
	 * Codes read from the "reqemailtype" action property; getPendingActions switches on them to
	 * choose how pending actions are looked up.
	 */
	private static final int REQEMAIL_TYPE_REQUEST = 0;
	private static final int REQEMAIL_TYPE_SERVICE = 1;
	private static final int REQEMAIL_TYPE_SERVICE_OPTION = 2;
	/**
	 * Value of "inclreqdetail" that sets the include-request-details flag in sendEmail; any other
	 * value clears it.
	 */
	private static final String INCLUDE_REQUEST_DETAILS = "1";
	/**
	 * Resolved once when the class loads and reported as the host of each alert.
	 */
	private static final String SERVER_HOST_NAME = Util.getHostName();

	IRuleEngine eng;
	Properties eventProperties;
	/**
	 * Filled through setProperty before run; in getReqEmailData these values replace event
	 * properties that have the same name.
	 */
	Properties actionProperties = new Properties();
	Request reqObj;
	SubscriptionDetails subDetailObj;
	/**
	 * -1 means not resolved yet; postMessageAlert leaves out the id lines while a field still
	 * holds -1.
	 */
	int requestId = -1;
	int requestItemId = -1;
	/**
	 * Replaced in run from the action property, and for non-request types it may then be corrected
	 * from the event status.
	 */
	int requestEmailType = REQEMAIL_TYPE_REQUEST;
	HashMap<String, String> requestEmailTokenMap = new HashMap<String, String>();

	/**
	 * Registers the rule engine.
	 * 
	 * @param eng
	 *            the rule engine
	 */
	@Override
	public void setEngine(IRuleEngine eng) {
		this.eng = eng;
	}

	/**
	 * Adds name value pairs to the Request Email Action properties.
	 * 
	 * <p>
	 * A <code>null</code> value is transformed as an empty string.
	 * </p>
	 * 
	 * @param name
	 *            the property name
	 * @param value
	 *            the property value
	 */
	@Override
	public void setProperty(String name, String value) {
		// Properties is a Hashtable and rejects null values, so a null is stored as an empty
		// string.
		if (value == null)
			value = "";
		this.actionProperties.setProperty(name, value);
	}

	/**
	 * Executes request email in rule action
	 * 
	 * @param eventProperties
	 *            the event properties
	 */
	@Override
	public void run(Properties eventProperties) throws Exception {
		// The guard skips building the concatenated message when debug logging is off.
		if (log.isDebugEnabled()) {
			log.debug("in RequestEmailAction status: " + eventProperties.get("status") + //
					" rpa_status_old: " + eventProperties.get("rpa_status_old") + //
					" rpa_status: " + eventProperties.get("rpa_status") + //
					" and rpa_users_or_groups "
					+ eventProperties.getProperty("rpa_users_or_groups"));
		}

		// Validate request email action properties and send email.
		try {
			String rowID = eventProperties.getProperty("sd_row");
			String status = eventProperties.getProperty("status");

			String domain = eventProperties.getProperty("domain", "");
			Tenant t = TenantHelper.getTenant(domain);

			// A missing or non-numeric reqemailtype throws NumberFormatException, an
			// IllegalArgumentException, so the first catch reports it as an invalid action
			// property.
			requestEmailType = Integer.parseInt(actionProperties.getProperty("reqemailtype"));
			// Without a status, no type correction or row check is done and the email proceeds.
			if (status != null) {
				int statusVal = Integer.valueOf(status).intValue();
				// For non-request email types, correct the type according
				// to the status
				if (requestEmailType != REQEMAIL_TYPE_REQUEST) {
					requestEmailType = DiscreteRequest.correctPendingActionType(statusVal, t);
				}

				// Example: sd_row "1" always continues; sd_row "2" continues only if the tenant
				// allows a discrete request for this status. Any exception here, such as a
				// non-numeric sd_row, is printed and ignored, so the email still goes out.
				try {
					// Skip the notification when the row is not 1 and the
					// discrete request is not allowed
					if (rowID != null && (Integer.valueOf(rowID).intValue() != 1
							&& !DiscreteRequest.isDiscreteRequestAllowed(t, statusVal)))
						return;
				} catch (Exception e) {
					e.printStackTrace(); // print it for debug purpose, but
											// continue execution
				}
			}

			// Map to track request email properties
			Map<String, String> reqEmailData = getReqEmailData(eventProperties);

			// Stored before validation so alerts raised by later steps can list the event
			// properties.
			this.eventProperties = eventProperties;
			String requestIdStr = reqEmailData.get("requestid");
			String requestItemIdStr = reqEmailData.get("requestitemid");

			// Must come before getRequestEmailProperties, which dereferences reqObj and reads
			// requestId and subDetailObj set here.
			validateAction(requestIdStr, requestItemIdStr);
			// Computed values such as server_url and http_link_user overwrite any same-named keys
			// from the properties.
			reqEmailData.putAll(getRequestEmailProperties());

			sendEmail(reqEmailData);
		} catch (IllegalArgumentException illegalArgEx) {
			String alertMessage = "Invalid Request Email Action property. " + illegalArgEx.getMessage();
			log.warn(alertMessage, illegalArgEx);
			postMessageAlert("MAJOR", alertMessage);
		} catch (SendFailedException sendFailedEx) {
			String alertMessage = "Request Email not sent. " + sendFailedEx.getMessage();
			log.warn(alertMessage);
			postMessageAlert("MAJOR", alertMessage);
		} catch (Exception generalEx) {
			String alertMessage = "Request Email Action failed. " + generalEx.getMessage();
			log.warn(alertMessage, generalEx);
			postMessageAlert("MAJOR", alertMessage);
		}
	}

	/**
	 * Builds one flat map in which action properties override event properties, and the two ids
	 * are replaced by their resolved values from mergeProperty.
	 */
	private Map<String, String> getReqEmailData(Properties eventProperties) {
		String reqId = mergeProperty("requestid", eventProperties);
		String reqItemId = mergeProperty("requestitemid", eventProperties);

		// Create a master list of all request email properties.
		Properties allProperties = new Properties();
		allProperties.putAll(eventProperties);
		// Overwrites same key to pick most recently added properties.
		allProperties.putAll(actionProperties);

		allProperties.put("requestid", reqId);

		// Convert a null request item id to an empty string
		if (reqItemId == null) {
			// Properties rejects null, so a missing item id becomes an empty string, which
			// validateAction treats as empty.
			reqItemId = "";
		}
		allProperties.put("requestitemid", reqItemId);
		// The same item id is stored under both spellings of the key.
		allProperties.put("request_item_id", reqItemId);

		// Convert all request email properties to map.
		allProperties.put("snapshot", actionProperties.getProperty("inclreqdetail"));

		return Util.convertPropToMap(allProperties);
	}

	/**
	 * Reads the action property; when it is a pattern, the characters between the first and last
	 * are taken as an event property name and that event value is returned instead. An action
	 * value with no pattern is returned unchanged.
	 */
	private String mergeProperty(String propertyName, Properties eventProperties) {
		String value = actionProperties.getProperty(propertyName);

		if (PatternEvaluator.containsPattern(value)) {
			value = eventProperties.getProperty(value.substring(1, value.length() - 1));
		}
		return value;
	}

	/**
	 * The request item id takes precedence: when present, the request id comes from its
	 * subscription and requestIdStr is not parsed. At least one id is required, and Service or
	 * Service Option types require the item id.
	 */
	private void validateAction(String requestIdStr, String requestItemIdStr) throws Exception {
		if (Util.isEmpty(requestIdStr) && Util.isEmpty(requestItemIdStr))
			throw new IllegalArgumentException("Request ID and Request Item ID cannot be empty.");

		if (requestEmailType != REQEMAIL_TYPE_REQUEST && Util.isEmpty(requestItemIdStr)) {
			throw new IllegalArgumentException(
					"Request Item ID cannot be empty when Request Email Action Type is Service or Service Option.");
		}

		// Validate and fetch data
		if (!Util.isEmpty(requestItemIdStr)) {
			try {
				requestItemId = Integer.parseInt(requestItemIdStr);

				// The value -1 skips the lookup, leaving the record fields as they were.
				if (requestItemId != -1) {
					subDetailObj = SubscriptionDetails.getSubscriptionDetails(requestItemId);

					if (subDetailObj == null)
						throw new IllegalArgumentException("Invalid Request Item ID:" + requestItemId);

					// The request id is taken from the item's subscription only while requestId is
					// still unresolved.
					if (requestId == -1) {
						requestId = subDetailObj.getRequestID();
						reqObj = Request.getRequest(requestId);
					}
				}
			} catch (NumberFormatException ne) {
				// Wrapping the parse failure as an IllegalArgumentException, with the original as
				// cause, routes it to run's invalid-property alert.
				Exception ex = new IllegalArgumentException(
						"Request Item ID, " + requestItemIdStr + ", cannot be a non-numeric value.");
				ex.initCause(ne);
				throw ex;
			}
		} else {
			try {
				requestId = Integer.parseInt(requestIdStr);

				if (requestId != -1) {
					reqObj = Request.getRequest(requestId);

					if (reqObj == null)
						throw new IllegalArgumentException("Invalid Request ID:" + requestId);
				}
			} catch (NumberFormatException ne) {
				Exception ex = new IllegalArgumentException(
						"Request ID, " + requestIdStr + ", cannot be a non-numeric value.");
				ex.initCause(ne);
				throw ex;
			}
		}
	}

	/**
	 * Each block catches its own failure and raises an alert without aborting, so the email is
	 * still sent with whatever values were gathered.
	 */
	private Map<String, String> getRequestEmailProperties() {
		Map<String, String> reqEmailMap = new HashMap<String, String>();
		try {
			// Display names go into the map; the raw requested-for id is also kept because
			// sendEmail looks that user up again.
			reqEmailMap.put("req_for_user_id",
					ContactHelper.getUser(reqObj.getReqForUserId()).getFormattedName());
			reqEmailMap.put("req_by_user_id",
					ContactHelper.getUser(reqObj.getReqByUserId()).getFormattedName());
			reqEmailMap.put("requested_for_user_id", reqObj.getReqForUserId());

			// Which pending actions are fetched depends on requestEmailType, corrected in run.
			Iterator<IDataObject> rpaObjItr = getPendingActions();

			// Get Pending Action Users/Groups and extract HTTP LINK:USER
			getPendingActionsUsersAndGroups(rpaObjItr, reqEmailMap);
		} catch (Exception generalEx) {
			String alertMessage = "Error retrieving pending_action_users_or_groups in Request Email Action";
			log.warn(alertMessage, generalEx);
			postMessageAlert("MAJOR", alertMessage);
		}

		try {
			reqEmailMap.put("server_url", Util.getServerURL());
		} catch (Exception generalEx) {
			String alertMessage = "Error retrieving $server_url$ in Request Email Action";
			log.warn(alertMessage, generalEx);
			postMessageAlert("MAJOR", alertMessage);
		}

		return reqEmailMap;
	}

	/**
	 * Collects distinct user ids, or group ids for rows whose user is empty or already listed,
	 * joined by ";". Example: rows with user A, user A, then only group G give "A;G", flagged as
	 * multiple, so http_link_user is blank; two rows with user A give "A", used as http_link_user.
	 */
	private String getPendingActionsUsersAndGroups(Iterator<IDataObject> rpaObjItr, Map<String, String> reqEmailMap)
			throws Exception {
		StringBuilder pendingActionUsersAndGroups = new StringBuilder();
		boolean assignedToMultiOrGroup = false;

		while (rpaObjItr.hasNext()) {
			RequestPendingAction rpaObj = (RequestPendingAction) rpaObjItr.next();

			String userId = rpaObj.getUserId();
			String groupId = rpaObj.getGroupId();

			// Prefixing ";" to the buffer lets the ";id;" search also match the first entry.
			if ((!Util.isEmpty(userId))
					&& ((";" + pendingActionUsersAndGroups).indexOf(";" + userId + ";") == -1)) {
				pendingActionUsersAndGroups.append(userId).append(";");
			} else if (!Util.isEmpty(groupId)
					&& ((";" + pendingActionUsersAndGroups).indexOf(";" + groupId + ";") == -1)) {
				pendingActionUsersAndGroups.append(groupId).append(";");
				assignedToMultiOrGroup = true;

			}
		}

		if (pendingActionUsersAndGroups.length() > 0)
			// delete trailing ";"
			pendingActionUsersAndGroups.deleteCharAt(pendingActionUsersAndGroups.length() - 1);

		String usersAndGroups = pendingActionUsersAndGroups.toString();
		// More than one collected entry also counts as multiple, even when none is a group.
		assignedToMultiOrGroup = assignedToMultiOrGroup || usersAndGroups.contains(";");

		// Check if assigned to multiple users OR Groups
		if (assignedToMultiOrGroup) {
			// If an email will be sent to multiple users or groups, we will be
			// unable to determine the user for
			// building up the approve/reject links
			// so we will set this value to be blank in the request email event
			reqEmailMap.put("http_link_user", "");
		} else {
			// else set the value of http_link_user and keep it to be put in the
			// link
			reqEmailMap.put("http_link_user", usersAndGroups);
		}

		reqEmailMap.put("pending_action_users_or_groups", usersAndGroups);
		return usersAndGroups;
	}

	/**
	 * Request type fetches all pending actions of the request, Service narrows them to the item's
	 * offering and group, and Service Option to the request item.
	 */
	private Iterator<IDataObject> getPendingActions() throws Exception {
		Iterator<IDataObject> rpaObjItr = null;

		switch (requestEmailType) {
		case REQEMAIL_TYPE_REQUEST:
			rpaObjItr = RequestPendingAction.getRequestPendingActions(requestId);
			break;
		case REQEMAIL_TYPE_SERVICE:
			// subDetailObj is present here because validateAction requires an item id for this
			// type and loads its subscription.
			rpaObjItr = RequestPendingAction.getRequestPendingActionsByOfferingId(requestId,
					subDetailObj.getOfferingID(), subDetailObj.getGroupID());
			break;
		case REQEMAIL_TYPE_SERVICE_OPTION:
			rpaObjItr = RequestPendingAction.getRequestPendingActionsByRequestItemId(requestId,
					requestItemId);
			break;
		}
		return rpaObjItr;
	}

	/**
	 * Adds context lines for the action id and whichever request, item and offering ids are
	 * resolved, plus both property sets, and uses the request's domain as the business unit when
	 * the request is loaded.
	 */
	private void postMessageAlert(String severity, String message) {
		String source = "SYSTEM";
		String otherInfo1 = "Rule Action ID:" + actionProperties.getProperty("action_id");
		if (requestId != -1) {
			otherInfo1 += Constants.NEW_LINE + "RequestID:" + requestId;
		}
		if (requestItemId != -1) {
			otherInfo1 += Constants.NEW_LINE + "Request Item ID:" + requestItemId;
			if (subDetailObj != null) {
				otherInfo1 += Constants.NEW_LINE + "Offering ID:" + subDetailObj.getOfferingID();
				otherInfo1 += Constants.NEW_LINE + "Offering Group ID:" + subDetailObj.getGroupID();
			}
		}

		String otherInfo2 = "Request Email Action Properties: " + actionProperties.toString();
		// String.valueOf prints "null" when the alert is raised before run stores the event
		// properties.
		String otherInfo3 = "Event Properties: " + String.valueOf(eventProperties);
		String bizUnit = "";
		if (reqObj != null) {
			bizUnit = reqObj.getDomain();
		}
		String userID = "";

		if (Util.isEmpty(severity)) {
			severity = "MAJOR";
		}

		Util.logSystemAlertMessage(message, MSG_ALERT_REQEMAIL_TYPE, source, SERVER_HOST_NAME,
				bizUnit, userID, severity, otherInfo1, otherInfo2, otherInfo3);
	}

	/**
	 * Takes the configured mail_locale, else the JVM language_country, else "en_us". The
	 * configured value "00_00" switches to the request's locale, using characters 4-5 as language
	 * and 2-3 as country, or "en_us" when the request has none.
	 */
	private String getMailLocaleConfig() {
		String mail_locale = null;

		Configuration config = new Configuration();
		ConfigurationObject co = config.getConfigurationObject("USV", "INSTALLED_DEFAULT",
				"mailserver", "mail_locale");

		if (co != null && !Util.isEmpty(co.getValue()))
			mail_locale = co.getValue();

		else
			mail_locale = !Util.isEmpty(System.getProperty("user.language"))
					&& !Util.isEmpty(System.getProperty("user.country"))
							? System.getProperty("user.language") + "_"
									+ System.getProperty("user.country")
							: "en_us";
		if (mail_locale.equalsIgnoreCase("00_00")) {
			String reqlocale = reqObj.getLocale();
			boolean localepopulatedinrequest = !Util.isEmpty(reqlocale);

			String reqlang = (localepopulatedinrequest ? reqlocale.substring(4, 6) : "en");
			String reqcntry = (localepopulatedinrequest ? reqlocale.substring(2, 4) : "us");
			mail_locale = reqlang + "_" + reqcntry;
		}
		return mail_locale;
	}

	private UsmLocale getDefaultMailLocaleInfo() {
		String mail_locale = getMailLocaleConfig();
		// Expects the form "ll_cc": characters 0-1 give the language and 3-4 the country, so
		// "en_us" becomes Locale("en", "us"); a string shorter than five characters throws.
		return UsmLocale.getInstance(new Locale(mail_locale.substring(0, 2), mail_locale.substring(3, 5)),
				new Locale(mail_locale.substring(0, 2), mail_locale.substring(3, 5)));
	}

	/**
	 * Uses the locale stored on the request when it has one, slicing it the same way as
	 * getMailLocaleConfig, otherwise falls back to the default mail locale.
	 */
	private UsmLocale getBrowserLocaleInfo() {

		String lang = null;
		String country = null;
		UsmLocale locale = null;
		String reqlocale = reqObj.getLocale();
		boolean localepopulatedinrequest = !Util.isEmpty(reqlocale);
		if (localepopulatedinrequest) {
			lang = reqlocale.substring(4, 6);
			country = reqlocale.substring(2, 4);
			locale = UsmLocale.getInstance(new Locale(lang, country),
					new Locale(lang, country));
		} else {
			locale = getDefaultMailLocaleInfo();
		}

		return locale;
	}

	/**
	 * An empty emaillocale uses the default mail locale, "00_00" uses the request's locale, and
	 * any other value is parsed as "ll_cc".
	 */
	private UsmLocale getMailLocaleInfo(String maillocale) {
		UsmLocale usermaillocale = null;

		if (Util.isEmpty(maillocale)) {
			usermaillocale = getDefaultMailLocaleInfo();
		} else if (maillocale.equalsIgnoreCase("00_00")) {
			usermaillocale = getBrowserLocaleInfo();
		} else {
			usermaillocale = UsmLocale.getInstance(
					new Locale(maillocale.substring(0, 2), maillocale.substring(3, 5)),
					new Locale(maillocale.substring(0, 2), maillocale.substring(3, 5)));
		}

		return usermaillocale;
	}

	/**
	 * Used for both subject and body. Text containing "|!" is parsed into named entries; the entry
	 * named by the locale directory wins, then the "icusen" entry, and if neither is non-empty the
	 * text is returned unchanged.
	 */
	private String getSubjectByLocale(String subject, String locale) {
		log.debug("getSubjectByLocale-subject:" + subject);
		log.debug("getSubjectByLocale-locale:" + locale);
		String return_subject = subject;
		if (subject.indexOf("|!") != -1) {
			Properties p = Util.convertStringDataToProperties("DO_NOT_ESCAPE_ARGS" + subject);
			String locale_subject = Util.getValueByName(p, locale);
			if (Util.isEmpty(locale_subject)) {
				String default_lang_subject = Util.getValueByName(p, "icusen");
				if (!Util.isEmpty(default_lang_subject)) {
					return_subject = default_lang_subject;
				} // if - default_lang_subject is not empty
			} // if -locale_subject is empty
			else {
				return_subject = locale_subject;
			} // else - locale subject is not empty
		} // if - pipe separated localized subject is available
		return return_subject;
	}

	private void sendEmail(Map<String, String> reqEmailData) throws Exception {
		// Checking conditions for mail to be sent
		String reqlocale = reqObj.getLocale();
		boolean localepopulatedinrequest = !Util.isEmpty(reqlocale);

		String reqlang = (localepopulatedinrequest ? reqlocale.substring(4, 6)
				: null);
		String reqcntry = (localepopulatedinrequest ? reqlocale.substring(2, 4)
				: null);
		String emaillocale = reqEmailData.get("emaillocale");
		// The locale chosen from the emaillocale property decides both the localized text and the
		// user context below.
		UsmLocale userlocale = getMailLocaleInfo(emaillocale);
		String iclocale = userlocale.getLocaleDirectoryName();
		String eFromName = reqEmailData.get("fromname");
		String eFromEmail = reqEmailData.get("fromemail");
		String eTo = reqEmailData.get("to");
		String eCC = reqEmailData.get("cc");
		String eBCC = reqEmailData.get("bcc");
		String eSubject = reqEmailData.get("subject");
		eSubject = getSubjectByLocale(eSubject, iclocale);

		String eMessage = reqEmailData.get("msgbody");
		eMessage = getSubjectByLocale(eMessage, iclocale);

		String requestedForUserId = reqEmailData.get("requested_for_user_id");
		String domain = reqEmailData.get("domain");
		// Only the exact value "1" includes request details; this call needs inclreqdetail to be
		// present in the map.
		boolean includeReqDetailsFlag = reqEmailData.get("inclreqdetail")
				.equals(INCLUDE_REQUEST_DETAILS);

		// At least one of To, CC or BCC must be non-blank after trimming, or the plain Exception
		// below is reported by run's general handler.
		if (((eTo != null) && (eTo.trim().length() > 0))
				|| ((eCC != null) && (eCC.trim().length() > 0))
				|| ((eBCC != null) && (eBCC.trim().length() > 0))) {
			ContentInfo context = new ContentInfo();

			// A logged-in context for the requested-for user, with the chosen locale, is installed
			// through Util.setContentInfo before the send call.
			User user = ContactHelper.getUser(requestedForUserId);
			LoggedInUser loggedInUser = LoggedInUser.createInstance(user,
					user.getDefaultDomain(), userlocale, null);
			context.initialize(loggedInUser);
			Util.setContentInfo(context);

			RequestServiceImplUtil requestServiceUtil = new RequestServiceImplUtil();
			// The full data map is passed along with the resolved ids, localized subject and body,
			// and recipients.
			requestServiceUtil.sendRequestEmail(requestId, requestItemId,
					includeReqDetailsFlag, eFromEmail, eFromName, "", eTo, eCC, eBCC,
					eSubject, eMessage, true, reqEmailData);
		} else {
			Exception ex = new Exception("Invalid Request Email Parameters.");
			log.error("Invalid Request Email Parameters.");
			throw ex;
		}
	}

}
