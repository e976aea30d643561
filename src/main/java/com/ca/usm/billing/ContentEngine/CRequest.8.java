package com.ca.usm.billing.ContentEngine;
import com.ca.usm.billing.ServiceManager.Notes;
import com.ca.usm.billing.ServiceManager.Request;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.common.Account;
import com.ca.usm.common.CommonException;
import com.ca.usm.common.Tenant;
import com.ca.usm.domain.request.service.NotesHelper;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.User;
import com.ca.usm.util.Util;
import com.ca.usm.validator.HtmlValidator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class CRequest extends CService {

	private static final Log log = LogFactory.getLog(CRequest.class);

	private boolean hasAttachments = false;
	
	/*
	 * Gets status changed Offering Ids and list of status changed items ids.  
	 */
	public HashMap getChangedOfferingIDs(Hashtable p_ItemIdAndStatusHT, Request reqObj){
		
		HashMap hMap = new HashMap();
		HashSet changedOfferings = new HashSet();
		Vector changedItems = new Vector();
		try{
			int lineItemId = -1;
			int status = -1;
			
			Set itemIdAndStatusSet = p_ItemIdAndStatusHT.entrySet();
			Iterator itemIdAndStatusSetIter = itemIdAndStatusSet.iterator();
			Map.Entry entry = null;
			SubscriptionDetails sdObj = null;
			while(itemIdAndStatusSetIter.hasNext()){
				entry = (Map.Entry)itemIdAndStatusSetIter.next();
				lineItemId = Integer.parseInt((String)entry.getKey());
				if(log.isTraceEnabled()) log.trace("Processing item id:"+lineItemId);
				status = Integer.parseInt((String)entry.getValue());
				if(log.isTraceEnabled()) log.trace("New Status:"+status);
				sdObj = SubscriptionDetails.getSubscriptionDetails(lineItemId);
				if(sdObj!=null){
					if(sdObj.getStatus()!=status){
						changedOfferings.add( sdObj.getOfferingID()+"!"+sdObj.getGroupID() );
						changedItems.add(lineItemId);
					}
				}
			}
			
			hMap.put("OFFERINGS", changedOfferings);
			hMap.put("ITEMS", changedItems);			
			
		}catch(Exception e){
			log.error("Exception while getting changed offering IDs",e);
		}
		
		return hMap;
	}
	
	// Gets all offering IDs for a request...
	public HashSet getOfferingIDsForRequest(Hashtable p_ItemIdAndStatusHT){
		HashSet offerings = new HashSet();
		try{
			int lineItemId = -1;
			int status = -1;
			
			Set itemIdAndStatusSet = p_ItemIdAndStatusHT.entrySet();
			Iterator itemIdAndStatusSetIter = itemIdAndStatusSet.iterator();
			Map.Entry entry = null;
			SubscriptionDetails sdObj = null;
			while(itemIdAndStatusSetIter.hasNext()){
				entry = (Map.Entry)itemIdAndStatusSetIter.next();
				lineItemId = Integer.parseInt((String)entry.getKey());
				if(log.isTraceEnabled()) log.trace("Processing item id:"+lineItemId);
				status = Integer.parseInt((String)entry.getValue());
				if(log.isTraceEnabled()) log.trace("New Status:"+status);
				sdObj = SubscriptionDetails.getSubscriptionDetails(lineItemId);
				offerings.add(sdObj.getOfferingID());				
			}
		}catch(Exception e){
			log.error("Exception getting offering Ids for request",e);
		}
		return offerings;
	}
	
	public Object deleteRequest(String NspPath, String ObjectID, 
			 String p_RequestID, String p_listType,
			 String p_AccountID, String p_BktNum, String p_BktSize)
	throws Exception
	{
		Vector<Object> content = new Vector<Object>();
		Object content2 = null;
		Hashtable<String, Object> info = new Hashtable<String, Object>();
		LoggedInUser usrObj = this.getUserObj();
		Account accObj = null;
		String accId = "";
		String accLabel = "";
		
		info.put("", "info");
		info.put("result", 1);
		info.put("request_id",p_RequestID);
		
		
		try{
			if(log.isTraceEnabled()) log.trace("In CRequest.deleteRequest...");
			
			//Get the request object...
			Request reqObj = Request.getRequest(Integer.valueOf(p_RequestID));
	
	    	if(!usrObj.hasAccessToRequest(reqObj)){
	    		throw new CommonException(1, "You do not have access rights to delete the request, "+p_RequestID);
	    	}
			
			Request.deleteRequest(usrObj, p_RequestID);
			
			int listType = Integer.parseInt(p_listType);
			
			if(listType == 0)  content2 = getRequestList("","",p_AccountID,p_BktNum,p_BktSize);
			if(listType == 2) content2 = getOpenRequests("","",p_BktNum,p_BktSize);
			if(listType == 3) content2 = getClosedRequests("","",p_BktNum,p_BktSize);
			if(listType == 1) content2 = getPendingActionList("","",p_AccountID,p_BktNum,p_BktSize, null, null);				
	
			usrObj  = this.getUserObj();
			String userID = usrObj.getUserID();				
			info.put("user_id",userID);
		
			accObj = usrObj.getRequestAccount();
			if ( accObj != null ){
				accId = accObj.getAccountID();
				accLabel = accObj.getLabel();
			} else if(log.isTraceEnabled()) log.trace("User, "+userID+", does not have an Account associated to it.");
			info.put("account_id",accId);	
			info.put("account_label", accLabel);
			
			String tenantId = usrObj.getLoggedInTenantID();
			info.put("tenant_id",tenantId);
			
			Tenant tenObj = usrObj.getLoggedInTenant();
			String tenantName = tenObj.getTenantName();
			info.put("tenant_name",tenantName);
			String parentTenantId = tenObj.getParentTenantID();
			if(parentTenantId == null) parentTenantId = tenantId;
			info.put("parent_tenant_id",parentTenantId);
			
		}catch(Exception ex){
			log.error("CREQ0015",ex);
			info.put("result", 0);
			info.put("result_msg", (ex.getMessage()==null)?"Error occured, please try again.":ex.getMessage());
			content.add(info);
			return content;
		}
		
		if(log.isTraceEnabled()) log.trace("Done CRequest.deleteRequest");
		
		return content2;
		
	}	//deleteRequest(...)
	
	
	
	public Object deleteRequestOnSearch(String NspPath, String ObjectID, 
			 String p_RequestID,String p_guiVals, 
			 String p_searchQry, String p_BktNum, String p_BktSize)
	{
		if(log.isTraceEnabled()){
			log.trace("In CRequest.deleteRequestOnSearch...");
			log.trace("p_RequestID:"+p_RequestID);
			log.trace("p_guiVals:"+p_guiVals);
			log.trace("p_searchQry:"+p_searchQry);
			log.trace("p_BktNum:"+p_BktNum);
			log.trace("p_BktSize:"+p_BktSize);			
		}		
		
		Vector<Object> content = new Vector<Object>();
		Tenant tenObj 	 	= null;
		Account accObj 		= null;
		LoggedInUser loggedInUsrObj = null;
		
		String userID          = "";
		String accountID       = "";
		String accLabel        = "";
		String tenantId        = "";
		String tenantName      = "";
		String tenantPath      = "";	
		String parentTenantId  = "";
		
		Vector<Object> vecRequestList 	= null;
		Vector<String> vecUserList 		= new Vector<String>();
		Vector<String> vecAccountList 	= new Vector<String>();		
		
		int iBktSize 					= 0;
		int iBktNum 					= 0;
		
		Hashtable<String, Object> info 	= new Hashtable<String, Object>();
		info.put("", "info");
		info.put("result", 1);
		info.put("request_id",p_RequestID);	
		info.put("gui_vals",p_guiVals);
		
		try{	

			loggedInUsrObj = this.getUserObj();
			Request req = Request.getRequest(Integer.valueOf(p_RequestID));
			
	    	if(!loggedInUsrObj.hasAccessToRequest( req ) ){
	    		throw new CommonException(1, "You do not have access rights to delete the request, "+p_RequestID);
	    	}			
			
			Request.deleteRequest(loggedInUsrObj, p_RequestID);			

			//get  user, account details
			userID  = loggedInUsrObj.getUserID();				
			vecUserList.add(userID);	

			//get tenant information
			tenantId   = loggedInUsrObj.getLoggedInTenantID();
			tenObj 	   = loggedInUsrObj.getLoggedInTenant();		
			
			tenantName     = tenObj.getTenantName();
			tenantPath     = tenObj.getPath();
			parentTenantId = tenObj.getParentTenantID();
			
			if(parentTenantId == null) parentTenantId = tenantId;
			
			//get account information			
			accObj = loggedInUsrObj.getRequestAccount();
			
			if ( accObj != null ){
				accountID = accObj.getAccountID();
				vecAccountList.add(accountID);		
				
				accLabel = accObj.getLabel();					
			}
			
			if(!Util.isEmpty(p_BktSize)){
				iBktSize = Integer.parseInt(p_BktSize);
			}			
			if(!Util.isEmpty(p_BktNum)){
				iBktNum = Integer.parseInt(p_BktNum);
			}					
			
			//Get the requests matching the search query
			vecRequestList = Request.getRequests(loggedInUsrObj,p_searchQry,iBktSize,iBktNum);
			
			info.put("account_id",accountID);				
			info.put("account_label", accLabel);
			info.put("tenant_id",tenantId);
			info.put("tenant_name",tenantName);
			info.put("tenant_path", tenantPath);
			info.put("parent_tenant_id",parentTenantId);			
			
			content.add(vecRequestList);						
			
			//Collect the requesting and requested-for users of the listed requests
			Iterator<Object> itrReq = vecRequestList.iterator();
		    HashSet<String> setUsers = new HashSet<String>();
		    Object vecObj = null;
			Request reqObj = null;
			String strReqByUserId = "";
			String strReqForUserId = "";
			while(itrReq.hasNext()){
				vecObj = itrReq.next();			 
				
				if( vecObj instanceof Request ){
					reqObj = (Request)vecObj;
					strReqByUserId = reqObj.getReqByUserId();
					setUsers.add(strReqByUserId);
					
					strReqForUserId = reqObj.getReqForUserId();
					if(!Util.isEmpty(strReqForUserId)){
						setUsers.add(strReqForUserId);	
					}					
				}
			}
			
			int userLen = setUsers.size();
			
			if( userLen > 0){	
				String[] userArray = setUsers.toArray(new String[setUsers.size()]);				
				List<User> usersList = ContactHelper.getUsers(userArray);

				content.add(usersList);
			}
			
		}catch(Exception ex){
			log.error("CREQ0015",ex);
			info.put("result", 0);
			info.put("result_msg", (ex.getMessage()==null)?"Error occured, please try again.":ex.getMessage());			
		}
		content.add(info);
		
		if(log.isTraceEnabled()) log.trace("Done CRequest.deleteRequestOnSearch ");
		
		return content;
		
	}	//deleteRequestOnSearch(...)
	
	/**
	 * add note for request
	 * @param NspPath
	 * @param ObjectID
	 * @param p_requestID
	 * @param p_offeringID
	 * @param p_requestItemID
	 * @param p_groupID
	 * @param p_noteText
	 * @param p_noteType
	 * @param hasattachment
	 * @return
	 */
	public Object addRequestNote(String NspPath, String ObjectID, 
			 String p_requestID, String p_offeringID, String p_requestItemID,
			 String p_groupID, String p_noteText, String p_noteType, String hasattachment){
		hasAttachments = Boolean.valueOf(hasattachment);
		return addRequestNote(NspPath, ObjectID, p_requestID, p_offeringID, p_requestItemID, p_groupID, p_noteText, p_noteType);
	}

	
	/**
	 * add request note
	 * @param NspPath
	 * @param ObjectID
	 * @param p_requestID
	 * @param p_offeringID
	 * @param p_requestItemID
	 * @param p_groupID
	 * @param p_noteText
	 * @param p_noteType
	 * @return
	 */
	public Object addRequestNote(String NspPath, String ObjectID, 
								 String p_requestID, String p_offeringID, String p_requestItemID,
								 String p_groupID, String p_noteText, String p_noteType){
		
		Vector<Object> content = null;
		Hashtable<String, Object> info = null;
		
		try{						
			if (!HtmlValidator.getInstance().validateContent(p_noteText, "requestnotes")){
				log.error("The note text entered is invalid.");
				return getRequestNotes(NspPath,ObjectID,p_requestID,"","","");				
			}			
			if("sClick".equalsIgnoreCase(p_noteType)){				
				AddSingleClickNotes(p_noteText,p_requestID, p_groupID);
			}else{
				if(log.isTraceEnabled()) log.trace("In CRequest.addRequestOfferingNote...");
				int noteType = 1;
				if(!Util.isEmpty(p_noteType)){
					noteType = Integer.parseInt(p_noteType);
				}
				
				addRequestNote(p_requestID, p_offeringID, p_requestItemID, p_groupID,  p_noteText, noteType, false);
			
			}
			return getRequestNotes(NspPath,ObjectID,p_requestID,"","","");			
		}catch(Exception ex){
			log.error("CREQ0015",ex);
			content = new Vector<Object>();
			info = new Hashtable<String,Object>();
			info.put("result", 0);
			info.put("result_msg", (ex.getMessage()==null)?"Error occured, please try again.":ex.getMessage());
			content.add(info);
		}
		
		return content;
	}
	// Delete request note
	public Object deleteRequestConversation(String NspPath, String ObjectID,  String p_notesId){
		Vector<Object> content = new Vector<Object>();
		Hashtable<String,Object> info = new Hashtable<String,Object>();
		if(log.isTraceEnabled()) log.trace("in deleteRequestConversation");
	
		try {
			if(Util.isEmpty(p_notesId)){
				throw new CommonException(1,"Note id can't be empty. ");
			}
			int p_nId = Integer.parseInt(p_notesId);
			Notes note =  NotesHelper.getNotesById(p_nId);
			if(note==null) {
				throw new CommonException(2,"Invalid input Note id.");
			}
			int requestId = note.getSourceID();
			// Check if the Request is access by user or not
			Request reqObj = Request.getRequest(requestId);
			if(reqObj==null || !this.getUserObj().hasAccessToRequest(reqObj)){
				throw new CommonException(3,"Not a valid Request Object / You do not have access rights to delete notes to the request, "+requestId);
			}
			if(log.isTraceEnabled()) log.trace("Deleting Note...");
			NotesHelper.deleteConversation(this.getUserObj(),p_nId);
			
			
			reqObj.setLoggedInUser(this.getUserObj());
			reqObj.save();
			
			info.put("result", "0");
			info.put("resultMsg", "success");
			
		} catch (CommonException ex){
			log.error("Exception in CRequest.deleteRequestConversation...",ex);
			info.put("result", ex.getExceptionCode());
			info.put("resultMsg", ex.getMessage());
		} catch (Exception e){
			
			log.error("Unkone Exception in CRequest.deleteRequestConversation...",e);
			info.put("result", "4");
			info.put("resultMsg", e.getMessage());
		}
		content.add(info);
		return content;
	}
	
	/**
	 * edit request note
	 * @param NspPath
	 * @param ObjectID
	 * @param p_requestID
	 * @param p_notesId
	 * @param p_noteText
	 * @param p_noteType
	 * @param hasAttachments
	 * @param deletedAttachmentsDBIds
	 * @return
	 */
	public Object editRequestNote(String NspPath, String ObjectID, 
			 String p_requestID, String p_notesId, String p_noteText, String p_noteType, String hasAttachments, String deletedAttachmentsDBIds){
		 if(log.isTraceEnabled()) log.trace("in editRequestNote");
		try {
			int requestId = -1;
			if(Util.isEmpty(p_requestID) || Util.isEmpty(p_notesId)){
				throw new CommonException(1,"Request ID is null ");
			}
			requestId = Integer.parseInt(p_requestID);
			
			// Check if the Request is access by user or not
			Request reqObj = Request.getRequest(requestId);
			if(reqObj == null){
				throw new CommonException(1,"Not a valid Request Object "+reqObj);
			}
				if(!this.getUserObj().hasAccessToRequest(reqObj)){
					throw new CommonException(1,"You do not have access rights to edit notes to the request, "+requestId);
				}
			
			
			int p_nId = Integer.parseInt(p_notesId);
			
			Notes note = NotesHelper.getNotesById(p_nId);
			if(note == null || note.getSourceID() != requestId){
				throw new CommonException(1,"Invalid input Note id for the request, "+requestId);
			}
			
			int noteType = 1; 
			if(!Util.isEmpty(p_noteType)){
				noteType = Integer.parseInt(p_noteType);
			}
			
			if(log.isTraceEnabled()) log.trace("Editing Note...");
			
			Notes.editNoteByNotesId(p_nId, p_noteText, noteType, Boolean.valueOf(hasAttachments), Util.convertStringToVector(',', deletedAttachmentsDBIds));
			
			reqObj.setLoggedInUser(this.getUserObj());
			reqObj.save();
			
		} catch (Exception ex) {
			log.error("Exception in CRequest.editRequestNote..."+ex.getMessage());
		}
		
		return null;
	 }
	/* Edit request notes */
	public Object editRequestNote(String NspPath, String ObjectID, 
			 String p_requestID, String p_notesId, String p_noteText, String p_noteType){
		return editRequestNote(NspPath, ObjectID, 
				 p_requestID,  p_notesId,  p_noteText, p_noteType, null, null);
		
	}
	// Adds each note of the JSON "notes" array; important ones get note type 2
	private void AddSingleClickNotes(String notesContents, String p_requestID, String groupId ) {
		try {
			JSONObject obj = new JSONObject(notesContents);
		 	JSONArray objarray = obj.getJSONArray("notes");
		 	
			for(int i=0; i<objarray.length();i++){
				JSONObject noteObj = objarray.getJSONObject(i);
				int noteType = 1;
				if(noteObj.getString("importance").equalsIgnoreCase("true")){
					noteType = 2;
				}
				addRequestNote(p_requestID, noteObj.getString("offeringId"),
					noteObj.getString("itemId"),groupId,
					noteObj.getString("note"),noteType ,true);
			}
		} catch (JSONException e) {
			 log.error("Error in parsing Json",e);
		}
	}
	/* Checks whether the request has any subscription details */
	public Object checkSubscriptionStatus(String NspPath, String ObjectID, 
			 String p_requestID)
	throws Exception{
		Vector<Object> content = new Vector<Object>();
		Hashtable<String,Object> info = new Hashtable<String,Object>();
		Vector<SubscriptionDetails> sdObj = SubscriptionDetails.getSubscriptionDetailsByRequest(Integer.parseInt(p_requestID));
		if(sdObj.size() > 0){
			info.put("result", "0");
			info.put("resultMsg", "success");
		}else{
			info.put("result", "4");
			info.put("resultMsg", "Failed");			
		}
		content.add(info);
		return content;

	}

	
	/**
	 * add note
	 * @param p_requestID
	 * @param p_offeringID
	 * @param p_requestItemID
	 * @param p_groupID
	 * @param p_noteText
	 * @param p_noteType
	 * @param sClick
	 */
	private void addRequestNote(String p_requestID, String p_offeringID, String p_requestItemID,
							    String p_groupID, String p_noteText, int p_noteType, boolean sClick){
		
		try {
			
			int requestId = -1;
			if(!Util.isEmpty(p_requestID))
				requestId = Integer.parseInt(p_requestID);
			
			// Check if the Request is access by user or not
			Request reqObj = Request.getRequest(requestId);
			if(!this.getUserObj().hasAccessToRequest(reqObj)){
				throw new CommonException(1,"You do not have access rights to add notes to the request, "+requestId);
			}
			
			int offeringId = -1;
			if(!Util.isEmpty(p_offeringID))
				offeringId = Integer.parseInt(p_offeringID);
			
			int requestItemId = -1;
			if(!Util.isEmpty(p_requestItemID))
				requestItemId = Integer.parseInt(p_requestItemID);
			
			int groupId = -1;
			if(!Util.isEmpty(p_groupID))
				groupId = Integer.parseInt(p_groupID);
				
			// Add an offering note when no item is given, otherwise an item note
			if(requestItemId==-1){
				
				addRequestOfferingNote(requestId, offeringId, groupId, p_noteText, p_noteType, sClick);
			}else{
				if(sClick){
					addRequestItemNote(requestId, requestItemId, p_noteText, p_noteType, sClick);
				}else{
					addRequestItemNote(requestItemId, p_noteText, p_noteType, sClick);
				}
			}			
			
		}catch(Exception ex){
			log.error("Exception in CRequest.addRequestItemNote...");
		}
	}
	
	/**
	 * add request item notes
	 * @param p_requestItemID
	 * @param p_noteText
	 * @param p_noteType
	 * @param sClick
	 * @throws Exception
	 */
	private void addRequestItemNote(int p_requestItemID, String p_noteText, int p_noteType, boolean sClick) throws Exception{

		if(log.isTraceEnabled()) log.trace("In CRequest.addRequestItemNote...");
		
		SubscriptionDetails sdObj = SubscriptionDetails.getSubscriptionDetails(p_requestItemID);
		if(sdObj!=null){
			User usrObj = this.getUserObj();
			sdObj.addRequestItemNote(usrObj, p_noteText, p_noteType, sClick, hasAttachments);
		}
		
		if(log.isTraceEnabled()) log.trace("Done CRequest.addRequestItemNote");
	}
	
	/**
	 * add request item notes
	 * @param p_requestId
	 * @param p_requestItemID
	 * @param p_noteText
	 * @param p_noteType
	 * @param sClick
	 * @throws Exception
	 */
	private void addRequestItemNote(int p_requestId, int p_requestItemID, String p_noteText, int p_noteType, boolean sClick) throws Exception{
		
		if(log.isTraceEnabled()) log.trace("In CRequest.addRequestItemNote with requestId...");
		
		SubscriptionDetails sdObj = SubscriptionDetails.getSubscriptionDetails(p_requestItemID, p_requestId);
		if(sdObj!=null){
			User usrObj = this.getUserObj();
			sdObj.addRequestItemNote(usrObj, p_noteText, p_noteType, sClick, hasAttachments);
		}
		
		if(log.isTraceEnabled()) log.trace("Done CRequest.addRequestItemNote with requestId");					

	}

	/**
	 * get request notes
	 * @param NspPath
	 * @param ObjectID
	 * @param p_requestID
	 * @param p_offeringID
	 * @param p_requestItemID
	 * @param p_groupID
	 * @return
	 * @throws Exception
	 */
	public Object getRequestNotes(String NspPath, String ObjectID, 
			 String p_requestID, String p_offeringID, String p_requestItemID, String p_groupID) throws Exception{
		
		if ("portal".equalsIgnoreCase(NspPath))
		{
			if (Util.isEmpty(p_requestItemID))
			{
				return getRequestOfferingNotes(NspPath, ObjectID, p_requestID, p_offeringID, p_groupID);
			}
			else
			{
				return getRequestOfferingAndItemNotes(NspPath, ObjectID, p_requestItemID);
			}
		}
		else
		{
			if(Util.isEmpty(p_offeringID) && Util.isEmpty(p_requestItemID)){
				return getAllRequestNotes(NspPath, ObjectID, p_requestID);
			}else if(Util.isEmpty(p_requestItemID)){
				return getRequestOfferingNotes(NspPath, ObjectID, p_requestID, p_offeringID, p_groupID);
			}else{
				return getRequestItemNotes(NspPath, ObjectID, p_requestItemID);
			}			
		}
	}
	
	/**
	 * add request offering note
	 * @param p_requestID
	 * @param p_offeringID
	 * @param p_groupID
	 * @param p_noteText
	 * @param p_noteType
	 * @param sClick
	 * @throws Exception
	 */
	private void addRequestOfferingNote(int p_requestID, int p_offeringID, int p_groupID,
										String p_noteText, int p_noteType, boolean sClick) throws Exception{
		
		Request reqObj = Request.getRequest(p_requestID);		
		String accId = reqObj.getReqForAccountId();
		User usrObj = this.getUserObj();
		Notes.addNote(5, p_requestID, p_offeringID, -1, 
					  p_groupID, p_noteText, p_noteType, accId, 
					  usrObj, reqObj.getDomain(), sClick, hasAttachments);
	}	
		
}	//class def
