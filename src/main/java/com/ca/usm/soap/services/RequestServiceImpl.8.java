package com.ca.usm.soap.services;

import com.ca.usm.billing.BillingDB;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.RateItem;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.common.CommonException;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.domain.catalog.service.ServiceOptionElementHelper;
import com.ca.usm.soap.axisInterfaces.ContentAccessDeniedException;
import com.ca.usm.soap.axisInterfaces.InvalidFormatException;
import com.ca.usm.soap.axisInterfaces.InvalidUserException;
import com.ca.usm.soap.axisInterfaces.PropertyNotSetException;
import com.ca.usm.soap.axisInterfaces.RateItemModel;
import com.ca.usm.soap.transformer.RateItemTransformer;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.util.Util;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Vector;
import javax.mail.SendFailedException;
import javax.mail.internet.AddressException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Web service operations for request email, asset UUID and model UUID association,
 * and pending-action handling (take and return).
 */
public class RequestServiceImpl extends CWebService {
    private static final Log log = LogFactory.getLog(RequestServiceImpl.class);

    /**
     *
     * @param sessionID Authenticated session ID
     * @param requestId Request ID for which email is being sent
     * @param includeRequestDetails Include request details in the email
     * @param emailFromAddress From address for email
     * @param emailFromName From name for email
     * @param emailTo TO address for the email
     * @param emailCC CC address for the email
     * @param emailBCC BCC address for the email
     * @param emailSubject Subject of the email
     * @param emailMessage Custom message body for the email
     * @return true/false---if email was successfully sent, true, else false.
     * @throws ItemNotFoundException
     * @throws WebServiceException
     * @throws ContentAccessDeniedException
     * @throws AddressException
     * @throws SendFailedException
     * @throws IOException
     * @throws Exception
     */
    public boolean sendRequestEmail(String sessionID,
                                    int requestId,
                                    boolean includeRequestDetails,
                                    String emailFromAddress,
                                    String emailFromName,
                                    String emailTo,
                                    String emailCC,
                                    String emailBCC,
                                    String emailSubject,
                                    String emailMessage) throws com.ca.usm.soap.axisInterfaces.ItemNotFoundException,
                                                                com.ca.usm.soap.axisInterfaces.WebServiceException,
                                                                ContentAccessDeniedException,
                                                                AddressException,
                                                                SendFailedException,
                                                                IOException,
                                                                Exception {
        
        if (!super.validateSession(sessionID)) {
            throw new ContentAccessDeniedException("Session violation");
        }
        
        try {
        
            RequestServiceImplUtil requestServiceUtil = new RequestServiceImplUtil();
            String loggedInUserId = getUserId();
            return requestServiceUtil.sendRequestEmail(requestId,
                                                       includeRequestDetails,
                                                       emailFromAddress,
                                                       emailFromName,
                                                       loggedInUserId,
                                                       emailTo,
                                                       emailCC,
                                                       emailBCC,
                                                       emailSubject,
                                                       emailMessage);
        
        } catch (Exception ex) {
            log.error("Exception while sending request email:"+ex.getMessage());
            log.debug("",ex);
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException(ex.getMessage());
        }
        
    }

