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
import com.ca.eiam.SafeFilter;
import com.ca.eiam.SafeGlobalUserGroup;
import com.ca.eiam.SafeUserGroup;
import com.ca.usm.billing.AccountManager.BillingAccount;
import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.common.Account;
import com.ca.usm.common.ContentEngine.CPortal;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.domain.catalog.service.ServiceOptionElementHelper;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.domain.user.service.UserAuthorizationHelper;
import com.ca.usm.events.EventManager;
import com.ca.usm.events.EventObject;
import com.ca.usm.integration.itam.ITAMIntegrationManager;
import com.ca.usm.producer.framework.WPFFramework;
import com.ca.usm.soap.axisInterfaces.InvalidUserException;
import com.ca.usm.user.CatalogContextUser;
import com.ca.usm.user.User;
import com.ca.usm.user.security.Permission;
import com.ca.usm.user.security.authentication.SecurityHandle;
import com.ca.usm.util.UsmLocale;
import com.ca.usm.util.Util;
import com.ca.usm.webservices.WFWebserviceManager;
import com.ca.usm.workflow.WorkflowException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * A request as a billing object. Its overall status is derived from its line items in
 * usm_subscription_detail. It also moves those items through saving, submission and approval
 * routing.
 * <p>
 * A billing request whose line items (SubscriptionDetails) move through numbered status ranges:
 * holds at 3000–3999, resume at 4000, approval at 800–999, and fulfillment at 1000–2000.
 * <p>
 * Request has one to many relationship with subscription_detail. Hence a Request is equivalent to a Shopping Cart.
 * <p>
 * A service request, with its status history, pending action history and
 * audit trail.
 * <p>
 * A billing request. The static methods search requests by user, account, offering, pending action
 * or rate item, and return paged vectors of requests. When requested, a trailing Hashtable with
 * count details is added. Other methods delete requests and recalculate their status.
 * <p>
 * Creates pending actions for approval or fulfillment work items on this request, and
 * auto-delegates user assignments when the assignee has a delegate.
 * <p>
 * Billing request that also serializes itself to JSON under the name "request". The two user
 * fields cache the requested-for and requested-by users after the first lookup.
 *
 * @see SubscriptionDetails
 */
public class Request extends BillingObject implements Jsonizable, Serializable {

    /** Logger for this class */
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
    /**
     * Permission results returned by ValidatePermission. Callers compare against these two values.
     */
    /**
     * Access flag value meaning the operation on the request is denied.
     *
     */
    public static final Integer ACCESS_DENIED = Integer.valueOf("0");
    /**
     * The value of getCancelRequestState that means cancellation is allowed.
     */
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

    // storage for the schema request data where the keys are the column names and values are Vectors of values
    private Properties m_requestL2Data = null;
    // Properties object containing extra L2 field values populated at run time for advanced requests
    /**
     * Header values and their types, written with the request ID after the request row is
     * committed.
     */
    private Properties m_requestValuesData = null;
    // Properties object containing datatype for the extra L2s populated at runtime for advanced requests
    private Properties m_requestValuesDataTypes = null;

    // Logged in user who approves, rejects or completes the request
    //variable to hold logged in user object
    private LoggedInUser m_loggedInUsrObj = null;

    // Requested-for and requested-by user details
    private LoggedInUser reqForUserObj = null;
    private LoggedInUser reqByUserObj = null;

    /**
     * false unless set through setIsClonedRequest.
     */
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
        if (name != null && name.equals("-1") && status >= ST_NOT_SUBMITTED && status < ST_SUBMITTED) {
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
                grpId = dbObj.getString("group_id");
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

/*
 * Get All the Groups (Application Groups and Global Groups)
 */
 public static Vector<String> getAllGroups(SafeContext sfCon) throws Exception
 {
  List<SafeFilter> searchFilterQ = new ArrayList<SafeFilter>();
  // Application groups come first in the result, followed by global groups. Names are not
  // deduplicated, so a name can appear twice.
  List<?> glbGrpList = sfCon.searchGlobalUserGroups(null); /* No Search filters. Get all the global groups */
  Vector<String> vecGrps = new Vector() ;
  int glbGrpCount = glbGrpList.size();

  /*
   * Define the app group filter on the user group description attribute
   * with the pattern Catalog-*
   */
   SafeFilter sFilter = null;
   // Only application groups whose description matches Catalog-* are returned. Global groups are
   // not filtered.
   sFilter = new SafeFilter(0, 1, "A:Description", 1, 8, "Catalog-*", 1);
   searchFilterQ.add(sFilter);
   List<?>     appGrpList  = sfCon.searchUserGroups(searchFilterQ);
   int appGrpCount = appGrpList.size();

  /* Get All the Groups (App Groups and Global Groups) */
  for(int m=0; m<appGrpCount; m++)
  {
   /* Add the Group names to the vector */
   SafeUserGroup curAppGrp = (SafeUserGroup)appGrpList.get(m);
   vecGrps.add(curAppGrp.getName());
  }

  /* Add the Group names to the vector */
  for(int m=0; m<glbGrpCount; m++)
  {
   SafeGlobalUserGroup curGlbGrp = (SafeGlobalUserGroup)glbGrpList.get(m);
   vecGrps.add(curGlbGrp.getName());
  }
   return vecGrps;
 }

    private String getUser(String usrId)throws Exception
    {
        final String METHOD_NAME = "getUser";
        String userId = "";

        String getUserIdStr = " select userid from ca_contact where userid = ?";

        IDataSource db = BillingManager.getBillingDB("");
        Iterator<?> userIdItr = db.executeQuery(getUserIdStr, usrId);
        
        db.commit();

        // If several rows match, the last one wins. The method returns "" when no row matches.
        while (userIdItr.hasNext()) 
        {
            DBObject dbObj = (DBObject) userIdItr.next();
            userId = dbObj.getString("userid");
        }


        log.debug("Done " + METHOD_NAME);

        return userId;

    } // private String getUser(String usrId)throws Exception

    /**
     * Returns the user_id values of pending actions for the given request, object and object
     * group, with grpVal matched against is_group. The vector is empty when none match.
     */
    private Vector<String> checkUserStat(int requestId, int objectId, int objectGroupId, int grpVal)throws Exception
    {
        final String METHOD_NAME = "checkUserStat";

        String getUserIdStr = " select user_id from usm_request_pending_action"+
                              " where request_id = ?" +
                              " and object_id = ?" +
                              " and object_group_id = ?" +
                              " and is_group = ?";

        Vector<String> userId  = new Vector();

        IDataSource db = BillingManager.getBillingDB("");
        Iterator<?> userIdItr = db.executeQuery(getUserIdStr, requestId, objectId, objectGroupId, grpVal);
        
        db.commit();

        while (userIdItr.hasNext()) 
        {
            DBObject dbObj = (DBObject) userIdItr.next();
            userId.addElement(dbObj.getString("user_id"));
        }

        if (log.isTraceEnabled())
        {
            log.trace("userId: " + userId);
        }

        log.debug("Done " + METHOD_NAME);

        return userId;

    } // private Vector<String> checkUserStat(int requestId, int objectId, int objectGroupId, int grpVal)throws Exception

    /**
     * This method returns the overall status of the request items of the given offering and group.
     * 
     * @throws Exception
     */
    public int getOfferingStatus(int offeringId, int groupId) throws Exception
    {
        if (log.isTraceEnabled())
        {
            log.trace("Offering Status: " + "offeringId:" + offeringId + ", groupId:" + groupId);
        }

        String additionalClause = "offering_id" + " = " + offeringId + " AND " + "group_id" + " = " + groupId;

        return getOverallStatus(additionalClause);

    } // public int getOfferingStatus (int offeringId, int groupId) throws Exception
    
    /** 
    *  This method returns the overall status of the request items that share the offering,
    *  group and SD row of the given request item.
    *  
    *  @param requestItemObj
    *            An instance of class SubscriptionDetails.
    *  @return <tt>int</tt>
    *             The overall status of the matching request items.
    *  @throws Exception
    */
    
	public int getRequestItemRowStatus(SubscriptionDetails requestItemObj) throws Exception {
         // Narrows the status to items with the same offering, group and SD row as the given item.
         String additionalClause = "offering_id" + " = " + requestItemObj.getOfferingID() + " AND " +
                                    "group_id" + " = " + requestItemObj.getGroupID() + " AND " +
                                    "sd_row" + " = " + requestItemObj.getSDRow();
         return getOverallStatus(additionalClause);
    }
    
    /**
     * Wrapper method to pass additional clause as empty and acctReqItemCheck as false for the method getOverallStatus(...)
     * 
     * @throws Exception
     */    
    private int getOverallStatus() throws Exception
    {
        return getOverallStatus("", false);
    }

    /**
     * Wrapper method to pass additional clause as empty for the method getOverallStatus(...)
     * 
     * @param acctReqItemCheck
     *            Indicate if checking for account request items
     * @throws Exception
     */    
    private int getOverallStatus(boolean acctReqItemCheck) throws Exception
    {
        return getOverallStatus("", acctReqItemCheck);
    }

    /**
     * Wrapper method to pass parm for acctReqItemCheck as false for the method getOverallStatus(...)
     * 
     * @param additionalClause
     *            Query conditions for the requested status check
     * @throws Exception
     */    
     private int getOverallStatus(String additionalClause) throws Exception
    {
        return getOverallStatus(additionalClause, false);
    }

    /**
     * This function returns the over all status of the Request. The overall status is computed 
     * from the counts of the request line items of the Request grouped by status code.
     * 
     * @param additionalClause
     *            Query conditions for the requested status check
     * @param acctReqItemCheck
     *            Indicate if checking for account request items; if false and no items exist,
     *            the not submitted status matching the current request status is returned
     * @return <tt>int</tt> the overall status
     */
    private int getOverallStatus(String additionalClause, boolean acctReqItemCheck) 
                      throws Exception
    {
        final String METHOD_NAME = "getOverallStatus";
        if (log.isDebugEnabled())
        {
            log.debug("In "+ METHOD_NAME +"...");
            log.debug("In additionalClause:" + additionalClause);
        }

        int requestID = getRequestID();

        StringBuilder qry = new StringBuilder("SELECT count(*) as count, ").append("status");
        qry.append(" FROM usm_subscription_detail");
        qry.append(" WHERE ").append("request_id").append("=?");
        // additionalClause is appended as raw SQL after the request_id condition. The public
        // callers here build it only from int values.
        if (!Util.isEmpty(additionalClause))
            qry.append(" AND ").append(additionalClause);
        qry.append(" GROUP BY ").append("status");
        qry.append(" ORDER BY ").append("status");
        IDataSource db  = BillingManager.getBillingDB(BillingManager.getDomain());
        Iterator<?> itrStatus = db.queryObjects("usm_subscription_detail", qry.toString(), Arrays.<Object>asList(
                                                requestID));
        // rowCount is used below as the number of status groups returned by the grouped query.
        int rowCount = db.getCount();

        boolean oneRowChk = true;
        boolean continueLoop = true;
        boolean containsCompletedItem = false;
        boolean containsInactiveItem = false;
        boolean containsRejectedItem = false;
        boolean containsHoldItem = false;
        int specialStatusItemCount = 0;
        String reqTenantId = getDomain();
        int initialStatus = -1;

        int overallStatus = initialStatus;
        int status = initialStatus;

        Tenant reqTenant = TenantHelper.getTenant(reqTenantId);

        while (itrStatus.hasNext())
        { // start while
            // The tenant flags are read again for every row.
            boolean isDiscreteRejectEnabled = DiscreteRequest.isDiscreteRejectEnabled(reqTenant);
            boolean isRequestFlowDisabled   = DiscreteRequest.isRequestFlowDisabled(reqTenant);

            DBObject dbObj = (DBObject) itrStatus.next();
            status = Integer.parseInt(dbObj.getString("status"));

            if(log.isDebugEnabled())
            {   
                log.debug(" state=" + status);
                log.debug("Over all Status : " + overallStatus);
            }

            /*
             * check for all line items having same state
             */
            if (oneRowChk && !itrStatus.hasNext())
            { // if oneRowChk and no more row iterate
                log.debug(" All line items have same state=" + status);
                overallStatus = status;
                continue;
            } // end if oneRowChk and no more row iterate
            oneRowChk = false;

            /*
             * check if there is a completed item in the set
             */
            if (status == ST_COMPLETED)
            {
                containsCompletedItem = true;
            }

            /*
             * check if there is a canceled item in set
             */       
            if (status == ST_INACTIVE)
            {
                containsInactiveItem = true;
            }

            /*
             * check for all line items having same state after excluding special status line items
             */
            if (isSpecialStatus(status))
            {
                // Special statuses 0 to 4 are counted and skipped. The completed (2) and inactive
                // (3) flags are set before this point, so they still feed the fallback after the
                // loop.
                specialStatusItemCount++;
                continue;
            }

            // Once only one status group is left after setting aside the special groups (and, with
            // discrete reject on, one reject group), that group decides the overall status and the
            // loop stops. Rows come in ascending status order, so with groups 2, 3 and 800 and a
            // rowCount of 3, groups 2 and 3 are counted as special and group 800 sees 3 - 2 = 1
            // and returns 800. Reject groups and 1999 never decide the result this way.
            if ((getRowCountExcludingSpecialStatusItems(rowCount, specialStatusItemCount, containsRejectedItem, isDiscreteRejectEnabled) == 1)
                    && !isSpecialStatus(status) 
                    && !isStatusInRejectRange(status) 
                    && status != ST_FULFILLMENT_CANCELLED)
            {
                overallStatus = status;
                log.debug("After Excluding special status items, rest of the items have same state= " + status);
                break;
            }

            /*
             * if status >= ST_SUBMITTED and current overall status is ST_NOT_SUBMITTED/ST_WEBSTORE_NOT_SUBMITTED then exit from the loop
             */
            if (status >= ST_SUBMITTED
                    && (overallStatus == ST_NOT_SUBMITTED || overallStatus == ST_WEBSTORE_NOT_SUBMITTED))
            {
                log.debug("status >= ST_SUBMITTED and current overall status = ST_NOT_SUBMITTED/ST_WEBSTORE_NOT_SUBMITTED ");
                continueLoop = false;
            }
            if (status == ST_PENDING_RESOURCE_ASSIGNMENT)
            {
                overallStatus = ST_PENDING_RESOURCE_ASSIGNMENT;
                log.debug("current overallStatus = ST_PENDING_RA");
                continueLoop = false;
            }
            else if (status == ST_RESOURCE_ASSIGNED)
            {
                overallStatus = ST_RESOURCE_ASSIGNED;
                log.debug("current overallStatus = ST_RESOURCE_ASSIGNED");
            }

            else if (status >= ST_NOT_SUBMITTED && status < ST_SUBMITTED)
            {
                log.debug("current overallStatus = ST_NOT_SUBMITTED");

                if (status == ST_REJECTED_NOT_SUBMITTED)
                {
                    // With discrete reject on, status 103 leaves overallStatus unchanged and the
                    // loop goes on.
                    if (!isDiscreteRejectEnabled)
                    {
                        log.debug("current overall status = ST_REJECTED_NOT_SUBMITTED ");
                        overallStatus = ST_REJECTED_NOT_SUBMITTED;
                        continueLoop = false;
                    }
                }
                else
                {
                    if (status == ST_WEBSTORE_NOT_SUBMITTED)
                    {
                        overallStatus = ST_WEBSTORE_NOT_SUBMITTED;
                    }
                    else
                    {
                        overallStatus = ST_NOT_SUBMITTED;
                    }
                }
            } // end else if status >= ST_NOT_SUBMITTED && status < ST_SUBMITTED
            else if (status >= ST_SUBMITTED && status < ST_PENDING_APPROVAL)
            {

                overallStatus = ST_SUBMITTED;
                continueLoop = false;

                log.debug("current overallStatus = ST_SUBMITTED");
            }
            else if (status >= ST_PENDING_APPROVAL && status < ST_REJECTED)
            {
                overallStatus = ST_PENDING_APPROVAL;
                log.debug("current overallStatus = ST_PENDING_APPROVAL");
            }
            else if (isStatusInRejectRange(status))
            {
                containsRejectedItem = true;
                // With discrete reject on, a reject group only sets containsRejectedItem. That
                // removes one more row from the count checked above, and the loop goes on.
                if (!isDiscreteRejectEnabled)
                {
                    log.debug("current overallStatus = ST_REJECTED");
                    overallStatus = ST_REJECTED;
                    continueLoop = false;
                }
            }
            else if (status == ST_APPROVAL_DONE && (overallStatus == initialStatus || overallStatus >= ST_APPROVAL_DONE))
            {
                overallStatus = ST_APPROVAL_DONE;
                log.debug("current overallStatus = ST_APPROVAL_DONE");
            }
            else if (status >= ST_APPROVED && status < ST_PENDING_FULFILLMENT)
            {
                // A lower overall status that is already set is kept, so groups 400 and 800 give
                // 400.
                boolean check =( overallStatus == initialStatus
                        || overallStatus >= ST_APPROVED);
                if (check)
                {
                    overallStatus = ST_APPROVED;
                    log.debug("current overallStatus = ST_APPROVED");
                }
                else
                {
                    log.debug("current overallStatus not set to ST_APPROVED");
                }
            }
            else if (status >= ST_PENDING_FULFILLMENT && status < ST_FULFILLMENT_CANCELLED)
            {
                // With request flow disabled, pending fulfilment replaces whatever lower status
                // was set. With it enabled, it only replaces an unset value or one that is 1000 or
                // higher.
                boolean check    =   (overallStatus == initialStatus
                               || overallStatus >= ST_PENDING_FULFILLMENT || isRequestFlowDisabled);

                if (check)
                {
                    overallStatus = ST_PENDING_FULFILLMENT;
                    log.debug("current overallStatus = ST_PENDING_FULFILLMENT ");
                }

            }
            else if (status == ST_FULFILLMENT_CANCELLED)
            {
               // Status 1999 is skipped without touching overallStatus or continueLoop.
               continue;
            }
            else if (status == ST_FULFILLED)
            {

                // Groups 1000 and 2000 give 1000 whether request flow is disabled or not. With
                // request flow disabled, 2000 replaces any other lower status, such as 800.
                boolean check =((isRequestFlowDisabled && overallStatus != ST_PENDING_FULFILLMENT)
                               || overallStatus >= ST_FULFILLED || overallStatus == initialStatus);

                if (check)
                {
                    overallStatus = ST_FULFILLED;
                    log.debug("current overallStatus = ST_FULFILLED ");
                }
            }
            else if (status >= ST_HOLD && status < ST_RESUMED)
            {

                // The hold flag is set whatever the request flow setting, so hold still wins in
                // the fallback after the loop when no other status was set.
                containsHoldItem = true;

                if(isRequestFlowDisabled)
                {
                    overallStatus = ST_HOLD;
                    log.debug("current overallStatus = ST_HOLD ");
                }
            }
            else if(status == ST_RESUMED)
            {
                if(isRequestFlowDisabled)
                {
                    // Once hold (3000) is set, a later resumed group keeps it at 3000.
                    overallStatus = ((overallStatus != ST_HOLD) ? ST_RESUMED : ST_HOLD);
                    log.debug("current overallStatus = ST_RESUMED ");
                }
            }
            else if(status == ST_STUCK)
            {
                overallStatus = ST_STUCK;
                continueLoop = false;
                log.debug("current overallStatus = ST_STUCK");
            
            }

            if(!continueLoop)
            {
                log.debug(" break from loop after status = " + status);
                break;
            }
            else
            {
                log.debug(" continuing loop after status = " + status);
            }

        } // end of the while
        /*
         * no overall status was determined in the loop: derive it from the item flags
         */
        if (overallStatus == initialStatus)
        {
            // Hold status should have the greatest weight
            if (containsHoldItem)
            {
                overallStatus = ST_HOLD;
            }
            else if (containsCompletedItem)
            {
                overallStatus = ST_COMPLETED;
            }
            else if (containsInactiveItem)
            {
                overallStatus = ST_INACTIVE;
            }
            else
            {
                overallStatus = status;
            }
        }

        // -1 means no rows were returned. 0 comes from a lone group of status 0, or from a last
        // special row of 0. When acctReqItemCheck is true, these values are returned unchanged.
        // Otherwise the not-submitted status is taken from the request: 101 when the request is at
        // 101, else 100.
        if (overallStatus == -1 || overallStatus == 0)
        { // if request has no items
            log.debug(" No request items exist for this request. OverallStatus = " + overallStatus);

            // Getting the currentStatus of the request
            int currentStatus = getStatus();
            log.debug(" currentStatus = " + currentStatus);
            if (!acctReqItemCheck)
            { // if not checking for account request item
                /*
                 * keep the not submitted status that matches the current status of the request
                 */

                if (currentStatus == ST_WEBSTORE_NOT_SUBMITTED)
                {
                    overallStatus = ST_WEBSTORE_NOT_SUBMITTED;
                }
                else
                {
                    overallStatus = ST_NOT_SUBMITTED;
                }
            } // end if not checking for account request item
        } // end if request has no items

        log.trace("Done " + METHOD_NAME + ". Overall Status:" + overallStatus);

        return overallStatus;

    } // private int getOverallStatus(String additionalClause, boolean acctReqItemCheck)

    /**
     * This method returns true for a special status item row, i.e. if the status code is between 0 and 4. 
     * The special status items are not taken into account when computing the over all status of the request.
     * 
     * @param status
     * @return boolean
     * 
     */
    private boolean isSpecialStatus(int status)
    {
        if (status >= 0 && status <= 4) 
            return true;
        return false;
    }

    /**
     * This method returns true if the status is in the reject range, otherwise returns false
     * 
     * @param status
     * @return boolean
     * 
     */
    private boolean isStatusInRejectRange(int status)
    {
        if (status >= ST_REJECTED && status < ST_APPROVED) 
            return true;
        return false;
    }

    /**
     * This method returns row count excluding special status line items. If discrete reject is enabled and a
     * rejected item has been found, one more row is excluded.
     * 
     * @param rowCount
     * @param specialItemCount
     * @param rejectedItemFlag
     * @param isDiscreteRejectEnabled
     * @return int
     * 
     */
    private int getRowCountExcludingSpecialStatusItems(int rowCount, int specialItemCount, boolean rejectedItemFlag, boolean isDiscreteRejectEnabled)
    {
        // For example, rowCount 4 with two special groups, a reject group seen and discrete reject
        // on gives 4 - 2 - 1 = 1.
        rowCount = rowCount - specialItemCount;
        if (isDiscreteRejectEnabled && rejectedItemFlag )
        {
            rowCount--;
        }
        return rowCount;
    }

    /*
     * Returns the 'Default User For Request Action' configured for the business unit,
     * or for the service provider when no business unit is given.
     */
    public static String getDefaultUser(String bizUnit)throws Exception
    {
        String defaultUserIDForReqAction = "";

        // get the default tenant if the bizUnit is not specified
        if (Util.isEmpty(bizUnit))
        {
            Tenant bizUnitObj = BillingManager.getServiceProvider();
            bizUnit = bizUnitObj.getTenantID();

        } // end if bizUnit not specified

        // check for the 'Default User For Request Action' parameter under Catalog > Configuration
        BillingConfig bc = new BillingConfig();
        defaultUserIDForReqAction = bc.getDefaultUserForRequestActions(bizUnit);

        if (!Util.isEmpty(defaultUserIDForReqAction))
        {
            // default user ID for request must exist as a contact
            User usrObj = ContactHelper.getUser(defaultUserIDForReqAction);
            if (usrObj == null)
            {
                throw new Exception(
                        "User ID specified by parameter 'Default User For Request Action' under Catalog > Configuration is not found");
            } // end if user ID is found
            defaultUserIDForReqAction = defaultUserIDForReqAction.trim();
            return defaultUserIDForReqAction;
        }
        else
        {
            // A missing configuration value always ends in an exception. No empty ID is returned.
            throw new Exception(
                    "'Parameter 'Default User For Request Action' must be specified under Catalog > Configuration");
        }
    }//end of getDefaultUser()

    /**
     * Saves the request line items in the cart as not submitted
     * 
     * @param p_modifiedByUserObj
     *            The user that modified/Created the content
     * @throws Exception
     */
    public void saveCartAsRequest(LoggedInUser p_modifiedByUserObj) throws Exception
    {
        final String METHOD_NAME = "saveCartAsRequest";
        if (log.isTraceEnabled())
            log.trace("In " + METHOD_NAME + "...");

        // Cart items are loaded before the null check, so a null user fails only after the load.
        Iterator<?> itrSubsDetail = getRequestLineItemsInCart().iterator();

        String loggedInUserID = "";
        String loggedInUserDomain = "";
        String loggedInUserEiamToken = "";
        int loggedInUserDevice;
        if (p_modifiedByUserObj != null)
        {
            loggedInUserID = p_modifiedByUserObj.getUserID();
            loggedInUserDevice = p_modifiedByUserObj.getLoggedInDevice();
            loggedInUserDomain = p_modifiedByUserObj.getLoggedInTenantID();

            SubscriptionDetails sdObj = null;
            while (itrSubsDetail.hasNext()) 
            {
                sdObj = (SubscriptionDetails) itrSubsDetail.next();
                sdObj.setLoggedInUserObject(p_modifiedByUserObj);
                sdObj.setLoggedInUserID(loggedInUserID);
                sdObj.setLoggedInUserDevice(loggedInUserDevice);
                sdObj.setLoggedInUserDomain(loggedInUserDomain);
                sdObj.setLoggedInUserEiamToken(loggedInUserEiamToken);
                // Every cart item is saved as not submitted (100), with an empty EIAM token.
                sdObj.setStatus(ST_NOT_SUBMITTED);
                sdObj.save();
            }
            
            setLoggedInUser(p_modifiedByUserObj);
            // The request status is checked only after all cart items are saved.
            checkAndSetStatus(p_modifiedByUserObj);
        }
        else
        {
            throw new Exception(
                    "Missing method parameter: Logged in User must be supplied to method submitRequest. Cannot submit request without it");
        }

        log.trace("Done " + METHOD_NAME);

    } // public void saveCartAsRequest(LoggedInUser p_modifiedByUserObj) throws Exception
    
    /**
     * Submits the not submitted request line items
     * 
     * @param p_modifiedByUserObj
     *            The user that modified/Created the content
     * @throws Exception
     */
    public void submitRequest(LoggedInUser p_modifiedByUserObj) throws Exception
    {
        final String METHOD_NAME = "submitRequest";
        if (log.isTraceEnabled())
            log.trace("In " + METHOD_NAME + "...");

        // Items are loaded before the null check, so a null user fails only after the load.
        Iterator<?> itrSubsDetail = getNotSubmittedRequestLineItems().iterator();

        String loggedInUserID = "";
        String loggedInUserDomain = "";
        String loggedInUserEiamToken = "";
        int loggedInUserDevice = -1;
        if (p_modifiedByUserObj != null)
        {
            loggedInUserID = p_modifiedByUserObj.getUserID();
            loggedInUserDevice = p_modifiedByUserObj.getLoggedInDevice();
            loggedInUserDomain = p_modifiedByUserObj.getLoggedInTenantID();

            SubscriptionDetails sdObj = null;
            while (itrSubsDetail.hasNext()) 
            {
                sdObj = (SubscriptionDetails) itrSubsDetail.next();
                
                // This is set again for each item, so afterwards the request holds the last item's
                // offering ID as a string.
                setOfferingID(sdObj.getOfferingID() + "");
                
                sdObj.setLoggedInUserObject(p_modifiedByUserObj);
                sdObj.setLoggedInUserID(loggedInUserID);
                sdObj.setLoggedInUserDevice(loggedInUserDevice);
                sdObj.setLoggedInUserDomain(loggedInUserDomain);
                sdObj.setLoggedInUserEiamToken(loggedInUserEiamToken);
                
                int currStatus = sdObj.getStatus();
                // Status 100 and 101 become 200. Any higher status, such as 103, becomes 201.
                if(currStatus > ST_WEBSTORE_NOT_SUBMITTED)
                {
                    sdObj.setStatus(ST_RESUBMITTED);
                }
                else
                {
                    sdObj.setStatus(ST_SUBMITTED);
                }
                
                sdObj.save();
            }

            setLoggedInUser(p_modifiedByUserObj);
            checkAndSetStatus(p_modifiedByUserObj);
        }
        else
        {
            throw new Exception(
                    "Missing method parameter: Logged in User must be supplied to method submitRequest. Cannot submit request without it");
        }

        log.trace("Done " + METHOD_NAME);

    } // public void submitRequest(LoggedInUser p_modifiedByUserObj) throws Exception



    /**
     * This starts the thread and returns without waiting for it.
     */
    public void startRequestPostSubmitThread(LoggedInUser p_modifiedByUserObj)
    {
          if (log.isDebugEnabled())
          {
            log.debug("New Deamon thread started");
          }
     RequestPostSubmitThread rpst = new RequestPostSubmitThread(p_modifiedByUserObj,this);
     rpst.start();
    }



    public void postSubmitRequest(LoggedInUser p_modifiedByUserObj) throws Exception
    {
        final String METHOD_NAME = "postSubmitRequest";
        if (log.isTraceEnabled())
            log.trace("In " + METHOD_NAME + "...");
        String loggedInUserID = "";
        String loggedInUserDomain = "";
        String loggedInUserEiamToken = "";
        int loggedInUserDevice = -1;

        if (p_modifiedByUserObj != null)
        { // checking for null

            loggedInUserID = p_modifiedByUserObj.getUserID();
            loggedInUserDomain = p_modifiedByUserObj.getLoggedInTenantID();
            loggedInUserDevice = p_modifiedByUserObj.getLoggedInDevice();

            Iterator<?> itrSubsDetail = getSubmittedRequestLineItems().iterator();

            SubscriptionDetails sdObj = null;

            String reqForUsrId  = "";
            String usrMgrId     = "";

            int oldStatus = -1;
            int newStatus = -1;

            int offrId = -1;
            Offerings offrObj = null;
            int offrApprProcess = -1;

            boolean approvalDone = false;

            while (itrSubsDetail.hasNext()) 
            { // begin while
                sdObj = (SubscriptionDetails) itrSubsDetail.next();

                    sdObj.setLoggedInUserObject(p_modifiedByUserObj);
                    sdObj.setLoggedInUserID(loggedInUserID);
                    sdObj.setLoggedInUserDomain(loggedInUserDomain);
                    sdObj.setLoggedInUserDevice(loggedInUserDevice);
                    sdObj.setLoggedInUserEiamToken(loggedInUserEiamToken);
                    oldStatus = sdObj.getStatus();

                    offrId = sdObj.getOfferingID();
                    offrObj = ServiceOfferingHelper.getOffering(offrId);
                    offrApprProcess = offrObj.getApprovalProcess();

                    if (log.isDebugEnabled())
                    {
                        log.debug(" Offering, " + offrId + ", Approval Process=" + offrApprProcess);
                    }

                    approvalDone = false;
                    // Approval process 0 approves the item at once. Approval process 1 asks for
                    // approval only when the submitter's authorization level for the logged-in
                    // tenant is below the offering's approval level. Any other value leaves the
                    // status unchanged, so the item is not saved.
                    switch (offrApprProcess) {
                    case 0:
                        /*
                         * Set the item as approved if the offering has no approval process
                         */
                        sdObj.setStatus(ST_NO_APPROVAL);
                        approvalDone = true;
                        break;

                    case 1:
                        /* Approval by the line manager of the requested for user */
                        int offrApprLvl = offrObj.getApprovalLevel();
                        offrObj.getDomain();
                        if (log.isDebugEnabled())
                        {
                            log.debug(" Offering Approval Level=" + offrApprLvl);
                        }
                        
                        int usrAuthLevel = 0;
                        if (p_modifiedByUserObj != null)
                        {
                            usrAuthLevel = p_modifiedByUserObj.getAuthLevel(loggedInUserDomain);
                        }
                        if (log.isDebugEnabled())
                        {
                            log.debug(" User Authorization Level:" + usrAuthLevel + " for business unit: " + loggedInUserDomain);
                        }
                        if (usrAuthLevel < offrApprLvl)
                        { // begin if
                            if (log.isTraceEnabled())
                            {
                                log.trace("Request Line item needs approval.");
                                log.trace("Check if the requested for account is a user or a department account");
                            }
                            reqForUsrId = getReqForUserId();
                            if (log.isDebugEnabled())
                            {
                                log.debug("Requested For User Id:" + reqForUsrId);
                            }

                            if ( !Util.isEmpty(reqForUsrId) )
                            { // begin if
                                if (log.isTraceEnabled())
                                {
                                    log.trace("Requested For is a User...");
                                }
                                User usrForObj = ContactHelper.getUser(reqForUsrId);
                                User usrForManagerObj = usrForObj.getManager();
                                usrMgrId = "";
                                if (usrForManagerObj == null)
                                {
                                    /*
                                     * if there is no manager for the requesting user, we need to assign it to the default user, by calling the 
                                     * getDefaultUser() function
                                     */
                                    if (log.isDebugEnabled())
                                    {
                                        log.debug("no manager is assigned, we set it to spadmin");
                                    }
                                    // getDefaultUser throws when no default user is configured or
                                    // found. That stops the loop, and items saved earlier in the
                                    // loop keep their new status.
                                    usrMgrId = getDefaultUser("");
                                }
                                else
                                {
                                    /*
                                     * Get the manager user id
                                     */
                                    usrMgrId = usrForManagerObj.getUserID();
                                }
                            }
                            else
                            { // begin else
                                if (log.isTraceEnabled())
                                {
                                    log.trace("Requested For is an Account...");
                                }
                                usrMgrId = getDefaultUser("");

                            }
                            if (log.isDebugEnabled())
                            {
                                log.debug("Manager user Id:" + usrMgrId);
                            }
                            // When the approver is the submitter (compared case-insensitively),
                            // the item is approved directly and no pending action is created.
                            if (!usrMgrId.equalsIgnoreCase(loggedInUserID))
                            {
                                RequestPendingAction rpaObj = RequestPendingAction.getApprovalRequestPendingAction(this, sdObj);
                                // A pending action is added only when none exists for this request
                                // and item, but the item moves to 400 in either case.
                                if (rpaObj == null)
                                {
                                    if (log.isTraceEnabled())
                                    {
                                        log.trace("Include an entry in Pending Action Table ");
                                    }
                                    // A group-level pending action keyed on offering and group is
                                    // used unless the tenant allows discrete requests for the
                                    // item's status. In that case a per-item action keyed on the
                                    // item ID is used instead.
                                    if(!DiscreteRequest.isDiscreteRequestAllowed(p_modifiedByUserObj.getLoggedInTenant(), sdObj.getStatus()))
                                    {
                                        assignPendingAction(p_modifiedByUserObj, 1, sdObj.getOfferingID(),sdObj.getGroupID(), null, null,
                                                1, usrMgrId, 1, null);
                                    }
                                    else
                                    {
                                        assignPendingAction(p_modifiedByUserObj, 2, sdObj.getID(),
                                                -1, null, null, 1, usrMgrId, 1, null);

                                    }
                                }
                                sdObj.setStatus(ST_PENDING_APPROVAL);
                            }// end approver differs from submitter
                            else
                            {
                                sdObj.setStatus(ST_NO_APPROVAL);
                                approvalDone = true;
                            }

                        }
                        else
                        {
                            sdObj.setStatus(ST_NO_APPROVAL);
                            approvalDone = true;

                        }
                        break;
                    default:
                        break;
                    }

                    int sdID = sdObj.getID();

                    newStatus = sdObj.getStatus();

                    // An item is saved only when its status changed. Approved items are saved
                    // twice, so 801 is stored before 999.
                    if (oldStatus != newStatus)
                    {
                        if (log.isDebugEnabled())
                        {
                            log.debug("Subscription Detail ID: " + sdID
                                    + " - old status, " + oldStatus
                                    + ", is not the same as new status,"
                                    + newStatus);
                        }
                        sdObj.save();

                        if( approvalDone )  //set status to Approval Done
                        {
                            if (log.isDebugEnabled())
                            {
                                log.debug("Subscription Detail ID: " + sdID + " - set status to Approval Done:" + ST_APPROVAL_DONE);
                            }
                            sdObj.setStatus(ST_APPROVAL_DONE);
                            sdObj.save();
                        }
                    }
                    else
                    {
                        log.debug("Subscription Detail old status is same as new status=" + oldStatus);
                    }
                
            }//end while (itrSubsDetail.hasNext())


            // get the changed request status once the approval process is complete for all items
            checkAndSetStatus(p_modifiedByUserObj);

        } // end null check
        else
        {
            throw new Exception(
                    "Missing method parameter: Logged in User must be supplied to method postSubmitRequest. Cannot submit request without it");
        } // end else
        log.trace("Done " + METHOD_NAME);
    } // public void postSubmitRequest(LoggedInUser p_modifiedByUserObj)

	public void updateOfferingStatus(IDataSource p_db, LoggedInUser loggedInUserObj, int p_offeringId, int p_groupId, int p_status, HashSet<WorkflowPendingAction> p_wfList) throws Exception {
		this.updateOfferingStatus(p_db, loggedInUserObj,  p_offeringId,  p_groupId,  p_status,  p_wfList, null);
	}

	/**
	 * Sets the status of every line item for one offering and group, then commits. A status from
	 * 3000 to 3999 holds items, 4000 resumes held items, and any other value is written to all
	 * matching items.
	 */
	public void updateOfferingStatus(IDataSource p_db, LoggedInUser loggedInUserObj, int p_offeringId, int p_groupId, int p_status, HashSet<WorkflowPendingAction> p_wfList, Iterator<?> pendingActionsItr) throws Exception
	{
		if (log.isTraceEnabled()) {
			log.trace("In updateOfferingStatus...");
			log.trace("approverId=" + "logged in user id=" + loggedInUserObj.getUserID());
			log.trace("p_offeringId=" + p_offeringId);
			log.trace("p_groupId=" + p_groupId);
			log.trace("p_status=" + p_status);
		}



		StringBuffer whereClauseBuf = new StringBuffer();
		Hashtable<String, String> itemIdAndStatusHT = new Hashtable<String, String>();
		Hashtable<String, String> itemIdAndOldStatusHT = new Hashtable<String, String>();

        String status = Integer.toString(p_status);
        int reqItemId = -1;

        whereClauseBuf.append("offering_id").append(" = ").append(p_offeringId).append(" and ");
		whereClauseBuf.append("group_id").append(" = ").append(p_groupId);

		//If p_status is in the range 3000 to 4000, perform actions accordingly

		if(p_status>=ST_HOLD && p_status<ST_RESUMED)
        {
			// A hold only touches items with a status from 200 up to, but not including, 2000.
			// Items outside that range keep their status.
			whereClauseBuf.append(" and status<").append(ST_FULFILLED).append(" and status>=").append(ST_SUBMITTED);

			Iterator<?> itrReqLineItems = getRequestLineItems(whereClauseBuf.toString()).iterator();

        	while(itrReqLineItems.hasNext())
        	{
        		reqItemId = ((SubscriptionDetails)itrReqLineItems.next()).getID();
        		itemIdAndStatusHT.put(Integer.toString(reqItemId), status);
        	}

        	updateLineItemStatus(loggedInUserObj, itemIdAndStatusHT, p_wfList, pendingActionsItr);
        }

		//If p_status is 4000, need to fetch old status for each line item and update it accordingly
		else if(p_status==ST_RESUMED)
        {
			whereClauseBuf.append(" and status >=").append(ST_HOLD).append(" and status <").append(ST_RESUMED);
			Iterator<?> itrReqLineItems = getRequestLineItems(whereClauseBuf.toString()).iterator();

        	while(itrReqLineItems.hasNext())
        	{
        		SubscriptionDetails sdObj = (SubscriptionDetails)itrReqLineItems.next();
        		reqItemId = sdObj.getID();
        		int p_rowId = sdObj.getSDRow();
        		int requestId = sdObj.getRequestID();
        		itemIdAndStatusHT.put(Integer.toString(reqItemId), p_status+"");
        		// The old status is looked up from the row's lowest subscription id, with 3000
        		// passed as the reference status.
        		int oldStatus = getOldStatus(getMinSubID(p_db, requestId, p_offeringId, p_groupId, p_rowId),ST_HOLD);
        		itemIdAndOldStatusHT.put(Integer.toString(reqItemId),oldStatus+"");
        	}

        	// Order matters here. Items are first moved to 4000 and then restored to the status
        	// saved before the hold. Swapping these two calls would leave every item at 4000.
        	updateLineItemStatus(loggedInUserObj, itemIdAndStatusHT, p_wfList, pendingActionsItr);
        	updateLineItemStatus(loggedInUserObj, itemIdAndOldStatusHT, p_wfList, pendingActionsItr);
        }
		//Else, update the status to p_status for all rows of offering_id, group_id
        else
        {
        	Iterator<?> itrReqLineItems = getRequestLineItems(whereClauseBuf.toString()).iterator();

        	while(itrReqLineItems.hasNext())
        	{
        		reqItemId = ((SubscriptionDetails)itrReqLineItems.next()).getID();
        		itemIdAndStatusHT.put(Integer.toString(reqItemId), status);
        	}

        	updateLineItemStatus(loggedInUserObj, itemIdAndStatusHT, p_wfList, pendingActionsItr);
        }

		// The commit runs only after all status updates. An exception earlier leaves them
		// uncommitted here.
		p_db.commit();

		log.trace("Done updateOfferingStatus");
	}


	/**
	 * Unlike the offering-level update, a hold here applies to every item of the request whatever
	 * its current status.
	 */
	public void updateRequestStatus(IDataSource p_db, LoggedInUser loggedInUserObj, int p_request_ID, int p_status, HashSet<WorkflowPendingAction> p_wfList) throws Exception
	{
		if (log.isTraceEnabled()) {
			log.trace("In updateRequestStatus...");
			log.trace("approverId=" + "logged in user id=" + loggedInUserObj.getUserID());
			log.trace("p_request_ID=" + p_request_ID);
			log.trace("p_status=" + p_status);
		}

		int p_offeringId = -1;
		int p_groupId = -1;

		StringBuffer whereClauseBuf = new StringBuffer();
		Hashtable<String, String> itemIdAndStatusHT = new Hashtable<String, String>();
		Hashtable<String, String> itemIdAndOldStatusHT = new Hashtable<String, String>();

        int reqItemId = -1;

        whereClauseBuf.append("request_id").append(" = ").append(p_request_ID);


        //If p_status is not 4000, update the status to p_status for all line items of the request
        if(p_status != ST_RESUMED)
        {
        	Iterator<?> itrReqLineItems = getRequestLineItems(whereClauseBuf.toString()).iterator();

        	while(itrReqLineItems.hasNext())
        	{
        		reqItemId = ((SubscriptionDetails)itrReqLineItems.next()).getID();
        		itemIdAndStatusHT.put(Integer.toString(reqItemId), String.valueOf(p_status));
        	}

        	// This overload does not use p_db and passes no pending-actions iterator.
        	updateLineItemStatus(p_db, loggedInUserObj, itemIdAndStatusHT, p_wfList);
        }

        //If p_status is 4000, need to fetch old status for each line item and update it accordingly
        else if(p_status==ST_RESUMED)
        {
			whereClauseBuf.append(" and status >=").append(ST_HOLD).append(" and status <").append(ST_RESUMED);
			Iterator<?> itrReqLineItems = getRequestLineItems(whereClauseBuf.toString()).iterator();

        	while(itrReqLineItems.hasNext())
        	{
        		SubscriptionDetails sdObj = (SubscriptionDetails)itrReqLineItems.next();
        		reqItemId = sdObj.getID();
        		p_offeringId = sdObj.getOfferingID();
        		p_groupId = sdObj.getGroupID();
        		int p_rowId = sdObj.getSDRow();
        		itemIdAndStatusHT.put(Integer.toString(reqItemId), p_status+"");
        		// Offering and group are read per item because one request can span several
        		// offerings.
        		int oldStatus = getOldStatus(getMinSubID(p_db, p_request_ID, p_offeringId, p_groupId, p_rowId),ST_HOLD);
        		itemIdAndOldStatusHT.put(Integer.toString(reqItemId),oldStatus+"");
        	}

        	updateLineItemStatus( p_db, loggedInUserObj, itemIdAndStatusHT, p_wfList);
        	updateLineItemStatus( p_db, loggedInUserObj, itemIdAndOldStatusHT, p_wfList);
        }

        p_db.commit();

		log.trace("Done updateRequestStatus");
	}


	/**
	 * Rows with status 0 are excluded.
	 */
	public Vector<?> getRequestLineItemRow(int p_offeringId, int p_groupId, int p_rowId) throws Exception
    {
		StringBuffer whereClauseBuf = new StringBuffer();

		whereClauseBuf.append("offering_id").append(" = ").append(p_offeringId).append(" and ");
		whereClauseBuf.append("group_id").append(" = ").append(p_groupId).append(" and ");
		whereClauseBuf.append("sd_row").append(" = ").append(p_rowId).append(" and ");
		whereClauseBuf.append("status").append(" <> ").append(0);

		return this.getRequestLineItems(whereClauseBuf.toString());
	}

	public Vector<?> getRequestLineItemRowForResume(int p_offeringId, int p_groupId, int p_rowId) throws Exception
    {
    		StringBuffer whereClauseBuf = new StringBuffer();

    		whereClauseBuf.append("offering_id").append(" = ").append(p_offeringId).append(" and ");
    		whereClauseBuf.append("group_id").append(" = ").append(p_groupId).append(" and ");
    		whereClauseBuf.append("sd_row").append(" = ").append(p_rowId).append(" and ");
    		whereClauseBuf.append("status").append(" <> ").append(0);
    		// Limits the result to held rows, for resuming.
    		whereClauseBuf.append(" and status >=").append(ST_HOLD).append(" and status <").append(ST_RESUMED);

    		return this.getRequestLineItems(whereClauseBuf.toString());
    }


	 public void updateLineItemRowStatus( IDataSource p_db, LoggedInUser loggedInUserObj, int p_offeringId, int p_groupId,	int p_rowId, int p_status, HashSet<WorkflowPendingAction> p_wfList) throws Exception
	    {
			 updateLineItemRowStatus(p_db, loggedInUserObj,  p_offeringId,  p_groupId,  p_rowId,  p_status, p_wfList, null);
	    }


    /**
     * Does not commit, so the caller must commit.
     */
    public void updateLineItemRowStatus( IDataSource p_db, LoggedInUser loggedInUserObj, int p_offeringId, int p_groupId,	int p_rowId, int p_status, HashSet<WorkflowPendingAction> p_wfList, Iterator<?> pendingActionsItr) throws Exception
    {
		if (log.isTraceEnabled())
		{
			log.trace("In updateLineItemRowStatus...");
			log.trace("p_offeringId=" + p_offeringId);
			log.trace("p_groupId=" + p_groupId);
			log.trace("p_rowId=" + p_rowId);
			log.trace("p_status=" + p_status);

		}

		int reqItemId = -1;
		Hashtable<String, String> itemIdAndStatusHT = new Hashtable<String, String>();
		Hashtable<String, String> itemIdAndOldStatusHT = new Hashtable<String, String>();

		//If p_status is not 4000, update the status to p_status for subscription details belonging to same offering_id, group_id and sd_row
		if(p_status!=ST_RESUMED)
		{
			Iterator<?> itrReqLineItems = getRequestLineItemRow(p_offeringId, p_groupId, p_rowId).iterator();

			String status = Integer.toString(p_status);

			while(itrReqLineItems.hasNext())
			{
				reqItemId = ((SubscriptionDetails)itrReqLineItems.next()).getID();
				itemIdAndStatusHT.put(Integer.toString(reqItemId), status);
			}

			this.updateLineItemStatus(loggedInUserObj, itemIdAndStatusHT, p_wfList, pendingActionsItr);
		}

		//if p_status is 4000, need to iterate over all line items belonging to same offering, group and row_id and update their status to old status
		if(p_status==ST_RESUMED)
		{
			int requestId = -1;
			int minSubIdStatus = -1;
			int oldStatus = -1;
			Iterator<?> itrReqLineItems = getRequestLineItemRowForResume(p_offeringId, p_groupId, p_rowId).iterator();
			while(itrReqLineItems.hasNext())
			{
				SubscriptionDetails sdObj = (SubscriptionDetails)itrReqLineItems.next();
				reqItemId = sdObj.getID();
				// Only the first held item's request is used. Its old status is computed once and
				// applied to every item in the row.
				if(requestId==-1)
				{
					requestId = sdObj.getRequestID();
					minSubIdStatus = getMinSubIdStatus(p_db, requestId, p_offeringId, p_groupId, p_rowId);
					// Unlike the offering- and request-level resumes, this passes the lowest
					// subscription's current status rather than 3000.
					oldStatus = getOldStatus(getMinSubID(p_db, requestId, p_offeringId, p_groupId, p_rowId),minSubIdStatus);
				}

        		itemIdAndStatusHT.put(Integer.toString(reqItemId), p_status+"");
        		itemIdAndOldStatusHT.put(Integer.toString(reqItemId), oldStatus+"");
			}

			this.updateLineItemStatus(loggedInUserObj, itemIdAndStatusHT, p_wfList, pendingActionsItr);
			this.updateLineItemStatus(loggedInUserObj, itemIdAndOldStatusHT, p_wfList, pendingActionsItr);
		}

		log.trace("Done updateLineItemRowStatus");
    }

    private void saveSubscriptionDetailStatus(SubscriptionDetails sdObj, int status, Iterator<?> pendingActionsItr) throws Exception
    {
		sdObj.setStatus(status);
		sdObj.save(pendingActionsItr);
    }


    /**
     * p_db is accepted but not used. The update runs without a pending-actions iterator.
     */
    public void updateLineItemStatus(IDataSource p_db, LoggedInUser p_loggedInUserObj, Hashtable<String,String> p_ItemIdAndStatusHT, HashSet<WorkflowPendingAction> p_wfList) throws Exception
    {
    	updateLineItemStatus(p_loggedInUserObj, p_ItemIdAndStatusHT, p_wfList, null);
    }

	/**
	 * This throws before any item is changed when no logged-in user is given. The login token is
	 * always passed on as an empty string.
	 */
	private void updateLineItemStatus(LoggedInUser p_loggedInUserObj, Hashtable<String,String> p_ItemIdAndStatusHT, HashSet<WorkflowPendingAction> p_wfList, Iterator<?> pendingActionsItr) throws Exception
	{

		String loggedInUserID = "";
		int loggedInUserDevice = -1;
		String loggedInUserDomain="";
		String loggedInUserEiamToken = "";

		if(p_loggedInUserObj != null)
		{
			loggedInUserDevice = p_loggedInUserObj.getLoggedInDevice();
			loggedInUserID = p_loggedInUserObj.getUserID();
			loggedInUserDomain = p_loggedInUserObj.getLoggedInTenantID();
		}
		else
		{
			throw new Exception(" Logged In User is NULL. Logged In User must be supplied to update line item status");
		}

		if (log.isTraceEnabled()) {
			log.trace("approverUsrId=" + "logged in user id=" + loggedInUserID);
		}

		int lineItemId = -1;
		int status = -1;
		SubscriptionDetails sdObj;
		boolean rejectedLineItem = false;
		boolean isApprovalProcessPolicy = false;
		Vector<RequestPendingAction> rpaVec = new Vector<RequestPendingAction>();
		Map<Integer, List<SubscriptionDetails>> offeringColZeroSdMap = new HashMap<Integer, List<SubscriptionDetails>>();
		List<SubscriptionDetails> colZeroSdList = null;
		SubscriptionDetails colZeroSd = null;
		List<SubscriptionDetails> sdList = SubscriptionDetails.getSubscriptionDetailsByOptionCol(p_ItemIdAndStatusHT.keySet());
		Tenant reqTenant = TenantHelper.getTenant(this.getDomain());


		//update the status of each line item
		for (SubscriptionDetails sdObjItr :sdList) {
			sdObj = sdObjItr;
			isApprovalProcessPolicy = false;

		    int offeringID = sdObj.getOfferingID();
		    Offerings offrObj = ServiceOfferingHelper.getOffering(offeringID);

		    // Column-zero items of approval-process-3 offerings are collected for workflow actions
		    // after the loop. Duplicates are dropped.
		    if(offrObj.getApprovalProcess() == 3)
		    	isApprovalProcessPolicy = true;

		    // Each map value must parse as an int, or NumberFormatException ends the update
		    // partway through.
		    status = Integer.parseInt(p_ItemIdAndStatusHT.get(String.valueOf(sdObj.getID())));

		    // Column-zero items act as the anchor (colZeroSd) for the items that follow. The
		    // anchor survives across loop passes, so a column-zero item only replaces it when
		    // discrete requests are allowed for this status, when it sits on row 1, or when no
		    // anchor exists yet.
		    if(sdObj.getRateItem().getCol() == 0)
		    {
		    	if(DiscreteRequest.isDiscreteRequestAllowed(reqTenant, status)) {
		    		colZeroSd = sdObj;
		    	} else if(sdObj.getSDRow() == 1) {
		    		colZeroSd = sdObj;
		    	}

		    	//this condition can be when offering have both quantity and select field
		    	if(colZeroSd == null)
		    	{
		    		colZeroSd = sdObj;
		    	}

		    	if(isApprovalProcessPolicy) {
		    		colZeroSdList = offeringColZeroSdMap.get(offeringID);
		    		if(colZeroSdList == null) {
		    			colZeroSdList = new ArrayList<SubscriptionDetails>();
					}
		    		if(!contains(colZeroSdList, sdObj)) {
			    		colZeroSdList.add(sdObj);
			    		offeringColZeroSdMap.put(offeringID, colZeroSdList);
		    		}
		    	}
		    }

		    // Non-anchor items take the anchor's current status instead of their own mapped value,
		    // unless the anchor is at 5000. The anchor is read after any save made to it earlier
		    // in this loop, so the order of sdList decides which status gets copied.
		    if(sdObj != colZeroSd && colZeroSd.getStatus() != ST_STUCK)
		    {
		    	status = colZeroSd.getStatus();
		    }

			if (log.isTraceEnabled())
			{
				log.trace("Processing item id:" + lineItemId);
				log.trace("New Status:" + status);
			}

					// Items already at the target status are skipped entirely, so no approval
					// actions or pending-action bookkeeping happen for them.
					if(sdObj.getStatus() == status) {
						continue;
					}


		            //pass logged-in user parameters to Subscription Details obj
		            sdObj.setLoggedInUserObject(p_loggedInUserObj);
		            sdObj.setLoggedInUserID(loggedInUserID);
		            sdObj.setLoggedInUserDevice(loggedInUserDevice);
		            sdObj.setLoggedInUserDomain(loggedInUserDomain);
		            sdObj.setLoggedInUserEiamToken(loggedInUserEiamToken);
		            sdObj.setWFList(p_wfList);

		            // Non-anchor items are saved directly and skip the range-specific handling
		            // below.
		            if(sdObj != colZeroSd) {
		            	saveSubscriptionDetailStatus(sdObj, status, pendingActionsItr);
		            	continue;
		            }

					if(status >= ST_SUBMITTED && status < ST_PENDING_APPROVAL) //requested or Service Activation Status
					{
						log.trace("In Submitted Part, status=" + status);
						saveSubscriptionDetailStatus(sdObj, status, pendingActionsItr);
					} //end of Service Activation check
					else if(status >= ST_PENDING_APPROVAL && status < ST_REJECTED) //pending Approval
					{
						log.trace("In Pending Approval Part, status=" + status);
						saveSubscriptionDetailStatus(sdObj, status, pendingActionsItr);
					}
					else if(isStatusInRejectRange(status))
					{
						log.trace("In Rejected Part, status=" + status);
						saveSubscriptionDetailStatus(sdObj, status, pendingActionsItr);
						// This is reassigned on every rejection, so the last rejected item decides
						// the flag for the whole call.
						rejectedLineItem = (sdObj.getStatus() == status);
					} //end of Rejected check
					else if(status == ST_CANCELLED)	//cancel
					{
						log.trace("In Cancelled Part, status=" + status);
						saveSubscriptionDetailStatus(sdObj, status, pendingActionsItr);
					} //end of Cancelled check
					// Usage Consumption Approval Levels are between 800 to 1000
					// System Approval Pending Actions would be generated if logged in user is not in Authorization level
					// to accept the Service Usage request
					else if(status >= ST_APPROVED && status < ST_PENDING_FULFILLMENT)
					{
						log.trace("In Approval Part, status=" + status);
						// Check if the offering's approval process type if its
						// of type No Approval or System Approval

						int offrApprProcess = offrObj.getApprovalProcess();
						log.trace("Approval process :" + offrApprProcess);
						log.trace("Checking if this subscription belongs to System or No Approval type offering...");
						// Items of No Approval offerings in the 800–999 range are not saved here
						// and keep their current status.
						if(offrApprProcess == 0)
						{
							log.trace("Offering type is No Approval.");
						}
						else
						{
							boolean approvalDone = false;
							if( offrApprProcess == 1 ) //System Approval
							{
								log.trace("Offering type is System Approval. Fetch any outstanding request pending action...");
								// Get the approval level to process the Service Usage Request Pending Action
								int offrApprLevel = offrObj.getApprovalLevel();
								log.trace("Approval level :" + offrApprLevel);
								offrObj.getDomain();
								int authLevel = p_loggedInUserObj.getAuthLevel(loggedInUserDomain);
								log.trace("User authorization level :" + authLevel + " for business unit:" + loggedInUserDomain);
								// If the user's level is too low, the manager must approve.
								// Without a manager the default user is used. If the manager is
								// the user themselves, approval counts as done.
								if(authLevel < offrApprLevel)
								{
									// Approval needs to be done by Manager of the requesting user
									User usrManagerObj = p_loggedInUserObj.getManager();
									String usrMgrId = "";
									if(usrManagerObj == null)
									{
										log.debug("no manager is assigned, we set it to spadmin");
										usrMgrId=getDefaultUser("");
									} else {
										usrMgrId = usrManagerObj.getUserID();
									}
									log.debug("Manager user id:" + usrMgrId);
									//If the user themselves have the approval level,
									//no Pending Actions need to be created
									if(!loggedInUserID.equalsIgnoreCase(usrMgrId))
									{
										String modifiedByUserId = "";
										if (!Util.isEmpty(loggedInUserID))
											modifiedByUserId = loggedInUserID;
										RequestPendingAction newRpaObj = new RequestPendingAction(sdObj, getRequestID(), usrMgrId, modifiedByUserId);

										rpaVec.add(newRpaObj);
										if(log.isDebugEnabled()){
											log.debug("newRpaObj :" + newRpaObj.toString());
											log.debug("rpaVec:" + rpaVec.toString());
										}
									} //end of $loggedInUserID != usrManagerId
									else
										approvalDone = true;
								} else {
									approvalDone = true;
								}
							} // end of offering Approval Process == 1( System)

							// The approval-range status is saved first. It is then overwritten
							// with 999 when the current user or their manager already satisfies
							// the approval level.
							saveSubscriptionDetailStatus(sdObj, status, pendingActionsItr);
							if(approvalDone){
								log.debug(" Approval Done for Subs ID:" +sdObj.getID());
								saveSubscriptionDetailStatus(sdObj, ST_APPROVAL_DONE, pendingActionsItr);
							}

						} // end of else - offering belongs to a system approval type
					} //end of approval check

					// Fulfillment statuses should be updated for all rows
					else if(status >= ST_PENDING_FULFILLMENT && status <= ST_FULFILLED)
					{
						log.trace("In Fulfillment Part, status=" + status);
						saveSubscriptionDetailStatus(sdObj, status, pendingActionsItr);
					} //end of Fulfillment check
					else if(status == ST_RESOURCE_ASSIGNED)
					{
						log.trace("In Resource Assignment Part, status=" + status);
						saveSubscriptionDetailStatus(sdObj, status, pendingActionsItr);
					} //end of ResourceAssignment
					else if(status >= ST_HOLD && status < ST_RESUMED)
					{
						log.trace("In Request Line Item HOld Part, status=" + status);
						saveSubscriptionDetailStatus(sdObj, status, pendingActionsItr);
					} //end of Request Line Item Hold Check
					else if(status == ST_RESUMED)
					{
						log.trace("In Request Line Item Resume Part, status=" + status);
						saveSubscriptionDetailStatus(sdObj, status, pendingActionsItr);
					} //end of Request Line Item Resume Check
					//IF subscription details status is ONHOLD_SYSTEM i.e. its not colZero, it should be moved to ONHOLD_SYSTEM
					else if(status == ST_STUCK || status == ST_COMPLETED || sdObj.getStatus() == ST_STUCK)
					{
						log.trace("In Request Line Item Resume Part, status=" + status);
						saveSubscriptionDetailStatus(sdObj, status, pendingActionsItr);
					}
		} // end of Request Line Items Iteration

		//add workflow pending actions for col zero rows that have no pending actions
		if(!offeringColZeroSdMap.isEmpty()) {
			for(List<SubscriptionDetails> colZeroSdList1 : offeringColZeroSdMap.values()) {
				// For approval-process-3 offerings whose column-zero items have no pending
				// actions, extra workflow actions are added to p_wfList. This mutates the caller's
				// set.
				if(!isPendingActions(colZeroSdList1)) {
					Set<WorkflowPendingAction> wfListAdditional = addWFIds(colZeroSdList1, p_ItemIdAndStatusHT, p_wfList, reqTenant);
					if(!wfListAdditional.isEmpty()) {
						p_wfList.addAll(wfListAdditional);
					}
				}
			}
		}

		log.trace(" rejectedLineItem:" + rejectedLineItem);
		HashSet<String> rpaSet = new HashSet<String>();
		Iterator<RequestPendingAction> rpaIter = rpaVec.iterator();
		// If the last rejected item kept its rejected status, no approval actions are assigned and
		// no item is moved to 400.
		if(!rejectedLineItem) {
			while(rpaIter.hasNext()) {
				RequestPendingAction rpaObj = rpaIter.next();
					int requestId = rpaObj.getRequestId();
					int offeringId = rpaObj.getObjectId();
					// A request id plus offering id key means only one system approval action is
					// assigned per pair, while every collected item is still moved to 400.
					String key = Integer.toString(requestId) + "|" + Integer.toString(offeringId);
					log.trace(" rpaHM key:" + key);
					log.trace(" rpaHM value:" + rpaObj.toString());
					if(!rpaSet.contains(key)) {
						log.trace(" Add RPA for key:" + key);
						this.assignSystemApprovalPendingActionToUser(p_loggedInUserObj, rpaObj.getObjectId(), rpaObj.getObjectGroupId(), rpaObj.getUserId());
						rpaSet.add(key);
					}

					SubscriptionDetails sdObj2 = rpaObj.getSubscriptionDetailObject();
					// 400 puts the item into pending approval after its approval action is
					// assigned.
					saveSubscriptionDetailStatus(sdObj2, ST_PENDING_APPROVAL, pendingActionsItr);
					log.trace(" sdObj2:" + sdObj2.toString());
			}
		}

		//set request status
		this.setLoggedInUser(p_loggedInUserObj);
		// The request-level status is recalculated only after all line items are saved.
		this.checkAndSetStatus(p_loggedInUserObj);
	}

    
	/**
	 * This resets the request.
	 * @param loggedInUserObj
	 * @throws Exception
	 */
    public void resetRequest(LoggedInUser loggedInUserObj) throws Exception
	{
		log.info("In resetRequest...");

		Iterator<?> selectedItemsIter = getRequestLineItems().iterator();
		SubscriptionDetails sdObj = null;
		int currStatus = -1;
		
		Vector<SubscriptionDetails> deletePendingActionVec = new Vector<SubscriptionDetails>();

	    while (selectedItemsIter.hasNext() == true)
		{
	    	sdObj = (SubscriptionDetails) selectedItemsIter.next();
    		currStatus = sdObj.getStatus();
    		
	    	// Status 100 items are skipped entirely: they keep their status, get no user stamp and
	    	// are not saved again.
	    	if (currStatus == ST_NOT_SUBMITTED)
			{
				continue;
			}
    		// The following if..elseif are changing status to resetted statuses.

    		else if (currStatus >= ST_PENDING_APPROVAL && currStatus < ST_REJECTED ) 
    		{
    			// Each reset range maps to one status: 400-599 becomes 102, the reject range
    			// becomes 103 and 800-999 becomes 104. Any other status keeps its value but is
    			// still stamped and saved below.
    			sdObj.setStatus(ST_PENDING_APPROVAL_NOT_SUBMITTED);
    			if (sdObj.getRateItem().getCol() == 0) // Header Item
    			{
    				// Only header items (column 0) are queued. Their pending actions are ended
    				// after every item has been saved.
    				deletePendingActionVec.add(sdObj);
    			}
    		}
    		else if ( isStatusInRejectRange(currStatus) )
    		{
    			sdObj.setStatus(ST_REJECTED_NOT_SUBMITTED);
    			if (sdObj.getRateItem().getCol() == 0) // Header Item
    			{
    			    deletePendingActionVec.add(sdObj);
    			}

    		}
    		else if (currStatus >= ST_APPROVED && currStatus < ST_PENDING_FULFILLMENT)
    		{
    			sdObj.setStatus(ST_APPROVED_NOT_SUBMITTED);
    			if (sdObj.getRateItem().getCol() == 0) // Header Item
    			{
				    deletePendingActionVec.add(sdObj);
    			}
    		}

    		if(loggedInUserObj != null)
    		{
    			sdObj.setLoggedInUserID(loggedInUserObj.getUserID());
    			sdObj.setLoggedInUserObject( loggedInUserObj );
    			sdObj.setLoggedInUserDevice( loggedInUserObj.getLoggedInDevice() );
    		}
    		
    		// Each item is saved inside the loop, so an exception here leaves earlier items saved
    		// and later ones unchanged.
    		sdObj.save();
		}
	
	    // terminate any pending actions of the reset header items.
	    if (deletePendingActionVec.isEmpty() == false)
		{
	    	// Request-level actions are keyed by request, offering and group. Item-level actions
	    	// are keyed by the header item's own id, so both calls are needed per header.
	    	Iterator<SubscriptionDetails> deletePendingActionMapItr = deletePendingActionVec.iterator();
		    while(deletePendingActionMapItr.hasNext() == true)
			{
	    	    sdObj = deletePendingActionMapItr.next();
				log.info("resetRequest - Before Terminating Request LevelPendingActions");
				RequestPendingAction.terminateRequestLevelPendingActions(loggedInUserObj, sdObj.getRequestID(), sdObj.getOfferingID(), sdObj.getGroupID());
				log.info("resetRequest - After Terminating Request LevelPendingActions");
				log.info("resetRequest - Before Terminating Item LevelPendingActions");
				RequestPendingAction.terminateItemLevelPendingActions(loggedInUserObj, sdObj.getRequestID(), sdObj.getID(), sdObj.getGroupID());
				log.info("resetRequest - After Terminating Item LevelPendingActions");
			} 
		}
    	log.trace("Calling checkAndSetStatus");
		
		// The request status is recomputed from the item statuses just saved, so this must run
		// last.
		checkAndSetStatus(loggedInUserObj);

		log.trace("Done resetRequest");
	}


	/**
	 * This marks the request as completed.
	 * @param p_modifiedByUserObj
	 * @throws Exception
	 */
	public void completeRequest(LoggedInUser p_modifiedByUserObj) throws Exception 
	{
		log.trace("In completeRequest...");

		String loggedInUserID = "";
		String loggedInUserDomain = "";
		int loggedInUserDevice = -1;
		String loggedInUserEiamToken = "";

		if(p_modifiedByUserObj != null)
		{
			loggedInUserID = p_modifiedByUserObj.getUserID();
			loggedInUserDomain = p_modifiedByUserObj.getLoggedInTenantID();
			loggedInUserDevice = p_modifiedByUserObj.getLoggedInDevice();
		}
		
		Iterator<?> selectedItemsIter = getRequestLineItems().iterator();
		SubscriptionDetails sdObj = null;
		
		Hashtable<Integer, SubscriptionDetails> completeSdHT = new Hashtable<Integer, SubscriptionDetails>();          // SubsDetail object hashtable; sdItem_ID --> Subs Detail object
		Hashtable<Integer, SubscriptionDetails> fulfillSdHT = new Hashtable<Integer, SubscriptionDetails>();           // SubsDetail object hashtable; sdItem_ID --> Subs Detail object
		Hashtable<Integer, SubscriptionDetails> appAgrHT = new Hashtable<Integer, SubscriptionDetails>();               // SubsDetail object hashtable; sdItem_ID --> Subs Detail object
		
		Integer iSdObj = null;
		RateItem riObj = null;
		int currSDStatus;
		
		// This loop only changes statuses in memory and sorts items into sets. Nothing is saved
		// until the loop ends, so an exception thrown below leaves every item unsaved.
		while (selectedItemsIter.hasNext() == true)
		{
			sdObj = (SubscriptionDetails) selectedItemsIter.next();
			
			int currentStatusRange = -1;
			iSdObj = sdObj.getID();
			
			currSDStatus = sdObj.getStatus();
			riObj = sdObj.getRateItem();
			int rateItemType = riObj.getItemType();
		
			// Items already at 2 are not put in any set, so they are not saved again.
			if (currSDStatus == ST_COMPLETED) 
			{
				continue;
			}
			else if (currSDStatus == ST_RESOURCE_ASSIGNED)
			{
				sdObj.setStatus(ST_COMPLETED);
				// save the sd in completed Sd hashtable.
				completeSdHT.put(iSdObj, sdObj);
				currentStatusRange = currSDStatus;
			}
			else if (currSDStatus == ST_APPROVAL_DONE) 
			{
				// Use the offering to determine the new request status.
				Offerings offrObj = ServiceOfferingHelper.getOffering(sdObj.getOfferingID());
				int offrApprProcess = offrObj.getApprovalProcess();
				
				log.debug(" Offering Approval Process=" + offrApprProcess);
				
				// Approval process 2 or 3 always sends the item to 1000 and ignores the offering's
				// default status on approval.
				if(offrApprProcess == 2 || offrApprProcess == 3)
				{
					sdObj.setStatus(ST_PENDING_FULFILLMENT) ;
					fulfillSdHT.put(iSdObj, sdObj);
					log.debug("fulfillSdHT 1 =" + fulfillSdHT.toString());
				}
				else
				{
					// Retrieve the default Status On Approval for this offering.
					int defaultStatusOnApproval = offrObj.getDefaultOnApprovalStatus();
					sdObj.setStatus(defaultStatusOnApproval);
					log.debug(" Default Status on Approval=" + defaultStatusOnApproval);
					
					// Only 2000 and 1000 are accepted as defaults. Any other value aborts the
					// whole completion.
					if (defaultStatusOnApproval == ST_FULFILLED) 
					{
						fulfillSdHT.put(iSdObj, sdObj);
						if (log.isDebugEnabled() == true)
						{
						   log.debug("status on approval is fulfilled -> fulfillSdHT 2=" + fulfillSdHT.toString());
						}
					} 
					else if (defaultStatusOnApproval == ST_PENDING_FULFILLMENT) 
					{
						fulfillSdHT.put(iSdObj, sdObj);
						if (log.isDebugEnabled() == true)
						{
						  log.debug("status on approval is pending fulfillment -> fulfillSdHT 2=" + fulfillSdHT.toString());
						}
					} 
					else 
					{
						throw new Exception("Cannot complete request...Default Status on Approval for Offering, " + offrObj.getOfferingName() + ", is not supported in Complete Request. Default Status on Approval for an offering must be set to Fulfilled (" + ST_FULFILLED + ") or Pending Fulfillment (" + ST_PENDING_FULFILLMENT + ").");
					}
				}
				
				currentStatusRange = ST_APPROVAL_DONE;
			}
			// Status 2000 becomes 2, or 6 for a bounce rate item.
			else if (currSDStatus == ST_FULFILLED) 
			{ 
				// Rate item type 5 goes to 6 instead of 2.
				if(rateItemType != 5){ 
					sdObj.setStatus(ST_COMPLETED);
				}
				else{
					sdObj.setStatus(ST_PENDING_RESOURCE_ASSIGNMENT);
			    }
				completeSdHT.put(iSdObj, sdObj);
				
				currentStatusRange = ST_FULFILLED;
			}
			else if (currSDStatus == ST_FULFILLMENT_CANCELLED) 
			{
				sdObj.setStatus(ST_CANCELLED);  
				completeSdHT.put(iSdObj, sdObj);

				currentStatusRange = ST_FULFILLMENT_CANCELLED;				
			}
			else if (currSDStatus == ST_CANCELLED) 
			{
				// Status 4 is unchanged but is still collected, so the item is saved and can get a
				// charge date.
				sdObj.setStatus(ST_CANCELLED);  
				completeSdHT.put(iSdObj, sdObj);

				currentStatusRange = ST_CANCELLED;				
			}
			else if (currSDStatus == ST_PENDING_RESOURCE_ASSIGNMENT) 
			{
			  sdObj.setStatus(ST_COMPLETED);  
			  completeSdHT.put(iSdObj, sdObj);

			  currentStatusRange = ST_PENDING_RESOURCE_ASSIGNMENT;				
			}
			// Items with status 5000, or 600 with discrete reject enabled, are left as they are.
			else if ( (currSDStatus != ST_REJECTED || !DiscreteRequest.isDiscreteRejectEnabled(TenantHelper.getTenant(sdObj.getDomain())))
					 && currSDStatus != ST_STUCK)                         
			{
				throw new Exception("Cannot complete request...Current status of request item, " + currSDStatus + ", is not supported in Complete Request. Status of request item(s) must be in Approved Range, Fulfillment Cancelled, Fulfilled or Resource Assigned.");
			}
			
			// Only items that moved from 2000 to 2 are considered for the application set.
			int newStatus = sdObj.getStatus();
			if( ((rateItemType == 4) || (rateItemType == 5))                              &&
					(currentStatusRange == ST_FULFILLED) && (newStatus == ST_COMPLETED)   )
			{	
				// The cast depends on item type 4 always being an ApplicationRateItem. These items
				// are added only when they use the data collector.
				if(rateItemType == 4)
				{
					// Only needs to process data collector for Application rate items
					ApplicationRateItem ari = (ApplicationRateItem) riObj;
					if (ari.isUsingDataCollector() == true)
					{
						appAgrHT.put(iSdObj, sdObj);
					}
				}
				else
				{
					appAgrHT.put(iSdObj, sdObj);
				}
			}
		}

		if (log.isDebugEnabled() == true)
		{
			log.debug("fulfillSdHT 3=" + fulfillSdHT.toString());
			log.debug("appAgrHT 3=" + appAgrHT.toString());
			log.debug("completeSdHT 3=" + completeSdHT.toString());
		}

		Iterator<SubscriptionDetails> sdIter = null;
		boolean isCompletedSdItr = false;
		
		// Only one set is saved per call. Fulfillment items take precedence, then application
		// items, and completed items are saved only when both other sets are empty. Status changes
		// held in the sets that are not chosen are not saved by this call.
		if(fulfillSdHT.size() > 0)
		{
			if (log.isDebugEnabled() == true)
			{
			   log.debug("fulfillSdHT=" + fulfillSdHT.toString());
			}
			sdIter = fulfillSdHT.values().iterator();
		}
		else if(appAgrHT.size() > 0)
		{
			if (log.isDebugEnabled() == true)
			{
			   log.debug("appAgrHT=" + appAgrHT.toString());
			}
			sdIter = appAgrHT.values().iterator();
		}
		else
		{
			if (log.isDebugEnabled() == true)
			{
			   log.debug("completeSdHT=" + completeSdHT.toString());
			}
			sdIter = completeSdHT.values().iterator();
			isCompletedSdItr = true;
		}
		
		SubMgmtCacheDateDiff dateBuilder = null;
		
		// The date builder is created only for the completed set. The check on isCompletedSdItr at
		// the charge-date step keeps it from being used while null.
		if (isCompletedSdItr)
		{
			//----------------------------
			// Prepare to set charge date
			//----------------------------
			Account accountObj = Account.getAccount(getReqForAccountId());
			BillingAccount ba = accountObj.getAssosciatedBillingAccount();
			TimeZone accTz = accountObj.getTimeZone();
			// "Now" is taken in GMT and shifted into the account's time zone before charge dates
			// are derived from it.
			CADate accNow = new CADate(CADate.GMT).toLocal(accTz);
			dateBuilder = new SubMgmtCacheDateDiff(accNow.toWvDateAndGMT()); //Creates a new date builder with the current time in the account's time zone.
			dateBuilder.initialize(ba);
		}
		
		// Hashtable values come back in no defined order, so items are saved in an arbitrary
		// order.
		while (sdIter.hasNext() == true) 
		{
			sdObj = sdIter.next();
			sdObj.setLoggedInUserObject(p_modifiedByUserObj);
			sdObj.setLoggedInUserID(loggedInUserID);
			sdObj.setLoggedInUserDomain(loggedInUserDomain);
			sdObj.setLoggedInUserDevice(loggedInUserDevice);
			// The token is set only when a user was given. With a null user, the ID and domain
			// stay empty and the device stays -1.
			if(p_modifiedByUserObj != null)
			{
				sdObj.setLoggedInUserEiamToken(loggedInUserEiamToken);
			}
			
			// Form-specified effective-field options and reservation-related options get no charge
			// date here.
			if (isCompletedSdItr && 
				!SubscriptionDetails.isFormSpecifiedFieldEffectiveRelatedServiceOption(sdObj.getRequestID(), sdObj.getOfferingID(), sdObj.getRatePlanID(), sdObj.getGroupID(), sdObj.getSDRow()) && 
				!SubscriptionDetails.isReservationRelatedServiceOption(sdObj.getRequestID(), sdObj.getOfferingID(), sdObj.getRatePlanID(), sdObj.getGroupID(), sdObj.getSDRow()))
			{
				sdObj.setChargeDate(dateBuilder.getChargeDate(sdObj.getOfferingID(), sdObj.getRatePlanID(), sdObj.getItemID())); //set Charge Date
			}
			
			sdObj.save();
		}
			
		log.trace("Calling checkAndSetStatus");
			
		// Unlike resetRequest, the status is recomputed without the user object.
		checkAndSetStatus();

		log.trace("Done completeRequest");
	}
	
	
	public Iterator<?> getRequestHeaderValues() throws Exception{
		return RequestValue.getRequestHeaderValues(getRequestID());
	}
	
		/**
		 * This returns number of resources pending assignment for LineItem
		 * @param p_offeringID
		 * @param p_groupID
		 * @param p_rowID
		 * @throws Exception
		 */
		public int countPendingResourceAssignmentItemsOnRateRow(int p_offeringID, int p_groupID, int p_rowID) throws Exception
		{
			if(log.isTraceEnabled() == true)
			{
			  log.trace("In countPendingResourceAssignmentItemsOnRateRow...");
			  log.trace("p_offeringID=" + p_offeringID);
			  log.trace("p_groupId=" + p_groupID);
			  log.trace("p_rowId=" + p_rowID);
			}
			int pendingRACount = 0;
			// This uses the billing database for an empty domain, while getRequestLineItems uses
			// the current domain.
			IDataSource db = BillingManager.getBillingDB("");
			
			StringBuffer sql = new StringBuffer();
			
		    sql.append("select count(*) as cnt from ").append("usm_subscription_detail").append(" sd, usm_serviceconfig sc where");

		    sql.append(" sd.id=sc.subscription_detail_id and ");
			
			sql.append("request_id").append(" = ").append(getRequestID()).append(" and ");
			
		    sql.append("offering_id").append(" = ").append(p_offeringID).append(" and ");
			
			sql.append("group_id").append(" = ").append(p_groupID).append(" and ");
			
			sql.append("sd_row").append(" = ").append(p_rowID);

			// This counts service config rows with status 2 that are joined to the line items on
			// one rate row. The count is per config row, so it can exceed the number of line
			// items.
			sql.append(" and sc.status = ").append(2);
			
			Iterator<?> iter = db.executeQuery(sql.toString());
			// count(*) yields a single row. If that row is null, the result stays 0.
			while (iter.hasNext())
			{
		       DBObject obj = (DBObject) iter.next();
		       if (obj != null)
				{
					pendingRACount = obj.getInteger("cnt");
				}
				 log.trace("Number of Pending rows:=" + pendingRACount);
			}

			return pendingRACount;
		}
		
		
		/**
		 * This checks if the Request has been submitted for processing (approval) at least
		 * once.  
		 * 
		 * @return
		 * @throws Exception
		 */
		public boolean isSubmittedRequest() throws Exception
		{
			boolean hasSubmittedLineItems = false;
			
		    // This is true as soon as any line item of the request has a status other than 0 and
		    // 200.
		    String whereClause = "status not in (200,0)";
			
			Vector<?> vLineItems = getRequestLineItems(whereClause);
			
			if ( vLineItems.size() > 0 )
			{
				hasSubmittedLineItems = true;
			}
			
			return hasSubmittedLineItems;
		}
		
		
		/**This method returns true if the Request Item id is part of the shopping cart represented by this Request object, and false otherwise 
		 * @param requestItemID
		 * @return
		 * @throws Exception
		 */
		public boolean isValidRequestItem(int requestItemID) throws Exception
		{
			SubscriptionDetails sdObj = SubscriptionDetails.getSubscriptionDetails(requestItemID);
			if(sdObj != null)
			{
				// This is false both for an unknown item and for an item that belongs to another
				// request.
				if(getRequestID() != sdObj.getRequestID())
				{
					return false;
				}
				else 
				{
					return true;
				}
			}
			else
			{
				return false;
			}
			}
		
		/**
		 * Checks if the given offering with group id exists in the ShoppingCart
		 *
		 * @param offeringId
		 * @param groupId
		 * @return - true if exists; else false
		 * @throws Exception
		 */
		public boolean isValidRequestOffering(int offeringId, int groupId) throws Exception
		{
			Vector<?> vLineItems = getRequestLineItemsForOffering(offeringId, groupId);
			
			if(vLineItems.size() > 0)
			{
				return true;
			}
		
			return false;
		}
		
		/**
		 * Returns vector of Subscription Detail objects belonging to the offering with given Group Id in the ShoppingCart. Only returns objects with status not equal to
		 * 0. A group id of -1 matches any group.
		 *
		 * @param offeringId
		 * @param groupId
		 * @return
		 * @throws Exception
		 */
		public Vector<?> getRequestLineItemsForOffering(int offeringId, int groupId) throws Exception
		{
			StringBuffer whereClauseBuf = new StringBuffer(); 
			
			whereClauseBuf.append("offering_id").append(" = ").append(offeringId).append(" and ");
			// A group of -1 leaves out the group filter, so every group of the offering matches.
			if(groupId != -1)
			{
				whereClauseBuf.append("group_id").append(" = ").append(groupId).append(" and ");
			}
			// Without this condition the trailing "and" above would leave the clause incomplete.
			whereClauseBuf.append("status").append(" <> ").append(0);
			
			return getRequestLineItems(whereClauseBuf.toString());
		}


        /**
         * This actually returns Vector of all the requestedItem objects inside a request Object whose status is equal to 101. This includes the 
         * Discrete type items as well.
         *
         * @return Vector 
         * @throws Exception
         */
        public Vector<?> getRequestLineItemsInCart() throws Exception
        {
          String whereClause = "status = 101";

         return getRequestLineItems(whereClause);
        }
        
        
        /**
         * This actually returns Vector of all the requestedItem objects inside a request Object whose status is GREATER THAN EQUAL TO 100 and LESS THAN 200. 
         * This includes the Discrete type items as well.
         *
         * @return Vector 
         * @throws Exception
         */
        public Vector<?> getNotSubmittedRequestLineItems() throws Exception
        {
            String whereClause = "status >= 100 and status < 200";

            return getRequestLineItems(whereClause);
        }
        
        /**
         * This actually returns Vector of all the requestedItem objects inside a request Object whose status is GREATER THAN EQUAL TO 200 
         * and less than 400. 
         *
         * @return Vector 
         * @throws Exception
         */
        public Vector<?> getSubmittedRequestLineItems() throws Exception
        {			
            String whereClause = "status >= 200 and status < 400";
			
  			return getRequestLineItems(whereClause);
        }
        
          
        /**
         * This actually returns Vector of all the requestedItem objects inside a request Object whose status is not equal to 0. This includes the 
         * Discrete type items as well.
         *
         * @return Vector 
         * @throws Exception
         */
        public Vector<?> getRequestLineItems() throws Exception
        {
            String whereClause = "status <> 0";
			
         	return getRequestLineItems(whereClause);
        }
        
        /**
         * This actually returns Vector of all the requestedItem objects inside a request Object whose status is equal to status passed in parameter. This includes the 
         * Discrete type items as well.
         *
         * @return Vector 
         * @throws Exception
         */
        public Vector<?> getRequestLineItems(int status) throws Exception
        {
            String whereClause = "status = " + status;

            return getRequestLineItems(whereClause);
        }
        
        /**
         * This actually returns Vector of all the requestedItem objects of a Request whose statuses satisfies the whereQuery specified. This includes the 
         * Discrete type items as well. Do NOT specify the whereQuery with qualifiers as "select * from usm_subscription.."
         * 
         * To obtain detailed information, call getRequestLineItems(boolean detailedInfo, LoggedInUser usrObj, String whereQuery) instead.
         * 
         * User can add/specify the whereQuery with required conditions/parantheses. If it is empty, will return ALL Line Items of the Request.
         *
         * @param whereQuery
         * @return Vector of RequestedItem objects
         * @throws Exception
         */
        public Vector<?> getRequestLineItems(String whereQuery) throws Exception
        {
            return getRequestLineItems(false, null, whereQuery);
        }
        
        /**
         * This actually returns Vector of all Request Item objects of a request Object with statuses not equal to 0.
         * 
         * With detailedInfo, each item carries its offering, rate plan and rate item information, and a Hashtable
         * holding the offerings of the request is appended at the end.
         *
         * @param detailedInfo
         * @param usrObj
         * @return Vector of Request Item objects
         * @throws Exception
         */
        public Vector<?> getRequestLineItems(boolean detailedInfo, LoggedInUser usrObj) throws Exception
        {
            String whereClause = "status <> 0";

            return getRequestLineItems(detailedInfo, usrObj, whereClause);
        }
        
        public Vector<?> getRequestLineItems(boolean detailedInfo, LoggedInUser usrObj, String whereQuery) throws Exception
       	{
            if(log.isTraceEnabled() == true)
            {
              log.trace(" In getRequestLineItems");		
              log.trace(" detailedInfo=" + detailedInfo);		
              if(usrObj != null)
              {
                log.trace(" usrObj" + usrObj.toString());		
              }	
              log.trace(" whereQuery=" + whereQuery);
            }
           
   			Vector<Object> vecSelectedItems = new Vector<Object>();
   			
   			IDataSource db = BillingManager.getBillingDB(BillingManager.getDomain());
   			StringBuffer whereSql = new StringBuffer();
   			
   			// The caller's clause is wrapped in parentheses and ANDed with request_id, so an OR
   			// inside it cannot match another request's items.
   			whereSql.append("request_id").append(" = ").append(getRequestID());
   			
   			// With an empty clause nothing filters on status, so items with status 0 are returned
   			// too.
   			if (Util.isEmpty(whereQuery) == false)
   			{
   				whereSql.append(" and ( ").append(whereQuery).append(" ) ");
   			}

   			// retrieve the line items of this request matching the where clause
   			Iterator<?> itrSubsDetail = db.queryObjects("usm_subscription_detail", whereSql.toString());
   			SubscriptionDetails sd;
   			
   			Offerings offering = null;
   			RatePlan ratePlan = null;
   			RateItem rateItem = null;
   			
   			HashSet<String> hsOffr = new HashSet<String>();
   			
   			while (itrSubsDetail.hasNext()) 
   			{

   					sd = (SubscriptionDetails) itrSubsDetail.next();
   					if( detailedInfo == true )
   					{   						
    					log.trace(" In getRequestLineItems -> Get Detailed Info..");
   						
   						// get the user interface info 
   						
   						int offeringId = sd.getOfferingID();
   						int groupId    = sd.getGroupID();
                        int ratePlanId = sd.getRatePlanID();
    					int itemId = sd.getItemID();
    					int reqItemId = sd.getID();
    					
    					// First get Ticket Id
    					  log.trace(" In getRequestLineItems -> Get Detailed Info -> Get Service Desk ticket id..");
    					
    					String sTemp = "";
    					String sTemp2 = "";
    					String crList = "";
    					
             	        // Tickets are joined as "persid-refnum" pairs separated by commas. For
             	        // example, two tickets give "P1-R1,P2-R2" once the trailing comma is cut.
             	        Vector<TicketRequestItems> sdList = TicketRequestItems.getTicketForRequestItem("","", reqItemId, -1);
          	        for (int i=0; i<sdList.size(); i++){
          	        	TicketRequestItems tr = sdList.get(i);

          	        	sTemp = (tr.getPersid()).trim();
          	        	sTemp2 = (tr.getRefNum()).trim();
          	        	crList = crList + sTemp + "-" + sTemp2 + ",";
          	        }
        	   		// The sd_persid_list key is set only when the item has at least one ticket.
        	   		if(sdList.size() > 0)
    				{
          				crList = crList.substring(0, crList.length()-1);
          	         sd.put("sd_persid_list", crList);
	                  log.trace("Ticket ID list = " + crList);
    				}
    					  
    					// The key joins offering and group, for example "12:3". The set then holds
    					// one entry per offering/group pair, however many line items share it.
    					String offrGrpId = "" + offeringId + ':' + groupId;
    					log.trace(" offrGrpId 1:" + offrGrpId);
    					hsOffr.add(offrGrpId);
   						offering = getOffering(db, offeringId); 
   						String offeringLabel = offering.getOfferingLabel(false);
   						log.trace(" offeringLabel :" + offeringLabel);
   						sd.put("offering_name", offeringLabel);
     					
   						String offeringInfoLink = offering.getInfoLink();
   						sd.put("offering_info_link", offeringInfoLink);
   						log.trace(" offeringInfoLink :" + offeringInfoLink);
   						
                        ratePlan = getRatePlan(db, ratePlanId); 
                        String ratePlanName = ratePlan.getRatePlanName();
     					log.trace(" ratePlanName :" + ratePlanName);
                        sd.put("rate_plan_name", ratePlanName);
                        
                        rateItem = getRateItem(db, itemId); 
                        String riName = rateItem.getItemText();
                        sd.put("rate_item_name", riName);

   						String riBillingCycle = rateItem.getString("enum_1");
   						sd.put("rate_item_billing_cycle", riBillingCycle);

   						String riPeriodicType = rateItem.getString("enum_2");
   						sd.put("rate_item_periodic_type", riPeriodicType);

  						String riRow = rateItem.getString("rate_row");
   						sd.put("rate_item_row", riRow);

   						String riHidden = Integer.toString(rateItem.getHidden());
   						sd.put("rate_item_hidden", riHidden);

                        int riAssnID = rateItem.getAssociationID(); 
                        log.trace(" riAssnID =" + riAssnID);

                        boolean isAssociatedToRatePlan = rateItem.isAssociatedToRatePlan();
                        
                        int riType = rateItem.getItemType();
                        log.trace(" riType :" + riType);
                        
                        // Rate item types 0, 2, 6, 7, 9 and 10 are reported as not rated. All
                        // other types are reported as rated.
                        if( riType == 0 || riType == 7 ||
                        		riType == 9 || riType == 10 ||
                        		riType == 6 || riType == 2 )
                        {
                        	sd.put("rate_item_rated", "NO");
                               log.trace(" rate_item_rated = NO");
                        } else
                        {
                        	log.trace(" rate_item_rated = YES");
                             sd.put("rate_item_rated", "YES");
                        }                        
                        
                        int trackAsAsset = rateItem.getInteger("track_as_asset");
						sd.put("is_argis_installed", Boolean.valueOf(ITAMIntegrationManager.isITAMInstalled()));
    				sd.put("rate_track_as_asset", trackAsAsset);
 
                         // An item counts as tiered only when it is associated to the rate plan
                         // and has an association ID other than -1. The tier breakdown is computed
                         // from the item's numeric1 value.
                         if ( isAssociatedToRatePlan && riAssnID != -1)
   						{
                             log.trace(" rate_item_tiered = YES");
   							sd.put("rate_item_tiered", "YES");
   							
                             sd.put("TIERED", RateItem.processTieredRateItem(rateItem, new Double(sd.getNumeric1())));
   						}
   						else
   						{
                            log.trace(" rate_item_tiered = NO");
   				                sd.put("rate_item_tiered", "NO");
   						}
   					}
					
					log.trace(" sd=" + sd.toString());
					vecSelectedItems.add(sd);					
			}
   			
			log.trace(" Done getRequestLineItems");
			// Add the offerings of the line items to the result
			if (detailedInfo == true && hsOffr.isEmpty() == false)
			{
			    Iterator<String> iOffr = hsOffr.iterator();
			    Vector<Hashtable<String, Object>> vOffrs = new Vector<Hashtable<String, Object>>();
                Hashtable<String, Object> offrHT = null;
                
			    while( iOffr.hasNext() )
			    {
			    	String offrGrpId = iOffr.next();
			    	
			        offrHT = new Hashtable<String, Object>();
			        
			        offrHT.put("", "OFFERING");
			        
			        // The key is split at the first ':'. For "12:3" this gives offering "12" and
			        // group "3".
			        int indexOfDelimNameValue = offrGrpId.indexOf(':');
			        String offrIdStr = offrGrpId.substring(0, indexOfDelimNameValue);
			        
			        int offrId = Integer.parseInt(offrIdStr);
			        
					log.trace(" offrIdStr:[" + offrIdStr + "]");
			        offrHT.put("offering_id", offrIdStr);
			        
			        String grpIdStr = offrGrpId.substring(indexOfDelimNameValue+1, offrGrpId.length()).trim();
			        int grpId = Integer.parseInt(grpIdStr);
				    log.trace(" grpIdStr:[" + grpIdStr + "]");
			        offrHT.put("group_id", grpIdStr);

			        // Each offering/group pair is looked up once, because the set removed the
			        // duplicates.
			        int offrStatus = getOfferingStatus(offrId, grpId);
			        
					 log.trace(" offrStatus:" + offrStatus);
			        offrHT.put("offering_status", offrStatus);
			        
			        vOffrs.addElement(offrHT);
			        
			    }
			    Hashtable<String, Vector<Hashtable<String,Object>>> htOffrs = new Hashtable<String, Vector<Hashtable<String,Object>>>();
			    htOffrs.put("OFFERINGS", vOffrs);
			    
			    vecSelectedItems.add(htOffrs);
			}
   			
   			return vecSelectedItems;
       	}

  /**
   * Returns the status history of the request, followed by the history of
   * its pending actions.
   */
  public List<Map<String, Object>> getStatusHistory() throws Exception {
    String strQuery = "";
    IDataSource db = BillingManager.getBillingDB(BillingManager.getDomain());
    LinkedList<Map<String, Object>> lnkListStatusHistory = new LinkedList<Map<String, Object>>();
    Iterator<IDataObject> iterHistory = null;
    
    strQuery = "select user_id as modified_by, status_date as timestamp, status from usm_request_status "
        + "where request_id = ? and subscription_detail_id is NULL order by request_status_id asc";
    iterHistory = db.executeQuery(strQuery, Integer.valueOf(getRequestID()));

    HashMap<String, Object> statusHistoryHT;
    String timeStampGMT = "";
    String status = "";
    String userId = "";
    CADate dateObjInGMT = null;
    User modified_by_Obj;
    int i = 0;
    DBObject dbObj;
    HashMap<String, Object> currentStatusHistoryHT;
    while (iterHistory.hasNext()) {
      statusHistoryHT = new HashMap<String, Object>();
      // The "" key tags the kind of entry for consumers of the list.
      statusHistoryHT.put("", "status_history");

      dbObj = (DBObject) iterHistory.next();

      timeStampGMT  = dbObj.getString("timestamp");
      
      status  = dbObj.getString("status");

      userId = dbObj.getString("modified_by");
      
      // Timestamps must match "MM/dd/yyyy HH:mm:ss" and are read as GMT.
      dateObjInGMT = new CADate(timeStampGMT, "MM/dd/yyyy HH:mm:ss", CADate.GMT);
      
      modified_by_Obj = ContactHelper.getUser(userId);

      statusHistoryHT.put("timestamp", dateObjInGMT);
      // Milliseconds are stored as well, so entries can be sorted numerically.
      statusHistoryHT.put("timestamp_sort", dateObjInGMT.getTimeInMillis());
      statusHistoryHT.put("status", status);
      statusHistoryHT.put("modified_by", userId);
      statusHistoryHT.put("user_cn", modified_by_Obj.getCommonName());
      statusHistoryHT.put("order", Integer.toString(i));
      // Rows arrive oldest first, so addFirst leaves the newest status at the head while "order"
      // keeps 0 for the oldest.
      lnkListStatusHistory.addFirst(statusHistoryHT);
      
      // The "current_status" entry goes in front of everything after the last row, so it heads the
      // list. When there are no rows, no such entry is added.
      if (!iterHistory.hasNext()) {
        // While processing last record set "current_status"
        // to request status.

        currentStatusHistoryHT = new HashMap<String, Object>();
        currentStatusHistoryHT.put("", "status_history");
        currentStatusHistoryHT.put("current_status", status);
        lnkListStatusHistory.addFirst(currentStatusHistoryHT);
      }
      i++;
    }

    // Now gather status history from usm_request_pending_act_hist that occurred due to Pending Actions.
    List<Map<String,Object>> lnkListStatusHistoryPAH = getRequestPendingActionHist(db, lnkListStatusHistory);
    
    // The same list is returned, with the pending action rows appended after the status rows.
    return lnkListStatusHistoryPAH;
  }

  
  /**
   * Appends the items from the pending action history to the given status history.
   * @param db data source to query
   * @param lnkListStatusHistory status history to append to
   * @return the status history including the pending action history
   * @throws Exception 
   */
  
  private List<Map<String,Object>> getRequestPendingActionHist( IDataSource db, LinkedList<Map<String, Object>> lnkListStatusHistory ) throws Exception {
    String strQuery;
    Iterator<IDataObject> iterHistory;
    
    strQuery = "select t1.action_type, req_pend_act_id, t1.reassigned_req_pend_act_id, object_id, object_type, user_id, group_id, t1.modified_date as timestamp, t1.modified_by" 
        + " from usm_request_pending_act_hist t1, usm_request_pending_action t2" 
        + " where t1.req_pend_act_id = t2.request_pending_action_id and t2.request_id =?" 
        + " order by t1.modified_date, object_id, object_type";
      
    iterHistory = db.executeQuery(strQuery, Integer.valueOf(getRequestID()));
    
    return buildPAStatusHistory( lnkListStatusHistory, iterHistory );
  }
  
  /**
   * Add items to the P.A. Status history
   * @param lnkListStatusHistory status history to append to
   * @param iterHistory pending action history records
   * @return the given status history with the pending action records added
   * @throws Exception 
   */
  
  static public List<Map<String,Object>> buildPAStatusHistory( LinkedList<Map<String, Object>> lnkListStatusHistory, Iterator<IDataObject> iterHistory ) throws Exception {
    // i counts every row, including merged duplicates and filtered types, so "order" values in the
    // list can have gaps.
    int i = 0;
    CADate dateObjInGMT = null;
    DBObject dbObj;
    HashMap<String, Object> statusHistoryHT;
    int action_type, object_type;
    String objectTypeName, objectId, grpId, usrId, timeStampGMT, itemName, userId = "", userCN = "", modified_by_CN = "", modified_by;

    
    HashMap<String,Map<String,Object>> deDup = new HashMap<String,Map<String,Object>>();

    while (iterHistory.hasNext()) {
      dbObj = (DBObject) iterHistory.next();
      
      statusHistoryHT = new HashMap<String, Object>();
      
      action_type  = dbObj.getInteger("action_type");
      object_type  = dbObj.getInteger("object_type");
      timeStampGMT  = dbObj.getString("timestamp");
      dateObjInGMT = new CADate(timeStampGMT, "MM/dd/yyyy HH:mm:ss", CADate.GMT);
      objectId = dbObj.getString("object_id");
      grpId = dbObj.getString("group_id");
      usrId = dbObj.getString("user_id");
      modified_by  = dbObj.getString("modified_by");
      
      objectTypeName = "";
      
      itemName = "";
      // Type 1 carries an offering ID and type 2 a subscription detail ID. Both go through
      // parseInt, which throws on a null or non-numeric object_id. Any other type leaves itemName
      // empty.
      if (object_type == RequestPendingAction.OBJ_TY_OFFERING) {
        objectTypeName = "Service ";
        itemName = getRequestOfferingName(Integer.parseInt(objectId));
        itemName = objectTypeName.concat("'" + itemName + "'");
      }
      else if (object_type == RequestPendingAction.OBJ_TY_REQUEST_ITEM) {
        objectTypeName = "Service Option ";
        itemName = getRequestItemName(Integer.parseInt(objectId));
        itemName = objectTypeName.concat("'" + itemName + "'");
      }
      
      statusHistoryHT.put("", "status_history");

      // When modified_by is null or empty, the name from the previous row is kept, so it carries
      // forward across rows.
      modified_by_CN = setCommonName(modified_by, modified_by_CN);

      // A group ID takes priority over the user. Otherwise the value is the common name followed
      // by the ID in brackets, for example user 42 with name X gives "X(42)". userCN is always
      // passed as "" and is not updated here.
      userId = setUserIdForFirstRcd(usrId, grpId, userCN);

      
      StringBuilder deDupKey = new StringBuilder();
      Formatter f = new Formatter(deDupKey);
      
      // The key leaves out the user and group, so rows that differ only in assignee collapse into
      // one entry. The timestamp is compared as its raw string.
      f.format("a:%d ot:%d o:%s t:%s m:%s", action_type, object_type, objectId, timeStampGMT, modified_by);
      
      if ( ! deDup.containsKey( deDupKey.toString() ) ) // Avoid inserting duplicates into the status history
      {
      
        // This must run before addStatusHistory, which reads "action_type" from the map and fails
        // if it is absent.
        addToStatusHistoryHT(i, statusHistoryHT, action_type, dateObjInGMT, userId, modified_by_CN, itemName, objectId);
      
        addStatusHistory(lnkListStatusHistory, statusHistoryHT);
      
        // The map is recorded even when addStatusHistory left it out of the list, so later
        // duplicates of action types 4, 5 and 10 are dropped as well.
        deDup.put( deDupKey.toString(), statusHistoryHT );
      }
      else {
        Map<String,Object>matchingStatusHistory = deDup.get( deDupKey.toString() );
        
        // Match and combine duplicate records in P.A. status history
        
        String lastUsers =  String.valueOf( matchingStatusHistory.get("user_id") );
        
        List<String> lastUserIds = Arrays.asList(lastUsers.split(";"));
        
        // This skips a user or group already merged, so repeated rows do not list it twice.
        if ( ! lastUserIds.contains( userId ) ) {
          // This changes the map already held in the list, because deDup stores the same
          // reference. IDs added here keep ";" as the separator, since the ";" to "," replacement
          // ran only when the map was first added.
          matchingStatusHistory.put( "user_id", lastUsers + ";" + userId );
        }
      }
      
      i++;
    }
    
    if ( log.isTraceEnabled() ) {
      log.trace("lnkListStatusHistory: " + lnkListStatusHistory);
    }
    
    return lnkListStatusHistory;
  }

  
  /**
   * Returns the name of the Service Option.
   * @param objectId subscription detail id
   * @return the rate item text
   * @throws Exception
   */
  private static String getRequestItemName(int objectId) throws Exception {
    SubscriptionDetails sdObj = SubscriptionDetails.getSubscriptionDetails(objectId);
    int itemId = sdObj.getItemID();
    RateItem rpdObj = ServiceOptionElementHelper.getRateItem(itemId);
    return rpdObj.getItemText();
  }
  
  /**
   * Returns the name of the Offering.
   * @param objectId offering id
   * @return the offering name
   * @throws Exception
   */
  private static String getRequestOfferingName(int objectId) throws Exception {
    Offerings offrObj = ServiceOfferingHelper.getOffering(objectId, true, true);
    return offrObj.getOfferingName();
  }
  
  /**
   * Add status history record to the list. This will be included in the P.A. History section
   * @param lnkListStatusHistory status history to append to
   * @param statusHistoryHT record to add
   */
  private static void addStatusHistory(LinkedList<Map<String, Object>> lnkListStatusHistory, Map<String, Object> statusHistoryHT) {

    // action_type is stored as an Integer by addToStatusHistoryHT and read back through its string
    // form.
    int checkActionType = Integer.parseInt( statusHistoryHT.get("action_type").toString());
    
    // Action types 4, 5 and 10 are not added to the history.
    
    if (checkActionType != 4 && checkActionType != 5 && checkActionType != 10 ) {
      
      
      // Multiple IDs are shown comma-separated in the list.
      statusHistoryHT.put( "user_id", String.valueOf( statusHistoryHT.get("user_id") ).replaceAll(";", ",")  );
      lnkListStatusHistory.add(statusHistoryHT);
    } 
  }

  
  /**
   * Returns the group id, or else the user's common name followed by the user id,
   * to use in PA Status history
   * @param usrId
   * @param grpId
   * @param userCN
   * @return
   * @throws Exception
   */
  private static String setUserIdForFirstRcd(String usrId, String grpId, String userCN) throws Exception {
    User usrObj;
    String userId;
    if (grpId != null && !grpId.equals("")) {
      userId = grpId;
    }
    else {
      usrObj = ContactHelper.getUser(usrId);
      userCN = usrObj.getCommonName();
      userId = userCN+"("+usrId+")";
    }
    return userId;
  }
  

  /**
   * Returns name of user who changed the status.
   * @param modified_by
   * @param modified_by_CN
   * @return
   * @throws Exception
   */
  private static String setCommonName(String modified_by, String modified_by_CN) throws Exception {
    User usrObj;
    if (modified_by != null && !modified_by.equals("")) {
      usrObj = ContactHelper.getUser(modified_by);
      modified_by_CN = usrObj.getCommonName()+"("+modified_by+")";
    }
    return modified_by_CN;
  }

  /**
   * Add to the status history map. This will be displayed on request status screen.
   * @param i
   * @param statusHistoryHT
   * @param action_type
   * @param dateObjInGMT
   * @param userId
   * @param modified_by_CN
   * @param itemName
   * @param objectId
   */
  private static void addToStatusHistoryHT(int i, Map<String,Object> statusHistoryHT, int action_type, CADate dateObjInGMT, String userId, 
      String modified_by_CN, String itemName, String objectId) {

    statusHistoryHT.put("object_Id", objectId);
    statusHistoryHT.put("action_type", action_type);
    statusHistoryHT.put("timestamp", dateObjInGMT);
    statusHistoryHT.put("timestamp_sort", dateObjInGMT.getTimeInMillis());
    statusHistoryHT.put("user_id", userId);
    statusHistoryHT.put("modified_by", modified_by_CN);
    statusHistoryHT.put("item_name", itemName);
    statusHistoryHT.put("order", Integer.toString(i));
  }
  
  /**
   * getAuditTrail fetches the system_change record identifiers and some
   * other object identifiers to display in the request audit trail.
   */
  public Vector<Hashtable<String, Object>> getAuditTrail(LoggedInUser loggedInUsrObj, int p_BktSize, int p_BktNum) throws Exception
  {
    log.info("-----------------------------Enter the dragonn---------------------------");
    int bucketno;
    int endcount, startcount, count = 0, bucketCount, bucketRemainder;
    int rateItemId = -1;
    String systemChangeId = "", objectId;
    String systemChangeName = "", systemChangeType = "", timeStampGMT = "";
    String userId = "", user_cn="", domain = "";
    String oldStatus = "", newStatus = "", riName, loginDevice = "";
    Vector<Hashtable<String, Object>> vecAuditTrail = new Vector<Hashtable<String, Object>>();

    List<Object> dbArgs = new ArrayList<Object>();
    StringBuffer bufSQL = new StringBuffer();

    // A negative bucket number is treated as the first bucket.
    if (p_BktNum < 0) p_BktNum = 0;
    log.info("getting bucket info: " + p_BktSize + " : " + p_BktNum);
    
    IDataSource db = BillingManager.getBillingDB(BillingManager.getDomain());
    int dbtype = db.getType();
    
    Iterator itrEventDetail = null;
    Iterator itrAuditTrail = null;
    
    DBObject dbObj2 = null;
    RateItem rateItem = null;

    StringBuffer bufSQL2 = null;
    CADate dateObjInGMT = null;
    
    Map<String, String> idRateItemIdMap  = new HashMap<String, String>(); 
    
    Iterator itrSyschange = db.executeQuery("select id, item_id from usm_subscription_detail where request_id =?", Integer.valueOf(getRequestID()));
    StringBuilder strBuf = new StringBuilder();
    // The request ID must stay the first argument because it binds the first "?" in the query; the
    // subscription detail IDs added in the loop bind the IN placeholders in the same order.
    dbArgs.add(String.valueOf(getRequestID()));
    
    StringBuilder sb = new StringBuilder();
    while ( itrSyschange.hasNext() )
    {
      DBObject obj = (DBObject)itrSyschange.next();
      String id = obj.getString("id");
      String item_id =  obj.getString("item_id");
      
      idRateItemIdMap.put(id, item_id);
      strBuf.append(" ? ,");
      dbArgs.add(id);
      sb.append(id);
      if(itrSyschange.hasNext())
      {
        sb.append(" ");
      }
    }
    String subDetailIds = "";
    if(strBuf.length() > 0)
    {
      // This drops the trailing comma. For example, three IDs give " ? , ? , ? ".
      subDetailIds = strBuf.substring(0, strBuf.length()-1); // trim the last ","
    }
    
    bufSQL.append("select sc.id as sc_id, sc.name as sc_name, sc.type as sc_type, sc.user_id as user_id, sc.timestamp as sc_timestamp, sc.domain as domain, sc.object_id")
    .append(" from usm_system_change sc where (object_id= ? and ( name like 'CAT_REQ_%'or name like 'CAT_REQ_EMAIL'))");
    // The IN clause is added only when there is at least one subscription detail, since an empty
    // IN list is invalid SQL.
    if(subDetailIds.length() > 0)
    {
      bufSQL.append(" or ").append(" object_id in ( ").append(subDetailIds).append(" )");
    }
    // AND binds tighter than OR, so this name filter joins the IN condition just before it; when
    // the request has no subscription details it joins the first bracketed condition instead.
    bufSQL.append(" and ( name like 'BILL_SUBSCRIPTION_%' or  name like 'FORM_ITEM_CHANGE') order by sc.timestamp desc");
    
    // The offset is bucket number times size. For example, size 10 and bucket 2 skip 20 rows and
    // return at most 10.
    itrAuditTrail =  db.executeQuery(bufSQL.toString(),dbArgs,p_BktNum*p_BktSize, p_BktSize);
    
    Object[]oa1 = { String.valueOf(getRequestID()), sb.toString()};
    // get the total number of records.
    int totalCount = db.getCount();
    db.commit();
    
    Hashtable<String, Object> trailHT = null;
    
    while(itrAuditTrail.hasNext())
    {
      count++;
      trailHT = new Hashtable<String, Object>();
      trailHT.put("", "audit_trail");
      DBObject dbObj = (DBObject)itrAuditTrail.next();
      
      log.debug(" db object : " + dbObj.toString());
      
      systemChangeId = dbObj.getString("sc_id");
      
      trailHT.put("event_id", systemChangeId);
      
      systemChangeName = dbObj.getString("sc_name");
      trailHT.put("event_name", systemChangeName);
      
      systemChangeType = dbObj.getString("sc_type");
      trailHT.put("event_type", systemChangeType);
      
      timeStampGMT = dbObj.getString("sc_timestamp");
      
      dateObjInGMT = new CADate(timeStampGMT, "MM/dd/yyyy HH:mm:ss", CADate.GMT);
      
      trailHT.put("timestamp", dateObjInGMT);
      
      userId = dbObj.getString("user_id");
      objectId = dbObj.getString("object_id");
      trailHT.put("user_id", userId);
      
      // user_cn is set only for IDs that pass isValidUser.
      if(isValidUser(userId))
      {
        User usrObj = ContactHelper.getUser(userId);
        user_cn = usrObj.getCommonName();
        trailHT.put("user_cn", user_cn);
      }
      
      domain = dbObj.getString("domain");
      trailHT.put("domain",domain);
      
      bufSQL2 = new StringBuffer();
      List<String> subs = new ArrayList<String>();
      subs.add(systemChangeId);
      bufSQL2.append(" select name, new_value, old_value from usm_system_change_detail where id = ?");
      rateItem = null;
      Object [] oa = {systemChangeId};
      
      if (systemChangeName.startsWith("BILL_SUBSCRIPTION") || systemChangeName.startsWith("FORM_ITEM"))
      {
        //get the status, name, login_device, item_id
        bufSQL2.append(" and ( name = 'item_id' or name='status' or name='login_device') order by name");
        // With type 1 the detail rows come from a plain query; with type 2 they come from a stored
        // procedure that takes the change ID.
        if (dbtype == 1)
        {
          itrEventDetail = db.executeQuery(bufSQL2.toString(), subs);
        }
        else if (dbtype == 2)
        {
          itrEventDetail = db.executeStoredProcedure("usm_sp_system_change_detail_1", false, "usm_system_change_detail", 0, -1, oa);
        }
        db.commit();
        
        
        log.debug(" itrEventDetail object : " + itrEventDetail.toString());
        
        rateItemId = -1;
        if(objectId != null)
        {
          try
          {
            // Object IDs not in the subscription detail map, such as the request itself, give
            // parseInt(null), which throws. The exception is caught and logged, and rate_item_name
            // is then left unset.
            rateItemId = Integer.parseInt(idRateItemIdMap.get(objectId)); 
            rateItem  = getRateItem(db,rateItemId);
            riName = rateItem.getItemText();
            
            trailHT.put("rate_item_name", riName);
          }
          catch(Exception e)
          {
            log.error("Exception in getAuditTrail while getting rate item name for : " + rateItemId, e);
          }
        }
          
        while (itrEventDetail.hasNext())
        {
          dbObj2 = (DBObject)itrEventDetail.next();
          String property  = dbObj2.getString("name");
          
          if(property.equals("status"))
          {
            oldStatus = dbObj2.getString("old_value");
            newStatus = dbObj2.getString("new_value");
            
            trailHT.put("old_status", oldStatus);
            trailHT.put("new_status", newStatus);
          }
          else if(property.equals("item_id"))
          {
            // Because this loop runs after the lookup above, an item_id detail overrides the rate
            // item name taken from the subscription detail map.
            int itemId  = Integer.parseInt(dbObj2.getString("new_value"));
            rateItem  = getRateItem(db,itemId);
            riName = rateItem.getItemText();
            trailHT.put("rate_item_name", riName);
          }
          else if(property.equals("login_device"))
          {
              
            loginDevice  =  dbObj2.getString("new_value");
            trailHT.put("login_device", loginDevice);
          }  
        } // end of while processing property
      } // end of processing for bill_subscription_update and form_item_change
      else
      {
        if(systemChangeName.startsWith("CAT_REQ_EMAIL"))
        {
          trailHT.put("email_request_name", getName());
          bufSQL2.append(" and (name='Status' or name='RequestName' or name='emailFromUserID')");
          if (dbtype == 1)
          {
            itrEventDetail = db.executeQuery(bufSQL2.toString(), subs);
          }
          else if (dbtype == 2)
          {
            itrEventDetail = db.executeStoredProcedure("usm_sp_system_change_detail_3", false, "usm_system_change_detail", 0, -1, oa);
          }
          db.commit();
          
          String nameValue = "";
          while (itrEventDetail.hasNext())
          {
            dbObj2 = (DBObject)itrEventDetail.next();
            nameValue = dbObj2.getString("name");
            if(nameValue.equals("Status"))
            {
              newStatus = dbObj2.getString("new_value");
              trailHT.put("new_status", newStatus);
            }
            if(nameValue.equals("RequestName"))
            {
              trailHT.put("email_request_name", dbObj2.getString("new_value"));
            }
            if(nameValue.equals("emailFromUserID"))
            {
              trailHT.put("email_from_userid", dbObj2.getString("new_value"));
            }
          }
        }
        else
        {
          trailHT.put("request_name", getName());
          bufSQL2.append(" and (name='status' or name='name')");
          if (dbtype == 1)
          {
            itrEventDetail = db.executeQuery(bufSQL2.toString(), subs);
          }
          else if (dbtype == 2)
          {
            itrEventDetail = db.executeStoredProcedure("usm_sp_system_change_detail_2", false, "usm_system_change_detail", 0, -1, oa);
          }
          db.commit();
          
          String nameValue = "";
          // only the first detail record is read
          if(itrEventDetail.hasNext())
          {
            dbObj2 = (DBObject)itrEventDetail.next();
            nameValue = dbObj2.getString("name");
            if(nameValue.equals("status"))
            {
              oldStatus = dbObj2.getString("old_value");
              newStatus = dbObj2.getString("new_value");
              trailHT.put("old_status", oldStatus);
              trailHT.put("new_status", newStatus);
            }
            if(nameValue.equals("name"))
            {
              trailHT.put("request_name", dbObj2.getString("new_value"));
            }
          } // end of if processing for property = status || Name
        } // end of processing for Request
      } // end of general processing
      
      log.debug(" HT object : " + trailHT.toString());
      // add HT to vector
      vecAuditTrail.add(trailHT);
      trailHT= null;
    } // End of while count loop.

    // Both branches give p_BktNum + 1, a 1-based bucket number.
    if(p_BktNum == 0) bucketno = 1;
    else   bucketno = p_BktNum + 1;
    // get  end count and  start count
    endcount = count + (bucketno-1)*p_BktSize;
    // For example, size 10, bucket 3 and 7 rows give endcount 27 and startcount 21. For an empty
    // page, endcount is 20 and startcount is 21.
    startcount = endcount - count + 1;
    // get the total bucket count
    bucketCount = totalCount/p_BktSize;
    bucketRemainder = totalCount%p_BktSize;
    if(bucketRemainder > 0)
    {
      bucketCount++;
    }
    
    Hashtable<String, Object> countHT = new Hashtable<String, Object>();
    countHT.put("", "iccount");
    countHT.put("totalbuckets", Integer.toString(bucketCount));
    countHT.put("bucketno", Integer.toString(bucketno));
    countHT.put("endcount", Integer.toString(endcount));
    countHT.put("totalcount", Integer.toString(totalCount));
    countHT.put("startcount", Integer.toString(startcount));
    countHT.put("bucketsize", Integer.toString(p_BktSize));
    // ad countHT to vector
    vecAuditTrail.add(countHT);
    
    log.info("---------------Exit the dragonn---------------------");
    
    return (vecAuditTrail);
  }
  
  
  /**
   * getRequest returns a request business object after getting the corresponding
   * database row.
   *
   * @param p_requestID request ID
   */
  public static Request getRequest(int p_requestID) throws Exception
  {
    if (log.isDebugEnabled()) log.debug("In getRequest p_requestID=" + p_requestID);
    
    IDataSource db = BillingManager.getBillingDB(BillingManager.getDomain());
    Request reqObj = null;
    // Rows with status 0 are never returned.
    String whereClause = "request_id=? and status<>0";
    
    if (log.isDebugEnabled()) log.debug("whereClause=" + whereClause);
    
    Iterator itr = db.queryObjects("usm_request", whereClause, Arrays.asList(new Object[] { Integer.valueOf(p_requestID) }));
    
    if (itr.hasNext())
    {
      reqObj = (Request) itr.next();
    }
    
    log.debug("Done getRequest");

    // This is null when no matching row exists.
    return reqObj;
  }
  
  
  

  /**
   * Instantiates a request object with the attributes and information
   * in the database and returns it to the caller, with detailed request
   * information.
   *
   * @param p_requestId request ID as string representation
   */
  public static Request getRequestHeader(String p_requestId, boolean needcancelstate) throws Exception
  {
    return getRequestHeader(p_requestId, true, needcancelstate);
  }


  /**
   * Instantiates a request object with the attributes and information
   * in the database and returns it to the caller, with detailed request
   * information.
   *
   * @param req request object, possibly with primary key fields
   *             populated
   */
  public static Request getRequestHeader(Request req, boolean needcancelstate) throws Exception
  {
    return getRequestHeader(req, true, needcancelstate);
  }
  
 
  /**
   * Instantiates a request object with the attributes and information
   * in the database and returns it to the caller, with detailed request
   * information.
   *
   * @param p_requestId request id
   * @param usrObj logged in user
   */
  public static Request getRequestHeader(int p_requestId, LoggedInUser usrObj, boolean needcancelstate) throws Exception
  {
    // A null result from getRequest is passed on unchanged.
    Request reqObj = getRequest(p_requestId);
    return getRequestHeader(reqObj, usrObj, true, needcancelstate);
  }
  
  
  /**
   * Instantiates a request object with the attributes and information
   * in the database and returns it to the caller, with detailed request
   * information.
   *
   * @param reqObj request object
   * @param usrObj logged in user
   */

  public static Request getRequestHeader(Request reqObj, LoggedInUser usrObj, boolean needcancelstate) throws Exception
  {
    return getRequestHeader(reqObj, usrObj, true, needcancelstate);
  }
  
  /**
   * Instantiates a request object with the attributes and information
   * in the database and returns it to the caller.
   *
   * @param p_requestId request ID as string representation
   * @param detailedRequestInfo flag denoting whether detailed request
   *             information is to be included or not.
   */
  public static Request getRequestHeader(String p_requestId, boolean detailedRequestInfo, boolean needcancelstate) throws Exception
  {
    // This throws NumberFormatException when p_requestId is not numeric.
    Request reqObj = getRequest(Integer.parseInt(p_requestId));

    return getRequestHeader(reqObj, detailedRequestInfo, needcancelstate);
  }




  /**
   * Instantiates a request object with the attributes and information
   * in the database and returns it to the caller.
   *
   * @param reqObj request object, possibly with primary key fields
   *             populated
   * @param detailedRequestInfo flag denoting whether detailed request
   *             information is to be included or not.
   */
  public static Request getRequestHeader(Request reqObj, boolean detailedRequestInfo, boolean needcancelstate) throws Exception
  {
    // No logged-in user is supplied on this path.
    return getRequestHeader(reqObj, null, detailedRequestInfo, needcancelstate);
  }

  
  /**
   * Instantiates a request object with the attributes and information
   * in the database and returns it to the caller, without pending action
   * information.
   *
   * @param p_reqObj request object, possibly with primary key fields
   *             populated
   * @param loggedInUsrObj LoggedInUser 
   */
  
  public static Request getRequestHeader(Request p_reqObj, LoggedInUser loggedInUsrObj, boolean detailedRequestInfo, boolean needcancelstate) throws  Exception
  {
    // The extra flag is always false here, which leaves out pending action information.
    return getRequestHeader(p_reqObj, loggedInUsrObj, detailedRequestInfo, false, needcancelstate);
  }

    
    public static Request getRequestHeader(Request p_reqObj, LoggedInUser loggedInUsrObj, boolean detailedRequestInfo, boolean includePendingActionInfo, boolean needcancelstate) throws Exception {
        
        Request reqObj = (Request) p_reqObj.clone();
        reqObj.put("name", p_reqObj.getName());
        reqObj.put("request_id", p_reqObj.getRequestID());
        reqObj.put("comments", p_reqObj.getComments());
        reqObj.put("code", p_reqObj.getCode());
        
        fillWithConvertedDates(reqObj);
        
        if (detailedRequestInfo) {
            fillWithUserHeader(reqObj);
            
            // Adds the request field names and their values to the header.
            fillWithRequestValues(p_reqObj, reqObj);
        }
        
        Account acctBy = Account.getAccount(reqObj.getReqByAccountId());
        if (acctBy != null) {
            reqObj.put("req_by_account_label", acctBy.getLabel());
            reqObj.put("domain_for_req_by_account_id", acctBy.getTenantID());
        }
        
        Account acctFor = acctBy;
        if (acctBy != null && !acctBy.getAccountID().equals(reqObj.getReqForAccountId())) {
            acctFor = Account.getAccount(reqObj.getReqForAccountId());
        }
        
        if (acctFor != null) {
            fillWithAccountHeader(reqObj, acctFor);
            if (detailedRequestInfo) {
                fillWithManagerHeader(reqObj);
            }
        }
        
        if (loggedInUsrObj != null) {
            reqObj.put("access_control", accessControl(loggedInUsrObj, p_reqObj, needcancelstate));
            
            //Add the pending action group ID
            if (includePendingActionInfo) {
                fillWithPendingActionHeader(p_reqObj, reqObj);
            }
        }
        
        if (reqObj.getStatus() == ST_STUCK) {
            reqObj.put("oldstatus", reqObj.getRequestOldStatus(reqObj.getRequestID(), ST_STUCK));
        }
        
        // retrieve stuck status
        fillWithStuckStatus(reqObj);
        return reqObj;
    }
    
    private static void fillWithRequestValues(Request p_reqObj, Request reqObj) throws Exception {
        
        Iterator itrReqVals = p_reqObj.getRequestHeaderValues();
        while (itrReqVals.hasNext()) {
            RequestValue reqVal = (RequestValue) itrReqVals.next();
            String name = reqVal.getName();
            
            if (name.endsWith("_fdms$$")) {
                continue;
            }
            
            reqObj.put(name, reqVal.getValue());
        }
    }
    
    /**
     * Re-parses the date fields (created_date, modified_date, desired_date and completion_date)
     * with the default CADate format in GMT and puts them on the request.
     * 
     * @param reqObj
     */
    private static void fillWithConvertedDates(Request reqObj) throws Exception {
        String cdDateDefaultFormat = CADate.getDefaultFormat();
        CADate createdDateObj = reqObj.getCreatedDate();
        createdDateObj = parseDate(createdDateObj.toString(), cdDateDefaultFormat, CADate.GMT);
        reqObj.put("created_date", createdDateObj);
        
        CADate modifiedDateObj = reqObj.getModifiedDate();
        modifiedDateObj = parseDate(modifiedDateObj.toString(), cdDateDefaultFormat, CADate.GMT);
        reqObj.put("modified_date", modifiedDateObj);
        
        CADate desiredDateObj = reqObj.getDesiredCompletionDate();
        if (desiredDateObj != null) {
            desiredDateObj = parseDate(desiredDateObj.toString(), cdDateDefaultFormat, CADate.GMT);
            reqObj.put("desired_date", desiredDateObj);
        }
        
        CADate completionDateObj = reqObj.getCompletionDate();
        if (completionDateObj != null) {
            completionDateObj = parseDate(completionDateObj.toString(), cdDateDefaultFormat, CADate.GMT);
            reqObj.put("completion_date", completionDateObj);
        }
    }
    
    private static void fillWithAccountHeader(Request reqObj, Account acctFor) {
        reqObj.put("req_for_account_label", acctFor.getLabel());
        
        Tenant acctForTenant = acctFor.getTenant();
        reqObj.put("domain_for_req_for_account_id", acctForTenant.getTenantID());
        reqObj.put("domain_name_for_req_for_account_id", acctForTenant.getTenantName());
        reqObj.put("domain_path_for_req_for_account_id", acctForTenant.getPath());
    }
    
    private static void fillWithStuckStatus(Request reqObj) throws Exception {
        // retrieve stuck status
        boolean stuckStatus = getStuckStatusForRequest(reqObj.getRequestID(), reqObj);
        log.debug("Stuck Status for Request ID" + reqObj.getRequestID() + "is" + stuckStatus);
        if (stuckStatus) {
            reqObj.put("stuck_status", "1");
        } else {
            reqObj.put("stuck_status", "0");
        }
    }
    
    private static void fillWithPendingActionHeader(Request p_reqObj, Request reqObj) throws Exception {
        StringBuffer sGroups = new StringBuffer("");
        HashSet sGroupsSet = new HashSet();
        
        Iterator itrPendingAction = RequestPendingAction.getPendingActionsAssignedToGroup(p_reqObj);
        RequestPendingAction rpaObj = null;
        while (itrPendingAction.hasNext()) {
            rpaObj = (RequestPendingAction) itrPendingAction.next();
            sGroupsSet.add(rpaObj.getGroupId());
        }
        
        Iterator sGroupsItr = sGroupsSet.iterator();
        while (sGroupsItr.hasNext()) {
            sGroups.append(sGroupsItr.next()).append(",");
        }
        
        int iIsGroup = 0;
        int sGroupsLen = sGroups.length();
        if (sGroupsLen > 0) {
            sGroups.deleteCharAt(sGroupsLen - 1);
            iIsGroup = 1;
        }
        
        reqObj.put("is_group", iIsGroup);
        reqObj.put("pending_group_id", sGroups);
    }
    
    private static void fillWithManagerHeader(Request reqObj) throws Exception {
        String mgrAccountLabel = "";
        String mgrAccountId = "";
        String mgrAccountDomain = "";
        String mgrAccountDomainId = "";
        
        String reqForUsrId = reqObj.getReqForUserId();
        if (!Util.isEmpty(reqForUsrId)) {
            log.debug("req_for_user_id has a user account associated to it.");
            
            User usrForObj = ContactHelper.getUser(reqForUsrId);
            User usrForManagerObj = null;
            if (usrForObj != null) {
                reqObj.put("req_for_user_id", reqForUsrId);
                reqObj.put("req_for_user_cn", usrForObj.getCommonName());
                reqObj.put("req_for_user_email", usrForObj.getEmail());
                usrForManagerObj = usrForObj.getManager();
            }
            
            if (usrForManagerObj != null) {
                log.debug("req_for_user_id has a user manager associated to it.");
                
                Account accObj = usrForManagerObj.getRequestAccount();
                if (accObj != null) {
                    mgrAccountLabel = accObj.getLabel();
                    mgrAccountId = accObj.getAccountID();
                    
                    Tenant mgrAcctTenObj = accObj.getTenant();
                    mgrAccountDomain = mgrAcctTenObj.getTenantName();
                    mgrAccountDomainId = mgrAcctTenObj.getTenantID();
                } else {
                    log.debug("manager of req_for_user_id _does not_ have a account associated to it.");
                }
            } else {
                log.debug("req_for_user_id _does not_ have a manager associated to it.");
            }
        } else {
            log.debug("req_for_user_id field is empty.");
        }
        
        reqObj.put("manager_account_label_for_reqForAccountId", mgrAccountLabel);
        reqObj.put("manager_account_id_for_reqForAccountId", mgrAccountId);
        reqObj.put("manager_domainName_for_reqForAccountId", mgrAccountDomain);
        reqObj.put("manager_domain_for_reqForAccountId", mgrAccountDomainId);
    }
    
    private static void fillWithUserHeader(Request reqObj) throws Exception {
        String reqByUsrId = reqObj.getReqByUserId();
        User usrBy = null;
        String uuid = ContactHelper.getUserUUIDByAccount(reqObj.getReqByAccountId());
        if (uuid != null) {
            usrBy = ContactHelper.getUser(Util.getUuiDBytes(uuid));
        } else {
            usrBy = ContactHelper.getUser(reqByUsrId);
        }
        
        if (usrBy != null) {
            reqObj.put("req_by_user_id", reqByUsrId);
            reqObj.put("req_by_user_cn", usrBy.getCommonName());
            reqObj.put("req_by_user_email", usrBy.getEmail());
        }
    }
    
    private static Vector<Object> getRequests(LoggedInUser loggedInUsrObj, String p_fieldName, Collection p_fieldValue, Collection p_statusList)
            throws Exception {
        return getRequests(loggedInUsrObj, p_fieldName, p_fieldValue, null, null, p_statusList, false);
    }
    
    private static Vector<Object> getRequests(LoggedInUser loggedInUsrObj, String p_fieldName1, Collection p_fieldValue1, String p_fieldName2, Collection p_fieldValue2,
            Collection p_statusList, boolean includeDetailedRequestInfo)
            throws Exception {
        return getRequests(loggedInUsrObj, p_fieldName1, p_fieldValue1, p_fieldName2, p_fieldValue2, p_statusList, false, 0, -1, false, true, includeDetailedRequestInfo);
    }
    
    private static Vector<Object> getRequests(LoggedInUser loggedInUsrObj, String p_fieldName1, Collection p_fieldValue1, String p_fieldName2, Collection p_fieldValue2,
            Collection p_statusList, boolean useBuckets, int p_BktNum, int p_BktSize, boolean p_includeBucketCountInfo, boolean p_checkUserAccess2Request,
            boolean p_includeDetailedRequestInfo) throws Exception {
        
        String fieldValue1 = "";
        if (p_fieldValue1 != null && !p_fieldValue1.isEmpty()) {
            fieldValue1 = Util.collToSQL(p_fieldValue1);
        }
        
        String fieldValue2 = "";
        if (p_fieldValue2 != null && !p_fieldValue2.isEmpty()) {
            fieldValue2 = Util.collToSQL(p_fieldValue2);
        }
        
        String qry = "";
        if (!Util.isEmpty(p_fieldName1) && !Util.isEmpty(p_fieldName2)) {
            qry += "( req." + p_fieldName1 + " in (" + fieldValue1 + ") or req." + p_fieldName2 + " in (" + fieldValue2 + ")) ";
        } else if (!Util.isEmpty(p_fieldName1)) {
            qry += "req." + p_fieldName1 + " in (" + fieldValue1 + ") ";
        } else if (!Util.isEmpty(p_fieldName2)) {
            qry += "req." + p_fieldName2 + " in (" + fieldValue2 + ") ";
        }
        
        String statusList = "";
        if (p_statusList != null && !p_statusList.isEmpty()) {
            statusList = Util.collToSQL(p_statusList);
            String sNot = "";
            // a leading '!' entry negates the status list
            if (statusList.startsWith("'!',")) {
                sNot = " not ";
                statusList = statusList.substring(4);
            }
            qry += "and req.status" + sNot + " in (" + statusList + ")";
        }
        
        return getRequests(loggedInUsrObj, qry, useBuckets, p_BktNum, p_BktSize, p_includeBucketCountInfo, p_checkUserAccess2Request, p_includeDetailedRequestInfo, false,
                new Vector());
    }
    
    public static Vector<Object> getRequests(LoggedInUser loggedInUsrObj, String p_SearchQry) throws Exception {
        return getRequests(loggedInUsrObj, p_SearchQry, false, 0, -1, false, true, false, false, new Vector());
    }
    
    public static Vector<Object> getRequests(LoggedInUser loggedInUsrObj, String p_SearchQry, int p_BktNum, int p_BktSize) throws Exception {
        return getRequests(loggedInUsrObj, p_SearchQry, true, p_BktNum, p_BktSize, true, true, true, false, new Vector());
    }
    
    public static Vector<Object> getRequests(LoggedInUser loggedInUsrObj, String p_SearchQry, int p_BktNum, int p_BktSize, boolean includeBucketCountInfo,
            boolean checkUserAccess2Request) throws Exception {
        return getRequests(loggedInUsrObj, p_SearchQry, true, p_BktNum, p_BktSize, includeBucketCountInfo, checkUserAccess2Request, true, true, new Vector());
    }
    
    private static Vector<Object> getRequests(LoggedInUser loggedInUsrObj, String p_SearchQry, boolean useBuckets, int p_BktNum, int p_BktSize,
            boolean includeBucketCountInfo, boolean checkUserAccess2Request, boolean includeDetailedRequestInfo, boolean includePendingActionInfo, Vector vecGroups)
            throws Exception {
        if (log.isDebugEnabled()) {
            log.debug("In getRequests");
            log.debug("p_SearchQry:" + p_SearchQry);
            log.debug("p_BktNum:" + p_BktNum);
            log.debug("p_BktSize:" + p_BktSize);
        }
        
        int bktNum = -1;
        if (p_BktNum < 0) {
            bktNum = 0;
        } else {
            bktNum = p_BktNum;
        }
        
        int bktSize = -1;
        if (p_BktSize < 0) {
            bktSize = 0;
        } else {
            bktSize = p_BktSize;
        }
        
        IDataSource db = BillingManager.getBillingDB(BillingManager.getDomain());
        
        boolean emptySearchQuery = Util.isEmpty(p_SearchQry);
        boolean isPreparedStmt = false;
        
        StringBuffer whereSQL = new StringBuffer(" usm_request.request_id in (select distinct req.request_id from ");
        whereSQL.append("usm_request").append(" req ");
        whereSQL.append("where");
        whereSQL.append(" req.status not in ( ").append(0).append(",").append(ST_WEBSTORE_NOT_SUBMITTED).append(" )");
        
        if (!emptySearchQuery) {
            whereSQL.append(" and ( ").append(p_SearchQry).append(" ))");
            
            isPreparedStmt = p_SearchQry.indexOf('?') >= 0;
        } else {
            whereSQL.append(")");
        }
        
        whereSQL.append(" order by usm_request.request_id desc");
        
        Iterator dbIter = null;
        if (isPreparedStmt) {
            dbIter = db.queryObjects("usm_request", whereSQL.toString(), vecGroups);
        } else {
            dbIter = db.queryObjects("usm_request", whereSQL.toString());
        }
        db.commit();
        
        Vector<Object> objVec = new Vector<Object>();
        int count = 1;
        Request reqObj = null;
        
        int tmpStartCount = p_BktNum * p_BktSize + 1;
        int tmpEndCount = tmpStartCount + p_BktSize;
        int startcount = -1;
        int endcount = -1;
        ArrayList<Integer> requestIdList = new ArrayList<Integer>();
        Vector<Request> reqVec = new Vector<Request>();
        while (dbIter.hasNext()) {
            reqObj = (Request) dbIter.next();
            
            if (!loggedInUsrObj.hasAccessToRequest(reqObj)) {
                log.debug("no access ..continue");
                continue;
            }
            
            if (useBuckets && (count < tmpStartCount || count >= tmpEndCount)) {
                count++;
                continue;
            }
            
            if (startcount == -1) {
                startcount = count;
                log.trace("startcount= " + startcount);
            }
            
            if (includeDetailedRequestInfo) {
                Request requestHeader = getRequestHeader(reqObj, loggedInUsrObj, false, includePendingActionInfo);
                reqVec.add(requestHeader);
                requestIdList.add(requestHeader.getRequestID());
            } else {
                // retrieve stuck status
                fillWithStuckStatus(reqObj);
                reqVec.add(reqObj);
            }
            
            endcount = count;
            ++count;
        }
        
        if (includeDetailedRequestInfo) {
            fillWithMixedStatusIndicator(reqVec, requestIdList);
        }
        
        objVec.addAll(reqVec);
        
        if (includeBucketCountInfo) {
            int totalCount = count - 1;
            int bucketCount = 0;
            int bucketRemainder = 0;
            if (bktSize > 0) {
                bucketCount = totalCount / bktSize;
                bucketRemainder = (totalCount % bktSize);
            }
            
            if (bucketRemainder > 0) {
                bucketCount++;
            }
            
            Hashtable<String, String> countHT = new Hashtable<String, String>();
            countHT.put("", "iccount");
            countHT.put("totalbuckets", Integer.toString(bucketCount));
            countHT.put("bucketno", Integer.toString(bktNum + 1));
            countHT.put("endcount", Integer.toString(endcount));
            countHT.put("totalcount", Integer.toString(totalCount));
            countHT.put("startcount", Integer.toString(startcount));
            countHT.put("bucketsize", Integer.toString(p_BktSize));
            objVec.add(countHT);
        }
        
        return objVec;
    }
    
    public static Vector getListByRequesterAccount(LoggedInUser loggedInUsrObj, Collection p_ReqByAccounts) throws Exception {
        return getRequests(loggedInUsrObj, "req_by_account_id", p_ReqByAccounts, null);
    }
    
    public static Vector getListByRequesterAccount(LoggedInUser loggedInUsrObj, Collection p_ReqByAccounts, Collection p_statusList) throws Exception {
        return getRequests(loggedInUsrObj, "req_by_account_id", p_ReqByAccounts, p_statusList);
    }
    
    public static Vector getListByRequesterUser(LoggedInUser loggedInUsrObj, Collection p_ReqByUsers) throws Exception {
        return getRequests(loggedInUsrObj, "req_by_user_id", p_ReqByUsers, null);
    }
    
    public static Vector getListByRequesterUser(LoggedInUser loggedInUsrObj, Collection p_ReqByUsers, Collection p_statusList) throws Exception {
        return getRequests(loggedInUsrObj, "req_by_user_id", p_ReqByUsers, p_statusList);
    }
    
    public static Vector getListByBillableAccount(LoggedInUser loggedInUsrObj, Collection p_ReqForBillableAccounts) throws Exception {
        return getRequests(loggedInUsrObj, "req_for_account_id", p_ReqForBillableAccounts, null);
    }
    
    public static Vector getListByBillableAccount(LoggedInUser loggedInUsrObj, Collection p_ReqForBillableAccounts, Collection p_statusList) throws Exception {
        return getRequests(loggedInUsrObj, "req_for_account_id", p_ReqForBillableAccounts, p_statusList);
    }
    
    public static Vector getListByBillableUser(LoggedInUser loggedInUsrObj, Collection p_ReqForUsers) throws Exception {
        return getRequests(loggedInUsrObj, "req_for_user_id", p_ReqForUsers, null);
    }
    
    public static Vector getListByBillableUser(LoggedInUser loggedInUsrObj, Collection p_ReqForUsers, Collection p_statusList) throws Exception {
        return getRequests(loggedInUsrObj, "req_for_user_id", p_ReqForUsers, p_statusList);
    }
    
    public static Vector getListByAccount(LoggedInUser loggedInUsrObj, Collection p_ReqByAccounts) throws Exception {
        return getListByAccount(loggedInUsrObj, p_ReqByAccounts, false, 0, -1, false, true, false);
    }
    
    public static Vector getListByAccount(LoggedInUser loggedInUsrObj, Collection p_ReqByAccounts, boolean useBuckets, int p_bktNum, int p_bktSize,
            boolean includeBucketInfo, boolean checkUserAccess2Request, boolean includeDetailedRequestInfo) throws Exception {
        return getListByAccount(loggedInUsrObj, p_ReqByAccounts, null, useBuckets, p_bktNum, p_bktSize, includeBucketInfo, checkUserAccess2Request,
                includeDetailedRequestInfo);
    }
    
    public static Vector getListByAccount(LoggedInUser loggedInUsrObj, Collection p_ReqByAccounts, Collection p_StatusList, boolean useBuckets, int p_bktNum,
            int p_bktSize, boolean includeBucketInfo, boolean checkUserAccess2Request, boolean includeDetailedRequestInfo) throws Exception {
        return getRequests(loggedInUsrObj, "req_by_account_id", p_ReqByAccounts, "req_for_account_id", p_ReqByAccounts, p_StatusList, useBuckets, p_bktNum, p_bktSize,
                includeBucketInfo, checkUserAccess2Request, includeDetailedRequestInfo);
    }
    
    public static Vector getListByUser(LoggedInUser loggedInUsrObj, Collection p_ReqByUsers) throws Exception {
        return getListByUser(loggedInUsrObj, p_ReqByUsers, false, 0, -1, false, true, false);
    }
    
    public static Vector getListByUser(LoggedInUser loggedInUsrObj, Collection p_ReqByUsers, boolean useBuckets, int p_bktNum, int p_bktSize,
            boolean includeBucketInfo, boolean checkUserAccess2Request, boolean includeDetailedRequestInfo) throws Exception {
        return getRequests(loggedInUsrObj, "req_by_user_id", p_ReqByUsers, "req_for_user_id", p_ReqByUsers, null, useBuckets, p_bktNum, p_bktSize, includeBucketInfo,
                checkUserAccess2Request, includeDetailedRequestInfo);
    }
    
    public static Vector getList(LoggedInUser loggedInUsrObj, Collection p_ReqByUsers, Collection p_ReqForAccounts, boolean useBuckets, int p_bktNum, int p_bktSize,
            boolean includeBucketInfo, boolean checkUserAccess2Request, boolean includeDetailedRequestInfo) throws Exception {
        return getList(loggedInUsrObj, p_ReqByUsers, p_ReqForAccounts, useBuckets, p_bktNum, p_bktSize, includeBucketInfo, checkUserAccess2Request,
                includeDetailedRequestInfo, null);
    }

	/**
	 * Searches requests based on request field values.
	 * 
	 * @param p_ReqByUsers
	 *            This list of username/account_id to search for as the by user.
	 *            Pass an empty array or null if not required
	 * @param p_ReqForAccounts
	 *            This list of account_ids to search for as the for account.
	 *            Pass an empty array or null if not required
	 * @param colStatusList
	 *            This list of request statuses to include in the search. Pass an
	 *            empty array or null if not required
	 * @return Returns a list of requests that match the passed in search
	 *         criteria
	 * @throws Exception
	 */
	public static Vector getList(LoggedInUser loggedInUsrObj,
			Collection p_ReqByUsers, Collection p_ReqForAccounts,
			boolean useBuckets, int p_bktNum, int p_bktSize,
			boolean includeBucketInfo, boolean checkUserAccess2Request,
			boolean includeDetailedRequestInfo, Collection colStatusList)
			throws Exception {

		return getRequests(loggedInUsrObj, "req_by_user_id",
				p_ReqByUsers, "req_for_account_id",
				p_ReqForAccounts, colStatusList, useBuckets, p_bktNum,
				p_bktSize, includeBucketInfo, checkUserAccess2Request,
				includeDetailedRequestInfo);
	}

	public static Vector getList(LoggedInUser loggedInUsrObj,
			Collection p_ReqByUsers, Collection p_ReqForAccounts,
			boolean useBuckets, int p_bktNum, int p_bktSize,
			boolean includeBucketInfo, boolean checkUserAccess2Request,
			boolean includeDetailedRequestInfo, Collection colStatusList,
			String offeringID) throws Exception {

		return getRequests(loggedInUsrObj, "req_by_user_id",
				p_ReqByUsers, "req_for_account_id",
				p_ReqForAccounts, colStatusList, useBuckets, p_bktNum,
				p_bktSize, includeBucketInfo, checkUserAccess2Request,
				includeDetailedRequestInfo, offeringID);
	}

	private static Vector getRequests(LoggedInUser loggedInUsrObj,
			String p_fieldName1, Collection p_fieldValue1,
			String p_fieldName2, Collection p_fieldValue2,
			Collection p_statusList, boolean useBuckets, int p_BktNum,
			int p_BktSize, boolean p_includeBucketCountInfo,
			boolean p_checkUserAccess2Request, boolean p_includeDetailedRequestInfo,
			String offeringID) throws Exception {
		String fieldValue1 = "";
		if (p_fieldValue1 != null && !p_fieldValue1.isEmpty()) {
			fieldValue1 = Util.collToSQL(p_fieldValue1);
		}

		String fieldValue2 = "";
		if (p_fieldValue2 != null && !p_fieldValue2.isEmpty()) {
			fieldValue2 = Util.collToSQL(p_fieldValue2);
		}

		/***** WHERE CLAUSE *****/
		String qry = "";
		// When both field names are given, a request matches on either the by-user or the
		// for-account list.
		if ((!Util.isEmpty(p_fieldName1)) && (!Util.isEmpty(p_fieldName2))) {
			qry += "( " + p_fieldName1 + " in (" + fieldValue1 + ") or "
					+ p_fieldName2 + " in (" + fieldValue2 + ")) ";
		} else if (!Util.isEmpty(p_fieldName1)) {
			qry += p_fieldName1 + " in (" + fieldValue1 + ") ";
		} else if (!Util.isEmpty(p_fieldName2)) {
			qry += p_fieldName2 + " in (" + fieldValue2 + ") ";
		}

		/**** Take care of filter on list of statuses ****/
		String statusList = "";
		if (p_statusList != null && !p_statusList.isEmpty()) {
			statusList = Util.collToSQL(p_statusList);
			String sNot = "";

			// a leading '!' entry negates the status filter
			if (statusList.startsWith("'!',")) {
				sNot = " not ";
				// Strips the leading "'!'," (4 characters). Example: "'!','2','3'" becomes
				// "'2','3'" and the clause turns into "status not in ('2','3')".
				statusList = statusList.substring(4);
			}
			qry += "and status" + sNot + " in (" + statusList + ")";
		}

		return Request.getRequests(loggedInUsrObj, qry, useBuckets, p_BktNum,
				p_BktSize, p_includeBucketCountInfo, p_checkUserAccess2Request,
				p_includeDetailedRequestInfo, false, offeringID);
	}

	/**
	 * Search requests of the given offering based on the passed in search
	 * query. Requests are returned in descending request id order.
	 * 
	 * @param p_SearchQry
	 *            Search query to be passed in.
	 * @param includeBucketCountInfo
	 *            Boolean, true to append the bucket and count information
	 *            along with the bucketed list; false to return just the
	 *            bucketed list of results
	 * @param includeDetailedRequestInfo
	 *            Boolean, true to return the extracted request with row level
	 *            detail added to the returned request vector; false to return
	 *            just the request rows that match the search criteria
	 * @return Returns a vector of request detail objects or Request header
	 *         details
	 * @throws Exception
	 */
	private static Vector getRequests(LoggedInUser loggedInUsrObj,
			String p_SearchQry, boolean useBuckets, int p_BktNum, int p_BktSize,
			boolean includeBucketCountInfo, boolean checkUserAccess2Request,
			boolean includeDetailedRequestInfo, boolean includePendingActionInfo, String offeringID)
			throws Exception {

		// A negative bucket number or size is treated as 0.
		int bktNum = -1;
		if (p_BktNum < 0) {
			bktNum = 0;
		} else {
			bktNum = p_BktNum;
		}
		int bktSize = -1;
		if (p_BktSize < 0) {
			bktSize = 0; /* Defaults to all */
		} else {
			bktSize = p_BktSize;
		}

		IDataSource db = BillingManager
				.getBillingDB(BillingManager.getDomain());
		boolean emptySearchQuery = Util.isEmpty(p_SearchQry);

		StringBuffer whereSQL = new StringBuffer(
				" usm_request.request_id in (select distinct request_id from ")
				.append("usm_subscription_detail");

        // offeringID must be a numeric string. A non-numeric value throws NumberFormatException
        // here, before any query runs.
        whereSQL.append(" where offering_id= ").append(Long.parseLong(offeringID.trim())).append(" and request_id is not null and ");
		// Subscription detail rows with status 0 or 101 never qualify a request for the offering
		// list.
		whereSQL.append(" status not in ( ")
				.append(0).append(",")
				.append(ST_WEBSTORE_NOT_SUBMITTED).append(" )");
		if (!emptySearchQuery) {
			// The first ')' closes the caller's search group and the second closes the subselect
			// opened above. Without a search query, only the subselect is closed.
			whereSQL.append(" and ( ").append(p_SearchQry).append(" ))");
		} else {
			whereSQL.append(")");
		}
		// Descending request id order keeps bucket positions stable, with the newest requests on
		// the first page.
		whereSQL.append(" order by  request_id desc");
		Iterator dbIter = null;
		dbIter = db.queryObjects("usm_request", whereSQL.toString());
		db.commit();

		Vector reqVec = new Vector();
		int count = 1;
		Request reqObj = null;
		// Bucket bounds are 1-based positions among the accessible rows, with the end exclusive.
		// Example: bucket 2 of size 10 gives tmpStartCount 21 and tmpEndCount 31, so rows 21 to 30
		// are returned.
		int tmpStartCount = (p_BktNum * p_BktSize) + 1;
		int tmpEndCount = tmpStartCount + p_BktSize;
		int startcount = -1;
		int endcount = -1;

		// count only advances for requests the user can access, so skipped rows never shift a page
		// or add to totalcount.
		while (dbIter.hasNext()) {
			reqObj = (Request) dbIter.next();
			// Check to make sure the requests are
			// accessible by this logged in user.
			if (!loggedInUsrObj.hasAccessToRequest(reqObj)) {
				continue;
			}

			if (!useBuckets
					|| (count >= tmpStartCount && count < tmpEndCount)) {
				// startcount and endcount stay -1 when no accessible row falls inside the bucket.
				if (startcount == -1) {
					startcount = count;
                    log.trace("startcount= "+startcount);
				}
				if (includeDetailedRequestInfo) {
					reqVec.add(Request.getRequestHeader(reqObj, loggedInUsrObj,
							false, includePendingActionInfo));
				} else {
					// Just build up from the single retrieval
					// that's within the scope defined by the search query
                    boolean stuckStatus = getStuckStatusForRequest(reqObj.getRequestID());
                    if (stuckStatus) {
                        reqObj.put("stuck_status","1");
                    } else {
                        reqObj.put("stuck_status","0");
                    }
                    reqVec.add(reqObj);
				}
				endcount = count;
			}
			count++;
		}

		if (includeBucketCountInfo) {
			int totalCount = count - 1; /* Get the actual count of items */
			int bucketCount = 0;
			int bucketRemainder = 0;
			if (bktSize > 0) {
				// Partial buckets round up. Example: 25 rows with size 10 give 2 full buckets and
				// remainder 5, so totalbuckets is 3. With a bucket size of 0, totalbuckets stays
				// 0.
				bucketCount = totalCount / bktSize;
				bucketRemainder = totalCount % bktSize;
			}
			if (bucketRemainder > 0) {
				bucketCount++;
			}

			String offeringName = ServiceOfferingHelper.getOffering(offeringID, true).getOfferingName();

			Hashtable countHT = new Hashtable();
			countHT.put("offeringID", offeringID);
			countHT.put("offeringname", offeringName);
			countHT.put("", "iccount");
			countHT.put("totalbuckets", Integer.toString(bucketCount));
			// bktNum is 0-based, but bucketno is reported 1-based.
			countHT.put("bucketno", Integer.toString(bktNum + 1));
			countHT.put("endcount", Integer.toString(endcount));
			countHT.put("totalcount", Integer.toString(totalCount));
			countHT.put("startcount", Integer.toString(startcount));
			countHT.put("bucketsize", Integer.toString(p_BktSize));

			reqVec.add(countHT);
		}

		return reqVec;
	}

	/**
	 * This function retrieves requests with pending actions based on the passed in
     * user object, for both the user and the user's groups.
	 * 
     * @param loggedInUserObj
     *            User which will be used to check for access to request attributes
	 * @param p_usrObj
	 *            User object looking for pending requests on behalf of.
	 * @return Returns a vector of request detail objects or Request header
	 *         details
	 * @throws Exception
	 */
	public static Vector getPendingActionList(LoggedInUser loggedInUserObj,
			User p_usrObj) throws Exception {
		// Default the pending action type filter to 3 for All
		return getPendingActionList(loggedInUserObj, p_usrObj, false, 0, -1,
				false, false, null, "3");
	}

	/**
	 * This function retrieves requests with pending actions based on the passed in
     * parameters.
	 * 
     * @param loggedInUserObj
     *            User which will be used to check for access to request attributes
	 * @param p_usrObj
	 *            User object of the user being searched for
	 * @param includeBucketCountInfo
	 *            Boolean, true to append the bucket and count information
	 *            along with the bucketed list; false to return just the
	 *            bucketed list of results
	 * @param includeDetailedRequestInfo
	 *            Boolean, true to return the extracted request with row level
	 *            detail added to the returned request vector; false to return
	 *            just the request rows that match the search criteria
     * @param p_PendingActionFilter
     *            Indicates the group or user to search for pending action requests. <br><br>
     * If not passed then the requests with pending action of the user or the user's groups (if any) 
     * will be retrieved.
	 * @param p_PendingActionType
     *            Indicates the type of pending actions to search for.<br><br>
     * Allowed pending action types include:<br><br>
     * 1 -> User <br>
     * 2 -> Group <br>
     * 3 -> Both <br>
	 * @return Returns a vector of request detail objects or Request header
	 *         details
	 * @throws Exception
	 */
	public static Vector getPendingActionList(LoggedInUser loggedInUserObj,
			User p_usrObj, boolean useBuckets, int p_bktNum, int p_bktSize,
			boolean includeBucketCountInfo, boolean includeDetailedRequestInfo,
			String p_PendingActionFilter, String p_PendingActionType)
			throws Exception {

		log.trace("In getPendingActionList");
		String sUserID = p_usrObj.getUserID();
		StringBuffer sAllGroups = null;
		Vector vecGroups = null;

		// p_PendingActionType must not be null, since equalsIgnoreCase is called on it. Type "1"
		// or "2" only narrows the search when a non-empty filter is passed. Any other case
		// searches the user and all of the user's groups.
		if (!"".equalsIgnoreCase(p_PendingActionType)
				&& p_PendingActionType.equalsIgnoreCase("1")
				&& !"".equalsIgnoreCase(p_PendingActionFilter)) {
			/**************************************
			 * UserID based search if the logged in user has passed in a filter
			 **************************************/
			sAllGroups = new StringBuffer("( rpa.user_id = '"
					+ (p_PendingActionFilter == null ? null : p_PendingActionFilter.replace("'", "''"))
					+ "' )");
			sAllGroups.append(" ) ");

		} else if (!"".equalsIgnoreCase(p_PendingActionType)
				&& p_PendingActionType.equalsIgnoreCase("2")
				&& !"".equalsIgnoreCase(p_PendingActionFilter)) {
			/**************************************
			 * GroupID based search if the logged in user has passed in a filter
			 **************************************/

			vecGroups = new Vector();
			// The group id is not inlined. It travels in vecGroups to be bound to the single '?'
			// placeholder.
			vecGroups.add(p_PendingActionFilter);
			sAllGroups = new StringBuffer("( rpa.group_id in ( ");
			sAllGroups.append("?");
			sAllGroups.append(" ) )");
			sAllGroups.append(" ) ");

		} else {
			/**************************************
			 * Search pending actions by user AND groups
			 **************************************/
			sAllGroups = new StringBuffer("( rpa.user_id = '"
					+ (sUserID == null ? null : sUserID.replace("'", "''"))
					+ "' )");
			// One '?' is emitted per group, in the same order as vecGroups, so placeholders and
			// values line up. With no groups, only the user clause remains.
			vecGroups = p_usrObj.getEiamGroups();
			int vecGroupSize = vecGroups.size();
			for (int i = 0; i < vecGroups.size(); i++) {
				if (i == 0) {
					sAllGroups.append(" or ( rpa.group_id in ( ");
				}
				sAllGroups.append("?");
				if (i == vecGroupSize - 1) {
					sAllGroups.append(" ) )");
				} else {
					sAllGroups.append(", ");
				}
			}
			sAllGroups.append(" ) ");

		}

		StringBuffer qryBuf = new StringBuffer();

		qryBuf.append(" req.request_id").append(" in ");
		qryBuf.append(" (select distinct rpa.request_id ");
		qryBuf.append(" from usm_request_pending_action rpa ");
		// Only pending actions with status 1 or 5 count as pending.
		qryBuf.append(" where rpa.status").append(" in (")
				.append(1).append(",")
				.append(5).append(")");
		qryBuf.append(" and ( ").append(sAllGroups).append(" ) ");

		return getRequests(loggedInUserObj, qryBuf.toString(), useBuckets,
				p_bktNum, p_bktSize, includeBucketCountInfo, false,
				includeDetailedRequestInfo, true, vecGroups);
	}

	public static Vector<Object> getRequestsByRateItemID(LoggedInUser loggedInUserObj,
		int rateItemID, boolean useBuckets, int p_bktNum, int p_bktSize, boolean includeBucketCountInfo,
		boolean includeDetailedRequestInfo) throws Exception {

		Account raObj = loggedInUserObj.getRequestAccount();
		String sReqAcctID = "";
		if (raObj != null) {
			sReqAcctID = raObj.getAccountID();
		}
		StringBuffer qryBuf = new StringBuffer();
		qryBuf.append(" req.request_id").append(" in ");
		qryBuf.append(" (select distinct sd.request_id ");
		qryBuf.append(" from usm_subscription_detail sd ");
		qryBuf.append(" where account_no = ").append(sReqAcctID);
		qryBuf.append(" and sd.request_id is not null ");
		// A line item qualifies when its status is 200 or above, or exactly 2, 6 or 7, and it
		// belongs to the logged in user's request account.
		qryBuf.append(" and ( sd.status >= ")
				.append(ST_SUBMITTED).append(" or sd.status in ( ")
				.append(2).append(", ")
				.append(6).append(", ")
				.append(7).append(" )) ");

		qryBuf.append(" and sd.item_id")
			  .append(" = ").append(rateItemID).append(") ");

		return getRequests(loggedInUserObj, qryBuf.toString(), useBuckets,
				p_bktNum, p_bktSize, includeBucketCountInfo, true,
				includeDetailedRequestInfo, true, new Vector());
	}



	/**
	 * Delete this request and unsubscribe any line items attached to this
	 * request.
	 * 
	 * @param loggedInUsrObj
	 *            The user performing the delete.
	 * @throws Exception
	 *             Exception is thrown if the request could not be deleted. That
	 *             is, one or more line items could not be unsubscribed
	 */
	public void deleteRequest(LoggedInUser loggedInUsrObj) throws Exception {
		log.trace("In deleteRequest...");

		IDataSource db = BillingManager
				.getBillingDB(BillingManager.getDomain());

		log.trace("Fetching BillingAccount object...");
		BillingAccount ba = BillingAccount.getBillingAccount(db,
				getReqForAccountId());

		log.trace("Unsubscribing request line items...");
		Subscriptions sdh = new Subscriptions(db);
		sdh.setLoggedInUser(loggedInUsrObj);
		setLoggedInUser(loggedInUsrObj);

		// An empty request is simply marked deleted (status 0). Attachments, notes and pending
		// actions are removed only in the non-empty branch.
		Vector reqLineItemVec = getRequestLineItems();
		if (reqLineItemVec.isEmpty()) {
			log.trace("Delete an empty request...Set request status to deleted");
			setStatus(ST_DELETED);
			setLoggedInUser(loggedInUsrObj);
			save();
		} else {
			log.trace("Deleting a non-empty request...Unsubscribe existing request line items...");
			Iterator reqLineItemIter = reqLineItemVec.iterator();
			SubscriptionDetails sdObj = null;
			while (reqLineItemIter.hasNext()) {
				sdObj = (SubscriptionDetails) reqLineItemIter.next();
				sdObj.setLoggedInUserObject(loggedInUsrObj);
				sdObj.setLoggedInUserID(loggedInUsrObj.getUserID());
				sdObj.setLoggedInUserDevice(loggedInUsrObj.getLoggedInDevice());
				// Every line item is unsubscribed before the single save below, so all
				// unsubscriptions are written together.
				sdh.unsubscribe(ba, sdObj.getID());

			}
			sdh.save(false);

			/**
			 * Once all the line items are unsubscribed, set the overall header
			 * status to deleted if it was reset.
			 ***/
			int overallStatus = getOverallStatus();

			log.trace("Delete request if the overall header status is reset to Not Submitted. Overall Status"
					+ overallStatus);
			if (overallStatus == ST_NOT_SUBMITTED
					|| overallStatus == ST_WEBSTORE_NOT_SUBMITTED) {
				setStatus(ST_DELETED);
				setLoggedInUser(loggedInUsrObj);
				save();
			}

			log.trace("Delete any outstanding attachments and notes...");
			CPortal cportal = new CPortal();
			cportal.deleteDocumentsByRequestId(this.getRequestID(),
					loggedInUsrObj);
			Notes.removeNoteByRequestId(this.getRequestID());
			
			log.trace("Delete any outstanding pending action items...");
			RequestPendingAction.deletePendingActions(this.getRequestID());
			
		}
		// Both branches end in this one commit.
		db.commit();
		db = null;
		log.trace("Done deleteRequest");
	}

	/**
	 * Delete the request and unsubscribe any line items attached to this
	 * request. This interface is static and can be used if the request object
	 * is not already in memory.
	 * 
	 * @param p_RequestID
	 *            Delete the request id passed in. If the request id does not
	 *            exist, nothing is deleted.
	 * @throws Exception
	 *             Exception is thrown if the request could not be deleted. That
	 *             is, the request id is not a number or one or more line items
	 *             could not be unsubscribed
	 */
	public static void deleteRequest(LoggedInUser loggedInUsrObj,
			String p_RequestID) throws Exception {
		if (log.isTraceEnabled()) {
			log.trace("In Request.deleteRequest...");
			log.trace("p_requestID: " + p_RequestID);
			log.trace("Fetching Request object...");
		}

		// A non-numeric id throws NumberFormatException. An id with no matching request is only
		// logged.
		int reqID = Integer.parseInt(p_RequestID);
		Request req = Request.getRequest(reqID);
		if (req != null) {
			req.deleteRequest(loggedInUsrObj);
		} else {
			log.info("Request object with Id, " + reqID + ", not found!");
		}

		log.trace("Done Request.deleteRequest");
	}

	/**
	 * Delete requests and unsubscribe any line items attached to these requests.
	 * This interface is static and can be used if the context request object
	 * may not already be in memory.
	 * 
	 * @param p_ListOfRequestIDs
	 *            A list of request ids to delete, as a Collection of Strings
	 * @throws Exception
	 *             Exception is thrown if any one of the request could not be
	 *             deleted. That is, one or more line items could not be
	 *             unsubscribed
	 */
	public static void deleteRequests(LoggedInUser loggedInUsrObj,
			Collection p_ListOfRequestIDs) throws Exception {
		log.trace("In deleteRequests...");
		log.trace("p_ListOfRequestIDs: " + p_ListOfRequestIDs.toString());

		Iterator reqIdListIter = p_ListOfRequestIDs.iterator();
		String reqId = "";
		// Each request is deleted and committed in turn. An exception stops the loop, leaving the
		// earlier requests already deleted and the later ones untouched.
		while (reqIdListIter.hasNext()) {
			
            log.trace("In deleteRequests...");
			reqId = (String) reqIdListIter.next();		
			Request.deleteRequest(loggedInUsrObj, reqId);
		}

		log.trace("Done deleteRequests");
	}

	/**
	 * Determine the new status of one or more requests. This call is to be
	 * done if user authentication is not needed.
	 * 
	 * @param p_ListOfRequestIDs
	 *            A list of request ids, as a Collection of Integers, to check
	 *            and set status on. Request ids that are not found are skipped.
	 * @throws Exception
	 */
	public static void checkAndSetStatus(Collection p_ListOfRequestIDs)
			throws Exception {
		log.trace("In Request.checkAndSetStatus...");
		log.trace("p_ListOfRequestIDs: " + p_ListOfRequestIDs.toString());

		Iterator reqIdListIter = p_ListOfRequestIDs.iterator();
		Request reqObj = null;
		int reqId = -1;
		while (reqIdListIter.hasNext()) {
			// Ids must be Integers. Any other element type throws ClassCastException.
			reqId = ((Integer) reqIdListIter.next()).intValue();
			log.trace("Next Request.checkAndSetStatus(" + reqId);
			reqObj = getRequest(reqId);
			if (reqObj != null) {
				reqObj.checkAndSetStatus();
			}
		}

		log.trace("Done Request.checkAndSetStatus");
	}

	/**
	 * Determine the new status of one or more requests on behalf of the given
	 * user.
	 * 
	 * @param loggedInUsrObj
	 *            user that is changing the status
	 * @param p_ListOfRequestIDs
	 *            A list of request ids, as a Collection of Integers, to check
	 *            and set status on. Request ids that are not found are skipped.
	 * @throws Exception
	 */
	public static void checkAndSetStatus(LoggedInUser loggedInUsrObj,
			Collection p_ListOfRequestIDs) throws Exception {
		log.trace("In Request.checkAndSetStatus...");
		log.trace("p_ListOfRequestIDs: " + p_ListOfRequestIDs.toString());

		Iterator reqIdListIter = p_ListOfRequestIDs.iterator();
		Request reqObj = null;
		int reqId = -1;
		while (reqIdListIter.hasNext()) {
			reqId = ((Integer) reqIdListIter.next()).intValue();
			log.trace("Next Request.checkAndSetStatus(" + reqId);
			reqObj = getRequest(reqId);
			if (reqObj != null) {
				// Unlike the overload without a user, this one attaches the user before the status
				// is recalculated.
				reqObj.setLoggedInUser(loggedInUsrObj);
				reqObj.checkAndSetStatus();
			}
		}

		log.trace("Done Request.checkAndSetStatus");
	}

	/**
	 * This method validates if the logged In user has Access Permission for the
	 * action indicated by the sAccessType String Variable
	 * 
	 * @param userObj
	 *            the logged in user
	 * @param sAccessType
	 *            the request access type looked up in the billing configuration
	 * @return ACCESS_GRANTED if one of the user's roles is granted, otherwise
	 *         ACCESS_DENIED
	 */
	public static Integer ValidatePermission(LoggedInUser userObj,
			String sAccessType) {
		String sGrantedRoles;
		// Stays ACCESS_DENIED unless some role matches.
		Integer iPermission = ACCESS_DENIED;
		Vector vecGrantedRoles;

		String loggedInUserCatalogBU = BillingConfig.getCatalogBusinessUnit(
				userObj.getLoggedInTenant(), true);

		// step1 - get granted roles vector.
		BillingConfig bc = new BillingConfig();
		BillingConfigObject bco = bc.getBillingConfigObject(
				loggedInUserCatalogBU,
				"request", sAccessType);
		sGrantedRoles = bco.getValue();
		vecGrantedRoles = Util.getArgs(sGrantedRoles);
		log.debug(" Allowable Roles Vector for: " + sAccessType + " - "
				+ vecGrantedRoles.toString());

		// step2 - check for user roles matching granted roles
		List roles = userObj.getLoggedInRoles();
		Iterator i = roles.iterator();
		while (i.hasNext()) {
			// Roles are lower-cased before the lookup, so only lower-case entries in the
			// configured role list can match. Any single match grants access.
			String role = ((String) i.next()).toLowerCase();
			log.debug(" Checking Role: " + role);
			if (vecGrantedRoles.contains(role)) {
				iPermission = ACCESS_GRANTED;
				log.debug(" Role: " + role + " is granted for " + sAccessType);
			}
		}

		return (iPermission);
	}

	/**
	 * Returns a Hashtable with the access to request attributes for the given
	 * user, without a specific request.
	 * 
	 * @param userObj
	 *            the logged in user
	 * @return Hashtable
	 */
	public static Hashtable<String, Object> accessControl(LoggedInUser userObj, boolean needcancelstate)
			throws Exception {
		// Passes null as the request, so the access attributes are computed for the user alone.
		return accessControl(userObj, null, needcancelstate);
	}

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
                if ((reqStatus >= ST_SUBMITTED && reqStatus < ST_FULFILLED) || (reqStatus >= ST_HOLD && reqStatus < ST_RESUMED)) {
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
            reqOldStatus = reqObj.getRequestOldStatus(reqObj.getRequestID(), ST_HOLD, 3999);
        }

        // The requester may edit anywhere in [100,200), but may delete only in 100 to 104
        // inclusive. Delete is still role-based for others.
        if (reqStatus >= ST_NOT_SUBMITTED && reqStatus < ST_SUBMITTED) {
            // The requester may edit the request, and delete it in the lowest states
            if (loggedInUserId.equalsIgnoreCase(reqObj.getReqByUserId())) {
                editReqControl = ACCESS_GRANTED;
                if (reqStatus >= ST_NOT_SUBMITTED && reqStatus <= ST_APPROVED_NOT_SUBMITTED) {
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
            if ((reqStatus >= ST_PENDING_APPROVAL && reqStatus < ST_APPROVED) || (reqStatus >= ST_HOLD && reqStatus < ST_RESUMED) && (reqOldStatus >= ST_PENDING_APPROVAL && reqOldStatus < ST_APPROVED)) {
                approveReqControl = ACCESS_GRANTED;
            } else if ((reqStatus >= ST_PENDING_FULFILLMENT && reqStatus < ST_FULFILLED) || (reqStatus >= ST_HOLD && reqStatus < ST_RESUMED) && (reqOldStatus >= ST_PENDING_FULFILLMENT && reqOldStatus < ST_FULFILLED)) {
                fulfillReqControl = ACCESS_GRANTED;
            }
        } else if (isSuperUser) {
            if ((reqStatus >= ST_PENDING_APPROVAL && reqStatus < ST_APPROVED) || (reqStatus >= ST_HOLD && reqStatus < ST_RESUMED) && (reqOldStatus >= ST_PENDING_APPROVAL && reqOldStatus < ST_APPROVED)) {
                approveReqControl = ACCESS_GRANTED;
            } else if ((reqStatus >= ST_PENDING_FULFILLMENT && reqStatus < ST_FULFILLED) || (reqStatus >= ST_HOLD && reqStatus < ST_RESUMED) && (reqOldStatus >= ST_PENDING_FULFILLMENT && reqOldStatus < ST_FULFILLED)) {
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
        if (reqStatus == ST_INACTIVE) {
            deleteReqControl = ACCESS_DENIED;
        }

        // Both settings default to true and are read only for status 2 or 4. A missing config
        // object keeps the default.
        boolean editCompletedRequests = true;
        if (reqStatus == ST_COMPLETED) {
            BillingConfigObject billCfgObj = bc.getBillingConfigObject(loggedInUserCatalogBU, "request", "edit_completed_requests");
            if (billCfgObj != null) {
                editCompletedRequests = billCfgObj.getValueAsBoolean();
            }
        }
        boolean editCancelledRequests = true;
        if (reqStatus == ST_CANCELLED) {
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

	public static void createDefaultRequestsForSubscriptions(User p_loggedInUserObj, String p_BizUnit)
	{
		IDataSource db = null;
		String qry = null;
		try
		{
			if(log.isTraceEnabled())
			{
				log.trace("In Request.createDefaultRequestsForSubscriptions");
				log.trace("p_BizUnit="+p_BizUnit);
				log.trace("isUseSP(p_BizUnit)="+isUseSP(p_BizUnit));				
			}
			
			Account reqAcctForloggedInUser = null;
			String loggedInUserId    = "";
			String reqAcctIdForloggedInUser = "";
			if(p_loggedInUserObj==null)
			{
				throw new Exception(" **Cannot update status due to a technical failure** See view logs for details");
			}
			loggedInUserId 		= p_loggedInUserObj.getUserID();
			reqAcctForloggedInUser 	= p_loggedInUserObj.getRequestAccount();
			if(reqAcctForloggedInUser != null)
			{
				reqAcctIdForloggedInUser = reqAcctForloggedInUser.getAccountID();
			}

			db = BillingManager.getBillingDB("");
			
			// Find the subscription details that have no request yet
			if(!Util.isEmpty(p_BizUnit) && !isUseSP(p_BizUnit)) // Just for the chosen business
			{							
				qry = "select distinct account_no, domain, subscribed_date from usm_subscription_detail where request_id is null and parent_domain='"+p_BizUnit+"' order by account_no,subscribed_date";							
			} 
			else // For all the business
			{
				qry = "select distinct account_no, domain, subscribed_date from usm_subscription_detail where request_id is null order by account_no,subscribed_date";							
			}
			Iterator itr = db.executeQuery(qry);
			db.commit();
			String dateFormat = "MMM dd, yyyy hh:mm:ss aa";
			CADate currentSystemTime = null;		
            
			// Prepare the request data for the found subscription details, and save it in db
			while(itr.hasNext())
			{
				DBObject subObj = (DBObject)itr.next();
				String accForNo = subObj.getString("account_no");
				
	            Request req = new Request();
	            //Requested by and for user & account
	            req.setReqByUserId(loggedInUserId);
	            if(p_loggedInUserObj.getUserUUID()!=null)
	            {
	            	req.setReqByUUId((byte[])p_loggedInUserObj.getUserUUID());
	            }
	            if(!Util.isEmpty(reqAcctIdForloggedInUser))
	            {
	            	req.setReqByAccountId(reqAcctIdForloggedInUser);
	            }
	            
	            req.setReqForAccountId(accForNo);
	            Account accObj = Account.getAccount(accForNo);
	            User reqUserForObj = accObj.getRequestUser();
	            String reqUserForId = "";
	            if(reqUserForObj!=null)
	            {
	            	reqUserForId = reqUserForObj.getUserID();
					req.setReqForUserId(reqUserForId);
					if(reqUserForObj.getUserUUID()!=null)
					{
						req.setReqForUUId((byte[])reqUserForObj.getUserUUID());
					}
	            }

	            req.setDomain(subObj.getString("domain"));
	            CADate sdDate = subObj.getDate("subscribed_date");
	            req.setCreatedDate(sdDate);
	            req.setName("Request - "+sdDate.toString(dateFormat,p_loggedInUserObj.getTimeZone()));
	            req.setStatus(ST_NOT_SUBMITTED);
	            
				currentSystemTime = new CADate();
				req.setComments("System generated request on "+currentSystemTime.toString(dateFormat,p_loggedInUserObj.getTimeZone())+", when subscription model was switched to Request Management.");
    			req.setLoggedInUser((LoggedInUser)p_loggedInUserObj);
    			req.save();
    			
	            // Now update the subscription details with the request id
				qry = "update usm_subscription_detail set request_id="+req.getRequestID()+",request_type="+1+",group_id=1";
				qry += " where account_no='"+accForNo+"' and subscribed_date = date('"+sdDate.toString("MM/dd/yyyy HH:mm:ss")+"')";
				log.debug("update query="+qry);
				db.executeUpdate(qry);
				
				req.checkAndSetStatus();	            
			}
	
			db.commit();
			log.debug("Done Request.createDefaultRequestsForSubscriptions");
		}
		catch(Exception ex)
		{
			log.error("REQ0000",ex);
			if(db!=null)
			{
				db.rollback();
			}
		}		
	}

	
	public void setLoggedInUser(LoggedInUser p_loggedInUsrObj)
	{
		m_loggedInUsrObj = p_loggedInUsrObj;
	}
	private LoggedInUser getLoggedInUser()
	{
		return m_loggedInUsrObj;
	}
	private void setRequestL2Data(Properties p_requestL2Data)
	{
		m_requestL2Data = p_requestL2Data;
	}
	
	private void setRequestHeaderValues(Properties p_requestValues, Properties p_requestValuesDataTypes)
	{
		m_requestValuesData  	    = p_requestValues;
		this.m_requestValuesDataTypes   = p_requestValuesDataTypes;
	}
	
	public static Request saveRequest(LoggedInUser loggedInUsrObj, String p_RequestData,String p_RequestValuesData,String p_RequestValuesDataType,boolean saveheader) throws Exception
	{
		Request request  				= null;
		TimeZone tz                             = null;
		String requestId = null;
		Properties propsRequestValues = null;
		
		if (saveheader){
			propsRequestValues = Util.convertStringDataToPropertiesIgnorePipeDelimiter(p_RequestValuesData);
			}
		else  
			propsRequestValues = Util.convertStringDataToProperties(p_RequestValuesData);	
		
		Properties propsL2Data    	        = Util.convertStringDataToProperties(p_RequestData);	
		Properties    propsRequestValuesDataTypes 	= Util.convertStringDataToProperties(p_RequestValuesDataType);	
		Object propReqID =  propsL2Data.get("request_id");
		if(propReqID!=null)  requestId = ((Vector)propReqID).elementAt(0).toString();
		if(requestId!=null && !requestId.equalsIgnoreCase(Integer.toString(-1)))
		{
			request = Request.getRequest(Integer.parseInt(requestId));
			if(request==null)
			{
				throw new Exception("Request not found:"+requestId);
			}
		}
		else
		{
		    log.debug("Creating New Request");
			request = new Request();
			request.setStatus(ST_NOT_SUBMITTED);
		}
    
		log.debug("Loggedin user id="+loggedInUsrObj.getUser().getUserID());
		if(Util.isEmpty(request.getLocale()))
    	{
    		request.setLocale(loggedInUsrObj.getLocale());
    	}
    	log.debug("saveRequest:USER LOCALE="+request.getLocale());
		request.setLoggedInUser(loggedInUsrObj);
		request.setRequestL2Data(propsL2Data);
		request.setRequestHeaderValues(propsRequestValues, propsRequestValuesDataTypes);
		request.save(saveheader);  
		return request;
	}
	
	public static Request saveRequest(LoggedInUser loggedInUsrObj, String p_RequestData,String p_RequestValuesData,String p_RequestValuesDataType) throws Exception
	  {
		return saveRequest(loggedInUsrObj, p_RequestData, p_RequestValuesData, p_RequestValuesDataType, false);
	  }	
	
	public static Request saveRequest1(LoggedInUser loggedInUsrObj, String p_RequestData,String p_RequestValuesData,String p_RequestValuesDataType) throws Exception
	  {
		return saveRequest(loggedInUsrObj, p_RequestData, p_RequestValuesData, p_RequestValuesDataType, true);
	  }	
	
	@Override
	public void save() throws Exception
	{
		save(false);
	}
		
	

 //variable to hold logged in user object

	/**
	 * Saves the request: merges the schema data, resolves requested-by and requested-for on
	 * creation or moves subscriptions when they change, then writes the row, status history,
	 * header values and event.
	 */
	public void save(boolean saveheader) throws Exception
	{
		IDataSource db = null;
		String eType = "";
		String eId = "";
		String oldReqByUserId = "";
		String oldReqByAccountId = "";
		String oldReqForUserId = "";
		String oldReqForAccountId = "";

		int oldStatus = -1;
		String reqForBU = null;

		// The old status and requested-by/for IDs are captured before the schema data below is
		// merged in, so later comparisons detect changes that the merge introduces.
		if(!isNew()) 
		{
			m_oldProp = getRequestHeader( String.valueOf( getRequestID() ),true);
			oldStatus = m_oldProp.getInteger( "status" );
			oldReqByUserId = getReqByUserId();
			oldReqByAccountId = getReqByAccountId();
			//Track the old Requested For Account, incase of change in Requested For account, so that we need to update the subscription
			oldReqForUserId = getReqForUserId(); 
			oldReqForAccountId = getReqForAccountId(); 
		}

		if(m_requestL2Data != null)
		{
			// Pairs each key with its value by advancing keys() and elements() in step; this
			// relies on both enumerations walking the table in the same order, so the table must
			// not change during the loop.
			Enumeration reqL2KeyEnum = m_requestL2Data.keys();
			Enumeration  reqL2ValEnum = m_requestL2Data.elements();

			String key = "";
			Vector valVec = null;
			Object val = null;
			while( reqL2KeyEnum.hasMoreElements() )
			{
			    boolean includeFlag = true;
				val = null;
				key = (String) reqL2KeyEnum.nextElement();
				if(log.isTraceEnabled())
				{
				    log.trace(" key:" + key);
				}
				valVec = (Vector) reqL2ValEnum.nextElement();
				if(valVec != null && log.isTraceEnabled())
				{
				    log.trace(" valVec.size():" + valVec.size());
				}
				// Only a single-element vector yields a value; an empty or multi-valued vector is
				// stored as null unless the key is skipped.
				if(valVec.size() == 1)
				{
				    val = valVec.firstElement();
					if(val != null && log.isTraceEnabled())
					{
					    log.trace(" val:" + val.toString());
					}
				}
				// These columns are never copied from the schema data; save sets the dates itself,
				// and the requested-by fields are set in the new-request branch.
				if(key.equals( "created_date" ) || key.equals( "modified_date" ) ||
					key.equals( "completion_date" ) || key.equals( "request_id" ) || key.equals( "req_by_account_id" ) ||
					key.equals( "req_by_user_id" ) )
				{
				    includeFlag = false;
				} else if(key.equals( "desired_date" ))
				{
					if (val != null)
					{
						TimeZone currentTzObj = null;
						if (m_loggedInUsrObj != null)
						{
							currentTzObj = m_loggedInUsrObj.getTimeZone();
						}
						// The desired date is parsed in the logged-in user's time zone, or with a
						// null zone when there is no logged-in user.
						val = parseDate(val.toString(), currentTzObj);
					}
				} 
				else if(key.equals( "priority" ) || key.equals( "status" ))
				{
				    if(val != null)
				    {
					    // Non-numeric priority or status text throws NumberFormatException and
					    // aborts the save.
					    val = Integer.valueOf( val.toString() );
				    }
				} else if(key.equals( "name" )){
				    // A null name is not stored, so an existing name is kept rather than cleared.
				    if (val == null){
				    	includeFlag = false;
				    }
				}
				if (includeFlag)
				{
				    put( key, val );
				}
			}
		}

		if(log.isTraceEnabled())
		{
		    log.trace( " phase 1 complete:" + toString() );
		}

		// Status is read after the merge, so a status supplied in the schema data counts as the
		// current status for the completion date, the delete event and the status history.
		int currentStatus = getStatus();
		//Get today's date
		CADate today = CADate.getGMT(); 
			
		if(isNew()) 
		{  
			//if this is new
			log.debug("New Request..");

			//Check if logged in user object exists
			if(m_loggedInUsrObj == null) 
			{
				//throw exception that logged in user object is required
				throw new Exception("Logged In User object must be provided when a new request is created."); 
			}
			boolean isCertUser = m_loggedInUsrObj.isCertUser(); //check if the logged in user is a certificate based user

			// An empty requester or a cloned request is treated as coming from the UI, so the
			// logged-in user becomes the requester.
			boolean isUIRequest = Util.isEmpty(getReqByUserId()) || isClonedRequest();
			String loggedInUserID = null;
			Account loggedInUserReqAcctObj = null;
			User reqByUsrObj = null;
			if (isUIRequest)
			{
				//set the requested by User ID to the currently logged in user
				setReqByUserId(m_loggedInUsrObj.getUserID());
				if (m_loggedInUsrObj.getUserUUID() != null)
	    			setReqByUUId((byte[]) m_loggedInUsrObj.getUserUUID());
			}
			//get the logged in user ID
			loggedInUserID = getReqByUserId();
			
			//get the logged in user object
			if (!isCertUser)
			{

				if (isUIRequest)
					reqByUsrObj = m_loggedInUsrObj;
				else
				{
					reqByUsrObj = ContactHelper.getUser(loggedInUserID);
					if(reqByUsrObj == null) //requested by user not found
					{
						throw new Exception("User ID does not exist.");
					}
				}
			}
			else
			{
				reqByUsrObj = ContactHelper.getUser(loggedInUserID);
				if(reqByUsrObj == null) //requested by user not found
				{
					throw new Exception("User ID does not exist.");
				}
			}
			

            String domain = null;            

            // The request account is sought in the logged-in tenant, falling back to the
            // requester's default domain when no tenant is set.
            if (m_loggedInUsrObj.getLoggedInTenantID()== null)
                 domain = reqByUsrObj.getDefaultDomain();
            else
            	domain = m_loggedInUsrObj.getLoggedInTenantID();



			loggedInUserReqAcctObj = reqByUsrObj.getRequestAccount( domain );
			String loggedInUsrReqAcctID = "";
			if(loggedInUserReqAcctObj == null) //requested by user does not have request account, we should create request account for this user
			{
				if(log.isDebugEnabled())
				{
					log.debug( "Associating a request account to supplied requested by user:"+ loggedInUserID );
				}
                
				//create request user account for the logged in user
				loggedInUserReqAcctObj = reqByUsrObj.associateRequestAccount( domain );
				loggedInUsrReqAcctID = loggedInUserReqAcctObj.getAccountID();
				if(log.isDebugEnabled())
				{ 
					log.debug( "Request Account, " + loggedInUserReqAcctObj.getAccountID() + " created. " );
				}
			}
			else
			{
			   loggedInUsrReqAcctID = loggedInUserReqAcctObj.getAccountID();

			}
			//update the Request Object's Requested BY Account ID field with the logged in user request account ID
			setReqByAccountId(loggedInUsrReqAcctID);


			eType = "OBJECT_CREATED";
            eId = "CAT_REQ_CREATE";
			setCreatedDate(today);
	
	
			//now get the requested for user info from the Request Object passed by calling programs...
			String reqForUserId = getReqForUserId();
            if(log.isDebugEnabled())
			{
			    log.debug( "reqForUserId = " + reqForUserId );
			}	

			String reqForAccountId = getReqForAccountId();
		 	if(log.isDebugEnabled())
			{
			    log.debug( "reqForAccountId = " + reqForAccountId );
			}

			//at this stage, both reqForUserId and reqForAccountId may be NULL or empty
			User usrForObj = null;
			Account accForObj = null;

			// Requested-for resolution: with neither ID given, the logged-in user and the
			// requester's account are used; with only an account, its request user may be null;
			// with a user, an account in the logged-in tenant is preferred, then any existing
			// request account, else one is created in the user's default domain.
			if( Util.isEmpty( reqForUserId ) ) 
			{
				//requested for user not specified, check if Requested For Account Id is supplied,...
				log.debug("Requested For User Id is empty, Checking for Requested For Account Id... ");

				if(Util.isEmpty(reqForAccountId)) 
				{
					//requested for account id is also empty.
					//assign the request account of the requested by user as requested for account
					log.debug("Requested For Account Id is empty, Assigning request account for the requested by user account");

					//In such a case, also we assume that requested for user is the logged in user
                    usrForObj = m_loggedInUsrObj;
					accForObj = loggedInUserReqAcctObj; //assign the request account of requested by user

				} 
				else 
				{
					//requested for account id is not empty
					if(log.isDebugEnabled())
					{
					    log.debug("Requested For Account Id is not empty, reqForAccountId=" + reqForAccountId );
					}
					accForObj = Account.getAccount( reqForAccountId );
					usrForObj = accForObj.getRequestUser(); //get the request User of Account Object (if it exists, may be null)
						
					if(usrForObj != null)
					{
					    reqForUserId = usrForObj.getUserID();
					} 
					else 
					{
					    log.debug( "Note: Account denoting req_for_account_id, " + accForObj.getLabel() + ", does not have a request user associated to it." );
					}

				}
			} 
			else
			{
                //requested for user id is not empty
				if(log.isDebugEnabled())
				{
			    log.debug("Requested For User Id is not empty, reqForUserId=" + reqForUserId );
				}
				usrForObj = ContactHelper.getUser( reqForUserId );
				
				//Department, Location, Organization of req_for_user should be captured from User table
				setRequestedForDepartment(usrForObj.getDepartment()+"");
				setRequestedForLocationUUID(Util.getUuiDString(usrForObj.getLocationUuid()));
				setRequestedForOrganizationUUID(Util.getUuiDString(usrForObj.getOrganizationUuid()));

				// The same user, compared ignoring case, reuses the requester's request account.
				if (usrForObj.getUserID().equalsIgnoreCase(loggedInUserID))
				{
					accForObj = loggedInUserReqAcctObj;
				}
				else
				{
					/* requested for user differs from the requester: find or create a request account for the requested for user */
				String loggedInBU = m_loggedInUsrObj.getLoggedInTenantID();
				boolean userHasDomainAccess = usrForObj.hasDomainAccess(loggedInBU);
				if(userHasDomainAccess)
				    accForObj = usrForObj.getRequestAccount(loggedInBU);
					
				
				if (accForObj == null)
				{
					if (userHasDomainAccess) {
						log.debug("RequestedFor user has role in loggedin BU, hence creating new account in loggedin BU : " + loggedInBU);
					accForObj = usrForObj.associateRequestAccount(loggedInBU);
							log.debug( "Request Account, " + accForObj.getAccountID() + " created. " );
					} else {
						accForObj = usrForObj.getRequestAccount();
						if (accForObj == null) {
							log.debug("RequestedFor user doesn't have role in loggedin BU, hence creating new account with default BU : " + usrForObj.getDefaultDomain());
							accForObj = usrForObj.associateRequestAccount(usrForObj.getDefaultDomain());
						}
						else
						{
							log.debug("RequestedFor user has account in default BU : " + accForObj.getAccountID());
						}
					}

				}
				else
				{
					log.debug("RequestedFor user has an account in loggedin BU :" + accForObj.getAccountID());
					}
				}
			}

			if (usrForObj != null)
			{
				reqForUserId = usrForObj.getUserID();

				// The request domain is the logged-in tenant when the requested-for user is the
				// logged-in user or has access to it, otherwise that user's default domain.
				if (m_loggedInUsrObj.equals(usrForObj))
				{
					reqForBU = m_loggedInUsrObj.getLoggedInTenantID();
				}
				else
				{
					if (usrForObj.hasDomainAccess(m_loggedInUsrObj.getLoggedInTenantID()))
						reqForBU = m_loggedInUsrObj.getLoggedInTenantID();
					else
						reqForBU = usrForObj.getDefaultDomain();
				}

				if (usrForObj.getUserUUID() != null)
				{
	    			setReqForUUId((byte[]) usrForObj.getUserUUID());
				}
			}
			else
			{
				// An account without a request user leaves the request with no requested-for user,
				// and the domain falls back to the logged-in tenant.
				reqForUserId = null;
				reqForBU = m_loggedInUsrObj.getLoggedInTenantID();
			}
			reqForAccountId = accForObj.getAccountID();	

			setReqForUserId(reqForUserId);
			setReqForAccountId(reqForAccountId);
			setDomain( reqForBU );

			if(log.isDebugEnabled())
			{
				log.debug("Request For User ID=" + reqForUserId );
				log.debug("Request For Account ID=" + reqForAccountId);
				log.debug("Request BU = Request For Account BU =" + reqForBU);
			}

			if(log.isTraceEnabled())
			{
			    log.trace( " phase 2 complete:" + toString() );
			}

		}
		else
		{ 
			String newReqForUserId = getReqForUserId();	
			String newReqForAccountId = getReqForAccountId();
			if(log.isTraceEnabled())
			{
			    log.debug("Existing Request..");
				log.trace("old reqForUserId = " + oldReqForUserId);
				log.trace("old reqForAccountId = " + oldReqForAccountId);
				log.trace("new reqForUserId = " + newReqForUserId);
				log.trace("new reqForAccountId = " + newReqForAccountId);
			}
			User newUsrForObj = null;
			Account newAccForObj = null;
			boolean updatedReqFor=false;
			/* If the requested for user or account differs from the existing one,
			   update the requested for account of the request and move the request's
			   subscriptions to the new account. */
			if (!Util.isEmpty(newReqForUserId))
			{
				log.trace("New Req For User ID is not empty...Checking if it is same as the current Requested For User ID");
				if (!newReqForUserId.equalsIgnoreCase(oldReqForUserId))
				{
			if(log.isDebugEnabled())
			{
						log.debug("New Req For User ID:" + newReqForUserId );
			}
					newUsrForObj = ContactHelper.getActiveUser( newReqForUserId );
					//update Department, Location, Organization
					setRequestedForDepartment(newUsrForObj.getDepartment()+"");
					setRequestedForLocationUUID(Util.getUuiDString(newUsrForObj.getLocationUuid()));
					setRequestedForOrganizationUUID(Util.getUuiDString(newUsrForObj.getOrganizationUuid()));
					
						/* in case new req_for_user has changed, create request account for the new requested for user */
						String loggedInBU = m_loggedInUsrObj.getLoggedInTenantID();
						boolean newUserHasDomainAccess = newUsrForObj.hasDomainAccess(loggedInBU);
						if(newUserHasDomainAccess)
							newAccForObj = newUsrForObj.getRequestAccount( loggedInBU );
							
						if (newAccForObj == null)
						{
							if ( newUserHasDomainAccess ) {
								log.debug("RequestedFor user has role in loggedin BU, hence creating new account in loggedin BU : " + loggedInBU);
							newAccForObj = newUsrForObj.associateRequestAccount( loggedInBU );
							log.debug( "Request Account, " + newAccForObj.getAccountID() + " created. " );
						} else {
								newAccForObj = newUsrForObj.getRequestAccount();
								if (newAccForObj == null) {
									log.debug("RequestedFor user doesn't have role in loggedin BU, hence creating new account with default BU : " + newUsrForObj.getDefaultDomain());
									newAccForObj = newUsrForObj.associateRequestAccount(newUsrForObj.getDefaultDomain());
								}
								else
								{
									log.debug("RequestedFor user has account in default BU : " + newAccForObj.getAccountID());
								}
							}

					}
					// Subscriptions are moved to the new account before the request fields change;
					// the new account's tenant becomes the request domain, which also selects the
					// billing database used below.
					updateRequestSubscriptions(newAccForObj,newAccForObj.getTenantID());

					setReqForUserId(newReqForUserId);
				setReqForAccountId(newAccForObj.getAccountID());
				setDomain(newAccForObj.getTenantID());
					if (newUsrForObj.getUserUUID() != null)
					{
				    	setReqForUUId((byte[]) newUsrForObj.getUserUUID());
					}
					else
						setReqForUUId((byte[]) null);
					if(log.isTraceEnabled())
				{
						log.trace("Request For User=" + newReqForUserId);
						log.trace("Request For Account=" + newReqForAccountId);
						log.trace( " updating requested for user done:" + toString() );
					}
					updatedReqFor = true;
					}
			}

			if (!updatedReqFor && !Util.isEmpty(newReqForAccountId))
			{
				log.trace("New Req For Account ID is not empty...Checking if it is same as the current Requested For Account ID");
				if (!newReqForAccountId.equalsIgnoreCase(oldReqForAccountId))
				{
					if(log.isDebugEnabled())
					{
						log.debug("New Req For Account ID:" + newReqForAccountId );
					}
					newAccForObj = Account.getAccount( newReqForAccountId );
					newUsrForObj = newAccForObj.getRequestUser(); //get the request User of Account Object (if it exists, may be null)			
					if(newUsrForObj != null)
						newReqForUserId = newUsrForObj.getUserID();
					else
					{	
						newReqForUserId = null;
						if(log.isTraceEnabled())
						{
							log.trace("Note: Account denoting req_for_account_id, " + newAccForObj.getLabel() + ", does not have a request user associated to it.");
						}
					}
					
					updateRequestSubscriptions(newAccForObj,newAccForObj.getTenantID());
					setReqForUserId(newReqForUserId);
	
					setReqForAccountId(newReqForAccountId);
					setDomain(newAccForObj.getTenantID());
					if (newUsrForObj != null && newUsrForObj.getUserUUID() != null)
					{
				    	setReqForUUId((byte[]) newUsrForObj.getUserUUID());
					}
					if(log.isTraceEnabled())
				{
						log.trace("Request For User=" + newReqForUserId);
						log.trace("Request For Account=" + newReqForAccountId);
						log.trace( " updating requested for account done:" + toString() );
					}
					updatedReqFor=true;
				}
				if(log.isTraceEnabled())
				{
					log.trace( " phase 2 complete:" + toString() );
				}
			}

			//Now setup the event
			if(currentStatus == ST_DELETED)
			{ 
				log.debug("Deleting Request Header..");
				eId = "CAT_REQ_DELETE";
				eType = "OBJECT_DELETED"; 
			} else 
			{    
				//modified request
				log.debug("Modified Request Header..");
				eType = "OBJECT_CHANGED"; 
				eId = "CAT_REQ_CHANGE";
			}
			// Posts a change-order event for each active offering on this request. Failures are
			// only printed and do not stop the save; the database obtained here is reused below.
			try
            {
				db = BillingManager.getBillingDB(this.getDomain());
				Iterator<IDataObject> itr = db.executeQuery("Select distinct o.offering_id,o.offering_name " + 
						" from usm_offering o, usm_subscription_detail sd " +
						" where sd.request_id = ? and o.offering_id = sd.offering_id and o.status!=0",
						Arrays
						.asList(new Object[]
						                   {getRequestID()}));
            	while(itr.hasNext())
            	{
            		Offerings offering = (Offerings) itr.next();
            		if (m_loggedInUsrObj != null)
            			postChangeOrderEvent(m_loggedInUsrObj.getUserID(), offering, eType);
            	}
            } catch(Exception e) 
            {
            	e.printStackTrace();
            }
			
		}
		//we set the modified date to current time
		setModifiedDate(today);
	
		// setup Completion date 
		if(oldStatus != ST_COMPLETED && currentStatus == ST_COMPLETED)
		{
			setCompletionDate(today);
		}
	
		if(log.isTraceEnabled())
	{
		    log.trace( " phase 3 complete:" + toString() );
		}

		if(null != m_loggedInUsrObj && null != m_loggedInUsrObj.getUser())
		{
		    log.debug("Loggedin user id="+ m_loggedInUsrObj.getUser().getUserID());
		}

		// The logged-in user's locale is used only when the request has none.
		if(Util.isEmpty(getLocale())&& null!=m_loggedInUsrObj)
			setLocale(m_loggedInUsrObj.getLocale());

		log.debug("save:Locale="+getLocale());
		
		if(db==null)//the existing request branch may already have obtained the db
			db = BillingManager.getBillingDB(this.getDomain());
		db.save(this);
		// The request is committed before the status history, header values and event are written;
		// a failure in those steps leaves the request saved.
		db.commit();
		int requestID = getRequestID();
		 //If the status of the request has changed, we must log a record of the request status being changed
			if ( oldStatus != currentStatus )
			{
				RequestStatus rs = new RequestStatus();
				if(getLoggedInUser() != null){
					rs.saveRequestStatus( requestID, getStatus(), oldStatus, getModifiedDate(), getLoggedInUser().getUserID(), getLoggedInUser().getLoggedInDevice() );
				} else {
					rs.saveRequestStatus( requestID, getStatus(), oldStatus, getModifiedDate(), null, -1 );
				}
			}

	if(m_requestValuesData != null)
	{
		// The header values are written with mode 0 when saveheader is true and with mode 2
		// otherwise.
		if (saveheader)
		{
			RequestValue.setRequestHeaderValues(requestID,
	                             m_requestValuesData, 
	                             m_requestValuesDataTypes,
	                             null,
	                             0);		
		}
		else
		{
		RequestValue.setRequestHeaderValues(requestID,
	                                    m_requestValuesData,
	                                    m_requestValuesDataTypes,
	                                    null,
	                                    2);
		}
	}
	try
	{
		// The event is posted last; any exception or error is rethrown as a plain Exception
		// carrying only the message.
		postEvent(eType, "LOGICAL", false, eId);
	} catch(Exception e)
	{
		throw new Exception(e.getMessage());
	}catch(Throwable t)
	{
		throw new Exception(t.getMessage());
	}
	if(log.isTraceEnabled())
	{
	    log.trace ( "Done Saving Request object: " + requestID );
	}
	}

	

	
	
	/**
	 * Adds request header, location, fulfillment, assignment and cost data to the event. Every
	 * exception is logged and swallowed, so callers never see a failure.
	 */
	public void postEvent(String evtType,String component,boolean force,String evtId)
	{
		try
		{
			log.trace("In Request Post Event ...");

			DBObject newProp = getRequestHeader(this,true);

			String reqId = Integer.toString(getRequestID());
			String evtDesc = null;
			String rateItemName = "";
			String offering_name = "";
			SubscriptionDetails sdObj = null;
			RateItem rpdObj = null;
			
			
			if(this.getOfferingIDs() != null)
			{
				newProp.add("OfferingIDs", this.getOfferingIDs());
			}
			newProp.add("requestedForLocationUUID", this.getRequestedForLocationUUID());
			newProp.add("requestedForDepartment", this.getRequestedForDepartment());
			newProp.add("requestedForOrganisationUUID", this.getRequestedForOrganizationUUID());

			TimeZone localTimeZone = getLoggedInUser().getTimeZone();
			// Both created and modified dates are added only when a created date exists.
			if ( this.getCreatedDate() != null ) {
				newProp.add("req_creation_date_ebl", this.getCreatedDate().toString("yyyy/MM/dd HH:mm:ss", localTimeZone ));
				newProp.add("req_modification_date_ebl", this.getModifiedDate().toString("yyyy/MM/dd HH:mm:ss", localTimeZone ));
			}

			if ( this.getCompletionDate() != null ) {
				newProp.add("req_completion_date_ebl", this.getCompletionDate().toString("yyyy/MM/dd HH:mm:ss", localTimeZone ));
			} else {
				// "NIL" keeps the key present when there is no completion date.
				newProp.add("req_completion_date_ebl", "NIL" );
			}

			

			if(this.getNotesAction() != null) // notes action
			{
			       String noteTxt = "";
                       
				if(newNote != null)
				{
					// Ref2 of the note is used as a subscription detail id and Ref1 as an offering
					// id.
					sdObj = SubscriptionDetails.getSubscriptionDetails(newNote.getRef2());
					if(sdObj != null)
					{
						int itemId = sdObj.getItemID();
						rpdObj = ServiceOptionElementHelper.getRateItem(itemId);
						if(rpdObj != null)
							rateItemName = rpdObj.getItemText();
					}
					
					Offerings offrObj = ServiceOfferingHelper.getOffering(newNote.getRef1());
					if(offrObj != null)
						offering_name = offrObj.getOfferingName();	
				}

				// The substring is capped at 100 characters, and Math.min stops it from throwing
				// on shorter text.
				evtDesc =	"LOGICAL: " + evtType + " for " + "usm_request" + "- Notes " +
						this.notesAction + " : " + noteTxt.substring(0, Math.min(noteTxt.length(), 100));

				// The service and item suffixes are added only when a name was found.
				if(offering_name != null && !offering_name.isEmpty())
					evtDesc += " for service("+offering_name+")";
				if(rateItemName != null && !rateItemName.isEmpty())
					evtDesc += " and for item("+rateItemName+")";
			}
			else
			{
				if(this.asset != null)
				{
					// The attachment branch runs only when the notes action is null.
					sdObj = SubscriptionDetails.getSubscriptionDetails(this.asset.getAssetSubscriptionId());
					if(sdObj != null)
					{
						int itemId = sdObj.getItemID();
						rpdObj = ServiceOptionElementHelper.getRateItem(itemId);
						if(rpdObj != null)
							rateItemName = rpdObj.getItemText();
					}
					Offerings offrObj = ServiceOfferingHelper.getOffering(asset.getAssetRef1());
					if(offrObj != null)
						offering_name = offrObj.getOfferingName();			

					evtDesc =	"LOGICAL: " + evtType + " for " + "usm_request" + "- Attachment " +
							this.attachmentAction + ": " + this.asset.getName();
					 
					if(offering_name != null && !offering_name.isEmpty())
						 evtDesc += " for service("+offering_name+")";
					if(rateItemName != null && !rateItemName.isEmpty())
						evtDesc += " and for item("+rateItemName+")";
				}
              			else
					evtDesc = "LOGICAL: " + evtType + " for " + "usm_request";
			}
			
			// Associate fulfillment data of request (if exists) to event
			Iterator<IDataObject> fulfillmentDataItr = getFulfillmentData(Arrays.asList(getRequestID()));
			String fulfillmentData = "";
			String fulfillmentDataWithSubsId = "";			
			
			while (fulfillmentDataItr.hasNext()) {
				DBObject fufillmentData = (DBObject) fulfillmentDataItr.next();
				String name = fufillmentData.getString("name");
				String value = fufillmentData.getString("value");
				String subsId = fufillmentData.getString("subscriptiondetailid");

				// If the value has a "|", only the part after it is used.
				if (value.contains("|")) {
					value = value.substring(value.indexOf("|")+1);
				}
				// Commas inside the value are escaped so the joined list stays splittable; name
				// "os" with value "a|x,64" yields "os=x\,64".
				String pair = name + "=" + value.replace(",", "\\,");				
				String subPair = name + "=" + subsId;

				// No leading comma before the first pair.
				if(fulfillmentData.length() == 0) {
					fulfillmentData += pair;
				}
				else {
					fulfillmentData += "," + pair;
				}

				if(fulfillmentDataWithSubsId.length() == 0) {
					fulfillmentDataWithSubsId += subPair;
				}
				else {
					fulfillmentDataWithSubsId += "," + subPair;
				}
				
			}
			newProp.put("fufillmentData", fulfillmentData);
			newProp.put("fufillmentDataWithSubs", fulfillmentDataWithSubsId);
			
		        HashMap<Integer, String> requestAssignedIdMap =
				RequestPendingAction.getRequestAssignedIdMap(Integer.parseInt(reqId));
			// AssignedID is set only when the map lookup returns a map.
			if ( requestAssignedIdMap != null ) {
				newProp.put("AssignedID", requestAssignedIdMap.get(Integer.parseInt(reqId)));
			}
			Iterator<IDataObject> costItr = getCost(Arrays.asList(getRequestID()));
			// With several cost rows, the last one wins.
			while (costItr.hasNext()) {
				DBObject costObj = (DBObject) costItr.next();
				newProp.put("cost", costObj.getDouble("cost"));
				newProp.put("currency", costObj.getString("currency_type_code"));
			}
			
			
			super.postEvent(reqId,evtDesc,newProp,evtType,component,force,evtId);

			log.trace("Done Request Post Event.");
		}
		catch(Exception e)
		{
			log.error("Exception Posting Request Event..",e);
		}
	}

	
	public void postChangeOrderEvent(String userid, Offerings offering, String eventType) {
		// Failures are logged under CREQ0015 and not rethrown.
		try {
			final EventManager evtMgr = EventManager.getEventManager();
			// Without an event manager the event is dropped and only logged.
			if (null == evtMgr) {
				log.error("Event Manager is not initialized cannot post event..");
				return;
			}

			EventObject evtObj = new EventObject(userid, BillingManager.getDomain(),
				"BILLING", "", "CHANGE_ORDER_RELATIONSHIP", eventType, "LOGICAL",
				"Logical Event for Change Order Relationship", getDataID());

			Properties props = new Properties();
			props.put("requestID", getRequestID());
			props.put("requestName", getName());
			props.put("domain", getDomain());
			props.put("createdDate", getCreatedDate().getTimeInMillis());
			props.put("modifiedDate", getModifiedDate().getTimeInMillis());
			// Status "0" marks a deleted relationship, "1" any other event.
			if ("OBJECT_DELETED".equals(eventType)) {
				props.put("status", "0");
			} else {
				props.put("status", "1");
			}

			props.put("offeringID", offering.getOfferingID());
			props.put("offeringName", offering.getOfferingName());

			evtObj.addDetail(new Properties(), props);
			evtMgr.postEvent(evtObj);

		}
		catch (Exception ex) {
			log.error("CREQ0015", ex);
		}
	}


	private static CADate parseDate(String strDate,TimeZone tz) throws Exception
	{
		return parseDate(strDate,"MM/dd/yyyy HH:mm:ss",tz);
	}


	private static CADate parseDate(String strDate,String format,TimeZone tz) throws Exception
	{
		// Null or empty input gives null rather than an exception.
		if(strDate == null || strDate.length() == 0)
			return null;
		else
		{
			// A date-only value (10 characters) gets a midnight time appended so it matches the
			// full format.
			if(strDate.length() <= 11)
			{
				strDate += " 00:00:00";
			}

			CADate dt = new CADate(strDate,format,tz);

			// The value is read in the given zone and returned as GMT.
			return dt.toGMT();
		}
	}


	private Offerings getOffering(IDataSource db,int ID) throws Exception
	{
		// Throws instead of returning null, so callers need no null check.
		Offerings offering = (Offerings) db.getObject("usm_offering",ID);

		if(offering == null)
			throw new Exception("Offering not found: " + ID);

		return offering;
	}


	private RatePlan getRatePlan(IDataSource db,int ID) throws Exception
	{
		RatePlan rp = (RatePlan) db.getObject("usm_rate_plan",ID);

		if(rp == null)
			throw new Exception("Rate plan not found: " + ID);

		return rp;
	}


	private RateItem getRateItem(IDataSource db,int ID) throws Exception
	{
		RateItem ri = (RateItem) db.getObject("usm_rate_definition",ID);

		if(ri == null)
			throw new Exception("Rate item not found: " + ID);

		return ri;
	}


	// Export all the fields.
	public Vector getExportFields()
	{
		Iterator fldItr = null;
		Vector fieldsVec = new Vector();

		// Copies fields() into a Vector in iteration order.
		fldItr= fields();
		while(fldItr.hasNext())
		{
			fieldsVec.addElement( fldItr.next());
		}
		return fieldsVec;
	}


	public Vector getExportValues()
	{
		Iterator valuesItr = null;
		Vector valuesVec = new Vector();

		// Copies values() into a Vector in iteration order.
		valuesItr = values();
		while(valuesItr.hasNext())
		{
			valuesVec.addElement( valuesItr.next());
		}
		return valuesVec;
	}


	/** Imports the request data into this request object
	 * @param data
	 */

	public void importData ( Properties data)  throws Exception
	{

		String Fields[]= {
			"request_id",		"name",				"status",
			"created_date",		"modified_date",		"completion_date",
			"desired_date",		"comments",			"priority",
			"req_for_account_id",	"req_by_account_id",		"req_for_user_id",
			"req_by_user_id",	"workflow_id",			"code", "domain"
		};
		// These must match the return codes of getFieldType.
		int EMPTY= -4, INT= -1;

		for(int i= 0; i < Fields.length; i++)
		{
			String fieldName= Fields[i];
			String fieldValue= data.getProperty(fieldName);
			// Date values of 10 characters or fewer are skipped and only logged.
			if ( isDate(fieldName))
			{
			
				if( fieldValue != null && fieldValue.length()>10)
				{
					put(fieldName, fieldValue);
				}
				else
				{
					if(log.isDebugEnabled())
					{
						log.debug(" fieldValue = "+fieldValue);							
					}
				}
			}
			else
			{
				int fieldvalue=getFieldType(fieldName,fieldValue);
				// Only numeric fields reach here as ints. Values of -1 or above are stored as
				// ints, -4 counts as empty and is dropped, and anything else, including -5 for
				// non-numeric fields, is stored as the raw string, which may be null.
				if( fieldvalue >= INT)
							put(fieldName, fieldvalue);
				else if(fieldvalue != EMPTY)
							put(fieldName, fieldValue);
			}
		}

		log.trace(" importData is done  ");
	}


	/**
	 * Returns the parsed int for numeric fields, -4 when a numeric field is empty, and -5 for any
	 * other field.
	 */
	private int getFieldType(String field,String value)
	{
		String Fields[]= { "request_id", "priority", "status", "workflow_id" };

		if(log.isDebugEnabled())
			log.debug( " field = "+field + " *** value = "+ value);
		for(int i= 0; i < Fields.length; i++)
		{
			if ( field.equalsIgnoreCase(Fields[i]))
			{
				if(value != null && !value.equals("") && value.length()>0 ) {
					// A non-numeric value throws NumberFormatException, which aborts importData.
					return Integer.parseInt(value);
				}
				else
				{
					return -4;
				}
			}
		}
		return -5;
	}


	private boolean isDate(String field)
	{
		String name[]={"created_date","modified_date", "completion_date", "desired_date"};
		for( int i=0; i< name.length; i++)
		{
			if ( field.equalsIgnoreCase(name[i]))
			{
				return true;
			}
		}
		return false;
	}


	/* Saves only the request itself under a new id; no subscriptions are created.
	 *
	 */
	public int saveImport(CommonDB db) throws Exception
	{
		log.trace("In Save for REQUEST");
		int id= -1;

		try
		{
			int reqId=getRequestID();
			// The db argument is replaced, so the caller's connection is ignored.
			db=CommonDB.getDB();
			id = db.getNextObjectID("usm_request");

			log.debug("getting id = "+  id);
			// Nothing is saved unless a positive id was obtained.
			if(id>0)
			{
				setRequestID(id);
				db.save(this);
			}
			// Returns the new id, or -1 when it equals the old id.
			if(reqId != id)
			{
				return id;
			}
			else
			{
				return -1;
			}
		}
		catch(Exception e)
		{
			// Any failure rolls back, is logged and rethrown.
			if(db != null )
				db.rollback();
			log.debug(" saveImport failed REQUEST::saveImport()", e);
			throw e;
		}
	}


	public static boolean isWebStoreRequest(int requestId) throws Exception
	{
		log.debug("In isWebStoreRequest, requestId=" + requestId);
		Request reqObj = getRequest(requestId);
		// Only status 101 counts; a missing request gives false.
		if (reqObj != null && reqObj.getStatus() == ST_WEBSTORE_NOT_SUBMITTED) {
			log.debug("request object is not null and status is "+reqObj.getStatus());
			return true;
		}
		{
			if (reqObj==null)
				log.debug("request object is null ");
			else
				log.debug("request object status = "+reqObj.getStatus());
		}
		return false;
	}


	public static Request getWebStoreRequest(Account reqAcctObj,boolean detailedInfo) throws Exception
	{
		// A null account gives null without querying.
		if (reqAcctObj == null) {
			return null;
		}

		IDataSource db = BillingManager.getBillingDB(BillingManager.getDomain());
		String qry = "req_by_account_id=" + reqAcctObj.getAccountID() + " and " + "status" + "=" + ST_WEBSTORE_NOT_SUBMITTED;
		Iterator itr = db.queryObjects("usm_request",qry);
		Request requestObj = null;

		// Only the first matching row is used if several exist.
		if(itr.hasNext()) {

			Request webReqObj = (Request)itr.next();
			if(detailedInfo) {
				requestObj = getRequestHeader(webReqObj,detailedInfo,true);
			} else {
				requestObj = webReqObj;
			}
		}
		return requestObj;
	}

	/**
	 * This method saves the details of a webstore request, to the request object
	 * @param loggedInUsrObj, Logged in User's object
	 * @param accObj, Logged in User's account
	 * @param p_RequestData,
	 * @param p_RequestValuesData,
	 * @param p_RequestValuesDataType,
	 * @return
	 * @throws Exception
	 */
	public static Request saveWebStoreRequest(LoggedInUser loggedInUsrObj,
			Account accObj,
			String p_RequestData,
			String p_RequestValuesData,
			String p_RequestValuesDataType, 
			Hashtable<String, Object> accessControlHT) throws Exception
	{
		return saveRequestHeader(loggedInUsrObj, accObj, p_RequestData, 
								p_RequestValuesData, p_RequestValuesDataType,
								accessControlHT, false);
	}

	/**
	 * This method saves the details of a webstore request, to the request object
	 * @param loggedInUsrObj, Logged in User's object
	 * @param accObj, Logged in User's account
	 * @param p_RequestData,
	 * @param p_RequestValuesData,
	 * @param p_RequestValuesDataType,
	 * @return
	 * @throws Exception
	 */
	public static Request saveRequestHeader(LoggedInUser loggedInUsrObj,
			Account accObj,
			String p_RequestData,
			String p_RequestValuesData,
			String p_RequestValuesDataType, 
			Hashtable<String, Object> accessControlHT,
			boolean ignoreCartItems) throws Exception
	{
		if(log.isDebugEnabled())
		{
			log.debug("In saveWebStoreRequest");
			log.debug("p_RequestData =" + p_RequestData);
			log.debug("p_RequestValuesData =" + p_RequestValuesData);
			log.debug("p_RequestValuesDataType ="+ p_RequestValuesDataType);
		}

		Request webStoreRequest = null;
		TimeZone tz = null;
		String newWebstoreRequestName = "-1";
		Properties propsL2Data = Util.convertStringDataToProperties(p_RequestData);
		Properties propsRequestValues = Util.convertStringDataToProperties(p_RequestValuesData);
		Properties propsRequestValuesDataTypes = Util.convertStringDataToProperties(p_RequestValuesDataType);

		// Fetch existing web store request from the cart
		webStoreRequest = ignoreCartItems ? null : getWebStoreRequest(accObj,false);
		if (webStoreRequest == null) {
			log.debug("Creating New WebStore Request...");
			webStoreRequest = new Request();
			webStoreRequest.setName(newWebstoreRequestName);
			// Status 101 marks the web store cart request that getWebStoreRequest and
			// isWebStoreRequest look for.
			webStoreRequest.setStatus(ST_WEBSTORE_NOT_SUBMITTED);			
			
			webStoreRequest.setReqForUserId(CatalogContextUser.getContextUserId(loggedInUsrObj));
			
			 if ( loggedInUsrObj.getUserUUID() != null ) {
                                  webStoreRequest.setReqForUUId((byte[])loggedInUsrObj.getUserUUID());
                         }
		} else {
			log.debug("WebStore Request Exists, Req Id:" + webStoreRequest.getRequestID());
		}

		webStoreRequest.setLoggedInUser(loggedInUsrObj);

		// Set the req_by_user_id to the logged in user in the request data properties.
		if(propsL2Data.get("req_by_user_id") != null){
			String reqByUserID = (String)(((Vector)propsL2Data.get("req_by_user_id"))
											.firstElement());
			
			if(!reqByUserID.equals(loggedInUsrObj.getUserID())) {
				Vector reqByUserIDVec=new Vector();
				reqByUserIDVec.addElement(loggedInUsrObj.getUserID());
				propsL2Data.put("req_by_user_id", reqByUserIDVec);
			}
			// This check runs only when req_by_user_id was supplied.
			Object reqForUserIdObj = propsL2Data.get("req_for_user_id");

			if(reqForUserIdObj != null){//Front store user requesting on behalf
									//of some other user
				String reqForUserID = (String)(((Vector)reqForUserIdObj).firstElement());
				// accessControlHT must hold "proxy_request" here, or the unboxed comparison fails
				// with a NullPointerException.
				if(!reqByUserID.equals(reqForUserID)){
					Integer proxyRequestAccessControl = (Integer) accessControlHT.get("proxy_request");
					// Acting in the user's own context without proxy rights forces the request
					// onto the logged-in user.
					if((loggedInUsrObj.getUserID().equals(CatalogContextUser.getContextUserId(loggedInUsrObj))) && 
						proxyRequestAccessControl.equals(Request.ACCESS_DENIED)){
						if(log.isTraceEnabled())
							log.trace("Re-setting req_for_user_id, since User " + 
										loggedInUsrObj.getUserID() + " is not allowed " + 
										"for proxy request and request in not through service " +
										"delegation: " + p_RequestData);
						Vector reqByUserIDVec=new Vector();
						reqByUserIDVec.addElement(loggedInUsrObj.getUserID());
						propsL2Data.put("req_for_user_id", reqByUserIDVec);
					}
					else if(log.isTraceEnabled())
						log.trace("User is either allowed to proxy request or request is" +
									" through service delegation: " + p_RequestData);
				}
			}
		}
		webStoreRequest.setRequestL2Data(propsL2Data);
		webStoreRequest.setRequestHeaderValues(propsRequestValues, propsRequestValuesDataTypes);

		// Context type "0" is the user's own context, "1" is a different catalog context user.
		if(loggedInUsrObj.getUserID().equals(CatalogContextUser.getContextUserId(loggedInUsrObj))){

			webStoreRequest.setContextType("0");
		}
		else{
			webStoreRequest.setContextType("1");
		}
		
		webStoreRequest.save();
		if(log.isTraceEnabled())
			log.trace("Done saveWebStoreRequest");
		return webStoreRequest;
	}

	public static Vector<Request> getRecentRequests(LoggedInUser reqByUsrObj,int count)	throws Exception{
		Vector<Request> reqVec = new Vector<Request>();
		ArrayList<Integer> requestIdList = new ArrayList<Integer>();
		IDataSource db = BillingManager.getBillingDB(BillingManager.getDomain());
		// The user's own requests, newest first; a negative count takes them all.
		String qry = "req_by_user_id=? and status not in (0,101) order by request_id desc";
		Iterator itr = db.queryObjects("usm_request", qry, Arrays.asList(new Object[] { reqByUsrObj.getUserID() }));
		while (itr.hasNext() && (count < 0 || reqVec.size() < count)) {
			Request requestHeader = getRequestHeader((Request) itr.next(), reqByUsrObj, false, false);
			reqVec.add(requestHeader);
			requestIdList.add(requestHeader.getRequestID());
		}
		db.commit();
		fillWithMixedStatusIndicator(reqVec, requestIdList);
		return reqVec;
	}

	/**
	 * Sets "contains_mixed_status" to true for each request in reqVec whose id is among the
	 * mixed status requests, and to false otherwise.
	 * 
	 * @param reqVec = Vector of Request objects.
	 * @param requestIdList = List of request_ids of corresponding Request objects in reqVec.
	 * @throws Exception
	 */
	private static void fillWithMixedStatusIndicator(Vector<Request> reqVec,
		ArrayList<Integer> requestIdList) throws Exception {
		ArrayList<Integer> mixedStatusRequests = fetchMixedStatusRequests(requestIdList);

		//Set the indicator of "contains_mixed_status" to true or false
		//for each Request in the reqVec.
		for (Request requestHeader : reqVec) {
			int requestId = requestHeader.getRequestID();

			// The indicator is stored as the string "true" or "false".
			if (mixedStatusRequests.contains(requestId)) {
				requestHeader.put("contains_mixed_status", "true");
			}
			else {
				requestHeader.put("contains_mixed_status", "false");
			}
		}
	}


	/**
	 * Fetch mixed status requests from DB using the given request_id list.
	 * Only subscription details with status other than '0' are considered.
	 * The logic here operates on the output of query which returns one row per
	 * request_id and status, sorted by request_id.
	 * The logic remembers the previous request_id and the current one looking for a repeat.
	 * 
	 * @param requestIdList - List of request_id whose SubRequests need to examined.
	 * @return List of request_ids if they have SubRequests of different statuses i.e.
	 * 			mixed status.
	 * @throws Exception
	 */
	private static ArrayList<Integer> fetchMixedStatusRequests(ArrayList<Integer> requestIdList)
		throws Exception {			
		String reqIdString = Util.join(requestIdList, ",");
		ArrayList<Integer> mixedStatusRequestIdList = new ArrayList<Integer>();

		// An empty id list returns an empty list without querying.
		if (!Util.isEmpty(reqIdString)) {
			String qry = "SELECT " + "request_id" + ", "
						+ "status" + ", count(*) as count FROM "
						+ "usm_subscription_detail";

			qry += " WHERE " + "request_id" + " in (" + reqIdString + ")";
			qry += " AND " + "status" + " <> 0";
			qry += " GROUP BY " + "request_id" + ", "
					+ "status" + " order by " + "request_id";

			IDataSource db = BillingManager.getBillingDB(BillingManager.getDomain());
			Iterator<?> dbIter = db.queryObjects("usm_subscription_detail", qry);
			int reqId = -1;
			int previousReqId = -1;

			while ((dbIter != null) && (dbIter.hasNext())) {
				DBObject dbObj = (DBObject) dbIter.next();
	
				previousReqId = reqId;
				reqId = dbObj.getInteger("request_id");
	
				//Looks like there are two rows with same req_id which means there are two
				//different statuses present in its SubRequest.
				if ((previousReqId != -1) && (previousReqId == reqId)) {
					mixedStatusRequestIdList.add(reqId);
				}
			}
		}
		return mixedStatusRequestIdList;
	}


	/**
	 * Returns null when there is no for-user id, the user is unknown, or lookup fails.
	 */
	public User getReqForManager() {
		User usrForManagerObj = null;

		try {
			String reqForUsrId = getReqForUserId();
			if (reqForUsrId != null && reqForUsrId.length() > 0) {
				User usrForObj = ContactHelper.getUser(reqForUsrId);
				if (usrForObj != null) {
					usrForManagerObj = usrForObj.getManager();
				}
			}
		}
		catch(Exception ex) {
			log.error("Exception getting Request For's Manager...", ex);
		}
		return usrForManagerObj;
	}

	public void cloneRequest(LoggedInUser p_loggedInUserObj, Request reqHeaderObj, String newName) {
	    try {
	        log.trace("In Cloning Request");
	        setName(newName);
	        setStatus(ST_NOT_SUBMITTED);
	        setDesiredCompletionDate(reqHeaderObj.getDesiredCompletionDate());
	        setPriority(reqHeaderObj.getPriority());
	        setReqForAccountId(reqHeaderObj.getReqForAccountId());
	        setReqByAccountId(reqHeaderObj.getReqByAccountId());
	        setReqForUserId(reqHeaderObj.getReqForUserId());
	        setReqByUserId(reqHeaderObj.getReqByUserId());
	        setReqByUUId(reqHeaderObj.getReqByUUId());
	        setReqForUUId(reqHeaderObj.getReqForUUId());
	        setContextType(reqHeaderObj.getContextType());
	        setDomain(reqHeaderObj.getDomain());
	        setLoggedInUser(p_loggedInUserObj);
	        setIsClonedRequest(true);

	        String sComment = reqHeaderObj.getComments();
	        if( sComment != null && sComment.length() > 0 ){
	        	setComments(sComment);
	        }

	        String sCode = reqHeaderObj.getCode();
	        if( sCode != null && sCode.length() > 0 ){
	        	setCode(sCode);
	        }
	        save();
	        int iNewReqID = this.getRequestID();
	        log.trace("Done Cloning Request; New Request ID = " + iNewReqID);
	    }
	    catch (Exception ex) {
	        log.error("REQ0000", ex);
	    }
	}

	public String getFormattedRequest(String guiNode, String NspPath, String objectID, String domain, String requestId,
          String emailVersion, String format, String includeRequestDetails) {
		return getFormattedRequest(guiNode, NspPath, objectID, domain, requestId, emailVersion, format, null, includeRequestDetails);
	}

	public String getFormattedRequest(String guiNode, String NspPath, String objectID, String domain, String requestId,
      String emailVersion, String format, String locale, String includeRequestDetails) {
		try {
	        if (log.isTraceEnabled()) {
	            log.trace(">>>> Object ID: " + objectID);
	            log.trace(">>>> Nsp path: " + NspPath);
	            log.trace(">>>> domain " + domain );
	            log.trace(">>>> invoiceHistoryID: " + requestId);
	            log.trace(">>>> format: " + format);
	            log.trace(">>>> Guinode: " + guiNode);
	        }
	        String engineID = BillingManager.getID();
	        Vector args = new Vector();
	        args.add(requestId);
	        args.add(emailVersion);
	        args.add(includeRequestDetails);

	        Tenant spTenant = BillingManager.getServiceProvider();

	        return Request.getFormatedResult(guiNode, objectID, NspPath, engineID, args, spTenant.getLoginDomain(), locale);
		} catch (Exception ex) {
		    return null;
		}
	}

	private static String getFormatedResult(String guiNode, String objectID, String NspPath, String engineID,
            Vector args, String tenantLoginId, String locale) throws Exception
  {
		if (log.isTraceEnabled()) {
            log.trace(">>>> Object ID: " + objectID);
            log.trace(">>>> Nsp path: " + NspPath);
            log.trace(">>>> Engine ID: " + engineID);
            log.trace(">>>> Company tenant login domain: " + tenantLoginId);
            log.trace(">>>> Argument size: " + args.size());
        }
        String formattedResult = "";
        try {
            Properties extraProps = new Properties();
            if (null != locale) {
                extraProps.setProperty("locale", locale);
            }
            extraProps.put( "cachedUserObj", Util.getRequestUser() );

			WPFFramework frm = new WPFFramework();

			String eiamCertArtifact = EiamAuthHelper.createEiamDefaultCertArtifact();

            formattedResult = frm.processRequest(eiamCertArtifact, tenantLoginId, guiNode, objectID, NspPath, engineID, args, extraProps);

        } catch (Exception e) {
            log.error("REQ0001", e);
            throw new Exception(e.getMessage());
        } catch (Throwable th) {
            log.error("Unexpected Exception... ", th);
        }
        log.trace(">>>>DONE getFormatedResult Data....");
        return formattedResult;
    }

    /**
     * Utility function to write Content to the File System
     */
    protected void writeToFile(String fileName, String sendStr) throws Exception {
        log.debug("\tWriting to file:" + fileName);
        String encoding = System.getProperty("file.encoding");
        java.io.FileOutputStream fout = new java.io.FileOutputStream(fileName);
        java.io.BufferedOutputStream bufOutStream = new java.io.BufferedOutputStream(fout);
        java.io.OutputStreamWriter outStream = null;
        if (encoding == null) {
            outStream = new java.io.OutputStreamWriter(bufOutStream);
        } else {
            outStream = new java.io.OutputStreamWriter(bufOutStream, encoding);
        }
        if (outStream != null) {
            log.debug("File being written in encoding: " + outStream.getEncoding());
            outStream.write(sendStr);
            outStream.flush();
            outStream.close();
        }
    }

    /**
     * This method is used to get the request count per status for the logged-in user's request account
     *
     * @param loggedInUsrObj
     * @return HashMap
     * @throws Exception
     */
    public static HashMap<Integer, Integer> getCountByStatus(LoggedInUser loggedInUsrObj) throws Exception {

        HashMap hsStatus = new HashMap();

        String loggedInUserID = loggedInUsrObj.getUserID();
        Account reqAcctObj = loggedInUsrObj.getRequestAccount();
        if (reqAcctObj == null) {
            log.debug("User, " + loggedInUserID + ", does not have a request account associated to it.");
            return hsStatus;
        }
        String loggedInUsrReqAcctID = reqAcctObj.getAccountID();

        IDataSource db = null;

        Iterator iStatusCount = null;
        StringBuffer results = new StringBuffer();
        results.append(" select r.status as status, count(*) as count from ");
        results.append("usm_request r, usm_account acc1, usm_account acc2 ");
        results.append("where r.req_by_account_id = acc2.account_id and r.req_for_account_id = acc1.account_id and ");
        results.append("( req_by_account_id = ? OR req_for_account_id = ? ) ");
        results.append("group by r.status");

        db = BillingManager.getBillingDB("");
        iStatusCount = db.executeQuery(results.toString(), new Object[]{
            loggedInUsrReqAcctID, loggedInUsrReqAcctID
        });

        db.commit();

        Integer statusIntObj = null;
        Integer countIntObj = null;
        DBObject dbObj = null;
        while (iStatusCount.hasNext()) {
            dbObj = (DBObject) iStatusCount.next();
            statusIntObj = dbObj.getInteger("status");
            countIntObj = dbObj.getInteger("count");
            hsStatus.put(statusIntObj, countIntObj);
        }

        return hsStatus;
    }

	/**
     * Change the requested for of this request to the given user.
     * All dependent subscriptions should also change to the new user's account.
     *
     * @throws Exception
     */
    public void changeRequestedForUser(User usrObj) throws Exception {
        changeRequestedFor(usrObj, null);
    }

    /**
     * Change the requested for of this request to the given account.
     * All dependent subscriptions should also change to the new given account.
     *
     * @throws Exception
     */
    public void changeRequestedForAccount(Account acctObj) throws Exception {
        changeRequestedFor(null, acctObj);
    }

    /**
     * Change the requested for of this request either a user or an account.
     *
     * @param usrObj
     * @param acctObj
     * @throws Exception
     */
    private void changeRequestedFor(User usrObj, Account acctObj) throws Exception {
        IDataSource db = null;
        try {
            String usrID = "";
            String acctID = "";
            String updateRequestHeaderQry = "";
            String updateRequestSubscriptionsQry = "";

            if (usrObj != null) {
                acctObj = usrObj.getRequestAccount();
                usrID = usrObj.getUserID();
            }

            acctID = acctObj.getAccountID();

            //**********Update the usm_request table requested_for field*********************
            updateRequestHeaderQry = "update usm_request "
                    + "( req_for_user_id,req_for_account_id ) "
                    + "values ( "
                    + usrID
                    + "," + acctID + " ) "
                    + "where " + "request_id" + " = " + this.getRequestID();
            //*******************************************************************************

            //**********Secondly update the subscription requested for field*****************
            updateRequestSubscriptionsQry = "update usm_subscription_detail "
                    + "set " + "account_no" + " = " + acctID + " "
                    + "where " + "request_id" + " = " + this.getRequestID();
            //*******************************************************************************
            db = BillingManager.getBillingDB("");

            db.executeUpdate(updateRequestHeaderQry);
            db.executeUpdate(updateRequestSubscriptionsQry);

            db.commit();
            db = null;

        } catch (Exception ex) {
            if (db != null) {
                db.rollback();
            }
            log.error("REQ0000", ex);
            throw ex;
        }
    }

    /**
     * Change the requested for subscriptions .
     * All dependent subscriptions should also change to the new given account.
     *
     * @throws Exception
     */
    private void updateRequestSubscriptions(Account acctObj, String domain) throws Exception {
        log.debug("updateRequestSubscriptions:domain=" + domain);
        IDataSource db = null;
        try {
            String acctID = "";
            String updateRequestSubscriptionsQry = "";

            acctID = acctObj.getAccountID();
            //**********Secondly update the subscription requested for field*****************
            updateRequestSubscriptionsQry = "update usm_subscription_detail "
                    + "set " + "account_no" + "='" + acctID + "', "
                    + "account_label" + "='" + String.valueOf(acctObj.getLabel()).replace("'", "''") + "'";
            if (null != domain) {
                updateRequestSubscriptionsQry += "," + "domain" + "='" + domain.replace("'", "''") + "'";
            }
            updateRequestSubscriptionsQry += " where " + "request_id" + " = " + this.getRequestID();
            //*******************************************************************************
            db = BillingManager.getBillingDB("");

            db.executeUpdate(updateRequestSubscriptionsQry);

            db.commit();
            db = null;

        } catch (Exception ex) {
            if (db != null) {
                db.rollback();
            }
            log.error("REQ0000", ex);
            throw ex;
        }
    }


    /**
    *
    * @return The count of the Number of offerings associated with a particular request.
    * @throws Exception
    */
	public int getRequestOfferingCount() throws Exception {
	    IDataSource db = null;
	    int offrCount = -1;

		StringBuffer getRequestTokens = new StringBuffer();
		getRequestTokens.append("select distinct ");
	    getRequestTokens.append("offering_id");
	    getRequestTokens.append(", ");
	    getRequestTokens.append("group_id");
	    getRequestTokens.append(" from ");
	    getRequestTokens.append("usm_subscription_detail");
	    getRequestTokens.append(" where ");
	    getRequestTokens.append("request_id");
	    getRequestTokens.append(" = ? and ");
	    getRequestTokens.append("status");
	    getRequestTokens.append(" = ");
	    getRequestTokens.append("101");

	    int reqId = this.getRequestID();

		try {
			db = BillingManager.getBillingDB("");
		    db.executeQuery(getRequestTokens.toString(), Integer.valueOf(reqId));

		    offrCount = db.getCount();

		    db.commit();
		    db = null;

		} catch (Exception ex) {
		    if (db != null) db.rollback();
		    log.error("REQ0000", ex);
		    throw ex;
		}
		return offrCount;
	}

    /**
     * Delegates to deleteRequestsReference, ordering the subscriptions by offering.
     * @param Id
     * @param loggedInUserObj
     * @param domain
     * @param filter
     * @throws Exception
     */
    public static void deleteOfferingRequestsReference(int Id, LoggedInUser loggedInUserObj,
                                               String domain, String filter)
            throws Exception {
        deleteRequestsReference(Id, loggedInUserObj, domain, filter, true, false);
    }

    public static void deleteRatePlanRequestsReference(int Id, LoggedInUser loggedInUserObj,
			String domain, String filter) throws Exception {
    	deleteRequestsReference(Id, loggedInUserObj, domain, filter, false, false);
	}

    public static void deleteAccountAssociateRequestsReference(int Id, LoggedInUser loggedInUserObj,
    		String domain, String filter) throws Exception {
    	deleteRequestsReference(Id, loggedInUserObj, domain, filter, false, false);
	}
    /**
     * @param domain
     * @param configuration name of the request configuration entry
     * @return true unless the configuration is missing or set to "0"
     */
    private static boolean isConfigEnabled(String domain, String configuration){

	    boolean configEnabled = false;
 	   	BillingConfig bc = new BillingConfig();
 	   	BillingConfigObject bcObj = bc.getBillingConfigObject(domain, "request", configuration);
 	   	if(null!=bcObj){
	   		String cancel_completed= bcObj.getValue();
		  	configEnabled = (cancel_completed.equals("0"))?false:true;
 	   	}
	   	return configEnabled;
    }

    /**
     * @param sdStatus
     * @param cancellationAllowedForCompletedRequest
     * @param sd
     * @param loggedInUsrObj
     * @return
     */
    private static boolean canUnSub(int sdStatus, boolean cancellationAllowedForCompletedRequest,
    		SubscriptionDetails sd, LoggedInUser loggedInUsrObj) {
	    boolean canUnSub = false;
    	switch (sdStatus) {
    		case 2:
    			canUnSub = cancellationAllowedForCompletedRequest;
    			break;
    		case 4:
    			canUnSub = true;
    			break;
    		default:
    			canUnSub = sd.isValidCancellationState(loggedInUsrObj);
    	}
	    return canUnSub;
    }

    /**
     * Method to delete the request references for offering/rateplan/vault/user/account provided in vector.
     */

    public static void deleteRequestsReference(int Id, LoggedInUser loggedInUserObj,
            String domain, String filter, boolean rpa, boolean fromcancellation)
            throws Exception {
        try {
            StringBuffer subOff = new StringBuffer();
            IDataSource db = BillingManager.getBillingDB(domain);
            boolean canCancelCompletedRequet = isConfigEnabled(domain, "cancel_completed_requests");

            if(rpa) {
            	subOff.append("select * from " + "usm_subscription_detail" + " where ")
            	.append(filter)
            	.append("'"
            			+ Id
            			+ "'"
            			+ " and " + "request_id" + " is not null "
            	)
            	.append(" order by " + "offering_id" +", " + "request_id");
            } else {
        		subOff.append("select * from " + "usm_subscription_detail" + " where ")
            	.append(filter)
            	.append("'"
            			+ Id
            			+ "'"
            			+ " and " + "request_id" + " is not null "
            	)
            	.append(" order by " + "rate_plan_id"+ ", " + "request_id");
            }
            SubscriptionDetails sdObj   = null;
	    	SubscriptionDetails prevSDObj = null;
            if (log.isDebugEnabled())
		log.debug("QUERY to get subs details to cancel="+subOff.toString());

            Iterator offUnSub = db.executeQuery(subOff.toString());
            db.commit();

            int status = 0;
            int reqId = -1, previousReqID = -1, CurrentReqID = -1;
            BillingAccount ba = null;
			    boolean firstReqId = false;

            Subscriptions sdh = new Subscriptions(db);
            sdh.setLoggedInUser(loggedInUserObj);

            String subIDs = " in ( ";

            while(offUnSub.hasNext()) {
                sdObj = (SubscriptionDetails)offUnSub.next();
                ba = BillingAccount.getBillingAccount(db, sdObj.getAccountNo());

                if (!canUnSub(sdObj.getStatus(), canCancelCompletedRequet, sdObj.getColumnZeroSDObject(), loggedInUserObj)) {
                	log.debug("Cannot unsubscribe SD Object" + sdObj.getID());
                    continue;
                }
                sdh.unsubscribe(ba, sdObj.getID());
                subIDs += sdObj.getID()+" ,";
                CurrentReqID = sdObj.getRequestID();
                if(CurrentReqID != previousReqID && firstReqId) {
                	try{
                		deletePendingActions(loggedInUserObj,prevSDObj,filter,subIDs);
                	}
                	catch(Exception e) {
                		log.error("Exception in cleaning up WF instances" + e.toString(), e);
                	}
                	subIDs = " in ( ";
                	sdh.save(fromcancellation);
                	sdh = new Subscriptions(db);
                	sdh.setLoggedInUser(loggedInUserObj);
                }
                firstReqId = true;
	        	prevSDObj = sdObj;
                previousReqID = sdObj.getRequestID();
            }

            try {
            		if(firstReqId){
            		/* For offering deletes, post delete events for the offerings of the last request */

            			if(filter.equalsIgnoreCase("offering_id =")){

            				String eId = "CAT_REQ_DELETE";
            				String eType=  "OBJECT_DELETED";

            				try {
	    	        			String sql = "Select distinct o.offering_id,o.offering_name  from usm_offering o, usm_subscription_detail sd  where sd.request_id = ? and o.offering_id = sd.offering_id";
	    	        			
	    	        			Iterator <IDataObject> itr = db.executeQuery(sql, java.util.Arrays.asList(new Object[]{Integer.valueOf(CurrentReqID)}));
	    	    				
	    	    				while(itr.hasNext()){
	    	    					Offerings offering = (Offerings)itr.next();
	    	    					
	    	    					Request reqObj = Request.getRequest(CurrentReqID); 
	    	    					if(reqObj != null){
	    	    					reqObj.postEvent(eType, "LOGICAL", false, eId);
	    	    					reqObj.postChangeOrderEvent(loggedInUserObj.getUserID(), offering, eType);                
	    	    					}
	    	    				}
                    
	                    	} catch(Exception e) {
	    	                       e.printStackTrace();
	    	                  }    				
            			}

	            	sdh.save(fromcancellation);
	            	deletePendingActions(loggedInUserObj,prevSDObj,filter,subIDs);
            		}
            		}catch(Exception e) {
            			log.error("Exception in cleaning up WF instances" + e.toString(), e);
            		}

            subOff.setLength(0);
            if(rpa) {
            	subOff.append("select * from " + "usm_subscription_detail" + " where ")
            	.append(filter)
            	.append("'"
            			+ Id
            			+ "'"
            			+ " and " + "request_id" + " is null "
            	)
            	.append(" order by " + "offering_id" +", " + "request_id");
            } else {
        		subOff.append("select * from " + "usm_subscription_detail" + " where ")
            	.append(filter)
            	.append("'"
            			+ Id
            			+ "'"
            			+ " and " + "request_id" + " is null "
            	)
            	.append(" order by " + "rate_plan_id" + ", " + "request_id");
            }

            Iterator offUnSub1 = db.executeQuery(subOff.toString());
            sdh = new Subscriptions(db);
            sdh.setLoggedInUser(loggedInUserObj);
            while(offUnSub1.hasNext()) {
            	sdObj = (SubscriptionDetails)offUnSub1.next();
            	ba = BillingAccount.getBillingAccount(db,sdObj.getAccountNo());
            	sdh.unsubscribe(ba, sdObj.getID());
            }
            sdh.save(fromcancellation);
        } catch(WorkflowException e) {
        	log.error("Exception in cleaning up WF instances" + e.toString(), e);
        }
    }
    /**
     *
     * @param loggedInUserObj
     * @param sdObj
     * @param filter
     * @param subIDs
     * @throws Exception
     * @throws WorkflowException
     */

	private static void deletePendingActions(LoggedInUser loggedInUserObj, SubscriptionDetails sdObj, String filter,
			String subIDs) throws WorkflowException, Exception {
          try{

        	int reqId = sdObj.getRequestID();
        	if(getRequest(reqId)==null){
        		return;
        	}
        	if (filter.indexOf("offering_id") > -1) // it is the case of offering
        	{
        		subIDs += sdObj.getOfferingID()+" ) ";
        		RequestPendingAction.deletePendingActions(reqId, "object_id" + subIDs);
        	} else
        	if (filter.indexOf("rate_plan_id") > -1){
        		subIDs = subIDs.substring(0, subIDs.length() - 1)+" ) ";
      	RequestPendingAction.deletePendingActions(reqId,"object_id" + subIDs);
        	} else {
        		RequestPendingAction.deletePendingActions(reqId,"");
        	}
             if (filter.equals(" account_no = ")) {
            	 getRequest(reqId).checkAndSetStatus(loggedInUserObj, true);
             } else {
            	 getRequest(reqId).checkAndSetStatus(loggedInUserObj);
             }
	  } catch (Exception e) {
          log.error(e.getMessage(), e);
          CompleteWorkflowActivityThread.completeActionErrorCode = true;
      }
	}

	/**
     * return true if any subscription detail exists for the account
     */
    public static boolean isAccountRequestsExists(String AccountId) {
        IDataSource db = null;
        try {

        	String selQry = " select * from " + "usm_subscription_detail" +" where "+
            				" account_no =" + Integer.parseInt(AccountId);

            db = BillingManager.getBillingDB("");
            db.executeQuery(selQry);
            if(db.getCount()>0){
            	db.commit();
            	db = null;
            	return true;
            }
            db.commit();
            db = null;
            return false;
        } catch (Exception ex) {
            if (db != null) {
                db.rollback();
            }
            log.error("REQ0000", ex);
            return false;
        }
    }


    /**
     * This function is used for access controls for ProxyRequests. It will return true if
     * person logged in has enough access rights to make request on behalf of someone else.
     * @param loggedInUser
     * @param reqFor
     * @param reqBy
     * @return
     * @throws Exception
     */
    public static boolean isUserAllowed(LoggedInUser loggedInUser, String reqFor, String reqBy) throws Exception {


        BillingConfig bc = new BillingConfig();
        CommonDB db = null;
        Hashtable accessControlHT = Request.accessControl(loggedInUser, true);
        Integer addRequestAccessControl = (Integer)accessControlHT.get("add_request");
        log.debug(" addRequestAccessControl : "+ addRequestAccessControl);

        if(addRequestAccessControl.equals(Request.ACCESS_DENIED)) { // if user access control to request is denined
        log.debug(" Request Access denined : " );
        return false;
        }

        if(!reqFor.equalsIgnoreCase(reqBy)) {

            //Get the roles allowed to place requests on behalf of another user.
            BillingConfigObject bcObj = bc.getBillingConfigObject(loggedInUser.getUserID(), "request", "access_control_912_proxy_request");
            Vector rolesForProxyRequestVec =  Util.getArgs(bcObj.getValue());
            List roles = loggedInUser.getLoggedInRoles();

            log.debug(" Checking Role : "+ roles );
            Iterator i = roles.iterator();
            if(i.hasNext()) {
              String role = ((String)i.next()).toLowerCase();
              log.debug(" Checking Role : "+ role );

              if(rolesForProxyRequestVec.contains(role)) {
                  return true;
              } else {
                  return false;
              }
            } else {
              String sqlQuery = "select value from usm_configuration where group_name='userdefaults' and name='usersearch'";
              int configValue = 0;
              try{
                db = CommonDB.getDB();
                Iterator iter = db.executeQuery(sqlQuery);
                if(iter.hasNext()) {
                    DBObject dbo= (DBObject)iter.next();
                    String strValue= dbo.getString("value");
                    configValue = Integer.parseInt(strValue);

                }
                log.debug(" Search scope Level: "+ configValue );
                log.debug(" reqBy: "+ reqBy );
                log.debug(" reqFor: "+ reqFor );
                if(loggedInUser.getUserID().equalsIgnoreCase(reqBy)){
                	User u = ContactHelper.getUser(reqBy);
                	if(!u.hasDomainAccess(loggedInUser.getLoggedInTenantID())){
                		return false;
                	}
                }

                if(configValue==1){

                	User u = ContactHelper.getUser(reqFor);
                	if(!u.hasDomainAccess(loggedInUser.getLoggedInTenantID())){
                		return false;
                	}
                }
                db.commit();
                return true;

            }catch (Exception se){
              if(db!=null) {
                db.rollback();
              }
              log.debug("CSEARCH1",se);
              return false;
            }catch (Throwable st) {
                   if(db!=null) {
                      db.rollback();
                   }
                log.debug("caught throwable");
                return false;
            }
            }
        } else { // If user is placing request for himself then
        //return true only if user has access to request
        return true;
        }

    }

    public RequestPendingAction assignSystemApprovalPendingActionToUser(LoggedInUser loggedInUserObj, int offeringID, int offeringGroupID, String userID)
    throws Exception {
    	return assignApprovalPendingActionToUser(loggedInUserObj, offeringID, offeringGroupID, null,null,userID, 1,null);
    }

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
        String whereSQL = "request_id=" + this.getRequestID() + " and " + "object_type" + " = " + objectType + " and " + "object_id" + " = " + objectID + " and " + "object_group_id" + " = " + objectGroupID + " and " + "status" + " = " + RequestPendingAction.ST_DELEGATED;
        return RequestPendingAction.getPendingAction(whereSQL);
    }

    /**
     * Callers reach this only with a non-empty delegate ID. A null value would be written into the
     * SQL as the text 'null'.
     */
    private RequestPendingAction getDelegatedPendingAction(int objectType, int objectID, int objectGroupID, String delegateeUserID) throws Exception {
        log.info("Getting Delegated Pending Action for delegatee" + delegateeUserID);
        // quotes in the user id are doubled so the SQL literal stays intact
        String escapedDelegateeUserID = delegateeUserID == null ? null : delegateeUserID.replace("'", "''");
        String whereSQL = "request_id=" + this.getRequestID() + " and " + "object_type" + " = " + objectType + " and " + "object_id" + " = " + objectID + " and " + "object_group_id" + " = " + objectGroupID + " and " + "status" + " = " + RequestPendingAction.ST_DELEGATED + " and " + "user_id" + " = '" + escapedDelegateeUserID + '\'';
        return RequestPendingAction.getPendingAction(whereSQL);
    }

    /*
     * This method performs all type of actions on a Pending action Object this can be take, return, transfer, delegate, hold or resume
     * @param loggedInUserObj :: LoggedInUser
     * @param pendingActionInfoHT :: Hashtable
     */
    public void managePendingActions(LoggedInUser loggedInUserObj, Hashtable pendingActionInfoHT) throws Exception {
        log.trace("In managePendingActions...");
        HashMap<String,Vector> requestItemToPendingActionMap = new HashMap<String,Vector>();    //Request pending actions keyed by object id and object group id

        /**Hashmap to fetch object id and object group id wise request pending actions and store in vector!!
        Here we are taking vector because single request item can have multiple pending actions of same kind!!
        PRE Condition:Should have groupBy on object id and object group id while fetching for the pending actions***/

        Vector<RequestPendingAction> pendingActionVec = new Vector<RequestPendingAction>();
        Iterator requestPendingActionItr = RequestPendingAction.getPendingActions(this, "object_id,object_group_id");//Ordered by object id and object group id
        RequestPendingAction rpaObj = null;
        int currentObjectId = -1;
        int currentObjectGroupId = -1;
        int processingObjectId = -1;
        int processingObjectGroupId = -1;
        //Fetch all the pending actions
        while(requestPendingActionItr.hasNext()){
            rpaObj = (RequestPendingAction) requestPendingActionItr.next();
            currentObjectId = rpaObj.getObjectId();
            currentObjectGroupId = rpaObj.getObjectGroupId();

            if(log.isTraceEnabled()){
                log.trace("currentObjectId:" + currentObjectId);
                log.trace("currentObjectGroupId:" + currentObjectGroupId);
                log.trace("processingObjectId:" + processingObjectId);
                log.trace("processingObjectGroupId:" + processingObjectGroupId);
            }

            //When the request item changes, store the pending actions collected for the previous one.
            if ((currentObjectId != processingObjectId) || (currentObjectGroupId != processingObjectGroupId)){
                log.trace("pendingActionVec.length:"+pendingActionVec.size());
                if (!pendingActionVec.isEmpty()){
                    log.trace("currentObjectId--:"+currentObjectId);
                    log.trace("currentObjectGroupId--:"+currentObjectGroupId);
                    requestItemToPendingActionMap.put(processingObjectId + "_" + processingObjectGroupId, pendingActionVec);
                }
                processingObjectId=currentObjectId;
                processingObjectGroupId=currentObjectGroupId;
                pendingActionVec = new Vector<RequestPendingAction>();
            }//end if
            pendingActionVec.add(rpaObj);
        }
        //Store the pending actions of the last request item into the map
        if (!pendingActionVec.isEmpty()){
            log.trace("currentObjectId++:"+currentObjectId);
            log.trace("currentObjectGroupId++:"+currentObjectGroupId);
            requestItemToPendingActionMap.put(processingObjectId + "_" + processingObjectGroupId, pendingActionVec);
        }
        log.trace("requestItemToPendingActionMap:"+requestItemToPendingActionMap);

        //One can take any action on any number of request items as long as he has to select a same action on any request item.
        Set pendingActionSet = pendingActionInfoHT.entrySet();
        Iterator pendingActionItr = pendingActionSet.iterator();
        Iterator temppendingActionItr = pendingActionSet.iterator();

        //Webservice object to call an activity on top of the current pending action
        WFWebserviceManager wfUtilPMObj = null;
        //Pending action info
        int objectId=-1;
        int objectGroupId=-1;
        int reassignmentType=-1;
        String key=null;
        String value=null;
        String objectGroupIdAndOtherInfo=null;
        String typeAndUserOrGroupId = null;
        String userOrGroupId = null;
        String idType = null;
        String userId = null;
        String groupId = null;
        Vector<RequestPendingAction> pendingActionAssignedToRequestItemVec=new Vector<RequestPendingAction>();
        Iterator<RequestPendingAction> pendingActionAssignedToRequestItemItr=null;
        Vector<RequestPendingAction> nonOwnerPendingActionVec=null;

       //Check for a HOLD or RESUME action
       boolean isHoldResume = false;
       while (temppendingActionItr.hasNext()) {
           Map.Entry entry = (Map.Entry) temppendingActionItr.next();
           key = (String) entry.getKey();
           value = entry.getValue().toString();
           reassignmentType = Integer.parseInt(value);
           if(reassignmentType == RequestPendingAction.ACT_HOLD || reassignmentType == RequestPendingAction.ACT_RESUME){
               isHoldResume = true;
               break;
           } else {
               log.trace("reassignmentType:"+reassignmentType);
           }
       }

        int sequenceCounter=0;
        while (pendingActionItr.hasNext()) {
            Map.Entry entry = (Map.Entry) pendingActionItr.next();
            key = (String) entry.getKey();
            log.trace("pendingActionInfoKey:"+key);
            value = entry.getValue().toString();
            reassignmentType = Integer.parseInt(value);
            log.trace("reassignmentType:"+reassignmentType);
            int secondUNDERSCOREIndex = key.indexOf("_");
            if(reassignmentType == RequestPendingAction.ACT_TAKE || reassignmentType == RequestPendingAction.ACT_RETURN ){
            	objectId = Integer.parseInt(key.substring(0,secondUNDERSCOREIndex));
                log.trace("objectId:"+objectId);
                secondUNDERSCOREIndex = key.indexOf("_");
                objectGroupId = Integer.parseInt(key.substring(secondUNDERSCOREIndex+1,key.length()));
                log.trace("objectGroupId:"+objectGroupId);
            } else if(reassignmentType != RequestPendingAction.ACT_HOLD && reassignmentType != RequestPendingAction.ACT_RESUME) {
                //Key construnction rule tell's us about the sets of information combined using a underscore
                objectId = Integer.parseInt(key.substring(0,secondUNDERSCOREIndex));
                log.trace("objectId:"+objectId);
                secondUNDERSCOREIndex = key.indexOf("_");
                objectGroupIdAndOtherInfo = key.substring(secondUNDERSCOREIndex+1+0,key.length());
                log.trace("objectGroupIdAndOtherInfo:"+objectGroupIdAndOtherInfo);
                secondUNDERSCOREIndex = objectGroupIdAndOtherInfo.indexOf("_");
                objectGroupId = Integer.parseInt(objectGroupIdAndOtherInfo.substring(0,secondUNDERSCOREIndex));
                log.trace("objectGroupId:"+objectGroupId);
                typeAndUserOrGroupId = objectGroupIdAndOtherInfo.substring(secondUNDERSCOREIndex+1+0,objectGroupIdAndOtherInfo.length());
                log.trace("typeAndUserOrGroupId:"+typeAndUserOrGroupId);
                secondUNDERSCOREIndex = typeAndUserOrGroupId.indexOf("_");
                idType = typeAndUserOrGroupId.substring(0,secondUNDERSCOREIndex);
                log.trace("idType:"+idType);
                userOrGroupId = typeAndUserOrGroupId.substring(secondUNDERSCOREIndex+1+0,typeAndUserOrGroupId.length());
                log.trace("userOrGroupId:"+userOrGroupId);
                if (idType.equals("1")){//User
                    userId = userOrGroupId;
                }else{//Group
                    groupId = userOrGroupId;
                }//end if
                log.trace("groupId:"+groupId);
                log.trace("userId:"+userId);
            }
            else{
                objectId = Integer.parseInt(key.substring(0,secondUNDERSCOREIndex));
                log.trace("objectId:"+objectId);
            }
        	boolean takePendingAction = false;
            boolean returnPendingAction = false;
            boolean transferPendingAction = false;
            boolean delegatePendingAction = false;
            boolean multiplePendingActions = false;
            RequestPendingAction newRPAObj = null;
            Vector loggedInUserEIAMGroups = loggedInUserObj.getEiamGroups();
            if(reassignmentType==RequestPendingAction.ACT_HOLD || reassignmentType==RequestPendingAction.ACT_RESUME){
                //Pending actions are not to be fetched for Hold OR Resume Actions
            }else{
                log.trace("object id:"+objectId);
                log.trace("object group id:"+objectGroupId);
                //Pending actions to be fetched for all the action types apart from HOLD & RESUME
                pendingActionAssignedToRequestItemVec = requestItemToPendingActionMap.get(objectId + "_" + objectGroupId);
                log.trace("pendingActionsAssignedToRequestItem:" + pendingActionAssignedToRequestItemVec);
                if(pendingActionAssignedToRequestItemVec==null){
                    throw new Exception("Pending Actions does not exist");
                }else{
                    pendingActionAssignedToRequestItemItr = pendingActionAssignedToRequestItemVec.iterator();
                    nonOwnerPendingActionVec = new Vector<RequestPendingAction>();
                }//end if
            }//end if

            
            switch (reassignmentType) {
	            case RequestPendingAction.ACT_TAKE://Take
	                sequenceCounter=0;
	                log.trace("RequestPendingAction.ACT_TAKE");
                    try{
                        while (pendingActionAssignedToRequestItemItr.hasNext()){
                            rpaObj = pendingActionAssignedToRequestItemItr.next();
                            rpaObj.put("sequence_id", sequenceCounter++);
                            if(!Util.isEmpty(rpaObj.getGroupId())){
                                if(loggedInUserEIAMGroups.contains(rpaObj.getGroupId())){
                                    if(!multiplePendingActions){
                                        //Call a workflow activity to kill the current pending action
                                        if((rpaObj.isCAWorkflowPendingAction())){
                                            wfUtilPMObj = new WFWebserviceManager(loggedInUserObj,2);
                                        }
                                        rpaObj.takePendingAction(loggedInUserObj,wfUtilPMObj);
                                        multiplePendingActions=true;
                                        takePendingAction=true;
                                    }
                                    else{
                                        //Bypass wf call
                                        rpaObj.takePendingAction(loggedInUserObj,null,true);
                                    }
                                }else{
                                    nonOwnerPendingActionVec.add(rpaObj);
                                }//end if
                            }//end if
                        }//end while
                    }
                    finally{
                        if(takePendingAction){
                            log.trace("Process all pending actions before the first candidate(request pending action) for tranfer.");
                            log.trace("nonOwnerPendingActionVec:"+nonOwnerPendingActionVec);
                            Iterator<RequestPendingAction> nonOwnerPendingActionItr = nonOwnerPendingActionVec.iterator();
                            while (nonOwnerPendingActionItr.hasNext()){
                                rpaObj = nonOwnerPendingActionItr.next();
                                rpaObj.takePendingAction(loggedInUserObj,null,true);
                            }//end while
                            takePendingAction=false;
                        }//end if
                    }//end try
	                break;
	            case RequestPendingAction.ACT_RETURN://Return
                    sequenceCounter=0;
	                log.trace("RequestPendingAction.ACT_RETURN");
                    try{
                        while (pendingActionAssignedToRequestItemItr.hasNext()){
                            rpaObj = pendingActionAssignedToRequestItemItr.next();
                            rpaObj.put("sequence_id", sequenceCounter++);
                            if(!Util.isEmpty(rpaObj.getGroupId()) && !Util.isEmpty(rpaObj.getUserId())){
                                if(rpaObj.getUserId().equalsIgnoreCase(loggedInUserObj.getUserID())){
                                    if(!multiplePendingActions){
                                        //Call a workflow activity to kill the current pending action
                                        if((rpaObj.isCAWorkflowPendingAction())){
                                            wfUtilPMObj = new WFWebserviceManager(loggedInUserObj,2);
                                        }
                                        rpaObj.returnPendingAction(loggedInUserObj,wfUtilPMObj);
                                        multiplePendingActions=true;
                                        returnPendingAction=true;
                                    }
                                    else{
                                        //Bypass wf call
                                        rpaObj.returnPendingAction(loggedInUserObj,null,true);
                                    }
                                }else{
                                    nonOwnerPendingActionVec.add(rpaObj);
                                    throw new InvalidUserException("Exception occured because Logged in user is not part of the group or has not taken this request item");
                                }//end if
                            }//end if
                        }//end while
                    }
                    finally{
                            if(returnPendingAction){
                                log.trace("Process all pending actions before the first candidate(request pending action) for tranfer.");
                                log.trace("nonOwnerPendingActionVec:"+nonOwnerPendingActionVec);
                                Iterator<RequestPendingAction> nonOwnerPendingActionItr = nonOwnerPendingActionVec.iterator();
                                while (nonOwnerPendingActionItr.hasNext()){
                                    rpaObj = nonOwnerPendingActionItr.next();
                                    rpaObj.returnPendingAction(loggedInUserObj,null,true);
                                }//end while
                                returnPendingAction=false;
                            }//end if
                    }//end try
	                break;
	            case RequestPendingAction.ACT_TRANSFER://Transfer
                    sequenceCounter=0;
                    log.trace("RequestPendingAction.ACT_TRANSFER");
                    rpaObj.put("sequence_id", sequenceCounter++);
                    while (pendingActionAssignedToRequestItemItr.hasNext()){
                        rpaObj = pendingActionAssignedToRequestItemItr.next();
                        rpaObj.put("sequence_id", sequenceCounter++);
                        if(UserAuthorizationHelper.hasAccessToRequestProxyAction(loggedInUserObj.getLoggedInTenant(),loggedInUserObj.getRoles()) || (!Util.isEmpty(rpaObj.getUserId()) && rpaObj.getUserId().equalsIgnoreCase(loggedInUserObj.getUserID())) || (!Util.isEmpty(rpaObj.getGroupId()) && loggedInUserEIAMGroups.contains(rpaObj.getGroupId()))){
                            if(!multiplePendingActions){
                                //Call a workflow activity to kill the current pending action and create a new pending action for transfered user
                                if(idType.equals("1")){//User
                                    newRPAObj = RequestPendingAction.addTransferredPendingAction(rpaObj.getRequestId(), rpaObj.getObjectType(), rpaObj.getObjectId(), rpaObj.getObjectGroupId(), rpaObj.getWorkItemId(), rpaObj.getProcessInstanceId(), RequestPendingAction.ASSIGNMENT_TYPE_USER, userId, loggedInUserObj.getUserID(), rpaObj.getActionType());
                                    
                                    if((rpaObj.isCAWorkflowPendingAction())){
                                        wfUtilPMObj = new WFWebserviceManager(loggedInUserObj,2);
                                    }
                                    rpaObj.transferPendingAction(loggedInUserObj,wfUtilPMObj,newRPAObj);
                                    //Added code here to accomodate with proxy user delegation
                                    //Check whether any pending action is assigned to a group
                                    boolean containsPendingActionsAssignedToGroup = RequestPendingAction.containsPendingActionsAssignedToGroup(rpaObj.getRequestId(), rpaObj.getObjectType(), rpaObj.getObjectId(), rpaObj.getObjectGroupId());
                                    if(!containsPendingActionsAssignedToGroup){
                                        //Fetch the user id for delegatee
                                        String delegateeUserID = RequestAutoDelegation.getDelegateUserId(userId);
                                        if (!Util.isEmpty(delegateeUserID)){
                                             RequestPendingAction delegatedRPAObj = this.getDelegatedPendingAction(rpaObj.getObjectType(), rpaObj.getObjectId(), rpaObj.getObjectGroupId(),delegateeUserID);
                                             if(delegatedRPAObj==null){
                                                 log.info(" Delegate Pending ActioN TO " +delegateeUserID);
                                                 //Create a pending action for a proxy user
                                                 delegatedRPAObj = RequestPendingAction.addDelegatedPendingAction(this.getRequestID(), rpaObj.getObjectType(), rpaObj.getObjectId(), rpaObj.getObjectGroupId(),rpaObj.getWorkItemId() , rpaObj.getProcessInstanceId(), RequestPendingAction.ASSIGNMENT_TYPE_USER, delegateeUserID, loggedInUserObj.getUserID(), rpaObj.getActionType());
                                                 newRPAObj.delegatePendingAction(loggedInUserObj,wfUtilPMObj,delegatedRPAObj);
                                             }else{
                                                 newRPAObj.delegatePendingAction(loggedInUserObj,null,delegatedRPAObj,true);
                                            }//end if
                                        }//end if
                                    }//end if
                                }
                                else{//Group
                                    newRPAObj = RequestPendingAction.addTransferredPendingAction(rpaObj.getRequestId(), rpaObj.getObjectType(), rpaObj.getObjectId(), rpaObj.getObjectGroupId(), rpaObj.getWorkItemId(),rpaObj.getProcessInstanceId(), RequestPendingAction.ASSIGNMENT_TYPE_GROUP, groupId, loggedInUserObj.getUserID(), rpaObj.getActionType());
                                    if((rpaObj.isCAWorkflowPendingAction())){
                                        wfUtilPMObj = new WFWebserviceManager(loggedInUserObj,2);
                                    }
                                    rpaObj.transferPendingAction(loggedInUserObj,wfUtilPMObj,newRPAObj);
                                }
                                multiplePendingActions=true;
                                transferPendingAction=true;
                            }
                            else{
                                log.trace("Bypass wf call:Create a new request pending action for the pending action to be transferred.");
                                rpaObj.transferPendingAction(loggedInUserObj,null,newRPAObj,true);
                            }//end if
                        }else{
                            nonOwnerPendingActionVec.add(rpaObj);
                        }//end if
                    }//end while
                    if(transferPendingAction){
                       log.trace("Process all pending actions before the first candidate(request pending action) for tranfer.");
                       log.trace("nonOwnerPendingActionVec:"+nonOwnerPendingActionVec);
                       Iterator<RequestPendingAction> nonOwnerPendingActionItr = nonOwnerPendingActionVec.iterator();
                       while (nonOwnerPendingActionItr.hasNext()){
                           rpaObj = nonOwnerPendingActionItr.next();
                           rpaObj.transferPendingAction(loggedInUserObj,null,newRPAObj,true);
                        }//end while
                        transferPendingAction=false;
                    }//end if
                    break;
	            case RequestPendingAction.ACT_DELEGATE://Delegate
                    sequenceCounter=0;
	                log.trace("RequestPendingAction.ACT_DELEGATE");
                        while (pendingActionAssignedToRequestItemItr.hasNext()){
                            rpaObj = pendingActionAssignedToRequestItemItr.next();
                            rpaObj.put("sequence_id", sequenceCounter++);
                            log.trace("rpaObj:"+rpaObj);
                            if((!Util.isEmpty(rpaObj.getUserId()) && rpaObj.getUserId().equalsIgnoreCase(loggedInUserObj.getUserID())) || (!Util.isEmpty(rpaObj.getGroupId()) && loggedInUserEIAMGroups.contains(rpaObj.getGroupId()))){
                                log.trace("Request Pending Action object is a candidate for Delegation...");
                                if(!multiplePendingActions){

                                    if(idType.equals("1")){//User
                                        newRPAObj = RequestPendingAction.addDelegatedPendingAction(rpaObj.getRequestId(), rpaObj.getObjectType(), rpaObj.getObjectId(), rpaObj.getObjectGroupId(),rpaObj.getWorkItemId() , rpaObj.getProcessInstanceId(), RequestPendingAction.ASSIGNMENT_TYPE_USER, userId, loggedInUserObj.getUserID(), rpaObj.getActionType());
                                    }
                                    else{//Group
                                        newRPAObj = RequestPendingAction.addDelegatedPendingAction(rpaObj.getRequestId(), rpaObj.getObjectType(), rpaObj.getObjectId(), rpaObj.getObjectGroupId(),rpaObj.getWorkItemId() , rpaObj.getProcessInstanceId(), RequestPendingAction.ASSIGNMENT_TYPE_GROUP, groupId, loggedInUserObj.getUserID(), rpaObj.getActionType());
                                    }
                                    log.trace("Create a new request pending action for the pending action to be delegated:"+newRPAObj);
                                    //Call a workflow activity to kill the current pending action and create a new pending action
                                    if((rpaObj.isCAWorkflowPendingAction())){
                                            wfUtilPMObj = new WFWebserviceManager(loggedInUserObj,2);
                                    }
                                    rpaObj.delegatePendingAction(loggedInUserObj,wfUtilPMObj,newRPAObj);
                                    delegatePendingAction=true;
                                    multiplePendingActions=true;
                                }
                                else{
                                    log.trace("Bypass wf call:Create a new request pending action for the pending action to be delegated.");
                                    rpaObj.delegatePendingAction(loggedInUserObj,null,newRPAObj,true);
                                }
                            }//end if
                        }//end while
	                break;
                case RequestPendingAction.ACT_HOLD           : {//Hold

                    log.trace("RequestPendingAction.ACT_HOLD");
                    IDataSource db = BillingManager.getBillingDB(BillingManager.getDomain());
                    HashSet<WorkflowPendingAction> wfList = new HashSet<WorkflowPendingAction>();
                    SubscriptionDetails sdObj = SubscriptionDetails.getSubscriptionDetails(objectId);
                    this.updateLineItemRowStatus(db, loggedInUserObj, sdObj.getOfferingID(), sdObj.getGroupID(), sdObj.getSDRow(), ST_HOLD, wfList);
                }
                break;
                case RequestPendingAction.ACT_RESUME         : {//Resume

                    log.trace("RequestPendingAction.ACT_HOLD");
                    IDataSource db = BillingManager.getBillingDB(BillingManager.getDomain());
                    HashSet<WorkflowPendingAction> wfList = new HashSet<WorkflowPendingAction>();
                    SubscriptionDetails sdObj = SubscriptionDetails.getSubscriptionDetails(objectId);
                    this.updateLineItemRowStatus(db, loggedInUserObj, sdObj.getOfferingID(), sdObj.getGroupID(), sdObj.getSDRow(), ST_RESUMED, wfList);
                }
                break;
            }//end switch
        }//end while
    }//end method managePendingActions

    /**
     * This method can be used to take an action on a request pending action.
     * @param objectId :: int
     * @param objectGroupId :: int
     * @param loggedInUserObj :: LoggedInUser
     */
    public void takePendingAction(LoggedInUser loggedInUserObj, int objectId, int objectGroupId) throws Exception{
        Hashtable pendingActionInfoHT = new Hashtable();
        pendingActionInfoHT.put(objectId + "_" + objectGroupId, 1);
        managePendingActions(loggedInUserObj,pendingActionInfoHT);
    }//end method takePendingAction

	/**
     * This method can be used to return an action on a request pending action.
     * @param objectId :: int
     * @param objectGroupId :: int
     * @param loggedInUserObj :: LoggedInUser
     */
    public void returnPendingAction(LoggedInUser loggedInUserObj, int objectId, int objectGroupId) throws Exception{

	    Hashtable pendingActionInfoHT = new Hashtable();
	    pendingActionInfoHT.put(objectId + "_" + objectGroupId, 2);
	    managePendingActions(loggedInUserObj,pendingActionInfoHT);
    }//end method returnPendingAction

	/**
     * This method can be used to transfer an action on a request pending action to a user.
     * @param objectId :: int
     * @param objectGroupId :: int
     * @param transferToUserID :: String
	 * @param loggedInUserObj :: LoggedInUser
     */
    public void transferPendingActionToUser(LoggedInUser loggedInUserObj, int objectId, int objectGroupId,String transferToUserID) throws Exception{

	    Hashtable pendingActionInfoHT = new Hashtable();
        pendingActionInfoHT.put(objectId + "_" + objectGroupId + "_" + "1" + '_'+transferToUserID, 3);
	    managePendingActions(loggedInUserObj,pendingActionInfoHT);
    }//end method transferPendingActionToUser

    /**
     * This method can be used to transfer an action on a request pending action to a group.
     * @param objectId :: int
     * @param objectGroupId :: int
     * @param transferToGroupID :: String
	 * @param loggedInUserObj :: LoggedInUser
     */
    public void transferPendingActionToGroup(LoggedInUser loggedInUserObj, int objectId, int objectGroupId,String transferToGroupID) throws Exception{

        Hashtable pendingActionInfoHT = new Hashtable();
        pendingActionInfoHT.put(objectId + "_" + objectGroupId + "_" + "2" + '_'+ transferToGroupID, 3);
	    managePendingActions(loggedInUserObj,pendingActionInfoHT);
	}//end method transferPendingActionToGroup

    /**
     * Delegate a specific pending action to a user
     * @param loggedInUserObj
     * @param objectId
     * @param objectGroupId
     * @param delegateToUserID
     * @throws Exception
     */
    public void delegatePendingActionToUser(LoggedInUser loggedInUserObj, int objectId, int objectGroupId, String delegateToUserID) throws Exception {
        Hashtable pendingActionInfoHT = new Hashtable();
        // key: objectId_objectGroupId_1_delegateToUserID, value 4 = delegate action
        pendingActionInfoHT.put(objectId + "_" + objectGroupId + "_"
                + "1" + "_"+delegateToUserID, 4);
        // For objectId 12, group 3 and user "u7", the key is "12_3_1_u7" with value 4.
        managePendingActions(loggedInUserObj, pendingActionInfoHT);
    }

    /**
     * Function to get the current stuck status for the request
     * @param requestID
     * @return
     * true if the request has stuck state, else false
     * @throws Exception
     */
    public static boolean getStuckStatusForRequest(int requestID) throws Exception {
        StringBuffer failedActionQuery  = new StringBuffer("select count(*) as cnt from usm_system_Alert where message_type in ");
        failedActionQuery.append("( 'WFCOMPLACT_FAILED','ITPAMCOMPLACT_FAILED','WFTERMINATEPROC_FAILED',");
        failedActionQuery.append("'ITPAMTERMINATEPROC_FAILED', 'WFACTION_FAILED','ITPAMACTION_FAILED') ");
        // The "!" right after the id keeps request 12 from matching alerts for request 123.
        // other_info1 must start with the id block, while other_info3 may hold it anywhere. For id
        // 12 the patterns are 'RequestID:12!%' and '%RequestID:12!%'.
        failedActionQuery.append("and (other_info1 like 'RequestID:").append(requestID).append("!%'");
        failedActionQuery.append(" or other_info3 like '%RequestID:").append(requestID).append("!%')");

        // Failed-action alerts are checked first, and the request is loaded only to test its
        // status. If the request is not found, the result rests on the alerts alone.
        boolean stuckStatus = Request.isRequestStuck(failedActionQuery.toString());
        Request reqObj = Request.getRequest(requestID);
        if (!stuckStatus && reqObj != null) {
            // Besides any failed alert, a status of 5000 also counts as stuck.
            stuckStatus = (reqObj.getStatus() == ST_STUCK);
        }
        return stuckStatus;
    }

    /**
     * Function to get the current stuck status for the request
     * @param requestID
     * @param reqObj
     * @return
     * true if the request has any stuck state
     * false if the request has no stuck state
     * @throws Exception
     */
    public static boolean getStuckStatusForRequest(int requestID, Request reqObj) throws Exception {
        StringBuffer failedActionQuery  = new StringBuffer("select count(*) as cnt from usm_system_Alert where message_type in ");
        failedActionQuery.append("( 'WFCOMPLACT_FAILED','ITPAMCOMPLACT_FAILED','WFTERMINATEPROC_FAILED',");
        failedActionQuery.append("'ITPAMTERMINATEPROC_FAILED', 'WFACTION_FAILED','ITPAMACTION_FAILED') ");
        failedActionQuery.append("and (other_info1 like 'RequestID:").append(requestID).append("!%'");
        failedActionQuery.append(" or other_info3 like '%RequestID:").append(requestID).append("!%')");

        boolean stuckStatus = Request.isRequestStuck(failedActionQuery.toString());
        // A null reqObj reduces the check to the alert query, and no request is fetched.
        if (!stuckStatus && reqObj != null) {
            stuckStatus = (reqObj.getStatus() == ST_STUCK);
        }

        return stuckStatus;
    }

    /**
     * Function to get the current stuck status for the requestoffering
     * @param requestID
     * @param offeringID
     * @param groupID
     * @param reqObj
     * @return
     * true if the request has any stuck state
     * false if the request has no stuck state
     * @throws Exception
     */
    public static boolean getStuckStatusForRequestOffering(int requestID, int offeringID, int groupID, Request reqObj) throws Exception {
    	 StringBuffer failedActionQuery  = new StringBuffer("select count(*) as cnt from usm_system_Alert where message_type in ");
         failedActionQuery.append("( 'WFCOMPLACT_FAILED','ITPAMCOMPLACT_FAILED','WFTERMINATEPROC_FAILED',"); 
         failedActionQuery.append("'ITPAMTERMINATEPROC_FAILED', 'WFACTION_FAILED','ITPAMACTION_FAILED') ");
         failedActionQuery.append("and (other_info1 like 'RequestID:").append(requestID).append("!OfferingID:").append(offeringID).append("!GroupID:").append(groupID).append("%'");
         failedActionQuery.append(" or other_info1 like 'RequestID:").append(requestID).append("!%OfferingID:").append(offeringID).append("%'");
         failedActionQuery.append(" or other_info3 like '%GroupID:").append(groupID).append("%OfferingID:").append(offeringID).append("%!RequestID:").append(requestID).append("!%'");
         // This alternative matches the free-text message rather than the structured info fields.
         failedActionQuery.append(" or  message like '% for request ").append(requestID).append(" for offering ID ").append(offeringID).append(" %belonging to offering groupID ").append(groupID).append("%because %'");
         failedActionQuery.append(")");

        boolean stuckStatus = Request.isRequestStuck(failedActionQuery.toString());

        if (!stuckStatus) {
            // reqObj must not be null here, since it is read whenever no alert matches. Here the
            // 5000 test applies to the offering's status, not the request's.
            stuckStatus = (reqObj.getOfferingStatus(offeringID, groupID) == ST_STUCK);
        }

        return stuckStatus;
    }

    /**
     * A null query returns false. The request counts as stuck if any returned row has cnt above 0,
     * and an empty result gives false.
     */
    private static boolean isRequestStuck(String failedActionQuery) throws Exception{
        boolean stuckStatus = false;
        if(failedActionQuery != null){
            CommonDB db = CommonDB.getDB();
            Iterator itr = db.executeQuery(failedActionQuery);

            while (itr.hasNext()) {
                DBObject obj = (DBObject) itr.next();
                if (obj.getInteger("cnt") > 0) {
                    stuckStatus = true;
                }
            }
        }
        return stuckStatus;
    }

    /**
     * Update the existing stuck state alert messages for the given requestID
     * @param reqID
     */
    public static void updateStuckStateAlertsForRequest(int reqID) {
        try {
            CommonDB db = CommonDB.getDB();
            String requestID = String.valueOf(reqID);

            // Update status of cleared alert message to INACTIVE
            StringBuffer updateWFFailedActionQuery = new StringBuffer("update usm_system_Alert  set message_type = ");
            // Rows are renamed from *_FAILED to *_INACTIVE rather than deleted. The stuck queries
            // list only *_FAILED types, so renamed rows stop counting.
            updateWFFailedActionQuery.append("'WFACTION_INACTIVE' where message_type = 'WFACTION_FAILED' and  ");
            updateWFFailedActionQuery.append("other_info3 like '%RequestID:").append(requestID).append("%'");

            StringBuffer updateWFCompleteActionFailedQuery = new StringBuffer("update usm_system_Alert  set message_type = ");
            updateWFCompleteActionFailedQuery.append("'WFCOMPLACT_INACTIVE' where message_type = 'WFCOMPLACT_FAILED' and other_info1 like '").append(requestID).append("!%'");

            StringBuffer updateITPAMFailedActionQuery = new StringBuffer("update usm_system_Alert  set message_type = ");
            updateITPAMFailedActionQuery.append("'ITPAMACTION_INACTIVE' where message_type = 'ITPAMACTION_FAILED' and  ");
            updateITPAMFailedActionQuery.append("other_info3 like '%RequestID:").append(requestID).append("%'");

            StringBuffer updateITPAMCompleteActionFailedQuery = new StringBuffer("update usm_system_Alert  set message_type = ");
            updateITPAMCompleteActionFailedQuery.append("'ITPAMCOMPLACT_INACTIVE' where message_type = 'ITPAMCOMPLACT_FAILED' and other_info1 like '").append(requestID).append("!%'");
            
            int ccount = db.executeUpdate(updateWFFailedActionQuery.toString());
            int wcount = db.executeUpdate(updateWFCompleteActionFailedQuery.toString());

            int ccountITPAM = db.executeUpdate(updateITPAMFailedActionQuery.toString());
            int wcountITPAM = db.executeUpdate(updateITPAMCompleteActionFailedQuery.toString());

            // All four updates are committed together after they run.
            db.commit();
            log.debug("CCount"+ccount+"Wcount"+wcount);
            
            // stuck_status is reset only when both the action alert and the complete-action alert
            // of the same kind (WF or ITPAM) were deactivated. Deactivating only one of the pair
            // leaves the request's stuck flag as it was.
            if ((ccount > 0 && wcount > 0) || (ccountITPAM > 0 && wcountITPAM > 0)) {
                // Update stuck status for request
               	Request reqObj;
             	reqObj = getRequest(reqID);
                reqObj.put("stuck_status", "0");
            }

           
        } catch (Exception e) {
            // Any failure, including a request that cannot be loaded, is logged and not rethrown,
            // so callers cannot tell that nothing changed.
            log.error(e.toString(), e);
        }
    }

    /**
     * Update the existing stuck state alert messages for the offering state alert message for provided offering ID
     * @param reqID
     * @param offeringID
     * @param groupID
     */
    public static void updateStuckStateAlertsForOffering(int reqID, int offeringID, int groupID) {
        /*
         * SQL for making inactive
         * update usm_system_Alert  set message_type = 'WFACTION_INACTIVE' where message_type = 'WFACTION_FAILED' and
         *  other_info3 like 'GroupID:1%OfferingID:55%!RequestID:1!%';
         *
         * *update usm_system_Alert  set message_type = 'WFCOMPLACT_INACTIVE' where message_type = 'WFCOMPLACT_FAILED' and
         * other_info1 like 'RequestID:1!OfferingID:55!GroupID:1%';
         *
         */

        try {
            CommonDB db = CommonDB.getDB();
            String requestID = String.valueOf(reqID);

            // Update status of cleared alert message to INACTIVE
            StringBuffer strDeleteWFFailedActionQuery = new StringBuffer("update usm_system_Alert  set message_type = ");
            strDeleteWFFailedActionQuery.append("'WFACTION_INACTIVE' where message_type = 'WFACTION_FAILED' and  ");
            strDeleteWFFailedActionQuery.append("other_info3 like 'GroupID:").append(groupID).append("%");
            strDeleteWFFailedActionQuery.append("OfferingID:").append(offeringID).append("%!RequestID:").append(requestID).append("!%'");

            StringBuffer strDeleteWFCompleteActionFailedQuery = new StringBuffer("update usm_system_Alert  set message_type = ");
            strDeleteWFCompleteActionFailedQuery.append("'WFCOMPLACT_INACTIVE' where message_type = 'WFCOMPLACT_FAILED' and ");
            strDeleteWFCompleteActionFailedQuery.append("other_info1 like 'RequestID:").append(requestID).append("!");
            strDeleteWFCompleteActionFailedQuery.append("OfferingID:").append(offeringID).append("!GroupID:").append(groupID).append("%'");

            StringBuffer strUpdateITPAMFailedActionQuery = new StringBuffer("update usm_system_Alert  set message_type = ");
            strUpdateITPAMFailedActionQuery.append("'ITPAMACTION_INACTIVE' where message_type = 'ITPAMACTION_FAILED' and  ");
            strUpdateITPAMFailedActionQuery.append("other_info3 like '").append("%GroupID:").append(groupID).append("%");
            strUpdateITPAMFailedActionQuery.append("%!OfferingID:").append(offeringID).append("%!RequestID:").append(requestID).append("%'");

            StringBuffer strUpdateITPAMCompleteActionFailedQuery = new StringBuffer("update usm_system_Alert  set message_type = ");
            strUpdateITPAMCompleteActionFailedQuery.append("'ITPAMCOMPLACT_INACTIVE' where message_type = 'ITPAMCOMPLACT_FAILED' and ");
            strUpdateITPAMCompleteActionFailedQuery.append("other_info1 like 'RequestID:").append(requestID).append("!");
            strUpdateITPAMCompleteActionFailedQuery.append("OfferingID:").append(offeringID).append("!GroupID:").append(groupID).append("%'");    
            int ccount = db.executeUpdate(strDeleteWFFailedActionQuery.toString());
            int wcount = db.executeUpdate(strDeleteWFCompleteActionFailedQuery.toString());

            int ccountITPAM = db.executeUpdate(strUpdateITPAMFailedActionQuery.toString());
            int wcountITPAM = db.executeUpdate(strUpdateITPAMCompleteActionFailedQuery.toString());
            
            db.commit();
            log.debug("CCount"+ccount+"Wcount"+wcount+"CCountITPAM"+ccountITPAM+"WcountITPAM"+wcountITPAM);
            
            if ((ccount > 0 && wcount > 0) || (ccountITPAM > 0 && wcountITPAM > 0)) {
                // Update stuck status for request
               	Request reqObj;
             	reqObj = getRequest(reqID);
                reqObj.put("stuck_status", "0");
            }
        } catch (Exception e) {
            // Failures are logged only, as in updateStuckStateAlertsForRequest.
            log.error(e.toString(), e);
        }
    }

    /**
     * Update the stuck state alert for given requestID and lineitemID to INACTIVE
     * @param reqID
     * @param lineitemid
     */
    public static void updateStuckStateAlertsForLineItems(int reqID, int lineitemid) {
        try {
            CommonDB db = CommonDB.getDB();
            String requestID = String.valueOf(reqID);

            // Update status of cleared alert message to INACTIVE
            StringBuffer updateWFFailedActionQuery = new StringBuffer("update usm_system_Alert  set message_type = ");
            updateWFFailedActionQuery.append("'WFACTION_INACTIVE' where message_type = 'WFACTION_FAILED' and  ");
            updateWFFailedActionQuery.append("other_info3 like '%RequestItemID:");
            updateWFFailedActionQuery .append(lineitemid).append("%!RequestID:").append(requestID).append("!%'");

            
            
            // other_info3 may list RequestID and RequestItemID in either order, so this second
            // update covers the reverse of the first.
            StringBuffer updateWFFailedActionQuery2 = new StringBuffer("update usm_system_Alert set message_type = ");
            updateWFFailedActionQuery2.append("'WFACTION_INACTIVE' where message_type = 'WFACTION_FAILED' and  ");
            updateWFFailedActionQuery2.append("other_info3 like '%RequestID:");
            updateWFFailedActionQuery2 .append(requestID);
            updateWFFailedActionQuery2 .append("%!RequestItemID:").append(lineitemid).append("!%'");
 
            
            StringBuffer updateWFCompleteActionFailedQuery = new StringBuffer("update usm_system_Alert set message_type = ");
            updateWFCompleteActionFailedQuery.append("'WFCOMPLACT_INACTIVE' where message_type = 'WFCOMPLACT_FAILED' and ");
            updateWFCompleteActionFailedQuery.append("other_info1 like 'RequestID:").append(requestID);
            // There is no trailing wildcard, so ItemID must end other_info1. For request 7 and
            // item 30 the pattern is 'RequestID:7%!ItemID:30'.
            updateWFCompleteActionFailedQuery.append("%!ItemID:").append(lineitemid).append("'");

            
            
            StringBuffer updateITPAMFailedActionQuery = new StringBuffer("update usm_system_Alert  set message_type = ");
            updateITPAMFailedActionQuery.append("'ITPAMACTION_INACTIVE' where message_type = 'ITPAMACTION_FAILED' and  ");
            updateITPAMFailedActionQuery.append("other_info3 like '%RequestItemID:");
            updateITPAMFailedActionQuery .append(lineitemid).append("%!RequestID:").append(requestID).append("!%'");

            
                        StringBuffer updateITPAMFailedActionQuery2 = new StringBuffer("update usm_system_Alert set message_type = ");
            updateITPAMFailedActionQuery2.append("'ITPAMACTION_INACTIVE' where message_type = 'ITPAMACTION_FAILED' and  ");
            updateITPAMFailedActionQuery2.append("other_info3 like '%RequestID:");
            updateITPAMFailedActionQuery2 .append(requestID);
            updateITPAMFailedActionQuery2 .append("%!RequestItemID:").append(lineitemid).append("%'");
            
            
            StringBuffer updateITPAMCompleteActionFailedQuery = new StringBuffer("update usm_system_Alert set message_type = ");
            updateITPAMCompleteActionFailedQuery.append("'ITPAMCOMPLACT_INACTIVE' where message_type = 'ITPAMCOMPLACT_FAILED' and ");
            updateITPAMCompleteActionFailedQuery.append("other_info1 like 'RequestID:").append(requestID);
            updateITPAMCompleteActionFailedQuery.append("%!ItemID:").append(lineitemid).append("'");

            int ccount = db.executeUpdate(updateWFFailedActionQuery.toString());
            int bcount = db.executeUpdate(updateWFFailedActionQuery2.toString());
            int wcount = db.executeUpdate(updateWFCompleteActionFailedQuery.toString());
            int ccountITPAM = db.executeUpdate(updateITPAMFailedActionQuery.toString());
            int bcountITPAM = db.executeUpdate(updateITPAMFailedActionQuery2.toString());
            int wcountITPAM = db.executeUpdate(updateITPAMCompleteActionFailedQuery.toString());
            db.commit();
            log.debug("CCount"+ccount+"Wcount"+wcount+"CCountITPAM"+ccountITPAM+"WcountITPAM"+wcountITPAM);
            
            // Either field order of the action alert, paired with the complete-action alert of the
            // same kind, is enough to reset stuck_status.
            if ((ccount > 0 && wcount > 0) || (bcount > 0 && wcount > 0) || (ccountITPAM > 0 && wcountITPAM > 0) || (bcountITPAM > 0 && wcountITPAM > 0)) {
                // Update stuck status for request
               	Request reqObj;
             	reqObj = getRequest(reqID);
                reqObj.put("stuck_status", "0");
            }
        } catch (Exception e) {
            // Failures are logged only. No partial state is reported to the caller.
            log.error(e.toString(), e);
        }
    }

    /**
     * Orders Hashtable entries by their "timestamp" value, oldest first. Every entry must hold a
     * CADate under "timestamp", or the cast fails.
     */
    static class StatComparator implements Comparator
    {
        @Override
        public int compare(Object obj1, Object obj2)
        {
            Hashtable ht1 = (Hashtable)obj1;
            Hashtable ht2 = (Hashtable)obj2;
            int intDateObjGMT = ((CADate)ht1.get("timestamp")).compareTo((CADate)ht2.get("timestamp"));
            return(intDateObjGMT);
        }
    }

    public boolean isClonedRequest(){
        return clonedRequestFlag;
    }

    public void setIsClonedRequest(boolean clonedRequestFlag){
        this.clonedRequestFlag = clonedRequestFlag;
    }

    public int getOldStatus(int subscriptionDetailID, int status) throws Exception {
        IDataSource db = BillingManager.getBillingDB("");

        int odlStatus = -1;
        String p_odlStatus=null;

        Iterator oldStatusItr = null;
        try {

        	// Takes the newest row, the one with the highest request_status_id, for this
        	// subscription detail and status, and returns the status it replaced.
        	oldStatusItr = db.executeQuery("select status_old  from usm_request_status where request_status_id=(select max(request_status_id) from usm_request_status where subscription_detail_id=? and status=?)",
        			                       Arrays.asList(subscriptionDetailID, status));
            while (oldStatusItr.hasNext()) {
                DBObject dbObj = (DBObject) oldStatusItr.next();
                p_odlStatus = dbObj.getString("status_old");
            }
        } catch (Exception e) {
            log.error("Error getting old status",e);
        }
        log.debug("Done getOldStatus");
        if(null != p_odlStatus) {
            // Parsing happens outside the try block, so a non-numeric status_old throws instead of
            // returning -1.
            odlStatus = Integer.parseInt(p_odlStatus);
        }
        // Returns -1 when no row matched or the query failed.
        return odlStatus;
    }

    public int getRequestOldStatus(int reqID, int status) throws Exception {
        IDataSource db = BillingManager.getBillingDB("");

        int p_oldStatus = -1;

        Iterator oldStatusItr = null;
        try {

        	// Same lookup keyed by request instead of subscription detail. Returns -1 when nothing
        	// matched or the query failed.
        	oldStatusItr = db.executeQuery("select status_old  from usm_request_status where request_status_id=(select max(request_status_id) from usm_request_status where request_id=? and status=?)",
                    Arrays.asList(reqID, status));

            while (oldStatusItr.hasNext()) {
                DBObject dbObj = (DBObject) oldStatusItr.next();
                p_oldStatus = dbObj.getInteger("status_old");
            }
        } catch (Exception e) {
            log.error("Error getting old status",e);
        }
        log.debug("Done getOldStatus");
        return p_oldStatus;
    }

    public int getRequestOldStatus(int reqID, int startStatus, int endStatus) throws Exception {
        IDataSource db = BillingManager.getBillingDB("");

        int p_oldStatus = -1;

        Iterator oldStatusItr = null;
        try {

        	// Both status bounds are inclusive, as with SQL between. Returns -1 when nothing in
        	// the range matched or the query failed.
        	oldStatusItr = db.executeQuery("select status_old  from usm_request_status where request_status_id=(select max(request_status_id) from usm_request_status where request_id=? and status between ? and ?)",
                    Arrays.asList(reqID, startStatus, endStatus));

            while (oldStatusItr.hasNext()) {
                DBObject dbObj = (DBObject) oldStatusItr.next();
                p_oldStatus = dbObj.getInteger("status_old");
            }
        } catch (Exception e) {
            log.error("Error getting old status",e);
        }
        log.debug("Done getOldStatus");
        return p_oldStatus;
    }

    public int getMinSubID(IDataSource p_db, int requestID, int offeringId, int groupId, int rowId){
    	
    	String subid = null;
    	int minID = -1;
    	// Returns the smallest subscription detail id sharing this request, offering, group and
    	// row. Any failure, including a value that does not parse, returns -1.
    	String sqlQuery = "select min(id) as id from usm_subscription_detail where offering_id="+offeringId+
    					   " and group_id="+groupId+" and sd_row="+rowId+" and request_id="+requestID;
    	try{
    	Iterator iter = p_db.executeQuery(sqlQuery);
        while (iter.hasNext()) {
            DBObject dbObj = (DBObject) iter.next();
            subid = dbObj.getString("id");
            minID = Integer.parseInt(subid);
        }
    	}catch (Exception e){
    		e.printStackTrace();
            return -1;
    	}
    	return minID;
    }
    
    public int getMinSubIdStatus(IDataSource p_db, int requestID, int offeringId, int groupId, int rowId){
    	String status = null;
    	int minIdStatus = -1;
    	// Reads the status of the row found by getMinSubID. minIdStatus stays -1 when no row
    	// matches or the query fails.
    	int minID = getMinSubID(p_db, requestID, offeringId, groupId, rowId);
    	String sqlQuery = "select status from usm_subscription_detail where offering_id="+offeringId+
        			      " and group_id="+groupId+" and sd_row="+rowId+" and request_id="+requestID+" and id="+minID;
    	try{	
        	Iterator iter = p_db.executeQuery(sqlQuery);
            while (iter.hasNext()) {
                DBObject dbObj = (DBObject) iter.next();
                status = dbObj.getString("status");
                minIdStatus = Integer.parseInt(status);
            }
    	 }catch (Exception e){
    		 e.printStackTrace();
             return -1;
    	 }
    	return minIdStatus;
    }
    
    /**
     * isValidCancellationState method check if request is valid
     * for cancelation
     * @param loggedInUsrObj & requestID
     * @return
     * 0 means false 1 means true
     */
	public boolean isValidCancellationState(LoggedInUser loggedInUsrObj,
			int requestID) {
		StringBuffer whereClauseBuf = new StringBuffer();
		whereClauseBuf.append("request_id").append(" = ").append(requestID);
		
		try {
			// Only the first line item decides. A non-zero cancel state means cancellable.
			Iterator<?> itrReqLineItems = getRequestLineItems(whereClauseBuf.toString()).iterator();
			if (itrReqLineItems.hasNext()) {
				int cancelState =  ((SubscriptionDetails)itrReqLineItems.next()).getCancelRequestState(loggedInUsrObj);
				log.debug("isValidCancellationState 0 means false 1 means true ="+cancelState);
				return (cancelState != 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		log.debug("isValidCancellationState retunrs true");
		// With no line items, or after an error, the request is treated as cancellable.
		return true;
	}
    
    public boolean isValidCancellationStateMinSubID(LoggedInUser loggedInUsrObj,
			Request reqObj) {
		StringBuffer whereClauseBuf = new StringBuffer();
		Vector retValues = new Vector();
		try {
			IDataSource db = BillingManager.getBillingDB();
			int requestID = reqObj.getRequestID();
			whereClauseBuf.append("request_id").append(" = ").append(requestID);
			Iterator<?> itrReqLineItems = getRequestLineItems(
					whereClauseBuf.toString()).iterator();

			// use offeringID GroupID and RowID ...for getMinSubID function
			int prevOffId = -1;
			int prevGroupId = -1;
			int prevRow = -1;
			int currentOffId = -1;
			int currentGroupId = -1;
			int currentRow = -1;

			while (itrReqLineItems.hasNext()) {
				SubscriptionDetails s = (SubscriptionDetails)itrReqLineItems.next();
				currentOffId = s.getOfferingID();
				currentGroupId = s.getGroupID();
				currentRow = s.getSDRow();

				if (currentOffId == prevOffId
						&& currentGroupId == prevGroupId
						&& currentRow == prevRow) {
					continue;
				}
				// Cancel rights are judged on the lowest-id subscription detail of each offering,
				// group and row, not on the line item itself.
				int minSubId = reqObj.getMinSubID(db, requestID, currentOffId,
						currentGroupId, currentRow);
				SubscriptionDetails sdObj = SubscriptionDetails
						.getSubscriptionDetails(minSubId);
				// Granted only when the state equals ACCESS_GRANTED (1).
				boolean cancelGranted = (sdObj.getCancelRequestState(loggedInUsrObj) == ACCESS_GRANTED);
				retValues.add(cancelGranted);

				// Stops at the first granted item, so any true in retValues is its last entry.
				if (cancelGranted) {
					break;
				}

			}

			if (retValues.contains(true)) {
				return true;
			} else {
				return false;
			}

		} catch (Exception e) {
			e.printStackTrace();
			// An error yields false, unlike isValidCancellationState, which yields true. No line
			// items also gives false.
			return false;
		}
	}

    /**
     * Builds the JSON view with keys in insertion order. Lookup or cost failures are logged and
     * their keys left out, so the map is always returned, possibly partial.
     */
    public Map<String,Object> toJSONMap() {
        Map<String,Object> reqDetails = new LinkedHashMap<String,Object>();
        reqDetails.put("id", getRequestID());
        reqDetails.put("name", getName());
        User requestedForUser = null, requestedByUser = null;
        String requestedForUserID = "", requestedByUserID = "";
        LoggedInUser loggedInUser = getLoggedInUser();
        try {
            requestedForUserID = getReqForUserId();
            requestedByUserID = getReqByUserId();
            // The raw ids go in before any user lookup, so they are present even when resolving
            // the users fails.
            reqDetails.put("requestedFor", requestedForUserID);
            reqDetails.put("requestedBy", requestedByUserID);
            // When the logged-in user is the requested-for user, that object is reused and no
            // contact lookup is made.
            if (loggedInUser != null && loggedInUser.getUserID().equals(requestedForUserID)) {
                requestedForUser = loggedInUser;
            } else if (!Util.isEmpty(requestedForUserID)) {
                requestedForUser = ContactHelper.getUser(requestedForUserID);
            }
            if (loggedInUser != null && loggedInUser.getUserID().equals(requestedByUserID)) {
                requestedByUser = loggedInUser;
            } else if (!Util.isEmpty(requestedByUserID)) {
                requestedByUser = ContactHelper.getUser(requestedByUserID);
            }
        } catch (Exception e) {
            log.error("Error in retrieving User Object for requestedForUser/requestedByUser" + e.toString(), e);
        }

        // Both user and logged-in user are needed, because the cached user object is built with
        // the logged-in user's locale.
        if (requestedForUser != null && loggedInUser != null) {
            try {
                if (loggedInUser != null && loggedInUser.getUserID().equals(requestedForUserID)) {
                    reqDetails.put("requestedForUser", loggedInUser.toJSONMap(getResolveGroups()));
                } else {
                // Built once per instance and reused on later calls, so a later change to the
                // requested-for id does not refresh it.
                if (reqForUserObj == null) {
                    log.debug("Requested for user object is null.");
                       reqForUserObj = createReqForUserObj(requestedForUser, requestedForUser.getDefaultDomain(), loggedInUser.getUsmLocale(), null);
                    }
                    reqDetails.put("requestedForUser", reqForUserObj.toJSONMap(getResolveGroups()));
                }
            } catch (Exception e) {
                log.error("Error in creating LoggedInUser instance for requestedForUser" + e.toString(), e);
            }
        }

        if (requestedByUser != null && loggedInUser != null) {
            try {
                if (loggedInUser != null && loggedInUser.getUserID().equals(requestedByUserID)) {
                    reqDetails.put("requestedByUser", loggedInUser.toJSONMap(getResolveGroups()));
                } else {
                    // Same lazy cache as the requested-for user, built with the same helper and
                    // the logged-in user's locale.
                    if (reqByUserObj == null) {
                        log.debug("Requested by user object is null.");
                        reqByUserObj = createReqForUserObj(requestedByUser, requestedByUser.getDefaultDomain(), loggedInUser.getUsmLocale(), null);
                    }
                 reqDetails.put("requestedByUser", reqByUserObj.toJSONMap(getResolveGroups()));

                }

            } catch (Exception e) {
                log.error("Error in creating LoggedInUser instance for requestedByUser" + e.toString(), e);
            }
        }

        reqDetails.put("requestedByAccountId", getReqByAccountId());
        reqDetails.put("requestedForAccountId", getReqForAccountId());

        String tenantID = getDomain();
        Tenant tenant = TenantHelper.getTenant(tenantID);
        if (tenant != null) {
            reqDetails.put("domain", tenant.toJSONMap());
        }
        reqDetails.put("description", getComments());
        reqDetails.put("priority", getPriority());
        reqDetails.put("status", getStatus());
        // Only status 5000 gets an "oldstatus" entry. A failed lookup leaves it out and logs
        // without the exception.
        if(getStatus() == ST_STUCK){
            try{
                reqDetails.put("oldstatus", getRequestOldStatus(getRequestID(),getStatus()));
            }catch(Exception e){
                log.error("Error While getting request old status");    
            }
        }
        reqDetails.put("dateCreated", getCreatedDate());
        reqDetails.put("completionDate", getCompletionDate());
        reqDetails.put("dateRequired", getDesiredCompletionDate());
        reqDetails.put("lastModified", getModifiedDate());

        // The "new" keys start out equal to the current values.
        reqDetails.put("newName", getName());
        reqDetails.put("newDateRequired", 
                       getDesiredCompletionDate());
        reqDetails.put("newPriority", getPriority());

        // Estimated cost
        IDataSource db = null;
        try {
            db = BillingManager.getBillingDB();
            // Cost comes from active subscription rows of this request. A failure only drops
            // "estimatedCost".
            reqDetails.put("estimatedCost", getEstimatedCostByRequest(getRequestID()));
            db.commit();
        } catch (Exception e) {
            //toJSONMap is not throwing the exception any higher, so we need to handle the
            //exception at this level
            log.error(e.getMessage());
        }
        return reqDetails;

    }

    public String getJSONMapName() {
        return "request";
    }


    // returns the asset link rows for a request
    public Vector getAssetUUIDs() throws Exception {
        IDataSource db = BillingManager.getBillingDB("");
        Vector vAssetUUID = new Vector();
        String sql = "select * from usm_link_subscription_asset where request_id=" + getRequestID();
                         
        Iterator iAssetUUIDs = db.executeQuery(sql);
        db.commit();
        while (iAssetUUIDs.hasNext()){
            DBObject dbObj = (DBObject) iAssetUUIDs.next();
            vAssetUUID.add(dbObj);
        }
        
        return vAssetUUID;

    }
    
    /**
     * Get request fullfilment data for the given request ids. This method fetches form elements of all active subscriptions belonging 
     * to the requests mentioned.
     * This also fetches the subscription detail id which is needed to cross check whether
     * the fulfillment data is an item or service level elment. This is needed since a service level/item level property
     * (inner element) can be duplicate with same name.
     * The consumer can use the request id to construct a hash table.
     * @param requestIds  list of request ids for which fullfillment data to be fetched
     * @return an iterator with attributes such as 'request_id', 'name', 'value'
     */
    public static Iterator<IDataObject> getFulfillmentData(List<Integer> requestIds) throws Exception{
    	// An empty or null list returns an empty iterator without opening the billing database.
    	if (requestIds == null || requestIds.size() == 0) return new Vector<IDataObject>().iterator();
    	
        IDataSource db = null;
        Iterator<IDataObject> requestsIter = null;
        db = BillingManager.getBillingDB();

        // Rows with status 0 are excluded. One placeholder is added per id, so 3 ids give "in (?,
        // ?, ?)" bound in list order.
        String sql = "select i.form_elem_name as name, i.form_elem_value as value, sd.request_id,sd.id as subscriptiondetailid from usm_request_item_form i, usm_subscription_detail sd where i.subscription_detail_id = sd.id and sd.status <> 0 and sd.request_id in (?";
        for (int i=1; i<requestIds.size(); i++){
            sql += ", ?";
        }
        sql += ")";

        return db.executeQuery(sql, requestIds);
    }
    
    /**
     * Get cost for the given requests. This method fetches cost information on an request by request basis based on active subscriptions
     * in those requests. Also returns the currency type of the request domain.
     * The consumer can use the request id and currency type value to construct a hash table
     * @param requestIds list of request ids for which the cost is to be fetched
     * @return an iterator with attributes such as 'request_id', 'cost', 'currency_type_code'
     */
    public static Iterator<IDataObject> getCost(List<Integer> requestIds) throws Exception{
    	if (requestIds == null || requestIds.size() == 0) return new Vector<IDataObject>().iterator();
    	
        IDataSource db = null;
        Iterator<IDataObject> requestsIter = null;
        db = BillingManager.getBillingDB();

	// Cost per request is the sum of numeric_2 * numeric_1, grouped by currency. For example, rows
	// 10*2 and 5*4 give 40.
	String sql = "select sd.request_id, t.currency_type_code, sum(sd.numeric_2 * sd.numeric_1) as cost from usm_subscription_detail sd, usm_rate_definition rd, USM_TENANT t where sd.item_id = rd.item_id and t.tenant_id = sd.domain and sd.status <> 0 and sd.request_id in (?";
        for (int i=1; i<requestIds.size(); i++){
            sql += ", ?";
        }
        sql += ") group by sd.request_id, t.currency_type_code";

        return db.executeQuery(sql, requestIds);    
    }  

    /**
     * Query prefix. A filter fragment ending in "and" goes between it and SELET_COST_ITEMS_END,
     * which keeps only active rows of item types 3, 4, 8 and 12.
     */
    private static String SELET_COST_ITEMS1 = "select sd.id as sd_id, sd.offering_id as offering_id, o.offering_name as offering_name, o.selection_type as selection_type, sd.rate_plan_id as rate_plan_id, sd.group_id as group_id, sd.sd_row as row_id, rd.rate_col as col_id, o.info_link as info_link, rp.rate_plan_name as rate_plan_name, rd.item_id as rate_item_id, rd.item_text as rate_item_text, rd.association_id as association_id, sd.status as rate_item_status, sd.enum_1 as reservation_id, rd.enum_1 as billing_cycle, rd.enum_2 as periodic_type, rd.enum_4 as charge_type, rd.item_type as item_type, rd.track_as_asset as track_as_asset, sd.numeric_1 as numeric_1, sd.numeric_2 as numeric_2, rd.enum_6 as associated_rate_item from usm_subscription_detail sd, usm_offering o, usm_rate_plan rp, usm_rate_definition rd where";
    
    private static String SELET_COST_ITEMS_BY_REQUST =
            " sd.request_id = ? and";
    private static String SELET_COST_ITEMS_BY_OFFERING =
            " sd.request_id = ? and sd.offering_id = ? and";
    private static String SELET_COST_ITEMS_BY_RATEPLAN =
            " sd.request_id = ? and sd.offering_id = ? and sd.rate_plan_id = ? and";
    private static String SELET_COST_ITEMS_BY_RATEPLAN_BY_ROW =
            " sd.request_id = ? and sd.offering_id = ? and sd.rate_plan_id = ? and rd.rate_row = ? and";
    private static String SELET_COST_ITEMS_BY_RATEITEM =
            " sd.request_id = ? and sd.offering_id = ? and sd.rate_plan_id = ? and rd.rate_row = ? and sd.item_id = ? and";
    
    private static String SELET_COST_ITEMS_END =
            " ( sd.status <> 0 ) and sd.offering_id=o.offering_id and sd.rate_plan_id=rp.rate_plan_id and sd.item_id = rd.item_id and  (rd.item_type = 3 or rd.item_type = 4 or rd.item_type = 8 or rd.item_type = 12) order by sd.offering_id, sd.group_id, sd.rate_plan_id, sd.sd_row, rd.rate_col asc";    
    /**
     * returns an iterator of DBObject. each db object has cost information for an active rate item in the subscription detail table. 
     * Items can be filtered by request, offering, rate plan, rate plan row, rate item respectively. A parameter passed as -1 is ignored. For example, to get cost items for an offering in an request, you can set rpid, row, itemid to -1
     *
     * @param reqId: request id
     * @param offId: offering id
     * @param rpId: rate plan id
     * @param row: rate plan row id
     * @param itemId: rate item id
     * @return Iterator<?>
     */
    private static Iterator<?> getCostItemIterator(IDataSource db, int reqId, int offId, int rpId, int row, int itemId) throws Exception{
    	// The most specific argument that is not -1 picks the filter, and every less specific
    	// argument is then bound as given. With itemId set, all five values go into the query even
    	// if some are -1.
    	if (itemId != -1) {
    		return db.executeQuery(SELET_COST_ITEMS1 + SELET_COST_ITEMS_BY_RATEITEM + SELET_COST_ITEMS_END, Arrays.asList(new Object[] { reqId, offId, rpId, row, itemId }));
    	} else if (row != -1) {
    		return db.executeQuery(SELET_COST_ITEMS1 + SELET_COST_ITEMS_BY_RATEPLAN_BY_ROW + SELET_COST_ITEMS_END, Arrays.asList(new Object[] { reqId, offId, rpId, row }));
    	} else if (rpId != -1) {
    		return db.executeQuery(SELET_COST_ITEMS1 + SELET_COST_ITEMS_BY_RATEPLAN + SELET_COST_ITEMS_END, Arrays.asList(new Object[] { reqId, offId, rpId }));
    	} else if (offId != -1) {
    		return db.executeQuery(SELET_COST_ITEMS1 + SELET_COST_ITEMS_BY_OFFERING + SELET_COST_ITEMS_END, Arrays.asList(new Object[] { reqId, offId }));
    	} else if (reqId != -1){
    		return db.executeQuery(SELET_COST_ITEMS1 + SELET_COST_ITEMS_BY_REQUST + SELET_COST_ITEMS_END, Arrays.asList(new Object[] { reqId }));
    	}
    	// All arguments -1 gives null, which the caller treats as no items.
    	return null;
    }
    
    public static double getEstimatedCostByRequest(int reqId) throws Exception {
		IDataSource db = BillingManager.getBillingDB();
    	return getEstimatedCost(db, reqId, -1, -1, -1, -1);
    }
    
    public static double getEstimatedCostByOffering(int reqId, int offId) throws Exception {
		IDataSource db = BillingManager.getBillingDB();
    	return getEstimatedCost(db, reqId, offId, -1, -1, -1);
    }
    
    public static double getEstimatedCostByRatePlan(int reqId, int offId, int rpId) throws Exception {
		IDataSource db = BillingManager.getBillingDB();
    	return getEstimatedCost(db, reqId, offId, rpId, -1, -1);
    }
    
    public static double getEstimatedCostByRatePlanRow(int reqId, int offId, int rpId, int row) throws Exception {
		IDataSource db = BillingManager.getBillingDB();
    	return getEstimatedCost(db, reqId, offId, rpId, row, -1);
    }
    
    public static double getEstimatedCostByRateItem(int reqId, int offId, int rpId, int row, int itemId) throws Exception {
		IDataSource db = BillingManager.getBillingDB();
    	return getEstimatedCost(db, reqId, offId, rpId, row, itemId);
    }
    
    private static String SELECT_NUMERIC1 = "select numeric_1 from usm_subscription_detail where request_id=? and item_id=? and group_id=?"; 
    /**
     * Sums amount * quantity * sign over the selected rows. Charge type 0 flips the sign. For
     * example, amount 10, quantity 3, charge type 0 adds -30.
     */
    private static double getEstimatedCost(IDataSource db, int reqId, int offId, int rpId, int row, int itemId) throws Exception {
		
		Iterator<?> reqItemsItr = getCostItemIterator(db, reqId, offId, rpId, row, itemId);
        double totalRequestCost = 0.0;
        while (reqItemsItr != null && reqItemsItr.hasNext()) {
            DBObject obj = (DBObject) reqItemsItr.next();
			double rate_item_amount = obj.getDouble("numeric_2", 0.0);
			int chargeTypeFactor = 1;
			int chargeType = obj.getInteger("charge_type", -1);
			if (chargeType == 0) chargeTypeFactor = -1;
			
			int associationID = obj.getInteger("association_id", -1);
			
			// Tiered item cost
			if (associationID != -1) totalRequestCost  +=  getTieredCost(db, obj);
			int assoicatedRateItemId = obj.getInteger("associated_rate_item");
			// quantity, possibly taken from the associated numeric rate item
			double rate_item_quantity = obj.getDouble("numeric_1", 0.0);
			// An associated rate item overrides the row's own quantity only when that item is
			// numeric.
			if(assoicatedRateItemId != -1){
				RateItem rateItem = ServiceOptionElementHelper.getRateItem(assoicatedRateItemId);
				if(rateItem instanceof NumericRateItem){
					NumericRateItem nRateItem = (NumericRateItem) rateItem;
					// For quantity type 3, the quantity is numeric_1 from the associated item's
					// row in the same request and group. When there is no such row, the item's
					// numeric value is used.
					if(nRateItem.getQuantityType() == 3){
						Iterator nuQry = db.executeQuery(SELECT_NUMERIC1, Arrays.asList(new Object[] {reqId,assoicatedRateItemId,obj.getInteger("group_id")}));
						if(nuQry.hasNext()){
							DBObject dbObjNumeric = (DBObject)nuQry.next();
							rate_item_quantity = dbObjNumeric.getDouble("numeric_1", 0.0);
						}else{
							rate_item_quantity = nRateItem.getNumericValue();
						}
					}else{
						rate_item_quantity =Double.valueOf(nRateItem.getNumericValue());
					}
				}
			}
			
			totalRequestCost += rate_item_amount * rate_item_quantity * chargeTypeFactor;
        }
        return totalRequestCost;
    }
    
    /**
     * Returns 0 unless the row's item_type is 6. Exceptions are logged and the sum so far is
     * returned.
     */
    private static double getTieredCost(IDataSource db, DBObject obj) {

		Vector<RateItem> riList = null;
        double rateitem_tiered_cost = 0.0;
		
		if (obj.getInteger("item_type") == 6) {
			Double lookupValue = new Double(obj.getDouble("numeric_1"));
			
			RateItem riObj = ServiceOptionElementHelper.getRateItem(obj.getInteger("rate_item_id", -1));
			try{
				RatePlan assocRPObj = riObj.getTieredRatePlan();
				
				RatePlanDefinition rpdObj = assocRPObj.queryRatePlanDefinition();
				SubscriptionData sdInfo = new SubscriptionData();
				int riTierType = riObj.getTierType();
				riList = rpdObj.getTieredRateItems(sdInfo, riTierType, lookupValue);
		
				for (RateItem ri: riList) {
					// Only tier items of types 3, 4, 8 and 12 count, matching the types the cost
					// query keeps.
					if (ri.getItemType() != 3 && ri.getItemType() != 4 && ri.getItemType() != 8 && ri .getItemType() != 12) continue;
					int chargeTypeFactor = 1;
					// The sign comes from the outer row's "enum_4", not from the tier item.
					int chargeType = obj.getInteger("enum_4", -1);	//charge type
					if (chargeType == 0) chargeTypeFactor = -1; // Credit
					rateitem_tiered_cost += ri.getDouble("numeric_2", 0.0) * ri.getDouble("numeric_1", 0.0) * chargeTypeFactor;
				}
			}catch(Exception e){
				log.error(e.getMessage());
			}
		}
        
        return rateitem_tiered_cost;
	}

    
    /**
     * Empties the shopping cart request of the given account.
     * A delete event is posted for each offering in the cart before
     * the request is deleted.
     *
     * @param loggedInUsrObj
     * @return 
     */
    public static Object emptyCart(LoggedInUser loggedInUsrObj, Account requestAccount) {
        log.trace("In emptying cart... ");

        IDataSource db = null;
        Vector<Object> content = new Vector<Object>();
        Request webStrReqObj = null;
        HashMap<String, Object> info = new HashMap<String, Object> ();
        info.put("", "info");
        info.put("result", 1);

        try {
            String userId = loggedInUsrObj.getUserID();
            
            webStrReqObj = Request.getWebStoreRequest(requestAccount, false);
            String sql = "Select distinct o.offering_id,o.offering_name  from usm_offering o, usm_subscription_detail sd "
            + " where sd.request_id = ? and o.offering_id = sd.offering_id";

            db = BillingManager.getBillingDB(BillingManager.getDomain());

            Iterator<IDataObject> itr = db.executeQuery(sql, Arrays.asList(new Object[] { webStrReqObj.getRequestID() }));
            // Each row is cast to Offerings, and a delete event is posted per distinct offering
            // before the request itself is deleted.
            while(itr.hasNext()){
            	Offerings offering = (Offerings)itr.next();
			    webStrReqObj.postChangeOrderEvent(userId,offering, "OBJECT_DELETED");
            }
            if(webStrReqObj != null){
            	db = BillingManager.getBillingDB(BillingManager.getDomain());
            	webStrReqObj.deleteRequest(loggedInUsrObj);
                db.commit();
            }
        } catch (Exception ex) {
            log.error("CREQ0015", ex);
            if(db != null){
                db.rollback();
            }
            info.put("result", 0);
            info.put("result_msg", ex.getMessage());
        }
		
		content.add(info);
        log.trace("Done empty cart");
        return content;
    }

        
    /**
     * Context type "1" means the cart belongs to the requested-for user. Any other value uses the
     * requested-by user, and a null context type throws NullPointerException.
     */
    public String getCartContextUser() {
        if ("1".compareToIgnoreCase(getContextType()) == 0) {
            return getReqForUserId();
        } else {
            return getReqByUserId();
        }        
    }
    
  /**
   * parms must hold at least four values: page, page size, query string and search type. Fewer
   * throws ArrayIndexOutOfBoundsException.
   */
  public static Map<String, Map<String, Object>>
                 getListPageColumnsConfig(LoggedInUser loggedInUser,
                                          String catalogBU,
                                          String listBillingConfigName,
                                          Object... parms) {
    
    BillingConfig bc = new BillingConfig();
    BillingConfigObject billCfgObj =
        bc.getBillingConfigObject(catalogBU, "request",
                                  listBillingConfigName);
    // The config value's sub-arguments are read in order: column list, page size, sort attribute,
    // sort direction.
    Vector<String> columnConfigs = Util.getSubArgs(billCfgObj.getValue());
    ArrayList<String> col = new ArrayList<String>(); // request column to display
    Map<String, Map<String, Object>> requestColumnConfigMap =
      new LinkedHashMap<String, Map<String, Object>>();
    Map<String, Object> requestColumnConfig = new LinkedHashMap<String, Object>();

    // With one sub-argument or none, only the page context, permission and days entries are
    // returned.
    if (columnConfigs.size() > 1) {
        Vector<String> tmp = Util.getArgs(columnConfigs.get(0));
        for (int i = 0; i < tmp.size(); i++) {
            col.add(tmp.get(i));
            Util.convertStringToVector('^', tmp.get(i));
        }
        requestColumnConfig.put("request_list_column_config", col);
        requestColumnConfig.put("request_list_column_count", col.size());
        requestColumnConfig.put("request_list_page_size", columnConfigs.get(1));
        requestColumnConfig.put("sort_attr", columnConfigs.get(2));
        requestColumnConfig.put("sort_dir", columnConfigs.get(3));
    }
    // Persist the current page context
    requestColumnConfig.put("contextPage", parms[0]);
    requestColumnConfig.put("currentPageSize", parms[1]);
    requestColumnConfig.put("currentQueryString", parms[2]);
    requestColumnConfig.put("currentSearchType", parms[3]);
    String logginDomain = loggedInUser.getLoggedInTenantID();
    boolean canConfigure = false;
    
    // Only the "spadministrator" and "stadministrator" roles in the logged-in tenant may save a
    // domain layout.
    if ( ("spadministrator".equals(loggedInUser.getRoleInDomain(logginDomain)) )||
         ("stadministrator".equals(loggedInUser.getRoleInDomain(logginDomain)) )) {
        canConfigure = true;
    }
    
    requestColumnConfig.put("canSaveDomainLayout", canConfigure);
      
    // Add days required for recent requests page based on billing_config
    // Config at BU level of 'recent_requests_days'. The value is
    // used to retrieve the data for the recent requests pages. 
    // Say.. X= 30 days >> Retrieve last 30 days 

    billCfgObj = bc.getBillingConfigObject(catalogBU, "request",
                                         "recent_requests_days");
    requestColumnConfig.put("recent_requests_days", billCfgObj.getValue());
      
      
    requestColumnConfigMap.put("REQ_LIST_COL_CONFIG", requestColumnConfig);

    return requestColumnConfigMap;
  }
    
    /**
     * Uses -1 as the status range.
     */
    public Hashtable<String, String> getPendingSubscriptions(LoggedInUser loggedInUserObj, int newStatus) throws Exception {
        return getPendingSubscriptions(loggedInUserObj, -1, newStatus);
    }
    
    /**
     * Every pending service-level or item-level subscription detail id is mapped to the same new
     * status, as strings. The set union drops ids found at both levels.
     */
    public Hashtable<String, String> getPendingSubscriptions(LoggedInUser loggedInUserObj, int statusRange, int newStatus) throws Exception {
        String newStatusStr = String.valueOf(newStatus);
        List<Object> filterObject = getPendingSDFilterObject(loggedInUserObj);
        
        Set<Integer> serviceLevelSD = getServiceLevelPendingSubscriptions(filterObject);
        
        Set<Integer> itemLevelSD = getItemLevelPendingSubscriptions(filterObject);
        
        serviceLevelSD.addAll(itemLevelSD);
        
        Hashtable<String, String> itemStatusHT = new Hashtable<String, String>();
        
        for(Integer sdId : serviceLevelSD){
            itemStatusHT.put(String.valueOf(sdId), newStatusStr);
        }
        
        return itemStatusHT;
    }
    
    /**
     * Joins pending actions on offering id, and object_type 1 keeps only those actions. Rows are
     * de-duplicated by id.
     */
    private static String serviceLevelPendingSDQuery = 
        "select distinct sd.id as id from usm_subscription_detail sd, usm_request_pending_action rpa where sd.request_id"
        + "=rpa.request_id and sd.offering_id=rpa.object_id and rpa.object_type=1";

    /**
     * filterObject must be the pair built by getPendingSDFilterObject: element 0 is an SQL clause
     * appended after "and", element 1 is its substitution list. Returns ids of subscription
     * details whose offering has a service-level pending action.
     */
    private Set<Integer> getServiceLevelPendingSubscriptions(List<Object> filterObject) throws Exception
    {
    	Set<Integer> sdSet = new HashSet<Integer>();
    	StringBuilder sqlBuilder = new StringBuilder();
    	sqlBuilder.append(serviceLevelPendingSDQuery);
    	sqlBuilder.append(" and ").append(filterObject.get(0));
    	IDataSource db = BillingManager.getBillingDB(BillingManager.getDomain());
    	List<Object> substituions = (List<Object>)filterObject.get(1);
		Iterator sdItr = db.executeQuery(sqlBuilder.toString(), substituions);
		
		// When no pending action matches, fall back to the request's offerings. This query reuses
		// the filter substitutions, whose first value is the request id.
		if(sdItr == null || !sdItr.hasNext())
		{
			String query = "select distinct offering_id from usm_subscription_detail where request_id = ?";
			sdItr = db.executeQuery(query,substituions);
			int offrCount = 0;
	    	DBObject object = null;
			// This reads at most one row. offrCount ends at 0 for no rows, 1 for exactly one, and
			// 2 as soon as a second row exists. So the check below passes only for a single
			// distinct offering.
			while(sdItr != null && sdItr.hasNext() && ++offrCount <= 1){
				object = (DBObject)sdItr.next();
			}
			if(offrCount == 1 && object != null){
				Offerings offering = Offerings.getOffering(object.getInteger("offering_id"));
				// For a single offering with approval process 0 and default on-approval status
				// 1000, every subscription detail of the request is returned.
				if(offering.getApprovalProcess() == 0 && offering.getDefaultOnApprovalStatus() == ST_PENDING_FULFILLMENT){
					query = "select distinct id from usm_subscription_detail where request_id = ?";
					sdItr = db.executeQuery(query,substituions);
				}
			}
		}
    	if(sdItr != null)
    	{
    		while(sdItr.hasNext()){
    			DBObject object = (DBObject)sdItr.next();
    			sdSet.add(object.getInteger("id"));
    		}
    	}
    	return sdSet;
    }
    
    private static String itemLevelPendingSDQuery = "select distinct sd.id as id " +
    												"from usm_subscription_detail sd, usm_request_pending_action rpa " +
    												"where sd.request_id=rpa.request_id and sd.id=rpa.object_id and rpa.object_type=2";
    private static String companionSDQuery = "select distinct sd1.id as id " +
    										  "from usm_subscription_detail sd, usm_subscription_detail sd1 " +
    										  "where sd.request_id = sd1.request_id and sd.offering_id= sd1.offering_id " +
    										  "and sd.group_id = sd1.group_id and sd.rate_plan_id = sd1.rate_plan_id " +
    										  "and sd.sd_row = sd1.sd_row";
    
    /**
     * Returns ids of subscription details with an item-level pending action, plus their
     * companions. Companions share request, offering, group, rate plan and sd_row with a pending
     * one.
     */
    private Set<Integer> getItemLevelPendingSubscriptions(List<Object> filterObject) throws Exception
    {
    	Set<Integer> sdSet = new HashSet<Integer>();
    	//Filter SD queries based on the access the LoggedInUser
    	//As part of item level we are first getting the List of SDs which in PendingActions 
    	//using the filter query and for each SD we are getting the companionSDs list
    	StringBuilder pendingSDQueryBuilder = new StringBuilder();
    	StringBuilder companionSDQueryBuilder = new StringBuilder();
    	

    	pendingSDQueryBuilder.append(itemLevelPendingSDQuery);
    	pendingSDQueryBuilder.append(" and ").append(filterObject.get(0));
		
    	IDataSource db = BillingManager.getBillingDB(BillingManager.getDomain());
    	List<Object> substituions = (List<Object>)filterObject.get(1);
		Iterator<IDataObject> sdItr = db.executeQuery(pendingSDQueryBuilder.toString(), substituions);
		if(sdItr != null && sdItr.hasNext())
		{
	    	boolean first = true;
			while(sdItr.hasNext())
			{
				DBObject object = (DBObject)sdItr.next();
				int sdId = object.getInteger("id");
				sdSet.add(sdId);
				if(first)
				{
					// The ids come from getInteger and are written straight into the IN list. For
					// pending ids 5 and 9 this gives " and sd.id in (5,9)".
					companionSDQueryBuilder.append(companionSDQuery).append(" and sd.id in (");
				}
				else
				{
					companionSDQueryBuilder.append(",");
				}
				
				companionSDQueryBuilder.append(sdId);
				first = false;
				
			}
			companionSDQueryBuilder.append(")");
		}
		// The builder stays empty when nothing is pending, so the companion query runs only if at
		// least one id was found. It has no placeholders, so it gets an empty substitution list.
		if(companionSDQueryBuilder.length() > 0)
		{
    		sdItr = db.executeQuery(companionSDQueryBuilder.toString(), new ArrayList<Object>());
        	if(sdItr != null)
        	{
        		while(sdItr.hasNext()){
        			DBObject object = (DBObject)sdItr.next();
        			sdSet.add(object.getInteger("id"));
        		}
        	}
		}
		
    	
    	return sdSet;
    }
    
    /**
     * Builds the [clause, substitutions] pair. The clause always starts with the request id
     * placeholder. Users allowed the request proxy action see every pending action of the request.
     * Others see only rows for their user id or one of their groups.
     */
    @SuppressWarnings("unchecked")
    private List<Object> getPendingSDFilterObject(LoggedInUser loggedInUserObj) throws Exception
    {
    	List<Object> filterObject = new ArrayList<Object>();
		StringBuilder filterQuery = new StringBuilder();
		List<Object> substitutions = new ArrayList<Object>();
		String userId = loggedInUserObj.getUserID();
		boolean isSuperUser = UserAuthorizationHelper.hasAccessToRequestProxyAction(loggedInUserObj.getLoggedInTenant(), loggedInUserObj.getRoles()); 
		Vector<String> groups = loggedInUserObj.getEiamGroups();
		//Request clause as the list will contain the SDs belong to other requests also in same offering_id series.
		filterQuery.append("sd.request_id =?");
		substitutions.add(getRequestID());
		//Acces check clause
		if(!isSuperUser)
		{
			filterQuery.append(" and (");
			filterQuery.append(" rpa.user_id = ?");
			substitutions.add(userId);
			if(groups != null && groups.size() > 0)
			{
				filterQuery.append(" or ");
				filterQuery.append(" rpa.group_id in (?) ");
				// Vector.toString gives "[a, b]". Stripping the brackets leaves "a, b", which is
				// bound as a single parameter.
				String groupsStr = groups.toString();
				groupsStr = groupsStr.substring(1,groupsStr.length()-1);
				substitutions.add(groupsStr);
			}
			filterQuery.append(")");
		}
		filterObject.add(filterQuery.toString());
		filterObject.add(substitutions);
		return filterObject;
    }
    
    /**
     * Returns true at the first subscription detail with a pending action for its request,
     * offering and group. An empty list gives false.
     */
    private boolean isPendingActions(List<SubscriptionDetails> colZeroSdList) throws Exception
    {
    	boolean retVal = false;
    	//for pending actions. sd id not required. RequestId, OfferingId, GroupId is sufficient
    	for(SubscriptionDetails sdObj: colZeroSdList)
    	{
    		int requestId = sdObj.getRequestID();
    		int offeringId = sdObj.getOfferingID();
    		int groupId = sdObj.getGroupID();
    		Iterator<?> pendingActionsItr = RequestPendingAction.getRequestPendingActionsByOfferingId(
    				requestId, offeringId, groupId);
    		if(pendingActionsItr.hasNext())
    		{
    			retVal = true;
    			break;
    		}
    	}		
    	return retVal;
    }
    
    // Collects workflow approval actions for items not allowed as discrete requests,
    // keeps them in a separate list to avoid duplicates and updates their workflow instance status
    private Set<WorkflowPendingAction> addWFIds(List<SubscriptionDetails> colZeroSdList,
    										Hashtable<String, String> p_ItemIdAndStatusHT,
    										HashSet<WorkflowPendingAction> p_wfList,
    										Tenant reqTenant)
    throws Exception
	{
    	HashSet<WorkflowPendingAction> wfListAdditional = 
                					new HashSet<WorkflowPendingAction>();
    	int currentRequestId = getRequestID();
    	
    	for(SubscriptionDetails sdObj: colZeroSdList)
    	{
    		int sdObjId = sdObj.getID();
    		Iterator<?> objectWorkflowInstanceItr =
    			ObjectWorkflowInstance.getActivePolicyAppInstancesForReqAndSD(
    					currentRequestId, sdObjId);
        	while(objectWorkflowInstanceItr.hasNext()){
        		ObjectWorkflowInstance owiObj = 
            						(ObjectWorkflowInstance)objectWorkflowInstanceItr.next();
        		// For Discreete request, we do not have pending request actions.
        		// Instead,WF instance status check must be performed.
        		int status = Integer.parseInt(p_ItemIdAndStatusHT.get(String.valueOf(sdObjId)));
        		// Every subscription detail in colZeroSdList needs a numeric entry keyed by its id
        		// as a string. A missing entry makes Integer.parseInt throw.
        		if(! DiscreteRequest.isDiscreteRequestAllowed(reqTenant,status)){
        			
        			WorkflowPendingAction wpaObj = new
        								WorkflowPendingAction(currentRequestId, "",
        														"", 
        														owiObj.getObjectId2(),
        														4);
        			// Avoid duplication of status check.
        			if(! (contains(p_wfList, wpaObj) || contains(wfListAdditional, wpaObj)))
        			{
        				wfListAdditional.add(wpaObj);
        				owiObj.updateStatus(owiObj.getObjectWFInstId(),
        									2);        			
        			}
        		}
        	}
    	}
		return wfListAdditional;
	}
    
	/**
	 * Matches by subscription detail id, not object identity. A null or empty list, or a null
	 * item, gives false.
	 */
	private boolean contains(List<SubscriptionDetails> sdList, SubscriptionDetails
			sdObj)
	{
	    boolean retVal = false;
	    
	    if(sdList == null || sdList.isEmpty() ||
	    											sdObj== null)
	    	return retVal;
	    
		for(SubscriptionDetails sd: sdList){
		    if( sd.getID() == sdObj.getID()){
		    	return true;
		    }
	    }
	    return retVal;
	}
	
	/**
	 * Scans the set because a match is by subscription detail id alone.
	 */
	private boolean contains(HashSet<WorkflowPendingAction> wfList,
							WorkflowPendingAction wpaObj)
	{
	    boolean retVal = false;
	    
	    if(wfList == null || wfList.isEmpty() ||
	    											wpaObj== null)
	    	return retVal;
	    
	    Iterator<WorkflowPendingAction> 
	    					wpaItr = wfList.iterator();
	    search:
	    while(wpaItr.hasNext()){
		    WorkflowPendingAction wpa = wpaItr.next();
		    if( wpa.getSubscriptionDetailID() == wpaObj.getSubscriptionDetailID()){
		    	retVal = true;
		    	break search;
		    }
	    }
	    return retVal;
	}
	
	// Status transitions that catalog services may apply to a request.
	public static boolean isRequestStatusChangedByCatalog(
			int fromStatus, int toStatus){			
		boolean flag = false;

		if(fromStatus == ST_FULFILLMENT_CANCELLED 
				&& toStatus == ST_CANCELLED){
			flag = true;
		}
		else if(fromStatus == ST_FULFILLED 
				&& toStatus == ST_COMPLETED){
			flag = true;
		}
		else if(fromStatus == ST_FULFILLED
				&& toStatus == ST_PENDING_RESOURCE_ASSIGNMENT){
			flag = true;
		}
		else if(fromStatus == ST_PENDING_RESOURCE_ASSIGNMENT
				&& toStatus == ST_COMPLETED){
			flag = true;
		}
		else if(fromStatus == ST_RESOURCE_ASSIGNED
				&& toStatus == ST_COMPLETED){
			flag = true;
		}
		else if(fromStatus == ST_APPROVAL_DONE
				&& toStatus == ST_PENDING_FULFILLMENT){
			flag = true;
		}
		else if((fromStatus >= ST_PENDING_APPROVAL 
				&& fromStatus < ST_REJECTED)
				&& toStatus == ST_PENDING_APPROVAL_NOT_SUBMITTED){
			flag = true;
		}
		else if((fromStatus >= ST_REJECTED 
				&& fromStatus < ST_APPROVED)
				&& toStatus == ST_REJECTED_NOT_SUBMITTED){
			flag = true;
		}
		else if((fromStatus >= ST_APPROVED 
				&& fromStatus < ST_PENDING_FULFILLMENT)
				&& toStatus == ST_APPROVED_NOT_SUBMITTED){
			flag = true;
		}
		else if(fromStatus > ST_WEBSTORE_NOT_SUBMITTED 
				&& toStatus == ST_RESUBMITTED){
			flag = true;
		}
		
        return flag;
	}
	
	
    /**
     * Any failure is logged and swallowed, so callers get null instead of an exception.
     */
    public LoggedInUser createReqForUserObj(User u,String loggedInTenantId, UsmLocale locale, SecurityHandle securityHandle) throws Exception
    {
        LoggedInUser loggedInUserObj = null;
        
        try {
            loggedInUserObj = LoggedInUser.createInstance(u, loggedInTenantId, locale, securityHandle);
        }
        catch (Exception e) {
            log.error("Error in creating LoggedInUser instance for requestedForUser" + e.toString(), e);
        }
        
        return loggedInUserObj;
    }
    
    public void setReqForUserObj(LoggedInUser reqForUserObj)
    {
        this.reqForUserObj = reqForUserObj;
    }
    
    public void setReqByUserObj(LoggedInUser reqByUserObj)
    {
        this.reqByUserObj = reqByUserObj;
    }
}
