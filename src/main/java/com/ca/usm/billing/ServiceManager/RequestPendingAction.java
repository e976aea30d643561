/*
 * Maps rows of the usm_request_pending_action table to a persistent record of who must act on a
 * request or request item, keeping column values in the BillingObject field map through typed
 * setters and getters. Static finders build where clauses, some by concatenating values and some
 * with ? substitution lists, and return iterators from the billing database. Creation helpers
 * decide whether an assignee is a user or a group, save a new row and then write a history entry
 * keyed by its generated id. Instance methods take, return, transfer, delegate and complete an
 * action: when it is tied to a workflow work item they call the workflow web service first, then
 * save the row and record history. save() stamps the created, modified and completion dates, so
 * callers set only the status.
 */
package com.ca.usm.billing.ServiceManager;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.BillingObject;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.ruleEngine.action.TerminateWFITPAMProcessInstancesAction;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.User;
import com.ca.usm.util.Util;
import com.ca.usm.webservices.WFWebserviceManager;
import com.ca.usm.workflow.WorkflowException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Each instance is one row of the pending action table; column values live in the inherited field
 * map under the FLD_ names, and nothing reaches the database until save() runs.
 */
public class RequestPendingAction extends BillingObject {
	private static final Log log = LogFactory
			.getLog(RequestPendingAction.class);

	/**
	 * Passed to the BillingObject constructor and named in every lookup below; several SQL strings
	 * in this class spell the table name literally instead of using this constant.
	 */
	public static final String TBL_REQUEST_PENDING_ACTION = "usm_request_pending_action";

	/**
	 * Values of the status column. Active (1) and delegated (5) together are what every "in ( 1,5
	 * )" query treats as still pending, and 2 and 3 are the two completed states for which save()
	 * sets a completion date.
	 */
	public static final int ST_DELETED = 0;
	public static final int ST_ACTIVE = 1;
	public static final int ST_COMPLETED_BY_ASSIGNED_USER = 2;
	public static final int ST_COMPLETED_BY_OTHER_USER = 3;
	public static final int ST_TRANSFERRED = 4;
	public static final int ST_DELEGATED = 5;
	public static final int ST_TERMINATED = 6;

	/**
	 * Values for the action_type column; isCAWorkflowPendingAction treats a row whose action type
	 * equals ACT_RETURN as tied to a workflow work item.
	 */
	public static final int ACT_TAKE = 1;
	public static final int ACT_RETURN = 2;
	public static final int ACT_TRANSFER = 3;
	public static final int ACT_DELEGATE = 4;
	public static final int ACT_HOLD = 5;
	public static final int ACT_RESUME = 6;

	/**
	 * Passed by callers as pendingActionType and stored by addPendingAction in the same
	 * action_type column as the ACT_ values. Because PEND_ACT_TY_CA_WF and ACT_RETURN are both 2,
	 * a row created with the workflow type passes the ACT_RETURN test in
	 * isCAWorkflowPendingAction.
	 */
	public static final int PEND_ACT_TY_CA_DEFAULT = 0;
	public static final int PEND_ACT_TY_CA_SYSTEM = 1;
	public static final int PEND_ACT_TY_CA_WF = 2;
	public static final int PEND_ACT_TY_CA_ITPAM = 3;
	public static final int PEND_ACT_TY_CA_POLICY = 4;

	/**
	 * Offering-level rows are matched on offering id and offering group id, while request-item
	 * rows are matched on the subscription detail id, as the approval and fulfillment lookups
	 * below show.
	 */
	public static final int OBJ_TY_OFFERING = 1;
	public static final int OBJ_TY_REQUEST_ITEM = 2;

	/**
	 * Written to is_group by addPendingAction, together with either user_id or group_id depending
	 * on the assignment type.
	 */
	public static final int IS_GROUP_FALSE = 0;
	public static final int IS_GROUP_TRUE = 1;

	/**
	 * Chosen by the public addPendingAction overloads: USER when ContactHelper finds a user for
	 * the assignee id, GROUP otherwise.
	 */
	public static final int ASSIGNMENT_TYPE_USER = 1;
	public static final int ASSIGNMENT_TYPE_GROUP = 2;
	public static final int OBJ_GRP_TY_REQUEST_ITEM = -1;

	/**
	 * Column names used as field map keys; the same names also appear literally inside the SQL
	 * strings below, so renaming a column means changing both places.
	 */
	public static final String FLD_REQUEST_PENDING_ACTION_ID = "request_pending_action_id";
	public static final String FLD_REQUEST_ID = "request_id";
	public static final String FLD_OBJECT_ID = "object_id";
	public static final String FLD_OBJECT_GROUP_ID = "object_group_id";
	public static final String FLD_OBJECT_TYPE = "object_type";
	public static final String FLD_PROCESS_INSTANCE_ID = "process_instance_id";
	public static final String FLD_WORKITEM_ID = "workitem_id";
	public static final String FLD_USER_ID = "user_id";
	public static final String FLD_STATUS = "status";
	public static final String FLD_CREATED_DATE = "created_date";
	public static final String FLD_COMPLETE_DATE = "complete_date";
	public static final String FLD_ACTION_TYPE = "action_type";
	public static final String FLD_MODIFIED_DATE = "modified_date";
	public static final String FLD_MODIFIED_BY = "modified_by";
	public static final String FLD_IS_GROUP = "is_group";
	public static final String FLD_SEQUENCE_ID = "sequence_id";
	public static final String FLD_GROUP_ID = "group_id";
	public static final String FLD_DESCRIPTION = "description";

	/**
	 * Compared against the p_PendingActionType argument of getPendingActionInfo; TYPE_ALL and any
	 * value other than TYPE_USER or TYPE_GROUP fall through to the branch that uses the user's own
	 * id and groups.
	 */
	public static final String TYPE_USER = "1";
	public static final String TYPE_GROUP = "2";
	public static final String TYPE_ALL = "3";

	/**
	 * Set only by the four-argument constructor and never written with put, so it is not part of
	 * the saved row and stays null on objects built any other way.
	 */
	protected SubscriptionDetails m_sdObj = null;
	/**
	 * Matches the two completed statuses (2 and 3); the single ? is bound to the work item id.
	 */
	private static final String GET_COMPLETED_PENDING_ACTION_WHERE_CLAUSE = "status in ( 2,3 ) and workitem_id = ?";
	/**
	 * A where clause, not a delete statement: deletePendingActions(int) binds the request id and a
	 * status to it, then marks the matching rows deleted one by one.
	 */
	public static final String DELETE_PENDING_ACTION_SQL = "request_id=? and status=?";

	/**
	 * The four ? marks are bound in the order request_id, object_type, object_id, object_group_id,
	 * so substitution lists built for this and the next clause must keep that order; this variant
	 * keeps only rows assigned to a group.
	 */
	private static final String GET_GROUP_PENDING_ACTIONS_WHERE_CLAUSE = "request_id = ? and object_type = ? and object_id = ? and object_group_id = ? and status in ( 1,5 ) and group_id is not null";
	private static final String GET_PENDING_ACTIONS_WHERE_CLAUSE = "request_id = ? and object_type = ? and object_id = ? and object_group_id = ? and status in ( 1,5 )";
	/**
	 * Same filter without request_id, so it matches active or delegated rows of the object across
	 * all requests.
	 */
	private static final String GET_PENDING_ACTIONS_WHERE_CLAUSE1 = "object_type = ? and object_id = ? and object_group_id = ? and status in ( 1,5 )";
	private static final String GET_PENDING_ACTIONS_BY_REQUEST_WHERE_CLAUSE = "request_id = ? and status in ( 1,5 )";
	private static final String DELIM_MULTI_EMAIL_ID = ";";

	// DB Table - usm_request_pending_action
	public RequestPendingAction() {
		// Creates an empty row; addPendingAction uses this constructor and fills every column
		// before saving.
		super(TBL_REQUEST_PENDING_ACTION);
	}

	/**
	 * Builds an unsaved, active, offering-level row for the subscription's offering and offering
	 * group with action type ACT_RETURN; sdObj must not be null because its offering and group ids
	 * are read here, and the row is stored only when save() is called.
	 */
	public RequestPendingAction(SubscriptionDetails sdObj, int requestId,
			String userId, String modifiedByUserId) {
		super(TBL_REQUEST_PENDING_ACTION);
		m_sdObj = sdObj;
		put(FLD_REQUEST_ID, requestId);
		put(FLD_ACTION_TYPE, RequestPendingAction.ACT_RETURN);
		put(FLD_OBJECT_TYPE, RequestPendingAction.OBJ_TY_OFFERING);
		put(FLD_OBJECT_ID, sdObj.getOfferingID());
		put(FLD_OBJECT_GROUP_ID, sdObj.getGroupID());
		put(FLD_STATUS, RequestPendingAction.ST_ACTIVE);
		put(FLD_USER_ID, userId);
		put(FLD_MODIFIED_BY, modifiedByUserId);
	}

	/**
	 * Single-column key; addPendingAction reads it back through getRequestPendingActionId right
	 * after save() to link the history entry to the new row.
	 */
	@Override
	public String[] getPrimaryKeys() {
		String[] keys = { FLD_REQUEST_PENDING_ACTION_ID };
		return keys;
	}

	/**
	 * These setters only change the in-memory field map; the values are written to the table on
	 * the next save().
	 */
	public void setRequestId(int requestId) {
		put(FLD_REQUEST_ID, requestId);
	}

