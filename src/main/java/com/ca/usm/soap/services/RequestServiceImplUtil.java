/*
 * Validates and applies status changes to whole requests, to offering groups inside a request and
 * to single line-item rows, and creates or transfers workflow pending actions for users, groups,
 * managers or a tenant's default user. It also sends request emails, commits or rolls back the
 * billing and common databases, and attaches file links to a subscription. The assignPendingAction
 * methods drive the main flow: they resolve a line item through SubscriptionDetails, settle the
 * pending-action type from the tenant's discrete-request settings, read the existing pending
 * actions, add new ones, and then apply the status change together with those earlier actions.
 * Status changes run through validateAccessControl and validateServiceStatus before a Request
 * mutator, a billing commit and a CompleteWorkflowActivityThread for any workflow actions
 * collected. Database handles and the acting user are fetched per call from BillingManager,
 * CommonDB and Util.getRequestUser rather than held in fields.
 */
package com.ca.usm.soap.services;

import com.ca.usm.asset.FileAsset;
import com.ca.usm.asset.FolderAsset;
import com.ca.usm.asset.Icon;
import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingDB;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.CompleteWorkflowActivityThread;
import com.ca.usm.billing.ServiceManager.DiscreteRequest;
import com.ca.usm.billing.ServiceManager.EmailParser;
import com.ca.usm.billing.ServiceManager.EmailRequest;
import com.ca.usm.billing.ServiceManager.ObjectWorkflowInstance;
import com.ca.usm.billing.ServiceManager.Offerings;
import com.ca.usm.billing.ServiceManager.Request;
import com.ca.usm.billing.ServiceManager.RequestPendingAction;
import com.ca.usm.billing.ServiceManager.RequestValidator;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.billing.ServiceManager.WorkflowPendingAction;
import com.ca.usm.common.CommonException;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.policy.base.actions.Approver;
import com.ca.usm.soap.axisInterfaces.ContentAccessDeniedException;
import com.ca.usm.soap.axisInterfaces.InvalidFormatException;
import com.ca.usm.soap.axisInterfaces.InvalidUserException;
import com.ca.usm.soap.axisInterfaces.ItemNotFoundException;
import com.ca.usm.soap.axisInterfaces.PropertyNotSetException;
import com.ca.usm.soap.axisInterfaces.WebServiceException;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.User;
import com.ca.usm.user.security.authentication.EiamAuthHelper;
import com.ca.usm.util.PDAHelper;
import com.ca.usm.util.Util;

import java.io.IOException;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.mail.SendFailedException;
import javax.mail.internet.AddressException;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.MimeHeaders;

import org.apache.axis.MessageContext;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The only instance fields are the two final link-table query strings further down; every other
 * value is looked up on each call, so methods share state only through those static helpers.
 */
public class RequestServiceImplUtil{

	private static final Log log = LogFactory.getLog(RequestServiceImplUtil.class);

	/**
	 * Assignee kinds computed by the line-item transferPendingActionToAssignee and consumed by the
	 * switch in the request-level one; that switch has no default branch, so any other value leads
	 * to no transfer and no error.
	 */
	static final int ASSIGNEE_USER = 1;
	static final int ASSIGNEE_GROUP = 2;
	
	/**
	 * Yields one row per distinct offering on the request; updateRequestStatus reads the
	 * offering_id column of each row and checks the new status against that offering's approval
	 * process.
	 */
	private static final String GET_OFFERING_NAME_FROM_REQ_ID = "select distinct offering_id from usm_subscription_detail where request_id = ?";
	
	public void updateRequestOfferingStatus(int requestID, int offeringID, int groupID, int status) throws WebServiceException, ContentAccessDeniedException, ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException, Exception{
		// Passes a null pending-action iterator, so the offering update is not given any earlier
		// pending actions to carry along.
		updateRequestOfferingStatus(requestID, offeringID, groupID, status, null);
	}

	/**
	 * Changes the status of a whole request. The request must exist and pass the access check, the
	 * new status must differ from the current one, and it is validated against every offering on
	 * the request. On success both the billing and the common database are committed, and a
	 * background thread completes the workflow pending actions that the update collected.
	 */
	public void updateRequestStatus(int requestID, int status) throws ContentAccessDeniedException, ItemNotFoundException, PropertyNotSetException, InvalidFormatException, Exception{
		
		if(log.isDebugEnabled()){
			log.debug("In updateRequestStatus...");
			log.debug("requestID="+requestID);
			log.debug("status="+status);
		}
		
		BillingDB billingDB = BillingManager.getBillingDB();
		CommonDB commonDB = CommonDB.getDB();
		LoggedInUser loggedInUsrObj = Util.getRequestUser();
		
		//Check request ID is valid or not
		Request reqObj = Request.getRequest(requestID);
		// The existence check comes before the access check here, so a missing request is always
		// reported as ItemNotFoundException.
		if (reqObj == null) {
			throw new ItemNotFoundException("Request, " + requestID
					+ " not found");
		}
		
		//Validate Access Controls
		if(!validateAccessControl(loggedInUsrObj,reqObj,status)){
			throw new ContentAccessDeniedException("Access Denied");
		
		}
		

		IDataSource db = BillingManager.getBillingDB();
		
		//Check request status
		int currentStatus = reqObj.getStatus();
		if(currentStatus == status){
			if (log.isTraceEnabled()) {
				log.trace("Current status of request, " + requestID
						+ " should not be the same as the new status ");
				log.trace("Exiting updateRequestStatus");
			}
			// A request-level no-op is reported to the caller as CommonException code 8, whereas
			// the offering and line-item updates below simply return when the status is unchanged.
			throw new CommonException(8, "No action was taken because the request status has already been updated.");
		}
		
		//Check request offering status
		int validateResult = -1;
		// validateResult starts at -1, so a request with no rows in usm_subscription_detail is
		// left unchanged. Any offering whose check fails throws and aborts the whole change;
		// otherwise each iteration overwrites the result and only the last offering's value
		// reaches the branch below.
		Iterator<?> objItr = db.executeQuery(GET_OFFERING_NAME_FROM_REQ_ID, Integer.valueOf(requestID));
		while(objItr.hasNext()){
			DBObject dbObj = (DBObject) objItr.next();
			int offeringId = ((Integer) (dbObj.get("offering_id"))).intValue();
			// The approval process of each offering decides which target ranges
			// validateServiceStatus allows while the request is in the Submitted or Approval
			// range.
			int approvProcess = ServiceOfferingHelper.getOffering(offeringId).getApprovalProcess();
			
			validateResult = validateServiceStatus(status, approvProcess, currentStatus);		
		}
		
		// 4 marks a resume from hold and 2 any other permitted change; both are applied in the
		// same way.
		if(validateResult == 2 || validateResult == 4){
			
			HashSet<WorkflowPendingAction> wfList = new HashSet<WorkflowPendingAction>();
			// Request.updateRequestStatus fills wfList with the workflow pending actions touched
			// by the change. The set is read only after both commits, so a failed commit throws
			// before any completion thread starts.
			reqObj.updateRequestStatus(billingDB, loggedInUsrObj, requestID, status,wfList);
			billingDB.commit();
			commonDB.commit();
			if(!wfList.isEmpty()){
				// The thread is started rather than run inline, so this method returns without
				// waiting for the workflow activities to complete and without seeing their
				// outcome.
				CompleteWorkflowActivityThread cwfaObj = new CompleteWorkflowActivityThread(loggedInUsrObj, wfList);
				cwfaObj.start();
			}
		}
				
		if (log.isTraceEnabled()) {
			log.trace("Done updateRequestStatus");
		}
	}

	/**
	 * Updates the status of one offering group within a request. The request, the offering and the
	 * offering/group pairing on the request must all be valid. pendingActionsItr is handed to
	 * Request.updateOfferingStatus unchanged; assignPendingAction supplies the offering's pending
	 * actions read before it added new ones. Only the billing database is committed here, unlike
	 * updateRequestStatus, which also commits the common database.
	 */
	void updateRequestOfferingStatus(int requestID, int offeringID, int groupID, int status, Iterator<?> pendingActionsItr) throws WebServiceException, ContentAccessDeniedException, ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException, Exception{
		
		if(log.isDebugEnabled()){
			log.debug("In updateRequestOfferingStatus webservice method...");
			log.debug("requestID="+requestID);
			log.debug("offeringID="+offeringID);
			log.debug("groupID="+groupID);
			log.debug("status="+status);
		}
		
		BillingDB billingDB = BillingManager.getBillingDB();
		LoggedInUser loggedInUsrObj = Util.getRequestUser();
		
		Request reqObj = Request.getRequest(requestID);

		//Validate Access Controls
		if(!validateAccessControl(loggedInUsrObj,reqObj,status)){
			throw new ContentAccessDeniedException("Access Denied");
		
		}
		//Check request ID is valid or not
		if (reqObj == null) {
			throw new ItemNotFoundException("Request, " + requestID
					+ " not found");

		}

		//Check offering id is valid or not
		Offerings offrObj = ServiceOfferingHelper
				.getOffering(offeringID);
		if (offrObj == null) {
			throw new ItemNotFoundException("Offering, " + offeringID
					+ " not found");

		}

		// The offering ID and group ID are checked as a pair against this request, although the
		// error message names only the group.
		if(!reqObj.isValidRequestOffering(offeringID, groupID)){
				throw new ItemNotFoundException("group ID, " + groupID
						+ " not found ");
			}
		
		int offApprovalProcess = offrObj.getApprovalProcess();

		int currentStatus = reqObj.getOfferingStatus(
				offeringID, groupID);

		// An unchanged status is a silent no-op: nothing is validated, written or committed.
		if (currentStatus == status) {

			if (log.isTraceEnabled()) {
				log.trace("Current status of offering, " + offeringID
						+ ", with group ID, " + groupID
						+ ",  should not be the same as the new status ");
				log.trace("Exiting updateRequestOfferingStatus");
			}
			return;
		}
	
		// A disallowed transition throws ContentAccessDeniedException out of
		// validateServiceStatus, so the status update below runs only for permitted transitions.
		int validateResult =  validateServiceStatus(status, offApprovalProcess, currentStatus);
		
		if(validateResult == 2 || validateResult == 4){
			HashSet<WorkflowPendingAction> wfList = new HashSet<WorkflowPendingAction>();
			// The same iterator that the caller passed in is forwarded here, so it must not
			// already have been consumed by the caller.
			reqObj.updateOfferingStatus(billingDB, loggedInUsrObj, offeringID, groupID, status, wfList, pendingActionsItr);
			billingDB.commit();
			if(!wfList.isEmpty()){
				CompleteWorkflowActivityThread cwfaObj = new CompleteWorkflowActivityThread(loggedInUsrObj, wfList);
				cwfaObj.start();
			}
		}
		
		if (log.isTraceEnabled()) {
			log.trace("Done updateRequestOfferingStatus");
		}
	}

	
	void updateRequestOfferingStatus(int requestItemID, int status) throws WebServiceException, ContentAccessDeniedException, ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException, Exception{
		// Entry by line-item ID with no earlier pending actions; updateRequestItemStatus uses this
		// path for offering-level (type 1) updates.
		updateRequestOfferingStatus(requestItemID, status, null);
	}
	
