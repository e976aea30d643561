package com.ca.usm.billing.ServiceManager;
import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.BillingObject;
import com.ca.usm.common.Tenant;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.security.Permission;
import com.ca.usm.util.Util;
import com.ca.usm.util.json.Jsonizable;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Request extends BillingObject implements Jsonizable, Serializable {

    /** Logger for this class */
    private static final Log log = LogFactory.getLog(Request.class);
    public static final Integer ACCESS_DENIED = Integer.valueOf("0");
    public static final Integer ACCESS_GRANTED = Integer.valueOf("1");

    /**
     * Builds the access table for one user and an optional request. Each flag starts denied and is
     * granted if any logged-in role appears in its configured list, so roles add up and never take
     * away. Request-state rules below can then widen or narrow the role result. With a null
     * request, status is -1 and every status-based grant is skipped.
     */
    public static Hashtable<String, Object> accessControl(LoggedInUser userObj, Request reqObj, boolean needcancelstate) throws Exception {
        log.trace("In Request.accessControl");
        Hashtable<String, Object> accessControlHT = new Hashtable<String, Object>();
        Integer addReqControl = ACCESS_DENIED;
        Integer editReqControl = ACCESS_DENIED;
        Integer deleteReqControl = ACCESS_DENIED;
        Integer cancelReqControl = ACCESS_DENIED;
        Integer submitReqControl = ACCESS_DENIED;
        Integer addReqLineItemControl = ACCESS_DENIED;
        Integer approveReqControl = ACCESS_DENIED;
        Integer fulfillReqControl = ACCESS_DENIED;
        Integer showRelatedTicketCol = ACCESS_DENIED;	// Generic Field
        Integer showAmountCol = ACCESS_DENIED;		// Generic Field
        Integer showePeriodCol = ACCESS_DENIED;		// Generic Field
        Integer showAddlInfo = ACCESS_DENIED;			// Generic Field
        Integer showGeneralInfo = ACCESS_DENIED;		// Generic Field
        Integer showGeneralInfoInCatalogItemDetails = ACCESS_DENIED;		// Generic Field
        Integer saveCartAsRequest = ACCESS_DENIED;	// 911
        Integer proxyRequest = ACCESS_DENIED;			// 912
        // Reassign is granted to everyone and is not changed anywhere in this method.
        Integer reassignRequestPendingAction = ACCESS_GRANTED;
        Integer takeOrReturnRequestPendingAction = ACCESS_DENIED;		// 914 
        Integer transferRequestPendingAction = ACCESS_DENIED;		// 915 
        Integer delegateRequestPendingAction = ACCESS_DENIED;		// 915 
        Integer pushthroughRequest = ACCESS_DENIED;
        Integer viewWarningRequest = ACCESS_DENIED;
        Integer holdOrResumeRequest = ACCESS_DENIED;
        Integer cancelAllowedState = ACCESS_DENIED;
        Integer proxyRequestSubmission = ACCESS_DENIED;
        Integer accessToWorkflowSuperUserGroup = ACCESS_DENIED;
        boolean isSuperUser = false;
        String loggedInUserId = userObj.getUserID();
        BillingConfig bc = new BillingConfig();
        String loggedInUserCatalogBU = BillingConfig.getCatalogBusinessUnit(userObj.getLoggedInTenant(), true);
        // An empty catalog business unit, or SP configuration, falls back to the domain's
        // configuration.
        if (Util.isEmpty(loggedInUserCatalogBU) || bc.usingSPConfig()) {
            loggedInUserCatalogBU = BillingManager.getDomain();
        }

        log.trace("loggedInUserCatalogBU:" + loggedInUserCatalogBU);

        Map<String, BillingConfigObject> bcoHT = bc.queryBillingConfigObjects(loggedInUserCatalogBU, "request");
        log.trace("bcoHT:" + bcoHT);
        // Key prefix for this business unit. For a unit "X" this gives "X.request.", so the first
        // lookup reads "X.request.access_control_1_add_request".
        String bcoID = loggedInUserCatalogBU + "." + "request" + ".";
        log.debug("bcoID:" + bcoID);

        // Every access_control key read below must exist in the configuration. A missing key
        // returns null and getValue() throws a NullPointerException.
        BillingConfigObject bco = bcoHT.get(bcoID + "access_control_1_add_request");
        log.debug("bco:" + bco);
        Vector<String> rolesForAddReqVec = Util.getArgs(bco.getValue());
        bco = bcoHT.get(bcoID + "access_control_2_edit_request");
        Vector<String> rolesForEditReqVec = Util.getArgs(bco.getValue());
        bco = bcoHT.get(bcoID + "access_control_3_delete_request");
        Vector<String> rolesForDeleteReqVec = Util.getArgs(bco.getValue());
        bco = bcoHT.get(bcoID + "access_control_4_cancel_request");
        Vector<String> rolesForCancelReqVec = Util.getArgs(bco.getValue());
        bco = bcoHT.get(bcoID + "access_control_5_show_amount");
        Vector<String> rolesForShowAmountVec = Util.getArgs(bco.getValue());
        bco = bcoHT.get(bcoID + "access_control_6_show_period");
        Vector<String> rolesForShowPeriodVec = Util.getArgs(bco.getValue());
        bco = bcoHT.get(bcoID + "access_control_7_show_related_ticket");
        Vector<String> rolesForShowTicketVec = Util.getArgs(bco.getValue());
        bco = bcoHT.get(bcoID + "access_control_8_show_addl_info");
        Vector<String> rolesForShowAddlInfoVec = Util.getArgs(bco.getValue());
        bco = bcoHT.get(bcoID + "access_control_10_show_general_info");
        Vector<String> rolesForShowGeneralInfoVec = Util.getArgs(bco.getValue());
        bco = bcoHT.get(bcoID + "access_control_10_show_geninfo_catalog_details");
        Vector<String> rolesForShowGeneralInfoInCatalogItemDetailsVec = Util.getArgs(bco.getValue());
        bco = bcoHT.get(bcoID + "access_control_911_save_cart_as_request");
        Vector<String> rolesForSavingCartAsRequestVec = Util.getArgs(bco.getValue());
        bco = bcoHT.get(bcoID + "access_control_912_proxy_request");
        Vector<String> rolesForProxyRequestVec = Util.getArgs(bco.getValue());
        bco = bcoHT.get(bcoID + "access_control_918_proxy_action");
        Vector<String> rolesForProxyActionVec = Util.getArgs(bco.getValue());
        bco = bcoHT.get(bcoID + "access_control_914_take_return_rpa");
        Vector<String> takeOrReturnRolesVec = Util.getArgs(bco.getValue());
        bco = bcoHT.get(bcoID + "access_control_915_1_transfer_rpa");
        Vector<String> transferRolesVec = Util.getArgs(bco.getValue());
        bco = bcoHT.get(bcoID + "access_control_915_2_delegate_rpa");
        Vector<String> delegateRolesVec = Util.getArgs(bco.getValue());
        bco = bcoHT.get(bcoID + "access_control_916_push_through_request");
        Vector<String> pushthroughRequestVec = Util.getArgs(bco.getValue());
        bco = bcoHT.get(bcoID + "access_control_917_view_warning_request");
        Vector<String> viewWarningRequestVec = Util.getArgs(bco.getValue());
        bco = bcoHT.get(bcoID + "access_control_hold_resume_request");
        Vector<String> holdOrResumeRequestVec = Util.getArgs(bco.getValue());
        bco = bcoHT.get(bcoID + "access_control_919_proxy_request_submission");
        Vector<String> rolesForProxyRequestSubmissionVec = Util.getArgs(bco.getValue());
        bco = bcoHT.get(bcoID + "access_control_access_to_Workflow_SuperUser_group");
        Vector<String> rolesForaccessToWorkflowSuperUserGroupVec = Util.getArgs(bco.getValue());
        boolean loggedInUserOwnsPendingAction = false;
        // Ownership gates take/return and delegate in the role loop, and later picks which
        // approve/fulfill branch runs.
        loggedInUserOwnsPendingAction = RequestPendingAction.containsPendingActions(userObj, reqObj);
        List roles = userObj.getLoggedInRoles();
        Iterator i = roles.iterator();
        while (i.hasNext()) {
            // Only used for the trace message at the end of each pass.
            List<String> grantedList = new ArrayList<String>();
            // Roles are lowercased before matching, so the configured role lists must hold
            // lowercase names.
            String role = ((String) i.next()).toLowerCase();

            if (rolesForAddReqVec.contains(role)) {
                grantedList.add("Add Request");
                addReqControl = ACCESS_GRANTED;
            }

            if (rolesForEditReqVec.contains(role)) {
                grantedList.add("Edit Request");
                editReqControl = ACCESS_GRANTED;
            }
            if (rolesForDeleteReqVec.contains(role)) {
                grantedList.add("Delete Request");
                deleteReqControl = ACCESS_GRANTED;
            }

            if (rolesForCancelReqVec.contains(role)) {
                grantedList.add("Cancel Request");
                cancelReqControl = ACCESS_GRANTED;
            }

            if (rolesForShowAmountVec.contains(role)) {
                grantedList.add("Show Amount Column");
                showAmountCol = ACCESS_GRANTED;
            }

            if (rolesForShowPeriodVec.contains(role)) {
                log.trace(" Role permitted : Show Period Column :" + role);
                grantedList.add("Show Period Column");
                showePeriodCol = ACCESS_GRANTED;
            }

            if (rolesForShowTicketVec.contains(role)) {
                grantedList.add("Show Related Ticket Column");
                showRelatedTicketCol = ACCESS_GRANTED;
            }

            if (rolesForShowGeneralInfoVec.contains(role)) {
                grantedList.add("Show General Info");
                showGeneralInfo = ACCESS_GRANTED;
            }

            if (rolesForShowGeneralInfoInCatalogItemDetailsVec.contains(role)) {
                grantedList.add("Show General Info in Catalog Item Details");
                showGeneralInfoInCatalogItemDetails = ACCESS_GRANTED;
            }

            if (rolesForShowAddlInfoVec.contains(role)) {
                grantedList.add("Show Additional Info");
                showAddlInfo = ACCESS_GRANTED;
            }
            if (rolesForSavingCartAsRequestVec.contains(role)) {
                grantedList.add("Save Cart As Request");
                saveCartAsRequest = ACCESS_GRANTED;
            }
            if (rolesForProxyRequestVec.contains(role)) {
                grantedList.add("Proxy Request");
                proxyRequest = ACCESS_GRANTED;
            }
            // This role does not grant a flag directly. It marks the user as a super user, which
            // later allows approve/fulfill without owning a pending action.
            if (rolesForProxyActionVec.contains(role)) {
                grantedList.add("Proxy Action");
                isSuperUser = true;
            }
            if (loggedInUserOwnsPendingAction && takeOrReturnRolesVec.contains(role)) {
                log.trace(" Role permitted : Take/Return Pending Action:" + role);
                grantedList.add("Take/Return Pending Action");
                takeOrReturnRequestPendingAction = ACCESS_GRANTED;
            }
            if (transferRolesVec.contains(role)) {
                grantedList.add("Transfer Pending Action");
                transferRequestPendingAction = ACCESS_GRANTED;
            }

            if (loggedInUserOwnsPendingAction && delegateRolesVec.contains(role)) {
                log.trace(" Role permitted : Delegate Pending Action:" + role);
                grantedList.add("Delegate Pending Action");
                delegateRequestPendingAction = ACCESS_GRANTED;
            }
            if (pushthroughRequestVec.contains(role)) {
                grantedList.add("Push Through Request");
                pushthroughRequest = ACCESS_GRANTED;
            }
            if (viewWarningRequestVec.contains(role)) {
                grantedList.add("View Warning");
                viewWarningRequest = ACCESS_GRANTED;
            }
            // This grant and the next are not added to grantedList, so they do not show in the
            // per-role trace.
            if (rolesForProxyRequestSubmissionVec.contains(role)) {
                log.trace(" Role permitted : ProxyRequestSubmission:" + role);
                proxyRequestSubmission = ACCESS_GRANTED;
            }
            if (rolesForaccessToWorkflowSuperUserGroupVec.contains(role)) {
                log.trace(" Role permitted : accessToWorkflowSuperUserGroup:" + role);
                accessToWorkflowSuperUserGroup = ACCESS_GRANTED;
            }
            // Holding the role alone is not enough. The request must be in [200,2000) or
            // [3000,4000). With no request the status stays -1, so this is never granted.
            if (holdOrResumeRequestVec.contains(role)) {
                int reqStatus = -1;
                if (reqObj != null) {
                    reqStatus = reqObj.getStatus();
                }
                grantedList.add("Hold/Resume Request");
                if ((reqStatus >= 200 && reqStatus < 2000) || (reqStatus >= 3000 && reqStatus < 4000)) {
                    holdOrResumeRequest = ACCESS_GRANTED;
                }
            }
            if (log.isTraceEnabled()) {
                log.trace("Role - \'" + role + "\' is permitted to:" + grantedList);
            }
        }

        int reqStatus = -1;
        int reqOldStatus = -1;
        if (reqObj != null) {
            reqStatus = reqObj.getStatus();
            // Stays -1 without a request, which keeps the old-status ranges below from matching.
            reqOldStatus = reqObj.getRequestOldStatus(reqObj.getRequestID(), 3000, 3999);
        }

        // The requester may edit anywhere in [100,200), but may delete only in 100 to 104
        // inclusive. Delete is still role-based for others.
        if (reqStatus >= 100 && reqStatus < 200) {
            // The requester may edit the request, and delete it in the lowest states
            if (loggedInUserId.equalsIgnoreCase(reqObj.getReqByUserId())) {
                editReqControl = ACCESS_GRANTED;
                if (reqStatus >= 100 && reqStatus <= 104) {
                    deleteReqControl = ACCESS_GRANTED;
                }

            }
            // Submit starts granted and is revoked below if any offering on the request is not
            // listable by the user. If the request has no subscription details, it stays granted.
            submitReqControl = ACCESS_GRANTED;
            if (!userObj.isSPAdmin()) {
                List<Integer> allowedOfferings = new ArrayList<Integer>();
                for (SubscriptionDetails sd : SubscriptionDetails.getSubscriptionDetailsByRequest(reqObj.getRequestID())) {
                    int offeringID = sd.getOfferingID();
                    // Each offering is checked once. The loop stops at the first denial or error,
                    // and an error counts as a denial.
                    if (!allowedOfferings.contains(offeringID)) {
                        //Make sure that current user has access to this offering

                        Offerings offering = ServiceOfferingHelper.getOffering(offeringID);
                        try {
                            Permission p = Permission.getPermission(offering, userObj);
                            if (!p.hasListPermission()) {
                                submitReqControl = ACCESS_DENIED;
                                break;
                            } else {
                                allowedOfferings.add(offeringID);
                            }
                        } catch (Exception ex) {
                            Request.log.error("Exception checking read permission of offering: " + offeringID, ex);
                            submitReqControl = ACCESS_DENIED;
                            break;
                        }
                    }
                }

            }
            // The flags are compared by reference here, so they must only ever be assigned the
            // ACCESS_GRANTED or ACCESS_DENIED constants, never a freshly built Integer.
            if (addReqControl == ACCESS_GRANTED) {
                addReqLineItemControl = ACCESS_GRANTED;
            }
            // Context type "1" removes proxy even if a role granted it. Any other real status
            // removes it too, but with no request the role result stands.
            if (reqObj.getContextType().equals("1")) {
                proxyRequest = ACCESS_DENIED;
            }
        } else if (reqStatus != -1) {
            proxyRequest = ACCESS_DENIED;
        }

        if (loggedInUserOwnsPendingAction) {

            // && binds tighter than ||, so this reads as: status in [400,800), or status in
            // [3000,4000) with an old status in [400,800). Example: status 3500 with old status
            // 500 grants approve, while 3500 with old status 1200 falls through to fulfill.
            if ((reqStatus >= 400 && reqStatus < 800) || (reqStatus >= 3000 && reqStatus < 4000) && (reqOldStatus >= 400 && reqOldStatus < 800)) {
                approveReqControl = ACCESS_GRANTED;
            } else if ((reqStatus >= 1000 && reqStatus < 2000) || (reqStatus >= 3000 && reqStatus < 4000) && (reqOldStatus >= 1000 && reqOldStatus < 2000)) {
                fulfillReqControl = ACCESS_GRANTED;
            }
        } else if (isSuperUser) {
            if ((reqStatus >= 400 && reqStatus < 800) || (reqStatus >= 3000 && reqStatus < 4000) && (reqOldStatus >= 400 && reqOldStatus < 800)) {
                approveReqControl = ACCESS_GRANTED;
            } else if ((reqStatus >= 1000 && reqStatus < 2000) || (reqStatus >= 3000 && reqStatus < 4000) && (reqOldStatus >= 1000 && reqOldStatus < 2000)) {
                fulfillReqControl = ACCESS_GRANTED;
            }
            delegateRequestPendingAction = ACCESS_DENIED;
            takeOrReturnRequestPendingAction = ACCESS_DENIED;
        } else {
            transferRequestPendingAction = ACCESS_DENIED;
            delegateRequestPendingAction = ACCESS_DENIED;
            takeOrReturnRequestPendingAction = ACCESS_DENIED;
        }

        // Status 3 always blocks delete, overriding both the role and the requester rule.
        if (reqStatus == 3) {
            deleteReqControl = ACCESS_DENIED;
        }

        // Both settings default to true and are read only for status 2 or 4. A missing config
        // object keeps the default.
        boolean editCompletedRequests = true;
        if (reqStatus == 2) {
            BillingConfigObject billCfgObj = bc.getBillingConfigObject(loggedInUserCatalogBU, "request", "edit_completed_requests");
            if (billCfgObj != null) {
                editCompletedRequests = billCfgObj.getValueAsBoolean();
            }
        }
        boolean editCancelledRequests = true;
        if (reqStatus == 4) {
            BillingConfigObject billCfgObj = bc.getBillingConfigObject(loggedInUserCatalogBU, "request", "edit_cancelled_requests");
            if (billCfgObj != null) {
                editCancelledRequests = billCfgObj.getValueAsBoolean();
            }
        }

        // A disabled setting also blocks push-through and transfer, not just edit.
        if (!editCompletedRequests || !editCancelledRequests) {
            editReqControl = ACCESS_DENIED;
            pushthroughRequest = ACCESS_DENIED;
            transferRequestPendingAction = ACCESS_DENIED;
        }

        // perform_action is decided by the request's own domain when there is one, and by the
        // catalog business unit otherwise.
        String reqBUId = loggedInUserCatalogBU;
        if (reqObj != null) {
            reqBUId = reqObj.getDomain();
        }

        //Place the ids for all access controls here
        accessControlHT.put("", "access_control");
        accessControlHT.put("add_request", addReqControl);
        accessControlHT.put("edit_request", editReqControl);
        accessControlHT.put("delete_request", deleteReqControl);
        accessControlHT.put("cancel_request", cancelReqControl);
        accessControlHT.put("submit_request", submitReqControl);
        accessControlHT.put("add_request_line_item", addReqLineItemControl);
        accessControlHT.put("approve_request", approveReqControl);
        accessControlHT.put("perform_action", DiscreteRequest.isPerformActionAllowed(TenantHelper.getTenant(reqBUId)));
        accessControlHT.put("fulfill_request", fulfillReqControl);
        //Generic Fields
        accessControlHT.put("show_amount_column", showAmountCol);
        accessControlHT.put("show_period_column", showePeriodCol);
        accessControlHT.put("show_related_ticket_column", showRelatedTicketCol);
        accessControlHT.put("show_additional_info", showAddlInfo);
        accessControlHT.put("show_general_info_in_catalog_item_details", showGeneralInfoInCatalogItemDetails);

        LinkedHashMap<String, Object> generalInfoCols = getGeneralInfoCols(bc, bcoHT, bcoID);
        accessControlHT.put("general_info_columns", generalInfoCols);

        // Hide the general info when none of its columns is visible
        if (!generalInfoCols.containsValue(ACCESS_GRANTED)) {
            showGeneralInfo = ACCESS_DENIED;
        }
        accessControlHT.put("show_general_info", showGeneralInfo);
        //911,912
        accessControlHT.put("save_cart_as_request", saveCartAsRequest);
        accessControlHT.put("proxy_request", proxyRequest);
        accessControlHT.put("reassign_pending_action", reassignRequestPendingAction);
        //914
        accessControlHT.put("take_or_return_pending_action", takeOrReturnRequestPendingAction);
        //915_1
        accessControlHT.put("transfer_pending_action", transferRequestPendingAction);
        //915_2
        accessControlHT.put("delegate_pending_action", delegateRequestPendingAction);
        //916
        accessControlHT.put("pushthrough_request", pushthroughRequest);
        //917
        accessControlHT.put("viewwarning_request", viewWarningRequest);
        //Hold or Resume Request
        accessControlHT.put("hold_or_resume_request", holdOrResumeRequest);
        //919
        accessControlHT.put("proxy_request_submission", proxyRequestSubmission);
        //access to Workflow SuperUser group
        accessControlHT.put("access_to_Workflow_SuperUser_group", accessToWorkflowSuperUserGroup);

        // The cancellation check runs only when asked for and only with a request. Otherwise the
        // flag stays denied.
        if (needcancelstate && reqObj != null) {
            if (reqObj.isValidCancellationStateMinSubID(userObj, reqObj)) {
                cancelAllowedState = ACCESS_GRANTED;
            }
        }
        accessControlHT.put("cancel_allowed_state", cancelAllowedState);
        accessControlHT.put("access_to_Workflow_SuperUser_group", accessToWorkflowSuperUserGroup);
        log.trace("Done Request.accessControl");
        return accessControlHT;
    }

    /**
     * Returns the configured visible columns first, as granted and in their configured order. Then
     * it adds every remaining installed-default column as denied, and LinkedHashMap keeps that
     * order. A visible column missing from the defaults is still granted. Both config keys must
     * exist, or getValue() throws.
     */
    private static LinkedHashMap<String, Object> getGeneralInfoCols(BillingConfig bc, Map<String, BillingConfigObject> bcoHT, String bcoID) {
        LinkedHashMap<String, Object> generalInfoColsHT = new LinkedHashMap<String, Object>();
        BillingConfigObject bco = bcoHT.get(bcoID + "general_info_columns");
        Vector<String> visibleGenInfoColsVec = Util.getArgs(bco.getValue());

        Map<String, BillingConfigObject> allGenInfoHT = BillingConfig.query("INSTALLED_DEFAULT", "request", "general_info_columns");
        bco = allGenInfoHT.get("INSTALLED_DEFAULT.request.general_info_columns");
        Vector<String> allGeneralInfoColsVec = Util.getArgs(bco.getValue());

        for (String genCol : visibleGenInfoColsVec) {
            generalInfoColsHT.put(genCol, ACCESS_GRANTED);
        }

        for (String genCol : allGeneralInfoColsVec) {
            if (!visibleGenInfoColsVec.contains(genCol)) {
                generalInfoColsHT.put(genCol, ACCESS_DENIED);
            }
        }
        return generalInfoColsHT;
    }

    /**
     * Checks whether to use SP Catalog
     */
    private static boolean isUseSP(String tenantID) {
        boolean rc = false;
        try {
            Tenant tenantObj = TenantHelper.getTenant(tenantID);
            if (tenantObj.isServiceProvider()) {
                return true;
            }

            BillingConfig bc = new BillingConfig();
            rc = bc.useSpCatalog();
        } catch (Exception ex) {
            Request.log.error("REQ0000", ex);
        }
        return rc;
    }

}
