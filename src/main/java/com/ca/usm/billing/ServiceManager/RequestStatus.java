package com.ca.usm.billing.ServiceManager;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.BillingObject;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Database Data Mapping for RequestStatus table
 */
public class RequestStatus extends BillingObject {
    /** Table Name. */
    public static final String TBL_REQUEST_STATUS = "usm_request_status";

    /** Table Columns */
    protected static final String FLD_REQUEST_ID            =   "request_id";
    protected static final String FLD_STATUS                =   "status";
    protected static final String FLD_STATUS_OLD            =   "status_old";
    protected static final String FLD_REQUEST_STATUS_ID     =   "request_status_id";
    protected static final String FLD_SUBSCRIPTION_DETAIL_ID=   "subscription_detail_id";
    protected static final String FLD_STATUS_DATE           =   "status_date";
    protected static final String FLD_USER_ID               =   "user_id";
    protected static final String FLD_DEVICE                =   "login_device";

    //CONSTANT WHERE CLAUSE FOR RequestStatusItem
    private static final String WHERE_REQ_STATUS = FLD_REQUEST_ID + "=? and "
                                                 + FLD_SUBSCRIPTION_DETAIL_ID + "=? and "
                                                 + FLD_STATUS + "=?";
    /**
     * Instantiates a new request status.
     */
    public RequestStatus() {
        // Each instance maps to a single row of usm_request_status.
        super(TBL_REQUEST_STATUS);
    }

    /* (non-Javadoc)
     * @see com.ca.usm.datasource.IDataObject#getPrimaryKeys()
     */
    @Override
    public String[] getPrimaryKeys() {
        // Rows are keyed by request_status_id alone, so one request can have many history rows.
        String[] keys = { FLD_REQUEST_STATUS_ID };
        return keys;
    }

    /**
     * Sets the RequestID.
     *
     * @param requestID Integer
     */
    private void setRequestID(int requestID) {
        // Private, so the request id is set only through the two save methods.
        put(FLD_REQUEST_ID, requestID);
    }
    /**
     * Sets the RequestStatusId.
     * @param id Integer
     */
    public void setRequestStatusId(int id) {
        put(FLD_REQUEST_STATUS_ID, id);
    }

    /**
     * Sets the Request status.
     * @param status int
     */
    public void setStatus(int status) {
        put(FLD_STATUS, status);
    }

    /**
     * Sets the Request Old status.
     * @param oldstatus int
     */
    public void setOldStatus(int oldstatus) {
        put(FLD_STATUS_OLD, oldstatus);
    }

    /**
     * Sets the subscription Item Detail ID.
     * @param id Integer
     */
    public void setSubscriptionDetailId(int id) {
        put(FLD_SUBSCRIPTION_DETAIL_ID, id);
    }

    /**
     * Sets the status date.
     *
     * @param statusDate CADate
     */
    private void setStatusDate(CADate statusDate) {
        put(FLD_STATUS_DATE, statusDate);
    }

    /**
     * Sets the User Id.
     * @param userId String
     */
    public void setUserId(String userId) {
        put(FLD_USER_ID, userId);
    }

    /**
     * Sets the Device type for which this status was created.
     * @param device int
     */
    public void setDevice(int device) {
        put(FLD_DEVICE, device);
    }
    /**
     * get the UserID .
     * @return the user id
     */
    public int getUserId() {
        // Read back as an integer, although setUserId stores a String.
        return getInteger(FLD_USER_ID);
    }
    /**
     * get the Device .
     * @return the device
     */
    public int getDevice() {
        return getInteger(FLD_DEVICE);
    }
    /**Gets the RequestStatusId.
     * @return String RequestStatusId
     */
    public String getRequestStatusId() {
        // Returned as a String, although setRequestStatusId takes an int.
        return getString(FLD_REQUEST_STATUS_ID);
    }
    /**
     * Gets the request status.
     * @return int
     */
    public int getStatus() {
        return getInteger(FLD_STATUS);
    }
    /**
     * Gets the old request status.
     * @return int
     */
    public int getOldStatus() {
        return getInteger(FLD_STATUS_OLD);
    }

    /**
     * Gets the status date.
     * @return CADate
     */
    public CADate getStatusDate() {
        return getDate(FLD_STATUS_DATE);
    }

