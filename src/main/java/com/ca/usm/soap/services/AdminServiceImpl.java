/*
 * Exposes administrative SOAP operations: login and logout, posting events and alerts, sending
 * email, starting monthly aggregation, health checks, configuration reads, user sync-up, and
 * create/read/update/delete of rules and rule actions. Nearly every operation first checks the
 * caller's session through the inherited validateSession; the no-argument health checks and
 * getITPAMConnectionStatus are the exceptions. After that, each operation validates its input and
 * hands the work to a helper such as EventManager, Util, SysStat, ConfigurationManagerDefaultImpl,
 * SyncUpUtility or AdminServiceImplUtil. Failures from those helpers are mostly turned into
 * WebServiceException carrying the original message. User and tenant identity for events comes
 * from the base class state of the validated session.
 */
package com.ca.usm.soap.services;

import com.ca.eiam.SafeContext;
import com.ca.usm.common.Configuration;
import com.ca.usm.common.Install;
import com.ca.usm.contentInterface.IncorrectDataException;
import com.ca.usm.dataprocessor.SysStat;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.events.EventManager;
import com.ca.usm.events.EventObject;
import com.ca.usm.soap.axisInterfaces.Action;
import com.ca.usm.soap.axisInterfaces.Alert;
import com.ca.usm.soap.axisInterfaces.ContentAccessDeniedException;
import com.ca.usm.soap.axisInterfaces.Email;
import com.ca.usm.soap.axisInterfaces.Event;
import com.ca.usm.soap.axisInterfaces.InvalidFormatException;
import com.ca.usm.soap.axisInterfaces.ItemNotFoundException;
import com.ca.usm.soap.axisInterfaces.NameValuePair;
import com.ca.usm.soap.axisInterfaces.PamAction;
import com.ca.usm.soap.axisInterfaces.PropertyNotSetException;
import com.ca.usm.soap.axisInterfaces.Rule;
import com.ca.usm.soap.axisInterfaces.RuleAction;
import com.ca.usm.soap.axisInterfaces.WebServiceException;
import com.ca.usm.system.configuration.ConfigurationManager;
import com.ca.usm.system.configuration.ConfigurationManagerDefaultImpl;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.User;
import com.ca.usm.user.security.authentication.EiamAuthHelper;
import com.ca.usm.util.Util;
import com.ca.usm.util.mail.EmailMessage;
import com.ca.usm.util.mail.EmailSender;
import com.ca.usm.util.syncutil.SyncUpUtility;
import com.ca.usm.webservices.AbstractWebserviceManager;
import com.ca.usm.webservices.ITPAMWebserviceManager;
import com.ca.usm.webservices.WebserviceManagerFactory;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Each public method is one web service operation; the class keeps no state of its own besides the
 * logger, and session and user identity come from the CWebService base class.
 */
public class AdminServiceImpl extends CWebService {
	private static final Log log = LogFactory.getLog(AdminServiceImpl.class);

	/**
	 * Delegates to the base class login and returns its session ID; any failure, checked or
	 * unchecked, is logged at debug level and rethrown as WebServiceException with only the
	 * original message.
	 */
	@Override
	public String logIn(String userID, String password,
			String businessunit) throws WebServiceException {
		String sessionID = null;
		try {
			sessionID = super.logIn(userID, password, businessunit);
		} catch (Exception e) {
			log.debug("SOAPTENSVC002", e);
			throw new WebServiceException(e.getMessage());
		}
		return sessionID;
	}

	/**
	 * Same pattern as logIn, but authenticates with an artifact token instead of user ID and
	 * password.
	 */
	@Override
	public String logInToken(String artifact) throws WebServiceException {
		String sessionID = null;
		try {
			sessionID = super.logInToken(artifact);
		} 
		catch (Exception e) {
			log.debug("SOAPACTSVC002", e);
			throw new WebServiceException(e.getMessage());
		}
		return sessionID;
	}

	@Override
	public void logOut(String sessionID) {
		super.logOut(sessionID);
	}

	/**
	 * Convenience form of postEventWithDetails that passes null for both oldValues and newValues,
	 * so the posted event never carries a detail record.
	 */
	public void postEvent(String sessionID, String compName, String nspPath,
			String tranName, String tranEvtType, String tranType,
			String tranDesc, String objectID, boolean isPartial) throws
			WebServiceException,
			ContentAccessDeniedException,ItemNotFoundException,
			RemoteException, PropertyNotSetException,
			InvalidFormatException {
		// Call the actual web service
		postEventWithDetails(sessionID, compName, nspPath, tranName,
				tranEvtType, tranType, tranDesc, objectID, isPartial,
				null, null);
	}

	/**
	 * Validates the session and each required field, builds an EventObject for the session's user
	 * and tenant, optionally attaches old and new property sets parsed from the two value strings,
	 * and posts it through the EventManager singleton. Validation failures surface as
	 * PropertyNotSetException or InvalidFormatException; anything else raised while building or
	 * posting becomes WebServiceException.
	 */
	public void postEventWithDetails(String sessionID, String compName,
			String nspPath, String tranName, String tranEvtType,
			String tranType, String tranDesc, String objectID, boolean isPartial,
			String oldValues, String newValues) throws
			WebServiceException,
			ContentAccessDeniedException,ItemNotFoundException,
			RemoteException,
			PropertyNotSetException, InvalidFormatException {

		// The session check runs before any input validation, so a bad session is reported even
		// when the other arguments are also invalid.
		if (!super.validateSession(sessionID)) {
			throw new ContentAccessDeniedException("Session violation");
		}
		
		//Input params validation
		if(Util.isEmpty(compName)){
			throw new PropertyNotSetException("The value for compName cannot be NULL or empty");
		}
		else{
			// Trimming here matters because the trimmed value, not the raw argument, is what goes
			// into the EventObject; for example " commondb " passes the case-insensitive check and
			// is stored as "commondb".
			compName = compName.trim();
			if(!compName.equalsIgnoreCase("COMMONDB") && !compName.equalsIgnoreCase("LOGICAL"))
				throw new InvalidFormatException("Invalid value set for compName, valid values are COMMONDB, LOGICAL");
		}
		
		// nspPath and tranName are only checked for being present; their content is not validated
		// here.
		if(Util.isEmpty(nspPath)){
			throw new PropertyNotSetException("The value for nspPath cannot be NULL or empty");
		}
		
		if(Util.isEmpty(tranName)){
			throw new PropertyNotSetException("The value for tranName cannot be NULL or empty");
		}
		
		if(Util.isEmpty(tranEvtType)){
			throw new PropertyNotSetException("The value for tranEvtType cannot be NULL or empty");
		}
		else{
			// The check is case-insensitive and the value keeps the caller's casing, so
			// "object_created" is accepted and stored as given.
			tranEvtType = tranEvtType.trim();
			if(!tranEvtType.equalsIgnoreCase("OBJECT_CREATED") &&
					!tranEvtType.equalsIgnoreCase("OBJECT_CHANGED") &&
					!tranEvtType.equalsIgnoreCase("OBJECT_DELETED") && 
					!tranEvtType.equalsIgnoreCase("OBJECT_MODIFIED"))
				throw new InvalidFormatException("Invalid value set for tranEvtType, valid values are OBJECT_CREATED, OBJECT_CHANGED, OBJECT_DELETED, OBJECT_MODIFIED");
		}
		
		if(Util.isEmpty(tranType)){
			throw new PropertyNotSetException("The value for tranType cannot be NULL or empty");
		}
		else{
			// tranType accepts only DATABASE or LOGICAL, compared without case after trimming.
			tranType = tranType.trim();
			if(!tranType.equalsIgnoreCase("DATABASE") &&
					!tranType.equalsIgnoreCase("LOGICAL"))
				throw new InvalidFormatException("Invalid value set for tranType, valid values are DATABASE, LOGICAL");
		}

		// Build the event and post it to the event manager
		try {
			log.debug("In CRuleAdmin.postEvent(): " + compName);
			// User and tenant IDs come from the base class rather than the request, so events are
			// always attributed to the identity behind the already validated session.
			String userID = getUserId();
			String tenantID = getTenantId();
			EventObject evtObj = new EventObject(userID, tenantID, compName,
					nspPath, tranName, tranEvtType, tranType,tranDesc,objectID);

			// Both property sets start empty and are only filled when the matching values string
			// is non-empty; an event with neither set filled is posted without any detail.
			Properties oldProps = new Properties();
			Properties newProps = new Properties();
			Vector<String> topStrs, props;
			String propName, propVal;
			// Util.getArgs splits the string into entries and Util.getSubArgs splits each entry;
			// an entry must yield exactly two parts, name then value, or the whole post fails
			// before anything is sent.
			if (oldValues != null && !oldValues.equalsIgnoreCase("")
					&& oldValues.length() > 0) {
				topStrs = Util.getArgs(oldValues);
				for (int i = 0; i < topStrs.size(); i++) {
					props = Util.getSubArgs(topStrs.elementAt(i));
					if (props.size() != 2) {
						throw new InvalidFormatException("The format of old values:"
										+ topStrs.elementAt(i)
										+ " is invalid.Please follow the format as specified in the documentation.The values cannot contain the delimiters '!' and '|'.");
					}

					propName = props.elementAt(0);
					propVal = props.elementAt(1);
					// Each property key gets the suffix "!String", so an entry split into
					// ["status", "open"] is stored as key "status!String" with value "open"; a
					// repeated name overwrites the earlier value.
					oldProps.setProperty(propName + "!String", propVal);
				}
			}
			if (newValues != null && !newValues.equalsIgnoreCase("")
					&& newValues.length() > 0) {
				topStrs = Util.getArgs(newValues);
				for (int i = 0; i < topStrs.size(); i++) {
					props = Util.getSubArgs(topStrs.elementAt(i));
					if (props.size() != 2) {
						throw new InvalidFormatException("The format of new values:"
										+ topStrs.elementAt(i)
										+ " is invalid.Please follow the format as specified in the documentation.The values cannot contain the delimiters '!' and '|'.");
					}

					propName = props.elementAt(0);
					propVal = props.elementAt(1);
					newProps.setProperty(propName + "!String", propVal);
				}
			}
			// The detail is attached when at least one side has entries, so a change with only old
			// values or only new values still records that side.
			if (oldProps.size() != 0 || newProps.size() != 0) {
				evtObj.addDetail(oldProps, newProps);
			}
			EventManager evtMgr = EventManager.getEventManager();
			evtMgr.postEvent(evtObj);
		} catch(InvalidFormatException e){
			// Format errors from value parsing are rethrown as is so callers can tell them apart
			// from general failures, which the next catch wraps.
			throw e;
		} catch (Exception ex) {
			// Any other failure, including one raised inside EventManager, is logged and turned
			// into WebServiceException with the original message.
			log.error("SOAPADS006", ex);
			throw new WebServiceException(ex.getMessage());
		}
	}