    /*
     * Validates the RequestitemID and AssetUUID users input for validity;
      * if valid, stores the AssetUUID against the RequestItemID
     */
    /**
     * Associates the asset UUID to the request item.
     * @param sessionID Authenticated session ID
     * @param requestItemID Request item ID to which asset is to be assigned
     * @param assetUUID CA.SAM asset UUID ID which needs to be assigned to the request item
     * @throws com.ca.usm.soap.axisInterfaces.WebServiceException
     * @throws ContentAccessDeniedException
     * @throws ItemNotFoundException
     */
    public void assignAssetUUIDToRequestItem(String sessionID,
    										  int requestItemID,
    										  String assetUUID)
    										  throws com.ca.usm.soap.axisInterfaces.WebServiceException,
												 	 ContentAccessDeniedException,
												 	 com.ca.usm.soap.axisInterfaces.ItemNotFoundException
{
	log.debug("In assignAssetUUIDToRequestItem, requestItemID:"+requestItemID+", assetUUID:"+assetUUID);
	if (!super.validateSession(sessionID))
	{
	    throw new ContentAccessDeniedException("Session violation");
	}
	BillingDB db = null;
	try
	{
		db = BillingManager.getBillingDB();
		SubscriptionDetails sdObj = SubscriptionDetails.getSubscriptionDetails(requestItemID);
        if (sdObj == null)
            throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Request Item ID, " + requestItemID + ", not found.");

        RateItem riObj = ServiceOptionElementHelper.getRateItem(sdObj.getItemID());

        if (riObj.getCol() != 0)  // Compound Rate (Column Number != 0)
        {
        	sdObj = sdObj.getColumnZeroSDObject();
        }

		if(Util.isEmpty(assetUUID))
		{
			throw new IllegalArgumentException("Asset UUID cannot be empty");
		}
		if(assetUUID.length() != 32)
		{
			throw new IllegalArgumentException("Asset UUID length is not 32: "+assetUUID);
		}
		if (sdObj.existsAssetUUID(assetUUID))
		{
			throw new IllegalArgumentException("Asset UUID, " + assetUUID + ", is already associated to request item ID:"+requestItemID);
		}
		sdObj.assignAssetUUID(assetUUID);
		db.commit();

	}catch(ContentAccessDeniedException contentAccessDeniedEx)
	{
		throw contentAccessDeniedEx;
	}catch(com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx)
	{
		throw itemNotFoundEx;
	}catch(IllegalArgumentException illegalArgEx)
	{
		throw illegalArgEx;
	}catch(com.ca.usm.soap.axisInterfaces.WebServiceException webServiceEx)
	{
		throw webServiceEx;
	}catch(Exception ex)
	{
		log.error("SOAPREQ010",ex);
		throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in addAssetUUIDToRequestItem.");
	}finally
	{
		if (db != null)
		{
			BillingDB.freeDB();
		}
	}

}


	/**
	 * Dis-associates the asset UUID from the request item
	 * @param sessionID Authenticated session ID
	 * @param requestItemID Request item ID from which asset association needs to be removed
	 * @param assetUUID CA.SAM ID of the asset.
	 * @throws com.ca.usm.soap.axisInterfaces.WebServiceException
	 * @throws ContentAccessDeniedException
	 * @throws ItemNotFoundException
	 */
	public void unassignAssetUUIDFromRequestItem(String sessionID,
			  										 int requestItemID,
			  										 String assetUUID)
    										throws com.ca.usm.soap.axisInterfaces.WebServiceException,
    												ContentAccessDeniedException,
    												com.ca.usm.soap.axisInterfaces.ItemNotFoundException
	{
		if (!super.validateSession(sessionID))
    	{
        	throw new ContentAccessDeniedException("Session violation");
    	}
		BillingDB db = null;
		try
		{
			db = BillingManager.getBillingDB();
			SubscriptionDetails sdObj = SubscriptionDetails.getSubscriptionDetails(requestItemID);
	        if (sdObj == null)
	            throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Request Item ID, " + requestItemID + ", not found.");

	        RateItem riObj = ServiceOptionElementHelper.getRateItem(sdObj.getItemID());

	        if (riObj.getCol() != 0)  // Compound Rate (Column Number != 0)
	        {
	        	sdObj = sdObj.getColumnZeroSDObject();
	        }

			if(Util.isEmpty(assetUUID))
			{
				throw new IllegalArgumentException("Asset UUID cannot be empty");
			}
			if(assetUUID.length() != 32)
			{
				throw new IllegalArgumentException("Asset UUID length is not 32: "+assetUUID);
			}
			if (!sdObj.existsAssetUUID(assetUUID))
			{
				throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Asset UUID, " + assetUUID + ", not found");
			}
			sdObj.unassignAssetUUID(assetUUID);
			db.commit();

		}catch(ContentAccessDeniedException contentAccessDeniedEx)
		{
			throw contentAccessDeniedEx;
		}catch(com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx)
		{
			throw itemNotFoundEx;
		}catch(IllegalArgumentException illegalArgEx)
		{
			throw illegalArgEx;
		}catch(com.ca.usm.soap.axisInterfaces.WebServiceException webServiceEx)
		{
			throw webServiceEx;
		}catch(Exception ex)
		{
			log.error("SOAPREQ010",ex);
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in addAssetUUIDToRequestItem.");
		}finally
		{
			if(db!=null)
			{
				BillingDB.freeDB();
			}
		}
	}