	public void setObjectType(int objectType) {
		put(FLD_OBJECT_TYPE, objectType);
	}

	public void setObjectId(int objectId) {
		put(FLD_OBJECT_ID, objectId);
	}

	public void setObjectGroupId(int objectGroupId) {
		put(FLD_OBJECT_GROUP_ID, objectGroupId);
	}

	public void setProcessInstanceId(String processInstanceId) {
		put(FLD_PROCESS_INSTANCE_ID, processInstanceId);
	}

	public void setWorkItemId(String workItemId) {
		put(FLD_WORKITEM_ID, workItemId);
	}

	public void setSequenceId(int sequence_id) {
		put(FLD_SEQUENCE_ID, sequence_id);
	}

	public void setUserId(String userId) {
		put(FLD_USER_ID, userId);
	}

	public void setGroupId(String groupId) {
		put(FLD_GROUP_ID, groupId);
	}

	public void setIsGroup(int isGroup) {
		put(FLD_IS_GROUP, isGroup);

	}

	public void setStatus(int status) {
		put(FLD_STATUS, status);
	}

	public void setCreatedDate(CADate createdDate) {
		put(FLD_CREATED_DATE, createdDate);
	}

	public void setCompletionDate(CADate completionDate) {
		put(FLD_COMPLETE_DATE, completionDate);
	}

	public void setActionType(int actionType) {
		put(FLD_ACTION_TYPE, actionType);
	}

	public void setModifiedByUserId(String userId) {
		put(FLD_MODIFIED_BY, userId);
	}

	public void setModifiedDate(CADate modifiedDate) {
		put(FLD_MODIFIED_DATE, modifiedDate);
	}

	public void setDescription(String description) {
		put(FLD_DESCRIPTION, description);
	}

	public int getRequestPendingActionId() {
		return getInteger(FLD_REQUEST_PENDING_ACTION_ID);
	}

	public int getRequestId() {
		return getInteger(FLD_REQUEST_ID);
	}

	public int getObjectType() {
		return getInteger(FLD_OBJECT_TYPE);
	}

	public int getObjectId() {
		return getInteger(FLD_OBJECT_ID);
	}

	public int getObjectGroupId() {
		return getInteger(FLD_OBJECT_GROUP_ID);
	}

	public int getActionType() {
		return getInteger(FLD_ACTION_TYPE);
	}

	public String getProcessInstanceId() {
		return getString(FLD_PROCESS_INSTANCE_ID);
	}

	public String getWorkItemId() {
		return getString(FLD_WORKITEM_ID);
	}

	public String getUserId() {
		return getString(FLD_USER_ID);
	}

	public String getGroupId() {
		return getString(FLD_GROUP_ID);
	}

	public int getIsGroup() {
		return getInteger(FLD_IS_GROUP);
	}

	public int getStatus() {
		return getInteger(FLD_STATUS);
	}

	public CADate getCreatedDate() {
		return getDate(FLD_CREATED_DATE);
	}

	public CADate getCompletionDate() {
		return getDate(FLD_COMPLETE_DATE);
	}

	public CADate getModifiedDate() {
		return getDate(FLD_MODIFIED_DATE);
	}

	public String getModifiedByUserId() {
		return getString(FLD_MODIFIED_BY);
	}

	/**
	 * Returns the SubscriptionDetails given to the four-argument constructor, or null for rows
	 * created any other way.
	 */
	public SubscriptionDetails getSubscriptionDetailObject() {
		return m_sdObj;
	}

	public String getDescription() {
		return getString(FLD_DESCRIPTION);
	}

	public int getSequenceId() {
		return getInteger(FLD_SEQUENCE_ID);
	}

	// indicates that the pending action is associated
	// with a CA Workflow work item
	public boolean isCAWorkflowPendingAction() {
		// Returns true when the action type is ACT_RETURN (2), or when it equals -1 and a work
		// item id is present. Example: a row added with pendingActionType PEND_ACT_TY_CA_WF (2)
		// returns true, while one added with PEND_ACT_TY_CA_ITPAM (3) returns false. take, return,
		// transfer and delegate use this result to decide whether to call the workflow web
		// service.
		int pendingActionType = getActionType();
		if (pendingActionType == ACT_RETURN
				|| (pendingActionType == OBJ_GRP_TY_REQUEST_ITEM && !Util
						.isEmpty(getWorkItemId()))) {
			return true;
		}
		return false;
	}

	@Override
	public void save() throws Exception {
		try {
			// One GMT timestamp is reused for every date set in this call, so created, modified
			// and completion dates written together are identical.
			CADate now = CADate.getGMT();
			// The created date is set only for a new row, so later saves keep the original value
			// while the modified date moves forward on every save.
			if (isNew()) {
				setCreatedDate(now);
			}
			setModifiedDate(now);
			int currentStatus = getStatus();
			// The completion date is written on every save while the status is 2 or 3, so saving
			// an already completed row again moves its completion date to the time of that save.
			if ((currentStatus == ST_COMPLETED_BY_ASSIGNED_USER)
					|| (currentStatus == ST_COMPLETED_BY_OTHER_USER)) {
				setCompletionDate(now);
			}
			super.save();
		} catch (Exception e) {
			// The failure is logged at debug level and rethrown unchanged, so callers see the
			// original exception.
			log.debug(e);
			throw e;
		}
	}

	public void completeAction(String approverUserId, int sequenceCount)
			throws Exception {
		String userId = getUserId();
		// A null approver is replaced by an empty string so the case-insensitive comparison below
		// cannot throw.
		if (approverUserId == null) {
			approverUserId = "";
		}
		int completedStatus = ST_COMPLETED_BY_OTHER_USER;
		// Chooses the completed status: the assigned user wins when the approver equals user_id
		// ignoring case, or when the row has no user but does have a group. Example: user_id "u1"
		// and approver "U1" gives 2; empty user_id with group_id set gives 2 for any approver;
		// user_id "u1" and approver "u2" gives 3.
		if (approverUserId.equalsIgnoreCase(userId)
				|| (Util.isEmpty(userId) && (!Util.isEmpty(getGroupId())))) {
			completedStatus = ST_COMPLETED_BY_ASSIGNED_USER;
			// The history entry is written before save() below, so a failing save still leaves
			// this history record in place.
			RequestPendingActionHistory.addPendingActionHistory(
					getRequestPendingActionId(), -1, 9,
					approverUserId);
		} else {
			RequestPendingActionHistory.addPendingActionHistory(
					getRequestPendingActionId(), -1, 10,
					approverUserId);
		}
		setModifiedByUserId(approverUserId);
		setStatus(completedStatus);
		// Stores the caller's sequence count in sequence_id before the single save that also
		// writes the new status, modified-by and completion date.
		setSequenceId(sequenceCount);
		save();
	}
	/**
	 * Looks the row up by key in the current domain's billing database and returns null when no
	 * row has that id; the cast expects the data source to return RequestPendingAction objects for
	 * this table.
	 */
	public static RequestPendingAction getRequestPendingAction(int p_reqPendingActionId) throws Exception{
		IDataSource db = BillingManager.getBillingDB(BillingManager.getDomain());
		RequestPendingAction rpaObj = null;
		IDataObject dbObj = db.getObject(RequestPendingAction.TBL_REQUEST_PENDING_ACTION, p_reqPendingActionId);
		if(dbObj != null){
			rpaObj = (RequestPendingAction)dbObj;
		}
		return rpaObj;
	}
	// gets the active approval pending action for the
	// offering and group of the request
	public static RequestPendingAction getApprovalRequestPendingAction(
			Request p_reqObj, SubscriptionDetails p_sdObj) throws Exception {
		// Passing a null user id leaves the user condition out, so any active row for the offering
		// and group can be returned.
		return getApprovalRequestPendingAction(p_reqObj, p_sdObj, null);
	}
	
	public static RequestPendingAction getApprovalRequestPendingAction(
			Request p_reqObj, SubscriptionDetails p_sdObj, String userId)
			throws Exception {
		RequestPendingAction rpaObj = null;
		IDataSource db = BillingManager.getBillingDB(BillingManager.getDomain());
		// The where clause inlines the numeric ids; for request 42, offering 7 and group 3 with no
		// user it reads "request_id=42 and object_type=1 and object_id=7 and object_group_id=3 and
		// status=1". Only status 1 matches, so delegated rows are not returned here.
		StringBuffer whereClause = new StringBuffer();
		whereClause.append(FLD_REQUEST_ID).append("=")
				.append(p_reqObj.getRequestID()).append(" and ");
		whereClause.append(FLD_OBJECT_TYPE).append("=")
				.append(RequestPendingAction.OBJ_TY_OFFERING).append(" and ");
		whereClause.append(FLD_OBJECT_ID).append("=")
				.append(p_sdObj.getOfferingID()).append(" and ");
		whereClause.append(FLD_OBJECT_GROUP_ID).append("=")
				.append(p_sdObj.getGroupID()).append(" and ");
		// The user id is quoted and passed through Util.escapeSingleQuoteforInsert before being
		// placed in the clause.
		if (userId != null) {
			whereClause.append(FLD_USER_ID).append("=").append("'")
					.append(Util.escapeSingleQuoteforInsert(userId)).append("' and ");
		}
		whereClause.append(FLD_STATUS).append("=")
				.append(RequestPendingAction.ST_ACTIVE);
		Iterator<?> dbItr = db.queryObjects(
				RequestPendingAction.TBL_REQUEST_PENDING_ACTION, whereClause.toString());
		// Only the first matching row is returned, and null when there is none; which row comes
		// first is decided by the data source.
		if (dbItr.hasNext()) {
			rpaObj = (RequestPendingAction)dbItr.next();
		}
		return rpaObj;
	}
	
