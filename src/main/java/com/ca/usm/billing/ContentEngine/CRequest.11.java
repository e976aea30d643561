package com.ca.usm.billing.ContentEngine;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.Request;
import com.ca.usm.billing.ServiceManager.RequestPendingAction;
import com.ca.usm.common.Account;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.domain.user.service.UserAuthorizationHelper;
import com.ca.usm.integration.itam.ITAMIntegrationManager;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.User;
import com.ca.usm.util.Util;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CRequest extends CService {

	private static final Log log = LogFactory.getLog(CRequest.class);
	public Object getCount(String NspPath, String ObjectID,String lastFetchedUTCmilliseconds)
	{

		return getCount(getUserObj().getRequestAccount(),true,lastFetchedUTCmilliseconds);
	}
	public Object getCount(Account requestAccount)
	{

		return getCount(getUserObj().getRequestAccount(),false,null);
	}
	/**
	 * The "" key tags the table as "COUNT". An exception is logged, and whatever entries were
	 * already put are still returned, so callers can get a partial table.
	 */
	private Object getCount(Account requestAccount,boolean getNewCounts,String lastFetchedUTCmilliseconds)
	{
		if(log.isTraceEnabled())
			log.trace("In getCount... " );

		LoggedInUser loggedInUsrObj = getUserObj();
		Hashtable<String,Object> htCount = new Hashtable<String,Object>();
		try {
			int openRequestsCount = 0;
			int closedRequestsCount = 0;
			HashMap<Integer,Integer> hsStatusMap = Request.getCountByStatus(loggedInUsrObj);
			Iterator<Map.Entry<Integer,Integer>> itrStatusMap = hsStatusMap.entrySet().iterator();
			Map.Entry<Integer,Integer> mapEntry = null;
			Integer iStatus = null;
			Integer iStatusCount = null;
			// Example: {0:2, 1:3, 2:5, 4:1, 101:7} gives 3 open and 6 closed; the 2 and the 7 are
			// dropped.
			while(itrStatusMap.hasNext()) {
				mapEntry = itrStatusMap.next();
				iStatus = mapEntry.getKey();
				// statuses 0 and 101 are not counted; 2 and 4 count as closed
				if(iStatus.intValue() != 0 && iStatus.intValue() != 101 ) {
					iStatusCount = mapEntry.getValue();
					if(iStatus.intValue() == 2 || iStatus.intValue() == 4 ) {
						closedRequestsCount += iStatusCount.intValue();
					}
					else
						openRequestsCount += iStatusCount.intValue();
				}
			}


			// Without a webstore request the cart count is 0 and cart_request_id is -1.
			Request webStrReqObj = Request.getWebStoreRequest(requestAccount, false);
			int cartCount = 0;
			int webStroreReqId = -1;
			if (webStrReqObj!=null){
				cartCount = webStrReqObj.getRequestOfferingCount();
				webStroreReqId = webStrReqObj.getRequestID();
			}

			htCount.put("", "COUNT");
			htCount.put("cart_count", cartCount);
			htCount.put("open_requests_count", openRequestsCount);
			htCount.put("closed_requests_count", closedRequestsCount);
			htCount.put("pending_action_count", RequestPendingAction.getPendingActionCount(loggedInUsrObj));
			htCount.put("approval_pending_action_count", RequestPendingAction.getApprovalPendingActionCount(loggedInUsrObj));

			// The "_new" entries appear only when new counts were asked for and a timestamp was
			// given; otherwise the keys are absent.
			if(getNewCounts && lastFetchedUTCmilliseconds!=null){
				htCount.put("pending_action_count_new", RequestPendingAction.getPendingActionCount(loggedInUsrObj, lastFetchedUTCmilliseconds, true));
				htCount.put("approval_pending_action_count_new", RequestPendingAction.getPendingActionCount(loggedInUsrObj, lastFetchedUTCmilliseconds, true));
			}
			htCount.put("cart_request_id", webStroreReqId);
		} catch (Exception ex) {
			log.error("CREQ0015",ex);
		}
		if(log.isTraceEnabled())
			log.trace("Done getCount" );
		return htCount;
	}

	public Object submitWebStoreRequest(String NspPath, String ObjectID) {
		if(log.isTraceEnabled())
			log.trace("In submitWebStoreRequest... " );

		IDataSource db = null;
		Vector<Object> content = new Vector<Object>();
		Request reqHeader = null;
		LoggedInUser loggedInUsrObj = null;
		Account accObj = null;
		String accId = "";
		String accLabel = "";
		Hashtable<String,Object> info = new Hashtable<String,Object>();
		// info is always the last element of the returned vector. Its result stays 1 unless the
		// catch sets it to 0 and adds result_msg.
		info.put("", "info");
		info.put("result", 1);
		try
		{
			db = BillingManager.getBillingDB(BillingManager.getDomain());

			loggedInUsrObj = getUserObj();

			accObj = loggedInUsrObj.getRequestAccount();

			Request webStrReqObj = Request.getWebStoreRequest(accObj, false);

			// This message becomes result_msg, since the catch copies the exception message.
			if(webStrReqObj==null)
				throw new Exception("User," + loggedInUsrObj.getUserID() + ", does not have a webstore request. Cannot submit a non existant webstore request ");

			webStrReqObj.submitRequest(loggedInUsrObj);
			// The submission is committed here, so an exception further down still reports result
			// 0 and rolls back, but the request stays submitted.
			db.commit();

			//Post submit actions run in a separate thread after the commit
			webStrReqObj.startRequestPostSubmitThread(loggedInUsrObj);

			reqHeader = Request.getRequestHeader(webStrReqObj, loggedInUsrObj,true);
			content.add(reqHeader);
			content.add(getRequestItems(webStrReqObj));

			String userID = loggedInUsrObj.getUserID();
			info.put("user_id", userID);

			if(accObj!=null){
				accId = accObj.getAccountID();
				accLabel = accObj.getLabel();
			}
			else{
				if(log.isTraceEnabled())
					log.trace("User, " + userID + ", does not have an Account associated to it.");
			}
			info.put("account_id", accId);
			info.put("account_label", accLabel);


			String tenantId = loggedInUsrObj.getLoggedInTenantID();
			info.put("tenant_id", tenantId);

			Tenant tenObj = loggedInUsrObj.getLoggedInTenant();
			String tenantName = tenObj.getTenantName();
			info.put("tenant_name", tenantName);

			String parentTenantId = tenObj.getParentTenantID();
			// A tenant with no parent reports its own id as parent_tenant_id.
			if(parentTenantId == null)
				parentTenantId = tenantId;
			info.put("parent_tenant_id", parentTenantId);
		}
		catch(Exception ex)
		{
			log.error("CREQ0015",ex);
			if(db!=null)
				db.rollback();
			info.put("result", 0);
			info.put("result_msg", (ex.getMessage()==null)?"Error occured, please try again.":ex.getMessage());
		}
		content.add(info);
		if(log.isTraceEnabled())
			log.trace("Done submitWebStoreRequest" );
		return content;
	}

	public Object getRecentRequests(String NspPath, String ObjectID, String recentCount)
	{
		if(log.isTraceEnabled())
			log.trace("In getRecentRequests, Count= " + recentCount );
		Hashtable<String,Object> recentRequestsHT = new Hashtable<String,Object>();
		LoggedInUser loggedInUsrObj = null;
		try
		{
			loggedInUsrObj = getUserObj();
			Hashtable<String, Object> info = Request.accessControl(loggedInUsrObj, true);
			// A missing access key or a non-Integer value throws and is caught, and then the
			// returned table is empty.
			String pushThroughAccess = ((Integer) info.get("pushthrough_request")).toString();
			String viewWarningAccess = ((Integer) info.get("viewwarning_request")).toString();
			info.put("access_view_warning_request", viewWarningAccess);
			if(log.isTraceEnabled())
				log.trace("In getRecentRequests, viewWarningAccess= " + viewWarningAccess);
			info.put("access_push_through_request", pushThroughAccess);
			if(log.isTraceEnabled())
				log.trace("In getRecentRequests, pushThroughAccess= " + pushThroughAccess);
			
			// -1 is passed when no count is given; a non-numeric count throws and leaves the table
			// empty.
			int recentRequestCount = -1;
			if(!Util.isEmpty(recentCount))
				recentRequestCount = Integer.parseInt(recentCount);
			Vector<Request> reqVec = Request.getRecentRequests(loggedInUsrObj,recentRequestCount);
			// Both entries are put together after every call has succeeded, so the table holds
			// both or neither.
			recentRequestsHT.put("RECENT_REQUESTSACCESS", info);
			recentRequestsHT.put("RECENT_REQUESTS", reqVec);
		}
		catch(Exception ex)
		{
			log.error("CREQ0015",ex);
		}
		if(log.isTraceEnabled())
			log.trace("Done getRecentRequests" );
		return recentRequestsHT;
	}

	public Object searchRequests(String NspPath, String ObjectID, String p_guiVals, String p_searchQry, String p_bucketNum, String p_bucketSize)
	{
		if(log.isTraceEnabled())
		{
			log.trace("In searchRequests" );
			log.trace("p_guiVals:" + p_guiVals);
			log.trace("p_searchQry:" + p_searchQry);
			log.trace("p_bucketNum:" + p_bucketNum);
			log.trace("p_bucketSize:" + p_bucketSize);
		}
		Vector<Object> content = new Vector<Object>();

		IDataSource db = null;
		Tenant tenObj = null;
		Account accObj = null;

		LoggedInUser loggedInUsrObj = null;

		String userID = "";
		String accountID = "";
		String accLabel = "";
		String tenantId = "";
		String tenantName = "";
		String tenantPath = "";
		String parentTenantId = "";

		Vector<Object> vecRequestList = null;

		Vector<String> vecUserList = new Vector<String>();
		Vector<String> vecAccountList = new Vector<String>();

		// Empty bucket arguments are passed on as 0; non-numeric ones throw and set result 0.
		int iBktSize = 0;
		int iBktNum = 0;

		Hashtable<String,Object> info = new Hashtable<String,Object>();
		info.put("", "info");
		info.put("result", 1);
		info.put("gui_vals", p_guiVals);

		// This call is outside the try, so its failures reach the caller rather than the error
		// info.
		loggedInUsrObj = getUserObj();
		try
		{
			db = BillingManager.getBillingDB(BillingManager.getDomain());
			userID = loggedInUsrObj.getUserID();
			vecUserList.add(userID);
			tenantId = loggedInUsrObj.getLoggedInTenantID();
			tenObj = loggedInUsrObj.getLoggedInTenant();
			tenantName = tenObj.getTenantName();
			tenantPath = tenObj.getPath();
			parentTenantId = tenObj.getParentTenantID();
			if(parentTenantId == null)
				parentTenantId = tenantId;

			accObj = loggedInUsrObj.getRequestAccount();
			if(accObj!=null){
				accountID = accObj.getAccountID();
				vecAccountList.add(accountID);
				accLabel = accObj.getLabel();
			}
			if(!Util.isEmpty(p_bucketSize))
				iBktSize = Integer.parseInt(p_bucketSize);
			if(!Util.isEmpty(p_bucketNum))
				iBktNum = Integer.parseInt(p_bucketNum);

			vecRequestList = Request.getRequests(loggedInUsrObj,p_searchQry,iBktSize,iBktNum);
			if(log.isTraceEnabled())
				log.trace("vecRequestList= " + vecRequestList.toString());
			info.put("account_id", accountID);
			info.put("account_label", accLabel);
			info.put("tenant_id", tenantId);
			info.put("tenant_name", tenantName);
			info.put("tenant_path", tenantPath);
			info.put("parent_tenant_id", parentTenantId);
			content.add(vecRequestList);

			if(log.isTraceEnabled())
			  log.trace("content= " + content.toString());

			//Add the users info
			Iterator<Object> itrReq = vecRequestList.iterator();
			HashSet<String> setUsers = new HashSet<String>();
			Map<String, Object> tenantNames = new HashMap<String, Object>();
			   Request reqObj = null;
			   Object vecObj	= null;
			   String strReqByUserId = "";
			   String strReqForUserId = "";
			   while(itrReq.hasNext()) {
				   vecObj = itrReq.next();
				   if(vecObj instanceof Request) {
					   reqObj = (Request)vecObj;
					   strReqByUserId = reqObj.getReqByUserId();
					   setUsers.add(strReqByUserId);

					   strReqForUserId = reqObj.getReqForUserId();
					   // The requested-by id is added as it is, and the requested-for id only when
					   // it is not empty; the set removes duplicates.
					   if(!Util.isEmpty(strReqForUserId))
						   setUsers.add(strReqForUserId);
					   // Each distinct domain is looked up only once.
					   if (!tenantNames.containsKey(reqObj.getDomain())){
						   tenantNames.put(reqObj.getDomain(), TenantHelper.getTenant(reqObj.getDomain()));
					   }
				   }

			   }

			  int userLen = setUsers.size();
			  if(userLen > 0) {
				  String[] userArray = setUsers.toArray(new String[setUsers.size()]);
				  List<User> usersList = ContactHelper.getUsers(userArray);

					  content.add(usersList);

			  }
			  content.add(tenantNames.values());
			  // A failure after some elements were added still returns them, followed by info with
			  // result 0.
			  db.commit();

		}
		catch(Exception ex)
		{
			log.error("CREQ0015",ex);
			if(db!=null)
				db.rollback();
			info.put("result", 0);
			info.put("result_msg", (ex.getMessage()==null)?"Error occured, please try again.":ex.getMessage());
		}
		content.add(info);
		if(log.isTraceEnabled())
			log.trace("Done searchReqests" );
		return content;
	}

    /**
	 * Gets the argis url, returned as "track_as_asset_url".
	 *
	 * @param NspPath the nsp path
	 * @param ObjectID the object id
	 * @param requestID the request id
	 * @param subcriptionDetailID the subscription detail id
	 *
	 * @return the argis url
	 */
    public Object getArgisURL(String NspPath, String ObjectID, String requestID, String subcriptionDetailID){
    	// info is added before the try, so it is returned even on failure, with an empty URL.
    	Vector<Object> content = new Vector<Object>(2);
    	Hashtable<String,String> info = new Hashtable<String,String>();
    	info.put("", "info");
    	info.put("track_as_asset_url", ""); //Default to empty string

    	content.add(info);
    	IDataSource db = null;
		try
		{
			db = BillingManager.getBillingDB(BillingManager.getDomain());

			String trackAsAssetURL = ITAMIntegrationManager.getITAMAssignAssetURL(getUserObj(), requestID, subcriptionDetailID);
			// A null URL becomes "", so the key always holds a string.
			if(trackAsAssetURL==null)
				trackAsAssetURL = "";
			info.put("track_as_asset_url", trackAsAssetURL);
			db.commit();
		}
		catch(Exception ex)
		{
			log.error("CREQ0015",ex);
			if(db!=null)
				db.rollback();
		}
		return content;
    }

	/**
	 * True when the logged-in user is, ignoring case, either the requester or the requested-for
	 * user.
	 */
	private boolean isSelfService(Request reqObj) {

		boolean selfService = false;
		LoggedInUser usrObj = getUserObj();
		String userID = usrObj.getUserID();
		if (userID.equalsIgnoreCase(reqObj.getReqByUserId()) || userID.equalsIgnoreCase(reqObj.getReqForUserId())) {
		    selfService = true;
		}

		return selfService;
	}

	/**
	 * Returns true if the logged in user's roles allow request proxy actions in the logged in tenant.
	 * @return boolean
	 */
	private boolean isSuperUser() { 
		return UserAuthorizationHelper.hasAccessToRequestProxyAction(getUserObj().getLoggedInTenant(), getUserObj().getRoles());
	}

	protected Vector<Hashtable<String, Vector<Map<String, Object>>>> getRequestItems(Request reqObj,
			boolean selfservice) throws Exception {
		return getRequestItems(reqObj, "", false, selfservice);
	}

	protected Vector<Hashtable<String, Vector<Map<String, Object>>>> getRequestItems(Request reqObj) throws Exception {
		// The flag is true for self-service requests or users with proxy access in the logged-in
		// tenant.
		return getRequestItems(reqObj, "", false, isSelfService(reqObj) || isSuperUser());
	}

	/**
	 * Defaults to true, so a failed query still has resource records checked; only a query that
	 * returns no rows yields false.
	 */
	private boolean ShouldResourceRecordsBeChecked(int requestID, IDataSource db) {
		boolean shouldIWorryAboutResourceRecords = true;
		try {

			String query = "select resource_item_id from usm_request_resource_item where resource_item_sub_detail_id in\r\n"
					+ "(select id from usm_subscription_detail where request_id=" + requestID + ")";

			// Only whether any row exists is used; the returned values are never read.
			Iterator resources = db.executeQuery(query);
			if (resources.hasNext() == false) {
				shouldIWorryAboutResourceRecords = false;
			}
		} catch (Exception e) {
			log.error("Error: ShouldResourceRecordsBeChecked - " + e.getMessage());
		}

		return shouldIWorryAboutResourceRecords;
	}

}