	/**
	 * Having passed rateItemID returns the Key and value pair, where Key being CA.SAM Model ID
	 * and value being Model Name.
	 * @param sessionID Authenticated session ID
	 * @param rateItemID Rate item ID to search models for
	 * @return Array of RateItemModel which contains CA.SAM Model IDs and Model Names
	 * @throws com.ca.usm.soap.axisInterfaces.WebServiceException
	 * @throws ContentAccessDeniedException
	 * @throws ItemNotFoundException
	 * @throws RemoteException
	 * @throws PropertyNotSetException
	 * @throws InvalidFormatException
	 */
	public RateItemModel[] getModelUUIDByRateItemID(String sessionID,
			   										int rateItemID)
		   										throws com.ca.usm.soap.axisInterfaces.WebServiceException,
		   												ContentAccessDeniedException,
		   												com.ca.usm.soap.axisInterfaces.ItemNotFoundException,
		   												RemoteException,
		   												PropertyNotSetException,
		   												InvalidFormatException
	{
		log.debug("In getModelUUIDByRateItemID:"+rateItemID);

		if (!super.validateSession(sessionID))
    	{
        	throw new ContentAccessDeniedException("Session violation");
    	}
		BillingDB db = null;
		try
		{
			db = BillingManager.getBillingDB();
			RateItem riObj = ServiceOptionElementHelper.getRateItem(rateItemID);
			db.commit();
			if(riObj == null)
			{
				throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Rate Item, " + rateItemID + ", not found");
			}
			int riColNum = riObj.getCol();
			if(riColNum != 0)
			{
				int riID = riObj.getColumnZeroRateItemID();
				riObj = ServiceOptionElementHelper.getRateItem(riID);
				db.commit();
			}
			Vector vModelUUIDs =  riObj.getAssetModelUUIDs();
			db.commit();

			return new RateItemTransformer().convertToRateItemModelBeans(vModelUUIDs);

		}catch(com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx)
		{
			throw itemNotFoundEx;
		}catch(Exception ex)
		{
			log.error("SOAPREQ010",ex);
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred while getting Model UUIDs by Rate Item ID:"+rateItemID);
		}finally
		{
			if(db!=null)
			{
				BillingDB.freeDB();
			}
		}
	}


	/**
	 * Using this API you can associate a asset CA.SAM model to a rate item.
	 * @param sessionID Authenticated session ID
	 * @param rateItemID Rate ID to which model needs to be associated
	 * @param modelUUID CA.SAM model ID
	 * @throws com.ca.usm.soap.axisInterfaces.WebServiceException
	 * @throws ContentAccessDeniedException
	 * @throws ItemNotFoundException
	 */
	public void assignModelUUIDToRateItem(String sessionID,
										  int rateItemID,
										  String modelUUID)
										  throws com.ca.usm.soap.axisInterfaces.WebServiceException,
										  		 ContentAccessDeniedException,
										  		 com.ca.usm.soap.axisInterfaces.ItemNotFoundException
	{
		log.debug("In assignAssetUUIDToRequestItem, rateItemID:"+rateItemID+", modelUUID:"+modelUUID);
		if (!super.validateSession(sessionID))
		{
		    throw new ContentAccessDeniedException("Session violation");
		}
		BillingDB db = null;
		try
		{
			db = BillingManager.getBillingDB();
			RateItem riObj = ServiceOptionElementHelper.getRateItem(rateItemID);
			if(riObj == null)
			{
				throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Rate Item, " + rateItemID + ", not found");
			}

			int riColNum = riObj.getCol();
			if(riColNum != 0)	//Compund rate Items
			{
				int riID = riObj.getColumnZeroRateItemID();
				riObj = ServiceOptionElementHelper.getRateItem(riID);

			}
			if(Util.isEmpty(modelUUID))
			{
				throw new IllegalArgumentException("Asset Model UUID cannot be empty");
			}
			if(modelUUID.length() != 32)
			{
				throw new IllegalArgumentException("Asset Model UUID length is not 32: "+modelUUID);
			}
			if (riObj.existsAssetModelUUID(modelUUID))
			{
				throw new IllegalArgumentException("Asset Model UUID, " + modelUUID + ", is already associated to rate item ID:"+rateItemID);
			}
			riObj.assignAssetModelUUID(getUserObj(), modelUUID);
			db.commit();

		}catch(ContentAccessDeniedException contentAccessDeniedEx)
		{
			throw contentAccessDeniedEx;
		}catch(com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx)
		{
			throw itemNotFoundEx;
		}catch(IllegalArgumentException illegalArgEx)
		{
			throw illegalArgEx;
		}catch(com.ca.usm.soap.axisInterfaces.WebServiceException webServiceEx)
		{
			throw webServiceEx;
		}catch(Exception ex)
		{
			log.error("SOAPREQ010",ex);
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in addAssetUUIDToRequestItem.");
		}finally
		{
			if (db != null)
			{
				BillingDB.freeDB();
			}
		}

	}


