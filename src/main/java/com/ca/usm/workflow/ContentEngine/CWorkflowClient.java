/*
 * Gives workflow callers user, connection and process-definition data by pairing calls to
 * WFWebserviceManager or ITPAMWebserviceManager with an info map from createAdditionalInfoNc. That
 * info map carries user id, domain id, domain name and a result flag that starts at "0" and is set
 * to "1" only after the manager calls succeed. On failure, "resultmsg" holds the exception
 * message. List-style methods return a Vector whose last element is the info map, after any
 * fetched rows. Parameter-list methods instead return one Hashtable with the result keys merged
 * into the manager's own table.
 */
package com.ca.usm.workflow.ContentEngine;

import com.ca.usm.common.Configuration;
import com.ca.usm.common.Install;
import com.ca.usm.contentInterface.CContentPlugin;
import com.ca.usm.user.security.authentication.EiamAuthHelper;
import com.ca.usm.webservices.ITPAMWebserviceManager;
import com.ca.usm.webservices.WFWebserviceManager;
import com.ca.usm.workflow.WorkflowException;

import java.net.ConnectException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * DERIVED CLASS OF CContentPlugin (in <com.ca.usm.contentInterface>)
 * CWorkflowClient Class offers a collection of methods that interact with underlying WorkFlow System. It is derived from
 * 
 * {@link CContentPlugin CContentPlugin.java} 
 * 
 * This class delegates the work to <code>WFWebserviceManager</code> and <code>ITPAMWebserviceManager</code>
 * 
 */

public class CWorkflowClient extends CContentPlugin {

	private static final Log log = LogFactory.getLog(CWorkflowClient.class);

	

	// --------------------------------------------------------------------------------------
	// <returns>Vector</returns>
	// --------------------------------------------------------------------------------------
	public Object WorkflowTemplate() {
		log.trace("In WorkflowTemplate");
		Vector<Map<String, String>> vHTRow = new Vector<Map<String, String>>();

		// The info map starts with result "0"; it becomes "1" only here, so the returned
		// single-element vector reports success.
		Map<String, String> hTRow = createAdditionalInfoNc();

		try {

			hTRow.put("result", "1");
			hTRow.put("resultmsg", "");

		} catch (Exception exception) {

			log.error(
					"Error occurred in WorkflowTemplate, transaction rolled back: "
							+ exception.getMessage(), exception);

		}

		vHTRow.addElement(hTRow);
		log.trace("Done WorkflowTemplate");
		return vHTRow;

	}

	// --------------------------------------------------------------------------------------
	// <param name="info">String</param>
	// <param name="userId">String</param>
	// <param name="tenantId">String</param>
	// <returns>HashMap</returns>
	// --------------------------------------------------------------------------------------
	private Map<String, String> createAdditionalInfoNc() {
		// Passes empty ids so both the user id and the tenant id are looked up from the current
		// user and tenant context.
		return createAdditionalInfoNc("info", "", "");
	}

	private Map<String, String> createAdditionalInfoNc(String info,
			String userId, String tenantId) {

		HashMap<String, String> hTInfoMap = new HashMap<String, String>();
		// The info argument is stored under the empty-string key, so readers must fetch it with
		// that key.
		hTInfoMap.put("", info);
		 
		String domainName;
		
		try {
			// A null or empty userId falls back to getUserID(); if that lookup throws, the map
			// gets an empty user id instead of failing the whole call.
			if (userId == null || userId.length() <= 0) {
				userId = getUserID();
			}
		} catch (Exception exception) {

			userId = "";

		}

		try {

			// tenantId is only looked up when not supplied, but domainName always comes from the
			// tenant object. If either call throws, only domainName is blanked and tenantId keeps
			// its value at that point.
			if (tenantId == null || tenantId.length() <= 0) {
				tenantId = getTenantID();
			}
			domainName = getTenantObj().getTenantName();
			if (domainName == null) domainName = "";
		} catch (Exception exception) {

			domainName = "";
		}

		hTInfoMap.put("userid", userId);
		hTInfoMap.put("domainid", tenantId);
		hTInfoMap.put("domainname", domainName);
		// Every map starts as not-yet-successful (result "0"); callers overwrite result and
		// resultmsg once their work completes.
		hTInfoMap.put("authenticate", "1");
		hTInfoMap.put("result", "0");
		hTInfoMap.put("resultmsg", "");

		return hTInfoMap;

	}

