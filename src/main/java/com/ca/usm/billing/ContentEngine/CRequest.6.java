package com.ca.usm.billing.ContentEngine;
import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.Request;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.common.Account;
import com.ca.usm.common.CommonException;
import com.ca.usm.common.Constants;
import com.ca.usm.common.ContentEngine.CPortal;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.request.service.NotesHelper;
import com.ca.usm.soap.services.RequestServiceImplUtil;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.util.Util;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.owasp.esapi.ESAPI;

public class CRequest extends CService {

    private static final Log log = LogFactory.getLog(CRequest.class);

    /**
     * Common path for all save variants. The returned vector holds the request header, selected
     * items, notes, form data and, always last, the info map; on failure it still returns with the
     * info map last and result "0".
     */
    private Object saveRequest(String NspPath, String ObjectID,
            String p_RequestData,
            String p_RequestValuesData,
            String p_RequestValuesDataType,
            String p_RequestFormData,
            String p_RequestFormDataType,
            String p_addedOfferings,
            String p_removedOfferings,
            String p_addedItems,
            String p_removedItems, boolean p_isSubmitted) {
        if (log.isDebugEnabled()) {
            log.debug("In saveRequest...");

            log.debug("p_RequestData=" + p_RequestData);
            log.debug("p_RequestValuesData=" + p_RequestValuesData);
            log.debug("p_RequestValuesDataType=" + p_RequestValuesDataType);
            log.debug("p_RequestFormData=" + p_RequestFormData);
            log.debug("p_RequestFormDataType=" + p_RequestFormDataType);
            log.debug("p_addedOfferings=" + p_addedOfferings);
            log.debug("p_removedOfferings=" + p_removedOfferings);
            log.debug("p_addedItems=" + p_addedItems);
            log.debug("p_removedItems=" + p_removedItems);

        }
        IDataSource db = null;
        Vector<Object> content = new Vector<Object>();
        Request reqHeaderObj = null;
        LoggedInUser usrObj = null;
        Account accObj = null, acctObj2;
        String accId = "", accLabel = "";

        /*
         * if success: result="1" otherwise: result="0" and result_msg
         * contains error
         */
        Hashtable<String, Object> info = new Hashtable<String, Object>();
        // The empty key tags this map as the info block for the caller; result starts at "1" and
        // is set to "0" only by the catch block.
        info.put("", "info");
        info.put("email", "");
        info.put("result", "1");

        try {

            db = BillingManager.getBillingDB(BillingManager.getDomain());

            usrObj = this.getUserObj();

            Request reqObj = Request.saveRequest(usrObj,
                    p_RequestData,
                    p_RequestValuesData,
                    p_RequestValuesDataType);
            // Commits the saved request before the subscription and form steps, so the rollback in
            // the catch block reaches only work done after the latest commit.
            db.commit();

            // Subscription, attachment and note changes run only when at least one of the four
            // added or removed lists is non-empty.
            if (!Util.isEmpty(p_addedOfferings)
                    || !Util.isEmpty(p_removedOfferings)
                    || !Util.isEmpty(p_addedItems)
                    || !Util.isEmpty(p_removedItems)) {
                if (log.isTraceEnabled()) {
                    log.trace("In saveRequestSubscription...");
                }

                // Subscriptions are saved under the account and tenant the request is for, not the
                // logged-in user's account.
                acctObj2 = Account.getAccount(reqObj.getReqForAccountId());
                saveRequestSubscription(NspPath, ObjectID, acctObj2.getAccountID(), acctObj2.getTenantID(), reqObj,
                        p_addedOfferings, p_removedOfferings, p_addedItems, p_removedItems);

                if (log.isTraceEnabled()) {
                    log.trace("done saveRequestSubscription");
                }
                // Attachments and notes tied to removed items are deleted only after the
                // subscription changes have been saved.
                removeAttachmentsBySubscriptionIds(p_removedItems, reqObj, usrObj);
                removeNotesBySubscriptionIds(p_removedItems, reqObj, usrObj);
            }
            db.commit();

            int requestID = reqObj.getRequestID();
            // there potentially are more than one form
            if (!Util.isEmpty(p_RequestFormData)) {
                saveRequestMultiForms(requestID, p_RequestFormData, p_RequestFormDataType, false);

                setReservationSubscription(requestID);
                processNonReservationFormSubscription(requestID);

                setFormSpecifiedSubscriptionByFormFieldEffective(requestID);
            }

            /* form "content" */
            reqHeaderObj = Request.getRequestHeader(requestID, usrObj, true);
            content.add(reqHeaderObj);

            Vector<Hashtable<String, Vector<Map<String, Object>>>> vecSelectedItems = getRequestItems(reqObj);
            content.add(vecSelectedItems);

            content.add(getRequestNotes(NspPath, ObjectID, Integer.toString(requestID), "", "", ""));

            info = addServiceDeskInfo(info);

            // Stored as a String, like the other info values in this method.
            info.put("attachment_count", Integer.valueOf(getRequestAttachmentCount(requestID)).toString());
            // Allow Line Item level notes ?
            BillingConfig bc = new BillingConfig();
            String catalogBU = BillingConfig.getCatalogBusinessUnit(getTenantObj(), true);
            BillingConfigObject billCfgObj = bc.getBillingConfigObject(catalogBU, "request", "allow_row_level_notes");
            boolean allowRowLevelNotes = false;
            // A missing config entry means the feature is off.
            if (null != billCfgObj) {
                allowRowLevelNotes = billCfgObj.getValueAsBoolean();
            }
            info.put("allow_row_level_notes", String.valueOf(allowRowLevelNotes));
                // Allow Line Item level attachment ?
            billCfgObj = bc.getBillingConfigObject(catalogBU, "request", "allow_row_level_attachments");
            boolean allowRowLevelAttachments = false;
            if (null != billCfgObj) {
                allowRowLevelAttachments = billCfgObj.getValueAsBoolean();
            }
            info.put("allow_row_level_attachments", String.valueOf(allowRowLevelAttachments));
            // The list's toString form is sent, so the caller receives a bracketed,
            // comma-separated list.
            info.put("valid_extensions_as_attachments", ESAPI.securityConfiguration().getAllowedFileExtensions().toString());

            String userID = usrObj.getUserID();
            info.put("user_id", userID);

            // With no request account, account_id and account_label stay "".
            accObj = usrObj.getRequestAccount();
            if (accObj != null) {
                accId = accObj.getAccountID();
                accLabel = accObj.getLabel();
            } else {
                if (log.isTraceEnabled()) {
                    log.trace("User, " + userID + ", does not have an Account associated to it.");
                }
            }

            info.put("account_id", accId);
            info.put("account_label", accLabel);

            String tenantId = usrObj.getLoggedInTenantID();
            info.put("tenant_id", tenantId);

            Tenant tenObj = usrObj.getLoggedInTenant();
            String tenantName = tenObj.getTenantName();
            info.put("tenant_name", tenantName);

            String parentTenantId = tenObj.getParentTenantID();
            // A tenant with no parent reports its own id as parent_tenant_id.
            if (parentTenantId == null) {
                parentTenantId = tenantId;
            }
            info.put("parent_tenant_id", parentTenantId);
            catalogBU = BillingConfig.getCatalogBusinessUnit(getTenantObj(), true);
            boolean allowOnlyOneOfferingPerRequest = false;
            bc = new BillingConfig();
            billCfgObj = null;
            billCfgObj = bc.getBillingConfigObject(catalogBU, "request", "allow_only_one_offering_per_request");
            if (null != billCfgObj) {
                allowOnlyOneOfferingPerRequest = billCfgObj.getValueAsBoolean();
            }
            info.put("allow_only_one_offering_per_request", Boolean.valueOf(allowOnlyOneOfferingPerRequest).toString());

            content.add(getFDFormData(null, usrObj, getTenantObj(), reqObj, true));

            //checking whether a webstore request exists
            Request webStrReqObj = Request.getWebStoreRequest(accObj,
                    false);
            if (webStrReqObj != null) {
                info.put("is_cart_empty", "false");
            } else {
                info.put("is_cart_empty", "true");
            }
            addServiceRequestDelegationInfoAndChangeContext(info, reqObj, true);
        } catch (Exception ex) {
            log.error("CREQ0015", ex);
            if (db != null) {
                db.rollback();
            }
            info.put("result", "0");
            // Falls back to a generic message when the exception has none.
            info.put("result_msg", ex.getMessage() == null ? "Error occured, please try again." : ex.getMessage());

        }
        content.add(info);

        if (log.isTraceEnabled()) {
            log.trace("In saveRequest...DONE");
        }
        return content;
    }