    /**
     * Gets the Subscription Detail Id.
     * @return Integer
     */
    public int getSubscriptionDetailId() {
         return getInteger(FLD_SUBSCRIPTION_DETAIL_ID);
    }

    /**
     * Gets the request id.
     * @return int
     */
    public int getRequestId() {
        return getInteger(FLD_REQUEST_ID);
    }
    /**
     * Saves the request aggregate status in history request_status table.
     *
     * @param requestID int
     * @param status int
     * @param oldstatus int
     * @param statusDate CADate
     * @param userID String
     * @param device int
     * @throws Exception Exception
     */
    public void saveRequestStatus(int requestID, int status, int oldstatus, CADate statusDate, String userID, int device)
    throws Exception  {
        // Use a fresh instance for each row. Fields set by an earlier call on the same object,
        // such as subscription_detail_id, stay in place and would be saved again.
        setRequestID(requestID);
        setStatus(status);
        setOldStatus(oldstatus);
        setStatusDate(statusDate);
        setUserId(userID);
        setDevice(device);
        save();
    }
    /**
     * Saves the request items status in history request_status table.
     *
     * @param requestID int
     * @param status int
     * @param oldstatus int
     * @param statusDate CADate
     * @param userID String
     * @param device int
     * @param subscriptionDetailID int
     * @throws Exception Exception
     */


    public void saveRequestItemStatus(int requestID, int status, int oldstatus, CADate statusDate, String userID,
                                      int device, int subscriptionDetailID)
    throws Exception  {
        // Item rows also carry the subscription detail id, which is what the lookup in
        // getUserIdByRequestStatus matches on.
        setRequestID(requestID);
        setSubscriptionDetailId(subscriptionDetailID);
        setStatus(status);
        setOldStatus(oldstatus);
        setStatusDate(statusDate);
        setUserId(userID);
        setDevice(device);
        save();
    }

    /**
     * Gets the userId for a Item Status by request, detail & status..
     * @param requestId - Requestid of the request to look for
     * @param subscriptionId - subscription id to look for.
     * @param status - Request Status.
     * @return String - the user id of the user who has done the action on the item if found null otherwise
     * @throws Exception database query exceptions
     */
    public static String getUserIdByRequestStatus(int requestId, int subscriptionId, int status) throws Exception {
        String userId = null;
        IDataSource db = BillingManager.getBillingDB("");
        // look in the database and find if you have an entry in it.
        Iterator<IDataObject> itr =
            db.queryObjects(TBL_REQUEST_STATUS, WHERE_REQ_STATUS, Arrays.asList(new Object[] {requestId, subscriptionId, status}));
        // When several rows match, only the first one returned is used, and the query sets no
        // order.
        if (itr.hasNext()) {
            IDataObject obj = itr.next();
            // Returns null both when no row matches and when the matching row has no user id.
            userId = obj.getString(FLD_USER_ID, null);
        }
        return userId;
    }

    /**
     * Indicates if status is in the approval range.
     * @param status the status to check
     * @return true if status falls within the approval range of 400-600
     */
    public static boolean isStatusInApprovalRange(int status) {
        // the approval status are in a 400 -> 600 range of status numbers
        return ((status >= Request.ST_PENDING_APPROVAL) && (status < Request.ST_REJECTED));
    }

    /**
     * Indicates if status is in the hold request/reservation range, which includes
     * 3xxx range
     * @param status the status to check
     * @return true if status falls within the hold requests /reservations state range of 3000-4000
     */
    public static boolean isStatusInHoldRange(int status) {
        // request and reservation hold statuses are in a 3000 -> 3999 range of status numbers
        return ((status >= Request.ST_HOLD) && (status < Request.ST_RESUMED));
    }

    /**
     * Indicates if status is in the fulfillment range.
     * @param status the status to check
     * @return true if status falls within the fulfillment range of 1000-1999
     */
    public static boolean isStatusInFulfillmentRange(int status) {
        // requests with 1000 <= status < 1999 are pending for fulfillment
        return ((status >= Request.ST_PENDING_FULFILLMENT) && (status < Request.ST_FULFILLMENT_CANCELLED));
    }
}
