package com.ca.usm.billing.ContentEngine;
import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.billing.BillingDB;
import com.ca.usm.billing.ServiceManager.DiscreteRequest;
import com.ca.usm.billing.ServiceManager.ObjectWorkflowInstance;
import com.ca.usm.billing.ServiceManager.Request;
import com.ca.usm.billing.ServiceManager.RequestObject;
import com.ca.usm.billing.ServiceManager.RequestQueueManager;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.common.Account;
import com.ca.usm.common.CommonException;
import com.ca.usm.common.Tenant;
import com.ca.usm.contentInterface.IncorrectDataException;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.domain.user.service.UserAuthorizationHelper;
import com.ca.usm.system.SpringApplicationContext;
import com.ca.usm.user.LoggedInUser;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.owasp.esapi.ESAPI;

public class CRequest extends CService {

  private static final Log log = LogFactory.getLog(CRequest.class);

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


  
}