    /**
     * Skips the delete when p_removedItems is null or empty.
     */
    public void removeNotesBySubscriptionIds(String p_removedItems, Request reqObj, LoggedInUser usrObj) throws NumberFormatException, Exception {
        if (p_removedItems != null && !p_removedItems.isEmpty()) {
            NotesHelper.deleteNotesBySubscriptionIds(p_removedItems, reqObj.getRequestID(), usrObj.getUserID());
        }
    }

    /**
     * Uses only the first "!"-separated token: "12!15" removes documents of subscription 12 only.
     * A non-numeric token throws NumberFormatException.
     */
    public void removeAttachmentsBySubscriptionId(String p_removedItems, Request reqObj, LoggedInUser usrObj) throws NumberFormatException, Exception {
        SubscriptionDetails sdObj = null;
        if (p_removedItems != null && !p_removedItems.isEmpty()) {
            sdObj = SubscriptionDetails.getSubscriptionDetails(new Integer(p_removedItems.split("!")[0]));
            CPortal cportal = new CPortal();
            cportal.deleteDocumentsBySubscriptionId(sdObj.getID(), usrObj);
        }

    }

    /**
     * Passes the whole list through without a null or empty check.
     */
    public void removeAttachmentsBySubscriptionIds(String p_removedItems, Request reqObj, LoggedInUser usrObj) throws NumberFormatException, Exception {
        CPortal cportal = new CPortal();
        cportal.deleteDocumentsBySubscriptionIds(p_removedItems, usrObj);
    }