	/**
	 * Same validation and posting flow as postEventWithDetails, but all fields, including the old
	 * and new value strings, are read from an Event object.
	 */
	public void postEventWithObj(String sessionID, Event evt) throws
			WebServiceException,
			ContentAccessDeniedException,ItemNotFoundException,
			RemoteException,
			PropertyNotSetException, InvalidFormatException {

		if (!super.validateSession(sessionID)) {
			throw new ContentAccessDeniedException("Session violation");
		}
		
		if(evt == null){
			throw new PropertyNotSetException("The event Object cannot be NULL");
		}
		else{
			// An Event may carry its own session ID; it is only enforced when present, and a
			// mismatch with the calling session is reported as a missing-property error rather
			// than an access error.
			String eventSessionID = evt.getSessionID();
			//Validate sessionID of the Event object. If it is not null and different from the presented sessionID throw exception.
			if(eventSessionID!=null && !eventSessionID.equals(sessionID)){
				throw new PropertyNotSetException("The SessionID of the event Object is invalid.");
			}
		}
		
		//Getting event information.
		String compName = evt.getCompName();
		// Fields are copied out once so that the trimmed values used in validation are the ones
		// passed to the EventObject.
		String nspPath = evt.getNspPath();
		String tranName = evt.getTranName();
		String tranEvtType = evt.getTranEvtType();
		String tranType = evt.getTranType();
		
		//Input params validation
		if(Util.isEmpty(compName)){
			throw new PropertyNotSetException("The value for compName cannot be NULL or empty");
		}
		else{
			compName = compName.trim();
			if(!compName.equalsIgnoreCase("COMMONDB") && !compName.equalsIgnoreCase("LOGICAL"))
				throw new InvalidFormatException("Invalid value set for compName, valid values are COMMONDB, LOGICAL");
		}
		
		if(Util.isEmpty(nspPath)){
			throw new PropertyNotSetException("The value for nspPath cannot be NULL or empty");
		}
		
		if(Util.isEmpty(tranName)){
			throw new PropertyNotSetException("The value for tranName cannot be NULL or empty");
		}
		
		if(Util.isEmpty(tranEvtType)){
			throw new PropertyNotSetException("The value for tranEvtType cannot be NULL or empty");
		}
		else{
			tranEvtType = tranEvtType.trim();
			if(!tranEvtType.equalsIgnoreCase("OBJECT_CREATED") &&
					!tranEvtType.equalsIgnoreCase("OBJECT_CHANGED") &&
					!tranEvtType.equalsIgnoreCase("OBJECT_DELETED") &&
					!tranEvtType.equalsIgnoreCase("OBJECT_MODIFIED"))
				throw new InvalidFormatException("Invalid value set for tranEvtType, valid values are OBJECT_CREATED, OBJECT_CHANGED, OBJECT_DELETED, OBJECT_MODIFIED");
		}
		
		if(Util.isEmpty(tranType)){
			throw new PropertyNotSetException("The value for tranType cannot be NULL or empty");
		}
		else{
			tranType = tranType.trim();
			if(!tranType.equalsIgnoreCase("DATABASE") &&
					!tranType.equalsIgnoreCase("LOGICAL"))
				throw new InvalidFormatException("Invalid value set for tranType, valid values are DATABASE, LOGICAL");
		}

		// Build the event and post it to the event manager
		try {
			log.debug("In CRuleAdmin.postEvent(): " + evt.getCompName());
			String userID = getUserId();
			String tenantID = getTenantId();
			// Description and object ID are passed straight from the Event without any check, so
			// both may be null.
			EventObject evtObj = new EventObject(userID, tenantID, compName,
					nspPath, tranName, tranEvtType, tranType, evt.getTranDesc(),evt.getObjectID());

			Properties oldProps = new Properties();
			Properties newProps = new Properties();
			Vector<String> topStrs, props;
			String propName, propVal;
			// The detail strings follow the same name/value format as in postEventWithDetails and
			// go through identical parsing below.
			String oldValues = evt.getOldValues();
			String newValues = evt.getNewValues();
			if (oldValues != null && !oldValues.equalsIgnoreCase("")
					&& oldValues.length() > 0) {
				topStrs = Util.getArgs(oldValues);
				for (int i = 0; i < topStrs.size(); i++) {
					props = Util.getSubArgs(topStrs.elementAt(i));
					if (props.size() != 2) {
						throw new InvalidFormatException("The format of old values:"
										+ topStrs.elementAt(i)
										+ " is invalid.Please follow the format as specified in the documentation.The values cannot contain the delimiters '!' and '|'.");
					}

					propName = props.elementAt(0);
					propVal = props.elementAt(1);
					oldProps.setProperty(propName + "!String", propVal);
				}
			}
			if (newValues != null && !newValues.equalsIgnoreCase("")
					&& newValues.length() > 0) {
				topStrs = Util.getArgs(newValues);
				for (int i = 0; i < topStrs.size(); i++) {
					props = Util.getSubArgs(topStrs.elementAt(i));
					if (props.size() != 2) {
						throw new InvalidFormatException("The format of new values:"
										+ topStrs.elementAt(i)
										+ " is invalid.Please follow the format as specified in the documentation.The values cannot contain the delimiters '!' and '|'.");
					}

					propName = props.elementAt(0);
					propVal = props.elementAt(1);
					newProps.setProperty(propName + "!String", propVal);
				}
			}
			if (oldProps.size() != 0 || newProps.size() != 0) {
				evtObj.addDetail(oldProps, newProps);
			}
			EventManager evtMgr = EventManager.getEventManager();
			evtMgr.postEvent(evtObj);
		} catch (InvalidFormatException e){
			// Keeps InvalidFormatException distinct from the generic WebServiceException wrapping
			// below.
			throw e;
		} catch (Exception ex) {
			log.error("SOAPADS006", ex);
			throw new WebServiceException(ex.getMessage());
		}
	}

