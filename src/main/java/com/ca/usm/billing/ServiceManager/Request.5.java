package com.ca.usm.billing.ServiceManager;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.BillingObject;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.domain.catalog.service.ServiceOptionElementHelper;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.User;
import com.ca.usm.util.json.Jsonizable;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A service request, with its status history, pending action history and
 * audit trail.
 *
 * @see SubscriptionDetails
 */
public class Request extends BillingObject implements Jsonizable, Serializable {
  private static final Log log = LogFactory.getLog(Request.class);

  /**
   * Returns the status history of the request, followed by the history of
   * its pending actions.
   */
  public List<Map<String, Object>> getStatusHistory() throws Exception {
    String strQuery = "";
    IDataSource db = BillingManager.getBillingDB(BillingManager.getDomain());
    LinkedList<Map<String, Object>> lnkListStatusHistory = new LinkedList<Map<String, Object>>();
    Iterator<IDataObject> iterHistory = null;
    
    strQuery = "select user_id as modified_by, status_date as timestamp, status from usm_request_status "
        + "where request_id = ? and subscription_detail_id is NULL order by request_status_id asc";
    iterHistory = db.executeQuery(strQuery, Integer.valueOf(getRequestID()));

    HashMap<String, Object> statusHistoryHT;
    String timeStampGMT = "";
    String status = "";
    String userId = "";
    CADate dateObjInGMT = null;
    User modified_by_Obj;
    int i = 0;
    DBObject dbObj;
    HashMap<String, Object> currentStatusHistoryHT;
    while (iterHistory.hasNext()) {
      statusHistoryHT = new HashMap<String, Object>();
      // The "" key tags the kind of entry for consumers of the list.
      statusHistoryHT.put("", "status_history");

      dbObj = (DBObject) iterHistory.next();

      timeStampGMT  = dbObj.getString("timestamp");
      
      status  = dbObj.getString("status");

      userId = dbObj.getString("modified_by");
      
      // Timestamps must match "MM/dd/yyyy HH:mm:ss" and are read as GMT.
      dateObjInGMT = new CADate(timeStampGMT, "MM/dd/yyyy HH:mm:ss", CADate.GMT);
      
      modified_by_Obj = ContactHelper.getUser(userId);

      statusHistoryHT.put("timestamp", dateObjInGMT);
      // Milliseconds are stored as well, so entries can be sorted numerically.
      statusHistoryHT.put("timestamp_sort", dateObjInGMT.getTimeInMillis());
      statusHistoryHT.put("status", status);
      statusHistoryHT.put("modified_by", userId);
      statusHistoryHT.put("user_cn", modified_by_Obj.getCommonName());
      statusHistoryHT.put("order", Integer.toString(i));
      // Rows arrive oldest first, so addFirst leaves the newest status at the head while "order"
      // keeps 0 for the oldest.
      lnkListStatusHistory.addFirst(statusHistoryHT);
      
      // The "current_status" entry goes in front of everything after the last row, so it heads the
      // list. When there are no rows, no such entry is added.
      if (!iterHistory.hasNext()) {
        // While processing last record set "current_status"
        // to request status.

        currentStatusHistoryHT = new HashMap<String, Object>();
        currentStatusHistoryHT.put("", "status_history");
        currentStatusHistoryHT.put("current_status", status);
        lnkListStatusHistory.addFirst(currentStatusHistoryHT);
      }
      i++;
    }

    // Now gather status history from usm_request_pending_act_hist that occurred due to Pending Actions.
    List<Map<String,Object>> lnkListStatusHistoryPAH = getRequestPendingActionHist(db, lnkListStatusHistory);
    
    // The same list is returned, with the pending action rows appended after the status rows.
    return lnkListStatusHistoryPAH;
  }

  
  /**
   * Appends the items from the pending action history to the given status history.
   * @param db data source to query
   * @param lnkListStatusHistory status history to append to
   * @return the status history including the pending action history
   * @throws Exception 
   */
  
