package com.ca.usm.billing.ContentEngine;
import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.Notes;
import com.ca.usm.billing.ServiceManager.Offerings;
import com.ca.usm.billing.ServiceManager.RateItem;
import com.ca.usm.billing.ServiceManager.RatePlan;
import com.ca.usm.billing.ServiceManager.Request;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.common.Account;
import com.ca.usm.common.CommonException;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.domain.catalog.service.ServiceOptionElementHelper;
import com.ca.usm.domain.catalog.service.ServiceOptionGroupHelper;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.util.Util;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.owasp.esapi.ESAPI;

public class CRequest extends CService {
    private static final Log log = LogFactory.getLog(CRequest.class);

    /* Reads the offering notes and offering info */
    public Object getRequestOfferingNotes(String NspPath, String ObjectID, String p_requestID, String p_offeringID,
        String p_groupID) throws Exception {
        // The reply is a Vector holding the note rows first and the info table last. On failure it
        // holds only the info table, with result 0 and result_msg.
        Vector<Object> content = new Vector<Object>();
        Hashtable<String, Object> info = new Hashtable<String, Object>();
        Vector<Object> noteVec = new Vector<Object>();

        Iterator<?> dbItr;
        // Every reply tags its info table with this entry and starts result at 1. The catch block
        // resets result to 0.
        info.put("", "info");
        info.put("result", 1);
        try {

            // Empty ids become -1. Text that is not a number throws NumberFormatException, which
            // the catch turns into result 0 with the parse message.
            int requestId = -1;
            if (!Util.isEmpty(p_requestID)) {
                requestId = Integer.parseInt(p_requestID);
            }

            int offeringId = -1;
            if (!Util.isEmpty(p_offeringID)) {
                offeringId = Integer.parseInt(p_offeringID);
            }

            int groupId = -1;
            if (!Util.isEmpty(p_groupID)) {
                groupId = Integer.parseInt(p_groupID);
            }

            // Creating the Request Object again here to make sure the request
            // actually belongs to the user.
            // Otherwise any user would be able to read the notes of some other
            // request by just passing the request ID.
            Request reqObj = Request.getRequest(requestId);
            // Check if the logged In User has access to the request.
            if (!getUserObj().hasAccessToRequest(reqObj)) {
                throw new CommonException(1, "You do not have access rights to get offerting note of the request, "
                    + requestId);
            }

            if (reqObj != null) {
                info.put("request_name", reqObj.getName());
            }

            Offerings offrObj = ServiceOfferingHelper.getOffering(offeringId);
            if (offrObj != null) {
                info.put("offering_name", offrObj.getOfferingLabel(false));
            }

            // Parameters bind in order: requestId to source_id, offeringId to ref_1, groupId to
            // ref_3. Only notes with status 1 are returned, newest first. The outer joins keep
            // notes with no matching subscription detail; their item_text and item_id come back
            // null.
            String sql = "select note.*,rd.item_text,subr.item_id" +
                " from usm_note note" + " LEFT OUTER JOIN usm_subscription_detail subr on note.ref_2=subr.id"
                + " LEFT OUTER JOIN usm_rate_definition rd on subr.item_id=rd.item_id" + " where note.source_id = ?"
                + " and ref_1 = ?" + " and ref_3 = ?" + " and note.status = 1"
                + " order by note.notes_id desc";

            IDataSource db = BillingManager.getBillingDB(BillingManager.getDomain());
            dbItr = db.executeQuery(sql, requestId, offeringId, groupId);
            while (dbItr.hasNext()) {
                noteVec.add(dbItr.next());
            }

            content.add(noteVec);

        }
        // In case of an error return the error info
        catch (Exception ex) {
            log.error("CREQ0015", ex);

            info.put("result", 0);
            // Exceptions without a message, such as a bare NullPointerException, fall back to this
            // generic text.
            info.put("result_msg", ((ex.getMessage() == null) ? "Error occured, please try again."
                                  : ex.getMessage()));
            content.add(info);
            return (content);
        }
        content.add(info);
        return (content);
    }


