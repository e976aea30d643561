package com.ca.usm.billing.ServiceManager;
import com.ca.usm.billing.BillingObject;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.util.Util;
import com.ca.usm.util.json.Jsonizable;
import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Creates pending actions for approval or fulfillment work items on this request, and
 * auto-delegates user assignments when the assignee has a delegate.
 */
public class Request extends BillingObject implements Jsonizable, Serializable {
    private static final Log log = LogFactory.getLog(Request.class);

    /**
     * Approval actions use object type 1, keyed by offering and offering group. A user assignee is
     * passed as assignee type 1.
     */
    public RequestPendingAction assignApprovalPendingActionToUser(LoggedInUser loggedInUserObj, int offeringID, int offeringGroupID, String workItemID, String processInstanceID, String userID, int pendingActionType, String description) throws Exception {
        return this.assignPendingAction(loggedInUserObj, 1, offeringID, offeringGroupID, workItemID, processInstanceID, 1, userID, pendingActionType, description);
    }

    public RequestPendingAction assignApprovalPendingActionToUser(LoggedInUser loggedInUserObj, int offeringID, int offeringGroupID, String workItemID, String processInstanceID, String userID, int pendingActionType, String description, int sequence) throws Exception {
        return this.assignPendingAction(loggedInUserObj, 1, offeringID, offeringGroupID, workItemID, processInstanceID, 1, userID, pendingActionType, description, sequence);
    }

    /**
     * Group assignees (type 2) take the branch that never auto-delegates.
     */
    public RequestPendingAction assignApprovalPendingActionToGroup(LoggedInUser loggedInUserObj, int offeringID, int offeringGroupID, String workItemID, String processInstanceID, String groupID, int pendingActionType, String description) throws Exception {
        return this.assignPendingAction(loggedInUserObj, 1, offeringID, offeringGroupID, workItemID, processInstanceID, 2, groupID, pendingActionType, description);
    }

    /**
     * Fulfillment actions use object type 2, keyed by subscription detail. The group ID is fixed
     * at -1, so any lookup on the same object must also use -1.
     */
    public RequestPendingAction assignFulfillmentPendingActionToUser(LoggedInUser loggedInUserObj, int subscriptionDetailID, String workItemID, String processInstanceID, String userID, int pendingActionType, String description) throws Exception {
        return this.assignPendingAction(loggedInUserObj, 2, subscriptionDetailID, -1, workItemID, processInstanceID, 1, userID, pendingActionType, description);
    }

    public RequestPendingAction assignFulfillmentPendingActionToGroup(LoggedInUser loggedInUserObj, int subscriptionDetailID, String workItemID, String processInstanceID, String groupID, int pendingActionType, String description) throws Exception {
        return this.assignPendingAction(loggedInUserObj, 2, subscriptionDetailID, -1, workItemID, processInstanceID, 2, groupID, pendingActionType, description);
    }

    /**
     * Adds the pending action for the assignee. For a user assignee with a delegate, it also links
     * the action to a delegated action for that delegate. The caller always gets back the
     * assignee's action, never the delegated one.
     */
    private RequestPendingAction assignPendingAction(LoggedInUser loggedInUserObj, int objectType, int objectID, int objectGroupID, String workItemID, String processInstanceID, int assignedToType, String assignedToID, int pendingActionType, String description) throws Exception {
        RequestPendingAction rpaObj = null;
        if(assignedToType == 1) {
            rpaObj = RequestPendingAction.addPendingAction(this.getRequestID(), objectType, objectID, objectGroupID, workItemID, processInstanceID, 1, assignedToID, loggedInUserObj.getUserID(), pendingActionType, description);
            // Auto-delegation is skipped when the same request object already has group-assigned
            // actions.
            boolean containsPendingActionsAssignedToGroup = RequestPendingAction.containsPendingActionsAssignedToGroup(this.getRequestID(), objectType, objectID, objectGroupID);
            if(!containsPendingActionsAssignedToGroup) {
                // An empty delegate ID means no delegation, and the plain user assignment stands.
                String delegateeUserID = RequestAutoDelegation.getDelegateUserId(assignedToID);
                if(assignedToType == 1 && !Util.isEmpty(delegateeUserID)) {
                    RequestPendingAction delegatedRPAObj = this.getDelegatedPendingAction(objectType, objectID, objectGroupID, delegateeUserID);
                    if(delegatedRPAObj == null) {
                        delegatedRPAObj = RequestPendingAction.addDelegatedPendingAction(this.getRequestID(), objectType, objectID, objectGroupID, workItemID, processInstanceID, 1, delegateeUserID, loggedInUserObj.getUserID(), pendingActionType);
                        log.trace("Create a new request pending action for the pending action to be delegated:" + delegatedRPAObj);
                        rpaObj.delegatePendingAction(loggedInUserObj, null, delegatedRPAObj);
                    } else {
                        rpaObj.delegatePendingAction(loggedInUserObj, null, delegatedRPAObj, true);
                    }
                }
            }
        } else {
            rpaObj = RequestPendingAction.addPendingAction(this.getRequestID(), objectType, objectID, objectGroupID, workItemID, processInstanceID, 2, assignedToID, loggedInUserObj.getUserID(), pendingActionType, description);
        }

        return rpaObj;
    }

