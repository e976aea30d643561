/*
 * Processes a queued command that reports a completed workflow work item to ITPAM. It unpacks the
 * command's properties, resolves the pending action, subscription detail and rate item behind the
 * work item, and builds an alert parameter map. Before sending, it restores stuck subscription
 * details to their earlier status and silently drops the command when the stored status no longer
 * matches the one captured in the queue. The send goes through ITPAMWebserviceManager by
 * reflection, carrying the approval level count from getMaximumLevelsForMatchingPolicy. Failures
 * go to ITPAMCommandProcessorExceptionHandler and are rethrown only when it does not handle them,
 * while content info and the DB session are always torn down in finally.
 */
package com.ca.usm.integration.itpam;

import com.ca.usm.billing.ServiceManager.ObjectWorkflowInstance;
import com.ca.usm.billing.ServiceManager.RateItem;
import com.ca.usm.billing.ServiceManager.Request;
import com.ca.usm.billing.ServiceManager.RequestPendingAction;
import com.ca.usm.billing.ServiceManager.StuckRequestHelper;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.contentInterface.ContentInfo;
import com.ca.usm.contentInterface.contentInitializeException;
import com.ca.usm.datasource.ThreadDbSession;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.domain.catalog.service.ServiceOptionElementHelper;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.util.Util;
import com.ca.usm.webservices.ITPAMWebserviceManager;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.bcel.verifier.exc.InvalidMethodException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*****************************************************************************************
 *
 * This class handles queued ITPAM update commands.
 * This class sends the complete action for a request to ITPAM.
 *         
 *****************************************************************************************/
public class ITPAMUpdateCommandProcessor implements ITPAMCommandProcessor {

    private static final Log log = LogFactory.getLog( ITPAMUpdateCommandProcessor.class );
    /**
     * Source passed both in the alert map and to the exception handler.
     */
    private static final String DEFAULT_SOURCE_VALUE = "UNKNOWN";
    
