package com.ca.usm.billing.ServiceManager;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.BillingObject;
import com.ca.usm.common.Account;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.User;
import com.ca.usm.util.Util;
import com.ca.usm.util.json.Jsonizable;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Request extends BillingObject implements Jsonizable, Serializable {
    
    private static final Log log = LogFactory.getLog(Request.class);
    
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
        
        if (reqObj.getStatus() == 5000) {
            reqObj.put("oldstatus", reqObj.getRequestOldStatus(reqObj.getRequestID(), 5000));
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
        whereSQL.append(" req.status not in ( ").append(0).append(",").append(101).append(" )");
        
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
}