	// --------------------------------------------------------------------------------------
	// <returns>Vector</returns>
	// --------------------------------------------------------------------------------------
	public Object getUserData() {

		String userID = getUserID();
				
		String artifact = null;
		
		try {
		// If the token lookup throws, artifact stays null and the "password" key is left out of
		// the returned map.
		artifact = getUserObj().getOneTimeUseSecurityToken();
		}catch ( Exception e) { log.warn("One Time Use Security Token returned null artifact"); }
			
		
		log.debug("In getUserData():" + userID +"/"+artifact);
		Vector<Map<String, String>> vHTRow = new Vector<Map<String, String>>();

		Map<String, String> hTRow = createAdditionalInfoNc();

		try {

			// A new manager is built on each call; every value copied below comes from that
			// manager's getters.
			WFWebserviceManager wfm = new WFWebserviceManager();			
			
			if(artifact!=null)
				hTRow.put("password", artifact);
			
			hTRow.put("icuserid", userID);
			hTRow.put("wfWLURL", wfm.getWLURL());
			hTRow.put("wfPMURL", wfm.getPMURL());
			hTRow.put("wfprotocol", wfm.getProtocol());
			hTRow.put("wfhostname", wfm.getHost());
			hTRow.put("wfportno", wfm.getPort());
			hTRow.put("eiamserver", EiamAuthHelper.getEiamDefaultBackend());
			hTRow.put("eiamappname", EiamAuthHelper.getEiamDefaultAppName());

			hTRow.put("result", "1");
			hTRow.put("resultmsg", "");

		} catch (Exception exception) {

			// A null exception message is stored as "", so readers never see a missing resultmsg.
			hTRow.put("result", "0");
			hTRow.put("resultmsg",
					exception.getMessage() == null ? "" : exception
							.getMessage());

			log.error("Error occurred in getUserData: " + exception.getMessage(), exception);
		}

		vHTRow.add(hTRow);
		log.trace("Done getUserData()");
		return vHTRow;
	}

	// --------------------------------------------------------------------------------------
	// <returns>Vector</returns>
	// --------------------------------------------------------------------------------------
	public Object getProcessDefinitionList() {

		log.trace("In getProcessDefinitionList");
		Vector<Map<String, ?>> vHTRow = new Vector<Map<String, ?>>();

		Map<String, String> hTRow = createAdditionalInfoNc();

		try {

			// With a "USF" install count of zero, this returns null rather than a vector, so
			// callers must handle a null result. The info map is not added in that case.
			if (Install.getInstallCount("USF") == 0) {

				return null;
			}

			WFWebserviceManager manager = new WFWebserviceManager();

			// Each definition map becomes its own vector element, and the info map is appended
			// after them. For example, three definitions give a vector of four, with the info map
			// at index 3.
			Map<String, Map<String, Object>> pdlist = manager.getProcessDefinitions(true);

			for (Map<String, Object> procDef : pdlist.values()) {
				vHTRow.addElement(procDef);
			}

			hTRow.put("wfWLURL", manager.getWLURL());
			hTRow.put("wfPMURL", manager.getPMURL());
			hTRow.put("wfhostname", manager.getHost());
			hTRow.put("wfportno", manager.getPort());
			hTRow.put("wfprotocol", manager.getProtocol());

			hTRow.put("result", "1");
			hTRow.put("resultmsg", "");

		} catch (ConnectException e) {
			// Result "2" marks a connection failure, unlike the generic "0". This catch must
			// precede the Exception catch because ConnectException is a subclass of Exception.
			hTRow.put("result", "2");
			hTRow.put("resultmsg", e.getMessage());
			log.error("Error occurred in getProcessDefinitionList: " + e.getMessage(), e);
		} catch (Exception exception) {

			hTRow.put("result", "0");
			hTRow.put("resultmsg", exception.getMessage());
			log.error("Error occurred in getProcessDefinitionList: " + exception.getMessage(), exception);
		} catch (Throwable t) {
			// Catching Throwable also turns Errors into a "0" result, so the vector with the info
			// map is still returned.
			hTRow.put("result", "0");
			hTRow.put("resultmsg", t.getMessage());
			log.error("Error occurred in getProcessDefinitionList: " + t.getMessage(), t);
		}

		vHTRow.add(hTRow);
		log.trace("Done getProcessDefinitionList");
		return vHTRow;
	}
	
