package com.ca.usm.soap.services;
import com.ca.usm.base.exception.InvalidInputException;
import com.ca.usm.billing.ServiceManager.RateItem;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.domain.catalog.service.ServiceOptionElementHelper;
import com.ca.usm.integration.reservationmgr.ReservationManagerOperations;
import com.ca.usm.integration.reservationmgr.data.Reservation;
import com.ca.usm.request.RequestResourceManager;
import com.ca.usm.request.resource.RequestResource;
import com.ca.usm.soap.axisInterfaces.ContentAccessDeniedException;
import com.ca.usm.soap.axisInterfaces.InvalidFormatException;
import com.ca.usm.soap.axisInterfaces.PropertyNotSetException;
import com.ca.usm.soap.axisInterfaces.RequestResourceItem;
import com.ca.usm.util.Util;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RequestServiceImpl extends CWebService
{
    private static final Log log = LogFactory.getLog(RequestServiceImpl.class);
    // Initialization of logger.

    public int getSubscriptionDetailIDForForm(
    		String sessionID,
    		String formName,
    		int requestID,
    		int offeringID,
    		int groupID
    		) throws com.ca.usm.soap.axisInterfaces.WebServiceException,
    		ContentAccessDeniedException,
    		com.ca.usm.soap.axisInterfaces.ItemNotFoundException,
    		RemoteException, PropertyNotSetException,
    		InvalidFormatException
    {
    	log.debug("In getSubscriptionDetailIDForForm with the form name: " +
    	 formName + " & requestID: " + requestID + " & offeringID: " +
    	 offeringID + " & groupID: " + groupID);
    	SubscriptionDetails subDetails = new SubscriptionDetails();
    	if(!super.validateSession(sessionID))
        {
            throw new ContentAccessDeniedException("Session violation");
        }
        try
        {
           //first get the Subscription Details for the request
           ArrayList<SubscriptionDetails> listSubDetails = subDetails.getSubscriptionsByRequestOfferingGroupID(requestID, offeringID, groupID);
           //now check each Subscription Detail and get corresponding rateItem
           if(listSubDetails.size() > 0)
           {
           		int subType = 0;
           		int rateItemID = 0;
           		String itemText = "";
        	   for(SubscriptionDetails s : listSubDetails)
        	   {
        		   subType = s.getSubscriptionType();
        		   if(subType==4 || subType == 5)//if this enum is form
        		   {
        			   rateItemID = s.getItemID();
        			   RateItem ri = ServiceOptionElementHelper.getRateItem(rateItemID);
        			   itemText = ri.getItemText();
        			   if(formName.equals(itemText))
        			   {
        				   return s.getID();
        			   }
        		   }
        	   }
           }
           throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("No form was found with the name: " +
           		formName + " with requestID: " + requestID + " and offeringID: " +
        	 offeringID + " and groupID: " + groupID);
        }
        catch(com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFndEx)
        {
        	throw itemNotFndEx;
        }
        catch(ContentAccessDeniedException contentAccessDeniedEx)
        {
        	throw contentAccessDeniedEx;
        }
        catch(Exception ex)
        {
        	throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in getSubscriptionDetailIDForForm");
        }
    }

    /**
     * Adds resource to a given sd.
     *
     * @param requestItemId
     * @param resourceItem
     * @return
     * @throws WebServiceException
     */
    public RequestResourceItem addResourceToRequestItem(String sessionId, int requestItemId, RequestResourceItem resourceItem)
            throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException
    {

        if (!super.validateSession(sessionId))
        {
            throw new ContentAccessDeniedException("Session violation");
        }

        CommonDB db = null;
        try
        {
            SubscriptionDetails subDetailObj = SubscriptionDetails.getSubscriptionDetails(requestItemId);
            if (subDetailObj == null)
            {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Could not find Subscription/Request Line Item:" + requestItemId);
            }

            db = CommonDB.getDB();

            //get reservation id for the sd
            int reservationSdId = ReservationManagerOperations.getReservationSdFromSdId(db, requestItemId);
            if (reservationSdId == -1)
            {
                reservationSdId = requestItemId;
            }

            //create a new request resource object
            RequestResource resource = (RequestResource) db.newObject("usm_request_resource_item");
            resource.setParentId(resourceItem.getParentId());
            resource.setResourceId(resourceItem.getResourceId());
            resource.setResourceName(resourceItem.getResourceName());
            resource.setResourceTypeId(resourceItem.getResourceTypeId());
            resource.setResourceUrl(resourceItem.getResourceUrl());
            resource.setStatus(RequestResource.Status.CREATED);
            //get manager to save resource.
            RequestResourceManager mgr = new RequestResourceManager();
            //add resource
            mgr.addResource(db, reservationSdId, resource);
            //commit changes
            db.commit();
            //set saved ids in return object
            resourceItem.setId(resource.getId());
            resourceItem.setRequestItemId(resource.getSdId());
            resourceItem.setCreatedDate(resource.getCreatedDate().toGMTString());
            resourceItem.setParentId(resource.getParentId());
            resourceItem.setStatus("" + resource.getStatus().value());
        }
        catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException ite)
        {
            throw ite;
        }
        catch (InvalidInputException e)
        {
            if (e.getInputName().equals("resourceTypeId"))
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Could not find resource type with id:" + resourceItem.getResourceTypeId());
            else if (e.getInputName().equals("resourceParentId"))
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Could not find resource parent with id:" + resourceItem.getParentId());
        }
        catch (Exception e)
        {
            log.error("Exception while adding resource to request item", e);
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException("There was an unexpected error while adding resource to request, please check the log for more information");
        }
        finally
        {
            if (db != null)
                CommonDB.freeDB();
        }
        return resourceItem;
    }

    /**
     * Removes resource from the request item.
     *
     * @param requestItemId
     * @param resourceItemId
     * @throws com.ca.usm.soap.axisInterfaces.WebServiceException
     * @throws ContentAccessDeniedException
     * @throws ItemNotFoundException
     */
    public void removeResourceFromRequestItem(String sessionId, int requestItemId, String resourceItemId)
            throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException
    {


        if (!super.validateSession(sessionId))
        {
            throw new ContentAccessDeniedException("Session violation");
        }

        CommonDB db = null;
        try
        {
            SubscriptionDetails subDetailObj = SubscriptionDetails.getSubscriptionDetails(requestItemId);
            if (subDetailObj == null)
            {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Could not find Subscription/Request Line Item:" + requestItemId);
            }

            db = CommonDB.getDB();

            //get reservation id for the sd
            int reservationSdId = ReservationManagerOperations.getReservationSdFromSdId(db, requestItemId);
            if (reservationSdId == -1)
            {
                reservationSdId = requestItemId;
            }
            //get manager to remove resource.
            RequestResourceManager mgr = new RequestResourceManager();
            //remove resource
            mgr.removeResource(db, reservationSdId, resourceItemId);
            //commit changes
            db.commit();
        }
        catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException ite)
        {
            throw ite;
        }
        catch (InvalidInputException e)
        {
            if (e.getInputName().equals("resourceId"))
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Could not find resource item with id:" + resourceItemId);
            else if (e.getInputName().equals("sdId"))
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Could not find resource associated with request item:" + requestItemId);
        }
        catch (Exception e)
        {
            log.error("Exception while remove resource from request item", e);
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException("There was an unexpected error while adding resource to request, please check the log for more information");
        }
        finally
        {
            if (db != null)
                CommonDB.freeDB();
        }
    }

    /**
     * Updates the details associated with a request resource.
     *
     * @param resourceItem
     * @return
     * @throws ItemNotFoundException
     * @throws ContentAccessDeniedException
     * @throws com.ca.usm.soap.axisInterfaces.WebServiceException
     */
    public RequestResourceItem updateRequestResource(String sessionId, RequestResourceItem resourceItem)
            throws com.ca.usm.soap.axisInterfaces.ItemNotFoundException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.WebServiceException
    {
        if (!super.validateSession(sessionId))
        {
            throw new ContentAccessDeniedException("Session violation");
        }

        CommonDB db = null;
        try
        {
            db = CommonDB.getDB();
            //get manager to save resource.
            RequestResourceManager mgr = new RequestResourceManager();
            //get the resource object to update
            RequestResource resource = mgr.getResource(db, resourceItem.getId());
            if (resource == null)
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Could not find resource with id:" + resourceItem.getId());
            //check for valid sdids.
            if (resource.getSdId() != resourceItem.getRequestItemId())
                throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Cannot change associations using this method, use add/remove methods instead");

            RequestResource.Status status = null;
            try
            {
                if (Util.isEmpty(resourceItem.getStatus()))
                    resourceItem.setStatus("" + RequestResource.Status.CREATED.value());
                status = RequestResource.Status.get(Integer.valueOf(resourceItem.getStatus()));
                if (status == null)
                    throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Incorrect status code specified:" + resourceItem.getStatus());
            }
            catch (NumberFormatException e)
            {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Incorrect status code specified:" + resourceItem.getStatus());
            }
            //update resource parent, name, type, url and status
            resource.setParentId(resourceItem.getParentId());
            resource.setResourceId(resourceItem.getResourceId());
            resource.setResourceName(resourceItem.getResourceName());
            resource.setResourceTypeId(resourceItem.getResourceTypeId());
            resource.setResourceUrl(resourceItem.getResourceUrl());
            resource.setStatus(status);
            //save resource
            db.save(resource);
            //commit changes
            db.commit();
        }
        catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException ite)
        {
            throw ite;
        }
        catch (com.ca.usm.soap.axisInterfaces.WebServiceException ite)
        {
            throw ite;
        }
        catch (Exception e)
        {
            log.error("Exception while adding resource to request item", e);
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException("There was an unexpected error while adding resource to request, please check the log for more information");
        }
        finally
        {
            if (db != null)
                CommonDB.freeDB();
        }
        return resourceItem;
    }

    /**
     * Get all the resources associated with this request item.
     *
     * @param requestItemId
     * @return
     * @throws com.ca.usm.soap.axisInterfaces.WebServiceException
     * @throws ContentAccessDeniedException
     * @throws ItemNotFoundException
     */
    public RequestResourceItem[] getRequestResources(String sessionId, int requestItemId)
            throws ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, com.ca.usm.soap.axisInterfaces.WebServiceException
    {
        if (!super.validateSession(sessionId))
        {
            throw new ContentAccessDeniedException("Session violation");
        }

        CommonDB db = null;
        RequestResourceItem[] resourceItems = null;
        try
        {
            SubscriptionDetails subDetailObj = SubscriptionDetails.getSubscriptionDetails(requestItemId);
            if (subDetailObj == null)
            {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Could not find Subscription/Request Line Item:" + requestItemId);
            }

            db = CommonDB.getDB();

            //get reservation id for the sd
            int reservationSdId = ReservationManagerOperations.getReservationSdFromSdId(db, requestItemId);
            if (reservationSdId == -1)
            {
                reservationSdId = requestItemId;
            }

            //get manager to load resources.
            RequestResourceManager mgr = new RequestResourceManager();
            //get resources
            List<RequestResource> resources = mgr.getResources(db, reservationSdId);
            //commit changes
            db.commit();
            //convert return result
            resourceItems = new RequestResourceItem[resources.size()];
            for (int i = 0; i < resources.size(); i++)
            {
                resourceItems[i] = new RequestResourceItem(resources.get(i));
            }
        }
        catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException ite)
        {
            throw ite;
        }
        catch (Exception e)
        {
            log.error("Exception while adding resource to request item", e);
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException("There was an unexpected error while adding resource to request, please check the log for more information");
        }
        finally
        {
            if (db != null)
                CommonDB.freeDB();
        }
        return resourceItems;
    }

    /*
     * Web Service Method to update the status of reservation
     * @param sessionId Session ID
     * @param requestItemId Request Line ID
     * @param status Reservation status
     * @param extReservationId Optional parameter, External Reservation ID associated with this request line-item
     * 
     */
    public void updateReservationRequestStatusAndId(String sessionId, int requestItemId, int status, String extReservationId)
            throws ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, com.ca.usm.soap.axisInterfaces.WebServiceException
    {
        if (!super.validateSession(sessionId))
        {
            throw new ContentAccessDeniedException("Session violation");
        }

        CommonDB db = null;
        try
        {
            SubscriptionDetails subDetailObj = SubscriptionDetails.getSubscriptionDetails(requestItemId);
            if (subDetailObj == null)
            {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Could not find Subscription/Request Line Item:" + requestItemId);
            }

            Reservation.Status reservationStatus = Reservation.Status.get(status);
            if (reservationStatus == null)
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Incorrect status code specified:" + status);

            if (reservationStatus == Reservation.Status.CREATED)
                throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Cannot set the status of the reservation to CREATED using web service");

            if (extReservationId != null)
            {
                extReservationId = extReservationId.trim();
                if (extReservationId.length() > 256)
                {
                    throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Reservation id must be less than 256 characters long");
                }
            }

            db = CommonDB.getDB();

            //get reservation id for the sd
            int reservationSdId = ReservationManagerOperations.getReservationSdFromSdId(db, requestItemId);
            if (reservationSdId == -1)
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("This request item has no reservation associated with it.");


            Reservation.Dao dao = db.buildDao(Reservation.Dao.class);
            List<Reservation> reservations = dao.findReservationBySdId(reservationSdId);

            for (Reservation r : reservations)
            {
                //set external id
                if (!Util.isEmpty(extReservationId))
                    r.setTrackingId(extReservationId);
                //set status
                r.setStatus(reservationStatus);
                //set modified time
                r.setLastModifiedDate(new CADate(CADate.GMT));
                //save reservation
                db.save(r);
            }
            db.commit();
        }
        catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException ite)
        {
            throw ite;
        }
        catch (com.ca.usm.soap.axisInterfaces.WebServiceException ite)
        {
            throw ite;
        }
        catch (Exception e)
        {
            log.error("Exception while adding resource to request item", e);
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException("There was an unexpected error while adding resource to request, please check the log for more information");
        }
        finally
        {
            if (db != null)
                CommonDB.freeDB();
        }
    }

    public void updateReservationEndDate(String sessionId, String endDate, String reservationId)
            throws ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, com.ca.usm.soap.axisInterfaces.WebServiceException
    {
        //End Date validation.
        if (Util.isEmpty(endDate))
        {
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException("End Date cannot be null or empty.");
        }
        CADate resvEndDate = new CADate(endDate, "MM/dd/yyyy");

        if (!super.validateSession(sessionId))
        {
            throw new ContentAccessDeniedException("Session violation");
        }

        CommonDB db = null;
        try
        {
            if (reservationId != null)
            {
                reservationId = reservationId.trim();
            }

            db = CommonDB.getDB();
            //get the reservation to update end date
            Reservation.Dao dao = db.buildDao(Reservation.Dao.class);
            Reservation reservation = dao.findReservationById(reservationId);

            if (reservation == null)
            {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("No reservation found for Reservation Id: " + reservationId);
            }

            //Set the new End Date.
            reservation.setEndDate(resvEndDate);

            //set modified time
            reservation.setLastModifiedDate(new CADate(CADate.GMT));
            //save updated reservation
            db.save(reservation);
            db.commit();
        }
        catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException ite)
        {
            throw ite;
        }
        catch (com.ca.usm.soap.axisInterfaces.WebServiceException ite)
        {
            throw ite;
        }
        catch (Exception e)
        {
            log.error("Exception while updating the end date of reservation", e);
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException("There was an unexpected error while pdating the end date of reservation, please check the log for more information");
        }
        finally
        {
            if (db != null)
                CommonDB.freeDB();
        }
    }

    
    public void addAttachmentLinkToSubscription(String sessionId, String attachmentId,
			String attachmentFileName, String attachmentDesc, String attachmentLink,
			String attachmentTimeStamp, int sourceTypeId, String sourceObjId, String userId)
			throws com.ca.usm.soap.axisInterfaces.WebServiceException
	{
    	if (!super.validateSession(sessionId))
        {
            throw new ContentAccessDeniedException("Session violation");
        }

    	String attachmentName = attachmentFileName;
    	{
    		log.trace("Validating input parameters.");
    		//Attachment name validation.
            if (Util.isEmpty(attachmentName))
            {
            	throw new PropertyNotSetException("Attachment name is mandatory.");
            }
            //Attachment name validation ends.
    		//Attachment Link validation.
    		if (Util.isEmpty(attachmentLink))
            {
            	throw new PropertyNotSetException("Attachment Link is mandatory.");
            }
            //Attachment Link validation ends.
            //Source Obj Id validation.
    		if (Util.isEmpty(sourceObjId))
            {
            	throw new PropertyNotSetException("Source ObjectId is mandatory.");
            }
            //Source Obj Id validation ends.
            //Source Type Id validation
            if(!(sourceTypeId >= 200 && sourceTypeId <= 202))
            {
            	throw new PropertyNotSetException("Invalid Source TypeId. Valid values are 200, 201, 202.");
            }
            //Source Type Id validation ends.
    	}
    	
    	 RequestServiceImplUtil requestServiceUtil = new RequestServiceImplUtil();
    	 try
    	 {
    		 requestServiceUtil.addAttachmentLinkToSubscription
    		  (sessionId, attachmentId, attachmentFileName, attachmentDesc, 
    		  attachmentLink, attachmentTimeStamp, sourceTypeId, sourceObjId, userId);
    	 }
    	 catch(com.ca.usm.soap.axisInterfaces.WebServiceException wse)
    	 {
    	 	throw wse;
    	 }
    	 catch(Exception e)
    	 {
    	 	log.error("Error occured while adding an attachment.",e);
    	 	throw new com.ca.usm.soap.axisInterfaces.WebServiceException(e.getMessage());
    	 }		
	}//AddAttachmentLinkToSubscription ends.
}
