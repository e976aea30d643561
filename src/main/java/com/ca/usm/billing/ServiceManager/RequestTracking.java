package com.ca.usm.billing.ServiceManager;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.BillingObject;
import com.ca.usm.common.Configuration;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.policy.base.dao.PolicyDao;
import com.ca.usm.policy.base.entity.PolicyApprovalEntity;
import com.ca.usm.system.SpringApplicationContext;
import com.ca.usm.util.Util;
import com.ca.usm.webservices.ITPAMWebserviceManager;
import com.ca.usm.webservices.WFWebserviceManager;
import com.ca.usm.workflow.WorkflowException;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Builds tracking views of a request's workflow process instances, using the ITPAM process status
 * service and policy approval records.
 */
public class RequestTracking extends BillingObject {
	private static final Log log = LogFactory.getLog(RequestTracking.class);
	protected static final String FLD_REQUEST_ID = "request_id";
	/**
	 * Request id of this RequestTracking instance, set by the constructor.
	 */
	private int m_requestID;
	private String wfprocInstIDs;
	private String itpamProcInstIDs;
	private String wfobjectTypes;
	private String itpamObjectTypes;
	private String procServerIDs;

	public RequestTracking(int p_requestID) {
		super("usm_object_wf_instance_ref");
		m_requestID = p_requestID;
		log.trace("In RequestTracking() constructor");
	}
	
	/**
	 * Returns the policy approval entity for the specified policy id
	 * @param policyID
	 */
	public PolicyApprovalEntity getPolicy(String policyID) throws Exception {
		PolicyDao policyDao = (PolicyDao) SpringApplicationContext.getBean("policyDaoImpl");
		return (PolicyApprovalEntity) policyDao.getById(policyID);
	}

	/**
	 * Add processInstances to track ProvisionXXXX for Request 
	 * returns vector of process instances for specified request id
	 * 
	 * @return - vector of process instances
	 */
	public Vector<Object> getRequestProcessInstances() throws Exception {
		// The result is [Request header, Vector of process entries]. For request id -1 it holds
		// only the header.
		log.trace("In RequestTracking.getRequestProcessInstances");
		Vector<Object> requestTracking = new Vector<Object>();

		try {
			
			// get request header
			Request request = Request.getRequestHeader(Integer
					.toString(m_requestID), true);
			requestTracking.add(request);
			if (m_requestID != -1) {

			String procInstIDs = ""; // used for CA ITPAM
			String objectTypes = ""; // used for CA ITPAM
		
			Vector<Hashtable<String, Object>> procInstList = new Vector<Hashtable<String, Object>>();
			// Passing -1 as subscription detail id sends a null filter, so instances for the whole
			// request are read. Passing 2 as wfType also collects process server ids.
			HashMap hmProcInfo = getProcessInstanceListByWFType(
					3,
					m_requestID, -1, 2);
			
			//get ItpamProcInstId
			procInstIDs = (String) hmProcInfo.get("procInstIDs"); 
			//get Itpam ObjectTypes
			objectTypes = (String) hmProcInfo.get("objectTypes");
			
			//get ProcessServerID for ItpamProcInstId + ObjectType
			procServerIDs = (String) hmProcInfo.get("procServerIDs");
	
				// IF procInstIDs exists: will be single or multiple
				// '!' delimited
				// - this will be for ITPAM
				if ((!Util.isEmpty(procInstIDs.trim()))) {
					// Status entry for the ITPAM call. It is appended after the instance entries,
					// so it is always the last element of procInstList, even when the call failed.
					Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
					
					// get CA ITPAM workflow tracking information
					Vector<Hashtable<String, Object>> procInstListITPAM = null;
					// A failed ITPAM call does not fail the request listing. The message is kept
					// under "resultmsg" and the status entry is still added.
					try {						
						procInstListITPAM = getProcessInstances(procInstIDs, objectTypes, procServerIDs);
						log.trace("XML: " + procInstListITPAM.toString());
						hashtable.put("itpamresult", "1");
						hashtable.put("workflow_type", "CA ITPAM");
					} catch (Exception exception) {
						hashtable.put("resultmsg", exception.getMessage());
						log.error(
								"Error occurred in RequestTracking.getRequestItemsProcessInstances: "
										+ exception.getMessage(), exception);
					}
	
					// if ITPAM procInstListITPAM is not empty, add to overall
					// procInstList results
					if (procInstListITPAM != null && !procInstListITPAM.isEmpty()) {
						procInstList.addAll(procInstListITPAM);
					}
					procInstList.add(hashtable);
				}
	
				// Added even when empty, so callers can always read index 1 when the id is not -1.
				requestTracking.add(procInstList);
	
				log.trace("Got process instances for request ID: " + m_requestID);
			}
		} catch (Exception ex) {
			log.error("Error occurred in getRequestProcessInstances: "
					+ ex.getMessage(), ex);
			// Any failure, including header lookup, is rethrown wrapped, so callers get no partial
			// vector.
			throw new Exception(ex);
		}
		log.trace("Done RequestTracking.getRequestProcessInstances");
		return requestTracking;
	}