	/**
	 * Un-associates the asset CA.SAM model from the rate item
	 * @param sessionID Authenticated session ID
	 * @param rateItemID Rate ID from which model association needs to be removed
	 * @param modelUUID CA.SAM model ID which needs to be unassigned
	 * @throws com.ca.usm.soap.axisInterfaces.WebServiceException
	 * @throws ContentAccessDeniedException
	 * @throws ItemNotFoundException
	 */
	public void unassignModelUUIDFromRateItem(String sessionID,
										  int rateItemID,
										  String modelUUID)
										  throws com.ca.usm.soap.axisInterfaces.WebServiceException,
										  		 ContentAccessDeniedException,
										  		 com.ca.usm.soap.axisInterfaces.ItemNotFoundException
	{
		if (!super.validateSession(sessionID))
		{
		    throw new ContentAccessDeniedException("Session violation");
		}
		BillingDB db = null;
		try
		{
			db = BillingManager.getBillingDB();
			RateItem riObj = ServiceOptionElementHelper.getRateItem(rateItemID);
			db.commit();
			if(riObj == null)
			{
				throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Rate Item, " + rateItemID + ", not found");
			}
			int riColNum = riObj.getCol();
			if(riColNum != 0)
			{
				int riID = riObj.getColumnZeroRateItemID();
				riObj = ServiceOptionElementHelper.getRateItem(riID);
				db.commit();
			}
			if(Util.isEmpty(modelUUID))
			{
				throw new IllegalArgumentException("Asset Model UUID cannot be empty");
			}
			if(modelUUID.length() != 32)
			{
				throw new IllegalArgumentException("Asset Model UUID length is not 32: "+modelUUID);
			}
			if (!riObj.existsAssetModelUUID(modelUUID))
			{
				throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Asset Model UUID, " + modelUUID + ", not found");
			}
			riObj.unassignAssetModelUUID(modelUUID);
			db.commit();

		}catch(ContentAccessDeniedException contentAccessDeniedEx)
		{
			throw contentAccessDeniedEx;
		}catch(com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx)
		{
			throw itemNotFoundEx;
		}catch(IllegalArgumentException illegalArgEx)
		{
			throw illegalArgEx;
		}catch(com.ca.usm.soap.axisInterfaces.WebServiceException webServiceEx)
		{
			throw webServiceEx;
		}catch(Exception ex)
		{
			log.error("SOAPREQ010",ex);
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in addAssetUUIDToRequestItem.");
		}finally
		{
			if(db!=null)
			{
				BillingDB.freeDB();
			}
		}
	}


	/**
	 * Using this API, user can find CA.SAM model for the passed request item
	 * @param sessionID Authenticated session ID
	 * @param requestItemID Request ID for which model needs to be searched for
	 * @return RateItemModel Gives the list of models, Model UUID and Model Name pair which are associated to a request item.
	 * @throws com.ca.usm.soap.axisInterfaces.WebServiceException
	 * @throws ContentAccessDeniedException
	 * @throws ItemNotFoundException
	 * @throws RemoteException
	 * @throws PropertyNotSetException
	 * @throws InvalidFormatException
	 */
	public RateItemModel[] getModelUUIDByRequestItemID(String sessionID,
			   										int requestItemID)
		   										throws com.ca.usm.soap.axisInterfaces.WebServiceException,
		   												ContentAccessDeniedException,
		   												com.ca.usm.soap.axisInterfaces.ItemNotFoundException,
		   												RemoteException,
		   												PropertyNotSetException,
		   												InvalidFormatException
	{
		log.debug("In getModelUUIDByRequestItemID:"+requestItemID);

		if (!super.validateSession(sessionID))
    	{
        	throw new ContentAccessDeniedException("Session violation");
    	}
		BillingDB db = null;
		try
		{
			db = BillingManager.getBillingDB();
			SubscriptionDetails sdObj = SubscriptionDetails.getSubscriptionDetails(requestItemID);
	        if (sdObj == null)
	            throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Request Item ID, " + requestItemID + ", not found.");
	        int rateItemID = sdObj.getItemID();
			RateItem riObj = ServiceOptionElementHelper.getRateItem(rateItemID);
			db.commit();
			if(riObj == null)
			{
				throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Rate Item, " + rateItemID + ", not found");
			}
			int riColNum = riObj.getCol();
			if(riColNum != 0)
			{
				int riID = riObj.getColumnZeroRateItemID();
				riObj = ServiceOptionElementHelper.getRateItem(riID);
				db.commit();
			}
			Vector vModelUUIDs =  riObj.getAssetModelUUIDs();
			db.commit();

			return new RateItemTransformer().convertToRateItemModelBeans(vModelUUIDs);

		}catch(com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx)
		{
			throw itemNotFoundEx;
		}catch(Exception ex)
		{
			log.error("SOAPREQ010",ex);
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred while getting Model UUID(s) by Request Item ID:"+requestItemID);
		}finally
		{
			if(db!=null)
			{
				BillingDB.freeDB();
			}
		}
	}