	// get process definitions as a vector of maps for the ITPAM application
	public Object getITPAMProcessDefinitionList(String onlySubGroupName) {
		log.trace("In getProcessDefinitionList");
		Vector<Map<String, ?>> vHTRow = new Vector<Map<String, ?>>();

		Map<String, String> hTRow = createAdditionalInfoNc();

		try {
			// The configuration group name combines "itpam" with the caller's sub-group, so each
			// sub-group talks to its own configured ITPAM server.
			ITPAMWebserviceManager manager = new ITPAMWebserviceManager(Configuration.createGroupName("itpam", onlySubGroupName));
			Map<String, Map<String, Object>> pdlist = manager.getProcessDefinitions();
			
			for (Map<String, Object> procDef : pdlist.values()) {
				vHTRow.addElement(procDef);
			}
			
			// Both URL keys get the same ITPAM URL, so consumers reading either the WL or the PM
			// key see a value.
			hTRow.put("wfWLURL", manager.getITPAMURL());
			hTRow.put("wfPMURL", manager.getITPAMURL());
			hTRow.put("wfhostname", manager.getHost());
			hTRow.put("wfportno", manager.getPort());
			hTRow.put("wfprotocol", manager.getProtocol());

			hTRow.put("result", "1");
			hTRow.put("resultmsg", "");

		} catch (WorkflowException wfException) {
			hTRow.put("result", "0");
			// "result_code" is present only when the failure is a WorkflowException; other
			// failures leave it out.
			hTRow.put("result_code", Integer.toString(wfException.getErrorCode()));
			hTRow.put("resultmsg", wfException.getMessage());
			log.error("Error occurred in getITPAMProcessDefinitionList (Configuration Name: "+ onlySubGroupName +"): " + wfException.getMessage(), wfException);
		} catch (Exception exception) {
			hTRow.put("result", "0");
			hTRow.put("resultmsg", exception.getMessage());
			log.error("Error occurred in getITPAMProcessDefinitionList (Configuration Name: "+ onlySubGroupName +"): " + exception.getMessage(), exception);
		} catch (Throwable t) {
			hTRow.put("result", "0");
			hTRow.put("resultmsg", t.getMessage());
			log.error("Error occurred in getITPAMProcessDefinitionList (Configuration Name: "+ onlySubGroupName +"): " + t.getMessage(), t);
		}  

		vHTRow.add(hTRow);
		log.trace("Done getITPAMProcessDefinitionList (Configuration Name: "+ onlySubGroupName +")");
		return vHTRow;
	}

