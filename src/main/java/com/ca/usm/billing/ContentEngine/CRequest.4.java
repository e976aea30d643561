package com.ca.usm.billing.ContentEngine;
import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.billing.BillingDB;
import com.ca.usm.billing.ServiceManager.DiscreteRequest;
import com.ca.usm.billing.ServiceManager.ObjectWorkflowInstance;
import com.ca.usm.billing.ServiceManager.Request;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.common.Account;
import com.ca.usm.common.CommonException;
import com.ca.usm.common.Tenant;
import com.ca.usm.contentInterface.IncorrectDataException;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.domain.user.service.UserAuthorizationHelper;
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

}