    /**
     * Save without form data and without submitting.
     */
    public Object saveRequest(String NspPath, String ObjectID,
            String p_RequestData,
            String p_RequestValuesData,
            String p_RequestValuesDataType,
            String p_addedOfferings,
            String p_removedOfferings,
            String p_addedItems,
            String p_removedItems) {
        return saveRequest(NspPath, ObjectID, p_RequestData, p_RequestValuesData,
                p_RequestValuesDataType, null, null,
                p_addedOfferings, p_removedOfferings, p_addedItems, p_removedItems,
                false);
    }

    /**
     * Save with form data, not submitted.
     */
    public Object saveRequest(String NspPath, String ObjectID,
            String p_RequestData,
            String p_RequestValuesData,
            String p_RequestValuesDataType,
            String p_RequestFormData,
            String p_RequestFormDataType,
            String p_addedOfferings,
            String p_removedOfferings,
            String p_addedItems,
            String p_removedItems) {

        return saveRequest(NspPath, ObjectID, p_RequestData, p_RequestValuesData,
                p_RequestValuesDataType, p_RequestFormData, p_RequestFormDataType,
                p_addedOfferings, p_removedOfferings, p_addedItems, p_removedItems,
                false);
    }

    /**
     * Same as the first overload, but with the submitted flag set to true.
     */
    public Object saveAndSubmitRequest(String NspPath, String ObjectID,
            String p_RequestData,
            String p_RequestValuesData,
            String p_RequestValuesDataType,
            String p_addedOfferings,
            String p_removedOfferings,
            String p_addedItems,
            String p_removedItems) {
        return saveRequest(NspPath, ObjectID, p_RequestData, p_RequestValuesData,
                p_RequestValuesDataType, null, null,
                p_addedOfferings, p_removedOfferings, p_addedItems, p_removedItems,
                true);
    }

    /**
     * A service is identified by the offering and group pair, so (5,1) followed by (5,2) counts as
     * a new service.
     */
    private boolean isNewService(int currentOfferingID, int currentGroupID, int processingOfferingID, int processingGroupID) {

        return currentOfferingID != processingOfferingID || currentGroupID != processingGroupID;

    }