	/**
	 * After a successful session check this operation does nothing except log a warning; it never
	 * throws unless the session is invalid.
	 */
	public void reinitializeEM(String sessionID) throws
			WebServiceException,
			ContentAccessDeniedException,ItemNotFoundException,
			RemoteException, PropertyNotSetException,
			InvalidFormatException {
		if (!super.validateSession(sessionID)) {
			throw new ContentAccessDeniedException("Session violation");
		}
		try{
			// The surrounding try only guards the log call, so this operation has no other effect.
			log.warn("reinitializeEM operation is no longer supported");
		} catch(Exception ex){
			log.error("SOAPADS008", ex);
			throw new WebServiceException(ex.getMessage());
		}
	}

	/**
	 * Returns true when EmailSender accepted the message and false when sending threw; a send
	 * failure is logged and never propagated as an exception.
	 */
	public boolean sendEmail(String sessionID, Email email) throws
			WebServiceException,
			ContentAccessDeniedException,ItemNotFoundException,
			RemoteException, PropertyNotSetException,
			InvalidFormatException {
		if (!super.validateSession(sessionID)) {
			throw new ContentAccessDeniedException("Session violation");
		}
		
		// The builder receives the recipients, subject and body exactly as supplied; no address or
		// content validation happens here before sending.
		EmailMessage emailMessage = new EmailMessage.Builder().
	            							to(email.getEmailTo()).
	            							cc(email.getEmailCC()).
	            							bcc(email.getEmailBCC()).
	            							subject(email.getSubject()).
	            							body(email.getMessage()).build();
		EmailSender emailSender = EmailSender.getInstance();
		// The sender is the EmailSender singleton, so delivery settings are whatever that shared
		// instance holds, not anything chosen per call.
		try{
			emailSender.sendEmail(emailMessage);
		} catch(Exception e){
			log.error("Error sending email", e);
			return false;
		}
		return true;
	}
	
	
	/**
	 * Validates an Alert object's fields, confirms the business unit and user exist, then records
	 * the alert through Util.logSystemAlertMessage and returns the string it produces.
	 */
	public String postAlertWithObj(String sessionID, Alert alert) throws
			WebServiceException,
			ContentAccessDeniedException,ItemNotFoundException,
			RemoteException,
			PropertyNotSetException, InvalidFormatException {
		if (!super.validateSession(sessionID)) {
			throw new ContentAccessDeniedException("Session violation");
		}
		
		if(alert == null){
			throw new PropertyNotSetException("The alert Object cannot be NULL");
		}
		
		//Getting Alert information.
		String logMsg = null;
		String message = alert.getMessage();
		String type = alert.getType();
		String source = alert.getSource();
		// The hostname is checked with Util.isValidHostName instead of an emptiness test, so the
		// exact rule for rejecting it lives in Util.
		String Hostname = alert.getHostname();
		String businessunit = alert.getDomain();
		String severity = alert.getSeverity();
		String userID = alert.getUserID();
		
		//Input params validation
		if(Util.isEmpty(type)){
			throw new PropertyNotSetException("The value for type cannot be NULL or empty");
		}
		else{
			// type must be one of the six listed categories, compared without case after trimming.
			type = type.trim();
			if(!type.equalsIgnoreCase("ICAN_INTERNAL") &&
					!type.equalsIgnoreCase("OS") &&
					!type.equalsIgnoreCase("NETWORK") &&
					!type.equalsIgnoreCase("STORAGE") &&
					!type.equalsIgnoreCase("THIRD_PARTY") &&
					!type.equalsIgnoreCase("WORKFLOW"))
				throw new InvalidFormatException("Invalid value set for type, valid values are ICAN_INTERNAL, OS, NETWORK, STORAGE, THIRD_PARTY, WORKFLOW");
		}
		
		if(Util.isEmpty(source)){
			throw new PropertyNotSetException("The value for source cannot be NULL or empty");
		}
		
		if(!Util.isValidHostName(Hostname)){
			throw new PropertyNotSetException("The value for hostname is not valid");
		}
		
		if(Util.isEmpty(businessunit)){
			throw new PropertyNotSetException("The value for businessunit cannot be NULL or empty");
		}
		else{
			// A non-empty business unit must also resolve to an existing tenant; otherwise the
			// alert is refused before any user lookup.
			if(TenantHelper.getTenant(businessunit)==null)
				throw new PropertyNotSetException("The businessunit doesn't exist");
		}
		
		// Severity is optional: null skips the check, and after trimming only values longer than
		// one character are compared, so "" or "X" pass unchecked while "HIGH" is rejected.
		if(severity!=null){
			severity = severity.trim();
			if(severity.length()>1){
				if(!severity.equalsIgnoreCase("DOWN") &&
						!severity.equalsIgnoreCase("CRITICAL") &&
						!severity.equalsIgnoreCase("MAJOR") &&
						!severity.equalsIgnoreCase("MINOR") &&
						!severity.equalsIgnoreCase("NORMAL") &&
						!severity.equalsIgnoreCase("INFORMATIONAL"))
					throw new InvalidFormatException("Invalid value set for severity, valid values are DOWN, CRITICAL, MAJOR, MINOR, NORMAL, INFORMATIONAL");
			}
		}
		
		// The user ID comes from the Alert object, not from the session, so an alert can be raised
		// on behalf of another existing user.
		if(Util.isEmpty(userID)){
			throw new PropertyNotSetException("The value for userID of Alert object cannot be empty.");
		}

		try {
			//check for user existence
			User userTest = ContactHelper.getUser(userID);
			// A user whose status is 1 is treated as inactive and refused, just like a user that
			// does not exist.
			if (userTest == null) {
				throw new WebServiceException("User with the userID:" + userID + " doesn't exist.Please contact your administrator");
			} else if (userTest.getStatus() == 1) {
				throw new WebServiceException("User with the userID:" + userID + " is inactive. Please contact your administrator");
			}
			
			log.trace("Preparing to post Alert...");
			// message and the three otherInfo fields are passed through without validation; the
			// returned log message is the operation's result.
			logMsg = Util.logSystemAlertMessage(message, type, source, Hostname, businessunit, userID, severity, alert.getOtherInfo1(), alert.getOtherInfo2(), alert.getOtherInfo3());

		} catch (PropertyNotSetException e) {
			// The user-related WebServiceException thrown above is caught by the general handler
			// below and rewrapped with the same message, so callers still see its text.
			throw e;
		} catch (Exception ex) {
			// Throwing WebServiceException on all other exceptions
			throw new WebServiceException(ex.getMessage());
		}
		return logMsg;
	}
	
