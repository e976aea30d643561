package com.ca.usm.billing.ContentEngine;
import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.billing.BillingDB;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.Offerings;
import com.ca.usm.billing.ServiceManager.RateItem;
import com.ca.usm.billing.ServiceManager.RatePlan;
import com.ca.usm.billing.ServiceManager.Request;
import com.ca.usm.billing.ServiceManager.RequestPendingAction;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.common.Account;
import com.ca.usm.common.CommonException;
import com.ca.usm.common.Tenant;
import com.ca.usm.contentInterface.IncorrectDataException;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.domain.catalog.service.ServiceOptionElementHelper;
import com.ca.usm.domain.catalog.service.ServiceOptionGroupHelper;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.system.cache.SystemCacheManager;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.User;
import com.ca.usm.util.Util;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Request-related billing operations: cache access, audit trail and status
 * history queries, and listing requests by account.
 */
public class CRequest extends CService
{
	private static final Log log = LogFactory.getLog(CRequest.class);

	private static final int TY_REQUEST_LIST = 0;

	private static final int TY_REQUEST_APPROVER_LIST = 1;
	
	private static final int TY_OPEN_REQUEST_LIST = 2;
	
	private static final int TY_CLOSED_REQUEST_LIST = 3;
	
	private static final String TY_EMAIL = "email";
	
	private static final String TY_EMAIL_ADDRESS = "email_address";
	
	private static final String TY_FIRST_NAME = "first_name";
	
	private static final String TY_LAST_NAME = "last_name";

	private static final String TY_REQ_EMAIL_SUCCESS = "success";

	private static final String TY_REQ_EMAIL_FAIL = "fail";

	private static final String TY_REQ_EMAIL_SEND_EXCEPTION = "emailincorrect";
	
	private static final String TY_REQ_EMAIL_ADDRESS_EXCEPTION = "addressincorrect";
	
	private static final String TY_REQ_EMAIL_MSG_EXCEPTION = "msgincorrect";
	
	private static final String TY_REQ_EMAIL_IO_EXCEPTION = "ioincorrect";

	private static final String TY_REQ_INVALID_USEREMAIL = "invalid_email_user";

	private static final String TY_REQ_INVALID_EMAIL = "invalid_email";

	private static final String TAG_WF_SUPER_USER = "is_super_user";

	private static final String TY_NOT_WF_SUPER_USER = "0";

	private static final String TY_IS_WF_SUPER_USER = "1";
	
	private boolean hasAttachments = false;
	
	public static Iterator<?> queryDefaultRatePlanSelections(Offerings offr, int ratePlanID) throws Exception
	{
		offr = offr.getTopBaseOffering();
		StringBuffer sql = new StringBuffer("select rd.* from ");

		sql.append("usm_rate_definition").append(" rd, ");

		sql.append("usm_offering_ratedef_inclusion").append(" ori");

		sql.append(" where ori.parent_id=").append(offr.getOfferingID());

		sql.append(" AND ori.rate_plan_id=").append(ratePlanID);

		sql.append(" AND rd.item_id=ori.child_id");

		sql.append(" AND ori.selection <> 0");
		
		sql.append(" AND rd.status <> ").append(0);

		IDataSource db = BillingManager.getBillingDB(offr.getDomain());

		return db.queryObjects("usm_rate_definition", sql.toString());
	} // End queryDefaultRatePlanSelections method.

	private com.ca.usm.system.cache.Cache getCache()
	{
		SystemCacheManager cacheMgr = new SystemCacheManager();
		com.ca.usm.system.cache.Cache formCache = cacheMgr
				.getCache("request.cache");
		return  formCache;
	}

	public Vector<Hashtable<String, Vector<Map<String, Object>>>> getCachedRequest(
			String requestid)
	{
		if (log.isTraceEnabled())
		{
			log.trace("Seeking Request ID from Cache" + requestid);
		}
		com.ca.usm.system.cache.Cache groupCache = getCache();
		return (Vector<Hashtable<String, Vector<Map<String, Object>>>>) groupCache
				.get(requestid);
	}// End of getCachedRequest

