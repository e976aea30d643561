package com.ca.usm.billing.ServiceManager;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.BillingObject;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * One row of usm_request_pending_act_hist, keyed by req_pend_act_hist_id alone.
 */
public class RequestPendingActionHistory extends BillingObject  {
	private static final Log log = LogFactory.getLog(RequestPendingActionHistory.class);
	
	protected static final String FLD_HISTORY_ID = "req_pend_act_hist_id";
	protected static final String FLD_REQUEST_PENDING_ACTION_ID = "req_pend_act_id";
	protected static final String FLD_REASSIGNED_REQUEST_PENDING_ACTION_ID = "reassigned_req_pend_act_id";	
	protected static final String FLD_ACTION_TYPE = "action_type";
	protected static final String FLD_MODIFIED_DATE = "modified_date";
	protected static final String FLD_MODIFIED_BY = "modified_by";
	
	public static final int ACTION_TYPE_INITIAL = 1;
	public static final int ACTION_TYPE_TAKE = 2;
	public static final int ACTION_TYPE_RETURN = 3;
	/**
	 * Values 4 and 5 are matched literally by ALTERNATES_SQL in RequestPendingActionManager, so
	 * renumbering them changes which reassignments count as alternates.
	 */
	public static final int ACTION_TYPE_TRANSFERRED_FROM = 4;
	public static final int ACTION_TYPE_DELEGATE_FROM = 5;
	public static final int ACTION_TYPE_TRANSFERRED_TO = 7;
	public static final int ACTION_TYPE_DELEGATE_TO = 8;
	public static final int ACTION_TYPE_COMPLETED_BY_ASSIGNED_USER = 9;
	public static final int ACTION_TYPE_COMPLETED_BY_OTHER_USER = 10;
	public static final int ACTION_TYPE_TERMINATED = 11; 
	
	
	/**
	 * Constructor
	 */
	public RequestPendingActionHistory() {
		super("usm_request_pending_act_hist"); 
	}
	
	/**
	 * Method to identify the primary key fields
	 * @return String[]
	 */
	public String[] getPrimaryKeys() { 
		String[] keys = {FLD_HISTORY_ID};
		return keys;
	}
	
	/**
	 * Method to get request pending action history id
	 * @return int
	 */
	public int getRequestPendingActionHistId() {
		return this.getInteger(FLD_HISTORY_ID);
	}	
	
	
	/**
	 * Method to get request pending action id
	 * @return int
	 */
	public int getRequestPendingActionId() {
		return this.getInteger(FLD_REQUEST_PENDING_ACTION_ID);
	}

	/**
	 * Method to get the action type
	 * @return String
	 */
	public String getActionType() {
		return this.getString(FLD_ACTION_TYPE);
	}
	
	/**
	 * Method to get the date when the history was modified
	 * @return CADate
	 */
	public CADate getModifiedDate() {
		return this.getDate(FLD_MODIFIED_DATE);
	}
	
	/**
	 * Method to get the user id who modified the historyt
	 * @return String
	 */
	public String getModifiedBy() {
		return this.getString(FLD_MODIFIED_BY);
	}

	/**
	 * Method to get reassigned request pending action id 
	 * @return int
	 */
	public int getReassignedRequestPendingActionId(){
		return this.getInteger(FLD_REASSIGNED_REQUEST_PENDING_ACTION_ID);
	}
	
	/**
	 * Method to set request pending action id
	 * @param requestPendingActionId
	 */
	public void setRequestPendingActionId(int requestPendingActionId) {
		this.put(FLD_REQUEST_PENDING_ACTION_ID, requestPendingActionId);
	}
	
	/**
	 * Method to set the action type
	 * @param actionType
	 */
	public void setActionType(int actionType) {
		this.put(FLD_ACTION_TYPE, actionType);
	}
	
	/**
	 * Method to set the Date when History was modified
	 * @param modifiedDate
	 */
	public void setModifiedDate(CADate modifiedDate) {
		this.put(FLD_MODIFIED_DATE, modifiedDate);
	}
	
	/**
	 * Method to set the user id 
	 * @param userId
	 */
	public void setModifiedBy(String userId) {
		this.put(FLD_MODIFIED_BY, userId);
	}

	/**
	 * Method to set reassigned request pending action id
	 * @param reassignedRequestPendingActionId
	 */
	public void setReassignedRequestPendingActionId(
			int reassignedRequestPendingActionId) {
		this.put(FLD_REASSIGNED_REQUEST_PENDING_ACTION_ID, reassignedRequestPendingActionId);
	}

	/**
	 * Method to create/update the request pending action history object
	 * @throws Exception
	 */
	public void save() throws Exception {		
		int pendingActionHistId = getRequestPendingActionHistId();
		
		log.debug("Saving Request Pending Action History object: "+ pendingActionHistId);
		
		IDataSource db = BillingManager.getBillingDB();		
		// The modified date is stamped only on the first save, so later saves keep the original
		// date. The time is taken in GMT.
		if (this.isNew()) {
			CADate now = CADate.getGMT();
			
			log.trace("New Pending Action History Record..");
					
			setModifiedDate(now);
		}	
		
		log.trace("Pending Action History Date created for rpaHisObj Id:" + pendingActionHistId);
		
		// Uses the default billing database, while getRequestPendingActionHistory uses the one for
		// the current domain.
		db.save(this);

	}
	
	/**
	 * Returns null when no row has this id. A row is cast directly, so the data source must return
	 * this class for the table.
	 */
	public static RequestPendingActionHistory getRequestPendingActionHistory(int reqPendingActionHistId)
			throws Exception {
		IDataSource db = BillingManager.getBillingDB(BillingManager.getDomain());

		RequestPendingActionHistory rpaHistObj = null;

		IDataObject dbObj = db.getObject("usm_request_pending_act_hist",
				reqPendingActionHistId);

		if (dbObj != null) {
			rpaHistObj = (RequestPendingActionHistory) dbObj;
		}

		return rpaHistObj;
	}
	
	/**
	 * Adds a new history row on every call. Duplicate calls write duplicate rows.
	 */
	public static void addPendingActionHistory(int requestPendingActionId, int reassignedRequestPendingActionId, int actionType, String modifiedByUserId) throws Exception {
		if (log.isTraceEnabled()) {
			log.trace("In addPendingActionHistory");
			log.trace("requestPendingActionId: " + requestPendingActionId);
			log.trace("reassignedRequestPendingActionId: " + reassignedRequestPendingActionId);
			log.trace("actionType: " + actionType);
			log.trace("modifiedByUserId: " + modifiedByUserId);
		}
		
		RequestPendingActionHistory rpaObjHist = new RequestPendingActionHistory();
		
		rpaObjHist.setRequestPendingActionId(requestPendingActionId);
				
		//reassignedRequestPendingActionId would be -1 if it was not transferred to someone
		if(reassignedRequestPendingActionId != -1) {
			rpaObjHist.setReassignedRequestPendingActionId(reassignedRequestPendingActionId);
		}
		
		rpaObjHist.setActionType(actionType);
		rpaObjHist.setModifiedBy(modifiedByUserId);
		// The object is new here, so save stamps the modified date.
		rpaObjHist.save();
		
		log.trace("Done adding pending action history record");
	}
}
