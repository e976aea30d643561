package com.ca.usm.billing.ServiceManager;

import com.ca.eiam.SafeContext;
import com.ca.usm.asset.Asset;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.BillingObject;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.security.authentication.EiamAuthHelper;
import com.ca.usm.util.json.Jsonizable;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Request extends BillingObject implements Jsonizable, Serializable {

    private static final Log log = LogFactory.getLog(Request.class);

    /**
     * ST_NEW_REQUEST and ST_ALL share -1, so a status of -1 cannot tell the two apart.
     */
    protected static final int ST_NEW_REQUEST = -1;
    protected static final int ST_ALL = -1;
    public static final int ST_DELETED = 0;
    public static final int ST_PENDING = 1;

    /**
     * ST_COMPLETED and ST_ACTIVE share 2, so any test for one also matches the other.
     */
    public static final int ST_COMPLETED = 2;
    public static final int ST_ACTIVE = 2;

    public static final int ST_INACTIVE = 3;
    public static final int ST_CANCELLED = 4;
    public static final int ST_PENDING_RESOURCE_ASSIGNMENT = 6;
	public static final int ST_RESOURCE_ASSIGNED = 7;


    // ***** Submission specific states
    public static final int ST_NOT_SUBMITTED = 100;
    public static final int ST_WEBSTORE_NOT_SUBMITTED = 101;
    public static final int ST_PENDING_APPROVAL_NOT_SUBMITTED = 102;
    public static final int ST_REJECTED_NOT_SUBMITTED = 103;
    public static final int ST_APPROVED_NOT_SUBMITTED = 104;
    public static final int ST_SUBMITTED = 200;
    public static final int ST_RESUBMITTED = 201;

    /**
     * The numeric order of these states matters. The history queries select by "status between ?
     * and ?", and the rejection range is logged as 600 to 800. Inserting a new state inside a
     * range changes which rows match.
     */
    public static final int ST_PENDING_APPROVAL = 400;
    public static final int ST_REJECTED = 600;
    public static final int ST_APPROVED = 800;
    public static final int ST_NO_APPROVAL = 801;
    public static final int ST_APPROVAL_ACTION_LIMIT = 990;
	public static final int ST_APPROVAL_DONE = 999;
    public static final int ST_PENDING_FULFILLMENT = 1000;
    public static final int ST_FULFILLMENT_CANCELLED = 1999;
    public static final int ST_FULFILLED = 2000;
    public static final int ST_HOLD = 3000;
    public static final int ST_RESUMED = 4000;
    public static final int ST_STUCK = 5000;
    
    public static final int ST_REQUEST_QUEUED = 5001;
    public static final int ST_REQUEST_FAILED = 5002;

    
    /**
     * Request Priority constants
     *
     */
    public static final int PY_HIGH = 1;
    public static final int PY_MEDIUM_HIGH = 2;
    public static final int PY_MEDIUM = 3;
    public static final int PY_MEDIUM_LOW = 4;
    public static final int PY_LOW = 5;

    /**
     * Groups are not resolved unless a caller turns this on.
     */
    private boolean resolveGroups = false;

    public static final String TBL_REQUEST = "usm_request";
    public static final String TBL_CONTACT = "ca_contact";
    public static final String TBL_ACCOUNT = "usm_account";

    public static final String FLD_LOCALE = "locale";
    public static final String FLD_REQUEST_ID = "request_id";
    public static final String FLD_NAME = "name";
    public static final String FLD_STATUS = "status";

    public static final String FLD_CREATED_DATE = "created_date";
    public static final String FLD_MODIFIED_DATE = "modified_date";
    protected static final String FLD_COMPLETION_DATE = "completion_date";
    protected static final String FLD_DESIRED_DATE = "desired_date";
    protected static final String FLD_COMMENTS = "comments";
    protected static final String FLD_PRIORITY = "priority";
    protected static final String FLD_REQ_FOR_ACCOUNT_ID = "req_for_account_id";
    protected static final String FLD_REQ_BY_ACCOUNT_ID = "req_by_account_id";
    protected static final String FLD_REQ_FOR_USER_ID = "req_for_user_id";
    protected static final String FLD_REQ_BY_USER_ID = "req_by_user_id";

    protected static final String FLD_REQ_FOR_UUID = "req_for_uuid";
    protected static final String FLD_REQ_BY_UUID = "req_by_uuid";
    protected static final String FLD_CODE = "code";
    public static final String FLD_DOMAIN = "domain";
    public static final String FLD_CONTEXT_TYPE = "context_type";

    public static final String FLD_CA_CONTACT_USERID = "userid";
    public static final String FLD_CA_CONTACT_INACTIVE = "inactive";

    public static final String FLD_ACCOUNT_ACCOUNTID = "account_id";


    // #ENTITLEMENTS section
    public static final String TAG_ACCESS_CONTROL = "access_control";
    public static final String TAG_ADD_REQUEST = "add_request";
    public static final String TAG_EDIT_REQUEST = "edit_request";
    public static final String TAG_DELETE_REQUEST = "delete_request";
    public static final String TAG_CANCEL_REQUEST = "cancel_request";
    public static final String TAG_SUBMIT_REQUEST = "submit_request";
    public static final String TAG_ADD_REQUEST_LINE_ITEM = "add_request_line_item";
    public static final String TAG_APPROVE_REQUEST = "approve_request";
    public static final String TAG_PERFORM_ACTION = "perform_action";
    public static final String TAG_FULFILL_REQUEST = "fulfill_request";
    public static final String TAG_SHOW_RELATED_TICKET_COL = "show_related_ticket_column";
    public static final String TAG_SHOW_AMOUNT_COL = "show_amount_column";
    public static final String TAG_SHOW_PERIOD_COL = "show_period_column";
    public static final String TAG_SHOW_ADDL_INFO = "show_additional_info";
    public static final String TAG_SHOW_GENERAL_INFO = "show_general_info";
    public static final String TAG_SHOW_GENERAL_INFO_IN_CATALOG_ITEM_DETAILS = "show_general_info_in_catalog_item_details";
    public static final String TAG_GENERAL_INFO_COLUMNS = "general_info_columns";
    public static final String TAG_SAVE_CART_AS_REQUEST = "save_cart_as_request";
    public static final String TAG_PROXY_REQUEST = "proxy_request";
    public static final String TAG_PROXY_REQUEST_SUBMISSION = "proxy_request_submission";
    public static final String TAG_REASSIGN_RPA = "reassign_pending_action";
    public static final String TAG_TAKE_RETURN_RPA = "take_or_return_pending_action";
    public static final String TAG_TRANSFER_RPA = "transfer_pending_action";
    public static final String TAG_DELEGATE_RPA = "delegate_pending_action";
    public static final String TAG_PUSHTHROUGH_REQUEST = "pushthrough_request";
    public static final String TAG_VIEWWARNING_REQUEST = "viewwarning_request";
    public static final String TAG_HOLD_RESUME_REQUEST = "hold_or_resume_request";
    public static final String TAG_CANCEL_ALLOWED_STATE = "cancel_allowed_state";

    public static final String TAG_ACCESS_TO_WORKFLOW_SUPERUSER_GROUP = "access_to_Workflow_SuperUser_group";

    /**
     * Access is reported as the Integer 0 or 1.
     */
    public static final Integer ACCESS_DENIED = Integer.valueOf("0");
    public static final Integer ACCESS_GRANTED = Integer.valueOf("1");

    public static final String TRANSFER_TYPE_USER = "1";
    public static final String TRANSFER_TYPE_GROUP = "2";

    public static final String NORMAL_REQUEST = "0";
    public static final String DELEGATED_REQUEST = "1";

    /**
     * Bulk approval decisions are passed as the strings "1" for approve all and "0" for reject
     * all.
     */
    public static final String APPROVE_ALL = "1";
    public static final String REJECT_ALL = "0";

    public static final String LAYOUT_REQUEST_VIEW = "1";
    public static final String LAYOUT_GRID_VIEW = "3";
    public static final String LAYOUT_SERVICE_VIEW = "8";
    public static final String LAYOUT_SERVICE_VIEW_WITHOUT_BROWSE = "9";

    private Notes newNote = null;
    // File upload asset

    private Asset asset = null;
    private String attachmentAction = null;
    private String notesAction = null;

    // Maximum length of notes
    private static final int MaxNotesLength = 100;

    private Properties m_requestL2Data = null;
    // Properties object containing extra L2 field values populated at run time for advanced requests
    private Properties m_requestValuesData = null;
    // Properties object containing datatype for the extra L2s populated at runtime for advanced requests
    private Properties m_requestValuesDataTypes = null;

    // Logged in user who approves, rejects or completes the request
    private LoggedInUser m_loggedInUsrObj = null;

    // Requested-for and requested-by user details
    private LoggedInUser reqForUserObj = null;
    private LoggedInUser reqByUserObj = null;

    private boolean clonedRequestFlag = false;

    /**
     * @return the offering IDs of this request
     */
    public Set<String> getOfferingIDs() {
        // Returns null until setOfferingID has been called. Otherwise it returns the live set, so
        // changes made by the caller affect this request.
        return offeringIDs;
    }

    /**
     * Sets the offeringID in the Request object
     *
     * @param offeringID
     */
    public void setOfferingID(String offeringID) {
        // The set is created on first use. A HashSet drops duplicate ids and keeps no insertion
        // order.
        if (offeringIDs == null) {
            offeringIDs = new HashSet<String>();
        }
        this.offeringIDs.add(offeringID);
    }


    // Offering IDs related to this request
    private Set<String> offeringIDs = null;

    /**
     * Location, department and organization of the requested-for user
     *
     */
    private String requestedForLocationUUID = "";
    private String requestedForDepartment = "";
    private String requestedForOrganizationUUID = "";

    private static final String QRY_GET_OVERALL_STATUS = "SELECT count(*) as count, status FROM usm_subscription_detail WHERE request_id=?";
    /**
     * Only rows without a subscription_detail_id are header-level changes. They are returned
     * oldest first by request_status_id.
     */
    private static final String GET_STATUS_HIST_SQL = "select user_id as modified_by, status_date as timestamp, status from usm_request_status where request_id = ? and subscription_detail_id is NULL order by request_status_id asc";
    private static final String GET_RPA_HIST_SQL = "select t1.action_type, req_pend_act_id, t1.reassigned_req_pend_act_id, object_id, object_type, user_id, group_id, t1.modified_date as timestamp, t1.modified_by from usm_request_pending_act_hist t1, usm_request_pending_action t2 where t1.req_pend_act_id = t2.request_pending_action_id and t2.request_id =? order by t1.modified_date, object_id, object_type";
    public static final String GET_DISTINCT_OFF = "Select distinct o.offering_id,o.offering_name  from usm_offering o, usm_subscription_detail sd  where sd.request_id = ? and o.offering_id = sd.offering_id and o.status!=0";
    private static final String GET_COUNT_BY_STATUS_SQL = " select r.status as status, count(*) as count from usm_request r, usm_account acc1, usm_account acc2 where r.req_by_account_id = acc2.account_id and r.req_for_account_id = acc1.account_id and ( req_by_account_id = ? OR req_for_account_id = ? ) group by r.status";
    private static final String GET_REQ_OFFERING_CNT_SQL = "select distinct offering_id, group_id from usm_subscription_detail where request_id = ? and status = 101";
    private static final String FAILED_ACTION_SQL = "select count(*) as cnt from usm_system_Alert where message_type in ( 'WFCOMPLACT_FAILED','ITPAMCOMPLACT_FAILED','WFTERMINATEPROC_FAILED','ITPAMTERMINATEPROC_FAILED', 'WFACTION_FAILED','ITPAMACTION_FAILED') ";
    /**
     * max(request_status_id) picks the latest history row that entered the given status.
     * status_old on that row is the status held just before that transition.
     */
    private static final String GET_SD_OLD_STATUS_SQL = "select status_old  from usm_request_status where request_status_id=(select max(request_status_id) from usm_request_status where subscription_detail_id=? and status=?)";
    private static final String GET_R_OLD_STATUS_SQL = "select status_old  from usm_request_status where request_status_id=(select max(request_status_id) from usm_request_status where request_id=? and status=?)";
    /**
     * Same as above, except that any status within the inclusive bounds matches.
     */
    private static final String GET_R_OLD_STATUS_RANGE_SQL = "select status_old  from usm_request_status where request_status_id=(select max(request_status_id) from usm_request_status where request_id=? and status between ? and ?)";

    public String getRequestedForLocationUUID() {
        return requestedForLocationUUID;
    }

    public void setRequestedForLocationUUID(String requestedForLocationUUID) {
        this.requestedForLocationUUID = requestedForLocationUUID;
    }

    public String getRequestedForDepartment() {
        return requestedForDepartment;
    }

    public void setRequestedForDepartment(String requestedForDepartment) {
        this.requestedForDepartment = requestedForDepartment;
    }

    public String getRequestedForOrganizationUUID() {
        return requestedForOrganizationUUID;
    }

    public void setRequestedForOrganizationUUID(String requestedForOrganizationUUID) {
        this.requestedForOrganizationUUID = requestedForOrganizationUUID;
    }

    /**
     * This method is used by the Facade and Marshaller to provide request
     * parameter to decide whether the Groups needs to be resolved
     *
     * @param resolveGroup
     */
    public void setResolveGroups(boolean resolveGroup) {
        this.resolveGroups = resolveGroup;
    }

    public boolean getResolveGroups() {

        return resolveGroups;
    }

    /**
     * Binds this object to the usm_request table.
     */
    public Request() {
        super(TBL_REQUEST);
    }

    /**
     * A request row is identified by request_id alone.
     */
    public String[] getPrimaryKeys() {
        String[] keys = {FLD_REQUEST_ID};
        return keys;
    }

    /**
     * Private, so code outside this class cannot set the id through this setter.
     */
    private void setRequestID(int requestID) {
        put(FLD_REQUEST_ID, requestID);
    }

    public void setName(String requestName) {
        put(FLD_NAME, requestName);
    }

    public void setStatus(int status) {
        put(FLD_STATUS, status);
    }

    public void setPriority(int priority) {
        put(FLD_PRIORITY, priority);
    }

    /**
     * Sets the locale of the requester
     * @param locale
     */
    public void setLocale(String locale) {
        put(FLD_LOCALE, locale);
    }

    private void setCreatedDate(CADate createdDate) {
        put(FLD_CREATED_DATE, createdDate);
    }

    public void setReqByAccountId(String accountId) {
        put(FLD_REQ_BY_ACCOUNT_ID, accountId);
    }

    public void setReqForAccountId(String accountId) {
        put(FLD_REQ_FOR_ACCOUNT_ID, accountId);
    }

    public void setReqByUserId(String userId) {
        put(FLD_REQ_BY_USER_ID, userId);
    }

    public void setReqForUserId(String userId) {
        put(FLD_REQ_FOR_USER_ID, userId);
    }

    public void setReqForUUId(byte[] uuid) {
        put(FLD_REQ_FOR_UUID, uuid);
    }

    public void setReqByUUId(byte[] uuid) {
        put(FLD_REQ_BY_UUID, uuid);
    }

    public void setDomain(String domain) {
        put(FLD_DOMAIN, domain);
    }

    private void setModifiedDate(CADate modifiedDate) {
        put(FLD_MODIFIED_DATE, modifiedDate);
    }

    public void setCompletionDate(CADate completionDate) {
        put(FLD_COMPLETION_DATE, completionDate);
    }

    public void setDesiredCompletionDate(CADate desiredDate) {
        put(FLD_DESIRED_DATE, desiredDate);
    }

    public void setComments(String comments) {
        put(FLD_COMMENTS, comments);
    }

    public void setCode(String code) {
        put(FLD_CODE, code);
    }

    public void setContextType(String context_type) {
        put(FLD_CONTEXT_TYPE, context_type);
    }

    public Notes getNewNote() {
        return newNote;
    }

    public void setNewNote(Notes newNote) {
        this.newNote = newNote;
    }

    public Asset getFileasset() {
        return asset;
    }

    public void setFileasset(Asset asset) {
        this.asset = asset;
    }

    public String getAttachmentAction() {
        return attachmentAction;
    }

    public void setAttachmentAction(String attachmentAction) {
        this.attachmentAction = attachmentAction;
    }

    public String getNotesAction() {
        return notesAction;
    }

    public void setNotesAction(String notesAction) {
        this.notesAction = notesAction;
    }

    public int getRequestID() {
        return getInteger(FLD_REQUEST_ID);
    }

    public String getName() {
        String name = getString(FLD_NAME);
        int status = getStatus();
        // a name of -1 on a not yet submitted request is shown as empty
        if (name != null && name.equals("-1") && status >= 100 && status < 200) {
            name = "";
        }
        return name;
    }

    public int getStatus() {
        return getInteger(FLD_STATUS);
    }

    public CADate getCreatedDate() {
        return getDate(FLD_CREATED_DATE);
    }

    public int getPriority() {
        return getInteger(FLD_PRIORITY);
    }

    public String getReqByAccountId() {
        return getString(FLD_REQ_BY_ACCOUNT_ID);
    }

    /**
     * Returns the locale of the requester
     * @return
     */
    public String getLocale() {
        return getString(FLD_LOCALE);
    }

    public String getReqForAccountId() {
        return getString(FLD_REQ_FOR_ACCOUNT_ID);
    }

    public String getReqByUserId() {
        return getString(FLD_REQ_BY_USER_ID);
    }

    public String getReqForUserId() {
        return getString(FLD_REQ_FOR_USER_ID);
    }

    public String getDomain() {
        return getString(FLD_DOMAIN);
    }

    public CADate getModifiedDate() {
        return getDate(FLD_MODIFIED_DATE);
    }

    public CADate getCompletionDate() {
        return getDate(FLD_COMPLETION_DATE);
    }

    public CADate getDesiredCompletionDate() {
        return getDate(FLD_DESIRED_DATE);
    }

    public String getCode() {
        return getString(FLD_CODE);
    }

    public String getComments() {
        return getString(FLD_COMMENTS);
    }

    public String getContextType() {
        return getString(FLD_CONTEXT_TYPE);
    }

    public byte[] getReqByUUId() {
        return (byte[]) get(FLD_REQ_BY_UUID);
    }

    public byte[] getReqForUUId() {
        return (byte[]) get(FLD_REQ_FOR_UUID);
    }

    /**
     * Sets the request header status to the overall status derived from the
     * subscription detail statuses, then resets or completes the request
     * depending on that status.
     * @throws java.lang.Exception
     */
    public void checkAndSetStatus() throws Exception {
        // Uses the logged-in user already held by this object and completes no line item account
        // check.
        checkAndSetStatus(getLoggedInUser());
    }

    public void checkAndSetStatus(LoggedInUser p_loggedInUsrObj) throws Exception {
        // The account line item check is off by default.
        checkAndSetStatus(p_loggedInUsrObj, false);
    }

    /**
     * Order matters here: the current status is read and the overall status derived before
     * anything is written, and the header is saved before resetRequest or completeRequest runs, so
     * those calls see the new status. When the derived status equals the stored one, nothing is
     * saved, reset or completed. A repeated call with unchanged line items therefore does no
     * further work.
     */
    public void checkAndSetStatus(LoggedInUser p_loggedInUsrObj, boolean acctReqItemCheck) throws Exception {

        int currentStatus = getStatus();

        // get the overall status and keep the given LoggedInUser object
        int overallReqStatus = getOverallStatus(acctReqItemCheck);

        setLoggedInUser(p_loggedInUsrObj);

        if (log.isDebugEnabled()) {
            log.debug(" currentStatus = " + currentStatus);
            log.debug(" overallReqStatus = " + overallReqStatus);
        }

        if (currentStatus != overallReqStatus) {
            log.debug(" currentStatus," + currentStatus + ", NOT the same as overall req status," + overallReqStatus);
            setStatus(overallReqStatus);
            // Only a cancellation stamps the completion date at this point. It is set before
            // save() so that the date is written in the same save as the status.
            if (overallReqStatus == Request.ST_CANCELLED) {
                setCompletionDate(new CADate(System.currentTimeMillis(), true));
            }

            save();

            if (log.isDebugEnabled()) {
                log.debug(" Setting request header status for request, " + getRequestID() + ", to " + overallReqStatus);
                log.debug(" Checking if all line items for this request are Rejected... ");
            }

            // If rejected, reset the request
            if (isStatusInRejectRange(overallReqStatus)) {
                if (log.isDebugEnabled()) {
                    log.debug(" Current overall request header status lies in REJECTED range(600-800)");
                    log.debug(" Calling Reset Request");
                }
                resetRequest(p_loggedInUsrObj);
            }

            // If approval is done, complete the request
            log.debug(" Checking if all line items for this request are Approved... ");
            // The completion checks below compare against distinct constants, so at most one of
            // them calls completeRequest for a given overall status.
            if (overallReqStatus == Request.ST_APPROVAL_DONE) {
                if (log.isDebugEnabled()) {
                    log.debug(" Current overall request header status is Approval Done(999)");
                    log.debug(" Calling Complete Request");
                }
                completeRequest(p_loggedInUsrObj);
            }

            // If fulfilled or fulfillment cancelled, complete the request
            log.debug(" Checking if all line items for this request are Fulfilled... ");
            // A cancelled fulfillment completes the request in the same way as a finished one.
            if (overallReqStatus == Request.ST_FULFILLMENT_CANCELLED || overallReqStatus == Request.ST_FULFILLED) {
                if (log.isDebugEnabled()) {
                    log.debug(" Current overall request header status is FULFILLED/Fulfillment Cancelled: " + overallReqStatus);
                    log.debug(" Calling Complete Request");
                }
                completeRequest(p_loggedInUsrObj);
            }

            // If resources are assigned, complete the request
            log.debug(" Checking if resources are assigned for all line items for this request... ");
            if (overallReqStatus == Request.ST_RESOURCE_ASSIGNED) {
                if (log.isDebugEnabled()) {
                    log.debug(" Current overall request header status is FULFILLED, 2000");
                    log.debug(" Calling Complete Request");
                }
                completeRequest(p_loggedInUsrObj);
            }

            // If pending resource assignment, complete the request
            log.debug(" Checking if all line items for this request are oblicore contract associated... ");
            if (overallReqStatus == Request.ST_PENDING_RESOURCE_ASSIGNMENT) {
                if (log.isDebugEnabled()) {
                    log.debug(" Current overall request header status is oblicore contract associated: " + overallReqStatus);
                    log.debug(" Calling Complete Request");
                }
                completeRequest(p_loggedInUsrObj);
            }

        } else if (log.isDebugEnabled()) log.debug(" currentStatus," + currentStatus + ", same as overall req status," + overallReqStatus);

    }

    public boolean isTaken(String LoggedInUserId, int requestId, int objectId, int objectGroupId) throws Exception {

        Vector<String> vecUser = checkUserStat(requestId, objectId, objectGroupId, 1);

        log.debug("vecUser: " + vecUser);

        // An empty vector passes this test and reports the item as taken. Any null or empty-string
        // entry reports it as not taken.
        if (!vecUser.contains("") && !vecUser.contains(null)) {

            return true;

        } else {

            return false;
        }

    }


    public boolean canReturn(String LoggedInUserId, int requestId, int objectId, int objectGroupId) throws Exception {
        Vector<String> vecUser = checkUserStat(requestId, objectId, objectGroupId, 1);
        log.debug("vecUser: " + vecUser);
        // The match is exact and case-sensitive, because Vector.contains uses String.equals.
        if (vecUser.contains(LoggedInUserId)) {
            return true;

        } else {

            return false;
        }
    }

    public boolean canDelegate(String LoggedInUserId, int requestId, int objectId, int objectGroupId) throws Exception {

        // The last argument is 0 here, unlike the 1 passed by isTaken and canReturn. The user is
        // then looked up under that other mode.
        Vector<String> vecUser = checkUserStat(requestId, objectId, objectGroupId, 0);
        if (vecUser.contains(LoggedInUserId)) {
            return true;
        } else {
            return false;
        }

    }

    public boolean isValidUser(String usrId) throws Exception {

        // The match is case-insensitive. If getUser returns null the result is false, but a null
        // usrId throws a NullPointerException.
        if (usrId.equalsIgnoreCase(getUser(usrId))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true as soon as one group_id from the pending-action rows with is_group = 1 appears
     * in usrGrps. With no such rows it returns false. Group ids are matched with equals, so
     * usrGrps must hold them as Strings in the same form as the database column.
     */
    public boolean isPartOfGroup(String loggedInUserId, int requestId, int objectId, int objectGroupId, Vector<?> usrGrps) throws Exception {

        String getGrpIdStr = " select group_id from usm_request_pending_action where request_id = ? and object_id = ? and object_group_id = ? and is_group = ? ";
        int isGrp = -1;
        String grpId = "";
        IDataSource db = BillingManager.getBillingDB("");
        Iterator<?> grpIdItr = db.executeQuery(getGrpIdStr, requestId, objectId, objectGroupId, 1);
        db.commit();

        if (grpIdItr.hasNext()) {
            while (grpIdItr.hasNext()) {
                DBObject dbObj = (DBObject) grpIdItr.next();
                grpId = (String) dbObj.getString("group_id");
                log.trace("grpId: " + grpId);
                // Stops at the first group the user belongs to. Later rows are not read.
                if (usrGrps.contains(grpId)) {
                    isGrp = 1;
                    break;
                } else {
                    isGrp = 0;
                }

            }
        } else {
            // With no group rows for this pending action, the user is not part of any group.
            isGrp = 0;
        }
        log.debug("Done checkUserStat");
        if (isGrp == 0) {
            return false;
        } else {
            return true;
        }

    }

    public boolean isValidGroup(String grpId) throws Exception {

        SafeContext sfCon = EiamAuthHelper.getEiamDefaultSafeCtx();
        // Exact, case-sensitive membership in the groups returned for the default safe context.
        if (getAllGroups(sfCon).contains(grpId)) {
            return true;
        } else {
            return false;
        }
    }

}