    /* Reads all notes of a request */
    public Object getAllRequestNotes(String NspPath, String ObjectID, String p_requestID) throws Exception {
        // The trace guards avoid building log strings when tracing is off.
        if (log.isTraceEnabled()) {
            log.trace("In CRequest.getAllRequestNotes...");
        }
        Vector<Object> content = new Vector<Object>();
        Hashtable<String, Object> info = new Hashtable<String, Object>();
        Vector<Object> noteVec = new Vector<Object>();

        Iterator<?> dbItr;
        info.put("", "info");
        info.put("result", 1);
        try {

            int requestId = -1;
            if (!Util.isEmpty(p_requestID)) {
                requestId = Integer.parseInt(p_requestID);
            }

            // Creating the Request Object again here to make sure the request
            // actually belongs to the user.
            // Otherwise any user would be able to read the notes of some other
            // request by just passing the request ID.
            Request reqObj = Request.getRequest(requestId);
            // Check if the logged In User has access to the request.
            if (!getUserObj().hasAccessToRequest(reqObj)) {
                throw new CommonException(1, "You do not have access rights to read the note of the request, " + requestId);
            }

            if (reqObj != null) {
                info.put("request_name", reqObj.getName());
            }

            // No ref_1 filter here, so notes of every offering on the request are returned. The
            // INNER JOIN drops any note whose ref_1 has no usm_offering row. The contact join only
            // matches active contacts, so the name columns are null for inactive users.
            String sql = "select note.*,offr.offering_name,rd.item_text,cnt.last_name, cnt.first_name,subr.item_id"
                + " from usm_note note"
                + " INNER JOIN usm_offering offr on note.ref_1=offr.offering_id"
                + " LEFT OUTER JOIN usm_subscription_detail subr on note.ref_2=subr.id"
                + " LEFT OUTER JOIN usm_rate_definition rd on subr.item_id=rd.item_id"
                + " LEFT OUTER JOIN ca_contact cnt on ( cnt.userid = note.user_id and cnt.inactive=0 )"
                + " where note.source_id = ?"
                + " and note.status = 1"
                + " order by note.notes_id desc";

            IDataSource db = BillingManager.getBillingDB(BillingManager.getDomain());
            dbItr = db.executeQuery(sql, requestId);
            while (dbItr.hasNext()) {
                noteVec.add(dbItr.next());
            }

            content.add(noteVec);

        }
        // In case of an error return the error info
        catch (Exception ex) {
            log.error("CREQ0015", ex);

            info.put("result", 0);
            info.put("result_msg", ((ex.getMessage() == null) ? "Error occured, please try again."
                                  : ex.getMessage()));
            content.add(info);
            return (content);
        }
        content.add(info);

        if (log.isTraceEnabled()) {
            log.trace("Done CRequest.getAllRequestNotes");
        }
        return (content);
    }



    /* Reads the offering and request item notes and request item info */
    public Object getRequestOfferingAndItemNotes(String NspPath, String ObjectID, String p_requestItemID) throws Exception {
        Vector<Object> content = new Vector<Object>();
        Hashtable<String, Object> info = new Hashtable<String, Object>();
        Vector<Object> noteVec = null;

        info.put("", "info");
        info.put("result", 1);
        try {
            int requestItemId = -1;
            if (!Util.isEmpty(p_requestItemID)) {
                requestItemId = Integer.parseInt(p_requestItemID);
            }

            // With no matching subscription detail, no access check runs and noteVec stays null.
            // The reply is then [null, info] with result still 1 and no names in info.
            SubscriptionDetails sdObj = SubscriptionDetails.getSubscriptionDetails(requestItemId);
            if (sdObj != null) {
                int offeringId = sdObj.getOfferingID();
                int ratePlanId = sdObj.getRatePlanID();
                int rateItemId = sdObj.getItemID();
                int requestId = sdObj.getRequestID();
                int groupId = sdObj.getGroupID();

                // Access is checked against the request that owns the item, not against any id the
                // caller sent. So knowing an item id alone does not expose its notes.
                Request reqObj = Request.getRequest(requestId);
                // Check if the logged In User has access to the request.
                if (!getUserObj().hasAccessToRequest(reqObj)) {
                    throw new CommonException(1, "You do not have access rights to read the note of the request, " + requestId);
                }
                if (reqObj != null) {
                    info.put("request_name", reqObj.getName());
                }

                Offerings offrObj = ServiceOfferingHelper.getOffering(offeringId);
                if (offrObj != null) {
                    info.put("offering_name", offrObj.getOfferingLabel(false));
                }

                RatePlan rpObj = ServiceOptionGroupHelper.getRatePlan(ratePlanId, false);
                if (rpObj != null) {
                    info.put("rate_plan_name", rpObj.getRatePlanName());
                }

                RateItem riObj = ServiceOptionElementHelper.getRateItem(rateItemId);
                if (riObj != null) {
                    info.put("rate_item_name", riObj.getItemText());
                }

                // Display all row level notes
                noteVec = Notes.getAllNotes(5, requestId, offeringId, requestItemId, groupId);
            }

            content.add(noteVec);

        }
        // In case of an error return the error info
        catch (Exception ex) {
            log.error("CREQ0015", ex);

            info.put("result", 0);
            info.put("result_msg", ((ex.getMessage() == null) ? "Error occured, please try again."
                                  : ex.getMessage()));
            content.add(info);
            return (content);
        }
        content.add(info);
        return (content);
    }


