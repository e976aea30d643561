package com.ca.usm.soap.services;
import com.ca.usm.asset.Asset;
import com.ca.usm.asset.FileAsset;
import com.ca.usm.asset.FolderAsset;
import com.ca.usm.asset.Icon;
import com.ca.usm.billing.AccountManager.BillingAccount;
import com.ca.usm.billing.BillingDB;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ContentEngine.CService;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.billing.ServiceManager.Subscriptions;
import com.ca.usm.contentInterface.contentAccessDeniedException;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.soap.axisInterfaces.Attachment;
import com.ca.usm.soap.axisInterfaces.ContentAccessDeniedException;
import com.ca.usm.soap.axisInterfaces.InvalidFormatException;
import com.ca.usm.soap.axisInterfaces.PropertyNotSetException;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RequestServiceImpl extends CWebService {

	private static final Log log = LogFactory.getLog(RequestServiceImpl.class);


	public void saveRequestItems( String sessionID, int requestID,
			String addedOfferings, String removedOfferings, String addedItems )
	throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException,
	com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException,PropertyNotSetException, InvalidFormatException {

		if ( !super.validateSession( sessionID ) ) {
			throw new ContentAccessDeniedException( "Session violation" );
		}

		BillingDB billingDB = null;
		CommonDB commonDB = null;

		try{
			if(log.isDebugEnabled()){
				log.debug("saving request item for request: " + requestID);
				log.debug("offerings to subscribe: " + addedOfferings);
				log.debug("offerings to unsubscribe: " + removedOfferings);
				log.debug("items to subscribe: " + addedItems);
			}

			billingDB = BillingManager.getBillingDB();
			commonDB = CommonDB.getDB();	

			com.ca.usm.billing.ServiceManager.Request reqObj = com.ca.usm.billing.ServiceManager.Request.getRequest( requestID );
			if( reqObj == null ) {
				throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException( "Request, " + requestID + " not found" );
			}

			Map sdProp = null;
			sdProp = new HashMap();
			sdProp.put( "request_id", requestID );

			BillingAccount ba = BillingAccount.getBillingAccount( billingDB, reqObj.getReqForAccountId() );
			Subscriptions sdh = new Subscriptions( billingDB );
			LoggedInUser userObj = this.getUserObj();
			sdh.setLoggedInUser(userObj);
			//First unSubscribe the items which are in removedOfferings list
			//assuming that only one level of mapping will be required.
			Iterator i = Util.getArgs(removedOfferings).iterator();
			HashSet hsReqItems = new HashSet();
			while (i.hasNext())
			{
				int offeringID = -1;
				int groupID = -1;
				Iterator io = Util.getSubArgs((String)i.next()).iterator();
				while (io.hasNext())
				{
					String item = (String)io.next();
					String field = Util.getArgName(item);
					String value = Util.getArgValue(item);

					if(log.isDebugEnabled()){
						log.debug("\titem:" + item);
						log.debug("\tfield:" + field);
						log.debug("\tvalue:" + value);
					}
					if(field.equalsIgnoreCase("offering_id") && value.length()>0)
						offeringID = Integer.parseInt(value);

					if(field.equalsIgnoreCase("group_id") && value.length()>0)
						groupID = Integer.parseInt(value);

				}
				log.debug("***offeringID:" + offeringID + " and groupID:" + groupID);
				if((offeringID != -1) && (groupID != -1))
				{
					Vector vReqItems = null;
					Iterator iReqItems = null;
					if((offeringID != -1) && (groupID != -1))
					{
						vReqItems = reqObj.getRequestLineItemsForOffering(offeringID,groupID);
						iReqItems = vReqItems.iterator();
						SubscriptionDetails sdObj = null;
						while( iReqItems.hasNext() ) {
							sdObj = (SubscriptionDetails)iReqItems.next();
							hsReqItems.add( sdObj.getID());
						}
					}
				}
			}
			log.debug("hsReqItems:" + hsReqItems);

			for (i=hsReqItems.iterator();i.hasNext();){
				sdh.unsubscribe(ba,((Integer) i.next()).intValue());
			}
			CService.parseSubscribe( sdh, ba, addedItems, sdProp, getTimeZone(), userObj );
			CService.parseSubscribe( sdh, ba, addedOfferings, sdProp, getTimeZone(), userObj );
			sdh.save( false );
			billingDB.commit();
		}
		catch(Exception ex){
			log.error("SOAPREQ010",ex);
			if(billingDB != null)
				billingDB.rollback();
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in get Request Approval List.");
		}
		finally {
			if( null != billingDB ) {
				BillingDB.freeDB();
			}

			if( null != commonDB ) {
				CommonDB.freeDB();
			}
		}
	}


	public void addWorkflowPendingActionWithDesc( String sessionID, int requestID,
			int objectType, int objectID,  int objectGroupID,
			String workItemID, String processInstanceID, String userID, String description )
	throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException,
	com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException {

		if ( !super.validateSession( sessionID ) ) {
			throw new ContentAccessDeniedException( "Session violation" );
		}
		RequestServiceImplUtil requestServiceUtil = new RequestServiceImplUtil();
		try{

			requestServiceUtil.addWorkflowPendingAction(requestID, objectType, objectID, objectGroupID, 
					workItemID, processInstanceID, userID, description, 0);
			requestServiceUtil.commitTransaction();
		}
		catch(Exception ex){
			log.error("SOAPREQ010",ex);
			requestServiceUtil.rollbackTransaction();

			throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in addWorkflowPendingActionWithDesc:" +  ex + "; Cause:" + ex.getCause()+ "; Message:" + ex.getMessage());
		}		
	}

	public String assignPendingAction( String sessionID, int pendingActionType,
			int requestItemID, int requestItemStatus, String pendingActionUsersOrGroups,
			String pendingActionDescriptions, String workItemID, String processInstanceID )
	throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException,
	com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException,PropertyNotSetException,InvalidFormatException {


		if ( !super.validateSession( sessionID ) ) {
			throw new ContentAccessDeniedException( "Session violation" );
		}

		if(log.isTraceEnabled())
			log.trace("assignPendingAction:pendingActionType=" + pendingActionType + "requestItemID="
					+ requestItemID+"requestItemStatus="+requestItemStatus+"pendingActionUsersOrGroups="+ pendingActionUsersOrGroups
					+"pendingActionDescriptions="+pendingActionDescriptions+"workItemID="+workItemID+"processInstanceID="+processInstanceID);

		RequestServiceImplUtil requestServiceUtil = new RequestServiceImplUtil();
		String pendingActionUsers="";
		try{

			pendingActionUsers =requestServiceUtil.assignPendingAction( pendingActionType,requestItemID, requestItemStatus, pendingActionUsersOrGroups, 
					pendingActionDescriptions,  workItemID, processInstanceID , 0);
			requestServiceUtil.commitTransaction();
		}
		catch(Exception ex){
			log.error("SOAPREQ010",ex);
			requestServiceUtil.rollbackTransaction();
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException ("Exception occurred in assingPendingAction:" + com.ca.usm.soap.axisInterfaces.WebServiceException.getCustomMessage(ex));
		}
		return pendingActionUsers;
	}



	public void addWorkflowPendingAction( String sessionID, int requestID,
			int objectType, int objectID,  int objectGroupID,
			String workItemID, String processInstanceID, String userID )
	throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException,
	com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException {

		if ( !super.validateSession( sessionID ) ) {
			throw new ContentAccessDeniedException( "Session violation" );
		}
		RequestServiceImplUtil requestServiceUtil = new RequestServiceImplUtil();
		try{

			requestServiceUtil.addWorkflowPendingAction(requestID, objectType, objectID, objectGroupID, workItemID, processInstanceID, userID,"" ,0);
			requestServiceUtil.commitTransaction();
		}
		catch(Exception ex){
			log.error("SOAPREQ010",ex);
			requestServiceUtil.rollbackTransaction();

			throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in addWorkflowPendingAction:" + ex + "; Cause:" + ex.getCause()+ "; Message:" + ex.getMessage());
		}		
	}	


	/**
	 * Adds an attachment to the Request as a whole.
	 */
	public void addRequestAttachmentWithPath( String sessionID, int requestID,
			String attachmentName, String attachmentDescription, String attachmentPath )
	throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException,
	com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException,PropertyNotSetException, InvalidFormatException {

		addAttachmentToRequestItemWithPath( sessionID, requestID, -1,//attach to the request
				attachmentName, attachmentDescription, attachmentPath );
	}


	/**
	 * Adds an attachment to a Request Item. A subscriptionDetailID of -1 adds it to the Request as a whole.
	 * @param attachmentPath a local file path, or an http URL that may carry user:password@ credentials
	 */
	public void addAttachmentToRequestItemWithPath( String sessionID, int requestID,
			int subscriptionDetailID, String attachmentName,
			String attachmentDescription, String attachmentPath )
	throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException,
	com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException {

		if ( !super.validateSession( sessionID ) ) {
			throw new ContentAccessDeniedException( "Session violation" );
		}


		if( com.ca.usm.util.Util.isEmpty( attachmentPath ) ) {
			throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException( "Cannot pass null attachmentpath" );
		}
		int base64LineLength = 76;
		DataHandler attachmentDataHandler = null;
		BillingDB billingDB=null;
		CommonDB commonDB=null;
		com.ca.usm.billing.ServiceManager.Request reqObj =null;
		SubscriptionDetails sdObj = null;
		String fileName = "";
		URLConnection connection = null;

		String unknowniconurl=Icon.getIcon("unknown").getRelativeUrl();
		LoggedInUser loggedInUsrObj = getUserObj();
		try {

			billingDB = BillingDB.getBillingDB();
			commonDB = CommonDB.getDB();
			reqObj = com.ca.usm.billing.ServiceManager.Request.getRequest( requestID );
			if (subscriptionDetailID!=-1){
				sdObj = SubscriptionDetails.getSubscriptionDetails(subscriptionDetailID);
				if (sdObj == null){
					throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException(" Request Item "+subscriptionDetailID+" does not exists");
				}
			}
			if (reqObj == null){
				throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException(" Request "+requestID+" does not exists");
			}
			if (!loggedInUsrObj.hasAccessToRequest(reqObj)){
				throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException(" User "+loggedInUsrObj.getUserID() + " does not have premission to add the Attachement");
			}
		}
		catch(com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx){
			throw itemNotFoundEx;
		}	
		catch(Exception ex){
			log.error("SOAPREQ010",ex);

			if(billingDB != null)
				billingDB.rollback();

			throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in addRequestAttachmentWithPath.");
		}
		try {
			if ( attachmentPath.startsWith( "http:" ) ) {// Try to analyze the string, and look for username and password as the string followed by @

				//parse the string if user name and password is embedded in the url path.
				int i = attachmentPath.indexOf("@");
				if(i > 0)
				{
					String[] parsedUrl = new String[3];
					parsedUrl[0] = null;
					parsedUrl[1] = null;
					parsedUrl[2] = attachmentPath;


					String tempCredentials = attachmentPath.substring(7,i);
					if (tempCredentials != null && !"".equalsIgnoreCase(tempCredentials)) {

						int j = tempCredentials.indexOf(":");
						if (j <= 0)
						{
							throw new com.ca.usm.soap.axisInterfaces.WebServiceException(" Username and password in attachmentPath are not in correct format");
						}
						parsedUrl[0] = tempCredentials.substring(0,j);
						parsedUrl[1] = tempCredentials.substring(j+1);
						String encodedFileName = URLEncoder.encode(attachmentPath.substring(attachmentPath.lastIndexOf("/")+1).trim());
						encodedFileName = encodedFileName.replaceAll("\\+", "%20");
						parsedUrl[2] = "http://"+attachmentPath.substring(i+1, attachmentPath.lastIndexOf("/"))+ "/" + encodedFileName;
					}

					URL url = new URL(parsedUrl[2]);
					connection = url.openConnection();
					String credentials = parsedUrl[0] + ":" + parsedUrl[1];
					String encoding = null;
					try {
						final Base64 b64 = new Base64( 76, new byte[0] );
						encoding = new String( b64.encode( credentials.getBytes() ) );
					}
					catch(Exception ex){
						log.error("SOAPREQ010",ex);
						if(billingDB != null)
							billingDB.rollback();
						throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in addRequestAttachmentWithPath.");
					}

					connection.setRequestProperty("Authorization", "Basic " + encoding);
					connection.connect();
				}
				else //no credentials present in the path
				{
					URL url = new URL(attachmentPath);
					connection = url.openConnection();					 
					connection.setDoOutput(true);
					connection.setDoInput(true);
					attachmentDataHandler = new DataHandler(url);
				}
			}
			else {			
				DataSource source = new FileDataSource( attachmentPath );
				attachmentDataHandler = new DataHandler(source);
			}
		}
		catch(Exception ex){
			log.error("SOAPREQ010",ex);
			if(billingDB != null)
				billingDB.rollback();
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in addRequestAttachmentWithPath.");
		}

		FolderAsset parentFolder = FolderAsset.getRoot( 100, requestID, loggedInUsrObj );
		if ( parentFolder == null ) {
			throw new ContentAccessDeniedException( "No access to parent folder or folder doesn't exist." );
		}
		FileAsset fileAsset=null;
		try {
			if(attachmentName == null || attachmentName.trim().length() == 0){
				throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Attachment Name is Missing, Please enter attachment name with proper extension");
			}
			fileName = System.currentTimeMillis()+"!DUP!_"+attachmentName;		
			if(null != attachmentDataHandler ||  connection != null){        		
				try{      			
					InputStream in = null;     			

					if ( attachmentDataHandler != null ) {
						in = attachmentDataHandler.getInputStream();
					}
					else if ( connection != null ) {
						in = connection.getInputStream();
					}

					Asset.isValidName(fileName);
					StringBuffer fileLocation = new StringBuffer(Util.getFileStoreRootPath());
					fileLocation.append("documents").append(File.separator).append("requests").append(File.separator)
					.append("Request ").append(reqObj.getRequestID()).append(File.separator).append(fileName);
					File file = new File(fileLocation.toString());
					file.createNewFile();
					FileOutputStream out = new FileOutputStream (fileLocation.toString());
					try {
						byte[] buf = new byte[1024];
						int noBytesRead = 0;
						while ((noBytesRead = in.read(buf)) != -1) {out.write(buf, 0, noBytesRead);}
					} 
					finally {out.flush(); out.close(); if (in != null) {in.close();}}}	      
				catch (FileNotFoundException e) {throw new FileNotFoundException(e.getMessage());}
				catch (IOException e) {throw new RuntimeException(e);}} 
			if(parentFolder.getChildWithName(loggedInUsrObj,attachmentName)!=null){
				throw new contentAccessDeniedException(" File already exists in the Request ");				
			}		
			fileAsset = (FileAsset)parentFolder.addAsset(false,fileName,unknowniconurl,loggedInUsrObj);

			if(null != sdObj){
				fileAsset.setAssetSubscriptionId(subscriptionDetailID);	
			}

		}
		catch(ClassCastException ex){
			log.error("ASSETREPOS081",ex);
		}
		catch(com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx){
			throw itemNotFoundEx;
		}
		catch(Exception ex){
			log.error("ASSETREPOS082",ex);
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in addRequestAttachmentWithPath.");
		}

		try{
			fileAsset.setDescription(attachmentDescription);        	
			String iconId = "";
			if ( fileName.indexOf( "." ) > -1 ) {
				iconId = fileName.substring( fileName.indexOf(".") + 1, fileName.length() );	
			}
			else{
				iconId = unknowniconurl;
			}
			log.debug("IconId :"+iconId);
			Icon icon = Icon.getIcon(iconId);
			log.debug("unknowniconurl :"+unknowniconurl);
			if (icon != null){
				fileAsset.setIcon(icon.getRelativeUrl());
				fileAsset.setMIMEType(Icon.getIcon(iconId).getMIMEType());
			}
			else{
				fileAsset.setIcon(unknowniconurl);
				fileAsset.setMIMEType(Icon.getIcon(unknowniconurl).getMIMEType());
			}			
			fileAsset.setKeywords( "" );
			fileAsset.save(loggedInUsrObj);
			reqObj = com.ca.usm.billing.ServiceManager.Request.getRequest(parentFolder.getObjectID());
			reqObj.save();
			billingDB.commit();
		}
		catch(Exception ex){
			log.error("SOAPREQ010",ex);

			if(billingDB != null)
				billingDB.rollback();

			throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in addRequestAttachmentWithPath.");
		}
		finally {
			if( null != billingDB ) {
				BillingDB.freeDB();
			}

			if( null != commonDB ) {
				CommonDB.freeDB();
			}
		}
	}


	public Attachment[] getRequestItemAttachments(String sessionID, int subscriptionDetailID) throws com.ca.usm.soap.axisInterfaces.WebServiceException,
	ContentAccessDeniedException,com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException 
	{
		if ( !super.validateSession( sessionID ) ) {throw new ContentAccessDeniedException( "Session violation" );}		
		CommonDB commonDB = null;
		Vector<Attachment> subscriptionAttachments = new Vector<Attachment>();
		try 
		{						
			SubscriptionDetails sdObj = SubscriptionDetails.getSubscriptionDetails(subscriptionDetailID);
			if (sdObj == null)
			{throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Request item, " + subscriptionDetailID + ", not found");}
			int requestID = sdObj.getRequestID();				
			Attachment[] allRequestAttachments = getRequestAttachments(sessionID, requestID);			
			int attachmentsSize = allRequestAttachments.length;
			for (int i = 0; i < attachmentsSize; i++) 
			{
				Attachment attachment = allRequestAttachments[i];
				if (attachment.getSubscriptionID() == subscriptionDetailID)
				{subscriptionAttachments.add(attachment);}
			}
			Attachment[] attachments = new Attachment[subscriptionAttachments.size()];			
			return subscriptionAttachments.toArray(attachments);
		}
		catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx) {throw itemNotFoundEx;}		
		catch (Exception ex) 
		{
			log.error("SOAPREQ010", ex);
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in getRequestItemAttachments.");
		}
		finally {if (commonDB != null) {CommonDB.freeDB();}}
	}

}