	/**
	 * Add processInstances to track ProvisionXXXX for Request Item 
	 * returns vector of process instances for specified request id
	 * 
	 * @return - vector of process instances
	 */
	public Vector<Object> getRequestItemsProcessInstances() throws Exception {
		// Result is a flat vector alternating [SubscriptionDetails, Vector of entries] per request
		// item. Items with no entries are left out, and no rows gives an empty vector.
		log.trace("In RequestTracking.getRequestItemsProcessInstances");
		Vector<Object> requestTracking = new Vector<Object>();

		// prepare to retrieve request items for specified request id
		StringBuffer whereSql = new StringBuffer();
		whereSql.append(
				FLD_REQUEST_ID).append(
				" = ").append(m_requestID);

		try {
			IDataSource db = BillingManager.getBillingDB(BillingManager
					.getDomain());
			Iterator<?> itrSubsDetail = db
					.queryObjects("usm_subscription_detail", whereSql
							.toString());
			if (itrSubsDetail.hasNext()) {
				log.trace("Creating WFWebserviceManager(PM_SESSION) object");
	
				// iterate and retrieve required process instances for this
				// request id
				while (itrSubsDetail.hasNext()) {
					SubscriptionDetails sd = (SubscriptionDetails) itrSubsDetail
							.next();
					// The id is read before enrichment, and createSubscriptionDetailsMap returns
					// the same object with extra keys.
					int subscriptionDetailId = sd.getID();
					// Throws if the offering, rate plan or rate item is missing, which aborts the
					// whole listing.
					sd = createSubscriptionDetailsMap(sd, db);
	
					// start create process instance list of CA ITPAM
					Vector<Hashtable<String, Object>> procInstListITPAM = createITPAMProcessList(subscriptionDetailId);
					// end create process instance list of CA ITPAM
	
					// start generating process instance list from USM DB
					Vector<Hashtable<String, Object>> policyList = createPolicyList(subscriptionDetailId);					
					// end generating process instance list from USM DB
					
					// prepare final vector for requestTracking
					Vector procInstList = new Vector();
					// ITPAM entries come first, then policy entries.
					for (int i = 0; i < procInstListITPAM.size(); i++) {
						procInstList.add(procInstListITPAM.get(i));
					}
					for (int i = 0; i < policyList.size(); i++) {
						procInstList.add(policyList.get(i));
					}
	
					if (procInstList.size() > 0) {
						requestTracking.add(sd);
						requestTracking.add(procInstList);
					}
	
					if (log.isTraceEnabled()) {
						log
								.trace("Got process instances for request ID, request item ID: "
										+ m_requestID + ", " + subscriptionDetailId);
					}
				}
			}
		} catch (Exception ex) {
			log.error("Error occurred in getRequestItemsProcessInstances: "
					+ ex.getMessage(), ex);
			throw new Exception(ex);
		}

		log.trace("Done RequestTracking.getRequestItemsProcessInstances");
		return requestTracking;
	}
	