	/**
	 * Maps a line item to its request, offering and group and then applies the offering-level
	 * update, so every line item in the same offering group ends up sharing the status change. A
	 * missing line item throws ItemNotFoundException before any lookup of the request.
	 */
	void updateRequestOfferingStatus(int requestItemID, int status, Iterator<?> pendingActionsItr) throws WebServiceException, ContentAccessDeniedException, ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException, Exception{
		
		SubscriptionDetails subDetailObj = null;
	
		// Get the request offering pertaining to this request item ID.
		subDetailObj = SubscriptionDetails
				.getSubscriptionDetails(requestItemID);
		if (subDetailObj != null) {
			int requestID = subDetailObj.getRequestID();
			int offeringID = subDetailObj.getOfferingID();
			int groupID = subDetailObj.getGroupID();

			// Now update the request offering status with the request offering
			// group.
			updateRequestOfferingStatus(requestID, offeringID, groupID, status, pendingActionsItr);

		} else {
			throw new ItemNotFoundException("Subscription/Request Line Item, "
					+ requestItemID + " not found");
		}
	}

	/**
	 * Resolves a line item and an assignee ID, then transfers the pending action. For type 2 the
	 * line item itself is the target and the group is -1; for any other type the offering and
	 * group are the target, and the request-level method rejects types other than 1 and 2. Users
	 * are looked up before groups, so an ID that names both a user and a group is treated as a
	 * user.
	 */
	void transferPendingActionToAssignee(int requestItemID, int pendingActionType, String assigneeID) 
	throws WebServiceException, ContentAccessDeniedException, ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException, InvalidUserException, Exception{
		
		SubscriptionDetails subDetailObj = null;
		
		subDetailObj = SubscriptionDetails
				.getSubscriptionDetails(requestItemID);
		if (subDetailObj != null) {
			
			int requestID = subDetailObj.getRequestID();
			int offeringID = subDetailObj.getOfferingID();
			int objGroupID = subDetailObj.getGroupID();
			
			int objectID = offeringID;
			
			//If pending action type is 2, set request item id as object id
			if(pendingActionType == 2){
				objectID = requestItemID;
				objGroupID = -1;
			}
			
			// This lookup goes through ContactHelper.getUser, whereas addWorkflowPendingAction
			// resolves assignees with getActiveUser.
			User userObj = ContactHelper.getUser(assigneeID);
			int assigneeType = -1;
			if(userObj != null){
				assigneeType = ASSIGNEE_USER;
			}else{
					if(isEEMGroupExists(assigneeID)){
				assigneeType = ASSIGNEE_GROUP;
					}else{
						throw new InvalidUserException("Invalid Assignee. Assignee Id:"+assigneeID+" does not exist in users or groups");
					}
				}
			

			transferPendingActionToAssignee(requestID, pendingActionType, objectID, objGroupID, assigneeID, assigneeType);
			
		} else {
			throw new ItemNotFoundException("Subscription/Request Line Item, "
					+ requestItemID + " not found");
		}
	}
	
	/**
	 * Request-level transfer. The checks run in order: the request exists, the caller has access
	 * rights to it (CommonException code 1), the target offering/group or line item belongs to the
	 * request, and finally the assignee is valid for the request. The transfer is made only after
	 * all of them pass. The object and group IDs must follow the convention of the line-item
	 * variant, with a group of -1 for items.
	 */
	void transferPendingActionToAssignee(int requestID, int pendingActionType, int objectID, int objectGroupID, String assigneeID, int assigneeType) 
	throws WebServiceException, ContentAccessDeniedException, ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException, Exception{
		
		if(log.isTraceEnabled()){
			log.trace("In transferPendingActionToUser...");
		}
		
		BillingManager.getBillingDB();
		CommonDB.getDB();
		LoggedInUser loggedInUserObj = Util.getRequestUser();
		
		// Get the request ID
		Request reqObj = Request.getRequest(requestID);
		if(reqObj == null){
			throw new ItemNotFoundException("Request, "+requestID+", not found");
		}
				
		//Check if the logged in user should have access rights to this request.
		if(!loggedInUserObj.hasAccessToRequest(reqObj)){
			// Access here is checked with LoggedInUser.hasAccessToRequest, not with the
			// RequestValidator used by the status updates.
			throw new CommonException(1, "You do not have access rights to this request, "+requestID);
		}
		
		//If pendingActionType is 1, check if offering ID is valid or not
		if(pendingActionType == 1){
			if(!reqObj.isValidRequestOffering(objectID, objectGroupID)){
				throw new ItemNotFoundException("Request Offering Id="+objectID+" with Group Id="+objectGroupID+" not found in request,"+requestID);
			}
		}else if(pendingActionType == 2){
			if(!reqObj.isValidRequestItem(objectID)){
				throw new ItemNotFoundException("Request Item Id="+objectID+" not found in request,"+requestID);
			}
		}else{
			throw new InvalidFormatException("Invalid pending action type...");
		}
		
		switch(assigneeType){
			
			case ASSIGNEE_USER: 
				// isValidUser and isValidGroup check the assignee against this request, on top of
				// the user-or-group existence check already made by the caller.
				if(!reqObj.isValidUser(assigneeID)){
					throw new InvalidUserException("Invalid transferToUserID");
				}
				reqObj.transferPendingActionToUser(loggedInUserObj, objectID, objectGroupID, assigneeID);
				break;
				
			case ASSIGNEE_GROUP:
				if(!reqObj.isValidGroup(assigneeID)){
					throw new InvalidUserException("Invalid transferToGroupID");
				}
				reqObj.transferPendingActionToGroup(loggedInUserObj, objectID, objectGroupID, assigneeID);
				break;
		}
		
	}
	
	public Iterator<?> getRequestPendingActionsByRequestItemId(
			int requestItemID) throws Exception{
		// Type 2 with a group of -1 selects the pending actions attached to the line item itself,
		// the same convention used when fulfillment actions are created for items.
		return RequestPendingAction.getRequestPendingActions(
				 2, requestItemID, -1); 
	}


	public void updateRequestItemRowStatus(int subscriptionDetailID, int status) 
	throws WebServiceException, ContentAccessDeniedException, ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException, Exception{
		// Acts as the current request user, with no earlier pending actions passed on.
		updateRequestItemRowStatus(subscriptionDetailID, status, null, Util.getRequestUser());
	}

	/**
	 * Updates a single line-item row. The acting user is a parameter and is used for the access
	 * check, the row update and the workflow completion thread. A line item with request ID -1, or
	 * one whose request cannot be found, is left unchanged without error; a missing line item
	 * throws ItemNotFoundException. Only the billing database is committed.
	 */
	public void updateRequestItemRowStatus(int subscriptionDetailID, int status, Iterator<?> pendingActionsItr, LoggedInUser loggedInUsrObj) 
	throws WebServiceException, ContentAccessDeniedException, ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException, Exception{
		
		if(log.isDebugEnabled()){
			log.debug("In updateRequestItemRowStatus...");
			log.debug("subscriptionDetailID="+subscriptionDetailID);
			log.debug("status="+status);
		}
		
		BillingDB billingDB = BillingManager.getBillingDB();
		
		HashSet<WorkflowPendingAction> wfList = new HashSet<WorkflowPendingAction>();
		
		SubscriptionDetails sdObj = SubscriptionDetails.getSubscriptionDetails(subscriptionDetailID);
		
		if(sdObj!=null){
			
			int requestID = sdObj.getRequestID();
			int offeringID = sdObj.getOfferingID();
			int groupID = sdObj.getGroupID();
			// The row number picks one row within the offering group; together with the offering
			// and group IDs it addresses the exact line that is updated.
			int rowID = sdObj.getSDRow();
			
			//Check request ID is set or not
			if(requestID != -1){
				Request reqObj = Request.getRequest(requestID);
				
				//Validate Access Controls
				if(!validateAccessControl(loggedInUsrObj,reqObj,status)){
					throw new ContentAccessDeniedException("Access Denied");
				
				}
				
				//Check request is valid or not
				if(reqObj != null){
					
					//Ensure that offering ID, group ID and row ID are valid
					if(offeringID == -1 || groupID == -1 || rowID == -1){
						throw new InvalidFormatException("Offering ID, GroupID or Row ID for the Subscription/Request Line Item, "+ subscriptionDetailID + " cannot be empty.");
					}
					
					//Check offering id is valid or not
					Offerings offrObj = ServiceOfferingHelper
							.getOffering(offeringID);
					if (offrObj == null) {
						throw new ItemNotFoundException("Offering, " + offeringID
								+ " not found");
			
					}
					
					int offApprovalProcess = offrObj.getApprovalProcess();
					
					// The current status is read for this row specifically, so rows in the same
					// offering group can be at different statuses.
					int currentStatus = reqObj.getRequestItemRowStatus(sdObj);
		
					if (currentStatus == status) {
		
						if (log.isDebugEnabled()) {
							log.debug("Current status of request line item, " + subscriptionDetailID
									+ ", should not be the same as the new status ");
							log.debug("Exiting updateRequestItemRowStatus");
						}
						return;
					}
			
					int validateResult =  validateServiceStatus(status, offApprovalProcess, currentStatus);
					
					if(validateResult == 2 || validateResult == 4){
						
						// updateLineItemRowStatus is the only step here that adds to wfList, so
						// the thread check below finds the set non-empty only after this update
						// has been made.
						reqObj.updateLineItemRowStatus(billingDB, loggedInUsrObj, offeringID, groupID, rowID, status, wfList, pendingActionsItr);
						billingDB.commit();
					}
					if(!wfList.isEmpty()){
						CompleteWorkflowActivityThread cwfaObj = new CompleteWorkflowActivityThread(loggedInUsrObj, wfList);
						cwfaObj.start();
					}
				}
			}
			log.trace("Done updateRequestItemRowStatus");
		}else{
			throw new ItemNotFoundException("Subscription/Request Line Item, "
					+ subscriptionDetailID + " not found");
		}
	}