	// gets the active fulfillment pending action for the request item
	public static RequestPendingAction getFulfillmentRequestPendingAction(
			Request p_reqObj, SubscriptionDetails p_sdObj) throws Exception {
		// A null user id matches any assignee of the active request item row.
		return getFulfillmentRequestPendingAction(p_reqObj, p_sdObj, null);
	}

	public static RequestPendingAction getFulfillmentRequestPendingAction(
			Request p_reqObj, SubscriptionDetails p_sdObj,String userId) throws Exception {
		RequestPendingAction rpaObj = null;
		IDataSource db = BillingManager.getBillingDB(BillingManager.getDomain());
		StringBuffer whereClause = new StringBuffer();
		whereClause.append(FLD_REQUEST_ID).append("=")
				.append(p_reqObj.getRequestID()).append(" and ");
		whereClause.append(FLD_OBJECT_TYPE).append("=")
				.append(RequestPendingAction.OBJ_TY_REQUEST_ITEM)
				.append(" and ");
		// Request-item rows are matched on the subscription detail id (getID) rather than the
		// offering id, and no object group condition is added.
		whereClause.append(FLD_OBJECT_ID).append("=")
				.append(p_sdObj.getID()).append(" and ");
		if(userId != null){
		whereClause.append(FLD_USER_ID).append("=")
		.append("\'").append(Util.escapeSingleQuoteforInsert(userId)).append("\' and ");
		}
		whereClause.append(FLD_STATUS).append("=")
				.append(RequestPendingAction.ST_ACTIVE);
		Iterator<?> dbItr = db.queryObjects(
				RequestPendingAction.TBL_REQUEST_PENDING_ACTION, whereClause.toString());
		if (dbItr.hasNext()) {
			rpaObj = (RequestPendingAction)dbItr.next();
		}
		return rpaObj;
	}
	
	/**
	 * The caller's where text is passed to the query as given; the first row returned is used, or
	 * null when nothing matches.
	 */
	public static RequestPendingAction getPendingAction(String whereSQL) throws Exception{
		IDataSource db = BillingManager.getBillingDB(BillingManager.getDomain());
		Iterator<?> itr = db.queryObjects(TBL_REQUEST_PENDING_ACTION, whereSQL);
		RequestPendingAction delegatedRequestPendingActionObj = null ;
		if(itr.hasNext()){
			delegatedRequestPendingActionObj = (RequestPendingAction)itr.next();
		}
		
		return delegatedRequestPendingActionObj; 
	}

	// gets all the pending actions for the request
	public static Iterator<?> getPendingActions(Request reqObj)
			throws Exception {
		return getPendingActions((User) null, reqObj);
	}
	
	// gets all the pending actions assigned to group for the request 
	public static Iterator<?> getPendingActionsAssignedToGroup(Request reqObj)throws Exception{
		// Active or delegated rows of the request that have a group id, whoever they are assigned
		// to.
		return getActions((User) null, reqObj,
				RequestPendingAction.ST_ACTIVE, true, null);
	}
	
	public static Iterator<?> getPendingActions(Request reqObj, String orderBy)
			throws Exception {
		return getPendingActions((User) null, reqObj, orderBy);
	}

	// gets all the pending actions for the request for the approver
	public static Iterator<?> getPendingActions(User usrObj, Request reqObj)
			throws Exception {
		// A null user means no user or group condition, so every active or delegated row of the
		// request is returned.
		return getActions(usrObj, reqObj, RequestPendingAction.ST_ACTIVE, false,
				null);
	}

	// gets all the pending actions for the request for the approver
	public static Iterator<?> getPendingActions(User usrObj, Request reqObj,
			String orderBy) throws Exception {
		return getActions(usrObj, reqObj, RequestPendingAction.ST_ACTIVE, false,
				orderBy);
	}

	// gets the completed pending action of the work item
	public static RequestPendingAction getCompletedPendingActionByWorkItemID(
			String workItemID) throws Exception {
		// Returns the first row with status 2 or 3 for the work item, or null; the work item id is
		// bound as a parameter.
		IDataSource db = BillingManager.getBillingDB();
		Vector<String> substitutions = new Vector<String>();
		substitutions.addElement(workItemID);
		Iterator<IDataObject> dbItr = db
				.queryObjects(
						TBL_REQUEST_PENDING_ACTION,
						GET_COMPLETED_PENDING_ACTION_WHERE_CLAUSE,
						substitutions);
		if (dbItr.hasNext()) {
			return (RequestPendingAction) dbItr.next();
		}
		return null;
	}

	public static Iterator<?> getAllActions(User usrObj, Request reqObj)
			throws Exception {
		// A status of -1 turns off the status filter in getActions, so deleted, completed,
		// transferred and terminated rows are returned as well.
		return getActions(usrObj, reqObj, -1 , false, null);
	}

	public static Iterator<RequestPendingAction> getDelegatedActions(Request reqObj, List<Integer> list) throws Exception{
		// A null or empty id list returns an empty iterator without querying the database.
		if(list == null || list.isEmpty()){
			return new ArrayList<RequestPendingAction>().iterator();
		}
		// For the list [5, 9] this builds "request_pending_action_id in (select
		// reassigned_req_pend_act_id from usm_request_pending_act_hist a where req_pend_act_id in
		// (5,9)) and ", and getActions then appends "status=5" and any request condition. The
		// trailing " and " is required because getActions appends the status condition with no
		// connector of its own.
		StringBuilder sb = new StringBuilder("request_pending_action_id in (select reassigned_req_pend_act_id ");
		sb.append("from usm_request_pending_act_hist a where req_pend_act_id in (");
		for(int i=0 ;i < list.size();i++){
			if(i > 0){
				sb.append(",");
			}
			sb.append(list.get(i));
		}
		sb.append(")) and ");
		int requestId = reqObj == null ? -1: reqObj.getRequestID();
		return (Iterator<RequestPendingAction>)getActions(null, requestId, ST_DELEGATED, false, sb, "");
	}
	public static Iterator<?> getActions(User usrObj, Request reqObj,
			int status, boolean includeGroupPendingActionsOnly, String orderBy)
			throws Exception {
		// A null request becomes -1, which getActions reads as no request condition.
		int requestId = reqObj == null ? -1 :reqObj.getRequestID();
		return getActions(usrObj, requestId, status, includeGroupPendingActionsOnly, new StringBuilder(), orderBy);
	}
	
	// gets either the pending or the completed pending actions
	public static Iterator<?> getActions(User usrObj, int requestId,
			int status, boolean includeGroupPendingActionsOnly, StringBuilder whereClause, String orderBy) throws Exception {
		log.trace("In getPendingActions");
		String sAllGroups;
		IDataSource db = BillingManager.getBillingDB(BillingManager.getDomain());
		Vector<?> vecGroups = null;

		// The status condition is appended directly to whatever whereClause already holds, so a
		// caller-supplied builder must be empty or end with a connector. ST_ACTIVE widens to
		// active plus delegated; any other status except -1 is matched exactly.
		if (status != -1) {
			if (status == ST_ACTIVE) {
				whereClause.append(FLD_STATUS)
						.append(" in (").append(ST_ACTIVE).append(",").append(ST_DELEGATED)
						.append(")");
			} else {
				whereClause.append(FLD_STATUS).append("=").append(status);
			}
		}

		// For user "u1" with groups g1 and g2 this appends "( ( user_id = 'u1' ) or ( group_id in
		// ('g1','g2') ) )"; with no groups it is "( ( user_id = 'u1' ) )". getEiamGroups must not
		// return null, since its size is read right away.
		if (usrObj != null) {
			String sUserID = usrObj.getUserIDEscaped();
			sAllGroups = "( ( user_id = '" + sUserID + "' )";
			vecGroups = usrObj.getEiamGroups();
			int vecGroupSize = vecGroups.size();
			for (int i = 0; i < vecGroups.size(); i++) {

				if (i == 0) {
					sAllGroups = sAllGroups + " or ( group_id";

					// database type 2 needs an explicit collation
					if (db.getType() == 2) {
						sAllGroups = sAllGroups + " collate database_default ";
					}
					sAllGroups = sAllGroups + " in ('";
				}
				// Group ids are escaped and inlined as quoted literals, so the final query is run
				// with an empty substitution list.
				sAllGroups = sAllGroups
						+ Util.escapeSingleQuoteforInsert(vecGroups.get(i)
								.toString());
				if (i == vecGroupSize - 1)
					sAllGroups = sAllGroups + "') )";
				else
					sAllGroups = sAllGroups + "','";

			}

			sAllGroups = sAllGroups + " )";

			if (!Util.isEmpty(whereClause.toString())) {
				whereClause.append(" and ");
			}
			whereClause.append(sAllGroups);
		}

		// The request condition, and the group-only condition after it, each add " and " only when
		// the clause already holds something.
		if (requestId != -1) {
			if (!Util.isEmpty(whereClause.toString())) {
				whereClause.append(" and ");
			}
			whereClause.append(FLD_REQUEST_ID).append("=").append(requestId);
		}
		if (includeGroupPendingActionsOnly) {
			// only pending actions that are assigned to group
			if (!Util.isEmpty(whereClause.toString())) {
				whereClause.append(" and ");
			}
			whereClause.append(FLD_GROUP_ID).append(" is not null");
		}
		// orderBy is appended as given after the where conditions, so it must be a valid order-by
		// list for this table.
		if (!Util.isEmpty(orderBy)) {
			whereClause.append(" order by ").append(orderBy);
		}
		Iterator<?> itrReq = db
				.executeQuery(
						"select * from usm_request_pending_action where " + whereClause.toString(),
						new Vector<Object>());
		return itrReq;
	}