	/**
	 * Adds offering, rate plan and rate item details to the subscription detail
	 * @param sd
	 * @param db
	 */
	private SubscriptionDetails createSubscriptionDetailsMap(SubscriptionDetails sd, IDataSource db) throws Exception {
		
		// Adds display keys to sd in place. Each lookup throws when its row is missing, so no key
		// set is partial.
		int offeringId = sd.getOfferingID();
		int ratePlanId = sd.getRatePlanID();
		int itemId = sd.getItemID();

		
		//Append Offering Name
		Offerings offering = getOffering(db, offeringId);
		String offeringName = offering.getOfferingName();
		sd.put("offering_name", offeringName);

		//Append Offering Label
		String offeringLabel = offering.getOfferingLabel(false);
		log.trace(" offeringLabel :" + offeringLabel);
		sd.put("offering_label", offeringLabel);

		//Append Rate Plan Name
		RatePlan ratePlan = getRatePlan(db, ratePlanId);
		String ratePlanName = ratePlan.getRatePlanName();
		log.trace(" ratePlanName :" + ratePlanName);
		sd.put("rate_plan_name", ratePlanName);
		
		//Append Rate Item Attributes
		RateItem rateItem = getRateItem(db, itemId);
		String riName = rateItem.getItemText();
		String riBillingCycle = rateItem.getString("enum_1");
		String riPeriodicType = rateItem.getString("enum_2");
		String riRow = rateItem.getString("rate_row");
		sd.put("rate_item_name", riName);
		sd.put("rate_item_billing_cycle", riBillingCycle);
		sd.put("rate_item_periodic_type", riPeriodicType);
		sd.put("rate_item_row", riRow);
		
		return sd;
		
	}
	
	/**
	 * CA usm life cycle support 
	 */
	private Vector<Hashtable<String, Object>> createPolicyList(int subscriptionDetailId) throws Exception {
		
		String policyID;
		Vector<Hashtable<String, Object>> procInstList = new Vector<Hashtable<String, Object>>();
		// get records for process ID list of usm object workflow.
		Iterator<?> objWFInsts = ObjectWorkflowInstance
				.getObjectWorkflowInstancesForWFType(m_requestID, String
						.valueOf(subscriptionDetailId),
						3);
		// Each workflow instance's proc inst id is used as a policy id.
		policyID=null;
		while (objWFInsts.hasNext()) {
			ObjectWorkflowInstance reqWFInst = (ObjectWorkflowInstance) objWFInsts
					.next();
				policyID = reqWFInst.getProcInstId();	
				int status = 0;
	
				// Build up returned result set and add to procInstList ...
				Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
	
				// policy information
				PolicyApprovalEntity entity = getPolicy(policyID);
				
				hashtable.put("", "proc_inst");
				hashtable.put("result", "1");
				// When no policy is found, "name" and "policy_id" are simply absent.
				if(entity != null) {
					hashtable.put("name", entity.getName());
					hashtable.put("policy_id", entity.getId());
				}
				// Policy entries always report status 5.
				status = 5;
				hashtable.put("status", "" + status);
				hashtable.put("start_time", reqWFInst.getDate("created_date"));
				hashtable.put("object_type", reqWFInst.getObjectType());
				// Stored as Integer 3, whereas ITPAM entries carry the String "CA ITPAM".
				hashtable.put("workflow_type",
						3);
	
				hashtable.put("subscription_detail_id", reqWFInst.getObjectId2());
				hashtable.put("request_id", reqWFInst.getObjectId1());
	
				// append under key = object_wf_instance_id
				hashtable.put("object_wf_instance_id", reqWFInst.getObjectWFInstId());
				
				// set objectInfo map to key value pair in process instance
				Map objectInfoMap = (Map) reqWFInst.getObjectInfo();
				Set keySet = objectInfoMap.keySet();
				Iterator itr = keySet.iterator();
				// objectInfo entries are copied last, so a key such as "status" overrides the
				// value set above. Null values are skipped because Hashtable rejects them.
				while (itr.hasNext()) {
					String key = (String)itr.next();
					Object obj = objectInfoMap.get(key);
					if (obj != null) 
						hashtable.put(key, obj);
				}
				procInstList.add(hashtable);
			}
		return procInstList;
	}	
	/**
	 * CA usm life cycle support
	 */
	private Vector<Hashtable<String, Object>> createWorkflowProcessList(
			int subscriptionDetailId) {

		// start create process instance list of CA workflow
		Vector<Hashtable<String, Object>> procInstListWF = new Vector<Hashtable<String, Object>>();
		// Merges instances of object types 1 and 2 into one '!' list. '!' is added only when both
		// parts are non-empty, e.g. "11" and "12!13" give "11!12!13".
		try {
			// get CA Workflow ProcessInstanceIDs and ProcessInstanceType
			// retrieves from USM db
			HashMap wfhmProcInfo = getProcessInstanceListByWFType(
					1,
					m_requestID, subscriptionDetailId,
					1);

			// get CA Workflow ProcessInstanceIDs
			wfprocInstIDs = (String) wfhmProcInfo.get("procInstIDs");

			// get CA Workflow ObjectTypes
			wfobjectTypes = (String) wfhmProcInfo.get("objectTypes");

			wfhmProcInfo = getProcessInstanceListByWFType(
					2,
					m_requestID, subscriptionDetailId,
					1);

			// append to get CA Workflow ProcessInstanceIDs; '!' delimited in
			// webservice
			if (!Util.isEmpty(wfprocInstIDs)
					&& !Util.isEmpty((String) wfhmProcInfo.get("procInstIDs"))) {
				wfprocInstIDs += "!";
				wfobjectTypes += "!";
			}

			// append to get CA Workflow ProcessInstanceIDs; '!' delimited in
			// webservice
			wfprocInstIDs += (String) wfhmProcInfo.get("procInstIDs");

			// append to get CA Workflow ObjectTypes
			wfobjectTypes += (String) wfhmProcInfo.get("objectTypes");

			log.trace("Get ProcessInstances for IDs for Workflow: "
					+ wfprocInstIDs);
			log.trace("Get ProcessInstances for Workflow ObjectTypes:"
					+ wfobjectTypes);

			// if ProcessInstanceIDs exists: will be single or multiple
			// '!' delimited
			if (!Util.isEmpty(wfprocInstIDs.trim())) {
				Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
				
				try {
					// instantiate default WF webservice manager
					WFWebserviceManager wfWebSvcMgr = new WFWebserviceManager(
							1);

					procInstListWF = wfWebSvcMgr
							.getProcessInstance(wfprocInstIDs,
									wfobjectTypes);
					hashtable.put("result", "1");
					hashtable.put("wfWLURL", wfWebSvcMgr
							.getWLURL());
					hashtable.put("wfPMURL", wfWebSvcMgr
							.getPMURL());
					hashtable.put("wfhostname", wfWebSvcMgr.getHost());
					hashtable.put("wfportno", wfWebSvcMgr.getPort());
					hashtable.put("wfprotocol", wfWebSvcMgr
							.getProtocol());
					hashtable.put("workflow_type", "CA Workflow");

				} catch (Exception exception) {
					hashtable.put("resultmsg",
							exception.getMessage());
					log
							.error(
									"Error occurred in getRequestItemsProcessInstances: "
											+ exception.getMessage(), exception);
					// Caught by the outer catch, so this method never throws. On failure it
					// returns the empty list without a status entry.
					throw new Exception(exception);
				}
				procInstListWF.add(hashtable);
			}

			// end create process instance list of CA workflow

		} catch (Exception exception) {
			log
					.error(
							"Error occurred in getRequestItemsProcessInstances from CA workflow: "
									+ exception.getMessage(), exception);
		}
		return procInstListWF;
	}