    /**
     * requestData is "status|level|requestId|itemId", for example "3|S|100|250". The result here
     * is an Integer, not the "1"/"0" strings used by saveRequest.
     */
    public Object updateLineItemStatus(String NspPath, String ObjectID, String requestData) throws Exception {

        Hashtable<String, Object> info = new Hashtable<String, Object>();
        Vector<Object> content = new Vector<Object>();

        RequestServiceImplUtil requestServiceUtil = new RequestServiceImplUtil();

        try {
            info.put("", "info");
            // The pipe is escaped because split takes a regular expression. Fewer than four
            // fields, or a non-numeric number field, ends in the generic catch with result_code 0.
            String[] inputArray = requestData.split("\\|");
            String statusStr = inputArray[0];
            int status = Integer.valueOf(statusStr);
            String level = inputArray[1];
            String reqIdStr = inputArray[2];
            int reqId = Integer.valueOf(reqIdStr);
            String reqItemIdStr = inputArray[3];
            int reqItemId = Integer.valueOf(reqItemIdStr);

            // Level R, or item id -1, updates the whole request.
            if (level.equalsIgnoreCase("R") || reqItemId == -1) {
                requestServiceUtil.updateRequestStatus(reqId, status);
            } else if (level.equalsIgnoreCase("S")) {
                // Level S resolves the item to its offering and group and updates every line of
                // that offering in the request.
                SubscriptionDetails sdObj = SubscriptionDetails.getSubscriptionDetails(reqItemId);
                int serviceId = sdObj.getOfferingID();
                int groupId = sdObj.getGroupID();
                requestServiceUtil.updateRequestOfferingStatus(reqId, serviceId, groupId, status);
            } else if (level.equalsIgnoreCase("SO")) {
                // Level SO updates the single row. Any other level updates nothing but still
                // reports result 1.
                requestServiceUtil.updateRequestItemRowStatus(reqItemId, status);
            }
            info.put("result", 1);
            info = this.addServiceDeskInfo(info);
        } catch (CommonException ex) {
            log.error("CREQ0017", ex);
            info.put("result", 0);
            if (ex != null) {
                info.put("result_msg", ex.getMessage() == null ? "Error occured, please try again." : ex.getMessage());
            }
            info.put("result_code", ex.getExceptionCode());
        } catch (Exception ex) {
            log.error("CREQ0018", ex);
            info.put("result", 0);
            if (ex != null) {
                info.put("result_msg", ex.getMessage());
            }
            info.put("result_code", 0);
        }
        content.add(info);

        return content;
    }

    public Object updateLineItemStatus(String NspPath, String ObjectID, String p_RequestData,
            String p_RequestValuesData,
            String p_RequestValuesDataType,
            String p_listOfRequestLineItemIDsAndStatus,
            String p_RequestFormData,
            String p_RequestFormDataType) {

        Hashtable<String, Object> info = new Hashtable<String, Object>();
        info.put("", "info");

        //fetching the request id
        Properties propsL2Data = Util.convertStringDataToProperties(p_RequestData);
        String requestIdStr = ((Vector) propsL2Data.get("request_id")).elementAt(0).toString();
        int requestID = Integer.parseInt(requestIdStr);

        try {
            // Forms are saved with the true flag before the status update. A form failure is
            // logged and does not stop the status update below.
            if (!Util.isEmpty(p_RequestFormData)) {
                saveRequestMultiForms(requestID, p_RequestFormData, p_RequestFormDataType, true);
                setReservationSubscription(requestID);
                processNonReservationFormSubscription(requestID);

                setFormSpecifiedSubscriptionByFormFieldEffective(requestID);
            }

        } catch (CommonException commonEx) {
            log.error(commonEx.getMessage());
            info.put("result", Constants.INTEGER_ZERO);
            info.put("error_code", commonEx.getExceptionCode());
        } catch (Exception ex) {
            log.error("CREQ0015", ex);
            info.put("result", Constants.INTEGER_ZERO);
            info.put("error_code", Constants.INTEGER_ZERO);
        }

        return updateLineItemStatus(NspPath, ObjectID, p_RequestData,
                p_RequestValuesData, p_RequestValuesDataType,
                p_listOfRequestLineItemIDsAndStatus);
    }

}