	List<RequestPendingAction> addWorkflowPendingAction(int requestItemID, String usersStr, String descriptionsStr, int pendingActionType, String workItemID, String processInstanceID) 
	throws WebServiceException, ContentAccessDeniedException, ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException, Exception{
		// Approval process type 0 sends the call to the seven-argument variant, which records the
		// line-item ID as the process instance ID instead of the value passed in.
		return addWorkflowPendingAction(requestItemID, usersStr, descriptionsStr, pendingActionType, workItemID, processInstanceID,0);
	}
	
	/**
	 * Creates pending actions for a line item and passes the caller's processInstanceID and
	 * sequence through. Fallback order: the semicolon-separated usersStr; if that is blank, the
	 * manager of the requested-for user while the status is still at or below 800; otherwise the
	 * domain's default user. Type 2 targets the line item itself and any other type targets the
	 * offering. The returned list may hold null entries.
	 */
	List<RequestPendingAction> addWorkflowPendingAction(int requestItemID, String usersStr, String descriptionsStr, int pendingActionType, String workItemID, String processInstanceID,int approvalProcessType,int sequence) 
	throws WebServiceException, ContentAccessDeniedException, ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException, Exception{
		SubscriptionDetails subDetailObj = null;
		
		subDetailObj = SubscriptionDetails
				.getSubscriptionDetails(requestItemID);
		int itemStatus = -1;
		if (subDetailObj != null) {
			int requestID = subDetailObj.getRequestID();
			int offeringID = subDetailObj.getOfferingID();
			int groupID = subDetailObj.getGroupID();
			
			int objID = offeringID;
			itemStatus = subDetailObj.getStatus();
			
			// For type 2 the line item ID replaces the offering ID as the object; the group ID is
			// still passed on, though the item-level assignment paths do not use it.
			if(pendingActionType == 2)
				objID = requestItemID;
			//Users are separated by ";"
			List<RequestPendingAction> rpaList = addPendingActionToMultipleUsers(usersStr, 
					descriptionsStr, workItemID, processInstanceID,
					requestID, pendingActionType, objID, groupID, approvalProcessType,sequence);
			// addPendingActionToMultipleUsers returns an empty list only when usersStr is null or
			// blank, so the manager and default-user fallbacks apply only then, even if every
			// named assignee produced a null.
			if(!rpaList.isEmpty())
				return rpaList;
			
			Request reqObj = Request.getRequest(requestID);
			if (reqObj != null) {
				int status = -1;
				// With discrete requests the line item's own status is compared below; otherwise
				// the request status is compared. For example, an item at 500 whose request is at
				// 1000 reaches the manager only when discrete requests are allowed.
				if (DiscreteRequest.isDiscreteRequestAllowed(
						TenantHelper.getTenant(subDetailObj.getDomain()),
						itemStatus)) {
					// If discrete request, check for request item status.
					status = itemStatus;
				} else {
					// If not discrete request, check for request status.
					status = reqObj.getStatus();
				}
				// Assign to the manager only while the status has not gone
				// past approved.
				if (status <= 800
						&& !Util.isEmpty(reqObj.getReqForUserId())) {
					// Yields null when the requested-for user cannot be found. In that case the
					// list stays empty and the default user is tried next. A manager chain that
					// ends early already falls back to the default user inside the call.
					RequestPendingAction rpa = addPendingActionToManager(descriptionsStr, reqObj, pendingActionType, objID,
							groupID, workItemID, processInstanceID, approvalProcessType);
					if(rpa != null)
					rpaList.add(rpa);
					if (!rpaList.isEmpty()) {
						return rpaList;
					}
				}
				// If the domain has no default user the helper returns null, and that null becomes
				// the list's only entry.
				rpaList.add(addPendingActionToDefaultUser(descriptionsStr, requestID, pendingActionType, objID,
						groupID, workItemID, processInstanceID, approvalProcessType));
				return rpaList;
			}
			throw new ItemNotFoundException("Request, " + requestID
					+ ", not found");

		} else {
			throw new ItemNotFoundException("Subscription/Request Line Item, "
					+ requestItemID + " not found");
		}
	}
	
	/**
	 * Same fallback order as the sequence variant, but no sequence is passed. The process instance
	 * ID recorded on every created action, on every path, is the line-item ID as a decimal string:
	 * item 57 is recorded as "57".
	 */
	List<RequestPendingAction> addWorkflowPendingAction(int requestItemID, String usersStr, String descriptionsStr, int pendingActionType, String workItemID, String processInstanceID,int approvalProcessType) 
	throws WebServiceException, ContentAccessDeniedException, ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException, Exception{
		SubscriptionDetails subDetailObj = null;
		
		subDetailObj = SubscriptionDetails
				.getSubscriptionDetails(requestItemID);
		int itemStatus = -1;
		if (subDetailObj != null) {
			int requestID = subDetailObj.getRequestID();
			int offeringID = subDetailObj.getOfferingID();
			int groupID = subDetailObj.getGroupID();
			
			int objID = offeringID;
			itemStatus = subDetailObj.getStatus();
			
			if(pendingActionType == 2)
				objID = requestItemID;
			//Users are separated by ";"
			List<RequestPendingAction> rpaList = addPendingActionToMultipleUsers(usersStr, 
					descriptionsStr, workItemID, Integer.toString(requestItemID),
					requestID, pendingActionType, objID, groupID, approvalProcessType);
			if(!rpaList.isEmpty())
				return rpaList;
			
			Request reqObj = Request.getRequest(requestID);
			if (reqObj != null) {
				int status = -1;
				if (DiscreteRequest.isDiscreteRequestAllowed(
						TenantHelper.getTenant(subDetailObj.getDomain()),
						itemStatus)) {
					// If discrete request, check for request item status.
					status = itemStatus;
				} else {
					// If not discrete request, check for request status.
					status = reqObj.getStatus();
				}
				// Assign to the manager only while the status has not gone
				// past approved.
				if (status <= 800
						&& !Util.isEmpty(reqObj.getReqForUserId())) {
					RequestPendingAction rpa = addPendingActionToManager(descriptionsStr, reqObj, pendingActionType, objID,
							groupID, workItemID, Integer.toString(requestItemID), approvalProcessType);
					if(rpa != null)
					rpaList.add(rpa);
					if (!rpaList.isEmpty()) {
						return rpaList;
					}
				}
				rpaList.add(addPendingActionToDefaultUser(descriptionsStr, requestID, pendingActionType, objID,
						groupID, workItemID, Integer.toString(requestItemID), approvalProcessType));
				return rpaList;
			}
			throw new ItemNotFoundException("Request, " + requestID
					+ ", not found");

		} else {
			throw new ItemNotFoundException("Subscription/Request Line Item, "
					+ requestItemID + " not found");
		}
	}
	
	private RequestPendingAction addPendingActionToDefaultUser(String descriptionsStr, int requestID, int objectType, int offeringID, int groupID, String workItemID, String processInstanceID, int approvalProcessType) 
		throws Exception, WebServiceException, ContentAccessDeniedException, ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException {

		// The request must exist, because its domain is read directly. A null or blank default
		// user yields null, and no action is created.
		String defaultUserID = Request.getDefaultUser(Request.getRequest(
				requestID).getDomain());
		RequestPendingAction rpa = null;
		if (defaultUserID != null && defaultUserID.trim().length() > 0) {
			rpa = addWorkflowPendingAction(requestID, objectType,
					offeringID, groupID, workItemID, processInstanceID, defaultUserID, descriptionsStr, approvalProcessType);
		}
		return rpa;

	}
	
	/**
	 * Walks managerLevel steps up from the requested-for user. Level 1, and any level below it,
	 * gives the direct manager; level 3 gives the manager's manager's manager, because the loop
	 * runs while i is below the level and i starts at 1. If the chain ends early, the domain's
	 * default user is assigned instead. Returns null only when the requested-for user cannot be
	 * found.
	 */
	private RequestPendingAction addPendingActionToManager(int managerLevel, String descriptionsStr, Request reqObj, int objectType, int objectID, int groupID, String workItemID, String processInstanceID, int approvalProcessType) 
		throws Exception, WebServiceException, ContentAccessDeniedException, ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException {
		String reqForUserID = reqObj.getReqForUserId();
		User reqForUserObj = ContactHelper.getUser((com.ca.usm.user.security.authentication.IAuthenticate)null,
				reqForUserID, true, false);
		if (reqForUserObj != null) {
			String assigneeID = null;
			User managerObj = reqForUserObj.getManager();
			int i=1;
			while(i< managerLevel && managerObj != null){
				managerObj = managerObj.getManager();
				i++;
			};
			if (managerObj != null) {
				assigneeID = managerObj.getUserID();
			} else {
				assigneeID = Request.getDefaultUser(reqObj.getDomain());
				log.debug("Cannot find manager at level "+managerLevel+" for this policy.Assigning pending action to default user "+assigneeID);
			}
			// Goes through the nine-argument addWorkflowPendingAction, so the chosen manager or
			// default user is validated there as an active user or group.
			RequestPendingAction rpa = addWorkflowPendingAction(reqObj.getRequestID(),
					objectType, objectID, groupID, workItemID,
					processInstanceID, assigneeID, descriptionsStr, approvalProcessType);
			return rpa;
		}
		return null;
	}
	
	private RequestPendingAction addPendingActionToManager(String descriptionsStr, Request reqObj, int objectType, int objectID, int groupID, String workItemID, String processInstanceID, int approvalProcessType) 
		throws Exception, WebServiceException, ContentAccessDeniedException, ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException {
		// Level 1 is the direct manager of the requested-for user.
		return addPendingActionToManager(1,descriptionsStr,reqObj,objectType,objectID,groupID,workItemID,processInstanceID,approvalProcessType);
	}
	