  private List<Map<String,Object>> getRequestPendingActionHist( IDataSource db, LinkedList<Map<String, Object>> lnkListStatusHistory ) throws Exception {
    String strQuery;
    Iterator<IDataObject> iterHistory;
    
    strQuery = "select t1.action_type, req_pend_act_id, t1.reassigned_req_pend_act_id, object_id, object_type, user_id, group_id, t1.modified_date as timestamp, t1.modified_by" 
        + " from usm_request_pending_act_hist t1, usm_request_pending_action t2" 
        + " where t1.req_pend_act_id = t2.request_pending_action_id and t2.request_id =?" 
        + " order by t1.modified_date, object_id, object_type";
      
    iterHistory = db.executeQuery(strQuery, Integer.valueOf(getRequestID()));
    
    return buildPAStatusHistory( lnkListStatusHistory, iterHistory );
  }
  
  /**
   * Add items to the P.A. Status history
   * @param lnkListStatusHistory status history to append to
   * @param iterHistory pending action history records
   * @return the given status history with the pending action records added
   * @throws Exception 
   */
  
  static public List<Map<String,Object>> buildPAStatusHistory( LinkedList<Map<String, Object>> lnkListStatusHistory, Iterator<IDataObject> iterHistory ) throws Exception {
    // i counts every row, including merged duplicates and filtered types, so "order" values in the
    // list can have gaps.
    int i = 0;
    CADate dateObjInGMT = null;
    DBObject dbObj;
    HashMap<String, Object> statusHistoryHT;
    int action_type, object_type;
    String objectTypeName, objectId, grpId, usrId, timeStampGMT, itemName, userId = "", userCN = "", modified_by_CN = "", modified_by;

    
    HashMap<String,Map<String,Object>> deDup = new HashMap<String,Map<String,Object>>();

    while (iterHistory.hasNext()) {
      dbObj = (DBObject) iterHistory.next();
      
      statusHistoryHT = new HashMap<String, Object>();
      
      action_type  = dbObj.getInteger("action_type");
      object_type  = dbObj.getInteger("object_type");
      timeStampGMT  = dbObj.getString("timestamp");
      dateObjInGMT = new CADate(timeStampGMT, "MM/dd/yyyy HH:mm:ss", CADate.GMT);
      objectId = dbObj.getString("object_id");
      grpId = dbObj.getString("group_id");
      usrId = dbObj.getString("user_id");
      modified_by  = dbObj.getString("modified_by");
      
      objectTypeName = "";
      
      itemName = "";
      // Type 1 carries an offering ID and type 2 a subscription detail ID. Both go through
      // parseInt, which throws on a null or non-numeric object_id. Any other type leaves itemName
      // empty.
      if (object_type == 1) {
        objectTypeName = "Service ";
        itemName = getRequestOfferingName(Integer.parseInt(objectId));
        itemName = objectTypeName.concat("'" + itemName + "'");
      }
      else if (object_type == 2) {
        objectTypeName = "Service Option ";
        itemName = getRequestItemName(Integer.parseInt(objectId));
        itemName = objectTypeName.concat("'" + itemName + "'");
      }
      
      statusHistoryHT.put("", "status_history");

      // When modified_by is null or empty, the name from the previous row is kept, so it carries
      // forward across rows.
      modified_by_CN = setCommonName(modified_by, modified_by_CN);

      // A group ID takes priority over the user. Otherwise the value is the common name followed
      // by the ID in brackets, for example user 42 with name X gives "X(42)". userCN is always
      // passed as "" and is not updated here.
      userId = setUserIdForFirstRcd(usrId, grpId, userCN);

      
      StringBuilder deDupKey = new StringBuilder();
      Formatter f = new Formatter(deDupKey);
      
      // The key leaves out the user and group, so rows that differ only in assignee collapse into
      // one entry. The timestamp is compared as its raw string.
      f.format("a:%d ot:%d o:%s t:%s m:%s", action_type, object_type, objectId, timeStampGMT, modified_by);
      
      if ( ! deDup.containsKey( deDupKey.toString() ) ) // Avoid inserting duplicates into the status history
      {
      
        // This must run before addStatusHistory, which reads "action_type" from the map and fails
        // if it is absent.
        addToStatusHistoryHT(i, statusHistoryHT, action_type, dateObjInGMT, userId, modified_by_CN, itemName, objectId);
      
        addStatusHistory(lnkListStatusHistory, statusHistoryHT);
      
        // The map is recorded even when addStatusHistory left it out of the list, so later
        // duplicates of action types 4, 5 and 10 are dropped as well.
        deDup.put( deDupKey.toString(), statusHistoryHT );
      }
      else {
        Map<String,Object>matchingStatusHistory = deDup.get( deDupKey.toString() );
        
        // Match and combine duplicate records in P.A. status history
        
        String lastUsers =  String.valueOf( matchingStatusHistory.get("user_id") );
        
        List<String> lastUserIds = Arrays.asList(lastUsers.split(";"));
        
        // This skips a user or group already merged, so repeated rows do not list it twice.
        if ( ! lastUserIds.contains( userId ) ) {
          // This changes the map already held in the list, because deDup stores the same
          // reference. IDs added here keep ";" as the separator, since the ";" to "," replacement
          // ran only when the map was first added.
          matchingStatusHistory.put( "user_id", lastUsers + ";" + userId );
        }
      }
      
      i++;
    }
    
    if ( log.isTraceEnabled() ) {
      log.trace("lnkListStatusHistory: " + lnkListStatusHistory);
    }
    
    return lnkListStatusHistory;
  }

  
  /**
   * Returns the name of the Service Option.
   * @param objectId subscription detail id
   * @return the rate item text
   * @throws Exception
   */
  private static String getRequestItemName(int objectId) throws Exception {
    SubscriptionDetails sdObj = SubscriptionDetails.getSubscriptionDetails(objectId);
    int itemId = sdObj.getItemID();
    RateItem rpdObj = ServiceOptionElementHelper.getRateItem(itemId);
    String rateItemName = rpdObj.getItemText();
    return rateItemName;
  }
  