	/**
	 * Creates process instance list of CA ITPAM
	 * @param subscriptionDetailId
	 */
	@SuppressWarnings("unchecked")
	private Vector<Hashtable<String, Object>> createITPAMProcessList(
			int subscriptionDetailId) throws Exception {
		// Merges ITPAM instances of object types 1 and 2. The three lists must stay aligned by
		// position, since getProcessInstances walks them in parallel.
		Vector procInstListITPAM = new Vector();

		try {
			// get CA ITPAM ProcessInstanceIDs and ProcessInstanceType
			HashMap itpamhmProcInfo = getProcessInstanceListByWFType(
					 1, m_requestID,
					subscriptionDetailId,
					2);

			// get CA ITPAM ProcessInstanceIDs
			itpamProcInstIDs = (String) itpamhmProcInfo.get("procInstIDs");

			// get CA ITPAM ObjectTypes
			itpamObjectTypes = (String) itpamhmProcInfo.get("objectTypes");
			procServerIDs = (String) itpamhmProcInfo.get("procServerIDs");

			itpamhmProcInfo = getProcessInstanceListByWFType(
					2, m_requestID,
					subscriptionDetailId,
					2);

			// append a '!' delimiter when the existing list is not blank and does not already end with one
			if(!Util.isEmpty((String) itpamhmProcInfo.get("procInstIDs"))) {

				// '!' is added only after a non-empty list not already ending in '!', e.g. "101"
				// plus "205!206" gives "101!205!206".
				if (!Util.isEmpty(itpamProcInstIDs)
						 && !itpamProcInstIDs.endsWith("!")) {
					itpamProcInstIDs += "!";
				}

				// append to get CA ITPAM ProcessInstanceIDs; '!' delimited in
				// webservice
				itpamProcInstIDs += (String) itpamhmProcInfo.get("procInstIDs");

				// append to get CA ITPAM ObjectTypes
				if (!Util.isEmpty(itpamObjectTypes)
						&& !itpamObjectTypes.endsWith("!")) {
					itpamObjectTypes += "!";
				}
				itpamObjectTypes += (String) itpamhmProcInfo.get("objectTypes");

				//append to get CA ITPAM process server IDs
				if (!Util.isEmpty(procServerIDs)
						&& !procServerIDs.endsWith("!")) {
					procServerIDs += "!";
				}
				procServerIDs += (String) itpamhmProcInfo.get("procServerIDs");

			}
			// if ProcessInstanceIDs exists: will be single or multiple
			// '!' delimited
			// - this will be for ITPAM
			if (!Util.isEmpty(itpamProcInstIDs.trim())) {
				Hashtable<String, Object> hashtable = new Hashtable<String, Object>();

				// get CA ITPAM workflow tracking information
				try {
					procInstListITPAM = getProcessInstances(
							itpamProcInstIDs, itpamObjectTypes, procServerIDs);
					log.debug("XML: " + procInstListITPAM.toString());
					log.trace("XML: " + procInstListITPAM.toString());
					hashtable.put("itpamresult", "1");
					hashtable.put("workflow_type", "CA ITPAM");
				} catch (Exception exception) {
					hashtable.put("resultmsg", exception.getMessage());
					log
							.error(
									"Error occurred in getRequestItemsProcessInstances: "
											+ exception.getMessage(), exception);
				}

				// if ITPAM procInstListITPAM is not empty, add the result
				// information to it
				if (!procInstListITPAM.isEmpty()) {
					// The status entry is kept only when instances came back. After a failed call
					// the list stays empty and the "resultmsg" entry is dropped.
					procInstListITPAM.add(hashtable);
				}
			}

		} catch (Exception e) {
			// Errors are printed and rethrown to the caller.
			e.printStackTrace();
			throw e;
		}
		return procInstListITPAM;
	}