    /**
     * Returns normally when the action is sent, when the command is skipped as stale, or when a
     * failure is handled. It throws an Exception carrying the built failure message only when the
     * exception handler reports it did not handle the error.
     */
    @Override
    public void processCommand(ITPAMCommand command) throws InvalidMethodException, Exception {
        log.trace( "In ITPAMUpdateCommandProcessor..." );
        
        LoggedInUser m_loggedInUsrObj = null;
        String source = DEFAULT_SOURCE_VALUE;
        String otherInfo1 = "";
        String otherInfo3 = "";
        String workItemId = "";
        String processInstanceId = "";
        String failedMessage = null;
        String requestOfferingID = null;
        String requestID = null;
        String requestItemID = null;
        int requestPendingActionType = -1;
        // Named in failure messages built by the inner catch, while wfEngineType is named in those
        // built by the outer catch.
        String wfEngineName = "CA ITPAM";
        String wfEngineType = "ITPAMCOMPLACT_FAILED";
        int subscriptionDetailID = -1;
        // Set once the inner catch has passed the error to the handler, so the outer catch does
        // not build a second message or call the handler again.
        boolean errorLogged = false;
        // Read in finally to decide whether to throw, so it must end false on every path that
        // should return quietly.
        boolean completeActionErrorCode = false;
        String offeringName = null;
        String requestOfferingGroupID = null;
        String itemName = null;
        String queueName = null;
        // Stays -1 unless the command carried a "status" Integer; it is compared with database
        // statuses in the stale check.
        int reqStatusInMsgQueue = -1;

        ITPAMWebserviceManager itpamws = null;

        // Properties are unpacked only when the map is non-empty. When it is,
        // "subscriptionDetailID" must be present as an Integer, because it is unboxed directly. A
        // missing "status" leaves -1.
        HashMap<String, Object> props = command.getProperties();
        queueName = command.getQueue();
        if( !props.isEmpty() ) {
          workItemId = ( String )props.get( "workItemId" );
          processInstanceId = ( String )props.get( "processInstanceId" );
          subscriptionDetailID = (( Integer )props.get( "subscriptionDetailID" )).intValue();
          otherInfo1 = ( String )props.get( "otherInfo1" );
          requestID = ( String )props.get( "requestID" );
          m_loggedInUsrObj = (LoggedInUser) props.get("m_loggedInUsrObj");
          if( props.get( "status" ) != null )
            reqStatusInMsgQueue = ( Integer )( props.get( "status" ) );
        }

        if(log.isTraceEnabled()) {
            log.trace("workItemId =" + workItemId);
            log.trace("processInstanceId =" + processInstanceId);
            log.trace("subscriptionDetailID =" + subscriptionDetailID);
            log.trace("otherInfo1 =" + otherInfo1);
            log.trace("requestID =" + requestID);
            log.trace("requestID =" + requestID);
        }

        // Initialization failures are only logged at debug level; the ContentInfo is still
        // installed for the thread, so later steps run with it even when it is not initialized.
        ContentInfo infoObj=new ContentInfo();
        try {
          infoObj.initialize(m_loggedInUsrObj);
        }
        catch( contentInitializeException ignore ) {
          log.debug( "CENGINE0094", ignore );
        }
        Util.setContentInfo(infoObj);
      try {
        log.trace("After utilobject");
        otherInfo3=workItemId;
        Method method = null;
        // A null result leaves the offering, group and item IDs null and the action type at -1, so
        // all IDs are later taken from the subscription detail.
        RequestPendingAction requestPendingActionObject = RequestPendingAction.getCompletedPendingActionByWorkItemID(workItemId);
        if (requestPendingActionObject != null) {
          requestOfferingGroupID = String.valueOf(requestPendingActionObject.getObjectGroupId());
          // A group ID of -1 marks the pending action's object as an item; any other group means
          // the object is an offering. For example, group 12 with object 40 gives
          // requestOfferingID "40" and appends "!OfferingID:40!GroupID:12" to otherInfo1.
          if (requestOfferingGroupID.equals(String.valueOf(-1))) {
            requestItemID = String.valueOf(requestPendingActionObject.getObjectId());
          }
          else {
            requestOfferingID = String.valueOf(requestPendingActionObject.getObjectId());
          }
          requestPendingActionType = requestPendingActionObject.getActionType();
        }
        if (requestOfferingID != null && requestOfferingID.trim().length() > 0) {
          // The offering returned here is dereferenced directly, so the lookup must find the
          // offering.
          offeringName = ServiceOfferingHelper.getOffering(requestOfferingID).getOfferingName();
        }
        if( requestOfferingID != null ){
          otherInfo1 = otherInfo1 + "!OfferingID:"
                  + requestOfferingID;
        }
        if( requestOfferingGroupID != null && !requestOfferingGroupID.equals( "-1" ) ){
          otherInfo1 = otherInfo1 + "!GroupID:"
                  + requestOfferingGroupID;
        }

        // Replaces any item ID from the pending action with the subscription detail ID. Because
        // String.valueOf(int) is never null or empty, the block below always runs, with "-1" when
        // the property was absent.
        requestItemID = String.valueOf(subscriptionDetailID);
        if (requestItemID != null && requestItemID.trim().length() > 0) {
          SubscriptionDetails subDetailObj = SubscriptionDetails.getSubscriptionDetails(Integer.valueOf(requestItemID).intValue());
          int itemID = subDetailObj.getItemID();
          // Offering and group IDs come from the subscription detail only when the pending action
          // did not supply them. Either way, "!itemID:" plus the detail ID is appended, so an item
          // ID is always present.
          if (requestOfferingID == null) {
            otherInfo1 = otherInfo1 + "!OfferingID:" + subDetailObj.getOfferingID();
          }
          if (requestOfferingGroupID == null || requestOfferingGroupID.equals("-1")) {
            otherInfo1 = otherInfo1 + "!GroupID:" + subDetailObj.getGroupID();
          }
          otherInfo1 = otherInfo1 + "!itemID:" + requestItemID;
          RateItem rpdObj = ServiceOptionElementHelper.getRateItem(itemID);
          itemName = rpdObj.getItemText();
        }

        HashMap<String, Object> alertParametersMap = new HashMap<String, Object>();
        alertParametersMap.put("workItemID", otherInfo3);
        // Each token from Util.getArgs is split on ':' and matched by its key. A "RequestID" key
        // can only come from the incoming otherInfo1 property, because this method never appends
        // one.
        Vector< String > argsOtherInfo1 = Util.getArgs(otherInfo1);
        for (int i = 0; i < argsOtherInfo1.size(); i++) {
          String argsValue = argsOtherInfo1.elementAt(i).toString();
          String[] temp = argsValue.split(":");
          if (temp[0].equals("RequestID")) {
            alertParametersMap.put("requestID", temp[1]);
          }
          if (temp[0].equals("OfferingID")) {
            // Concatenating a null offering ID produces the text "null", which is turned back into
            // a real null here.
            if (temp[1].equals("null")) {
              temp[1] = null;
            }
            alertParametersMap.put("offeringID", temp[1]);
          }
          if (temp[0].equals("GroupID")) {
            alertParametersMap.put("groupID", temp[1]);
          }
          if (temp[0].equals("itemID")) {
            alertParametersMap.put("itemID", temp[1]);
          }
        }
        log.debug("requestPendingActionType is " + requestPendingActionType);

        Request reqObj = null;
        SubscriptionDetails subDetailObj = null;
        int updateStuckReqStatus = -1;

        if (null != requestItemID) {
          // requestID must parse as an int here; a null or non-numeric value throws
          // NumberFormatException, which reaches the outer catch.
          reqObj = Request.getRequest(Integer.parseInt(requestID));
          subDetailObj = SubscriptionDetails.getSubscriptionDetails(subscriptionDetailID);
          if (null != reqObj && null != subDetailObj && subDetailObj.getStatus() == Request.ST_STUCK) {
            //fetch old status
            updateStuckReqStatus = reqObj.getOldStatus(subDetailObj.getID(), Request.ST_STUCK);
          }
        }
        //Update status for stuck or unstuck request
        if (updateStuckReqStatus > 0) {
          // Runs only when a stuck detail has a positive earlier status to go back to.
          StuckRequestHelper.updateRequestStatusAsStuckOrFromStuckToPreviousState(requestID, requestItemID, updateStuckReqStatus);
        }

        boolean skipProcessExecution = false;
        if (null != requestID && subscriptionDetailID != -1) {
          // The request and detail are read again because the stuck update above may have changed
          // their status.
          subDetailObj = SubscriptionDetails.getSubscriptionDetails(subscriptionDetailID);
          reqObj = Request.getRequest(Integer.parseInt(requestID));
          if (null != reqObj && null != subDetailObj && subDetailObj.getStatus() == Request.ST_STUCK) {
            //fetch old status
            int reqStatusInDB = reqObj.getOldStatus(subscriptionDetailID, Request.ST_STUCK);
            // For a stuck detail, the earlier status is compared with the queued one; otherwise
            // the current status is used. The command is skipped only when the two differ and
            // Request.isRequestStatusChangedByCatalog does not treat the change as made by the
            // catalog.
            if (reqStatusInDB != reqStatusInMsgQueue && !Request.isRequestStatusChangedByCatalog(reqStatusInMsgQueue, reqStatusInDB)) {
              skipProcessExecution = true;
            }
          }
          else if (null != reqObj && null != subDetailObj && subDetailObj.getStatus() != reqStatusInMsgQueue && !Request.isRequestStatusChangedByCatalog(reqStatusInMsgQueue, subDetailObj.getStatus())) {
                skipProcessExecution = true;
              }
        }
        else {
          log.error("RequestID or itemID is null");
        }

        //If request status is not same as what is available in the message queue.
        //Then skip executing this step further
        if (skipProcessExecution) {
          // The finally block still ends the session and clears content info, and it throws
          // nothing because completeActionErrorCode is still false.
          return;//dont proceed
        }

        try {
          source = source.replaceAll( "//","" );
          //update status
          if(null != requestPendingActionObject) {
            // The pending action's status, when there is one, replaces the status from the queue.
            reqStatusInMsgQueue = requestPendingActionObject.getStatus();
          }
          otherInfo3 = otherInfo3+"!status:"+reqStatusInMsgQueue;
          alertParametersMap.put("actionType", "itpamcompleteaction");
          alertParametersMap.put("source", source);
          Class<?> cl = Class.forName( "com.ca.usm.webservices.ITPAMWebserviceManager" );
          // Integer.valueOf fails on a null requestID; that failure lands in the inner catch and
          // is reported through the handler.
          int maxLevels = getMaximumLevelsForMatchingPolicy(Integer.valueOf(requestID), subscriptionDetailID);
          HashMap<String, Object> hm = new HashMap<String, Object>();
          if(!props.isEmpty() && props.get("MaxLevelNumber") != null) {
            // A "MaxLevelNumber" property overrides the computed level count and must be a numeric
            // String.
            maxLevels = Integer.parseInt(( String )props.get("MaxLevelNumber"));
          }
          hm.put("MaxLevelNumber", String.valueOf(maxLevels));
          alertParametersMap.put("responseData", hm);
          // Looks up the public executeAsyncSoapResponseNew(String, Map) method on the manager
          // class, which executeAction then runs with args.
          method = cl.getMethod( "executeAsyncSoapResponseNew",new Class[] { String.class , Map.class} );
          Object[] args =  { alertParametersMap };
          // Created only after the lookups above, so an exception thrown earlier reaches the
          // handler with a null itpamws.
          itpamws = new ITPAMWebserviceManager( queueName );
          new HashMap<String, Object>();

          itpamws.executeAction( method,args );

          completeActionErrorCode = false;
        }
        catch( Exception e ) {
          // Failures whose message names ConnectException or UnknownHostException get the
          // connection-failed text. All others get the exception text appended.
          if((e != null && e.getMessage() != null && e.getMessage().indexOf( "java.net.ConnectException" ) >= 0) ||
             (e != null && e.getMessage() != null && e.getMessage().indexOf( "java.net.UnknownHostException" ) >= 0)) {
            failedMessage = "Failed to complete workflow action for " //$NON-NLS-1$
                            + "request " + requestID //$NON-NLS-1$
                            + (requestOfferingID == null? "":
                            " for offeringID " + requestOfferingID + " (" + offeringName + ")"
                            + ((requestOfferingGroupID == null || requestOfferingGroupID == "") ? "" : (" belonging to offering groupID " + requestOfferingGroupID)))
                            + ((requestItemID == null) ? "" : (" for item " + requestItemID + " (" + itemName + ")")) //$NON-NLS-1$
                            + " because the connection to " //$NON-NLS-1$
                            + wfEngineName + " failed"; //$NON-NLS-1$
          }
          else {
            failedMessage = "Failed to complete workflow action for " //$NON-NLS-1$
                            + "request " + requestID //$NON-NLS-1$
                            + (requestOfferingID == null? "":
                               " for offeringID " + requestOfferingID + " (" + offeringName + ")"
                               + ((requestOfferingGroupID == null || requestOfferingGroupID == "") ? "" : (" belonging to offering groupID " + requestOfferingGroupID)))
                            + ((requestItemID == null) ? "" : (" for item " + requestItemID + " (" + itemName + ")")) //$NON-NLS-1$
                            + " because of a " + wfEngineName + "error. Exception: " //$NON-NLS-1$
                            + e.toString(); //$NON-NLS-1$
          }

          ITPAMCommandProcessorExceptionHandler cpeh = new ITPAMCommandProcessorExceptionHandler();
          // The handler's result is inverted: true means it dealt with the error, so nothing is
          // thrown. A missing user gives empty tenant and user IDs.
          completeActionErrorCode = !cpeh.handleException( e, itpamws, ((m_loggedInUsrObj != null) ? m_loggedInUsrObj.getLoggedInTenantID() : ""), ((m_loggedInUsrObj != null) ? m_loggedInUsrObj.getUserID() : ""), source, command.getQueue(), failedMessage, props );
          errorLogged = true;
        }
      }
      catch( Exception ex ) {
        // Receives exceptions raised before the inner try, or thrown by the handler call in the
        // inner catch. Only ConnectException selects the connection text here.
        ex.printStackTrace();
        log.debug( "exception in completeactivity2..." + ex.toString(), ex );
        if( !errorLogged) {
          if( (ex != null && ex.getMessage() != null && ex.getMessage().indexOf( "java.net.ConnectException" ) >= 0) ) {
            failedMessage = "Failed to complete workflow action for " //$NON-NLS-1$
                            + "request " + requestID //$NON-NLS-1$
                            + (requestOfferingID == null? "":
                               " for offeringID " + requestOfferingID + " (" + offeringName + ")"
                               + ((requestOfferingGroupID == null || requestOfferingGroupID == "") ? "" : (" belonging to offering groupID " + requestOfferingGroupID)))
                            + ((requestItemID == null) ? "" : (" for item " + requestItemID + " (" + itemName + ")")) //$NON-NLS-1$
                            + " because the connection to " //$NON-NLS-1$
                            + wfEngineType + " failed"; //$NON-NLS-1$
          }
          else {
            failedMessage = "Failed to complete workflow action for " //$NON-NLS-1$
                            + "request " + requestID //$NON-NLS-1$
                            + (requestOfferingID == null? "":
                               " for offeringID " + requestOfferingID + " (" + offeringName + ")"
                               + ((requestOfferingGroupID == null || requestOfferingGroupID == "") ? "" : (" belonging to offering groupID " + requestOfferingGroupID)))
                            + ((requestItemID == null) ? "" : (" for item " + requestItemID + " (" + itemName + ")")) //$NON-NLS-1$
                            + " because of a " + wfEngineType + " error. Exception: " //$NON-NLS-1$
                            + ex.toString(); //$NON-NLS-1$
          }

          ITPAMCommandProcessorExceptionHandler cpeh = new ITPAMCommandProcessorExceptionHandler();
          completeActionErrorCode = !cpeh.handleException( ex, itpamws, ((m_loggedInUsrObj != null) ? m_loggedInUsrObj.getLoggedInTenantID() : ""), ((m_loggedInUsrObj != null) ? m_loggedInUsrObj.getUserID() : ""), source, command.getQueue(), failedMessage, props );
        }
        // When completeActionErrorCode is true, the throw in finally replaces this return.
        return;
      }
      finally {
        // Runs on every path, including the stale-command return, so the thread's DB session and
        // content info never outlive the command.
        ThreadDbSession.endSession();
        Util.clearContentInfo();

        if( completeActionErrorCode ) {
          log.error( failedMessage );
          throw new Exception( failedMessage );
        }
      }
    }

