package com.ca.usm.billing.ContentEngine;
import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ExchangeRates;
import com.ca.usm.billing.ServiceManager.DiscreteRequest;
import com.ca.usm.billing.ServiceManager.NumericRateItem;
import com.ca.usm.billing.ServiceManager.Offerings;
import com.ca.usm.billing.ServiceManager.RateItem;
import com.ca.usm.billing.ServiceManager.RatePlan;
import com.ca.usm.billing.ServiceManager.Request;
import com.ca.usm.billing.ServiceManager.RequestItemForm;
import com.ca.usm.billing.ServiceManager.RequestPendingAction;
import com.ca.usm.billing.ServiceManager.StuckRequestMessages;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.billing.ServiceManager.TicketRequestItems;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.domain.catalog.service.ServiceOptionElementHelper;
import com.ca.usm.domain.catalog.service.ServiceOptionGroupHelper;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.domain.user.service.UserAuthorizationHelper;
import com.ca.usm.integration.itam.ITAMIntegrationManager;
import com.ca.usm.producer.framework.HttpSessionImpl;
import com.ca.usm.request.RequestResourceManager;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.User;
import com.ca.usm.util.Util;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Builds the nested maps that describe a request's offerings, rows, items and pending actions for
 * display.
 */
public class CRequest extends CService {

  private static final Log log = LogFactory.getLog(CRequest.class);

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
            Vector<HashMap<String, Object>> dummyObj = (Vector<HashMap<String, Object>>)hmRequestItemPendingActions.get(hashKey);
            Vector<HashMap<String, Object>> tempVec = null;
            if (dummyObj != null) {
              if (log.isTraceEnabled()){
                log.trace("Offering containts Request Pending Action(s)");
              }
              tempVec = (Vector<HashMap<String, Object>>)dummyObj;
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
            Vector<HashMap<String, Object>> dummyObj = (Vector<HashMap<String, Object>>)hmRequestItemPendingActions.get(hashKey);
            Vector<HashMap<String, Object>> tempVec = null;
            if (dummyObj != null) {
              log.debug("Rate Row contains Request Pending Action(s)");
              tempVec = (Vector<HashMap<String, Object>>)dummyObj;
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
        TicketRequestItems tr = (TicketRequestItems)sdList.get(i);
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
          if(sdObj.getStatus()==4) {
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

}