	public void cacheRequest(String requestid,
			Vector<Hashtable<String, Vector<Map<String, Object>>>> requestvector)
	{
		if (log.isTraceEnabled())
		{
			log.trace("Start Caching Request ID:" + requestid);
		}
		com.ca.usm.system.cache.Cache formCache = getCache();
		formCache.put(requestid, requestvector);
		if (log.isTraceEnabled())
		{
			log.trace("End Cached Request ID");
		}

	}// end cacheRequest

	public void removeRequestFromCache(String requestid)
	{
		log.info("Removing from Cache Request ID:" + requestid);
		com.ca.usm.system.cache.Cache formCache = getCache();
		formCache.remove(requestid);
	}
	
	private boolean isConfigEnabled(String domain,String configuration){
		boolean configEnabled = false;
		BillingConfig bc = new BillingConfig();
		BillingConfigObject bcObj = bc.getBillingConfigObject(domain,"request", configuration);
		if(null!=bcObj){
			String cancel_completed = bcObj.getValue();
			configEnabled = !cancel_completed.equals("0");
		}
		return configEnabled;
	}
	
	public Object getAuditTrail(String NspPath, String ObjectID,
			String p_RequestID, String p_bucketSize,
			String p_bucketNum) throws IncorrectDataException
	{

		if(log.isDebugEnabled()){
			log.debug("In getAuditTrail");
			log.debug("p_RequestID:" + p_RequestID);
			log.debug("p_bucketSize:" + p_bucketSize);
			log.debug("p_bucketNum:" + p_bucketNum);
		}

		Vector<Object> content = new Vector<Object>();
		Vector<Hashtable<String, Object>> vecAuditTrail = null;

		Request reqObj = null;
		
		int requestID = 0;

		
		LoggedInUser loggedInUsrObj = null;

		Hashtable<String, Object> info = new Hashtable<String, Object>();
		info.put("", "info");
		info.put("result", 1);

		try
		{
			requestID = Integer.parseInt(p_RequestID);
		}catch(Exception e) {
			throw new IncorrectDataException("Invalid Input data:"+p_RequestID);
		}
		try
		{
			loggedInUsrObj = getUserObj();
			info.put("domain",loggedInUsrObj.getLoggedInTenantID());
			reqObj = Request.getRequest(requestID);
			if(!getUserObj().hasAccessToRequest(reqObj)){
				throw new CommonException(1, "You do not have access rights to view this request, " + p_RequestID);
			}
			String reqName = reqObj.getName();
			info.put("request_id", p_RequestID);
			info.put("request_name", reqName);
			int iBktSize = Integer.parseInt(p_bucketSize);
			int iBktNum = Integer.parseInt(p_bucketNum) - 1;
			vecAuditTrail = reqObj.getAuditTrail(loggedInUsrObj, iBktSize, iBktNum);
			content.add(vecAuditTrail);
		}
		catch (CommonException commonEx)
		{
			if(log.isErrorEnabled()){
				log.error("CREQ0015",commonEx);
			}
			info.put("result", "0");
			info.put("result_code", (Integer.valueOf(commonEx.getExceptionCode())).toString());
			info.put("result_msg", commonEx.getMessage() == null?"Error occured, please try again.":commonEx.getMessage());

		}
		catch (Exception ex)
		{
			if(log.isErrorEnabled()){
				log.error("CREQ0112",ex);
			}
			info.put("result", 0);
			info.put("result_msg", ex.getMessage() == null?"Error occured, please try again.":ex.getMessage());
			content.add(Integer.valueOf(0));
		}

		content.add(info);
		if(log.isTraceEnabled()){
			log.trace("Done getAuditTrail");
		}
		return content;

	}