  /**
   * Returns the name of the Offering.
   * @param objectId offering id
   * @return the offering name
   * @throws Exception
   */
  private static String getRequestOfferingName(int objectId) throws Exception {
    Offerings offrObj = ServiceOfferingHelper.getOffering(objectId, true, true);
    String offeringName = offrObj.getOfferingName();
    return offeringName;
  }
  
  /**
   * Add status history record to the list. This will be included in the P.A. History section
   * @param lnkListStatusHistory status history to append to
   * @param statusHistoryHT record to add
   */
  private static void addStatusHistory(LinkedList<Map<String, Object>> lnkListStatusHistory, Map<String, Object> statusHistoryHT) {

    // action_type is stored as an Integer by addToStatusHistoryHT and read back through its string
    // form.
    int checkActionType = Integer.parseInt( statusHistoryHT.get("action_type").toString());
    
    // Action types 4, 5 and 10 are not added to the history.
    
    if (checkActionType != 4 && checkActionType != 5 && checkActionType != 10 ) {
      
      
      // Multiple IDs are shown comma-separated in the list.
      statusHistoryHT.put( "user_id", String.valueOf( statusHistoryHT.get("user_id") ).replaceAll(";", ",")  );
      lnkListStatusHistory.add(statusHistoryHT);
    } 
  }

  
  /**
   * Returns the group id, or else the user's common name followed by the user id,
   * to use in PA Status history
   * @param usrId
   * @param grpId
   * @param userCN
   * @return
   * @throws Exception
   */
  private static String setUserIdForFirstRcd(String usrId, String grpId, String userCN) throws Exception {
    User usrObj;
    String userId;
    if (grpId != null && !grpId.equals("")) {
      userId = grpId;
    }
    else {
      usrObj = ContactHelper.getUser(usrId);
      userCN = usrObj.getCommonName();
      userId = userCN+"("+usrId+")";
    }
    return userId;
  }
  

  /**
   * Returns name of user who changed the status.
   * @param modified_by
   * @param modified_by_CN
   * @return
   * @throws Exception
   */
  private static String setCommonName(String modified_by, String modified_by_CN) throws Exception {
    User usrObj;
    if (modified_by != null && !modified_by.equals("")) {
      usrObj = ContactHelper.getUser(modified_by);
      modified_by_CN = usrObj.getCommonName()+"("+modified_by+")";
    }
    return modified_by_CN;
  }