	/**
	 * Parameter-based twin of postAlertWithObj with the same validation order and rules; the two
	 * differ only in how exceptions from the user lookup and logging step are reported.
	 */
	public String postAlert(String sessionID, String message, String type,
			String source, String Hostname, String businessunit, String userID,
			String severity, String otherInfo1, String otherInfo2, String otherInfo3) throws
			WebServiceException,
			ContentAccessDeniedException,ItemNotFoundException,
			RemoteException, PropertyNotSetException,
			InvalidFormatException {

		if (!super.validateSession(sessionID)) {
			throw new ContentAccessDeniedException("Session violation");
		}
		
		//Input params validation
		if(Util.isEmpty(type)){
			throw new PropertyNotSetException("The value for type cannot be NULL or empty");
		}
		else{
			type = type.trim();
			if(!type.equalsIgnoreCase("ICAN_INTERNAL") &&
					!type.equalsIgnoreCase("OS") &&
					!type.equalsIgnoreCase("NETWORK") &&
					!type.equalsIgnoreCase("STORAGE") &&
					!type.equalsIgnoreCase("THIRD_PARTY") &&
					!type.equalsIgnoreCase("WORKFLOW"))
				throw new InvalidFormatException("Invalid value set for type, valid values are ICAN_INTERNAL, OS, NETWORK, STORAGE, THIRD_PARTY, WORKFLOW");
		}
		
		if(Util.isEmpty(source)){
			throw new PropertyNotSetException("The value for source cannot be NULL or empty");
		}
		
		if(!Util.isValidHostName(Hostname)){
			throw new PropertyNotSetException("The value for hostname is not valid");
		}
		
		if(Util.isEmpty(businessunit)){
			throw new PropertyNotSetException("The value for businessunit cannot be NULL or empty");
		}
		else{
			if(TenantHelper.getTenant(businessunit)==null)
				throw new PropertyNotSetException("The businessunit doesn't exist");
		}
		
		if(severity!=null){
			severity = severity.trim();
			if(severity.length()>1){
				if(!severity.equalsIgnoreCase("DOWN") &&
						!severity.equalsIgnoreCase("CRITICAL") &&
						!severity.equalsIgnoreCase("MAJOR") &&
						!severity.equalsIgnoreCase("MINOR") &&
						!severity.equalsIgnoreCase("NORMAL") &&
						!severity.equalsIgnoreCase("INFORMATIONAL"))
					throw new InvalidFormatException("Invalid value set for severity, valid values are DOWN, CRITICAL, MAJOR, MINOR, NORMAL, INFORMATIONAL");
			}
		}
		
		if(Util.isEmpty(userID)){
			throw new PropertyNotSetException("The value for userID cannot be empty.");
		}

		// Stays null only if an exception prevents logSystemAlertMessage from running, and in that
		// case the method throws instead of returning it.
		String logMsg = null;
		try {
			//check for user existence
			User userTest = ContactHelper.getUser(userID);
			if (userTest == null) {
				throw new WebServiceException("User with the userID:" + userID + " doesn't exist.Please contact your administrator");
			} else if (userTest.getStatus() == 1) {
				throw new WebServiceException("User with the userID:" + userID + " is inactive. Please contact your administrator");
			}
			
			log.trace("Preparing to post Alert...");
			logMsg = Util.logSystemAlertMessage(message, type, source, Hostname, businessunit, userID, severity, otherInfo1, otherInfo2, otherInfo3);

		} catch (PropertyNotSetException e) {
			throw e;
		} catch (WebServiceException e) {
			// Unlike postAlertWithObj, the missing or inactive user exceptions are rethrown
			// directly here rather than being rewrapped.
			throw e;
		} catch (Exception ex) {
			// Any other failure is logged and replaced with a fixed generic message, so the
			// original cause is visible only in the log.
			log.error("Exception occurred while sending email.", ex);
			throw new WebServiceException("Error sending email.");
		}
		return logMsg;
	}
	
	
	

	/**
	 * Returns the integer status reported by SysStat.getSystemStatus after a session check. The
	 * listed checked exceptions pass through unchanged; anything else is logged and wrapped.
	 */
	public int getDataMediationSystemStatus( String sessionID )throws
			WebServiceException,
			ContentAccessDeniedException,ItemNotFoundException,
			RemoteException, PropertyNotSetException,
			InvalidFormatException {
		//validate the session
		try{
			if (!super.validateSession(sessionID)) 
				throw new ContentAccessDeniedException("Session violation");
			
			return SysStat.getSystemStatus();
			
		} catch (PropertyNotSetException e){
			// These catches exist so that the typed exceptions are not swallowed by the final
			// generic catch and rewrapped.
			throw e;
		} catch (InvalidFormatException e){
			throw e;
		} catch (ContentAccessDeniedException e){
			throw e;
		} catch (WebServiceException e){
			throw e;
		} catch (RemoteException e){
			throw e;
		} catch (Exception ex) {
			log.error("Exception occurred while getting DM Status", ex);
			throw new WebServiceException("Error starting Aggregation:" + ex.getMessage());
		}
	}
	
	/**
	 * Starts aggregation over an inclusive date range. The caller must be a service provider
	 * administrator, both dates must match MM/dd/yyyy, and the data mediation system status
	 * decides whether anything is started; the method returns a status code either way.
	 */
	public int startMonthlyAggregation( String sessionID, String startDate, String endDate )throws
		WebServiceException,
		ContentAccessDeniedException,ItemNotFoundException,
		RemoteException, PropertyNotSetException,
		InvalidFormatException {
		if (!super.validateSession(sessionID)) {
			throw new ContentAccessDeniedException("Session violation");
		}
		// The administrator check applies only when a user object is available for the session; a
		// user that is not an SP admin is refused with the user's ID in the message.
		LoggedInUser loggedInUsrObj = getUserObj();
		if(loggedInUsrObj!=null && !loggedInUsrObj.isSPAdmin())
			throw new ContentAccessDeniedException("Logged In User : '"+loggedInUsrObj.getUserID()+"' does not have access to call startMonthlyAggregation method ");
			
		//Input params not null validation
		if(Util.isEmpty(startDate)){
			throw new PropertyNotSetException("The value for startDate cannot be NULL or empty");
		}
		if(Util.isEmpty(endDate)){
			throw new PropertyNotSetException("The value for endDate cannot be NULL or empty");
		}
		
		// Date checks run inside the try so that a failure in Util.validDate itself is wrapped,
		// while the InvalidFormatException raised here is rethrown unchanged by the catch below.
		try{
			//	validate Start date
			if (!Util.validDate(startDate, "MM/dd/yyyy"))                  
				throw new InvalidFormatException("Invalid Start Date - " + startDate + ". Date must be a valid date and in the following format - " + "MM/dd/yyyy");
			
			//	validate End date
			if (!Util.validDate(endDate, "MM/dd/yyyy"))
				throw new InvalidFormatException("Invalid End Date - " + endDate + ". Date must be a valid date and in the following format - " + "MM/dd/yyyy");
			
			// The argument vector is positional: two fixed "1" values, then the start date at the
			// start of its day and the end date at the end of its day, so "MM/dd/yyyy" becomes
			// "MM/dd/yyyy 00:00:00" and "MM/dd/yyyy 23:59:59".
			Vector<String> args = new Vector<String>();
			args.add(0, "1");
			args.add(1, "1");
			args.add(2, startDate + " 00:00:00");
			args.add(3, endDate +" 23:59:59");
			
			//	Check DataMediation System Status 
			int status = getDataMediationSystemStatus(sessionID);
			//	For statuses 1, 2, 5 and 6 return without starting the aggregation
			if (status == 1 || status == 2 || status == 5 || status == 6)
				return status;
			
			// This point is reached only when the status read just before is not 1, 2, 5 or 6; for
			// those four codes that earlier status is returned unchanged and nothing is started.
			SysStat sys = new SysStat();
			sys.updateStatus(args);
			
			// Reads the status again after the update so the caller sees the state produced by
			// updateStatus; this call revalidates the same session.
			return getDataMediationSystemStatus(sessionID);
			
		} catch (PropertyNotSetException e){
			throw e;
		} catch (InvalidFormatException e){
			throw e;
		} catch (ContentAccessDeniedException e){
			throw e;
		} catch (WebServiceException e){
			throw e;
		} catch (RemoteException e){
			throw e;
		} catch (Exception ex) {
			log.error("Exception occurred while starting Aggregation", ex);
			throw new WebServiceException("Error starting Aggregation:" + ex.getMessage());
		}
	}
	
	/**
	 * Obtains a session ID from an external web service through the manager chosen by the factory
	 * for the given fixed arguments and returns the integer from manager.login().
	 */
	public int getServiceDeskSession(String sessionID) throws WebServiceException, ContentAccessDeniedException, RemoteException
	{
		// The -1 starting value is never returned, because every path either assigns the login
		// result or throws.
		int ws_sessionID = -1;
		try 
		{
			if(!super.validateSession(sessionID))
			{
				throw new ContentAccessDeniedException("Login Session Violation");
			}
			// The three string arguments are fixed, so every caller is routed to the same
			// configured manager.
			AbstractWebserviceManager manager = WebserviceManagerFactory.getInstance().getWebserviceManager("USV", "INSTALLED_DEFAULT", "servicedesk");
			ws_sessionID =  manager.login();
		}
		catch (ContentAccessDeniedException e){
			throw e;
		} catch (WebServiceException e){
			throw e;
		} catch (RemoteException e){
			throw e;
		} catch (Exception e) {
			log.error("SOAPTENSVC002", e);
			throw new WebServiceException(e.getMessage());
		}
		return ws_sessionID;
	}
	
