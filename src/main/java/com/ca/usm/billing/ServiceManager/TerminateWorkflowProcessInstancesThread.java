/*
 * Terminates the workflow process instances behind a set of pending request actions and raises a
 * CRITICAL system alert for each one that fails. For each map entry, run() gathers the request's
 * IDs and an offering or item name for messages. It then asks the workflow service for the
 * instance status and attempts termination only for status 1 or 3. Termination goes through
 * retryTemp with a reflected doTerminateProcInst method, and return codes, other statuses and
 * exceptions become alert messages. The per-run outcome flag is copied into the static field when
 * run() ends.
 */
package com.ca.usm.billing.ServiceManager;

import com.ca.usm.contentInterface.ContentInfo;
import com.ca.usm.contentInterface.contentInitializeException;
import com.ca.usm.datasource.ThreadDbSession;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.domain.catalog.service.ServiceOptionElementHelper;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.util.Util;
import com.ca.usm.webservices.WFWebserviceManager;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The Thread class that terminates the Workflow Process Instance, given the process instance id
 */
public class TerminateWorkflowProcessInstancesThread extends Thread{

    /**
     * Class for logging
     */
    private static final Log log = LogFactory.getLog(TerminateWorkflowProcessInstancesThread.class);
    /**
     * Object representing the Logged in User from the previous thread
     */
    private LoggedInUser m_loggedInUsrObj = null;

    /**
     * The process instance list is maintained as a MAP.
     * Value of the HashMap is the RequestPendingActionObj that has all the process instance parameters
     */
    private HashMap<String, RequestPendingAction> m_procInstMap = null;

    /**
     * This is the alert source only until the first getProcessInstanceDefinitionName call
     * succeeds. It is not reset between instances, so a later instance that fails before that call
     * reports the previous instance's name.
     */
    private static final String DEFAULT_SOURCE_VALUE = "WORKFLOW";
    /**
     * Static, so it is shared by every instance of this thread. Each run works on its own copy
     * and stores its final value here when it ends.
     */
    public static boolean terminateProcessInstanceErrorCode = false;

    /**
     * Thread object to execute the termination of the Workflow Process Instances, given the process instance id
     * @param loggedInUserObj
     */
    public TerminateWorkflowProcessInstancesThread(LoggedInUser loggedInUserObj,HashMap<String, RequestPendingAction> processInstanceIDMap) {
        super("TerminateWorkflowProcessInstances Thread");
        this.m_loggedInUsrObj = loggedInUserObj;
        this.m_procInstMap = processInstanceIDMap;
    }//end of TerminateWorkflowProcessInstancesThread