    /* Reads the request item notes and request item info */
    public Object getRequestItemNotes(String NspPath, String ObjectID, String p_requestItemID) throws Exception {
        Vector<Object> content = new Vector<Object>();
        Hashtable<String, Object> info = new Hashtable<String, Object>();
        Vector<Object> noteVec = null;

        info.put("", "info");
        info.put("result", 1);
        try {
            int requestItemId = -1;
            if (!Util.isEmpty(p_requestItemID)) {
                requestItemId = Integer.parseInt(p_requestItemID);
            }

            SubscriptionDetails sdObj = SubscriptionDetails.getSubscriptionDetails(requestItemId);
            if (sdObj != null) {
                int offeringId = sdObj.getOfferingID();
                int ratePlanId = sdObj.getRatePlanID();
                int rateItemId = sdObj.getItemID();
                int requestId = sdObj.getRequestID();
                int groupId = sdObj.getGroupID();

                Request reqObj = Request.getRequest(requestId);
                // Check if the logged In User has access to the request.
                if (!getUserObj().hasAccessToRequest(reqObj)) {
                    throw new CommonException(1, "You do not have access rights to read the note of the request, " + requestId);
                }
                if (reqObj != null) {
                    info.put("request_name", reqObj.getName());
                }

                Offerings offrObj = ServiceOfferingHelper.getOffering(offeringId);
                if (offrObj != null) {
                    info.put("offering_name", offrObj.getOfferingLabel(false));
                }

                RatePlan rpObj = ServiceOptionGroupHelper.getRatePlan(ratePlanId, false);
                if (rpObj != null) {
                    info.put("rate_plan_name", rpObj.getRatePlanName());
                }

                RateItem riObj = ServiceOptionElementHelper.getRateItem(rateItemId);
                if (riObj != null) {
                    info.put("rate_item_name", riObj.getItemText());
                }

                // Display the row level notes
                noteVec = Notes.getNotes(5, requestId, offeringId, requestItemId, groupId);
            }

            content.add(noteVec);

        }
        // In case of an error return the error info
        catch (Exception ex) {
            log.error("CREQ0015", ex);

            info.put("result", 0);
            info.put("result_msg", ((ex.getMessage() == null) ? "Error occured, please try again."
                                  : ex.getMessage()));
            content.add(info);
            return (content);
        }
        content.add(info);
        return (content);
    }