	/**
	 * Break the user string, create objects and add the pending actions
	 */
	private List<RequestPendingAction> addPendingActionToMultipleUsers(
			String usersStr, String descriptionsStr, String workItemID,
			String processInstanceID, int requestID, int objectType, int offeringID,
			int groupID, int approvalProcessType) throws WebServiceException, ContentAccessDeniedException, ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException, Exception {
		// Pairs users with descriptions by position after splitting both on ';'. Users "a;b;c"
		// with descriptions "x;y" give a→x, b→y and c→"". Java's split drops trailing empty
		// tokens, so "a;b;" yields two users, while ";a" yields an empty first user ID. Tokens are
		// not trimmed, so "a; b" assigns " b". The list may contain nulls from the "manager" path.
		ArrayList<RequestPendingAction> rpaList = new ArrayList<RequestPendingAction>();

		if (usersStr != null && usersStr.trim().length() > 0) {
			String users[] = usersStr.split(";");
			String descriptions[] = {""};
			if(!Util.isEmpty(descriptionsStr))
				descriptions = descriptionsStr.split(";");
			String description = "";
			int descsLen = descriptions.length;
			for (int i = 0; i < users.length; i++) {
				description = (descsLen>i)?descriptions[i]:"";
				rpaList.add(addWorkflowPendingAction(requestID, objectType,
						offeringID, groupID, workItemID, processInstanceID,
						users[i], description,  approvalProcessType));
			}
		}

		return rpaList;
	}
	/**
	 * Break the user string, create objects and add the pending actions
	 */
	private List<RequestPendingAction> addPendingActionToMultipleUsers(
			String usersStr, String descriptionsStr, String workItemID,
			String processInstanceID, int requestID, int objectType, int offeringID,
			int groupID, int approvalProcessType, int sequence) throws WebServiceException, ContentAccessDeniedException, ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException, Exception {
		// Identical pairing rules to the overload above; the only difference is that the sequence
		// is forwarded to each assignment.
		ArrayList<RequestPendingAction> rpaList = new ArrayList<RequestPendingAction>();

		if (usersStr != null && usersStr.trim().length() > 0) {
			String users[] = usersStr.split(";");
			String descriptions[] = {""};
			if(!Util.isEmpty(descriptionsStr))
				descriptions = descriptionsStr.split(";");
			String description = "";
			int descsLen = descriptions.length;
			for (int i = 0; i < users.length; i++) {
				description = (descsLen>i)?descriptions[i]:"";
				rpaList.add(addWorkflowPendingAction(requestID, objectType,
						offeringID, groupID, workItemID, processInstanceID,
						users[i], description,  approvalProcessType,sequence));
			}
		}

		return rpaList;
	}
	
	RequestPendingAction addWorkflowPendingAction(int requestID, int objectType, int objectID, int objectGroupID, String workItemID, String processInstanceID, String userID, String description) 
	throws WebServiceException, ContentAccessDeniedException, ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException, Exception{
		// Defaults the approval process type to 0, so the work item ID decides the recorded
		// pending-action type.
		return addWorkflowPendingAction(requestID, objectType, objectID, objectGroupID, workItemID, processInstanceID, userID, description, 0);
	}
	
	/**
	 * Creates one pending action on a request for a user, a group or the literal "manager".
	 * Compared with the nine-argument variant, an empty work item ID with no usable message-id
	 * header becomes "SYNC", and the sequence reaches assignApprovalPendingActionToUser only on
	 * the offering-to-user path. May return null when the manager path finds no requested-for
	 * user.
	 */
	RequestPendingAction addWorkflowPendingAction(int requestID, int objectType, int objectID, int objectGroupID, String workItemID, String processInstanceID, String userID, String description, int approvalProcessType, int sequence) 

	throws WebServiceException, ContentAccessDeniedException, ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException, Exception{
	
		BillingManager.getBillingDB();
		CommonDB.getDB();
		LoggedInUser loggedInUserObj = Util.getRequestUser();

		Request reqObj = Request.getRequest(requestID);
		if (reqObj == null) {
			throw new ItemNotFoundException("Request, " + requestID
					+ ", not found");
		}
		// The recorded type is 4 when the approval process type is 4, 3 when no work item ID was
		// supplied, and 2 otherwise; the approval process check wins, so a type 4 process keeps an
		// empty work item ID.
		int reqPendingActionType = 2;

		if(approvalProcessType == 4){
			reqPendingActionType = 4;
		}else if( Util.isEmpty(workItemID)){
			// Get workItemID from MessageContext.
			 reqPendingActionType = 3;
			// Reads the MIME headers of the SOAP request currently being served. Only the first
			// message-id value is used.
			MessageContext mc = MessageContext.getCurrentContext();
			MimeHeaders mh = mc.getRequestMessage().getMimeHeaders();
			String mhStr[] = mh.getHeader("message-id");
			if(mhStr != null){
				if(log.isDebugEnabled())log.debug("Message ID in catalog"+mhStr[0]);
				if(!Util.isEmpty(mhStr[0])){
					workItemID = mhStr[0];
				}else{
					workItemID = "SYNC";
				}
			}else{
				workItemID = "SYNC";
			}
		}

		// Assignee resolution order: an active user, then an application or global group, then the
		// literal "manager". Anything else throws InvalidUserException before the target object is
		// even checked.
		User userObj = ContactHelper.getActiveUser(userID);
		boolean assignedToUser = false;
		String groupID ="";
		if (userObj != null) {
			assignedToUser = true;
		} else{
			if(isEEMGroupExists(userID)){
			groupID =userID; 
			}
			else
				if (!userID.equals("manager")){ // throw invalid user exception only if the assigning to rpa is not to be manager
					throw new InvalidUserException("Invalid User/Group:"+userID+" does not exist in users or groups");
			}
		}

		RequestPendingAction rpa = null;

		// Type 1 targets an offering group and type 2 a line item; the ID is validated against the
		// request before any assignment is made.
		if (objectType == 1) {
			// Verify that the offeringID is valid
			if (!reqObj.isValidRequestOffering(objectID, objectGroupID)) {
				throw new ItemNotFoundException("Request Offering Id="
						+ objectID + " with Group Id=" + objectGroupID
						+ " not found in request," + requestID);

			}
			if(assignedToUser){
			
			rpa = reqObj.assignApprovalPendingActionToUser(loggedInUserObj, objectID,
					objectGroupID, workItemID, processInstanceID, userID,
					reqPendingActionType, description, sequence);
			
			}else if(!groupID.equals("")){
					rpa = reqObj.assignApprovalPendingActionToGroup(loggedInUserObj, objectID,
							objectGroupID, workItemID, processInstanceID, groupID,
							reqPendingActionType, description);
					
				}else if(userID.equals("manager")){
						// The manager path always uses the direct manager. The assignee it finds
						// is created through the nine-argument variant, so the sequence is not
						// carried along.
						rpa = addPendingActionToManager(description,reqObj,objectType, objectID,objectGroupID,workItemID,processInstanceID,approvalProcessType);
				}
		} else if (objectType == 2) {
			if (!reqObj.isValidRequestItem(objectID)) {
				throw new ItemNotFoundException("Request Item Id=" + objectID
						+ " not found in request," + requestID);
			}
			if(assignedToUser){
			rpa = reqObj.assignFulfillmentPendingActionToUser(loggedInUserObj,
					objectID, workItemID, processInstanceID, userID,
					reqPendingActionType, description);
			}else if(!groupID.equals("")){
				rpa = reqObj.assignFulfillmentPendingActionToGroup(loggedInUserObj,
						objectID, workItemID, processInstanceID, groupID,
						reqPendingActionType, description);
			}else if(userID.equals("manager")){
				rpa = addPendingActionToManager(description,reqObj,objectType, objectID,objectGroupID,workItemID,processInstanceID,approvalProcessType);
			}
		}else{
			throw new InvalidFormatException(
					"Invalid parameter objectType="
							+ objectType
							+ ". It can only be 1 for specifying Offering ID or  2 for Request Item ID.");
		}
		
		// Null when the "manager" path cannot find the requested-for user.
		return rpa;
	}
	
	/**
	 * Same resolution and assignment rules as the sequence variant, with two differences: it has
	 * no sequence, and when the work item ID is empty and no non-empty message-id header is
	 * present, the work item ID stays empty instead of becoming "SYNC".
	 */
	RequestPendingAction addWorkflowPendingAction(int requestID, int objectType, int objectID, int objectGroupID, String workItemID, String processInstanceID, String userID, String description,int approvalProcessType) 