    @Override
    public void run() {
        log.trace("In TerminateWorkflowProcessInstancesThread...");

        //No need to process if the following condition is met.
        if(m_procInstMap.isEmpty()){
        	log.trace("The WF processs instance list is empty, so skipping..");
        	return;
        }
        ContentInfo infoObj = new ContentInfo();
        try {
            // An initialize failure is only logged at debug, and the run continues with the
            // uninitialized ContentInfo.
            infoObj.initialize(m_loggedInUsrObj);
        } catch (contentInitializeException ignore) {
            log.debug("TRWFPI001", ignore);
        }
        Util.setContentInfo(infoObj);
        WFWebserviceManager wfPMObj = null;

        // The user object must be non-null; its ID and tenant are read once and reused in every
        // alert.
        String loggedInUserID = m_loggedInUsrObj.getUserID();
        String loggedInUserDomain = m_loggedInUsrObj.getLoggedInTenantID();

        String source = DEFAULT_SOURCE_VALUE;
        String otherInfo1 = "";
        String otherInfo2 = "";
        String otherInfo3 = "";
        String workItemId = "";
        String processInstanceId = "";

        // These are declared outside the loop so the outer catch can still describe the instance
        // that was being handled when it failed; before the first instance they are null.
        String failedMessage = null;
        String retryAlertID = null;
        String procListItrElement = null;

        String requestOfferingID = null;
        String requestID = null;
        String requestItemID = null;
        RequestPendingAction rpaObj = null;

        // Once set, errorLogged stays set for the rest of the run and stops the outer catch from
        // raising a second alert.
        boolean errorLogged = false;
        // This local flag shadows the static one, so each inner branch updates only this copy
        // until the finally block publishes it.
        boolean terminateProcessInstanceErrorCode = false;

        //Used for more descriptive error messages
        String offeringName = null;
        String requestOfferingGroupID = null;
        String itemName = null;

        log.debug("Proc Instance List [ count:" + m_procInstMap.size() +"]:" + m_procInstMap.keySet().toString());
        // The outer try also covers the offering and item lookups, which run outside the inner
        // try. A failure in them skips the remaining instances and is handled by the outer catch.
        try {
            Collection<String> procInstCol =  m_procInstMap.keySet();
            Iterator<String> procInstItr = procInstCol.iterator();
            while(procInstItr.hasNext()){
                procListItrElement  = procInstItr.next();

                log.trace("procListItrElement ="+procListItrElement.toString());
                rpaObj = m_procInstMap.get(procListItrElement);
                workItemId = rpaObj.getWorkItemId();
                processInstanceId = rpaObj.getProcessInstanceId();
                log.trace("Processs Instance ID ="+processInstanceId);
                // otherInfo1 grows into a "!"-separated context string; for example, request 42
                // with offering 7 in group 3 gives "RequestID:42!OfferingID:7!GroupID:3", and an
                // item action gives "RequestID:42!ItemID:15".
                otherInfo1 = "RequestID:" + rpaObj.getRequestId() + "";
                requestID = Integer.valueOf(rpaObj.getRequestId()).toString(); 
                otherInfo2 = processInstanceId;
                otherInfo3 = workItemId;
                // The per-instance fields are cleared so one instance's offering, item or alert ID
                // never appears in the next one's message or cleanup.
                retryAlertID = null;
                requestOfferingID = null;
                requestOfferingGroupID = null;
                requestItemID = null;
                offeringName = null;
                itemName = null;
                // For offering actions the object ID is an offering ID. For any other type it is
                // treated as a subscription detail ID, whose item ID is used to fetch the rate
                // item's text for messages.
                if(rpaObj.getObjectType() == RequestPendingAction.OBJ_TY_OFFERING){
                    requestOfferingID = String.valueOf(rpaObj.getObjectId());
                    requestOfferingGroupID = String.valueOf(rpaObj.getObjectGroupId());
                    offeringName = ServiceOfferingHelper.getOffering(requestOfferingID).getOfferingName();
                    otherInfo1 = otherInfo1 + "!OfferingID:"+ requestOfferingID;
                    otherInfo1 = otherInfo1 + "!GroupID:"+ requestOfferingGroupID;
                }else{
                    requestItemID = String.valueOf(rpaObj.getObjectId());
                    otherInfo1 = otherInfo1 + "!ItemID:" + requestItemID;
                    int itemID = SubscriptionDetails.getSubscriptionDetails(Integer.valueOf(requestItemID).intValue()).getItemID();
                    RateItem rpdObj = ServiceOptionElementHelper.getRateItem(itemID);
                    itemName = rpdObj.getItemText();
                }
                try {
                    //Get the process instance status to determine it's status before looking to terminate the proces .
                    int processInstanceStatus = -1;

                    // A new manager is created for each instance and released in the inner
                    // finally.
                    wfPMObj = new WFWebserviceManager(1);
                    //Get the name of the WF template instance
                    source = wfPMObj.getProcessInstanceDefinitionName(processInstanceId);

                    //First get the status code of the process instance.
                    processInstanceStatus = wfPMObj.getStatusCode(processInstanceId);

                    log.debug("Process Instance Status ="+processInstanceStatus);
                    // Only status 1 or 3, which the log calls Running or Suspended, leads to a
                    // termination attempt. Status 4 and 2 are reported as already terminated or
                    // completed, and any other value as not running. Every path that makes no
                    // attempt sets the error flag.
                    if ((processInstanceStatus == 1)
                            || (processInstanceStatus == 3)) {
                        log.debug("Process Instance "+processInstanceId+" status is Running or Suspended");

                        String retCode = null;

                        HashMap<String, String> alertParametersMap = new HashMap<String, String>();
                        alertParametersMap.put("actionType", "wfterminateaction");
                        alertParametersMap.put("source", source);
                        alertParametersMap.put("requestID", requestID);
                        alertParametersMap.put("offeringID", requestOfferingID);
                        alertParametersMap.put("groupID", requestOfferingGroupID);
                        alertParametersMap.put("itemID", requestItemID);
                        alertParametersMap.put("processInstanceID", processInstanceId);
                        alertParametersMap.put("workItemID", otherInfo3);

                        Vector<String> retValues = new Vector<String>();
                        
                        Class<?> test = wfPMObj.getClass();
                        final String CLASS_NAME = "com.ca.usm.webservices.WFWebserviceManager";
                        Class<?> cl = Class.forName(CLASS_NAME);
                        // The class comparison only feeds this debug line and has no effect on the
                        // flow.
                        log.debug("Classes equal " + (test.equals(cl)));
                        Method method = cl.getMethod("doTerminateProcInst", String.class);
                        Object[] args= { alertParametersMap};
                        // retryTemp gets the reflected method and the argument array. Element 0 of
                        // its result is read as the return code and element 1 as the ID of an
                        // alert it may have created. A shorter vector or a null code throws and is
                        // handled by the inner catch.
                        retValues = wfPMObj.retryTemp(method,args);
                        retCode = retValues.get(0);
                        retryAlertID = retValues.get(1);
                        // Codes "113" and "119" are both reported as the workflow being busy; any
                        // other code counts as a successful termination and clears the flag.
                        if(retCode.equals("113")){
                            // Example: request 42, offering 7 named Email, group 3 gives "Failed
                            // to terminate process instance for request 42 for offeringID 7
                            // (Email) belonging to offering groupID 3 because ..."; an item action
                            // gives "... for request 42 for item 15 because ...".
                            failedMessage = "Failed to terminate process instance for request " + requestID +
                                ((requestOfferingID==null)?"":" for offeringID " + requestOfferingID +" (" + offeringName + ")" +
                                        ((requestOfferingGroupID==null || requestOfferingGroupID=="")?"":" belonging to offering groupID " + requestOfferingGroupID)) +
                                ((requestItemID==null)?"":" for item " + requestItemID) +
                                " because the CA Workflow is busy processing other requests.";
                            terminateProcessInstanceErrorCode = true;
                            errorLogged = true;
                        }else if(retCode.equals("119")){
                            failedMessage = "Failed to terminate process instance for request " + requestID +
                                ((requestOfferingID==null)?"":" for offeringID " + requestOfferingID +" (" + offeringName + ")" +
                                        ((requestOfferingGroupID==null || requestOfferingGroupID=="")?"":" belonging to offering groupID " + requestOfferingGroupID)) +
                                ((requestItemID==null)?"":" for item " + requestItemID) +
                                " because the CA Workflow instance is busy processing other requests.";
                            terminateProcessInstanceErrorCode = true;
                            errorLogged = true;
                        }else{
                            log.debug("Terminated Process Instance Id: "+processInstanceId+" for request: "+requestID +", with return code: "+retCode);
                            terminateProcessInstanceErrorCode = false;
                        }

                    } else if (processInstanceStatus == 4) {
                        log.debug("Process Instance Id : "+processInstanceId+" for request: "+requestID + ", is already terminated.");
                        failedMessage = "Failed to terminate process instance for request " + requestID +
                            ((requestOfferingID==null)?"":" for offeringID " + requestOfferingID +" (" + offeringName + ")" +
                                    ((requestOfferingGroupID==null || requestOfferingGroupID=="")?"":" belonging to offering groupID " + requestOfferingGroupID)) +
                            ((requestItemID==null)?"":" for item " + requestItemID) +
                            " because the CA Workflow instance was already terminated.";
                        terminateProcessInstanceErrorCode = true;
                        errorLogged = true;
                    } else if (processInstanceStatus == 2) {
                        log.debug("Process Instance Id : "+processInstanceId+" for request: "+requestID + ", was already completed.");
                        failedMessage = "Failed to terminate process instance for request " + requestID +
                            ((requestOfferingID==null)?"":" for offeringID " + requestOfferingID +" (" + offeringName + ")" +
                                    ((requestOfferingGroupID==null || requestOfferingGroupID=="")?"":" belonging to offering groupID " + requestOfferingGroupID)) +
                            ((requestItemID==null)?"":" for item " + requestItemID) +
                            " because the CA Workflow instance was in a Completed state.";
                        terminateProcessInstanceErrorCode = true;
                        errorLogged = true;
                    }  else {
                        log.debug("Process Instance "+processInstanceId+" status is NOT Running");
                        failedMessage = "Failed to terminate process instance for request " + requestID +
                            ((requestOfferingID==null)?"":" for offeringID " + requestOfferingID +" (" + offeringName + ")" +
                                    ((requestOfferingGroupID==null || requestOfferingGroupID=="")?"":" belonging to offering groupID " + requestOfferingGroupID)) +
                            ((requestItemID==null)?"":" for item " + requestItemID )+
                            " because the CA Workflow instance is not in a Running state.";
                        terminateProcessInstanceErrorCode = true;
                        errorLogged = true;
                    }

                }catch(Exception e)	{
                    //if alert created, delete it
                    if (retryAlertID != null) {
                        // A retry alert created before the exception is deleted, so only the
                        // failure alert from the finally block remains; retryAlertID was cleared
                        // for this instance, so an earlier instance's alert is never touched.
                        Util.deleteSystemAlert(retryAlertID);
                    }

                    // A connection failure is recognised only by the text
                    // java.net.ConnectException inside the exception message; every other
                    // exception gets the generic message with the exception text appended.
                    if(e!= null && e.getMessage() != null && e.getMessage().indexOf("java.net.ConnectException")>=0) {
                        failedMessage = "Failed to terminate process instance for request "+requestID+
                            ((requestOfferingID==null)?"":" for offeringID " + requestOfferingID +" (" + offeringName + ")" +
                                    ((requestOfferingGroupID==null || requestOfferingGroupID=="")?"":" belonging to offering groupID " + requestOfferingGroupID)) +
                            ((requestItemID==null)?"":" for item " + requestItemID + " ("+itemName+")") +
                            " because the connection to CA Workflow failed";
                    }
                    else{
                        failedMessage = "Failed to terminate process instance for request "+requestID +
                            ((requestOfferingID==null)?"":" for offeringID " + requestOfferingID +" (" + offeringName + ")" +
                                    ((requestOfferingGroupID==null || requestOfferingGroupID=="")?"":" belonging to offering groupID " + requestOfferingGroupID)) +
                            ((requestItemID==null)?"":" for item " + requestItemID + " ("+itemName+")") +
                            " because of a CA Workflow error. Exception: "+ e.toString();
                    }
                    // Any exception in the inner block counts as a failed instance and marks the
                    // error as logged, so the loop moves on to the next instance.
                    terminateProcessInstanceErrorCode = true;
                    errorLogged = true;
                }finally {
                    // The alert is raised here, once per failed instance, carrying the request
                    // context in otherInfo1 and the process instance and work item IDs in
                    // otherInfo2 and otherInfo3.
                    if(terminateProcessInstanceErrorCode)
                        Util.logSystemAlertMessage(failedMessage,"WFTERMINATEPROC_FAILED", source, Util.getHostName(),
                                loggedInUserDomain, loggedInUserID, "CRITICAL",
                                otherInfo1, otherInfo2, otherInfo3);
                    if(wfPMObj != null) {
                        // The manager is released and nulled after every instance, whether it
                        // succeeded or failed.
                        wfPMObj.uninitialize();
                        wfPMObj = null;
                    }
                }
            }//end of while(procInstItr.hasNext())

            if(wfPMObj != null)
                wfPMObj.uninitialize();
        } catch(Exception ex)	{
            log.debug("exception in completeactivity2..." + ex.toString(),ex);
            // The outer alert is raised only when no per-instance alert has been raised in this
            // run.
            if (!errorLogged) {
                //Try to determine the cause of the failure by considering the exception message
                if(ex!= null && ex.getMessage() != null && ex.getMessage().indexOf("java.net.ConnectException")>=0) {
                    failedMessage = "Failed to terminate process instance for request "+requestID+
                        ((requestOfferingID==null)?"":" for offeringID " + requestOfferingID +" (" + offeringName + ")" +
                                ((requestOfferingGroupID==null || requestOfferingGroupID=="")?"":" belonging to offering groupID " + requestOfferingGroupID)) +
                        ((requestItemID==null)?"":" for item " + requestItemID + " ("+itemName+")") +
                        " because the connection to CA Workflow failed";
                }
                else{
                    failedMessage = "Failed to terminate process instance for request "+requestID+
                        ((requestOfferingID==null)?"":" for offeringID " + requestOfferingID +" (" + offeringName + ")" +
                                ((requestOfferingGroupID==null || requestOfferingGroupID=="")?"":" belonging to offering groupID " + requestOfferingGroupID)) +
                        ((requestItemID==null)?"":" for item " + requestItemID + " ("+itemName+")") +
                        " because of a CA Workflow error. Exception: "+ ex.toString();
                }

                terminateProcessInstanceErrorCode = true;
                Util.logSystemAlertMessage(failedMessage,"WFTERMINATEPROC_FAILED", source, Util.getHostName(),
                        loggedInUserDomain, loggedInUserID, "CRITICAL",
                        otherInfo1, otherInfo2, otherInfo3);
            }
        }finally {
            log.trace("Done TerminateWorkflowProcessInstancesThread.");
            // Callers see only the outcome of the last instance handled, or true after an outer
            // failure. A failure followed by a successful termination therefore leaves false here.
            TerminateWorkflowProcessInstancesThread.terminateProcessInstanceErrorCode = terminateProcessInstanceErrorCode;
            // The DB session and content info are released on every path that entered the try
            // block.
            ThreadDbSession.endSession();
            Util.clearContentInfo();
        }
    }//end of run method

}//end of TerminateWorkflowProcessInstancesThread class