	/**
	 * Returns the hosts that Install reports for a product code and version, or null when Install
	 * returns no set.
	 */
	public String[] getHosts( String sessionID, String productCode, String version )throws
		WebServiceException,
		ContentAccessDeniedException{
		
		if (!super.validateSession(sessionID)) {
			throw new ContentAccessDeniedException("Session violation");
		}
		
		String[] hostsArray = null;
		try{
			// productCode and version are passed on without checks; Install decides what null or
			// unknown values mean.
			Set<String> hosts = Install.getHosts( productCode, version );
			
			if(hosts!=null){
				hostsArray = new String[hosts.size()];
				// The array is pre-sized to the set's size, so toArray fills it in place; an empty
				// set gives a zero-length array rather than null.
				hostsArray = hosts.toArray(hostsArray);			
			}
		}
		catch(Exception ex){
			// WebServiceException.getCustomMessage formats the cause, so the text differs from the
			// plain getMessage used by other operations.
			throw new WebServiceException("Error getting hosts:"+ WebServiceException.getCustomMessage(ex));
		}
		
		return hostsArray;
	}
	
	/**
	 * Returns the configuration value stored under group "eventmanagement" and name
	 * "mq_credentials" to any caller with a valid session.
	 */
	public String getMQCredentials(String sessionID) throws WebServiceException, ContentAccessDeniedException{
		
		if (!super.validateSession(sessionID)) {
			throw new ContentAccessDeniedException("Session violation");
		}
		
		return Configuration.getConfigurationValue("eventmanagement", "mq_credentials");
	}

	/**
	 * Reads one system configuration value and returns it as text; a missing value returns null
	 * rather than the string "null".
	 */
	public String getConfigurationValue(String sessionId, String configGroup, String configName) throws ContentAccessDeniedException, WebServiceException {
		if (!super.validateSession(sessionId)) {
			throw new ContentAccessDeniedException("Session violation");
		}
		ConfigurationManager mgr = new ConfigurationManagerDefaultImpl();
		try {
			Object value = mgr.getSystemConfigValue(configGroup, configName);
			if (value == null) {
				return null;
			} else {
				// String.valueOf converts non-string values, so a stored number such as 30 is
				// returned as "30".
				return String.valueOf(value);
			}
		} catch (IllegalArgumentException e) {
			// Only IllegalArgumentException from the configuration manager is converted; other
			// runtime exceptions propagate unchanged.
			throw new WebServiceException(e.getMessage());
		}
	}

	/**
	 * Returns the map produced by getSystemConfigValues for the group with values in their stored
	 * types, with the same IllegalArgumentException conversion as getConfigurationValue.
	 */
	public Map<String, Object> getConfigurationValues(String sessionId, String configGroup) throws ContentAccessDeniedException, WebServiceException {
		if (!super.validateSession(sessionId)) {
			throw new ContentAccessDeniedException("Session violation");
		}
		ConfigurationManager mgr = new ConfigurationManagerDefaultImpl();
		try {
			return mgr.getSystemConfigValues(configGroup);
		} catch (IllegalArgumentException e) {
			throw new WebServiceException(e.getMessage());
		}
	}
	
	/**
     * This method executes the sync up utility WS call.
     *
     * @param sessionId
     * @param nameValuePairArr sync up settings as name/value pairs
     * @return boolean sync up status
     * @throws WebServiceException
     */
	public boolean executeSyncUpUtility(String sessionId, com.ca.usm.soap.axisInterfaces.NameValuePair[] nameValuePairArr)
            throws WebServiceException, ContentAccessDeniedException, PropertyNotSetException {

		// The session check comes first; the session ID is later passed to SyncUpUtility together
		// with the session user's ID.
		if (!super.validateSession(sessionId)) {
			throw new ContentAccessDeniedException("Session violation");
		}
		
		// maxSearchSize stays 0 when the supplied value is missing or not a whole number, and
		// syncUpStatus stays false unless the sync-up call completes.
		int maxSearchSize = 0;
		boolean syncUpStatus = false;
		Properties props = new Properties();		
        try {
        	// Arrays.asList wraps the array without copying, and any exception while reading the
        	// pairs, such as a null array or a null name, is only logged, leaving props with just
        	// the pairs read before it.
        	List<com.ca.usm.soap.axisInterfaces.NameValuePair> nameValuePairList = Arrays.asList(nameValuePairArr);
        	Iterator<NameValuePair> nameValuePairListItr = nameValuePairList.iterator();
            while(nameValuePairListItr.hasNext()) {
            	com.ca.usm.soap.axisInterfaces.NameValuePair nameValuePair = nameValuePairListItr.next();
            	// Names are lowercased and trimmed so that a pair named " HostName " is later
            	// found under "hostname"; a repeated name keeps the last value.
            	props.setProperty(nameValuePair.getName().toLowerCase().trim(), nameValuePair.getValue());
            }
        } catch(Exception e) {
        	log.error("Error occurred during building properties", e);
        }

        
		//Read all SyncUp related properties
		String filter =  props.getProperty("filter");
		// Keys are looked up in lowercase, matching the normalisation applied while building
		// props.
		String searchType = props.getProperty("searchtype");
		String defaultBusinessUnit = props.getProperty("defaultbusinessunit");
		String defaultRole = props.getProperty("defaultrole");
		String deactivate = props.getProperty("deactivate");
		String hostName = props.getProperty("hostname");
		String port = props.getProperty("port");
		try {
			// A missing "maxsearchsize" makes Integer.parseInt throw NumberFormatException, which
			// lands in the catch below and sets 0.
			maxSearchSize = Integer.parseInt(props.getProperty("maxsearchsize"));
		} catch(NumberFormatException e) {
			maxSearchSize = 0;
			log.error("MaxSearchSize is not set to proper value");
		}
		
		//Input params validation
		if(Util.isEmpty(filter)){
			// Validation happens after parsing, so a failure while reading the pairs shows up here
			// as whichever required property is missing first; "deactivate" is not required.
			throw new PropertyNotSetException("Filter value cannot be empty!");
		}
		if(Util.isEmpty(searchType)){
			throw new PropertyNotSetException("Search Type value cannot be empty!");
		}
		if(Util.isEmpty(hostName)){
			throw new PropertyNotSetException("Host Name value cannot be empty!");
		}
		if(Util.isEmpty(port)){
			throw new PropertyNotSetException("Port value cannot be empty!");
		}
		if(Util.isEmpty(defaultBusinessUnit)) {
			throw new PropertyNotSetException("Default Business Unit value cannot be empty!");
		}
		if(Util.isEmpty(defaultRole)) {
			throw new PropertyNotSetException("Default Role value cannot be empty!");
		}
		
		try {
			SyncUpUtility syncUpUtilInstance = new SyncUpUtility();
			// The full props object is passed along with the individual values, so any extra pairs
			// the caller supplied also reach SyncUpUtility.
			syncUpStatus = syncUpUtilInstance.syncUp(sessionId, super.getUserObj().getUserID(), null ,filter,
	                 											maxSearchSize, searchType, defaultBusinessUnit,
	                 													defaultRole, deactivate, hostName, null, port, props);
		} catch(Exception e) {
        	// Sync-up failures are logged but not thrown; the caller only learns of them from the
        	// false return value.
        	log.error("Error occurred during synchronizing users", e);
        }		
	
		return syncUpStatus;
	}
	
	/**
	 * Measures the round trip to the authentication service in milliseconds by timing a session
	 * fetch and an application-name lookup on the default SafeContext; any failure is logged and
	 * thrown as WebServiceException instead of returning -1.
	 */
	public long getEEMConnectionStatus() throws WebServiceException {
		long result = -1;
		try {
			long currentTime = Calendar.getInstance().getTimeInMillis();
			SafeContext context = EiamAuthHelper.getEiamDefaultSafeCtx();
			// Both calls are made only for their side effect of reaching the service; their
			// results are discarded.
			context.getSession();
			context.getApplicationNames();
			// Elapsed time is end minus start, so a start of 1000 ms and an end of 1042 ms returns
			// 42.
			result = Calendar.getInstance().getTimeInMillis() - currentTime;	
		} catch (Exception e) {
			log.error("Error connecting to EEM.", e);
			throw new WebServiceException(e.getMessage());
		}
		return result;
	}
	