	throws WebServiceException, ContentAccessDeniedException, ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException, Exception{
		BillingManager.getBillingDB();
		CommonDB.getDB();
		LoggedInUser loggedInUserObj = Util.getRequestUser();

		Request reqObj = Request.getRequest(requestID);
		if (reqObj == null) {
			throw new ItemNotFoundException("Request, " + requestID
					+ ", not found");
		}
		int reqPendingActionType = 2;

		if(approvalProcessType == 4){
			reqPendingActionType = 4;
		}else if( Util.isEmpty(workItemID)){
			// Get workItemID from MessageContext.
			 reqPendingActionType = 3;
			MessageContext mc = MessageContext.getCurrentContext();
			MimeHeaders mh = mc.getRequestMessage().getMimeHeaders();
			String mhStr[] = mh.getHeader("message-id");
			// Every MIME header is iterated, although the values are written only when trace
			// logging is enabled.
			Iterator ie = mh.getAllHeaders ();
			while (ie.hasNext ()) {
        		MimeHeader mhe = (MimeHeader) ie.next ();
        		if (log.isTraceEnabled()) log.trace ("MimeHeader of SOAP Request to AssignPendingAction Method:"+mhe.getName()+ "="+mhe.getValue());
        	}
			if(mhStr != null){
				if(log.isTraceEnabled())log.trace("Message ID (or WOrkitem_id as received by catalog"+mhStr[0]);
				if(!Util.isEmpty(mhStr[0])){
					workItemID = mhStr[0];
				}
			}
		}

		User userObj = ContactHelper.getActiveUser(userID);
		boolean assignedToUser = false;
		String groupID ="";
		if (userObj != null) {
			assignedToUser = true;
		} else{
			if(isEEMGroupExists(userID)){
			groupID =userID; 
			}
			else
				if (!userID.equals("manager")){ // throw invalid user exception only if the assigning to rpa is not to be manager
					throw new InvalidUserException("Invalid User/Group:"+userID+" does not exist in users or groups");
			}
		}

		RequestPendingAction rpa = null;

		if (objectType == 1) {
			// Verify that the offeringID is valid
			if (!reqObj.isValidRequestOffering(objectID, objectGroupID)) {
				throw new ItemNotFoundException("Request Offering Id="
						+ objectID + " with Group Id=" + objectGroupID
						+ " not found in request," + requestID);

			}
			if(assignedToUser){
			rpa = reqObj.assignApprovalPendingActionToUser(loggedInUserObj, objectID,
					objectGroupID, workItemID, processInstanceID, userID,
					reqPendingActionType, description);
			}else if(!groupID.equals("")){
					rpa = reqObj.assignApprovalPendingActionToGroup(loggedInUserObj, objectID,
							objectGroupID, workItemID, processInstanceID, groupID,
							reqPendingActionType, description);
					
				}else if(userID.equals("manager")){
						rpa = addPendingActionToManager(description,reqObj,objectType, objectID,objectGroupID,workItemID,processInstanceID,approvalProcessType);
				}
		} else if (objectType == 2) {
			if (!reqObj.isValidRequestItem(objectID)) {
				throw new ItemNotFoundException("Request Item Id=" + objectID
						+ " not found in request," + requestID);
			}
			if(assignedToUser){
			rpa = reqObj.assignFulfillmentPendingActionToUser(loggedInUserObj,
					objectID, workItemID, processInstanceID, userID,
					reqPendingActionType, description);
			}else if(!groupID.equals("")){
				rpa = reqObj.assignFulfillmentPendingActionToGroup(loggedInUserObj,
						objectID, workItemID, processInstanceID, groupID,
						reqPendingActionType, description);
			}else if(userID.equals("manager")){
				rpa = addPendingActionToManager(description,reqObj,objectType, objectID,objectGroupID,workItemID,processInstanceID,approvalProcessType);
			}
		}else{
			throw new InvalidFormatException(
					"Invalid parameter objectType="
							+ objectType
							+ ". It can only be 1 for specifying Offering ID or  2 for Request Item ID.");
		}
		
		return rpa;
	}

	public boolean sendRequestEmail(int requestId, boolean includeRequestDetails,
			String emailFromAddress, String emailFromName, String emailFromUserId, String emailTo, String emailCC, String emailBCC, String emailSubject, String emailMessage) 
	throws ItemNotFoundException, ContentAccessDeniedException, AddressException, SendFailedException, IOException, Exception {
		// Sends for the whole request: item ID -1, not triggered by an email action, and request
		// data built from the request itself.
		return sendRequestEmail(requestId, -1, includeRequestDetails, emailFromAddress, emailFromName, emailFromUserId, emailTo, emailCC, emailBCC, emailSubject, emailMessage, false, null);
	}
	
	/**
	 * Merges the mail fields with the request fields, resolves placeholders through EmailParser,
	 * appends request details to the body, sends the mail and returns true. On duplicate keys
	 * request data overrides mail data, and the parsed mail fields override both. A failure
	 * surfaces as an exception, never as false.
	 */
	public boolean sendRequestEmail(int requestId, int requestItemId, boolean includeRequestDetails,
			String emailFromAddress, String emailFromName, String emailFromUserId, String emailTo, 
			String emailCC, String emailBCC, String emailSubject, String emailMessage, boolean isFromEmailAction,
			Map<String, String> requestData) 
	throws ItemNotFoundException, ContentAccessDeniedException, AddressException, SendFailedException, IOException, Exception {
		Request reqObj = Request.getRequest(requestId);
		
		//Check request ID is valid or not
		if (reqObj == null) {
			throw new ItemNotFoundException("Request, " + requestId
					+ ", not found");
		}
		
		EmailRequest email = new EmailRequest();
		
		Map<String, String> reqEmailData = new HashMap<String, String>();
		
		Map<String, String> mailData = email.getMailData(reqObj, emailFromAddress, emailFromName, emailFromUserId, emailTo, emailCC, emailBCC, emailSubject, emailMessage);
		// Request data supplied by the caller is used as given, without an http_link_user entry.
		// When it is built here, emailTo must be non-null. For example, "a@x;b@y" or a missing
		// email_to gives an empty http_link_user; otherwise the entry copies email_to.
		if(requestData == null){
			requestData = email.getRequestData(reqObj, requestItemId, includeRequestDetails);
					if(emailTo.contains(";") || requestData.get("email_to") == null){
						requestData.put("http_link_user", "");
					}else{
						requestData.put("http_link_user", requestData.get("email_to"));
					}
		}
		reqEmailData.putAll(mailData);
		reqEmailData.putAll(requestData);

		// The request data must hold a "domain" entry, because its value is dereferenced directly.
		// It selects both the PDA flag and the send_self_email setting.
		String domain = requestData.get("domain").toString();
		boolean pdaEnabled = PDAHelper.isPDAEnabled(domain);
		
		reqEmailData.put("pda_enabled", String.valueOf(pdaEnabled));
		reqEmailData.put("server_url", Util.getServerURL());
		
		// Unless the domain's catalog configuration enables send_self_email, this comma-separated
		// list is passed through Util.removeString with the current request user ID, and the
		// result is stored in its place.
		String completedRPAUsers = reqEmailData.get("completed_rpa_users_and_groups");
		if(!Util.isEmpty(completedRPAUsers)){
			String completedUser = "";
			completedUser = Util.getRequestUserID();
			BillingConfig config = new BillingConfig();
			if(!config.isCatalogConfigurationEnabled(domain, "request", "send_self_email")){
				completedRPAUsers = Util.removeString(completedRPAUsers, completedUser, ',');
				reqEmailData.put("completed_rpa_users_and_groups", completedRPAUsers);
			}
		}
		
				
		EmailParser emailParser = new EmailParser();
		// The parser receives only the mail fields as templates but the whole merged map as
		// values, so placeholders can draw on request data, the PDA flag and the server URL.
		mailData = emailParser.parseEmailProperties(mailData, reqEmailData);
		
		mailData = email.postValidate(mailData);
		reqEmailData.putAll(mailData);
		
		//Take the parsed email body, add the request details to it
		//and call the email method
		String emailMsg = mailData.get("email_option_5_body");
		// The caller's emailMessage is replaced by the parsed body before the request details are
		// added, so the original argument reaches the mail only through the template parsing.
		emailMessage = emailMsg;
		emailMessage = email.getEmailMessage(reqObj, requestItemId, includeRequestDetails, emailMessage);
		reqEmailData.put("email_option_5_body", emailMessage);	
		email.sendRequestEmail(reqEmailData);
		
			email.Uninitialize();
			
		return true;
	}
	
	protected boolean validateAccessControl(LoggedInUser usrObj, Request reqObj, int status) throws WebServiceException, ContentAccessDeniedException, ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException, CommonException, Exception{
		// Returns true whenever RequestValidator.validate returns normally, so a denial can only
		// reach the callers as an exception thrown by the validator.
		RequestValidator validator = new RequestValidator();
		validator.validate(reqObj,usrObj,status);
		return true;
	}

	/**
	 * Returns only 2 or 4, or throws. A target of 4000 requires a current 3000 and gives 4. A
	 * current 5000 accepts any other target. From 200–399 the target must be 200–999 or 3000–3999,
	 * and from 400–999 it must be 400–999, 3000–3999 or exactly 4; both of these ranges also
	 * require an approval process of 1, 2 or 3. From 1000–1999 the target must be 1000–2000 or
	 * 3000–3999. Any other current status is rejected, including 2000 and 3000 itself.
	 */
	protected int validateServiceStatus(int status, int offApprovalProcess, int currentStatus) throws ContentAccessDeniedException{
		int validateResult;
		// If the new status is Resume (4000), the current status must be Hold (3000).
		if(status == 4000){
			if (currentStatus == 3000) {
				validateResult = 4;
			} else {
				throw new ContentAccessDeniedException(
						"Current request line item status, " + currentStatus
								+ ", is not in the Hold Range. ");
			}
		} else if (currentStatus == 5000) {
			// A cancelled item passes validation.
			validateResult = 2;
		} else {
			// Example: current 250, target 500 and approval process 2 gives 2; the same move with
			// approval process 0 throws the No Approval/System Approval message.
			if (currentStatus >= 200
					&& currentStatus < 400) {
				validateResult = 2;
				// When the request offering is in submitted state, to update
				// it, the new status must lie within submitted or approval
				// state i.e. >= 200 and < 1000, or within hold state.
				if (offApprovalProcess == 3
						|| offApprovalProcess == 2
						|| offApprovalProcess == 1) {
					if (!((status >= 200 && status < 1000) || (status >= 3000 && status < 4000))) {

						throw new ContentAccessDeniedException(
								"Current request line item status, "
										+ currentStatus
										+ ", lies in Submitted range. New status must lie in the Submitted or Approval range: "
										+ 200
										+ " - "
										+ 999);
					}
				} else {
					throw new ContentAccessDeniedException(
							"Current request line item status, " + currentStatus
									+ ", lies in Submitted range."
									+ " User is not allowed to update status when offering is of type "
									+ "No Approval/System Approval");
				}
			} else if (currentStatus >= 400
					&& currentStatus < 1000) {
				validateResult = 2;
				// When the request offering is in approved state, to update
				// it, the new status must also lie within approved state i.e.
				// >= 400 and < 1000, or within hold state.
				if (offApprovalProcess == 3
						|| offApprovalProcess == 2
						|| offApprovalProcess == 1) {
					if (!((status >= 400 && status < 1000) 
							|| (status >= 3000 && status < 4000)
							|| (status == 4))) {

						throw new ContentAccessDeniedException(
								"Current request line item status, "
										+ currentStatus
										+ ", lies in Approval range. New status must lie in the Approval range: "
										+ 400
										+ " - "
										+ 999);
					}
				} else {
					throw new ContentAccessDeniedException(
							"Current request line item status, " + currentStatus
									+ ", lies in Approval range."
									+ " User is not allowed to update status when offering is of type "
									+ "No Approval/System Approval");
				}
			} else if (currentStatus >= 1000
					&& currentStatus < 2000) {

				// The fulfillment range ignores the approval process. Example: current 1500 moving
				// to 2000 or 3100 gives 2, while moving to 800 throws.
				validateResult = 2;
				// When the request offering is in fulfillment state, to update
				// it, the new status must lie within fulfillment state i.e.
				// >= 1000 and <= 2000, or within hold state.
				if (!((status >= 1000 && status <= 2000) || (status >= 3000 && status < 4000))) {

					throw new ContentAccessDeniedException(
							" Current request line item status, " + currentStatus
									+ ", lies is in Fulfillment range."
									+ " New status," + status
									+ ", must be Fulfilled("
									+ 2000
									+ ") or lie in the Fulfillment range: "
									+ 1000
									+ " - "
									+ 1999);
				}

			} else {
				throw new ContentAccessDeniedException(
						" Current request line item status is "
								+ currentStatus
								+ ". User is "
								+ "allowed to update status only when current status of offering is in "
								+ "Submitted, Approval or Fulfillment range.");
			}
		}

		return validateResult;
	}
	
