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
import com.ca.share.formsdesigner.base.dao.FormDesignerDao;
import com.ca.usm.asset.Asset;
import com.ca.usm.asset.FolderAsset;
import com.ca.usm.billing.AccountManager.SendException;
import com.ca.usm.billing.ExchangeRates;
import com.ca.usm.billing.ServiceManager.ChargeableRateItem;
import com.ca.usm.billing.ServiceManager.CompleteWorkflowActivityThread;
import com.ca.usm.billing.ServiceManager.DiscreteRequest;
import com.ca.usm.billing.ServiceManager.EmailRequest;
import com.ca.usm.billing.ServiceManager.NewFormRateItem;
import com.ca.usm.billing.ServiceManager.Notes;
import com.ca.usm.billing.ServiceManager.NumericRateItem;
import com.ca.usm.billing.ServiceManager.ObjectWorkflowInstance;
import com.ca.usm.billing.ServiceManager.OfferingSLA;
import com.ca.usm.billing.ServiceManager.RatePlanDefinition;
import com.ca.usm.billing.ServiceManager.RateRateItem;
import com.ca.usm.billing.ServiceManager.RequestItemForm;
import com.ca.usm.billing.ServiceManager.RequestObject;
import com.ca.usm.billing.ServiceManager.RequestQueueManager;
import com.ca.usm.billing.ServiceManager.RequestStatus;
import com.ca.usm.billing.ServiceManager.RequestValidator;
import com.ca.usm.billing.ServiceManager.RequestValue;
import com.ca.usm.billing.ServiceManager.ServiceRequestDelegation;
import com.ca.usm.billing.ServiceManager.StuckRequestMessages;
import com.ca.usm.billing.ServiceManager.SubscriptionData;
import com.ca.usm.billing.ServiceManager.Subscriptions;
import com.ca.usm.billing.ServiceManager.TicketRequestItems;
import com.ca.usm.billing.ServiceManager.WorkflowPendingAction;
import com.ca.usm.common.Constants;
import com.ca.usm.common.ContentEngine.CConfiguration;
import com.ca.usm.common.ContentEngine.CMessage;
import com.ca.usm.common.ContentEngine.CPortal;
import com.ca.usm.common.Search;
import com.ca.usm.contentInterface.contentAccessDeniedException;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.domain.catalog.service.LocalizationSQLQueries;
import com.ca.usm.domain.request.service.NotesHelper;
import com.ca.usm.domain.user.service.UserAuthorizationHelper;
import com.ca.usm.integration.itam.ITAMIntegrationManager;
import com.ca.usm.integration.reservationmgr.ReservationCreateRequest;
import com.ca.usm.integration.reservationmgr.ReservationManagerOperations;
import com.ca.usm.oblicore.SLAReportData;
import com.ca.usm.producer.framework.HttpSessionImpl;
import com.ca.usm.reporting.ReportObject;
import com.ca.usm.request.RequestResourceManager;
import com.ca.usm.sla.gui.NewPackage;
import com.ca.usm.slaprocessor.calendar.dao.SLACalendarDao;
import com.ca.usm.slaprocessor.dao.SLADefinitionDao;
import com.ca.usm.soap.services.RequestServiceImplUtil;
import com.ca.usm.system.SpringApplicationContext;
import com.ca.usm.user.CatalogContextUser;
import com.ca.usm.util.Cache;
import com.ca.usm.util.json.JSONWriter;
import com.ca.usm.validator.HtmlValidator;
import com.ca.usm.webservices.OblicoreWebserviceManager;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Set;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.internet.AddressException;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.owasp.esapi.ESAPI;
import wv.Date;

/**
 * Request-related billing operations: cache access, audit trail and status
 * history queries, and listing requests by account.
 * <p>
 * Request actions for line items. Both public methods return a Vector whose last element is always
 * the info Hashtable: result 1 on success, 0 with result_code and result_msg on failure.
 * <p>
 * Builds the nested maps that describe a request's offerings, rows, items and pending actions for
 * display.
 * <p>
 * Handler for request pages and request email; each public method answers the UI with a Vector,
 * and a Hashtable whose empty key holds a type tag ("info", "INFO", "SDESK") marks the status row.
 * <p>
 * Builds catalog and request page content as vectors of Hashtables. The empty-string key of each
 * map holds its entry type, such as INFO, OFFERING or FOLDER.
 * <p>
 * Builds form-field lists for emails and assembles an ordered list of
 * activities from notes and status history.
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
				userArray = setUsers.toArray(userArray);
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

    /**
     * 
     * Processes a list of workflow request by User ID.
     * 
     * @param NspPath
     *            The NSP Path name assigned to this Server.
     * @param ObjectID
     *            Object ID (Service Name) - ServiceManager.
     * @param p_BktNum
     *            The box number.
     * @param p_BktSize
     *            The number of objects in each box.
     * 
     * @return objs Vector of objects includes Info Object, Request Object/Vector
     *         and User Object/Vector.
     * 
     */
    private Object getRequestsByUser(String NspPath, String ObjectID, String p_BktNum, String p_BktSize,
	    String strQuery, String emailVersion) {
	if (log.isTraceEnabled()) {
	    log.trace("In getRequestsByUser");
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
	Vector<String> vecUserList = new Vector<String>();
	Vector<String> vecAccountList = new Vector<String>();
	Hashtable<String, Object> info = new Hashtable<String, Object>();
	info.put("", "info");
	info.put("result", 1);
	if (log.isTraceEnabled())
	    log.trace("emailVersion :" + emailVersion);
	info.put("email", emailVersion);
	loggedInUsrObj = getUserObj();
	vecUserList.add(loggedInUsrObj.getUserID());
	try {
	    int bktNum = 0;
	    if (!Util.isEmpty(p_BktNum)) {
		bktNum = Integer.parseInt(p_BktNum);
	    }
	    int bktSize = 20;
	    if (!Util.isEmpty(p_BktSize)) {
		bktSize = Integer.parseInt(p_BktSize);
	    }
	    content.add(Request.accessControl(loggedInUsrObj, true));
	    billingDB = BillingManager.getBillingDB(BillingManager.getDomain());
	    commonDB = CommonDB.getDB();
	    tenantId = loggedInUsrObj.getLoggedInTenantID();
	    tenObj = loggedInUsrObj.getLoggedInTenant();
	    tenantName = tenObj.getTenantName();
	    parentTenantId = tenObj.getParentTenantID();
	    if (parentTenantId == null) {
		parentTenantId = tenantId;
	    }
	    accObj = loggedInUsrObj.getRequestAccount();
	    if (accObj != null) {
		accountID = accObj.getAccountID();
		vecAccountList.add(accountID);
		accLabel = accObj.getLabel();
		if (strQuery.toLowerCase().startsWith("status:")
			&& strQuery.length() != 7) {
		    strQuery = strQuery.substring(7);// strip the "status:" prefix
		    Vector<String> vStatusList = new Vector<String>();
		    String[] arrStatusList = strQuery.split(",");
		    for (String element : arrStatusList)
			vStatusList.addElement(element);
		    vecRequestList = Request.getList(loggedInUsrObj,
			    vecUserList, vecAccountList, true, bktNum,
			    bktSize, true, true, true, vStatusList);
		} else {
		    vecRequestList = Request.getList(loggedInUsrObj,
			    vecUserList, vecAccountList, true, bktNum,
			    bktSize, true, true, true);
		}
	    } else {
		vecRequestList = Request.getListByUser(loggedInUsrObj,
			vecUserList, true, bktNum, bktSize, true, true, true);
	    }
	    info.put("account_id", accountID);
	    info.put("account_label", accLabel);
	    info.put("tenant_id", tenantId);
	    info.put("tenant_name", tenantName);
	    info.put("parent_tenant_id", parentTenantId);
	    if (accObj == null)
		info.put("account_status_open", true);
	    else
		info.put("account_status_open",
			(accObj.getStatus() == 1));
	    content.add(vecRequestList);
	    Iterator<?> itrReq = vecRequestList.iterator();
	    HashSet<String> setUsers = new HashSet<String>();

	    Request reqObj = null;
	    Object tmpObj = null;
	    String strReqByUserId = "";
	    String strReqForUserId = "";
	    while (itrReq.hasNext()) {
		tmpObj = itrReq.next();
		if (tmpObj instanceof Request) {
		    reqObj = (Request) tmpObj;
		    strReqByUserId = reqObj.getReqByUserId();
		    setUsers.add(strReqByUserId);
		    strReqForUserId = reqObj.getReqForUserId();
		    if (!Util.isEmpty(strReqForUserId)) {
			setUsers.add(strReqForUserId);
		    }
		}
	    }
	    int userLen = setUsers.size();
	    if (userLen > 0) {
		String[] userArray = setUsers
			.toArray(new String[setUsers.size()]);
		List<User> usersList = ContactHelper.getUsers(userArray);
		content.add(usersList);
	    }
	    billingDB.commit();
	    commonDB.commit();
	} catch (Exception ex) {
	    if (log.isErrorEnabled()) {
		log.error("CREQ0015", ex);
	    }
	    if (billingDB != null)
		billingDB.rollback();
	    if (commonDB != null)
		commonDB.rollback();
	    info.put("result", 0);
	    info.put("result_msg",
		    (ex.getMessage() == null ? "Error occured, please try again."
			    : ex.getMessage()));
	}
	content.add(info);
	if (log.isTraceEnabled()) {
	    log.trace("Done getRequests");
	}
	return content;
    }

    /**
     * 
     * Processes a list of workflow requests.
     * 
     * @param NspPath
     *            The NSP Path name assigned to this Server.
     * @param ObjectID
     *            Object ID (Service Name) - ServiceManager.
     * @param p_BktNum
     *            The box number.
     * @param p_BktSize
     *            The number of objects in each box.
     * 
     * @return objs Vector of objects includes Info Object, Request Object/Vector
     *         and User Object/Vector.
     * 
     */
    public Object getRequestList(String NspPath, String ObjectID,
	    String p_BktNum, String p_BktSize) {
	// Call the getRequestList.
	return getRequestList(NspPath, ObjectID, "", p_BktNum, p_BktSize);
    }

    /**
     * 
     * Checks if the specified request need to return the associated reservation.
     * 
     * @param NspPath
     *            The NSP Path name assigned to this Server.
     * @param ObjectID
     *            Object ID (Service Name) - ServiceManager.
     * @param requestID
     *            The request id to be checked
     * 
     * @return objs Vector of objects includes Info Object with result code.
     * 
     */
    public Object checkRequestNeedToReturn(String NspPath, String ObjectID,
	    String requestID) throws Exception {
	if (log.isDebugEnabled()) {
	    log.debug("In checkReqeustNeedToReturn...");
	    log.debug("Request ID:" + requestID);
	}
	int reqId = Integer.parseInt(requestID);
	Vector<Object> content = new Vector<Object>();
	DBObject info = new DBObject("COLLECTION");
	info.put("request_id", requestID);
	info.put("need_return_reservation", "false");
	// Verify access rights from user making request with info of Request
	Request reqObj = Request.getRequest(reqId);
	if (!getUserObj().hasAccessToRequest(reqObj)) {
	    throw new CommonException(1, "You do not have"
		    + " access rights to check the request, " + requestID);
	}
	boolean needToReturnReservation = false;
	try {
	    needToReturnReservation = SubscriptionDetails
		    .needReturnReservation(reqId);
	    if (needToReturnReservation) {
		info.put("need_return_reservation",
			String.valueOf(needToReturnReservation));
	    }
	} catch (Exception e) {
	    log.error(
		    "Error: checking if the related reservation needs to be returned in the request: "
			    + requestID, e);
	}
	content.addElement(info);
	return content;
    }

    /**
     * 
     * Retrieves open requests, or the pending action list for the
     * "catalogpendingaction" page type.
     * 
     * @param NspPath
     *            The NSP Path name assigned to this Server.
     * @param ObjectID
     *            Object ID (Service Name) - ServiceManager.
     * @param p_BktNum
     *            The box number.
     * @param p_BktSize
     *            The number of objects in each box.
     * 
     * @return objs Vector of objects includes Info Object, Request Object/Vector
     *         and User Object/Vector.
     * 
     */
    public Object getOpenRequests(String NspPath, String ObjectID,
	    String p_BktNum, String p_BktSize, String pageType) {
	if ("catalogpendingaction".equalsIgnoreCase(pageType)) {
	    return getPendingActionList(NspPath, ObjectID, p_BktNum, p_BktSize,
		    "", "");
	} else
	    return getOpenRequests(NspPath, ObjectID, p_BktNum, p_BktSize);
    }

    /**
     * Retrieves open requests.
     * 
     * @param NspPath
     *            The NSP Path name assigned to this Server.
     * @param ObjectID
     *            Object ID (Service Name) - ServiceManager.
     * @param p_BktNum
     *            The box number.
     * @param p_BktSize
     *            The number of objects in each box.
     * 
     * @return objs Vector of objects includes Info Object, Request Object/Vector
     *         and User Object/Vector.
     * 
     */
    public Object getOpenRequests(String NspPath, String ObjectID,
	    String p_BktNum, String p_BktSize) {
	// Initialize an empty Vector.
	Vector<Object> content = new Vector<Object>();
	LoggedInUser loggedInUsrObj = getUserObj();
	String catalogBU = BillingConfig
		.getCatalogBusinessUnit(getTenantObj(), true);
	content.addElement(getCount(NspPath, ObjectID));
	content.add(Request.getListPageColumnsConfig(loggedInUsrObj, catalogBU,
		"open_request", p_BktNum, p_BktSize, "", ""));
	return content;
    }

    /**
     * Retrieves closed requests for use in the closed request page.
     * 
     * @param NspPath
     * @param ObjectID
     * @param p_BktNum
     * @param p_BktSize
     * @return Vector holding the request counts and the page column configuration.
     */
    public Object getClosedRequests(String NspPath, String ObjectID,
	    String p_BktNum, String p_BktSize) {
	Vector<Object> content = new Vector<Object>();
	LoggedInUser loggedInUsrObj = getUserObj();
	String catalogBU = BillingConfig
		.getCatalogBusinessUnit(getTenantObj(), true);
	content.addElement(getCount(NspPath, ObjectID));
	content.add(Request.getListPageColumnsConfig(loggedInUsrObj,
		catalogBU, "complete_request", p_BktNum, p_BktSize,
		"", ""));
	return content;
    }

    /**
     * Processes a list of workflow requests.
     * 
     * @param NspPath
     *            The NSP Path name assigned to this Server.
     * @param ObjectID
     *            Object ID (Service Name) - ServiceManager.
     * @param p_AccountID
     *            The AccountID associate to the Request.
     * @param p_BktNum
     *            The box number.
     * @param p_BktSize
     *            The number of objects in each box.
     * 
     * @return objs Vector of objects includes Info Object, Request Object/Vector
     *         and User Object/Vector.
     * 
     */
    public Object getRequestList(String NspPath, String ObjectID,
	    String p_AccountID, String p_BktNum, String p_BktSize) {
	// Call the getRequestList.
	return getRequestList(NspPath, ObjectID, p_AccountID, p_BktNum,
		p_BktSize, "");
    }

    /**
     * Processes a list of workflow requests for User.
     * 
     * @param NspPath
     *            The NSP Path name assigned to this Server.
     * @param ObjectID
     *            Object ID (Service Name) - ServiceManager.
     * @param p_AccountID
     *            The AccountID associate to the Request.
     * @param p_BktNum
     *            The box number.
     * @param p_BktSize
     *            The number of objects in each box.
     * 
     * @return objs Vector of objects includes Info Object, Request Object/Vector
     *         and User Object/Vector.
     * 
     */
    public Object getRequestList(String NspPath, String ObjectID,
	    String p_AccountID, String p_BktNum, String p_BktSize,
	    String emailVersion) {
	if (log.isDebugEnabled()) {
	    log.debug("In getRequestList...");
	    log.debug("p_AccountID:" + p_AccountID);
	    log.debug("p_BktNum:" + p_BktNum);
	    log.debug("p_BktSize:" + p_BktSize);
	    log.debug(" emailVersion:" + emailVersion);
	}
	String accountID = "";
	if (Util.isEmpty(p_AccountID)) {
	    LoggedInUser loggedInUsrObj = getUserObj();
	    String loggedInUserID = loggedInUsrObj.getUserID();
	    Account reqAcctObj = loggedInUsrObj.getRequestAccount();
	    if (reqAcctObj == null) {
		if (log.isTraceEnabled()) {
		    log.trace("User, "
			    + loggedInUserID
			    + ", does not have a request account associated to it.");
		    log.trace("Associating a Request Account for User, "
			    + loggedInUserID);
		}
		reqAcctObj = loggedInUsrObj
			.associateRequestAccount(loggedInUsrObj
				.getLoggedInTenantID());
	    }
	    accountID = reqAcctObj.getAccountID();

	} else {
	    if (p_AccountID.toLowerCase().startsWith("status:")) {
		if (log.isTraceEnabled()) {
		    log.trace("Status List = " + p_AccountID);
		}
		return getRequestsByUser(NspPath, ObjectID, p_BktNum,
			p_BktSize, p_AccountID, emailVersion);
	    }
	    // This is a p_AccountID
	    accountID = p_AccountID;
	}

	return getRequestsByAccount(NspPath, ObjectID, accountID, p_BktNum,
		p_BktSize, emailVersion);
    }

    /**
     * Processes a list of workflow requests for Approval Group
     * 
     * @param NspPath
     *            The NSP Path name assigned to this Server.
     * @param ObjectID
     *            Object ID (Service Name) - ServiceManager.
     * @param p_BktNum
     *            The box number.
     * @param p_BktSize
     *            The number of objects in each box.
     * 
     * @return objs Vector of objects includes Info Object, Request Object/Vector
     *         and User Object/Vector.
     * 
     */
    public Object getPendingActionList(String NspPath, String ObjectID,
	    String p_BktNum, String p_BktSize, String p_PendingActionFilter,
	    String p_PendingActionType) {
	Vector<Object> content = new Vector<Object>();
	Vector<Hashtable<String, String>> fldrGrpVec = new Vector<Hashtable<String, String>>();
	Hashtable<String, Object> pendingActionGrpHT = new Hashtable<String, Object>();
	Hashtable<String, String> selectedHT = new Hashtable<String, String>();
	List<String> vecPgrp = null;
	LoggedInUser loggedInUsrObj = getUserObj();
	String catalogBU = BillingConfig
		.getCatalogBusinessUnit(getTenantObj(), true);
	content.add(Request.getListPageColumnsConfig(loggedInUsrObj, catalogBU,
		"pending_action", p_BktNum, p_BktSize, "", ""));
	try {
	    vecPgrp = RequestPendingAction.getPendingActionGroups(loggedInUsrObj);
	    if (vecPgrp != null && vecPgrp.size() > 0) {
		for (int i = 0; i < vecPgrp.size(); i++) {
		    Hashtable<String, String> pgrpHT = new Hashtable<String, String>();
		    pgrpHT.put("", "GROUP");
		    pgrpHT.put("group_id", vecPgrp.get(i).toString());
		    fldrGrpVec.add(pgrpHT);
		}
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
	if (p_PendingActionType != null
		&& !"".equalsIgnoreCase(p_PendingActionType)) {
	    selectedHT.put("paction_filter_type", p_PendingActionType);
	    selectedHT.put("paction_filter", p_PendingActionFilter);
	} else {
	    selectedHT.put("paction_filter_type", "3");
	    selectedHT.put("paction_filter", "");
	}
	fldrGrpVec.add(selectedHT);
	pendingActionGrpHT.put("PACTION_GROUPS", fldrGrpVec);
	content.addElement(getCount(NspPath, ObjectID));
	content.add(pendingActionGrpHT);
	Hashtable<String, Object> info = new Hashtable<String, Object>();
	info.put("", "info");
	info.put("access_view_warning_request",
		getAccessStatus("viewwarning"));
	info.put("access_push_through_request",
		getAccessStatus("pushthrough"));
	content.add(info);
	return content;
    }

    /**
     * Processes a list of workflow requests for Approval Group
     * 
     * @param NspPath
     *            The NSP Path name assigned to this Server.
     * @param ObjectID
     *            Object ID (Service Name) - ServiceManager.
     * @param p_AccountID
     *            account ID. if not empty, page from manage request.
     * @param p_BktNum
     *            The box number.
     * @param p_BktSize
     *            The number of objects in each box.
     * 
     * @return objs Vector of objects includes Info Object, Request Object/Vector
     *         and User Object/Vector.
     * 
     */
    public Object getPendingActionList(String NspPath, String ObjectID,
	    String p_AccountID, String p_BktNum, String p_BktSize,
	    String p_PendingActionFilter, String p_PendingActionType) {
	if (log.isTraceEnabled()) {
	    log.trace("In getRequestApprovalList");
	    log.trace("p_AccountID:" + p_AccountID);
	}
	Vector<Object> content = new Vector<Object>();
	Vector<Hashtable<String, String>> fldrGrpVec = new Vector<Hashtable<String, String>>();
	Hashtable<String, Object> pendingActionGrpHT = new Hashtable<String, Object>();
	Vector<Hashtable<String, String>> pdescVec = new Vector<Hashtable<String, String>>();
	Hashtable<String, Object> pendingActiondescHT = new Hashtable<String, Object>();
	Hashtable<String, String> selectedHT = new Hashtable<String, String>();
	RequestPendingAction rpaObj = null;
	Iterator<?> itrRPA = null;
	List<String> vecPgrp = null;

	String accountID = null;
	String accLabel = null;
	String tenantId = null;
	Tenant tenObj = null;
	String tenantName = null;
	String parentTenantId = null;
	Account accObj = null;
	User usrManagerObj = null;
	LoggedInUser loggedInUsrObj = null;
	Vector<?> vecReq = null;

	Hashtable<String, Object> info = new Hashtable<String, Object>();
	info.put("", "info");
	info.put("result", 1);
	loggedInUsrObj = getUserObj();
	int bktNum = 0;
	if (!Util.isEmpty(p_BktNum)) {
	    bktNum = Integer.parseInt(p_BktNum);
	}

	int bktSize = -1;
	if (!Util.isEmpty(p_BktSize)) {
	    bktSize = Integer.parseInt(p_BktSize);

	}
	info.put("pageSize", -1);
	try {
	    String catalogBU = BillingConfig.getCatalogBusinessUnit(getTenantObj(), true);
	    content.add(Request.getListPageColumnsConfig(loggedInUsrObj, catalogBU, 
	    		"pending_action", p_BktNum, p_BktSize, "", ""));
	    if (Util.isEmpty(p_AccountID)) {
		usrManagerObj = loggedInUsrObj;
		tenantId = loggedInUsrObj.getLoggedInTenantID();
		accObj = usrManagerObj.getRequestAccount();
		if (accObj != null) {
		    accountID = accObj.getAccountID();
		    accLabel = accObj.getLabel();
		} else {
		    accountID = "";
		    accLabel = "";
		    if (log.isTraceEnabled()) {
			log.trace("User, " + usrManagerObj.getCommonName()
				+ ", does not have a request account "
				+ "associated to it.");
		    }
		}
	    } else {
		accountID = p_AccountID;
		accObj = Account.getAccount(p_AccountID);
		tenantId = accObj.getTenantID();
		accLabel = accObj.getLabel();
		usrManagerObj = accObj.getRequestUser();
	    }
	    info.put("account_id", accountID);
	    info.put("account_label", accLabel);
	    info.put("tenant_id", tenantId);
	    tenObj = loggedInUsrObj.getLoggedInTenant();
	    tenantName = tenObj.getTenantName();
	    info.put("tenant_name", tenantName);
	    parentTenantId = tenObj.getParentTenantID();
	    if (parentTenantId == null) {
		parentTenantId = tenantId;
	    }
	    info.put("parent_tenant_id", parentTenantId);
	    info.put("access_view_warning_request",
		    getAccessStatus("viewwarning"));
	    info.put("access_push_through_request",
		    getAccessStatus("pushthrough"));
	    if (usrManagerObj != null) {
		Vector<Hashtable<String, Vector<Hashtable<String, Hashtable<String, Object>>>>> delegationVec = new Vector<Hashtable<String, Vector<Hashtable<String, Hashtable<String, Object>>>>>();
		Vector<Hashtable<String, Hashtable<String, Object>>> delegationInfoVec = new Vector<Hashtable<String, Hashtable<String, Object>>>();
		Vector<Hashtable<String, Vector<Hashtable<String, Hashtable<String, Object>>>>> grpTakenByVec = new Vector<Hashtable<String, Vector<Hashtable<String, Hashtable<String, Object>>>>>();
		Vector<Hashtable<String, Hashtable<String, Object>>> grpTakenByInfoVec = new Vector<Hashtable<String, Hashtable<String, Object>>>();

		Hashtable<String, Vector<Hashtable<String, Hashtable<String, Object>>>> delegationHT = new Hashtable<String, Vector<Hashtable<String, Hashtable<String, Object>>>>();
		Hashtable<String, Vector<Hashtable<String, Hashtable<String, Object>>>> grpTakenByHT = new Hashtable<String, Vector<Hashtable<String, Hashtable<String, Object>>>>();

		Hashtable<String, Hashtable<String, Object>> delegationInfoHT = new Hashtable<String, Hashtable<String, Object>>();
		Hashtable<String, Hashtable<String, Object>> grpTakenByInfoHT = new Hashtable<String, Hashtable<String, Object>>();
		vecReq = Request.getPendingActionList(loggedInUsrObj,
			usrManagerObj, true, bktNum, bktSize, true, true,
			p_PendingActionFilter, p_PendingActionType);
		content.add(vecReq);
		vecPgrp = RequestPendingAction.getPendingActionGroups(usrManagerObj);
		if (vecPgrp != null && vecPgrp.size() > 0) {
		    for (int i = 0; i < vecPgrp.size(); i++) {
			Hashtable<String, String> pgrpHT = new Hashtable<String, String>();
			pgrpHT.put("", "GROUP");
			pgrpHT.put("group_id", vecPgrp.get(i).toString());
			fldrGrpVec.add(pgrpHT);
		    }
		}
		if (p_PendingActionType != null
			&& !"".equalsIgnoreCase(p_PendingActionType)) {
		    selectedHT.put("paction_filter_type", p_PendingActionType);
		    selectedHT.put("paction_filter", p_PendingActionFilter);
		} else {
		    selectedHT.put("paction_filter_type", "3");
		    selectedHT.put("paction_filter", "");
		}
		fldrGrpVec.add(selectedHT);
		pendingActionGrpHT.put("PACTION_GROUPS", fldrGrpVec);
		content.add(pendingActionGrpHT);
		itrRPA = RequestPendingAction.getPendingActionInfo(
			usrManagerObj, p_PendingActionFilter,
			p_PendingActionType);
		if (itrRPA != null) {
		    while (itrRPA.hasNext()) {
			rpaObj = (RequestPendingAction) itrRPA.next();
			Hashtable<String, String> pdescHT = new Hashtable<String, String>();
			pdescHT.put("", "PRDESCRIPTION");
			pdescHT.put("request_id",
				Integer.toString(rpaObj.getRequestId()));
			pdescHT.put("description", rpaObj.getDescription());
			pdescVec.add(pdescHT);
		    }
		    pendingActiondescHT.put("PACTION_DESCRIPTION", pdescVec);
		    content.add(pendingActiondescHT);
		}

		if (log.isTraceEnabled()) {
		    log.trace("phase 2: vecReq = " + vecReq.toString());
		}
		Iterator<?> itrReq = vecReq.iterator();
		HashSet<String> setUsers = new HashSet<String>();
		Object tmpObj = null;
		Request reqObj = null;
		String strReqByUserId = "";
		String strReqForUserId = "";
		while (itrReq.hasNext()) {
		    tmpObj = itrReq.next();
		    if (tmpObj instanceof Request) {
			reqObj = (Request) tmpObj;
			strReqByUserId = reqObj.getReqByUserId();
			setUsers.add(strReqByUserId);
			strReqForUserId = reqObj.getReqForUserId();
			if (!Util.isEmpty(strReqForUserId)) {
			    setUsers.add(strReqForUserId);
			}
			delegationInfoHT = getExtraRequestPendingActionInfo(reqObj)
				.get("delegation_info_list");
			grpTakenByInfoHT = getExtraRequestPendingActionInfo(reqObj)
				.get("group_taken_by_info_list");
			if (delegationInfoHT != null) {
			    delegationInfoVec.add(delegationInfoHT);
			}

			if (grpTakenByInfoHT != null) {
			    grpTakenByInfoVec.add(grpTakenByInfoHT);
			}
		    }
		}
		if (delegationInfoVec.size() > 0) {
		    delegationHT.put("delegation", delegationInfoVec);
		    delegationVec.add(delegationHT);
		    content.add(delegationVec);
		}
		if (grpTakenByInfoVec.size() > 0) {
		    grpTakenByHT.put("group_taken_by", grpTakenByInfoVec);
		    grpTakenByVec.add(grpTakenByHT);
		    content.add(grpTakenByVec);
		}

		if (log.isTraceEnabled()) {
		    log.trace("phase 3: setUsers.size() = " + setUsers.size());
		}
		int userLen = setUsers.size();
		if (userLen > 0) {
		    String[] userArray = setUsers
			    .toArray(new String[setUsers.size()]);
		    List<User> usersList = ContactHelper.getUsers(userArray);
		    content.add(usersList);
		}
	    }

	} catch (Exception ex) {
	    log.error("CREQ0015", ex);
	    info.put("result", 0);
	    info.put("result_msg", (ex.getMessage() == null ? "Error occured, "
		    + "please try again." : ex.getMessage()));
	}
	content.add(info);
	if (log.isTraceEnabled()) {
	    log.trace("Done getRequestApprovalList");
	}
	return content;
    }

    public Object getRequestDefaults(String NspPath, String ObjectID, String p_AccountID)
    {
        if(log.isTraceEnabled())
            log.trace("In getRequestDefaults for p_AccountID:" + p_AccountID);

        Vector   content = new Vector();
        BillingDB billingDB = null;
        CommonDB  commonDB  = null;
        String accountID = "";
        String accLabel  = "";
        String userID = "";
        String tenantId = "";
        Account accObj = null;
        Tenant tenObj = null;
        LoggedInUser userObj = null;
        Hashtable info = new Hashtable();
        info.put("", "info");
        info.put("result", Integer.valueOf(1));

        try
        {

            billingDB = BillingManager.getBillingDB();
            commonDB  = CommonDB.getDB();

            userObj = this.getUserObj();
            userID = userObj.getUserID();

            //Verify whether the user has access rights to add a requests
            info.put("access_control", Request.accessControl(userObj,true));

            if(Util.isEmpty(p_AccountID))
            {
                accObj = userObj.getRequestAccount();
                if(accObj == null)
                {
                    if(log.isTraceEnabled())
                    {
                        log.trace("User, " + userID + ", does not have a request account associated to it.");
                        log.trace("Associating a Request Account for User, " + userID);
                    }
                  accObj = userObj.associateRequestAccount(userObj.getLoggedInTenantID());
                    
                }
                accountID = accObj.getAccountID();
                accLabel  = accObj.getLabel();
                if(log.isTraceEnabled())
                    log.trace("Request Account," + accLabel + " created for User, " + userID);
                       
                tenantId = userObj.getLoggedInTenantID();
            }
              else
              {
                  // Load the handle to the Account Object from passed p_AccountID
                  accountID = p_AccountID;
                  accObj  = Account.getAccount(accountID);
                  accLabel = accObj.getLabel();
                  tenantId = accObj.getTenantID();
              }
             info.put("account_id", accountID);
             info.put("user_id", userID);
             info.put("account_label", accLabel);
             info.put("tenant_id", tenantId);
            
             tenObj = TenantHelper.getTenant(tenantId);
             String tenantName = tenObj.getTenantName();
             info.put("tenant_name", tenantName);

             String parentTenantId = tenObj.getParentTenantID();
             if(parentTenantId == null) {
            	 // No parent tenant, fall back to the tenant itself.
            	 parentTenantId = tenantId;
             }
             info.put("parent_tenant_id", parentTenantId);           

             // Add the user address
             String userCommonName = userObj.getCommonName();
             info.put("user_cn", userCommonName);

             String [] userAddress = userObj.getAddress();
             int userAddrLen = userAddress.length;
             if(log.isDebugEnabled())
             {
                 log.debug("userAddress=" + Arrays.asList(userAddress));
                 log.debug("userAddrLen=" + userAddrLen);
             }

             String user_address = "user_address";

             for(int count = 0; userAddrLen > count; count++)
             {
                 String addressTag   = user_address +  (count+1);
                 String addressVal = userAddress[count];

                 if(log.isTraceEnabled())
                     log.trace("addressTag = " + addressTag + ", userAddrLen[" + count + "] = " + addressVal);

                 info.put(addressTag, addressVal);
             }

             String userCity = userObj.getCity();
             info.put("user_city", userCity);

             String userState = userObj.getState();
             info.put("user_state", userState);

             String userCountry = userObj.getCountry();
             info.put("user_country", userCountry);

             String userZip = userObj.getPostalCode();
             info.put("user_zipcode", userZip);

             info = addServiceDeskInfo(info);
            //Commiting the DB transactions
            billingDB.commit();
            commonDB.commit();
        }
        catch (Exception ex)
        {
        	log.error("CREQ0015",ex);
            if (billingDB != null) 
            {
                billingDB.rollback();
            }
            if (commonDB != null) 
            {
                commonDB.rollback();
            }
            info.put("result", Integer.valueOf(0));
            info.put("result_msg", ex.getMessage() == null ? "Error occured, please try again." : ex.getMessage());
        }

        content.add(info);
        if(log.isTraceEnabled())
            log.trace("Done getRequestDefaults");

        return content;
    }

    public Object cloneRequest(String NspPath, String ObjectID,
                            String p_RequestID, String newName)
                           throws IncorrectDataException
    {
        if(log.isTraceEnabled())
        {
            log.trace("In cloneRequest");
            log.trace("p_RequestID = " + p_RequestID);
        }

        BillingDB     billingDB = null;
        CommonDB      commonDB = null;
        Vector   content = new Vector();
        LoggedInUser   usrObj = null;
        Account        accObj = null;
        Request        reqObj = null;
        Request reqHeaderObj = null;
        Request newReqObj = null;
        int device = -1;

        String        sAccID = "";
        String        sAccLabel = "";

        Hashtable info = new Hashtable();
        info.put("", "info");

        Map<Integer, Integer> mapSubscriptions = new HashMap();

        try
        {
            billingDB = BillingManager.getBillingDB(BillingManager.getDomain());
            commonDB = CommonDB.getDB();
            usrObj = getUserObj();
            reqObj = Request.getRequest(Integer.parseInt(p_RequestID));
            reqHeaderObj = Request.getRequestHeader(reqObj, usrObj, true);
            
            //Clone requests
            if(!usrObj.hasAccessToRequest(reqObj)) {
                throw new CommonException(1, 
                        "You do not have access rights to clone this request, " + p_RequestID);
            }
            
            
            if(log.isTraceEnabled())
                log.trace("Ready to Clone Request...");

            newReqObj = new Request();
            //Clone the current request under the new name
            newReqObj.cloneRequest(usrObj, reqHeaderObj, newName);
            int iNewReqID = newReqObj.getRequestID();

            if(log.isTraceEnabled())
                log.trace("Done Processing Request; New Request ID = " + iNewReqID + " Ready to Process RequestItemForm...");
            RequestValue reqVal = null;
            Iterator itrRequestValue = null;
            itrRequestValue =  RequestValue.getRequestHeaderValues(
                                        Integer.parseInt(p_RequestID));
            while (itrRequestValue.hasNext())
            {
                reqVal = (RequestValue)itrRequestValue.next();
                String       sReqName = reqVal.getName();
                String       sReqValue = reqVal.getValue();
                int          iReqType = reqVal.getDataType();

                //Copy the RequestValue details...
                RequestValue newReqValueObj = new  RequestValue(iNewReqID);
                newReqValueObj.setName(sReqName);
                newReqValueObj.setValue(sReqValue);
                newReqValueObj.setDataType(iReqType);
                newReqValueObj.save();
            }

            if(log.isTraceEnabled())
                log.trace("Done Processing RequestValue...Ready to Process Subscription Details...");

            SubscriptionDetails newSDObj = null;
            String        sUserID = usrObj.getUserID();
            device = usrObj.getLoggedInDevice();
            accObj = Account.getAccount(newReqObj.getReqForAccountId());
            sAccID = accObj.getAccountID();
            sAccLabel = accObj.getLabel();
            String        sTenantID = accObj.getTenantID();
            Tenant        tenObj = TenantHelper.getTenant(sTenantID);
            String        sParentTenantID = tenObj.getParentTenantID();
            if(sParentTenantID == null) {
                // No parent tenant, fall back to the tenant itself.
                sParentTenantID = sTenantID;
            }

            SubscriptionDetails sdObj = null;
            StringBuffer        sqlQuery = new StringBuffer();
            sqlQuery.append("select distinct sd.* from ").append("usm_subscription_detail").append(" sd, ");
            sqlQuery.append("usm_offering").append(" offer, ");
            sqlQuery.append("usm_rate_plan").append(" rp, ");
            sqlQuery.append("usm_rate_definition").append(" rdf where sd.");
            sqlQuery.append("request_id").append("=").append(Integer.parseInt(p_RequestID));
            sqlQuery.append(" and sd.").append("status").append(" <> ").append(0);
            sqlQuery.append("  and ").append("rp.rate_plan_id = sd.rate_plan_id ").append(" and rp.status not in (")
                    .append(0).append(",").append(7).append(",")
                    .append(2).append(",").append(4).append(") and ");
            sqlQuery.append("offer.").append("offering_id = sd.offering_id ").append(" and offer.status not in (")
                    .append(0).append(",").append(7).append(",")
                    .append(2).append(",").append(4).append(") and ");
            sqlQuery.append("rdf.").append("item_id").append(" = ").append("sd.item_id ");
            sqlQuery.append(" and offer.selection_type !=").append(1);
            if(log.isDebugEnabled())
                log.debug("sqlQuery = " + sqlQuery);

            Iterator itrSubDetail = billingDB.executeQuery(sqlQuery.toString());
            Date currentSystemTime = Util.getTodayAsGMT();
            while (itrSubDetail.hasNext()) 
            {
                sdObj = (SubscriptionDetails) itrSubDetail.next();

                RateItem rateItem = ServiceOptionElementHelper.getRateItem(sdObj.getItemID());
                int itemStatus = rateItem.getStatus();
                int itemId = rateItem.getItemID();
                int changeItemId = rateItem.getChangeToItemID();
                
                String sText1 = sdObj.getText1();
                String sText2 = sdObj.getText2();
                String sText3 = sdObj.getText3();
                String sText4 = sdObj.getText4();
                String sText5 = sdObj.getText5();
                int sEnum1 = sdObj.getEnum1();
                int sEnum2 = sdObj.getEnum2();
                int sEnum3 = sdObj.getEnum3();
                double dNumeric1 = sdObj.getNumeric1();
                double dNumeric2 = sdObj.getNumeric2();
                String code = sdObj.getCode();
                
                boolean itemChanged = itemStatus == 0 && changeItemId != -1;
                if(itemChanged) {
                    // Identify latest item and its data
                    itemId = changeItemId;
                    rateItem = ServiceOptionElementHelper.getRateItem(itemId);
                    while(rateItem.getStatus() == 0) {
                        itemId = rateItem.getChangeToItemID();
                        rateItem = ServiceOptionElementHelper.getRateItem(itemId);                        
                    }
                        
                    sText1 = rateItem.getString("text_1");
                    sText2 = rateItem.getString("text_2");
                    sText3 = rateItem.getString("text_3");
                    sText4 = rateItem.getString("text_4");
                    sText5 = rateItem.getString("text_5");
                    sEnum1 = Integer.valueOf(rateItem.getEnum("enum_1").toString());
                    sEnum2 = Integer.valueOf(rateItem.getEnum("enum_2").toString());
                    sEnum3 = Integer.valueOf(rateItem.getEnum("enum_3").toString());
                    dNumeric1 = Double.valueOf(rateItem.getNumeric("numeric_1").toString());
                    dNumeric2 = Double.valueOf(rateItem.getNumeric("numeric_2").toString());
                    code = rateItem.getCode();
                }

                // Only changed or active items are copied
                if(itemChanged || itemStatus == 1) {

                    int offeringID = sdObj.getOfferingID();
                    int ratePlanID = sdObj.getRatePlanID();
                    Offerings offering = ServiceOfferingHelper.getOffering(offeringID);
                    RatePlan ratePlan = ServiceOptionGroupHelper.getRatePlan(ratePlanID, false);
    
                    if (offering.hasPermission(usrObj)
                            && ratePlan.hasPermission(ratePlanID, usrObj, offeringID)) 
                    {
                        newSDObj = new SubscriptionDetails();
                        //Copy the Subscription Details...
                        newSDObj.setLoggedInUserID(sUserID);
                        newSDObj.setLoggedInUserDevice(device);
                        newSDObj.setAccountNo(sAccID);
                        newSDObj.setAccountLabel(sAccLabel);
                        newSDObj.setDomain(usrObj.getLoggedInTenantID());
                        newSDObj.setParentDomain(sParentTenantID);
                        newSDObj.setOfferingID(sdObj.getOfferingID());
                        newSDObj.setRatePlanID(sdObj.getRatePlanID());
                        newSDObj.setItemID(itemId);
                        newSDObj.setStatus(SubscriptionDetails.ST_NOT_SUBMITTED);
                        newSDObj.setSubscriptionType(sdObj.getSubscriptionType());
                        newSDObj.setInstanceName(sdObj.getInstanceName());
                        newSDObj.setRequestID(iNewReqID);
                        newSDObj.setSubscribedDate(currentSystemTime);
                        newSDObj.setChargeDate(currentSystemTime);
                        newSDObj.setLastChargeDate(currentSystemTime);
                        newSDObj.setTieredLastDate(currentSystemTime);
                        newSDObj.setCode(code);
                        newSDObj.setCharge(sdObj.getCharge());
                        newSDObj.setInstallments(sdObj.getInstallments());
                        newSDObj.setTieredItemID(-1);
                        
                        if (sText1 != null && sText1.length() > 0)  
                        { 
                            newSDObj.setText1(sText1);
                        }
                        if (sText2 != null && sText2.length() > 0)  
                        {        
                            newSDObj.setText2(sText2);
                        }
                        
                        if (sText3 != null && sText3.length() > 0)  
                        {        
                            newSDObj.setText3(sText3);
                        }
                        
                        if (sText4 != null && sText4.length() > 0)  
                        {        
                            newSDObj.setText4(sText4);
                        }
                        
                        if (sText5 != null && sText5.length() > 0)  
                        {        
                            newSDObj.setText5(sText5);
                        }
                        if (sdObj.getRateItemType() != 15 && Integer.toString(sEnum1) != null)  
                        {        
                            newSDObj.setEnum1(sEnum1);
                        }
                        if (Integer.toString(sEnum2) != null)  
                        {        
                            newSDObj.setEnum2(sEnum2);
                        }
                        if (Integer.toString(sEnum3) != null)  
                        {        
                            newSDObj.setEnum3(sEnum3);
                        }
                        newSDObj.setNumeric1(dNumeric1);
                        newSDObj.setNumeric2(dNumeric2);
                        newSDObj.setRequestType(sdObj.getRequestType());
                        newSDObj.setGroupID(sdObj.getGroupID());
                        newSDObj.setSDRow(sdObj.getSDRow());

                        newSDObj.save();
                        mapSubscriptions.put(sdObj.getID(), newSDObj.getID()); //For Asset subscription id copy

                        RequestItemForm frmVal = null;
                        Iterator        itrFormValue = null;
                        itrFormValue = RequestItemForm
                                        .getRequestHeaderValues(sdObj.getID());
                        // get reserve_form fields 
                        boolean reserveForm = false;
                        if(sdObj.getRateItemType() == 14 && sdObj.getEnum2() != -1)
                        {
                            SubscriptionDetails reservationSdObj = SubscriptionDetails
                                    .getSubscriptionDetails(sdObj.getEnum2());
                            RateItem reservationRateItem = reservationSdObj.getRateItem();
                            reserveForm = "1".equals(reservationRateItem.getString("text_3"));     
                        }
                        Map<String, Object> map  = RequestItemForm.getRequestItemMap(newSDObj.getID());
                        Map<String, String> passwordAttrVals = RequestItemForm.getFDFormIdAttrValMap(commonDB, (String)map.get("formId"),"password");
                        while (itrFormValue.hasNext()) 
                        {
                            frmVal = (RequestItemForm) itrFormValue.next();
    
                            String sFrmName = frmVal.getName();
                            String sFrmValue = frmVal.getValue();
                            if (reserveForm && sFrmName.equals("reservation_id")) {
                            	// for reserve_form, clear reservation_id for copy request
                                sFrmValue = "";
                            }
                            // Copy the RequestItemForm details...
                            RequestItemForm newFrmValueObj = new RequestItemForm(
                                            newSDObj.getID());
                            newFrmValueObj.setName(sFrmName);
                            newFrmValueObj.setValue(sFrmValue);
                            newFrmValueObj.save();
                            newFrmValueObj.postEvent((Map) map.get("formElements"), (String)map.get("domain"), ((Integer)map.get("request_id")).intValue(),sdObj.getID(), Boolean.valueOf(passwordAttrVals.get(sFrmName)).booleanValue());
                        }

                        if(log.isTraceEnabled())
                            log.trace("Done Processing RequestItemForm...Ready to Process Subscription Details...");

                    }
                }
            } //end of - while(itrSubDetail.hasNext()) 
           
            //Based on configuration settings, add notes
            String catalogBU = BillingConfig.getCatalogBusinessUnit(getTenantObj(), true);

            BillingConfig bc = new BillingConfig();
            //Get the Config value "include_notes_for_copy_request" for include notes or not?
            BillingConfigObject billCfgObj = bc.getBillingConfigObject(catalogBU, "request", "include_notes_for_copy_request");
            boolean allowCopyNotesforCopyRequest = false;
            if(billCfgObj != null)
            {
                allowCopyNotesforCopyRequest = billCfgObj.getValueAsBoolean();
            }
            info.put("include_notes_for_copy_request", allowCopyNotesforCopyRequest);
            
            if(allowCopyNotesforCopyRequest)
            {
               //Get existing notes of request to copy. 
               Vector notes = Notes.getNotes(5,reqObj.getRequestID(),-999,-999,-999);
               Notes note = null;
               Notes newNote = null;
               for(int i=0; i<notes.size(); i++)
               {                   
                   note = (Notes) notes.get(i);
                   //Skip Audit Message
                   if(note.getNoteType() != 9)
                   {    
                       //Copy Notes
                       newNote = new Notes();

                       //Set USM Resource ID
                       newNote.setSourceID(newReqObj.getRequestID());

                       //Set Account ID
                       newNote.setAccountId(note.getAccountId());

                       //Set Domain
                       newNote.setDomain(note.getDomain());

                       //Set Note Text Entered by the User
                       newNote.setNoteText(note.getNoteText());

                       //Set Note Type
                       newNote.setNoteType(note.getNoteType());

                       //R1
                       newNote.setRef1(note.getRef1());

                       if (note.getRef2() != -1 && (null != mapSubscriptions.get(note.getRef2())))
                       {
                           newNote.setRef2(mapSubscriptions.get(note.getRef2()));
                       }

                       newNote.setRef3(note.getRef3());

                       //Set Account Label
                       newNote.setAccountLabel(note.getAccountLabel());              

                       // Set Source Type
                       newNote.setSourceType(note.getSourceType());

                       //Set Status
                       newNote.setStatus(1);

                       // T1,T2,T3
                       newNote.setType1(note.getType1());
                       newNote.setType2(note.getType2());
                       newNote.setType3(note.getType3());
                       
                       newNote.setUserId(sUserID);
                       newNote.save();
                   }
               }  
            }
            
            //Based on configuration setting, attachments can be copied or not            
            billCfgObj = bc.getBillingConfigObject(catalogBU, "request", "include_attachments_for_copy_request");
            boolean allowCopyAttachmentsforCopyRequest =  false;
            if(billCfgObj != null)
            {
                allowCopyAttachmentsforCopyRequest = billCfgObj.getValueAsBoolean();
            }            
            info.put("include_attachments_for_copy_request", allowCopyAttachmentsforCopyRequest);

            billCfgObj = bc.getBillingConfigObject(catalogBU, "request", "request_details_link_for_emails");
            if ( billCfgObj != null  && !billCfgObj.getValue().equals("")) {
                info.put("hasrequestexternalurl", "true");
                info.put("requestexternalurl", billCfgObj.getValue());
            }

            if(log.isTraceEnabled())
                log.trace("allowCopyAttachmentsforCopyRequest" + allowCopyAttachmentsforCopyRequest);
            
            if(allowCopyAttachmentsforCopyRequest)
            {
               //Get Attachments from the request to clone 
               FolderAsset folderAsset = FolderAsset.getRoot(100, reqObj.getRequestID(), usrObj);
               FolderAsset folderAssetNew = FolderAsset.getRoot(100, newReqObj.getRequestID(), usrObj);
               Vector childs = folderAsset.getChildren(usrObj);
               Asset asset = null;
               Asset assetnew = null;
               for(int i=0; i<childs.size(); i++)
               {                   
                   asset = (Asset) childs.get(i);
                   if(!(asset.getObjectType() == 200)){
                       //Copy Attachments
                       assetnew = asset.copyTo(usrObj, folderAssetNew, asset.getName());
                       if (asset.getAssetSubscriptionId() != -1 && (null != mapSubscriptions.get(asset.getAssetSubscriptionId())))
                           assetnew.setAssetSubscriptionId(mapSubscriptions.get(asset.getAssetSubscriptionId()));
                       assetnew.save();
                   }
               }
               folderAssetNew.save();                
            }
           
            // Update Form Rate Items with RM Reservation IDs
            ReservationManagerOperations rm = new ReservationManagerOperations();
            rm.updateFormRateItemsWithRMReservationIDs(billingDB, iNewReqID);
            
            billingDB.commit();
            commonDB.commit();

            if(log.isTraceEnabled())
                log.trace("Done Processing Subscription Details...");

            return this.editRequest(NspPath, ObjectID, Integer.toString(iNewReqID));
        } 
        catch (IncorrectDataException ex)
        {
            throw new IncorrectDataException("Invalid Input data:" + p_RequestID);
        }
        catch (Exception ex)
        {
            log.error("CREQ0015",ex);
            if (billingDB != null) 
            {
                billingDB.rollback();
            }
            if (commonDB != null) 
            {
                commonDB.rollback();
            }
            info.put("result", Integer.valueOf(0));
            info.put("result_msg", ex.getMessage()==null?"Error occured, please try again.":ex.getMessage());
            content.add(info);
            return content;
        }
       
    }//end of Method - public Object cloneRequest();

	/**
	 * Returns an empty map when the id is not a number, the request is missing or the user lacks
	 * access; those failures are only logged, so callers must check for the request_id key.
	 */
	public Object findRequest(String NspPath, String ObjectID, String requestIDStr) {
		if (log.isTraceEnabled()) {
			log.trace( "In findRequest for request id: " + requestIDStr);
		}
		int reqID = -1;
		Request reqObj;
		LoggedInUser loggedInUserObj = null;
		Hashtable<String, String> info = new Hashtable<String, String>();
		try {
			reqID = Integer.parseInt(requestIDStr);
			reqObj = Request.getRequest(reqID);

			if (reqObj == null) {
				throw new CommonException(2,
						"Request with ID: " + requestIDStr + ", does not exist or was deleted");
			}
			loggedInUserObj = getUserObj();

			if (!loggedInUserObj.hasAccessToRequest(reqObj)) {
				throw new CommonException(1,
						"User '" + loggedInUserObj.getUserID() + "' does not have access rights to view this request, "
								+ requestIDStr);
			}
			// The entry under the empty key tags this map as the info block; policyMap below
			// follows the same convention.
			info.put("", "info");
			// parseInt has already rejected a null id, so this put cannot hit Hashtable's
			// null-value check.
			info.put("request_id", requestIDStr);
		} catch (CommonException ex) {
			log.warn(ex.getMessage());
		} catch (Exception ex) {
			log.error(ex);
		}
		return info;
	}

	public Object viewRequest(String NspPath, String ObjectID, String p_RequestID)
			throws IncorrectDataException {
		// Defaults to the non-email view with request details included.
		return viewRequest(NspPath, ObjectID, p_RequestID, "", "true");
	}

	public Object viewRequest(String NspPath, String ObjectID, String p_RequestID,
			String emailVersion, String includeRequestDetails)
			throws IncorrectDataException {

		if (log.isTraceEnabled()) {
			log.trace("In viewRequest");
			log.trace("p_RequestID="+p_RequestID);
		}

		BillingDB billingDB = null;
		CommonDB commonDB = null;
		Request reqObj;
		Request reqHeaderObj = null;
		Vector<Object> content = new Vector<Object>();
		// Hashtable rejects null keys and values; any null put throws and ends in the generic
		// catch with result 0.
		Hashtable<String, Object> info = new Hashtable<String, Object>();
		String accId = "";
		String accLabel = "";
		Account accObj = null;
		LoggedInUser loggedInUserObj = null;
		boolean selfService = false;
		int reqID = -1;
		
			// Parsed outside the main try so a bad id is thrown to the caller instead of coming
			// back as result 0.
			try {
				reqID = Integer.parseInt(p_RequestID);
			} catch (Exception e) {
				throw new IncorrectDataException("Invalid Input data:"+p_RequestID);
			}
			
		try {
			info.put("", "info");
			// Starts as success; both catch blocks overwrite it with 0.
			info.put("result",  "1");
			info.put("request_id", p_RequestID);
			
			// The item id must not be null because of the Hashtable null rule.
			if (ObjectID == null) {
				ObjectID = "-1";
			}
			info.put("request_item_id",ObjectID);

			billingDB = BillingDB.getBillingDB();
			commonDB = CommonDB.getDB(); 
			reqObj = Request.getRequest(reqID);
			loggedInUserObj = getUserObj();
			accObj = loggedInUserObj.getRequestAccount();
			String loggedInUserID = loggedInUserObj.getUserID();
            info.put("user_id",loggedInUserID);
            info.put("user_cn", loggedInUserObj.getCommonName());
            // Keep the returned map, since the call may not fill the same instance.
            info = addServiceDeskInfo(info);
            // The cart flag and user fields are set before the existence and access checks, so
            // error responses still carry them.
            Request webStrReqObj = Request.getWebStoreRequest(accObj, false);
            if (webStrReqObj != null) {
            	info.put("is_cart_empty", "false");
            } else {
            	info.put("is_cart_empty", "true");
            }

			if (reqObj == null) {
				throw new CommonException(2,
					"Request, " + p_RequestID + ", does not exist or was deleted"
				);
			}
			
			addServiceRequestDelegationInfoAndChangeContext(info, reqObj, true);
			info.put("context_user", reqObj.getReqForUserId());

			if (accObj != null) {
				accId = accObj.getAccountID();
				accLabel = accObj.getLabel();
			}
			else if (log.isTraceEnabled()) {
				log.trace("User, "+loggedInUserID+", does not have an Account associated to it.");
			}
			info.put("account_id", accId);
			info.put("account_label", accLabel);
			info.put("email", emailVersion);
			
			String tenantId = loggedInUserObj.getLoggedInTenantID();
			info.put("tenant_id", tenantId);
			Tenant tenObj = loggedInUserObj.getLoggedInTenant();
			String tenantName = tenObj.getTenantName();
			info.put("tenant_name", tenantName);
			String parentTenantId = tenObj.getParentTenantID();
			
			// A tenant without a parent is its own parent here.
			if(parentTenantId == null){
				parentTenantId = tenantId;
			}
			
			info.put("parent_tenant_id", parentTenantId);
			boolean superuser = false;
			if (UserAuthorizationHelper.hasAccessToRequestProxyAction(
					loggedInUserObj.getLoggedInTenant(),
					loggedInUserObj.getRoles())) {
				info.put("is_super_user", "1");
				// Superuser status also widens the item tree built by getRequestItems below.
				superuser = true;
			} else {
				info.put("is_super_user", "0");
			}

			Tenant reqTenant = TenantHelper.getTenant(reqObj.getDomain());
			int status = reqObj.getStatus();
			info.put("is_discrete_allowed", ""+DiscreteRequest.isDiscreteRequestAllowed(reqTenant, status));
			info.put("discrete_status", ""+DiscreteRequest.getDiscreteStatus(reqTenant));

			// Access is tested only after the account, tenant and discrete fields are set; a
			// denial returns them with result 0 and code 1.
			if (!loggedInUserObj.hasAccessToRequest(reqObj)) {
				throw new CommonException(1,
					"You do not have access rights to view this request, "+ p_RequestID
				);
			}
			
			reqHeaderObj = Request.getRequestHeader(reqObj, loggedInUserObj, true);


			if (log.isTraceEnabled()) {
				log.trace( "In edit Request stuck status is ... " + reqHeaderObj.get("stuck_status") ); 
			}
			// Content order is header, items, notes, optional form data, then tenant or policy
			// map, with info last.
			content.add(reqHeaderObj);

			// setup request items tree
			Vector<Hashtable<String, Vector<Map<String, Object>>>> vecSelectedItems = getRequestItems(
					reqObj, emailVersion, false, isSelfService(reqObj) || superuser);
			// request list cache
			cacheRequest(p_RequestID, vecSelectedItems);

			content.add(vecSelectedItems);


			content.add( getRequestNotes(NspPath, ObjectID, Integer.toString(reqID)
					, "", "", "") );
			
			info.put("attachment_count", Integer.valueOf(getRequestAttachmentCount(reqID)).toString());
			
			BillingConfig bc = new BillingConfig();
			String catalogBU = BillingConfig.getCatalogBusinessUnit(getTenantObj(), true);

			BillingConfigObject billCfgObj;

			boolean allowRowLevelNotes = false;
			// Each option below is false when it is not configured.
			billCfgObj = bc.getBillingConfigObject(catalogBU, "request", "allow_row_level_notes");
			if(billCfgObj != null) {
				allowRowLevelNotes = billCfgObj.getValueAsBoolean();
			}
			info.put("allow_row_level_notes", Boolean.valueOf(allowRowLevelNotes).toString());
			
			boolean allowRowLevelAttachments = false;
			billCfgObj = bc.getBillingConfigObject(catalogBU, "request", "allow_row_level_attachments");
			if(billCfgObj != null) allowRowLevelAttachments = billCfgObj.getValueAsBoolean();
			info.put("allow_row_level_attachments", Boolean.valueOf(allowRowLevelAttachments).toString());
			
			boolean displayFormHeaders = false;
			billCfgObj = bc.getBillingConfigObject(catalogBU, "request", "display_form_headers");
			if(billCfgObj != null) displayFormHeaders = billCfgObj.getValueAsBoolean();
			info.put("display_form_headers", Boolean.valueOf(displayFormHeaders).toString());
			
			
			boolean defaultShowSvcDetailsOnApprovalUI = false;
			billCfgObj = bc.getBillingConfigObject(catalogBU, "request", "default_show_service_detail_on_approval_ui");
			if(billCfgObj != null) defaultShowSvcDetailsOnApprovalUI = billCfgObj.getValueAsBoolean();
			info.put("default_show_service_detail_on_approval_ui", Boolean.valueOf(defaultShowSvcDetailsOnApprovalUI).toString());
			
			boolean allowOnlyOneOfferingPerRequest = false;
			billCfgObj = bc.getBillingConfigObject(catalogBU, "request", "allow_only_one_offering_per_request");
			if(billCfgObj != null) allowOnlyOneOfferingPerRequest = billCfgObj.getValueAsBoolean();
			info.put("allow_only_one_offering_per_request", Boolean.valueOf(allowOnlyOneOfferingPerRequest).toString());
			
			// allowed extensions for attachments
			info.put("valid_extensions_as_attachments", ESAPI.securityConfiguration().getAllowedFileExtensions().toString());
			
			// self service page
			if (loggedInUserID.equalsIgnoreCase(reqObj.getReqByUserId()) ||
			    loggedInUserID.equalsIgnoreCase(reqObj.getReqForUserId()))
			   { 
					selfService = true;
			   }
			info.put("self_service", String.valueOf(selfService));
			info.put("allow_self_service", "true"); //enabled default
			
			//Multi-option approval:
			boolean allowMultiOptionApproval = false;
			billCfgObj = bc.getBillingConfigObject(catalogBU, "request", "allow_multi_option_approval");
			if(billCfgObj != null) allowMultiOptionApproval = billCfgObj.getValueAsBoolean();
			info.put("allow_multi_option_approval", Boolean.valueOf(allowMultiOptionApproval).toString());

			// Form data is left out only when both the email version is "true" and details are
			// "false".
			if (!"true".equals(emailVersion) || !"false".equals(includeRequestDetails)) {
				content.add(getFDFormData(null, loggedInUserObj, this.getTenantObj(), reqObj, true));
			}
			
			// The key is set only when true; a missing key means no reservation to return.
			boolean needToReturnReservation = SubscriptionDetails.needReturnReservation(reqID); 
			if (needToReturnReservation){
				info.put("need_return_reservation", Boolean.toString(needToReturnReservation));
			}
			// Unlike the options above, both edit options default to true when not configured.
			boolean editCompletedRequests = true;
			billCfgObj = bc.getBillingConfigObject(catalogBU, "request", "edit_completed_requests");
			if(billCfgObj != null) editCompletedRequests = billCfgObj.getValueAsBoolean();
			info.put("edit_completed_requests", Boolean.valueOf(editCompletedRequests).toString());

			boolean editCancelledRequests = true;
			billCfgObj = bc.getBillingConfigObject(catalogBU, "request", "edit_cancelled_requests");
			if(billCfgObj != null) editCancelledRequests = billCfgObj.getValueAsBoolean();
			info.put("edit_cancelled_requests", Boolean.valueOf(editCancelledRequests).toString());
			
			String administratorContactInfo="";
			billCfgObj = bc.getBillingConfigObject(catalogBU, "request", "administrator_contact_info");
			if(billCfgObj != null) administratorContactInfo = billCfgObj.getValue();
			info.put("administrator_contact_info", administratorContactInfo);
			
			// The email view gets the request's tenant; the normal view gets the active workflow
			// policies.
			if("true".equals(emailVersion)) {
                content.add(TenantHelper.getTenant(reqObj.getDomain()));
                info.put("include_request_details", includeRequestDetails);
			}
			else {
			    HashMap<String, Object> policyMap = new HashMap<String, Object>();
			    policyMap.put("", "policyMap");
			    policyMap.put("activePolicies", ObjectWorkflowInstance.getActivePoliciesForRequest(reqID));
			    content.add(policyMap);
			}
			
			//If Service Definition is updated (like price/description change) then to reflect the same in the UI will check for any such updates.
            StringBuffer sqlQuery = new StringBuffer();
            // Counts active (status 0) rate definitions on the request's items, ignoring
            // subscription rows with status 0, plans and offerings in statuses 0, 7, 2 or 4, and
            // offerings of selection type 1. The id is concatenated as a parsed int, never as the
            // raw string.
            sqlQuery.append("select distinct count(rdf.status) as count from ").append("usm_subscription_detail")
            .append(" sd, ").append("usm_offering").append(" offer, ")
            .append("usm_rate_plan").append(" rp, ")
            .append("usm_rate_definition").append(" rdf")
            .append(" where sd.").append("request_id").append("=")
            .append(Integer.parseInt(p_RequestID)) 
            .append(" and sd.").append("status")
            .append(" <> ").append(0).append(" ")
            .append(" and ")
            .append("rp.rate_plan_id = sd.rate_plan_id ")
            .append(" and rp.status not in (").append(0).append(",")
            .append(7).append(",")
            .append(2).append(",").append(4)
            .append(") and ").append("offer.offering_id = sd.offering_id ")
            .append(" and offer.status not in (").append(0).append(",")
            .append(7).append(",")
            .append(2).append(",").append(4)
            .append(") and ").append("rdf.item_id = sd.item_id ")
            .append("and rdf.status = ").append(0) //rate def status should be 0=active for updated service def
            .append(" and offer.selection_type !=").append(1);
            if (log.isDebugEnabled())
            {
                log.debug("sqlQuery = "+ sqlQuery );
            }
            
			Iterator<?> itr = billingDB.executeQuery(sqlQuery.toString());
          
    		// An aggregate without GROUP BY always yields exactly one row, so a single next() is
    		// enough; any non-zero count flags an updated service definition.
    		if(((DBObject) itr.next()).get("count").toString().equals("0")){
    			info.put("service_definition_updated", "false");
    		}else{
    			info.put("service_definition_updated", "true");
    		}
    		//ending checking of Service Definition updates.
    		
			billingDB.commit();
			commonDB.commit();
		} catch (CommonException commonEx) {
			log.error("CREQ0015", commonEx);
			if (billingDB != null) {
				billingDB.rollback();
			}
			if (commonDB != null) {
				commonDB.rollback();
			}
			info.put("result", "0");
			// Only CommonException supplies a code: 2 for a missing request, 1 for denied access.
			info.put("result_code", Integer.valueOf(commonEx.getExceptionCode()).toString());
			// A null message would break the Hashtable put, so fixed text replaces it.
			info.put("result_msg", (commonEx.getMessage() == null) ?
					"Error occured, please try again.": commonEx.getMessage());
		} catch (Exception ex) {
			log.error("CREQ0015", ex);
			if (billingDB != null) {
				billingDB.rollback();
			}
			if (commonDB != null) {
				commonDB.rollback();
			}
			info.put("result", "0");
			// String.valueOf turns a null message into "null" to keep the put from throwing.
			info.put("result_msg",  String.valueOf(ex.getMessage()));
	    }

		// info must be last
		content.add(info);
		if (log.isTraceEnabled()) {
			log.trace("Done viewRequest");
		}
		return content;
	}

	public Object editRequest(String NspPath, String ObjectID, String p_RequestID)
			throws IncorrectDataException {
		// Delegates with an empty email version; the next overload adds includeRequestDetails
		// "true".
		return editRequest(NspPath, ObjectID, p_RequestID, "");
	}

	public Object editRequest(String NspPath, String ObjectID, String p_RequestID,
			String emailVersion) throws IncorrectDataException {
		return editRequest(NspPath, ObjectID, p_RequestID, emailVersion, "true");
	}

  /**
   * This method retrieves all the data that is relevant for the Edit Request
   * page
   *
   * @throws IncorrectDataException if the request id is not a number
   */
  public Object editRequest(String NspPath, String ObjectID, String p_RequestID,
          String emailVersion, String includeRequestDetails) throws IncorrectDataException {

    if (log.isTraceEnabled()) {
      log.trace("In editRequest");
      log.trace("p_RequestID=" + p_RequestID);
    }

    BillingDB billingDB = null;
    CommonDB commonDB = null;

    Vector<Object> content = new Vector<Object>();

    Account accObj = null;
    LoggedInUser loggedInUserObj = null;
    Request reqObj;
    Request reqHeaderObj = null;

    String accId = "";
    String accLabel = "";
    int reqID = -1;
    
    Hashtable<String, Object> info = new Hashtable<String, Object>();

    try {

      // A non-numeric id is thrown to the caller here, outside the main try, so it never produces
      // a result "0" info entry the way other failures do.
      reqID = Integer.parseInt(p_RequestID);
    } 
    catch (Exception e) {

      throw new IncorrectDataException("Invalid Input data:" + p_RequestID);
    }

    try {

      info.put("", "info");
      info.put("result", "1");
      info.put("request_id", p_RequestID);
      
      if ( ObjectID == null){
      
      	// A missing item id becomes "-1", and that value is also what getRequestNotes receives
      	// below.
      	ObjectID = "-1";
      }
      info.put("request_item_id", ObjectID);
      // Create database instance
      billingDB = BillingDB.getBillingDB();
      commonDB = CommonDB.getDB();

      // Create Request object
      reqObj = Request.getRequest(reqID);

      // Create User object
      loggedInUserObj = this.getUserObj();
      accObj = loggedInUserObj.getRequestAccount();
      
      String loggedInUserID = loggedInUserObj.getUserID();
      info.put("user_id", loggedInUserID);
      info.put("user_cn", loggedInUserObj.getCommonName());
      info = this.addServiceDeskInfo(info);	
      // The cart flag depends only on the user's account, so it is set before the request is
      // checked for existence.
      Request webStrReqObj = Request.getWebStoreRequest(accObj, false);

      if (webStrReqObj != null) {
        info.put("is_cart_empty", "false");
      }
      else {
        info.put("is_cart_empty", "true");
      }

      // The request id was valid as a number but matched nothing. Code 2 lets the caller tell this
      // apart from the access denial, which uses code 1.
      if (reqObj == null) {
        throw new CommonException(2, "Request, "
                                  + p_RequestID + ", does not exist or was deleted");
      }
      // Passing the request and true switches the context to this request, so context_user below
      // comes from the request's for-user.
      addServiceRequestDelegationInfoAndChangeContext(info, reqObj, true);
      info.put("context_user", reqObj.getReqForUserId());
      
      if (accObj != null) {
        accId = accObj.getAccountID();
        accLabel = accObj.getLabel();
      }
      else {
        if (log.isTraceEnabled()) {
          log.trace("User, " + loggedInUserID + ", does not have an Account associated to it.");
        }
      }

      info.put("account_id", accId);
      info.put("account_label", accLabel);
      info.put("email", emailVersion);

      String tenantId = loggedInUserObj.getLoggedInTenantID();
      info.put("tenant_id", tenantId);

      // Tenant information
      Tenant tenObj = loggedInUserObj.getLoggedInTenant();
      String tenantName = tenObj.getTenantName();
      info.put("tenant_name", tenantName);

      String parentTenantId = tenObj.getParentTenantID();
      // A top-level tenant has no parent and reports its own id as its parent.
      if (parentTenantId == null) {
        parentTenantId = tenantId;
      }
      info.put("parent_tenant_id", parentTenantId);
      
      boolean superuser = false;

      // Check if the logged in user has access to the request proxy action.
      boolean hasActionOnRequestProxy = UserAuthorizationHelper.hasAccessToRequestProxyAction(
          loggedInUserObj.getLoggedInTenant(),
          loggedInUserObj.getRoles());
      
      // Request proxy access counts as super user, which widens getRequestItems below together
      // with self service.
      if ( hasActionOnRequestProxy ){      
    	  
    	  superuser = true;
          info.put("is_super_user", "1");
      }
      else {
      
    	  info.put("is_super_user", "0");
      }

      // Get the tenant of the request.
      Tenant reqTenant = TenantHelper.getTenant(reqObj.getDomain());
      
      int status = reqObj.getStatus();

      boolean isDiscreteAllowed = DiscreteRequest.isDiscreteRequestAllowed(reqTenant, status);
      info.put("is_discrete_allowed", String.valueOf(isDiscreteAllowed));

      int discreteStatusConfigValue = DiscreteRequest.getDiscreteStatus(reqTenant);
      info.put("discrete_status", String.valueOf(discreteStatusConfigValue));

      // Check if the user has access to the request
      if (loggedInUserObj.hasAccessToRequest(reqObj) == false) {
        throw new CommonException(1,
                                  "You do not have access rights to view this request, "
                                  + p_RequestID);
      }


      reqHeaderObj = Request.getRequestHeader(reqObj, loggedInUserObj, false);
      if (log.isTraceEnabled()) {
        log.trace("In edit Request stuck status is ... " + reqHeaderObj.get("stuck_status"));
      }

      content.add(reqHeaderObj);
      
      // Check if its a Self Service Request
      boolean selfService = isSelfService(reqObj);
      // Request details are left out only for an email version that asks for no details
      if (!"true".equals(emailVersion) || !"false".equals(includeRequestDetails)) {
       
        Vector<Hashtable<String, Vector<Map<String, Object>>>> vecSelectedItems = getCachedRequest(p_RequestID );
        // Boolean.parseBoolean ignores case, so "TRUE" bypasses the cache here, while the exact
        // "true" checks on the email path treat it as a non-email call.
        if(vecSelectedItems!= null && !Boolean.parseBoolean(emailVersion) ){
        	 if (log.isTraceEnabled()) {
      	        log.trace("editRequest - Element Found in cache, returning");
      	      }
        	 // remove it from the cache as well
             removeRequestFromCache(p_RequestID);
        	
        }else{
        	 if (log.isTraceEnabled()) {
      	        log.trace("editRequest - Element is not Found in cache, building fresh");
      	      }
        	
        	  vecSelectedItems = getRequestItems(reqObj, emailVersion, false, selfService || superuser);
        }
       
        content.add(vecSelectedItems);

        // Add notes to content
        content.add(getRequestNotes(NspPath, ObjectID, Integer.toString(reqID), "", "", ""));

        // Add attachments to content
        content.add(getRequestAttachments(reqID));
      }
      // Get Number of Attachments and add it to the info content(Hashtable)
      info.put("attachment_count", Integer.valueOf(getRequestAttachmentCount(reqID)).toString());

      // Get the config for row level notes and attachments, and put it in the info hash.
      BillingConfig bc = new BillingConfig();
      
      
      // Every setting below is read from the catalog business unit of the current tenant. A
      // missing setting leaves its default, which is false except for the two edit settings
      // further down.
      String catalogBU = BillingConfig.getCatalogBusinessUnit(getTenantObj(), true);
      
      // allow_row_level_notes
      BillingConfigObject billCfgObj =
          bc.getBillingConfigObject(
          		catalogBU,
              "request",
              "allow_row_level_notes");

      boolean allowRowLevelNotes = false;

      if (billCfgObj != null) {
        allowRowLevelNotes = billCfgObj.getValueAsBoolean();
      }

      info.put("allow_row_level_notes", Boolean.valueOf(allowRowLevelNotes).toString());

      // allow_row_level_attachments
      billCfgObj =
          bc.getBillingConfigObject(
          		catalogBU,
              "request",
              "allow_row_level_attachments");

      boolean allowRowLevelAttachments = false;

      if (billCfgObj != null) {
        allowRowLevelAttachments = billCfgObj.getValueAsBoolean();
      }

      info.put("allow_row_level_attachments", Boolean.valueOf(allowRowLevelAttachments).toString());

      // display_form_headers
      billCfgObj =
          bc.getBillingConfigObject(
          		catalogBU,
              "request",
              "display_form_headers");

      boolean displayFormHeaders = false;

      if (billCfgObj != null) {
        displayFormHeaders = billCfgObj.getValueAsBoolean();
      }

      info.put("display_form_headers", Boolean.valueOf(displayFormHeaders).toString());

      // default_show_service_detail_on_approval_ui
      billCfgObj =
          bc.getBillingConfigObject(
          		catalogBU,
              "request",
              "default_show_service_detail_on_approval_ui");

      boolean defaultShowSvcDetailsOnApprovalUI = false;

      if (billCfgObj != null) {
        defaultShowSvcDetailsOnApprovalUI = billCfgObj.getValueAsBoolean();
      }

      info.put("default_show_service_detail_on_approval_ui", Boolean.valueOf(defaultShowSvcDetailsOnApprovalUI).toString());

      // allow_only_one_offering_per_request
      billCfgObj =
          bc.getBillingConfigObject(
          		catalogBU,
              "request",
              "allow_only_one_offering_per_request");

      boolean allowOnlyOneOfferingPerRequest = false;

      if (billCfgObj != null) {
        allowOnlyOneOfferingPerRequest = billCfgObj.getValueAsBoolean();
      }

      info.put("allow_only_one_offering_per_request",
               Boolean.valueOf(allowOnlyOneOfferingPerRequest).toString());

      // valid_extensions_as_attachments
      info.put("valid_extensions_as_attachments",
               (ESAPI.securityConfiguration().getAllowedFileExtensions()).toString());

      // Does the self-service exist for the request??
      info.put("self_service", String.valueOf(selfService));

      // Always true, independent of whether a self service exists.
      info.put("allow_self_service", "true");

      // allow_multi_option_approval
      billCfgObj =
          bc.getBillingConfigObject(
          		catalogBU,
              "request",
              "allow_multi_option_approval");

      boolean allowMultiOptionApproval = false;

      if (billCfgObj != null) {
        allowMultiOptionApproval = billCfgObj.getValueAsBoolean();
      }

      info.put("allow_multi_option_approval", Boolean.valueOf(allowMultiOptionApproval).toString());

      // get the forms data for every request items.
      content.add(getFDFormData(null, loggedInUserObj, this.getTenantObj(), reqObj, true));

      boolean needToReturnReservation = SubscriptionDetails.needReturnReservation(reqID);

      // The key is only added when true, so callers must treat its absence as false.
      if (needToReturnReservation) {
        info.put("need_return_reservation", Boolean.toString(needToReturnReservation));
      }

      billCfgObj =
          bc.getBillingConfigObject(
          		catalogBU,
              "request",
              "request_details_link_for_emails");

      if (billCfgObj != null) {
        // An empty link leaves both keys absent, the same as when no setting exists.
        if (!billCfgObj.getValue().equals("")) {
          info.put("hasrequestexternalurl", "true");
          info.put("requestexternalurl", billCfgObj.getValue());
        }
      }

      // Counts rate definitions still at status 0 on the request's non-zero-status subscription
      // details, skipping rate plans and offerings in the listed statuses and offerings with
      // selection type 1. Any non-zero count marks the service definition as updated.
      StringBuffer sqlQuery = new StringBuffer();
      sqlQuery.append("select distinct count(rdf.status) as count from ");
      sqlQuery.append("usm_subscription_detail");
      sqlQuery.append(" sd");
      sqlQuery.append(", ");
      sqlQuery.append("usm_offering");
      sqlQuery.append(" offer, ");
      sqlQuery.append("usm_rate_plan");
      sqlQuery.append(" rp, ");
      sqlQuery.append("usm_rate_definition");
      sqlQuery.append(" rdf ");
      sqlQuery.append("where sd.");
      sqlQuery.append("request_id");
      sqlQuery.append("=");
      // p_RequestID already parsed as an int above, so only digits reach the SQL text.
      sqlQuery.append(Integer.parseInt(p_RequestID));
      sqlQuery.append(" and sd." + "status"
                      + " <> " + 0 + " ");
      sqlQuery.append(" and ");
      sqlQuery.append("rp.rate_plan_id = sd.rate_plan_id ");
      sqlQuery.append(" and rp.status not in (")
          .append(0)
          .append(",")
          .append(7)
          .append(",")
          .append(2)
          .append(",")
          .append(4)
          .append(") ");
      sqlQuery.append("and");
      sqlQuery.append(" offer.offering_id = sd.offering_id ");
      sqlQuery.append(" and offer.status not in (")
          .append(0)
          .append(",")
          .append(7)
          .append(",")
          .append(2)
          .append(",")
          .append(4)
          .append(") ");
      sqlQuery.append("and");
      sqlQuery.append(" rdf.item_id = sd.item_id ");
      sqlQuery.append("and rdf.status = 0");
      sqlQuery.append(" and offer.selection_type !=")
          .append(1);

      if (log.isDebugEnabled()) {
        log.debug("sqlQuery = " + sqlQuery);
      }

      Iterator<?> itr = billingDB.executeQuery(sqlQuery.toString());
      // The count query returns a single row, so the first next() is expected to succeed. The
      // count is compared as text, so only exactly "0" means not updated.
      DBObject obj = (DBObject) itr.next();

      if (obj.get("count").toString().equals("0")) {
        info.put("service_definition_updated", "false");
      }
      else {
        info.put("service_definition_updated", "true");
      }

      // Defaults to true when not configured, unlike the other request settings.
      boolean editCompletedRequests = true;
      billCfgObj =
          bc.getBillingConfigObject(
          	catalogBU,
              "request",
              "edit_completed_requests");

      if (billCfgObj != null) {
        editCompletedRequests = billCfgObj.getValueAsBoolean();
      }

      info.put("edit_completed_requests", Boolean.valueOf(editCompletedRequests).toString());
      
      boolean editCancelledRequests = true;
      billCfgObj =
          bc.getBillingConfigObject(
          	catalogBU,
              "request",
              "edit_cancelled_requests");

      if (billCfgObj != null) {
        editCancelledRequests = billCfgObj.getValueAsBoolean();
      }

      info.put("edit_cancelled_requests", Boolean.valueOf(editCancelledRequests).toString());
      
      // Email versions get the request's tenant, and other callers get the active policies, so the
      // entry before info differs by mode.
      if ("true".equals(emailVersion) ) {
        content.add(TenantHelper.getTenant(reqObj.getDomain()));
        info.put("include_request_details", includeRequestDetails);
      }
      else {
        HashMap<String, Object> policyMap = new HashMap<String, Object>();
        policyMap.put("", "policyMap");
        policyMap.put("activePolicies", ObjectWorkflowInstance.getActivePoliciesForRequest(reqID));

        content.add(policyMap);
      }

      // Both connections are committed only after every lookup succeeds. Any exception above skips
      // this and rolls back instead.
      billingDB.commit();
      commonDB.commit();
    }
    catch (CommonException commonEx) {

      log.error("CREQ0015", commonEx);

      // Either connection is null if the failure came before it was obtained, so each rollback is
      // guarded separately.
      if (billingDB != null) {
        billingDB.rollback();
      }

      if (commonDB != null) {
        commonDB.rollback();
      }

      // CommonException carries a code, so result_code is set only on this path. For example, a
      // missing request gives code 2 and a denied access gives code 1.
      info.put("result", "0");
      info.put("result_code", Integer.valueOf(commonEx.getExceptionCode()).toString());
      info.put("result_msg", (commonEx.getMessage() == null)
                             ? "Error occured, please try again." : commonEx.getMessage());
    }
    catch (Exception ex) {
      log.error("CREQ0015", ex);

      if (billingDB != null) {
        billingDB.rollback();
      }

      if (commonDB != null) {
        commonDB.rollback();
      }

      info.put("result", "0");
      // String.valueOf turns a null message into "null" rather than the default text used
      // elsewhere.
      info.put("result_msg", String.valueOf(ex.getMessage()));
    }

    // The info map is always appended last, on success and on failure, so callers can read it from
    // the final position whatever else was added before it.
    content.add(info);

    if (log.isTraceEnabled()) {
      log.trace("Done editRequest");
    }

    return content;
  }

  /**
   * Submits with no form data.
   */
  public Object submitRequest(String NspPath, String ObjectID, String p_RequestID) {
    return submitRequest(NspPath, ObjectID, p_RequestID, "");
  }

  public Object submitRequest(String NspPath, String ObjectID, String p_RequestID,
                              String p_RequestFormData) {

    if (log.isTraceEnabled()) {
      log.trace("In submitRequest... ");
      log.trace("p_RequestID=" + p_RequestID);
      log.trace("p_RequestFormData=" + p_RequestFormData);
    }

    Vector<Object> content = new Vector<Object>();

    Request reqHeader = null;
    LoggedInUser loggedInUsrObj = null;

    Account accObj = null;
    String accId = "";
    String accLabel = "";

    Hashtable<String, Object> info = new Hashtable<String, Object>();
    info.put("", "info");
    // The result is stored as an Integer here, while editRequest stores the string "1" and "0".
    info.put("result", 1);

    try {

      loggedInUsrObj = this.getUserObj();
      String userID = null;
      // Unlike editRequest, a bad id here is caught by the generic handler below and reported as
      // result 0.
      int requestID = Integer.parseInt(p_RequestID);
      Request reqObj = Request.getRequest(requestID);

      // Now the user must have access rights to access this request
      if (loggedInUsrObj.hasAccessToRequest(reqObj) == false) {
        throw new CommonException(1,
                                  "You do not have access rights to submit the request, "
                                  + p_RequestID);
      }
      // Get Request header
      reqHeader = Request.getRequestHeader(reqObj, loggedInUsrObj, true);

      content.add(reqHeader);

      Vector<Hashtable<String, Vector<Map<String, Object>>>> vecSelectedItems = getRequestItems(reqObj);

      content.add(vecSelectedItems);

      // Add notes to content
      content.add(getRequestNotes(NspPath, ObjectID, Integer.toString(requestID), "", "", ""));

      // Add Number of Attachments to content
      info.put("attachment_count", getRequestAttachmentCount(requestID));

      // Add valid file extensions
      // valid_extensions_as_attachments
      info.put("valid_extensions_as_attachments",
               (ESAPI.securityConfiguration().getAllowedFileExtensions()).toString());

      userID = loggedInUsrObj.getUserID();
      info.put("user_id", userID);

      accObj = loggedInUsrObj.getRequestAccount();

      if (accObj != null) {
        accId = accObj.getAccountID();
        accLabel = accObj.getLabel();
      }
      else {
        if (log.isTraceEnabled()) {
          log.trace("User, " + userID + ", does not have an Account associated to it.");
        }
      }

      info.put("account_id", accId);
      info.put("account_label", accLabel);

      // Tenant information
      String tenantId = loggedInUsrObj.getLoggedInTenantID();
      info.put("tenant_id", tenantId);

      Tenant tenObj = loggedInUsrObj.getLoggedInTenant();
      String tenantName = tenObj.getTenantName();
      info.put("tenant_name", tenantName);


      String parentTenantId = tenObj.getParentTenantID();

      if (parentTenantId == null) {
        parentTenantId = tenantId;
      }

      info.put("parent_tenant_id", parentTenantId);

      // add delegation info without changing the context
      addServiceRequestDelegationInfoAndChangeContext(info, null, false);
      
      // get the forms data for every request items.
      content.add(getFDFormData(null, loggedInUsrObj, tenObj, reqObj, true));

      // queue the submit command for the request
      RequestObject cmd =
        new RequestObject(
          "",
          "",
          "",
          "",
          NspPath,
          ObjectID,
          Account.getAccount(reqObj.getReqForAccountId()),
          reqObj,
          loggedInUsrObj,
          reqObj.getRequestID(),
          p_RequestFormData,
          "",
          false,
          false,
          this.getContext(),
          reqObj,
          reqObj.getStatus(),
          3);

          RequestQueueManager rqManager =
            (RequestQueueManager)SpringApplicationContext.getBean("requestQueueManager");
          
          // The command is queued before the service desk info is added, so a failure in
          // addServiceDeskInfo reports result 0 even though the submit was already sent.
          rqManager.sendCommand(cmd);

      info = addServiceDeskInfo(info);      
    }
    catch (Exception ex) {
      log.error("CREQ0015", ex);
      info.put("result", 0);
      // A null exception message is replaced with generic text so result_msg is never null.
      info.put("result_msg", (ex.getMessage() == null)
                             ? "Error occured, please try again." : ex.getMessage());
    }

    content.add(info);

    if (log.isTraceEnabled()) {
      log.trace("In submitRequest...DONE");
    }

    return content;
  }


  

    /**
     * Common path for all save variants. The returned vector holds the request header, selected
     * items, notes, form data and, always last, the info map; on failure it still returns with the
     * info map last and result "0".
     */
    private Object saveRequest(String NspPath, String ObjectID,
            String p_RequestData,
            String p_RequestValuesData,
            String p_RequestValuesDataType,
            String p_RequestFormData,
            String p_RequestFormDataType,
            String p_addedOfferings,
            String p_removedOfferings,
            String p_addedItems,
            String p_removedItems, boolean p_isSubmitted) {
        if (log.isDebugEnabled()) {
            log.debug("In saveRequest...");

            log.debug("p_RequestData=" + p_RequestData);
            log.debug("p_RequestValuesData=" + p_RequestValuesData);
            log.debug("p_RequestValuesDataType=" + p_RequestValuesDataType);
            log.debug("p_RequestFormData=" + p_RequestFormData);
            log.debug("p_RequestFormDataType=" + p_RequestFormDataType);
            log.debug("p_addedOfferings=" + p_addedOfferings);
            log.debug("p_removedOfferings=" + p_removedOfferings);
            log.debug("p_addedItems=" + p_addedItems);
            log.debug("p_removedItems=" + p_removedItems);

        }
        IDataSource db = null;
        Vector<Object> content = new Vector<Object>();
        Request reqHeaderObj = null;
        LoggedInUser usrObj = null;
        Account accObj = null, acctObj2;
        String accId = "", accLabel = "";

        /*
         * if success: result="1" otherwise: result="0" and result_msg
         * contains error
         */
        Hashtable<String, Object> info = new Hashtable<String, Object>();
        // The empty key tags this map as the info block for the caller; result starts at "1" and
        // is set to "0" only by the catch block.
        info.put("", "info");
        info.put("email", "");
        info.put("result", "1");

        try {

            db = BillingManager.getBillingDB(BillingManager.getDomain());

            usrObj = this.getUserObj();

            Request reqObj = Request.saveRequest(usrObj,
                    p_RequestData,
                    p_RequestValuesData,
                    p_RequestValuesDataType);
            // Commits the saved request before the subscription and form steps, so the rollback in
            // the catch block reaches only work done after the latest commit.
            db.commit();

            // Subscription, attachment and note changes run only when at least one of the four
            // added or removed lists is non-empty.
            if (!Util.isEmpty(p_addedOfferings)
                    || !Util.isEmpty(p_removedOfferings)
                    || !Util.isEmpty(p_addedItems)
                    || !Util.isEmpty(p_removedItems)) {
                if (log.isTraceEnabled()) {
                    log.trace("In saveRequestSubscription...");
                }

                // Subscriptions are saved under the account and tenant the request is for, not the
                // logged-in user's account.
                acctObj2 = Account.getAccount(reqObj.getReqForAccountId());
                saveRequestSubscription(NspPath, ObjectID, acctObj2.getAccountID(), acctObj2.getTenantID(), reqObj,
                        p_addedOfferings, p_removedOfferings, p_addedItems, p_removedItems);

                if (log.isTraceEnabled()) {
                    log.trace("done saveRequestSubscription");
                }
                // Attachments and notes tied to removed items are deleted only after the
                // subscription changes have been saved.
                removeAttachmentsBySubscriptionIds(p_removedItems, reqObj, usrObj);
                removeNotesBySubscriptionIds(p_removedItems, reqObj, usrObj);
            }
            db.commit();

            int requestID = reqObj.getRequestID();
            // there potentially are more than one form
            if (!Util.isEmpty(p_RequestFormData)) {
                saveRequestMultiForms(requestID, p_RequestFormData, p_RequestFormDataType, false);

                setReservationSubscription(requestID);
                processNonReservationFormSubscription(requestID);

                setFormSpecifiedSubscriptionByFormFieldEffective(requestID);
            }

            /* form "content" */
            reqHeaderObj = Request.getRequestHeader(requestID, usrObj, true);
            content.add(reqHeaderObj);

            Vector<Hashtable<String, Vector<Map<String, Object>>>> vecSelectedItems = getRequestItems(reqObj);
            content.add(vecSelectedItems);

            content.add(getRequestNotes(NspPath, ObjectID, Integer.toString(requestID), "", "", ""));

            info = addServiceDeskInfo(info);

            // Stored as a String, like the other info values in this method.
            info.put("attachment_count", Integer.valueOf(getRequestAttachmentCount(requestID)).toString());
            // Allow Line Item level notes ?
            BillingConfig bc = new BillingConfig();
            String catalogBU = BillingConfig.getCatalogBusinessUnit(getTenantObj(), true);
            BillingConfigObject billCfgObj = bc.getBillingConfigObject(catalogBU, "request", "allow_row_level_notes");
            boolean allowRowLevelNotes = false;
            // A missing config entry means the feature is off.
            if (null != billCfgObj) {
                allowRowLevelNotes = billCfgObj.getValueAsBoolean();
            }
            info.put("allow_row_level_notes", String.valueOf(allowRowLevelNotes));
                // Allow Line Item level attachment ?
            billCfgObj = bc.getBillingConfigObject(catalogBU, "request", "allow_row_level_attachments");
            boolean allowRowLevelAttachments = false;
            if (null != billCfgObj) {
                allowRowLevelAttachments = billCfgObj.getValueAsBoolean();
            }
            info.put("allow_row_level_attachments", String.valueOf(allowRowLevelAttachments));
            // The list's toString form is sent, so the caller receives a bracketed,
            // comma-separated list.
            info.put("valid_extensions_as_attachments", ESAPI.securityConfiguration().getAllowedFileExtensions().toString());

            String userID = usrObj.getUserID();
            info.put("user_id", userID);

            // With no request account, account_id and account_label stay "".
            accObj = usrObj.getRequestAccount();
            if (accObj != null) {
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
            String tenantName = tenObj.getTenantName();
            info.put("tenant_name", tenantName);

            String parentTenantId = tenObj.getParentTenantID();
            // A tenant with no parent reports its own id as parent_tenant_id.
            if (parentTenantId == null) {
                parentTenantId = tenantId;
            }
            info.put("parent_tenant_id", parentTenantId);
            catalogBU = BillingConfig.getCatalogBusinessUnit(getTenantObj(), true);
            boolean allowOnlyOneOfferingPerRequest = false;
            bc = new BillingConfig();
            billCfgObj = null;
            billCfgObj = bc.getBillingConfigObject(catalogBU, "request", "allow_only_one_offering_per_request");
            if (null != billCfgObj) {
                allowOnlyOneOfferingPerRequest = billCfgObj.getValueAsBoolean();
            }
            info.put("allow_only_one_offering_per_request", Boolean.valueOf(allowOnlyOneOfferingPerRequest).toString());

            content.add(getFDFormData(null, usrObj, getTenantObj(), reqObj, true));

            //checking whether a webstore request exists
            Request webStrReqObj = Request.getWebStoreRequest(accObj,
                    false);
            if (webStrReqObj != null) {
                info.put("is_cart_empty", "false");
            } else {
                info.put("is_cart_empty", "true");
            }
            addServiceRequestDelegationInfoAndChangeContext(info, reqObj, true);
        } catch (Exception ex) {
            log.error("CREQ0015", ex);
            if (db != null) {
                db.rollback();
            }
            info.put("result", "0");
            // Falls back to a generic message when the exception has none.
            info.put("result_msg", ex.getMessage() == null ? "Error occured, please try again." : ex.getMessage());

        }
        content.add(info);

        if (log.isTraceEnabled()) {
            log.trace("In saveRequest...DONE");
        }
        return content;
    }

    /**
     * Skips the delete when p_removedItems is null or empty.
     */
    public void removeNotesBySubscriptionIds(String p_removedItems, Request reqObj, LoggedInUser usrObj) throws NumberFormatException, Exception {
        if (p_removedItems != null && !p_removedItems.isEmpty()) {
            NotesHelper.deleteNotesBySubscriptionIds(p_removedItems, reqObj.getRequestID(), usrObj.getUserID());
        }
    }

    /**
     * Uses only the first "!"-separated token: "12!15" removes documents of subscription 12 only.
     * A non-numeric token throws NumberFormatException.
     */
    public void removeAttachmentsBySubscriptionId(String p_removedItems, Request reqObj, LoggedInUser usrObj) throws NumberFormatException, Exception {
        SubscriptionDetails sdObj = null;
        if (p_removedItems != null && !p_removedItems.isEmpty()) {
            sdObj = SubscriptionDetails.getSubscriptionDetails(new Integer(p_removedItems.split("!")[0]));
            CPortal cportal = new CPortal();
            cportal.deleteDocumentsBySubscriptionId(sdObj.getID(), usrObj);
        }

    }

    /**
     * Passes the whole list through without a null or empty check.
     */
    public void removeAttachmentsBySubscriptionIds(String p_removedItems, Request reqObj, LoggedInUser usrObj) throws NumberFormatException, Exception {
        CPortal cportal = new CPortal();
        cportal.deleteDocumentsBySubscriptionIds(p_removedItems, usrObj);
    }

    /**
     * Save without form data and without submitting.
     */
    public Object saveRequest(String NspPath, String ObjectID,
            String p_RequestData,
            String p_RequestValuesData,
            String p_RequestValuesDataType,
            String p_addedOfferings,
            String p_removedOfferings,
            String p_addedItems,
            String p_removedItems) {
        return saveRequest(NspPath, ObjectID, p_RequestData, p_RequestValuesData,
                p_RequestValuesDataType, null, null,
                p_addedOfferings, p_removedOfferings, p_addedItems, p_removedItems,
                false);
    }

    /**
     * Save with form data, not submitted.
     */
    public Object saveRequest(String NspPath, String ObjectID,
            String p_RequestData,
            String p_RequestValuesData,
            String p_RequestValuesDataType,
            String p_RequestFormData,
            String p_RequestFormDataType,
            String p_addedOfferings,
            String p_removedOfferings,
            String p_addedItems,
            String p_removedItems) {

        return saveRequest(NspPath, ObjectID, p_RequestData, p_RequestValuesData,
                p_RequestValuesDataType, p_RequestFormData, p_RequestFormDataType,
                p_addedOfferings, p_removedOfferings, p_addedItems, p_removedItems,
                false);
    }

    /**
     * Same as the first overload, but with the submitted flag set to true.
     */
    public Object saveAndSubmitRequest(String NspPath, String ObjectID,
            String p_RequestData,
            String p_RequestValuesData,
            String p_RequestValuesDataType,
            String p_addedOfferings,
            String p_removedOfferings,
            String p_addedItems,
            String p_removedItems) {
        return saveRequest(NspPath, ObjectID, p_RequestData, p_RequestValuesData,
                p_RequestValuesDataType, null, null,
                p_addedOfferings, p_removedOfferings, p_addedItems, p_removedItems,
                true);
    }

    /**
     * A service is identified by the offering and group pair, so (5,1) followed by (5,2) counts as
     * a new service.
     */
    private boolean isNewService(int currentOfferingID, int currentGroupID, int processingOfferingID, int processingGroupID) {

        return currentOfferingID != processingOfferingID || currentGroupID != processingGroupID;

    }

    /**
     * requestData is "status|level|requestId|itemId", for example "3|S|100|250". The result here
     * is an Integer, not the "1"/"0" strings used by saveRequest.
     */
    public Object updateLineItemStatus(String NspPath, String ObjectID, String requestData) throws Exception {

        Hashtable<String, Object> info = new Hashtable<String, Object>();
        Vector<Object> content = new Vector<Object>();

        RequestServiceImplUtil requestServiceUtil = new RequestServiceImplUtil();

        try {
            info.put("", "info");
            // The pipe is escaped because split takes a regular expression. Fewer than four
            // fields, or a non-numeric number field, ends in the generic catch with result_code 0.
            String[] inputArray = requestData.split("\\|");
            String statusStr = inputArray[0];
            int status = Integer.valueOf(statusStr);
            String level = inputArray[1];
            String reqIdStr = inputArray[2];
            int reqId = Integer.valueOf(reqIdStr);
            String reqItemIdStr = inputArray[3];
            int reqItemId = Integer.valueOf(reqItemIdStr);

            // Level R, or item id -1, updates the whole request.
            if (level.equalsIgnoreCase("R") || reqItemId == -1) {
                requestServiceUtil.updateRequestStatus(reqId, status);
            } else if (level.equalsIgnoreCase("S")) {
                // Level S resolves the item to its offering and group and updates every line of
                // that offering in the request.
                SubscriptionDetails sdObj = SubscriptionDetails.getSubscriptionDetails(reqItemId);
                int serviceId = sdObj.getOfferingID();
                int groupId = sdObj.getGroupID();
                requestServiceUtil.updateRequestOfferingStatus(reqId, serviceId, groupId, status);
            } else if (level.equalsIgnoreCase("SO")) {
                // Level SO updates the single row. Any other level updates nothing but still
                // reports result 1.
                requestServiceUtil.updateRequestItemRowStatus(reqItemId, status);
            }
            info.put("result", 1);
            info = this.addServiceDeskInfo(info);
        } catch (CommonException ex) {
            log.error("CREQ0017", ex);
            info.put("result", 0);
            if (ex != null) {
                info.put("result_msg", ex.getMessage() == null ? "Error occured, please try again." : ex.getMessage());
            }
            info.put("result_code", ex.getExceptionCode());
        } catch (Exception ex) {
            log.error("CREQ0018", ex);
            info.put("result", 0);
            if (ex != null) {
                info.put("result_msg", ex.getMessage());
            }
            info.put("result_code", 0);
        }
        content.add(info);

        return content;
    }

    public Object updateLineItemStatus(String NspPath, String ObjectID, String p_RequestData,
            String p_RequestValuesData,
            String p_RequestValuesDataType,
            String p_listOfRequestLineItemIDsAndStatus,
            String p_RequestFormData,
            String p_RequestFormDataType) {

        Hashtable<String, Object> info = new Hashtable<String, Object>();
        info.put("", "info");

        //fetching the request id
        Properties propsL2Data = Util.convertStringDataToProperties(p_RequestData);
        String requestIdStr = ((Vector) propsL2Data.get("request_id")).elementAt(0).toString();
        int requestID = Integer.parseInt(requestIdStr);

        try {
            // Forms are saved with the true flag before the status update. A form failure is
            // logged and does not stop the status update below.
            if (!Util.isEmpty(p_RequestFormData)) {
                saveRequestMultiForms(requestID, p_RequestFormData, p_RequestFormDataType, true);
                setReservationSubscription(requestID);
                processNonReservationFormSubscription(requestID);

                setFormSpecifiedSubscriptionByFormFieldEffective(requestID);
            }

        } catch (CommonException commonEx) {
            log.error(commonEx.getMessage());
            info.put("result", Constants.INTEGER_ZERO);
            info.put("error_code", commonEx.getExceptionCode());
        } catch (Exception ex) {
            log.error("CREQ0015", ex);
            info.put("result", Constants.INTEGER_ZERO);
            info.put("error_code", Constants.INTEGER_ZERO);
        }

        return updateLineItemStatus(NspPath, ObjectID, p_RequestData,
                p_RequestValuesData, p_RequestValuesDataType,
                p_listOfRequestLineItemIDsAndStatus);
    }

  
  /**
   * Applies new statuses to the request's line items after a stale-view check. It then returns the
   * refreshed header, items, notes, form data and info.
   */
  public Object updateLineItemStatus(String NspPath,
                                     String ObjectID,
                                     String p_RequestData,
                                     String p_RequestValuesData,
                                     String p_RequestValuesDataType,
                                     String p_listOfRequestLineItemIDsAndStatus)
  { if ( log.isDebugEnabled() )
    { log.debug("In updateLinetItemStatus...");
      log.debug("ObjectID=" + ObjectID);
      log.debug("p_RequestData=" + p_RequestData);
      log.debug("p_RequestValuesData=" + p_RequestValuesData);
      log.debug("p_RequestValuesDataType=" + p_RequestValuesDataType);
      log.debug("p_listOfRequestLineItemIDsAndStatus=" + p_listOfRequestLineItemIDsAndStatus);
    }
    IDataSource db = null;
    Vector content = new Vector();
    Request reqObj = null;
    Request reqHeader = null;
    LoggedInUser usrObj = null;
    Tenant tenObj = null;
    Account accObj = null;
    String accId = "";
    String accLabel = "";
    String tenantId = "";
    String tenantName = "";
    String parentTenantId = "";
		Hashtable info = new Hashtable();
    info.put("", "info");
		info.put("result", new Integer(1)); // initialize to success
    try 
    { db = BillingManager.getBillingDB(BillingManager.getDomain());
      usrObj = getUserObj();
      String userID = usrObj.getUserID();
      info.put("user_id", userID);
      Properties propsL2Data = Util.convertStringDataToProperties(p_RequestData);
      // Only the first value of request_id is used. If the key is missing, the generic handler
      // reports result 0.
      String requestId = ((Vector)propsL2Data.get("request_id")).elementAt(0).toString();
      info.put("request_id", Integer.valueOf(requestId));
      // Loaded and validated before the lock, so both the dirty-read check and validation run on
      // unlocked data.
      Request req_objTemp = Request.getRequest(Integer.parseInt(requestId));
      RequestValidator requestValidator = new RequestValidator();
      requestValidator.validate(req_objTemp,usrObj);
      Hashtable itemAndStatusHT = new Hashtable();    
      Hashtable<String,String> itemAndCurrentStatusHT = new Hashtable<String,String>();
      Vector args = Util.getArgs(p_listOfRequestLineItemIDsAndStatus);
      String requestStatus = "";
      for (Iterator argsIter = args.iterator(); argsIter.hasNext();)
      { Vector subArgs = Util.getSubArgs((String)argsIter.next());
        for (Iterator subArgsIter = subArgs.iterator(); subArgsIter.hasNext();)
        { String nameValues = (String)subArgsIter.next();
          String status = Util.getArgName(nameValues);
          Vector sdIdAndCurrentStatuses = Util.getArgValues(nameValues);
          for (Iterator sdIdAndCurrentStatusesItr = sdIdAndCurrentStatuses.iterator(); sdIdAndCurrentStatusesItr.hasNext();) {
              String sdIdAndCurrentStatus = (String) sdIdAndCurrentStatusesItr.next();
              // Each token is "sdId-currentStatus" or just "sdId". For "57-3", line item 57 gets
              // the new status and 3 is recorded as the status the client last saw. A token
              // without "-" gets the new status but is not checked by validateDirtyRead.
              String[] sdIdAndCurrentStatusArr = sdIdAndCurrentStatus.split("-");
              itemAndStatusHT.put(sdIdAndCurrentStatusArr[0], status);                 // usr_sub_details_id -> new status
              if (sdIdAndCurrentStatusArr.length == 2) {
                  itemAndCurrentStatusHT.put (sdIdAndCurrentStatusArr[0], sdIdAndCurrentStatusArr[1]);   // usr_sub_details_id -> current status
                  // Ends up as the current status of the last token that had one.
                  // validateDirtyRead uses it for offerings with approval process 1.
                  requestStatus = sdIdAndCurrentStatusArr[1];
              }
          }
        }
      }
      //checking the dirty read
      validateDirtyRead(itemAndCurrentStatusHT, requestId, requestStatus);
      //End check the dirty read
      
      // lock on the request
      if (log.isDebugEnabled()) {
        log.debug("User, " + userID + ", trying to lock request: " + requestId);
        log.debug("current request status:"+ req_objTemp.getStatus());
      }
      String[] reqUpdateArgs = { requestId };
      // No-op update that takes a row lock on this request. Concurrent status changes to the same
      // request wait here until the commit or rollback below.
      db.executeUpdate("update usm_request set status=status where request_id=?", Arrays.asList(reqUpdateArgs));
      if (log.isTraceEnabled()) {
        log.trace("User, " + userID + ", locks request: " + requestId);
      }
      reqObj = Request.saveRequest(usrObj, p_RequestData, p_RequestValuesData, p_RequestValuesDataType);
      HashSet<WorkflowPendingAction> wfList = new HashSet<WorkflowPendingAction>();
      reqObj.updateLineItemStatus(db, usrObj, itemAndStatusHT, wfList);
    
      if (log.isTraceEnabled()) {
        log.trace("Lock released");
      }

      // Ends the transaction and releases the row lock taken at 110.
      db.commit();
      reqHeader = Request.getRequestHeader(reqObj.getRequestID(), usrObj, true);
      content.add(reqHeader);
      Vector vecSelectedItems  = getRequestItems( reqObj);
      content.add( vecSelectedItems);
      int requestID = reqObj.getRequestID();
      content.add( getRequestNotes( NspPath, ObjectID, Integer.toString(requestID), "", "", ""));
      info.put("attachment_count", getRequestAttachmentCount(requestID));
      info.put("valid_extensions_as_attachments", ESAPI.securityConfiguration().getAllowedFileExtensions().toString());

      accObj = usrObj.getRequestAccount();
      if (accObj != null) {
        accId = accObj.getAccountID(); 
        accLabel = accObj.getLabel(); 
      } else {
        if (log.isTraceEnabled()) {
          log.trace("User, " + userID + ", does not have an Account associated to it.");
        }
      }
      info.put("account_id", accId);
      info.put("account_label", accLabel);
      tenantId = usrObj.getLoggedInTenantID(); 
      info.put("tenant_id",tenantId);
      tenObj = usrObj.getLoggedInTenant();
      tenantName = tenObj.getTenantName(); 
      info.put("tenant_name", tenantName);
      parentTenantId = tenObj.getParentTenantID(); 
      // A tenant without a parent is reported as its own parent.
      if (parentTenantId == null) {
        parentTenantId = tenantId;
      }
      info.put("parent_tenant_id",parentTenantId);
      
      String catalogBU = BillingConfig.getCatalogBusinessUnit(getTenantObj(), true);
      BillingConfig bc = new BillingConfig();
      BillingConfigObject billCfgObj   =   bc.getBillingConfigObject(catalogBU,"request", "default_show_service_detail_on_approval_ui");
      boolean defaultShowSvcDetailsOnApprovalUI = false;
      // Missing configuration means details are not shown by default.
      if (billCfgObj != null) {
          defaultShowSvcDetailsOnApprovalUI = billCfgObj.getValueAsBoolean(); 
      }
      info.put("default_show_service_detail_on_approval_ui", defaultShowSvcDetailsOnApprovalUI);
      
      Tenant reqTenant = TenantHelper.getTenant(reqObj.getDomain());
      info.put("is_perform_action_allowed", String.valueOf(DiscreteRequest.isPerformActionAllowed(reqTenant)));
      
      //If update status is success then execute the cw_a thread
      if(wfList.size() > 0){
        // Started only after the commit, and only when updateLineItemStatus queued workflow
        // actions. If anything fails before the commit, no thread is started.
        CompleteWorkflowActivityThread cwfaObj = new CompleteWorkflowActivityThread(usrObj, wfList);
        cwfaObj.start();
      }
      info = addServiceDeskInfo(info);
      Map<String,Object> formDataMap = getFDFormData(null, usrObj, tenObj, reqObj, true);
      content.add(formDataMap);
    }
    catch (CommonException commonEx)
    { log.error("CREQ0016", commonEx);
      // Rolling back discards the saved request and releases the request lock.
      if (db != null)
      { db.rollback();
      }
		  info.put("result", new Integer(0));
		  info.put("result_code", commonEx.getExceptionCode());
		  // CommonException without a message still yields a user-facing text.
		  info.put("result_msg", (commonEx.getMessage() == null?"Error occured, please try again.":commonEx.getMessage()));
    }
    catch (Exception ex)
    { log.error("CREQ0016", ex);
      if (db != null)
      { db.rollback();
      }
		  info.put("result", new Integer(0));
		  info.put("result_code", new Integer(0));
		  info.put("result_msg", "Unable to save request, please try again. Error: " + ex.getMessage());
    }
		// Added in all cases, so callers can read the outcome from the last element. On failure,
		// content holds only the entries added before the exception.
		content.add(info);
    if (log.isTraceEnabled())
    { log.trace("Done updateLinetItemStatus");
    }
    return content;
  }
  
  /**
   * Compares client-seen statuses with stored ones. An empty map, meaning no token carried a
   * current status, skips the check entirely.
   */
  private void validateDirtyRead(Hashtable<String, String> itemAndCurrentStatusHT, String requestId, String requestStatus) throws Exception, CommonException {
      if (itemAndCurrentStatusHT.size() > 0) {
          if (log.isDebugEnabled()) {
              log.debug("In ValidateDirtyRead:" + itemAndCurrentStatusHT.toString());
          }
          Offerings offrObj;
          List<SubscriptionDetails> sdList = SubscriptionDetails.getSubscriptionDetailsByOptionCol(itemAndCurrentStatusHT.keySet());
          int currentStatus = -1;
          for(SubscriptionDetails sdObj: sdList) {
              offrObj = ServiceOfferingHelper.getOffering(sdObj.getOfferingID());
              // For offerings whose approval process is not 1, each line item's stored status must
              // equal the status the client sent. A non-numeric value makes parseInt throw, and
              // the caller reports a generic failure.
              if (offrObj.getApprovalProcess() != 1) {
                  currentStatus = Integer.parseInt(itemAndCurrentStatusHT.get(String.valueOf(sdObj.getID())));
                  if (currentStatus != sdObj.getStatus()) {
                      if (log.isDebugEnabled()) {
                          log.debug("Dirty Read. Request Item:"+sdObj.getID()+" status is already updated.");
                      }
                      throw new CommonException(9, "No action was taken because one or more service/service option(s) status has recently changed, please refresh the page. RequestId:"+requestId+" SD Id:"+sdObj.getID());
                  }
              } else {
                  // For approval process 1, it is enough that at least one line item of the
                  // request is still in the last reported status.
                  List<SubscriptionDetails> sdList1 = SubscriptionDetails.getSubscriptionDetailsByRequestIdandStatus(Integer.parseInt(requestId), Integer.parseInt(requestStatus));
                  if (sdList1.size() <= 0) {
                      throw new CommonException(9, "No action was taken because one or more service/service option(s) status has recently changed, please refresh the page. RequestId:"+requestId);  
                  }
              }
          }
     
      }  
  }
  
  /**
   * Push-through variant. It has no stale-view check, requires pushthrough_request access, updates
   * stuck-state alerts and may save form data after the commit.
   */
  public Object pushthroughLineItemStatus(String NspPath,
                                     String ObjectID,
                                     String p_RequestData,
                                     String p_RequestValuesData,
                                     String p_RequestValuesDataType,
                                     String p_listOfRequestLineItemIDsAndStatus,
                                     String p_RequestFormData,
                                     String p_RequestFormDataType)
  { if ( log.isDebugEnabled() )
    { log.debug("In pushthroughLinetItemStatus...");
      log.debug("ObjectID=" + ObjectID);
      log.debug("p_RequestData=" + p_RequestData);
      log.debug("p_RequestValuesData=" + p_RequestValuesData);
      log.debug("p_RequestValuesDataType=" + p_RequestValuesDataType);
      log.debug("p_listOfRequestLineItemIDsAndStatus=" + p_listOfRequestLineItemIDsAndStatus);
    }
    IDataSource db = null;
    Vector content = new Vector();
    Request reqObj = null;
    Request reqHeader = null;
    LoggedInUser usrObj = null;
    Tenant tenObj = null;
    Account accObj = null;
    String accId = "";
    String accLabel = "";
    String tenantId = "";
    String tenantName = "";
    String parentTenantId = "";
		Hashtable info = new Hashtable();
    info.put("", "info");
		info.put("result", new Integer(1)); // initialize to success
    try 
    { db = BillingManager.getBillingDB(BillingManager.getDomain());
      usrObj = getUserObj();
      String userID = usrObj.getUserID();
      info.put("user_id", userID);
      Properties propsL2Data = Util.convertStringDataToProperties(p_RequestData);
      String requestId = ((Vector)propsL2Data.get("request_id")).elementAt(0).toString();
      info.put("request_id", Integer.valueOf(requestId));
      
      // lock on the request
      reqObj = Request.getRequest(Integer.parseInt(requestId));
      // Unknown request id is reported with code 2 before any lock is taken.
      if (reqObj == null)
      { throw new CommonException(2, "Request, " + requestId + ", does not exist");
      }
      if (log.isTraceEnabled())
      { log.trace("User, " + userID + ", trying to lock request: " + requestId);
      }
      // Same row lock as in updateLineItemStatus, held until the commit at 359 or the rollback.
      db.executeUpdate("update usm_request set status=status where request_id=" + requestId);
      if (log.isTraceEnabled())
      { log.trace("User, " + userID + ", locks request: " + requestId);
      }
			Hashtable accessControlHT = Request.accessControl(usrObj, reqObj, true);

      int reqStatus = reqObj.getStatus();
      if (log.isTraceEnabled())
      { log.trace("reqStatus=" + reqStatus);
      }
			Integer pushthroughRequestAccessControl = (Integer) accessControlHT.get("pushthrough_request");
      if (log.isTraceEnabled())
      { log.trace("pushthroughRequestAccessControl=" + pushthroughRequestAccessControl);
      }
			// Access is checked before saveRequest, so a denied user changes nothing; code 4 is
			// reported.
			if (pushthroughRequestAccessControl.equals(Request.ACCESS_DENIED))
			{ throw new CommonException(4, "Access denied to push through this request");
			}
      reqObj = Request.saveRequest(usrObj, p_RequestData, p_RequestValuesData, p_RequestValuesDataType);

      Hashtable itemAndStatusHT = new Hashtable();
      Vector args = Util.getArgs(p_listOfRequestLineItemIDsAndStatus);
      if (log.isTraceEnabled())
      { log.trace("args=" + args.toString());
      }
      for (Iterator argsIter = args.iterator(); argsIter.hasNext();)
      { Vector subArgs = Util.getSubArgs((String)argsIter.next());
        if (log.isTraceEnabled())
        { log.trace("subArgs=" + subArgs.toString());
        }
        for (Iterator subArgsIter = subArgs.iterator(); subArgsIter.hasNext();)
        { String nameValues = (String)subArgsIter.next();
          if (log.isTraceEnabled())
          { log.trace("nameValues=" + nameValues);
          }
          String status = Util.getArgName(nameValues);
          if (log.isTraceEnabled())
          { log.trace("status=" + status);
          }
          Vector sdIds = Util.getArgValues(nameValues);
          if (log.isTraceEnabled())
          { log.trace("sdIds=" + sdIds.toString());
          }
          // Tokens here are bare line item ids mapped to the new status; no current status is
          // parsed.
          for (Iterator sdIdsItr = sdIds.iterator(); sdIdsItr.hasNext();)
          { itemAndStatusHT.put((String)sdIdsItr.next(), status);
            if (log.isTraceEnabled())
            { log.trace("itemAndStatusHT=" + itemAndStatusHT.toString());
            }
          }
        }
      }

      // "ITEMS" holds Integer line item ids and "OFFERINGS" holds strings carrying an offering id
      // and a group id. Stuck-state alerts are updated before the statuses change.
      HashMap changedResults = getChangedOfferingIDs(itemAndStatusHT, reqObj);
      if (changedResults.size() > 0) {
        //changed line items
        Vector changedLineItems = (Vector) changedResults.get("ITEMS");
        if (changedLineItems.size() > 0) {
          for (int counter=0; counter<changedLineItems.size(); counter++) {
              int lineitemid = ((Integer)changedLineItems.elementAt(counter)).intValue();
              Request.updateStuckStateAlertsForLineItems(reqObj.getRequestID(), lineitemid);
          }
        }
        //changed groups
        HashSet changedOfferings = (HashSet) changedResults.get("OFFERINGS");
        if (changedOfferings.size() > 0) {
          Iterator changedOfferingIterator = changedOfferings.iterator();
          while (changedOfferingIterator.hasNext()) {
            // Element 0 is the offering id and element 1 the group id. A non-numeric value throws
            // and the whole action is rolled back.
            Vector offeringInfo = Util.getArgs((String) changedOfferingIterator.next());
            int offeringID = Integer.valueOf((String)offeringInfo.get(0)).intValue();
            int groupID = Integer.valueOf((String) offeringInfo.get(1)).intValue();
            Request.updateStuckStateAlertsForOffering(reqObj.getRequestID(), offeringID, groupID);
          }
        }
      }
      
      HashSet<WorkflowPendingAction> wfList = new HashSet<WorkflowPendingAction>();
      if (log.isTraceEnabled())
        log.trace("Initializing wfList["+wfList.size()+"]:" + wfList.toString());

      reqObj.updateLineItemStatus(db, usrObj, itemAndStatusHT, wfList);
      if (log.isTraceEnabled())
      { log.trace("Lock released");
      }
      db.commit();
      if (log.isTraceEnabled())
        log.trace("wfList on commit[list count:"+wfList.size()+"]:" + wfList.toString());
      
      int requestID = reqObj.getRequestID();
      if(wfList.size() > 0){
        CompleteWorkflowActivityThread cwfaObj = new CompleteWorkflowActivityThread(usrObj, wfList);
        cwfaObj.start();
      }
      
      if (log.isTraceEnabled())
      { log.trace("Request stuck status after pushthrough" + Request.getStuckStatusForRequest(reqObj.getRequestID()));
      }

      // Save the request modified form data
      if(!Util.isEmpty(p_RequestFormData)){
        saveRequestMultiForms(requestID, p_RequestFormData, p_RequestFormDataType, false);
      }
      
      reqHeader = Request.getRequestHeader(reqObj.getRequestID(), usrObj, true);
      content.add(reqHeader);
      Vector vecSelectedItems  = getRequestItems( reqObj); 
      content.add(vecSelectedItems);
      content.add(getRequestNotes( NspPath, ObjectID, Integer.toString(requestID), "", "", ""));
      info.put("attachment_count", getRequestAttachmentCount(requestID));
      info.put("valid_extensions_as_attachments", ESAPI.securityConfiguration().getAllowedFileExtensions().toString());

      accObj = usrObj.getRequestAccount();
      if (accObj != null) {
          accId = accObj.getAccountID();
          accLabel = accObj.getLabel(); 
      } else {
          if (log.isTraceEnabled()) {
              log.trace("User, " + userID + ", does not have an Account associated to it.");
          }
      }
      
      info.put("account_id",accId);
      info.put("account_label",accLabel);
      
      tenantId = usrObj.getLoggedInTenantID();
      info.put("tenant_id", tenantId);
      tenObj = usrObj.getLoggedInTenant();
      tenantName = tenObj.getTenantName(); 
      info.put("tenant_name", tenantName);
      parentTenantId = tenObj.getParentTenantID(); 
      if (parentTenantId == null) {
          parentTenantId = tenantId;
      }
      info.put("parent_tenant_id",parentTenantId);
      
        String catalogBU = BillingConfig.getCatalogBusinessUnit(getTenantObj(), true);
        BillingConfig bc = new BillingConfig();
        BillingConfigObject billCfgObj   =   bc.getBillingConfigObject(catalogBU,"request", "default_show_service_detail_on_approval_ui");

        Map<String,Object> formDataMap = getFDFormData(null, usrObj, getTenantObj(), reqObj, true);
        content.add(formDataMap);
        
        boolean defaultShowSvcDetailsOnApprovalUI = false;
        if (billCfgObj != null) {
            defaultShowSvcDetailsOnApprovalUI = billCfgObj.getValueAsBoolean(); 
        }
        info.put("default_show_service_detail_on_approval_ui", defaultShowSvcDetailsOnApprovalUI);
        
        Tenant reqTenant = TenantHelper.getTenant(reqObj.getDomain());
        
        // Uses the request status as returned by saveRequest, not the status read before the lock.
        info.put("is_discrete_allowed", String.valueOf(DiscreteRequest.isDiscreteRequestAllowed(reqTenant, reqObj.getStatus())));
        info.put("discrete_status", String.valueOf(DiscreteRequest.getDiscreteStatus(reqTenant)));
        
        info = addServiceDeskInfo(info);
    }
    catch (CommonException commonEx)
    { log.error("CREQ0016", commonEx);
      if (db != null)
      { db.rollback();
      }
		  info.put("result", new Integer(0));
		  info.put("result_code", commonEx.getExceptionCode());
		  info.put("result_msg", (commonEx.getMessage() == null?"Error occured, please try again.":commonEx.getMessage()));
    }
    catch (Exception ex)
    { log.error("CREQ0016", ex);
      if (db != null)
      { db.rollback();
      }
		  info.put("result", new Integer(0));
		  info.put("result_code", new Integer(0));
		  info.put("result_msg", "Unable to save request, please try again. Error: " + ex.getMessage());
    }
		content.add(info);
    if (log.isTraceEnabled())
    { log.trace("Done updateLinetItemStatus");
    }
    return content;
  }

	
	/*
	 * Gets status changed Offering Ids and list of status changed items ids.  
	 */
	public HashMap getChangedOfferingIDs(Hashtable p_ItemIdAndStatusHT, Request reqObj){
		
		HashMap hMap = new HashMap();
		HashSet changedOfferings = new HashSet();
		Vector changedItems = new Vector();
		try{
			int lineItemId = -1;
			int status = -1;
			
			Set itemIdAndStatusSet = p_ItemIdAndStatusHT.entrySet();
			Iterator itemIdAndStatusSetIter = itemIdAndStatusSet.iterator();
			Map.Entry entry = null;
			SubscriptionDetails sdObj = null;
			while(itemIdAndStatusSetIter.hasNext()){
				entry = (Map.Entry)itemIdAndStatusSetIter.next();
				lineItemId = Integer.parseInt((String)entry.getKey());
				if(log.isTraceEnabled()) log.trace("Processing item id:"+lineItemId);
				status = Integer.parseInt((String)entry.getValue());
				if(log.isTraceEnabled()) log.trace("New Status:"+status);
				sdObj = SubscriptionDetails.getSubscriptionDetails(lineItemId);
				if(sdObj!=null){
					if(sdObj.getStatus()!=status){
						changedOfferings.add( sdObj.getOfferingID()+"!"+sdObj.getGroupID() );
						changedItems.add(lineItemId);
					}
				}
			}
			
			hMap.put("OFFERINGS", changedOfferings);
			hMap.put("ITEMS", changedItems);			
			
		}catch(Exception e){
			log.error("Exception while getting changed offering IDs",e);
		}
		
		return hMap;
	}
	
	// Gets all offering IDs for a request...
	public HashSet getOfferingIDsForRequest(Hashtable p_ItemIdAndStatusHT){
		HashSet offerings = new HashSet();
		try{
			int lineItemId = -1;
			int status = -1;
			
			Set itemIdAndStatusSet = p_ItemIdAndStatusHT.entrySet();
			Iterator itemIdAndStatusSetIter = itemIdAndStatusSet.iterator();
			Map.Entry entry = null;
			SubscriptionDetails sdObj = null;
			while(itemIdAndStatusSetIter.hasNext()){
				entry = (Map.Entry)itemIdAndStatusSetIter.next();
				lineItemId = Integer.parseInt((String)entry.getKey());
				if(log.isTraceEnabled()) log.trace("Processing item id:"+lineItemId);
				status = Integer.parseInt((String)entry.getValue());
				if(log.isTraceEnabled()) log.trace("New Status:"+status);
				sdObj = SubscriptionDetails.getSubscriptionDetails(lineItemId);
				offerings.add(sdObj.getOfferingID());				
			}
		}catch(Exception e){
			log.error("Exception getting offering Ids for request",e);
		}
		return offerings;
	}
	
	public Object deleteRequest(String NspPath, String ObjectID, 
			 String p_RequestID, String p_listType,
			 String p_AccountID, String p_BktNum, String p_BktSize)
	throws Exception
	{
		Vector<Object> content = new Vector<Object>();
		Object content2 = null;
		Hashtable<String, Object> info = new Hashtable<String, Object>();
		LoggedInUser usrObj = this.getUserObj();
		Account accObj = null;
		String accId = "";
		String accLabel = "";
		
		info.put("", "info");
		info.put("result", 1);
		info.put("request_id",p_RequestID);
		
		
		try{
			if(log.isTraceEnabled()) log.trace("In CRequest.deleteRequest...");
			
			//Get the request object...
			Request reqObj = Request.getRequest(Integer.valueOf(p_RequestID));
	
	    	if(!usrObj.hasAccessToRequest(reqObj)){
	    		throw new CommonException(1, "You do not have access rights to delete the request, "+p_RequestID);
	    	}
			
			Request.deleteRequest(usrObj, p_RequestID);
			
			int listType = Integer.parseInt(p_listType);
			
			if(listType == 0)  content2 = getRequestList("","",p_AccountID,p_BktNum,p_BktSize);
			if(listType == 2) content2 = getOpenRequests("","",p_BktNum,p_BktSize);
			if(listType == 3) content2 = getClosedRequests("","",p_BktNum,p_BktSize);
			if(listType == 1) content2 = getPendingActionList("","",p_AccountID,p_BktNum,p_BktSize, null, null);				
	
			usrObj  = this.getUserObj();
			String userID = usrObj.getUserID();				
			info.put("user_id",userID);
		
			accObj = usrObj.getRequestAccount();
			if ( accObj != null ){
				accId = accObj.getAccountID();
				accLabel = accObj.getLabel();
			} else if(log.isTraceEnabled()) log.trace("User, "+userID+", does not have an Account associated to it.");
			info.put("account_id",accId);	
			info.put("account_label", accLabel);
			
			String tenantId = usrObj.getLoggedInTenantID();
			info.put("tenant_id",tenantId);
			
			Tenant tenObj = usrObj.getLoggedInTenant();
			String tenantName = tenObj.getTenantName();
			info.put("tenant_name",tenantName);
			String parentTenantId = tenObj.getParentTenantID();
			if(parentTenantId == null) parentTenantId = tenantId;
			info.put("parent_tenant_id",parentTenantId);
			
		}catch(Exception ex){
			log.error("CREQ0015",ex);
			info.put("result", 0);
			info.put("result_msg", (ex.getMessage()==null)?"Error occured, please try again.":ex.getMessage());
			content.add(info);
			return content;
		}
		
		if(log.isTraceEnabled()) log.trace("Done CRequest.deleteRequest");
		
		return content2;
		
	}	//deleteRequest(...)
	
	
	
	public Object deleteRequestOnSearch(String NspPath, String ObjectID, 
			 String p_RequestID,String p_guiVals, 
			 String p_searchQry, String p_BktNum, String p_BktSize)
	{
		if(log.isTraceEnabled()){
			log.trace("In CRequest.deleteRequestOnSearch...");
			log.trace("p_RequestID:"+p_RequestID);
			log.trace("p_guiVals:"+p_guiVals);
			log.trace("p_searchQry:"+p_searchQry);
			log.trace("p_BktNum:"+p_BktNum);
			log.trace("p_BktSize:"+p_BktSize);			
		}		
		
		Vector<Object> content = new Vector<Object>();
		Tenant tenObj 	 	= null;
		Account accObj 		= null;
		LoggedInUser loggedInUsrObj = null;
		
		String userID          = "";
		String accountID       = "";
		String accLabel        = "";
		String tenantId        = "";
		String tenantName      = "";
		String tenantPath      = "";	
		String parentTenantId  = "";
		
		Vector<Object> vecRequestList 	= null;
		Vector<String> vecUserList 		= new Vector<String>();
		Vector<String> vecAccountList 	= new Vector<String>();		
		
		int iBktSize 					= 0;
		int iBktNum 					= 0;
		
		Hashtable<String, Object> info 	= new Hashtable<String, Object>();
		info.put("", "info");
		info.put("result", 1);
		info.put("request_id",p_RequestID);	
		info.put("gui_vals",p_guiVals);
		
		try{	

			loggedInUsrObj = this.getUserObj();
			Request req = Request.getRequest(Integer.valueOf(p_RequestID));
			
	    	if(!loggedInUsrObj.hasAccessToRequest( req ) ){
	    		throw new CommonException(1, "You do not have access rights to delete the request, "+p_RequestID);
	    	}			
			
			Request.deleteRequest(loggedInUsrObj, p_RequestID);			

			//get  user, account details
			userID  = loggedInUsrObj.getUserID();				
			vecUserList.add(userID);	

			//get tenant information
			tenantId   = loggedInUsrObj.getLoggedInTenantID();
			tenObj 	   = loggedInUsrObj.getLoggedInTenant();		
			
			tenantName     = tenObj.getTenantName();
			tenantPath     = tenObj.getPath();
			parentTenantId = tenObj.getParentTenantID();
			
			if(parentTenantId == null) parentTenantId = tenantId;
			
			//get account information			
			accObj = loggedInUsrObj.getRequestAccount();
			
			if ( accObj != null ){
				accountID = accObj.getAccountID();
				vecAccountList.add(accountID);		
				
				accLabel = accObj.getLabel();					
			}
			
			if(!Util.isEmpty(p_BktSize)){
				iBktSize = Integer.parseInt(p_BktSize);
			}			
			if(!Util.isEmpty(p_BktNum)){
				iBktNum = Integer.parseInt(p_BktNum);
			}					
			
			//Get the requests matching the search query
			vecRequestList = Request.getRequests(loggedInUsrObj,p_searchQry,iBktNum,iBktSize);
			
			info.put("account_id",accountID);				
			info.put("account_label", accLabel);
			info.put("tenant_id",tenantId);
			info.put("tenant_name",tenantName);
			info.put("tenant_path", tenantPath);
			info.put("parent_tenant_id",parentTenantId);			
			
			content.add(vecRequestList);						
			
			//Collect the requesting and requested-for users of the listed requests
			Iterator<Object> itrReq = vecRequestList.iterator();
		    HashSet<String> setUsers = new HashSet<String>();
		    Object vecObj = null;
			Request reqObj = null;
			String strReqByUserId = "";
			String strReqForUserId = "";
			while(itrReq.hasNext()){
				vecObj = itrReq.next();			 
				
				if( vecObj instanceof Request ){
					reqObj = (Request)vecObj;
					strReqByUserId = reqObj.getReqByUserId();
					setUsers.add(strReqByUserId);
					
					strReqForUserId = reqObj.getReqForUserId();
					if(!Util.isEmpty(strReqForUserId)){
						setUsers.add(strReqForUserId);	
					}					
				}
			}
			
			int userLen = setUsers.size();
			
			if( userLen > 0){	
				String[] userArray = setUsers.toArray(new String[setUsers.size()]);				
				List<User> usersList = ContactHelper.getUsers(userArray);

				content.add(usersList);
			}
			
		}catch(Exception ex){
			log.error("CREQ0015",ex);
			info.put("result", 0);
			info.put("result_msg", (ex.getMessage()==null)?"Error occured, please try again.":ex.getMessage());			
		}
		content.add(info);
		
		if(log.isTraceEnabled()) log.trace("Done CRequest.deleteRequestOnSearch ");
		
		return content;
		
	}	//deleteRequestOnSearch(...)
	
	/**
	 * add note for request
	 * @param NspPath
	 * @param ObjectID
	 * @param p_requestID
	 * @param p_offeringID
	 * @param p_requestItemID
	 * @param p_groupID
	 * @param p_noteText
	 * @param p_noteType
	 * @param hasattachment
	 * @return
	 */
	public Object addRequestNote(String NspPath, String ObjectID, 
			 String p_requestID, String p_offeringID, String p_requestItemID,
			 String p_groupID, String p_noteText, String p_noteType, String hasattachment){
		hasAttachments = Boolean.valueOf(hasattachment);
		return addRequestNote(NspPath, ObjectID, p_requestID, p_offeringID, p_requestItemID, p_groupID, p_noteText, p_noteType);
	}

	
	/**
	 * add request note
	 * @param NspPath
	 * @param ObjectID
	 * @param p_requestID
	 * @param p_offeringID
	 * @param p_requestItemID
	 * @param p_groupID
	 * @param p_noteText
	 * @param p_noteType
	 * @return
	 */
	public Object addRequestNote(String NspPath, String ObjectID, 
								 String p_requestID, String p_offeringID, String p_requestItemID,
								 String p_groupID, String p_noteText, String p_noteType){
		
		Vector<Object> content = null;
		Hashtable<String, Object> info = null;
		
		try{						
			if (!HtmlValidator.getInstance().validateContent(p_noteText, "requestnotes")){
				log.error("The note text entered is invalid.");
				return getRequestNotes(NspPath,ObjectID,p_requestID,"","","");				
			}			
			if("sClick".equalsIgnoreCase(p_noteType)){				
				AddSingleClickNotes(p_noteText,p_requestID, p_groupID);
			}else{
				if(log.isTraceEnabled()) log.trace("In CRequest.addRequestOfferingNote...");
				int noteType = 1;
				if(!Util.isEmpty(p_noteType)){
					noteType = Integer.parseInt(p_noteType);
				}
				
				addRequestNote(p_requestID, p_offeringID, p_requestItemID, p_groupID,  p_noteText, noteType, false);
			
			}
			return getRequestNotes(NspPath,ObjectID,p_requestID,"","","");			
		}catch(Exception ex){
			log.error("CREQ0015",ex);
			content = new Vector<Object>();
			info = new Hashtable<String,Object>();
			info.put("result", 0);
			info.put("result_msg", (ex.getMessage()==null)?"Error occured, please try again.":ex.getMessage());
			content.add(info);
		}
		
		return content;
	}
	// Delete request note
	public Object deleteRequestConversation(String NspPath, String ObjectID,  String p_notesId){
		Vector<Object> content = new Vector<Object>();
		Hashtable<String,Object> info = new Hashtable<String,Object>();
		if(log.isTraceEnabled()) log.trace("in deleteRequestConversation");
	
		try {
			if(Util.isEmpty(p_notesId)){
				throw new CommonException(1,"Note id can't be empty. ");
			}
			int p_nId = Integer.parseInt(p_notesId);
			Notes note =  NotesHelper.getNotesById(p_nId);
			if(note==null) {
				throw new CommonException(2,"Invalid input Note id.");
			}
			int requestId = note.getSourceID();
			// Check if the Request is access by user or not
			Request reqObj = Request.getRequest(requestId);
			if(reqObj==null || !this.getUserObj().hasAccessToRequest(reqObj)){
				throw new CommonException(3,"Not a valid Request Object / You do not have access rights to delete notes to the request, "+requestId);
			}
			if(log.isTraceEnabled()) log.trace("Deleting Note...");
			NotesHelper.deleteConversation(this.getUserObj(),p_nId);
			
			
			reqObj.setLoggedInUser(this.getUserObj());
			reqObj.save();
			
			info.put("result", "0");
			info.put("resultMsg", "success");
			
		} catch (CommonException ex){
			log.error("Exception in CRequest.deleteRequestConversation...",ex);
			info.put("result", ex.getExceptionCode());
			info.put("resultMsg", ex.getMessage());
		} catch (Exception e){
			
			log.error("Unkone Exception in CRequest.deleteRequestConversation...",e);
			info.put("result", "4");
			info.put("resultMsg", e.getMessage());
		}
		content.add(info);
		return content;
	}
	
	/**
	 * edit request note
	 * @param NspPath
	 * @param ObjectID
	 * @param p_requestID
	 * @param p_notesId
	 * @param p_noteText
	 * @param p_noteType
	 * @param hasAttachments
	 * @param deletedAttachmentsDBIds
	 * @return
	 */
	public Object editRequestNote(String NspPath, String ObjectID, 
			 String p_requestID, String p_notesId, String p_noteText, String p_noteType, String hasAttachments, String deletedAttachmentsDBIds){
		 if(log.isTraceEnabled()) log.trace("in editRequestNote");
		try {
			int requestId = -1;
			if(Util.isEmpty(p_requestID) || Util.isEmpty(p_notesId)){
				throw new CommonException(1,"Request ID is null ");
			}
			requestId = Integer.parseInt(p_requestID);
			
			// Check if the Request is access by user or not
			Request reqObj = Request.getRequest(requestId);
			if(reqObj == null){
				throw new CommonException(1,"Not a valid Request Object "+reqObj);
			}
				if(!this.getUserObj().hasAccessToRequest(reqObj)){
					throw new CommonException(1,"You do not have access rights to edit notes to the request, "+requestId);
				}
			
			
			int p_nId = Integer.parseInt(p_notesId);
			
			Notes note = NotesHelper.getNotesById(p_nId);
			if(note == null || note.getSourceID() != requestId){
				throw new CommonException(1,"Invalid input Note id for the request, "+requestId);
			}
			
			int noteType = 1; 
			if(!Util.isEmpty(p_noteType)){
				noteType = Integer.parseInt(p_noteType);
			}
			
			if(log.isTraceEnabled()) log.trace("Editing Note...");
			
			Notes.editNoteByNotesId(p_nId, p_noteText, noteType, Boolean.valueOf(hasAttachments), Util.convertStringToVector(',', deletedAttachmentsDBIds));
			
			reqObj.setLoggedInUser(this.getUserObj());
			reqObj.save();
			
		} catch (Exception ex) {
			log.error("Exception in CRequest.editRequestNote..."+ex.getMessage());
		}
		
		return null;
	 }
	/* Edit request notes */
	public Object editRequestNote(String NspPath, String ObjectID, 
			 String p_requestID, String p_notesId, String p_noteText, String p_noteType){
		return editRequestNote(NspPath, ObjectID, 
				 p_requestID,  p_notesId,  p_noteText, p_noteType, null, null);
		
	}
	// Adds each note of the JSON "notes" array; important ones get note type 2
	private void AddSingleClickNotes(String notesContents, String p_requestID, String groupId ) {
		try {
			JSONObject obj = new JSONObject(notesContents);
		 	JSONArray objarray = obj.getJSONArray("notes");
		 	
			for(int i=0; i<objarray.length();i++){
				JSONObject noteObj = objarray.getJSONObject(i);
				int noteType = 1;
				if(noteObj.getString("importance").equalsIgnoreCase("true")){
					noteType = 2;
				}
				addRequestNote(p_requestID, noteObj.getString("offeringId"),
					noteObj.getString("itemId"),groupId,
					noteObj.getString("note"),noteType ,true);
			}
		} catch (JSONException e) {
			 log.error("Error in parsing Json",e);
		}
	}
	/* Checks whether the request has any subscription details */
	public Object checkSubscriptionStatus(String NspPath, String ObjectID, 
			 String p_requestID)
	throws Exception{
		Vector<Object> content = new Vector<Object>();
		Hashtable<String,Object> info = new Hashtable<String,Object>();
		Vector<SubscriptionDetails> sdObj = SubscriptionDetails.getSubscriptionDetailsByRequest(Integer.parseInt(p_requestID));
		if(sdObj.size() > 0){
			info.put("result", "0");
			info.put("resultMsg", "success");
		}else{
			info.put("result", "4");
			info.put("resultMsg", "Failed");			
		}
		content.add(info);
		return content;

	}

	
	/**
	 * add note
	 * @param p_requestID
	 * @param p_offeringID
	 * @param p_requestItemID
	 * @param p_groupID
	 * @param p_noteText
	 * @param p_noteType
	 * @param sClick
	 */
	private void addRequestNote(String p_requestID, String p_offeringID, String p_requestItemID,
							    String p_groupID, String p_noteText, int p_noteType, boolean sClick){
		
		try {
			
			int requestId = -1;
			if(!Util.isEmpty(p_requestID))
				requestId = Integer.parseInt(p_requestID);
			
			// Check if the Request is access by user or not
			Request reqObj = Request.getRequest(requestId);
			if(!this.getUserObj().hasAccessToRequest(reqObj)){
				throw new CommonException(1,"You do not have access rights to add notes to the request, "+requestId);
			}
			
			int offeringId = -1;
			if(!Util.isEmpty(p_offeringID))
				offeringId = Integer.parseInt(p_offeringID);
			
			int requestItemId = -1;
			if(!Util.isEmpty(p_requestItemID))
				requestItemId = Integer.parseInt(p_requestItemID);
			
			int groupId = -1;
			if(!Util.isEmpty(p_groupID))
				groupId = Integer.parseInt(p_groupID);
				
			// Add an offering note when no item is given, otherwise an item note
			if(requestItemId==-1){
				
				addRequestOfferingNote(requestId, offeringId, groupId, p_noteText, p_noteType, sClick);
			}else{
				if(sClick){
					addRequestItemNote(requestId, requestItemId, p_noteText, p_noteType, sClick);
				}else{
					addRequestItemNote(requestItemId, p_noteText, p_noteType, sClick);
				}
			}			
			
		}catch(Exception ex){
			log.error("Exception in CRequest.addRequestItemNote...");
		}
	}
	
	/**
	 * add request item notes
	 * @param p_requestItemID
	 * @param p_noteText
	 * @param p_noteType
	 * @param sClick
	 * @throws Exception
	 */
	private void addRequestItemNote(int p_requestItemID, String p_noteText, int p_noteType, boolean sClick) throws Exception{

		if(log.isTraceEnabled()) log.trace("In CRequest.addRequestItemNote...");
		
		SubscriptionDetails sdObj = SubscriptionDetails.getSubscriptionDetails(p_requestItemID);
		if(sdObj!=null){
			User usrObj = this.getUserObj();
			sdObj.addRequestItemNote(usrObj, p_noteText, p_noteType, sClick, hasAttachments);
		}
		
		if(log.isTraceEnabled()) log.trace("Done CRequest.addRequestItemNote");
	}
	
	/**
	 * add request item notes
	 * @param p_requestId
	 * @param p_requestItemID
	 * @param p_noteText
	 * @param p_noteType
	 * @param sClick
	 * @throws Exception
	 */
	private void addRequestItemNote(int p_requestId, int p_requestItemID, String p_noteText, int p_noteType, boolean sClick) throws Exception{
		
		if(log.isTraceEnabled()) log.trace("In CRequest.addRequestItemNote with requestId...");
		
		SubscriptionDetails sdObj = SubscriptionDetails.getSubscriptionDetails(p_requestItemID, p_requestId);
		if(sdObj!=null){
			User usrObj = this.getUserObj();
			sdObj.addRequestItemNote(usrObj, p_noteText, p_noteType, sClick, hasAttachments);
		}
		
		if(log.isTraceEnabled()) log.trace("Done CRequest.addRequestItemNote with requestId");					

	}

	/**
	 * get request notes
	 * @param NspPath
	 * @param ObjectID
	 * @param p_requestID
	 * @param p_offeringID
	 * @param p_requestItemID
	 * @param p_groupID
	 * @return
	 * @throws Exception
	 */
	public Object getRequestNotes(String NspPath, String ObjectID, 
			 String p_requestID, String p_offeringID, String p_requestItemID, String p_groupID) throws Exception{
		
		if ("portal".equalsIgnoreCase(NspPath))
		{
			if (Util.isEmpty(p_requestItemID))
			{
				return getRequestOfferingNotes(NspPath, ObjectID, p_requestID, p_offeringID, p_groupID);
			}
			else
			{
				return getRequestOfferingAndItemNotes(NspPath, ObjectID, p_requestItemID);
			}
		}
		else
		{
			if(Util.isEmpty(p_offeringID) && Util.isEmpty(p_requestItemID)){
				return getAllRequestNotes(NspPath, ObjectID, p_requestID);
			}else if(Util.isEmpty(p_requestItemID)){
				return getRequestOfferingNotes(NspPath, ObjectID, p_requestID, p_offeringID, p_groupID);
			}else{
				return getRequestItemNotes(NspPath, ObjectID, p_requestItemID);
			}			
		}
	}
	
	/**
	 * add request offering note
	 * @param p_requestID
	 * @param p_offeringID
	 * @param p_groupID
	 * @param p_noteText
	 * @param p_noteType
	 * @param sClick
	 * @throws Exception
	 */
	private void addRequestOfferingNote(int p_requestID, int p_offeringID, int p_groupID,
										String p_noteText, int p_noteType, boolean sClick) throws Exception{
		
		Request reqObj = Request.getRequest(p_requestID);		
		String accId = reqObj.getReqForAccountId();
		User usrObj = this.getUserObj();
		Notes.addNote(5, p_requestID, p_offeringID, -1, 
					  p_groupID, p_noteText, p_noteType, accId, 
					  usrObj, reqObj.getDomain(), sClick, hasAttachments);
	}	
		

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

	/**
	 * Same as the full overload with ignoreCartItems false, so the user's existing cart request is
	 * looked up and reused.
	 */
	public Object saveWebStoreRequest(String NspPath, String ObjectID, String p_RequestData, String p_RequestValuesData, String p_RequestValuesDataType, String p_RequestFormData, String p_RequestFormDataType,
			String p_addedOfferings, String p_removedOfferings, String p_addedItems, String p_removedItems, boolean p_returnRequestObject, boolean p_returnCountInfo, boolean p_submitRequest) {
		
		return saveWebStoreRequest(NspPath, ObjectID, p_RequestData, p_RequestValuesData, p_RequestValuesDataType, p_RequestFormData, p_RequestFormDataType, p_addedOfferings, p_removedOfferings,
				p_addedItems, p_removedItems, p_returnRequestObject, p_returnCountInfo, p_submitRequest, false);
	}

	/**
	 * Saves the user's web store request and returns a Vector. It may hold the header, items,
	 * notes, access control and form data, and always ends with the info table. The save runs
	 * fully in this call, unlike saveWebStoreRequestAsynchronous.
	 */
	public Object saveWebStoreRequest(String NspPath, String ObjectID, String p_RequestData, String p_RequestValuesData, String p_RequestValuesDataType, String p_RequestFormData, String p_RequestFormDataType,
			String p_addedOfferings, String p_removedOfferings, String p_addedItems, String p_removedItems, boolean p_returnRequestObject, boolean p_returnCountInfo, boolean p_submitRequest,
			boolean ignoreCartItems) {

		if(log.isTraceEnabled()) {
			log.trace("In saveWebStoreRequest...");
			log.trace("p_RequestData=" + p_RequestData);
			log.trace("p_RequestValuesData=" + p_RequestValuesData);
			log.trace("p_RequestValuesDataType=" + p_RequestValuesDataType);
			log.trace("p_RequestFormData=" + p_RequestFormData);
			log.trace("p_RequestFormDataType=" + p_RequestFormDataType);
			log.trace("p_addedOfferings=" + p_addedOfferings);
			log.trace("p_removedOfferings=" + p_removedOfferings);
			log.trace("p_addedItems=" + p_addedItems);
			log.trace("p_removedItems=" + p_removedItems);
		}

		IDataSource db = null;
		Vector<Object> content = new Vector<Object>();
		Request reqHeaderObj = null;
		LoggedInUser usrObj = null;
		Account accObj = null;
		String accId = "";
		String accLabel = "";
		String nullStr = "null";
		
		Hashtable<String, Object> info = new Hashtable<String, Object>();
		info.put("", "info");
		info.put("result", Constants.INTEGER_ONE);

		try {
			db = BillingManager.getBillingDB(BillingManager.getDomain());
			usrObj = getUserObj();
			accObj = usrObj.getRequestAccount(usrObj.getLoggedInTenantID());

			String userId = usrObj.getUserID();

			Request webStoreRequest = ignoreCartItems ? null : Request.getWebStoreRequest(accObj, false);
			//Check whether the user is allowed to add a request.
			Hashtable<String,Object> accessControlHT = Request.accessControl(usrObj, webStoreRequest, true);
			Integer addRequestAccessControl  = (Integer)(accessControlHT.get("add_request"));
			if(addRequestAccessControl.equals(Request.ACCESS_DENIED)){
				throw new CommonException(1, "User, " + usrObj.getUserID() + ", is denied access to save request");
			}else{
				if(log.isTraceEnabled()){
					log.trace("User is allowed to save Request ");
				}
			}	                
			BillingConfig bc = new BillingConfig();
			BillingConfigObject billCfgObj = null;

			//add delegation info without passing a request and without changing context
			addServiceRequestDelegationInfoAndChangeContext(info, null, false);

			String catalogBU = BillingConfig.getCatalogBusinessUnit(this.getTenantObj(), true);			

			boolean allowOnlyOneOfferingPerRequest = false;

			//disable add if cart has entry and allow_only_one_offering_per_request is set to true 
			billCfgObj = bc.getBillingConfigObject(catalogBU, "request", "allow_only_one_offering_per_request");	    	

			if (billCfgObj != null){
				allowOnlyOneOfferingPerRequest = billCfgObj.getValueAsBoolean();
			}
			info.put("allow_only_one_offering_per_request", allowOnlyOneOfferingPerRequest);

			// When only one offering per request is allowed and the cart already holds line items,
			// the added items are silently dropped. Removals and other changes are still applied.
			if(allowOnlyOneOfferingPerRequest && webStoreRequest!=null && webStoreRequest.getRequestLineItemsInCart().size()>0){
				p_addedItems="";
			}

			// isNew must be taken before saveRequestHeader runs, because it alone decides below
			// whether a create event or a change/delete event is posted. With ignoreCartItems set,
			// webStoreRequest is null, so the save always counts as new.
			boolean isNew = (webStoreRequest==null);
			Request webStrReqObj = Request.saveRequestHeader(usrObj, accObj, p_RequestData, p_RequestValuesData, p_RequestValuesDataType, accessControlHT, ignoreCartItems);

			// The header is committed on its own before any line-item work. If a later step
			// throws, the catch blocks below do not roll back, so the header stays saved and the
			// caller still gets result 0.
			db.commit();

			int requestID = webStrReqObj.getRequestID();

			// Subscription changes, attachment and note cleanup, and change-order events run only
			// when at least one of the four offering or item lists is non-empty.
			if (!Util.isEmpty(p_addedOfferings) || !Util.isEmpty(p_removedOfferings) || !Util.isEmpty(p_addedItems) || !Util.isEmpty(p_removedItems)) {

				Account acctObj2 = Account.getAccount(webStrReqObj.getReqForAccountId());

				saveRequestSubscription(NspPath, ObjectID, acctObj2.getAccountID(), acctObj2.getTenantID(), webStrReqObj, p_addedOfferings, p_removedOfferings, p_addedItems, p_removedItems);

				// Attachments and notes are removed using the same ids as p_removedItems.
				removeAttachmentsBySubscriptionIds(p_removedItems, webStrReqObj, usrObj);
				removeNotesBySubscriptionIds(p_removedItems, webStrReqObj, usrObj);

				//send change order notification event

				Iterator i = Util.getArgs(p_addedItems).iterator();
				// Added items are a list of argument groups, and within each group only
				// sub-arguments named offering_id (in any case) are acted on.
				while (i.hasNext()) {
					String args = (String)i.next();
					Iterator oi = Util.getSubArgs(args).iterator();

					while (oi.hasNext()) {

						String item = (String)oi.next();
						String itemName = Util.getArgName(item);
						String itemValue = Util.getArgValue(item);

						if (itemName.equalsIgnoreCase("offering_id")) {

							Offerings offering = ServiceOfferingHelper.getOffering(itemValue);
							// The default name is only filled in while the request name is empty.
							// Each offering_id entry still posts its own created event, so a
							// repeated offering posts twice.
							if(webStrReqObj.getName().equalsIgnoreCase("")) {
								String requestName = getDefaultRequestName(offering, usrObj,  getTenantObj(), webStrReqObj);
								if (!requestName.equalsIgnoreCase("")) {
									webStrReqObj.setName(requestName);
								}

							}
							webStrReqObj.postChangeOrderEvent(userId, offering, "OBJECT_CREATED");
						}
					}
				}
				
				// A failure to attach reservation ids is printed and ignored, so the save and the
				// removal events still go ahead.
				try{
					new ReservationManagerOperations().updateFormRateItemsWithRMReservationIDs(db, requestID);
				}catch(Exception e){
					e.printStackTrace();
				}

				i = Util.getArgs(p_removedItems).iterator();
				while (i.hasNext()) {

					// Each removed item must be a plain integer subscription id. A non-numeric one
					// throws NumberFormatException, which is reported through the generic catch
					// with error_code 0 after the header is already committed.
					SubscriptionDetails sd = SubscriptionDetails.getSubscriptionDetails(Integer.parseInt((String)i.next()));

					Offerings offering = ServiceOfferingHelper.getOffering(sd.getOfferingID());
					webStrReqObj.postChangeOrderEvent(getUserID(), offering, "OBJECT_DELETED");
				}
			}
			// This flag is read here but only put into info further down, together with
			// allow_row_level_notes.
			billCfgObj = bc.getBillingConfigObject(catalogBU, "request", "allow_row_level_attachments");		    	
			boolean allowRowLevelAttachments = false;
			if (billCfgObj != null)
			{
				allowRowLevelAttachments = billCfgObj.getValueAsBoolean();
			}

			if (!Util.isEmpty(p_RequestFormData)) {
				// Form data is saved before submission, so submitRequest runs with the forms
				// already stored.
				saveRequestMultiForms(requestID, p_RequestFormData, p_RequestFormDataType, true, ignoreCartItems);
			}            

			if (p_submitRequest) {
				if(log.isTraceEnabled())
					log.trace("Submitting WebStore Request...:" + webStrReqObj);

				webStrReqObj.submitRequest(usrObj);
			}
			// This second commit covers the subscriptions, forms and submission done since the
			// header commit. The event, form-subscription processing and post-submit thread below
			// all run after it.
			db.commit();

			info.put("request_id", requestID);

			String eType, eId;
			if (isNew)
			{
				eType = "OBJECT_CREATED";
				eId = "REQ_CREATE";
			}
			else
			{
				// For an existing request, status 0 after saving is reported as a deletion
				// (REQ_DELETE). Any other status is reported as a change.
				if(webStrReqObj.getStatus()== 0)
				{
					eId = "REQ_DELETE";
					eType = "OBJECT_DELETED";
				}
				else 
				{	
					eType = "OBJECT_CHANGED";
					eId = "REQ_CHANGE";
				}
			}

			webStrReqObj.postEvent(eType, "LOGICAL", false, eId);
			
			if (!Util.isEmpty(p_RequestFormData)) {
				this.setReservationSubscription(requestID);
				this.processNonReservationFormSubscription(requestID);
				this.setFormSpecifiedSubscriptionByFormFieldEffective(requestID);
			}

			if (p_submitRequest) {
				// The post-submit thread is started only after the commit and the event, and only
				// when submitting.
				webStrReqObj.startRequestPostSubmitThread(usrObj);
			}

			if (p_returnRequestObject)
			{
				reqHeaderObj = Request.getRequestHeader(webStrReqObj, usrObj, true);
				content.add(reqHeaderObj);
				content.add(getRequestItems(webStrReqObj));
			}

			if (p_returnCountInfo) {
				content.add(getRequestNotes(NspPath, ObjectID, Integer.toString(requestID),"","","")); 
				info.put("attachment_count", getRequestAttachmentCount(requestID));
			}

			int webStrStatus = webStrReqObj.getStatus();
			info.put("request_status", webStrStatus);

			String userID = usrObj.getUserID();
			info.put("user_id", userID);

			if(accObj != null) {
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
			String tenantName = tenObj.getTenantName();
			info.put("tenant_name", tenantName);

			billCfgObj = bc.getBillingConfigObject(catalogBU, "request", "default_show_service_detail_on_approval_ui");
			boolean defaultShowSvcDetailsOnApprovalUI = false;
			if (billCfgObj != null){
				defaultShowSvcDetailsOnApprovalUI = billCfgObj.getValueAsBoolean();
			}
			info.put("default_show_service_detail_on_approval_ui", defaultShowSvcDetailsOnApprovalUI);


			String parentTenantId = tenObj.getParentTenantID();
			// A tenant with no parent reports its own id as parent_tenant_id.
			if(parentTenantId == null)
			{
				parentTenantId=tenantId;
			}
			info.put("parent_tenant_id", parentTenantId);

			String userCommonName = usrObj.getCommonName();
			info.put("user_cn", userCommonName);

			String[] userAddress = usrObj.getAddress();
			int userAddrLen = userAddress.length;
			if(log.isDebugEnabled())
			{ 
				log.debug("userAddress=" + Arrays.asList(userAddress));
				log.debug("userAddrLen=" + userAddrLen);
			}
			String addressTag;
			String addressVal;
			String user_address = "user_address";
			// Address lines become user_address1 to user_addressN, numbered from one. For example,
			// two lines give user_address1 and user_address2, and an empty array adds no keys.
			for(int count=0;userAddrLen>count; count++)
			{
				addressTag = user_address+(count+1);
				addressVal = userAddress[count];
				if(log.isTraceEnabled())
				{
					log.trace("addressTag = " + addressTag +", userAddrLen["+count+"] = " + addressVal);
				}
				info.put(addressTag, addressVal);
			}

			String userCity = usrObj.getCity();
			info.put("user_city", userCity);

			String userState = usrObj.getState();
			// A state stored as the literal text "null" is returned as an empty string. Other
			// fields are passed through unchanged.
			if(userState.equalsIgnoreCase(nullStr))
			{
				userState="";
			}
			info.put("user_state", userState);

			String userCountry = usrObj.getCountry();
			info.put("user_country", userCountry);

			String userZip = usrObj.getPostalCode();
			info.put("user_zipcode", userZip);

			//returning the service request business unit level billing configuration 
			// parameters.
			billCfgObj = bc.getBillingConfigObject(catalogBU,"request","allow_row_level_notes");		    	
			boolean allowRowLevelNotes = false;
			if (billCfgObj != null)
			{
				allowRowLevelNotes = billCfgObj.getValueAsBoolean();
			}
			info.put("allow_row_level_notes", allowRowLevelNotes);	

			info.put("allow_row_level_attachments", allowRowLevelAttachments);	

			// The allowed extensions are sent as the toString form of the ESAPI collection, not as
			// a list.
			String valid_extensions_as_attachments = ESAPI.securityConfiguration().getAllowedFileExtensions().toString();
			info.put("valid_extensions_as_attachments", valid_extensions_as_attachments);

			billCfgObj = bc.getBillingConfigObject(catalogBU,"request", "display_form_headers");		    	
			boolean displayFormHeaders = false;
			if (billCfgObj != null){
				displayFormHeaders = billCfgObj.getValueAsBoolean();
			}
			info.put("display_form_headers", displayFormHeaders);

			info = addServiceDeskInfo(info);

			//return access control in the request
			if(reqHeaderObj!=null && reqHeaderObj.get("access_control")!=null)
				content.add(reqHeaderObj.get("access_control"));
			else
				content.add(Request.accessControl(usrObj, webStrReqObj, true));

			content.add(getFDFormData(null,usrObj,getTenantObj(), webStrReqObj, true));

		} catch (CommonException commonEx) {

			// A CommonException reports its own code. Any other exception reports error_code 0,
			// which cannot be told apart from a CommonException whose code is 0.
			log.error(commonEx.getMessage());
			info.put("result", Constants.INTEGER_ZERO);
			info.put("error_code", commonEx.getExceptionCode());

		} catch (Exception ex) {
			log.error("CREQ0015", ex);
			info.put("result", Constants.INTEGER_ZERO);
			info.put("error_code", Constants.INTEGER_ZERO);
		}
		
		// info is always the last element of content, on success and on failure, so callers can
		// read it from the end.
		content.add(info);

		if(log.isTraceEnabled()){
			log.trace("Done saveWebStoreRequest");
		}

		return content;
	}

	/**
	 * Saves and commits only the header synchronously, then queues the remaining work and returns
	 * without waiting for it. info therefore carries request_id but none of the user, tenant or
	 * config fields, and content holds at most the header.
	 */
	public Object saveWebStoreRequestAsynchronous(String NspPath, String ObjectID, String p_RequestData, String p_RequestValuesData, String p_RequestValuesDataType, String p_RequestFormData, String p_RequestFormDataType,
			String p_addedOfferings, String p_removedOfferings, String p_addedItems, String p_removedItems, boolean p_returnRequestObject, boolean p_returnCountInfo, boolean p_submitRequest, boolean ignoreCartItems) {

		if (log.isTraceEnabled()) {
			log.trace("In saveWebStoreRequest...");
			log.trace("p_RequestData=" + p_RequestData);
			log.trace("p_RequestValuesData=" + p_RequestValuesData);
			log.trace("p_RequestValuesDataType=" + p_RequestValuesDataType);
			log.trace("p_RequestFormData=" + p_RequestFormData);
			log.trace("p_RequestFormDataType=" + p_RequestFormDataType);
			log.trace("p_addedOfferings=" + p_addedOfferings);
			log.trace("p_removedOfferings=" + p_removedOfferings);
			log.trace("p_addedItems=" + p_addedItems);
			log.trace("p_removedItems=" + p_removedItems);
		}

		IDataSource db = null;
		Vector<Object> content = new Vector<Object>();
		Request reqHeaderObj = null;
		LoggedInUser usrObj = null;
		Account accObj = null;
		String accId = "";
		String accLabel = "";
		String nullStr = "null";

		Hashtable<String, Object> info = new Hashtable<String, Object>();
		info.put("", "info");
		info.put("result", Constants.INTEGER_ONE);

		try {
			db = BillingManager.getBillingDB(BillingManager.getDomain());
			usrObj = getUserObj();
			accObj = usrObj.getRequestAccount(usrObj.getLoggedInTenantID());

			Request webStoreRequest = ignoreCartItems ? null : Request.getWebStoreRequest(accObj, false);
			//Check whether the user is allowed to add a request.
			Hashtable<String,Object> accessControlHT = Request.accessControl(usrObj, webStoreRequest, true);
			Integer addRequestAccessControl  = (Integer)(accessControlHT.get("add_request"));
			if(addRequestAccessControl.equals(Request.ACCESS_DENIED)){
				throw new CommonException(1, "User, " + usrObj.getUserID() + ", is denied access to save request");
			}else{
				if(log.isTraceEnabled()){
					log.trace("User is allowed to save Request ");
				}
			}	                
			BillingConfig bc = new BillingConfig();
			BillingConfigObject billCfgObj = null;

			//add delegation info without passing a request and without changing context
			addServiceRequestDelegationInfoAndChangeContext(info, null, false);

			String catalogBU = BillingConfig.getCatalogBusinessUnit(this.getTenantObj(), true);			

			boolean allowOnlyOneOfferingPerRequest = false;

			//disable add if cart has entry and allow_only_one_offering_per_request is set to true 
			billCfgObj = bc.getBillingConfigObject(catalogBU, "request", "allow_only_one_offering_per_request");	    	

			if (billCfgObj != null){
				allowOnlyOneOfferingPerRequest = billCfgObj.getValueAsBoolean();
			}
			info.put("allow_only_one_offering_per_request", allowOnlyOneOfferingPerRequest);

			if(allowOnlyOneOfferingPerRequest && webStoreRequest!=null && webStoreRequest.getRequestLineItemsInCart().size()>0){
				p_addedItems="";
			}


			Request webStrReqObj = Request.saveRequestHeader(usrObj, accObj, p_RequestData, p_RequestValuesData, p_RequestValuesDataType, accessControlHT, ignoreCartItems);

			db.commit();

			int requestID = webStrReqObj.getRequestID();

			//the remaining processing is queued and done asynchronously
			RequestObject cmd = new RequestObject(p_addedOfferings, p_removedOfferings, p_addedItems, p_removedItems,
					NspPath, ObjectID, Account.getAccount(webStrReqObj.getReqForAccountId()), webStrReqObj, usrObj, webStrReqObj.getRequestID(),
					p_RequestFormData, p_RequestFormDataType, ignoreCartItems, p_submitRequest, getContext(), webStoreRequest, webStrReqObj.getStatus(), 1);
			// The queue manager is fetched from the Spring context on every call.
			RequestQueueManager rqManager = (RequestQueueManager) SpringApplicationContext.getBean("requestQueueManager");
			rqManager.sendCommand(cmd);

			info.put("request_id", requestID);

			if (p_returnRequestObject)
			{
				reqHeaderObj = Request.getRequestHeader(webStrReqObj, usrObj, true);
				content.add(reqHeaderObj);
			}

		} catch (CommonException commonEx) {

			log.error(commonEx.getMessage());
			info.put("result", Constants.INTEGER_ZERO);
			info.put("error_code", commonEx.getExceptionCode());

		} catch (Exception ex) {
			log.error("CREQ0015", ex);
			info.put("result", Constants.INTEGER_ZERO);
			info.put("error_code", Constants.INTEGER_ZERO);
		}

		content.add(info);

		if(log.isTraceEnabled()){
			log.trace("Done saveWebStoreRequest");
		}

		return content;
	}

	/**
	 * Saves the cart as a request in two committed steps. A failure in the second step rolls back
	 * only what was not yet committed.
	 */
	public Object saveCartAsRequest(String NspPath, String ObjectID, String p_RequestData, String p_RequestValuesData, String p_RequestValuesDataType, String p_RequestFormData, String p_RequestFormDataType) {

		if(log.isTraceEnabled()){
			log.trace("In saveCartAsRequest... ");  
			log.trace("p_RequestData=" + p_RequestData);
			log.trace("p_RequestValuesData=" + p_RequestValuesData);
			log.trace("p_RequestValuesDataType=" + p_RequestValuesDataType);
		}

		IDataSource db = null;
		Vector<Object> content = new Vector<Object>();
		Request webStrReqObj = null;
		LoggedInUser loggedInUsrObj = null;

		Hashtable<String, Object> info = new Hashtable<String, Object>();
		info.put("", "info");
		// Plain ints are used here, while the other methods use the Constants values.
		info.put("result", 1);

		try
		{
			loggedInUsrObj = getUserObj();
			db = BillingManager.getBillingDB(BillingManager.getDomain());

			Hashtable<String,Object> accessControlHT = Request.accessControl(loggedInUsrObj, true);			

			webStrReqObj = Request.saveWebStoreRequest(loggedInUsrObj, loggedInUsrObj.getRequestAccount(), p_RequestData, p_RequestValuesData, p_RequestValuesDataType, accessControlHT);
			db.commit();

			webStrReqObj.saveCartAsRequest(loggedInUsrObj);
			db.commit();

		}
		catch (Exception ex)
		{
			log.error("CREQ0015", ex);
			if (db != null)
				db.rollback();

			info.put("result", 0);
			// A fallback message is used when the exception carries none.
			info.put("result_msg", ex.getMessage() == null ? "Error occured, please try again." :  ex.getMessage());
		}

		content.add(info);

		if(log.isTraceEnabled()){
			log.trace("In saveCartAsRequest...DONE");
		}

		//no request was saved, the error is already in info
		if (webStrReqObj == null) {
			return content;
		}

		// The form steps run after info has already been added to content. A failure here still
		// reaches the caller, because content holds the same info table.
		int requestID = webStrReqObj.getRequestID();
		try {
			if (!Util.isEmpty(p_RequestFormData)) {
				// This call uses the four-argument saveRequestMultiForms, without the
				// ignoreCartItems flag.
				saveRequestMultiForms(requestID, p_RequestFormData, p_RequestFormDataType,true);

				this.setReservationSubscription(requestID);
				this.processNonReservationFormSubscription(requestID);
				this.setFormSpecifiedSubscriptionByFormFieldEffective(requestID);
			}
		} catch (CommonException commonEx) {

			log.error(commonEx.getMessage());
			info.put("result", Constants.INTEGER_ZERO);
			info.put("error_code", commonEx.getExceptionCode());

		} catch (Exception ex) {
			log.error("CREQ0015", ex);
			info.put("result", Constants.INTEGER_ZERO);
			info.put("error_code", Constants.INTEGER_ZERO);
		}		

		return content;
	}

	public Object emptyCart(String NspPath, String ObjectID)
	{
		LoggedInUser userObj = getUserObj();
		// Empties the cart of the logged-in user's request account.
		return Request.emptyCart(userObj, userObj.getRequestAccount());
	}

	public Object getCount(String NspPath, String ObjectID) {
		// Counts against the logged-in user's request account.
		return getCount(getUserObj().getRequestAccount());
	}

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

			vecRequestList = Request.getRequests(loggedInUsrObj,p_searchQry,iBktNum,iBktSize);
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

/**
 * Returns a Vector holding one Hashtable whose OFFERINGS entry lists each offering
 * of the request with its rows and items, followed by an INFO map and the
 * pending action groups of the logged in user.
 * A service_desk entry holds the request level tickets, if there are any.
 * @return  the vector of request items
 */
  protected Vector<Hashtable<String, Vector<Map<String, Object>>>> getRequestItems(Request reqObj, String emailVersion,
       boolean displayL10n, boolean selfservice) throws Exception {
    if (log.isTraceEnabled()){
      log.trace(" In getRequestItems");
      log.trace(" In getRequestItems selfservice="+selfservice);
    }
    boolean restrictedAssigneeView = isConfigEnabled(BillingConfig.
        getCatalogBusinessUnit(getTenantObj(), true), "restrict_assignee_view");
    if (log.isTraceEnabled()){
        log.trace("restrictedAssigneeView="+restrictedAssigneeView);
        log.trace("selfservice="+selfservice);
    }
    String formSds = "";
    String reservationSds = "";
    String stuckMessages=null;
    int currentRequestStatus = reqObj.getStatus();
    int requestID = reqObj.getRequestID();
    IDataSource db = BillingManager.getBillingDB(BillingManager.getDomain());
    boolean checkResourceTables = ShouldResourceRecordsBeChecked(requestID, db);

    // The old status is looked up against 3000, or against 5000 when the request is currently at
    // 5000. Either way it feeds isPendingActionsAllowed.
    int oldRequestStatus = reqObj.getRequestOldStatus(requestID, 3000);
    if(reqObj.getStatus() == 5000) {
    	oldRequestStatus = reqObj.getRequestOldStatus(requestID, 5000);
    }

    boolean isPendingActionsAllowed = isPendingActionsAllowed(
        currentRequestStatus, oldRequestStatus);
    LoggedInUser loggedInUserObj = getUserObj();
    String loggedInUserID = loggedInUserObj.getUserID();
    boolean loggedInUserIsSuperUser = UserAuthorizationHelper.hasAccessToRequestProxyAction(loggedInUserObj.getLoggedInTenant(), loggedInUserObj.getRoles());
    Iterator<?> itrReqPendingActions = null;
    Iterator<?> itrReqPendingActions2 = null;
    // A super user reads every pending action of the request. Other users read their own actions
    // plus those added by addDelegatedPendingActions.
    if(loggedInUserIsSuperUser) {
        itrReqPendingActions = RequestPendingAction.getPendingActions(reqObj,
    			    "object_id,object_group_id");
    }else {
    	    itrReqPendingActions = RequestPendingAction.getPendingActions(loggedInUserObj,
    			    reqObj, "object_id,object_group_id");
    	    itrReqPendingActions = addDelegatedPendingActions(reqObj, itrReqPendingActions);
    	    if(!selfservice && !loggedInUserIsSuperUser){
            if (log.isTraceEnabled()){
                log.trace("Populating itrReqPendingActions2 as loggedinuser is neither self nor super");
            }
    	    	itrReqPendingActions2 = RequestPendingAction.getActions(loggedInUserObj,
			    reqObj, -1, false, "");
            itrReqPendingActions2 = addDelegatedPendingActions(reqObj, itrReqPendingActions2);
    	    }else{
            if (log.isTraceEnabled()){
                log.trace("Skip Populating itrReqPendingActions2 as loggedinuser is either self or super");
            }
    	    }
    }
    RequestPendingAction rpaObj = null;
    int currentObjectID = -1;
    int currentObjectGroupID = -1;
    String currentRPAGroupID = null;
    String currentRPAUserID = null;
    String currentRPAUserCommonName = null;
    int currentRPAStatus = -1;

    int processingObjectID = -1;
    int processingObjectGroupID = -1;
    Hashtable sdHT =  new Hashtable();
    HashMap<String, Object> hmRequestItemPendingAction = null;
    HashMap<String, Object> hmRequestItemPendingActionInfo = null;
    Vector<HashMap<String, Object>> vecRequestItemPendingActions = new Vector<HashMap<String, Object>>();
    HashMap<String, Vector<HashMap<String, Object>>> hmRequestItemPendingActions = new HashMap<String, Vector<HashMap<String, Object>>>();
    String hashMapKey = null;
    boolean enableTakeReturn = false;
    boolean enableTransfer = false;
    boolean enableDelegate = false;
    boolean containsPendingActionAssignedToGroup = false;
    boolean containsDelegatedPendingAction = false;
    int pendingActionOwnershipType = 0;
    boolean includesPendingActionsToOverride = false;
    Vector<?> loggedInUserEIAMGroups = loggedInUserObj.getEiamGroups();
    Vector pGrpVec = new Vector();
    Hashtable lpGrpHT = new Hashtable();
    // Each of the user's groups becomes a map tagged GROUP under the "" key, and the list is sent
    // with the offerings at 972.
    for (int i = 0; i < loggedInUserEIAMGroups.size(); i++){
      Hashtable<String, String> pgrpHT = new Hashtable<String, String>();
      pgrpHT.put("", "GROUP");
      pgrpHT.put("group_id", loggedInUserEIAMGroups.get(i).toString());
      pGrpVec.add(pgrpHT);
    }
    lpGrpHT.put("PENDING_ACTION_GROUPS", pGrpVec);

    ArrayList<String> itemitds=new ArrayList<String>();
    // Outside self-service, the ids of the user's own actions limit which items are read at 444.
    // One action on object type 1 lifts that limit by switching selfservice on for the rest of the
    // method.
    if(!selfservice && !loggedInUserIsSuperUser){
    	while(itrReqPendingActions2!=null && itrReqPendingActions2.hasNext()){
    		rpaObj = (RequestPendingAction)itrReqPendingActions2.next();
    		if(rpaObj.getObjectType()==1){
                if (log.isTraceEnabled()){
                    log.trace("Request Pending Action has active action of type offering. No items being filtered");
                }
    			selfservice=true;
    			break;
    		}
            if (log.isTraceEnabled()){
                log.trace("Subsection 2");
            }
    		currentObjectID = rpaObj.getObjectId();
    		itemitds.add(Integer.toString(currentObjectID));
    	}
    }


    // Pending actions are folded into runs of consecutive actions with the same object and group
    // id. The flags below build up over a run and are written out when the next run starts, and
    // once more after the loop. Equal pairs must be adjacent, because a later run with a pair
    // already seen replaces the earlier entry under the same key.
    while (itrReqPendingActions.hasNext()) {
    		rpaObj = (RequestPendingAction)itrReqPendingActions.next();
    		currentObjectID = rpaObj.getObjectId();
    		// For a super user, every object with a pending action goes into the id list used at
    		// 444.
    		if(loggedInUserIsSuperUser){
    			itemitds.add(Integer.toString(currentObjectID));
    		}
    		currentObjectGroupID = rpaObj.getObjectGroupId();
        currentRPAGroupID = rpaObj.getGroupId();
        currentRPAUserID = rpaObj.getUserId();
        currentRPAStatus = rpaObj.getStatus();

        if (log.isTraceEnabled()){
          log.trace("currentObjectID:"+currentObjectID);
          log.trace("currentObjectGroupID:"+currentObjectGroupID);
          log.trace("processingObjectID:"+processingObjectID);
          log.trace("processingObjectGroupID:"+processingObjectGroupID);
          log.trace("currentObjectID != processingObjectID"+(currentObjectID != processingObjectID));
          log.trace("currentObjectGroupID != processingObjectGroupID"+(currentObjectGroupID != processingObjectGroupID));
          log.trace("currentObjectID != processingObjectID && currentObjectGroupID != processingObjectGroupID:"+(currentObjectID != processingObjectID && currentObjectGroupID != processingObjectGroupID));
        }


        if (isNewService(currentObjectID,currentObjectGroupID,processingObjectID,processingObjectGroupID)) {
            if (log.isTraceEnabled()){
            	log.trace("Object ID/Object Group ID Mismatch");
            }
          if (!vecRequestItemPendingActions.isEmpty()) {
            if (log.isTraceEnabled()){
            	log.trace("vecRequestItemPendingActions is NOT Empty");
            	log.trace("object id_grpid:"+(processingObjectID+"_"+processingObjectGroupID));
            	log.trace("enableTakeReturn - col:"+enableTakeReturn);
            }
            // The key joins object and group id, so object 42 in group 7 gives "42_7". Offerings
            // look themselves up by offering and group id, rows by subscription detail id and -1.
            hashMapKey = processingObjectID+"_"+processingObjectGroupID;
            // Ownership type stays 0 when nothing in the run belongs to the user. A super user
            // then gets type 2, and the request is flagged as having actions to override.
            if(pendingActionOwnershipType == 0 && loggedInUserIsSuperUser) {
            		pendingActionOwnershipType = 2;
            		includesPendingActionsToOverride = true;
            }
            // One group-assigned or status 5 action anywhere in the run turns delegation off for
            // the whole run, whatever the per-action checks found.
            if (containsPendingActionAssignedToGroup || containsDelegatedPendingAction)
            			enableDelegate = false;
            hmRequestItemPendingActionInfo = new HashMap<String, Object>();
            hmRequestItemPendingActionInfo.put("", "INFO");
            hmRequestItemPendingActionInfo.put("object_id",(processingObjectID));
            hmRequestItemPendingActionInfo.put("object_group_id",(processingObjectGroupID));
            hmRequestItemPendingActionInfo.put("pending_action_ownership_type",pendingActionOwnershipType);
            hmRequestItemPendingActionInfo.put("enable_take_return",(enableTakeReturn));
            hmRequestItemPendingActionInfo.put("enable_transfer",(enableTransfer));
            hmRequestItemPendingActionInfo.put("enable_delegate",(enableDelegate));
            hmRequestItemPendingActionInfo.put("request_pending_action_id",rpaObj.getRequestPendingActionId());
            vecRequestItemPendingActions.add(hmRequestItemPendingActionInfo);
            hmRequestItemPendingActions.put(hashMapKey, vecRequestItemPendingActions);
          }
          processingObjectID = currentObjectID;
          processingObjectGroupID = currentObjectGroupID;
          vecRequestItemPendingActions = new Vector<HashMap<String, Object>>();
          enableTakeReturn = false;
          enableTransfer = false;
          enableDelegate = false;
          pendingActionOwnershipType = 0;
          containsDelegatedPendingAction = false;
          containsPendingActionAssignedToGroup = false;
        }
        if (log.isTraceEnabled()){
          log.trace("enableTakeReturn-loop:"+enableTakeReturn);
          log.trace("currentObjectID:"+currentObjectID);
          log.trace("currentObjectGroupID:"+currentObjectGroupID);
        }
        // Take/return is on once any action in the run allows it. For a group action that someone
        // holds, only the holder qualifies; for an unheld group action, any member of the group
        // does. Actions without a group never enable it.
        if (!enableTakeReturn) {
          if (log.isTraceEnabled()){
            log.trace("currentRPAGroupID:"+currentRPAGroupID);
          }
          if (!Util.isEmpty(currentRPAGroupID)) {
            if (log.isTraceEnabled()){
              log.trace("currentRPAUserID:"+currentRPAUserID);
            }
            if (!Util.isEmpty(currentRPAUserID)) {
              if (currentRPAUserID.equalsIgnoreCase(loggedInUserID)) {
                enableTakeReturn = true;
                if (log.isTraceEnabled()){
                  log.trace("Enable take/return check box if pending action is already taken by some other.");
                }
              }
            }
            else {
              // contains compares with equals, so a group matches only when the user's group list
              // holds the same string, case included.
              if (loggedInUserEIAMGroups.contains(currentRPAGroupID)) {
                enableTakeReturn = true;
                if (log.isTraceEnabled()){
                  log.trace("Enable take/return check box if user belongs to the group assigned to this pending action.");
                }
              }
            }
          }
        }

        if (log.isTraceEnabled()){
          log.trace("enableTransfer:"+enableTransfer);
        }
        // Transfer is allowed to members of the assigned group or, when there is no group, to the
        // holder while the status is 1 or 5.
        if (!enableTransfer) {
          if (log.isTraceEnabled()){
            log.trace("currentRPAGroupID:"+currentRPAGroupID);
          }
          if (!Util.isEmpty(currentRPAGroupID)) {
            if (log.isTraceEnabled()){
              log.trace("currentRPAUserID:"+currentRPAUserID);
            }
            if (loggedInUserEIAMGroups.contains(currentRPAGroupID)) {
              enableTransfer = true;
              if (log.isTraceEnabled()){
                log.trace("Enable transfer check box if user belongs to the group assigned to this pending action.");
              }
            }
          }
          else {
              if (log.isTraceEnabled()){
            	  log.trace("loggedInUserID:"+loggedInUserID);
            	  log.trace("currentRPAUserID:"+currentRPAUserID);
              }
            // Actions without a group must carry a user id, since it is dereferenced here and at
            // 374 without a check.
            if (currentRPAUserID.equalsIgnoreCase(loggedInUserID)) {
              if (log.isTraceEnabled()){
                log.trace("currentRPAStatus:"+currentRPAStatus);
              }
              if (currentRPAStatus == 1 ||
                    currentRPAStatus == 5) {
                enableTransfer = true;
                if (log.isTraceEnabled()){
                  log.trace("Enable transfer check box if pending action is owned by current user.");
                }
              }
            }
          }
        }

        if (log.isTraceEnabled()){
          log.trace("enableDelegate:"+enableDelegate);
        }
        // Group actions never enable delegation. With no group, only the holder of a status 1
        // action may delegate, and status 5 keeps delegation off.
        if (!enableDelegate) {
          if (log.isTraceEnabled()){
            log.trace("currentRPAGroupID:"+currentRPAGroupID);
          }
          if (!Util.isEmpty(currentRPAGroupID)) {
            if (log.isTraceEnabled()){
              log.trace("currentRPAUserID:"+currentRPAUserID);
            }
            if (loggedInUserEIAMGroups.contains(currentRPAGroupID)) {
              enableDelegate = false;
              if (log.isTraceEnabled()){
                log.trace("Enable delegate check box if user belongs to the group assigned to this pending action.");
              }
            }
          }
          else {
              if (log.isTraceEnabled()){
            	  log.trace("loggedInUserID:"+loggedInUserID);
            	  log.trace("currentRPAUserID:"+currentRPAUserID);
              }
            if (currentRPAStatus == 1) {
	            if (currentRPAUserID.equalsIgnoreCase(loggedInUserID)) {
	              if (log.isTraceEnabled()){
	                log.trace("currentRPAStatus:"+currentRPAStatus);
	              }
	              enableDelegate = true;
	              if (log.isTraceEnabled()){
	                log.trace("Enable delegate check box if pending action is owned by current user.");
	              }
	            }
            }else if (currentRPAStatus == 5) {
          		  enableDelegate = false;//If currentRPAStatus=5 then user shuld not be able to delegate action.
          		  if (log.isTraceEnabled()){
          			  log.trace("Enable delegate check box if pending action is owned by current user.");
          		  }
            }
          }
        }

        if (!containsDelegatedPendingAction){
          if (currentRPAStatus == 5) {
            containsDelegatedPendingAction = true;
            if (log.isTraceEnabled()){
              log.trace("Disable delegate check box if pending action is already delegated to some other user.");
            }
          }
        }

        if (!containsPendingActionAssignedToGroup){
          if (!Util.isEmpty(currentRPAGroupID)) {
            containsPendingActionAssignedToGroup = true;
            if (log.isTraceEnabled()){
              log.trace("Disable delegate check box if pending action is assigned to a group.");
            }
          }
        }

        // The first action in a run that gives a nonzero type fixes it for the run. Type 1 applies
        // when the user is in the assigned group or holds the action at status 1, and type 3 when
        // the user holds it at status 5.
        if (pendingActionOwnershipType == 0) {
	        	if (log.isTraceEnabled()){
		      	  log.trace("loggedInUserID:"+loggedInUserID);
		      	  log.trace("currentRPAGroupID:"+currentRPAGroupID);
		      }
	        if (!Util.isEmpty(currentRPAGroupID)) {
	          if (log.isTraceEnabled()){
	            log.trace("currentRPAUserID:"+currentRPAUserID);
	          }
	          if (loggedInUserEIAMGroups.contains(currentRPAGroupID)) {
	            pendingActionOwnershipType = 1;
	            if (log.isTraceEnabled()){
	              log.trace("Ownership type is 1 if user belongs to the group assigned to this pending action.");
	            }
	          }
	        }else {
		      if (log.isTraceEnabled()){
		    	  log.trace("loggedInUserID:"+loggedInUserID);
		    	  log.trace("currentRPAUserID:"+currentRPAUserID);
		      }
            if (currentRPAUserID.equalsIgnoreCase(loggedInUserID)) {
              if (log.isTraceEnabled()){
                log.trace("currentRPAStatus:"+currentRPAStatus);
              }
              if (currentRPAStatus == 1) {
                pendingActionOwnershipType = 1;
                if (log.isTraceEnabled()){
                  log.trace("Ownership type is 1 if pending action is owned by the logged in user.");
                }
	            } else if (currentRPAStatus == 5) {
            		pendingActionOwnershipType = 3;
            		if (log.isTraceEnabled()){
            			log.trace("Ownership type is 3 if pending action is delegated to logged in user.");
            		}
	            }
            }
          }
        }

        if(!Util.isEmpty(currentRPAUserID)){
          User user = ContactHelper.getUser(currentRPAUserID);
          if (user != null){
        	  currentRPAUserCommonName = user.getCommonName();
          }
        }
        hmRequestItemPendingAction = new HashMap<String, Object>();
        hmRequestItemPendingAction.put("id",rpaObj.getRequestPendingActionId());
        hmRequestItemPendingAction.put("group_id",(currentRPAGroupID));
        hmRequestItemPendingAction.put("user_id",(currentRPAUserID));
        hmRequestItemPendingAction.put("user_cn",(currentRPAUserCommonName));
        hmRequestItemPendingAction.put("status",(currentRPAStatus));
        hmRequestItemPendingAction.put("pending_action_description",(rpaObj.getDescription()));
        hmRequestItemPendingAction.put("", "PENDING_ACTION");
        vecRequestItemPendingActions.add(hmRequestItemPendingAction);
        if (log.isTraceEnabled()){
          log.trace("vec size:"+vecRequestItemPendingActions.size());
          log.trace("hmRequestItemPendingAction:"+hmRequestItemPendingAction);
        }
    }
    if (!vecRequestItemPendingActions.isEmpty()) {
      if (log.isTraceEnabled()){
      	log.trace("vecRequestItemPendingActions is NOT Empty");
      	log.trace("object id_grpid:"+(processingObjectID+"_"+processingObjectGroupID));
      	log.trace("enableTakeReturn - col:"+enableTakeReturn);
      }
      hashMapKey = processingObjectID+"_"+processingObjectGroupID;
      if(pendingActionOwnershipType == 0 && loggedInUserIsSuperUser) {
    	  	pendingActionOwnershipType = 2;
    	  	includesPendingActionsToOverride = true;
      }
      if (containsPendingActionAssignedToGroup || containsDelegatedPendingAction)
    	  		enableDelegate = false;
      hmRequestItemPendingActionInfo = new HashMap<String, Object>();
      hmRequestItemPendingActionInfo.put("", "INFO");
      hmRequestItemPendingActionInfo.put("object_id",(processingObjectID));
      hmRequestItemPendingActionInfo.put("object_group_id",(processingObjectGroupID));
      hmRequestItemPendingActionInfo.put("pending_action_ownership_type",pendingActionOwnershipType);
      hmRequestItemPendingActionInfo.put("enable_take_return",(enableTakeReturn));
      hmRequestItemPendingActionInfo.put("enable_transfer",(enableTransfer));
      hmRequestItemPendingActionInfo.put("enable_delegate",(enableDelegate));

      vecRequestItemPendingActions.add(hmRequestItemPendingActionInfo);
      hmRequestItemPendingActions.put(hashMapKey, vecRequestItemPendingActions);
    }
    if (log.isTraceEnabled()){
      log.trace("htRequestItemPendingActions:"+hmRequestItemPendingActions);
    }

    HashSet<Integer> ratePlanIdSet = new HashSet<Integer>();
    Vector<Hashtable<String, Vector<Map<String, Object>>>> vecReqItems = new Vector<Hashtable<String, Vector<Map<String, Object>>>>();
    // The id filter applies only outside self-service and when restrict_assignee_view is set for
    // the catalog business unit. Otherwise every item of the request is read.
    Iterator<?> itrDBQry = selfservice ? getRequestItemsIterator(reqObj, db) : (restrictedAssigneeView ? getRequestItemsIterator(reqObj, db,itemitds) : getRequestItemsIterator(reqObj, db));
    DBObject dbObj = null;
    int currentOfferingID, currentGroupID;
    currentOfferingID = currentGroupID = -1;
    int currentRowID = -1;
    int currentOfferingStatus = -1;
    int currentRowStatus = -1;
    int previousRowStatus = -1;
    boolean containsMixedStatus = false;
    int processingOfferingID =  -1;
    int processingGroupID = -1;
    int processingRowID = -1;
    int subcriptionDetailID = -1, riType = -1, associationID = -1;
    boolean isRated = false, isAssociated = false, newRow = false;
    Vector<Map<String, Object>> offrVec = new Vector<Map<String, Object>>();
    Vector<Map<String, Object>> offrVecNew = new Vector<Map<String, Object>>();
    Vector<Hashtable<String, Object>> rowVec = new Vector<Hashtable<String, Object>>();

    Vector<Hashtable<String, Object>> itemVec =  new Vector<Hashtable<String, Object>>();
    Vector<?> associatedVec = null;
    Hashtable<String, Object> offrHT, rowHT, itemHT;
    offrHT = rowHT = itemHT = null;
    Offerings offrObj = null;
    String offrLabel = null;

    String crListAll = "";
    String crRowList = "";
    String reqTenantId = reqObj.getDomain();
    Tenant reqTenant = TenantHelper.getTenant(reqTenantId);
    int counter = 0;
    SubscriptionDetails sdObj=null;
    ArrayList<SubscriptionDetails> sdformlist=new ArrayList<SubscriptionDetails>();
    HashMap<String, Offerings> offeringMap = new HashMap<String, Offerings>();
    ExchangeRates er = (ExchangeRates) BillingManager.getExchangeRates();
    String to = getTenantObj().getCurrencyTypeCode();
    String from = TenantHelper.getTenant(reqObj.getDomain()).getCurrencyTypeCode();
    while (itrDBQry.hasNext()) {
      counter++;
      dbObj = (DBObject) itrDBQry.next();
      riType = dbObj.getInteger("item_type");
      subcriptionDetailID = dbObj.getInteger("sd_id");
      // Each result row loads its subscription detail and stamps it with the row's item type
      // before use.
      sdObj=SubscriptionDetails.getSubscriptionDetails(Integer.valueOf(subcriptionDetailID).intValue());
      sdObj.setItemType(riType);
      sdHT.put(Integer.toString(subcriptionDetailID), sdObj);
      boolean skiprowcheck=false;
      currentOfferingID = dbObj.getInteger("offering_id");
      currentGroupID = dbObj.getInteger("group_id");
      currentRowID = dbObj.getInteger("row_id");
      Integer cancelRequestState=Request.ACCESS_DENIED;

      if (log.isTraceEnabled()){
    	  log.trace("Processing sd_id:" + subcriptionDetailID);
    	  log.trace("currentOfferingID:" + currentOfferingID);
    	  log.trace("currentGroupID:" + currentGroupID);
    	  log.trace("currentRowID:" + currentRowID);
      }
      newRow = false;

      // Rows arrive grouped by offering and group. A change closes the open row and then the open
      // offering before a new offering map is started, so each is added exactly once.
      if (isNewService(currentOfferingID,currentGroupID,processingOfferingID,processingGroupID)) {
        if (log.isTraceEnabled()){
          log.trace("Offering/Group ID Mismatch!");
        }
          counter = 0;
          if (offrHT != null) {
            if (rowHT != null) {
                if (log.isTraceEnabled()){
              	  log.trace("currentRowID:"+currentRowID);
                }
              rowHT.put("ITEMS", itemVec);

              // Drops the trailing comma, so "p1-R1,p2-R2," is stored as "p1-R1,p2-R2".
              if(crRowList.length() > 0) crRowList = crRowList.substring(0, crRowList.length() - 1);
              rowHT.put("sd_persid_list", crRowList);
              crRowList = "";

              rowVec.addElement(rowHT);
              rowHT = null;
            }
            if(crListAll.length() > 0) crListAll = crListAll.substring(0, crListAll.length() - 1);
            offrHT.put("sd_persid_list_all", crListAll);
            // Counts the comma-separated entries, so "p1-R1,p2-R2" gives 2.
            offrHT.put("related_ticket_count_all", crListAll.split(",").length);
            crListAll = "";

            offrHT.put("ROWS", rowVec);
            offrVec.addElement(offrHT);
            offrHT = null;
          }
          offrHT = new Hashtable<String, Object>();
          rowVec = new Vector<Hashtable<String, Object>>();
          // Forces a new row even when the row id matches the previous one, so no row spans two
          // offerings.
          newRow = true;
          offrHT.put("", "OFFERING");
          currentOfferingStatus = reqObj.getOfferingStatus(currentOfferingID, currentGroupID);
          offrHT.put("offering_id", currentOfferingID);
          offrHT.put("offering_group_id", currentGroupID);
          // Offering level actions are attached only while the offering status is outside the
          // discrete range. Row level ones at 674 are attached only while the row status is inside
          // it, so one status value never gets both.
          if (isPendingActionsAllowed && !DiscreteRequest.isDiscreteRequestAllowed(reqTenant, currentOfferingStatus)) {
            if (log.isTraceEnabled()){
            	log.trace("Request Lies in Approval Range");
            }
            String hashKey = currentOfferingID+"_"+currentGroupID;
            Vector<HashMap<String, Object>> dummyObj = hmRequestItemPendingActions.get(hashKey);
            Vector<HashMap<String, Object>> tempVec = null;
            if (dummyObj != null) {
              if (log.isTraceEnabled()){
                log.trace("Offering containts Request Pending Action(s)");
              }
              tempVec = dummyObj;
              if (log.isTraceEnabled()){
                log.trace("tempVec size:"+tempVec.size());
              }
            }
            else {
              if (log.isTraceEnabled()){
                log.trace("Offering does not contain any Request Pending Action(s)");
              }
              tempVec = new Vector<HashMap<String, Object>>();
            }
            offrHT.put("PENDING_ACTIONS",tempVec);
          }
          offrObj = ServiceOfferingHelper.getOffering(currentOfferingID, true, true);
          offeringMap.put(Integer.toString(currentOfferingID), offrObj);
          offrLabel = offrObj.getOfferingLabel(false);
          int selection_type = offrObj.getSelectionType();
          offrHT.put("offering_type", offrObj.getType());
          offrHT.put("offering_name", offrLabel);
          offrHT.put("offering_name_only", offrObj.getOfferingName());

          offrHT.put("offering_info_link", dbObj.getString("info_link"));

          offrHT.put("offering_status",currentOfferingStatus );




          offrHT.put("service_status",offrObj.getStatus() );

          offrHT.put("loggedinuser_permission",offrObj.hasPermission(loggedInUserObj));

		  boolean stuckOfferingStatus = Request.getStuckStatusForRequestOffering(requestID,currentOfferingID, currentGroupID, reqObj);

		  if (stuckOfferingStatus){
              offrHT.put("offering_stuck_status", "1");
		  } else {
              offrHT.put("offering_stuck_status", "0");
		  }

          if (log.isTraceEnabled()){
        	  log.trace("stuck status for request "+requestID+" for offering "+currentOfferingID+" is " + stuckOfferingStatus);
          }


          offrHT.put("selection_type", selection_type);
          processingOfferingID = currentOfferingID;
          if (log.isTraceEnabled()){
            log.trace("processingOfferingID:"+processingOfferingID);
          }
          processingGroupID = currentGroupID;
            if (log.isTraceEnabled()){
              log.trace("processingGroupID:"+processingGroupID);
            }
          processingRowID = -1;
      }

      int sdObjOldStatus = reqObj.getOldStatus(subcriptionDetailID, 5000);


      //Checking Row Mismatch!
      //Two conditions to be used in case offering contains more than one row!
      if (newRow || currentRowID != processingRowID){
          if (log.isTraceEnabled()){
        	  log.trace("Row ID Mismatch!");
          }

          if (rowHT != null) {
            rowHT.put("ITEMS", itemVec);
            if(crRowList.length() > 0) crRowList = crRowList.substring(0, crRowList.length() - 1);
            rowHT.put("sd_persid_list", crRowList);
            crRowList = "";
            rowVec.addElement(rowHT);
            rowHT = null;
          }
          rowHT = new Hashtable<String, Object>();
          itemVec =  new Vector<Hashtable<String, Object>>();
          rowHT.put("", "ROW");
          rowHT.put("rate_plan_id", dbObj.getInteger("rate_plan_id"));
          ratePlanIdSet.add(dbObj.getInteger("rate_plan_id"));
          rowHT.put("row_id", currentRowID);
          rowHT.put("item_id", subcriptionDetailID);

          // Mixed status compares each new row with the row opened before it, across offerings
          // too, and is never reset. Rows at 2000, 2000 and 3000 set it.
          previousRowStatus = currentRowStatus;
          currentRowStatus = dbObj.getInteger("rate_item_status");

          if ((previousRowStatus != -1) && (previousRowStatus != currentRowStatus))
        	  containsMixedStatus = true;

          rowHT.put("rate_row_status", currentRowStatus);

          if(!skiprowcheck) {
            cancelRequestState=sdObj.getCancelRequestState(loggedInUserObj);
            if(cancelRequestState.intValue()==1) {
            	skiprowcheck=true;
            	rowHT.put("TAG_ITEM_CANCEL_STATE_THROUGH", cancelRequestState);
          }
            // Only the item in column 0 carries the row's cancel state; every other column gets
            // ACCESS_DENIED.
            int colId=dbObj.getInteger("col_id");
            if(colId==0) {
            	rowHT.put("TAG_ITEM_CANCEL_STATE_THROUGH", cancelRequestState);
        }else {
        		rowHT.put("TAG_ITEM_CANCEL_STATE_THROUGH", Request.ACCESS_DENIED);
          }
          }

          // Preventing "Stuck" Requests
          boolean itemstuckstatus = (sdObj.getStatus() == 5000);
          // Stuck messages are read once per call and reused for every row and item.
          if(stuckMessages==null){
            stuckMessages= StuckRequestMessages.getStuckMessages(null, requestID);
          }
          // An item counts as stuck at status 5000 or when the messages name it, as "ItemID:42"
          // for detail 42. A stuck item also marks its offering as stuck.
          if(!itemstuckstatus)
            itemstuckstatus = stuckMessages.contains("ItemID:"+subcriptionDetailID);
          //Adding Old Status Information
          if (rowHT.get("row_old_status") == null)
        	  rowHT.put("row_old_status", sdObjOldStatus);
          if (itemstuckstatus){
        	  rowHT.put("item_stuck_status", "1");
        	  offrHT.put("offering_stuck_status", "1");
            }
          else {
        	  rowHT.put("item_stuck_status", "0");
          }
          if (log.isDebugEnabled()){
        	  log.debug("stuck status for request "+requestID+" for offering item "+subcriptionDetailID+" is " + itemstuckstatus);
          }

          if (isPendingActionsAllowed && DiscreteRequest.isDiscreteRequestAllowed(reqTenant, currentRowStatus)) {
        	log.debug("Request Row Lies in Fulfillment Range");
            String hashKey = subcriptionDetailID+"_"+"-1";		// row level pending actions are keyed with group ID -1
            log.debug("hashKey:"+hashKey);
            if (log.isTraceEnabled()){
              log.trace("hmRequestItemPendingActions.keyset:"+hmRequestItemPendingActions.keySet());
            }
            Vector<HashMap<String, Object>> dummyObj = hmRequestItemPendingActions.get(hashKey);
            Vector<HashMap<String, Object>> tempVec = null;
            if (dummyObj != null) {
              log.debug("Rate Row contains Request Pending Action(s)");
              tempVec = dummyObj;
              log.debug("tempVec size:"+tempVec.size());
            }
            else {
              log.debug("Rate Row does not contain any Request Pending Action(s)");
              tempVec = new Vector<HashMap<String, Object>>();
            }
            rowHT.put("PENDING_ACTIONS",tempVec);
          }
          processingRowID = currentRowID;
          log.debug("processingRowID:"+processingRowID);
      }

      // Getting Ticket ID from SD
      log.trace(" In getRequestItems -> Get Service Desk ticket id...");
      String sTemp = "";
      String sTemp2 = "";
      String crList = "";
      itemHT = new Hashtable<String, Object>();
      Vector<TicketRequestItems> sdList = TicketRequestItems.getTicketForRequestItem("", "",subcriptionDetailID , -1);
      for (int i = 0; i < sdList.size(); i++) {
        TicketRequestItems tr = sdList.get(i);
        sTemp = tr.getPersid().trim();
        sTemp2 = tr.getRefNum().trim();
        // Each ticket adds "persid-refnum,", so two tickets give for example "p1-R1,p2-R2,".
        crList += (sTemp + "-" + sTemp2 + ",");
      }
      if (sdList.size() > 0) {
        // The item's whole ticket block is appended only when it is not already present. The
        // leading comma keeps the match on entry boundaries, so with crRowList "p1-R1," and crList
        // "p1-R1," nothing is added.
        if (("," + crRowList).indexOf("," + crList) == -1)
          crRowList += crList;
        if (("," + crListAll).indexOf("," + crList) == -1)
          crListAll += crList;
        log.trace("Ticket ID list Per Row = " + crRowList);
      }

      itemHT.put("", "ITEM");



      itemHT.put("col_id", dbObj.getInteger("col_id"));
      itemHT.put("item_id", subcriptionDetailID);
      // reservation_id is exposed only for item type 15 with a positive id.
      if (dbObj.getInteger("item_type") == 15
          && dbObj.getInteger("reservation_id") > 0) {
        itemHT.put("reservation_id",
                   dbObj.getInteger("reservation_id"));
      }
      int item_status = sdObj.getStatus();
      // Held-by fields are set for statuses from 3000 up to but not including 4000, so 3500
      // qualifies and 4000 does not. An unknown contact gives an empty name.
      if (item_status >= 3000
          && item_status < 4000) {
        String userId = sdObj.getLastModifiedByUserId();
        if (userId != null) {
          User modified_by_Obj = ContactHelper.getUser(userId);
          String userName = modified_by_Obj != null ? modified_by_Obj.getCommonName() : "";
          itemHT.put("held_by_user_id", "" + userId);
          itemHT.put("held_by_user_cn", "" + userName);
        }
      }
      RequestResourceManager mgr = new RequestResourceManager();
      // Whether resource records are attached is decided once per request at 75.
      if(checkResourceTables) itemHT.put("resources", mgr.getResources(CommonDB.getDB(),
            sdObj.getID()));
      // Form items are type 14, and type 13 only when emailVersion is "true". The "!"-joined ids,
      // such as "12!15!", only decide at 951 whether forms are built from sdformlist. emailVersion
      // must not be null.
      if (riType == 14 || (emailVersion.equals("true") && riType == 13)) {
        formSds += subcriptionDetailID + "!";
        sdformlist.add(sdObj);
      }
      if (riType == 15) {
        reservationSds += subcriptionDetailID + "!";
      }

      itemHT.put("rate_plan_name", dbObj.getString("rate_plan_name"));
      itemHT.put("rate_item_text", dbObj.getString("rate_item_text"));
      itemHT.put("rate_item_type", riType);
      itemHT.put("rate_item_id", dbObj.getInteger("rate_item_id"));
      itemHT.put("enum_9", dbObj.getInteger("enum_9"));
      itemHT.put("rate_item_billing_cycle", dbObj.getInteger("billing_cycle"));
      itemHT.put("rate_item_periodic_type", dbObj.getInteger("periodic_type"));
      // A charge type of 0 negates the amount, while a missing value defaults to -1 and keeps the
      // sign. With numeric_2 at 25.0 and charge type 0, -25.0 goes to the lookup from the request
      // tenant's currency code to the logged-in tenant's.
      int chargeTypeFactor = 1;
      int chargeType = dbObj.getInteger("charge_type",-1);
      if (chargeType == 0)
    		  chargeTypeFactor = -1;
      itemHT.put("rate_item_amount",   er.lookup(from,to,new Double(dbObj.getDouble("numeric_2")).doubleValue()*chargeTypeFactor));

  
      // Item type 5 always shows a quantity of 1, whatever numeric_1 holds.
      if (riType == 5) {
    	  itemHT.put("rate_item_quantity", new Double(1.0));
      } else {
    	  itemHT.put("rate_item_quantity", new Double(dbObj.getDouble("numeric_1")));
      }
      int colId=dbObj.getInteger("col_id");
      // The cancel state starts as ACCESS_DENIED from 492, or as the row check at 640 when this
      // item opened the row. A valid cancellation grants access, and status 4 denies it again.
      if(colId==0) {
          boolean isCancelValid= sdObj.getisValidCancellationState(loggedInUserObj);
          if(isCancelValid) {
          	cancelRequestState=Request.ACCESS_GRANTED;
          }
          if(sdObj.getStatus()==SubscriptionDetails.ST_CANCELLED) {
          	cancelRequestState=Request.ACCESS_DENIED;
          }
          itemHT.put("TAG_ITEM_CANCEL_STATE_THROUGH", cancelRequestState);
      }else {
      	itemHT.put("TAG_ITEM_CANCEL_STATE_THROUGH", Request.ACCESS_DENIED);
      }
        // Preventing "Stuck" items
          boolean itemstuckstatus = (sdObj.getStatus() == 5000);
           if(stuckMessages==null){
            stuckMessages= StuckRequestMessages.getStuckMessages(null, requestID);
          }
          if(!itemstuckstatus)
            itemstuckstatus = stuckMessages.length() > 0 && stuckMessages.contains("ItemID:"+subcriptionDetailID);
          //Adding Old Status Information

          if (rowHT.get("row_old_status") == null)
        	  rowHT.put("row_old_status", sdObjOldStatus);

          if (itemstuckstatus){
        	  itemHT.put("item_stuck_status", "1");
        	  offrHT.put("offering_stuck_status", "1");
          }
          else {
        	  itemHT.put("item_stuck_status", "0");
          }
          if (log.isDebugEnabled()){
        	  log.debug("stuck status for request "+requestID+" for offering item "+subcriptionDetailID+" is " + itemstuckstatus);
          }
          itemHT.put("is_argis_installed", ITAMIntegrationManager.isITAMInstalled());
          itemHT.put("track_as_asset", dbObj.getInteger("track_as_asset"));

          // Adding is_rate_item_rated flag
          if ( (riType == 3) 
        		  || (riType == 4) 
        		  || (riType == 5) 
        		  || (riType == 8) 
        		  || (riType == 12))
          {
            isRated = true;
          }
          else {
            isRated = false;
          }
          itemHT.put("is_rate_item_rated", isRated);

          associatedVec = new Vector<Object>();

          associationID = dbObj.getInteger("association_id");
          // An association id of -1 means the item is not associated, and ASSOCIATED_ROWS then
          // stays an empty vector.
          if (associationID == -1) {
            isAssociated = false;
          }
          else {
            isAssociated = true;
            // Tiered rows are built only for associated items of type 6, using numeric_1 as the
            // lookup value.
            if (riType == 6) {
              Double lookupValue = new Double(dbObj.getDouble("numeric_1"));
              associatedVec = processTieredRateItem(dbObj.getInteger(
                  "rate_item_id"), lookupValue);
            }
            RateItem rateItem = ServiceOptionElementHelper.getRateItem(dbObj.getInteger(
                "associated_rate_item"));//get the associated rate item
            if (rateItem instanceof NumericRateItem) {
              NumericRateItem nRateItem = (NumericRateItem) rateItem;
            	log.debug("is numeric rate item "+nRateItem.getNumericValue());
              // Quantity type 3: the quantity is read from the subscription detail of the associated rate item
        	if(nRateItem.getQuantityType()==3){
        		String sqlQueryFornumeric="select numeric_1 from usm_subscription_detail where request_id=' "+requestID+"' and item_id='"+dbObj.getInteger("associated_rate_item")+"'and group_id='"+dbObj.getInteger("group_id")+"'";
          		 log.debug("sql: "+sqlQueryFornumeric);
          		 IDataSource db1 = BillingManager.getBillingDB(BillingManager.getDomain());
          		 Iterator nuQry = db1.executeQuery(sqlQueryFornumeric);
          		 db1.commit();
          		 Double quantity =null;
          		 // If several rows match, the last one's numeric_1 wins. With none, the associated
          		 // item's own numeric value is used, and both are multiplied by the charge factor.
          		 while (nuQry.hasNext()){
          			 DBObject dbObjNumeric = (DBObject) nuQry.next();
          			 quantity= new Double(dbObjNumeric.getDouble("numeric_1"));
          		 }
                 if(quantity==null){
                	 itemHT.put("rate_item_quantity", new Double(nRateItem.getNumericValue()*chargeTypeFactor));  
                 }else{
                 itemHT.put("rate_item_quantity", (quantity*chargeTypeFactor));  
                 }
                    }else{
                   // Other quantity types replace the amount set at 763 with the associated item's
                   // numeric value times the charge factor.
                   itemHT.put("rate_item_amount", new Double(nRateItem.getNumericValue() *chargeTypeFactor));
              }
              
           }else if(rateItem!=null){
        	    log.debug(rateItem.getItemText()+" is not numeric  rate item ");
           }

			
          }
          itemHT.put("is_rate_item_associated", isAssociated);

          // Adding associated rows to a rate item
          itemHT.put("ASSOCIATED_ROWS", associatedVec);

          log.debug("itemHT:"+itemHT.toString());
          itemVec.addElement(itemHT);
      }

    // Adds the last row and offering, which the loop only closes when a following row starts.
    if (rowHT != null) {
      rowHT.put("ITEMS", itemVec);
      if(crRowList.length() > 0) crRowList = crRowList.substring(0, crRowList.length() - 1);
      rowHT.put("sd_persid_list", crRowList);
      crRowList = "";
      rowVec.addElement(rowHT);
      rowHT = null;
    }

    if (offrHT != null) {
      if(crListAll.length() > 0) crListAll = crListAll.substring(0, crListAll.length() - 1);
      offrHT.put("sd_persid_list_all", crListAll);
      offrHT.put("related_ticket_count_all", crListAll.split(",").length);
      crListAll = "";

      offrHT.put("ROWS", rowVec);
      offrVec.addElement(offrHT);
      offrHT = null;
    }
    // These are reused below as loop variables, so they are cleared first.
    offrHT = null;
    rowHT = null;
    itemHT = null;
    Offerings offeringObj = null;
    Offerings firstOffering = null;
    Vector ratePlans = new Vector();
    Vector sortedRatePlans = new Vector();
    HashMap<String, RatePlan> ratePlanMap = new HashMap<String, RatePlan>() ;

	  for(int i=0; i <offrVec.size();i++){
	    offrHT = (Hashtable) offrVec.get(i);
	    offeringObj =  ServiceOfferingHelper.getOffering(((Integer) offrHT.get("offering_id")).intValue());
	    // The first offering names the default request at 968. After the loop offeringObj holds
	    // the last offering, which 955 uses for the JSON string. Both stay null when there are no
	    // offerings.
	    if(i==0)
	      firstOffering = offeringObj;
	    // Each offering is sorted against the plans of all rows in the request, not only its own.
	    // ratePlans is emptied at the end of each pass so plans do not pile up across offerings.
	    for(Iterator ratePlanIds = ratePlanIdSet.iterator(); ratePlanIds.hasNext(); ){
          int rpid = (Integer) ratePlanIds.next();
          String rpidstr = Integer.toString(rpid);
          RatePlan rp = ServiceOptionGroupHelper.getRatePlan(rpid, true);
          ratePlans.add(rp);
          ratePlanMap.put(rpidstr, rp);
        }
       if(offeringObj !=null)
          sortedRatePlans = offeringObj.sortRatePlans(ratePlans);
       else
          sortedRatePlans = ratePlans;

       Vector rowVecOld = (Vector) offrHT.get("ROWS");
       Vector newRowVec = new Vector();
       RatePlan sortedRateplan=null;
       // Rows are regrouped in sorted plan order, keeping their original order within a plan. A
       // row whose plan is not in the sorted list is left out.
       for(int j =0; j < sortedRatePlans.size(); j++){
         sortedRateplan = (RatePlan)sortedRatePlans.get(j);
         for(int k= 0; k < rowVecOld.size(); k++){
           rowHT = (Hashtable) rowVecOld.get(k);
           if(((Integer) rowHT.get("rate_plan_id")).intValue() == sortedRateplan.getRatePlanID())
               newRowVec.add(rowHT);
         }
       }
       offrHT.put("ROWS", newRowVec);
      offrVecNew.add(offrHT);
      offrHT = null;
      ratePlans.removeAllElements();
    }

     HashMap<String, Object> offrInfo = new HashMap<String, Object>();
     offrInfo.put("", "INFO");
     offrInfo.put("includes_pending_actions_to_override",includesPendingActionsToOverride);

     offrInfo.put("is_perform_action_allowed",String.valueOf(DiscreteRequest.isPerformActionAllowed(reqTenant)) );

    offrInfo.put("contains_mixed_status",String.valueOf(containsMixedStatus) );

    Vector<Object> forms = new Vector<Object>();

  	Tenant tenantObj = getTenantObj();

    // Without form items, the forms list gets the request JSON and the JSON of the system form for
    // the request's tenant.
    if (formSds.trim().length() > 0){
    	 forms = viewRequestFormNew("", "", sdformlist, emailVersion, reqObj, ratePlanMap, offeringMap);
    }else{
    	Hashtable<String, Object> info = new Hashtable<String, Object>();
    	info.put("jsonString", getJSONString(offeringObj,loggedInUserObj, getTenantObj(),reqObj,new HashMap()));
    	forms.add(info);
    	
    	List<Long> formIdList = new LinkedList<Long>();
    	formIdList.add(Long.valueOf(getSystemFormId(reqObj.getDomain())));
    	RequestItemForm reqItmFrm = new RequestItemForm();
    	// The session exists here only to carry the logged-in user under cachedUserObj into the
    	// form lookup.
    	HttpSessionImpl session = new HttpSessionImpl();
    	session.setValid(true);
    	session.setAttribute("cachedUserObj", getUserObj());
    	Hashtable<String, String> htFormJSON = new Hashtable<String, String>();
    	htFormJSON.put("formsJSON",reqItmFrm.getRequestFormsAsJSON(session, new ArrayList<>(formIdList)));
    	forms.add(htFormJSON);
    }
    offrInfo.put("default_request_name", getDefaultRequestName(firstOffering, loggedInUserObj, tenantObj,reqObj));
    offrInfo.put("FORMS", forms);
    Hashtable<String, Vector<Map<String, Object>>> htOffrs = new Hashtable<String, Vector<Map<String, Object>>>();
    // OFFERINGS lists the offering maps first, then the INFO map, then the group table. Each map
    // names its kind under the "" key, and the group table holds PENDING_ACTION_GROUPS entries
    // tagged GROUP.
    offrVecNew.add(offrInfo);
    offrVecNew.add(lpGrpHT);
    htOffrs.put("OFFERINGS", offrVecNew);
    // This adds any request level Service Desk tickets
    Vector<Map<String, Object>> sdTicketVec = getRequestLevelTickets(requestID);
    // service_desk is present only when the request has request level tickets.
    if (!sdTicketVec.isEmpty()) {
    	htOffrs.put("service_desk", sdTicketVec);
    }
    vecReqItems.add(htOffrs);

    return vecReqItems;
  }

	/**
	 * This method identifies if we need to check for SDM link records or not.
	 * 
	 * 
	 * @return boolean
	 */

	private boolean ShouldSDMLinkRecordsBeChecked(int requestID) {
		// Defaults to true, so a failed lookup still leads callers to check link records; only an
		// empty result turns the check off.
		boolean shouldIWorryAboutSDMRecords = true;

		try {
			// Query TicketRequestItems table for any link records that exist
			// for the request given.
			Vector<TicketRequestItems> sdRequestList = new Vector<TicketRequestItems>();
			sdRequestList = TicketRequestItems.getTicketForRequestItem("", "", -1,
					requestID);
			
			// No link rows for the request means nothing to check.
			if(sdRequestList.size() == 0) {
				shouldIWorryAboutSDMRecords = false;
			}
			
		} catch (Exception e) {
			log.error("Error: ShouldSDMLinkRecordsBeChecked - " + e.getMessage());
		}

		return shouldIWorryAboutSDMRecords;
	}	
	
	
	/**
	 * This method identifies all the tickets in the request table in ehc/CMS
	 * system, that related to this request in SDM. <br>
	 * Then it puts these tickets in one string saptarated by "," that will be
	 * used by customer power user to view these tickets directly as link from CMS
	 * to SDM. <br>
	 * (Note that the same ticket may be associated to request table in CMS
	 * twice, one is the service level and the other is the item level.)
	 * 
	 * @return Vector
	 */

	public Vector<Map<String, Object>> getRequestLevelTickets(int requestID) throws Exception {
	
		String sPersId = "";
		String sRefNum = "";
		int iRequestItemId = 0;
		String crRequestList = "", crRequestListAll = "";

		// Query TicketRequestItems table for any link records that exist
		// for the request given.
		Vector<TicketRequestItems> sdRequestList = new Vector<TicketRequestItems>();
		sdRequestList = TicketRequestItems.getTicketForRequestItem("", "", -1,
				requestID);

        // Get the length of the vector to work with
		for (int i = 0; i < sdRequestList.size(); i++) {
			// Retrieve the TicketRequestItems object from the vector for
			// processing
			TicketRequestItems tr = sdRequestList.get(i);

			// Gather attributes for processing
			sPersId = tr.getPersid().trim();
			sRefNum = tr.getRefNum().trim();
			iRequestItemId = tr.getRequestItemID();

			// A request item id of -1 marks a request-level link; item-level links for the same
			// ticket are skipped here.
			if (iRequestItemId == -1) {
				// This is a "request" level record
				crRequestList += sPersId + "-" + sRefNum + ",";
			}
		}

		if (sdRequestList.size() > 0) {
			// crRequestListAll starts empty, so any non-empty request-level list is copied over;
			// an empty list matches at index 0 and is not appended.
			if (("," + crRequestListAll).indexOf("," + crRequestList) == -1) {
				crRequestListAll += crRequestList;
			}
			log.trace("Ticket ID list for the service = " + crRequestListAll);
		}

		// We need to generate a vector of hashtable as the output 
		Vector<Map<String, Object>> sdTicketVec = new Vector<Map<String, Object>>();
		Hashtable<String, Object> sdTicket = new Hashtable<String, Object>();

		// With no request-level tickets the returned vector is empty; otherwise it holds exactly
		// one map.
		if (crRequestListAll.length() > 0) {
			// Remove the last , in the field
			crRequestListAll = crRequestListAll.substring(0, crRequestListAll
					.length() - 1);

			// Add SD ticket ID to the vector
			sdTicket.put("service_level_tickets", crRequestListAll);
			crRequestListAll = "";
			sdTicketVec.addElement(sdTicket);
		}

		return sdTicketVec;
	}

	/**
	 * This method will add to the Iterator of the regular actions the actions
	 * delegated to this requestpendingaction
	 * 
	 * 
	 * @return Iterator
	 * @param itrReqPendingActions
	 *            reqObj
	 */
	private Iterator<?> addDelegatedPendingActions(Request reqObj, Iterator<?> itrReqPendingActions) throws Exception {
		// Drains the caller's iterator, so it cannot be reused afterwards.
		ArrayList<RequestPendingAction> ret = new ArrayList<RequestPendingAction>();
		ArrayList<Integer> list = new ArrayList<Integer>();
		while (itrReqPendingActions.hasNext()) {
			RequestPendingAction action = (RequestPendingAction) itrReqPendingActions
					.next();
			// Only actions with status 1 are passed on for the delegated-action lookup, but every
			// action is kept in the result.
			if (action.getStatus() == 1) {
				list.add(Integer.valueOf(action.getRequestPendingActionId()));
			}
			ret.add(action);
		}

		Iterator<RequestPendingAction> delegatedActions = RequestPendingAction.getDelegatedActions(reqObj, list);

		while (delegatedActions.hasNext()) {
			ret.add(delegatedActions.next());
		}

		// Sort by object id, then by object group id
		Collections.sort(ret, new Comparator<RequestPendingAction>() {
			public int compare(RequestPendingAction o1, RequestPendingAction o2) {
				if (o1.getObjectId() > o2.getObjectId()) {
					return 1;
				} else if (o1.getObjectId() < o2.getObjectId()) {
					return -1;
				} else {
					if (o1.getObjectGroupId() > o2.getObjectGroupId()) {
						return 1;
					} else if (o1.getObjectGroupId() < o2.getObjectGroupId()) {
						return -1;
					}
					return 0;
				}
			}
		});
		return ret.iterator();
	}

	private boolean isPendingActionsAllowed(int status, int oldStatus) {
		boolean isPendingActionsAllowed = false;
		// oldStatus check is added because
		// status would have been updated before the actions are added
		if (RequestStatus.isStatusInApprovalRange(status) || (RequestStatus.isStatusInHoldRange(status) && RequestStatus.isStatusInApprovalRange(oldStatus))) {
			isPendingActionsAllowed = true;
		} else {
			if (RequestStatus.isStatusInFulfillmentRange(status) || (RequestStatus.isStatusInHoldRange(status) && RequestStatus.isStatusInFulfillmentRange(oldStatus))) {
				isPendingActionsAllowed = true;
			}
		}
		return isPendingActionsAllowed;

	}

	private static String SQL_REQUEST_ITEMS_1 = "select sd.id as sd_id, sd.offering_id as offering_id, " +
			"o.offering_name as offering_name, o.selection_type as selection_type, sd.rate_plan_id as rate_plan_id, " +
			"sd.group_id as group_id, sd.sd_row as row_id, rd.rate_col as col_id, o.info_link as info_link, " +
			"rp.rate_plan_name as rate_plan_name, rd.item_id as rate_item_id,";
	
	/**
	 * The FROM list ends with a comma, so the localization join text appended after this fragment
	 * must continue it.
	 */
	private static String SQL_REQUEST_ITEMS_2 = ", rd.association_id as association_id," +
			"rd.info_link as rate_item_info_link, sd.status as rate_item_status, sd.enum_1 as reservation_id, " +
			"rd.enum_1 as billing_cycle, rd.enum_2 as periodic_type, rd.enum_4 as charge_type, " +
			"rd.item_type as item_type, rd.enum_9 as enum_9, rd.track_as_asset as track_as_asset, " +
			"sd.numeric_1 as numeric_1, sd.numeric_2 as numeric_2, rd.enum_6 as associated_rate_item from " +
			"usm_subscription_detail sd, usm_offering o, " +
			"usm_rate_plan rp,";
	
	private static String SQL_REQUEST_ITEMS_3 = " where sd.request_id = ? and ( sd.status <> 0 ) and " +
			"sd.offering_id=o.offering_id and sd.rate_plan_id=rp.rate_plan_id and sd.item_id = rd.item_id";
	
	/**
	 * Must be followed by a parenthesised id list.
	 */
	private static String SQL_REQUEST_ITEMS_4 = " and sd.id in";
	
	private static String SQL_REQUEST_ITEMS_5 = " order by sd.offering_id, sd.group_id, sd.rate_plan_id, sd.sd_row, rd.rate_col asc";


	private static final String GET_OFFERING_SQL = " where o.is_leaf=1 and o.domain= ? and o.status in (1,6) and o.offering_id in ";

	private Iterator<?> getRequestItemsIterator(Request reqObj, IDataSource db1) throws Exception {
		IDataSource db = null;
		Iterator<?> reqItemsItr = null;
		
		// Opens its own billing connection and ignores db1; the commit in finally runs even when
		// the query throws.
		try {
			db = BillingManager.getBillingDB(BillingManager.getDomain());
			
			LocalizationSQLQueries l10nQueries = new LocalizationSQLQueries(db); 
			StringBuilder sb=new StringBuilder(SQL_REQUEST_ITEMS_1);
			sb.append(l10nQueries.getL10nSoeText()).append(SQL_REQUEST_ITEMS_2);
			sb.append(l10nQueries.getL10nSoeJoin()).append(SQL_REQUEST_ITEMS_3);
			sb.append(SQL_REQUEST_ITEMS_5);			
			
			// setting params
			List<Object> params = new ArrayList<Object>();
			// Localization parameters go first because their placeholders sit in the select list
			// and join, ahead of the request_id placeholder in the WHERE clause.
			params.addAll(l10nQueries.getL10nParams(Util.getRequestUser()));
			params.add(reqObj.getRequestID());			
					
			reqItemsItr = db.executeQuery(sb.toString(), params);
		} finally {
			if (null != db) {
				db.commit();
			}
		}
		return reqItemsItr;
	}


	private Iterator<?> getRequestItemsIterator(Request reqObj, IDataSource db, ArrayList ar)
			throws Exception {


		// A null or empty id list returns an empty iterator without touching the database.
		if (ar == null || ar.size() == 0)
			return (new ArrayList<Object>().iterator());

		log.info("getRequestItemsIterator PARTIAL" + ar.toString());
		// Collect the ids of all detail records in the same group rows as the given ids
		StringBuilder sb1=new StringBuilder("select distinct usd1.id as id from usm_subscription_detail usd1 LEFT OUTER JOIN usm_subscription_detail usd2 on usd1.group_id=usd2.group_id and usd1.sd_row=usd2.sd_row  and  usd2.request_id= usd1.request_id where usd2.request_id=");
		sb1.append(reqObj.getRequestID());
		sb1.append(" and usd2.id in(");
		boolean shortlist = false;

		String query = null;
		if (ar != null && ar.size() > 0) {
			shortlist = true;
			List<Object> idParams = new ArrayList<Object>();
			// One placeholder per id, e.g. ids [5, 9] give "in(?,?" before the trailing comma is
			// swapped for ")".
			for (int i = 0; i < ar.size(); i++) {
				sb1.append("?");
				sb1.append(",");
				idParams.add(ar.get(i));
			}
			query = sb1.substring(0, sb1.length() - 1);
			query = query + ")";
			// The buffer is reused to hold the expanded ids as a literal list such as "(12,13,14)"
			// for SQL_REQUEST_ITEMS_4.
			sb1.setLength(0);
			sb1.append("(");
			Iterator<?> siter = db.executeQuery(query, idParams);
			while (siter.hasNext()) {

				DBObject obj = (DBObject) siter.next();
				if (obj != null) {
					sb1.append(obj.getString("id")).append(",");

				}
			}

			log.debug("getRequestItemsIterator query=" + sb1.toString());
			// drop the trailing comma
			query = sb1.substring(0, sb1.length() - 1).concat(")");

		}

		// Unlike the overload above, this runs on the caller's connection and does not commit.
		LocalizationSQLQueries l10nQueries = new LocalizationSQLQueries(db); 
		StringBuilder sb=new StringBuilder(SQL_REQUEST_ITEMS_1);
		sb.append(l10nQueries.getL10nSoeText()).append(SQL_REQUEST_ITEMS_2);
		sb.append(l10nQueries.getL10nSoeJoin()).append(SQL_REQUEST_ITEMS_3);
		
		if (shortlist) {
			sb.append(SQL_REQUEST_ITEMS_4).append(query);			
		}
		
		sb.append(SQL_REQUEST_ITEMS_5);

		// setting params
		List<Object> params = new ArrayList<Object>();
		params.addAll(l10nQueries.getL10nParams(Util.getRequestUser()));
		params.add(reqObj.getRequestID());			

		log.debug(" getRequestItemsIterator query2="+sb.toString());
		
		return db.executeQuery(sb.toString(), params);
	}


	/**
	 * Groups the tiered rate items into row maps, each tagged "ROW" under the empty key and
	 * holding its items under "ITEMS".
	 */
	private static Vector<Hashtable<String, Object>> processTieredRateItem(int rateItemID, 
			Object lookupValue) throws Exception{
		log.trace("In processTieredRateItem...");
		
		RateItem riObj = ServiceOptionElementHelper.getRateItem(rateItemID);
		RatePlan assocRPObj = null;

		if(riObj != null){
			log.trace("riObj="+ riObj.toString());		
			assocRPObj = riObj.getTieredRatePlan();
		}
		
		RatePlanDefinition rpdObj = null;
		if (assocRPObj != null) {
			log.trace("assocRPObj="+ assocRPObj.toString());
			rpdObj = assocRPObj.queryRatePlanDefinition();
		}
		
		if(rpdObj != null) {
			log.trace("rpdObj="+ rpdObj.toString());
		}
		
		SubscriptionData sdInfo = new SubscriptionData();
		int riTierType = riObj.getTierType();
		log.trace("riTierType ="+ riTierType);
		
		Vector<?> riList = rpdObj.getTieredRateItems(sdInfo, riTierType, lookupValue);
		
		Hashtable<String, Object> rowHT = null;
		Hashtable<String, Object> itemHT = null;
		Vector<Hashtable<String, Object>> rowVec = new Vector<Hashtable<String,Object>>();
		Vector<Hashtable<String, Object>> itemVec = new Vector<Hashtable<String, Object>>();  
	
		if (riList != null) {
			log.debug("riList="+ riList.toString());
			Iterator<?> riIter = riList.iterator();
			
			int currentRowID = -1;
			int processingRowID = -1;
			int riType = -1;
			boolean isRated = false;
			
			RateItem lookupRiObj = null;
			
	        while (riIter.hasNext()) {			           
	        	lookupRiObj = (RateItem)riIter.next();				        	
	        	currentRowID = lookupRiObj.getRow();
	        	
	        	// Rows are built from runs of consecutive items with the same row id, so items
	        	// must arrive ordered by row; a row id that recurs later starts a separate row
	        	// map.
	        	if(currentRowID != processingRowID){
	        		
	        		log.debug("Row ID Mismatch!");
	        		
	        		// Closes the previous row before starting a new one; the first item has no
	        		// previous row.
	        		if(rowHT != null){
		        		rowHT.put("ITEMS",itemVec);
		        		rowVec.addElement(rowHT);
		        		rowHT= null;
		        	}
	        		
	        		rowHT = new Hashtable<String, Object>();
	        		itemVec= new Vector<Hashtable<String,Object>>();

	        		rowHT.put("", "ROW");
	        		rowHT.put("row_id", currentRowID);
	        		processingRowID = currentRowID;
	        		log.debug("processingRowID:"+ processingRowID);
	        	}
	        	
	        	itemHT = new Hashtable<String, Object>();
				itemHT.put("", "ITEM");
				itemHT.put("col_id", lookupRiObj.getCol());
				itemHT.put("rate_item_text", lookupRiObj.getItemText());
				riType = lookupRiObj.getItemType();
				// item types 3, 4, 8 and 12 are rated
				if(riType == 3 || riType == 4 ||
    					riType == 8 ||	
    						riType == 12)
    				isRated = true;
    			else
    				isRated = false;
				
				itemHT.put("is_rate_item_rated", isRated);
				itemHT.put("rate_item_billing_cycle", lookupRiObj.getInteger("enum_1"));
				itemHT.put("rate_item_periodic_type", lookupRiObj.getInteger("enum_2"));
				
				int chargeTypeFactor = 1;
				// A missing enum_4 reads as -1 and keeps the amount positive.
				int chargeType = lookupRiObj.getInteger("enum_4", -1);
				if (chargeType == 0)
				{
					// Charge type 0 negates the amount, e.g. numeric_2 of 12.5 is stored as -12.5.
					chargeTypeFactor = -1;
				}
				itemHT.put("rate_item_amount", new Double(lookupRiObj.getDouble("numeric_2") * chargeTypeFactor));
				itemHT.put("rate_item_quantity", new Double(lookupRiObj.getDouble("numeric_1")));
				itemVec.addElement(itemHT);
	        }			
		}
		// The last row is never closed inside the loop, so it is added here; an empty or null item
		// list returns an empty vector.
		if(rowHT != null){
    		rowHT.put("ITEMS",itemVec);
    		rowVec.addElement(rowHT);
    		rowHT= null;
    	}
		log.trace("Done processTieredRateItem");
		return rowVec;
	}
	

	/**
	 * Builds the form list for a request. Returns user, tenant (or 0 on failure), the forms JSON
	 * map, the info map and the nested offerings vector, in that order.
	 */
	public Object getRequestForms(String NspPath, String ObjectID,
			String p_ListOfItems) {

		String item_id = null;

		// Optional "itemid^" prefix: the text before the first caret becomes item_id and the rest
		// is the item list. The list must be non-null, since indexOf runs before the try block.
		int seperator_posn = p_ListOfItems.indexOf("^");
		if (seperator_posn != -1) {
			item_id = p_ListOfItems.substring(0, seperator_posn);
			p_ListOfItems = p_ListOfItems.substring(seperator_posn + 1);
		}

		log.debug("In getRequestForms...");
		log.debug("item Id=" + item_id);
		log.debug("List of Catalog Items: " + p_ListOfItems);

		Vector<Object> content = new Vector<Object>();
		Hashtable<String, Object> info = new Hashtable<String, Object>();
		Vector<Object> vecReqForms = new Vector<Object>();
		List<Long> formIdList = new LinkedList<Long>();
		String jsonString = "{}";
		Map<Offerings, Object> jsonCache = new HashMap<Offerings, Object>();
		Map<String, String> scopedVars = new HashMap<String, String>();
		int currentRow = -1;
		int previousRow = -1;
		int scope = 0;

		// The "" key tags each map with its kind: info, OFFERING, RATE_PLAN, FORM or NEW_FORM.
		info.put("", "info");

		info.put("result", 1);

		try {

			int currentOfferingID = -1;
			int currentRatePlanID = -1;
			int status = -1;
			int processingOfferingID = -1;
			int processingRatePlanID = -1;
			int riType = -1;
			Vector<Hashtable<String, Object>> offrVec = new Vector<Hashtable<String, Object>>();
			Vector<Hashtable<String, Object>> rpVec = new Vector<Hashtable<String, Object>>();
			Vector<Hashtable<String, Object>> formVec = new Vector<Hashtable<String, Object>>();

			Hashtable<String, Object> offrHT = null;
			Hashtable<String, Object> rpHT = null;
			Hashtable<String, Object> formHT = null;

			Offerings offrObj = null;
			Offerings topOffering = null;
			String topOffrLabel = "";
			List<Object> rpObjList = new ArrayList<Object>();

			if (!Util.isEmpty(p_ListOfItems)) {
				p_ListOfItems = p_ListOfItems.trim();
			}

			Vector<String> args = Util.getArgs(p_ListOfItems);

			Iterator<String> argsIter = args.iterator();

			LoggedInUser userObj = getUserObj();
			Tenant tenantObj = getTenantObj();

			while (argsIter.hasNext()) {

				String argValue = argsIter.next();
				Vector<String> subArgs = Util.getSubArgs(argValue);
				Iterator<String> subArgsIter = subArgs.iterator();
				log.debug("Argument:" + argValue);
				String offrId = "", rpId = "", riId = "";

				if (subArgsIter.hasNext()) {

					offrId = subArgsIter.next();
					offrId = offrId.trim();

					// If its blank, then don't bother evaluating
					// anything...just process the under-sized row...
					if (!Util.isEmpty(offrId)) {

						currentOfferingID = Integer.parseInt(offrId);

						// Rows are grouped by adjacent equal offering IDs. A changed ID flushes
						// the pending offering with its rate plans. An ID that repeats later, not
						// next to its first run, starts a second OFFERING entry.
						if (currentOfferingID != processingOfferingID) {

							log.debug("Offering ID Mismatch! i.e. "
									+ currentOfferingID + "!="
									+ processingOfferingID);

							if (offrHT != null) {
								offrHT.put("RATE_PLANS", rpVec);
								log.debug("rpVec-offr-mismatch:" + rpVec);
								offrVec.addElement(offrHT);
								log.debug("offrVec-offr-mismatch:" + offrVec);
								offrHT = null;
								rpVec = null;
							}

							// Get top offering for displaying offering
							offrObj = ServiceOfferingHelper
									.getOffering(currentOfferingID);

							topOffering = offrObj.getTopBaseOffering();
							topOffrLabel = topOffering.getOfferingLabel(false);

							log.debug("offering_name:" + topOffrLabel);

							offrHT = new Hashtable<String, Object>();
							rpVec = new Vector<Hashtable<String, Object>>();
							offrHT.put("", "OFFERING");
							offrHT.put("offering_id", offrId);
							offrHT.put("offering_name", topOffrLabel);
							offrHT.put("offering_name_only",
									offrObj.getOfferingName());
							offrHT.put("usm_offering", offrObj);
							processingOfferingID = currentOfferingID;

						}
					} else {

						// A blank offering ID keeps adding to the current offering. Before any
						// offering is seen, it opens an OFFERING map with no id or name.
						if (offrHT == null) {
							offrHT = new Hashtable<String, Object>();
							rpVec = new Vector<Hashtable<String, Object>>();
							offrHT.put("", "OFFERING");
						}

					}

					RatePlan rpObj = null;
					RateItem riObj = null;

					// Read once per argument with sub-arguments. The info key is only set when at
					// least one such argument exists.
					BillingConfig bc = new BillingConfig();
					String catalogBU = BillingConfig.getCatalogBusinessUnit(tenantObj,
							true);
					BillingConfigObject billCfgObj = bc.getBillingConfigObject(
							catalogBU, "request", "display_form_headers");
					boolean displayFormHeaders = false;
					if (billCfgObj != null) {
						displayFormHeaders = billCfgObj.getValueAsBoolean();
					}
					info.put("display_form_headers", displayFormHeaders);

					// Sub-arguments are offering ID, rate plan ID, then rate item ID. Once a rate
					// plan ID is present, next() is called for the rate item without a check, so a
					// missing one throws and the result becomes 0.
					if (subArgsIter.hasNext()) {

						log.debug("Rate Plan and Rate Item Exists");

						rpId = subArgsIter.next();
						currentRatePlanID = Integer.parseInt(rpId);
						rpObj = ServiceOptionGroupHelper.getRatePlan(
								currentRatePlanID, false);
						rpObjList.add(rpObj);

						log.debug("currentRatePlanID=" + currentRatePlanID);
						log.debug("processingRatePlanID="
								+ processingRatePlanID);

						// Rate plans group the same way as offerings. A changed ID flushes the
						// pending plan and its forms into rpVec.
						if (currentRatePlanID != processingRatePlanID) {

							log.debug("Rate Plan ID Mismatch! i.e. "
									+ currentRatePlanID + "!="
									+ processingRatePlanID);

							if (rpHT != null) {
								rpHT.put("FORMS", formVec);
								log.debug("formVec-rp-mismatch:" + formVec);
								rpVec.addElement(rpHT);
								log.debug("rpVec-rp-mismatch:" + rpVec);
								rpHT = null;
								formVec = null;
							}

							// Forces the next type-14 item to open a new scope, even if its row
							// number equals the last row seen in the previous plan.
							previousRow = -1;

							rpHT = new Hashtable<String, Object>();
							formVec = new Vector<Hashtable<String, Object>>();
							rpHT.put("", "RATE_PLAN");
							rpHT.put("rate_plan_id", rpId);
							rpHT.put("rate_plan_name", rpObj.getRatePlanName());
							rpHT.put("usm_rate_plan", rpObj);
							processingRatePlanID = currentRatePlanID;
						}

						riId = subArgsIter.next();
						riObj = ServiceOptionElementHelper
								.getRateItem(Integer.parseInt(riId));
						riType = riObj.getItemType();

						DBObject dbtext = ServiceOptionElementHelper
								.findRateItem(null, riObj.getRatePlanID(),
										riObj.getRow(),
										0);
						// The JSON is built from the item found for the same rate plan and row, or
						// from riObj when none is found.
						RateItem ritext = (dbtext != null) ? (RateItem) dbtext
								: riObj;

						switch (riType) {

						/* Item_type = 13 represents a form */

						case 13:

							formHT = new Hashtable<String, Object>();
							formHT.put("", "FORM");
							formHT.put("item_id", riId);
							formHT.put("form_name", riObj.getItemText());
							// The header is hidden unless formheaderdisplay is exactly "1".
							boolean ishideformheader = !(riObj
									.get("formheaderdisplay").toString()
									.equals("1")) ? true : false;
							formHT.put("hideformheader", ishideformheader);
							formHT.put("form_filename", URLEncoder.encode(
									riObj.getString("text_1"), "UTF-8"));

							formVec.addElement(formHT);

							log.debug("formHT:" + formHT);

							formHT = null;
							break;

						case 14: // New Form Replacing Form with item_type 13.
							jsonString = getJSONString(offrObj, userObj,
									tenantObj, jsonCache,
									ritext);
							log.debug("getRequestForms: jsonString="
									+ jsonString);
							currentRow = riObj.getRow();
							// Adjacent items in the same row share one scope. Rows 1, 1, 2 give
							// scopes 1, 1, 2, and only the first item's JSON per scope is stored
							// in scopedVars.
							if (currentRow != previousRow) {
								++scope;
								scopedVars.put("scope-" + scope, jsonString);
							}
							previousRow = currentRow;
							formHT = new Hashtable<String, Object>();
							// A form ID that does not parse skips this form only. The scope and
							// previousRow have already advanced, and the ID is not added to
							// formIdList.
							try {
								formHT.put("formId",
										((NewFormRateItem) riObj).getFormId());
							} catch (NumberFormatException e) {
								log.debug("Processing of form is being ignored as form ID is not parsable long: "
										+ riObj.getString("text_1"));
								formHT = null;
								break;
							}
							formHT.put("", "NEW_FORM");
							formHT.put("item_id", riId);
							formHT.put("form_name", riObj.getItemText());
							ishideformheader = !(riObj.get("formheaderdisplay")
									.toString().equals("1")) ? true : false;
							formHT.put("hideformheader", ishideformheader);
							formHT.put("scope", "" + scope);

							formIdList.add(((NewFormRateItem) riObj).getFormId());

							String hiddenExpression = ((NewFormRateItem) riObj)
									.getHiddenExpression();
							String disabledExpression = ((NewFormRateItem) riObj)
									.getDisabledExpression();

							// status is retrieved from either offering object
							// or rate_plan object
							if (offrObj != null) {
								status = offrObj.getStatus();
							} else if (rpObj != null) {
								status = rpObj.getStatus();
							}

							/*
							 * JSON string with exposed function
							 * .serviceoption.status().
							 * 
							 * The function helps evaluate the hide-if and
							 * disabled-if expressions of the form.
							 */
							StringBuffer jsonWithServiceOptionStatus = new StringBuffer(
									jsonString);
							jsonWithServiceOptionStatus
									.append("; _.serviceoption = new Object(); _.serviceoption.status = function() {return ");
							jsonWithServiceOptionStatus.append(status);
							jsonWithServiceOptionStatus.append(";}");

							/*
							 * JSON string with function .formservice.status()
							 */
							StringBuffer jsonWithServiceStatus = new StringBuffer(
									jsonString);
							jsonWithServiceStatus
									.append("; _.formservice = new Object(); _.formservice.status = function() {return ");
							jsonWithServiceStatus.append(status);
							jsonWithServiceStatus.append(";}");

							// Hidden or disabled forms are left out
							if (!(Util.evalFormExpressions(hiddenExpression,
									jsonWithServiceOptionStatus.toString())
									|| Util.evalFormExpressions(
											disabledExpression,
											jsonWithServiceOptionStatus
													.toString()))) {
								formVec.addElement(formHT);
							}

							log.debug("formHT:" + formHT);

							formHT = null;
							break;
						}
					} else // If Rate Plan and Rate Item Does Not Exist
					{
						log.debug("Rate Plan and Rate Item DOES NOT Exist..");
						log.debug("Getting Default Selections...");

						// With no rate plan or item given, all included plans of the top offering
						// are listed with their default form selections. rpVec is replaced, so
						// plans already collected for this offering are dropped.
						Iterator<?> rpIter = topOffering
								.queryIncludedRatePlans(true);
						rpVec = new Vector<Hashtable<String, Object>>();

						while (rpIter.hasNext()) {

							rpObj = (RatePlan) rpIter.next();
							int intRpId = rpObj.getRatePlanID();

							rpHT = new Hashtable<String, Object>();
							rpHT.put("", "RATE_PLAN");
							rpHT.put("rate_plan_id", Integer.toString(intRpId));
							rpHT.put("rate_plan_name", rpObj.getRatePlanName());

							Iterator<?> riIter = queryDefaultRatePlanSelections(
									offrObj, intRpId);
							formVec = new Vector<Hashtable<String, Object>>();

							while (riIter.hasNext()) {
								riObj = (RateItem) riIter.next();
								riId = Integer.toString(riObj.getItemID());
								riType = riObj.getItemType();

								// TODO - Add support for item_type 14
								if (riType == 13) {
									formHT = new Hashtable<String, Object>();
									formHT.put("", "FORM");
									formHT.put("item_id", riId);
									formHT.put("form_name", riObj.getItemText());
									boolean ishideformheader = !(riObj.get(
											"formheaderdisplay").toString()
											.equals("1")) ? true : false;
									formHT.put("hideformheader",
											ishideformheader);
									formHT.put(
											"form_filename",
											URLEncoder.encode(
													riObj.getString("text_1"),
													"UTF-8"));

									formVec.addElement(formHT);

									log.debug("formHT:" + formHT);

									formHT = null;

									log.debug("formVec:" + formVec);
								}

							}

							rpHT.put("FORMS", formVec);
							log.debug("rpHT:" + rpHT);
							rpVec.addElement(rpHT);
							log.debug("rpVec:" + rpVec.toString());
							rpHT = null;
							formVec = null;
						}

						log.trace("Getting Default Selections...DONE");
					}

				} else // End if sub args exist...
				{
					log.debug("Empty Offering Exists...Continue");
				}

			}

			// Flushes the last pending rate plan and offering, which no later ID change closed.
			if (offrHT != null) {
				if (rpHT != null) {
					rpHT.put("FORMS", formVec);
					rpVec.addElement(rpHT);
					rpHT = null;
					formVec = null;
				}

				offrHT.put("RATE_PLANS", rpVec);
				offrVec.addElement(offrHT);
				rpVec = null;
			}

			Hashtable<String, Object> htOffrs = new Hashtable<String, Object>();
			htOffrs.put("OFFERINGS", offrVec);
			vecReqForms.add(htOffrs);
			// Holds the JSON of the last type-14 item processed, or "{}" when there was none.
			info.put("jsonString", jsonString.trim());
			info.put("scopedVars", scopedVars);

			if (item_id != null) {
				info.put("itemid", item_id);
			}

			if (p_ListOfItems != null) {
				info.put("formids", p_ListOfItems);
			}

			content.add(userObj);
			content.add(tenantObj);

		} catch (Exception ex) {
			log.error("CREQ0112", ex);
			info.put("result", 0);
			info.put("result_msg", ex.getMessage() == null ? "Error occured, please try again."
					: ex.getMessage());
			content.add(0);
		}
		RequestItemForm reqItmFrm = new RequestItemForm();
		Hashtable<String, String> htFormJSON = new Hashtable<String, String>();
		// A fresh session carrying the cached user is enough for building the form JSON. This part
		// runs on both success and failure.
		HttpSessionImpl session = new HttpSessionImpl();
		session.setValid(true);
		session.setAttribute("cachedUserObj", getUserObj());
		htFormJSON.put("formsJSON",
				reqItmFrm.getRequestFormsAsJSON(session, formIdList));
		content.add(htFormJSON);
		content.add(info);
		content.add(vecReqForms);

		log.trace("Done getRequestForms");
		return content;

	}

	/**
	 * Views a request form with default extra arguments, then appends an info map holding
	 * display_form_headers as the last element.
	 */
	public Object viewRequestForm(String NspPath, String ObjectID,
			String p_subscriptionDetailID) {
		Vector<Object> viewRequestForm = viewRequestForm(NspPath, ObjectID,
				p_subscriptionDetailID, "", null);

		/* Fetching display_form_headers from billing configuration */
		Tenant tenantObj = getTenantObj();
		String catalogBU = BillingConfig.getCatalogBusinessUnit(tenantObj,true);
		BillingConfig bc = new BillingConfig();
		BillingConfigObject billCfgObj = bc.getBillingConfigObject(catalogBU,
				"request", "display_form_headers");
		boolean displayFormHeaders = false;
		if (billCfgObj != null) {
			displayFormHeaders = billCfgObj.getValueAsBoolean();
		}
		/* Adding display_form_headers to list of keys to be returned */
		HashMap<String, Object> info = new HashMap<String, Object>();
		info.put("", "info");
		info.put("display_form_headers", displayFormHeaders);
		viewRequestForm.add(info);

		return viewRequestForm;
	}

    

    /*
     * 
     * This method is a new form implementation of viewRequestForm. It will be:
     *	1. Support scoped variables - the same notion as scope in angularJS
     *	2. Support dynamic form expressions.
     */
    public Vector<Object> viewRequestFormNew(String NspPath, String ObjectID, ArrayList<SubscriptionDetails> sdformlist, String emailVersion, Request reqObj, HashMap<String, RatePlan> ratePlanMap, HashMap<String, Offerings> offeringMap) {
        // For each detail, the vector holds the visible form's table (if any) followed by the
        // request, offering and rate plan.
        Vector<Object> content = new Vector<>();
        Hashtable<String, Object> info = new Hashtable<>();

        //Keep track of form ids to fetch and send to the client
        LinkedHashSet<Long> formIdList = new LinkedHashSet<>();
        info.put("result","1");
        Iterator<SubscriptionDetails> argsIter = sdformlist.iterator();
        String jsonString = "{}";
        info.put("jsonString" , jsonString);
        int row = -1;
        int oldRow = -1;
        int ratePlanID = -1;
        int oldRatePlanID = -1;
        int offeringID = -1;
        int oldOfferingID = -1;
        int groupID = -1;
        int oldGroupID = -1;
        int scope = 0;
        String formIDStr="";
        Hashtable formlabelHT = new Hashtable();
        JSONWriter w = new JSONWriter();

        // The scopedVars map is a part of the return object, while cache is
        // relevant only in the scope of this API call.  So cache is used
        // to store state among iterations of the loop, while the scopedVars
        // map gets built to store the json strings as they apply to each scope.
        Map<Offerings, Object> cache = new HashMap<>();
        Map<String, String> scopedVars = new HashMap<>();
        LoggedInUser reqForUserObj=null;
        LoggedInUser reqByUserObj=null;
        LoggedInUser loggedInUser =this.getUserObj();

        while (argsIter.hasNext()) {
            SubscriptionDetails sdObj = argsIter.next();
            try {
                StringBuffer jsonWithServiceOptionStatus = new StringBuffer();
                // This script fragment is appended to the form JSON before each expression is
                // evaluated, so expressions can call _.serviceoption.status().
                jsonWithServiceOptionStatus.append("; _.serviceoption = new Object(); _.serviceoption.status = function() {return ");
                jsonWithServiceOptionStatus.append(sdObj.getStatus());
                jsonWithServiceOptionStatus.append(";}");

                int subsType = sdObj.getSubscriptionType();
                // Only subscription types 4 (rendered as FORM) and 5 (rendered as NEW_FORM) carry
                // form data. Any other type throws here, the catch below sets result to "0", and
                // the loop moves on to the next detail.
                if(subsType != 4 && subsType != 5) {
                    throw new CommonException("Invalid Subscription Type, " + subsType + ". Form information can only be saved for form type subscriptions.");
                }
                int requestID = sdObj.getRequestID();
                // The request is loaded once, from the first detail's request ID, and reused for
                // every later detail. The list is therefore expected to belong to a single
                // request.
                if (reqObj == null) {
                    reqObj = Request.getRequest(requestID);
                }
                String reqForUserid = reqObj.getReqForUserId();
                String reqByUserid = reqObj.getReqByUserId();

                User requestedForUser = ContactHelper.getUser(reqForUserid);
                User requestedByUser = ContactHelper.getUser(reqByUserid);

                if(log.isDebugEnabled()){
                    log.debug("Requested for user id: "+requestedForUser.getUserID());
                    log.debug("Requested for user domain: "+requestedForUser.getDefaultDomain());
                    log.debug("Requested by user id: "+requestedByUser.getUserID());
                    log.debug("Requested by user domain: "+requestedByUser.getDefaultDomain());
                }
                // The requested-for and requested-by user objects are built on the first pass only
                // and then reattached to the request on each pass.
                if(reqForUserObj==null){
                    reqForUserObj = reqObj.createReqForUserObj(requestedForUser,requestedForUser.getDefaultDomain(), getUserObj().getUsmLocale(), null);
                }
                reqObj.setReqForUserObj(reqForUserObj);

                if(reqByUserObj==null){
                    reqByUserObj = reqObj.createReqForUserObj(requestedByUser,requestedByUser.getDefaultDomain(), getUserObj().getUsmLocale(), null);
                }
                reqObj.setReqByUserObj(reqByUserObj);

                // The caller's offering and rate plan maps are filled in here, keyed by the ID as
                // a string, so later details and later calls skip the lookup.
                Offerings offrObj = offeringMap.get(Integer.toString(sdObj.getOfferingID()));
                if (offrObj == null) {
                    offrObj = ServiceOfferingHelper.getOffering(sdObj.getOfferingID());
                    offeringMap.put(Integer.toString(sdObj.getOfferingID()), offrObj);
                }

                ratePlanID = sdObj.getRatePlanID();
                offeringID = sdObj.getOfferingID();
                groupID = sdObj.getGroupID();

                // A change of offering, rate plan or group forces a new scope even when the row
                // number repeats. For example, rows 1, 1, 2 in one plan give scopes 1, 1, 2, and a
                // following row 2 in another plan gives scope 3.
                if (oldOfferingID != offeringID) {
                    oldRow = -1;
                }

                if (oldRatePlanID != ratePlanID) {
                    oldRow = -1;
                }

                if (oldGroupID != groupID) {
                    oldRow = -1;
                }

                RatePlan rpObj = ratePlanMap.get(Integer.toString(ratePlanID));
                if(rpObj == null) {
                    rpObj = ServiceOptionGroupHelper.getRatePlan(ratePlanID, false);
                    ratePlanMap.put(Integer.toString(ratePlanID), rpObj);
                }

                RateItem riObj = ServiceOptionElementHelper.getRateItem(sdObj.getItemID());
                String hiddenExpression = null;
                String disabledExpression = null;
                Hashtable<String, Object> formHT = new Hashtable<>();

                if(subsType==4) {
                    formHT.put("","FORM");
                }
                else {
                    formHT.put("", "NEW_FORM");
                    List rpObjList = new ArrayList();
                    rpObjList.add(rpObj);

                    DBObject dbtext = ServiceOptionElementHelper.findRateItem(null, riObj.getRatePlanID(), riObj.getRow(), 0);
                    // Use the text rate item (label) of the row when there is one
                    RateItem ritext = dbtext != null ? (RateItem)dbtext :riObj;
                    jsonString = getJSONString(offrObj, getUserObj(), getTenantObj(), reqObj, cache, ritext);
                    hiddenExpression = ((NewFormRateItem)riObj).getHiddenExpression();
                    disabledExpression = ((NewFormRateItem) riObj).getDisabledExpression();
                    row = riObj.getRow();

                    // The scope counter starts at 0, so the first new-form row is stored as
                    // "scope-1". The previous-row, offering, plan and group values are only
                    // updated for type 5, so a type 4 detail leaves them as they were.
                    if (row != oldRow) {
                        scope++;
                        scopedVars.put("scope-" + scope, jsonString);
                    }

                    oldRow = row;
                    oldOfferingID = offeringID;
                    oldRatePlanID = ratePlanID;
                    oldGroupID = groupID;

                    formHT.put("scope", scope);
                    formHT.put("disabled", Util.evalFormExpressions(disabledExpression, jsonString+jsonWithServiceOptionStatus.toString()));
                }
                // A hidden form adds no form table and sets result to "-1". The request, offering
                // and rate plan are still appended below.
                if (!Util.evalFormExpressions(hiddenExpression, jsonString+jsonWithServiceOptionStatus.toString())) {
                    // Additional form parameters
                    formHT.put("form_name", riObj.getItemText());

                    // A stored value of "1" shows the form header, and any other value hides it.
                    if(riObj.get("formheaderdisplay").toString().equals("1")) {
                        formHT.put("hideformheader", false);
                    }
                    else {
                        formHT.put("hideformheader", true);
                    }

                    formHT.put("offering_id", sdObj.getOfferingID());
                    formHT.put("rateplan_id", ratePlanID);
                    formHT.put("form_filename", URLEncoder.encode(riObj.getString("text_1"), "UTF-8"));
                    formHT.put("request_id", requestID);
                    formHT.put("request_name", reqObj.getName());

                    if (offrObj != null) {
                        formHT.put("offering_name", offrObj.getOfferingLabel(false));
                    }

                    formHT.put("rate_plan_name", rpObj.getRatePlanName());
                    formHT.put("sub_id", Integer.toString(sdObj.getID()));

                    Iterator<?> itr = RequestItemForm.getRequestFormValues(Integer.toString(sdObj.getID()));
                    Map newFormVals[] = null;
                    Hashtable<String, Object> formItemHT = null;
                    Vector<Hashtable<String, Object>> formItemVec = new Vector();
                    Iterator<?> labelsItr = null;
                    Iterator<?> valueItr = null;
                    if (emailVersion.equals("true")) {
                        RequestItemForm reqItmFrm = new RequestItemForm();
                        LoggedInUser loggedInUserObj = getUserObj();
                        String userLocale=loggedInUserObj.getLocaleObject().getLanguage() + '_' + loggedInUserObj.getLocaleObject().getCountry();
                        newFormVals = reqItmFrm.modifyRequestFormValues(sdObj.getID(), jsonString + jsonWithServiceOptionStatus.toString(), userLocale);

                        // Field values and labels are only set when both maps come back. With any
                        // other length, this form gets no FORM_ITEMS entry.
                        if (newFormVals.length == 2){
                            valueItr = newFormVals[0].entrySet().iterator();
                            formHT.put("FORM_ITEMS",getEmailFormFieldsIdsAndValues(valueItr));

                            labelsItr = newFormVals[1].entrySet().iterator();
                            formHT.put("FORM_ITEMS_LABELS",getEmailFormFieldsIdsAndLabels(labelsItr));
                        }
                    }
                    else {
                        while (itr.hasNext()) {
                            RequestItemForm reqItm = (RequestItemForm)itr.next();
                            formItemHT = new Hashtable<String, Object>();
                            formItemHT.put("", "FORM_ITEM");
                            formItemHT.put("sd_id", Integer.toString(sdObj.getID()));
                            String fieldId = reqItm.getName();
                            formItemHT.put("name", fieldId);
                            formItemHT.put("value", reqItm.getValue());
                            formItemHT.put("jsonValue", w.escape(reqItm.getValue()));
                            formItemVec.addElement(formItemHT);
                        }
                        formHT.put("FORM_ITEMS", formItemVec);
                    }

                    // Labels are looked up here when the email path did not supply them. They are
                    // cached per form ID string, text1, for the rest of this call.
                    if (!formHT.containsKey("FORM_ITEMS_LABELS")) {
                        formIDStr = sdObj.getText1();
                        Map<String,String> formLabelMap = null;
                        if(formlabelHT.containsKey(formIDStr)) {
                            formLabelMap = (Map)formlabelHT.get(formIDStr);
                        }
                        else {
                            formLabelMap = RequestItemForm.getFormLabelMap(sdObj);
                            formlabelHT.put(formIDStr,formLabelMap);
                        }

                        if (formLabelMap != null) {
                            labelsItr = formLabelMap.entrySet().iterator();
                            formHT.put("FORM_ITEMS_LABELS",getFormFieldsIdsAndLabels(labelsItr));
                        }
                    }

                    content.add(formHT);
                    // The same text_1 value serves both as the encoded file name above and, read
                    // as a long, as the form ID to fetch.
                    formIdList.add(riObj.getLong("text_1"));
                }
                else
                {
                    info.put("result","-1");
                }
                // These info entries are overwritten on every pass, so the returned values reflect
                // the last detail. The result is never set back to "1", so the last hidden form or
                // failure decides it.
                info.put("jsonString" , jsonString);
                info.put("scopedVars", scopedVars);
                // For type 4 details, no disabled expression is read, so this is evaluated with
                // null.
                boolean result = Util.evalFormExpressions(disabledExpression, jsonString+jsonWithServiceOptionStatus.toString());
                info.put("isFormDisabled",result);
                content.add(reqObj);
                content.add(offrObj);
                content.add(rpObj);
                // Always put in the system form.
                formIdList.add(getSystemFormId(reqObj.getDomain()));
            }
            catch (Exception ex) {
                log.error("CREQ0015", ex);
                info.put("result", "0");
            }
        }
        //Get the formsJSON and put it into a hashtable with key 'formsJSON'
        RequestItemForm reqItmFrm = new RequestItemForm();
        Hashtable<String, String> htFormJSON = new Hashtable<String, String>();
        // This session is built only to carry the current user under "cachedUserObj" for the forms
        // JSON lookup.
        HttpSessionImpl session = new HttpSessionImpl();
        session.setValid(true);
        session.setAttribute("cachedUserObj" , getUserObj());
        htFormJSON.put("formsJSON", reqItmFrm.getRequestFormsAsJSON(session , new ArrayList<>(formIdList)));

        // The forms JSON table and the info table are always the last two elements, after the
        // per-detail entries.
        content.add(htFormJSON);
        content.add(info);
        return content;
    }
 

	public Vector<Object> viewRequestForm(String NspPath, String ObjectID, String p_SubcriptionDetailID, String emailVersion, Hashtable sdHT, Request reqObj)
	{
		Vector<Object> content = new Vector<Object>();

		Hashtable<String,Object> formHT = null; 
		
		Hashtable<String,Object> info = new Hashtable<String,Object>();
		
		LinkedHashSet<Long> formIdList = new LinkedHashSet<Long>();

		info.put("result", "1");
		
    	Vector<String> args = Util.getArgs(p_SubcriptionDetailID);
        Iterator<String> argsIter = args.iterator();
        String argValue = null;
        Iterator<?> itr = null;
        String jsonString = "{}";

        info.put("jsonString", jsonString);
        
        int row = -1;
        int oldRow = -1;
        int ratePlanID = -1;
        int oldRatePlanID = -1;
        int offeringID = -1;
        int oldOfferingID = -1;
        int groupID = -1;
        int oldGroupID = -1;
        
        Hashtable offeringHT = new Hashtable ();
        Hashtable fileListHT = new Hashtable ();
        
        int scope = 0;

		JSONWriter jw = new JSONWriter();
        RequestItemForm reqItm = null;
        Map<Offerings, Object> cachedOffringServiceCalls = new HashMap<Offerings, Object>();
        Map<String, String> scopedVars = new HashMap<String, String>();
        
        Hashtable<String, Vector<String>> eiamGroupCache = new Hashtable<String, Vector<String>>();
        
        String offeringIDStr = "";
        String formIDStr = "";
        
        Hashtable formlabelHT = new Hashtable ();
        
    	while(argsIter.hasNext())
	    {
    		argValue = argsIter.next();

    		// One pass per request item
    		int subcriptionDetailID = Integer.parseInt(argValue);
    		
    		try
    		{
    			SubscriptionDetails sdObj = (sdHT != null && sdHT.containsKey(argValue)) ? (SubscriptionDetails)sdHT.get(argValue) : SubscriptionDetails.getSubscriptionDetails(subcriptionDetailID);
    			if ( sdObj == null )
    			{
    				throw new CommonException("Invalid Request Item ID, " + subcriptionDetailID);
    			}

    			StringBuffer jsonWithServiceOptionStatus = new StringBuffer();
    			jsonWithServiceOptionStatus.append("; _.serviceoption = new Object(); _.serviceoption.status = function() {return ");
    			jsonWithServiceOptionStatus.append(sdObj.getStatus());
    			jsonWithServiceOptionStatus.append(";}");
    			
    			int subsType = sdObj.getSubscriptionType();
    			if (subsType != 4 && subsType != 5)
    			{
    				throw new CommonException("Invalid Subscription Type, " + subsType + ". Form information can only be saved for form type subscriptions.");
    			}


    			int requestID = sdObj.getRequestID();
    			
    			if ( reqObj == null )
    				reqObj = Request.getRequest(requestID);
    			
    			String reqForUserid = reqObj.getReqForUserId();
    			String reqByUserid = reqObj.getReqByUserId();
    			
    			User requestedForUser = ContactHelper.getUser(reqForUserid);
    			User requestedByUser = ContactHelper.getUser(reqByUserid);
    			
    			log.debug("Requested for user id: " + requestedForUser.getUserID());
    			log.debug("Requested for user domain: " + requestedForUser.getDefaultDomain());
    			
    			log.debug("Requested by user id: " + requestedByUser.getUserID());
    			log.debug("Requested by user domain: " + requestedByUser.getDefaultDomain());
    			
    			LoggedInUser reqForUserObj = reqObj.createReqForUserObj(requestedForUser, requestedForUser.getDefaultDomain(), getUserObj().getUsmLocale(), null); 
    			reqObj.setReqForUserObj(reqForUserObj);
    			LoggedInUser reqByUserObj = reqObj.createReqForUserObj(requestedByUser, requestedByUser.getDefaultDomain(), getUserObj().getUsmLocale(), null);
    			reqObj.setReqByUserObj(reqByUserObj);
    			
    			Vector<String> requestedForUserEiamGroups = eiamGroupCache.get(reqForUserid);

    			// Offerings are cached per offering id so each one is loaded once
    			offeringIDStr = Integer.toString (sdObj.getOfferingID());
    			Offerings offrObj = (offeringHT != null && offeringHT.containsKey (offeringIDStr)) ? (Offerings)offeringHT.get(offeringIDStr) : Offerings.getOffering(sdObj.getOfferingID());
    			
    			if ( !offeringHT.containsKey(offeringIDStr))
    				offeringHT.put (offeringIDStr, offrObj);

    			ratePlanID = sdObj.getRatePlanID();
    			offeringID = sdObj.getOfferingID();
    			groupID = sdObj.getGroupID();


    			
    			StringBuffer jsonWithServiceStatus = new StringBuffer(jsonString);
    			jsonWithServiceStatus.append("; _.formservice = new Object(); _.formservice.status = function() {return ");
    			jsonWithServiceStatus.append(offrObj.getStatus());
    			jsonWithServiceStatus.append(";}");

    			if (oldOfferingID != offeringID)
    				oldRow = -1;
    			if (oldRatePlanID != ratePlanID)
    				oldRow = -1;
    			if (oldGroupID != groupID)
    				oldRow = -1;
    			
    			RatePlan rpObj = ServiceOptionGroupHelper.getRatePlan (ratePlanID, false);
    			
    			RateItem riObj = ServiceOptionElementHelper.getRateItem(sdObj.getItemID());
    			
    			String hiddenExpression = null;
    			String disabledExpression = null;

    			formHT = new Hashtable<String,Object>();
    			if (subsType == 4)
    			{
    				formHT.put("","FORM");
    			}
    			else
    			{
    				formHT.put ("","NEW_FORM");
    				
    				List rpObjList = new ArrayList ();
    				rpObjList.add (rpObj);
    				
    				DBObject dbtext = ServiceOptionElementHelper.findRateItem (null, riObj.getRatePlanID(), riObj.getRow(), 0);
    				RateItem ritext = (dbtext != null) ? (RateItem) dbtext : riObj;
    				
    				jsonString = getJSONString(offrObj, getUserObj(), getTenantObj(), reqObj, cachedOffringServiceCalls, ritext);
    				
    				hiddenExpression = ((NewFormRateItem) riObj).getHiddenExpression();
    				disabledExpression = ((NewFormRateItem) riObj).getDisabledExpression();
    				row = riObj.getRow();
    				
					if ( row != oldRow)
					{
						scope++;
						scopedVars.put("scope-" + scope, jsonString);
					}
					
					oldRow = row;
					oldOfferingID = offeringID;
					oldRatePlanID = ratePlanID;
					oldGroupID = groupID;
    				
    				formHT.put ("scope", scope);
    				formHT.put ("disabled", Util.evalFormExpressions(disabledExpression, jsonString + jsonWithServiceOptionStatus.toString()));
    				
    			}
    			
    			
    			if ( !Util.evalFormExpressions(hiddenExpression, jsonString + jsonWithServiceOptionStatus.toString()) )
    			{
    				formHT.put("form_name", riObj.getItemText());
    				boolean ishideformheader = (riObj.get ("formheaderdisplay").toString().equals("1")) ? false:true;
    				formHT.put("hideformheader",ishideformheader);
    				formHT.put("offering_id", sdObj.getOfferingID());
    				formHT.put("rateplan_id", ratePlanID);
    			    formHT.put("form_filename", URLEncoder.encode(riObj.getString("text_1"), "UTF-8"));
                    formHT.put("request_item_id", p_SubcriptionDetailID);
                    formHT.put("request_id", requestID);
                    formHT.put("request_name", reqObj.getName());
                    if(offrObj != null)
                    	formHT.put("offering_name", offrObj.getOfferingLabel(false));
                    formHT.put("rate_plan_name", rpObj.getRatePlanName());
                    formHT.put("sub_id", Integer.toString(subcriptionDetailID));
    				itr = RequestItemForm.getRequestFormValues(Integer.toString(subcriptionDetailID));
    				Map[] newFormVals=null;
    				Hashtable<String,Object> formItemHT = null;
    				java.util.Vector<Hashtable<String,Object>> formItemVec = new java.util.Vector<Hashtable<String,Object>>();
    				Iterator labelsItr=null;
    				Iterator valueItr=null;
    				if(emailVersion.equals("true")){
						RequestItemForm reqItmFrm = new RequestItemForm();
						LoggedInUser loggedInUserObj=getUserObj();
						String userLocale = loggedInUserObj.getLocaleObject().getLanguage()+'_'+loggedInUserObj.getLocaleObject().getCountry();
						newFormVals =  reqItmFrm.modifyRequestFormValues(subcriptionDetailID,jsonString + jsonWithServiceOptionStatus.toString(),userLocale);
						if(newFormVals.length == 2){
								valueItr = newFormVals[0].entrySet().iterator();
								formHT.put ("FORM_ITEMS", getEmailFormFieldsIdsAndValues(valueItr));
								labelsItr = newFormVals[1].entrySet().iterator();
								formHT.put ("FORM_ITEMS_LABELS", getEmailFormFieldsIdsAndLabels(labelsItr));
					 }
    				}else{
    					while(itr.hasNext())
        				{
        					reqItm = (RequestItemForm)itr.next();
        					formItemHT = new Hashtable<String,Object>();
        					formItemHT.put("", "FORM_ITEM");
        					formItemHT.put("sd_id", Integer.toString(subcriptionDetailID));
        					String fieldId = reqItm.getName();
        					formItemHT.put("name", fieldId);
        					formItemHT.put("value", reqItm.getValue());
        					formItemHT.put("jsonValue", jw.escape(reqItm.getValue()));
        					formItemVec.addElement(formItemHT);
        				}
    					formHT.put ("FORM_ITEMS", formItemVec);
    				}
    				
    				if(!formHT.containsKey("FORM_ITEMS_LABELS")){
        				formIDStr = sdObj.getText1();
	        			Map formLabelMap=null;
		    			if(formlabelHT.containsKey(formIDStr))
		    				formLabelMap=(Map)formlabelHT.get (formIDStr);
		    			else{
		    				formLabelMap = RequestItemForm.getFormLabelMap(sdObj);
		    				formlabelHT.put (formIDStr, formLabelMap);
		    			}
		    			if(formLabelMap !=null){
		    				labelsItr = formLabelMap.entrySet().iterator();
		    				formHT.put ("FORM_ITEMS_LABELS", getFormFieldsIdsAndLabels(labelsItr));
		    			}
    				}
    				content.add(formHT);
    				formIdList.add(riObj.getLong("text_1"));
    			}
    			else
    			{
    				info.put("result","-1");
    			}
    			
    			info.put("jsonString", jsonString);
    			info.put("scopedVars", scopedVars);
    			info.put("isFormDisabled", Util.evalFormExpressions(disabledExpression,jsonString + jsonWithServiceOptionStatus.toString()));
    			content.add(reqObj);
    			content.add(offrObj);
    			content.add(rpObj);
    			formIdList.add(getSystemFormId(reqObj.getDomain()));
    		}
    		catch(Exception ex)
    		{
    			log.error("CREQ0015", ex);
    			info.put("result", "0");
    		}

    	} //while loop end
        
		RequestItemForm reqItmFrm = new RequestItemForm();
		Hashtable<String,String> htFormJSON = new Hashtable<String,String>();
		HttpSessionImpl session = new HttpSessionImpl();
		session.setValid(true);
		session.setAttribute("cachedUserObj", getUserObj());

		htFormJSON.put("formsJSON", reqItmFrm.getRequestFormsAsJSON(session, (new ArrayList<>(formIdList))));
		content.add(htFormJSON);
		
		content.add(info);
		
		return(content);
	}

	public Vector<Object> viewRequestForm(String NspPath, String ObjectID, String p_SubcriptionDetailID, String emailVersion, Hashtable sdHT)
	{
		return (viewRequestForm(NspPath, ObjectID, p_SubcriptionDetailID, emailVersion, sdHT, null));
	}
	
	public Object saveRequestForm(String NspPath, String ObjectID, String p_SubcriptionDetailID, String p_FormData)
	{
		Vector<Object> content = new Vector<Object>();

		Hashtable<String,Object> info = new Hashtable<String,Object>();
		info.put("", "info");
		info.put("result", "1");
		try
        {
			int subcriptionDetailID = Integer.parseInt(p_SubcriptionDetailID);
			SubscriptionDetails sdObj = SubscriptionDetails.getSubscriptionDetails(subcriptionDetailID);
			if ( sdObj == null )
			{
				throw new CommonException("Invalid Request Item ID, " + subcriptionDetailID);
			}
			
			int subsType = sdObj.getSubscriptionType();
			if (subsType != 4 && subsType != 5)
			{
				throw new CommonException(" Invalid Subscription Type, " + subsType + ". Form information can only be saved for form type subscriptions.");
			}
			
			Vector<String> args = Util.getArgs(p_FormData);
	        Iterator<String> argsIter = args.iterator();
	        String argValue = null;
	        String formData = "";
	        Properties propsFormData = new Properties();
	        while(argsIter.hasNext())
		    {
	        	argValue = argsIter.next();
	        	Vector<String> subArgs = Util.getSubArgs(argValue);
		        Iterator<String> subArgsIter = subArgs.iterator();

		        formData = subArgsIter.next();
		        if (Util.isEmpty(formData))
		        {
		        	return null;
		        }
		        int nvIndex = formData.indexOf(':');
		        String name = formData.substring(0, nvIndex);
		        String value = formData.substring(nvIndex+1);
		        value = Util.unescapeArg(value);
		        propsFormData.put(name, value);
		        log.trace("propsFormData:" + propsFormData);
	        }	
	        RequestItemForm.setRequestFormValues(subcriptionDetailID, propsFormData);
	        
	        return viewRequestForm(NspPath, ObjectID, p_SubcriptionDetailID);
	    }
        catch(Exception ex)
        {
        	log.error("CREQ0015", ex);
        	info.put("result", "0");
        	info.put("error_msg", ex.getMessage());
        	content.add(info);
    		return content;
    	}
	}
	
	
	
	public static void saveRequestMultiForms(int p_RequestID, String p_RequestFormData, String p_RequestFormDataType, boolean isWebStoreRequest) throws Exception
	{
		saveRequestMultiForms(p_RequestID, p_RequestFormData, p_RequestFormDataType, isWebStoreRequest, false);
	}

	public static void saveRequestMultiForms(int p_RequestID, String p_RequestFormData, String p_RequestFormDataType, boolean isWebStoreRequest, boolean ignoreCartItems) throws Exception
	{
		if (log.isTraceEnabled())
		{
			log.trace("In saveRequestMultiForms...");
			log.trace("p_RequestID:" + p_RequestID);
			log.trace("p_RequestFormData:" + p_RequestFormData);
			log.trace("p_RequestFormDataTypes:" + p_RequestFormDataType);
		}
	
		Vector<String> args = Util.getArgs(p_RequestFormData);
        Iterator<String> argsIter = args.iterator();
        String argValue = null;
        String offrId = "";
        String rpId = "";
        String riId = "";
        String formData = "";
        int nvIndex=-1;
        String nameValuePair=null;
        String name=null;
        String value=null;
	        
   	    int index;

        while(argsIter.hasNext())
	    {
        	argValue = argsIter.next();
        	
        	if ( Util.isEmpty(argValue) )
        	{
        		continue;
        	}

        	Vector<String> subArgs = Util.getSubArgs(argValue);
	        Iterator<String> subArgsIter = subArgs.iterator();
	        log.debug("Argument:" + argValue);
	        
	        offrId = subArgsIter.next();
	        rpId = subArgsIter.next();	
	        riId = subArgsIter.next();	
	        formData = subArgsIter.next();
	        if (log.isTraceEnabled())
	        {
		        log.trace("offrId:" + offrId);
		        log.trace("rpId:" + rpId);
		        log.trace("riId:" + riId);
		        log.trace("formData:" + formData);
	        }
	        
	        if (Util.isEmpty(formData))
	        {
	        	continue;
	        }

	        index = formData.indexOf("^");
	        Properties propsFormData = new Properties();
	        nvIndex=-1;
	        nameValuePair=null;
	        name=null;
	        value=null;
	        while (index!=-1)
	        {
	        	nameValuePair = formData.substring(0, index);
	
	        	nvIndex = nameValuePair.indexOf(':');
	        	name = nameValuePair.substring(0, nvIndex);
	        	value = nameValuePair.substring(nvIndex+1);
	        	value = Util.unescapeArg(value);
		        propsFormData.put(name, value);
			    if (log.isDebugEnabled())
			    {
			    	log.debug("nameValuePair:" + nameValuePair);
			    	log.debug("name:" + name);
			    	log.debug("value:" + value);
			    	log.debug("unescaped value:" + value);
			    	log.debug("propsFormData:" + propsFormData);
			    }
	        	formData = formData.substring(index+1);
		    	index = formData.indexOf("^");
	        	
	        }
	        //Get the SD object.
	        StringBuffer sql = new StringBuffer();
	        List<Object> subs = new ArrayList<Object>();
	        
	        if(!ignoreCartItems && !isWebStoreRequest){
				sql.append(" status = ").append(100);
			}else{
				sql.append(" status = ").append(101);
			}
	        sql.append(" and offering_id= ? ");
	        sql.append(" and rate_plan_id= ? ");
	        sql.append(" and item_id=? ");
	        sql.append(" and request_id=? ");
	        sql.append(" order by id desc");
	        subs.add(offrId);
	        subs.add(rpId);
	        subs.add(riId);
	        subs.add(p_RequestID);
	        IDataSource db = BillingManager.getBillingDB ("");
	        Iterator<?> i = db.queryObjects("usm_subscription_detail", sql.toString(),
				subs);
	        db.commit();
	        db = null;
	        
	        if (i.hasNext())
	        {
		        SubscriptionDetails latestSDObj = (SubscriptionDetails)i.next();
		        log.debug("latestSDObj:" + latestSDObj.getID());
		        RequestItemForm.setRequestFormValues(latestSDObj.getID(), propsFormData);
	        }
	        else
	        { 
	        	if (p_RequestFormDataType.equals("update"))
	        	{
	        		RequestItemForm.setRequestFormValues(Integer.parseInt(riId), propsFormData);
	        	}
	        }
	    }
	}
	

	public Vector<Object> emailValidate(String NspPath, String ObjectID, String emailString) 
	{
		Vector<Object> content = new Vector<Object>();
		Hashtable<String,String> info = new Hashtable<String,String>();
		info.put("", "info");

		try{
			content.add(EmailRequest.emailValidate(emailString));
		} catch(AddressException ae){
		        info.put("invalid_email_user",ae.getMessage());
			log.debug("Invalid Users List :" +  ae.getMessage());
			content.add(info);
    			return(content);	
		} catch(SendFailedException se){
		    info.put("invalid_email",se.getMessage());
			content.add(info);
    			return(content);
		} catch(Exception e){
		  return null;
		}
		
		return(content);
	}

	public Object getRequestEmail(String NspPath, String ObjectID, String requestId) throws CommonException
	{
		return getRequestEmail(NspPath, ObjectID, requestId, "");
	}
    

  
  /**
   * Returns a one-element vector holding the request, enriched with contact emails, names and the
   * resolved email configuration; the vector is empty if any failure other than CommonException
   * occurs.
   */
  public Object getRequestEmail(String NspPath, String ObjectID, String requestId, String emailVersion) throws CommonException
  {
    if ( log.isTraceEnabled() )
    {
      log.trace("In getRequestEmail...");
      log.trace("RequestID:" + requestId);
    }
    
    Vector<  Vector<Request> > content = new Vector< Vector<Request> >();
    Vector<Request> reqEmail = new Vector<Request>();
    Request reqObj = null;
    
    try
    {
      reqObj = Request.getRequest(Integer.parseInt(requestId));
      // A missing request gets the same access-denied error as a forbidden one. The null test
      // comes first, so hasAccessToRequest never receives null.
      if(reqObj==null || !getUserObj().hasAccessToRequest(reqObj))
      {
        throw new CommonException(1, "You do not have access rights to email this request, " + requestId);
      }
      if (reqObj!=null)
      {
        LoggedInUser loggedInUsrObj = null;
        loggedInUsrObj = getUserObj();
        
        EmailRequest mail = new EmailRequest();
        Hashtable<String, String> requestConfig = (Hashtable<String, String>)mail.getRequestEmail(reqObj,loggedInUsrObj);
        
        // These values may be the keywords "request_by" or "request_for"; the contact loop below
        // replaces a keyword with that user's address. If no contact row matches, the keyword
        // stays in the configuration.
        String bcc=requestConfig.get("bcc");
        String cc=requestConfig.get("cc");
        String to=requestConfig.get("to");
        
        reqObj.add("confirmMessage", "false");
        
        // One query covers both accounts. The two checks below are independent rather than
        // else-branches, so when requester and beneficiary share an account, one row fills both
        // keys.
        String query = " select account_id, email from usm_account where account_id in (?,?)";
        
        IDataSource db = BillingManager.getBillingDB("");
        Iterator<?> iter = db.executeQuery(query, new Object [] {reqObj.getReqForAccountId(),reqObj.getReqByAccountId()});
        DBObject dbObj = null;
        
        while (iter.hasNext())
        {
          dbObj = (DBObject) iter.next();
          if(reqObj.getReqForAccountId().equals(dbObj.getString("account_id")))
          {
            reqObj.add("req_for_account_email", dbObj.getString("email"));
          }
          if(reqObj.getReqByAccountId().equals(dbObj.getString("account_id")))
          {
            reqObj.add("req_by_account_email", dbObj.getString("email"));
          }
        }
        
        query=null;
        db=null;
        
        query = " select first_name, last_name, userid, email_address from ca_contact where userid in (?,?)";
      
        db = BillingManager.getBillingDB("");
        iter = db.executeQuery(query, new Object [] {reqObj.getReqByUserId(),reqObj.getReqForUserId()});
        
        while (iter.hasNext())
        {
          dbObj = (DBObject) iter.next();
          log.debug("iter.next()"+dbObj.toString());
          // All four checks run on every row, so a user who both requested and is the beneficiary
          // fills both the "by" and "for" keys from a single row.
          if(reqObj.getReqByUserId().equals(dbObj.getString("userid")))
          {
            reqObj.add("req_by_user_email", dbObj.getString("email_address"));
            if(bcc!=null && bcc.equals("request_by"))
              requestConfig.put("bcc",dbObj.getString("email_address"));
            if(cc!=null && cc.equals("request_by"))
              requestConfig.put("cc",dbObj.getString("email_address"));
            if(to!=null && to.equals("request_by"))
              requestConfig.put("to",dbObj.getString("email_address"));
          }
          if(reqObj.getReqForUserId().equals(dbObj.getString("userid")))
          {
            reqObj.add("req_for_user_email", dbObj.getString("email_address"));
            if(bcc!=null && bcc.equals("request_for"))
              requestConfig.put("bcc",dbObj.getString("email_address"));
            if(cc!=null && cc.equals("request_for"))
              requestConfig.put("cc",dbObj.getString("email_address"));
            if(to!=null && to.equals("request_for"))
              requestConfig.put("to",dbObj.getString("email_address"));
          }
          if(reqObj.getReqByUserId().equals(dbObj.getString("userid")))
          {
            reqObj.add("req_by_user_name", dbObj.getString("last_name") + "," + dbObj.getString("first_name"));
          }
          if(reqObj.getReqForUserId().equals(dbObj.getString("userid")))
          {
            reqObj.add("req_for_user_name", dbObj.getString("last_name") + "," + dbObj.getString("first_name"));
          }
        }
        
        reqObj.add("request_email_config",requestConfig);
        // The caller's email version is passed through unchanged under the key "email".
        reqObj.add("email",emailVersion);
        reqEmail.add(reqObj);
        content.add(reqEmail);
      }
    }
    catch(SendException ex)
    {
        log.debug("Send Exception Occured:"+ex);
        reqObj = null;
    }
    catch (CommonException e)
    {
        // Every CommonException raised in the try block, including any from the lookups, reaches
        // the caller as this access-denied message.
        throw new CommonException(1, "You do not have access rights to email this request, " + requestId);
    }
    catch(Exception ex)
    {
        log.debug("Exception in Getting Request Object:"+ex);
        reqObj = null;
    }
    
    log.trace("Request Object:"+reqEmail);
    return reqEmail;
  }
  
  /**
   * Returns [request, form data, status], or [request, status] on failure; the status row's
   * "email" value is "success", "emailincorrect", "addressincorrect", "msgincorrect",
   * "ioincorrect" or "fail".
   */
  public Object sendRequestEmail(String NspPath, String ObjectID, String guiNode, String requestId, String format, String snapshot, String emailFrom, String emailTo, String emailCc, String emailBcc, String emailSub, String emailMessage, String emailVersion, String locale)
  {
    Vector<Object> content = new Vector<Object>();
    Hashtable<String,Object> info = new Hashtable<String,Object>();
    EmailRequest email = new EmailRequest();
    info.put("","info");
    String emailFromName = "";
    
    try 
    {
      Request reqObj = Request.getRequest(Integer.parseInt(requestId));
      content.add(reqObj);
      
      if(!getUserObj().hasAccessToRequest(reqObj))
      {
        throw new CommonException(1, "You do not have access rights to email this request, " + requestId);
      }
      
      LoggedInUser loggedInUsrObj = null;
      loggedInUsrObj = getUserObj();
      
      // Request details are included only when snapshot is "yes" in any case; null means no.
      boolean includeRequestDetails = ((snapshot!=null) && snapshot.equalsIgnoreCase("yes"));
      
      String emailFromUserId = loggedInUsrObj.getUserID();
      EmailRequest mail = new EmailRequest();
      Hashtable<String, String> requestConfig = (Hashtable<String, String>) mail.getRequestEmail(reqObj,loggedInUsrObj);
      String emailFrom_Config=requestConfig.get("from");
      
      Map<String,String> mailData = email.getMailData(reqObj, emailFrom_Config, emailFromName, emailFromUserId, emailTo, emailCc, emailBcc, emailSub, emailMessage);
      
      emailFrom = email.getFromConfiguration(reqObj.getDomain(), "email_option_1_from_address");
      
      // Request data uses the snapshot flag before it is widened below, so the format affects only
      // the message body.
      Map<String,String> requestData = email.getRequestData(reqObj, -1, includeRequestDetails);
      mailData.putAll(requestData);
      
      // Any format other than html always includes request details in the body.
      includeRequestDetails = includeRequestDetails || !format.equalsIgnoreCase("html");
      emailMessage = email.getEmailMessage(reqObj, -1, includeRequestDetails, emailMessage);
      
      content.add(getFDFormData(null, loggedInUsrObj, loggedInUsrObj.getLoggedInTenant(), reqObj, true));
      
      // This runs after putAll, so the body built here overrides any body value from the request
      // data.
      mailData.put("email_option_5_body", emailMessage.toString());
      
      email.sendRequestEmail(mailData);
      email.Uninitialize();
    }
    catch(SendFailedException se)
    {
      log.debug("EmailRequest Was not Send due to incorrect Address:"+se); 
      info.put("invalid_email_user", se.getMessage());
      info.put("email","emailincorrect");
      content.add(info);
      email.Uninitialize();
      
      return content;
    }
    catch(AddressException ae)
    {
      info.put("invalid_email_user",ae.getMessage());
      info.put("email","addressincorrect");
      content.add(info);
      
      return content;
    }
    catch(MessagingException me)
    {
      info.put("email","msgincorrect");
      content.add(info);
      email.Uninitialize();
      
      return content;
    }
    catch(IOException ie)
    {
      info.put("email","ioincorrect");
      content.add(info);
      email.Uninitialize();
      
      return content;
    }
    catch(Exception ex)
    {
      log.debug("Exception in Request EmailRequest Client:"+ex); 
      info.put("email","fail");
      content.add(info);
      email.Uninitialize();
      
      return content;
    }
    
    info.put("email","success");
    content.add(info);
    
    return content;
  }
  
  /**
   * On failure the vector is returned empty rather than throwing.
   */
  public Object getPrimaryServiceDesk(String NspPath, String ObjectID)
  {
      log.trace("getPrimaryServiceDesk");
  
      IDataSource db = null;
      Vector<Object> content = new Vector<Object>();
      Hashtable<String,Object> info = new Hashtable<String,Object>();
      info.put("","info");
      
      try
      {
          db = BillingManager.getBillingDB(BillingManager.getDomain());
          
          info = addServiceDeskInfo(db, info);
          
          content.addElement(info);
      }
      catch(Exception ex)
      {
          log.error("CREQ0015",ex);
      }
      
      return content;
  }
  
  /**
   * The result is [service desk info, counts]; an exception leaves whatever was added before it.
   */
  public Object getScoreboardCountInfo(String NspPath, String ObjectID)
  {
      log.trace("getScoreboardCountInfo");
  
      IDataSource db = null;
      Vector<Object> content = new Vector<Object>();
      Hashtable<String,Object> sdesk_info = new Hashtable<String,Object>();
      sdesk_info.put("", "SDESK");
      
      try
      {
        db = BillingManager.getBillingDB(BillingManager.getDomain());
        
        sdesk_info = addServiceDeskInfo(db, sdesk_info);
        
        content.addElement(sdesk_info);
        content.addElement( getCount(NspPath,ObjectID) );
      }
      catch(Exception ex)
      {
          log.error("CREQ0015",ex);
      }
      
      return content;
  }
  
  public Object getOfferingSLA(String NspPath, String ObjectID, String sOfferingID, String sItemID, String ignore)
  {
      log.trace("In getOfferingSLA");
      
      Vector<Object> content = new Vector<Object>();
      
      try
      {
          // Every element here is an OfferingSLA; the loop below casts each one and adds a flag
          // saying whether an instance exists for its definition.
          content = OfferingSLA.getOfferingSLA(Integer.parseInt(sOfferingID), Integer.parseInt(sItemID));
          SLADefinitionDao defDao = (SLADefinitionDao) SpringApplicationContext.getBean("SLADefinitionDaoImpl");
          SLACalendarDao cDao = (SLACalendarDao) SpringApplicationContext.getBean("slaCalendarDaoImpl");
          
          for (Object o : content)
          {
              OfferingSLA osla = (OfferingSLA) o;
              osla.add("is_instance_exist", defDao.isInstanceExist(osla.getOfferingSLADefId()));
          }
          
          Offerings o = ServiceOfferingHelper.getOffering(sOfferingID);
          String bhId = o.getSLAEffectiveBusinessHourId();
          String calId = o.getSLAEffectiveCalendarId();
          String bhName = "";
          String calName = "";
          
          if ( bhId != "" )
          {
              bhName = cDao.getCalenarById(bhId).getCalendarName();
          }
          
          if ( calId != "" )
          {
              calName = cDao.getCalenarById(calId).getCalendarName();
          }
          
          Hashtable<String,String> info = new Hashtable<String,String>();
          info.put("", "info");
          info.put("offeringID",sOfferingID);
          info.put("itemID",sItemID);
          info.put("calendarName", calName);
          info.put("businessHourName", bhName);
          
          // The calendar-name row is always appended after the SLA rows.
          content.add(info);
      }
      catch(Exception ex)
      {
          log.error("CREQ0005",ex);
          // An exception returns the SLA rows gathered so far, possibly without the trailing info
          // row.
          return content;
      } 
      
      log.trace("Done getOfferingSLA");
      return content;
  }
    
  public Object saveOfferingSLA(String NspPath, String ObjectID, String sOfferingID, String sItemID, String sSLA)
  {
      log.trace("In saveOfferingSLA");
      
      Vector<Object> content = new Vector<Object>();
      Hashtable<String,String> info = new Hashtable<String,String>();
      info.put("","info");
      
      try
      {
          // The SLA is saved before the offering is stamped. If the offering save fails, the
          // result is returnCode "1" even though the SLA is already stored.
          OfferingSLA.saveOfferingSLA(Integer.parseInt(sOfferingID), Integer.parseInt(sItemID), sSLA);
          
          Offerings offs = ServiceOfferingHelper.getOffering(sOfferingID);
          offs.setLastModified(Util.getTodayAsGMT());
          offs.save();          
      }
      catch(Exception ex)
      {
          log.error("CREQ0005",ex);
          info.put("returnCode","1");
          content.add(info);
          
          return content;
      }
      
      log.trace("Done saveOfferingSLA");
      info.put("returnCode","0");
      content.add(info);
      return content;
  }
  
  /**
   * With delegation enabled and the logged-in user as requester, this switches the catalog context
   * to the request's context user: the beneficiary for context type "1", otherwise the requester.
   * It switches only when the context differs, then shows the default first bucket.
   */
  public Object getWebStore(String NspPath, String ObjectID, String p_RequestID) throws Exception
  {
      int reqID=Integer.parseInt(p_RequestID);
      Request reqObj = Request.getRequest(reqID);

      LoggedInUser loggedInUserObj = getUserObj();
          
      boolean enableServiceRequestDelegation = ServiceRequestDelegation.isEnabled(loggedInUserObj.getLoggedInTenant());
      if(loggedInUserObj.getUserID().equals(reqObj.getReqByUserId()) && enableServiceRequestDelegation)
      {
        if(reqObj.getContextType().equals("1"))
        {
          if(!CatalogContextUser.getContextUserId(loggedInUserObj).equals(reqObj.getReqForUserId()))
          {
              CatalogContextUser.changeContext(loggedInUserObj, reqObj.getReqForUserId());
          }
        }
        else
        {
          if(!CatalogContextUser.getContextUserId(loggedInUserObj).equals(reqObj.getReqByUserId()))
               CatalogContextUser.changeContext(loggedInUserObj, reqObj.getReqByUserId());
        }
      }
      return getWebStore(NspPath,ObjectID);
  }
  
  public Object getWebStore(String NspPath, String ObjectID) throws Exception
  {
      return getWebStore(NspPath, ObjectID, "0", "");
  }
  
  /**
   * Element order is what the UI reads: columns config, info, catalog tree, featured offerings,
   * user, optional counts, delegation details. The counts appear only when the home page shows
   * request info, so the delegation details sit at index 5 or 6. An exception returns the elements
   * added so far.
   */
  public Object getWebStore(String NspPath, String ObjectID, String bktNum, String bktSize) throws Exception
  {
      log.trace("In getWebStore...");
      
      Vector<Object> content = new Vector<Object>();
      Hashtable<String,Object> info = new Hashtable<String,Object>();
      info.put("", "INFO");
      
      try
      {
        LoggedInUser loggedInUsrObj = getUserObj();
        
        String catalogBU = BillingConfig.getCatalogBusinessUnit(getTenantObj(), true);
        BillingConfig bc = new BillingConfig();
        BillingConfigObject billCfgObj = bc.getBillingConfigObject(catalogBU, "request", "show_folder_icons_on_browse_catalog");
        // When the setting is absent, folder icons default to shown.
        boolean showFolderIconsOnBrowse = true;
        if(billCfgObj != null)
          showFolderIconsOnBrowse = billCfgObj.getValueAsBoolean();
        info.put("show_folder_icons_on_browse_catalog", showFolderIconsOnBrowse);
        
        billCfgObj = bc.getBillingConfigObject(catalogBU, "request", "req_home_page_show_request_info");
        boolean showRequestInfoOnHomeUI = false;
        String sGrantedRoles = billCfgObj.getValue();
        Vector<String> vecGrantedRoles = Util.getArgs(sGrantedRoles);
        log.debug("Allowable Roles Vector for: req_home_page_show_request_info - " + vecGrantedRoles.toString());
        
        List<?> roles = loggedInUsrObj.getLoggedInRoles();
        Iterator<?> i = roles.iterator();
        while(i.hasNext())
        {
          // Roles are lowercased before comparison, so configured role names must be lowercase to
          // match. Any single match grants access.
          String role = ((String)i.next()).toLowerCase();
          log.debug(" Checking Role: " + role);
          if (vecGrantedRoles.contains(role)) {
            showRequestInfoOnHomeUI = true;
            log.debug(" Role: " + role + " is granted for req_home_page_show_request_info");
          }
        }
        info.put("req_home_page_show_request_info", showRequestInfoOnHomeUI);
        
        info.put("access_view_warning_request", getAccessStatus("viewwarning"));
        info.put("access_push_through_request", getAccessStatus("pushthrough"));
        
        billCfgObj = bc.getBillingConfigObject(catalogBU, "request", "default_layout");
        String reqLayout = billCfgObj.getValue();
        info.put("default_layout", reqLayout);
        
        // Get recent requests list
        content.add( Request.getListPageColumnsConfig(loggedInUsrObj, catalogBU, "recent_request", bktNum, bktSize, "", "") );
        
        // Get the news messages
        CMessage cMessage = new CMessage();
        cMessage.setContext(getContext());
        info.put("messages",cMessage.getNewsMessages("10", "1"));
        
        // The recent-days setting is sent only for layouts "1" and "3".
        if(reqLayout.equals("1")||reqLayout.equals("3"))
        {
          billCfgObj = bc.getBillingConfigObject(catalogBU, "request", "recent_requests_days");
          info.put("recent_requests_days", billCfgObj.getValue());
        }
        
        // Root folder of the catalog, created if missing
        Offerings rootOffrObj = ServiceOfferingHelper.getRootOffering(catalogBU); 
        // The first browse of a business unit without a root folder creates one.
        if (rootOffrObj == null) {
          rootOffrObj = ServiceOfferingHelper.createRootOffering(catalogBU);
        }
        
        int folderID = rootOffrObj.getOfferingID();
        
        Hashtable<String, Object> currentFolderHT = new Hashtable<String, Object>();
        currentFolderHT.put("id", folderID);
        currentFolderHT.put("name", rootOffrObj.getOfferingName());
        currentFolderHT.put("link", rootOffrObj.getInfoLink());
        currentFolderHT.put("description", rootOffrObj.getDescription());
        
        info.put("CURRENT_FOLDER", currentFolderHT);

        // Populate all vectors        
        content.addElement(info);

        // Browse Catalog
        content.addElement(browseCatalog(rootOffrObj, 2));

        // Featured Vector
        content.addElement(getMyFeaturedOfferings(CatalogContextUser.getContextUser(loggedInUsrObj), rootOffrObj, true));
        
        // Put on the LoggedInUser Object      
        content.addElement(loggedInUsrObj);
        
        // Get the request counts
        if(showRequestInfoOnHomeUI)
        content.addElement(getCount(NspPath,ObjectID));
        
        content.addElement(getServiceRequestDetails());
      }
      catch(Exception ex)
      {
        log.error("CREQ0015",ex);
      }
      
      return content;
  }
  
  /**
   * Builds the list of users who delegated to the logged-in user, with a CanAddRequest flag for
   * each.
   */
  private Hashtable<String, Object> getServiceRequestDetails(){

	  	boolean canloggedInUserAddRequest = false;
		LoggedInUser loggedInUsrObj = getUserObj();
		String loggedInUserBU = getUserObj().getLoggedInTenantID();
		ArrayList<String> serReqDelUserIdList = loggedInUsrObj.getSerReqDelegators(loggedInUsrObj.getLoggedInTenantID());
		Vector<Object> serReqDelUserIdVec = new Vector<Object>();
		Hashtable<String, Object> serReqDelUserIdHT = new Hashtable<String, Object>();
		
	    String catalogBU = BillingConfig.getCatalogBusinessUnit(loggedInUsrObj.getLoggedInTenant(), true);
	    BillingConfig bc = new BillingConfig();
	    Map<?,?> bcoHT = bc.queryBillingConfigObjects(catalogBU, "request");
	    // Config keys take the form "<catalogBU>.request.<name>"; for business unit "7" this gives
	    // "7.request.access_control_1_add_request".
	    String bcoID = catalogBU + "." + "request" + ".";
	    BillingConfigObject bco = (BillingConfigObject)bcoHT.get(bcoID + "access_control_1_add_request");
	    Vector<String> rolesForAddReqVec = Util.getArgs(bco.getValue());
	    
		User tmp = null;
		Hashtable<String,String> userDetails = null;
		Hashtable<String,Object> delegator = null;
		if( serReqDelUserIdList != null && !serReqDelUserIdList.isEmpty()){
			for(String serReqDelId : serReqDelUserIdList){
				// The flag is reset for every delegator so one grant does not carry over to the
				// next.
				canloggedInUserAddRequest = false;
				if(!Util.isEmpty(serReqDelId)){
					try {
						tmp=ContactHelper.getUser(serReqDelId);
						userDetails = new Hashtable<String,String>();
						delegator = new Hashtable<String,Object>();
						userDetails.put("UserID", tmp.getUserID());
						userDetails.put("CommonName", tmp.getCommonName());
						
						// Unlike the home-page role check, this role is compared without
						// lowercasing.
						String delegatorRole = tmp.getRoleInDomain(loggedInUserBU);
						if(rolesForAddReqVec.contains(delegatorRole)){
							canloggedInUserAddRequest = true;
						}

						userDetails.put("CanAddRequest", String.valueOf(canloggedInUserAddRequest));
						delegator.put("Delegator", userDetails);
						serReqDelUserIdVec.addElement(delegator);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		boolean enableServiceRequestDelegation = ServiceRequestDelegation.isEnabled(loggedInUsrObj.getLoggedInTenant());
		if(enableServiceRequestDelegation){
			// The count is the raw list size, so blank or failed ids are counted even though they
			// are not listed.
			serReqDelUserIdHT.put("SER_REQ_DEL_USER_COUNT", serReqDelUserIdList.size());
		}
		serReqDelUserIdHT.put("SER_REQ_DEL_USERIDS_LIST", serReqDelUserIdVec);
		return serReqDelUserIdHT;
  }
  

	/**
	 * An empty folderID means the root offering of the catalog business unit. A comma-separated
	 * list returns a flat list of those offerings instead of a folder.
	 */
	public Object getWebStoreFolderForWidget(String folderID) throws Exception {
    	Vector content = new Vector();
    	Hashtable info = new Hashtable();
    	info.put("", "INFO");
    	String catalogBU = BillingConfig
    			.getCatalogBusinessUnit(getTenantObj(), true);
        if ( Util.isEmpty( folderID ) ){
        		Offerings rootOffrObj = ServiceOfferingHelper
    					.getRootOffering(catalogBU);
        		folderID = new Integer(rootOffrObj.getOfferingID()).toString();
        }        
        
        LoggedInUser loggedInUser = CatalogContextUser
				.getContextUser(getUserObj());
        
        if(folderID != null && folderID.contains(",")) {
        	Vector<Hashtable<String, Object>> offerings = getOfferings(folderID.split(","), loggedInUser);
        	Hashtable h = new Hashtable();
        	h.put("FOLDER_OFFERINGS", offerings);
        	content.add(h);
			content.addElement(info);
        } else {
        	Offerings folderObj = ServiceOfferingHelper.getOffering(folderID, true);
        	Hashtable<String, Object> currentFolderHT = new Hashtable<String, Object>();
        	// A non-numeric folderID throws here, and nothing in this method catches it.
        	currentFolderHT.put("id", Integer.valueOf(folderID));
        	// The folder is shown only if it exists, belongs to the catalog business unit and the
        	// user has permission. Otherwise a placeholder folder with empty fields is returned
        	// without browse or offering entries.
        	if (folderObj != null && folderObj.getDomain().equals(catalogBU)
    					&& folderObj.hasPermission(loggedInUser)) {
        		currentFolderHT.put("name", folderObj.getOfferingName());
    			currentFolderHT.put("link", folderObj.getInfoLink());
        		currentFolderHT.put("code", folderObj.getCode());
        		currentFolderHT.put("description", folderObj.getDescription());
    			content.addElement(browseCatalog(folderObj, 2));
    			content.addElement(getFolderOfferings(folderObj, 0));
            	info.put("CURRENT_FOLDER", currentFolderHT);
        		content.addElement(getMyFeaturedOfferings(loggedInUser, folderObj, true));
    			content.addElement(info);
    		} else {
    			currentFolderHT.put("name", "___SYSTEM___");
    			currentFolderHT.put("link", "");
        		currentFolderHT.put("code", "");
        		currentFolderHT.put("description", "");
        		currentFolderHT.put("FEATURED_OFFERINGS", "");
        		content.addElement(currentFolderHT);
    			content.addElement(info);
    		}
        }
    	return content;
    }
	
	/**
	 * Returns only leaf offerings with status 1 or 6 in the catalog business unit that the user
	 * may see. The query binds the localization params first, then the domain, then each id in
	 * offeringIds order, so this order must match the placeholders.
	 */
	private Vector<Hashtable<String, Object>> getOfferings(String[] offeringIds,
			LoggedInUser loggedInUser) throws Exception {
		IDataSource db = BillingManager.getBillingDB("");

		LocalizationSQLQueries l10nQueries = new LocalizationSQLQueries(db,
				true);

		String catalogBU = BillingConfig.getCatalogBusinessUnit(getTenantObj(), true);

		StringBuilder sql = new StringBuilder();

		sql.append("select ");
		sql.append(l10nQueries.getL10nOfferingFields());
		sql.append(" from ");
		sql.append(l10nQueries.getL10nOfferingsJoin());
		sql.append(" where o.is_leaf=1 and o.domain= ?");
		sql.append(" and o.status in (1,6) and o.offering_id in ");
		sql.append(Util.buildInQuery(offeringIds));
		Vector<Hashtable<String, Object>> result = new Vector<Hashtable<String, Object>>();

		List<Object> params = l10nQueries.getL10nParams(loggedInUser);
		params.add(catalogBU);
		params.addAll(Arrays.asList(offeringIds));

		Iterator<?> offerings = db.executeQuery("usm_offering", sql.toString(),
				params);

		while (offerings.hasNext()) {
			Offerings o = (Offerings) offerings.next();
			// Permission is checked here, after the query, so the result can hold fewer entries
			// than ids passed. Its order follows the query rows, not the input order.
			if (o.hasPermission(loggedInUser)) {
				Hashtable<String, Object> childOffrHT = new Hashtable<String, Object>();
				childOffrHT.put("", "OFFERING");
				childOffrHT.put("offering_id", o.getOfferingID());
				childOffrHT.put("offering_name", o.getOfferingName());
				childOffrHT.put("offering_link", o.getInfoLink());
				childOffrHT.put("offering_code", o.getCode());
				childOffrHT.put("offering_image_file", o.getImageFile());
				childOffrHT.put("offering_description", o.getDescription());
				result.addElement(childOffrHT);
			}
		}

		return result;
	}
    /**
     * The "widget" path goes to the widget variant, which adds no settings, delegation info or
     * count and has no catch of its own. Otherwise errors set result 0 and a message in info, and
     * the user is always appended last.
     */
    public Object getWebStoreFolder(final String NspPath, final String ObjectID, String folderID)
        throws Exception
    {
        if( "widget".equals( NspPath ))
        	return getWebStoreFolderForWidget(folderID);
        
        log.trace("In getWebStoreFolder...");
        Vector content = new Vector();
        LoggedInUser loggedInUser = getUserObj();
        Hashtable info = new Hashtable();
        info.put("", "INFO");
        try
        {
        	String catalogBU = BillingConfig.getCatalogBusinessUnit(getTenantObj(), true);
			
			BillingConfig bc = new BillingConfig();
			
			BillingConfigObject billCfgObj = bc.getBillingConfigObject(catalogBU, "request", "show_folder_icons_on_browse_catalog");
			// Defaults to true when the setting is absent. default_layout falls back to "1".
			boolean showFolderIconsOnBrowse = true;
			if(billCfgObj != null) {
				showFolderIconsOnBrowse = billCfgObj.getValueAsBoolean();
			}
            info.put("show_folder_icons_on_browse_catalog", showFolderIconsOnBrowse);

            billCfgObj = bc.getBillingConfigObject(catalogBU, "request", "default_layout");
            if(billCfgObj != null) {
                info.put("default_layout", billCfgObj.getValue());
            } else {
                info.put("default_layout", "1");
            }

            addServiceRequestDelegationInfoAndChangeContext(info, null, false);
            
            Offerings folderObj = ServiceOfferingHelper.getOffering(folderID, true);
            validateOfferingAccess(loggedInUser, info, folderObj, catalogBU, true);
            
            Hashtable<String, Object> currentFolderHT = new Hashtable<String, Object>();
            // A null or non-numeric folderID throws here and is reported through the catch as
            // result 0.
            currentFolderHT.put("id",Integer.valueOf(folderID));
            // Browse and folder-offering entries are added only for an existing folder. Info and
            // featured offerings are added either way, so content positions shift when the folder
            // is missing.
            if (folderObj != null)
            {
                currentFolderHT.put("name", folderObj.getOfferingName());
        		currentFolderHT.put("link", folderObj.getInfoLink());
        		currentFolderHT.put("code", folderObj.getCode());
        		currentFolderHT.put("description", folderObj.getDescription());
        		
                content.addElement(browseCatalog(folderObj, 2));
                content.addElement(getFolderOfferings(folderObj, 0));
            }
            info.put("CURRENT_FOLDER", currentFolderHT);
            
            content.addElement(info);
            content.addElement(getMyFeaturedOfferings(CatalogContextUser.getContextUser(getUserObj()), folderObj, true));
            
            content.addElement(getCount(NspPath, ObjectID));
        }
        catch(Exception ex)
        {
            log.error("CREQ0015", ex);
            info.put("result", Integer.valueOf(0));
            info.put("result_msg", ex.getMessage()==null?"Error occured, please try again.":ex.getMessage());
        }
        content.add(loggedInUser);
        return content;
    }

    /**
     * Builds the offering detail page: settings and flags in info, the cart request and its items,
     * featured offerings, the offering, access control and rate plans. On any exception info gets
     * result 0 and the message and the database work is rolled back. Info, count and user are
     * appended in every case except an unknown offering.
     */
    public Object getWebStoreOffering(String NspPath, String ObjectID, String offeringID, String p_RequestID,
            String isPortal) throws Exception
    {
        // The trace line is inside the debug check, so it is written only when debug is enabled.
        if (log.isDebugEnabled()) {
            log.trace("Get web store offering details for ID:" + offeringID);
            log.debug("p_RequestID=" + p_RequestID);
        }
        Vector<Object> content = new Vector<Object>();
        LoggedInUser loggedInUsrObj = getUserObj();
        Account loggedInUsrReqAcctObj = loggedInUsrObj.getRequestAccount();
        IDataSource db = null;
        // SUBSCRIBED_OFFERING is 1 or 0 and starts as not subscribed.
        Integer IS_SUBSCFRIBED = Constants.INTEGER_ONE;
        Integer NOT_SUBSCRIBED = Constants.INTEGER_ZERO;
        Hashtable<String, Object> info = new Hashtable<String, Object>();
        info.put("", "INFO");
        info.put("result", Constants.INTEGER_ONE);
        info.put("SUBSCRIBED_OFFERING", NOT_SUBSCRIBED);
        info.put("logged_in_user_role", loggedInUsrObj.getDefaultRole());
        try
        {
            log.debug("getting offering object... ");
            Offerings offering = ServiceOfferingHelper.getOffering(offeringID, true);
            // An unknown offering returns only info with result -1, without the count and user
            // entries the normal path appends.
            if (offering == null) {
                info.put("result", -1);
                content.add(info);
                return content;
            }
            // Type 3 offerings ignore the passed request id. With no request id, no web store
            // request is loaded below either, so cart_count stays 0 and no request or items go
            // into content.
            if (offering.getType() == 3) {
                p_RequestID = "";
            }
            Tenant tenantObj = getTenantObj();
            String catalogBU = BillingConfig.getCatalogBusinessUnit(tenantObj, true);
            validateOfferingAccess(loggedInUsrObj, info, offering, catalogBU, true);

            BillingConfig bc = new BillingConfig();
            BillingConfigObject billCfgObj = bc.getBillingConfigObject(catalogBU, "request", "allow_only_one_offering_per_request");
            boolean allowOnlyOneOfferingPerRequest = false;
            if(billCfgObj != null) {
                allowOnlyOneOfferingPerRequest = billCfgObj.getValueAsBoolean();
            }
            info.put("allow_only_one_offering_per_request", allowOnlyOneOfferingPerRequest);

            billCfgObj = bc.getBillingConfigObject(catalogBU, "request", "display_form_headers");
            boolean displayFormHeaders = false;
            if(billCfgObj != null) {
                displayFormHeaders = billCfgObj.getValueAsBoolean();
            }
            info.put("display_form_headers", displayFormHeaders);

            billCfgObj = bc.getBillingConfigObject(catalogBU, "request", "allow_row_level_notes");
            boolean allowRowLevelNotes = false;
            if(billCfgObj != null) {
                allowRowLevelNotes = billCfgObj.getValueAsBoolean();
            }
            info.put("allow_row_level_notes", allowRowLevelNotes);

            billCfgObj = bc.getBillingConfigObject(catalogBU, "request", "allow_row_level_attachments");
            boolean allowRowLevelAttachments = false;
            if(billCfgObj != null) {
                allowRowLevelAttachments = billCfgObj.getValueAsBoolean();
            }
            info.put("allow_row_level_attachments", allowRowLevelAttachments);

            billCfgObj = bc.getBillingConfigObject(catalogBU, "request", "display_service_health");
            boolean showHealth = false;
            if(billCfgObj != null) {
                showHealth = billCfgObj.getValueAsBoolean();
            }
            // Health is shown only when the setting is on and the CConfiguration check also
            // passes.
            info.put("display_service_health", showHealth && CConfiguration.isOblicoreConfigurationCorrect());

            boolean detailedInfo = true;
            Request webStrReqObj;
            if (p_RequestID != null && !"".equalsIgnoreCase(p_RequestID)) {
                Request reqObj = null;
                // A non-numeric id throws NumberFormatException. It and the missing-request
                // CommonException below end in the catch, which sets result 0 with the message.
                int reqID = Integer.parseInt(p_RequestID);
                reqObj = Request.getRequest(reqID);
                if (reqObj == null) {
                    throw new CommonException(2, "Request, " + p_RequestID + ", does not exist or was deleted");
                }
                webStrReqObj = Request.getRequestHeader(reqObj, detailedInfo);
            } else if (offering.getType() != 3) {
                webStrReqObj = Request.getWebStoreRequest(loggedInUsrReqAcctObj, detailedInfo);
            } else {
                webStrReqObj = null;
            }
            info.put("default_request_name", getDefaultRequestName(offering, loggedInUsrObj, tenantObj, webStrReqObj));
            info.put("valid_extensions_as_attachments",
                    ESAPI.securityConfiguration().getAllowedFileExtensions().toString());

            int cartCount = 0;
            if (webStrReqObj != null) {
                cartCount = webStrReqObj.getRequestOfferingCount();
                content.add(webStrReqObj);
                content.add(getRequestItems(webStrReqObj, "", true, true));
            }
            info.put("access_control", Request.accessControl(loggedInUsrObj, webStrReqObj, true));
            info.put("cart_count", cartCount);

            billCfgObj = bc.getBillingConfigObject(catalogBU, "request", "access_control_913_show_fulf_details");
            boolean showFulfillmentDetails = false;
            String sGrantedRoles = billCfgObj.getValue();
            Vector<String> vecGrantedRoles = Util.getArgs(sGrantedRoles);
            log.debug("Allowable Roles Vector for: Show Fulfillment Details - " + vecGrantedRoles.toString());
            List<?> roles = loggedInUsrObj.getLoggedInRoles();
            Iterator<?> i = roles.iterator();
            while (i.hasNext()) {
                // Roles are lower-cased before the lookup, so a role "Admin" matches only an entry
                // "admin" in the granted list. Any single match turns the flag on.
                String role = ((String) i.next()).toLowerCase();
                log.debug(" Checking Role: " + role);
                if (vecGrantedRoles.contains(role)) {
                    showFulfillmentDetails = true;
                    log.debug(" Role: " + role + " is granted permission to Show Fulfillment Details");
                }
            }
            info.put("show_fulfillment_details", showFulfillmentDetails);

            addServiceRequestDelegationInfoAndChangeContext(info, null, false);

            Hashtable<String, Object> currentFolderHT = new Hashtable<String, Object>();
            currentFolderHT.put("id", offering.getOfferingID());
            currentFolderHT.put("name", offering.getOfferingName());
            currentFolderHT.put("link", offering.getInfoLink());
            currentFolderHT.put("description", offering.getDescription());
            info.put("CURRENT_OFFERING", currentFolderHT);

            Iterator<?> offrPathItr = offering.getOfferingsInPath(true);
            Vector<Hashtable<String, Object>> offrVec = new Vector<Hashtable<String, Object>>();
            Hashtable<String, Object> offrHT = null;
            Offerings offrObj = null;
            Integer offrID = null;
            Integer offrParentID = null;
            while (offrPathItr.hasNext()) {
                offrHT = new Hashtable<String, Object>();
                offrObj = (Offerings) offrPathItr.next();
                offrID = offrObj.getOfferingID();
                offrParentID = offrObj.getParentID();
                offrHT.put("", "OFFERING");
                offrHT.put("id", offrID);
                offrHT.put("parent_id", offrParentID);
                offrHT.put("name", offrObj.getOfferingName());
                offrVec.addElement(offrHT);
            }
            info.put("PATH", offrVec);

            content.addElement(getMyFeaturedOfferings(CatalogContextUser.getContextUser(loggedInUsrObj), offering, true));
            content.addElement(offering);
            content.add(Request.accessControl(loggedInUsrObj, true));

            // "-1" is the account id used when the user has no request account.
            String accountID = "-1";
            if (loggedInUsrReqAcctObj != null) {
                accountID = loggedInUsrReqAcctObj.getAccountID();
            }
            db = BillingManager.getBillingDB("");
            if (SubscriptionDetails.isAccountSubscribedToOffering(db, accountID, offering.getOfferingID())) {
                info.put("SUBSCRIBED_OFFERING", IS_SUBSCFRIBED);
            }
            // The subscription check is committed here, so the rollback in the catch only undoes
            // work done after this point.
            db.commit();

            String domainID = loggedInUsrObj.getLoggedInTenantID();
            String toCurrency = getCurrency(content, domainID);

            // Collect "offering|ratePlan|item!" keys of the form rate items to load their forms
            StringBuilder sb = new StringBuilder();
            // Each element is a Vector whose item 0 is a RatePlan and whose item 1 is a Vector of
            // rate definition Vectors. Only NewFormRateItem entries add a key, e.g. offering "12",
            // plan 3, item 7 gives "12|3|7!".
            Vector<Object> rpList = getIncludedRatePlans(db, offering, toCurrency);
            for (int i1 = 0; i1 < rpList.size(); i1++) {
                Vector v = (Vector) rpList.get(i1);
                RatePlan ratePlan = (RatePlan) v.get(0);
                Iterator itr = ((Vector) v.get(1)).iterator();
                while (itr.hasNext()) {
                    Vector rateDefs = (Vector) itr.next();
                    for (int j = 0; j < rateDefs.size(); j++) {
                        if (rateDefs.get(j) instanceof NewFormRateItem) {
                            NewFormRateItem ri = (NewFormRateItem) rateDefs.get(j);
                            sb.append(offeringID).append("|").append(ratePlan.getRatePlanID()).append("|")
                                    .append(ri.getItemID()).append("!");
                        }
                    }
                }
            }
            content.addElement(rpList);
            // Forms load only when a form item was found and isPortal parses as "true"
            // (case-insensitive). Null or any other text counts as false.
            if (sb.length() > 0 && Boolean.parseBoolean(isPortal)) {
                info.put("form_data", getRequestForms(NspPath, ObjectID, sb.toString()));
            }
            db.commit();
        }
        catch(Exception ex)
        {
            log.error("CSRV0017", ex);
            if (db != null) {
                db.rollback();
            }
            info.put("result", Integer.valueOf(0));
            info.put("result_msg", ex.getMessage()==null?"Error occured, please try again.":ex.getMessage());
        }
        content.add(info);
        content.addElement(getCount(loggedInUsrReqAcctObj));
        content.addElement(loggedInUsrObj);
        return content;
    }

    /**
     * Each "?" takes the same request id, three in all. It unions the latest status-1 history rows
     * per user and group with the latest status-5 individual actions per user, then keeps action
     * types 2 and 8.
     */
    private static final String GET_REQUEST_PENDING_ACTION_EXTRA_DATA =
            "select distinct(t2.request_pending_action_id), t2.user_id as user_id, t2.modified_by as modified_by, " +
            "group_id, t1.action_type as action_type from usm_request_pending_act_hist t1, usm_request_pending_action t2, " +
            "(select request_pending_action_id, user_id from usm_request_pending_act_hist s1, usm_request_pending_action s2 " +
            "where req_pend_act_hist_id in ( " +
                    "select max(req_pend_act_hist_id) as req_pend_act_hist_id from " +
                    "usm_request_pending_act_hist s3, usm_request_pending_action s4  where request_id = ? " +
                    "and status in (1) and user_id is not null and group_id is not null and " +
                    "s3.req_pend_act_id = s4.request_pending_action_id group by user_id ,group_id) " +
            "and s1.req_pend_act_id = s2.request_pending_action_id " +
            "union " +
            "select max(request_pending_action_id) as request_pending_action_id, user_id from usm_request_pending_action where " +
            "request_id = ? and status in (5) and user_id is not null and is_group = 0 group by user_id) t3 " +
            "where t1.req_pend_act_id = t2.request_pending_action_id and t1.req_pend_act_id = t3.request_pending_action_id and " +
            "t2.request_pending_action_id = t3.request_pending_action_id and t2.request_id = ? " +
            "and t1.action_type in (2,8) and t2.status in (1,5) and t2.user_id is not null";
    /**
     * Takes one request id and returns the action type and group flag of the latest history row
     * per object and group that has a matching subscription detail.
     */
    private static final String GET_PARTIAL_ACTION_DATA =
        "select action_type, is_group from " +
            "(select req_pend_act_hist_id, t1.action_type, t2.is_group from usm_request_pending_act_hist t1, " +
                "usm_request_pending_action t2 where t1.req_pend_act_id = t2.request_pending_action_id) t4, " +
            "(select max(t1.req_pend_act_hist_id) as req_pend_act_hist_id, " +
                "t2.object_group_id, t2.object_id " +
            "from usm_request_pending_act_hist t1, usm_request_pending_action t2, usm_subscription_detail t3 " +
                    "where t1.req_pend_act_id = t2.request_pending_action_id " +
                    "and t2.object_id = t3.offering_id " +
                    "and t2.object_group_id = t3.group_id " +
                    "and t2.request_id = ? " +
            "group by t2.object_id, t2.object_group_id) t5 " +
        "where t4.req_pend_act_hist_id = t5.req_pend_act_hist_id";

    /**
     * Incomplete on its own: it ends with "and " and must be followed by
     * CHECK_RESOURCE_HIERACHY_ORACLE or CHECK_RESOURCE_HIERACHY_MSSQL, which differ only in the
     * string concatenation operator.
     */
    private static final String CHECK_RESOURCE_HIERACHY =
    	"select COUNT(hdt_id) as hdt_child_cnt from usm_hierachical_data_types " +
    		"where hdt_id = ? and ";
    /**
     * With a resource item whose hdt id is 5, this matches any hdt_path containing "5/".
     */
    private static final String CHECK_RESOURCE_HIERACHY_ORACLE =
    	"hdt_path like '%' || (select resource_item_hdt_id from usm_request_resource_item where resource_item_id = ?) ||'/%'";
    private static final String CHECK_RESOURCE_HIERACHY_MSSQL =
    	"hdt_path like '%' + (select resource_item_hdt_id from usm_request_resource_item where resource_item_id = ?) +'/%'";
    private static final String CHECK_RESOURCE_ITEM_SELF =
    	"select count(resource_item_id) as self_check_cnt from usm_request_resource_item where resource_item_hdt_id = ? and resource_item_id =  ?";
    /**
     * A root type is one whose parent id equals its own id.
     */
    private static final String CHECK_ROOT_RESOURCE_TYPE =
    	"SELECT count(hdt_id) as root_type FROM usm_hierachical_data_types WHERE hdt_id = ? and hdt_id = hdt_parent_id";
    
    /**
     * Binds reservation id, user id and hdt id in that order. It counts items with status 100 or
     * 200 per request link.
     */
    private static final String ACTIVE_RESOURCE_ITEMS_CNT=
    		"select c.request_id, c.reservation_sub_detail_id, c.reservation_form_sub_detail_id, count(c.reservation_sub_detail_id) as recource_item_count " +
    	    	"from usm_vw_request_access b, usm_link_request_reservation c, usm_request_resource_item d " +
    	    	"where c.reservation_id = ? and c.reservation_sub_detail_id = d.resource_item_sub_detail_id and d.resource_item_status in (100,200) " +
    			"and b.user_id=? and b.request_id=c.request_id " +
    			"and d.resource_item_hdt_id = ? " +
    	    	"group by c.request_id, c.reservation_sub_detail_id, c.reservation_form_sub_detail_id";
    /**
     * Binds reservation id, user id, hdt id and the same hdt id again. The counted items are
     * children of active items whose type is the parent of that hdt.
     */
    private static final String ACTIVE_RESOURCE_ITEMS_CNT_FOR_SUBTYPES=
    		"select resource_item_sub_detail_id, count(resource_item_sub_detail_id) as recource_item_count from usm_request_resource_item " +
    			"where resource_item_parent_id in ( select d.resource_item_id from usm_vw_request_access b, usm_link_request_reservation c, usm_request_resource_item d " +
    				"where c.reservation_id = ? and c.reservation_sub_detail_id = d.resource_item_sub_detail_id and d.resource_item_status in (100,200) " +
    				"and b.user_id=? and b.request_id=c.request_id  and d.resource_item_hdt_id in (select h.hdt_parent_id from usm_hierachical_data_types h where h.hdt_id = ?) ) " +
    			"and resource_item_hdt_id = ? and resource_item_status in (100,200) group by resource_item_sub_detail_id";
    
    /**
     * Static, so the cache is shared by all instances.
     */
    private static Cache cacheDefaultRequestNames = new Cache(50);

    /**
     * Parameters in order are reservation ID, user ID and resource item hdt ID. Counts are grouped
     * per request, sub-detail and form sub-detail, and cover only requests listed for the user in
     * usm_vw_request_access.
     */
    private static final String TOTAL_RESOURCE_ITEM_CNT = "select c.request_id, c.reservation_sub_detail_id, c.reservation_form_sub_detail_id, count(c.reservation_sub_detail_id) as recource_item_count from usm_vw_request_access b, usm_link_request_reservation c, usm_request_resource_item d where c.reservation_id = ? and c.reservation_sub_detail_id = d.resource_item_sub_detail_id and  b.user_id=? and b.request_id=c.request_id and d.resource_item_hdt_id = ? group by c.request_id, c.reservation_sub_detail_id, c.reservation_form_sub_detail_id";
    private static final String TOTAL_RESOURCE_ITEM_CNT_FOR_SUBTYPES = "select c.request_id, c.reservation_sub_detail_id, c.reservation_form_sub_detail_id, count(c.reservation_sub_detail_id) as recource_item_count from usm_vw_request_access b, usm_link_request_reservation c, usm_request_resource_item d where c.reservation_id = ? and b.user_id=? and b.request_id=c.request_id and d.resource_item_hdt_id = ? group by c.request_id, c.reservation_sub_detail_id, c.reservation_form_sub_detail_id";
    /**
     * Same as the total count, with a fourth parameter for the resource item ID.
     */
    private static final String TOTAL_RESOURCE_ITEM_CNT_BY_SELECTED_ITEM = "select c.request_id, c.reservation_sub_detail_id, c.reservation_form_sub_detail_id, count(c.reservation_sub_detail_id) as recource_item_count from usm_vw_request_access b, usm_link_request_reservation c, usm_request_resource_item d where c.reservation_id = ? and c.reservation_sub_detail_id = d.resource_item_sub_detail_id and b.user_id=? and b.request_id=c.request_id and d.resource_item_hdt_id = ? and d.resource_item_id = ? group by c.request_id, c.reservation_sub_detail_id, c.reservation_form_sub_detail_id";
    /**
     * The fourth parameter is the parent item ID, and only items with status 100 or 200 are
     * counted.
     */
    private static final String ACTIVE_CHILD_RESOURCE_ITEM_CNT_BY_SELECTED_ITEM = "select c.request_id, c.reservation_sub_detail_id, c.reservation_form_sub_detail_id, count(c.reservation_sub_detail_id) as recource_item_count from usm_vw_request_access b, usm_link_request_reservation c, usm_request_resource_item d where c.reservation_id = ?  and c.reservation_sub_detail_id = d.resource_item_sub_detail_id and d.resource_item_status in (100,200) and b.user_id=? and b.request_id=c.request_id and d.resource_item_hdt_id = ? and d.resource_item_parent_id = ?  group by c.request_id, c.reservation_sub_detail_id, c.reservation_form_sub_detail_id";
    private static final String ACTIVE_RESOURCE_ITEM_CNT_BY_SELECTED_ITEM = "select c.request_id, c.reservation_sub_detail_id, c.reservation_form_sub_detail_id, count(c.reservation_sub_detail_id) as recource_item_count from usm_vw_request_access b, usm_link_request_reservation c, usm_request_resource_item d where c.reservation_id = ? and c.reservation_sub_detail_id = d.resource_item_sub_detail_id and d.resource_item_status in (100,200) and b.user_id=? and b.request_id=c.request_id and d.resource_item_hdt_id = ? and d.resource_item_id = ? group by c.request_id, c.reservation_sub_detail_id, c.reservation_form_sub_detail_id";
    /**
     * Parameters are the subscription detail ID and the text_3 value. Returns the rows that share
     * the account, offering, rate plan and request and whose rate item has item_type 3.
     */
    private static final String SELECT_ACTIVE_RESOURCE_ITEM_RELATED_QTY = "select e.numeric_1, e.numeric_2, e.subscribed_date, e.unsubscribed_date from usm_subscription_detail s, usm_subscription_detail e, usm_rate_definition d where s.id = ? and s.account_no = e.account_no and s.offering_id = e.offering_id and s.rate_plan_id = e.rate_plan_id and s.request_id = e.request_id and e.rate_plan_id = d.rate_plan_id and e.item_id = d.item_id and d.item_type = 3 and d.text_3 = ?";

    /**
     * Returns "" unless a request is given or the offering type is 3. A name is computed only when
     * the request name is null, empty or "-1". When reqObj is null, offering must not be null.
     * Only a RuntimeException from evaluation is swallowed; config and JSON failures propagate.
     */
    public String getDefaultRequestName(Offerings offering, LoggedInUser loggedInUsrObj, Tenant tenantObj, Request reqObj) throws Exception {
		String defaultReqName = "";
		
		if((reqObj != null) || (offering.getType() == 3)) {
			String reqName = "";
			if(reqObj != null) {
				reqName = reqObj.getName();
			}
			if (reqName == null || reqName.length() == 0 || reqName.equals("-1")) 
			{
                String catalogBU = BillingConfig.getCatalogBusinessUnit(tenantObj, true);  //tenant specific request naming	

			    // Default request name will be used or author defined request name will be used
                BillingConfig bc = new BillingConfig();
                BillingConfigObject billCfgObj = bc.getBillingConfigObject(catalogBU, "request", "default_request_name");
				
				String reqNameExpr = "";
				if (billCfgObj != null) {
					reqNameExpr = billCfgObj.getValue();
				}
				
				if(reqNameExpr != null && reqNameExpr.length() > 0) {
                    String jsonString = CRequest.getJSONString(offering, loggedInUsrObj, tenantObj, reqObj, new HashMap());
					try {
                        // Try expression evaluation
                        defaultReqName = (String) cacheDefaultRequestNames.get(reqNameExpr+jsonString);

                        // An empty cached or evaluated result counts as a miss, so an expression
                        // that yields "" is evaluated on every call.
                        if(Util.isEmpty(defaultReqName)) {
                            defaultReqName = Util.evalExpression(reqNameExpr, jsonString);
                            cacheDefaultRequestNames.put(reqNameExpr + jsonString,defaultReqName);
                        }
					} catch (RuntimeException e) {
						// Leave empty request name if we have trouble evaluating the expression
						log.warn("Error evaluting request name expression: " + reqNameExpr);
						defaultReqName = "";
					}
				}

				// A result of "undefined", in any letter case, means no name.
				if (defaultReqName != null && defaultReqName.equalsIgnoreCase("undefined"))
					defaultReqName = "";
				
				// Trimming the request name
				if(defaultReqName != null && defaultReqName.length() > 128) {
					// Names are capped at 128 characters; a 200-character result keeps characters
					// 0 to 127.
					defaultReqName = defaultReqName.substring(0,128);
				}
			}
		}
		
		return defaultReqName;
	}
	
	/**
	 * Defaults isPortal to "true".
	 */
	public Object getWebStoreOffering(String NspPath,String ObjectID,String offeringID) throws Exception
	{
		return getWebStoreOffering(NspPath, ObjectID, offeringID, "true");
	}
	/**
	 * Passes null as the fourth argument of the five-argument overload.
	 */
	public Object getWebStoreOffering(String NspPath,String ObjectID,String offeringID, String isPortal) throws Exception
	{
		return getWebStoreOffering(NspPath, ObjectID, offeringID, null , isPortal);
	}




	/**
	 * Content order is fixed: the INFO map, the elements of the root folder, then the featured
	 * offerings. The folder is the root of the element's domain, not the element's parent. On
	 * error the exception is logged and the partly filled vector is returned.
	 */
	public Object preFeaturedContent(String NspPath,String ObjectID,String elementID) throws Exception
	{
		log.trace ("In preFeaturedContent...");
		Vector
		<Object>			content				= new Vector<Object>();
		Hashtable
		<String, Object>	info				= new Hashtable<String, Object>();
		info.put ("", "INFO");
		Hashtable
		<String, Object>	currentFolderHT		= null;	
		Hashtable			currentElementHT	= null;

		try
		{
			Offerings		elementObj	= ServiceOfferingHelper.getOffering(elementID);
			String 			catalogBU	= elementObj.getDomain();
			Offerings		rootOffrObj	= ServiceOfferingHelper.getRootOffering(catalogBU);
			int				folderID 	= rootOffrObj.getOfferingID();
			currentFolderHT = new Hashtable<String, Object>();
			currentFolderHT.put ("id",			folderID);
			currentFolderHT.put ("name",		rootOffrObj.getOfferingName());
			currentFolderHT.put ("link", 		rootOffrObj.getInfoLink());
			currentFolderHT.put ("description",	rootOffrObj.getDescription());
			currentFolderHT.put ("level",		rootOffrObj.getLevel());
			info.put ("CURRENT_FOLDER", currentFolderHT);

			currentElementHT = new Hashtable();
			currentElementHT.put ("id",						Integer.valueOf(elementID));
			currentElementHT.put ("is_leaf",				elementObj.isLeaf());
			currentElementHT.put ("offering_name",			elementObj.getOfferingName());
			// "name" holds the tenant name of the element's domain; the offering's own name is
			// under offering_name.
			currentElementHT.put ("name",					TenantHelper.getTenant(catalogBU).getTenantName());
			currentElementHT.put ("link",					elementObj.getInfoLink());
			currentElementHT.put ("description",			elementObj.getDescription());
			currentElementHT.put ("level",					elementObj.getLevel());
			currentElementHT.put ("featured_sort_order_type",
					elementObj.getFeatureSortOrderType());
			currentElementHT.put ("featured_sort_order",
					elementObj.getFeatureSortOrder());
			info.put ("SELECTED_ELEMENT", currentElementHT);
			content.addElement(info);
			
			//children of parent
			content.addElement(getFolderElements(rootOffrObj,1));
			
			//This is only for rendering the Catalog list page in builder
			content.addElement (getMyFeaturedOfferings(getUserObj(), elementObj, false));
		}
		catch (Exception ex)
		{
			log.error ("CREQ0015",ex);
		}
		return content;
	}

	
	/**
	 * Same shape as preFeaturedContent, but the current folder is the requested one. If an error
	 * occurs before the INFO map is added, an empty vector is returned.
	 */
	public Object getCatalogFolder(String NspPath,String ObjectID,String folderID) throws Exception
	{
		log.trace ("In getCatalogFolder...");
		Vector
		<Object>			content				= new Vector<Object>();
		Hashtable
		<String, Object>	info				= new Hashtable<String, Object>();
		info.put ("", "INFO");
		Hashtable			currentElementHT	= null;

		try
		{
			Offerings		elementObj	= ServiceOfferingHelper.getOffering(folderID,true);

			currentElementHT = new Hashtable();
			currentElementHT.put ("id",						Integer.valueOf(folderID));
			currentElementHT.put ("is_leaf",				elementObj.isLeaf());
			currentElementHT.put ("name",					elementObj.getOfferingName());
			currentElementHT.put ("link",					elementObj.getInfoLink());
			currentElementHT.put ("description",			elementObj.getDescription());
			currentElementHT.put ("level",					elementObj.getLevel());
			info.put ("CURRENT_FOLDER", currentElementHT);
			content.addElement(info);
			
			//children of current folder
			content.addElement(getFolderElements(elementObj,1));
		}
		catch (Exception ex)
		{
			log.error ("CREQ0015",ex);
		}
		return content;
	}

	/**
	 * Returns a one-element vector whose INFO map has result "1" on success and "0" after any
	 * exception, including a non-numeric sortOrderType or sortOrder.
	 */
	public Object saveFeaturedOffering(String NspPath,String ObjectID,String featuredInOffrID
			, String nvPairsFeaturedOffr 
			, String sortOrderType 
			, String sortOrder
	) throws Exception
	{
		log.trace ("In saveFeaturedOffering...");
		IDataSource				db					= null;
		Vector
		<Object> 				content 			= new Vector<Object>();
		Hashtable
		<String, Object> 		info 				= new Hashtable<String, Object>();
		info.put ("", "INFO");	
		info.put("result","1");
		try
		{
			Offerings				offrObj				= ServiceOfferingHelper.getOffering(featuredInOffrID);
			Hashtable
			<String, String> 		myFeaturedOffrHT	= new Hashtable();
			Vector<String> 			featuredOffrIDVec	= Util.getArgs(nvPairsFeaturedOffr);
			Iterator<String> 		featuredOffrIDItr	= featuredOffrIDVec.iterator();
			String 					nvPair				= null;
			String 					featuredOffrID		= null;
			String 					featureType			= null;
			
			while (featuredOffrIDItr.hasNext())
			{
				nvPair = featuredOffrIDItr.next();
				log.trace ("nvPair"+nvPair);
				featuredOffrID 	= Util.getArgName(nvPair);
				featureType 	= Util.getArgValue(nvPair);
				
				// A repeated offering ID keeps the feature type of its last pair.
				myFeaturedOffrHT.put(featuredOffrID, featureType);
			}	
			log.trace ("setMyFeaturedOfferings" + myFeaturedOffrHT);
			offrObj.setMyFeaturedOfferings(myFeaturedOffrHT);
			
			boolean 						saveOffrObj					= false;
			int 							oldFeatureSortOrderType 	= offrObj.getFeatureSortOrderType();
			int 							newFeatureSortOrderType 	= Integer.parseInt(sortOrderType);
			
			if (oldFeatureSortOrderType != newFeatureSortOrderType)
			{
				offrObj.setFeatureSortOrderType(newFeatureSortOrderType);
				saveOffrObj = true;
			}

			int 	oldFeatureSortOrder = offrObj.getFeatureSortOrder();
			int 	newFeatureSortOrder	= Integer.parseInt(sortOrder);
			
			if (oldFeatureSortOrder != newFeatureSortOrder)
			{
				offrObj.setFeatureSortOrder(newFeatureSortOrder);
				saveOffrObj = true;
			}
			
			// The database handle is taken and committed only when a sort setting changed. The
			// rollback below runs only if that handle was obtained.
			if (saveOffrObj)
			{
				db		= BillingManager.getBillingDB("");
				offrObj.save();
				db.commit();
				
				// The root offering cache is refreshed only after a successful commit.
				if (offrObj.isRoot())
				{
					ServiceOfferingHelper.updateRootOfferingCache(offrObj);
				}
			}
			
		}
		catch (Exception ex)
		{
			if (db != null)
			{
				db.rollback();
			}
			log.error("CREQ0015",ex);
			info.put("result","0");
		}	
		content.add (info);
		return content;
	}
	
	private Object browseCatalog (Offerings folderObj, int level) throws Exception
	{
		log.trace ("In browseCatalog...");
		Hashtable
		<String, Object>		browseCatalogHT		= new Hashtable<String, Object>();	
		LoggedInUser			loggedInUserObj		= getUserObj ();

		try
		{
            //Get the SIPM core business unit for displaying the SIPM core category
            //This is used when we show offerings sub folder when a offering is selected 
            String catalogBU = BillingConfig.getCatalogBusinessUnit(getTenantObj(), true); 

            //Check System settings to determine whether to display the offering subfolder
            BillingConfig bc = new BillingConfig();
            BillingConfigObject billCfgObj 
            = bc.getBillingConfigObject(catalogBU, "request","show_subfolder_on_browse_catalog");
            // Sub-folders are shown when the config row is missing.
            boolean  defaultSystemSettingShowSubFolder = true;
            //If DB setting is missing, set the default value for the setting to be true
            if (billCfgObj != null)
            {
            	defaultSystemSettingShowSubFolder = billCfgObj.getValueAsBoolean();
            	log.trace ("SUB FOLDER - SYSTEM SETTING, billCfgObj:" + billCfgObj.getValue());
  
            }

         	log.trace ("defaultSystemSettingShowSubFolder:" + defaultSystemSettingShowSubFolder);
        
            
			//offering path
			Iterator
			<?>						offrPathItr			= folderObj.getOfferingsInPath(true);
			Vector					offrVec				= new Vector();
			Hashtable				offrHT				= null;
			Offerings				offrObj				= null;
			Integer					offrID				= null;
			Integer					offrParentID		= null;
			while (offrPathItr.hasNext())
			{
				offrHT 		= new Hashtable();
				offrObj 	= (Offerings)offrPathItr.next();
				offrID 		= offrObj.getOfferingID();
				offrParentID= offrObj.getParentID();

				offrHT.put ("",					"OFFERING");
				offrHT.put ("id",				offrID);
				offrHT.put ("parent_id",		offrParentID);
				offrHT.put ("name",				offrObj.getOfferingName());
				offrVec.addElement (offrHT);
			}
			browseCatalogHT.put ("PATH", offrVec);
		
			//offering folder hierarchy
			Vector
			<?>				childOffrVec	= folderObj.getChildren
								(CatalogContextUser.getContextUser(loggedInUserObj), 2,
										true, false, true, "tree_level,parent_id", true);
			
			Iterator
			<?>				offrItr			= childOffrVec.iterator();
			Vector			fldrVec			= new Vector();
			
			
			Vector<Offerings> tmpFldrVec = new Vector<Offerings>();
			Iterator<Offerings> tmpFldrItr = null;
			Offerings tmpFldrObj = null;
			
			
			Offerings	fldrObj			= null;
			Hashtable	fldrHT			= null;
			
			
			// Show the siblings of current offering level and one level below the sublevel.
			// Do not show the siblings if selected offering has "Don't display" flag set.
			//
			int oldParentFldrID = folderObj.getOfferingID();
			Offerings oldParentFldrObj = null;
			Offerings	currentParentFldrObj = null;
			int inputFolderLevel = folderObj.getLevel();
			int showSubLevelOnly = 1;
			int showTwoSubLevels = 2;
			int displayMaxFolderLevel = inputFolderLevel+1;
			
			log.trace ("input fldr Level:" + inputFolderLevel);
			int currentFolderLevel = -1;
			
			HashMap<Integer,Offerings> fldrObjMap = new HashMap<Integer,Offerings>();
			// Seeded with the input folder so the first batch, its direct children, finds a parent
			// to sort by.
			fldrObjMap.put(oldParentFldrID, folderObj);
			
			// Children arrive ordered by tree_level then parent_id, so siblings are contiguous.
			// The loop gathers one parent's children in tmpFldrVec and emits them, sorted by that
			// parent, whenever the parent ID changes. Changing the getChildren ordering breaks
			// this batching.
			while (offrItr.hasNext())
			{	
				//put into vector
					fldrObj			= (Offerings)offrItr.next();
					int currentFldrParentID = fldrObj.getParentID();
					currentFolderLevel = fldrObj.getLevel();
					
			
					if (log.isTraceEnabled())
					{
						log.trace ("fldrID:" + fldrObj.getOfferingID() );
						log.trace ("fldr Name:" + fldrObj.getOfferingName() );
			
						log.trace ("fldr Level:" + fldrObj.getLevel());
						log.trace ("oldParentFldrID:" + oldParentFldrID);
						log.trace ("currentFldrParentID:" + currentFldrParentID);
					}
			
					// On a parent change the previous batch is emitted and the display depth drops
					// back to one level below the input folder. It widens again only for a batch
					// two levels down whose parent allows it.
					if (currentFldrParentID != oldParentFldrID)
					{
				
						//Add all the folders to the vector to be sent to iteractor if 
						 //  a) the current child folder is one below parent
						 //  b)  the current child folder is more than 2 below parent but its parent can display
						 //         its children
							oldParentFldrObj = fldrObjMap.get(oldParentFldrID);
							log.trace ("parentFldrObj:" + oldParentFldrObj);
							tmpFldrVec = oldParentFldrObj.sortOfferings(tmpFldrVec);
							tmpFldrItr = tmpFldrVec.iterator();
							while (tmpFldrItr.hasNext())
							{
								tmpFldrObj = tmpFldrItr.next();
								fldrHT = new Hashtable();
								fldrHT.put ("",							"FOLDER");
								fldrHT.put ("folder_id",				tmpFldrObj.getOfferingID());
								fldrHT.put ("folder_parent_id",			tmpFldrObj.getParentID());
								fldrHT.put ("folder_name",				tmpFldrObj.getOfferingName());
								fldrHT.put ("folder_link",				tmpFldrObj.getInfoLink());
								fldrHT.put ("folder_image_file",		tmpFldrObj.getImageFile());
								fldrHT.put ("folder_description",		tmpFldrObj.getDescription());
								fldrVec.addElement(fldrHT);
							}
			
							tmpFldrVec = new Vector<Offerings> ();
			
							displayMaxFolderLevel = inputFolderLevel+1;
							
							if (fldrObj.getLevel() == inputFolderLevel+2)
							{
					
								if (log.isTraceEnabled())
								{
									log.trace ("currentFldrParentID:" + currentFldrParentID);
									log.trace ("fldrObjMap keyset:" + fldrObjMap.keySet());
									log.trace ("fldrObjMap.get ( currentFldrParentID ) :" + fldrObjMap.get ( currentFldrParentID ));
								}
								currentParentFldrObj = fldrObjMap.get(currentFldrParentID);
					
					
									log.trace ("currentParentFldrObj:" + currentParentFldrObj.getOfferingName());
					
									// Display type 0 defers to the system setting, 1 always shows
									// the sub-level, and any other value hides it. Example: with
									// input level 2, a level-4 batch whose parent has type 1
									// raises the limit to 4.
									if (currentParentFldrObj.getFolderDisplayType() == 0)
									{
										log.trace ("SUB FOLDER - SYSTEM SETTING");
										if (defaultSystemSettingShowSubFolder) 
										{
											log.trace ("SUB FOLDER - SYSTEM SETTING - SHOW SUBFOLDER");
											displayMaxFolderLevel = inputFolderLevel+2;										
										}
										else
										{
											log.trace ("SUB FOLDER - SYSTEM SETTING - HIDE SUBFOLDER");
										}
									}
									else if (currentParentFldrObj.getFolderDisplayType() == 1)
									{
										log.trace ("SHOW SUB FOLDER");
										displayMaxFolderLevel = inputFolderLevel+2;										
									}
									else
									{
										log.trace ("*HIDE* SUB FOLDER");
									}
					
							}
							
							log.trace ("displayMaxFolderLevel:" + displayMaxFolderLevel);
					}
			
					if (currentFolderLevel <= displayMaxFolderLevel )
					{
						//Store all the mapping of offering or tenant object to display and the request 
						//parent id
						//
						tmpFldrVec.addElement(fldrObj);
						// Only shown folders enter fldrObjMap, so only they can later be looked up
						// as the parent that sorts a batch.
						fldrObjMap.put(fldrObj.getOfferingID(), fldrObj);
						log.trace ("add to fldrObjMap keyset:" + fldrObjMap.keySet());
					}
					
					// This is updated even when the folder was hidden, so the next parent-change
					// test compares against the row just read, not the last one shown.
					oldParentFldrID = fldrObj.getParentID();
					
			}
			// Emits the final batch, which no parent change follows.
			if (tmpFldrVec.size() > 0)
			{
					oldParentFldrObj = fldrObjMap.get(oldParentFldrID);
					tmpFldrVec = oldParentFldrObj.sortOfferings(tmpFldrVec);
					tmpFldrItr = tmpFldrVec.iterator();
					while (tmpFldrItr.hasNext())
					{
						tmpFldrObj = tmpFldrItr.next();
						fldrHT = new Hashtable();
						fldrHT.put ("",							"FOLDER");
						fldrHT.put ("folder_id",				tmpFldrObj.getOfferingID());
						fldrHT.put ("folder_parent_id",			tmpFldrObj.getParentID());
						fldrHT.put ("folder_name",				tmpFldrObj.getOfferingName());
						fldrHT.put ("folder_link",				tmpFldrObj.getInfoLink());
						fldrHT.put ("folder_image_file",		tmpFldrObj.getImageFile());
						fldrHT.put ("folder_description",		tmpFldrObj.getDescription());
						fldrVec.addElement(fldrHT);
					}
			}
		
			//"not categorized" term
			if (folderObj.isRoot())
			{
			   	//don't care about access when querying usm_offering table
				StringBuffer	sqlBuf			= new StringBuffer ();
				sqlBuf.append (" is_leaf = 1");
				sqlBuf.append (" and parent_id = ").append (folderObj.getOfferingID());
				sqlBuf.append (" and status in (")
					.append (1)
					.append (",")
					.append (6)
					.append (") ");

				IDataSource		db			= BillingManager.getBillingDB("");
				
				db.queryObjects ("usm_offering",sqlBuf.toString(),0,1);

				int dbCount = db.getCount();
				db.commit();

				if(dbCount > 0) 
				{
					fldrHT = new Hashtable();
					fldrHT.put ("", 							"FOLDER");
					fldrHT.put ("not_categorized_folder", 		Boolean.TRUE);
					fldrVec.addElement(fldrHT);
				}
	
			}
			browseCatalogHT.put ("BROWSE_CATALOG", fldrVec);
		}
		catch (Exception ex)
		{
			// The map is returned with whatever keys were set before the error, so BROWSE_CATALOG
			// may be absent.
			log.error ("CREQ0015",ex);
		}
		return browseCatalogHT;
	}
	

	/***
	 * Description: This returns the list of children offerings
	 * 
	 * @param folderObj
	 * @param level
	 * @return
	 */
	private Object getFolderOfferings(
			Offerings folderObj,
			int level) throws Exception {
		
		Hashtable<String, Vector<Hashtable<String, Object>>> childrenOfferingsHT = new Hashtable<String, Vector<Hashtable<String, Object>>>();
		LoggedInUser loggedInUserObj = getUserObj();
		try{
			Vector<Offerings> childrenOffrVec = folderObj.getChildren(
					CatalogContextUser.getContextUser(loggedInUserObj),1, false, true ,true);
			childrenOffrVec = folderObj.sortOfferings(childrenOffrVec);
			Iterator<Offerings> childrenOffrItr = childrenOffrVec.iterator();
												
			Vector<Hashtable<String, Object>> childrenOfferingsVec = new Vector<Hashtable<String, Object>>();
			
			Offerings childOffrObj = null;
			Hashtable<String, Object> childOffrHT = null;
			
			while(childrenOffrItr.hasNext()){
				childOffrObj = childrenOffrItr.next();
				childOffrHT = new Hashtable<String, Object>();
				childOffrHT.put("","OFFERING");
				childOffrHT.put("offering_id", childOffrObj.getOfferingID());
				childOffrHT.put("offering_name", childOffrObj.getOfferingName());
				childOffrHT.put("offering_link", childOffrObj.getInfoLink());
				childOffrHT.put("offering_code", childOffrObj.getCode());
				childOffrHT.put("offering_image_file", childOffrObj.getImageFile());
				childOffrHT.put("offering_description", childOffrObj.getDescription());
				childrenOfferingsVec.addElement(childOffrHT);
			}
			childrenOfferingsHT.put("FOLDER_OFFERINGS", childrenOfferingsVec);
			
		}catch(Exception ex){
			log.error("CREQ0015", ex);
		}
		return childrenOfferingsHT;
	}
	
	/***
	 * This method returns the list of Featured Offerings for the currently logged in user.
	 * @param loggedInUser
	 * @param offrObj
	 * @param includeOnlyAvailableOfferings
	 * @return
	 */
	private Hashtable<String, Vector<Hashtable<String, Object>>> getMyFeaturedOfferings(
			LoggedInUser loggedInUser,
			Offerings offrObj,
			boolean includeOnlyAvailableOfferings){
		
		Hashtable<String, Vector<Hashtable<String, Object>>> featuredOfferingsHT = new Hashtable<String, Vector<Hashtable<String, Object>>>();
		
		
		StringBuffer featuredOfferingIds = new StringBuffer();
		
		try{
			
			Vector<Hashtable<String, Object>> featuredOfferingsVec = new Vector<Hashtable<String, Object>>();
			
			Hashtable<String, Object> featuredOfferingsIDList = new Hashtable<String, Object>();
			
			if(offrObj != null){
				
				Vector<DBObject> vFeaturedOfferings = offrObj.getMyFeaturedOfferings(
						loggedInUser,
						includeOnlyAvailableOfferings,
						true);
				
				Iterator<DBObject> featuredOffrItr = vFeaturedOfferings.iterator();
				String myOfferingID = Integer.toString(offrObj.getOfferingID());
				DBObject featuredDbObj = null;
				Hashtable<String, Object> featuredOffrHT = null;
				while(featuredOffrItr.hasNext()){
					featuredDbObj = featuredOffrItr.next();
					featuredOffrHT = new Hashtable<String, Object>();
					featuredOffrHT.put("","FEATURED_OFFERING");
					featuredOffrHT.put("offering_id", featuredDbObj.getInteger("offering_id"));
					featuredOffrHT.put("offering_name", featuredDbObj.getString("offering_name"));
					featuredOffrHT.put("offering_code",featuredDbObj.getString("code"));
					featuredOffrHT.put("offering_link",featuredDbObj.getString("info_link"));
					featuredOffrHT.put("offering_image_file",featuredDbObj.getString("image_file"));
					featuredOffrHT.put("offering_description",featuredDbObj.getString("description"));
					featuredOffrHT.put("feature_type", featuredDbObj.getString("feature_type"));
					
					if(featuredDbObj.getString("featured_in_offering_id").equals(myOfferingID)){
						featuredOffrHT.put("is_inherited", false);
					}else{
						featuredOffrHT.put("is_inherited", true);
					}
					
					featuredOfferingsVec.addElement(featuredOffrHT);
					
					featuredOfferingIds.append('!').append(featuredDbObj.getInteger("offering_id"));
				}
				
				featuredOfferingsIDList.put("FEATURED_OFFERINGS_ID_LIST", featuredOfferingIds.toString());
				featuredOfferingsVec.addElement(featuredOfferingsIDList);
			}
			
			featuredOfferingsHT.put("FEATURED_OFFERINGS", featuredOfferingsVec);
			
		}catch(Exception ex){
			log.error("CREQ0015", ex);
		}
		return featuredOfferingsHT;
		
	}
	
	
	/***
	 * This returns the list of children offering items
	 * 
	 * @param folderObj
	 * @param level
	 * @return
	 */
	private Object getFolderElements(
			Offerings folderObj,
			int level) throws Exception {
		
		Hashtable<String, Vector<Hashtable<String, Object>>> childrenOfferingsHT = new Hashtable<String, Vector<Hashtable<String, Object>>>();
		LoggedInUser loggedInUserObj = getUserObj();
		try{
			Vector<Offerings> fldrChildElemVec = folderObj.getChildren(
					loggedInUserObj,level, true, true, false);
			fldrChildElemVec = folderObj.sortOfferings(fldrChildElemVec);
			Iterator<Offerings> childrenElementItr = fldrChildElemVec.iterator();
												
			Vector<Hashtable<String, Object>> childrenElementsVec = new Vector<Hashtable<String, Object>>();
			
			Offerings childElementObj = null;
			Hashtable<String, Object> childElementHT = null;
			
			while(childrenElementItr.hasNext()){
				childElementObj = childrenElementItr.next();
				childElementHT = new Hashtable<String, Object>();
				childElementHT.put("","ELEMENT");
				childElementHT.put("id", childElementObj.getOfferingID());
				childElementHT.put("name", childElementObj.getOfferingName());
				childElementHT.put("is_leaf", childElementObj.isLeaf());
				childElementHT.put("link", childElementObj.getInfoLink());
				childElementHT.put("image_file", childElementObj.getImageFile());
				childElementHT.put("description", childElementObj.getDescription());
				childrenElementsVec.addElement(childElementHT);
			}
			childrenOfferingsHT.put("FOLDER_ELEMENTS", childrenElementsVec);
			
		}catch(Exception ex){
			log.error("CREQ0015", ex);
		}
		
		return childrenOfferingsHT;
	}
	

	/***
	 * Description: get number of attachments associated with request.
	 * 
	 * @param requestID
	 * @return
	 */
	protected int getRequestAttachmentCount(
			int requestID) throws Exception {

		int attachmentCount = 0;
		try {	
			
			// If an attachment folder exists then we will get the attachments else return 0
			FolderAsset root = FolderAsset.getRoot(100, requestID, this.getUserObj(), false);
			if (root != null) {
				attachmentCount = root.getChildren(this.getUserObj()).size();
			}
		} catch (Exception ex) {
			log.error("CREQ0015", ex);
		} 
		
		return attachmentCount;

	}

	/***
	 * 
	 * Description: get all attachments associated with request
	 * 
	 * @param requestID
	 * @return
	 */
	protected Vector<Asset> getRequestAttachments(
			int requestID) throws Exception {

		Vector<Asset> attachmentsVector = new Vector<Asset>();
		
		
		try {	
			
			FolderAsset root = FolderAsset.getRoot(100, requestID, this.getUserObj(),false);
			
			if(root != null) {
				attachmentsVector = root.getChildren(this.getUserObj());
				
				// Login -> Common Name conversion
				for(Asset asset : attachmentsVector) {
					asset.setUserID(ContactHelper.getUser(asset.getUserID()).getCommonName());
				}
				
				// add the folder
				attachmentsVector.add(0,root);
				
			}
			
		} catch (Exception ex) {
			log.error("CREQ0015", ex);
		} 
		
		return attachmentsVector;
	}

	
	/***
	 * Description: returns the request statistics for an offering and rate item
	 * @param NspPath
	 * @param ObjectID
	 * @param offeringID
	 * @param rateItemID
	 * @return
	 * @throws Exception
	 */
	public Object getStatistics(
			String NspPath,
			String ObjectID,
			String offeringID,
			String rateItemID) throws Exception 
	{
		log.trace("In saveFeaturedOffering...");
		String STATUS_RANGE_SUBMITTED_TO_COMPLETED = "200-2";
		Vector<Object> content = new Vector<Object>();
		
		Hashtable<String, Object> info = new Hashtable<String, Object>();
		info.put("", "INFO");	
		info.put("result", "1");

		Hashtable<String, Object> statsHT = new Hashtable<String, Object>();
		statsHT.put("", "STATISTICS");
		
		try 
		{
			Iterator<ReportObject> itr = OfferingSLA.getRequestItemAvg(offeringID, rateItemID, STATUS_RANGE_SUBMITTED_TO_COMPLETED, null, null, null);
			while (itr.hasNext())
			{
				DBObject obj = itr.next();
				log.debug("status_time_avg_1=" + obj.getString("status_time_avg_1"));
				statsHT.put("status_time_avg_1", obj.getString("status_time_avg_1"));

				log.debug("total_count=" + obj.getString("total_count"));
				statsHT.put("total_count", obj.get("total_count"));

				log.debug("vio_1=" + obj.getString("vio_1"));
				statsHT.put("vio_1", obj.get("vio_1"));
			}
			content.add(statsHT);
		} catch (Exception ex) {			
			log.error("CREQ0015", ex);
			info.put("result", "0");
		} 
				
		content.add(info);
		return content;
	}

	/***
	 * Description: This returns all existing subscriptions for logged in user's request account
	 * 
	 * @param NspPath
	 * @param ObjectID
	 * @return
	 */
	public Object getAllRequestedItems(
			String NspPath, String ObjectID, String bucketNum, String bucketSize)
			throws Exception {
		Vector<Object> content = new Vector<Object>();

		IDataSource db = null;

		LoggedInUser loggedInUsrObj = this.getUserObj();

		log.trace("Get all requested items for :" + loggedInUsrObj.getUserID());

		Hashtable<String, Object> info = new Hashtable<String, Object>();
		info.put("", "INFO");
		info.put("result", Constants.INTEGER_ONE);

		try {
			log.debug("bucketNum:" + bucketNum);
			log.debug("bucketSize:" + bucketSize);

			// Convert bucket num, bucket size to int
			int bktNum = Integer.parseInt(bucketNum);
			int bktSize = Integer.parseInt(bucketSize);

			// Get Request Account
			Account reqAcctObj = loggedInUsrObj.getRequestAccount();

			if (reqAcctObj != null) {
				db = BillingManager.getBillingDB("");

				String strQry = " select count(*) as count, sd.item_id";
				strQry = strQry + " from usm_subscription_detail sd, usm_rate_definition rd";
				strQry = strQry + " where sd.account_no= '" + reqAcctObj.getAccountID();
				strQry = strQry + "' and ( sd.status >= 200 or  sd.status in ( 2, 6, 7 ) ) ";
				strQry = strQry + " and sd.item_id = rd.item_id ";
				strQry = strQry + " and rd.rate_col = 0";
				strQry = strQry + " group by sd.item_id order by sd.item_id";

				// Execute query
				Iterator<?> sqlItr = db.executeQuery(strQry);

				int count = 1;

				// Initiate Counters
				int tmpStartCount = (bktNum * bktSize) + 1;
				log.trace("tmpStartCount= "+tmpStartCount);
				int tmpEndCount = tmpStartCount + bktSize;
				log.trace("tmpEndCount= "+tmpEndCount); 
				
				int startcount = -1;
				int endcount = -1;
				
				
				DBObject dbObj = null;
				int subscriptionCount = -1;
				int rateItemID = -1;
				int ratePlanID = -1;
				int rateRowNum = -1;

				RateItem riObj = null;

				// Final result
				Vector<Hashtable<String, Object>> requestItemsVec = new Vector<Hashtable<String, Object>>();

				// Iterate through each distinct rate item id from database
				while (sqlItr.hasNext()) {

					dbObj = (DBObject) sqlItr.next();
					log.trace("count= "+count);
					if (count >= tmpStartCount	&& count <	tmpEndCount) {

						// Store startCount
						if (startcount == -1) {
							startcount = count;
							log.trace("startcount= "+startcount);
						}

						Hashtable<String, Object> requestItemHT = new Hashtable<String, Object>();
						requestItemHT.put("", "RATE_ROW");

						// Get the instance count
						subscriptionCount = dbObj.getInteger("count");
						rateItemID = dbObj.getInteger("item_id");

						log.debug("Count:"+subscriptionCount+" for rate item ID:"+rateItemID);

						requestItemHT.put("subscription_count", subscriptionCount);

						// Now get the rate item properties
						riObj = ServiceOptionElementHelper.getRateItem(rateItemID);
						requestItemHT.put("rate_item_id", rateItemID);

						ratePlanID = riObj.getRatePlanID();
						rateRowNum = riObj.getRow();

						// Now get the element columns of the rate row
						strQry = " rate_plan_id = "+ratePlanID+" and rate_row = "+rateRowNum+" and status = 1 and is_hidden not in (2)";
						Iterator<?> dbItr = db.queryObjects(
								"usm_rate_definition", strQry);

						Vector<Object> rowElements = new Vector<Object>();
						while (dbItr.hasNext()) {
							rowElements.addElement(dbItr.next());
						}

						requestItemHT.put("ELEMENTS", rowElements);
						requestItemsVec.addElement(requestItemHT);

						// Store endCount
						endcount = count;
					}
					count++;
				}

				Hashtable<String, Vector<Hashtable<String, Object>>> requestItemsHT = new Hashtable<String, Vector<Hashtable<String, Object>>>();
				requestItemsHT.put("RATE_ROWS", requestItemsVec);
				content.add(requestItemsHT);

				// Total item count
				int totalCount = count - 1;
				// Calculate the bucket count
				int bucketCount = 0;
				int bucketRemainder = 0;
				if (bktSize > 0) {
					bucketCount = totalCount / bktSize;
					bucketRemainder = totalCount % bktSize;
				}

				if (bucketRemainder > 0) {
					bucketCount += 1;
				}

				// Bucket info
				Hashtable<String, Object> countHT = new Hashtable<String, Object>();
				countHT.put("", "BUCKET_COUNT");
				countHT.put("totalbuckets", Integer.toString(bucketCount));
				countHT.put("bucketno", Integer.toString(bktNum + 1));
				countHT.put("endcount", Integer.toString(endcount));	
				countHT.put("totalcount", Integer.toString(totalCount));
				countHT.put("startcount", Integer.toString(startcount));
				countHT.put("bucketsize", Integer.toString(bktSize));

				content.add(countHT);
				
			}

		} catch (Exception ex) {
			
			if(db != null){
				db.rollback();
			}
			
			log.error("CREQ0015", ex);
			info.put("result", "0");
		
		} 
		
		
		content.add(info);
		
		// Append the request counts
		content.addElement(this.getCount(NspPath, ObjectID));
		
		return content;
	}
	
	/**
	 * Description: This API returns the list of instances of a rate row for
	 * which requests have been previously issued for the current logged in user
	 * 
	 * @param NspPath
	 * @param ObjectID
	 * @param p_rateItemID
	 * @param p_BktNum
	 * @param p_BktSize
	 * @return
	 * @throws IncorrectDataException
	 */
	public Object getInstancesByRateItemID(
			String NspPath, 
			String ObjectID, 
			String p_rateItemID,
			String p_BktNum,
			String p_BktSize)
		throws IncorrectDataException 
	{
		
		if(log.isTraceEnabled()){
			log.trace("In getInstancesByRateItemID...");
			log.trace("p_BktNum:"+p_BktNum);
			log.trace("p_BktSize:"+p_BktSize);
		}
		
		Vector<Object> content = new Vector<Object>();

		LoggedInUser loggedInUsrObj = this.getUserObj();

		Hashtable<String, Object> info = new Hashtable<String, Object>();
		info.put("", "INFO");
		info.put("result", Constants.INTEGER_ONE);
		
		int rateItemID = -1;
		try{
			rateItemID = Integer.parseInt(p_rateItemID);
		}catch(Exception e){
			throw new IncorrectDataException("Invalid Input data:"+p_rateItemID);
		}
		
		try{// Now return the list of requests
			info.put("rate_item_id", p_rateItemID);
			
			int bktNum = 0;
			if(!Util.isEmpty(p_BktNum)){
				bktNum = Integer.parseInt(p_BktNum);
			}
			
			int bktSize = 10;
			if(!Util.isEmpty(p_BktSize)){
				bktSize = Integer.parseInt(p_BktSize);
			}
			
			
			RateItem riObj = ServiceOptionElementHelper.getRateItem(rateItemID);
			info.put("rate_item_text", riObj.getItemText());
			
			
			Boolean chkForSubscriptions = null;
			String loggedInUsrReqAcctID = "";
			//Check if subscriptions exist for the current logged in user for this rate item id
			if(Subscriptions.containsSubscriptionsForRateItemID(loggedInUsrObj, rateItemID)){
				chkForSubscriptions = true;	
				
				Account loggedInUsrReqAcctObj = loggedInUsrObj.getRequestAccount();
				if(loggedInUsrReqAcctObj != null){
					loggedInUsrReqAcctID = loggedInUsrReqAcctObj.getAccountID();
				}
			}else{
				chkForSubscriptions = false;
			}
			info.put("logged_in_user_domain", loggedInUsrObj.getLoggedInTenantID());
			info.put("logged_in_user_request_account",loggedInUsrReqAcctID);
			info.put("display_accounting_existing_subscriptions_link",chkForSubscriptions);
			
			
			Vector<Object> vecRequestList = Request.getRequestsByRateItemID(loggedInUsrObj, rateItemID, true, bktNum, bktSize, true, true);					
			content.add(vecRequestList);
			
			Iterator<Object> itrReq = vecRequestList.iterator();
			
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
			if(userLen > 0){
				String[] userArray = setUsers.toArray(new String[setUsers.size()]);
				List<User> usersList = ContactHelper.getUsers(userArray);
				content.add(usersList);
			}
			
		}catch(Exception ex){
			log.error("CREQ0015", ex);
			
			info.put("result", 0);
			info.put("result_msg", ex.getMessage()==null?"Error occured, please try again.":ex.getMessage());
		}
		
		content.add(info);
			
		log.trace("Done getRequests");
		return content;
	}
		
	/***
	 * Description : Request to delete the request
	 * @param NspPath
	 * @param ObjectID
	 * @param p_requestID
	 * @param p_listType
	 * @param p_AccountID
	 * @param p_BktNum
	 * @param p_BktSize
	 * @return
	 * @throws Exception
	 */
	public Object cancelRequest(
			String NspPath, 
			String ObjectID, 
			String p_requestID,
			String p_listType,
			String p_AccountID,
			String p_BktNum,
			String p_BktSize) throws Exception {
		
		log.trace("In cancelRequest...");
		log.trace("Request Id:"+p_requestID);
		
		Vector<Object> content = new Vector<Object>();
		
		Hashtable<String, Object> info = new Hashtable<String, Object>();
		info.put("", "info");
		info.put("result", 1);
		info.put("request_id", p_requestID);
		
		Request reqObj = Request.getRequest(Integer.parseInt(p_requestID));
		String domain = reqObj.getDomain();
		
		
		LoggedInUser loggedInUserObj = getUserObj();
		log.trace("In loggedInUserObj..."+loggedInUserObj.toString());
		Request.deleteRequestsReference(Integer.parseInt(p_requestID), loggedInUserObj, domain, "request_id =", true, true);
	
		Object content2 = null;
		
		Account accObj = null;
		String accId = "";
		String accLabel = "";
		
		try{
			log.trace("In CRequest.cancelRequest...");
			int listType = Integer.parseInt(p_listType);
			
			if(listType == 0){
				content2 = this.getRequestList("", "", p_AccountID, p_BktNum, p_BktSize);
			}
			if(listType == 2){
				content2 = this.getOpenRequests("", "", p_BktNum, p_BktSize);
			}
			if(listType == 3){
				content2 = this.getClosedRequests("", "", p_BktNum, p_BktSize);
			}
			if(listType == 1){
				content2 = this.getPendingActionList("", "", p_AccountID, p_BktNum, p_BktSize,null,null);
			}
			
			String userID = loggedInUserObj.getUserID();
			info.put("user_id", userID);
			accObj = loggedInUserObj.getRequestAccount();
			if(accObj != null){
				accId = accObj.getAccountID();
				accLabel = accObj.getLabel();
			}else{
				log.debug("User, "+userID+", does not have an Account associated to it.");
			}
			
			info.put("account_id", accId);
			info.put("account_label", accLabel);
			
			String tenantId = loggedInUserObj.getLoggedInTenantID();
			info.put("tenant_id", tenantId);
			Tenant tenObj = loggedInUserObj.getLoggedInTenant();
			
			String tenantName = tenObj.getTenantName();
			info.put("tenant_name", tenantName);
			
			String parentTenantId = tenObj.getParentTenantID();
			if(parentTenantId == null){
				parentTenantId = tenantId;
			}
			info.put("parent_tenant_id", parentTenantId);

		}catch(Exception ex){
			log.error("CREQ0015", ex);
			
			info.put("result", 0);
			info.put("result_msg", ex.getMessage()==null?"Error occured, please try again.":ex.getMessage());
			
			content.add(info);
			
			return content;		
		}
		
		
		BillingDB db = BillingManager.getBillingDB(BillingManager.getDomain());
        db.commit();
        
		
		log.trace("Done CRequest.CancelRequest");
		return content2;
	}

  public boolean getAccessStatus(String access)
  {
    boolean accessStatus = false;
    LoggedInUser loggedInUsrObj = getUserObj();
    String catalogBU = BillingConfig.getCatalogBusinessUnit(getTenantObj(),true);
    BillingConfig bc = new BillingConfig();
    BillingConfigObject billCfgObj = null;
    // access selects which configuration entry lists the roles granted this access: "viewwarning"
    // or "pushthrough".
    if (access.equals("viewwarning"))
    {
      billCfgObj = bc.getBillingConfigObject(catalogBU,"request", "access_control_917_view_warning_request");
    }
    if (access.equals("pushthrough"))
    {
      billCfgObj = bc.getBillingConfigObject(catalogBU,"request", "access_control_916_push_through_request");
    }
    String sGrantedRoles = billCfgObj.getValue();
    Vector<String> vecGrantedRoles = Util.getArgs(sGrantedRoles);
    List roles = loggedInUsrObj.getLoggedInRoles();
    for (Iterator i = roles.iterator(); i.hasNext();)
    {
      // Roles are lowercased before lookup, so the granted role names in the configuration must be
      // lowercase to match. Any one matching role grants access.
      String role = ((String) i.next()).toLowerCase();
      log.trace(" Checking Role: " + role);
      if (vecGrantedRoles.contains(role))
      {
        accessStatus = true;
        log.debug(" Role: "+ role + " is granted for access_control_917_view_warning_request");
      }
    }
    return  accessStatus;
  }

  public Object getRequestsForOffering(String   NspPath,
                                       String   ObjectID,
                                       String   p_BktNum,
                                       String   p_BktSize,
                                       String   offeringID,
                                       String   uuid
                                       )
  {
    if(log.isTraceEnabled())
    {
      log.trace("In getRequestsForOffering...");
      log.trace("p_BktNum:" + p_BktNum);
      log.trace("p_BktSize:" + p_BktSize);
    }
    LoggedInUser loggedInUsrObj = getUserObj();
    String loggedInUserID = loggedInUsrObj.getUserID();
    Account reqAcctObj = loggedInUsrObj.getRequestAccount();
    if( reqAcctObj == null )
    {
      if(log.isTraceEnabled())
      {
        log.trace("User, "+loggedInUserID+", does not have a request account associated to it.");
        log.trace("Associating a Request Account for User, "+loggedInUserID);
      }
      // Associating an account first lets getRequestsByUser find it through getRequestAccount and
      // list by account instead of by user alone.
      loggedInUsrObj.associateRequestAccount(loggedInUsrObj.getLoggedInTenantID());
    }

    Vector<String> vStatusList =  new Vector<String>();
    vStatusList.addElement("!");
    vStatusList.addElement(Integer.toString(2));
    vStatusList.addElement(Integer.toString(4));
    Vector v =(Vector) getRequestsByUser(NspPath,
                                         ObjectID,
                                         p_BktNum,
                                         p_BktSize,
                                         "",
                                         "",
                                         offeringID,
                                         uuid );
    Hashtable<String,String> huuid =  new Hashtable<String,String> ();
    huuid.put("UUID",uuid);
    // The caller's uuid is appended after everything getRequestsByUser returned, so it is always
    // the last element.
    v.add(uuid);
    return v;
  }

  private Object getRequestsByUser(String   NspPath,
                                   String   ObjectID,
                                   String   p_BktNum,
                                   String   p_BktSize,
                                   String   strQuery,
                                   String   emailVersion,
                                   String   offeringID,
                                   String   uuid )
  {
    log.trace("In getRequestsByUser");
    Vector content  = new Vector();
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
    Vector vecRequestList = null;
    Vector vecUserList = new Vector();
    Vector vecAccountList = new Vector();
    Hashtable info = new Hashtable();
    // The "" key tags this table's record type for the caller. The other tables here use it the
    // same way.
    info.put("", "info");
    info.put("result", 1);
    log.trace("emailVersion :"+emailVersion);
    info.put("email", emailVersion);
    loggedInUsrObj = getUserObj();
    vecUserList.add(loggedInUsrObj.getUserID());


    try
    {
      // Bucket number defaults to 0 and size to 20 when not given. A non-numeric value throws and
      // is reported through the catch with result 0.
      int bktNum = 0;
      if( !Util.isEmpty(p_BktNum))
      {
        bktNum = Integer.parseInt(p_BktNum);
      }

      int bktSize = 20;
      if( !Util.isEmpty(p_BktSize))
      {
        bktSize = Integer.parseInt(p_BktSize);
      }

      // Content order is the access control entry, the request list, the user list when present,
      // and info last.
      content.add(Request.accessControl(loggedInUsrObj,true));
      billingDB   = BillingManager.getBillingDB(BillingManager.getDomain());
      commonDB    = CommonDB.getDB();
      tenantId    = loggedInUsrObj.getLoggedInTenantID();
      tenObj      = loggedInUsrObj.getLoggedInTenant();
      tenantName  = tenObj.getTenantName();
      parentTenantId = tenObj.getParentTenantID();
      // A tenant with no parent reports itself as its own parent.
      if(parentTenantId == null )
      {
        parentTenantId = tenantId;
      }
      accObj      = loggedInUsrObj.getRequestAccount();

      if( accObj != null )
      {
        accountID   = accObj.getAccountID();
        vecAccountList.add(accountID);
        accLabel = accObj.getLabel();


        // A case-insensitive "status:" prefix followed by text turns the rest into a
        // comma-separated status filter. A bare "status:" (7 chars) falls through to the
        // unfiltered, offering-scoped branch.
        if (strQuery.toLowerCase().startsWith("status:") && strQuery.length()!=7)
        {
          strQuery = strQuery.substring(7);
          Vector vStatusList = new Vector();
          String[] arrStatusList = strQuery.split(",");
          for (String element : arrStatusList)
          {
            vStatusList.addElement(element);
          }

          vecRequestList = Request.getList(loggedInUsrObj,
                                           vecUserList,
                                           vecAccountList,
                                           true,
                                           bktNum,
                                           bktSize,
                                           true,
                                           true,
                                           true,
                                           vStatusList);

        }
        else
        {
          Vector v =null;

          vecRequestList = Request.getList(loggedInUsrObj,
                                           vecUserList,
                                           vecAccountList,
                                           true,
                                           bktNum,
                                           bktSize,
                                           true,
                                           true,
                                           true,
                                           v,
                                           offeringID);
        }
      }
      else
      {
        vecRequestList = Request.getListByUser(loggedInUsrObj,
                                               vecUserList,
                                               true,
                                               bktNum,
                                               bktSize,
                                               true,
                                               true,
                                               true);
      }

      info.put("CI_UUID", uuid);
      info.put("account_id",            accountID);
      info.put("account_label",         accLabel);
      info.put("tenant_id",             tenantId);
      info.put("tenant_name",           tenantName);
      info.put("parent_tenant_id",      parentTenantId);
      if( accObj == null )
      {
        info.put("account_status_open",   true);
      }
      else
      {
        // Without a request account the account is reported open. Otherwise it is open only when
        // its status is 1.
        info.put("account_status_open",   (accObj.getStatus()==1) ? true : false );
      }
      content.add(vecRequestList);
      Iterator itrReq = vecRequestList.iterator();
      // The set keeps each requester and requested-for user id once, so each contact is fetched
      // one time. An empty requested-for id is skipped, and list entries that are not Request
      // objects are ignored.
      HashSet setUsers = new HashSet();
      Request reqObj = null;
      Object tmpObj = null;
      String strReqByUserId = "";
      String strReqForUserId = "";
      while(itrReq.hasNext())
      {
        tmpObj = itrReq.next();
        if (tmpObj instanceof Request)
        {
          reqObj =(Request) tmpObj;
          strReqByUserId = reqObj.getReqByUserId();
          setUsers.add(strReqByUserId);
          strReqForUserId = reqObj.getReqForUserId();
          if( !Util.isEmpty(strReqForUserId))
          {
            setUsers.add(strReqForUserId);
          }
        }
      }

      int userLen = setUsers.size();

      // The user list is appended only when there is at least one user, so content may hold three
      // or four entries. info is always last.
      if( userLen > 0 )
      {
        String[] userArray  = (String[]) setUsers.toArray(new String[setUsers.size()]); // Convert set to array
        List usersList = ContactHelper.getUsers(userArray);
        content.add(usersList);
      }
      // Both data sources are committed only after all reads succeed. On failure each is rolled
      // back if it was obtained; either may still be null if the failure came early.
      billingDB.commit();
      commonDB.commit();
    }
    catch (Exception ex)
    {
      log.trace("CREQ0015", ex);
      if(billingDB != null) { billingDB.rollback(); }
      if(commonDB != null) { commonDB.rollback(); }
      info.put("result", 0);
      // A fallback text is used because some exceptions carry no message.
      info.put("result_msg", ex.getMessage()==null?"Error occured, please try again.":ex.getMessage());
    }
    content.add(info);
    log.trace("Done getRequests");
    return content;
  }

  public Object getRequestesByOffering(String NspPath, String ObjectID,String uuid,String bucketNum, String bucketSize, String offeringID) throws Exception
  {
    Vector content = new Vector();
    IDataSource db = null;
    Iterator sqlItr = null;
    LoggedInUser loggedInUsrObj = getUserObj();
    Hashtable info = new Hashtable();
    info.put("", "INFO");
    info.put("result", Constants.INTEGER_ONE);
    try
    {
      loggedInUsrObj.getUserID();
      // Both bucket values are required here. A missing or non-numeric value throws, and the catch
      // sets result to "0".
      int bktNum = Integer.parseInt(bucketNum);
      int bktSize = Integer.parseInt(bucketSize);
      Account reqAcctObj = loggedInUsrObj.getRequestAccount();
      // Without a request account nothing is queried, and content holds only info with result 1.
      if( reqAcctObj != null )
      {
        db = BillingManager.getBillingDB("");

        String strQry =" select count(*) as count, sd.item_id";
        strQry = strQry+" from usm_subscription_detail sd, usm_rate_definition rd";
        strQry = strQry+" where ";
        // Counts subscription details per rate item for the offering that are not tied to a
        // request, with status 2, 6, 7 or at least 200, on rate column 0. Ordering by item_id
        // keeps page boundaries stable between calls.
        strQry = strQry+" ( sd.status >= 200 or  sd.status in ( 2, 6, 7 ) ) ";
        strQry = strQry+" and sd.item_id = rd.item_id ";
        strQry = strQry+" and rd.rate_col = 0";
        strQry = strQry+" and sd.request_id is null ";
        strQry = strQry+" and sd.offering_id= ?";
        strQry = strQry+" group by sd.item_id order by sd.item_id";
        Vector<String> qryParams = new Vector<String>();
        qryParams.add(offeringID);
        sqlItr = db.executeQuery(strQry, qryParams);
        int count = 1;
        Request reqObj = null;
        String reqDomain = "";
        // Paging is 1-based over the grouped rows: the page keeps rows with tmpStartCount <= count
        // < tmpEndCount, so bktNum 2 with bktSize 20 keeps rows 41 to 60. Every row is still read
        // so that count ends at the total.
        int tmpStartCount = bktNum*bktSize + 1;
        int tmpEndCount = tmpStartCount + bktSize;
        int startcount = -1;
        int endcount = -1;
        DBObject dbObj = null;
        int subscriptionCount = -1;
        int rateItemID = -1;
        int ratePlanID = -1;
        int rateRowNum = -1;
        RateItem riObj = null;
        Vector requestItemsVec =  new Vector();
        Vector ratePlanVec =  new Vector();
        Vector rowElements = null;
        while( sqlItr.hasNext())
        {
          dbObj = (DBObject)sqlItr.next();
          if(count >= tmpStartCount && count < tmpEndCount)
          {
            // startcount and endcount stay -1 when the requested bucket lies past the last row.
            if(startcount == -1)
            {
              startcount=count;
            }
            Hashtable requestItemHT =  new Hashtable();
            requestItemHT.put("","RATE_ROW");
            subscriptionCount = dbObj.getInteger("count");
            rateItemID=dbObj.getInteger("item_id");
            requestItemHT.put("subscription_count",subscriptionCount);
            // Each paged item's rate plan and row select the active (status 1) rate definitions
            // that make up that row, returned as ELEMENTS.
            riObj = ServiceOptionElementHelper.getRateItem(rateItemID);
            requestItemHT.put("rate_item_id",rateItemID);
            ratePlanID = riObj.getRatePlanID();
            rateRowNum = riObj.getRow();
            strQry = " rate_plan_id = "+ratePlanID+" and rate_row = "+rateRowNum+" and status = 1";
            Iterator dbItr =db.queryObjects("usm_rate_definition",strQry);

            rowElements = new Vector();
            while(dbItr.hasNext())
            {
               rowElements.addElement(dbItr.next());
            }
            requestItemHT.put("ELEMENTS",rowElements);
            requestItemsVec.addElement(requestItemHT);
            endcount = count;
          }
          count++;
        }
         Hashtable requestItemsHT =  new Hashtable();
         requestItemsHT.put("RATE_ROWS", requestItemsVec);
         content.add(requestItemsHT);

        Iterator ratePlanItr =  ratePlanVec.iterator();
        Integer ratePlanIDObj = null;
        while( ratePlanItr.hasNext())
        {
           ratePlanIDObj = (Integer)ratePlanItr.next();
        }


        int totalCount = count - 1;
        int bucketCount = 0;
        int bucketRemainder = 0;
        if (bktSize > 0)
        {
          bucketCount = totalCount/bktSize;
          bucketRemainder = totalCount % bktSize;
        }
        if(bucketRemainder > 0 )
        {
          bucketCount++;
        }
         Hashtable countHT =  new Hashtable();
         countHT.put("", "BUCKET_COUNT");
         countHT.put("CI_UUID", uuid);
         countHT.put("offeringID", offeringID);
         countHT.put("totalbuckets", Integer.toString(bucketCount));
         // Bucket numbers are 0-based on input but reported 1-based.
         countHT.put("bucketno", Integer.toString(bktNum+1));
         countHT.put("endcount", Integer.toString(endcount));
         countHT.put("totalcount", Integer.toString(totalCount));
         countHT.put("startcount", Integer.toString(startcount));
         countHT.put("bucketsize", Integer.toString(bktSize));
         content.add(countHT);
      }
    }
    catch (Exception ex)
    {
      // The data source is rolled back only if it was obtained before the failure.
      if(db != null){ db.rollback(); }
      info.put("result", "0");
    }
    content.add(info);
    return content;
  }

  private Hashtable<String, Hashtable<String,Hashtable<String,Object>>> getExtraRequestPendingActionInfo(Request reqObj) throws Exception
  {
    Hashtable<String, Object> delegationInfoHT       = new Hashtable<String, Object>();
    Hashtable<String,Object> grpTakenByInfoHT        = new Hashtable<String,Object>();

    Hashtable<String, Hashtable<String,Object>> delegationInfoList       = new Hashtable<String, Hashtable<String,Object>>();
    Hashtable<String, Hashtable<String,Object>> grpTakenByInfoList	   = new Hashtable<String, Hashtable<String,Object>>();

    Hashtable<String, Hashtable<String,Hashtable<String,Object>>> requestPendingActionInfoHT = new Hashtable<String, Hashtable<String,Hashtable<String,Object>>>();

    Vector<Hashtable<String,Object>> delegationDataVec = new Vector<Hashtable<String,Object>>();
    Vector<Hashtable<String,Object>> grpTakenByDataVec  = new Vector<Hashtable<String,Object>>();
    Vector<Hashtable<String,Object>> groupNameVec  = new Vector<Hashtable<String,Object>>();
    Vector<Integer> placeholders                       = new Vector<Integer>();
    String userID     = "";
    String modifiedByID = "";
    String groupID = "";
    int actionType = 0;
    // Both counters start at 1 and go up once per entry added, so a value above 1 below means at
    // least one entry exists. Each delegation's from and to maps share the same counter value as
    // their id.
    int delegationCount = 1;
    int groupTakenByCount = 1;
    int requestID = reqObj.getRequestID();
    // The request id is bound three times because the query below has three ? placeholders, one in
    // each subquery and one in the outer filter, all for the same request.
    placeholders.add(requestID);
    placeholders.add(requestID);
    placeholders.add(requestID);

    IDataSource db = BillingManager.getBillingDB(BillingManager.getDomain());
    // Keeps only the latest state per assignee: the newest history row per user and group for
    // status 1, plus the newest non-group action per user for status 5, then only history action
    // types 2 and 8.
    Iterator<?> iterDelegationInfo =  db.executeQuery("select distinct(t2.request_pending_action_id), t2.user_id as user_id, t2.modified_by as modified_by, group_id, t1.action_type as action_type from usm_request_pending_act_hist t1, usm_request_pending_action t2, (select request_pending_action_id, user_id from usm_request_pending_act_hist s1, usm_request_pending_action s2 "
    +"where "
    +"req_pend_act_hist_id in ( select max(req_pend_act_hist_id) as req_pend_act_hist_id from usm_request_pending_act_hist s3, usm_request_pending_action s4  where request_id = ? and status in (1) and user_id is not null and group_id is not null and s3.req_pend_act_id = s4.request_pending_action_id group by user_id ,group_id) and s1.req_pend_act_id = s2.request_pending_action_id "
    +"union "
    +"select max(request_pending_action_id) as request_pending_action_id, user_id from usm_request_pending_action where request_id = ? and status in (5) and user_id is not null and is_group = 0 group by user_id) t3 "
    +"where t1.req_pend_act_id = t2.request_pending_action_id and t1.req_pend_act_id = t3.request_pending_action_id and t2.request_pending_action_id = t3.request_pending_action_id and t2.request_id = ? and t1.action_type in (2,8) and t2.status in (1,5) and t2.user_id is not null",placeholders);
    while (iterDelegationInfo.hasNext())
    {
      DBObject dbObj = (DBObject)iterDelegationInfo.next();
      userID = dbObj.getString("user_id");
      modifiedByID = dbObj.getString("modified_by");
      groupID = dbObj.getString("group_id");
      actionType = dbObj.getInteger("action_type");
      // Type 8 rows become delegation entries, from the modifying user to the assigned user. Type
      // 2 rows become group-taken-by entries.
      if (actionType == 8)
      {
        Hashtable<String,Object> fromHT = new Hashtable<String,Object>();
        Hashtable<String,Object> toHT   = new Hashtable<String,Object>();
        Hashtable<String,Object> delegationDataHT = new Hashtable<String,Object>();

        fromHT.put("id", delegationCount);                                                                              // From ID
        fromHT.put("user_id", modifiedByID);                                                                            // From User ID
        fromHT.put("common_name", ContactHelper.getUser(modifiedByID).getCommonName());                                // From common name
        fromHT.put("user_uuid", Util.getUuiDString((byte[])ContactHelper.getUser(modifiedByID).getUserUUID()));             // From UUID

        toHT.put("id", delegationCount);                                                                                // To Id
        toHT.put("user_id", userID);                                                                                    // To User ID
        toHT.put("common_name", ContactHelper.getUser(userID).getCommonName());                                        // To common name
        toHT.put("user_uuid", Util.getUuiDString((byte[])ContactHelper.getUser(userID).getUserUUID()));                     // To UUID
        delegationDataHT.put("from",fromHT);
        delegationDataHT.put("to",toHT);
        delegationDataVec.add(delegationDataHT);
        delegationCount++;
      }
      else if (actionType == 2)
      {
        Hashtable<String,Object> groupHT  = new Hashtable<String,Object>();
        Hashtable<String,Object> userHT  = new Hashtable<String,Object>();
        Hashtable<String,Object> grpTakenByUserDataHT = new Hashtable<String,Object>();

        User userObj = ContactHelper.getUser(userID);
        boolean matchedGroup = false;
        // A group-taken-by row counts only if the user is still a member of that group. Rows for
        // users who left the group are dropped.
        Vector<String> groupList = userObj.getEiamGroups();
        for (int i = 0; i < groupList.size(); i++)
        {
          if (groupID.equals(groupList.get(i)))
          {
            matchedGroup = true;
            break;
          }
        }
        if (matchedGroup)
        {
          // groupNameVec holds each group name once, however many members took items for it.
          if(groupNameVec.size() != 0)
          {
            boolean groupExists = false;
            for (int i = 0; i < groupNameVec.size(); i++)
            {
              if (groupNameVec.get(i).containsValue(groupID))
              {
               groupExists = true;
               break;
              }
            }
            if (!groupExists)
            {
              groupHT.put("name", groupID);                                                                            // group name
              groupNameVec.add(groupHT);
            }
          }
          else
          {
            groupHT.put("name", groupID);                                                                            // group name
            groupNameVec.add(groupHT);
          }

          userHT.put("group_name", groupID);                                                                       // group name
          userHT.put("user_id", userID);                                                                           // user id
          userHT.put("common_name", userObj.getCommonName());                                                      // user common name

          grpTakenByUserDataHT.put("user",userHT);
          grpTakenByDataVec.add(grpTakenByUserDataHT);
          groupTakenByCount++;
        }
      }
    }

    // A section is added only when it has entries, so a request with neither gives back an empty
    // table.
    if (delegationCount > 1)
    {
      delegationInfoHT.put("data",delegationDataVec);
      delegationInfoHT.put("request_id",requestID);
      delegationInfoHT.put("is_partial_action",isPartialAction(requestID, 8));
      delegationInfoList.put("delegation_info",delegationInfoHT);
      requestPendingActionInfoHT.put("delegation_info_list",delegationInfoList);
    }
    if (groupTakenByCount > 1)
    {
      grpTakenByInfoHT.put("group",groupNameVec);
      grpTakenByInfoHT.put("data",grpTakenByDataVec);
      grpTakenByInfoHT.put("request_id",reqObj.getRequestID());
      grpTakenByInfoHT.put("is_partial_action",isPartialAction(requestID, 2));
      grpTakenByInfoList.put("group_taken_by_info",grpTakenByInfoHT);
      requestPendingActionInfoHT.put("group_taken_by_info_list",grpTakenByInfoList);
    }
    return requestPendingActionInfoHT;
  }

  private int isPartialAction(int requestID, int reqActionType) throws Exception
  {
    Vector<Integer> placeholders = new Vector<Integer>();
    int isPartialAction = 0;
    int isGroup         = 0;
    int actionType      = 0;
    placeholders.add(requestID);

    IDataSource db = BillingManager.getBillingDB(BillingManager.getDomain());

    // For each offering and group pair of the request, this takes the action type of its newest
    // history row and whether that action was a group action.
    Iterator<?> iterDelegationInfo =  db.executeQuery("select action_type, is_group from (select req_pend_act_hist_id, t1.action_type, t2.is_group from usm_request_pending_act_hist t1, usm_request_pending_action t2 where t1.req_pend_act_id = t2.request_pending_action_id) t4, (select max(t1.req_pend_act_hist_id) as req_pend_act_hist_id, t2.object_group_id, t2.object_id from usm_request_pending_act_hist t1, usm_request_pending_action t2, usm_subscription_detail t3 where t1.req_pend_act_id = t2.request_pending_action_id and t2.object_id = t3.offering_id and t2.object_group_id = t3.group_id and t2.request_id = ? group by t2.object_id, t2.object_group_id) t5 where t4.req_pend_act_hist_id = t5.req_pend_act_hist_id",placeholders);
    while (iterDelegationInfo.hasNext())
    {
      DBObject dbObj = (DBObject)iterDelegationInfo.next();
      actionType = dbObj.getInteger("action_type");
      isGroup     = dbObj.getInteger("is_group");
      // For delegation, a newest action of type 1 on a non-group action, or of type 4, makes the
      // result partial. Type 1 on a group action leaves it 0. For group-taken-by, type 1 or 3
      // makes it partial. The loop stops at the first partial row, and the result is always 0 or
      // 1.
      if (reqActionType == 8)
      {
        if (actionType == 1)
        {
          if (isGroup == 1)
          {
            isPartialAction = 0;
          }
          else
          {
            isPartialAction = 1;
            break;
          }
        }
        else if (actionType == 4)
        {
          isPartialAction = 1;
          break;
        }
      }
      else if (reqActionType == 2)
      {
        if (actionType == 1)
        {
          isPartialAction = 1;
          break;
        }
        else if (actionType == 3)
        {
          isPartialAction = 1;
          break;
        }
      }
    }
    return isPartialAction;
  }

	/**
	 * Returns an empty map when request is null. Otherwise it holds the header rows, each with
	 * "value" re-put as a string, and the checkout system form id for the request's domain.
	 */
	protected static Map<String, Object> getFDFormData(Offerings offering, LoggedInUser user, Tenant tenant, Request request, boolean includeJSON) throws Exception
	{
		Map<String, Object> fdValues = new HashMap<String, Object>();
		if(request != null)
		{
			Iterator<?> i = (request).getRequestHeaderValues();
			List<DBObject> values = new ArrayList<DBObject>();
			JSONWriter js = new JSONWriter();
			while (i.hasNext())
			{
					DBObject o = (DBObject) i.next();
					o.put("value", o.getString("value"));
					values.add(o);		
			}
			fdValues.put("request_header", values);
			fdValues.put("checkoutForm", getSystemFormId(request.getDomain()));
		}
		return fdValues;
	}
	private String getJSONString(Offerings offeringObj, LoggedInUser loggedInUser, Tenant tenant, Map<Offerings, Object> cache) throws Exception
	{
		// Passes a new Request, so the request entry is always present in the output.
		return CRequest.getJSONString(offeringObj, loggedInUser, tenant, new Request(), cache);
	}
	private String getJSONString(Offerings offeringObj, LoggedInUser loggedInUser, Tenant tenant, Map<Offerings, Object> cache, RateItem riobj) throws Exception
	{
		return CRequest.getJSONString(offeringObj, loggedInUser, tenant, new Request(), cache,riobj);
	}
	/**
	 * Rate-plan JSON is built once per offering and stored in cache under "sog", mapping plan name
	 * to plan JSON. Plans with the same name overwrite each other, and insertion order is kept.
	 */
	private static String getJSONString(Offerings offrObj, LoggedInUser loggedInUser, Tenant tenant, Request reqObj, Map<Offerings, Object> cache, RateItem riobj) throws Exception
	{
		JSONWriter js = new JSONWriter();
		List<Object> jsonObjList = new ArrayList<Object>();
		Map<String, Map> rpJsonMap = null;
		if (offrObj != null)
		{
			rpJsonMap = (Map<String, Map>) cache.get(offrObj);
			if (null == rpJsonMap)
			{
				rpJsonMap = new LinkedHashMap<String, Map>();
				Iterator<?> rpIter = offrObj.queryIncludedRatePlans(true);
				Map<String, Map> rpMap = new LinkedHashMap<String, Map>();
				while (rpIter.hasNext())
				{
					RatePlan rpObj = (RatePlan) rpIter.next();
					rpMap.put(rpObj.getRatePlanName(), rpObj.toJSONMap());
				}
				rpJsonMap.put("sog", rpMap);
				cache.put(offrObj, rpJsonMap);
			}
			// The output list is positional: offering, request, rate-plan map, user, tenant and
			// then the optional rate item. A null offering or request removes its entry, while the
			// rate-plan map is added even when null.
			jsonObjList.add(offrObj);
		}
		if (reqObj != null)
		{
			reqObj.setLoggedInUser(loggedInUser);
			jsonObjList.add(reqObj);
		}
		jsonObjList.add(rpJsonMap);
		jsonObjList.add(loggedInUser);
		jsonObjList.add(tenant);
		
		if (riobj != null){
			jsonObjList.add(riobj);}
		return js.getJSONString(jsonObjList);
	}
	
	private static String getJSONString(Offerings offrObj, LoggedInUser loggedInUser, Tenant tenant, Request reqObj, Map<Offerings, Object> cache) throws Exception
	{
		return CRequest.getJSONString(offrObj, loggedInUser, tenant, reqObj, cache, null);
	}

	/**
	 * Returns -1 when the form lookup throws. The error is logged, not rethrown, so callers must
	 * treat -1 as "no form".
	 */
	public static long getSystemFormId(String tenant)
	{
		FormDesignerDao fdDao = (FormDesignerDao) SpringApplicationContext.getBean("formDesignerDaoImpl");
		Long systemFormId = -1l;
		try
		{
			systemFormId = fdDao.getSystemForm(tenant, Integer.valueOf("18")).getId();
		}
		catch (Exception e)
		{
			log.error("Error while getting system form for tenant:" + tenant, e);
		}
		return systemFormId;
	}
	
	public void setReservationSubscription(int requestID) throws Exception{
		 setReservationSubscription(requestID,null);
	}
	
	public void setReservationSubscription(int requestID, LoggedInUser userObj) throws Exception {
		 int prvGroupId=-1;
	        int prvSdRow=-1;
	        CADate sDate=null;
	        CADate eDate=null;
	        SubscriptionDetails rmFormSd = null;
	        SubscriptionDetails reservationRateSub = null;
	        int resOp = -1;
	        // The request's for-user id is used for every cost lookup in this request.
	        String userId = Request.getRequest(requestID).getReqForUserId();
	        IDataSource db = BillingManager.getBillingDB();
	        // db loads the subscriptions, and db2 serves the resource and cost lookups inside the
	        // loop.
	        IDataSource db2 = BillingManager.getBillingDB();
	        Vector<SubscriptionDetails> sds = SubscriptionDetails.getReservationSubDetailsInCartByRequest(db, requestID);
	        for (SubscriptionDetails sd : sds) {
	        
	            // Rows are handled per (group, row) pair. The reservation form is looked up again
	            // only when either value changes from the previous row, so later rows of the same
	            // pair reuse sDate, eDate and resOp. A pair that reappears after another pair is
	            // looked up again.
	            if(prvGroupId!=sd.getGroupID() || prvSdRow != sd.getSDRow()){
	            	rmFormSd = SubscriptionDetails.getReservationRelatedFormSd(requestID, sd.getOfferingID(), sd.getRatePlanID(), sd.getGroupID(), sd.getSDRow());
	            	// Cleared so a pair without a related form does not keep the previous pair's
	            	// reservation subscription.
	            	reservationRateSub = null;
	                prvGroupId = sd.getGroupID();
	                prvSdRow = sd.getSDRow();
	                if (rmFormSd != null) {
	                	reservationRateSub = SubscriptionDetails.getSubscriptionDetails(rmFormSd.getEnum2());
	                	RateItem riReservation = reservationRateSub.getRateItem();
	                	// resOp is assigned only for item type 15. It selects the case below: 1
	                	// reserve, 2 extend, 3 cancel, 4 modify.
	                	if (riReservation.getItemType() == 15) {
		                	resOp =Integer.parseInt(riReservation.getString("text_3")) ;
	                	}
	                	switch (resOp) {
	                	case 1://reserve
	                		ReservationCreateRequest params = ReservationManagerOperations.buildReservationCreateRequest(rmFormSd);
	                		
	                		// A reserve form must carry a start time, and the whole request fails
	                		// without it. The end time is optional, and when it is absent eDate
	                		// keeps its earlier value.
	                		if(params.getStartTime()==null){	
	                		    log.error("The mandatory field [start_date_time] doesn't exist for a reservation reserve form!");
	                			throw new Exception("The mandatory field [start_date_time] doesn't exist for a reservation reserve form!");
	                		}else if(params.getEndTime()!=null){
	                			eDate = new CADate(params.getEndTime());
	                			log.debug("The mandatory field [end_date_time] doesn't exist for a reservation reserve form!");
	                		}
	                		sDate = new CADate(params.getStartTime());
	                		
	                		break;
	                		
	            		case 2://extend
	            			params = ReservationManagerOperations.buildReservationExtendRequest(rmFormSd);
	            			// For extend, cancel and modify, a missing start or end time falls
	            			// back to a no-argument CADate instead of failing.
	            			if(params.getStartTime()==null){
		            			sDate = new CADate();
	            			}else{
	            				sDate = new CADate(params.getStartTime());
	            			}
	            			
	            			if(params.getEndTime()==null){
		            			eDate = new CADate();
	            			}else{
	            				eDate = new CADate(params.getEndTime());
	            			}
	            			break;
	            			
	            		case 3://cancel
	            			params = ReservationManagerOperations.buildReservationCancelRequest(rmFormSd);
	            			if(params.getStartTime()==null){
		            			sDate = new CADate();
	            			}else{
	            				sDate = new CADate(params.getStartTime());
	            			}
	            			
	            			if(params.getEndTime()==null){
		            			eDate = new CADate();
	            			}else{
	            				eDate = new CADate(params.getEndTime());
	            			}
	            			break;
	            			
	            		case 4://modify
	            			params = ReservationManagerOperations.buildReservationModifyRequest(rmFormSd);
	            			if(params.getStartTime()==null){
		            			sDate = new CADate();
	            			}else{
	            				sDate = new CADate(params.getStartTime());
	            			}
	            			
	            			if(params.getEndTime()==null){
		            			eDate = new CADate();
	            			}else{
	            				eDate = new CADate(params.getEndTime());
	            			}            			
	            			break;
	            		
	            		default:
	            			log.error("ERROR: Not Supported Reservation Operation!");
	            			break;
	            			
	            		}
	            		
	                }
            
	            }
	            
	            
	            // Every subscription date is set from the reservation start, converted with
	            // toWvDateAndGMT. The non-reservation path uses toWvDate instead.
	            Date sdDate = sDate.toWvDateAndGMT();
	            sd.setSubscribedDate(sdDate);
	            sd.setChargeDate(sdDate);
	            sd.setLastChargeDate(sdDate);
	            sd.setTieredLastDate(sdDate);
	            // The unsubscribed date is written only when an end time has been set for this or
	            // an earlier pair.
	            if(eDate!=null){
		            sd.setUnsubscribedDate(eDate.toWvDateAndGMT());
	            }
	            
	     
	            
	            RateItem ri = sd.getRateItem();
	           // Item type 3 is handled as a RateRateItem, and the cast relies on that pairing.
	           if(ri.getItemType()==3){
	        	   RateRateItem rri = (RateRateItem)ri;
		           String resourceTypeId = ri.getString("text_3","");
		           SubscriptionDetails formSd = null;
		           // With quantity type 7, the quantity comes from a form. enum_15 holds the form
		           // id, text_5 the quantity field and text_2 an optional effective-date field.
		           if ( rri.getQuantityType() == 7) {
		               int formId = ri.getInteger("enum_15");
		               String formField = ri.getString("text_5","");
		               String qtyValue = "0";
		               String effectiveByformField = ri.getString("text_2", "");
		               
		               Date effectiveDate = null;

		               formSd = SubscriptionDetails.getRelatedFormSubscription(db, sd.getRequestID(), sd.getGroupID(), sd.getSDRow(), formId, sd.getOfferingID(), sd.getRatePlanID());
		               // Without the related form subscription the quantity cannot be read, so the
		               // whole request fails.
		               if (formSd == null) {
		                   throw new Exception("Can not find the related subcription for the form="
		                           + formId
		                           + ", form field="
		                           + formField);
		               }else{
		                   qtyValue = RequestItemForm.getFormRateItemValue(formSd.getID(), formField);
		                   if(!effectiveByformField.isEmpty()){
		                   	 // A failing effective-date lookup is ignored here, so the charge
		                   	 // dates keep the reservation start. The non-reservation path lets the
		                   	 // same failure propagate.
		                   	 try{
		                	       effectiveDate = RequestItemForm.getFormRateItemDateValue(formSd.getID(), effectiveByformField);
		                           sd.setChargeDate(effectiveDate);
		                           sd.setLastChargeDate(effectiveDate);
		                           sd.setTieredLastDate(effectiveDate);
		                        }catch(Exception e){
		                           //can not find form field with invalid field name specified by value
		                        }
		                   }
		                   try {
		                	   double qty = 1;
		                       // An empty value or the literal "NaN" stores a quantity of 0. The
		                       // initial 1 is never stored. Any other non-numeric text fails with
		                       // the form id, field and raw value.
		                       if(!Util.isEmpty(qtyValue)&&!qtyValue.equals("NaN")){
				                       qty = Double.parseDouble(qtyValue);
				                       sd.setNumeric1(qty);
		                       }else{
		                    	   log.debug("Quantity not specified:"+qtyValue);
		                    	   sd.setNumeric1(0);
		                       }
		                   }catch (Exception e) {
		                       throw new Exception("Form Specified quantity value must be numeric for the form="
		                               + formId
		                               + ", form field="
		                               + formField
		                               + ", qtyValue="
		                               + qtyValue);
		                   }  
		                   
		               }
		           } 
		             
		           // Any failure in this block is replaced by one exception naming only the
		           // resource type id. The original cause is not attached.
		           try {
		        	   if (!resourceTypeId.isEmpty()) {
						   // Quantity and unit cost are recomputed from the reservation only for
						   // extend (2) and cancel (3). Other operations keep the form quantity
						   // set above.
						   if ( resOp == 2 || resOp == 3 ) {//reservation extend or cancel request
							   formSd = SubscriptionDetails.getReservationRelatedFormSd(requestID, sd.getOfferingID(), sd.getRatePlanID(), sd.getGroupID(), sd.getSDRow());
							   if (formSd != null) {
								   SubscriptionDetails details = formSd;
								   boolean isReservationRelatedServiceOption = SubscriptionDetails.isReservationRelatedServiceOption(sd.getRequestID(), sd.getOfferingID(), sd.getRatePlanID(), sd.getGroupID(), sd.getSDRow());
								   if ( isReservationRelatedServiceOption ) {
									   	ChargeableRateItem cri = (ChargeableRateItem)ri;
									    boolean isPeriodic = false;
									    // Billing cycle 2 counts as periodic. Only non-periodic
									    // items get a one-time duration, which is the whole-day
									    // difference between eDate and sDate as a double, e.g. 3
									    // days becomes 3.0.
									    if ( cri.getBillingCycle() == 2 ) {
									    	isPeriodic = true;
									    }
									    double oneTimeDurationInDays = 0.0;
									    double computedCostQty=0.0, computedUnitCost=0.0;
									    
									    if (isPeriodic == false) {
											   int days = eDate.differenceInDays(sDate, true);
											   oneTimeDurationInDays = Double.parseDouble( Integer.toString(days) );
										}
				
										   if ( resOp == 2) { //extend
											   RateItem formRateItem = formSd.getRateItem();
											   String mapedReservationId = formRateItem.getString("text_5", "");
											   // The reservation id is read from the form field
											   // named by the form rate item's text_5. With an
											   // empty id, extend leaves numeric1 and numeric2 as
											   // they were.
											   String reservationIdValue = RequestItemForm.getFormRateItemValue(formSd.getID(), mapedReservationId);	
											   if ( reservationIdValue != null && !reservationIdValue.isEmpty() ) {
												   // The last two flags are: resource not of this exact
												   // type, then compute unit cost (true) or quantity
												   // (false).
												   computedCostQty = findCostQtyOrUnitCostForActiveItems(db2, userId, reservationIdValue, resourceTypeId, "", isPeriodic, oneTimeDurationInDays, false, false/*compute quantity*/);
												   sd.setNumeric1(computedCostQty);
												   if (log.isDebugEnabled())
													   log.debug("Computed Quantity:" + computedCostQty);
												   // The unit cost is recomputed only when the rate
												   // item asks for the original reservation's unit
												   // cost. Otherwise numeric2 is left untouched.
												   if ( rri.getUseOriginalReservationUnitCost() ) {
													   computedUnitCost = findCostQtyOrUnitCostForActiveItems(db2, userId, reservationIdValue, resourceTypeId, "", isPeriodic, oneTimeDurationInDays, false, true/*compute unit cost*/);
													   sd.setNumeric2(computedUnitCost);
													   if (log.isDebugEnabled()) 
													 	  log.debug("Computed Unit Cost:" + computedUnitCost);
												   }
											   }
										   } else if ( resOp == 3 ) { //cancel
											   RateItem formRateItem = formSd.getRateItem();
											   String mapedReservationId = formRateItem.getString("text_5", "");
											   String reservationIdValue = RequestItemForm.getFormRateItemValue(formSd.getID(), mapedReservationId);
											   
											   // currency_1 names the form field holding the
											   // selected resource. An empty selection means the
											   // whole reservation is cancelled.
											   String mappedResourceId = formRateItem.getString("currency_1", "");
											   String selectedResourceId = RequestItemForm.getFormRateItemValue(formSd.getID(), mappedResourceId);
											   
											   if ( selectedResourceId != null && !selectedResourceId.isEmpty()) {
												   // If the selected resource's type is not an ancestor
												   // of this resource type, both computed values stay
												   // 0.0 and are still written below.
												   boolean childResourceTypeCheck = isChildResourceType(db2, resourceTypeId, selectedResourceId);
												   if ( childResourceTypeCheck ) {
													   boolean selfResourceTypeCheck = isSelfResourceType(db2, resourceTypeId, selectedResourceId);
													   if ( selfResourceTypeCheck ) {
														   computedCostQty = findCostQtyOrUnitCostForActiveItems(db2, userId, reservationIdValue, resourceTypeId, selectedResourceId, isPeriodic, oneTimeDurationInDays, false, false);
														   if ( rri.getUseOriginalReservationUnitCost() )
															   computedUnitCost = findCostQtyOrUnitCostForActiveItems(db2, userId, reservationIdValue, resourceTypeId, selectedResourceId, isPeriodic, oneTimeDurationInDays, false, true);
														
													   } else {
														   computedCostQty = findCostQtyOrUnitCostForActiveItems(db2, userId, reservationIdValue, resourceTypeId, selectedResourceId, isPeriodic, oneTimeDurationInDays, true, false);
														   if ( rri.getUseOriginalReservationUnitCost() )
															   computedUnitCost = findCostQtyOrUnitCostForActiveItems(db2, userId, reservationIdValue, resourceTypeId, selectedResourceId, isPeriodic, oneTimeDurationInDays, true, true);														   
													   }
												   }
											   } else {
												   computedCostQty = findCostQtyOrUnitCostForActiveItems(db2, userId, reservationIdValue, resourceTypeId, "", isPeriodic, oneTimeDurationInDays, false, false);
												   if ( rri.getUseOriginalReservationUnitCost() )
													   computedUnitCost = findCostQtyOrUnitCostForActiveItems(db2, userId, reservationIdValue, resourceTypeId, "", isPeriodic, oneTimeDurationInDays, false, true);														
											   }
											   // Cancel always overwrites numeric1, even with 0.0
											   // when no branch computed a value.
											   sd.setNumeric1(computedCostQty);
											   if (log.isDebugEnabled())
												   log.debug("Computed Quantity:" + computedCostQty);
											   if ( rri.getUseOriginalReservationUnitCost() ) {
												   sd.setNumeric2(computedUnitCost);
												   if (log.isDebugEnabled())
														   log.debug("Computed Unit Cost:" + computedUnitCost);
											   }
										   }
								   }
							   }
						   }
		        	   }
		           } catch (Exception e) {
						throw new Exception("Error occurred while setting related Qty and Unit Cost for Reservation Resource Type Id:"+resourceTypeId);
					}
		           
	        }
	            
	            // Every row is saved, including rows whose pair had no reservation form.
	            sd.save();
	        }

	    }
	
	 public void processNonReservationFormSubscription(int requestID) throws Exception{
		 processNonReservationFormSubscription(requestID,null);
	 }

	 public void processNonReservationFormSubscription(int requestID,LoggedInUser loggedInUserObj) throws Exception {
		 
		  CADate sDate=null;
		  CADate eDate=null;

		  IDataSource db = BillingManager.getBillingDB();
	
		  Vector<SubscriptionDetails> sds = SubscriptionDetails.getNonReservationFormRelatedSubDetailsInCartByRequest(db, requestID);
	        for (SubscriptionDetails sd : sds) {
	
	            // Each row gets its own new CADate, converted without the GMT step used for
	            // reservations.
	            sDate = new CADate();
	            
	            Date sdDate = sDate.toWvDate();
	            sd.setSubscribedDate(sdDate);
	            sd.setChargeDate(sdDate);
	            sd.setLastChargeDate(sdDate);
	            sd.setTieredLastDate(sdDate);
	            sd.setLoggedInUserObject(loggedInUserObj);
	            RateItem ri = sd.getRateItem();
	           // Only item type 3 with quantity type 7 reads its quantity from a form. Other rows
	           // get just the dates and user set above.
	           if(ri.getItemType()==3 && ((RateRateItem)ri).getQuantityType() == 7){
		                int formId = ri.getInteger("enum_15");
		                String formField = ri.getString("text_5","");
		                String qtyValue = "0";
		                String effectiveByformField = ri.getString("text_2", "");
		                
		                Date effectiveDate = null;

		                SubscriptionDetails formSd = SubscriptionDetails.getRelatedFormSubscription(db, sd.getRequestID(), sd.getGroupID(), sd.getSDRow(), formId, sd.getOfferingID(), sd.getRatePlanID());
		                if (formSd == null) {
		                    throw new Exception("Can not find the related subcription for the form="
		                            + formId
		                            + ", form field="
		                            + formField);
		                }else{
		                    qtyValue = RequestItemForm.getFormRateItemValue(formSd.getID(), formField);

		                    if(!effectiveByformField.isEmpty()){
		                        // Unlike the reservation path, a failing effective-date lookup
		                        // here aborts the request.
		                        effectiveDate = RequestItemForm.getFormRateItemDateValue(formSd.getID(), effectiveByformField);
		                        sd.setChargeDate(effectiveDate);
		                        sd.setLastChargeDate(effectiveDate);
		                        sd.setTieredLastDate(effectiveDate);
		                    }
		                    try {
		                 	   double qty = 1;
		                        // An empty value or "NaN" stores 0. Non-numeric text fails with
		                        // the form id, field and raw value.
		                        if(!Util.isEmpty(qtyValue)&&!qtyValue.equals("NaN")){
				                        qty = Double.parseDouble(qtyValue);
				                        sd.setNumeric1(qty);
		                        }else{
		                     	   log.debug("Quantity not specified:"+qtyValue);
		                     	   sd.setNumeric1(0);
		                        }
		                    }catch (Exception e) {
		                        throw new Exception("Form Specified quantity value must be numeric for the form="
		                                + formId
		                                + ", form field="
		                                + formField
		                                + ", qtyValue="
		                                + qtyValue);
		                    }
		                    
		            }
	            
	            
	            }
		     
	            sd.save();
	        }

	    }
	 
	 /**
	  * True when the type's hdt_path contains the selected item's hdt id followed by a slash. An
	  * item with no row makes the concatenation null, so nothing matches.
	  */
	 private boolean isChildResourceType(IDataSource db, String resourceTypeId, String resourceItemId) throws Exception {
		 boolean ret = false;
		 Iterator<IDataObject> iter=null;
		 
		 // Data source type 1 concatenates with ||, and the other branch uses +. Both queries must
		 // stay logically identical.
		 if(db.getType() == IDataSource.DB_Oracle) {
			 iter = db.executeQuery("select COUNT(hdt_id) as hdt_child_cnt from usm_hierachical_data_types where hdt_id = ? " +
						  "and hdt_path like '%' || " +
						  "(select resource_item_hdt_id from usm_request_resource_item where resource_item_id = ?) ||'/%'", Arrays.asList(new Object[]{resourceTypeId, resourceItemId}));
		 } else {
			 iter = db.executeQuery("select COUNT(hdt_id) as hdt_child_cnt from usm_hierachical_data_types where hdt_id = ? " +
					  "and hdt_path like '%' + " +
					  "(select resource_item_hdt_id from usm_request_resource_item where resource_item_id = ?) +'/%'", Arrays.asList(new Object[]{resourceTypeId, resourceItemId}));
		 }
		 if (iter != null && iter.hasNext()) {
			 IDataObject obj = iter.next();
			 if (obj.getInteger("hdt_child_cnt",0) > 0) {
				 ret = true;
			 }
		 }
		return ret;
	 }
	 
	 /**
	  * True when the item's own hierarchical type is exactly the given resource type.
	  */
	 private boolean isSelfResourceType(IDataSource db, String resourceTypeId, String resourceItemId) throws Exception {
		 boolean ret = false;
		 Iterator<IDataObject> iter=null;
		 
		 iter =  db.executeQuery("select count(resource_item_id) as self_check_cnt from usm_request_resource_item " +
				 "where resource_item_hdt_id = ? and resource_item_id =  ?",Arrays.asList(new Object[]{resourceTypeId, resourceItemId}));
		
		 if (iter != null && iter.hasNext()) {
			 IDataObject selfobj = iter.next();
			 if (selfobj.getInteger("self_check_cnt",0) > 0) {
				 ret = true;
			 }
		 }
		 
	   return ret;
	 }
	 
	 /**
	  * A root type is a row whose hdt_id equals its own hdt_parent_id.
	  */
	 private boolean isRootResourceType(IDataSource db, String resourceTypeId) throws Exception {
		 boolean ret = false;
		 Iterator<IDataObject> iter=null;
		 
		 iter =  db.executeQuery("SELECT count(hdt_id) as root_type FROM usm_hierachical_data_types WHERE " +
				 "hdt_id = ? and hdt_id = hdt_parent_id",resourceTypeId);
		
		 if (iter != null && iter.hasNext()) {
			 IDataObject selfobj = iter.next();
			 if (selfobj.getInteger("root_type",0) > 0) {
				 ret = true;
			 }
		 }
		 
	   return ret;
	 }

	
	
	
	/**
	 * Returns either the summed cost qty of the active resource items, or, when
	 * isUnitCostCalculation is true, their unit cost averaged with each group's cost qty as its
	 * weight. Status 100 and 200 count as active. resourceItemId must not be null, since isEmpty()
	 * is called on it.
	 */
	private double findCostQtyOrUnitCostForActiveItems(IDataSource db, String userId, String usmReservationId, String resourceTypeId, String resourceItemId,  boolean isPeriodic, double oneTimeDurationInDays, boolean isReturnChildRT, boolean isUnitCostCalculation) throws Exception
	{
		
        Iterator<IDataObject> itrActive = null;		           

        
        boolean isRootType = isRootResourceType(db, resourceTypeId);
        
        StringBuilder sb = null;      
        boolean isUsedByActiveCntBy = false;//if ActiveCntBy is done on one of the child resource types of a parent/root resource type.
        if(resourceItemId.isEmpty())
        {
        	//resourceTypeId is either a parent or a child.
        	if(isRootType)
        	{
			    //resourceTypeId is a root resource type. Count all active resourceItems of the resource type.
			    itrActive = db.executeQuery(
						    "select c.request_id, " +
				           "c.reservation_sub_detail_id, " +
				           "c.reservation_form_sub_detail_id, " +
				           "count(c.reservation_sub_detail_id) as recource_item_count " +
				           "from usm_vw_request_access b, " +
				           "usm_link_request_reservation c, "  +
				           "usm_request_resource_item d " +
				           "where c.reservation_id = ? " +
				           "and c.reservation_sub_detail_id = d.resource_item_sub_detail_id " +
				           "and d.resource_item_status in (100,200) " +
				           "and b.user_id=? " + 
			               "and b.request_id=c.request_id " + 
				           "and d.resource_item_hdt_id = ? " +
				           "group by c.request_id, " +
				           "c.reservation_sub_detail_id, "+
				           "c.reservation_form_sub_detail_id",
				         Arrays.asList(usmReservationId, userId, resourceTypeId)
				    );
        	}
        	else
        	{
		        //resourceTypeId is a child. Count all active child resourceItems of the resource type under a request.
		        itrActive = db.executeQuery(                    
		                    "select resource_item_sub_detail_id, count(resource_item_sub_detail_id) as recource_item_count from usm_request_resource_item where resource_item_parent_id in ( " +
		                    "select d.resource_item_id " +
		                    "from usm_vw_request_access b, " +
		                    "usm_link_request_reservation c, " +
				            "usm_request_resource_item d " +
				            "where c.reservation_id = ? " +
				            "and c.reservation_sub_detail_id = d.resource_item_sub_detail_id " +
				            "and d.resource_item_status in (100,200) " +
				            "and b.user_id=? " +
				            "and b.request_id=c.request_id  " +
				            "and d.resource_item_hdt_id in " +
				            "(select h.hdt_parent_id from usm_hierachical_data_types h where h.hdt_id = ?) " +
				            ") " +
				            "and resource_item_hdt_id = ? " +
				            "and resource_item_status in (100,200) " +
                            "group by resource_item_sub_detail_id",                                           										
					    Arrays.asList(usmReservationId, userId, resourceTypeId, resourceTypeId)            		    
			    );
		        // Only the child branch without a resource item sets this flag. That query returns
		        // resource_item_sub_detail_id rather than reservation_sub_detail_id, so the rate
		        // lookup below must use that column.
		        isUsedByActiveCntBy = true;
        	}
        }
        else  if(isReturnChildRT)
        {
        	//isReturnChildRT true indicates resourceTypeId is the child resource type (ActiveCntBy) and resourceItemId is its parent resource item.
            itrActive = db.executeQuery(
		             "select c.request_id, " +
		             "c.reservation_sub_detail_id, " +
		             "c.reservation_form_sub_detail_id, " +
		             "count(c.reservation_sub_detail_id) as recource_item_count " +
		             "from usm_vw_request_access b, " +
		             "usm_link_request_reservation c, " +
		             "usm_request_resource_item d " +
		             "where c.reservation_id = ? " +
		             " and c.reservation_sub_detail_id = d.resource_item_sub_detail_id " +
		             "and d.resource_item_status in (100,200) "+
		             "and b.user_id=? " +
		             "and b.request_id=c.request_id " +
		             "and d.resource_item_hdt_id = ? " +
		             "and d.resource_item_parent_id = ? " + //parent i.e. resourceItemId
		             " group by c.request_id, " +
		             "c.reservation_sub_detail_id, " +
		             "c.reservation_form_sub_detail_id",
              Arrays.asList(usmReservationId, userId, resourceTypeId, resourceItemId)
            );
        }
        else
        {
	        //resourceItemId not empty hence it is a child.
	        //Count all active child resourceItems of the resource type under a request.
	        itrActive = db.executeQuery(
	             "select c.request_id, " +
	             "c.reservation_sub_detail_id, " +
	             "c.reservation_form_sub_detail_id, " +
	             "count(c.reservation_sub_detail_id) as recource_item_count " +
	             "from usm_vw_request_access b, " +
	             "usm_link_request_reservation c, " +
	             "usm_request_resource_item d " +
	             "where c.reservation_id = ? " +
	             "and c.reservation_sub_detail_id = d.resource_item_sub_detail_id " +
	             "and d.resource_item_status in (100,200) "+
	             "and b.user_id=? " +
	             "and b.request_id=c.request_id " +
	             "and d.resource_item_hdt_id = ? " +
	             "and d.resource_item_id = ? " +
	             "group by c.request_id, " +
	             "c.reservation_sub_detail_id, " +
	             "c.reservation_form_sub_detail_id",
	        	Arrays.asList(usmReservationId, userId, resourceTypeId, resourceItemId)
	        );
        }

        
        LinkedList<Double[]> activeResourceItemGroups = new LinkedList<Double[]>();        
        
        while(itrActive.hasNext())
        {   
        	double cacluatedCostQty = 0.0;
        	double activeResourceItemCnt = 0.0;
        	double totalResourceItemCnt = 0.0;
        	
        	IDataObject obj = itrActive.next(); 
        	activeResourceItemCnt = obj.getDouble("recource_item_count", 0.0);
        	        	
	        // Each query returns only one of the two sub detail columns, so the other falls back
	        // to -99999. The branches below pick the column that was actually selected.
	        int subDetailId = obj.getInteger("reservation_sub_detail_id", -99999);			        	        
	        int subTypeSubDetailId = obj.getInteger("resource_item_sub_detail_id", -99999);		        	
	        
    	    Iterator<IDataObject> itrTotalResourceItem = null;

    	    //Total count of resource items of the resource type, in any status.
    	    itrTotalResourceItem = db.executeQuery(
        			"select c.request_id, " +
        			"c.reservation_sub_detail_id, " +
        			"c.reservation_form_sub_detail_id, " +
        			"count(c.reservation_sub_detail_id) as recource_item_count " +
        			"from usm_vw_request_access b, " +
        			"usm_link_request_reservation c, " +
        			"usm_request_resource_item d " +
        			"where c.reservation_id = ? " +
        			"and c.reservation_sub_detail_id = d.resource_item_sub_detail_id " +
        			" and  b.user_id=? ".substring(1) +
        			"and b.request_id=c.request_id " +
        			"and d.resource_item_hdt_id = ? " +
        			"group by c.request_id, " +
        			"c.reservation_sub_detail_id, "+
        			"c.reservation_form_sub_detail_id",
        			Arrays.asList(usmReservationId, userId, resourceTypeId)
        		);
    			
    			       
		// Only the first returned group's count is used. With no rows the total stays 0, and line
		// 239 then leaves the cost qty at 0.
		if(itrTotalResourceItem.hasNext())
	    {
		    obj = itrTotalResourceItem.next();	
		    totalResourceItemCnt = obj.getDouble("recource_item_count", 0.0);	
	    }		
		
		
		// Groups with no active items add nothing to either the sum or the weighted average.
		if(activeResourceItemCnt > 0)
		{
	        //get the resourceArgument rate properties 
						
			List<Object> subs = new ArrayList<>();
			if(isRootType)
			{
				subs.add(subDetailId);
			}
			else
			{
				if(isUsedByActiveCntBy)
				{
					//ActiveCntBy is done on one of the child resource types of a parent/root resource type.
					subs.add(subTypeSubDetailId);
				}
				else
				{
					subs.add(subDetailId);
				}
			}
		    subs.add(resourceTypeId);

		    // Parameter order must match the placeholders: the sub detail id first, then the
		    // resource type id matched against text_3. Only the first matching rate row is read.
		    Iterator<IDataObject> itrNumeric = db.executeQuery(			    
		    			"select e.numeric_1, e.numeric_2, e.subscribed_date, e.unsubscribed_date from usm_subscription_detail s, usm_subscription_detail e, usm_rate_definition d " +
		    			"where s.id = ? and s.account_no = e.account_no and s.offering_id = e.offering_id and s.rate_plan_id = e.rate_plan_id and s.request_id = e.request_id and e.rate_plan_id = d.rate_plan_id and e.item_id = d.item_id and d.item_type = 3 and d.text_3 = ?",
	    		        subs);
		    
		    
		            			
			double qty = 0.0;
			double unitCost = 0.0;
			
			if(itrNumeric.hasNext())
			{
			    DBObject dataObj = (DBObject)itrNumeric.next();	
			    qty = dataObj.getDouble("numeric_1", 0.0);
			    unitCost = dataObj.getDouble("numeric_2", 0.0);
			    if(totalResourceItemCnt > 0.0)
			    {
			    	if(isPeriodic)
			    	{
						// Periodic charges are prorated by the active share only. For example, qty
						// 10 with 3 active out of 4 items gives 7.5.
						cacluatedCostQty = qty * (activeResourceItemCnt / totalResourceItemCnt);
			    	}
			    	else
			    	{          
               
			    		CADate subDate = dataObj.getDate("subscribed_date");
			    		CADate unSubDate = dataObj.getDate("unsubscribed_date");
               
			    		    // get the difference in days
			    		    int iDiffDays = unSubDate.differenceInDays( subDate, true );
			    		    // Gives the same value as a plain cast of iDiffDays to double.
			    		    double dDiffDays = Double.parseDouble(Integer.toString(iDiffDays));

			    		    // A span of zero or fewer days leaves the cost qty at 0 and avoids
			    		    // dividing by zero.
			    		    if(dDiffDays > 0)
			    		    {
			    		    	// One-time charges are prorated by duration and by active share.
			    		    	// For example, qty 10, oneTimeDurationInDays 15, a 30 day
			    		    	// subscription span, 3 active out of 4 gives 10 * 0.5 * 0.75 =
			    		    	// 3.75.
			    		    	cacluatedCostQty = qty * (oneTimeDurationInDays/dDiffDays) * (activeResourceItemCnt / totalResourceItemCnt);
			    		    }
			    		    else
			    		    {
			    		    	//the value of cacluatedCostQty will already be 0.0 here.
			    		    }          				        	
			    	}
			    }
			}

			// A group is added even when no rate row was found, as (0, 0). It adds nothing to the
			// sum and has no weight in the average.
			activeResourceItemGroups.add(new Double[]{cacluatedCostQty, unitCost});//group consists of two values, cacluated cost qty and UnitCost	
			
		}//activeResourceItemCnt > 0
	}
		
        
    double cacluatedTotalValue = 0.0;
		
		if(isUnitCostCalculation)
		{
			//Unit cost is the average of the groups' unit costs weighted by their cost qty.
			double calcTotalCostQty = 0.0;
			for(Double [] linkObj: activeResourceItemGroups)
			{
				cacluatedTotalValue += (linkObj[0].doubleValue()*linkObj[1].doubleValue());
				calcTotalCostQty += linkObj[0];
			}
			
			// With no cost qty in any group the result is 0, not NaN from 0/0.
			if(calcTotalCostQty == 0.0)
			{
				cacluatedTotalValue = 0.0;
			}
			else
			{
				cacluatedTotalValue = (cacluatedTotalValue/calcTotalCostQty);
			}
		}
		else
		{
			for(Double [] linkObj: activeResourceItemGroups)
			{
				cacluatedTotalValue += linkObj[0];
			}
		}
		
		return cacluatedTotalValue;
	}



    
    
        
    /**
     * Set Effective for Subscriptions with date field
     */
    public void setFormSpecifiedSubscriptionByFormFieldEffective(int requestID) throws Exception
    {
    	// Delegates with no logged-in user object.
    	setFormSpecifiedSubscriptionByFormFieldEffective(requestID, null);
    }
    
    
    /**
     * Set Effective for Subscriptions with date field
     */
    public void setFormSpecifiedSubscriptionByFormFieldEffective(int requestID, LoggedInUser loggedInUserObj) throws Exception
    {
    	IDataSource db = BillingManager.getBillingDB();
    	Vector<SubscriptionDetails> sds = SubscriptionDetails.getFormSpecifiedSubscriptionDetailsInCartByRequest(db, requestID);
    	for (SubscriptionDetails sd : sds)
    	{
    		String sEffective = sd.getString("effective_form_field_value","");
    
    		// The stored field value must parse as a long. An empty or non-numeric value throws,
    		// which ends the loop before the commit at line 340.
    		CADate dateValue = new CADate(Long.parseLong(sEffective), true);
    		Date effectiveDate = dateValue.toWvDateAndGMT();

    		// The charge, last charge and tiered last dates all start from the same effective
    		// date.
    		sd.setChargeDate(effectiveDate);
    		sd.setLastChargeDate(effectiveDate);
    		sd.setTieredLastDate(effectiveDate);
    		sd.setLoggedInUserObject(loggedInUserObj);
    		sd.remove("effective_form_field_value");
    		sd.save();
    	}
    	// A single commit covers every subscription saved in the loop.
    	db.commit();
    }

    //This method is used to set context flag if context switching is needed and enable the gui option to open request in summary or catalog based on serReqDelegation mechanism
    private void addServiceRequestDelegationInfoAndChangeContext(Hashtable info, Request reqObj, boolean changeContext)
            throws Exception
    {
        LoggedInUser  loggedInUserObj = getUserObj();
        boolean isenabled = ServiceRequestDelegation.isEnabled(loggedInUserObj.getLoggedInTenant());
        ArrayList<String> delegators = loggedInUserObj.getSerReqDelegators(loggedInUserObj.getLoggedInTenantID());
        // The warning is "-1" unless a request below sets it. It becomes "1" when delegation is
        // enabled but the requested-for user is not a delegator or context change is not allowed,
        // and "0" when delegation is disabled.
        info.put("Ser_Req_Delegation_Warning", "-1");
        if (reqObj != null)
        {
            int status = reqObj.getStatus();
            // Statuses from 100 up to, but not including, 200 count as not yet submitted.
            boolean isNotSubmitted = status >= 100 && status < 200;
            boolean needToChangeContext = false;
            // Warnings and context changes apply only to the requester's own unsubmitted request.
            if (loggedInUserObj.getUserID().equals(reqObj.getReqByUserId()) && isNotSubmitted)
            {
                if (reqObj.getContextType().equals("1"))
                {
                    if (!reqObj.getReqByUserId().equals(reqObj.getReqForUserId()))
                    {
                        if (isenabled)
                        {
                            if (!delegators.contains(reqObj.getReqForUserId()) || !changeContext)
                            {
                                info.put("Ser_Req_Delegation_Warning", "1");
                            }
                            else
                            {
                                if (!CatalogContextUser.getContextUserId(loggedInUserObj).equals(reqObj.getReqForUserId()))
                                {
                                    needToChangeContext = true;
                                    // The change_context key is only ever put with the value
                                    // "true". Its absence means no context change.
                                    info.put("change_context", Boolean.valueOf(needToChangeContext).toString());
                                }
                            }
                        }
                        else
                        {
                            info.put("Ser_Req_Delegation_Warning", "0");
                        }
                    }
                }
                else
                {
                    if (isenabled && delegators.size() > 0)
                    {
                        if (!CatalogContextUser.getContextUserId(loggedInUserObj).equals(reqObj.getReqForUserId()))
                        {
                            if (changeContext)
                            {
                                needToChangeContext = true;
                                info.put("change_context",String.valueOf(needToChangeContext));
                            }
                        }
                    }
                }
            }    
        }
        if (isenabled)
        {
            // The delegator count is stored as an Integer, and only when delegation is enabled.
            info.put("SER_REQ_DEL_USER_COUNT", (delegators.size()));
        }
    }

    public Object getSLAPerformanceData(String NspPath, String ObjectID)
    {           

        String contractualMetricQuery = "select c.description, c.contract_party, metric.sla_metric_instance_name, r.text_2, r.text_3 from " +
        		"usm_rate_definition r, usm_contract c, usm_rate_def_ext u, usm_sla_metric_instance metric where r.item_id = ? and r.item_id = u.item_id and ext_key = 'contractual_metric' " +
        		"and u.ext_value=metric.sla_metric_instance_id and r.text_2 = c.contract_id";
        
        String slaDurationQuery = "select u.ext_value, u.ext_key from usm_rate_definition r, usm_rate_def_ext u where r.item_id = ? and r.item_id = u.item_id and ext_key ='sla_duration'";
        
        Vector content = null;                
        String contractName = null;                
        String contractParty = null;
        String duration = null;
        String contractId = null;
        String svrComp = null;
        List<String> conMetrics = new ArrayList<String>();    
        try
        {
            CommonDB commonDb = CommonDB.getDB();
            List list = new ArrayList();
            // A non-numeric ObjectID throws here. The catch below logs it, and the method returns
            // null.
            list.add(Integer.parseInt(ObjectID));
            
            /* Get Contract Metric */
            Iterator itr = commonDb.executeQuery(contractualMetricQuery, list);                    
            // When several rows match, the last row's contract, party, contract id and component
            // win, while every row's metric name is kept.
            while(itr.hasNext()){
            
                DBObject object =(DBObject) itr.next();
                contractName = object.getString("description");                        
                contractParty = object.getString("contract_party");
                conMetrics.add( object.getString("sla_metric_instance_name"));
                contractId = object.getString("text_2");
                svrComp = object.getString("text_3");
            }
            
            /* Get SLA Duration */
            itr = commonDb.executeQuery(slaDurationQuery, list);                    
            while(itr.hasNext()){
            
                DBObject object =(DBObject) itr.next();
                duration = object.getString("ext_value");                                              
            }
            
            // With no contractual metrics, no report is fetched and the method returns null.
            if(!conMetrics.isEmpty())
            {                
                if(null == duration || duration.trim().length() <= 0)
                {
                    // A missing duration is an error only when there are metrics to report. The
                    // catch below logs it and returns null.
                    throw new Exception("Time range can not be empty");
                }
                
                SLAReportData data =  getSLAData(contractName,contractParty,duration);            
                NewPackage pkg = new NewPackage();
                Vector args = new Vector();
                args.add(contractId);
                args.add(svrComp);
                Vector metricDetails = pkg.viewServiceComponentMetrics(args);
                content = addDataInVector(data, conMetrics, metricDetails,duration);
            }
        }
        catch(Exception e)
        {
            log.error("Exception Occured during getting SLA performance data for service. The reason is: "+e.getMessage());
        }   
        
        return content;
    }
    
    private Vector addDataInVector(SLAReportData data, List<String> conMetrics, Vector metricDetails, String duration) throws Exception
    {
        Vector content = new Vector();                
        HashMap<String, String> returnMap = null;
        Map<String, HashMap<String, String>> map = null;
        
        Map<String, Float> slaMap = data.getSLADetails();
        Map<String, Integer> voilationMap = data.getViolationDetails();
        
        for(String metric : conMetrics)
        {
            returnMap = new HashMap<String, String>();
            returnMap.put("metric_name", metric);
            
            // sla and voilation are put only when the report has a value for the metric.
            if(slaMap.containsKey(metric))
            {
                returnMap.put("sla", slaMap.get(metric).toString());
            }
            if(voilationMap.containsKey(metric))
            {
                returnMap.put("voilation", voilationMap.get(metric).toString());
            }
            
            if(null != metricDetails && !metricDetails.isEmpty())
            {
                // Only the first detail row whose metric_name matches is copied.
                for(Object obj : metricDetails)
                {
                    DBObject dbObj = (DBObject) obj;
                    if(dbObj.get("metric_name").equals(metric))
                    {
                        returnMap.put("target", (String) dbObj.get("target"));
                        returnMap.put("domain_category", (String) dbObj.get("domain_category"));
                        returnMap.put("tracking_period", (String) dbObj.get("tracking_period"));
                        returnMap.put("objective_statement", (String) dbObj.get("objective_statement"));
                        break;
                    }
                }
            }
            if(null != duration && duration.trim().length() > 0)
            {
                // token[0] is always stored as the time unit. time_value is set only for two or
                // three tokens, with the second and third tokens joined by a space.
                String[] token = duration.split("_");
                returnMap.put("time_unit", token[0]);
                if(token.length==2)
                {
                    returnMap.put("time_value", token[1]);
                }
                else if(token.length == 3)
                {
                    returnMap.put("time_value", token[1]+" "+token[2]);
                }
            }
            
            // Each metric gets its own map under the key "metric", so content holds one
            // single-entry map per metric, in conMetrics order.
            map = new HashMap<String, HashMap<String, String>>();
            map.put("metric", returnMap);
            content.add(map);
        }        
        
        return content;
    }
    
    private SLAReportData getSLAData(String contractName, String contractParty, String duration) throws Exception
    {
        // A duration with two underscore-separated tokens uses the from-time-range call. Any other
        // count uses the last-time-range call, which needs at least three tokens. A single token
        // throws ArrayIndexOutOfBoundsException.
        String[] token = duration.split("_");
        OblicoreWebserviceManager manager = new OblicoreWebserviceManager();
        SLAReportData data = null;
        if(token.length==2)
        {
            data = manager.getReportDataAndExportByFromTimeRange(contractParty, contractName, token[1]);
        }
        else
        {
            data = manager.getReportDataAndExportByLastTimeRange(contractParty, contractName, token[1], token[2]);
        }
        
        return data;
    }
    
    
    
    /**
     * PreContent for Request Search
    **/
    public Object preRequestSearch(String NspPath, String ObjectID) throws contentAccessDeniedException {
        
      // Defaults to bucket number "0" with empty bucket size, query string and search type.
      return preRequestSearch(NspPath,ObjectID,"0","","","");
    }

    public Object preRequestSearch(String NspPath, String ObjectID, String bktNum, String bktSize, String queryString, String searchType) throws contentAccessDeniedException
    {
        
        log.trace("In preRequestSearch method");
        try
        {
                // The result always holds, in this order: the Search, an empty info table, the
                // additional info table, the count, and the list page column config.
                Vector result = new Vector();
                Hashtable info = new Hashtable();
                Hashtable aInfo = new Hashtable();
                BillingConfig bc = new BillingConfig();
                BillingConfigObject billCfgObj = bc.getBillingConfigObject(TenantHelper.getServiceProviderID(), "system", "enable_request_search");
                boolean defaultEnableAdvancesearch = true;                
                // enable_advance_search is put only when the config object exists. Otherwise the
                // key is absent, and the local default of true is never stored.
                if(billCfgObj != null){
                    defaultEnableAdvancesearch = billCfgObj.getValueAsBoolean();
                    aInfo.put("enable_advance_search",defaultEnableAdvancesearch);
                }
                        
                Search s = Search.getSearch("request");              
                        
                        
                result.add(s);                        
                        
                result.add(info);
                aInfo.put("","AdditionalInfo");
                aInfo.put("domainid",getUserObj().getLoggedInTenantID());
                aInfo.put("matchedCount", "-1");                
                result.add(aInfo);            
                result.addElement(getCount(NspPath, ObjectID));
                result.add(Request.getListPageColumnsConfig(getUserObj(),TenantHelper.getServiceProviderID(),"search_request",bktNum,bktSize,queryString,searchType));
        
                Iterator rParams = s.getParametersAndTypes().keySet().iterator();
                if(rParams!=null)  
                {
                    // aInfo was added to result above, so entries put here still show up in the
                    // returned vector.
                    aInfo.put("return_params",rParams);
                }

                // Commits before returning the result.
                dbHandle().commit();
                log.trace("Done preRequestSearch...");
                return result;
        }
		catch(contentAccessDeniedException ax)
		{
			// Rethrown as a new exception that carries only the original message.
			throw new contentAccessDeniedException(ax.getMessage());
		}

        catch(Exception ex)
        {
            log.error("Exception occured in getting preRequestSearch"+ex.getMessage(), ex);
            // Other failures are logged, and the caller gets the string "Error" instead of a
            // vector.
            return "Error";            
        }
    }
    
    //passing id and labelname to vector
    public Vector<Hashtable<String,Object>> getFormFieldsIdsAndLabels(Iterator<?> itr)
  		{
  			Vector<Hashtable<String,Object>> formFieldsVec = new Vector<Hashtable<String,Object>>();
  			while (itr.hasNext())
  			{
  				Map.Entry<?, ?> labelMapEntry =null;
  				Map<String,String> labelsMap = new HashMap<String,String>();
  				Hashtable<String,Object>fieldHT = new Hashtable<String,Object>(); 
  				// Each entry's key and value must be Strings. Any other type throws
  				// ClassCastException.
  				labelMapEntry = (Map.Entry)itr.next();

  				labelsMap.put("id", (String)labelMapEntry.getKey());
  				labelsMap.put("label", (String)labelMapEntry.getValue());
  				// Each field ends up as {"field": {"id": key, "label": value}}.
  				fieldHT.put("field", labelsMap);
  				formFieldsVec.addElement(fieldHT);
  			}
  			return formFieldsVec;
  		}
    
    public Object saveFeaturedOfferings(String NspPath, String ObjectID, String featuredInOffrID, String nvPairsFeaturedOffr, String sortOrderType, String sortOrder) throws Exception {
    	// Saves first, then returns the reloaded featured content, with ObjectID passed for both
    	// of the last two arguments.
    	saveFeaturedOffering(NspPath, ObjectID, featuredInOffrID, nvPairsFeaturedOffr, sortOrderType, sortOrder);
        return preFeaturedContent(NspPath, ObjectID, ObjectID);
    }

	private Vector getEmailFormFieldsIdsAndLabels(Iterator itr) 
	{
		Vector formFieldsVec = new Vector();
		int flag = 0;
		int fieldFlag = 0;
		// This Variable is used to store the label value while traversing the Iterator
		String currentId = null;
		// This Variable is used to store the label values.
		String label = null;
		// This Variable is used to store the tempId.
		String previousId = "";
		
		// flag 1 means the inner loop already read the first header of a new table into label, so
		// this pass must handle that entry without calling next() again.
		while (itr.hasNext() || flag == 1) {
            // This variable used to store the Map.Entry values of iterator
            Map.Entry pairs = null;
            // This variable used to store the values of HashMap
            Map labelsMap=new HashMap();
            // This variable used to store the Hastable object
            Hashtable fieldHT = new Hashtable();
            // for Getting the <label> value if the Iterator hasNext single value inside
            // table tag
            if(flag==0){
                pairs = (Map.Entry)itr.next();
                // This variable used to get label value while traversing Iterator
                currentId=(String)pairs.getKey();
            	// This variable used to get label values while traversing Iterator
                label=(String)pairs.getValue();
            }
            // This variable used to reset the flag value for getting into the
            // currentId
            flag=0;
            // Entries with a null value produce no field at all.
            if(label != null){
            	// This variable used to stored the tempId values
            	String[] splitId = label.split("\\^#");
            	// This condition used to check the TH table tags increse the Ids
                if(splitId.length>2 && splitId[1].contains("th")){
                	// This variable used to store the Vector
                    Vector fieldVal = new Vector();
                    // This variable used to store the splitId[0] values
                    String tempId = splitId[0];
                    //  This function used to assign splitId[0] values to previousID
                    previousId = splitId[0];
                    // This function used to put id and value into HashMap
                    labelsMap.put("id",splitId[0]);
                    // Only the first header map of a group has "id" and the "table" marker; later
                    // headers have just "label". For example, "A^#th^#Name", "A^#th^#Qty" gives
                    // [{id:A, table:table, label:Name}, {label:Qty}].
                    labelsMap.put("table","table");
                    labelsMap.put("label", splitId[2]);
                    fieldVal.addElement(labelsMap);
                    while(itr.hasNext()){
                    	pairs = (Map.Entry)itr.next();
                        label = (String)pairs.getValue();
                        if(label == null)
                            continue;
                        splitId = label.split("\\^#");
                        if(splitId.length>2 && splitId[1].contains("th")){
                            tempId = splitId[0];
                            if(!previousId.equals(tempId)){
                                // This condition used get rows values of table
                                // It exit from the while loop 
                            	flag=1;
                            	// label now holds the first header of a different table. Breaking
                            	// with flag 1 makes the outer loop start a new group from it, so
                            	// consecutive tables with different ids stay separate.
                            	break;
                            }
                            labelsMap = new HashMap();
                            labelsMap.put("label", splitId[2]);
                            fieldVal.addElement(labelsMap);
                        }
                        else{
                            // Stored in the fieldFlag into 1 for getting into the
                            // condition
                        	fieldFlag=1;
                        	// A non-header entry ends the table. The table group is added first
                        	// and this entry after the loop, so the output keeps input order.
                        	fieldHT.put("field",fieldVal);
                            formFieldsVec.addElement(fieldHT);
                            labelsMap = new HashMap();
                            labelsMap.put("id", (String)pairs.getKey());
                            labelsMap.put("label", label);
                            break;
                        }
                    }
                    // This condition used to store the table values in hastable The
                    // Inner while loop traversing already got out of the loop.
                    // So it goes to the outer while loop.
                    if(fieldFlag == 1){
                        fieldHT = new Hashtable();
                        fieldHT.put("field",labelsMap);
                        formFieldsVec.addElement(fieldHT);
                        // For not Getting inside into the condition this Condition
                        // is used
                        fieldFlag=0;
                    }
                    else{
                        fieldHT.put("field",fieldVal);
                        formFieldsVec.addElement(fieldHT);
                    }
                }
                // This else condition used to store the normal values into the
                // hashtable field values.
                else{
                    // Any value that is not a three-part "th" entry becomes a single map with its
                    // key as "id".
                    fieldHT.put("field",getLabelsMap(currentId,label));
                    formFieldsVec.addElement(fieldHT);
                }
			}
		}
		return formFieldsVec;
	}
	
	private Map getLabelsMap(String idVal, String value)
	{
		Map labelsMap = new HashMap();
		// This variable used for creating the jsonwriter object
		JSONWriter jsonWriter = new JSONWriter();
		if(idVal != null)
			labelsMap.put("id",idVal);
		labelsMap.put("label", value);
		return labelsMap;
	}
	
	private Vector getEmailFormFieldsIdsAndValues(Iterator itr) 
	{
		Vector formFieldsVec = new Vector();
		int flag = 0;
		int fieldFlag = 0;
		// This Variable is used to store the label value while traversing the Iterator
		String currentId = null;
		// This Variable is used to store the label values.
		String value = null;
		// This Variable is used to store the tempId.
		String previousId = "";
		String previousRow = "";
		
		while (itr.hasNext() || flag == 1) {
            // This variable used to store the Map.Entry values of iterator
            Map.Entry pairs = null;
            // This variable used to store the values of HashMap
            Map valuesMap=new HashMap();
            // This variable used to store the Hastable object
            Hashtable fieldHT = new Hashtable();
            // for Getting the <label> value if the Iterator hasNext single value inside
            // table tag
            if(flag==0){
                pairs = (Map.Entry)itr.next();
                // This variable used to get label value while traversing Iterator
                currentId=(String)pairs.getKey();
            	// This variable used to get label values while traversing Iterator
                value=(String)pairs.getValue();
            }
            // This variable used to reset the flag value for getting into the
            // currentId
            flag=0;
            if(value != null){
            	// This variable used to stored the tempId values
            	String[] splitValue = value.split("\\^#");
            	// This condition used to check the td table tags increse the Ids
                if(splitValue.length>2 && splitValue[1].contains("td")){
                	// This variable set the row id events
                	int row=1;
                    // This variable used to store the Vector
                    Vector fieldVal = new Vector();
                    // This variable used to store the splitId[0] values
                    String tempId = splitValue[0];
                    //  This function used to assign splitId[0] values to previousID
                    previousId = splitValue[0];
                    // Remember the row of the first cell
                    previousRow = splitValue[3];
                    // The first cell of each row has the table id and later cells have none. A td
                    // entry must have a fourth part, the row, because splitValue[3] is read.
                    fieldVal.addElement(getValuesMap(null,splitValue[0],splitValue[2]));
                    while(itr.hasNext()){
                    	pairs = (Map.Entry)itr.next();
                        value = (String)pairs.getValue();
                        if(value == null)
                            continue;
                        splitValue = value.split("\\^#");
                        if(splitValue.length>2 && splitValue[1].contains("td")){
                            tempId = splitValue[0];
                            if(!previousId.equals(tempId)){
                                // This condition used get rows values of table
                            	// It exit from the while loop 
                            	flag=1;
                            	break;
                            }
                            // call this function for each columns into the rows 
                            if(previousRow.equals(splitValue[3])){
                                // A row change is only detected against the cell just before. If a
                                // row value comes back later, it starts another row entry.
                                fieldVal.addElement(getValuesMap(null,null,splitValue[2]));
                            }
                            // This condition used to break the each row into a new Hashtable
                            else{
                            	// This condition assign the new row values
                            	previousRow = splitValue[3];
                                // Each finished row becomes its own FORM_ITEM entry, so a table
                                // yields one entry per row. For example, "T^#td^#a^#1",
                                // "T^#td^#b^#1", "T^#td^#c^#2" gives [{id:T,value:a},{value:b}]
                                // and then [{id:T,value:c}].
                                fieldHT.put("FORM_ITEM",fieldVal);
                            	formFieldsVec.addElement(fieldHT);
                            	// assign empty values 
                            	fieldHT = new Hashtable();
                            	fieldVal = new Vector();
                            	// assign new row values
                            	valuesMap = new HashMap();
                            	valuesMap = getValuesMap(null,splitValue[0],splitValue[2]);
                            	fieldVal.addElement(valuesMap);
                            }
                        }
                        else{
                            // Stored in the fieldFlag into 1 for getting into the
                            // condition
                        	fieldFlag=1;
                        	// Unlike the labels version, a plain entry's key is stored as "name",
                        	// not "id".
                        	fieldHT.put("FORM_ITEM",fieldVal);
                            formFieldsVec.addElement(fieldHT);
                            valuesMap = new HashMap();
                            valuesMap = getValuesMap((String)pairs.getKey(),null,value);
                            break;
                        }
                    }
                    // This condition used to store the table values in hastable The
                    // Inner while loop traversing already got out of the loop.
                    // So it goes to the outer while loop.
                    if(fieldFlag == 1){
                        fieldHT = new Hashtable();
                        fieldHT.put("FORM_ITEM",valuesMap);
                        formFieldsVec.addElement(fieldHT);
                        // For not Getting inside into the condition this Condition
                        // is used
                        fieldFlag=0;
                    }
                    // This condition used to store the last rows values into a respective HashTable.
                    else{
                        fieldHT.put("FORM_ITEM",fieldVal);
                        formFieldsVec.addElement(fieldHT);
                    }
                }
                // This else condition used to store the normal values into the
                // hashtable field values.
                else{
                	fieldHT.put("FORM_ITEM",getValuesMap(currentId,null,value));
                    formFieldsVec.addElement(fieldHT);
                }
			}
		}
		return formFieldsVec;
	}
	
	private Map getValuesMap(String nameVal, String idVal, String value)
	{
		Map valuesMap = new HashMap();
		// This variable used for creating the jsonwriter object
		JSONWriter jsonWriter = new JSONWriter();
		if(nameVal != null)
			valuesMap.put("name",nameVal);
		if(idVal != null)
			valuesMap.put("id",idVal);
		// The literal string "null" counts as missing. Both value and jsonValue then become a
		// single space, so "value" is always present. For example, ("f1", null, "null") gives
		// {name:f1, value:" ", jsonValue: escaped " "}.
		if(value != null && !value.equals("null")){
			valuesMap.put("value",value);
			valuesMap.put("jsonValue",jsonWriter.escape(value));
		} else {
			valuesMap.put("value"," ");
			valuesMap.put("jsonValue",jsonWriter.escape(" "));
		}
		return valuesMap;
		
	}
	public HashMap<String,String> getNoteActivity(Notes note) throws Exception {
		HashMap activity = new HashMap();
		activity.put("", "activity");
		activity.put("cn", ContactHelper.getUserFromDb( (String) note.get("user_id")).getCommonName());
		activity.put("note", note.get("note_text"));
		activity.put("type", "note");
		CADate noteDate = null;
		Date tempDate = (wv.Date) note.get("created_date");
		// "time" must hold a CADate because getRequestActivity casts it to CADate and compares it
		// with status timestamps.
		noteDate = CADate.convert(tempDate);
		activity.put("time", noteDate);
		return activity;
	}
	
	public HashMap<String,String> getStatusActivity(HashMap status) {

		HashMap activity = new HashMap();
		activity.put("", "activity");
		activity.put("cn", status.get("user_cn"));
		// The status timestamp must already be a CADate, or the cast in getRequestActivity fails.
		activity.put("time", status.get("timestamp"));
		activity.put("new_status", status.get("status"));
		activity.put("modified_by", status.get("modified_by"));
		activity.put("type", "status");
		return activity;
	}
	
	public HashMap<String,String> getPendingActionActivity(HashMap status) {

		HashMap activity = new HashMap();
		activity.put("", "activity");
		activity.put("modified_by", status.get("modified_by"));
		activity.put("time", status.get("timestamp"));
		activity.put("action_type", status.get("action_type"));
		activity.put("item_name", status.get("item_name"));
		// For pending actions, "cn" comes from user_id, not user_cn.
		activity.put("cn", status.get("user_id"));
		activity.put("type", "pending_action");
		return activity;
	}
	public Object getRequestActivity(String NspPath, String ObjectID,
	        String p_RequestID) throws Exception {

		Vector activities = new Vector();
		HashMap activity = null;
		Notes note = null;
		HashMap status = null;
		CADate statusDate = null;
		CADate noteDate = null;
		CADate activityDate;
		int i = 0;

		Vector statusHistory = (Vector) getStatusHistory(NspPath, ObjectID,
		        p_RequestID);

		Vector notes = (Vector) getAllRequestNotes(NspPath, ObjectID,
		p_RequestID);

		LinkedList activities2 = new LinkedList();

		// Both history calls must return a Vector whose element 0 is the list, because
		// elementAt(0) throws on an empty Vector.
		Iterator notesItr = ( (Vector) (notes.elementAt(0))).iterator();
		Iterator statusItr = ( (LinkedList) (statusHistory.elementAt(0)))
		        .iterator();

		// Each activity is inserted so that the list stays ordered by time,
		// newest first.
		int j;

		while (notesItr.hasNext()) {
			activity = (HashMap) getNoteActivity( (Notes) notesItr.next());
			activityDate = (CADate) activity.get("time");
			// This scans from the tail and stops at the first existing activity that is later than
			// this one, then inserts right after it. For example, inserting 7 into [10,5] checks
			// 5, then stops at 10 and gives [10,7,5].
			for (j = activities2.size(); j > 0; j--) {
				HashMap tempActivity = (HashMap) activities2.get(j - 1);
				CADate tempDate = (CADate) tempActivity.get("time");
				// The comparison is strict, so an activity whose time equals existing ones goes in
				// front of them. Notes are inserted first, so a status with the same time as a
				// note ends up ahead of the note.
				if (activityDate.compareTo(tempDate) < 0) {
					break;
				}
			}
			activities2.add(j, activity);
		}

		while (statusItr.hasNext()) {
			status = (HashMap) statusItr.next();

			// A history row with no status is treated as a pending action.
			if (status.get("status") == null) {
				activity = (HashMap) getPendingActionActivity(status);
			} else {
				activity = (HashMap) getStatusActivity(status);
			}

			activityDate = (CADate) activity.get("time");
			// The activity is built first but dropped when it has no cn. It never enters the
			// ordered list.
			if (activity.get("cn") == null) {
				continue;
			}
			for (j = activities2.size(); j > 0; j--) {
				HashMap tempActivity = (HashMap) activities2.get(j - 1);

				CADate tempDate = (CADate) tempActivity.get("time");
				if (activityDate.compareTo(tempDate) < 0) {
					break;
				}
			}
			activities2.add(j, activity);
		}

		return activities2;
	}
	
}