	/**
	 * Times a single Util.getDBStatus call in milliseconds, with the same error handling as
	 * getEEMConnectionStatus; no session is required.
	 */
	public long getDBConnectionStatus() throws WebServiceException  {
		long result = -1;
		try {
			long currentTime = Calendar.getInstance().getTimeInMillis();
			Util.getDBStatus();	
			result = Calendar.getInstance().getTimeInMillis() - currentTime;	
		} catch (Exception e) {
			log.error("Error connecting to database.", e);
			throw new WebServiceException(e.getMessage());
		}
		return result;
	}

	/**
	 * Tests the connection for the configuration built from "itpam" and configName, then returns
	 * two lag values read back from the shared map: index 0 from "itpam_time_lag" and index 1 from
	 * "slcm_time_lag".
	 */
	public long[] getITPAMConnectionStatus(String configName, String nodeUrl) throws WebServiceException  {
	    // Each element stays -1 when its lag key is absent from the map after the test.
	    long[] result = { -1, -1 };
        HashMap<String, String> addlnInfo = new HashMap<String, String>();
        // The same map carries request options in and results out: the options are set before
        // testConnection and the lag keys are read from it afterwards.
        addlnInfo.put("test_roundtrip", "1");
        if (nodeUrl != null && nodeUrl.length() > 0) {
            addlnInfo.put("node_url", nodeUrl);
        }

        try {
            ITPAMWebserviceManager wsm = new ITPAMWebserviceManager(Configuration.createGroupName("itpam", configName));
            // testConnection receives the map itself, not a copy, so values it adds are visible
            // when the finally block reads the map.
            wsm.testConnection(addlnInfo);
        } catch (Exception e) {
            log.error("Error in connecting to ITPAM.", e);
            throw new WebServiceException(e.getMessage());
        } finally{
        	// The finally block also runs when the test throws, but in that case the exception
        	// propagates and the filled array is not returned.
        	if(addlnInfo!=null){
        		if(addlnInfo.get("itpam_time_lag")!=null){
        			// Long.valueOf parses the stored text, so "250" becomes 250.
        			result[0] = Long.valueOf(addlnInfo.get("itpam_time_lag"));
        		}
        		if(addlnInfo.get("slcm_time_lag")!=null){
        			result[1] = Long.valueOf(addlnInfo.get("slcm_time_lag"));
        		}
        	}
        }
        return result;
	}
	
	/**
	 * Returns what AdminServiceImplUtil.getRule yields for the ID; any failure, including a bad
	 * ID, is logged and wrapped as WebServiceException.
	 */
	public Rule getRule(String sessionID, String ruleID) throws
			ContentAccessDeniedException,
			WebServiceException {

		if (!super.validateSession(sessionID))
			throw new ContentAccessDeniedException("Session violation");
		
		try{
			AdminServiceImplUtil adminServiceUtil = new AdminServiceImplUtil();
			return adminServiceUtil.getRule(ruleID);
		} catch (Exception ex) {
			// Throwing WebServiceException on all other exceptions
			log.error("Error while fetching rule details.", ex);
			throw new WebServiceException(ex.getMessage());
		}
		
	}
	
	/**
	 * Creates a rule through AdminServiceImplUtil.updateRule after validation. Every check runs
	 * inside the try, so a validation failure also reaches the caller as WebServiceException with
	 * the check's message rather than as its declared type.
	 */
	public Rule addRule(String sessionID, Rule ruleBean) throws
		ContentAccessDeniedException,
		ItemNotFoundException,
		PropertyNotSetException,
		IncorrectDataException,
		WebServiceException {
	
		if (!super.validateSession(sessionID))
			throw new ContentAccessDeniedException("Session violation");
		
		Rule ruleCreated = null;
		AdminServiceImplUtil adminServiceUtil = null;
		try{
			adminServiceUtil = new AdminServiceImplUtil();
			// A supplied rule ID is reported with a warning and then cleared, so updateRule always
			// receives a bean with a null ID.
			if(!Util.isEmpty(ruleBean.getRuleID()))
				log.warn("AddRule: RuleID is ignored. It is not relevant when adding a rule.");
			ruleBean.setRuleID(null);
			if(Util.isEmpty(ruleBean.getEventID()))
				throw new PropertyNotSetException("EventID not set for Rule.");
			// The event ID must refer to an existing event; the check runs before the name checks,
			// so a bad event is reported even when the name is also bad.
			if(!adminServiceUtil.checkEventExists(ruleBean.getEventID()))
				throw new ItemNotFoundException("Event does not exist. EventID: "+ruleBean.getEventID());
			if(Util.isEmpty(ruleBean.getName()))
				throw new PropertyNotSetException("Name not set for Rule.");
			if(!adminServiceUtil.isValidName(ruleBean.getName()))
				throw new IncorrectDataException("Rule name contains invalid characters.");
			// New rules must have status 0 or 1; the -1 value that editRule treats as "no change"
			// is rejected here.
			if(ruleBean.getStatus()!=0 && ruleBean.getStatus()!=1)
				throw new IncorrectDataException("Status is invalid. Valid values are "+0+", "+1);
			// Only isSystem 0 can be created through this operation.
			if(ruleBean.getIsSystem()!=0)
				throw new IncorrectDataException("Only isSystem = 0 is allowed through webservices");
			
			ruleCreated = adminServiceUtil.updateRule(ruleBean);
		} catch (Exception ex) {
			// Throwing WebServiceException on all other exceptions
			log.error("Error while creating/updating rule.", ex);
			// Wraps every exception from the try, including the validation exceptions thrown
			// above, keeping only the message.
			throw new WebServiceException(ex.getMessage());
		}
		return ruleCreated;
	}
	
	/**
	 * Updates an existing rule by merging supplied fields into the stored copy and saving it. Null
	 * strings and -1 numbers mean "leave unchanged", and for system (1) or content pack (2) rules
	 * only the status is applied.
	 */
	public Rule editRule(String sessionID, Rule ruleBean) throws
		ContentAccessDeniedException,
		ItemNotFoundException,
		PropertyNotSetException,
		IncorrectDataException,
		WebServiceException {
	
		if (!super.validateSession(sessionID))
			throw new ContentAccessDeniedException("Session violation");
		
		Rule ruleUpdated = null;
		AdminServiceImplUtil adminServiceUtil = null;
		try{
			adminServiceUtil = new AdminServiceImplUtil();
			// A rule ID is required because the stored rule is the base that all changes are
			// merged into.
			if(Util.isEmpty(ruleBean.getRuleID()))
				throw new PropertyNotSetException("RuleID not set for Rule to update.");
			Rule oldRule = null;
			oldRule = adminServiceUtil.getRule(ruleBean.getRuleID());
			if(oldRule == null)
				throw new ItemNotFoundException("Rule not found. RuleID: "+ruleBean.getRuleID());
			// isSystem must be -1 or equal to the stored value and no greater than 2, so with a
			// stored 0, a supplied -1 or 0 passes and a supplied 1 is rejected.
			if(ruleBean.getIsSystem()>2 || (ruleBean.getIsSystem()!=-1 && ruleBean.getIsSystem()!=oldRule.getIsSystem()))
				throw new IncorrectDataException("IsSystem Rule property cannot be edited.");
			// Only values above 1 are rejected here, so -1 passes to mean "keep the current
			// status".
			if(ruleBean.getStatus()>1)
				throw new IncorrectDataException("Status is invalid. Valid values are "+0+", "+1+". To ignore updating, provide -1.");
			// For rules with isSystem 1 or 2 the method saves and returns right after the status
			// change, skipping every later field and the name validation.
			if(oldRule.getIsSystem()==1 || oldRule.getIsSystem()==2){
				//	System rules or Content pack rules can only be enabled or disabled
				if(ruleBean.getStatus()!=-1)
					oldRule.setStatus(ruleBean.getStatus());
				ruleUpdated = adminServiceUtil.updateRule(oldRule);
				return ruleUpdated;
			}
			// A differing event ID only produces a warning; the null checks below decide which
			// supplied fields are copied into the stored rule.
			if(!Util.isEmpty(ruleBean.getEventID()) && !ruleBean.getEventID().equals(oldRule.getEventID()))
				log.warn("EventID("+ruleBean.getEventID()+") cannot be updated for existing Rule(RuleID: "+ruleBean.getRuleID()+").");
			// Each setter runs only for a non-null string or a number other than -1, so omitted
			// fields keep their stored values.
			if(ruleBean.getDescription() != null)
				oldRule.setDescription(ruleBean.getDescription());
			if(ruleBean.getEventFilter()!=null)
				oldRule.setEventFilter(ruleBean.getEventFilter());
			if(ruleBean.getEventID() != null)
				oldRule.setEventID(ruleBean.getEventID());
			if(ruleBean.getIsSystem()!=-1)
				oldRule.setIsSystem(ruleBean.getIsSystem());
			if(ruleBean.getName()!=null)
				oldRule.setName(ruleBean.getName());
			if(ruleBean.getStatus()!=-1)
				oldRule.setStatus(ruleBean.getStatus());
			// The name is checked after merging, so an omitted name is validated in its stored
			// form.
			if(Util.isEmpty(oldRule.getName()))
				throw new PropertyNotSetException("Name not set for Rule.");
			adminServiceUtil = new AdminServiceImplUtil();
			if(!adminServiceUtil.isValidName(oldRule.getName()))
				throw new IncorrectDataException("Rule name contains invalid characters.");
			
			// The merged stored rule, not the supplied bean, is what gets saved and returned.
			ruleUpdated = adminServiceUtil.updateRule(oldRule);
		} catch (Exception ex) {
			// Throwing WebServiceException on all other exceptions
			log.error("Error while updating rule.", ex);
			// As in addRule, validation exceptions from inside the try reach the caller as
			// WebServiceException.
			throw new WebServiceException(ex.getMessage());
		}
		return ruleUpdated;
	}
	