	public Object getStatusHistory(String NspPath, String ObjectID,
			String p_RequestID)
	{

		if(log.isDebugEnabled()){
			log.debug("In getStatusHistory");
			log.debug("p_RequestID:" + p_RequestID);
		}

		Vector<Object> content = new Vector<Object>();
		List<?> vecStatusHistory = null;
		Vector<Hashtable<String,String>> pendingActionUsersVec = new Vector<Hashtable<String,String>>();
		Request reqObj = null;

		Hashtable<String, Object> info = new Hashtable<String, Object>();
		info.put("", "info");
		info.put("result", 1);

		try
		{
			int requestID = Integer.parseInt(p_RequestID);
			reqObj = Request.getRequest(requestID);
			if(!getUserObj().hasAccessToRequest(reqObj)){
				throw new CommonException(1, "You do not have access rights to view this request, " + p_RequestID);
			}
			String reqName = reqObj.getName();
			info.put("request_id", p_RequestID);
			info.put("request_name", reqName);

			vecStatusHistory = reqObj.getStatusHistory();
			content.add(vecStatusHistory);
			
			int reqStatus = reqObj.getStatus();
			if(( reqStatus >= 400 && reqStatus < 800 ) || 
					( reqStatus >= 1000 && reqStatus < 2000 )){
				Iterator<?> itrRPA = RequestPendingAction.getPendingActions(reqObj);
				RequestPendingAction rpaObj = null;
				Hashtable<String,String> pendingActionUserHT = null;
				String pendingActionUsrId="";
				String pendingActionUsrId_cn="";
				boolean isGrp = false;
				// Ids already listed, so each user or group appears once.
				HashSet<String> hsUsers = new HashSet<String>();
				while(itrRPA.hasNext()){
					
					rpaObj = (RequestPendingAction) itrRPA.next();
					if(rpaObj.getIsGroup() == 1){
						pendingActionUsrId = rpaObj.getGroupId();
						isGrp = true;
					} else{
						pendingActionUsrId = rpaObj.getUserId();
						isGrp = false;
					}
					//Chk duplicate and then proceed.
					if (!hsUsers.contains(pendingActionUsrId))
					{
						pendingActionUserHT = new Hashtable<String,String>();
						pendingActionUserHT.put("", "PENDING_ACTION_USER");
						pendingActionUserHT.put("user_id", pendingActionUsrId);
						if(!isGrp){
							User usrObj = ContactHelper.getUser(pendingActionUsrId);
							pendingActionUsrId_cn = usrObj.getCommonName();
							pendingActionUserHT.put("user_cn", pendingActionUsrId_cn);
						}
						pendingActionUsersVec.addElement(pendingActionUserHT);
						hsUsers.add(pendingActionUsrId);
					}
				}
			}
			Hashtable<String,Vector<Hashtable<String,String>>> htOffrs = new Hashtable<String,Vector<Hashtable<String,String>>>();
			htOffrs.put("PENDING_ACTION_USERS", pendingActionUsersVec);
			content.addElement(htOffrs);
			
		}
		catch (Exception ex)
		{
			if(log.isErrorEnabled()){
				log.error("CREQ0112",ex);
			}
			info.put("result", 0);
			info.put("result_msg", ex.getMessage() == null?"Error occured, please try again.":ex.getMessage());
			content.add(Integer.valueOf(0));
		}

		content.add(info);
		if(log.isTraceEnabled()){
			log.trace("Done getStatusHistory");
		}
		return content;

	}
	public Object getLineItemStatusHistory(String NspPath, String ObjectID,
			String p_lineItemId)
	{

		if(log.isDebugEnabled()){
			log.debug("In getLineItemStatusHistory");
			log.debug("p_lineItemId:" + p_lineItemId);
		}

		Vector<Object> content = new Vector<Object>();
		List<?> vecStatusHistory = null;
		Vector<Hashtable<String,String>> pendingActionUsersVec = new Vector<Hashtable<String,String>>();
		SubscriptionDetails sdObj = null;

		Hashtable<String, Object> info = new Hashtable<String, Object>();
		info.put("", "info");
		info.put("result", 1);

		try
		{
			int subDetailId = Integer.parseInt(p_lineItemId);
			sdObj = SubscriptionDetails.getSubscriptionDetails(subDetailId);
			info.put("line_item_id", p_lineItemId);
			int offeringId = sdObj.getOfferingID();
			int offeringGroupId = sdObj.getGroupID();
			int ratePlanId = sdObj.getRatePlanID();
			int itemId = sdObj.getItemID();
			Offerings offrObj = ServiceOfferingHelper.getOffering(offeringId, true, true);
			String offeringLabel = offrObj.getOfferingLabel(false);
			info.put("offering_name", offeringLabel);
			RatePlan rpObj = ServiceOptionGroupHelper.getRatePlan(ratePlanId, true);
			String ratePlanName = rpObj.getRatePlanName();
			info.put("rate_plan_name", ratePlanName);
			RateItem rpdObj = ServiceOptionElementHelper.getRateItem(itemId);
			String rateItemName = rpdObj.getItemText();
			info.put("rate_item_name", rateItemName);

			vecStatusHistory = sdObj.getStatusHistory(getUserObj());
			content.add(vecStatusHistory);
			
			RequestPendingAction rpaObj = null;
			Iterator<?> itrRPA = null;
			Hashtable<String,String> pendingActionUserHT = null;
			String pendingActionUsrId="";
			String pendingActionUsrId_cn="";
			boolean isGrp = false;
			
			int requestId = sdObj.getRequestID();
			int status = sdObj.getStatus();
			if(status >= 400 && status < 800 ){
				itrRPA = RequestPendingAction.getRequestPendingActionsByOfferingId(requestId,offeringId,offeringGroupId);
			}else if(( status >= 1000 && status < 2000 )){
				itrRPA = RequestPendingAction.getRequestPendingActionsByRequestItemId(requestId,subDetailId);
			}
			if(itrRPA!=null){
				// Ids already listed, so each user or group appears once.
				HashSet<String> hsUsers = new HashSet<String>();
				while(itrRPA.hasNext()){
					
					rpaObj = (RequestPendingAction) itrRPA.next();
					if(rpaObj.getIsGroup() == 1){
						pendingActionUsrId = rpaObj.getGroupId();
						isGrp = true;
					} else{
						pendingActionUsrId = rpaObj.getUserId();
						isGrp = false;
					}
					//Chk duplicate and then proceed.
					if (!hsUsers.contains(pendingActionUsrId))
					{
						pendingActionUserHT = new Hashtable<String,String>();
						pendingActionUserHT.put("", "PENDING_ACTION_USER");
						pendingActionUserHT.put("user_id", pendingActionUsrId);
						if(!isGrp){
							User usrObj = ContactHelper.getUser(pendingActionUsrId);
							pendingActionUsrId_cn = usrObj.getCommonName();
							pendingActionUserHT.put("user_cn", pendingActionUsrId_cn);
						}
						pendingActionUsersVec.addElement(pendingActionUserHT);
						hsUsers.add(pendingActionUsrId);
					}
				}
			}
			Hashtable<String,Vector<Hashtable<String,String>>> htOffrs = new Hashtable<String,Vector<Hashtable<String,String>>>();
			htOffrs.put("PENDING_ACTION_USERS", pendingActionUsersVec);
			content.addElement(htOffrs);
			
		}
		catch (Exception ex)
		{
			if(log.isErrorEnabled()){
				log.error("CREQ0112",ex);
			}
			info.put("result", 0);
			info.put("result_msg", ex.getMessage() == null?"Error occured, please try again.":ex.getMessage());
			content.add(Integer.valueOf(0));
		}

		content.add(info);
		if(log.isTraceEnabled()){
			log.trace("Done getLineItemStatusHistory");
		}
		return content;

	}
	private Object getRequestsByAccount(String NspPath, String ObjectID,
			String p_AccountID, String p_BktNum, String p_BktSize, String emailVersion)
	{
		return getRequestsByAccount(NspPath, ObjectID,p_AccountID,null,p_BktNum,p_BktSize,emailVersion,null);
	}

