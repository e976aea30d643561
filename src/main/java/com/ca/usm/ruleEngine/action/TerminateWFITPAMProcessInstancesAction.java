package com.ca.usm.ruleEngine.action;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.CompleteWorkflowActivityThread;
import com.ca.usm.billing.ServiceManager.ObjectWorkflowInstance;
import com.ca.usm.billing.ServiceManager.RequestPendingAction;
import com.ca.usm.common.Configuration;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.integration.itpam.ITPAMCommand;
import com.ca.usm.integration.itpam.ITPAMQueueManager;
import com.ca.usm.ruleEngine.IRuleEngine;
import com.ca.usm.util.Util;
import com.ca.usm.webservices.WFWebserviceManager;
import com.ca.usm.workflow.WorkflowException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TerminateWFITPAMProcessInstancesAction implements IRuleAction  {
	private static final	Log log = LogFactory.getLog(TerminateWFITPAMProcessInstancesAction.class);
    IRuleEngine			m_eng = null;
    private static int      terminate = 1;
    private static int      suspend = 2;
    
    public void setEngine(IRuleEngine eng)
    {
        m_eng = eng;
    }
    
    public void setProperty(String name, String value)
    {
        
    }

	@Override
	public void run(Properties properties) throws Exception {
		// A missing or non-numeric request_id throws NumberFormatException here. Like any other
		// failure, it sets the error flag and is not rethrown.
		try {
			// Empty properties do nothing and leave the error flag unset.
			if (!properties.isEmpty()) {
				// Only logged_in_user_id has a default. The other keys are null when absent.
				String loggedInUserId = properties.getProperty("logged_in_user_id", "");
				String reqID = properties.getProperty("request_id");
				String offeringID = properties.getProperty("offering_id");
				String subID = properties.getProperty("id");
				String groupID = properties.getProperty("group_id");
				String domain = properties.getProperty("domain");
				cleanWFInstances(loggedInUserId, Integer.valueOf(reqID), subID,
						offeringID, groupID, domain, terminate);
			}
		}
		catch(Exception e){
			CompleteWorkflowActivityThread.completeActionErrorCode = true;
		}
		
	}
	
	/**
	 * subID must parse as an int, or NumberFormatException is raised. offeringID and groupID are
	 * parsed only when instances are found. Every exception sets
	 * CompleteWorkflowActivityThread.completeActionErrorCode instead of reaching the caller.
	 */
	public static void cleanWFInstances(String loggedInUserId, int reqId, String subID, String offeringID, 
            String groupID, String domain, int terminationType) throws WorkflowException, Exception {
     	
		log.info("cleanWFInstances: Reqid:" + reqId + " subID:" + subID + " offeringID:" + offeringID);
		log.info("cleanWFInstances: groupID:" + groupID + " domain:" + domain
						+ " terminationType:" + terminationType);
        Vector wfProcessInstanceIds = new Vector();
        try {
        	// Type 2 is tested with Vector.contains, which matches because getWorkflowType stores
        	// autoboxed Integer values. When no row for (reqId, subID) has type 2, nothing is
        	// sent.
        	if(getWorkflowType(reqId, Integer.valueOf(subID)).contains(2)){
                wfProcessInstanceIds = getObjectWorkflowInstances(reqId, subID, 2);
            }
            // Either termination code leads to terminateITPAMProcesses. Any other value sends
            // nothing.
            if(terminationType == terminate  && wfProcessInstanceIds != null && !(wfProcessInstanceIds.isEmpty()))
            	terminateITPAMProcesses(wfProcessInstanceIds, reqId, Integer.valueOf(offeringID), 
            			Integer.valueOf(subID), Integer.valueOf(groupID), loggedInUserId, domain); 
            if(terminationType == suspend  && wfProcessInstanceIds != null && !(wfProcessInstanceIds.isEmpty()))
            	terminateITPAMProcesses(wfProcessInstanceIds, reqId, Integer.valueOf(offeringID), 
            			Integer.valueOf(subID), Integer.valueOf(groupID), loggedInUserId, domain);
        } catch (Exception e) {
            CompleteWorkflowActivityThread.completeActionErrorCode = true;
        }
    }
	
	/**
     * This method is used to terminate the ITPAM work flow process, specified by the input 
     * parameters.
     * 
     * @param wfProcessInstanceIds - A vector object containing the collection of workflow 
     *                               process instance IDs,
     *                               which will be terminated.
     * @param requestID - The request identifier for the request.
     * @param offeringID - The offering ID associated with the request.
     * @param subscriptionDetailID - The subscription detail ID associated with the request.
     * @param groupID - The group ID associated with the request.
     * @param userid - The userID corresponding to the logged in user.
     * @param domain - The modified domain name, for the logged in user.

     * @throws Exception
     */
    private static void terminateITPAMProcesses(Vector wfProcessInstanceIds,int requestID, int offeringID, 
            int subscriptionDetailID, int groupID, String userid, String domain)
            throws Exception {
        // The try covers each instance, so an exception on one instance does not stop the sends
        // for the rest. It is logged here and sets the error flag instead of being rethrown.
        log.debug("Message for terminate action has been received, processing message to send it to queue");
    	Vector vectorForWFProcessId = null;
            // The Vector is raw, so its elements are taken to be Strings. Any other element type
            // throws ClassCastException, which is caught below.
            Iterator<String> iterator = wfProcessInstanceIds.iterator(); 
            while (iterator.hasNext()) {	
              try{
            	String instanceId = iterator.next();
            	HashMap<String,Object> props = new HashMap<String,Object>();
            	// Each command gets its own single-element vector, so it carries only its own
            	// instance ID and can go to that instance's queue.
            	vectorForWFProcessId = new Vector();
            	vectorForWFProcessId.add(instanceId);
            	props.put("wfProcessInstanceIds", vectorForWFProcessId);
            	props.put("requestID", requestID);
            	props.put("offeringID", offeringID);
            	props.put("subscriptionDetailID", subscriptionDetailID);
            	props.put("groupID", groupID);
            	props.put("loggedInUserId", userid);
            	props.put("domain", domain);
            	Map<String, String> configNames = new Configuration().getConfigName(requestID);
            	ITPAMCommand cmd = new ITPAMCommand();
                // The queue is chosen per instance from the config name mapped to that instance ID
                // for the request.
                String queueName = Configuration.createGroupName("itpam", configNames.get(instanceId));
                cmd.setQueue(queueName);
                cmd.setType(ITPAMCommand.ITPAMCommandType.TERMINATE);
                cmd.setProperties(props);
                log.debug("Sending Terminate ITPAMCommand message to queue:"+ queueName);
                // The guard skips building cmd.toString() when trace logging is off.
                if(log.isTraceEnabled()){
                	log.trace("ITPAMCommand"+ cmd.toString());
                }                
                ITPAMQueueManager.getInstance().sendCommand(cmd);                
              }
              catch(Exception e2){
    	         log.error("Exception occured while terminating the ITPAM Processes", e2);
    	         CompleteWorkflowActivityThread.completeActionErrorCode = true;
              }
        	 }
    }
    
    /**
     * This method is used to suspend the specified work flow process. For the
     * process specified, by the input parameters, is suspended.
     * 
     * @param userid -
     *            The userID corresponding to the logged in user.
     * @param wfProcessInstanceIds -
     *            A vector object containing the collection of workflow process
     *            instance IDs, which will be suspended.
     * @param requestID -
     *            The request identifier for the request.
     * @param offeringID -
     *            The offering ID associated with the request.
     * @param groupID -
     *            The group ID associated with the request.
     * @param domain -
     *            The modified domain name, for the logged in user.
     * @throws Exception
     */

    private static void suspendWorkflowProcesses(String userid,
            Vector wfProcessInstanceIds, int requestID, int offeringID,
            int groupID, String domain) throws Exception {
        String processInstanceID = null;
        String workitemid = null;
        WFWebserviceManager wfPMObj = null;
        if (userid != null)
            wfPMObj = new WFWebserviceManager(1);
        else
            wfPMObj = new WFWebserviceManager();

        Vector ret = wfPMObj.doSuspendProcInst(wfProcessInstanceIds, wfPMObj);
        if (ret.size() > 0) {
            for (int i = 0; i < ret.size(); i++) {
                HashMap retProcessInfo = (HashMap) ret.elementAt(i);
                processInstanceID = (String) retProcessInfo
                        .get("processInstanceID");
                // exceptionFlag must be present in every result map, because unboxing a null
                // Boolean throws NullPointerException.
                boolean exceptionFlag = ((Boolean) retProcessInfo
                        .get("exceptionFlag")).booleanValue();
                WorkflowException exception = (WorkflowException) retProcessInfo
                        .get("exception");
                StringBuffer sql = new StringBuffer();
                sql.append(" request_id = '").append(requestID);
                sql.append("' and process_instance_id ='").append(
                        processInstanceID).append("'");
                // The pending action is looked up only to attach its work item ID to the alert.
                RequestPendingAction requestPendingActionObject = RequestPendingAction
                        .getPendingAction(sql.toString());
                if (requestPendingActionObject != null)
                    workitemid = requestPendingActionObject.getWorkItemId();

                if (exceptionFlag) {
                    String failedMessage;
                    if (exception != null) {
                        log 
                                .debug("exception message.."
                                        + exception.getMessage()
                                        + ".." + exception.getErrorCode());
                        // A ConnectException in the message text picks the connection-failure
                        // wording. Any other exception gets the generic workflow-error wording.
                        if (exception.getMessage() != null
                                && exception.getMessage().indexOf(
                                        "java.net.ConnectException") >= 0)
                            failedMessage = "Failed to suspend process "
                                    + processInstanceID + " for request "
                                    + requestID + " for offering ID "
                                    + offeringID
                                    + " belonging to offering groupID "
                                    + groupID
                                    + " because connection to CA Workflow failed.";
                        else
                            failedMessage = "Failed to suspend process "
                                    + processInstanceID + " for request "
                                    + requestID + " for offering ID "
                                    + offeringID
                                    + " belonging to offering groupID "
                                    + groupID
                                    + " because to a CA Workflow error. Exception:"
                                    + exception.toString();
                    } else {
                        failedMessage = "Failed to suspend process "
                                + processInstanceID + " for request "
                                + requestID + " for offering ID " + offeringID
                                + " belonging to offering groupID " + groupID
                                + " because to a CA Workflow error.";
                    }

                    // Workflow interaction fault.
                    Util.logSystemAlertMessage(failedMessage,
                            "WFSUSPENDPROC_FAILED", "WORKFLOW", Util
                                    .getHostName(), domain, userid, "MAJOR",

                            "RequestID:" + requestID + "!OfferingID:"
                                    + offeringID + "!GroupID:" + groupID,

                            (processInstanceID != null ? processInstanceID
                                    : ""), (workitemid != null ? workitemid
                                    : ""));
                }
            }
        }
    }

    /** 
     * Returns a vector of processinstance IDs of the given workflow engine type
     * 
     * @throw Exception     
     */
	private static Vector getObjectWorkflowInstances(int requestID, String itemID, int wf_eng_type) throws Exception {
	  	
		// Never returns null. With no matching instance the result is empty.
		Vector vITPAMInstIDs = new Vector();
		Iterator objWFInsts = ObjectWorkflowInstance.getObjectWorkflowInstancesForWFType(requestID, itemID, wf_eng_type);		
		while (objWFInsts.hasNext()) {
			ObjectWorkflowInstance reqWFInst = (ObjectWorkflowInstance) objWFInsts.next();
	        if (Util.isEmpty(Integer.valueOf(reqWFInst.getWFType()).toString())) {
	        	reqWFInst.setWFType(1);
            }
	        // Only IDs whose type equals wf_eng_type are kept.
	        if(wf_eng_type == reqWFInst.getWFType()) {
	        	vITPAMInstIDs.add(reqWFInst.getProcInstId());
	        }
	    }
	  	return vITPAMInstIDs;
	}
	
	/**
	 * This method is used to retrieve the workflow types of the object workflow instances.
	 * 
	 * @return - A vector of the workflow types found.
	 * @param p_objectID1 - WF inst object id1 to be used for filtering.
	 * @param p_objectID2 - WF inst object id2 to be used for filtering.
	 * @throws Exception - An exception is thrown in case of errors.
	 */
	public static Vector getWorkflowType(int p_objectID1, int p_objectID2)
			throws Exception {
		
		String sql = "";
		String workFlowType = null;
		IDataSource db = null;
		Iterator<?> itrQueryResults = null;
		Vector WFType = new Vector();
		
		log.trace("In ObjectWorkflowInstance.getObjectWorkflowInstances");
		sql = " select workflow_type from usm_object_wf_instance_ref "
				+ "where object_id1 = " + p_objectID1 + " and object_id2 = " + p_objectID2;
		try {
			db = BillingManager.getBillingDB("");
			itrQueryResults = db.executeQuery(sql);
			// Committing after the read ends the transaction opened for the query.
			db.commit();

		} catch (Exception ex) {
			log.error("WFINST0102", ex);
			if (db != null)
				db.rollback();
		}

		// If the query failed, the error was logged and rolled back and itrQueryResults is still
		// null. This call then throws NullPointerException, which reaches the handler in
		// cleanWFInstances.
		while (itrQueryResults.hasNext()) {
			DBObject dbObj = (DBObject) itrQueryResults.next();
			workFlowType = dbObj.getString("workflow_type");
			// A null or non-numeric workflow_type throws NumberFormatException. Duplicate types
			// are kept.
			WFType.add(Integer.parseInt(workFlowType));
		}
		return WFType;
	}
}