	// get process definition input parameters function --
	public Object getProcessDefInputParamList(String procDefName) {
		log.debug("In getProcessDefInputParamList() for proc def:" + procDefName);

		// This method returns a Hashtable directly rather than a vector. If the call fails before
		// the manager's table replaces it, this empty table carries just the result keys.
		Hashtable<String, Object> hTRow = new Hashtable<String, Object>();
		try {
			if (Install.getInstallCount("USF") == 0) {

				// Unlike getProcessDefinitionList, a missing install is reported through the catch
				// block as result "0" with this message, not as a null return.
				throw new Exception("WF is not installed");
				}
			WFWebserviceManager manager = new WFWebserviceManager();

			// The definition name is first resolved to an ID, then that ID is used to fetch the
			// parameters. The returned table becomes the response, with the connection fields
			// added to it.
			hTRow = manager.getProcessDefInputParamList(manager.getProcessDefinitionID(procDefName));
					   
			hTRow.put("wfWLURL", manager.getWLURL());
			hTRow.put("wfPMURL", manager.getPMURL());
			hTRow.put("wfhostname", manager.getHost());
			hTRow.put("wfportno", manager.getPort());
			hTRow.put("wfprotocol", manager.getProtocol());
			

			hTRow.put("result", "1");
			hTRow.put("resultmsg", "");

		} catch (Exception exception) {

			hTRow.put("result", "0");
			// Hashtable rejects null values, so a null exception message is replaced with "" to
			// keep this put from throwing inside the catch.
			hTRow.put("resultmsg", exception.getMessage() == null ? "" : exception.getMessage());
			log.error("Error occurred in getProcessDefInputParamList: " + exception.getMessage(), exception);
		}

		log.trace("Done getProcessDefInputParamList()");
		return hTRow;

	}
	
	// -- get ITPAM process definition input parameters function --
	public Object getITPAMProcessDefInputParamList(String path, String procDefName, String onlySubGroupName) {
		
		log.debug("In getITPAMProcessDefInputParamList() for proc def:" + procDefName);

		Hashtable<String, Object> hTRow = new Hashtable<String, Object>();
		try {
			ITPAMWebserviceManager manager = new ITPAMWebserviceManager(Configuration.createGroupName("itpam", onlySubGroupName));
			// The ITPAM lookup uses the path and name directly, with no ID resolution, and no
			// connection fields are added to its table.
			hTRow = manager.getProcessDefInputParamList(path, procDefName);

			hTRow.put("result", "1");
			hTRow.put("resultmsg", "");

		} catch (Exception exception) {

			hTRow.put("result", "0");
			// The same null guard as above applies because hTRow is a Hashtable.
			hTRow.put("resultmsg", exception.getMessage() == null ? "" : exception.getMessage());
			log.error("Error occurred in getProcessDefInputParamList (Configuration Name:" + onlySubGroupName + "): " + exception.getMessage(), exception);
		}

		log.trace("Done getProcessDefInputParamList(). Configuration Name:" + onlySubGroupName);
		return hTRow;

	}
	

	// returns the instance history followed by the info map
	public Object getProcessInstanceHistory(String procInstId) {
		log.debug("In getProcessInstanceHistory():" + procInstId);
		// On success the vector holds the instance history first and the info map second. If the
		// history call throws, only the info map is added.
		Vector<Object> vHTRow = new Vector<Object>();
		Map<String, String> hTRow = createAdditionalInfoNc();
	
		try
		{
			WFWebserviceManager manager = new WFWebserviceManager();
			// The instance id is put before the history call, so it is still reported when that
			// call fails.
			hTRow.put("proc_inst_id", procInstId);
			vHTRow.add(manager.getInstanceHistory(procInstId));
			
			hTRow.put("wfWLURL", manager.getWLURL());
			hTRow.put("wfPMURL", manager.getPMURL());
			hTRow.put("wfhostname", manager.getHost());
			hTRow.put("wfportno", manager.getPort());
			hTRow.put("wfprotocol", manager.getProtocol());
			
			hTRow.put("result", "1");
			hTRow.put("resultmsg", "");
	
		}
		catch (Exception workflowexception)
		{
			hTRow.put("result", "0");
			// The HashMap accepts a null message here, so resultmsg may be null when the exception
			// has none.
			hTRow.put("resultmsg", workflowexception.getMessage());
			log.error("Error occurred in getProcessInstanceHistory(): " + workflowexception.getMessage(), workflowexception);
		}
	
		vHTRow.add(hTRow);
		log.trace("Done getProcessInstanceHistory()");
		return vHTRow;
		
	}
	

}