	/**
	 * Using this API you can take a request item on pending action for further processing.
	 * @param sessionID Authenticated session ID
	 * @param requestID Request ID
	 * @param objectID this parameter refers request offering ID/request item ID. Its value depends on objectGroupID value.
	 * @param objectGroupID 0 or 1or more means request offering ID is passed in objectID. -1 means request item ID is passed in objectID.
	 * @throws com.ca.usm.soap.axisInterfaces.WebServiceException
	 * @throws ContentAccessDeniedException
	 * @throws ItemNotFoundException
	 * @throws RemoteException
	 * @throws PropertyNotSetException
	 * @throws InvalidFormatException
	 * @throws InvalidUserException
	 */
	public void takePendingAction(String sessionID,
										  int requestID,
										  int objectID,
										  int objectGroupID)
										  throws com.ca.usm.soap.axisInterfaces.WebServiceException,
										  		 ContentAccessDeniedException,
										  		 com.ca.usm.soap.axisInterfaces.ItemNotFoundException,
										  		 RemoteException,
										  		 PropertyNotSetException,
										  		 InvalidFormatException,
										  		 InvalidUserException
	{
		if (!super.validateSession(sessionID))
		{
		    throw new ContentAccessDeniedException("Session violation");
		}
		log.trace("In takePendingAction...");
		BillingDB billingDB = null;
		CommonDB commonDB = null;
		LoggedInUser loggedInUserObj = null;
		String loggedInUserId = "";
		int grpsCount = -1;
		try{
			billingDB = BillingManager.getBillingDB();
			commonDB = CommonDB.getDB();
			loggedInUserObj = getUserObj();
			loggedInUserId = loggedInUserObj.getUserID();
			Vector<?> usrGrps = loggedInUserObj.getEiamGroups();
			grpsCount = usrGrps.size();
			log.trace("All eiam Groups (Application, Global etc.: " + usrGrps);

			com.ca.usm.billing.ServiceManager.Request reqObj =
				com.ca.usm.billing.ServiceManager.Request.getRequest(requestID);
			if (reqObj == null)
			{
				throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Request, " + requestID + ", not found");
			}

			if (!loggedInUserObj.hasAccessToRequest(reqObj))
			{
				throw new CommonException(1, "You do not have access rights to this request, " + requestID);
			}

			if(0 == grpsCount)	//User is not part of any group
			{
				throw new InvalidUserException("Logged in user is not part of any group.");
			}
			else if (!reqObj.isPartOfGroup(loggedInUserId, requestID, objectID, objectGroupID, usrGrps))
			{
				throw new InvalidUserException("Exception occured because Logged in user has not been assigned this pending action or if it's assigned then Logged in user is not part of the group.");
			}

            if (objectGroupID != -1)
            {
                if (!reqObj.isValidRequestOffering(objectID, objectGroupID))
                {
                	throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Request Offering Id=" + objectID + " with Group Id=" + objectGroupID + " not found in request," + requestID);
                }
            }else if(objectGroupID != -1)
            {
            	throw new InvalidFormatException("Invalid format exception goes here...");
            }
            else
            {
                if (!reqObj.isValidRequestItem(objectID))
                {//reqItemId
                    throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Request Item Id=" + objectID + " not found in request," + requestID);
                }
            }

			if(reqObj.isTaken(loggedInUserId, requestID, objectID, objectGroupID))
			{
				log.debug("Under User Validation... ");
				//Throwing InvalidUserException because the pending action is already taken
				throw new InvalidUserException("Request item "+objectID+" is already taken");
			}

			reqObj.takePendingAction(loggedInUserObj,
  					 objectID,
  					objectGroupID);
			billingDB.commit();

		}catch(com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx)
		{
			throw itemNotFoundEx;
		}catch(InvalidUserException invalidEx)
		{
			log.error("SOAPREQ010",invalidEx);
			throw invalidEx;
		}catch(Exception ex)
		{
			log.error("SOAPREQ010",ex);
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred while taking Request Pending Action.");

		}finally
		{
			if (billingDB != null)
			{
				BillingDB.freeDB();
			}
			if (commonDB != null)
			{
				CommonDB.freeDB();
			}
		}
	}


