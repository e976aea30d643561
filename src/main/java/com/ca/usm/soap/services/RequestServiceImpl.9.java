package com.ca.usm.soap.services;

import com.ca.usm.asset.Asset;
import com.ca.usm.billing.BillingDB;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.DiscreteRequest;
import com.ca.usm.billing.ServiceManager.Notes;
import com.ca.usm.billing.ServiceManager.RequestPendingAction;
import com.ca.usm.billing.ServiceManager.RequestValue;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.billing.ServiceManager.TicketRequestItems;
import com.ca.usm.common.CommonException;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.oblicore.common.Event;
import com.ca.usm.oblicore.common.factory.OblicoreEventFactory;
import com.ca.usm.policy.PolicyAssignment;
import com.ca.usm.soap.axisInterfaces.Attachment;
import com.ca.usm.soap.axisInterfaces.ContentAccessDeniedException;
import com.ca.usm.soap.axisInterfaces.InvalidFormatException;
import com.ca.usm.soap.axisInterfaces.InvalidUserException;
import com.ca.usm.soap.axisInterfaces.Note;
import com.ca.usm.soap.axisInterfaces.PropertyNotSetException;
import com.ca.usm.soap.axisInterfaces.Request;
import com.ca.usm.soap.axisInterfaces.TicketRequestItem;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.User;
import com.ca.usm.util.Util;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RequestServiceImpl
		extends CWebService {

	private final static Log		log					= LogFactory.getLog( RequestServiceImpl.class );

	public void delegatePendingActionToUser( String sessionID, int requestID, int objectID, int objectGroupID, String delegateToUserID ) throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException {
		// valid session
		if (!super.validateSession(sessionID)) {// check to see whether the session
											// id is valid one.
			throw new ContentAccessDeniedException("Session violation"); // content
																		// access
																		// denied
																		// exception;
		}

		log.trace( "In delegatePendingAction..." );
		BillingDB billingDB = null;
		CommonDB commonDB = null;
		LoggedInUser loggedInUserObj = null;
		String delUserId = delegateToUserID;
		String loggedInUserId = "";

		try {
			billingDB = BillingManager.getBillingDB();
			commonDB = CommonDB.getDB();
			loggedInUserObj = getUserObj();
			loggedInUserId = loggedInUserObj.getUserID();

			com.ca.usm.billing.ServiceManager.Request reqObj = com.ca.usm.billing.ServiceManager.Request.getRequest( requestID );
            if (reqObj == null){
            	throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException( "Request, " + requestID + ", not found" );
            }
            if (!loggedInUserObj.hasAccessToRequest( reqObj )){
            	throw new CommonException( 1, "You do not have access rights to this request, " + requestID );
            }
            if(objectGroupID != -1){
				if(!reqObj.isValidRequestOffering(objectID, objectGroupID)){
					throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException( "Request Offering Id=" + objectID + " with Group Id=" + objectGroupID + " not found in request," + requestID );
				}
			} else{
				if (objectGroupID != -1) {
					// TODO: Log is WARN valid pending action should have
					// valid objectID and groupID
					throw new InvalidFormatException("Invalid format exception goes here...");							
				}
				if(!reqObj.isValidRequestItem(objectID)){
					throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException( "Request Item Id=" + objectID + " not found in request," + requestID );
				}
			}

			if(!reqObj.isValidUser(delUserId))
				throw new  InvalidUserException("Invalid delegateToUserID");
						
			if(!reqObj.canDelegate(loggedInUserId, requestID, objectID,objectGroupID)){
				log.debug( "Under User Validation... " );
				throw new  InvalidUserException("Request item " + objectID +" can't be delegated as the loggedInUser is either part of the group or may not have been assigned this request item.");
			}
			
			reqObj.delegatePendingActionToUser( loggedInUserObj, objectID, objectGroupID, delegateToUserID );
			billingDB.commit();
		} catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx){
			throw itemNotFoundEx;
		} catch (InvalidUserException invalidEx){
			log.error( "SOAPREQ010", invalidEx );
			throw invalidEx;
		} catch (Exception ex) {
			log.error( "SOAPREQ010", ex );
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException( "Exception occurred in delegating Pending Action." );
		}finally{
			if(billingDB != null)
				BillingDB.freeDB();
			if(commonDB != null)
				CommonDB.freeDB();
		}
	}
	
	public void transferPendingActionToUser( String sessionID, int requestID, int objectID, int objectGroupID, String transferToUserID ) throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException {
		// valid session
		if( !super.validateSession( sessionID ) ) { // check to see whether the session id is valid one.
			throw new ContentAccessDeniedException( "Session violation" ); // content access denied exception;
		}
		RequestServiceImplUtil requestServiceUtil = new RequestServiceImplUtil();
		// If Group Id = -1 -> Request Item is pending action type 
		int pendingActionType = (objectGroupID != -1) ? 1 : 2;
		try{
			requestServiceUtil.transferPendingActionToAssignee(requestID, pendingActionType, objectID, objectGroupID, transferToUserID, 1);
			//'1' defines the user type
			requestServiceUtil.commitTransaction();
		}catch(Exception ex){
				log.error( "SOAPREQ010", ex );
				requestServiceUtil.rollbackTransaction();
				throw new com.ca.usm.soap.axisInterfaces.WebServiceException( "Exception occurred in transferPendingActionToUser:" + com.ca.usm.soap.axisInterfaces.WebServiceException.getCustomMessage( ex ) );
			}
		}

	public void transferPendingActionToGroup( String sessionID, int requestID, int objectID, int objectGroupID, String transferToGroupID ) throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException {
		// valid session
		if( !super.validateSession( sessionID ) ) { // check to see whether the session id is valid one.
			throw new ContentAccessDeniedException( "Session violation" ); // content access denied exception;
		}
		RequestServiceImplUtil requestServiceUtil = new RequestServiceImplUtil();
		// If Group Id = -1 -> Request Item is pending action type 
		int pendingActionType = (objectGroupID != -1) ? 1 : 2;
		try{
			requestServiceUtil.transferPendingActionToAssignee(requestID, pendingActionType, objectID, objectGroupID, transferToGroupID, 2 );
			//'2' defines the group type
			requestServiceUtil.commitTransaction();
		}catch(Exception ex){
				log.error( "SOAPREQ010", ex );
				requestServiceUtil.rollbackTransaction();
				throw new com.ca.usm.soap.axisInterfaces.WebServiceException( "Exception occurred in transferPendingActionToGroup:" + com.ca.usm.soap.axisInterfaces.WebServiceException.getCustomMessage( ex ) );
			}
		}

	public void transferPendingAction(String sessionID, int pendingActionType, int requestItemID, String assigneeID) throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException {
		// valid session
		if( !super.validateSession( sessionID ) ) { // check to see whether the session id is valid one.
			throw new ContentAccessDeniedException( "Session violation" ); // content access denied exception;
		}
		RequestServiceImplUtil requestServiceUtil = new RequestServiceImplUtil();
		try{
			requestServiceUtil.transferPendingActionToAssignee(requestItemID, pendingActionType, assigneeID);
			requestServiceUtil.commitTransaction();
		}catch(Exception ex){
				log.error( "SOAPREQ010", ex );
				requestServiceUtil.rollbackTransaction();
				throw new com.ca.usm.soap.axisInterfaces.WebServiceException( "Exception occurred in transferPendingAction:" + com.ca.usm.soap.axisInterfaces.WebServiceException.getCustomMessage( ex ) );
			}
	}	
	
	private com.ca.usm.soap.axisInterfaces.Asset[] convertToAssetBeans( Vector assetDBObjVec ) {
		com.ca.usm.soap.axisInterfaces.Asset[] assetDbObjArray = null;
		int assetDbObjCount = assetDBObjVec.size();
		assetDbObjArray = new com.ca.usm.soap.axisInterfaces.Asset[assetDbObjCount];

		for ( int counter = 0; counter < assetDbObjCount; counter++ ) {
			DBObject assetDbObj = ( DBObject ) assetDBObjVec.elementAt( counter );
			assetDbObjArray[counter] = convertToAssetBean( assetDbObj );
		}
		return assetDbObjArray;
	}

	private com.ca.usm.soap.axisInterfaces.Asset convertToAssetBean( DBObject dbObj ) {
		com.ca.usm.soap.axisInterfaces.Asset assetBean = new com.ca.usm.soap.axisInterfaces.Asset();
		assetBean.setAssetUUID( Util.getUuiDString( ( byte[] ) dbObj.get( "asset_uuid" ) ) );
		assetBean.setRequestID( dbObj.getInteger( "request_id" ) );
		assetBean.setRequestItemID( dbObj.getInteger( "request_item_id" ) );

		return assetBean;
	}
	
	private Note convertToNoteBean( com.ca.usm.billing.ServiceManager.Notes note ) {
		Note noteBean = new Note();
		noteBean.setNoteID(note.getNotesID());
		noteBean.setSourceType(note.getSourceType());
		noteBean.setSourceID( note.getSourceID());
		noteBean.setType1( note.getType1());
		noteBean.setType2( note.getType2());
		noteBean.setType3( note.getType3());
		noteBean.setRef1( note.getRef1());
		noteBean.setRef2( note.getRef2());
		noteBean.setRef3( note.getRef3());
		noteBean.setNoteType(note.getNoteType());
		noteBean.setNoteText(note.getNoteText());
		noteBean.setDomain(note.getDomain());
		noteBean.setStatus(note.getStatus());
		if(note.getCreatedDate() != null){
			noteBean.setCreatedDate( note.getCreatedDate().toString() );
		}
		noteBean.setAccountID(note.getAccountId());
		noteBean.setUserID(note.getUserId());
		return noteBean;
	}

	private Attachment convertToAttachmentBean( com.ca.usm.asset.Asset asset ) {
		Attachment attBean = new Attachment();
		attBean.setAttachmentID(asset.getAssetID());
		attBean.setObjectID(asset.getObjectID());
		attBean.setObjectType(asset.getObjectType());
		attBean.setFileName(asset.getName());
		attBean.setDescription(asset.getDescription());
		if(asset.getCreatedDate() != null){
			attBean.setCreatedDate( asset.getCreatedDate().toString() );
		}
		if(asset.getModifiedDate() != null){
			attBean.setModifiedDate( asset.getModifiedDate().toString() );
		}
		attBean.setLastModifiedBy( asset.getUserID());
		attBean.setIcon( asset.getIcon());
		attBean.setMimeType( asset.getMIMEType());
		attBean.setFileSize( asset.getFileSize());
		attBean.setBU( asset.getOwnerTenantID());
		attBean.setParentBU( asset.getOwnerParentTenantID());
		attBean.setSubscriptionID( asset.getAssetSubscriptionId());

		return attBean;
	}
	
	private TicketRequestItem convertToTicketBean( TicketRequestItems ticket ) {
		TicketRequestItem ticketBean = new TicketRequestItem();
		ticketBean.setPersid(ticket.getPersid());
		ticketBean.setRefNum(ticket.getRefNum());
		ticketBean.setRequestItemID(ticket.getRequestItemID());
		ticketBean.setRequestID(ticket.getRequestID());
		return ticketBean;
	}
	
    private com.ca.usm.billing.ServiceManager.Request saveRequestHeader1(LoggedInUser loggedInUsrObj,
			String requestData, String requestValuesData,
			String requestValuesDataType) throws com.ca.usm.soap.axisInterfaces.WebServiceException,
			ContentAccessDeniedException,
			com.ca.usm.soap.axisInterfaces.ItemNotFoundException,
			RemoteException, PropertyNotSetException, InvalidFormatException {
		com.ca.usm.billing.ServiceManager.Request req = null;
		IDataSource db = null;
		try {
			db = BillingManager.getBillingDB(BillingManager.getDomain());

			Properties propsL2Data = Util
					.convertStringDataToProperties(requestData);

			String requestId = null;
			Object propReqID = propsL2Data.get("request_id");
			if (propReqID != null) {
				requestId = ((Vector) propReqID).elementAt(0).toString();
			}
			Iterator itr = null;
			
			if (null != requestId) {
				itr = com.ca.usm.billing.ServiceManager.RequestValue
						.getRequestHeaderValues(Integer.parseInt(requestId));
			}

			com.ca.usm.billing.ServiceManager.RequestValue reqVal = null;
			if (null != itr) {
				// prepend existing header values that the new data does not set
				while (itr.hasNext()) {
					reqVal = (com.ca.usm.billing.ServiceManager.RequestValue) itr
							.next();
					String reqValName = reqVal.getName();
					if (!Util.isEmpty(reqVal.getValue())
							&& requestValuesData.indexOf(reqValName + ":") == -1) {
						requestValuesData = reqValName + ":" + reqVal.getValue()
								+ "!" + requestValuesData;
					}

				}
			}

			req = com.ca.usm.billing.ServiceManager.Request.saveRequest1(loggedInUsrObj, requestData,
					requestValuesData, requestValuesDataType);
			db.commit();			
		} catch (Exception ex) {
			log.error("SOAPREQ010", ex);
			if (db != null)
				db.rollback();
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException(
					"Exception occurred in get Request Approval List.");
		}

		return req;
	}  
    
    // Replaces a "$user.field$" or "$bu.field$" placeholder with the matching value
    private String replaceFormVariable( String val ) throws Exception{
    	
    	String frontStr = val.substring( 0, val.indexOf( "$" ) );
    	val = val.substring( frontStr.length(), val.length() );
    	String backStr = val.substring( val.indexOf( "$", 1 ) + 1, val.length() );
    	String objStr = val.substring( 1, val.indexOf( "." ) );
    	String reqVal = val.substring( val.indexOf( "." ) + 1, val.indexOf( "$", 1 ) );    	
    	
    	if( objStr.equalsIgnoreCase( "user" ) ){
    		User user = ContactHelper.getUser( getUserObj().getUserID() );
    		HashMap userMap = user.getUserMap();
    		log.trace( "userMap.get( reqVal ) :" + userMap.get( reqVal ) );
    		return frontStr + ( String )userMap.get( reqVal ) + backStr;    		
    	}else if( objStr.equalsIgnoreCase( "bu" ) ){
    		log.trace( "getTenantObj().getString( reqVal ) :" + getTenantObj().getString( reqVal ) );
    		return frontStr + getTenantObj().getString( reqVal ) + backStr;
    	}else{
    		return "";
    	}    	
    }
    
    public boolean oblicoreEventHandler(String sessionID, String eventType,
			List<String> eventData, String user, Date date) throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException,
			com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException,
			InvalidFormatException {
		// valid session
		if( !super.validateSession( sessionID ) ) { // check to see whether the session id is valid one.
			throw new ContentAccessDeniedException( "Session violation" ); // content access denied exception;
		}
				
		try {
			log.trace( "In oblicoreEventHandler..." );

			OblicoreEventFactory obEventFactory = new OblicoreEventFactory();
			if (date == null)
				date = new Date();

			Event event = obEventFactory.getEventType(eventType);
			return event.handleEvent(eventData, user, date);

		} catch (Exception ex) {
			log.error("SOAPREQ010", ex);
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException(
					"Exception occurred in oblicoreEventHandler:"+com.ca.usm.soap.axisInterfaces.WebServiceException.getCustomMessage( ex ));
		}

	}
    
    public int assignPolicyBasedPendingActions( String sessionID, int requestID, int levelNo, int pendingActionType, int requestItemID, int requestItemStatus, String workItemID, String processInstanceID ) throws com.ca.usm.soap.axisInterfaces.WebServiceException{
    	if (!super.validateSession(sessionID)) {// check to see whether the session
			// id is valid one.
			throw new ContentAccessDeniedException("Session violation"); // content
					// access
					// denied
					// exception;
		}

    	int maxNumberOfApprovalLevels = 0;    	    	
    	try {
			PolicyAssignment policyAssignment = new PolicyAssignment();
			maxNumberOfApprovalLevels = policyAssignment
					.assignPolicyBasedPendingActions(requestID, levelNo,
							pendingActionType, requestItemID,
							requestItemStatus, 0, "", workItemID,
							processInstanceID, 0);
		} catch (Exception ex) {
			log.error("SOAPREQ010", ex);
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException(ex.getMessage());
		}

    	return maxNumberOfApprovalLevels;
    }
    
    public String getPendingActionAssigneesByRequestItemID( String sessionID, int requestItemID) throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException {
        // valid session
		if( !super.validateSession( sessionID ) ) { // check to see whether the session id is valid one.
			throw new ContentAccessDeniedException( "Session violation" ); // content access denied exception;
		}

		RequestServiceImplUtil requestServiceUtil = new RequestServiceImplUtil();
		Iterator rpaItr = null;
		String pendingActionUsers = "";
		SubscriptionDetails subDetailObj = null;
		int requestID = 0;
		int offeringID = 0;
		int offeringGroupID = 0;
		int pendingActionType = 0;
		String pendingActionUser = "";
		try{
			subDetailObj = SubscriptionDetails.getSubscriptionDetails( requestItemID );
			if ( subDetailObj != null ) {
				requestID = subDetailObj.getRequestID();
				offeringID = subDetailObj.getOfferingID();
				offeringGroupID = subDetailObj.getGroupID();
				pendingActionType = DiscreteRequest.correctPendingActionType( subDetailObj.getStatus(), TenantHelper.getTenant(subDetailObj.getDomain()));
			}
			if(pendingActionType == 1){
			    rpaItr = RequestPendingAction.getRequestPendingActions( requestID, pendingActionType, offeringID, offeringGroupID);
			} else if( pendingActionType == 2 ){
			    rpaItr = RequestPendingAction.getRequestPendingActions( requestID, pendingActionType, requestItemID, -1);
			}else{
				throw new InvalidFormatException("Invalid pending action type.");
			}
			List<String> pendingActionAssignees = new ArrayList<String>();
			while ( rpaItr != null && rpaItr.hasNext() ) {
				RequestPendingAction rpaObj = ( RequestPendingAction ) rpaItr.next();
				if(rpaObj.getIsGroup() == 0){
					pendingActionUser = rpaObj.getUserId();
				}else{
					pendingActionUser = rpaObj.getGroupId();
				}
				if(!pendingActionAssignees.contains(pendingActionUser)){
					pendingActionAssignees.add(pendingActionUser);
				}
			}
			pendingActionUsers = Util.join(pendingActionAssignees, ";");
			requestServiceUtil.commitTransaction();
		}catch(Exception ex){
				log.error( "SOAPREQ010", ex );
				requestServiceUtil.rollbackTransaction();
				throw new com.ca.usm.soap.axisInterfaces.WebServiceException( "Exception occurred in getPendingActionAssigneesByRequestItemID "+com.ca.usm.soap.axisInterfaces.WebServiceException.getCustomMessage( ex ) );
			}
		if(log.isTraceEnabled()){
			log.trace("pending action list"+ pendingActionUsers);
		}
	    return pendingActionUsers;
	}
    
    public void setProxy(String sessionID, String proxyUserId,
			String proxyDomainId) throws ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.WebServiceException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException  {
		if (!super.validateSession(sessionID)) {// check to see whether the
			// session id is valid one.
			throw new ContentAccessDeniedException("Session violation"); // content
			// access
			// denied
			// exception;
		}
		try {
			setProxyUser(sessionID,proxyUserId,proxyDomainId);
		} catch(ContentAccessDeniedException e ){
			throw e;
		}catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException e){
			throw e;
		}catch (Exception e) {
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException(e.getMessage(), e);
		}
	}
    
    public void unsetProxy(String sessionID) throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException {
		if (!super.validateSession(sessionID)) {// check to see whether the
			// session id is valid one.
			throw new ContentAccessDeniedException("Session violation"); // content
			// access
			// denied
			// exception;
		}
		try { 
			unsetProxyUser(sessionID);
		} catch (Exception e) {
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Error while unsetting proxy, close this session and create a new one", e);
		}									
	}

}