    /**
     * This overload stores the sequence on the user assignment. When a delegated action already
     * exists for the delegate, it leaves the new action undelegated instead of linking it.
     */
    private RequestPendingAction assignPendingAction(LoggedInUser loggedInUserObj, int objectType, int objectID, int objectGroupID, String workItemID, String processInstanceID, int assignedToType, String assignedToID, int pendingActionType, String description, int sequence) throws Exception {
        RequestPendingAction rpaObj = null;
        if(assignedToType == 1) {
            rpaObj = RequestPendingAction.addPendingAction(this.getRequestID(), objectType, objectID, objectGroupID, workItemID, processInstanceID, 1, assignedToID, loggedInUserObj.getUserID(), pendingActionType, description, sequence);
            boolean containsPendingActionsAssignedToGroup = RequestPendingAction.containsPendingActionsAssignedToGroup(this.getRequestID(), objectType, objectID, objectGroupID);
            if(!containsPendingActionsAssignedToGroup) {
                String delegateeUserID = RequestAutoDelegation.getDelegateUserId(assignedToID);
                if(assignedToType == 1 && !Util.isEmpty(delegateeUserID)) {
                    RequestPendingAction delegatedRPAObj = this.getDelegatedPendingAction(objectType, objectID, objectGroupID, delegateeUserID);
                    if(delegatedRPAObj != null) {
                        log.info("Delegation already assigned to user, hence skipping duplicate delegation" + delegateeUserID);
                    } else {
                        log.info("Delegation not available, creating new delegation pending action");
                        delegatedRPAObj = RequestPendingAction.addDelegatedPendingAction(this.getRequestID(), objectType, objectID, objectGroupID, workItemID, processInstanceID, 1, delegateeUserID, loggedInUserObj.getUserID(), pendingActionType);
                        rpaObj.delegatePendingAction(loggedInUserObj, null, delegatedRPAObj);
                    }
                }
            }
        } else {
            rpaObj = RequestPendingAction.addPendingAction(this.getRequestID(), objectType, objectID, objectGroupID, workItemID, processInstanceID, 2, assignedToID, loggedInUserObj.getUserID(), pendingActionType, description);
        }

        return rpaObj;
    }

    private RequestPendingAction getDelegatedPendingAction(int objectType, int objectID, int objectGroupID) throws Exception {
        // Matches a status-5 action on the object for any user. Only numeric values are
        // concatenated here, so no quoting is needed.
        String whereSQL = "request_id=" + this.getRequestID() + " and " + "object_type" + " = " + objectType + " and " + "object_id" + " = " + objectID + " and " + "object_group_id" + " = " + objectGroupID + " and " + "status" + " = " + 5;
        RequestPendingAction delegatedRequestPendingActionObj = RequestPendingAction.getPendingAction(whereSQL);
        return delegatedRequestPendingActionObj;
    }

    /**
     * Callers reach this only with a non-empty delegate ID. A null value would be written into the
     * SQL as the text 'null'.
     */
    private RequestPendingAction getDelegatedPendingAction(int objectType, int objectID, int objectGroupID, String delegateeUserID) throws Exception {
        log.info("Getting Delegated Pending Action for delegatee" + delegateeUserID);
        // quotes in the user id are doubled so the SQL literal stays intact
        String escapedDelegateeUserID = delegateeUserID == null ? null : delegateeUserID.replace("'", "''");
        String whereSQL = "request_id=" + this.getRequestID() + " and " + "object_type" + " = " + objectType + " and " + "object_id" + " = " + objectID + " and " + "object_group_id" + " = " + objectGroupID + " and " + "status" + " = " + 5 + " and " + "user_id" + " = '" + escapedDelegateeUserID + '\'';
        RequestPendingAction delegatedRequestPendingActionObj = RequestPendingAction.getPendingAction(whereSQL);
        return delegatedRequestPendingActionObj;
    }

}
