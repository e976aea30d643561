package com.ca.usm.billing.ContentEngine;

import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.billing.BillingDB;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.RateItem;
import com.ca.usm.billing.ServiceManager.Request;
import com.ca.usm.common.Account;
import com.ca.usm.common.Constants;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.service.ServiceOptionElementHelper;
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

public class CRequest extends CService
{
  private static final Log log =
    LogFactory.getLog(CRequest.class);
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
}