	public Iterator<?> getRequestPendingActionsByOfferingId(
			int requestItemID) throws ItemNotFoundException, Exception{
		SubscriptionDetails subDetailObj = null;
		Iterator<?> pendingActionsItr = null;
		// Get the request offering pertaining to this request item ID.
		subDetailObj = SubscriptionDetails
				.getSubscriptionDetails(requestItemID);
		if (subDetailObj != null) {
			int requestID = subDetailObj.getRequestID();
			int offeringID = subDetailObj.getOfferingID();
			int offeringGroupID = subDetailObj.getGroupID();
			pendingActionsItr = RequestPendingAction.getRequestPendingActionsByOfferingId(requestID, offeringID, offeringGroupID);
		}else {
			throw new ItemNotFoundException("Subscription/Request Line Item, "
					+ requestItemID + " not found");
		}
		return pendingActionsItr;
	}
	
	/**
	 * Commits billing before common. If either commit fails, both databases are rolled back, the
	 * error is logged and an exception wrapping the cause is thrown.
	 */
	public void commitTransaction() throws Exception{
		BillingDB billingDB = null;
		CommonDB commonDB = null;

		try{
			billingDB = BillingManager.getBillingDB();
			commonDB = CommonDB.getDB();
			billingDB.commit();
			commonDB.commit();
		} catch (Exception ex) {
			log.error("SOAPREQ010", ex);
			if (billingDB != null)
				billingDB.rollback();
			if (commonDB != null)
				commonDB.rollback();
			throw new Exception(
					"Exception occurred while commiting the database transaction", ex);
		}
	}

	/**
	 * Rolls back both databases and only logs failures, so it never throws to the caller.
	 */
	public void rollbackTransaction(){
		BillingDB billingDB = null;
		CommonDB commonDB = null;

		try{
			billingDB = BillingManager.getBillingDB();
			commonDB = CommonDB.getDB();
			
			if (billingDB != null)
				billingDB.rollback();
			if (commonDB != null)
				commonDB.rollback();
		} catch (Exception ex) {
			log.error("SOAPREQ010", ex);

		}
	}

	private boolean isEEMGroupExists(String groupId){
		// The application group check runs first and the global group check runs only when it
		// fails; the two sets are not distinguished afterwards.
		return EiamAuthHelper.isAppGroupExists(groupId)
		|| EiamAuthHelper.isGlobalGroupExists(groupId);
	}

	//Checks if the pending action type is correct for the current request item status
	void validateAssignPendingActionStatus(int pendingActionType, int requestItemStatus) throws InvalidFormatException{
		// Type 1 requires a status of 400–999 and type 2 a status of 1000–1999; any other type
		// passes unchecked. For example, type 2 at 2000 is rejected here but accepted by
		// validateUpdateRequestItemStatus.
		if(pendingActionType == 1 && ! isInApprovalRange(requestItemStatus)){
			throw new InvalidFormatException("Invalid combination of pending action type and request item status.");
		}else if(pendingActionType == 2 && !isInFulfillmentRange(requestItemStatus)){
			throw new InvalidFormatException("Invalid combination of pending action type and request item status.");
		}
	}
	
	//Checks if the pending action type is correct for the current request item status
	void validateUpdateRequestItemStatus(int pendingActionType, int requestItemStatus) throws InvalidFormatException{
		// Looser than the assignment check: both types also accept 3000–4000, and type 2 also
		// accepts exactly 2000. For example, type 1 at 3500 passes, and type 1 at 1200 throws.
		if(pendingActionType == 1 && ! isInApprovalRange(requestItemStatus) && !isHoldResume(requestItemStatus)){
			throw new InvalidFormatException("Invalid combination of pending action type and request item status.");
		}else if(pendingActionType == 2 && !isInFulfillmentRange(requestItemStatus) && !isHoldResume(requestItemStatus) && requestItemStatus != 2000){
			throw new InvalidFormatException("Invalid combination of pending action type and request item status.");
		}
	}
	
	//Checks if the request status lies within approval range
	private boolean isInApprovalRange(int requestItemStatus){
		// The Submitted range 200–399 is excluded, so an approval-type action cannot be assigned
		// while a line item is only submitted.
		return (requestItemStatus >= 400 && requestItemStatus < 1000);
	}
	
	//Checks if the request status lies within hold-resume range
	private boolean isHoldResume(int requestItemStatus){
		// Both ends are inclusive, so 4000 counts as hold/resume here, while validateServiceStatus
		// treats only 3000–3999 as a hold target.
		return (requestItemStatus >= 3000 && 
				requestItemStatus <= 4000);
	}
	
	//Checks if the request status lies within fulfillment range
	private boolean isInFulfillmentRange(int requestItemStatus){
		return (requestItemStatus >= 1000 && requestItemStatus < 2000);
	}
	
	/**
	 * Assigns the request pending action and updates the request item status in USM.
	 * Also completes the activity pending action for the state transition.
	 */
	public RequestPendingAction assignPendingAction(int pendingActionType, int requestItemID, int requestItemStatus, Approver approver, String pendingActionDescriptions, String workItemID, String processInstanceID, int approvalProcessType, int sequence) throws ContentAccessDeniedException, ItemNotFoundException, PropertyNotSetException, InvalidFormatException, Exception{
		
		
		log.info("processInstanceID="+processInstanceID+"workItemID="+workItemID);
		
		// Collects the actions created for one approver; only the first is returned at the end.
		Iterator<?> rpaItr = null;
		List<RequestPendingAction> rpaList = new ArrayList<RequestPendingAction>();
		
		SubscriptionDetails subDetailObj = SubscriptionDetails
		.getSubscriptionDetails(requestItemID);
		
		String requestDomain = "";
	
		if (subDetailObj != null) {
			requestDomain = subDetailObj.getDomain();
		} 
		
		if (subDetailObj == null) {
			throw new ItemNotFoundException("Could not find request item with id:"+requestItemID);
		}
		// The line item has already been checked above, so this tenant always belongs to an
		// existing request item.
		Tenant reqTenant = TenantHelper.getTenant(requestDomain);
		
		//If discrete request is enabled after pending fulfillment, then do the state check and get the pending action type accordingly
		if (DiscreteRequest.isDiscreteEnabledAfterPendingFulfillment(reqTenant)) {

			// With discrete requests enabled after pending fulfillment, the caller's type is kept
			// and checked against the status. Otherwise DiscreteRequest derives the type from the
			// status and the tenant, and the argument is overwritten.
			validateAssignPendingActionStatus(pendingActionType, requestItemStatus);
			
		}else{
			pendingActionType = DiscreteRequest.correctPendingActionType(requestItemStatus, reqTenant);
		}
				
		int requestID = subDetailObj.getRequestID();
		
		Request reqObj = Request.getRequest(requestID);
		
		switch (pendingActionType) {
		
		case 1: {

			// The offering group's existing pending actions are read before new ones are added,
			// and this iterator is what the status update later receives.
			rpaItr = getRequestPendingActionsByOfferingId(requestItemID);

			// A manager approver is resolved through the level-walking helper with the offering as
			// the object. Any other approver's ID is treated as a semicolon-separated list and
			// goes through the sequence variant, which applies the manager and default-user
			// fallbacks. The approver type must be non-null for this comparison.
			if(approver.getApproverType().equals("manager")){
				
				rpaList.add(addPendingActionToManager(approver.getLevel(), pendingActionDescriptions,reqObj,pendingActionType, subDetailObj.getOfferingID(),
						 subDetailObj.getGroupID(), workItemID,
						processInstanceID, approvalProcessType));
			}else{
				
				rpaList = addWorkflowPendingAction(requestItemID,
						approver.getApproverId(), pendingActionDescriptions,
						pendingActionType, workItemID, processInstanceID, approvalProcessType, sequence);
			}
			// The status update runs after the assignment, so an assignment that fails leaves the
			// status unchanged.
			updateRequestOfferingStatus(requestItemID, requestItemStatus,
					rpaItr);

			break;
		}

		case 2: {

			rpaItr = getRequestPendingActionsByRequestItemId(requestItemID);

			if(approver.getApproverType().equals("manager")){
				
				// For fulfillment the line item's own ID is the object, matching the type 2
				// convention used by the line-item pending-action lookup.
				rpaList.add(addPendingActionToManager(approver.getLevel(), pendingActionDescriptions,reqObj,pendingActionType, subDetailObj.getID(),
						 subDetailObj.getGroupID(), workItemID,
						processInstanceID,approvalProcessType));
			}else{
				rpaList = addWorkflowPendingAction(requestItemID, approver
						.getApproverId(), pendingActionDescriptions,
						pendingActionType, workItemID,
						processInstanceID, approvalProcessType);
			}
			updateRequestItemRowStatus(requestItemID, requestItemStatus,
					rpaItr, Util.getRequestUser());

			break;

		}
		default:
			throw new InvalidFormatException("Invalid pending action type.");
		}
		// Entries can be null, for example when the manager path finds no requested-for user, so a
		// single null entry makes this method return null. When several actions were created, the
		// extra ones are logged and only the first is returned.
		if(rpaList.size() == 1){
			return rpaList.get(0);
		}else if(rpaList.size() > 1){
			//There should not be more than 1 pending action assigned for a single approver object
			log.error("More than one pending action assigned for approver:"+approver+":"+rpaList);
			return rpaList.get(0);
		}else{
			return null;
		}
	}
	
	
	/**
	 * Same flow as the sequence overload, with two differences. The tenant lookup and the type
	 * check run before the line-item null check, so a missing item is looked up under an empty
	 * domain first. The non-manager path uses the seven-argument variant, which records the
	 * line-item ID as the process instance ID; the manager path keeps the processInstanceID passed
	 * in.
	 */
	public RequestPendingAction assignPendingAction(int pendingActionType, int requestItemID, int requestItemStatus, Approver approver, String pendingActionDescriptions, 
			String workItemID, String processInstanceID, int approvalProcessType)
	throws ContentAccessDeniedException, ItemNotFoundException, PropertyNotSetException, InvalidFormatException, Exception{
		
		Iterator<?> rpaItr = null;
		List<RequestPendingAction> rpaList = new ArrayList<RequestPendingAction>();
		
		SubscriptionDetails subDetailObj = SubscriptionDetails.getSubscriptionDetails(requestItemID);
		
		String requestDomain = "";
	
		if (subDetailObj != null) {
			requestDomain = subDetailObj.getDomain();
		} 
		
		// requestDomain is still empty here when the line item is missing; the
		// ItemNotFoundException comes only after the type handling below.
		Tenant reqTenant = TenantHelper.getTenant(requestDomain);
		
		//If discrete request is enabled after pending fulfillment, then do the state check and get the pending action type accordingly
		if (DiscreteRequest.isDiscreteEnabledAfterPendingFulfillment(reqTenant)) {

			validateAssignPendingActionStatus(pendingActionType, requestItemStatus);
			
		}else{
			pendingActionType = DiscreteRequest.correctPendingActionType(requestItemStatus, reqTenant);
		}
				
		if (subDetailObj == null) {
			throw new ItemNotFoundException("Could not find request item with id:"+requestItemID);
		}
		int requestID = subDetailObj.getRequestID();
		Request reqObj = Request.getRequest(requestID);
		
		switch (pendingActionType) {
		
		case 1: {

			rpaItr = getRequestPendingActionsByOfferingId(requestItemID);

			if(approver.getApproverType().equals("manager")){
				
				rpaList.add(addPendingActionToManager(approver.getLevel(), pendingActionDescriptions,reqObj,pendingActionType, subDetailObj.getOfferingID(),
						 subDetailObj.getGroupID(), workItemID,
						processInstanceID, approvalProcessType));
			}else{
				
				rpaList = addWorkflowPendingAction(requestItemID,
						approver.getApproverId(), pendingActionDescriptions,
						pendingActionType, workItemID, processInstanceID, approvalProcessType);
			}
			updateRequestOfferingStatus(requestItemID, requestItemStatus,
					rpaItr);

			break;
		}

		case 2: {

			rpaItr = getRequestPendingActionsByRequestItemId(requestItemID);

			if(approver.getApproverType().equals("manager")){
				
				rpaList.add(addPendingActionToManager(approver.getLevel(), pendingActionDescriptions,reqObj,pendingActionType, subDetailObj.getID(),
						 subDetailObj.getGroupID(), workItemID,
						processInstanceID,approvalProcessType));
			}else{
				rpaList = addWorkflowPendingAction(requestItemID, approver
						.getApproverId(), pendingActionDescriptions,
						pendingActionType, workItemID,
						processInstanceID, approvalProcessType);
			}
			updateRequestItemRowStatus(requestItemID, requestItemStatus,
					rpaItr, Util.getRequestUser());

			break;

		}
		default:
			throw new InvalidFormatException("Invalid pending action type.");
		}
		if(rpaList.size() == 1){
			return rpaList.get(0);
		}else if(rpaList.size() > 1){
			//There should not be more than 1 pending action assigned for a single approver object
			log.error("More than one pending action assigned for approver:"+approver+":"+rpaList);
			return rpaList.get(0);
		}else{
			return null;
		}
	}
	