  /**
   * Add to the status history map. This will be displayed on request status screen.
   * @param i
   * @param statusHistoryHT
   * @param action_type
   * @param dateObjInGMT
   * @param userId
   * @param modified_by_CN
   * @param itemName
   * @param objectId
   */
  private static void addToStatusHistoryHT(int i, Map<String,Object> statusHistoryHT, int action_type, CADate dateObjInGMT, String userId, 
      String modified_by_CN, String itemName, String objectId) {

    statusHistoryHT.put("object_Id", objectId);
    statusHistoryHT.put("action_type", action_type);
    statusHistoryHT.put("timestamp", dateObjInGMT);
    statusHistoryHT.put("timestamp_sort", dateObjInGMT.getTimeInMillis());
    statusHistoryHT.put("user_id", userId);
    statusHistoryHT.put("modified_by", modified_by_CN);
    statusHistoryHT.put("item_name", itemName);
    statusHistoryHT.put("order", Integer.toString(i));
  }
  
  /**
   * getAuditTrail fetches the system_change record identifiers and some
   * other object identifiers to display in the request audit trail.
   */
  public Vector<Hashtable<String, Object>> getAuditTrail(LoggedInUser loggedInUsrObj, int p_BktSize, int p_BktNum) throws Exception
  {
    log.info("-----------------------------Enter the dragonn---------------------------");
    int bucketno;
    int endcount, startcount, count = 0, bucketCount, bucketRemainder;
    int rateItemId = -1;
    String systemChangeId = "", objectId;
    String systemChangeName = "", systemChangeType = "", timeStampGMT = "";
    String userId = "", user_cn="", domain = "";
    String oldStatus = "", newStatus = "", riName, loginDevice = "";
    Vector<Hashtable<String, Object>> vecAuditTrail = new Vector<Hashtable<String, Object>>();

    List<Object> dbArgs = new ArrayList<Object>();
    StringBuffer bufSQL = new StringBuffer();

    // A negative bucket number is treated as the first bucket.
    if (p_BktNum < 0) p_BktNum = 0;
    log.info("getting bucket info: " + p_BktSize + " : " + p_BktNum);
    
    IDataSource db = BillingManager.getBillingDB(BillingManager.getDomain());
    int dbtype = db.getType();
    
    Iterator itrEventDetail = null;
    Iterator itrAuditTrail = null;
    
    DBObject dbObj2 = null;
    RateItem rateItem = null;

    StringBuffer bufSQL2 = null;
    CADate dateObjInGMT = null;
    
    Map<String, String> idRateItemIdMap  = new HashMap<String, String>(); 
    
    Iterator itrSyschange = db.executeQuery("select id, item_id from usm_subscription_detail where request_id =?", Integer.valueOf(getRequestID()));
    StringBuilder strBuf = new StringBuilder();
    // The request ID must stay the first argument because it binds the first "?" in the query; the
    // subscription detail IDs added in the loop bind the IN placeholders in the same order.
    dbArgs.add(String.valueOf(getRequestID()));
    
    StringBuilder sb = new StringBuilder();
    while ( itrSyschange.hasNext() )
    {
      DBObject obj = (DBObject)itrSyschange.next();
      String id = (String) obj.getString("id");
      String item_id =  obj.getString("item_id");
      
      idRateItemIdMap.put(id, item_id);
      strBuf.append(" ? ,");
      dbArgs.add(id);
      sb.append(id);
      if(itrSyschange.hasNext())
      {
        sb.append(" ");
      }
    }
    String subDetailIds = "";
    if(strBuf.length() > 0)
    {
      // This drops the trailing comma. For example, three IDs give " ? , ? , ? ".
      subDetailIds = strBuf.substring(0, strBuf.length()-1); // trim the last ","
    }
    
    bufSQL.append("select sc.id as sc_id, sc.name as sc_name, sc.type as sc_type, sc.user_id as user_id, sc.timestamp as sc_timestamp, sc.domain as domain, sc.object_id")
    .append(" from usm_system_change sc where (object_id= ? and ( name like 'CAT_REQ_%'or name like 'CAT_REQ_EMAIL'))");
    // The IN clause is added only when there is at least one subscription detail, since an empty
    // IN list is invalid SQL.
    if(subDetailIds.length() > 0)
    {
      bufSQL.append(" or ").append(" object_id in ( ").append(subDetailIds).append(" )");
    }
    // AND binds tighter than OR, so this name filter joins the IN condition just before it; when
    // the request has no subscription details it joins the first bracketed condition instead.
    bufSQL.append(" and ( name like 'BILL_SUBSCRIPTION_%' or  name like 'FORM_ITEM_CHANGE') order by sc.timestamp desc");
    
    // The offset is bucket number times size. For example, size 10 and bucket 2 skip 20 rows and
    // return at most 10.
    itrAuditTrail =  db.executeQuery(bufSQL.toString(),dbArgs,p_BktNum*p_BktSize, p_BktSize);
    
    Object[]oa1 = { String.valueOf(getRequestID()), sb.toString()};
    // get the total number of records.
    int totalCount = db.getCount();
    db.commit();
    
    Hashtable<String, Object> trailHT = null;
    
    while(itrAuditTrail.hasNext())
    {
      count++;
      trailHT = new Hashtable<String, Object>();
      trailHT.put("", "audit_trail");
      DBObject dbObj = (DBObject)itrAuditTrail.next();
      
      log.debug(" db object : " + dbObj.toString());
      
      systemChangeId = dbObj.getString("sc_id");
      
      trailHT.put("event_id", systemChangeId);
      
      systemChangeName = dbObj.getString("sc_name");
      trailHT.put("event_name", systemChangeName);
      
      systemChangeType = dbObj.getString("sc_type");
      trailHT.put("event_type", systemChangeType);
      
      timeStampGMT = dbObj.getString("sc_timestamp");
      
      dateObjInGMT = new CADate(timeStampGMT, "MM/dd/yyyy HH:mm:ss", CADate.GMT);
      
      trailHT.put("timestamp", dateObjInGMT);
      
      userId = dbObj.getString("user_id");
      objectId = dbObj.getString("object_id");
      trailHT.put("user_id", userId);
      
      // user_cn is set only for IDs that pass isValidUser.
      if(isValidUser(userId))
      {
        User usrObj = ContactHelper.getUser(userId);
        user_cn = usrObj.getCommonName();
        trailHT.put("user_cn", user_cn);
      }
      
      domain = dbObj.getString("domain");
      trailHT.put("domain",domain);
      
      bufSQL2 = new StringBuffer();
      List<String> subs = new ArrayList<String>();
      subs.add(systemChangeId);
      bufSQL2.append(" select name, new_value, old_value from usm_system_change_detail where id = ?");
      rateItem = null;
      Object [] oa = {systemChangeId};
      
      if (systemChangeName.startsWith("BILL_SUBSCRIPTION") || systemChangeName.startsWith("FORM_ITEM"))
      {
        //get the status, name, login_device, item_id
        bufSQL2.append(" and ( name = 'item_id' or name='status' or name='login_device') order by name");
        // With type 1 the detail rows come from a plain query; with type 2 they come from a stored
        // procedure that takes the change ID.
        if (dbtype == 1)
        {
          itrEventDetail = db.executeQuery(bufSQL2.toString(), subs);
        }
        else if (dbtype == 2)
        {
          itrEventDetail = db.executeStoredProcedure("usm_sp_system_change_detail_1", false, "usm_system_change_detail", 0, -1, oa);
        }
        db.commit();
        
        
        log.debug(" itrEventDetail object : " + itrEventDetail.toString());
        
        rateItemId = -1;
        if(objectId != null)
        {
          try
          {
            // Object IDs not in the subscription detail map, such as the request itself, give
            // parseInt(null), which throws. The exception is caught and logged, and rate_item_name
            // is then left unset.
            rateItemId = Integer.parseInt(idRateItemIdMap.get(objectId)); 
            rateItem  = getRateItem(db,rateItemId);
            riName = rateItem.getItemText();
            
            trailHT.put("rate_item_name", riName);
          }
          catch(Exception e)
          {
            log.error("Exception in getAuditTrail while getting rate item name for : " + rateItemId, e);
          }
        }
          
        while (itrEventDetail.hasNext())
        {
          dbObj2 = (DBObject)itrEventDetail.next();
          String property  = dbObj2.getString("name");
          
          if(property.equals("status"))
          {
            oldStatus = dbObj2.getString("old_value");
            newStatus = dbObj2.getString("new_value");
            
            trailHT.put("old_status", oldStatus);
            trailHT.put("new_status", newStatus);
          }
          else if(property.equals("item_id"))
          {
            // Because this loop runs after the lookup above, an item_id detail overrides the rate
            // item name taken from the subscription detail map.
            int itemId  = Integer.parseInt(dbObj2.getString("new_value"));
            rateItem  = getRateItem(db,itemId);
            riName = rateItem.getItemText();
            trailHT.put("rate_item_name", riName);
          }
          else if(property.equals("login_device"))
          {
              
            loginDevice  =  dbObj2.getString("new_value");
            trailHT.put("login_device", loginDevice);
          }  
        } // end of while processing property
      } // end of processing for bill_subscription_update and form_item_change
      else
      {
        if(systemChangeName.startsWith("CAT_REQ_EMAIL"))
        {
          trailHT.put("email_request_name", getName());
          bufSQL2.append(" and (name='Status' or name='RequestName' or name='emailFromUserID')");
          if (dbtype == 1)
          {
            itrEventDetail = db.executeQuery(bufSQL2.toString(), subs);
          }
          else if (dbtype == 2)
          {
            itrEventDetail = db.executeStoredProcedure("usm_sp_system_change_detail_3", false, "usm_system_change_detail", 0, -1, oa);
          }
          db.commit();
          
          String nameValue = "";
          while (itrEventDetail.hasNext())
          {
            dbObj2 = (DBObject)itrEventDetail.next();
            nameValue = dbObj2.getString("name");
            if(nameValue.equals("Status"))
            {
              newStatus = dbObj2.getString("new_value");
              trailHT.put("new_status", newStatus);
            }
            if(nameValue.equals("RequestName"))
            {
              trailHT.put("email_request_name", dbObj2.getString("new_value"));
            }
            if(nameValue.equals("emailFromUserID"))
            {
              trailHT.put("email_from_userid", dbObj2.getString("new_value"));
            }
          }
        }
        else
        {
          trailHT.put("request_name", getName());
          bufSQL2.append(" and (name='status' or name='name')");
          if (dbtype == 1)
          {
            itrEventDetail = db.executeQuery(bufSQL2.toString(), subs);
          }
          else if (dbtype == 2)
          {
            itrEventDetail = db.executeStoredProcedure("usm_sp_system_change_detail_2", false, "usm_system_change_detail", 0, -1, oa);
          }
          db.commit();
          
          String nameValue = "";
          // only the first detail record is read
          if(itrEventDetail.hasNext())
          {
            dbObj2 = (DBObject)itrEventDetail.next();
            nameValue = dbObj2.getString("name");
            if(nameValue.equals("status"))
            {
              oldStatus = dbObj2.getString("old_value");
              newStatus = dbObj2.getString("new_value");
              trailHT.put("old_status", oldStatus);
              trailHT.put("new_status", newStatus);
            }
            if(nameValue.equals("name"))
            {
              trailHT.put("request_name", dbObj2.getString("new_value"));
            }
          } // end of if processing for property = status || Name
        } // end of processing for Request
      } // end of general processing
      
      log.debug(" HT object : " + trailHT.toString());
      // add HT to vector
      vecAuditTrail.add(trailHT);
      trailHT= null;
    } // End of while count loop.

    // Both branches give p_BktNum + 1, a 1-based bucket number.
    if(p_BktNum == 0) bucketno = 1;
    else   bucketno = p_BktNum + 1;
    // get  end count and  start count
    endcount = count + (bucketno-1)*p_BktSize;
    // For example, size 10, bucket 3 and 7 rows give endcount 27 and startcount 21. For an empty
    // page, endcount is 20 and startcount is 21.
    startcount = endcount - count + 1;
    // get the total bucket count
    bucketCount = totalCount/p_BktSize;
    bucketRemainder = totalCount%p_BktSize;
    if(bucketRemainder > 0)
    {
      bucketCount++;
    }
    
    Hashtable<String, Object> countHT = new Hashtable<String, Object>();
    countHT.put("", "iccount");
    countHT.put("totalbuckets", Integer.toString(bucketCount));
    countHT.put("bucketno", Integer.toString(bucketno));
    countHT.put("endcount", Integer.toString(endcount));
    countHT.put("totalcount", Integer.toString(totalCount));
    countHT.put("startcount", Integer.toString(startcount));
    countHT.put("bucketsize", Integer.toString(p_BktSize));
    // ad countHT to vector
    vecAuditTrail.add(countHT);
    
    log.info("---------------Exit the dragonn---------------------");
    
    return (vecAuditTrail);
  }
  
  
  /**
   * getRequest returns a request business object after getting the corresponding
   * database row.
   *
   * @param p_requestID request ID
   */
  public static Request getRequest(int p_requestID) throws Exception
  {
    if (log.isDebugEnabled()) log.debug("In getRequest p_requestID=" + p_requestID);
    
    IDataSource db = BillingManager.getBillingDB(BillingManager.getDomain());
    Request reqObj = null;
    // Rows with status 0 are never returned.
    String whereClause = "request_id=? and status<>0";
    
    if (log.isDebugEnabled()) log.debug("whereClause=" + whereClause);
    
    Iterator itr = db.queryObjects("usm_request", whereClause, Arrays.asList(new Object[] { Integer.valueOf(p_requestID) }));
    
    if (itr.hasNext())
    {
      reqObj = (Request) itr.next();
    }
    
    log.debug("Done getRequest");

    // This is null when no matching row exists.
    return reqObj;
  }
  
  
  