	/**
	 * Deletes a rule after confirming it exists and is not a system (1) or content pack (2) rule;
	 * all of these failures reach the caller as WebServiceException.
	 */
	public void deleteRule(String sessionID, String ruleID) throws
			ContentAccessDeniedException,
			WebServiceException {

		if (!super.validateSession(sessionID))
			throw new ContentAccessDeniedException("Session violation");
		
		AdminServiceImplUtil adminServiceUtil = null;
		try{
			if(Util.isEmpty(ruleID))
				throw new PropertyNotSetException("ruleID not set for Rule to delete.");
			adminServiceUtil = new AdminServiceImplUtil();
			Rule rule = null;
			rule = adminServiceUtil.getRule(ruleID);
			if(rule == null)
				throw new ItemNotFoundException("Rule not found. RuleID: "+ruleID);
			// Access-denied here is raised inside the try, so unlike the session check it is
			// rewrapped by the catch below.
			if(rule.getIsSystem()==1 || rule.getIsSystem()==2)
				throw new ContentAccessDeniedException("System rules(1), Content Pack rules(2) cannot be deleted.");
			
			adminServiceUtil.deleteRule(ruleID);
		} catch (Exception ex) {
			// Throwing WebServiceException on all other exceptions
			log.error("Error while deleting rule.", ex);
			throw new WebServiceException(ex.getMessage());
		}
	}
	
	/**
	 * Returns what AdminServiceImplUtil.getRuleAction yields for the ID, with failures logged and
	 * wrapped as WebServiceException.
	 */
	public RuleAction getRuleAction(String sessionID, String actionID) throws
			ContentAccessDeniedException,
			WebServiceException {

		if (!super.validateSession(sessionID))
			throw new ContentAccessDeniedException("Session violation");
		
		try{
			AdminServiceImplUtil adminServiceUtil = new AdminServiceImplUtil();
			return adminServiceUtil.getRuleAction(actionID);
		} catch (Exception ex) {
			// Throwing WebServiceException on all other exceptions
			log.error("Error while fetching rule details.", ex);
			throw new WebServiceException(ex.getMessage());
		}
		
	}
	
	/**
	 * Creates a rule action after validating its parent rule, name, status, isSystem, action type
	 * and action definition, then saves it through updateRuleAction. As with rules, every
	 * validation failure reaches the caller as WebServiceException.
	 */
	public RuleAction addRuleAction(String sessionID, RuleAction ruleActionBean) throws
		ContentAccessDeniedException,
		ItemNotFoundException,
		PropertyNotSetException,
		IncorrectDataException,
		WebServiceException {
	
		if (!super.validateSession(sessionID))
			throw new ContentAccessDeniedException("Session violation");
		
		RuleAction ruleActionCreated = null;
		AdminServiceImplUtil adminServiceUtil = null;
		try{
			adminServiceUtil = new AdminServiceImplUtil();
			if(!Util.isEmpty(ruleActionBean.getRuleActionID()))
				log.warn("AddRuleAction: ActionRuleID is ignored. It is not relevant when adding a rule action.");
			// The action ID is cleared so updateRuleAction treats the bean as a new action.
			ruleActionBean.setRuleActionID(null);
			if(Util.isEmpty(ruleActionBean.getRuleID()))
				throw new PropertyNotSetException("RuleID not set for RuleAction.");
			// The parent rule must already exist before an action can be attached to it.
			if(adminServiceUtil.getRule(ruleActionBean.getRuleID())==null)
				throw new ItemNotFoundException("Rule does not exist. RuleID: "+ruleActionBean.getRuleID());
			if(Util.isEmpty(ruleActionBean.getName()))
				throw new PropertyNotSetException("Name not set for RuleAction.");
			if(!adminServiceUtil.isValidName(ruleActionBean.getName()))
				throw new IncorrectDataException("RuleAction name contains invalid characters.");
			if(ruleActionBean.getStatus()!=0 && ruleActionBean.getStatus()!=1)
				throw new IncorrectDataException("Status is invalid. Valid values are "+0+", "+1);
			// Rule actions accept isSystem 0 or 3 here, while addRule accepts only 0.
			if(ruleActionBean.getIsSystem()!=0 && ruleActionBean.getIsSystem()!=3)
				throw new IncorrectDataException("Only isSystem = 0 OR 3 is allowed through webservices");
			if(Util.isEmpty(ruleActionBean.getActionType()))
				throw new PropertyNotSetException("ActionType not set for RuleAction.");
			// The allowed type names are checked by AdminServiceImplUtil; the message lists them
			// for the caller.
			if(!adminServiceUtil.isValidRuleActionType(ruleActionBean.getActionType()))
				throw new IncorrectDataException("ActionType is invalid. It should be one of the types: SHELL,HTTP_POST,JAVA,EMAIL,REQUEST_EMAIL,POLICY_ASSIGN,ITPAM,RESERVATION_MANAGER");
			if(ruleActionBean.getActionDef()==null)
				throw new PropertyNotSetException("Action definition details not provided for RuleAction.");
			// The type is compared without case, so "itpam" also takes the PamAction path.
			if(ruleActionBean.getActionType().equalsIgnoreCase("ITPAM")){
				PamAction pamAct = null;
				try{
					// A definition that is not a PamAction fails this cast, and that failure, like
					// a missing SRF, is replaced by the same "Action details are not valid"
					// message.
					pamAct = (PamAction) ruleActionBean.getActionDef();
					if(pamAct.getSrf()==null)
						throw new PropertyNotSetException("SRF details are not provided.");
				} catch(Exception ex){
					log.error("Action details are not valid");
					throw new WebServiceException("Action details are not valid");
				}
				
			} else{
				Action actionBean = null;
				actionBean = ruleActionBean.getActionDef();
				// Non-ITPAM types must not carry a PamAction and must have a non-empty action
				// string.
				if(actionBean instanceof PamAction)
					throw new IncorrectDataException("PamAction definition cannot be set to other action types.");
				if(Util.isEmpty(actionBean.getActionString()))
					throw new PropertyNotSetException("Action details are not provided.");
			}
			// The validated bean is saved and its returned form is what the caller receives.
			ruleActionCreated = adminServiceUtil.updateRuleAction(ruleActionBean);
		} catch (Exception ex) {
			// Throwing WebServiceException on all other exceptions
			log.error("Error while creating/updating rule action.", ex);
			throw new WebServiceException(ex.getMessage());
		}
		return ruleActionCreated;
	}
	
