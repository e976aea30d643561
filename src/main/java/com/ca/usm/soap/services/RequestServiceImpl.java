/*
 * Exposes request operations as web service methods: request headers, line items (subscription
 * details), statuses, notes, attachments, form values, pending actions, workflow links, tickets,
 * asset and model UUIDs, resources and reservations. Most public methods first call
 * validateSession, then take BillingDB and CommonDB handles, load the request or line item, act on
 * it, commit, and turn the results into axisInterfaces beans through the transformer classes or
 * the private convertTo... helpers at the end. Handles are freed with BillingDB.freeDB and
 * CommonDB.freeDB in finally blocks, so a handle lives only for one call. Many state changes go
 * through a RequestServiceImplUtil instance, which the caller follows with commitTransaction on
 * success and rollbackTransaction on failure. saveRequest chains saveRequestHeader1 and
 * saveRequestItems, and addRequestWithForm builds on saveRequest and saveRequestForm.
 */
package com.ca.usm.soap.services;
import com.ca.usm.billing.BillingDB;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.DBSourceWrapper;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.soap.axisInterfaces.ContentAccessDeniedException;
import com.ca.usm.soap.axisInterfaces.FilterBean;
import com.ca.usm.soap.axisInterfaces.InvalidFormatException;
import com.ca.usm.soap.axisInterfaces.ItemNotFoundException;
import com.ca.usm.soap.axisInterfaces.PropertyNotSetException;
import com.ca.usm.soap.axisInterfaces.Request;
import com.ca.usm.soap.axisInterfaces.RequestRelationship;
import com.ca.usm.soap.axisInterfaces.SubscriptionDetail;
import com.ca.usm.soap.axisInterfaces.WebServiceException;
import com.ca.usm.soap.transformer.RequestTransformer;
import com.ca.usm.soap.transformer.SubscriptionDetailsTransformer;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import com.ca.share.formsdesigner.base.dto.Component;
import com.ca.share.formsdesigner.base.dto.DateField;
import com.ca.share.formsdesigner.base.dto.FDObject;
import com.ca.usm.asset.Asset;
import com.ca.usm.asset.FileAsset;
import com.ca.usm.asset.FolderAsset;
import com.ca.usm.asset.Icon;
import com.ca.usm.base.exception.InvalidInputException;
import com.ca.usm.billing.AccountManager.BillingAccount;
import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.billing.ContentEngine.CRequest;
import com.ca.usm.billing.ContentEngine.CService;
import com.ca.usm.billing.ServiceManager.DiscreteRequest;
import com.ca.usm.billing.ServiceManager.FormRateItem;
import com.ca.usm.billing.ServiceManager.Notes;
import com.ca.usm.billing.ServiceManager.ObjectWorkflowInstance;
import com.ca.usm.billing.ServiceManager.Offerings;
import com.ca.usm.billing.ServiceManager.ParseXML;
import com.ca.usm.billing.ServiceManager.RateItem;
import com.ca.usm.billing.ServiceManager.RequestItemForm;
import com.ca.usm.billing.ServiceManager.RequestPendingAction;
import com.ca.usm.billing.ServiceManager.RequestValue;
import com.ca.usm.billing.ServiceManager.Subscriptions;
import com.ca.usm.billing.ServiceManager.TicketRequestItems;
import com.ca.usm.common.Account;
import com.ca.usm.common.CommonException;
import com.ca.usm.common.Tenant;
import com.ca.usm.contentInterface.contentAccessDeniedException;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.domain.catalog.service.ServiceOptionElementHelper;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.integration.reservationmgr.ReservationManagerOperations;
import com.ca.usm.integration.reservationmgr.data.Reservation;
import com.ca.usm.oblicore.common.Event;
import com.ca.usm.oblicore.common.factory.OblicoreEventFactory;
import com.ca.usm.policy.PolicyAssignment;
import com.ca.usm.request.RequestResourceManager;
import com.ca.usm.request.resource.RequestResource;
import com.ca.usm.soap.axisInterfaces.Attachment;
import com.ca.usm.soap.axisInterfaces.FormElement;
import com.ca.usm.soap.axisInterfaces.FormItem;
import com.ca.usm.soap.axisInterfaces.InvalidUserException;
import com.ca.usm.soap.axisInterfaces.Note;
import com.ca.usm.soap.axisInterfaces.RateItemModel;
import com.ca.usm.soap.axisInterfaces.RequestResourceItem;
import com.ca.usm.soap.axisInterfaces.TicketRequestItem;
import com.ca.usm.soap.transformer.FormDataTransformer;
import com.ca.usm.soap.transformer.RateItemTransformer;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.User;
import com.ca.usm.util.Util;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.Set;
import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.SendFailedException;
import javax.mail.internet.AddressException;
import org.apache.commons.codec.binary.Base64;

/**
 * Web service operations on requests, among them the management of request attachments and notes.
 * <p>
 * Web service operations for request email, asset UUID and model UUID association,
 * and pending-action handling (take and return).
 */
public class RequestServiceImpl extends CWebService {

   /* This is the instance of Log which will be used for logging errors */
   // Initialization of logger.
   private static final Log log = LogFactory.getLog(RequestServiceImpl.class);
 
   /**
    * Delegates to the inherited logIn and turns any failure into a WebServiceException carrying
    * only the cause's message, so the caller never sees the original exception type. The full
    * exception goes to the log at debug level only, so its stack trace is visible only when debug
    * logging is on for this class.
    */
   @Override
   public String logIn(String userID, String password, String businessunit) throws WebServiceException {
      // Starts as null and is only replaced by the inherited call's result; on failure the method
      // throws before the return is reached, so null is never handed back from an exception path.
      String sessionID = null;
      try {
         sessionID = super.logIn(userID, password, businessunit);
      } catch (Exception e) {
         log.debug("SOAPTENSVC002", e);
         throw new WebServiceException(e.getMessage());
      }
      return sessionID;
   }
	
   /**
    * Same wrapping as logIn, but for sign-in with a single artifact string instead of user ID,
    * password and business unit; the session ID returned is whatever the inherited logInToken
    * produces.
    */
   @Override
   public String logInToken(String artifact) throws WebServiceException {
      String sessionID = null;
      try {
         sessionID = super.logInToken(artifact);
      } catch (Exception e) {
         log.debug("SOAPACTSVC002", e);
         throw new WebServiceException(e.getMessage());
      }
      return sessionID;
   }
	
	
   /**
    * Passes straight through to the inherited logOut; unlike the other operations it performs no
    * session check of its own and declares no checked exceptions.
    */
   @Override
   public void logOut(String sessionID) {
      super.logOut(sessionID);
   }
	
   /**
    * Returns the header of one request as a Request bean. The request is loaded, the read is
    * committed, and the object from Request.getRequestHeader(reqObj, true) is converted by
    * RequestTransformer; a missing request becomes ItemNotFoundException, any other failure is
    * logged and replaced by a generic WebServiceException.
    */
   public Request getRequestHeader(String sessionID, int requestID) throws WebServiceException, ContentAccessDeniedException, ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException {
	   // Every operation in this class that takes a session ID starts with this check; a failed
	   // check ends the call before any database handle is taken, so the finally block below has
	   // nothing to release.
	   if (!super.validateSession(sessionID))
			throw new ContentAccessDeniedException("Session violation");
	   
	   // Both handles start as null so that the finally block can tell which ones were actually
	   // obtained and free only those.
	   BillingDB billingDB = null;
	   CommonDB commonDB = null;
	   
	   try {
		   // The billing handle is taken before the common one; if getBillingDB itself fails,
		   // commonDB is still null and only a non-null handle is freed.
		   billingDB = BillingManager.getBillingDB();
		   commonDB = CommonDB.getDB();
		   
		   com.ca.usm.billing.ServiceManager.Request reqObj = com.ca.usm.billing.ServiceManager.Request.getRequest(requestID);
		   // The read is committed before the null check, so the not-found path throws with no
		   // open work left on the billing handle.
		   billingDB.commit();
		   if(reqObj == null)
			   throw new ItemNotFoundException("Request, " + requestID + ", not found");
		   // The header object, not the full request, is what gets converted; getRequestHeader is
		   // given the loaded request and true, and the bean is built only from its result.
		   return (new RequestTransformer()).convertToRequestBean(com.ca.usm.billing.ServiceManager.Request.getRequestHeader(reqObj,true));
	   }
	   catch(ItemNotFoundException itemNotFoundEx) {
		   // Rethrown as it is so that the generic catch below does not turn a not-found into the
		   // less specific WebServiceException; the same pattern appears in most methods of this
		   // class.
		   throw itemNotFoundEx;
	   }
	   catch (Exception ex) {
		   // Logs the real exception under the SOAPREQ009 code, then hides it behind a fixed
		   // message, so the cause is only in the server log.
		   log.error("SOAPREQ009",ex);
		   throw new WebServiceException("Exception occurred getting Request object.");
       } finally {
		   if (billingDB != null)
	         BillingDB.freeDB();
		   if (commonDB != null)
	         CommonDB.freeDB();
		}
   }

   /**
    * Lists every line item of a request as SubscriptionDetail beans, in the order
    * getRequestLineItems returns them. A request with three line items yields an array of three
    * beans; a request with none yields an empty array, not null.
    */
   public SubscriptionDetail[] getRequestItems(String sessionID, int requestID) throws ContentAccessDeniedException, ItemNotFoundException, WebServiceException {
	   if (!super.validateSession(sessionID))
			throw new ContentAccessDeniedException("Session violation");
	   
	   log.debug("In getRequestItems requestID="+requestID);
	   BillingDB billingDB = null;
	   CommonDB commonDB = null;
	   
	   try {
		   billingDB = BillingManager.getBillingDB();
		   commonDB = CommonDB.getDB();
		   // The request is loaded through the static Request.getRequest and committed at once,
		   // the same read-then-commit step used before every null check in this class.
		   com.ca.usm.billing.ServiceManager.Request reqObj = com.ca.usm.billing.ServiceManager.Request.getRequest(requestID);
		   billingDB.commit();
		   if(reqObj==(null))
			   throw new ItemNotFoundException("Request, " + requestID + ", not found");
		   
		   // The vector is expected to hold SubscriptionDetails objects; the cast in the loop
		   // below raises ClassCastException otherwise, which ends as the generic
		   // WebServiceException.
		   Vector vecSelectedItems = reqObj.getRequestLineItems();
		   billingDB.commit();
		   //List of available Subscription Details
		   SubscriptionDetail[] sDetail = new SubscriptionDetail[vecSelectedItems.size()];
		   // One transformer instance is reused for every line item of the request.
		   SubscriptionDetailsTransformer sdt = new SubscriptionDetailsTransformer();
		   for (int i=0; i<vecSelectedItems.size(); i++)
		      sDetail[i] = sdt.convertToSubscriptionDetailBean((SubscriptionDetails)vecSelectedItems.get(i));
		   
		   log.trace("Done getRequestItems");
		   return sDetail;
	   }
	   catch(ItemNotFoundException itemNotFoundEx) {
		   throw itemNotFoundEx;
	   }
	   catch (Exception ex) {
		   log.error("SOAPREQ010",ex);
		   // On a failure after the handle was obtained, the billing work is rolled back before
		   // the handle is freed in the finally block.
		   if (billingDB != null)
			   billingDB.rollback();
		   throw new WebServiceException("Exception occurred in get Request Line Items.");
       } finally {
		   if (billingDB != null)
	         BillingDB.freeDB();
		   if (commonDB != null)
	         CommonDB.freeDB();
		}
   } 
   
   /**
    * Fetches a single line item by its subscription detail ID and converts it with
    * SubscriptionDetailsTransformer; the ID names a SubscriptionDetails row, not a request.
    */
   public SubscriptionDetail getRequestItem(String sessionID, int subscriptionDetailID) throws WebServiceException, ContentAccessDeniedException, ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException {
	   if (!super.validateSession(sessionID))
			throw new ContentAccessDeniedException("Session violation");
	   log.debug("In getRequestItem subscriptionDetailID="+subscriptionDetailID);
	   BillingDB billingDB = null;
	   CommonDB commonDB = null;

	   try {
		   billingDB = BillingManager.getBillingDB();
		   commonDB = CommonDB.getDB();
		   
		   // A missing row is reported only after the commit, with the same ItemNotFoundException
		   // pattern as the request lookups.
		   SubscriptionDetails subDetailObj = SubscriptionDetails.getSubscriptionDetails(subscriptionDetailID);
		   billingDB.commit();
		   if(subDetailObj==(null))
			   throw new ItemNotFoundException("Request Item, " + subscriptionDetailID + ", not found");
		   
		   return (new SubscriptionDetailsTransformer()).convertToSubscriptionDetailBean(subDetailObj);
	   }
	   catch(ItemNotFoundException itemNotFoundEx) {
		   throw itemNotFoundEx;
	   }
	   catch (Exception ex) {
		   log.error("SOAPREQ010",ex);
		   throw new WebServiceException("Exception occurred in get Request Item.");
       } finally {
		   if (billingDB != null)
	         BillingDB.freeDB();
		   if (commonDB != null)
	         CommonDB.freeDB();
		}
   }
   
   //api to update offering status in terms of request
   public void updateRequestOfferingStatus(String sessionID, int requestID, int offeringID, int groupID, int status) throws  WebServiceException, ContentAccessDeniedException, ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException {
	   if (!super.validateSession(sessionID))
			throw new ContentAccessDeniedException("Session violation");
	   
	   // All checks on requestID, offeringID and groupID and the update itself happen inside
	   // RequestServiceImplUtil; this method only commits after success and rolls back after
	   // failure, so the util instance carries the transaction between the two calls.
	   RequestServiceImplUtil requestServiceUtil = new RequestServiceImplUtil();
	   try {
		   requestServiceUtil.updateRequestOfferingStatus(requestID, offeringID, groupID, status);
		   requestServiceUtil.commitTransaction();
	   }
	   catch (Exception ex) {
		   log.error("SOAPREQ010",ex);
		   requestServiceUtil.rollbackTransaction();
		   // getCustomMessage builds text from the caught exception, so the caller sees the cause
		   // appended to the method name rather than a fixed message.
		   throw new WebServiceException("Exception occurred in updateRequestOfferingStatus:" + WebServiceException.getCustomMessage(ex));
       } 
   }
   
   
   
   //api to update pending action status
   public void updateRequestItemStatus(String sessionID, int pendingActionType, int requestItemID, int status) throws  WebServiceException, ContentAccessDeniedException, ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException {
	   if (!super.validateSession(sessionID))
			throw new ContentAccessDeniedException("Session violation");
	   
	   // A new util instance per call; nothing is shared between web service calls through it.
	   RequestServiceImplUtil requestServiceUtil = new RequestServiceImplUtil();
	   try {
		   // No commitTransaction follows this call in this method; the util is only told to roll
		   // back when the update throws.
		   requestServiceUtil.updateRequestItemStatus(pendingActionType, requestItemID, status);
	   }
	   catch (Exception ex) {
		   log.error("SOAPREQ010",ex);
		   requestServiceUtil.rollbackTransaction();
		   throw new WebServiceException("Exception occurred in updateRequestItemStatus:" + WebServiceException.getCustomMessage(ex));
       } 
   }
   
   
   //api to update request status
   public void updateRequestStatus(String sessionID, int requestID, int status) throws  WebServiceException, ContentAccessDeniedException, ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException {
	   if (!super.validateSession(sessionID))
			throw new ContentAccessDeniedException("Session violation");
	   
	   // Same commit-or-rollback wrapper as updateRequestOfferingStatus, applied to the status of
	   // the whole request.
	   RequestServiceImplUtil requestServiceUtil = new RequestServiceImplUtil();
	   try {
		   requestServiceUtil.updateRequestStatus(requestID, status);
		   requestServiceUtil.commitTransaction();
	   }
	   catch (Exception ex) {
		   log.error("SOAPREQ010",ex);
		   requestServiceUtil.rollbackTransaction();
		   throw new WebServiceException("Exception occurred in updateRequestStatus:" + WebServiceException.getCustomMessage(ex));
       } 
   }
   

   
   //get the request item row given the subscription detail id
   public SubscriptionDetail[] getRequestItemRow(String sessionID, int subscriptionDetailID) throws WebServiceException, ContentAccessDeniedException, ItemNotFoundException {
	   // Starts as null and stays null when the line item's request ID is -1, so in that case the
	   // caller receives null rather than an empty array.
	   SubscriptionDetail retSD[] = null;
	   if (!super.validateSession(sessionID))
			throw new ContentAccessDeniedException("Session violation");
	   // Logged at debug level with the ID, so the argument of each call can be traced when debug
	   // logging is on.
	   log.debug("In getRequestItemRow subscriptionDetailID="+subscriptionDetailID);
	   BillingDB billingDB = null;
	   CommonDB commonDB = null;

	   try {
		   billingDB = BillingManager.getBillingDB();
		   commonDB = CommonDB.getDB();
		   
		   // The line item supplies the request, offering, group and row coordinates that locate
		   // its sibling items in the same row.
		   SubscriptionDetails sdObj = SubscriptionDetails.getSubscriptionDetails(subscriptionDetailID);
		   billingDB.commit();
		   if(sdObj==(null))
			   throw new ItemNotFoundException("Subscription/Request Line Item, " + subscriptionDetailID + " not found");
		   
		   int requestID = sdObj.getRequestID();
		   int offeringID = sdObj.getOfferingID();
		   int groupID = sdObj.getGroupID();
		   int rowID = sdObj.getSDRow();
		   
		   // A request ID of -1 marks a line item that belongs to no request; the row lookup is
		   // skipped and the method returns null.
		   if(requestID != -1)
			{
			   com.ca.usm.billing.ServiceManager.Request reqObj = com.ca.usm.billing.ServiceManager.Request.getRequest(requestID);
			   // Asks the owning request for every line item with the same offering, group and
			   // row; for example offering 12, group 0 and row 3 returns all items of row 3 in
			   // that offering group, including the one passed in.
			   Vector vecReqLineItems = reqObj.getRequestLineItemRow(offeringID, groupID,rowID);
			   billingDB.commit();
			   // Sized from the vector, so the returned array has exactly one bean per line item
			   // in the row.
			   retSD = new SubscriptionDetail[vecReqLineItems.size()];
			   SubscriptionDetailsTransformer sdt = new SubscriptionDetailsTransformer();
			   for (int i=0; i<vecReqLineItems.size(); i++)
			      retSD[i] = sdt.convertToSubscriptionDetailBean((SubscriptionDetails)vecReqLineItems.get(i));
			}
		   
	   }
	   catch(ContentAccessDeniedException contentAccessDeniedEx) {
		   // Rethrown unchanged so that an access error is not hidden behind the generic message
		   // below.
		   throw contentAccessDeniedEx;
	   }
	   catch(ItemNotFoundException itemNotFoundEx) {
		   throw itemNotFoundEx;
	   }
	   catch (Exception ex) {
		   log.error("SOAPREQ010",ex);
		   throw new WebServiceException("Exception occurred in getting Request Item Row.");
       } finally {
		   if (billingDB != null)
	         BillingDB.freeDB();
		   if (commonDB != null)
	         CommonDB.freeDB();
		}
	   // Reached only when the try block completed, so either the filled array or null is
	   // returned.
	   return retSD;
   }
   
   
   //api to update request item status corresponding to a given subscriptionDetailID and row
   public void updateRequestItemRowStatus(String sessionID, int subscriptionDetailID, int status) throws  WebServiceException, ContentAccessDeniedException, ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException {
	   if (!super.validateSession(sessionID))
			throw new ContentAccessDeniedException("Session violation");
	   
	   // The util applies the status to the row named by subscriptionDetailID; this method commits
	   // on success and rolls back on any exception.
	   RequestServiceImplUtil requestServiceUtil = new RequestServiceImplUtil();
	   try {
		   requestServiceUtil.updateRequestItemRowStatus(subscriptionDetailID,status);
	       requestServiceUtil.commitTransaction();
	   }
	   catch (Exception ex) {
		   log.error("SOAPREQ010",ex);
		   requestServiceUtil.rollbackTransaction();
		   throw new WebServiceException("Exception occurred in updateRequestItemRowStatus:" + WebServiceException.getCustomMessage(ex));
       } 
   }
   