	// gets the pending actions with a description for the given user,
	// the given group or the user's own groups
	public static Iterator<?> getPendingActionInfo(User p_usrObj,
			String p_PendingActionFilter, String p_PendingActionType)
			throws Exception {
		// Three ways to select rows, all limited to active or delegated rows that have a
		// description: TYPE_USER with a non-empty filter matches user_id to the filter, TYPE_GROUP
		// with a non-empty filter matches group_id to it, and anything else uses the caller's own
		// id and groups. p_PendingActionType must not be null, since equalsIgnoreCase is called on
		// it.
		log.trace("In getPendingActionInfo");
		String sAllGroups;
		IDataSource db = BillingManager.getBillingDB(BillingManager.getDomain());
		Iterator<?> itrGrp = null;
		String sUserID = p_usrObj.getUserIDEscaped();
		sAllGroups = null;
		Vector vecGroups = null;
		StringBuffer whereClause = new StringBuffer();
		Vector<Object> filterParams = new Vector<Object>();

		if (!"".equalsIgnoreCase(p_PendingActionType)
				&& p_PendingActionType.equalsIgnoreCase(RequestPendingAction.TYPE_USER)
				&& !"".equalsIgnoreCase(p_PendingActionFilter)) {
			sAllGroups = "user_id = ? and status in ("
					+ RequestPendingAction.ST_ACTIVE + "," + RequestPendingAction.ST_DELEGATED + ")and " + FLD_DESCRIPTION + " is not null";
			filterParams.add(p_PendingActionFilter);
		} else if (!"".equalsIgnoreCase(p_PendingActionType)
				&& p_PendingActionType.equalsIgnoreCase(RequestPendingAction.TYPE_GROUP)
				&& !"".equalsIgnoreCase(p_PendingActionFilter)) {
			sAllGroups = "group_id = ? and status in ("
					+ RequestPendingAction.ST_ACTIVE + "," + RequestPendingAction.ST_DELEGATED + ")" + "and "
					+ FLD_DESCRIPTION + " is not null";
			filterParams.add(p_PendingActionFilter);
		} else {
			// In the default branch, groups g1 and g2 give "status in (1,5)and ( user_id = 'u1' or
			// group_id in ( ?, ? ) )and description is not null"; the user id is inlined and each
			// group is a ? mark.
			whereClause.append(FLD_STATUS).append(" in (")
					.append(RequestPendingAction.ST_ACTIVE).append(",").append(RequestPendingAction.ST_DELEGATED).append(")");
			sAllGroups = "and ( user_id = '" + sUserID + "'";
			vecGroups = p_usrObj.getEiamGroups();
			int vecGroupSize = vecGroups.size();
			for (int i = 0; i < vecGroups.size(); i++) {
				if (i == 0) {
					sAllGroups = sAllGroups + " or group_id in ( ";
				}
				sAllGroups = sAllGroups + "?";
				if (i == vecGroupSize - 1) {
					sAllGroups = sAllGroups + " )";
				} else {
					sAllGroups = sAllGroups + ", ";
				}
			}
			sAllGroups = sAllGroups + " )";
			whereClause.append(sAllGroups);
			whereClause.append("and " + FLD_DESCRIPTION + " is not null");
		}

		// vecGroups is set only by the default branch, and there the groups are the substitutions,
		// one per ? mark in order. In the filter branches sAllGroups holds the whole where clause
		// and filterParams holds the single filter value.
		if (vecGroups != null) {
			itrGrp = db.executeQuery("select * from "+ TBL_REQUEST_PENDING_ACTION+ " where " + whereClause.toString(), vecGroups);			
		} else {
			itrGrp = db.executeQuery("select * from "+ TBL_REQUEST_PENDING_ACTION+ " where " + sAllGroups, filterParams);			
		}
		return itrGrp;
	}

	/**
	 * Returns the distinct group ids among the user's groups that have at least one active or
	 * delegated row. Example: groups g1, g2 and g3 where only g2 has pending rows gives [g2]. A
	 * null or empty group list returns an empty list without a query.
	 */
	public static List<String> getPendingActionGroups(User p_usrObj)
			throws Exception {
		log.trace("In getPendingActionGroups");
		IDataSource db = BillingManager.getBillingDB(BillingManager.getDomain());
		String qry = null;

		Vector<String> pendingActionGroupVec = new Vector<String>();
		Vector<String> vecGroups = p_usrObj.getEiamGroups();
		if (vecGroups != null && vecGroups.size() > 0) {
			int vecGroupSize = vecGroups.size();
			StringBuffer sAllGroups = new StringBuffer("group_id in ( ");

			// One ? per group, closed after the last one; the groups vector itself is then passed
			// as the substitution list.
			for (int i = 0; i < vecGroups.size(); i++) {
				sAllGroups.append("?");
				if (i == vecGroupSize - 1) {
					sAllGroups.append(" )");
				} else {
					sAllGroups.append(", ");
				}
			}
			qry = "status in (" + RequestPendingAction.ST_ACTIVE + "," + RequestPendingAction.ST_DELEGATED + ")"
					+ "and " + sAllGroups.toString();
			Iterator<?> itrGrp = db.executeQuery(
					"select distinct group_id from " + TBL_REQUEST_PENDING_ACTION
							+ " where " + qry, vecGroups);
			while (itrGrp.hasNext()) {
				DBObject grpObj = (DBObject) itrGrp.next();
				String group_id = grpObj.getString(FLD_GROUP_ID);
				pendingActionGroupVec.add(group_id);
			}
		}

		return pendingActionGroupVec;
	}

	public static boolean containsPendingActions(Request reqObj)
			throws Exception {
		return containsPendingActions(null, reqObj);
	}

	public static boolean containsPendingActions(User usrObj, Request reqObj)
			throws Exception {
		// Runs the full pending-action query for the request and user and reports whether it
		// returned at least one row.
		Iterator<?> iRPA = getPendingActions(usrObj, reqObj);
		return iRPA.hasNext();
	}

	public static boolean containsActions(User usrObj, Request reqObj)
			throws Exception {
		// Same check over rows of any status.
		Iterator<?> iRPA = getAllActions(usrObj, reqObj);
		return iRPA.hasNext();
	}
	
	public static boolean containsPendingActionsAssignedToGroup(int requestId, int objectType, int objectId, int objectGroupId) 
		throws Exception{
		// True when the object has at least one active or delegated row with a group id.
		Iterator<IDataObject> iRPA = getRequestPendingActionsAssignedToGroup(requestId, objectType, objectId, objectGroupId);
		return iRPA.hasNext();
	}

	/**
	 * A soft delete: rows are never removed, each row of the request with status exactly 1 is set
	 * to 0 and saved individually, which also refreshes its modified date. Delegated rows are not
	 * matched.
	 */
	public static void deletePendingActions(int requestID) throws Exception {
		IDataSource db = BillingManager.getBillingDB(BillingManager.getDomain());
		Iterator<IDataObject> dbItr = db.queryObjects(
				TBL_REQUEST_PENDING_ACTION, DELETE_PENDING_ACTION_SQL,
				Arrays.asList(new Object[] { requestID,
						RequestPendingAction.ST_ACTIVE }));
		while (dbItr.hasNext()) {
			RequestPendingAction rpaObj = (RequestPendingAction) dbItr.next();
			rpaObj.setStatus(ST_DELETED);
			rpaObj.save();
		}
	}

	/**
	 * Marks the matching rows deleted and returns their process instance ids in query order; the
	 * vector can hold the same id more than once when several rows share a process instance.
	 * filter must not be null, and an empty filter adds no condition.
	 */
	public static Vector<String> deletePendingActions(int requestID, String filter) throws Exception {

		RequestPendingAction rpaObj = null;
		Vector<String> prosInstIDs = new Vector<String>();
		IDataSource db = BillingManager.getBillingDB(BillingManager.getDomain());
		StringBuffer whereClause = new StringBuffer();
		whereClause.append(RequestPendingAction.FLD_REQUEST_ID).append("=")
				.append(requestID);
		// The filter is inlined as given; request 42 with filter "object_type=2" gives
		// "request_id=42 and object_type=2 and status in (1,3,5)".
		if (!filter.equalsIgnoreCase("")) {
			whereClause.append(" and " + filter);
		}
		whereClause.append(" and status in (" + RequestPendingAction.ST_ACTIVE + "," + RequestPendingAction.ST_COMPLETED_BY_OTHER_USER + "," + RequestPendingAction.ST_DELEGATED + ")");
		Iterator<?> dbItr = db.queryObjects(RequestPendingAction.TBL_REQUEST_PENDING_ACTION, whereClause.toString());
		
		while (dbItr.hasNext()) {
			rpaObj = (RequestPendingAction) dbItr.next();
			if (rpaObj.getStatus() != RequestPendingAction.ST_DELETED) {
				rpaObj.setStatus(RequestPendingAction.ST_DELETED);
				rpaObj.save();
			}
			prosInstIDs.add(rpaObj.getProcessInstanceId());
		}
		return prosInstIDs;
	}
	
