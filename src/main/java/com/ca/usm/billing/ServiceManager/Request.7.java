package com.ca.usm.billing.ServiceManager;
import com.ca.usm.billing.AccountManager.BillingAccount;
import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.BillingObject;
import com.ca.usm.common.Account;
import com.ca.usm.common.ContentEngine.CPortal;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.User;
import com.ca.usm.util.Util;
import com.ca.usm.util.json.Jsonizable;
import java.io.Serializable;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A billing request. The static methods search requests by user, account, offering, pending action
 * or rate item, and return paged vectors of requests. When requested, a trailing Hashtable with
 * count details is added. Other methods delete requests and recalculate their status.
 */
public class Request extends BillingObject implements Jsonizable, Serializable {
	private static final Log log = LogFactory.getLog(Request.class);
	/**
	 * Permission results returned by ValidatePermission. Callers compare against these two values.
	 */
	public static final Integer ACCESS_DENIED = Integer.valueOf("0");
	public static final Integer ACCESS_GRANTED = Integer.valueOf("1");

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
				.append(101).append(" )");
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
				.append(200).append(" or sd.status in ( ")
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
			setStatus(0);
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
			if (overallStatus == 100
					|| overallStatus == 101) {
				setStatus(0);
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

}