    /**
     * Returns the maximum number of approval levels of the matching policy.
     * 
     * @param requestId the request id
     * @param subscriptionId the subscription detail id
     * @return max levels of the matching policy
     * @throws Exception
     */
    public static int getMaximumLevelsForMatchingPolicy(int requestId, int subscriptionId) throws Exception {
      int maxNumberOfLevels = 0;
      String matchingPolicyID = null;
      // Only the first workflow instance returned is examined; any further instances are ignored.
      Iterator<?> itr = ObjectWorkflowInstance.getObjectWorkflowInstancesForWFType(requestId, String.valueOf(subscriptionId), 3);
      if (itr.hasNext()) {
        ObjectWorkflowInstance object = (ObjectWorkflowInstance) itr.next();
        matchingPolicyID = object.getProcInstId();
        if (matchingPolicyID != null) {
            // The instance's object info is cast unchecked to a String-keyed map, and "maxLevelNo"
            // must be a String.
            Map<String, Object> policyExecutionContext = (Map<String, Object>) object.getObjectInfo();
        	if (policyExecutionContext != null) {                 
                String maxLevelNoStr = (String) policyExecutionContext.get("maxLevelNo");
                if (!Util.isEmpty(maxLevelNoStr)) {
                    int approvalLevelSize = Integer.parseInt(maxLevelNoStr);
                    // Values are taken only when above the starting 0, so "3" gives 3 and "-2"
                    // gives 0. A non-numeric string throws NumberFormatException to the caller.
                    if (approvalLevelSize > maxNumberOfLevels) {
                        maxNumberOfLevels = approvalLevelSize;
                    }
                }
        	}
        }
      }
      log.debug("In Complete Workflow Activity Thread found policy "+matchingPolicyID+" with number of approvers "+maxNumberOfLevels);
      // Returns 0 when there is no instance, no process instance ID, no context map or no level
      // number.
      return maxNumberOfLevels;   
    }

}