   /**
    * Deletes several requests in one transaction and reports, after committing, the IDs that were
    * missing or whose status forbids deletion. Requests that pass the status test are deleted even
    * when others fail, because the commit happens before the ItemNotFoundException is built.
    */
   public void deleteRequests(String sessionID, String[] requestIDs) throws WebServiceException, ContentAccessDeniedException, ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException {
	   if (!super.validateSession(sessionID))
			throw new ContentAccessDeniedException("Session violation");
	   
	   // convertToVector is inherited; the IDs stay strings until each is parsed, so a non-numeric
	   // entry raises NumberFormatException in the loop and the catch below rolls back every
	   // deletion made so far.
	   Vector vRequestIds = this.convertToVector(requestIDs);
	   Iterator reqIdListIter = vRequestIds.iterator();
	   BillingDB billingDB = null;
	   CommonDB commonDB = null;
	   // Collects missing IDs as a comma-terminated list, for example "7,9," when requests 7 and 9
	   // do not exist.
	   String noReqIDs = "";
	   // Collects the IDs whose status does not allow deletion, in the same comma-terminated form.
	   StringBuilder reqIDsNotInRange = new StringBuilder();
	   // Stays empty when every ID was found and deletable; the final check throws only when it is
	   // not empty.
	   String expStr = "";
	   
	   try {
		   log.trace("In deleteRequests...");
		   billingDB = BillingManager.getBillingDB();
		   commonDB = CommonDB.getDB();
		   String requestID = "";
		   while(reqIdListIter.hasNext())
			{
			    requestID = (String)reqIdListIter.next();
			    // Each ID is parsed and loaded in turn; the order of the array decides the order
			    // of deletions and of the IDs in the message.
			    com.ca.usm.billing.ServiceManager.Request reqObj = com.ca.usm.billing.ServiceManager.Request.getRequest(Integer.parseInt(requestID));
			    if(reqObj==null) {
			    	// A missing ID is recorded and skipped, so the loop carries on with the
			    	// remaining IDs instead of stopping.
			    	noReqIDs = noReqIDs + requestID + ",";
			    	continue;
			    }
			    // deletable only when cancelled (4) or in the not submitted range (100-199)
			    if (reqObj.getStatus() == 4 || (reqObj.getStatus()>=100 && reqObj.getStatus()<200))
                {
			    	// Deletes on behalf of the session's user; the change becomes permanent only
			    	// with the single commit after the loop.
			    	reqObj.deleteRequest(getUserObj());
                }
                else {
                	// A request in any other status, for example 200 or 600, is left as it is and
                	// named in the error message.
                	reqIDsNotInRange.append(requestID).append(",");
                }
			}
		    // One commit for the whole batch: if an exception occurs inside the loop, the rollback
		    // in the catch discards every deletion made in it.
		    billingDB.commit();
		   
	   
		   // The message is built in two parts; for example with request 7 missing and request 12
		   // submitted, the text names 7 as not found and 12 as not deletable.
		   if(!noReqIDs.equalsIgnoreCase(""))
			   expStr ="Request(s) " + noReqIDs + " are not found.";
		   
		   if(!reqIDsNotInRange.toString().equalsIgnoreCase(""))
			   expStr += " Request(s) " + reqIDsNotInRange.toString() + " cannot be deleted. User is allowed to delete a request only when current status of that request is in Not Submitted range(100-199) or in Cancelled(4) state.";
		   
		   // Thrown after the commit, so the caller receives an error even though the eligible
		   // requests are already deleted.
		   if(!expStr.equalsIgnoreCase(""))
			   throw new ItemNotFoundException(expStr);
		    
	   }
	   catch(ItemNotFoundException itemNotFoundEx) {
		   throw itemNotFoundEx;
	   }
	   catch (Exception ex) {
		   log.error("SOAPREQ010",ex);
		   if (billingDB != null)
			   billingDB.rollback();
		   throw new WebServiceException("Exception occurred in deleting Request.");
       } finally {
		   if (billingDB != null)
	         BillingDB.freeDB();
		   if (commonDB != null)
	         CommonDB.freeDB();
		}
	   log.trace("Done deleteRequests");	   
   }
   
   /**
    * Returns one RequestRelationship per distinct row that joins a request with an offering on one
    * of its line items, skipping requests whose status is 0, with further conditions from the
    * filter beans. A request holding two offerings yields two beans that share the request fields
    * and differ in offering ID and name.
    */
   public RequestRelationship[] getRequestRelationships(String sessionID, FilterBean[] filterBeanArr) throws WebServiceException, RemoteException {
	   boolean sessionVal = super.validateSession(sessionID);
	   if (!sessionVal)
			throw new ContentAccessDeniedException("Session violation");

      // The SQL is fixed text; the filter beans are handed to executeQuery separately rather than
      // concatenated into it.
      StringBuilder sql = new StringBuilder();
	  sql.append("SELECT DISTINCT r.request_id, r.name, r.status, r.created_date, r.domain, r.modified_date, o.offering_id, o.offering_name ");
	  sql.append(" from usm_offering o, usm_subscription_detail sd, usm_request r ");
	  // The join goes through usm_subscription_detail, so a request with no line items produces no
	  // rows at all.
	  sql.append("WHERE sd.request_id = r.request_id AND o.offering_id = sd.offering_id AND r.status <> 0 ");

      try {
		List<RequestRelationship> requestRelList = new ArrayList<RequestRelationship>();
		// Arrays.asList throws NullPointerException for a null filter array; the catch then
		// returns that exception's message in a WebServiceException.
		List<FilterBean> filterBeanList = Arrays.asList(filterBeanArr);
		DBSourceWrapper dsWrapper = new DBSourceWrapper();
		Iterator<IDataObject> dbObjIter = dsWrapper.executeQuery(sql.toString(), filterBeanList);
		while (dbObjIter.hasNext()) {
			DBObject dbObj = (DBObject) dbObjIter.next();
			RequestRelationship requestRelBean = new RequestRelationship();
			// Dates are sent as millisecond values from getTimeInMillis rather than as formatted
			// strings.
			requestRelBean.setCreatedDate(dbObj.getDate("created_date").getTimeInMillis());
			requestRelBean.setDomain(dbObj.getString("domain"));
			requestRelBean.setModifiedDate(dbObj.getDate("modified_date").getTimeInMillis());
			requestRelBean.setOfferingID(dbObj.getInteger("offering_id"));
			requestRelBean.setOfferingName(dbObj.getString("offering_name"));
			requestRelBean.setRequestID(dbObj.getInteger("request_id"));
			requestRelBean.setRequestName(dbObj.getString("name"));
			requestRelBean.setRequestStatus(dbObj.getInteger("status"));
			requestRelList.add(requestRelBean);
		}
		// Sized from the list, so the array holds exactly the rows the query returned, in query
		// order.
		return requestRelList.toArray(new RequestRelationship[requestRelList.size()]);
	} catch (Exception e) {
		// Only the message of the failure reaches the caller; this method writes nothing to the
		// log.
		throw new WebServiceException(e.getMessage());
	}
}
   
   
   
   /**
    * Fetches requests matching the filter criteria provided.
    */
   public Request[] getRequestsByFilter(String sessionID, FilterBean[] filterBeanArr)throws WebServiceException, RemoteException{
       boolean sessionVal = super.validateSession(sessionID);
	   if (!sessionVal)
			throw new ContentAccessDeniedException("Session violation");
	   
	   // Keyed by request ID so the fulfillment and cost rows read later can be attached to the
	   // right bean; a HashMap keeps no order, so the returned array is not sorted.
	   Map<Integer, Request> requestList = new HashMap<Integer, Request>();
	   // Arrays.asList runs outside the try block, so a null filter array escapes as
	   // NullPointerException rather than as WebServiceException.
	   List<FilterBean> filterBeanList = Arrays.asList(filterBeanArr);
	   try{
		   DBSourceWrapper dsWrapper = new DBSourceWrapper();
		   // queryObjects reads usm_request with the filter beans, and each object it yields is
		   // cast to the ServiceManager Request type.
		   Iterator<IDataObject> requestsIter = dsWrapper.queryObjects("usm_request", filterBeanList);
		   RequestTransformer rTransformer = new RequestTransformer();
           while(requestsIter.hasNext()){
        	   com.ca.usm.billing.ServiceManager.Request request = (com.ca.usm.billing.ServiceManager.Request)requestsIter.next();
        	   // A request ID seen twice replaces the earlier bean, so each request appears once
        	   // in the result.
        	   requestList.put(request.getRequestID(), rTransformer.convertToRequestBean(request));
        	 
           }
           // The ID list drives the two follow-up queries, so fulfillment data and cost are read
           // once for all matched requests rather than once per request.
           List<Integer> subs = new ArrayList<Integer>();
           subs.addAll(requestList.keySet());

           Iterator<IDataObject> fulfillmentDataItr = com.ca.usm.billing.ServiceManager.Request.getFulfillmentData(subs);
           while (fulfillmentDataItr.hasNext()) {
               DBObject fufillmentData = (DBObject) fulfillmentDataItr.next();
               Request requestBean = requestList.get(fufillmentData.getInteger("request_id"));
               String name = fufillmentData.getString("name");
               String value = fufillmentData.getString("value");
               // A value stored as "prefix|text" keeps only the part after the first bar; for
               // example "3|Gold" becomes "Gold", and a value without a bar is kept whole.
               if (value.contains("|")) {
                   value = value.substring(value.indexOf("|")+1);
               }
               // Fulfillment rows are added one by one, so a request may collect several name and
               // value pairs.
               requestBean.addFulfillmentData(name, value);
           }
           // Cost rows set both amount and currency code; if several rows share a request ID, the
           // last one read wins.
           Iterator<IDataObject> costItr = com.ca.usm.billing.ServiceManager.Request.getCost(subs);
           while (costItr.hasNext()) {
               DBObject costObj = (DBObject) costItr.next();
               Request requestBean = requestList.get(costObj.getInteger("request_id"));
               requestBean.setCost(costObj.getDouble("cost"));
               requestBean.setCurrency(costObj.getString("currency_type_code"));
           } 
	   } catch(Exception ex){
		   log.error("SOAPREQ010",ex);
		   throw new WebServiceException("Exception occurred in getRequestsByFilter:" + WebServiceException.getCustomMessage(ex));
	   }

	   // Converted from the map's values, so the array length equals the number of distinct
	   // request IDs returned by the filter query.
	   return requestList.values().toArray(new Request[requestList.size()]);
   }

	/**
	 * Returns the requests of the logged-in user's request account; a user without a request
	 * account gets an empty array rather than an error.
	 */
	public Request[] getRequests(String sessionID) throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException {
		if (!super.validateSession(sessionID)) {
			throw new ContentAccessDeniedException("Session violation");
		}

		BillingDB billingDB = null;
		CommonDB commonDB = null;
		try {
			billingDB = BillingManager.getBillingDB();
			commonDB = CommonDB.getDB();
			LoggedInUser loggedInUsrObj = getUserObj();

			// The request account belongs to the logged-in user, so no account ID is taken from
			// the caller.
			Account reqAcctObj = loggedInUsrObj.getRequestAccount();
			if (reqAcctObj == null) return new Request[0];

			// getListByAccount takes a list of account IDs, here of one element;
			// getRequestsByUserID and getRequestsByAccountID pass the same literal arguments after
			// it, so the three listings differ only in the list they build.
			Vector accountList = new Vector();
			accountList.add(reqAcctObj.getAccountID());
			Vector v = com.ca.usm.billing.ServiceManager.Request.getListByAccount(loggedInUsrObj, accountList, false, 0,
			 -1, false, true, true);

			// Committed before conversion, so the beans are built from objects already read.
			billingDB.commit();

			Request[] req = new Request[v.size()];
			RequestTransformer rTransformer = new RequestTransformer();
			for (int i=0; i<v.size(); i++) {
				req[i] = rTransformer.convertToRequestBean((com.ca.usm.billing.ServiceManager.Request)v.get(i));
			}
			return req;

		} catch (Exception ex) {
			log.error("SOAPREQ010",ex);
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in get Request List.");
		} finally {
			if (billingDB != null)
				BillingDB.freeDB();
			if (commonDB != null)
				CommonDB.freeDB();
		}

	}