	/**
	 * Returns an already taken request item to back to pool.
	 * @param sessionID Authenticated session ID
	 * @param requestID Request ID
	 * @param objectID this parameter refers request offering ID/request item ID. Its value depends on objectGroupID value.
	 * @param objectGroupID 0 or 1or more means request offering ID is passed in objectID and -1 means request item ID is passed in objectID.
	 * @throws com.ca.usm.soap.axisInterfaces.WebServiceException
	 * @throws ContentAccessDeniedException
	 * @throws ItemNotFoundException
	 * @throws RemoteException
	 * @throws PropertyNotSetException
	 * @throws InvalidFormatException
	 */
	public void returnPendingAction(String sessionID,
										  int requestID,
										  int objectID,
										  int objectGroupID)
										  throws com.ca.usm.soap.axisInterfaces.WebServiceException,
										  		 ContentAccessDeniedException,
										  		 com.ca.usm.soap.axisInterfaces.ItemNotFoundException,
										  		 RemoteException,
										  		 PropertyNotSetException,
										  		 InvalidFormatException
	{
		if (!super.validateSession(sessionID))
		{
		    throw new ContentAccessDeniedException("Session violation");
		}
		log.trace("In returnPendingAction...");
		BillingDB billingDB = null;
		CommonDB commonDB = null;
		LoggedInUser loggedInUserObj = null;
		String loggedInUserId = "";
		try{
			billingDB = BillingManager.getBillingDB();
			commonDB = CommonDB.getDB();
			loggedInUserObj = getUserObj();
			loggedInUserId = loggedInUserObj.getUserID();

			com.ca.usm.billing.ServiceManager.Request reqObj =
				com.ca.usm.billing.ServiceManager.Request.getRequest(requestID);
			if (reqObj == null)
			{
				throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Request, " + requestID + ", not found");
			}

			if (!loggedInUserObj.hasAccessToRequest(reqObj))
			{
				throw new CommonException(1, "You do not have access rights to this request, " + requestID);
			}

			if (objectGroupID != -1)
			{
				if (!reqObj.isValidRequestOffering(objectID, objectGroupID))
				{
					throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Request Offering Id=" + objectID + " with Group Id=" + objectGroupID + " not found in request," + requestID);
				}
			} else if (objectGroupID != -1)
			{
				throw new InvalidFormatException("Invalid format exception goes here...");
			} else
			{
				if (!reqObj.isValidRequestItem(objectID))
				{//reqItemId
					throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Request Item Id=" + objectID + " not found in request," + requestID);
				}
			}

			if(!reqObj.canReturn(loggedInUserId, requestID, objectID, objectGroupID))
			{
				log.debug("Under User Validation... ");
				//Throwing InvalidUserException because the pending action is not taken by this user or a group member
				throw new InvalidUserException("Request item "+objectID+" can't be returned as it is not taken by either the loggedInUser or any group memeber");
			}

			reqObj.returnPendingAction(loggedInUserObj,
  					 objectID,
  					objectGroupID);

			billingDB.commit();

		}catch(com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx)
		{
			throw itemNotFoundEx;
		}catch(InvalidUserException invalidEx)
		{
			log.error("SOAPREQ010",invalidEx);
			throw invalidEx;
		}catch(Exception ex)
		{
			log.error("SOAPREQ010",ex);
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred while returning Request Pending Action.");

		}finally
		{
			if (billingDB != null)
			{
				BillingDB.freeDB();
			}
			if (commonDB != null)
			{
				CommonDB.freeDB();
			}
		}
	}
}
