package com.ca.usm.billing.ContentEngine;
import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.Offerings;
import com.ca.usm.billing.ServiceManager.Request;
import com.ca.usm.billing.ServiceManager.RequestObject;
import com.ca.usm.billing.ServiceManager.RequestQueueManager;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.common.Account;
import com.ca.usm.common.CommonException;
import com.ca.usm.common.Constants;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.integration.reservationmgr.ReservationManagerOperations;
import com.ca.usm.system.SpringApplicationContext;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.util.Util;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.owasp.esapi.ESAPI;

public class CRequest extends CService {

	private static final Log log = LogFactory.getLog(CRequest.class);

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

}