	/**
	 * Takes a semicolon-separated list of users or groups and returns the IDs of the actions
	 * created, joined by ';'. For example, one action for user u1 and one for group g1 give
	 * "u1;g1", and no non-null action gives "". A pending action type of -1 asks for the type to
	 * be derived.
	 */
	public String assignPendingAction(int pendingActionType, int requestItemID,
			int requestItemStatus, String pendingActionUsersOrGroups,
			String pendingActionDescriptions, String workItemID, String processInstanceID,
			int approvalProcessType)
			throws ContentAccessDeniedException, ItemNotFoundException,
			PropertyNotSetException, InvalidFormatException, Exception {

		Iterator<?> rpaItr = null;
		List<RequestPendingAction> rpaList = new ArrayList<RequestPendingAction>();
		
		SubscriptionDetails subDetailObj = SubscriptionDetails.getSubscriptionDetails(requestItemID);
		
		String requestDomain = "";
	
		if (subDetailObj != null) {
			requestDomain = subDetailObj.getDomain();
		} else{
			throw new ItemNotFoundException("Could not find request item with id:"+requestItemID);
		}
		
		Tenant reqTenant = TenantHelper.getTenant(requestDomain);
		
		// If discrete request is allowed for this tenant at this state, create a fulfillment rpa.
		if (pendingActionType != -1
				&& DiscreteRequest
						.isDiscreteEnabledAfterPendingFulfillment(reqTenant)) {

			validateAssignPendingActionStatus(pendingActionType, requestItemStatus);
			
		}else {
			if (DiscreteRequest.isDiscreteRequestAllowed(reqTenant,
					requestItemStatus)) {
				pendingActionType = 2;
			} else {
				pendingActionType = 1;
			}
		}
		
		switch (pendingActionType) {
		
		case 1: {

			rpaItr = getRequestPendingActionsByOfferingId(requestItemID);

			// Through the seven-argument variant, the process instance ID recorded on every action
			// created here is the line-item ID as a string.
			rpaList = addWorkflowPendingAction(requestItemID,
						pendingActionUsersOrGroups, pendingActionDescriptions,
						pendingActionType, workItemID, processInstanceID, approvalProcessType);

			updateRequestOfferingStatus(requestItemID, requestItemStatus,
					rpaItr);

			break;
		}

		case 2: {

			rpaItr = getRequestPendingActionsByRequestItemId(requestItemID);

			rpaList = addWorkflowPendingAction(requestItemID,
						pendingActionUsersOrGroups, pendingActionDescriptions,
						pendingActionType, workItemID,
						processInstanceID, approvalProcessType);

			updateRequestItemRowStatus(requestItemID, requestItemStatus,
					rpaItr, Util.getRequestUser());

			break;

		}
		default:
			throw new InvalidFormatException("Invalid pending action type.");
		}
		
		StringBuilder pendingActionUsers = new StringBuilder();
		
		for(RequestPendingAction rpa : rpaList){
			if(rpa == null){
				continue;
			}
			// Group actions have no user ID, so the group ID stands in for them; the trailing ';'
			// is removed after the loop.
			if(Util.isEmpty(rpa.getUserId())){
				pendingActionUsers.append(rpa.getGroupId());
			}else{
				pendingActionUsers.append(rpa.getUserId());
			}
			pendingActionUsers.append(";");
		}
		
		if(pendingActionUsers.length()>0){
			return pendingActionUsers.substring(0, pendingActionUsers.length()-1);
		}else{
		return "";
	}
	}
	
	/**
	 * Changes a line item's status without creating pending actions. An explicit type is validated
	 * with the looser update rules when the tenant enables discrete requests after pending
	 * fulfillment; -1, or the setting being off, derives the type from the status. Type 1 updates
	 * the whole offering group and type 2 a single row.
	 */
	public void updateRequestItemStatus(int pendingActionType, int requestItemID, int status)
	throws ContentAccessDeniedException, ItemNotFoundException,
	RemoteException, PropertyNotSetException, InvalidFormatException,
	Exception {
		SubscriptionDetails subDetailObj = SubscriptionDetails.getSubscriptionDetails(requestItemID);
		
		String requestDomain = "";
		if (subDetailObj != null) {
			requestDomain = subDetailObj.getDomain();
		} else{
			throw new ItemNotFoundException("Subscription/Request Line Item, "
					+ requestItemID + " not found");
		}
		
		Tenant reqTenant = TenantHelper.getTenant(requestDomain);
		
		// Validate the given pending action type, or derive it from the status.
		if(pendingActionType != -1 && DiscreteRequest.isDiscreteEnabledAfterPendingFulfillment(reqTenant)){
			
			validateUpdateRequestItemStatus(pendingActionType, status);
			
		}else{
			pendingActionType = DiscreteRequest.correctPendingActionType(status, reqTenant);
		}
		
			switch (pendingActionType) {
			
			case 1: {
				updateRequestOfferingStatus(requestItemID, status);
				break;

			}
			case 2: {
				updateRequestItemRowStatus(requestItemID, status);
				break;

			}
			default:
				throw new InvalidFormatException(
						"Invalid pending action type...");
			}
		
		// Commits both databases after the update, although the offering or row update has already
		// committed the billing database when it changed anything.
		commitTransaction();
		
	}
	
	/**
	 * Records a workflow process instance against a request and one of its line items, then
	 * commits both databases.
	 */
	public void addProcessInstance(int requestID, int subscriptionDetailID, String processInstanceID) 
	throws WebServiceException, ContentAccessDeniedException, ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException, Exception {
		
		// Get the request ID
		Request reqObj = Request.getRequest(requestID);
		if (reqObj == null) {
			throw new ItemNotFoundException("Request, " + requestID
					+ ", not found");

		}
		ObjectWorkflowInstance objWFInst = getObjectWFInstance(requestID, subscriptionDetailID, processInstanceID);
		objWFInst.save();
		
		commitTransaction();
	}

	public ObjectWorkflowInstance getObjectWFInstance(int requestID, int subscriptionDetailID, String processInstanceID) throws Exception, ItemNotFoundException{
		// The line item must belong to the given request. Its current status decides the type: 2
		// when discrete requests are allowed at that status and 1 otherwise.
		SubscriptionDetails subDetailObj = SubscriptionDetails.getSubscriptionDetails(subscriptionDetailID);
		if(subDetailObj == null){
			throw new ItemNotFoundException("Request Item, " + subscriptionDetailID + ", not found");
		}
		if(requestID != subDetailObj.getRequestID()){
			throw new ItemNotFoundException("Request Item, " + subscriptionDetailID + ", does not belong to Request: " + requestID);
		}
		
		int requestItemStatus = subDetailObj.getStatus();
		
		String buId = subDetailObj.getDomain();
		
		int pendingActionType = -1;
		if(DiscreteRequest.isDiscreteRequestAllowed(TenantHelper.getTenant(buId), requestItemStatus)){
			pendingActionType = 2;
		}else{
			pendingActionType = 1;
		}
		
		return new ObjectWorkflowInstance(requestID, subscriptionDetailID, pendingActionType, processInstanceID, 0, 1);
	}
	
