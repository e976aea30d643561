package com.ca.usm.billing.ServiceManager;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.BillingObject;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.util.json.Jsonizable;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Request extends BillingObject implements Jsonizable, Serializable{

    /**
     * The value of getCancelRequestState that means cancellation is allowed.
     */
    public static final Integer ACCESS_GRANTED = Integer.valueOf("1");

    private static final Log log = LogFactory.getLog(Request.class);

    /**
     * false unless set through setIsClonedRequest.
     */
    private boolean clonedRequestFlag = false;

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
            stuckStatus = (reqObj.getStatus() == 5000);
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
            stuckStatus = (reqObj.getStatus() == 5000);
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
            stuckStatus = (reqObj.getOfferingStatus(offeringID, groupID) == 5000);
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
				int b =  ((SubscriptionDetails)itrReqLineItems.next()).getCancelRequestState(loggedInUsrObj);
				log.debug("isValidCancellationState 0 means false 1 means true ="+b);
				return (b != 0);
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
				int a = reqObj.getMinSubID(db, requestID, currentOffId,
						currentGroupId, currentRow);
				SubscriptionDetails sdObj = SubscriptionDetails
						.getSubscriptionDetails(a);
				// Granted only when the state equals ACCESS_GRANTED (1).
				boolean b = (sdObj.getCancelRequestState(loggedInUsrObj) == ACCESS_GRANTED);
				retValues.add(b);

				// Stops at the first granted item, so any true in retValues is its last entry.
				if (b) {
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
}
