package com.ca.usm.billing.ContentEngine;
import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.CompleteWorkflowActivityThread;
import com.ca.usm.billing.ServiceManager.DiscreteRequest;
import com.ca.usm.billing.ServiceManager.Offerings;
import com.ca.usm.billing.ServiceManager.Request;
import com.ca.usm.billing.ServiceManager.RequestValidator;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.billing.ServiceManager.WorkflowPendingAction;
import com.ca.usm.common.Account;
import com.ca.usm.common.CommonException;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.util.Util;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.owasp.esapi.ESAPI;

/**
 * Request actions for line items. Both public methods return a Vector whose last element is always
 * the info Hashtable: result 1 on success, 0 with result_code and result_msg on failure.
 */
public class CRequest extends CService {
  
  private static final Log log = LogFactory.getLog(CRequest.class);
  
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
}