  /**
   * Instantiates a request object with the attributes and information
   * in the database and returns it to the caller, with detailed request
   * information.
   *
   * @param p_requestId request ID as string representation
   */
  public static Request getRequestHeader(String p_requestId, boolean needcancelstate) throws Exception
  {
    return getRequestHeader(p_requestId, true, needcancelstate);
  }


  /**
   * Instantiates a request object with the attributes and information
   * in the database and returns it to the caller, with detailed request
   * information.
   *
   * @param req request object, possibly with primary key fields
   *             populated
   */
  public static Request getRequestHeader(Request req, boolean needcancelstate) throws Exception
  {
    return getRequestHeader(req, true, needcancelstate);
  }
  
 
  /**
   * Instantiates a request object with the attributes and information
   * in the database and returns it to the caller, with detailed request
   * information.
   *
   * @param p_requestId request id
   * @param usrObj logged in user
   */
  public static Request getRequestHeader(int p_requestId, LoggedInUser usrObj, boolean needcancelstate) throws Exception
  {
    // A null result from getRequest is passed on unchanged.
    Request reqObj = getRequest(p_requestId);
    return getRequestHeader(reqObj, usrObj, true, needcancelstate);
  }
  
  
  /**
   * Instantiates a request object with the attributes and information
   * in the database and returns it to the caller, with detailed request
   * information.
   *
   * @param reqObj request object
   * @param usrObj logged in user
   */

