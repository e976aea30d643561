package com.ca.usm.billing.ContentEngine;
import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingDB;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.Request;
import com.ca.usm.billing.ServiceManager.RequestPendingAction;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.common.Account;
import com.ca.usm.common.CommonException;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.User;
import com.ca.usm.util.Util;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CRequest extends CService {
    private static final Log log = LogFactory.getLog(CRequest.class);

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
	info.put("result", (int) 1);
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
		String[] userArray = (String[]) setUsers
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
	    info.put("result", (int) 0);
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
	info.put("result", (int) 1);
	loggedInUsrObj = getUserObj();
	int bktNum = 0;
	if (!Util.isEmpty(p_BktNum)) {
	    bktNum = Integer.parseInt(p_BktNum);
	}

	int bktSize = -1;
	if (!Util.isEmpty(p_BktSize)) {
	    bktSize = Integer.parseInt(p_BktSize);

	}
	info.put("pageSize", (int) -1);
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
			delegationInfoHT = (Hashtable<String, Hashtable<String, Object>>) getExtraRequestPendingActionInfo(reqObj)
				.get("delegation_info_list");
			grpTakenByInfoHT = (Hashtable<String, Hashtable<String, Object>>) getExtraRequestPendingActionInfo(reqObj)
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
		    String[] userArray = (String[]) setUsers
			    .toArray(new String[setUsers.size()]);
		    List<User> usersList = ContactHelper.getUsers(userArray);
		    content.add(usersList);
		}
	    }

	} catch (Exception ex) {
	    log.error("CREQ0015", ex);
	    info.put("result", (int) 0);
	    info.put("result_msg", (ex.getMessage() == null ? "Error occured, "
		    + "please try again." : ex.getMessage()));
	}
	content.add(info);
	if (log.isTraceEnabled()) {
	    log.trace("Done getRequestApprovalList");
	}
	return content;
    }


}
