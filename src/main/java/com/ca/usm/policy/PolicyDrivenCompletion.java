/*
 * Drives level-by-level policy approval for a request item on process type 4. evaluateRequest
 * assigns approvers for one level through PolicyAssignment and, on a negative result, either
 * completes the item or assigns a plain pending action. resumeRequest reads the last tracking
 * record saved by PolicyAssignment, stops on rejection, and either completes the item or evaluates
 * the next level. Both start by setting up the certificate-user context, once per instance.
 */
package com.ca.usm.policy;

import com.ca.usm.billing.ServiceManager.DiscreteRequest;
import com.ca.usm.billing.ServiceManager.ObjectWorkflowInstance;
import com.ca.usm.billing.ServiceManager.Request;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.common.Tenant;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.soap.axisInterfaces.ContentAccessDeniedException;
import com.ca.usm.util.Util;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.IteratorUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PolicyDrivenCompletion {
    
    private static final Log log = LogFactory.getLog(PolicyDrivenCompletion.class);

    /**
     * Guards Util.initContextWithCertUser so it runs once per instance, even when resumeRequest
     * goes on to call evaluateRequest.
     */
    private boolean contextInitialized = false;
    
    public void evaluateRequest(int requestId, int requestItemId, int approvalLevel, int statusUponAssignment, int completionStatus, String rejectionStatusStr) throws Exception {
        initializeContext();
        
        PolicyAssignment policyAssignment = new PolicyAssignment();
        // Passes pendingActionType 1, which PolicyAssignment recomputes, and process type 4, so no
        // ITPAM resume command is sent. A positive result or 0 needs no further step here.
        int maxNumberOfApprovalLevels = policyAssignment.assignPolicyBasedPendingActions(requestId, approvalLevel,
                1, requestItemId, statusUponAssignment,  completionStatus, rejectionStatusStr, "", "", 4);
        
        // A match without assignees skips approval, and the item goes straight to
        // completionStatus.
        if (maxNumberOfApprovalLevels == PolicyAssignment.NO_ASSIGNEES_FOR_MATCHING_POLICY) {
            int pendingActionType = getPendingActionType(requestId, completionStatus);
            policyAssignment.updateRequestItemStatus(pendingActionType, requestItemId, completionStatus); 
        } else if (maxNumberOfApprovalLevels == PolicyAssignment.NO_MATCHING_POLICY) {
            // With no matching policy, a pending action is assigned at statusUponAssignment with
            // no users or groups named.
            int pendingActionType = getPendingActionType(requestId, statusUponAssignment);
            policyAssignment.assignPendingAction(pendingActionType, requestItemId, statusUponAssignment,
                    "", "", 4); 
        }
    }
    
    /**
     * All level and status settings come from the stored tracking map rather than from the caller.
     */
    public void resumeRequest(int requestId, int requestItemId) throws Exception {
        initializeContext();
         
        ObjectWorkflowInstance reqWFInst = getWFInstance(requestId, requestItemId);
        
        Map<String, Object> policyExecutionContext = getPolicyExecutionContext(reqWFInst);
        
        int approvalLevel = findCurrentLevel(policyExecutionContext);
        int maxLevel = findMaxLevel(policyExecutionContext);
        int statusUponAssignment = findStatusUponAssignment(policyExecutionContext);
        int completionStatus = findCompletionStatus(policyExecutionContext);       
        String rejectionStatusStr = findRejectionStatus(policyExecutionContext);       
        // A rejected item is left as it is: no further level is evaluated and it is not completed.
        if (isRejected(requestItemId,rejectionStatusStr)) {
            return;
        }
        
        // Example: levelNo 2 and maxLevelNo 3 evaluate level 3; the record saved then holds
        // levelNo 3, so the next resume completes the item.
        if (approvalLevel >= maxLevel) {
            try {
                PolicyAssignment policyAssignment = new PolicyAssignment();
                int pendingActionType = getPendingActionType(requestId, completionStatus);
                policyAssignment.updateRequestItemStatus(pendingActionType, requestItemId, completionStatus);
            } catch (ContentAccessDeniedException cade) {
                log.debug("Attempted to set Request to completion status when Request has already reached that status", cade);
            }
        } else {
            approvalLevel++;
            evaluateRequest(requestId, requestItemId, approvalLevel, statusUponAssignment, completionStatus, rejectionStatusStr);
        }
    }
        
    private boolean initializeContext() throws Exception {
        if (!contextInitialized) {
            Util.initContextWithCertUser();
            contextInitialized = true;
        }
        return contextInitialized;
    }
    
    /**
     * Loads the policy-engine tracking records for the request and item and returns the last one
     * in the list; finding none is an error.
     */
    private ObjectWorkflowInstance getWFInstance(int requestId, int requestItemId) throws Exception {
        ObjectWorkflowInstance reqWFInst = null;
        String requestItemIdStr = Integer.toString(requestItemId);

        Iterator<?> objWFInsts = ObjectWorkflowInstance.getObjectWorkflowInstancesForWFType(-1, requestId,
                requestItemIdStr, ObjectWorkflowInstance.WF_TY_CA_POLICY_ENGINE);

        List<?> list = IteratorUtils.toList(objWFInsts);

        if (!list.isEmpty()) {
            reqWFInst = (ObjectWorkflowInstance) list.get(list.size()-1);
            return reqWFInst;
        }
        else {
            throw new Exception("No corresponding ObjectWorkflowInstance object found for requestId: " + requestId + " and requestItemId: " + requestItemId);
        }
    }

    /**
     * levelNo must be a numeric string; a missing key gives null, which parseInt also rejects, so
     * both surface as IllegalArgumentException with the parse error as cause.
     */
    private int findCurrentLevel(Map<String, Object> policyExecutionContext) throws Exception {
        int approvalLevel = 1;
        
        String approvalLevelStr = (String) policyExecutionContext.get("levelNo");
        try {
             approvalLevel = Integer.parseInt(approvalLevelStr);
        } catch (NumberFormatException ne) {
            Exception ex = new IllegalArgumentException("Current Approval Level, " + approvalLevelStr + ", cannot be a non-numeric value.");
            ex.initCause(ne);
            throw ex;
        }
        return approvalLevel;
    }

    /**
     * Same parsing rules as findCurrentLevel, applied to maxLevelNo.
     */
    private int findMaxLevel(Map<String, Object> policyExecutionContext) throws Exception {
        int maxApprovalLevel = 1;
        
        String maxApprovalLevelStr = (String) policyExecutionContext.get("maxLevelNo");
        try {
             maxApprovalLevel = Integer.parseInt(maxApprovalLevelStr);
        } catch (NumberFormatException ne) {
            Exception ex = new IllegalArgumentException("Max Approval Level, " + maxApprovalLevelStr + ", cannot be a non-numeric value.");
            ex.initCause(ne);
            throw ex;
        }        
        return maxApprovalLevel;
    }
 
    /**
     * Same parsing rules as findCurrentLevel, applied to statusUponAssignment.
     */
    private int findStatusUponAssignment(Map<String, Object> policyExecutionContext) throws Exception {
        int statusUponAssignment = 0;
        String statusUponAssignmentStr = (String) policyExecutionContext.get("statusUponAssignment");
        try {
            statusUponAssignment =  Integer.parseInt(statusUponAssignmentStr);
        } catch (NumberFormatException ne) {
            Exception ex = new IllegalArgumentException("Status Upon Assignment, " + statusUponAssignmentStr + ", cannot be a non-numeric value.");
            ex.initCause(ne);
            throw ex;
        }
        return statusUponAssignment;
    }

    /**
     * Same parsing rules as findCurrentLevel, applied to completionStatus.
     */
    private int findCompletionStatus(Map<String, Object> policyExecutionContext) throws Exception {
       int completionStatus = 0;
       String completionStatusStr = (String) policyExecutionContext.get("completionStatus");
        try {
            completionStatus = Integer.parseInt(completionStatusStr);
        } catch (NumberFormatException ne) {
            Exception ex = new IllegalArgumentException("Completion Status, " +  completionStatusStr + ", cannot be a non-numeric value.");
            ex.initCause(ne);
            throw ex;
        }
       return completionStatus;
   }
 
   /**
    * Returned as stored, without parsing; its format is only interpreted in isStatusInRejectRange.
    */
   private String findRejectionStatus(Map<String, Object> policyExecutionContext) throws Exception {
      String rejectionStatusStr;
      rejectionStatusStr = (String) policyExecutionContext.get("rejectionStatus");
      return rejectionStatusStr;
  }
   
   /**
    * Get the status of request and check if status lies within the rejection range.
    * @return boolean
    * @throws Exception
    */
   private boolean isRejected(int subscriptionDetailID, String rejectionStatusStr) throws Exception {
       // Any failure, including a missing item, is rethrown as a generic exception with a fixed
       // message.
       try {
           SubscriptionDetails sdObj =  SubscriptionDetails.getSubscriptionDetails(subscriptionDetailID);
           if (sdObj == null) {
               throw new Exception("Request Item, " + subscriptionDetailID + ", not found");
           }
           int status = sdObj.getStatus();
           return isStatusInRejectRange(status,rejectionStatusStr);
       } catch (Exception ex) {           
           throw  new Exception("Exception occurred in isRejected");
       }

   }
   
   /**
    * Check whether the status lies within the rejection range or not
    */
   private boolean isStatusInRejectRange(int status,String rejectionStatusStr) {
       boolean isReject=false;
       // ST_REJECTED_NOT_SUBMITTED counts as rejected whatever the rejection string holds.
       if(status == SubscriptionDetails.ST_REJECTED_NOT_SUBMITTED) {
    	  isReject = true;
       }
       else if(!Util.isEmpty(rejectionStatusStr)) {
           // The string is a dash-separated list of single statuses, not a span: "5-7" matches 5
           // and 7 but not 6.
           String[] rStatus = rejectionStatusStr.split("-");
           try {
	           for (int i=0; i < rStatus.length; i++) {	                
	                int rejectionStatus =Integer.parseInt(rStatus[i]);
	                if(status == rejectionStatus){
	                	isReject=true;
	                	break;
	                }
	           }
           } catch (NumberFormatException nfe) {
               // A non-numeric part makes the check false unless an earlier part already matched:
               // status 7 with "5-x-7" is not rejected.
               isReject=false;
           }
       }
       return isReject;

   }

    /**
     * The tracking objectInfo is the map built by PolicyAssignment's createActionResultMap; the
     * cast is unchecked.
     */
    private Map<String, Object> getPolicyExecutionContext(ObjectWorkflowInstance policy) {
        return (Map<String, Object>)policy.getObjectInfo();
    }
 
   /**
    * Derives the pending action type from the status and the tenant of the request's domain, the
    * same way PolicyAssignment does.
    */
   private int getPendingActionType(int requestId, int requestItemStatus) throws Exception  {
        Request request = Request.getRequest(requestId);
        Tenant tenant = TenantHelper.getTenant(request.getDomain());
        return DiscreteRequest.correctPendingActionType(requestItemStatus, tenant);
    }
}