	public static Iterator<IDataObject> getRequestPendingActionsByRequestItemId(int requestId, int requestItemId)
		throws Exception{
		// Request-item rows are looked up with object group id -1, so only rows stored with that
		// group value match.
		return getRequestPendingActions(requestId,
				RequestPendingAction.OBJ_TY_REQUEST_ITEM, requestItemId, -1);
	}
	
	public static Iterator<IDataObject> getRequestPendingActionsByOfferingId(int requestId, int offeringId, int offeringGroupId) 
		throws Exception{
		// Offering-level rows are matched on both the offering id and the offering group id.
		return getRequestPendingActions(requestId,
				RequestPendingAction.OBJ_TY_OFFERING, offeringId, offeringGroupId);
	}
	
	public static Iterator<IDataObject> getRequestPendingActionsAssignedToGroup(int requestId, int objectType, int objectId, int objectGroupId) 
	throws Exception{
		// The substitution order must follow the ? order in
		// GET_GROUP_PENDING_ACTIONS_WHERE_CLAUSE.
		IDataSource db = BillingManager.getBillingDB();
		Vector<Integer> substitutions = new Vector<Integer>();
		substitutions.addElement(requestId);
		substitutions.addElement(objectType);
		substitutions.addElement(objectId);
		substitutions.addElement(objectGroupId);
		Iterator<IDataObject> dbItr = db
				.queryObjects(
						TBL_REQUEST_PENDING_ACTION,
						GET_GROUP_PENDING_ACTIONS_WHERE_CLAUSE,
						substitutions);
		return dbItr;	
	}

	// gets the active pending actions of the given request object
	public static Iterator<IDataObject> getRequestPendingActions(int requestId, int objectType,
			int objectId, int objectGroupId) throws Exception {
		// "Active" here means status 1 or 5; the four values are bound in the same order as the ?
		// marks.
		IDataSource db = BillingManager.getBillingDB();
		Iterator<IDataObject> dbItr = db
				.queryObjects(
						TBL_REQUEST_PENDING_ACTION,
						GET_PENDING_ACTIONS_WHERE_CLAUSE,
						Arrays.asList(new Integer[] { requestId, objectType,
								objectId, objectGroupId }));
		return dbItr;
	}

	public static Iterator<IDataObject> getRequestPendingActions(int objectType, int objectId,
			int objectGroupId) throws Exception {
		// Matches the object across all requests, so rows from different requests can be returned
		// together.
		IDataSource db = BillingManager.getBillingDB();
		Vector<Integer> substitutions = new Vector<Integer>();
		substitutions.addElement(objectType);
		substitutions.addElement(objectId);
		substitutions.addElement(objectGroupId);
		Iterator<IDataObject> dbItr = db
				.queryObjects(
						TBL_REQUEST_PENDING_ACTION,
						GET_PENDING_ACTIONS_WHERE_CLAUSE1,
						substitutions);
		return dbItr;
	}
	
	public static Iterator<IDataObject> getRequestPendingActions(int requestId) throws Exception {
		// Every active or delegated row of the request, whatever object it belongs to.
		IDataSource db = BillingManager.getBillingDB();
		Vector<Integer> substitutions = new Vector<Integer>();
		substitutions.addElement(requestId);
		Iterator<IDataObject> dbItr = db
				.queryObjects(
						TBL_REQUEST_PENDING_ACTION,
						GET_PENDING_ACTIONS_BY_REQUEST_WHERE_CLAUSE,
						substitutions);
		return dbItr;
	}

	/**
	 * Selects the assignee columns of active or delegated rows; getRequestAssignedIdMap appends an
	 * optional request condition and "order by request_id", the order its grouping loop depends
	 * on.
	 */
	static String pendingActionUserSQLQuery = "select user_id, group_id, request_id from usm_request_pending_action "
			+ "where status in (" + RequestPendingAction.ST_ACTIVE + "," + RequestPendingAction.ST_DELEGATED + ") ";

	/**
	 * Counts distinct requests, not rows, so a request with three pending rows for the user counts
	 * once. Requests with status 0 or 101 and requests whose requester contact is inactive are
	 * left out; getPendingActionCount appends the user and group condition.
	 */
	private static final String GET_PENDING_ACTION_COUNT_SQL = "select count(distinct ur.request_id) as count from usm_request ur"
			+ " left join usm_request_pending_action urpa on ur.request_id=urpa.request_id "
			+ " left join ca_contact usr on usr.userid = ur.req_by_user_id "
			+ " where ur.status not in (0,101)"
			+ " and ur.request_id=urpa.request_id"
			+ " and usr.inactive =0 "
			+ " and urpa.status in ("
			+ RequestPendingAction.ST_ACTIVE + "," + RequestPendingAction.ST_DELEGATED + ")";
	
	/**
	 * Same count restricted to requests whose status is at least 400 and below 600.
	 */
	private static final String GET_APPROVE_PENDING_ACTION_COUNT_SQL = "select count(distinct ur.request_id) as count from usm_request ur"
		+ " left join usm_request_pending_action urpa on ur.request_id=urpa.request_id "
		+ " left join ca_contact usr on usr.userid = ur.req_by_user_id "
		+ " where (ur.status >= 400 and ur.status < 600)"
		+ " and ur.request_id=urpa.request_id"
		+ " and usr.inactive =0"
		+ " and usr.userid = ur.req_by_user_id"
		+ " and urpa.status in ("
		+ RequestPendingAction.ST_ACTIVE
		+ "," 
		+ RequestPendingAction.ST_DELEGATED 
		+ ")";