	/**
	 * Return workflow content for the specified process instances
	 * 
	 * @param procInstIDs -
	 *            '!' delimited process instance IDs
	 * @return - vector of Hashtable objects containing the results of query
	 */
	@SuppressWarnings("unchecked")
	private Vector<Hashtable<String, Object>> getProcessInstances(
			String procInstIDs, String objectTypes,String procServerIDs ) throws Exception {
		Vector<Hashtable<String, Object>> wfContent = new Vector<Hashtable<String, Object>>();
		String procInstId = "";
		String objectType = "";
		String serverId = "";
	

		// The three lists are matched by position. objectTypes and procServerIDs need at least as
		// many entries as procInstIDs, or nextElement throws NoSuchElementException outside the
		// try.
		Vector<String> procids = Util.getArgs(procInstIDs);
		Vector<String> objecttypes = Util.getArgs(objectTypes);
		Vector<String> processServerIDs = Util.getArgs(procServerIDs);

		if (log.isDebugEnabled()) {
			log
					.debug("In RequestTracking.getProcessInstance():procInstIDs="
							+ procInstIDs);
			log.debug("objectTypes=" + objecttypes);
			log.debug("procServerIDs=" + procServerIDs);
		}

		Enumeration<String> enumProcIds = procids.elements();
		Enumeration<String> enumObjectTypes = objecttypes.elements();
		Enumeration<String> enumProcessServerIds = processServerIDs.elements();
		while (enumProcIds.hasMoreElements()) {
			procInstId = enumProcIds.nextElement();
			objectType = enumObjectTypes.nextElement();
			serverId = enumProcessServerIds.nextElement();

			if (log.isTraceEnabled()) {
				log.trace("procInstID=" + procInstId);
				log.trace("objectType=" + objectType);
				log.trace("serverId=" + serverId);
			}

			// Get ProcessStatus result
			try {
				// A separate manager per server, using the "itpam" configuration group for that
				// server id.
				ITPAMWebserviceManager itpamws = new ITPAMWebserviceManager(Configuration.createGroupName("itpam", serverId));
				Hashtable<String,Object> procInstNC = itpamws.getProcessStatus(procInstId);
				procInstNC.put("process_server_id", serverId);
				wfContent.add(procInstNC);
			} catch (Exception ex) {
				log.error(
						"Error occurred in getProcessInstance: "
								+ ex.getMessage(), ex);
				// The first failing instance aborts the loop, and no partial results are returned.
				throw new WorkflowException(ex);
			}
		}

		log.trace("Done RequestTracking.getProcessInstance():procInstIDs="
				+ procInstIDs);

		return wfContent;
	}