	/**
	 * Lists requests for a named user, or for the session's own user when userID is empty. A
	 * non-empty ID must be found by ContactHelper.getUser, otherwise ItemNotFoundException; the
	 * User object serves only for that existence check.
	 */
	public Request[] getRequestsByUserID(String sessionID, String userID) throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException,
	 com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException {
		if (!super.validateSession(sessionID)) {
			throw new ContentAccessDeniedException("Session violation");
		}

		User usrObj = null;

		BillingDB billingDB = null;
		CommonDB commonDB = null;
		try {
			billingDB = BillingManager.getBillingDB();
			commonDB = CommonDB.getDB();
			LoggedInUser loggedInUsrObj = getUserObj();

			// When Util.isEmpty reports the ID empty, the logged-in user's ID is used and no
			// ContactHelper lookup is made.
			if (Util.isEmpty(userID)) {
				userID = loggedInUsrObj.getUserID();
			} else {
				usrObj = ContactHelper.getUser(userID);
				if (usrObj == null) {
					throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("User ID, " + userID + ", not found.");
				}
			}

			Vector userList = new Vector();
			// A one-element list, since getListByUser accepts several user IDs.
			userList.add(userID);

			// The logged-in user is passed as well, so the listing is made on behalf of the
			// caller, whichever user it is for.
			Vector v = com.ca.usm.billing.ServiceManager.Request.getListByUser(loggedInUsrObj, userList, false, 0,
			 -1, false, true, true);

			billingDB.commit();

			Request[] req = new Request[v.size()];
			RequestTransformer rTransformer = new RequestTransformer();
			for (int i=0; i<v.size(); i++) {
				req[i] = rTransformer.convertToRequestBean((com.ca.usm.billing.ServiceManager.Request)v.get(i));
			}
			return req;

		} catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx) {
			throw itemNotFoundEx;
		} catch (Exception ex) {
			log.error("SOAPREQ010",ex);
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in get Request List By User.");
		} finally {
			if (billingDB != null)
				BillingDB.freeDB();
			if (commonDB != null)
				CommonDB.freeDB();
		}

	}

	/**
	 * Lists the requests of an account after Account.getAccount confirms it exists; the listing
	 * itself is made on behalf of the logged-in user, with the same arguments as getRequests.
	 */
	public Request[] getRequestsByAccountID(String sessionID, String accountID) throws com.ca.usm.soap.axisInterfaces.WebServiceException,
	 ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException {
		if (!super.validateSession(sessionID)) {
			throw new ContentAccessDeniedException("Session violation");
		}

		BillingDB billingDB = null;
		CommonDB commonDB = null;
		try {
			billingDB = BillingManager.getBillingDB();
			commonDB = CommonDB.getDB();
			LoggedInUser loggedInUsrObj = getUserObj();

			// The account object serves only as an existence check; the ID string itself goes into
			// the list.
			Account accObj = Account.getAccount(accountID);

			if (accObj == null) {
				throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Account ID, " + accountID + ", not found.");
			}

			Vector accountList = new Vector();
			accountList.add(accountID);
			Vector v = com.ca.usm.billing.ServiceManager.Request.getListByAccount(loggedInUsrObj, accountList, false, 0,
			 -1, false, true, true);

			billingDB.commit();

			Request[] req = new Request[v.size()];
			RequestTransformer rTransformer = new RequestTransformer();
			for (int i=0; i<v.size(); i++) {
				req[i] = rTransformer.convertToRequestBean((com.ca.usm.billing.ServiceManager.Request)v.get(i));
			}
			return req;

		} catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx) {
			throw itemNotFoundEx;
		} catch (Exception ex) {
			log.error("SOAPREQ010",ex);
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in get Request List By User.");
		} finally {
			if (billingDB != null)
				BillingDB.freeDB();
			if (commonDB != null)
				CommonDB.freeDB();
		}

	}

	/**
	 * Returns the requests awaiting action from a user, defaulting to the session user when userID
	 * is empty; getPendingActionList receives both the logged-in user and the user whose pending
	 * actions are wanted.
	 */
	public Request[] getPendingActions(String sessionID, String userID) throws com.ca.usm.soap.axisInterfaces.WebServiceException,
	 ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException{
		if (!super.validateSession(sessionID)) {
			throw new ContentAccessDeniedException("Session violation");
		}

		User usrManagerObj = null;
		Vector vecReq = null;
		// Taken before the try block, so the logged-in user object exists before the database
		// handles are opened.
		LoggedInUser loggedInUserObj = getUserObj();

		BillingDB billingDB = null;
		CommonDB commonDB = null;
		try {
			billingDB = BillingManager.getBillingDB();
			commonDB = CommonDB.getDB();

			//Check and retrieve User object.
			if (Util.isEmpty(userID)) {
				// With no userID the manager is the session's own user, so the call lists the
				// caller's own pending actions.
				usrManagerObj = getUserObj();
			} else {
				usrManagerObj = ContactHelper.getUser(userID);
				if (usrManagerObj == null) {
					throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("User ID, " + userID + ", not found.");
				}
			}
			// The list holds Request objects, cast one by one in the loop below.
			vecReq = com.ca.usm.billing.ServiceManager.Request.getPendingActionList(loggedInUserObj, usrManagerObj);
			billingDB.commit();

			Request[] reqList = new Request[vecReq.size()];
			RequestTransformer rTransformer = new RequestTransformer();
			for (int i=0; i<vecReq.size(); i++) {
				reqList[i] = rTransformer.convertToRequestBean((com.ca.usm.billing.ServiceManager.Request)vecReq.get(i));
			}
			return reqList;
		} catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx) {
			throw itemNotFoundEx;
		}catch(Exception ex){
			log.error("SOAPREQ010",ex);
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in get Request Approval List.");
		}finally{
			if (billingDB != null)
				BillingDB.freeDB();
			if (commonDB != null)
				CommonDB.freeDB();
		}
	}

	/**
	 * Returns one string per pending action on a request: the assigned user ID, or the group ID
	 * when no user is set, so the array may mix user and group IDs.
	 */
	public String[] getPendingActionsForRequest(String sessionID, int requestID) throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException,
	 com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException{
		if (!super.validateSession(sessionID)) {
			throw new ContentAccessDeniedException("Session violation");
		}

		BillingDB billingDB = null;
		CommonDB commonDB = null;

		try {
			billingDB = BillingManager.getBillingDB();
			commonDB = CommonDB.getDB();
			com.ca.usm.billing.ServiceManager.Request reqObj = com.ca.usm.billing.ServiceManager.Request.getRequest(requestID);

			// The request lookup is not committed before this check, unlike most lookups in this
			// class; the finally block still frees both handles.
			if (reqObj == null) throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Request, " + requestID + ", not found");

			Vector vecReq = new Vector();
			// The iterator is drained into a vector after the commit so that the array can be
			// sized to the number of actions.
			Iterator itr = RequestPendingAction.getPendingActions(reqObj);
			billingDB.commit();
			while (itr.hasNext()) {
				vecReq.addElement(itr.next());
			}

			String[] reqList = new String[vecReq.size()];
			for (int i=0; i<vecReq.size(); i++) {
				RequestPendingAction rpa = (RequestPendingAction)vecReq.get(i);
				String pendingUserOrGroup = rpa.getUserId();
				// A null or whitespace-only user ID marks a group assignment; for example an
				// action with user "" and group "approvers" contributes "approvers".
				if (pendingUserOrGroup == null || pendingUserOrGroup.trim().length() == 0) {
					// Look for the group ID.
					pendingUserOrGroup = rpa.getGroupId();
				}
				reqList[i] = pendingUserOrGroup;
			}
			return reqList;
		} catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx) {
			throw itemNotFoundEx;
		}catch(Exception ex){
			log.error("SOAPREQ010",ex);
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in get Request Approval User ID List.");
		}finally{
			if (billingDB != null)
				BillingDB.freeDB();
			if (commonDB != null)
				CommonDB.freeDB();
		}
	}


	/**
	 * Creates or edits a request and its line items in one call. requestData is parsed into
	 * properties and request_id chooses between edit, when the request exists, and create. Both
	 * paths check the proxy-request permission, then the header is written by saveRequestHeader1,
	 * the items by saveRequestItems, and the refreshed header comes back as a bean. Known
	 * WebServiceExceptions pass through; anything else becomes a generic one.
	 */
	public Request saveRequest(String sessionID, String requestData, String requestValuesData, String requestValuesDataType, String addedOfferings, String removedOfferings,
	 String addedItems) throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException,
	 RemoteException, PropertyNotSetException, InvalidFormatException {
		if (!super.validateSession(sessionID)) {
			throw new ContentAccessDeniedException("Session violation");
		}

                BillingDB billingDB = null;
		CommonDB commonDB = null;
		// Taken before any parsing, so the same user object is used for both the permission checks
		// and saveRequestHeader1.
		LoggedInUser loggedInUsrObj = getUserObj();


		try {
			// The parsed properties hold a Vector per name, as the casts below show; only the
			// first value of each field is used.
			Properties propsL2Data = Util.convertStringDataToProperties(requestData);

			// -1 stands for no request ID, which sends the call down the create path below.
			int requestID = -1;
			Object requestIDObj =  propsL2Data.get("request_id");
			if (requestIDObj != null) {
				requestID = Integer.parseInt(((Vector)requestIDObj).get(0).toString());
			}

			// Left null when req_by_user_id is absent; the create path rejects that, while the
			// edit path overwrites it with the stored requester.
			String reqByUserID = null;
			Object reqByUserIDObj =  propsL2Data.get("req_by_user_id");
			if (reqByUserIDObj != null) {
				reqByUserID = ((Vector)reqByUserIDObj).get(0).toString();;
			}

			String reqForUserID = null;
			Object reqForUserIDObj =  propsL2Data.get("req_for_user_id");
			if (reqForUserIDObj != null) {
				reqForUserID = ((Vector)reqForUserIDObj).get(0).toString();;
			}

			// Used on the create path to find the requested-for user when req_for_user_id is
			// absent.
			String reqForAccountID = null ;
			Object reqForAccountIDObj =  propsL2Data.get("req_for_account_id");
			if (reqForAccountIDObj != null) {
				reqForAccountID = ((Vector)reqForAccountIDObj).get(0).toString();
			}

			// An existing request is loaded twice below, once to test existence and once to keep;
			// a request_id naming a missing request falls to the create path instead of failing.
			com.ca.usm.billing.ServiceManager.Request reqObj = null;

			// in case of edit verify if the user has permissions to edit the request
			if (requestID != -1 && com.ca.usm.billing.ServiceManager.Request.getRequest(requestID) != null) {

				reqObj = com.ca.usm.billing.ServiceManager.Request.getRequest(requestID);
				// On edit, the stored requester replaces any req_by_user_id passed in, so the
				// requester cannot be changed through this call.
				reqByUserID = reqObj.getReqByUserId();
				// Check if req for user id or account id has changed post submission of the request.
				if (((reqForAccountID != null && !reqForAccountID.equalsIgnoreCase(reqObj.getReqForAccountId())) ||
				 (reqForUserID != null && ((reqForUserID != null && !reqForUserID.equalsIgnoreCase(reqObj.getReqForUserId())))))) {
					// A change of requested-for user or account is refused only once the status is
					// 200 or more; at status 150, for example, the change is accepted.
					if (reqObj.getStatus() >= 200) {
						throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Requested For User/Account cannot be changed if once Request has been Submitted.");
					 }
				}

				// The proxy rule comes from the billing config of the logged-in user's catalog
				// business unit: its value lists the roles allowed to raise a request for someone
				// else.
				BillingConfig bc = new BillingConfig();
				String loggedInUserCatalogBU = BillingConfig.getCatalogBusinessUnit(loggedInUsrObj.getLoggedInTenant(), true);
				log.trace("loggedInUserCatalogBU:" + loggedInUserCatalogBU);
				BillingConfigObject billCfgObj =  bc.getBillingConfigObject(loggedInUserCatalogBU, "request","access_control_912_proxy_request");
				String sGrantedRoles =  billCfgObj.getValue();
				// Util.getArgs splits the configured value into role names; only the first of the
				// user's logged-in roles is compared against them.
				Vector<String> rolesForProxyRequestVec = Util.getArgs(sGrantedRoles);
                // A proxy request is one where requested-for is absent or differs, ignoring case,
                // from requested-by; by "u1" for "U1" is not a proxy request, by "u1" for "u2" is,
                // and then the role must be listed.
                if ((reqForUserID == null || !reqByUserID.equalsIgnoreCase(reqForUserID))
                        && !rolesForProxyRequestVec.contains(loggedInUsrObj.getLoggedInRoles().firstElement())) {
					throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Logged in user role has not been granted permission to create a proxy request.");
				}

				// check if logged in user has permission to edit request of this user.
				if (!loggedInUsrObj.hasAccessToRequest(reqObj)){
					// Access to the stored request is checked after the proxy rule, so a caller
					// lacking the role sees the proxy message first.
					throw new com.ca.usm.soap.axisInterfaces.WebServiceException("User does not have permission to raise request, Please verify the request details");
				}

			} else {
				//For new requests validate logged in user.
				if (reqByUserID == null) throw new com.ca.usm.soap.axisInterfaces.WebServiceException("The request by user id is a mandatory parameter.");
				// A new request may only be raised in the caller's own name, compared ignoring
				// case.
				if (!loggedInUsrObj.getUserID().equalsIgnoreCase(reqByUserID))
					throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Logged in user and requested by user cannot be different");
				//If request for user id is not passed then get it from the request for account id
				if (reqForUserID == null) {
					// With neither a requested-for user nor account there is nothing to raise the
					// request for, so the call fails here.
					if (reqForAccountID == null)
						throw new com.ca.usm.soap.axisInterfaces.WebServiceException("The request for user id or request for account id is a mandatory parameter.");
					Account acc = Account.getAccount(reqForAccountID);
					// When the account has no request user, reqForUserID stays null and the proxy
					// check below then treats the request as a proxy request.
					User u = acc.getRequestUser();
					if (u == null) {
						log.debug("The request for account id does not have an associated request user.");
					} else {
						reqForUserID = u.getUserID();
					}

				}

				//If the request by user is not same as request for user.
				BillingConfig bc = new BillingConfig();
				// Same proxy rule as on the edit path, evaluated against the requested-for user
				// found or passed above.
				String loggedInUserCatalogBU = BillingConfig.getCatalogBusinessUnit(loggedInUsrObj.getLoggedInTenant(), true);
				log.trace("loggedInUserCatalogBU:" + loggedInUserCatalogBU);
				BillingConfigObject billCfgObj =  bc.getBillingConfigObject(loggedInUserCatalogBU, "request","access_control_912_proxy_request");
				String sGrantedRoles =  billCfgObj.getValue();
				Vector<String> rolesForProxyRequestVec = Util.getArgs(sGrantedRoles);
                if ((reqForUserID == null || !reqByUserID.equalsIgnoreCase(reqForUserID))
                        && !rolesForProxyRequestVec.contains(loggedInUsrObj.getLoggedInRoles().firstElement())) {
					throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Logged in user role has not been granted permission to create a proxy request.");
				}


			}

			// Handles are taken only after every check has passed; a failing check leaves both
			// null, so the finally block frees nothing.
			billingDB = BillingManager.getBillingDB();
			commonDB = CommonDB.getDB();

			// saveRequestHeader1 commits before returning, so the header is stored before
			// saveRequestItems starts.
			reqObj =  saveRequestHeader1(getUserObj(), requestData, requestValuesData, requestValuesDataType);
			// A null result means the header save produced no request, and the call stops before
			// any item is touched.
			if (reqObj == null) throw new com.ca.usm.soap.axisInterfaces.WebServiceException(" Unexpected Exception. Request ID _must_ be returned by method addOrEditRequestHeader. Check view log for details");

			Account.getAccount(reqObj.getReqForAccountId());

			// Runs as a separate web service call: it checks the session again and commits or
			// rolls back its own item changes.
			saveRequestItems(sessionID, reqObj.getRequestID(), addedOfferings, removedOfferings, addedItems);

			// The header is read again after the items are saved, then committed before conversion
			// to the bean returned to the caller.
			com.ca.usm.billing.ServiceManager.Request reqHeaderObj = com.ca.usm.billing.ServiceManager.Request.getRequestHeader(reqObj, true);

			billingDB.commit();

			RequestTransformer rTransformer = new RequestTransformer();
			return rTransformer.convertToRequestBean(reqHeaderObj);

		} catch (com.ca.usm.soap.axisInterfaces.WebServiceException webEx) {
			// If its an known error then throw the same otherwise we want to log and contruct a new error
			throw webEx;
		}catch(Exception ex){
			// Any unexpected failure is logged under SOAPREQ010 and reported with a fixed message
			// pointing to the server log.
			log.error("SOAPREQ010",ex);
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in saving request. Please refer to view.log for more information.");
		}finally{
			if (billingDB != null)
				BillingDB.freeDB();
			if (commonDB != null)
				CommonDB.freeDB();
		}
	}

	
	
	/**
	 * Creates a new request through saveRequest, then stores form values on the line items they
	 * match. formValuesData holds one group per form, each naming offering_id, rate_plan_id and
	 * item_id plus field values. Every item_id is checked as a form rate item before saveRequest
	 * runs, so a bad group fails the call without creating a request; the session itself is
	 * checked by saveRequest.
	 */
	public Request addRequestWithForm(String sessionID, String requestData, String requestValuesData, 
            String requestValuesDataType, String addedOfferings,
            String addedItems, String formValuesData) throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException 
	{
		BillingDB billingDB = null;
		CommonDB commonDB = null;		
		// A third billing handle, taken for the line item query below and freed separately in the
		// finally block.
		BillingDB db = null;
		SubscriptionDetails subObj = null;

		// Used only to ask isFormRateItem about each item_id during validation.
		FormRateItem form = new FormRateItem();
		int offeringID = -1;
		int ratePlanID = -1;
		int rateItemID = -1;

		// An empty form payload is refused up front, before anything is created.
		if(formValuesData == null || formValuesData.trim().equalsIgnoreCase(""))
			throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException(" Form Data should not be empty. Please pass list of request form item values to be updated.");
		
		// Util.getArgs is called twice, once to size the array and once to iterate, so both calls
		// must split the string the same way.
		String[] subFormData = new String[Util.getArgs(formValuesData).size()];
			
		try 
		{
			Iterator iter = Util.getArgs(formValuesData).iterator();
			int i=0;
			
			while (iter.hasNext()) {
				String temp = (String) iter.next();
				// Each group string is kept whole, because the second pass and saveRequestForm
				// both need it again.
				subFormData[i] = temp;
				
				
				//----Check Form Field Entries are valid or not------ 	
							
				Iterator io = Util.getSubArgs(subFormData[i]).iterator();
				while (io.hasNext()) {
					String item = (String) io.next();
					
					// An item ending in "$" is padded with a space before getArgName and
					// getArgValue run, and the value is trimmed afterwards, so the padding never
					// reaches the value.
					if (item.endsWith("$")) {
						item += " ";
					} 
					
					log.debug("\titem:" + item);
					String field = Util.getArgName(item);
					String value = Util.getArgValue(item);
					
					if (item.endsWith("$ ")) {
						item = item.trim();
						value = value.trim();
						
					}
					
					
					// Only item_id is validated in this pass; a non-form item ID stops the call
					// before saveRequest is reached.
					if(field.equalsIgnoreCase("item_id") && value.length()>0) {
						if(!form.isFormRateItem(Integer.parseInt(value))) 
							throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Item Id "+ value +" is not a form, Please modify the formData and run the web service once again ");
							
					}
					
				}
				i++;
								
			}
		} catch(com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx) {
			// Rethrown so that a rejected item ID is reported as not found rather than as a format
			// error.
			throw itemNotFoundEx;
		
		} catch(Exception ex) {
			log.error("SOAPREQ010",ex);
			// Any other parsing failure, such as a non-numeric item_id, is reported as a format
			// problem in the form data.
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Form Data is not in valid format. Refer to view.log for more information");
		}
		
		//------End Form Filed Validation	------
		

		String removedOfferings = "";
				
		// The request must be new: any "request_id:" text in requestData is rejected, which keeps
		// saveRequest on its create path.
		if(requestData.indexOf("request_id:") != -1)
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Name-value pair of request_id must not be specified in the requestData parameter for adding a new request.");
		
				
		Request reqObj = null;
		
		try {
			// saveRequest checks the session and permissions and commits the header and items
			// before any form value is stored.
			reqObj = saveRequest(sessionID, requestData, requestValuesData,requestValuesDataType,addedOfferings,removedOfferings,addedItems);
		} 
		catch(com.ca.usm.soap.axisInterfaces.WebServiceException we) {
			throw we;
		}
		
		if(reqObj != null) {
			try 
			{				    	
				billingDB = BillingManager.getBillingDB();
				commonDB = CommonDB.getDB();
				db = BillingManager.getBillingDB("");
			
				// Reads every line item of the new request; each one is compared with every form
				// group.
				Iterator itrSubDetails = db.queryObjects("usm_subscription_detail", "request_id = ?", Arrays.asList(new Object[]{ reqObj.getRequestID()}));
				while(itrSubDetails.hasNext()) {
					subObj = (SubscriptionDetails) itrSubDetails.next();
					for(int i=0; i < subFormData.length; i++) {

						// Save the form data that belongs to this subscription detail
									
						Iterator io = Util.getSubArgs(subFormData[i]).iterator();
						// Coordinates are reset for each group so that IDs read from one group
						// never carry over to the next.
						offeringID = -1;
						ratePlanID = -1;
						rateItemID = -1;
						while (io.hasNext()) {
							String item = (String) io.next();
							
							if (item.endsWith("$")) {
								item += " ";
							}					
							
							log.debug("\titem:" + item);
							String field = Util.getArgName(item);
							String value = Util.getArgValue(item);
							
							if (item.endsWith("$ ")) {
									item = item.trim();
									value = value.trim();					
							}
							
							log.debug("\titem:" + item);
							
							// Each recognised ID is parsed when read; other field names leave the
							// three coordinates untouched.
							if(field.equalsIgnoreCase("offering_id") && value.length() > 0)
								offeringID = Integer.parseInt(value);
							else if(field.equalsIgnoreCase("rate_plan_id") && value.length()>0)
								ratePlanID = Integer.parseInt(value);
							else if(field.equalsIgnoreCase("item_id") && value.length()>0)
								rateItemID = Integer.parseInt(value);
							
							
							// The match is tested after each item, so it succeeds as soon as the
							// three IDs read so far equal the line item's; with offering 5, plan 8
							// and item 21, the form is saved once item_id 21 is read, and break
							// stops reading that group.
							if((subObj.getOfferingID() == offeringID && ratePlanID == subObj.getRatePlanID() && rateItemID == subObj.getItemID()) )  {
								// saveRequestForm receives the whole group string, ID fields
								// included; it skips those fields when collecting values.
								saveRequestForm(sessionID, subObj.getID(), subFormData[i]);
								break;
							}
	
						}
						
					}
				}
				// Returns the bean built by saveRequest; it is not reloaded after the form values
				// are saved.
				return reqObj;				
				
	    	}
	    	catch(Exception ex) {
	    		log.error("SOAPREQ010",ex);
	    		throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in saveRequestwithForm, Please refer to view.log for more information");
	    	}
	    	finally {
	    		if (billingDB != null)
	            {
	    			BillingDB.freeDB();
	            }
	    		if (commonDB != null)
	            {
	    			CommonDB.freeDB();
	            }
	    		// The third handle gets its own freeDB call, in addition to the one for billingDB.
	    		if(db != null)
	    			BillingDB.freeDB();
	    	}
		}
		else
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in saving Request.Please refer to view.log for more information");
    }
	

	/**
	 * Validates and stores the form field values of one form line item, then updates
	 * reservation-related data and returns the stored form. Passed values are checked against the
	 * form's fields, completed with defaults for fields neither passed nor stored, checked for
	 * mandatory fields, given millisecond companions for date fields, and written with
	 * setRequestFormValues.
	 */
	public FormItem saveRequestForm(String sessionID, int subscriptionDetailID, String formValuesData) 
	  throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException
	{
	         
	    if (!super.validateSession(sessionID))
	    {
	        throw new ContentAccessDeniedException("Session violation");
	    }
	    BillingDB billingDB = null;
		CommonDB commonDB = null;		
		
		// Collects the values to write; dbData holds the values already stored and only decides
		// which defaults apply and which mandatory fields are met.
		Properties propsFormData = new Properties(); 
		Properties dbData = new Properties();
		FormRateItem form = new FormRateItem();
		
		// The logged-in user is taken before the handles, for the access check and the reservation
		// steps at the end.
		LoggedInUser loggedInUsrObj = this.getUserObj();
	    
		if(formValuesData == null || formValuesData.trim().equalsIgnoreCase(""))
			throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException(" Form Data does not consists of data, Please pass the data");
		
		try 
		{		    	
			billingDB = BillingManager.getBillingDB();
			commonDB = CommonDB.getDB();
			
			SubscriptionDetails subDetailObj = SubscriptionDetails.getSubscriptionDetails(subscriptionDetailID);
			if(subDetailObj == null) 
				throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException(" subscription detail id " + subscriptionDetailID +" not found ");
			
			com.ca.usm.billing.ServiceManager.Request reqObj = com.ca.usm.billing.ServiceManager.Request.getRequest(subDetailObj.getRequestID());
			// Access is checked on the line item's request; a user without access receives
			// ItemNotFoundException rather than ContentAccessDeniedException.
			if(!loggedInUsrObj.hasAccessToRequest(reqObj)) 
				throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException(" User "+loggedInUsrObj.getUserID()+ " does not have premission to Add/Modify the form values");
			billingDB.commit();			
			
			// The line item must refer to a form rate item; otherwise nothing is written.
			if(!form.isFormRateItem(subDetailObj.getItemID())) 
				throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("subscription detail id " + subDetailObj.getID() +" is not a form, Please modify the subscription detail id and run the web service once again ");
				
			
			log.debug("Item Id:"+subDetailObj.getItemID());						
			// The payload is split into items whose names and values come from getArgName and
			// getArgValue.
			Iterator io = Util.getSubArgs(formValuesData).iterator();
			String field;
			String value;
			//----Check Form Field Entries are valid or not------ 	
		
			while (io.hasNext()) {
			    String item = (String) io.next();										
			    
			    log.debug("\titem:" + item);						
				// Same padding for a trailing "$" as in addRequestWithForm, undone by the trim
				// after the value is read.
				if (item.endsWith("$")) {
					item += " ";
				}
				try {
					 field = Util.getArgName(item);
					 value = Util.getArgValue(item);
										
					 log.debug("\tvalue :"+value);
					if (item.endsWith("$ ")) {
						item = item.trim();
						value = value.trim();
					}
					
					// Placeholders such as "$user.x$" or "$bu.x$", written in lower or upper case,
					// are resolved through replaceFormVariable; a result that is null, the text
					// "null" or empty fails the call.
					if(value.indexOf("$user")>-1 || value.indexOf("$USER")>-1 || value.indexOf("$bu")>-1 || value.indexOf("$BU")>-1 ) {						
						value = replaceFormVariable(value);
															
						if(value == null || value.equalsIgnoreCase("null") || value.equalsIgnoreCase(""))
							throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Form Variable "+item+" is Invalid / does not contain value so please the run the saveRequest web method ");												
					}
					
					//----Check Value with ~
					if(value.indexOf("~")>-1) 						
						value = value.replaceAll("~","|");
					
								
					// Every "~" in a value has just been turned into "|", so "a~b" is stored as
					// "a|b". The three ID fields locate the line item in addRequestWithForm and
					// are skipped here, so they are never stored as form fields.
					if(field.equalsIgnoreCase("offering_id") || field.equalsIgnoreCase("rate_plan_id") || field.equalsIgnoreCase("item_id"))	
						continue;											
				
					// A field passed twice keeps its last value, as Properties.put replaces the
					// earlier one.
					propsFormData.put(field, value);
					
				} catch(com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx) {
					throw itemNotFoundEx;
				}
				catch(Exception ex) {
					// Any other failure while reading an item is reported as that item not being
					// form data.
					throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException(item+" is not a form data ");
				}
				
				
			}
			
			// Get list of dynamic values from the service Option Element
            RateItem rateItem = ServiceOptionElementHelper.getRateItem(subDetailObj.getItemID());
            
            Properties defValues = new Properties();
            Properties formMandatoryLabel = new Properties();
            // For item type 13, text_1 holds the identifier that ParseXML reads for default values
            // and mandatory fields; for other types both property sets stay empty, so no default
            // is added and no field is mandatory.
            String formId = rateItem.getString("text_1");
            
            if (rateItem.getItemType() == 13) {
            	ParseXML parse = new ParseXML();
				parse.setFileLocation(formId);
				defValues = parse.getDefaultValues(formId);
				formMandatoryLabel = parse.getMandatoryfields(formId);
            }
            
            
            RequestItemForm reqItmFrm = new RequestItemForm();
            // getFormFieldTypes maps each field name of the stored form to an object describing
            // it; a null or empty map means no form is attached and the call fails.
            Map<String,?> newFormVals = reqItmFrm.getFormFieldTypes(subscriptionDetailID);
            
            if (newFormVals == null || newFormVals.keySet().size() == 0){
            	throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Form is not found, please check subscription data once again");
            }
            
            Iterator formDataLabelCheck = propsFormData.keySet().iterator();
            
            if(log.isDebugEnabled()){                    	
            	log.debug("fileLabels :"+newFormVals.keySet());
            	log.debug("formDataLabelCheck :"+ formDataLabelCheck.toString());
            	log.debug("defValues :"+defValues);
            	log.debug("formMandatoryLabel :"+formMandatoryLabel);
            }
            
            while(formDataLabelCheck.hasNext()){
				String key = (String) formDataLabelCheck.next();
				log.debug("key :" + key);
				// Every passed field name must match a form field through hasKey, which also
				// accepts numbered variants such as "name2" for "name".
				if (! hasKey(newFormVals.keySet(), key)) {
					throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Form field "+key+" is not valid, please check form data once again"); 
				}
            }
            
            // Reads the values already stored for this line item, keyed by element name.
            String query = "select form_elem_name, form_elem_value from usm_request_item_form where subscription_detail_id = ?";
            Iterator iter = billingDB.executeQuery(query, subscriptionDetailID);
            while(iter.hasNext()) {
            	DBObject obj = (DBObject) iter.next();
            	dbData.put(obj.getString("form_elem_name"), obj.getString("form_elem_value"));
            }
            
            
            
            Iterator defValIter = defValues.keySet().iterator();
            
            if(log.isDebugEnabled()){                    	
            	log.debug("DBData value:"+dbData.toString());
            	log.debug("defualt value:"+defValIter);
            }
			while(defValIter.hasNext()){
				String key = (String) defValIter.next();
				log.debug("key :" + key);		
				// A default is used only when the field was neither passed in nor stored before,
				// so defaults never overwrite existing values.
				if(!propsFormData.containsKey(key) && ! dbData.containsKey(key))
				{
					log.debug("value :" + defValues.getProperty(key));
					
					// Defaults may carry the same $user and $bu placeholders as passed values and
					// are resolved the same way.
					if(defValues.getProperty(key).indexOf("$user")>-1 || defValues.getProperty(key).indexOf("$USER")>-1 || defValues.getProperty(key).indexOf("$bu")>-1 || defValues.getProperty(key).indexOf("$BU")>-1 ) {
						String val = replaceFormVariable(defValues.getProperty(key));
						if(val == null || val.equalsIgnoreCase("null") || val.equalsIgnoreCase("") )
							throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Form Variable "+key+" is Invalid / does not contain value so please the value");					
						else
							propsFormData.put(key, val);					
					}
					else 
						propsFormData.put(key, defValues.getProperty(key));
					
					
				}
			} 
			
			log.debug("propsFormData :"+propsFormData);
			
			Iterator formMandatoryLabelCheck = formMandatoryLabel.keySet().iterator();
			while(formMandatoryLabelCheck.hasNext()){
				String key = (String) formMandatoryLabelCheck.next();
				log.debug("key :" + key);
				// A mandatory field is met by a passed value, a default, or a value stored
				// earlier; a mandatory "dept" stored before need not be sent again.
				if(!propsFormData.containsKey(key) && !dbData.containsKey(key)) {
					throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Form field "+key+" is not passed / or does not fetch dynamic value, please pass the form data once again"); 
				}
			} 
			
			// Date/time fields also get their value in milliseconds under a hidden "_fdms$$" key
			Map<String, String> tmp = new HashMap<String, String>();
			// Companion entries are gathered in tmp and added after the loop, because adding keys
			// to propsFormData while iterating its key set would break the iterator.
			Iterator propIt = propsFormData.keySet().iterator();
			while(propIt.hasNext()) {
				String key = (String) propIt.next();
				
				// "14" is the component type handled as a date and time here; the type is re-read
				// from the form component whenever the condition below holds.
				String objType = "14";
				
				if(dbData.containsKey(key + "_fdms$$") || newFormVals.containsKey(key)) 
				{
					Component cmp = (Component) newFormVals.get(key);
					// The component for the key supplies its type, which decides whether a
					// millisecond companion is built.
					objType = cmp.getType();
					if (objType == "14"){
						
						String dTimeValue = propsFormData.getProperty(key);	
						
						// An empty date value gets no companion entry.
						if(dTimeValue != null && dTimeValue.length() > 0) 
						{						
							List<String> allowedFormats = new ArrayList<String>();
							allowedFormats.add("MM/dd/yyyy HH:mm:ss");
							allowedFormats.add("MM/dd/yyyy");
							// Parsed in GMT against either accepted format, with or without time
							// of day; the millisecond value is stored as a decimal string.
							CADate cDate = new CADate(dTimeValue, allowedFormats, CADate.GMT);
							Long cDateTimeInMillis = cDate.getTimeInMillis();
							tmp.put(key+"_fdms$$", cDateTimeInMillis.toString());
						}											
					}
				}
			}
			Iterator iterator = tmp.entrySet().iterator();				
			while(iterator.hasNext()) {
				Map.Entry mapEntry = (Map.Entry)iterator.next();
				propsFormData.put(mapEntry.getKey(), mapEntry.getValue());				
			}
			
			// Writes every collected value, companions included, for this line item in one call.
			RequestItemForm.setRequestFormValues(subscriptionDetailID, propsFormData, false);
			billingDB.commit();
			// The request ID from the line item drives the reservation and subscription steps that
			// follow.
			int requestID = subDetailObj.getRequestID();

			//Commit so that RM reservations can also see the values
			
			CRequest cReq = new CRequest();

			//Update the FORM based items with their RM reservation IDs
			try
			{
				// A failure while linking form items to reservation IDs is printed and ignored, so
				// the form values stay saved and the later steps still run.
				ReservationManagerOperations rmObj = new ReservationManagerOperations();
				rmObj.updateFormRateItemsWithRMReservationIDs(billingDB, requestID);
			}
			
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			billingDB.commit();						
			// Three follow-up steps on the request run in this order: reservation subscriptions,
			// form subscriptions without reservations, then subscriptions whose effective date
			// comes from a form field.
			cReq.setReservationSubscription(requestID, loggedInUsrObj);
					
			//Process Form for Effective datetime 
			cReq.processNonReservationFormSubscription(requestID, loggedInUsrObj);	
			
			// Form specified effective
			cReq.setFormSpecifiedSubscriptionByFormFieldEffective(requestID, loggedInUsrObj);
			                            
        	// Returns the form as now stored by calling the public getFormRateItemValues, which
        	// checks the session again and opens its own handle.
        	return getFormRateItemValues(sessionID, subscriptionDetailID);                                      
             
		}
						
    	catch(com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx) {
			throw itemNotFoundEx;
		}
    	catch(Exception ex) {
    		log.error("SOAPREQ010",ex);
    		throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in saveRequestForm, Please refer to view.log for more information");
    	}
    	finally {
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
	 * This method is used to check whether the key matches enough to pass.
	 */
	private boolean hasKey(Set<String> keys, String key) {
		// Form keys may carry a "#col#_" prefix, which is dropped before comparing. A key matches
		// when it equals a form key or is a form key followed by text that Integer.parseInt
		// accepts: "qty" and "qty3" match form key "qty", "qty-1" also matches, "qtyX" does not.
		for (String k : keys) {
			if (k.startsWith("#col#_"))
				k = k.substring("#col#_".length());
			if (key.startsWith(k)) {
				String digit = key.substring(k.length());
				if (digit.length() > 0) {
					// check if it is digit or not.
					try {
						Integer.parseInt(digit);
						return true;
					}
					catch (NumberFormatException e) {
						// A non-numeric suffix does not end the search; a later form key may still
						// match.
						log.trace("Could not parse digit:"+digit);
					}
				} else
				  return true;
			}	
		}	
		// Reached only when no form key matched, so an unknown field is refused by the caller.
		return false;
	}
	
    /**
     * Saves only the header of a request, merging in stored header values the caller did not send
     * again. requestData is prefixed with DO_NOT_ESCAPE_ARGS before parsing, and stored values are
     * prepended to requestValuesData as "name:value!", so a passed field always keeps the caller's
     * value.
     */
    public void saveRequestHeader(String sessionID, String requestData,
            String requestValuesData, String requestValuesDataType)
    		throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException {
    	
        if (!super.validateSession(sessionID))
        {
            throw new ContentAccessDeniedException("Session violation");
        }
        
        BillingDB db = null;

	    try {
			if (log.isTraceEnabled()) {
				log.trace("saveRequestHeader - requestData="+requestData);
				log.trace("saveRequestHeader - requestValuesData="+requestValuesData);
				log.trace("saveRequestHeader - requestValuesDataType="+requestValuesDataType);
			}
			
			db = BillingManager.getBillingDB();
			
			// The marker prefix goes onto requestData before parsing, and the prefixed string is
			// what Request.saveRequest receives below.
			requestData = "DO_NOT_ESCAPE_ARGS" + requestData;
			
			Properties propsL2Data = Util.convertStringDataToProperties(requestData);
			
			String requestId=null;
			Object propReqID=propsL2Data.get("request_id");
			if(propReqID!=null)
			{
				// Only the first request_id value is used; without one, no stored values are
				// merged.
				requestId=( ((Vector) propReqID).elementAt(0)).toString();
			}
		 
			Iterator<?> itr=null;
			if(null!=requestId)
			{
				itr=RequestValue.getRequestHeaderValues(Integer.parseInt(requestId));
			}
			
			RequestValue reqVal =null;
						
			
			// Keep existing header values that are not passed in again
			if(null!=itr)
			{
				while(itr.hasNext())
				{	
				reqVal =(RequestValue)itr.next();
				String reqValName=reqVal.getName();
				
				// A stored value is kept only if it is non-empty and "name:" occurs nowhere in the
				// new data; stored title:X and passed "status:1" give "title:X!status:1". The test
				// is a substring search, so stored "name" is also left out when the data contains
				// "username:".
				if(!Util.isEmpty(reqVal.getValue()) && requestValuesData.indexOf(reqValName+":")==-1)
				{
					requestValuesData = reqValName+":"+reqVal.getValue()+"!"+requestValuesData;
				}
				}
			}		
			
	       // The merged data is saved on behalf of the session's user, and the single commit below
	       // makes the change permanent.
	       com.ca.usm.billing.ServiceManager.Request.saveRequest(this.getUserObj(), requestData, requestValuesData,
	                requestValuesDataType,true);
	       
	       db.commit();
	       
		}
		
		catch(Exception ex) 
		{
			log.error("SOAPREQ010",ex);
			// On failure the billing work is rolled back before the handle is freed.
			if(db != null)
              db.rollback();
			
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in get Request Approval List.");
		}
		
		finally {
    		if (db != null)
            {
    			BillingDB.freeDB();
            }
    	}
    }

	/**
	 * Updates a request's line items: offerings named in removedOfferings are unsubscribed first,
	 * then addedItems and addedOfferings are subscribed, and everything is saved and committed
	 * together. Each removal entry must give both offering_id and group_id; entries lacking either
	 * are ignored.
	 */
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

			// Every new subscription is tied to this request through the property map passed to
			// parseSubscribe.
			Map sdProp = null;
			sdProp = new HashMap();
			sdProp.put( "request_id", requestID );

			// The billing account is the request's requested-for account, not the caller's.
			BillingAccount ba = BillingAccount.getBillingAccount( billingDB, reqObj.getReqForAccountId() );
			// One Subscriptions instance gathers every unsubscribe and subscribe so that sdh.save
			// writes them together.
			Subscriptions sdh = new Subscriptions( billingDB );
			LoggedInUser userObj = this.getUserObj();
			sdh.setLoggedInUser(userObj);
			//First unSubscribe the items which are in removedOfferings list
			//assuming that only one level of mapping will be required.
			Iterator i = Util.getArgs(removedOfferings).iterator();
			// A set, so a line item named by two removal entries is unsubscribed only once.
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
				// Each offering and group pair expands to every line item of that offering in that
				// group; the IDs are gathered before any unsubscribe runs.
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

			// Removals run before the two parseSubscribe calls, and nothing reaches the database
			// before sdh.save, so removals and additions are committed together.
			for (i=hsReqItems.iterator();i.hasNext();){
				sdh.unsubscribe(ba,((Integer) i.next()).intValue());
			}
			// addedItems are parsed before addedOfferings, both with the caller's time zone and
			// user.
			CService.parseSubscribe( sdh, ba, addedItems, sdProp, getTimeZone(), userObj );
			CService.parseSubscribe( sdh, ba, addedOfferings, sdProp, getTimeZone(), userObj );
			sdh.save( false );
			billingDB.commit();
		}
		catch(Exception ex){
			log.error("SOAPREQ010",ex);
			// On failure the billing work is rolled back, so a partial update leaves no trace in
			// the database.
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


	/**
	 * Records a workflow pending action with a description through RequestServiceImplUtil and
	 * commits; the trailing 0 is passed through unchanged. On failure the transaction is rolled
	 * back and the error text includes the exception, its cause and its message.
	 */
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

	/**
	 * Assigns a pending action on a request item to the given users or groups through
	 * RequestServiceImplUtil, commits, and returns the string the util call produced.
	 */
	public String assignPendingAction( String sessionID, int pendingActionType,
			int requestItemID, int requestItemStatus, String pendingActionUsersOrGroups,
			String pendingActionDescriptions, String workItemID, String processInstanceID )
	throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException,
	com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException,PropertyNotSetException,InvalidFormatException {


		if ( !super.validateSession( sessionID ) ) {
			throw new ContentAccessDeniedException( "Session violation" );
		}

		// Logged only when trace is on, since the message concatenates every argument.
		if(log.isTraceEnabled())
			log.trace("assignPendingAction:pendingActionType=" + pendingActionType + "requestItemID="
					+ requestItemID+"requestItemStatus="+requestItemStatus+"pendingActionUsersOrGroups="+ pendingActionUsersOrGroups
					+"pendingActionDescriptions="+pendingActionDescriptions+"workItemID="+workItemID+"processInstanceID="+processInstanceID);

		RequestServiceImplUtil requestServiceUtil = new RequestServiceImplUtil();
		// Starts empty and is replaced only when the util call returns; a failure throws instead
		// of returning it.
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



	/**
	 * Same as addWorkflowPendingActionWithDesc with an empty description.
	 */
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

		// Passing -1 skips the line item lookup and leaves the asset's subscription ID unset in
		// the item-level method, which is what makes the attachment request level.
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


		// The method runs in four phases, each with its own catch: check the request, line item
		// and access; open the source, an http URL with or without user:password@ or a local path;
		// copy the bytes under the file store root; then register the file asset, set icon and
		// MIME type, and commit.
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

		// The icon for unknown files is looked up first, so it is ready as the fallback in the
		// last phase.
		String unknowniconurl=Icon.getIcon("unknown").getRelativeUrl();
		LoggedInUser loggedInUsrObj = getUserObj();
		try {

			billingDB = BillingDB.getBillingDB();
			commonDB = CommonDB.getDB();
			reqObj = com.ca.usm.billing.ServiceManager.Request.getRequest( requestID );
			// -1 means request level; any other ID must exist, and the asset is tagged with it
			// later.
			if (subscriptionDetailID!=-1){
				sdObj = SubscriptionDetails.getSubscriptionDetails(subscriptionDetailID);
				if (sdObj == null){
					throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException(" Request Item "+subscriptionDetailID+" does not exists");
				}
			}
			// The request is checked after the line item, so a bad line item ID is reported before
			// a bad request ID.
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
			// Only "http:" paths go through URLConnection; any other string, an https URL
			// included, is opened as a local file path.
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
						// Only the last path segment is encoded, and URLEncoder's "+" for spaces
						// is replaced by "%20", the form used in URL paths.
						String encodedFileName = URLEncoder.encode(attachmentPath.substring(attachmentPath.lastIndexOf("/")+1).trim());
						encodedFileName = encodedFileName.replaceAll("\\+", "%20");
						parsedUrl[2] = "http://"+attachmentPath.substring(i+1, attachmentPath.lastIndexOf("/"))+ "/" + encodedFileName;
					}

					URL url = new URL(parsedUrl[2]);
					connection = url.openConnection();
					String credentials = parsedUrl[0] + ":" + parsedUrl[1];
					String encoding = null;
					try {
						// Line length 76 with an empty separator, so the encoded credentials
						// contain no line breaks.
						final Base64 b64 = new Base64( 76, new byte[0] );
						encoding = new String( b64.encode( credentials.getBytes() ) );
					}
					catch(Exception ex){
						log.error("SOAPREQ010",ex);
						if(billingDB != null)
							billingDB.rollback();
						throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in addRequestAttachmentWithPath.");
					}

					// Credentials go in an HTTP Basic Authorization header, and connect opens the
					// connection whose stream the copy step reads.
					connection.setRequestProperty("Authorization", "Basic " + encoding);
					connection.connect();
				}
				else //no credentials present in the path
				{
					URL url = new URL(attachmentPath);
					connection = url.openConnection();					 
					// Without credentials the URL is also wrapped in a DataHandler, and the copy
					// step reads the handler in preference to the connection.
					connection.setDoOutput(true);
					connection.setDoInput(true);
					attachmentDataHandler = new DataHandler(url);
				}
			}
			else {			
				// A local path is read through FileDataSource; a missing file fails only when its
				// stream is opened in the copy step.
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

		// The request's root folder is resolved with the user's rights, using 100 and the request
		// ID as in getRequestAttachments; a null result is treated as no access.
		FolderAsset parentFolder = FolderAsset.getRoot( 100, requestID, loggedInUsrObj );
		if ( parentFolder == null ) {
			throw new ContentAccessDeniedException( "No access to parent folder or folder doesn't exist." );
		}
		FileAsset fileAsset=null;
		try {
			if(attachmentName == null || attachmentName.trim().length() == 0){
				throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Attachment Name is Missing, Please enter attachment name with proper extension");
			}
			// The stored name gets the current time in milliseconds and "!DUP!_" in front, so two
			// uploads of "spec.pdf" get different names such as "<millis>!DUP!_spec.pdf";
			// editRequestAttachmentDetails keeps everything up to "!_" when renaming.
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
					// Files are written to "documents/requests/Request <id>/" under the file store
					// root; createNewFile makes only the file, so a missing directory raises
					// IOException.
					StringBuffer fileLocation = new StringBuffer(Util.getFileStoreRootPath());
					fileLocation.append("documents").append(File.separator).append("requests").append(File.separator)
					.append("Request ").append(reqObj.getRequestID()).append(File.separator).append(fileName);
					File file = new File(fileLocation.toString());
					file.createNewFile();
					FileOutputStream out = new FileOutputStream (fileLocation.toString());
					try {
						// Copies in 1024-byte chunks; the finally block flushes and closes the
						// output and closes the input even when a read fails.
						byte[] buf = new byte[1024];
						int noBytesRead = 0;
						while ((noBytesRead = in.read(buf)) != -1) {out.write(buf, 0, noBytesRead);}
					} 
					finally {out.flush(); out.close(); if (in != null) {in.close();}}}	      
				catch (FileNotFoundException e) {throw new FileNotFoundException(e.getMessage());}
				catch (IOException e) {throw new RuntimeException(e);}} 
			// Compares the plain attachment name with the folder's children after the file has
			// been copied; a match raises contentAccessDeniedException, which the generic catch
			// reports as WebServiceException.
			if(parentFolder.getChildWithName(loggedInUsrObj,attachmentName)!=null){
				throw new contentAccessDeniedException(" File already exists in the Request ");				
			}		
			// The folder entry is created under the stored name with the unknown icon; the real
			// icon is set in the next phase.
			fileAsset = (FileAsset)parentFolder.addAsset(false,fileName,unknowniconurl,loggedInUsrObj);

			if(null != sdObj){
				fileAsset.setAssetSubscriptionId(subscriptionDetailID);	
			}

		}
		catch(ClassCastException ex){
			// A ClassCastException is logged without being rethrown, so execution goes on to the
			// last phase.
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
			// The icon ID is the text after the first dot of the stored name;
			// "<millis>!DUP!_report.v2.pdf" yields "v2.pdf", and a name without a dot falls back
			// to the unknown icon's URL.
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
			// When no icon is registered under that ID, the unknown icon and its MIME type are
			// used.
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
			// The folder's object ID is the request ID; the request is reloaded and saved along
			// with the new asset, then one commit makes both permanent.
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


	/**
	 * Returns the attachments tied to one line item by loading every attachment of its request
	 * through getRequestAttachments and keeping those whose subscription ID equals
	 * subscriptionDetailID.
	 */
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
			// getRequestAttachments checks the session again and manages its own handles, so this
			// method opens none.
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

    /**
     * This method will return all request level attachments associated with the request. This API
     * will return only request level parent attachments and exclude
     * any parent attachment uploaded from request item level.
     *
     * @param sessionID
     * @param requestID
     * @return An array of Attachment objects
     * @throws com.ca.usm.soap.axisInterfaces.WebServiceException
     * @throws ContentAccessDeniedException
     * @throws com.ca.usm.soap.axisInterfaces.ItemNotFoundException
     * @throws RemoteException
     * @throws PropertyNotSetException
     * @throws InvalidFormatException
     */
    public Attachment[] getRequestLevelAttachments(String sessionID, int requestID) throws com.ca.usm.soap.axisInterfaces.WebServiceException,
            ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, java.rmi.RemoteException, PropertyNotSetException, InvalidFormatException {
        if (!super.validateSession(sessionID)) {
            throw new ContentAccessDeniedException("Session violation");
        }
        CommonDB commonDB = null;
        Vector<Attachment> requestLevelAttachments = new Vector<Attachment>();

        try {
            //Retrieve all request attachments
            Attachment[] allRequestAttachments = getRequestAttachments(sessionID, requestID);

            // Any subscription ID of 0 or below counts as request level, so attachments tagged 0
            // and -1 both pass the filter below.
            int attachmentsSize = allRequestAttachments.length;

            //Loop through all attachments and filter only request level attachments
            for (int i = 0; i < attachmentsSize; i++) {
                Attachment attachment = allRequestAttachments[i];

                //add to the list if subscription id is less than or equal to 0
                if (attachment.getSubscriptionID() <= 0) {
                    requestLevelAttachments.add(attachment);
                }
            }

            // Convert the attachment list to array
            Attachment[] attachments = new Attachment[requestLevelAttachments.size()];
            return requestLevelAttachments.toArray(attachments);

        } catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx) {
            throw itemNotFoundEx;

        } catch (Exception ex) {
            log.error("SOAPREQ010", ex);
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in getRequestLevelAttachments.");

        } finally {
            if (commonDB != null) {
                CommonDB.freeDB();
            }
        }
    }

    /**
     * Edit the Attachment Details
     *
     * @param sessionID             - The SessionID of the current session
     * @param requestID             - The Request  ID for which the attachment to be edited
     * @param attachmentID          - The Id of the Attachment to edited
     * @param attachmentName        - The name of the attachment to be renamed
     * @param attachmentDescription - The description of the attachment to be changed
     * @throws com.ca.usm.soap.axisInterfaces.WebServiceException
     * @throws ContentAccessDeniedException
     * @throws com.ca.usm.soap.axisInterfaces.ItemNotFoundException
     * @throws RemoteException
     * @throws PropertyNotSetException
     * @throws InvalidFormatException
     */
    public void editRequestAttachmentDetails(String sessionID, int requestID, String attachmentID, String attachmentName, String attachmentDescription) throws com.ca.usm.soap.axisInterfaces.WebServiceException,
            ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, java.rmi.RemoteException, PropertyNotSetException, InvalidFormatException {
        if (!super.validateSession(sessionID)) {
            throw new ContentAccessDeniedException("Session violation");
        }
        BillingDB billingDB = null;
        CommonDB commonDB = null;
        Asset attachmentObj = null;
        // A null or blank new name fails at once with ItemNotFoundException, before any handle is
        // taken.
        if (attachmentName != null && !attachmentName.trim().equalsIgnoreCase("")) {
            try {
                billingDB = BillingDB.getBillingDB();
                commonDB = CommonDB.getDB();
                LoggedInUser loggedInUsrObj = getUserObj();
                com.ca.usm.billing.ServiceManager.Request reqObj = com.ca.usm.billing.ServiceManager.Request.getRequest(requestID);

                // Checking the Request Id
                if (reqObj == null) {
                    throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException(" Request " + requestID + " does not exists, Please reverify the Request ID");
                }

                // Check whether user accssiable to that request
                if (reqObj != null && !loggedInUsrObj.hasAccessToRequest(reqObj)) {
                    throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException(" User " + loggedInUsrObj.getUserID() + " does not have premission to edit the Attachement");
                }

                // The asset is looked up by ID with the user's rights, then checked for modify
                // permission and for belonging to this request, in that order.
                attachmentObj = FolderAsset.getAsset(attachmentID, loggedInUsrObj);

                // Check for the attachment existence
                if (attachmentObj == null) {
                    throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException(" Attachement Not found Please verify the attachment id once again");
                }

                // Check the user have modify privilege or not
                if (!attachmentObj.canModify(loggedInUsrObj)) {
                    throw new ContentAccessDeniedException(" User " + loggedInUsrObj.getUserID() + " Cannot Modify the Attachement");
                }

                // Comparing the RequestID with the Attachement Object ID
                if (attachmentObj.getObjectID() != requestID) {
                    throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException(" Attachement  does not belongs this request ");
                }

                String assetName = attachmentObj.getName();

                // Keep the stored name prefix up to "!_" and replace the rest with the new name
                if (attachmentName != null) {
                    // "<millis>!DUP!_old.txt" renamed to "new.txt" becomes
                    // "<millis>!DUP!_new.txt". With no "!_" in the stored name, lastIndexOf gives
                    // -1, substring(0, 1) keeps the first character, and the result is that
                    // character followed by the new name.
                    assetName = assetName.substring(0, assetName.lastIndexOf("!_") + 2) + attachmentName;

                    // renameTo must succeed before the in-memory name changes, so a refused rename
                    // leaves the asset's name as it was.
                    if (!attachmentObj.renameTo(loggedInUsrObj, assetName)) {
                        throw new ContentAccessDeniedException("Could not rename Document.");
                    }
                    attachmentObj.setName(assetName);
                }
                // Setting the description                
                attachmentObj.setDescription(attachmentDescription);
                // The new name and description are saved together in one save call.
                attachmentObj.save();
            } catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx) {
                throw itemNotFoundEx;
            } catch (InvalidFormatException invalidFormatEx) {
                throw invalidFormatEx;
            } catch (Exception ex) {
                log.error("SOAPREQ010", ex);
                if (billingDB != null) {
                    billingDB.rollback();
                }
                if (commonDB != null) {
                    commonDB.rollback();
                }
                throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in editRequestAttachmentDetails.");

            } finally {
                if (billingDB != null) {
                    BillingDB.freeDB();
                }
                if (commonDB != null) {
                    CommonDB.freeDB();
                }
            }
        } else {
            throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Please enter the Attachment Name ");
        }
    }

    /**
     * Remove an attachment from the Request
     *
     * @param sessionID    - The SessionID of the current session
     * @param attachmentID - The Id of the attacment to deleted
     * @param requestID    - The Request ID for which the attachment belongs
     * @throws com.ca.usm.soap.axisInterfaces.WebServiceException
     * @throws ContentAccessDeniedException
     * @throws com.ca.usm.soap.axisInterfaces.ItemNotFoundException
     * @throws RemoteException
     * @throws PropertyNotSetException
     * @throws InvalidFormatException
     */
    public void removeRequestAttachment(String sessionID, int requestID, String attachmentID) throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException,
            com.ca.usm.soap.axisInterfaces.ItemNotFoundException,
            java.rmi.RemoteException,
            PropertyNotSetException,
            InvalidFormatException {
        if (!super.validateSession(sessionID)) {
            throw new ContentAccessDeniedException("Session violation");
        }

        BillingDB billingDB = null;
        CommonDB commonDB = null;
        Asset attachmentObj = null;

        try {
            billingDB = BillingDB.getBillingDB();
            commonDB = CommonDB.getDB();
            LoggedInUser loggedInUsrObj = getUserObj();
            com.ca.usm.billing.ServiceManager.Request reqObj = com.ca.usm.billing.ServiceManager.Request.getRequest(requestID);

            // Checking the Request Id
            if (reqObj == null) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException(" Request " + requestID + " does not exists, Please reverify the Request ID");
            }

            // Check whether user accssiable to that request
            if (reqObj != null && !loggedInUsrObj.hasAccessToRequest(reqObj)) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException(" User " + loggedInUsrObj.getUserID() + " does not have premission to remove the Attachement");
            }

            // Checks run in this order: request exists, user has access, attachment exists,
            // attachment belongs to the request, user may delete; the first failure decides the
            // exception, and only the delete-right failure is a WebServiceException.
            attachmentObj = FolderAsset.getAsset(attachmentID, loggedInUsrObj);

            // Check for the attachment existence
            if (attachmentObj == null) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException(" Attachement Not found, Please verify the attachment id once again");
            }

            // Comparing the RequestID with the Attachement Object ID
            if (attachmentObj.getObjectID() != requestID) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException(" Attachement  does not belongs to request, please cross check the request id once again");
            }

            // Check for Delete privilege
            if (!attachmentObj.canDelete(loggedInUsrObj)) {
                throw new com.ca.usm.soap.axisInterfaces.WebServiceException(" User " + loggedInUsrObj.getUserID() + " does not have premission to remove the Attachement");
            }

            // Remove the attachment
            if (reqObj != null) {
                // destroy removes the asset; reqObj is never null here, since the null case has
                // already thrown.
                attachmentObj.destroy();
            }

        } catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx) {
            throw itemNotFoundEx;

        } catch (InvalidFormatException invalidFormatEx) {
            throw invalidFormatEx;
        } catch (Exception ex) {
            log.error("SOAPREQ010", ex);
            if (billingDB != null) {
                billingDB.rollback();
            }
            if (commonDB != null) {
                commonDB.rollback();
            }
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in removeRequestAttachment.");

        } finally {
            if (billingDB != null) {
                BillingDB.freeDB();
            }
            if (commonDB != null) {
                CommonDB.freeDB();
            }
        }
    }

    /**
     * Add a note at the request level. This will be linked to the request and no offerings or request item.
     *
     * @param sessionID the session ID of the current session
     * @param requestID The request ID to add note
     * @param noteText  The text of the note
     * @param noteType  Integer corresponding to the type of note 1 for Normal, 2 for High, 9 for Service Desk comment
     * @throws com.ca.usm.soap.axisInterfaces.WebServiceException
     * @throws ContentAccessDeniedException
     * @throws com.ca.usm.soap.axisInterfaces.ItemNotFoundException
     * @throws RemoteException
     * @throws PropertyNotSetException
     * @throws InvalidFormatException
     */
    public void addRequestNote(String sessionID, int requestID, String noteText, int noteType) throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, java.rmi.RemoteException, PropertyNotSetException, InvalidFormatException {
        if (!super.validateSession(sessionID)) {
            throw new ContentAccessDeniedException("Session violation");
        }
        BillingDB db = null;
        try {
            // Only note types 1, 2 and 9 are accepted, as the message lists; type 3, for example,
            // is rejected with InvalidFormatException before any lookup.
            if (noteType != 1 &&
                    noteType != 2 &&
                    noteType != 9) {
                throw new InvalidFormatException("noteType can be 1 (Normal) or 2 (High) or 9 (Service Desk comment). Please enter a valid noteType");
            }
            //make sure noteText is not null or empty
            if (Util.isEmpty(noteText)) {
                throw new InvalidFormatException("Note text cannot be empty");
            }
            com.ca.usm.billing.ServiceManager.Request reqObj = com.ca.usm.billing.ServiceManager.Request.getRequest(requestID);
            // Checking the Request Id
            if (reqObj == null) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Request, " + requestID + ", not found");
            }
            // The handle is taken after the checks, so a missing request leaves nothing to roll
            // back or free.
            db = BillingManager.getBillingDB();
            String reqForAccID = reqObj.getReqForAccountId();
            // The note is stored with source type 5 and the request ID, with -1 for offering, item
            // and group, under the request's requested-for account and domain; the note readers
            // below also query with 5 and the request ID.
            User usrObj = this.getUserObj();

            // Adding the note 
            Notes.addNote(5,
                    requestID,
                    -1,
                    -1, -1,
                    noteText,
                    noteType,
                    reqForAccID,
                    usrObj,
                    reqObj.getDomain());

            // One commit stores the note; a failure rolls back and reports a fixed message.
            db.commit();
        } catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx) {
            throw itemNotFoundEx;
        } catch (InvalidFormatException invalidFormatEx) {
            throw invalidFormatEx;
        } catch (Exception ex) {
            log.error("SOAPREQ010", ex);
            if (db != null) {
                db.rollback();
            }
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in add Request Note.");
        } finally {
            if (db != null) {
                BillingDB.freeDB();
            }
        }
    }

    /**
     * Add a note at the requestoffering part of the request. This will be linked to the particular request offering.
     *
     * @param sessionID  the session ID of the current session
     * @param requestID  the request ID of the current Request
     * @param offeringID The offering ID to add note
     * @param groupID    The group ID of the current offering
     * @param noteText   The text of the note
     * @param noteType   Integer corresponding to the type of note 1 for Normal, 2 for High, 9 for Service Desk comment
     * @throws com.ca.usm.soap.axisInterfaces.WebServiceException
     * @throws ContentAccessDeniedException
     * @throws com.ca.usm.soap.axisInterfaces.ItemNotFoundException
     * @throws RemoteException
     * @throws PropertyNotSetException
     * @throws InvalidFormatException
     */
    public void addRequestOfferingNote(String sessionID, int requestID, int offeringID, int groupID, String noteText, int noteType) throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, java.rmi.RemoteException, PropertyNotSetException, InvalidFormatException {
        if (!super.validateSession(sessionID)) {
            throw new ContentAccessDeniedException("Session violation");
        }
        BillingDB db = null;
        try {
            // Same note-type rule as addRequestNote; here noteText is not tested for emptiness.
            if (noteType != 1 &&
                    noteType != 2 &&
                    noteType != 9) {
                throw new InvalidFormatException("noteType can be 1 (Normal) or 2 (High) or 9 (Service Desk comment). Please enter a valid noteType");
            }

            com.ca.usm.billing.ServiceManager.Request reqObj = com.ca.usm.billing.ServiceManager.Request.getRequest(requestID);
            // Checking the Request Id
            if (reqObj == null) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Request, " + requestID + ", not found");
            }
            db = BillingManager.getBillingDB();
            String reqForAccID = reqObj.getReqForAccountId();
            User usrObj = this.getUserObj();

            // Checking the validility of the offering
            Offerings offeringObj = ServiceOfferingHelper.getOffering(offeringID);
            // The offering must exist in the catalog before its status and its presence in the
            // request are checked.
            if (offeringObj == null) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Offering with id=" + offeringID + " does not exist.");
            }

            // Reject offerings whose status marks them as not available
            int offeringStatus = offeringObj.getStatus();
            if (offeringStatus == 4 ||
                    offeringStatus == 2) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Offering with id=" + offeringID + " is not available.");
            }

            // Checking the offering to any one of the group exists in the request
            if (!reqObj.isValidRequestOffering(offeringID, groupID)) {
                // The offering must appear in the request under that group; the same pair may
                // occur in several groups, so the group ID picks one.
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Request Offering with offering id=" + offeringID + " and group id=" + groupID + " not found in request," + requestID);
            }

            // Adding the note 
            Notes.addNote(5,
                    requestID,
                    offeringID,
                    -1, groupID,
                    noteText,
                    noteType,
                    reqForAccID,
                    usrObj,
                    reqObj.getDomain());

            // The note stores the offering and group IDs with -1 for the item, and
            // getRequestOfferingNotes reads notes with the same offering and group values.
            db.commit();

        } catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx) {
            throw itemNotFoundEx;
        } catch (InvalidFormatException invalidFormatEx) {
            throw invalidFormatEx;
        } catch (Exception ex) {
            log.error("SOAPREQ010", ex);
            if (db != null) {
                db.rollback();
            }
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in add Request Offering Note.");
        } finally {
            if (db != null) {
                BillingDB.freeDB();
            }
        }
    }

    /**
     * Add a note at the Request Item Level
     *
     * @param sessionID            The SessionID of the current session
     * @param subscriptionDetailID The Subscription details ID
     * @param noteText             Note Text which has to add
     * @param noteType             Integer corresponding to the type of note 1 for Normal, 2 for High, 9 for Service Desk comment
     * @throws com.ca.usm.soap.axisInterfaces.WebServiceException
     * @throws ContentAccessDeniedException
     * @throws com.ca.usm.soap.axisInterfaces.ItemNotFoundException
     * @throws RemoteException
     * @throws PropertyNotSetException
     * @throws InvalidFormatException
     */
    public void addRequestItemNote(String sessionID, int subscriptionDetailID, String noteText, int noteType) throws
            com.ca.usm.soap.axisInterfaces.WebServiceException,
            ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException,
            java.rmi.RemoteException,
            PropertyNotSetException,
            InvalidFormatException {

        if (!super.validateSession(sessionID)) {
            throw new ContentAccessDeniedException("Session violation");
        }
        BillingDB db = null;
        try {
            // Same note-type rule; the note is added through the line item's own
            // addRequestItemNote, which receives the user, text and type.
            if (noteType != 1 &&
                    noteType != 2 &&
                    noteType != 9) {
                throw new InvalidFormatException("noteType can be 1 (Normal) or 2 (High) or 9 (Service Desk comment). Please enter a valid noteType");
            }

            // The line item is loaded before the handle is taken, so a missing item leaves nothing
            // to free.
            SubscriptionDetails sdObj = SubscriptionDetails.getSubscriptionDetails(subscriptionDetailID);
            if (sdObj == null) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Request Item, " + subscriptionDetailID + ", not found");
            }
            User usrObj = this.getUserObj();

            db = BillingManager.getBillingDB();

            sdObj.addRequestItemNote(usrObj, noteText, noteType);

            db.commit();
        } catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx) {
            throw itemNotFoundEx;
        } catch (InvalidFormatException invalidFormatEx) {
            throw invalidFormatEx;
        } catch (Exception ex) {
            log.error("SOAPREQ010", ex);
            if (db != null) {
                db.rollback();
            }
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in add Request Item Note.");
        } finally {
            if (db != null) {
                BillingDB.freeDB();
            }
        }
    }

    /**
     * Get the list of attachments to a request
     *
     * @param sessionID the session id of the currently logged in user
     * @param requestID The request for which the attachments are to be listed
     * @return the list of attachments
     * @throws com.ca.usm.soap.axisInterfaces.WebServiceException
     * @throws com.ca.usm.soap.axisInterfaces.ContentAccessDeniedException
     * @throws com.ca.usm.soap.axisInterfaces.ItemNotFoundException
     * @throws java.rmi.RemoteException
     * @throws com.ca.usm.soap.axisInterfaces.PropertyNotSetException
     * @throws com.ca.usm.soap.axisInterfaces.InvalidFormatException
     */
    public Attachment[] getRequestAttachments(String sessionID, int requestID) throws com.ca.usm.soap.axisInterfaces.WebServiceException, com.ca.usm.soap.axisInterfaces.ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, java.rmi.RemoteException, com.ca.usm.soap.axisInterfaces.PropertyNotSetException, com.ca.usm.soap.axisInterfaces.InvalidFormatException {
        if (!super.validateSession(sessionID)) {
            throw new ContentAccessDeniedException("Session violation");
        }
        BillingDB billingDB = null;
        CommonDB commonDB = null;

        try {
            billingDB = BillingManager.getBillingDB();
            // The request lookup is committed before its null check, so nothing is left pending on
            // the not-found path.
            com.ca.usm.billing.ServiceManager.Request reqObj = com.ca.usm.billing.ServiceManager.Request.getRequest(requestID);
            billingDB.commit();

            // Checking the Request Id
            if (reqObj == null) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Request, " + requestID + ", not found");
            }

            LoggedInUser usrObj = this.getUserObj();
            commonDB = CommonDB.getDB();
            // The four-argument getRoot is given false, unlike the upload path; a null root yields
            // an empty array rather than an error.
            FolderAsset root = FolderAsset.getRoot(100, requestID, usrObj, false);
            Vector vAttch = new Vector();
            if (root != null) {
                vAttch = root.getChildren(usrObj);
            }
            commonDB.commit();
            Attachment[] attch = new Attachment[vAttch.size()];
            // Each child asset becomes an Attachment bean through convertToAttachmentBean, in the
            // order getChildren returns them.
            for (int i = 0; i < vAttch.size(); i++) {
                attch[i] = convertToAttachmentBean((Asset) vAttch.get(i));
            }
            return attch;
        } catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx) {
            throw itemNotFoundEx;
        } catch (Exception ex) {
            log.error("SOAPREQ010", ex);
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in get Request Attachments.");
        } finally {
            if (billingDB != null) {
                BillingDB.freeDB();
            }
            if (commonDB != null) {
                CommonDB.freeDB();
            }
        }
    }

    /**
     * Get a list of all the notes added to this request
     *
     * @param sessionID the session ID of the current user
     * @param requestID the request ID for which the notes are to be retrieved
     * @return the list of all the notes added to the request
     * @throws com.ca.usm.soap.axisInterfaces.WebServiceException
     * @throws com.ca.usm.soap.axisInterfaces.ContentAccessDeniedException
     * @throws com.ca.usm.soap.axisInterfaces.ItemNotFoundException
     * @throws java.rmi.RemoteException
     * @throws com.ca.usm.soap.axisInterfaces.PropertyNotSetException
     * @throws com.ca.usm.soap.axisInterfaces.InvalidFormatException
     */
    public Note[] getRequestNotes(String sessionID, int requestID) throws com.ca.usm.soap.axisInterfaces.WebServiceException, com.ca.usm.soap.axisInterfaces.ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, java.rmi.RemoteException, com.ca.usm.soap.axisInterfaces.PropertyNotSetException, com.ca.usm.soap.axisInterfaces.InvalidFormatException {
        if (!super.validateSession(sessionID)) {
            throw new ContentAccessDeniedException("Session violation");
        }
        BillingDB db = null;
        try {
            com.ca.usm.billing.ServiceManager.Request reqObj = com.ca.usm.billing.ServiceManager.Request.getRequest(requestID);
            // Checking the Request Id
            if (reqObj == null) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Request, " + requestID + ", not found");
            }

            db = BillingManager.getBillingDB();
            // Reads notes with -999 in the offering, item and group positions;
            // getRequestLevelNotes differs only in passing -1 for the item position.
            Vector vNotes = Notes.getNotes(5, requestID, -999, -999, -999);
            db.commit();
            Note[] notes = new Note[vNotes.size()];
            for (int i = 0; i < vNotes.size(); i++) {
                notes[i] = convertToNoteBean((Notes) vNotes.get(i));
            }
            return notes;

        } catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx) {
            throw itemNotFoundEx;

        } catch (Exception ex) {
            log.error("SOAPREQ010", ex);
            if (db != null) {
                db.rollback();
            }
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in get Request Notes.");

        } finally {
            if (db != null) {
                BillingDB.freeDB();
            }
        }
    }

    /**
     * Get a list of notes added to this request that are not associated to any request level purchased items
     *
     * @param sessionID the session ID of the current user
     * @param requestID the request ID for which the notes are to be retrieved
     * @return the list of all notes added to the request that are not associated to any request level purchased items
     * @throws com.ca.usm.soap.axisInterfaces.WebServiceException
     * @throws com.ca.usm.soap.axisInterfaces.ContentAccessDeniedException
     * @throws com.ca.usm.soap.axisInterfaces.ItemNotFoundException
     * @throws java.rmi.RemoteException
     * @throws com.ca.usm.soap.axisInterfaces.PropertyNotSetException
     * @throws com.ca.usm.soap.axisInterfaces.InvalidFormatException
     */
    public Note[] getRequestLevelNotes(String sessionID, int requestID) throws com.ca.usm.soap.axisInterfaces.WebServiceException, com.ca.usm.soap.axisInterfaces.ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, java.rmi.RemoteException, com.ca.usm.soap.axisInterfaces.PropertyNotSetException, com.ca.usm.soap.axisInterfaces.InvalidFormatException {
        if (!super.validateSession(sessionID)) {
            throw new ContentAccessDeniedException("Session violation");
        }
        BillingDB db = null;
        try {
            com.ca.usm.billing.ServiceManager.Request reqObj = com.ca.usm.billing.ServiceManager.Request.getRequest(requestID);
            // Checking the Request Id
            if (reqObj == null) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Request, " + requestID + ", not found");
            }

            db = BillingManager.getBillingDB();
            // -1 in the item position matches the item value that addRequestNote and
            // addRequestOfferingNote store.
            Vector vNotes = Notes.getNotes(5, requestID, -999, -1, -999);
            db.commit();
            Note[] notes = new Note[vNotes.size()];
            for (int i = 0; i < vNotes.size(); i++) {
                notes[i] = convertToNoteBean((Notes) vNotes.get(i));
            }
            return notes;

        } catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx) {
            throw itemNotFoundEx;

        } catch (Exception ex) {
            log.error("SOAPREQ010", ex);
            if (db != null) {
                db.rollback();
            }
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in get Request Level Notes.");

        } finally {
            if (db != null) {
                BillingDB.freeDB();
            }
        }
    }

    public com.ca.usm.soap.axisInterfaces.Note[] getRequestOfferingNotes(
            java.lang.String sessionID, int requestID, int offeringID,
            int groupID) throws com.ca.usm.soap.axisInterfaces.WebServiceException,
            ContentAccessDeniedException,
            com.ca.usm.soap.axisInterfaces.ItemNotFoundException,
            java.rmi.RemoteException, PropertyNotSetException,
            InvalidFormatException {

        if (!super.validateSession(sessionID)) {
            throw new ContentAccessDeniedException("Session violation");
        }

        BillingDB db = null;
        try {
            com.ca.usm.billing.ServiceManager.Request reqObj = com.ca.usm.billing.ServiceManager.Request.getRequest(requestID);

            if (reqObj == null) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Request, " + requestID + ", not found");
            }

            // The offering and group must occur in the request before any note is read, so an
            // unknown pair gives ItemNotFoundException rather than an empty array.
            if (!reqObj.isValidRequestOffering(offeringID, groupID)) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Offering, " + offeringID + ", not found in request, "
                        + requestID);
            }

            db = BillingManager.getBillingDB();

            Vector vNotes = Notes.getNotes(5, requestID,
                    offeringID, -999, groupID);

            db.commit();

            Note[] notes = new Note[vNotes.size()];
            for (int i = 0; i < vNotes.size(); i++) {
                notes[i] = convertToNoteBean((Notes) vNotes.get(i));
            }

            return notes;

        } catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx) {
            throw itemNotFoundEx;
        } catch (Exception ex) {
            log.error("SOAPREQ010", ex);
            if (db != null) {
                db.rollback();
            }

            throw new com.ca.usm.soap.axisInterfaces.WebServiceException(
                    "Exception occurred in get Request Item Notes.");
        } finally {
            if (db != null) {
                BillingDB.freeDB();
            }
        }
    }

    public com.ca.usm.soap.axisInterfaces.Note[] getRequestItemNotes(
            java.lang.String sessionID, int subscriptionDetailID)
            throws com.ca.usm.soap.axisInterfaces.WebServiceException,
            ContentAccessDeniedException,
            com.ca.usm.soap.axisInterfaces.ItemNotFoundException,
            java.rmi.RemoteException, PropertyNotSetException,
            InvalidFormatException {

        if (!super.validateSession(sessionID)) {
            throw new ContentAccessDeniedException("Session violation");
        }

        BillingDB db = null;
        try {
            SubscriptionDetails sdObj = SubscriptionDetails.getSubscriptionDetails(subscriptionDetailID);
            if (sdObj == null) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Request Item, " + subscriptionDetailID
                        + ", not found");
            }

            // Offering, request and group come from the line item, so the caller passes only the
            // subscription detail ID.
            int offeringID = sdObj.getOfferingID();
            int requestID = sdObj.getRequestID();
            int groupID = sdObj.getGroupID();

            db = BillingManager.getBillingDB();

            Vector vNotes = Notes.getNotes(5, requestID,
                    offeringID, subscriptionDetailID, groupID);
            db.commit();

            Note[] notes = new Note[vNotes.size()];
            for (int i = 0; i < vNotes.size(); i++) {
                notes[i] = convertToNoteBean((Notes) vNotes.get(i));
            }

            return notes;

        } catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx) {
            throw itemNotFoundEx;
        } catch (Exception ex) {
            log.error("SOAPREQ010", ex);
            if (db != null) {
                db.rollback();
            }
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException(
                    "Exception occurred in get Request Item Notes.");
        } finally {
            if (db != null) {
                BillingDB.freeDB();
            }
        }

    }

    public void addProcessInstanceToRequestItem(java.lang.String sessionID,
            int requestID, int subscriptionDetailID, java.lang.String processInstanceID)
            throws com.ca.usm.soap.axisInterfaces.WebServiceException,
            ContentAccessDeniedException,
            com.ca.usm.soap.axisInterfaces.ItemNotFoundException,
            java.rmi.RemoteException, PropertyNotSetException,
            InvalidFormatException {
        if (!super.validateSession(sessionID)) {
            throw new ContentAccessDeniedException("Session violation");
        }

        BillingDB db = null;
        try {
            db = BillingManager.getBillingDB();

            com.ca.usm.billing.ServiceManager.Request reqObj = com.ca.usm.billing.ServiceManager.Request.getRequest(requestID);
            if (reqObj == null) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Request, " + requestID + ", not found");
            }

            SubscriptionDetails subDetailObj = SubscriptionDetails.getSubscriptionDetails(subscriptionDetailID);

            if (subDetailObj == null) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Request Item, " + subscriptionDetailID
                        + ", not found");
            }

            // The item must belong to the given request; item 40 of request 7 passed with request
            // 8 is rejected.
            if (requestID != subDetailObj.getRequestID()) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Request Item, " + subscriptionDetailID
                        + ", does not belong to Request: " + requestID);
            }

            // Stores the link with 2 followed by 0 and 1; addProcessInstanceToRequest passes 3
            // with item -1 and addProcessInstanceToRequestItemOffering passes 1, so the three
            // calls differ only in that value and the item ID.
            ObjectWorkflowInstance objWFInst = new ObjectWorkflowInstance(requestID, subscriptionDetailID,
                    2,
                    processInstanceID, 0, 1);

            objWFInst.save();

            db.commit();

        } catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx) {
            throw itemNotFoundEx;
        } catch (Exception ex) {
            log.error("SOAPREQ010", ex);
            if (db != null) {
                db.rollback();
            }
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException(
                    "Exception occurred in addProcessInstanceToRequestItem.");
        } finally {
            if (db != null) {
                BillingDB.freeDB();
            }
        }
    }

    public void addProcessInstance(java.lang.String sessionID, int requestID,
            int subscriptionDetailID, java.lang.String processInstanceID)
            throws com.ca.usm.soap.axisInterfaces.WebServiceException,
            ContentAccessDeniedException,
            com.ca.usm.soap.axisInterfaces.ItemNotFoundException,
            java.rmi.RemoteException, PropertyNotSetException,
            InvalidFormatException {

        if (!super.validateSession(sessionID)) {
            throw new ContentAccessDeniedException("Session violation");
        }

        RequestServiceImplUtil requestServiceUtil = new RequestServiceImplUtil();
        try {

            // The util does the lookup and storing; no commitTransaction follows in this method,
            // and only a failure triggers rollbackTransaction.
            requestServiceUtil.addProcessInstance(requestID, subscriptionDetailID, processInstanceID);

        } catch (Exception ex) {
            log.error("SOAPREQ010", ex);
            requestServiceUtil.rollbackTransaction();
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException(
                    "Exception occurred in addProcessInstance:"
                    + com.ca.usm.soap.axisInterfaces.WebServiceException.getCustomMessage(ex));
        }
    }

    public void addProcessInstanceToRequest(java.lang.String sessionID,
            int requestID, java.lang.String processInstanceID)
            throws com.ca.usm.soap.axisInterfaces.WebServiceException,
            ContentAccessDeniedException,
            com.ca.usm.soap.axisInterfaces.ItemNotFoundException,
            java.rmi.RemoteException, PropertyNotSetException,
            InvalidFormatException {
        if (!super.validateSession(sessionID)) {
            throw new ContentAccessDeniedException("Session violation");
        }

        BillingDB db = null;
        try {
            db = BillingManager.getBillingDB();

            com.ca.usm.billing.ServiceManager.Request reqObj = com.ca.usm.billing.ServiceManager.Request.getRequest(requestID);
            if (reqObj == null) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Request " + requestID + " not found");
            }

            // Only the request is checked; the item position gets -1 and the type value 3.
            ObjectWorkflowInstance objWFInst = new ObjectWorkflowInstance(requestID, -1,
                    3,
                    processInstanceID, 0, 1);

            objWFInst.save();

            db.commit();

        } catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx) {
            throw itemNotFoundEx;
        } catch (Exception ex) {
            log.error("SOAPREQ011", ex);
            if (db != null) {
                db.rollback();
            }
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException(
                    "Exception occurred in addProcessInstanceToRequest.");
        } finally {
            if (db != null) {
                BillingDB.freeDB();
            }
        }
    }

    public void addProcessInstanceToRequestItemOffering(java.lang.String sessionID, int requestID, int subscriptionDetailID, java.lang.String processInstanceID) throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, java.rmi.RemoteException, PropertyNotSetException, InvalidFormatException {
        if (!super.validateSession(sessionID)) {
            throw new ContentAccessDeniedException("Session violation");
        }

        BillingDB db = null;
        try {
            db = BillingManager.getBillingDB();

            com.ca.usm.billing.ServiceManager.Request reqObj = com.ca.usm.billing.ServiceManager.Request.getRequest(requestID);
            if (reqObj == null) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Request, " + requestID + ", not found");
            }

            SubscriptionDetails subDetailObj = SubscriptionDetails.getSubscriptionDetails(subscriptionDetailID);

            if (subDetailObj == null) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Request Item, " + subscriptionDetailID
                        + ", not found");
            }

            // Same ownership check as addProcessInstanceToRequestItem; only the type value passed
            // below differs.
            if (requestID != subDetailObj.getRequestID()) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Request Item, " + subscriptionDetailID
                        + ", does not belong to Request: " + requestID);
            }

            ObjectWorkflowInstance objWFInst = new ObjectWorkflowInstance(requestID, subscriptionDetailID,
                    1,
                    processInstanceID, 0, 1);

            objWFInst.save();

            db.commit();

        } catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx) {
            throw itemNotFoundEx;
        } catch (Exception ex) {
            log.error("SOAPREQ012", ex);
            if (db != null) {
                db.rollback();
            }
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException(
                    "Exception occurred in addProcessInstanceToRequestItemOffering.");
        } finally {
            if (db != null) {
                BillingDB.freeDB();
            }
        }
    }

    public int getRequestStatus(java.lang.String sessionID, int requestID)
            throws com.ca.usm.soap.axisInterfaces.WebServiceException,
            ContentAccessDeniedException,
            com.ca.usm.soap.axisInterfaces.ItemNotFoundException,
            java.rmi.RemoteException, PropertyNotSetException,
            InvalidFormatException {

        if (!super.validateSession(sessionID)) {
            throw new ContentAccessDeniedException("Session violation");
        }

        if (log.isTraceEnabled()) {
            log.trace("In getRequestStatus...");
            log.trace("requestID=" + requestID);
        }

        BillingDB db = null;
        try {

            db = BillingManager.getBillingDB();

            com.ca.usm.billing.ServiceManager.Request reqObj = com.ca.usm.billing.ServiceManager.Request.getRequest(requestID);

            db.commit();


            if (reqObj == null) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Request, " + requestID + ", not found");
            }

            // Returns the raw status code; the checks in this class treat 100 to 199 as not
            // submitted and 4 as cancelled.
            return reqObj.getStatus();

        } catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx) {
            throw itemNotFoundEx;
        } catch (Exception ex) {
            log.error("SOAPREQ010", ex);
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException(
                    "Exception occurred in get Request Status.");
        } finally {
            if (db != null) {
                BillingDB.freeDB();
            }
        }
    }

    public int getRequestOfferingStatus(java.lang.String sessionID,
            int requestID, int offeringID, int groupID)
            throws com.ca.usm.soap.axisInterfaces.WebServiceException,
            ContentAccessDeniedException,
            com.ca.usm.soap.axisInterfaces.ItemNotFoundException,
            java.rmi.RemoteException, PropertyNotSetException,
            InvalidFormatException {

        if (!super.validateSession(sessionID)) {
            throw new ContentAccessDeniedException("Session violation");
        }
        if (log.isDebugEnabled()) {
            log.debug("In getRequestOfferingStatus...");
            log.debug("requestID=" + requestID);
            log.debug("offeringID=" + offeringID);
            log.debug("groupID=" + groupID);
        }

        BillingDB db = null;
        try {

            db = BillingManager.getBillingDB();

            com.ca.usm.billing.ServiceManager.Request reqObj = com.ca.usm.billing.ServiceManager.Request.getRequest(requestID);

            db.commit();

            if (reqObj == null) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Request, " + requestID + ", not found");
            }

            // The offering and group must belong to the request before its status is read, so an
            // unknown pair throws rather than returning some default code.
            boolean isValidReqOffr = reqObj.isValidRequestOffering(offeringID, groupID);

            db.commit();

            if (!isValidReqOffr) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Offering, " + offeringID
                        + ", with group ID, " + groupID
                        + " not found in request, " + requestID);
            }

            int offrStatus = reqObj.getOfferingStatus(offeringID, groupID);

            db.commit();

            return offrStatus;

        } catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx) {
            throw itemNotFoundEx;
        } catch (Exception ex) {
            log.error("SOAPREQ010", ex);
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException(
                    "Exception occurred in get Request Offering Status.");
        } finally {
            if (db != null) {
                BillingDB.freeDB();
            }
        }
    }

    public int getRequestItemStatus(java.lang.String sessionID, int subscriptionDetailID)
            throws com.ca.usm.soap.axisInterfaces.WebServiceException,
            ContentAccessDeniedException,
            com.ca.usm.soap.axisInterfaces.ItemNotFoundException,
            java.rmi.RemoteException, PropertyNotSetException,
            InvalidFormatException {

        if (!super.validateSession(sessionID)) {
            throw new ContentAccessDeniedException("Session violation");
        }

        if (log.isDebugEnabled()) {
            log.debug("In getRequestItemStatus subscriptionDetailID=" + subscriptionDetailID);
        }
        try {
            SubscriptionDetails sdObj = SubscriptionDetails.getSubscriptionDetails(subscriptionDetailID);
            if (sdObj == null) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Request Item, " + subscriptionDetailID
                        + ", not found");
            }

            // Read straight from the line item without taking a database handle, so there is
            // nothing to free.
            return sdObj.getStatus();

        } catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx) {
            throw itemNotFoundEx;
        } catch (Exception ex) {
            log.error("SOAPREQ010", ex);
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException(
                    "Exception occurred in get Request Item Status.");
        }
    }

    public void submitRequest(java.lang.String sessionID, int requestID)
            throws com.ca.usm.soap.axisInterfaces.WebServiceException,
            ContentAccessDeniedException,
            com.ca.usm.soap.axisInterfaces.ItemNotFoundException,
            java.rmi.RemoteException, PropertyNotSetException,
            InvalidFormatException {

        if (!super.validateSession(sessionID)) {
            throw new ContentAccessDeniedException("Session violation");
        }

        BillingDB billingDB = null;
        CommonDB commonDB = null;
        try {

            billingDB = BillingManager.getBillingDB();
            commonDB = CommonDB.getDB();

            com.ca.usm.billing.ServiceManager.Request reqObj = com.ca.usm.billing.ServiceManager.Request.getRequest(requestID);
            billingDB.commit();

            if (reqObj == null) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Request, " + requestID + ", not found");
            }

            // Submission is allowed only for status 100 to 200 or 600 to 800, both ends included;
            // 150 and 700 pass, 300 is refused with ContentAccessDeniedException.
            int reqStatus = reqObj.getStatus();

            LoggedInUser userObj = this.getUserObj();
            String catalogBU = BillingConfig.getCatalogBusinessUnit(userObj.getLoggedInTenant(), true);
            BillingConfig bc = new BillingConfig();
            // Mandatory-attachment checking is on only when the business unit's
            // allow_row_level_attachments setting is true; a missing setting counts as false.
            BillingConfigObject billCfgObj = bc.getBillingConfigObject(catalogBU, "request", "allow_row_level_attachments");
            boolean allowRowLevelAttachments = false;
            if (billCfgObj != null) {
                allowRowLevelAttachments = billCfgObj.getValueAsBoolean();
            }

            if (allowRowLevelAttachments && ((reqStatus >= 100 && reqStatus <= 200) || (reqStatus >= 600 && reqStatus <= 800))) {
                // Any entry blocks submission; with values "Laptop" and "Monitor" the message
                // lists "Laptop, Monitor", the trailing ", " cut off by the substring.
                Hashtable<String, String> rateItems = SubscriptionDetails.getRateItemsForWhichAttachmentsAreMandatory(String.valueOf(reqObj.getRequestID()), userObj);
                if (rateItems.size() > 0) {
                    StringBuilder rateItemsText = new StringBuilder();
                    for (String rateItemText : rateItems.values()) {
                        rateItemsText.append(rateItemText + ", ");
                    }
                    throw new Exception("Attachments are mandatory for the service option(s) " + rateItemsText.toString().substring(0, rateItemsText.toString().length() - 2) + ".");
                }
            }

            if ((reqStatus >= 100 && reqStatus <= 200) || (reqStatus >= 600
                    && reqStatus <= 800)) {

                // The request is submitted and committed first; the post-submit thread starts only
                // after the commit.
                reqObj.submitRequest(userObj);

                billingDB.commit();

                reqObj.startRequestPostSubmitThread(userObj);

            } else {

                throw new ContentAccessDeniedException(
                        "Cannot submit request with status, " + reqStatus
                        + ". Request status must be in Not Submitted(100-199) or Rejected (600-799) range");
            }

        } catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx) {
            throw itemNotFoundEx;
        } catch (Exception ex) {
            log.error("SOAPREQ010", ex);
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException(
                    "Exception occurred in submit request.");
        } finally {
            if (billingDB != null) {
                BillingDB.freeDB();
            }
            if (commonDB != null) {
                CommonDB.freeDB();
            }

        }
    }

    public void cancelRequest(java.lang.String sessionID, int requestID)
            throws com.ca.usm.soap.axisInterfaces.WebServiceException,
            ContentAccessDeniedException,
            com.ca.usm.soap.axisInterfaces.ItemNotFoundException,
            java.rmi.RemoteException, PropertyNotSetException,
            InvalidFormatException {

        if (!super.validateSession(sessionID)) {
            throw new ContentAccessDeniedException("Session violation");
        }
        BillingDB billingDB = null;
        CommonDB commonDB = null;
        try {
            billingDB = BillingManager.getBillingDB();
            commonDB = CommonDB.getDB();

            LoggedInUser loggedInUsrObj = getUserObj();

            com.ca.usm.billing.ServiceManager.Request reqObj = com.ca.usm.billing.ServiceManager.Request.getRequest(requestID);
            billingDB.commit();

            if (reqObj == null) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Request, " + requestID + ", not found");
            }

            int reqStatus = reqObj.getStatus();

            RequestServiceImplUtil requestServiceUtil = new RequestServiceImplUtil();

            // Access control is checked first; a refusal and every state check below raise
            // ContentAccessDeniedException, which is rethrown unchanged.
            if (!requestServiceUtil.validateAccessControl(loggedInUsrObj, reqObj, 4)) {
                throw new ContentAccessDeniedException("Access Denied");
            }

            // Apart from status 2, the request must be in a valid cancellation state for this
            // user.
            if (reqStatus != 2) {
                if (!(reqObj.isValidCancellationState(loggedInUsrObj, requestID))) {
                    throw new ContentAccessDeniedException("Access Denied");
                }
            }
            if (reqStatus == 3) {
                throw new ContentAccessDeniedException("Request , " + requestID + ", cannot be cancelled,"
                        + " because the Request is in Pending Cancellation(2) state.");
            }
            if (reqStatus == 4) {
                throw new ContentAccessDeniedException("Request , " + requestID + ", cannot be cancelled,"
                        + " because the Request is already in Cancelled(4) state.");
            }
            // A request in 100 to 199 was never submitted; deleteRequests accepts that range
            // instead.
            if (reqStatus >= 100 && reqStatus < 200) {
                throw new ContentAccessDeniedException("Request , " + requestID + ", cannot be cancelled,"
                        + " because the request status lies in Not Submitted range(100-199).");
            }
            // The cancellation itself goes through deleteRequestsReference with the request ID,
            // the user, the tenant ID and the condition prefix "request_id = ", followed by one
            // commit.
            com.ca.usm.billing.ServiceManager.Request.deleteRequestsReference(requestID, this.getUserObj(), this.getUserObj().getLoggedInTenantID(), "request_id = ", true, true);
            
            billingDB.commit();

        } catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx) {
            throw itemNotFoundEx;
        } catch (ContentAccessDeniedException contentAccessDeniedEx) {
            throw contentAccessDeniedEx;
        } catch (Exception ex) {
            if (billingDB != null) {
                billingDB.rollback();
            }
            log.error("SOAPREQ010", ex);
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException(
                    "Exception occurred in cancel request.");
        } finally {
            if (billingDB != null) {
                BillingDB.freeDB();
            }
            if (commonDB != null) {
                CommonDB.freeDB();
            }
        }

    }

	
	public com.ca.usm.soap.axisInterfaces.Asset[] getAssetUUIDByRequestID(String sessionID, int requestID) throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException,
	RemoteException, PropertyNotSetException, InvalidFormatException {
		
		log.debug("In getAssetUUIDByRequestID:" + requestID);
		
		if (!super.validateSession(sessionID)) {
			throw new ContentAccessDeniedException("Session violation");
		}

		BillingDB db = null;
		
		try {
			db = BillingManager.getBillingDB();
			
			// Load Request
			com.ca.usm.billing.ServiceManager.Request reqObj = com.ca.usm.billing.ServiceManager.Request.getRequest(requestID);
			db.commit();
			
			// A missing request is reported after the commit of the lookup.
			if (null == reqObj) {
				throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Request, " + requestID + ", not found");
			}
			
			// Get Asset UUIDs
			Vector vAssetUUIDs = reqObj.getAssetUUIDs();
			db.commit();
			
			// Each row's binary asset_uuid is turned into a string by convertToAssetBean.
			return convertToAssetBeans(vAssetUUIDs);
		} catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx) {
			throw itemNotFoundEx;
		} catch (Exception ex) {
			log.error("SOAPREQ010", ex);
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in get Asset UUID by Request ID.");
		} finally {
			if(db != null) {
				BillingDB.freeDB();
			}
		}

	}
	
	
	public com.ca.usm.soap.axisInterfaces.Asset[] getAssetUUIDByRequestItemID(String sessionID, int subscriptionDetailID) throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException,
	RemoteException, PropertyNotSetException, InvalidFormatException {
	
		// Returns asset UUIDs for a line item; items in a column other than 0 are redirected to
		// their column-0 line item, so every item of one compound row reports the same assets.
		log.debug("In getAssetUUIDByRequestItemID:" + subscriptionDetailID);
		
		if (!super.validateSession(sessionID)) {
			throw new ContentAccessDeniedException("Session violation");
		}

		BillingDB db = null;
		
		try {
			db = BillingManager.getBillingDB();
			
			// Load SubscriptionDetail
			SubscriptionDetails sdObj = SubscriptionDetails.getSubscriptionDetails(subscriptionDetailID);
			db.commit();
			
			if (null == sdObj) {
				throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Request Item, " + subscriptionDetailID + ", not found");
			}
			
			// Load Rate Item
			RateItem riObj = ServiceOptionElementHelper.getRateItem(sdObj.getItemID());
			db.commit();
	        
			// Use the column 0 subscription detail for rate items in other columns
			if (riObj.getCol() != 0) {
				sdObj = sdObj.getColumnZeroSDObject();
			}
			
			// Get Asset UUIDs
			Vector vAssetUUIDs = sdObj.getAssetUUIDs();
			db.commit();
			
			return convertToAssetBeans(vAssetUUIDs);
		} catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx) {
			throw itemNotFoundEx;
		} catch (Exception ex) {
			log.error("SOAPREQ010", ex);
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in get Asset UUID by Request Item ID.");
		} finally {
			if(db != null) {
				BillingDB.freeDB();
			}
		}

	}
	 

	public String getDefaultUserForRequestActions(String sessionID, String businessunit) throws com.ca.usm.soap.axisInterfaces.WebServiceException, 
									ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException,
									RemoteException, PropertyNotSetException,
									InvalidFormatException {

		if (!super.validateSession(sessionID)) {
			throw new ContentAccessDeniedException("Session violation");
		}

		log.debug("In getDefaultUserForRequestActions businessunit=" + businessunit);
		
		BillingDB billingDB = null;
		CommonDB commonDB = null;
		
		try {	
			// Get DB
			billingDB = BillingManager.getBillingDB();
			commonDB = CommonDB.getDB();
			
			// Validate Business Unit
			Tenant businessunitObj = TenantHelper.getTenant(businessunit);
			// The business unit must exist, and the logged-in user must have domain access to it,
			// before the default user is read.
			if(businessunitObj == null) {
				throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Business Unit, " + businessunit + " not found.");				
			}
			
			// Get Logged In User object
			LoggedInUser loggedInUsrObj = getUserObj();
			// Validate Logged In User has access to the Business Unit
			if(loggedInUsrObj.hasDomainAccess(businessunit) == false) {
				throw new ContentAccessDeniedException("Logged In User, " + loggedInUsrObj + ", does not have access to business unit:" + businessunit);
			}
			
			// The value is whatever Request.getDefaultUser returns for that business unit.
			return com.ca.usm.billing.ServiceManager.Request.getDefaultUser(businessunit);
		}
		catch(com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx) {
			throw itemNotFoundEx;
		}
		catch (Exception ex) {
			log.error("SOAPREQ010", ex);
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in get Request Default User for Request Actions.");
		}
		finally {
			if(billingDB != null) {
				BillingDB.freeDB();
			}

			if(commonDB != null) {
				CommonDB.freeDB();
			}
		}
	}

	public String getSystemFormValue(String sessionID, int requestID, String formFieldName) throws ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.WebServiceException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException {

		if (!super.validateSession(sessionID)) {
			throw new ContentAccessDeniedException("Session violation");
		}
		String value = null;
		
		try {
			// Finds the field by ID among getSystemFormValues' elements; the first match wins and
			// an unknown name returns null rather than an error.
			FormElement[] elements = getSystemFormValues(sessionID, requestID);
			for(FormElement e : elements) {
				if(e.getID().equals(formFieldName)) {
					value = e.getValue();
					break;
				}
			}

		} catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException e) {
			log.error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			log.error("Error in getSystemFormValue", e);
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Error while getting system form value");
		}
		return value;
	}
	
	public FormElement[] getSystemFormValues(String sessionID, int requestID) throws ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.WebServiceException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException {
		if (!super.validateSession(sessionID)) {
			throw new ContentAccessDeniedException("Session violation");
		}
		FormElement[] elements = null;
		
		try {
			com.ca.usm.billing.ServiceManager.Request r = com.ca.usm.billing.ServiceManager.Request.getRequest(requestID);
			if(r == null) {
				throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Request, " + requestID + ", not found");				
			}
						
			ArrayList<FormElement> fields = new ArrayList<FormElement>();
			// Header values are read in the order the request returns them.
			Iterator<?> i = r.getRequestHeaderValues();

			// Store all Request Header values in a Map, keyed by name
			Map<String, RequestValue> headerValues = new LinkedHashMap<String, RequestValue>();
			while(i.hasNext()) {
				RequestValue rv = (RequestValue)i.next();
				headerValues.put(rv.getName(), rv);
			}
			// Field ids of the system form mapped to their form designer objects
			RequestItemForm rif = new RequestItemForm();
			// The system form is chosen by the request's domain; xmlmap maps field IDs to form
			// designer objects, and a header value without an entry gets no label.
			Map<String, FDObject> xmlmap = rif.getFDFormOrderedIdLabelMap(CommonDB.getDB(), String.valueOf(CRequest.getSystemFormId(r.getDomain())));
			
			for(RequestValue rv : headerValues.values()) {
				FormElement field = new FormElement();
				field.setID(rv.getName());
				FDObject fdObject = xmlmap.get(rv.getName());
				if(fdObject!=null){
				  field.setLabel(fdObject.getName());
				}
				// For date fields the "_fdms$$" companion, when present, is parsed as milliseconds
				// and formatted in GMT; field "due" with "due_fdms$$" set uses that number instead
				// of the text stored under "due". Companions are also returned as elements of
				// their own, since every header value is emitted.
				if(fdObject instanceof com.ca.share.formsdesigner.base.dto.DateField){
					// If there is a "_fdms$$" field for the same name, build the value from its timestamp in GMT
					if(headerValues.get(rv.getName()+ "_fdms$$")!=null){
						String timeValue = headerValues.get(rv.getName()+ "_fdms$$").getValue();
						// A non-numeric companion fails Long.parseLong and the call ends with the
						// generic form-values error.
						long dateTime = Long.parseLong(timeValue);
						com.ca.usm.datasource.CADate dateVal = new com.ca.usm.datasource.CADate(dateTime,true);
						
						field.setValue(dateVal.toWvDateAndGMT().toString());
						
						
					}else{// use the stored value as it is
						String dateStr = headerValues.get(rv.getName()).getValue();
						field.setValue(dateStr);
					}
					
				}else{
					field.setValue(rv.getValue());
				}
				// Fields come out in header order, because a LinkedHashMap keeps insertion order
				// and a repeated name keeps its first position with the later value.
				fields.add(field);
			}
			elements = fields.toArray(new FormElement[fields.size()]);
		} catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException e) {
			log.error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			log.error("Error in getSystemFormValues", e);
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Error while getting system form values");
		}
		return elements;
	}
	
	public String getFormRateItemValue(String sessionID, int subscriptionDetailID, String formRateItemName) 
										throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException
	{
		String formRateItemValue = null ;
		
		if (!super.validateSession(sessionID)) {
			throw new ContentAccessDeniedException("Session violation");
		}

		log.debug("In getFormRateItemValue subscriptionDetailID=" + subscriptionDetailID);

		BillingDB db = null;
		
		try {	
			db = BillingManager.getBillingDB();
			
			SubscriptionDetails sDetailsObj = SubscriptionDetails.getSubscriptionDetails(subscriptionDetailID);
			db.commit();
			
			if(sDetailsObj == null) {
				throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Subscription/Request Line Item, " + subscriptionDetailID + " not found");				
			}
			
			int requestID = sDetailsObj.getRequestID();
			// A line item with request ID -1 is not read, and the method then reports the value as
			// not found.
			if(requestID != -1) {
				formRateItemValue = RequestItemForm.getFormRateItemValue(subscriptionDetailID, formRateItemName);
				db.commit();
			}
			
			// No stored value under that name also ends in ItemNotFoundException, not in null.
			if(formRateItemValue == null) {
				throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Form RateItem Value for, " 
						+ formRateItemName + " not found");				
			}
		}
		catch(com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFndEx) {
			throw itemNotFndEx;
		}
		catch(ContentAccessDeniedException contentAccessDeniedEx) {
			throw contentAccessDeniedEx;
		}
		catch (Exception ex) {
			log.error("SOAPREQ010", ex);
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in get Request List.");
		}
		finally {
			if(db != null) {
				BillingDB.freeDB();
			}
		}

		return formRateItemValue;
	}
	
	
	public FormItem getFormRateItemValues(String sessionID, int subscriptionDetailID) throws com.ca.usm.soap.axisInterfaces.WebServiceException,
			ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException,
			InvalidFormatException {

		log.debug("In getFormRateItemValues subscriptionDetailID=" + subscriptionDetailID);

		if (!super.validateSession(sessionID)) {
			throw new ContentAccessDeniedException("Session violation");
		}

		BillingDB db = null;
				
		try {
			db = BillingManager.getBillingDB();
			FormRateItem form = new FormRateItem();
			SubscriptionDetails subDetailObj = SubscriptionDetails.getSubscriptionDetails(subscriptionDetailID);

			if (subDetailObj == null) {
				form = null;
				throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Subscription Detail ID, " + subscriptionDetailID + ", not found");
			}
			
			// Only form rate items have values; any other item is refused before reading.
			if (!form.isFormRateItem(subDetailObj.getItemID())) {
				throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Subscription Detail ID: " + subscriptionDetailID + " is not a Form type Rate Item.");
			}
			
			form = FormRateItem.getFormRateItem(subDetailObj.getItemID(), subscriptionDetailID);
			form.setSubscriptionDetailID(subscriptionDetailID);
			
			// The offering and rate plan IDs are copied from the line item, because
			// getFormRateItem receives only the item and line item IDs.
			form.setOfferingID(subDetailObj.getOfferingID());
			form.setRateplanID(subDetailObj.getRatePlanID());
			
			FormDataTransformer formTansformer = new FormDataTransformer();
			return formTansformer.convertToFormBean(form);
		} catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFndEx) {
			throw itemNotFndEx;
		} catch (ContentAccessDeniedException contentAccessDeniedEx) {
			throw contentAccessDeniedEx;
		} catch (Exception ex) {
			log.error("Exception occurred in getFormRateItemValues.", ex);
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in getFormRateItemValues.");
		} finally {
			if (db != null) {
				BillingDB.freeDB();
			}
		}
	}

	public void addTicketToRequestItem(String sessionID, String persid, String refNum, int requestItemID,
			int requestID) throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException,
			RemoteException, PropertyNotSetException, InvalidFormatException {

		if (!super.validateSession(sessionID)) {
			throw new ContentAccessDeniedException("Session violation");
		}

		BillingDB db = null;
		boolean existsReqIDOrReqItemID = false;

		try {
			// At least one of requestID and requestItemID must be other than -1, and each one
			// given must exist.
			if (requestID != -1) {
				com.ca.usm.billing.ServiceManager.Request reqObj = com.ca.usm.billing.ServiceManager.Request.getRequest(requestID);
				if (null == reqObj) {
					throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Request, " + requestID + ", not found.");
				}

				existsReqIDOrReqItemID = true;
			}

			if (requestItemID != -1) {
				SubscriptionDetails subDetailObj = SubscriptionDetails.getSubscriptionDetails(requestItemID);
				if (null == subDetailObj) {
					throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Request Item, " + requestItemID + ", not found.");
				}

				existsReqIDOrReqItemID = true;
			}

			if (existsReqIDOrReqItemID == false) {
				throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Either Request ID or Request Item ID must be specified.");
			}

			db = BillingManager.getBillingDB();

			Vector getTicketVec = new Vector();
			// Any link returned for the same persid, refNum, item and request makes the call fail
			// with "This record already exists."
			getTicketVec = TicketRequestItems.getTicketForRequestItem(persid, refNum, requestItemID, requestID);

			if (getTicketVec.size() > 0) {
				throw new com.ca.usm.soap.axisInterfaces.WebServiceException("This record already exists.");
			}

			// Add the Ticket
			TicketRequestItems objTicket = new TicketRequestItems();
			objTicket.addTicketToRequestItem(persid, refNum, requestItemID, requestID);

			// One commit stores the new link; WebServiceException from the duplicate check is
			// rethrown before the generic catch.
			db.commit();
		} catch (ContentAccessDeniedException contentAccessDeniedEx) {
			throw contentAccessDeniedEx;
		} catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx) {
			throw itemNotFoundEx;
		} catch (com.ca.usm.soap.axisInterfaces.WebServiceException webServiceEx) {
			throw webServiceEx;
		} catch (Exception ex) {
			log.error("SOAPREQ010", ex);
			if (db != null) {
				db.rollback();
			}
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in addTicketToRequestItem.");
		} finally {
			if (db != null) {
				BillingDB.freeDB();
			}
		}
	}
	
	public TicketRequestItem[] getTicketFromRequestItem(String sessionID, String persid, String refNum,
			int requestItemID, int requestID) throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException,
			RemoteException, PropertyNotSetException, InvalidFormatException {

		TicketRequestItem[] tickets;

		if (!super.validateSession(sessionID)) {
			throw new ContentAccessDeniedException("Session violation");
		}

		BillingDB db = null;

		try {
			// -1 for either ID skips its existence check, and the lookup receives the values
			// unchanged.
			if (requestID != -1) {
				com.ca.usm.billing.ServiceManager.Request reqObj = com.ca.usm.billing.ServiceManager.Request.getRequest(requestID);
				if (null == reqObj) {
					throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Request, " + requestID + ", not found");
				}
			}

			if (requestItemID != -1) {
				SubscriptionDetails subDetailObj = SubscriptionDetails.getSubscriptionDetails(requestItemID);
				if (null == subDetailObj) {
					throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Request Item, " + requestItemID + ", not found");
				}
			}

			db = BillingManager.getBillingDB();
			
			Vector ticketObj = TicketRequestItems.getTicketForRequestItem(persid, refNum, requestItemID, requestID);

			db.commit();
			
			// One bean per link returned, converted by convertToTicketBean.
			tickets = new TicketRequestItem[ticketObj.size()];
			
			for (int i = 0; i < ticketObj.size(); i++) {
				tickets[i] = convertToTicketBean((TicketRequestItems) ticketObj.get(i));
			}
			
		} catch (ContentAccessDeniedException contentAccessDeniedEx) {
			throw contentAccessDeniedEx;
		} catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx) {
			throw itemNotFoundEx;
		} catch (Exception ex) {
			log.error("SOAPREQ010", ex);
			if (db != null) {
				db.rollback();
			}
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in getTicketFromRequestItem()");
		} finally {
			if (db != null) {
				BillingDB.freeDB();
			}
		}

		return tickets;

	}

	public String getPrimaryServiceDesk(String sessionID) throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException,
	com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException {

		log.trace("In web service - getPrimaryServiceDesk()");

		if (!super.validateSession(sessionID)) {
			throw new ContentAccessDeniedException("Session violation");
		}

		String sPrimarySD = "";
		BillingDB db = null;
		Hashtable info = new Hashtable();
		
		try {
			db = BillingManager.getBillingDB();
			// addServiceDeskInfo fills the table with the service desk settings; only the
			// protocol, host and port entries are used.
			info = CService.addServiceDeskInfo(db, info);
			db.commit();

			String sProtocol = "";
			String sHostName = "";
			String sPort = "";

			// Pick the protocol, host name and port out of the service desk info
			Enumeration e = info.keys();
			while (e.hasMoreElements()) {
				String name = (String) e.nextElement();

				if (info.containsKey(name)) {
					if (name.equals("sd_protocol")) {
						sProtocol = (String) info.get(name);
					} else if (name.equals("sd_host_name")) {
						sHostName = (String) info.get(name);
					} else if (name.equals("sd_port")) {
						sPort = (String) info.get(name);
					}
				}
			}

			log.debug("In web service getPrimaryServiceDesk() Protocol = " + sProtocol + ", HostName = " + sHostName + ", Port = " + sPort);

			if (sProtocol.length() != 0 && sHostName.length() != 0 && sPort.length() != 0) {
				sPrimarySD = sProtocol + "://" + sHostName + ":" + sPort;
			}

			return sPrimarySD;
		} catch (ContentAccessDeniedException contentAccessDeniedEx) {
			throw contentAccessDeniedEx;
		} catch (Exception ex) {
			log.error("SOAPREQ010", ex);
			if (db != null) {
				db.rollback();
			}			
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in getPrimaryServiceDesk()");
		} finally {
			if (db != null) {
				BillingDB.freeDB();
			}
		}
	}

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
            // Address checks and sending are done in RequestServiceImplUtil; the logged-in user's
            // ID is passed with the caller's values, and any failure reaches the caller as
            // WebServiceException with only its message.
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
	// UUID rules: non-empty, exactly 32 characters, and not yet on the line item; a 36-character
	// hyphenated UUID is rejected on length. The checks run after the column-0 redirection, so the
	// duplicate test looks at the column-0 item.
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
		// IllegalArgumentException is unchecked and passes to the caller unwrapped, not as
		// WebServiceException.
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
		// Mirror of assignAssetUUIDToRequestItem with the same column-0 redirection and format
		// checks, except the UUID must already be present, otherwise ItemNotFoundException.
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
		// Model UUIDs are read from the column-0 rate item, so a rate item in another column is
		// swapped for the one getColumnZeroRateItemID names.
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
		// Same 32-character and duplicate rules as for asset UUIDs, applied to the column-0 rate
		// item; the assignment records the logged-in user.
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
		// Removes a model UUID from the column-0 rate item; it must already be there, otherwise
		// ItemNotFoundException.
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
		// Looks up the line item's rate item and then reads its model UUIDs exactly as
		// getModelUUIDByRateItemID does.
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
			// The user's groups come from getEiamGroups; a user in no group cannot take any
			// pending action.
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

            // objectGroupID other than -1 means objectID is an offering in that group; -1 means
            // objectID is a request item.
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

			// isTaken is checked last, after access, group membership and the object's validity.
			if(reqObj.isTaken(loggedInUserId, requestID, objectID, objectGroupID))
			{
				log.debug("Under User Validation... ");
				//Throwing InvalidUserException because the pending action is already taken
				throw new InvalidUserException("Request item "+objectID+" is already taken");
			}

			// The take is committed at once, so the action shows as taken to other users after
			// this call.
			reqObj.takePendingAction(loggedInUserObj,
  					 objectID,
  					objectGroupID);
			billingDB.commit();

		}catch(com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx)
		{
			throw itemNotFoundEx;
		}catch(InvalidUserException invalidEx)
		{
			// InvalidUserException is logged and rethrown unchanged, so callers can tell a refusal
			// from an internal error.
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

			// canReturn decides whether this user may give the action back; a refusal raises
			// InvalidUserException.
			if(!reqObj.canReturn(loggedInUserId, requestID, objectID, objectGroupID))
			{
				log.debug("Under User Validation... ");
				//Throwing InvalidUserException because the pending action is not taken by this user or a group member
				throw new InvalidUserException("Request item "+objectID+" can't be returned as it is not taken by either the loggedInUser or any group memeber");
			}

			// The return is committed at once, so the action is free for others after this call.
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

			// The target user is validated before the caller's right to delegate, so an unknown
			// delegateToUserID fails even when the caller could delegate.
			if(!reqObj.isValidUser(delUserId))
				throw new  InvalidUserException("Invalid delegateToUserID");
						
			if(!reqObj.canDelegate(loggedInUserId, requestID, objectID,objectGroupID)){
				log.debug( "Under User Validation... " );
				throw new  InvalidUserException("Request item " + objectID +" can't be delegated as the loggedInUser is either part of the group or may not have been assigned this request item.");
			}
			
			// The delegation is made by the logged-in user and committed at once.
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
		// The type is derived from objectGroupID, so callers cannot pass it; group 0 gives 1 and
		// group -1 gives 2.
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
		// Identical to transferPendingActionToUser except the assignee is a group ID and the
		// assignee kind is 2.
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
			// The caller supplies the pending action type, and the three-argument transfer
			// receives no request, group or assignee kind.
			requestServiceUtil.transferPendingActionToAssignee(requestItemID, pendingActionType, assigneeID);
			requestServiceUtil.commitTransaction();
		}catch(Exception ex){
				log.error( "SOAPREQ010", ex );
				requestServiceUtil.rollbackTransaction();
				throw new com.ca.usm.soap.axisInterfaces.WebServiceException( "Exception occurred in transferPendingAction:" + com.ca.usm.soap.axisInterfaces.WebServiceException.getCustomMessage( ex ) );
			}
	}	
	
	/**
	 * One bean per row, in the vector's order; the rows must hold asset_uuid, request_id and
	 * request_item_id, as convertToAssetBean reads them.
	 */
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
		// asset_uuid is read as raw bytes and turned into a string with Util.getUuiDString.
		assetBean.setAssetUUID( Util.getUuiDString( ( byte[] ) dbObj.get( "asset_uuid" ) ) );
		assetBean.setRequestID( dbObj.getInteger( "request_id" ) );
		assetBean.setRequestItemID( dbObj.getInteger( "request_item_id" ) );

		return assetBean;
	}
	
	/**
	 * Copies each field; the creation date becomes its toString text and stays unset when null.
	 */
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

	/**
	 * The file name is the stored asset name, including the prefix added on upload; dates are set
	 * only when present, and the subscription ID is what the line-item filters compare.
	 */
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
	
    /**
     * Private and without a session check; saveRequest validates the session and permissions
     * before calling it. Like saveRequestHeader it merges stored header values, but it adds no
     * DO_NOT_ESCAPE_ARGS prefix, calls Request.saveRequest1 and returns the saved request.
     */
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
					// Same substring rule as in saveRequestHeader: a stored value is prepended
					// only when "name:" occurs nowhere in the new data.
					if (!Util.isEmpty(reqVal.getValue())
							&& requestValuesData.indexOf(reqValName + ":") == -1) {
						requestValuesData = reqValName + ":" + reqVal.getValue()
								+ "!" + requestValuesData;
					}

				}
			}

			req = com.ca.usm.billing.ServiceManager.Request.saveRequest1(loggedInUsrObj, requestData,
					requestValuesData, requestValuesDataType);
			// Commits the header before returning, so the caller's item changes start from a
			// stored header.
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
    	
    	// Splits "front$obj.field$back"; "Hi $user.email$!" gives front "Hi ", obj "user", field
    	// "email" and back "!". Only the first placeholder is resolved; a second one stays in
    	// back.
    	String frontStr = val.substring( 0, val.indexOf( "$" ) );
    	val = val.substring( frontStr.length(), val.length() );
    	String backStr = val.substring( val.indexOf( "$", 1 ) + 1, val.length() );
    	String objStr = val.substring( 1, val.indexOf( "." ) );
    	String reqVal = val.substring( val.indexOf( "." ) + 1, val.indexOf( "$", 1 ) );    	
    	
    	// A key missing from the user map is appended as the text "null"; callers reject the
    	// result only when it is null, "null" or empty as a whole.
    	if( objStr.equalsIgnoreCase( "user" ) ){
    		User user = ContactHelper.getUser( getUserObj().getUserID() );
    		HashMap userMap = user.getUserMap();
    		log.trace( "userMap.get( reqVal ) :" + userMap.get( reqVal ) );
    		return frontStr + ( String )userMap.get( reqVal ) + backStr;    		
    	}else if( objStr.equalsIgnoreCase( "bu" ) ){
    		log.trace( "getTenantObj().getString( reqVal ) :" + getTenantObj().getString( reqVal ) );
    		return frontStr + getTenantObj().getString( reqVal ) + backStr;
    	}else{
    		// Any other object name yields the empty string, which the callers treat as an invalid
    		// variable.
    		return "";
    	}    	
    }
    
    /**
     * Hands an external event to the handler the factory picks for eventType and returns its
     * result; a null date is replaced by the current time.
     */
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

    	// Starts at 0 and is replaced by the value PolicyAssignment returns; failures surface with
    	// their original message only.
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
    
    /**
     * Returns the distinct assignees of the pending actions on a request item, joined by ";" in
     * first-seen order. Type 1 reads the offering-level actions of the item's offering and group,
     * type 2 the item's own actions; actions for u1, group g1 and u1 again give "u1;g1".
     */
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
			// When the line item does not exist, every coordinate and the type stay 0, and the
			// call fails as an invalid pending action type.
			if ( subDetailObj != null ) {
				requestID = subDetailObj.getRequestID();
				offeringID = subDetailObj.getOfferingID();
				offeringGroupID = subDetailObj.getGroupID();
				// The type is derived from the item's status and its domain's tenant, not taken
				// from the caller.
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
				// getIsGroup 0 means a user assignment; any other value uses the group ID.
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
    
    /**
     * Delegates to the inherited setProxyUser; access and not-found errors pass through, any other
     * failure is wrapped with its cause.
     */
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
			// Any failure is wrapped with a message telling the caller to close the session and
			// open a new one.
			unsetProxyUser(sessionID);
		} catch (Exception e) {
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Error while unsetting proxy, close this session and create a new one", e);
		}									
	}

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
           		// Walks the line items of the request, offering and group and returns the first
           		// with subscription type 4 or 5 whose rate item text equals formName exactly, case
           		// included.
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
           // No match, or no line items at all, ends in ItemNotFoundException.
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
            // Resources attach to the line item holding the reservation; when
            // getReservationSdFromSdId returns -1 the given item is used. Item 40 whose
            // reservation lives on item 38 stores the resource under 38.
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
            // New resources always start in CREATED, whatever status the caller sent.
            resource.setStatus(RequestResource.Status.CREATED);
            //get manager to save resource.
            RequestResourceManager mgr = new RequestResourceManager();
            //add resource
            mgr.addResource(db, reservationSdId, resource);
            //commit changes
            db.commit();
            //set saved ids in return object
            resourceItem.setId(resource.getId());
            // The returned bean carries the saved ID and the line item the resource was stored
            // under, which differs from requestItemId when a reservation item exists.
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
            // Failures on the type or parent ID become ItemNotFoundException; for any other input
            // name nothing is rethrown, and the method goes on to return resourceItem as it
            // stands.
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
            // Same redirection to the reservation line item as when adding, so a resource is
            // removed from where it was stored.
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
            // Failures naming resourceId or sdId become ItemNotFoundException; other input names
            // are not rethrown.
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
            // The resource is found by its own ID, and its line item must equal the bean's
            // requestItemId, so this method changes details but never moves a resource.
            if (resource == null)
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Could not find resource with id:" + resourceItem.getId());
            //check for valid sdids.
            if (resource.getSdId() != resourceItem.getRequestItemId())
                throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Cannot change associations using this method, use add/remove methods instead");

            RequestResource.Status status = null;
            try
            {
                // An empty status means CREATED; a non-numeric or unknown code fails with
                // ItemNotFoundException, so "abc" is reported the same way as an unknown number.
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
                // Each stored resource is wrapped in a new bean, in the order getResources returns
                // them.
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

            // The status arrives as a number and must map to a Reservation.Status other than
            // CREATED.
            Reservation.Status reservationStatus = Reservation.Status.get(status);
            if (reservationStatus == null)
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Incorrect status code specified:" + status);

            if (reservationStatus == Reservation.Status.CREATED)
                throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Cannot set the status of the reservation to CREATED using web service");

            // The external ID is trimmed before the length check, so surrounding spaces do not
            // count; more than 256 characters are rejected.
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
            // Unlike the resource methods, a line item without a reservation is an error here
            // rather than falling back to itself.
            if (reservationSdId == -1)
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("This request item has no reservation associated with it.");


            Reservation.Dao dao = db.buildDao(Reservation.Dao.class);
            List<Reservation> reservations = dao.findReservationBySdId(reservationSdId);

            // Every reservation on that line item gets the new status and modification time; the
            // tracking ID is set only when a non-empty external ID was given, so null keeps the
            // stored one.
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
        // The end date is checked and parsed with "MM/dd/yyyy" before the session is validated.
        CADate resvEndDate = new CADate(endDate, "MM/dd/yyyy");

        if (!super.validateSession(sessionId))
        {
            throw new ContentAccessDeniedException("Session violation");
        }

        CommonDB db = null;
        try
        {
            // The reservation is found by its own trimmed ID; no line item is involved.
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
            // The new end date and modification time are committed together.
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

    	// The block below rejects, with PropertyNotSetException, an empty name, link or source
    	// object ID and any source type outside 200 to 202; 203, for example, fails before the
    	// util call.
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
    	
    	 // The util receives every argument, session ID included, and does the storing; its
    	 // WebServiceException passes on unchanged, anything else is wrapped with its message.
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