	/**
	 * Builds a map from request id to its assignees joined with ";", using the user id when
	 * present and otherwise the group id. A requestId of -1 covers all requests; otherwise the
	 * parameter is reused as the current row's request id inside the loop.
	 */
	public static HashMap<Integer, String> getRequestAssignedIdMap(int requestId) {

		HashMap<Integer, String> requestAssignedIdMap = new HashMap<Integer, String>();
		try {
			IDataSource db = BillingManager.getBillingDB();
						
			String sql = pendingActionUserSQLQuery;
			if (requestId != -1) {
				sql += " and request_id = " + requestId;
			}
			sql += " order by request_id";
			Iterator<?> dbItr = db.executeQuery(sql);
			StringBuilder pendingActionUsersAndGroups = new StringBuilder();
			String userId = "";
			String groupId = "";
			int prevRequestId = -1;
			// Rows arrive sorted by request id, so a change of id closes the previous request and
			// the last row closes the final one. Example: rows (10, u1, -), (10, -, g1), (11, u2,
			// -) give {10: "u1;g1", 11: "u2"}.
			while (dbItr.hasNext()) {
				DBObject dbObj = (DBObject) dbItr.next();
				userId = dbObj.getString(FLD_USER_ID);
				groupId = dbObj.getString(FLD_GROUP_ID);
				requestId = dbObj.getInteger(FLD_REQUEST_ID);
				// a new request starts: store the ids collected for the previous one
				if (requestId != prevRequestId && prevRequestId != -1) {
					requestAssignedIdMap.put(prevRequestId,
							pendingActionUsersAndGroups.toString());
					pendingActionUsersAndGroups = new StringBuilder();
				}
				// A separator is added only when this row has an id and the builder already holds
				// text.
				if ((!Util.isEmpty(userId) || !Util.isEmpty(groupId))
						&& pendingActionUsersAndGroups.toString().trim().length() > 0) {
					pendingActionUsersAndGroups.append(";");
				}
				// indexOf checks the accumulated text, so an id already present for this request
				// is not appended again.
				if (!Util.isEmpty(userId) && pendingActionUsersAndGroups.indexOf(userId) == -1) {
					pendingActionUsersAndGroups.append(userId);
				} else if (!Util.isEmpty(groupId) && pendingActionUsersAndGroups.indexOf(groupId) == -1) {
					pendingActionUsersAndGroups.append(groupId);
				}
				if (!dbItr.hasNext()) {
					requestAssignedIdMap.put(requestId,
							pendingActionUsersAndGroups.toString());
				}
				prevRequestId = requestId;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return requestAssignedIdMap;
	}

	public static int getPendingActionCount(User usrObj) throws Exception {
		// No date cutoff, counting requests in any status the general count query allows.
		return getPendingActionCount(usrObj,null, false);
	}
	
	public static int getApprovalPendingActionCount(User usrObj) throws Exception {
		// Uses the query limited to request statuses 400 through 599.
		return getPendingActionCount(usrObj, null, true);
	}

	public static int getPendingActionCount(
			User usrObj, String lastFetchedUTCmilliseconds, boolean ApproalPendingOnly)
			throws Exception {
		int pendingActionCount = 0;
		IDataSource db = BillingManager.getBillingDB();
		StringBuffer sqlWhereClause= null;
		if(ApproalPendingOnly)
			sqlWhereClause = new StringBuffer(GET_APPROVE_PENDING_ACTION_COUNT_SQL);
		else
			sqlWhereClause = new StringBuffer(GET_PENDING_ACTION_COUNT_SQL);

		// only pending actions assigned to the user or to one of the user's groups
		sqlWhereClause
		.append(" and ( urpa." + RequestPendingAction.FLD_USER_ID + " = '" + usrObj.getUserIDEscaped() + "'");
		
		{
			
			Vector<?> vecGroups = usrObj.getEiamGroups();
			int vecGroupSize = vecGroups.size();
			List<Object> subs = new ArrayList<Object>();
			for (int vecGroupsCounter = 0; vecGroupsCounter < vecGroups
					.size(); vecGroupsCounter++) {
				if (vecGroupsCounter == 0) {
					sqlWhereClause
							.append(" or ( LOWER(urpa.")
							.append(RequestPendingAction.FLD_GROUP_ID)
							.append(") in ( ");
				}
				sqlWhereClause.append("?");
				subs.add(vecGroups.get(vecGroupsCounter).toString().toLowerCase());
				if (vecGroupsCounter < vecGroupSize - 1) {
					sqlWhereClause.append(", ");
				} else {
					sqlWhereClause.append(" ) )");
				}
			}

			sqlWhereClause.append(" )");

			// The cutoff must parse as a long, or a NumberFormatException is thrown; zero or
			// negative values add no condition. The date is added after the group values, matching
			// the order of the ? marks.
			if (lastFetchedUTCmilliseconds != null) {
				long fetchUTCmilliseconds = Long
						.parseLong(lastFetchedUTCmilliseconds);
				if (fetchUTCmilliseconds > 0) {
					CADate lastFetchedDate = new CADate(fetchUTCmilliseconds,
							CADate.GMT, true);
					sqlWhereClause.append(" and ur.created_date >= ?");
					subs.add(lastFetchedDate);
				}
			}
			Iterator<?> dbItr = db.executeQuery(sqlWhereClause.toString(), subs);
			// The count is read from the single aggregate row aliased "count"; the result stays 0
			// when no row comes back.
			if (dbItr.hasNext()) {
				DBObject dbObj = (DBObject) dbItr.next();
				pendingActionCount = dbObj.getInteger("count");
			}
		}
		return pendingActionCount;
	}

	// adds an active pending action
	public static RequestPendingAction addPendingAction(int requestId,
			int objectType, int objectId, int objectGroupId,
			String workItemId, String processInstanceId,
			int assigneeType, String assigneeId, String modifiedByUserId,
			int pendingActionType, String description) throws Exception {
		// Forwards with ST_ACTIVE to the overload that takes a status, where a contact lookup
		// decides whether assigneeId is stored as a user or a group.
		return addPendingAction(requestId, objectType, objectId, objectGroupId,
				RequestPendingAction.ST_ACTIVE, workItemId, processInstanceId,
				assigneeId, modifiedByUserId, pendingActionType, description);
	}

	// adds an active pending action
	public static RequestPendingAction addPendingAction(int requestId,
			int objectType, int objectId, int objectGroupId,
			String workItemId, String processInstanceId,
			int assigneeType, String assigneeId, String modifiedByUserId,
			int pendingActionType, String description, int sequence) throws Exception {
		return addPendingAction(requestId, objectType, objectId, objectGroupId,
				RequestPendingAction.ST_ACTIVE, workItemId, processInstanceId,
				assigneeId, modifiedByUserId, pendingActionType, description, sequence);
	}
	
	// adds a delegated pending action
	public static RequestPendingAction addDelegatedPendingAction(int requestId,
			int objectType, int objectId, int objectGroupId,
			String workItemId, String processInstanceId,
			int assigneeType, String assigneeId, String modifiedByUserId,
			int pendingActionType) throws Exception {
		// Stored with status 5 and no description; the overload without a sequence never sets
		// sequence_id.
		return addPendingAction(requestId, objectType, objectId, objectGroupId,
				RequestPendingAction.ST_DELEGATED, workItemId, processInstanceId,
				assigneeId, modifiedByUserId, pendingActionType, null);
	}

	// adds a transferred pending action
	public static RequestPendingAction addTransferredPendingAction(
			int requestId, int objectType, int objectId, int objectGroupId,
			String workItemId, String processInstanceId,
			int assigneeType, String assigneeId, String modifiedByUserId,
			int pendingActionType) throws Exception {
		// The status passed on is ST_TRANSFERRED; the row is stored as active, while its history
		// entry is written with the transferred code.
		return addPendingAction(requestId, objectType, objectId, objectGroupId,
				RequestPendingAction.ST_TRANSFERRED, workItemId, processInstanceId,
				assigneeId, modifiedByUserId, pendingActionType, null);
	}
	
	// the assignee is treated as a group when no user with that id exists
	public static RequestPendingAction addPendingAction(int requestId,
			int objectType, int objectId, int objectGroupId,
			int status, String workItemId,
			String processInstanceId, String assigneeId,
			String modifiedByUserId, int pendingActionType,
			String description) throws Exception {

		// An assignee id for which ContactHelper returns no user is stored in group_id with
		// is_group 1. Example: a known user id goes to user_id, while an id matching no contact
		// goes to group_id.
		User usr = ContactHelper.getUser(assigneeId);
		if(usr!=null){
			return addPendingAction(requestId, objectType,
					objectId, objectGroupId,
					status, workItemId,
					processInstanceId, ASSIGNMENT_TYPE_USER, assigneeId,
					modifiedByUserId, pendingActionType, description);
		}else{
			return addPendingAction(requestId, objectType,
					objectId, objectGroupId,
					status, workItemId,
					processInstanceId, ASSIGNMENT_TYPE_GROUP, assigneeId,
					modifiedByUserId, pendingActionType, description);
		}
	}
	
	public static RequestPendingAction addPendingAction(int requestId,
			int objectType, int objectId, int objectGroupId,
			int status, String workItemId,
			String processInstanceId, String assigneeId,
			String modifiedByUserId, int pendingActionType,
			String description, int sequence) throws Exception {

		// Same user-or-group decision, forwarding the sequence value as well.
		User usr = ContactHelper.getUser(assigneeId);
		if(usr!=null){
			return addPendingAction(requestId, objectType,
					objectId, objectGroupId,
					status, workItemId,
					processInstanceId, ASSIGNMENT_TYPE_USER, assigneeId,
					modifiedByUserId, pendingActionType, description, sequence);
		}else{
			return addPendingAction(requestId, objectType,
					objectId, objectGroupId,
					status, workItemId,
					processInstanceId, ASSIGNMENT_TYPE_GROUP, assigneeId,
					modifiedByUserId, pendingActionType, description, sequence);
		}
	}

	private static RequestPendingAction addPendingAction(int requestId,
			int objectType, int objectId, int objectGroupId,
			int status, String workItemId,
			String processInstanceId, int assigneeType, String assigneeId,
			String modifiedByUserId, int pendingActionType,
			String description,int sequence) throws Exception {

		// Fills every column of a new row, stores a transferred status as active, writes the
		// assignee to user_id or group_id, saves the row and then adds a history entry keyed by
		// the new id.
		log.info("addPendingAction - processInstanceID="
				+ processInstanceId + "workItemID=" + workItemId);
		RequestPendingAction rpaObj = new RequestPendingAction();
		rpaObj.setRequestId(requestId);
		rpaObj.setObjectId(objectId);
		rpaObj.setObjectType(objectType);
		rpaObj.setObjectGroupId(objectGroupId);
		rpaObj.setModifiedByUserId(modifiedByUserId);
		rpaObj.setActionType(pendingActionType);
		rpaObj.setDescription(description);
		// a transferred pending action is stored as active
		if (status == RequestPendingAction.ST_TRANSFERRED) {
			rpaObj.setStatus(RequestPendingAction.ST_ACTIVE);
		} else {
			rpaObj.setStatus(status);
		}
		rpaObj.setProcessInstanceId(processInstanceId);
		rpaObj.setWorkItemId(workItemId);
		if (assigneeType == RequestPendingAction.ASSIGNMENT_TYPE_USER) {
			rpaObj.setIsGroup(RequestPendingAction.IS_GROUP_FALSE);
			rpaObj.setUserId(assigneeId);
		} else {
			rpaObj.setIsGroup(RequestPendingAction.IS_GROUP_TRUE);
			rpaObj.setGroupId(assigneeId);
		}
		rpaObj.setSequenceId(sequence);
		rpaObj.save();
		// The switch uses the status that was passed in, not the stored one, so a transferred
		// action gets its own history code although its row is active. Any status other than 1, 4
		// or 5 throws after save(), so that row is already stored when the exception reaches the
		// caller.
		switch (status) {
			case ST_ACTIVE :
				RequestPendingActionHistory.addPendingActionHistory(rpaObj
						.getRequestPendingActionId(), -1,
						1,
						modifiedByUserId);
				break;
			case ST_TRANSFERRED :
				RequestPendingActionHistory.addPendingActionHistory(rpaObj
						.getRequestPendingActionId(), -1,
						7,
						modifiedByUserId);
				break;
			case ST_DELEGATED :
				RequestPendingActionHistory.addPendingActionHistory(rpaObj
						.getRequestPendingActionId(), -1,
						8,
						modifiedByUserId);
				break;
			default :
				throw new Exception("Unsupported request pending action status value:" + status);
		} //end switch
		
		return rpaObj;
	}

	private static RequestPendingAction addPendingAction(int requestId,
			int objectType, int objectId, int objectGroupId,
			int status, String workItemId,
			String processInstanceId, int assigneeType, String assigneeId,
			String modifiedByUserId, int pendingActionType, String description)
			throws Exception {

		// Same steps as the overload above without setting sequence_id.
		log.info("****************processInstanceID="
				+ processInstanceId + "workItemID=" + workItemId);
		RequestPendingAction rpaObj = new RequestPendingAction();
		rpaObj.setRequestId(requestId);
		rpaObj.setObjectId(objectId);
		rpaObj.setObjectType(objectType);
		rpaObj.setObjectGroupId(objectGroupId);
		rpaObj.setModifiedByUserId(modifiedByUserId);
		rpaObj.setActionType(pendingActionType);
		rpaObj.setDescription(description);
		// a transferred pending action is stored as active
		if (status == RequestPendingAction.ST_TRANSFERRED) {
			rpaObj.setStatus(RequestPendingAction.ST_ACTIVE);
		} else {
			rpaObj.setStatus(status);
		}
		rpaObj.setProcessInstanceId(processInstanceId);
		rpaObj.setWorkItemId(workItemId);
		if (assigneeType == RequestPendingAction.ASSIGNMENT_TYPE_USER) {
			rpaObj.setIsGroup(RequestPendingAction.IS_GROUP_FALSE);
			rpaObj.setUserId(assigneeId);
		} else {
			rpaObj.setIsGroup(RequestPendingAction.IS_GROUP_TRUE);
			rpaObj.setGroupId(assigneeId);
		}

		rpaObj.save();

		log.trace("Done addPendingAction");

		// The history code again follows the requested status; an unsupported status throws only
		// after the row has been saved.
		switch (status) {
			case ST_ACTIVE :
				RequestPendingActionHistory.addPendingActionHistory(rpaObj
						.getRequestPendingActionId(), -1,
						1,
						modifiedByUserId);
				break;
			case ST_TRANSFERRED :
				RequestPendingActionHistory.addPendingActionHistory(rpaObj
						.getRequestPendingActionId(), -1,
						7,
						modifiedByUserId);
				break;
			case ST_DELEGATED :
				RequestPendingActionHistory.addPendingActionHistory(rpaObj
						.getRequestPendingActionId(), -1,
						8,
						modifiedByUserId);
				break;
			default :
				throw new Exception("Unsupported request pending action status value:" + status);
		} //end switch
		
		return rpaObj;
	}

	public void takePendingAction(LoggedInUser loggedInUserObj)
			throws Exception {
		// With no manager given, one is created on demand only if a workflow call is needed.
		takePendingAction(loggedInUserObj, (WFWebserviceManager) null, false);
	}

	public void takePendingAction(LoggedInUser loggedInUserObj,
			WFWebserviceManager wfMgrWLObj) throws Exception {
		takePendingAction(loggedInUserObj, wfMgrWLObj, false);
	}

	// takes the assignment and pending action
	public void takePendingAction(LoggedInUser loggedInUserObj,
			WFWebserviceManager wfMgrWLObj, boolean byPassWFWebserviceCall)
			throws Exception {
		// The workflow work item is taken before the database changes, so if the web service call
		// throws, the row and its history stay unchanged. With byPassWFWebserviceCall true, the
		// service is skipped but the row is still reassigned and history recorded.
		String loggedInUserId = loggedInUserObj.getUserID();
		String takenUserId = loggedInUserId;

		if (isCAWorkflowPendingAction() && byPassWFWebserviceCall == false) {
			// take the workitem
			String workItemId = getWorkItemId();
			if (!Util.isEmpty(workItemId)) {
				takeWFWorkItem(loggedInUserObj, wfMgrWLObj, workItemId,
						takenUserId);
			}
		}
		// persist the assignment in the database
		setModifiedByUserId(loggedInUserId);
		// Only user_id changes; any group_id on the row stays, so the row still matches queries
		// for that group.
		setUserId(loggedInUserId);
		save();

		// add the request pending action history
		addPendingActionHistory(-1, 2,
				loggedInUserId);
	}

	protected void takeWFWorkItem(LoggedInUser loggedInUserObj,
			WFWebserviceManager wfMgrWLObj, String workItemId,
			String takenByUserId) throws Exception {
		String attrName = "";
		String attrVal = "";

		try {
			// A manager built here from the logged-in user and the constant 2 is used for this
			// single call only.
			if (wfMgrWLObj == null) {
				// instantiate if one is necessary
				wfMgrWLObj = new WFWebserviceManager(loggedInUserObj,
						2);
			}
			// The "take" assignment passes the logged-in user and the taking user; the attribute
			// arguments are empty strings.
			wfMgrWLObj.makeAssignment("take",
					workItemId, attrName, loggedInUserObj.getUserID(), takenByUserId,
					attrVal, attrVal, attrVal);
		} catch (WorkflowException e) {
			// Workflow and other failures are logged under separate codes and rethrown unchanged,
			// so the caller skips its database update.
			log.error("RPA4001", e);
			throw e;
		} catch (Exception e) {
			log.error("RPA4002", e);
			throw e;
		}
	}

	public void returnPendingAction(LoggedInUser loggedInUserObj)
			throws Exception {
		returnPendingAction(loggedInUserObj, (WFWebserviceManager) null, false);
	}

	// returns the assignment and pending action
	public void returnPendingAction(LoggedInUser loggedInUserObj,
			WFWebserviceManager wfMgrWLObj) throws Exception {
		returnPendingAction(loggedInUserObj, wfMgrWLObj, false);
	}

	// returns the assignment and pending action
	public void returnPendingAction(LoggedInUser loggedInUserObj,
			WFWebserviceManager wfMgrWLObj, boolean byPassWFWebserviceCall)
			throws Exception {
		String loggedInUserId = loggedInUserObj.getUserID();
		// As with take, the workflow call comes first and a failure leaves the row untouched.
		if (isCAWorkflowPendingAction() && byPassWFWebserviceCall == false) {
			// return the workitem
			String workItemId = getWorkItemId();
			if (!Util.isEmpty(workItemId)) {
				returnWFWorkItem(loggedInUserObj, wfMgrWLObj, workItemId);
			}
		}

		// persist the assignment in the database
		setModifiedByUserId(loggedInUserId);
		// Clearing user_id leaves only the group_id, if any, so afterwards the row matches group
		// queries but no user.
		setUserId(null);
		save();

		// add the request pending action history
		addPendingActionHistory(-1, 3,
				loggedInUserId);
	}

	protected void returnWFWorkItem(LoggedInUser loggedInUserObj,
			WFWebserviceManager wfMgrWLObj, String workItemId) throws Exception {
		String attrName = "";
		String attrVal = "";
		try {
			if (wfMgrWLObj == null) {
				// instantiate if one is necessary
				wfMgrWLObj = new WFWebserviceManager(loggedInUserObj,
						2);
			}
			// The "return" assignment passes the logged-in user's id both as acting user and as
			// the user the item is returned from.
			wfMgrWLObj.makeAssignment("return",
					workItemId, attrName, loggedInUserObj.getUserID(),
					loggedInUserObj.getUserID(), attrVal, attrVal, attrVal);
		} catch (WorkflowException e) {
			log.error("RPA5001", e);
			throw e;
		} catch (Exception e) {
			log.error("RPA5002", e);
			throw e;
		}
	}

	// transfers the pending action and its workflow work item
	// to the user or group of the new pending action
	public void transferPendingAction(LoggedInUser loggedInUserObj,
			WFWebserviceManager wfMgrWLObj,
			RequestPendingAction transferredToNewRPAObj) throws Exception {
		transferPendingAction(loggedInUserObj, wfMgrWLObj,
				transferredToNewRPAObj, false);
	}

	public void transferPendingAction(LoggedInUser loggedInUserObj,
			WFWebserviceManager wfMgrWLObj,
			RequestPendingAction transferredToNewRPAObj,
			boolean byPassWFWebserviceCall) throws Exception {
		// The target comes from transferredToNewRPAObj, which should already be saved, since its
		// id is written into the history. A group id on the target is preferred over its user id.
		String loggedInUserId = loggedInUserObj.getUserID();

		if (isCAWorkflowPendingAction() && byPassWFWebserviceCall == false) {
			// transfer the workitem
			String workItemId = getWorkItemId();
			if (!Util.isEmpty(workItemId)) {
				// get the user or group id from the transferred to RPAObj
				String newRPAObjGroupId = transferredToNewRPAObj.getGroupId();
				if (!Util.isEmpty(newRPAObjGroupId)) {
					// transfer the WorkItem to the specified group id
					transferWFWorkItem(loggedInUserObj, wfMgrWLObj, workItemId,
							newRPAObjGroupId);
				} else {
					// transfer the WorkItem to the specified user id
					transferWFWorkItem(loggedInUserObj, wfMgrWLObj, workItemId,
							transferredToNewRPAObj.getUserId());
				}
			}
		}
		// persist the assignment in the database
		setModifiedByUserId(loggedInUserId);
		// Status 4 is outside the active and delegated set, so this row drops out of every
		// pending-action query once saved.
		setStatus(RequestPendingAction.ST_TRANSFERRED);
		save();

		// add the request pending action history
		addPendingActionHistory(transferredToNewRPAObj
				.getRequestPendingActionId(),
				RequestPendingAction.ST_TRANSFERRED, loggedInUserId);
	}

	protected void transferWFWorkItem(LoggedInUser loggedInUserObj,
			WFWebserviceManager wfMgrWLObj, String workItemId,
			String transferToUserOrGroupId) throws Exception {

		String attrName = "";
		String attrVal = "";

		try {
			// This manager is built from the constant 2 alone, without the logged-in user that the
			// take, return and delegate helpers pass.
			if (wfMgrWLObj == null) {
				// instantiate if one is necessary
				wfMgrWLObj = new WFWebserviceManager(
						2);
			}
			// The "reassign" assignment passes the target user or group id, with the remaining
			// arguments empty.
			wfMgrWLObj.makeAssignment("reassign",
					workItemId, attrName, transferToUserOrGroupId, attrVal,
					attrVal, attrVal, attrVal);
		} catch (WorkflowException e) {
			log.error("RPA6001", e);
			throw e;
		} catch (Exception e) {
			log.error("RPA6002", e);
			throw e;
		}
	}

	public void delegatePendingAction(LoggedInUser loggedInUserObj,WFWebserviceManager wfMgrWLObj, RequestPendingAction delegatedRPAObj)
		throws Exception {
		delegatePendingAction(loggedInUserObj, wfMgrWLObj, delegatedRPAObj, false);
	}

	// delegates the workflow work item to the user or group of the
	// delegated pending action and records the delegation in the history
	public void delegatePendingAction(LoggedInUser loggedInUserObj,
			WFWebserviceManager wfMgrWLObj,
			RequestPendingAction delegatedRPAObj, boolean byPassWFWebserviceCall)
			throws Exception {
		// As with transfer, the delegated row's group id is preferred over its user id. This
		// method does not change or save this row, so its status stays as it was; only the history
		// entry links it to the delegated row.
		String loggedInUserId = loggedInUserObj.getUserID();

		if (isCAWorkflowPendingAction() && byPassWFWebserviceCall == false) {
			// delegate the workitem
			String workItemId = getWorkItemId();
			if (!Util.isEmpty(workItemId)) {
				String delegatedRPAPbjGroupId = delegatedRPAObj.getGroupId();
				if (!Util.isEmpty(delegatedRPAPbjGroupId)) {
					// delegate the WorkItem to the specified group id
					delegateWFWorkItem(loggedInUserObj, wfMgrWLObj, workItemId,
							delegatedRPAPbjGroupId);
				} else {
					// delegate the WorkItem to the specified user id
					delegateWFWorkItem(loggedInUserObj, wfMgrWLObj, workItemId,
							delegatedRPAObj.getUserId());
				}
			}
		}
		// add the request pending action history
		addPendingActionHistory(delegatedRPAObj
				.getRequestPendingActionId(),
				RequestPendingAction.ST_DELEGATED, loggedInUserId);
	}

	protected void delegateWFWorkItem(LoggedInUser loggedInUserObj,
			WFWebserviceManager wfMgrWLObj, String workItemId,
			String delegateToUserId) throws Exception {

		String attrName = "";
		String attrVal = "";
		try {
			if (wfMgrWLObj == null) {
				// instantiate if one is necessary
				wfMgrWLObj = new WFWebserviceManager(loggedInUserObj,
						2);
			}

			// The "delegate" assignment passes the target id and the logged-in user's id twice.
			wfMgrWLObj.makeAssignment("delegate",
					workItemId, attrName, delegateToUserId,
					loggedInUserObj.getUserID(), loggedInUserObj.getUserID(),
					attrVal, attrVal);
		} catch (WorkflowException e) {
			log.error("RPA7001", e);
			throw e;
		} catch (Exception e) {
			log.error("RPA7002", e);
			throw e;
		}
	}
	
	// terminates the request level pending actions
	public static void terminateRequestLevelPendingActions(LoggedInUser loggedInUserObj, int requestId, int objectId, int objectGroupId) throws Exception{
		// Request-level actions are the offering rows matched by offering id and group id.
		terminatePendingActions(loggedInUserObj, requestId, RequestPendingAction.OBJ_TY_OFFERING, objectId, objectGroupId);
	}
	
	// terminates the item level pending actions
	public static void terminateItemLevelPendingActions(LoggedInUser loggedInUserObj, int requestId, int objectId, int objectGroupId) throws Exception{
		// Item-level rows are matched with object group id -1, the same value
		// getRequestPendingActionsByRequestItemId uses.
		terminatePendingActions(loggedInUserObj, requestId, RequestPendingAction.OBJ_TY_REQUEST_ITEM, objectId, -1);
	}
	
	// locates the indicated pending actions and sends the
	// request to terminate any associated workflow processes
	public static void terminatePendingActions(LoggedInUser loggedInUserObj, int requestId, int objectType, int objectId, int objectGroupId) throws Exception{
		log.info("terminatePendingActions - requestId:" + requestId + " objectType:" + objectType + " objectId:" + objectId + 
				" objectGroupId:" + objectGroupId);
		IDataSource db = BillingManager.getBillingDB();
		Vector<Integer> substitutions = new Vector<Integer>();
		substitutions.addElement(requestId);
		substitutions.addElement(objectType);
		substitutions.addElement(objectId);
		substitutions.addElement(objectGroupId);
		// Matches the object's active or delegated rows; parameters follow the ? order request,
		// type, object, group.
		Iterator<IDataObject> dbItr = db.queryObjects(TBL_REQUEST_PENDING_ACTION, GET_PENDING_ACTIONS_WHERE_CLAUSE, substitutions);
		RequestPendingAction rpaObj = null;
		String processInstanceID = null;
		String loggedInUserId = null;
		// For each row: set status 6 and the modifying user, save, add history, then ask
		// TerminateWFITPAMProcessInstancesAction to clean up the row's process instance. Cleanup
		// runs once per row even when rows share a process instance, and a failure there stops the
		// loop after the current row is already saved as terminated.
		while(dbItr.hasNext()){
			rpaObj = (RequestPendingAction)dbItr.next();
			loggedInUserId = loggedInUserObj.getUserID(); 
			rpaObj.setStatus(RequestPendingAction.ST_TERMINATED);
			rpaObj.setModifiedByUserId(loggedInUserId);
			rpaObj.save();
			// set the pending action history state to terminated
			RequestPendingActionHistory.addPendingActionHistory(rpaObj
					.getRequestPendingActionId(), -1,
					11,
					loggedInUserId);
			processInstanceID = rpaObj.getProcessInstanceId();
			TerminateWFITPAMProcessInstancesAction.cleanWFInstances(loggedInUserId, 
					requestId, 
					processInstanceID, 
					Integer.toString(objectId), 
					Integer.toString(objectGroupId), 
					BillingManager.getDomain(), 1);
		}
	}

	// starts a thread that terminates the given workflow process instances
	private static void terminateWFProcessInstances(LoggedInUser loggedInUserObj, HashMap<String, RequestPendingAction> processInstanceIDMap) throws WorkflowException, Exception{
		// No thread is started for an empty map; otherwise start() returns at once, so termination
		// runs in the background and its failures do not reach the caller.
		if(processInstanceIDMap.isEmpty() == false){
			TerminateWorkflowProcessInstancesThread twfaObj = new TerminateWorkflowProcessInstancesThread(loggedInUserObj, processInstanceIDMap);
			twfaObj.start();
		}
	}
	
	/**
	 * Records history with this row's id as the source, the given linked id (-1 when none) and the
	 * history type.
	 */
	protected void addPendingActionHistory(int newPendingActionId,
			int pendActHistType, String loggedInUserId) throws Exception {
		RequestPendingActionHistory.addPendingActionHistory(
				getRequestPendingActionId(), newPendingActionId,
				pendActHistType, loggedInUserId);
	}

	/**
	 * True only when colID is 0, the request status actually changed, and the change is either an
	 * approval completion or a fulfillment step.
	 */
	public static boolean isCompletePendingActionAllowed(int colID,
			int oldStatus, int currentStatus) {
		if ((colID == 0) && (oldStatus != currentStatus)
				&& (isCompleteApprovalPendingActionAllowed(oldStatus,
						currentStatus)
						|| isCompleteFulfillmentPendingActionAllowed(
								oldStatus, currentStatus))) {
			return true;
		}
		return false;
	}

	public static boolean isCompleteApprovalPendingActionAllowed(
			int oldStatus, int currentStatus) {
		// Relies on the numeric order of the Request status constants: the old status must lie in
		// [ST_PENDING_APPROVAL, ST_REJECTED) and the new one in [ST_REJECTED,
		// ST_PENDING_FULFILLMENT). Moving from ST_PENDING_APPROVAL to ST_REJECTED passes, while
		// moving to ST_PENDING_FULFILLMENT fails because that bound is exclusive.
		if ((oldStatus >= Request.ST_PENDING_APPROVAL)
				&& (oldStatus < Request.ST_REJECTED)
				&& (currentStatus >= Request.ST_REJECTED)
				&& (currentStatus < Request.ST_PENDING_FULFILLMENT)) {
			return true;
		}
		return false;
	}

	public static boolean isCompleteFulfillmentPendingActionAllowed(
			int oldStatus, int currentStatus) {
		// Both statuses must lie in the inclusive range ST_PENDING_FULFILLMENT through
		// ST_FULFILLED, and the new one must not be ST_FULFILLMENT_CANCELLED;
		// ST_PENDING_FULFILLMENT to ST_FULFILLED passes.
		if ((oldStatus >= Request.ST_PENDING_FULFILLMENT)
				&& (oldStatus <= Request.ST_FULFILLED)
				&& (currentStatus >= Request.ST_PENDING_FULFILLMENT)
				&& (currentStatus <= Request.ST_FULFILLED)
				&& (currentStatus != Request.ST_FULFILLMENT_CANCELLED)) {
			return true;
		}
		return false;
	}

}