    /* Procedure to get web store request. */
    public Object getWebStoreRequest(String NspPath, String ObjectID) {

        if (log.isTraceEnabled()) {
            log.trace("In getWebStoreRequest...");
        }

        // Content order with a cart: request header, items, notes, attachments, access control,
        // form data, info, count. With an empty cart only the last four are present. A failure
        // part way leaves whatever was already added, followed by info with result 0 and the
        // count.
        Vector<Object> content = new Vector<Object>();
        Hashtable info = new Hashtable();
        Request webStrReqObj = null;
        LoggedInUser usrObj = null;
        Account accObj = null;
        String accId = "";
        String accLabel = "";
        String nullStr = "null";

        info.put("", "info");
        info.put("result", 1);

        try {
            // Check if there is existing request
            usrObj = getUserObj();
            accObj = usrObj.getRequestAccount();

            // Get the request header
            boolean detailedInfo = true;
            // Loads the pending web store request for the user's request account with full detail.
            // A null result means the cart is empty.
            webStrReqObj = Request.getWebStoreRequest(accObj, detailedInfo);

            if (webStrReqObj != null) {
                info.put("empty_cart", false);
                // Add the request header
                content.add(webStrReqObj);

                // Add the request items
                content.add(getRequestItems(webStrReqObj, "", true, true));

                int webStrReqID = webStrReqObj.getRequestID();

                // Fetch the Request Notes.
                content.add(getRequestNotes(NspPath, ObjectID, Integer.toString(webStrReqID), "", "", ""));

                // Fetch the Request Attachments.
                content.add(getRequestAttachments(webStrReqID));

                // Fetch the attachment count of the Request.
                info.put("attachment_count", getRequestAttachmentCount(webStrReqID));
            } else {
                info.put("empty_cart", true);
            }

            String userID = usrObj.getUserID();
            info.put("user_id", userID);
            if (accObj != null) {
                // Both account fields stay "" when the user has no request account.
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
            // A null tenant from getLoggedInTenant throws here and ends in the catch. All later
            // info keys and both trailing content entries are then missing.
            String tenantName = tenObj.getTenantName();
            info.put("tenant_name", tenantName);

            // Determine the "parent" tenant of this tenant
            String parentTenantId = tenObj.getParentTenantID();
            // A tenant with no parent reports its own id as parent_tenant_id.
            if (parentTenantId == null) {
                parentTenantId = tenantId;
            }
            info.put("parent_tenant_id", parentTenantId);

            // Fetch the required details from the user object.
            String userCommonName = usrObj.getCommonName();
            info.put("user_cn", userCommonName);

            // /NON USA Address support
            String[] userAddress = usrObj.getAddress();
            // A null address array throws here and is caught like any other failure.
            int userAddrLen = userAddress.length;
            if (log.isDebugEnabled()) {
                log.debug("userAddress=" + Arrays.asList(userAddress));
                log.debug("userAddrLen=" + userAddrLen);
            }
            String user_address = "user_address"; // Starting with 1

            // Keys are numbered from 1. Three address lines give user_address1, user_address2 and
            // user_address3.
            for (int count = 0; userAddrLen > count; count++) {
                String addressTag = user_address+(count+1);
                String addressVal = userAddress[count];
                if (log.isTraceEnabled()) {
                    log.trace("addressTag = " + addressTag + ", userAddrLen[" + count + "] = " + addressVal);
                }
                info.put(addressTag, addressVal);
            }
            // //USA Address support
            String userCity = usrObj.getCity();
            info.put("user_city", userCity);
            String userState = usrObj.getState();
            // The literal text "null", in any case, is stored as an empty state. A real null is
            // stored as it is, and Hashtable.put throws on a null value.
            if (userState != null && userState.equalsIgnoreCase(nullStr)) {
                userState = "";
            }
            info.put("user_state", userState);
            String userCountry = usrObj.getCountry();
            info.put("user_country", userCountry);
            String userZip = usrObj.getPostalCode();
            info.put("user_zipcode", userZip);


            // Add the service desk info to the info hash
            info = addServiceDeskInfo(info);


            info.put("access_control", Request.accessControl(usrObj, true));

            // Add tenant setting: default_show_service_detail_on_approval_ui
            Tenant tenantObj = getTenantObj();
            String catalogBU = BillingConfig.getCatalogBusinessUnit(tenantObj,true);
            BillingConfig bc = new BillingConfig();
            BillingConfigObject billCfgObj = bc.getBillingConfigObject(catalogBU, "request", "default_show_service_detail_on_approval_ui");
            // Each tenant setting defaults to false when no config entry exists for the catalog
            // business unit.
            boolean defaultShowSvcDetailsOnApprovalUI = false;
            if (billCfgObj!=null) {
                defaultShowSvcDetailsOnApprovalUI = billCfgObj.getValueAsBoolean();
            }
            info.put("default_show_service_detail_on_approval_ui", defaultShowSvcDetailsOnApprovalUI);

            // Add tenant setting: allow_only_one_offering_per_request
            billCfgObj = bc.getBillingConfigObject(catalogBU, "request", "allow_only_one_offering_per_request");
            boolean allowOnlyOneOfferingPerRequest = false;
            if (billCfgObj!=null) {
                allowOnlyOneOfferingPerRequest = billCfgObj.getValueAsBoolean();
            }
            info.put("allow_only_one_offering_per_request", allowOnlyOneOfferingPerRequest);

            // Add tenant setting: allow_row_level_notes
            billCfgObj = bc.getBillingConfigObject(catalogBU, "request", "allow_row_level_notes");
            boolean allowRowLevelNotes = false;
            if (billCfgObj!=null) {
                allowRowLevelNotes = billCfgObj.getValueAsBoolean();
            }
            info.put("allow_row_level_notes", allowRowLevelNotes);

            // Add tenant setting: allow_row_level_attachments
            billCfgObj = bc.getBillingConfigObject(catalogBU, "request", "allow_row_level_attachments");
            boolean allowRowLevelAttachments = false;
            if (billCfgObj!=null) {
                allowRowLevelAttachments = billCfgObj.getValueAsBoolean();
            }
            info.put("allow_row_level_attachments", allowRowLevelAttachments);

            addServiceRequestDelegationInfoAndChangeContext(info, null, false);

            // Add tenant setting: display_form_headers
            billCfgObj = bc.getBillingConfigObject(catalogBU, "request", "display_form_headers");
            boolean displayFormHeaders = false;
            if (billCfgObj!=null) {
                displayFormHeaders = billCfgObj.getValueAsBoolean();
            }
            // Unlike the other flags, this one is stored as the string "true" or "false" rather
            // than a Boolean.
            info.put("display_form_headers", Boolean.valueOf(displayFormHeaders).toString());

            // File extensions allowed for attachments
            info.put("valid_extensions_as_attachments",ESAPI.securityConfiguration().getAllowedFileExtensions().toString());

            // Add access controls on the request
            content.add(Request.accessControl(usrObj, webStrReqObj, true));

            // Add the config information for the dynamic form builder appended to the content.
            content.add(getFDFormData(null, usrObj, tenantObj, webStrReqObj, true));
        }
        // In case of an error return the error info
        catch (Exception ex) {
            log.error("CREQ0015", ex);

            info.put("result", 0);
            info.put("result_msg", ((ex.getMessage() == null) ? "Error occured, please try again."
                                  : ex.getMessage()));
        }
        content.add(info);
        // getCount sits outside the try, so it is appended even after a failure.
        content.addElement(getCount(NspPath, ObjectID));
        if (log.isTraceEnabled()) {
            log.trace("Done getWebStoreRequest");
        }
        return (content);
    }

    public Object saveWebStoreRequestHeader(String NspPath, String ObjectID, String p_RequestData,
        String p_RequestValuesData, String p_RequestValuesDataType) {
        // Saves only the header data; the offering and item lists are passed empty.
        return saveWebStoreRequest(NspPath, ObjectID, p_RequestData, p_RequestValuesData, p_RequestValuesDataType, "", "", "", "");
    }

    public Object saveWebStoreRequestItems(String NspPath, String ObjectID, String p_addedOfferings, String p_removedOfferings,
        String p_addedItems, String p_removedItems) {
        // Saves only offering and item changes; the header and value data are passed empty.
        return saveWebStoreRequest(NspPath, ObjectID, "" , "" , "" ,
            p_addedOfferings,  p_removedOfferings,  p_addedItems, p_removedItems);
    }

    public Object saveWebStoreRequest(String NspPath, String ObjectID, String p_RequestData,
        String p_RequestValuesData, String p_RequestValuesDataType, String p_addedOfferings, String p_removedOfferings,
        String p_addedItems, String p_removedItems) {
        // No form data or form type is passed, and the last three flags are fixed at true, true,
        // false.
        return saveWebStoreRequest(NspPath, ObjectID, p_RequestData, p_RequestValuesData, p_RequestValuesDataType ,
            null,null, p_addedOfferings,  p_removedOfferings,  p_addedItems, p_removedItems, true,  true,  false);
    }

    public Object saveWebStoreRequest(String NspPath, String ObjectID, String p_RequestData,
        String p_RequestValuesData, String p_RequestValuesDataType, String p_addedOfferings, String p_removedOfferings,
        String p_addedItems, String p_removedItems, String p_RequestFormData, String p_RequestFormDataType) {
        return saveWebStoreRequest(NspPath, ObjectID, p_RequestData, p_RequestValuesData, p_RequestValuesDataType ,
            p_RequestFormData,p_RequestFormDataType, p_addedOfferings,  p_removedOfferings,  p_addedItems, p_removedItems, true,  true,  false );
    }

    public Object submitWebStoreRequest(String NspPath, String ObjectID, String p_RequestData, String p_RequestValueData, String p_RequestValuesDataType) {
        // Submits with empty form, offering and item lists through the asynchronous save.
        return saveWebStoreRequestAsynchronous(NspPath,  ObjectID,  p_RequestData,  p_RequestValueData,  p_RequestValuesDataType,
            "", "", "", "", "", "",  false,  false,  true, false);
    }

    public Object submitWebStoreRequest(String NspPath, String ObjectID, String p_RequestData,
        String p_RequestValueData, String p_RequestValuesDataType, String p_RequestFormData,
        String p_RequestFormDataType ) {
        return saveWebStoreRequestAsynchronous(NspPath,  ObjectID,  p_RequestData,  p_RequestValueData,  p_RequestValuesDataType,
            p_RequestFormData,p_RequestFormDataType,"", "", "", "",  false,  false,  true, false);
    }

    public Object addToCartAndCheckout(String NspPath, String ObjectID, String p_RequestFormData, String p_RequestFormDataType,
        String p_addedOfferings, String p_removedOfferings,String p_addedItems,  String p_removedItems) {
        // The same call as addToCart except that the first two flags are true.
        return saveWebStoreRequest(NspPath, ObjectID, "" , "" , "" , p_RequestFormData,p_RequestFormDataType,
            p_addedOfferings,  p_removedOfferings,  p_addedItems, p_removedItems, true,  true,  false, false );
    }

    public Object submitServiceRequest(String NspPath, String ObjectID, String p_RequestData,
        String p_RequestValuesData, String p_RequestFormData, String p_RequestFormDataType, String p_addedOfferings,
        String p_removedOfferings,String p_addedItems,  String p_removedItems) {
        Object obj = null;
        // "mobile" is matched ignoring case and always goes through the synchronous save. Any
        // other path submits directly when no items were added, or saves asynchronously when some
        // were. p_RequestValuesData is passed on only in the direct branch.
        if (NspPath!=null && NspPath.equalsIgnoreCase("mobile")) {
            obj = saveWebStoreRequest(NspPath, ObjectID, p_RequestData , "" , "" , p_RequestFormData,p_RequestFormDataType,
                p_addedOfferings,  p_removedOfferings,  p_addedItems, p_removedItems,  true,  false,  true,  true );
        } else {
            if (Util.isEmpty(p_addedItems)) {
                obj = saveRequest(NspPath, ObjectID, p_RequestData, p_RequestValuesData, "", p_RequestFormData, p_RequestFormDataType, "", "", "", "");
                // submit request
                Properties propsL2Data = Util.convertStringDataToProperties(p_RequestData);
                Object propReqID = propsL2Data.get("request_id");
                String reqId = "-1";
                if (propReqID != null) {
                    reqId = ((Vector<?>)propReqID).elementAt(0).toString();
                
                }
                // This replaces obj, so the caller only ever gets submitRequest's reply. The reply
                // from saveRequest above is dropped.
                obj = submitRequest(NspPath, ObjectID, reqId, p_RequestFormData);
            } else {
                obj = saveWebStoreRequestAsynchronous(NspPath, ObjectID, p_RequestData, "", "", p_RequestFormData, p_RequestFormDataType,
                    p_addedOfferings, p_removedOfferings, p_addedItems, p_removedItems, true, false, true, true);
            }
        }
        return obj;
    }

    public Object addToCart(String NspPath, String ObjectID, String p_RequestFormData, String p_RequestFormDataType,
        String p_addedOfferings, String p_removedOfferings,String p_addedItems,  String p_removedItems) {
        // All four trailing flags are false, unlike addToCartAndCheckout, which sets the first two
        // to true.
        return saveWebStoreRequest(NspPath, ObjectID, "" , "" , "" , p_RequestFormData,p_RequestFormDataType,
            p_addedOfferings,  p_removedOfferings,  p_addedItems, p_removedItems, false,  false,  false, false );
    }

}