	/**
	 * Updates a rule action by merging supplied fields into the stored copy, with null strings and
	 * -1 numbers meaning "leave unchanged". For system (1) or content pack (2) actions only status
	 * and timeout are applied.
	 */
	public RuleAction editRuleAction(String sessionID, RuleAction ruleActionBean) throws
		ContentAccessDeniedException,
		WebServiceException {
	
		if (!super.validateSession(sessionID))
			throw new ContentAccessDeniedException("Session violation");
		
		RuleAction ruleActionUpdated = null;
		AdminServiceImplUtil adminServiceUtil = null;
		try{
			adminServiceUtil = new AdminServiceImplUtil();
			if(Util.isEmpty(ruleActionBean.getRuleActionID()))
				throw new PropertyNotSetException("RuleActionID not set for RuleAction to update.");
			RuleAction oldRuleAction = new RuleAction();
			// The stored action replaces the freshly created object, so a null result means the ID
			// was not found.
			oldRuleAction = adminServiceUtil.getRuleAction(ruleActionBean.getRuleActionID());
			if(oldRuleAction == null)
				throw new ItemNotFoundException("RuleAction does not exist. RuleActionID: "+ruleActionBean.getRuleActionID());
			// A supplied isSystem other than -1 must equal the stored value and be at most 3; for
			// example a stored 3 with a supplied 3 passes, while a supplied 0 is rejected.
			if(ruleActionBean.getIsSystem()!=-1 && (ruleActionBean.getIsSystem()>3 || ruleActionBean.getIsSystem()!=oldRuleAction.getIsSystem()))
				throw new IncorrectDataException("IsSystem property of RuleAction cannot be edited.");
			// An invalid status is reported as a missing-property error here, whereas editRule
			// uses IncorrectDataException.
			if(ruleActionBean.getStatus()>1)
				throw new PropertyNotSetException("Status is invalid. Valid values are "+0+", "+1+". To ignore updating, provide -1.");
			// For actions with isSystem 1 or 2 the method saves and returns right after applying
			// status and timeout, skipping the name and definition handling.
			if(oldRuleAction.getIsSystem()==1 || oldRuleAction.getIsSystem()==2){
				//	For system or content pack rule actions only status and timeout can be changed
				if(ruleActionBean.getStatus()!=-1)
					oldRuleAction.setStatus(ruleActionBean.getStatus());
				if(ruleActionBean.getTimeOut()!=-1)
					oldRuleAction.setTimeOut(ruleActionBean.getTimeOut());
				ruleActionUpdated = adminServiceUtil.updateRuleAction(oldRuleAction);
				return ruleActionUpdated;
			}
			if(!Util.isEmpty(ruleActionBean.getRuleID()) && !ruleActionBean.getRuleID().equals(oldRuleAction.getRuleID()))
				log.warn("RuleID("+ruleActionBean.getRuleID()+") cannot be updated for existing RuleAction(RuleIActionD: "+ruleActionBean.getRuleActionID()+").");
			// Differing rule ID or action type values only produce warnings; the null and -1
			// checks below decide which fields are copied into the stored action.
			if(!(Util.isEmpty(ruleActionBean.getActionType()) ||
					ruleActionBean.getActionType().equals(oldRuleAction.getActionType()))){
				log.warn("RuleAction Type("+ruleActionBean.getActionType()+") cannot be updated for existing RuleAction(RuleIActionD: "+ruleActionBean.getRuleActionID()+").");
			}
			// Each stored field is overwritten only when the bean supplies a non-null string or a
			// number other than -1.
			if(ruleActionBean.getDelimiter()!=null)
				oldRuleAction.setDelimiter(ruleActionBean.getDelimiter());
			if(ruleActionBean.getDescription()!=null)
				oldRuleAction.setDescription(ruleActionBean.getDescription());
			if(ruleActionBean.getIsSystem()!=-1)
				oldRuleAction.setIsSystem(ruleActionBean.getIsSystem());
			if(ruleActionBean.getName()!=null)
				oldRuleAction.setName(ruleActionBean.getName());
			if(ruleActionBean.getRepeatParameter()!=null)
				oldRuleAction.setRepeatParameter(ruleActionBean.getRepeatParameter());
			if(ruleActionBean.getRuleID()!=null)
				oldRuleAction.setRuleID(ruleActionBean.getRuleID());
			if(ruleActionBean.getStatus()!=-1)
				oldRuleAction.setStatus(ruleActionBean.getStatus());
			if(ruleActionBean.getTimeOut()!=-1)
				oldRuleAction.setTimeOut(ruleActionBean.getTimeOut());
			// Definition merging is chosen by the stored action type rather than the supplied one.
			if(ruleActionBean.getActionDef()!=null){
				// For ITPAM actions the SRF, config name and parameters are merged one by one, so
				// omitted parts of the definition keep their stored values.
				if(oldRuleAction.getActionType().equalsIgnoreCase("ITPAM")){
					PamAction pamActionBean = null;
					PamAction pamActOld = null;
					try{
						pamActionBean = (PamAction)ruleActionBean.getActionDef();
						pamActOld = (PamAction) oldRuleAction.getActionDef();
						if(pamActionBean.getSrf()!=null)
							pamActOld.setSrf(pamActionBean.getSrf());
						if(pamActionBean.getConfigName()!=null)
							pamActOld.setConfigName(pamActionBean.getConfigName());
						if(pamActionBean.getParameters()!=null)
							pamActOld.setParameters(pamActionBean.getParameters());
					} catch (Exception ex){
						log.error("Action details are not valid");
						throw new WebServiceException("Action details are not valid");
					}
					// The stored definition, with the supplied parts merged in, is attached back
					// to the stored action before saving.
					oldRuleAction.setActionDef(pamActOld);
				}
				else{
					Action actionBean = null;
					Action actOld = null;
					actionBean = ruleActionBean.getActionDef();
					actOld = oldRuleAction.getActionDef();
					// A PamAction supplied for a non-ITPAM action is refused; otherwise only a
					// non-null action string replaces the stored one.
					if(actionBean instanceof PamAction)
						throw new IncorrectDataException("PamAction definition cannot be set to other action types.");
					if(actionBean.getActionString()!=null)
						actOld.setActionString(actionBean.getActionString());
				}
			}
			// The name is checked after merging, so an omitted name is validated in its stored
			// form.
			if(Util.isEmpty(oldRuleAction.getName()))
				throw new PropertyNotSetException("Name not set for RuleAction.");
			if(!adminServiceUtil.isValidName(oldRuleAction.getName()))
				throw new IncorrectDataException("RuleAction name contains invalid characters.");
			
			ruleActionUpdated = adminServiceUtil.updateRuleAction(oldRuleAction);
		} catch (Exception ex) {
			// Throwing WebServiceException on all other exceptions
			log.error("Error while creating/updating rule action.", ex);
			// Wraps every exception from the try, including the typed validation errors, so
			// callers only ever receive WebServiceException from this block.
			throw new WebServiceException(ex.getMessage());
		}
		return ruleActionUpdated;
	}
	
	/**
	 * Deletes a rule action after confirming it exists and is not a system (1) or content pack (2)
	 * action.
	 */
	public void deleteRuleAction(String sessionID, String ruleActionID) throws
		ContentAccessDeniedException,
		WebServiceException {

		if (!super.validateSession(sessionID))
			throw new ContentAccessDeniedException("Session violation");
		
		AdminServiceImplUtil adminServiceUtil = null;
		try{
			if(Util.isEmpty(ruleActionID))
				throw new PropertyNotSetException("ruleActionID not set for RuleAction to delete.");
			adminServiceUtil = new AdminServiceImplUtil();
			RuleAction ruleAction = null;
			ruleAction = adminServiceUtil.getRuleAction(ruleActionID);
			if(ruleAction == null)
				throw new ItemNotFoundException("RuleAction not found. RuleActionID: "+ruleActionID);
			// This refusal and the not-found error are raised inside the try, so both reach the
			// caller as WebServiceException.
			if(ruleAction.getIsSystem()==1 || ruleAction.getIsSystem()==2)
				throw new ContentAccessDeniedException("System rule actions(1), Content Pack rule actions(2) cannot be deleted.");
			
			adminServiceUtil.deleteRuleAction(ruleActionID);
		} catch (Exception ex) {
			// Throwing WebServiceException on all other exceptions
			log.error("Error while deleting rule action.", ex);
			throw new WebServiceException(ex.getMessage());
		}
	}	
	
   
}