	private Object getRequestsByAccount(String NspPath, String ObjectID,
			String p_AccountID, Collection<?> p_statusList, String p_BktNum, String p_BktSize, String emailVersion,String listBillingConfigName)
	{

		if(log.isDebugEnabled()){
			log.debug("In getRequestsByAccount");
			log.debug("p_AccountID:" + p_AccountID);
			log.debug("emailVersion:" + emailVersion);
		}

		Vector<Object> content = new Vector<Object>();

		BillingDB billingDB = null;
		CommonDB commonDB = null;
		Tenant tenObj = null;
		Account accObj = null;
		LoggedInUser loggedInUsrObj = null;

		String accountID = "";
		String accLabel = "";
		String tenantId = "";
		String tenantName = "";
		String parentTenantId = "";
		Vector<?> vecRequestList = null;

		Vector<String> vecAccountList = new Vector<String>();
		Hashtable<String, Object> info = new Hashtable<String, Object>();
		info.put("", "info");
		info.put("result", 1);

		loggedInUsrObj = getUserObj();
		try
		{
			String catalogBU = BillingConfig.getCatalogBusinessUnit(getTenantObj(), true);
			int bktSize = -1;
			if(listBillingConfigName==null){
				listBillingConfigName = "complete_request";
			}
			Map<String,Map<String,Object>> listPageColumnsConfig = Request.getListPageColumnsConfig(loggedInUsrObj,catalogBU,listBillingConfigName, p_BktNum, p_BktSize, "", "");
			Object pageSize = null;
			if(listPageColumnsConfig!=null){
				Map<String,Object> config = listPageColumnsConfig.get("REQ_LIST_COL_CONFIG");
				if(config!=null){
					pageSize = config.get("request_list_page_size");
				}
			}
			if(pageSize!=null && (p_BktSize== null || p_BktSize.length()==0)){
				p_BktSize = pageSize.toString();
			}
			content.add(listPageColumnsConfig);
			int bktNum = 0;

			if(!Util.isEmpty(p_BktNum)){
				bktNum = Integer.parseInt(p_BktNum);
			}

			if(!Util.isEmpty(p_BktSize)){
				bktSize = Integer.parseInt(p_BktSize);
			}
			info.put("pageSize", bktSize );

			content.add(Request.accessControl(loggedInUsrObj,true));

			billingDB = BillingManager.getBillingDB(BillingManager
					.getDomain());
			commonDB = CommonDB.getDB();

			if (Util.isEmpty(p_AccountID))
			{
				throw new Exception(
						" Account ID parameter in method CRequest.getRequestsByAccount"
								+ " cannot be empty.");
			}

			accountID = p_AccountID;
			accObj =  Account.getAccount(p_AccountID);
			if(accObj == null){
					throw new Exception(
							" Account ID, " + p_AccountID + ",  not found in the database.");
			}
		
			accountID = accObj.getAccountID();
			accLabel = accObj.getLabel();
			tenantId = accObj.getTenantID();
			tenObj = TenantHelper.getTenant(tenantId);
			tenantName = tenObj.getTenantName();
			parentTenantId = tenObj.getParentTenantID();
			if(parentTenantId == null){
				parentTenantId = tenantId;
			}		

			vecAccountList.add(accountID);

			vecRequestList = Request.getListByAccount(loggedInUsrObj,vecAccountList, p_statusList, true, bktNum, bktSize, true, true, true);


			info.put("account_id", accountID);
			info.put("account_label", accLabel);
			info.put("tenant_id", tenantId);
			info.put("tenant_name", tenantName);
			info.put("parent_tenant_id",parentTenantId);
			info.put("account_status_open", accObj.getStatus() == 1);
			info.put("email", emailVersion);
			info.put("access_view_warning_request", getAccessStatus("viewwarning"));
			info.put("access_push_through_request", getAccessStatus("pushthrough"));

			content.add(vecRequestList);
			Iterator<?> itrReq = vecRequestList.iterator();
			
			// Distinct ids of the users who requested or are requested for.
			HashSet<String> setUsers = new HashSet<String>();
			Request reqObj = null;
			Object tmpObj = null;
			String strReqByUserId = "";
			String strReqForUserId = "";
			while(itrReq.hasNext()){
				tmpObj = itrReq.next();
				if(tmpObj instanceof Request){
					reqObj = (Request)tmpObj;
					strReqByUserId = reqObj.getReqByUserId();
					setUsers.add(strReqByUserId);
					strReqForUserId = reqObj.getReqForUserId();
					if(!Util.isEmpty(strReqForUserId)){
						setUsers.add(strReqForUserId);
					}
				}
			}
			int userLen = setUsers.size();
			if(userLen>0){
				String[] userArray = new String[setUsers.size()];
				userArray = (String[])setUsers.toArray(userArray);
				List<User> usersList = ContactHelper.getUsers(userArray);
				content.add(usersList);
			}

			billingDB.commit();
			commonDB.commit();
		}
		catch (Exception ex)
		{
			if(log.isErrorEnabled()){
				log.error("CREQ0015",ex);
			}
			if(billingDB != null){
				billingDB.rollback();
			}
			if(commonDB != null){
				commonDB.rollback();
			}

			info.put("result", 0);
			info.put("result_msg", ex.getMessage() == null?"Error occured, please try again.":ex.getMessage());
		}

		content.add(info);
		if(log.isTraceEnabled()){
			log.trace("Done getRequests"); 
		}
		return content;

	}

}