	/**
	 * Both lookups read request_item_id from the ticket/request-item link table, matched either by
	 * ref_num or by persid.
	 */
	private final String SUB_QUERY_REF_NUM = "select * from usm_link_ticket_request_item where ref_num = ?";
	private final String SUB_QUERY_PERS_ID = "select * from usm_link_ticket_request_item where persid = ?"; 
	
	
	/**
	 * Resolves an external source object to a subscription and attaches a file link to it. Source
	 * type 200 treats sourceObjId as the subscription ID and fails with NumberFormatException when
	 * it is not numeric; 201 looks it up by ref_num and 202 by persid; any other type throws. A
	 * lookup that finds no row, or a request_item_id of 0, throws ItemNotFoundException.
	 */
	public void addAttachmentLinkToSubscription(String sessionId, String attachmentId, String attachmentFileName, 
            String attachmentDesc, String attachmentLink, String attachmentTimeStamp, int sourceTypeId, 
            String sourceObjId, String userId)
            throws Exception{
		
		if(log.isDebugEnabled()) log.debug("sessionId: " + sessionId + ", attachmentId: " + attachmentId + ", " + 
				"attachmentFileName: " + attachmentFileName + ", attachmentDesc: " + attachmentDesc + "," + 
				"attachmentLink: " + attachmentLink + ", attachmentTimeStamp: " + attachmentTimeStamp + ", " + 
				"sourceObjId: " + sourceObjId + ", sourceTypeId: " + sourceTypeId + ", userId: " + userId);
		
		LoggedInUser userObj = Util.getRequestUser();
		
		//Get the mapped subscription Id into usm.
		int subscriptionId = 0;
		String subscriptionQuery = null;
		List<String> queryParams = new ArrayList<String>();

		switch(sourceTypeId){
			case 200:
				//We are using the subscription id as is.
				subscriptionId = Integer.parseInt(sourceObjId);
				break;
			case 201:
				subscriptionQuery = SUB_QUERY_REF_NUM;
				queryParams.add(sourceObjId);
				break;
			case 202:
				subscriptionQuery = SUB_QUERY_PERS_ID;
				queryParams.add(sourceObjId);
				break;
			default:
				throw new Exception("Invalid sourceTypeId provided. sourceTypeId: " + sourceTypeId);
		}
		
		//If we have a subscription query, get the subscription Id from the mapping table
		if(subscriptionQuery != null){
			log.trace("Query database to fetch subscriptionId from the link table");
			CommonDB db = null;
			try{
				if(log.isDebugEnabled()) log.debug("subscriptionQuery: " + subscriptionQuery + ", queryParams: " + queryParams);
				db = CommonDB.getDB();
				// When several link rows match, the last one read wins. For example, rows with
				// request_item_id 11 then 12 give 12, and a null column falls back to 0.
				Iterator<?> iter = db.executeQuery(subscriptionQuery, queryParams);

				IDataObject obj = null;
				while (iter.hasNext()) {				
					obj = (IDataObject) iter.next(); // even if more than 1 exists, take the last
				}
				if(obj != null)
				subscriptionId = obj.getInteger("request_item_id", 0);
				
				if(log.isDebugEnabled()) log.debug("SubscriptionId returned from db: " + subscriptionId);
				
				if (subscriptionId == 0) {
					throw new ItemNotFoundException("No subscriptions available for the source object Id.");
				}
			}catch(ItemNotFoundException ex){
				throw ex;
			} catch (Exception ex) {
				log.error("Error while checking for event.", ex);
				throw new Exception("Error fetching subscriptionId.", ex);
			}finally{
				// The handle is released only if getDB succeeded, whether the lookup passed or
				// failed.
				if(db != null) CommonDB.freeDB();
			}

		}
		
		int internalSourceType = 100;
		 
		if(sourceTypeId == 200 ||
				sourceTypeId == 201 ||
				sourceTypeId == 202){
			// Only 200, 201 and 202 get past the switch above, so the type passed on to the
			// private method is 200.
			internalSourceType = 200;
		}
		
			log.trace("Calling core method to add attachment.");
			addAttachmentLinkToSubscription(userObj, sessionId, attachmentId, attachmentFileName, attachmentDesc, 
					attachmentLink, attachmentTimeStamp, internalSourceType, subscriptionId, userId);
		
	}
	
	private void addAttachmentLinkToSubscription(LoggedInUser userObj, String sessionId, String attachmentId, 
			String attachmentFileName, 
            String attachmentDesc, String attachmentLink, String attachmentTimeStamp, int internalSourceType, 
            int subscriptionId
			, String userId)
            throws Exception {
		// Creates a file asset under the request's root folder and records the attachment on the
		// request. If no root folder exists, nothing is created and no error is raised. Failures
		// while filling in or saving the asset are logged with their cause, and the caller
		// receives only a plain message.
		try {
			int requestId = 0;
			Request reqObj = null;
			SubscriptionDetails subscrDetailsObj = null;
			FolderAsset parentfolder = null;
			
				// The generic icon is used when the asset is first added; the specific icon is
				// chosen only once the MIME type is resolved below.
				String unknownIconUrl =  Icon.getIcon("unknown").getRelativeUrl();
				String unknownMimeType = "application/octet-stream";
				
				subscrDetailsObj = SubscriptionDetails.getSubscriptionDetails(subscriptionId);
				if(log.isDebugEnabled()) log.debug(subscrDetailsObj);
				
				if (subscrDetailsObj == null) {
					log.error("Subscription details not available for the input parameters. subscriptionId: " + subscriptionId);
					throw new Exception("Subscription details not available for the input parameters.");
				}
				
				requestId = subscrDetailsObj.getRequestID();
				reqObj = Request.getRequest(requestId);
				if(log.isDebugEnabled()) log.debug("RequestId from subscription obj: " + requestId);
				
				parentfolder = FolderAsset.getRoot(100, requestId, userObj); 
				if(log.isDebugEnabled()) log.debug("Parent Folder: " + parentfolder);
				
				if (parentfolder != null) {
					FileAsset fileAsset = null;
					
					// The ID prefix lets two attachments that share a file name coexist in the
					// same folder.
					attachmentFileName = createUniqueFileName(attachmentFileName, attachmentId);
					if(log.isDebugEnabled()) log.debug("attachmentFileName: " + attachmentFileName);
					
					try {
						
						// A ClassCastException means the name resolved to something that is not a
						// file, and a null means the name conflicts; both abort the attachment.
						fileAsset = (FileAsset) parentfolder.addAsset(false, attachmentFileName,unknownIconUrl, userObj);
						log.debug("File Asset: " + fileAsset);
						
	
						
						if(fileAsset == null){
							throw new Exception("Possible conflict with file name.");
						}
						
					} catch (ClassCastException ex) {
						log.error("Can not process uploaded file, conflict in filename with another folder.", ex);
						throw ex;
					} catch (Exception ex) {
						log.error("Can not process uploaded file, conflict in filename.", ex);
						throw ex;
					}
					try{
						fileAsset.setDescription(attachmentDesc);
						fileAsset.setUrl(attachmentLink);
						
						fileAsset.setObjectType(internalSourceType);

						if(!Util.isEmpty(userId)){
							fileAsset.setUserID(userId);
						}
						// The timestamp must match yyyy-MM-dd HH:mm:ss; a value that cannot be
						// parsed is only logged as a warning, and the modified date is not set
						// from it.
						if(!Util.isEmpty(attachmentTimeStamp)){
							try {									
								SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								Date date = format.parse(attachmentTimeStamp);
								GregorianCalendar calendar = new GregorianCalendar();
								calendar.setTime(date);								
								fileAsset.setModifiedDate(calendar);
							} catch(Exception e){
								if(log.isWarnEnabled()) log.warn("Invalid attachmentTimeStamp(" + attachmentTimeStamp + ") provided. Timestamp is ignored and current datetime is assigned.");
							}
						}

						if (subscrDetailsObj != null) {
							fileAsset.setAssetRef1(subscrDetailsObj.getOfferingID());
							fileAsset.setAssetSubscriptionId(subscrDetailsObj.getID());
						}
						
						//This method gets the mime type and icon url from the attachment filename
						Icon icon = Icon.getIcon(fileAsset.getName());
												
						// The icon is looked up by the stored file name, including its ID prefix.
						// Without a match the asset keeps the unknown icon and the type
						// application/octet-stream; a match replaces both.
						String mtype = (icon == null) ? unknownMimeType : icon.getMIMEType();
						fileAsset.setIcon(Icon.getIcon("unknown").getRelativeUrl());
						fileAsset.setMIMEType(mtype);
						
						if (icon != null) {
							fileAsset.setIcon(icon.getRelativeUrl());
						}
						
						fileAsset.setIsSystem(false);
						log.trace("Saving file asset.");
						fileAsset.save(userObj);
						
						// The request is saved with the new asset and the action "Added", so the
						// attachment is recorded on the request as well as in the folder.
						reqObj.setLoggedInUser(userObj);
						reqObj.setFileasset(fileAsset);
						reqObj.setAttachmentAction("Added");
						log.trace("Saving request object.");
						reqObj.save();
	
					} catch (Exception ex) {
						log.error("Could not save File Asset.", ex);
						throw new Exception("Could not save File Asset.");
					}
				}
			}catch (Exception ex) {
				log.error("Could not save attachment.", ex);
				throw ex;
			}
		} 
	
		private static String createUniqueFileName(String fileName, String fileId) {

		// Prefixes the name with the attachment ID, or with the current time in milliseconds when
		// the ID is empty. For example, ID "A7" and name "report.pdf" give "A7!DUP!_report.pdf".
		if (Util.isEmpty(fileId)) {
			return System.currentTimeMillis() + "!DUP!_" + fileName;
		} else {
			return fileId + "!DUP!_" + fileName;
					}
				}

}