  public static Request getRequestHeader(Request reqObj, LoggedInUser usrObj, boolean needcancelstate) throws Exception
  {
    return getRequestHeader(reqObj, usrObj, true, needcancelstate);
  }
  
  /**
   * Instantiates a request object with the attributes and information
   * in the database and returns it to the caller.
   *
   * @param p_requestId request ID as string representation
   * @param detailedRequestInfo flag denoting whether detailed request
   *             information is to be included or not.
   */
  public static Request getRequestHeader(String p_requestId, boolean detailedRequestInfo, boolean needcancelstate) throws Exception
  {
    // This throws NumberFormatException when p_requestId is not numeric.
    Request reqObj = getRequest(Integer.parseInt(p_requestId));

    return getRequestHeader(reqObj, detailedRequestInfo, needcancelstate);
  }




  /**
   * Instantiates a request object with the attributes and information
   * in the database and returns it to the caller.
   *
   * @param reqObj request object, possibly with primary key fields
   *             populated
   * @param detailedRequestInfo flag denoting whether detailed request
   *             information is to be included or not.
   */
  public static Request getRequestHeader(Request reqObj, boolean detailedRequestInfo, boolean needcancelstate) throws Exception
  {
    // No logged-in user is supplied on this path.
    return getRequestHeader(reqObj, null, detailedRequestInfo, needcancelstate);
  }

  
  /**
   * Instantiates a request object with the attributes and information
   * in the database and returns it to the caller, without pending action
   * information.
   *
   * @param p_reqObj request object, possibly with primary key fields
   *             populated
   * @param loggedInUsrObj LoggedInUser 
   */
  
  public static Request getRequestHeader(Request p_reqObj, LoggedInUser loggedInUsrObj, boolean detailedRequestInfo, boolean needcancelstate) throws  Exception
  {
    // The extra flag is always false here, which leaves out pending action information.
    return getRequestHeader(p_reqObj, loggedInUsrObj, detailedRequestInfo, false, needcancelstate);
  }
}