	/**
	 * This method gets workflow instances from ObjectWorkflowInstance based on
	 * Object Type, Request Id, Subscription Detail Id, and Workflow type and
	 * creates the '!' separated process instance list, object types and
	 * process server IDs.
	 * 
	 * @param objectType -
	 *            object type of the workflow
	 * @param requestID -
	 *            request id of the workflow
	 * @param subscriptionDetailID -
	 *            subscription detail id of the workflow
	 * @param wfType -
	 *            workflow type
	 * @return HashMap object with procInstIDs, objectTypes and procServerIDs
	 */
	@SuppressWarnings("unchecked")
	private HashMap getProcessInstanceListByWFType(int objectType,
			int requestID, int subscriptionDetailID, int wfType) throws Exception {
		// The returned map always has all three keys, each "" when no instances match. -1 as
		// subscription detail id means no filter.
		HashMap hm = new HashMap();
		String objectTypes = "";
		String procInstIDs = "";
		String procServerIDs = "";
		String strSubscriptionDetailID = null;
		
		if(subscriptionDetailID !=-1){
			strSubscriptionDetailID = Integer.valueOf(subscriptionDetailID).toString();
		}
		// get records for process ID list of usm object workflow.
		Iterator<?> objWFInsts = ObjectWorkflowInstance
				.getObjectWorkflowInstancesForWFType(objectType, requestID,
						strSubscriptionDetailID, wfType);

		// iterate through all process objects and gather them into '!'
		// separated lists
		while (objWFInsts.hasNext()) {
			ObjectWorkflowInstance reqWFInst = (ObjectWorkflowInstance) objWFInsts
					.next();
			// The first record starts each list, and later records are prefixed with '!'.
			if (procInstIDs != "") {
				// A non-empty ObjectInfoNew takes the place of the proc inst id.
				if(!Util.isEmpty(reqWFInst.getObjectInfoNew())) {
					procInstIDs += '!' + reqWFInst.getObjectInfoNew();
				}
				else {
				procInstIDs += '!' + reqWFInst.getProcInstId();
				}
				objectTypes += '!' + Integer.toString(reqWFInst.getObjectType());
			} else {
				if(!Util.isEmpty(reqWFInst.getObjectInfoNew())) {
					procInstIDs = reqWFInst.getObjectInfoNew();
				}
				else {
				procInstIDs = reqWFInst.getProcInstId();
				}
				objectTypes = Integer.toString(reqWFInst.getObjectType());
			}

			//append CA ITPAM process server IDs
			if(wfType == 2) {
				String processSeverId = reqWFInst.getProcessServerID();
				// A blank server id becomes "INSTALLED_DEFAULT" so there is one server entry per
				// instance, e.g. "S1!INSTALLED_DEFAULT" for two instances.
				if(Util.isEmpty(processSeverId)) {
					processSeverId = "INSTALLED_DEFAULT";
				}
				if (!procServerIDs.isEmpty()) {
					procServerIDs += '!' + processSeverId;
				} else {
					procServerIDs = processSeverId;
				}
			}
		}
		hm.put("procInstIDs", procInstIDs);
		hm.put("objectTypes", objectTypes);
		hm.put("procServerIDs", procServerIDs);
		return hm;
	}

	/**
	 * Get offering for specified offering id
	 * 
	 * @param ID -
	 *            offering id to be used to retrieve offering from db
	 * @return - Offering object retrieved using specified ID
	 */
	private Offerings getOffering(IDataSource db, int ID) throws Exception {
		// One missing offering, rate plan or rate item aborts the caller's whole listing.
		Offerings offering = (Offerings) db.getObject("usm_offering", ID);

		if (offering == null) {
			throw new Exception("Offering not found: " + ID);
		}

		return offering;
	}

	private RatePlan getRatePlan(IDataSource db, int ID) throws Exception {
		RatePlan rp = (RatePlan) db.getObject("usm_rate_plan", ID);

		if (rp == null) {
			throw new Exception("Rate plan not found: " + ID);
		}

		return rp;
	}

	private RateItem getRateItem(IDataSource db, int ID) throws Exception {
		RateItem ri = (RateItem) db.getObject("usm_rate_definition", ID);

		if (ri == null) {
			throw new Exception("Rate item not found: " + ID);
		}

		return ri;
	}
}
