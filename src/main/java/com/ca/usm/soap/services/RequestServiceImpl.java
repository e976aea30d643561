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

public class RequestServiceImpl extends CWebService {

   private static final Log log = LogFactory.getLog(RequestServiceImpl.class);
 
   @Override
   public String logIn(String userID, String password, String businessunit) throws WebServiceException {
      String sessionID = null;
      try {
         sessionID = super.logIn(userID, password, businessunit);
      } catch (Exception e) {
         log.debug("SOAPTENSVC002", e);
         throw new WebServiceException(e.getMessage());
      }
      return sessionID;
   }
	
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
	
	
   @Override
   public void logOut(String sessionID) {
      super.logOut(sessionID);
   }
	
   public Request getRequestHeader(String sessionID, int requestID) throws WebServiceException, ContentAccessDeniedException, ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException {
	   if (!super.validateSession(sessionID))
			throw new ContentAccessDeniedException("Session violation");
	   
	   BillingDB billingDB = null;
	   CommonDB commonDB = null;
	   
	   try {
		   billingDB = BillingManager.getBillingDB();
		   commonDB = CommonDB.getDB();
		   
		   com.ca.usm.billing.ServiceManager.Request reqObj = com.ca.usm.billing.ServiceManager.Request.getRequest(requestID);
		   billingDB.commit();
		   if(reqObj == null)
			   throw new ItemNotFoundException("Request, " + requestID + ", not found");
		   return (new RequestTransformer()).convertToRequestBean(com.ca.usm.billing.ServiceManager.Request.getRequestHeader(reqObj,true));
	   }
	   catch(ItemNotFoundException itemNotFoundEx) {
		   throw itemNotFoundEx;
	   }
	   catch (Exception ex) {
		   log.error("SOAPREQ009",ex);
		   throw new WebServiceException("Exception occurred getting Request object.");
       } finally {
		   if (billingDB != null)
	         BillingDB.freeDB();
		   if (commonDB != null)
	         CommonDB.freeDB();
		}
   }

   public SubscriptionDetail[] getRequestItems(String sessionID, int requestID) throws ContentAccessDeniedException, ItemNotFoundException, WebServiceException {
	   if (!super.validateSession(sessionID))
			throw new ContentAccessDeniedException("Session violation");
	   
	   log.debug("In getRequestItems requestID="+requestID);
	   BillingDB billingDB = null;
	   CommonDB commonDB = null;
	   
	   try {
		   billingDB = BillingManager.getBillingDB();
		   commonDB = CommonDB.getDB();
		   com.ca.usm.billing.ServiceManager.Request reqObj = com.ca.usm.billing.ServiceManager.Request.getRequest(requestID);
		   billingDB.commit();
		   if(reqObj==(null))
			   throw new ItemNotFoundException("Request, " + requestID + ", not found");
		   
		   Vector vecSelectedItems = reqObj.getRequestLineItems();
		   billingDB.commit();
		   //List of available Subscription Details
		   SubscriptionDetail[] sDetail = new SubscriptionDetail[vecSelectedItems.size()];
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
   
   public SubscriptionDetail getRequestItem(String sessionID, int subscriptionDetailID) throws WebServiceException, ContentAccessDeniedException, ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException {
	   if (!super.validateSession(sessionID))
			throw new ContentAccessDeniedException("Session violation");
	   log.debug("In getRequestItem subscriptionDetailID="+subscriptionDetailID);
	   BillingDB billingDB = null;
	   CommonDB commonDB = null;

	   try {
		   billingDB = BillingManager.getBillingDB();
		   commonDB = CommonDB.getDB();
		   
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
	   
	   RequestServiceImplUtil requestServiceUtil = new RequestServiceImplUtil();
	   try {
		   requestServiceUtil.updateRequestOfferingStatus(requestID, offeringID, groupID, status);
		   requestServiceUtil.commitTransaction();
	   }
	   catch (Exception ex) {
		   log.error("SOAPREQ010",ex);
		   requestServiceUtil.rollbackTransaction();
		   throw new WebServiceException("Exception occurred in updateRequestOfferingStatus:" + WebServiceException.getCustomMessage(ex));
       } 
   }
   
   
   
   //api to update pending action status
   public void updateRequestItemStatus(String sessionID, int pendingActionType, int requestItemID, int status) throws  WebServiceException, ContentAccessDeniedException, ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException {
	   if (!super.validateSession(sessionID))
			throw new ContentAccessDeniedException("Session violation");
	   
	   RequestServiceImplUtil requestServiceUtil = new RequestServiceImplUtil();
	   try {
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
	   SubscriptionDetail retSD[] = null;
	   if (!super.validateSession(sessionID))
			throw new ContentAccessDeniedException("Session violation");
	   log.debug("In getRequestItemRow subscriptionDetailID="+subscriptionDetailID);
	   BillingDB billingDB = null;
	   CommonDB commonDB = null;

	   try {
		   billingDB = BillingManager.getBillingDB();
		   commonDB = CommonDB.getDB();
		   
		   SubscriptionDetails sdObj = SubscriptionDetails.getSubscriptionDetails(subscriptionDetailID);
		   billingDB.commit();
		   if(sdObj==(null))
			   throw new ItemNotFoundException("Subscription/Request Line Item, " + subscriptionDetailID + " not found");
		   
		   int requestID = sdObj.getRequestID();
		   int offeringID = sdObj.getOfferingID();
		   int groupID = sdObj.getGroupID();
		   int rowID = sdObj.getSDRow();
		   
		   if(requestID != -1)
			{
			   com.ca.usm.billing.ServiceManager.Request reqObj = com.ca.usm.billing.ServiceManager.Request.getRequest(requestID);
			   Vector vecReqLineItems = reqObj.getRequestLineItemRow(offeringID, groupID,rowID);
			   billingDB.commit();
			   retSD = new SubscriptionDetail[vecReqLineItems.size()];
			   SubscriptionDetailsTransformer sdt = new SubscriptionDetailsTransformer();
			   for (int i=0; i<vecReqLineItems.size(); i++)
			      retSD[i] = sdt.convertToSubscriptionDetailBean((SubscriptionDetails)vecReqLineItems.get(i));
			}
		   
	   }
	   catch(ContentAccessDeniedException contentAccessDeniedEx) {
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
	   return retSD;
   }
   
   
   //api to update request item status corresponding to a given subscriptionDetailID and row
   public void updateRequestItemRowStatus(String sessionID, int subscriptionDetailID, int status) throws  WebServiceException, ContentAccessDeniedException, ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException {
	   if (!super.validateSession(sessionID))
			throw new ContentAccessDeniedException("Session violation");
	   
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
   
   public void deleteRequests(String sessionID, String[] requestIDs) throws WebServiceException, ContentAccessDeniedException, ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException {
	   if (!super.validateSession(sessionID))
			throw new ContentAccessDeniedException("Session violation");
	   
	   Vector vRequestIds = this.convertToVector(requestIDs);
	   Iterator reqIdListIter = vRequestIds.iterator();
	   BillingDB billingDB = null;
	   CommonDB commonDB = null;
	   String noReqIDs = "";
	   StringBuilder reqIDsNotInRange = new StringBuilder();
	   String expStr = "";
	   
	   try {
		   log.trace("In deleteRequests...");
		   billingDB = BillingManager.getBillingDB();
		   commonDB = CommonDB.getDB();
		   String requestID = "";
		   while(reqIdListIter.hasNext())
			{
			    requestID = (String)reqIdListIter.next();
			    com.ca.usm.billing.ServiceManager.Request reqObj = com.ca.usm.billing.ServiceManager.Request.getRequest(Integer.parseInt(requestID));
			    if(reqObj==null) {
			    	noReqIDs = noReqIDs + requestID + ",";
			    	continue;
			    }
			    // deletable only when cancelled (4) or in the not submitted range (100-199)
			    if (reqObj.getStatus() == 4 || (reqObj.getStatus()>=100 && reqObj.getStatus()<200))
                {
			    	reqObj.deleteRequest(getUserObj());
                }
                else {
                	reqIDsNotInRange.append(requestID).append(",");
                }
			}
		    billingDB.commit();
		   
	   
		   if(!noReqIDs.equalsIgnoreCase(""))
			   expStr ="Request(s) " + noReqIDs + " are not found.";
		   
		   if(!reqIDsNotInRange.toString().equalsIgnoreCase(""))
			   expStr += " Request(s) " + reqIDsNotInRange.toString() + " cannot be deleted. User is allowed to delete a request only when current status of that request is in Not Submitted range(100-199) or in Cancelled(4) state.";
		   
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
   
   public RequestRelationship[] getRequestRelationships(String sessionID, FilterBean[] filterBeanArr) throws WebServiceException, RemoteException {
	   boolean sessionVal = super.validateSession(sessionID);
	   if (!sessionVal)
			throw new ContentAccessDeniedException("Session violation");

      StringBuilder sql = new StringBuilder();
	  sql.append("SELECT DISTINCT r.request_id, r.name, r.status, r.created_date, r.domain, r.modified_date, o.offering_id, o.offering_name ");
	  sql.append(" from usm_offering o, usm_subscription_detail sd, usm_request r ");
	  sql.append("WHERE sd.request_id = r.request_id AND o.offering_id = sd.offering_id AND r.status <> 0 ");

      try {
		List<RequestRelationship> requestRelList = new ArrayList<RequestRelationship>();
		List<FilterBean> filterBeanList = Arrays.asList(filterBeanArr);
		DBSourceWrapper dsWrapper = new DBSourceWrapper();
		Iterator<IDataObject> dbObjIter = dsWrapper.executeQuery(sql.toString(), filterBeanList);
		while (dbObjIter.hasNext()) {
			DBObject dbObj = (DBObject) dbObjIter.next();
			RequestRelationship requestRelBean = new RequestRelationship();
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
		return requestRelList.toArray(new RequestRelationship[requestRelList.size()]);
	} catch (Exception e) {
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
	   
	   Map<Integer, Request> requestList = new HashMap<Integer, Request>();
	   List<FilterBean> filterBeanList = Arrays.asList(filterBeanArr);
	   try{
		   DBSourceWrapper dsWrapper = new DBSourceWrapper();
		   Iterator<IDataObject> requestsIter = dsWrapper.queryObjects("usm_request", filterBeanList);
		   RequestTransformer rTransformer = new RequestTransformer();
           while(requestsIter.hasNext()){
        	   com.ca.usm.billing.ServiceManager.Request request = (com.ca.usm.billing.ServiceManager.Request)requestsIter.next();
        	   requestList.put(request.getRequestID(), rTransformer.convertToRequestBean(request));
        	 
           }
           List<Integer> subs = new ArrayList<Integer>();
           subs.addAll(requestList.keySet());

           Iterator<IDataObject> fulfillmentDataItr = com.ca.usm.billing.ServiceManager.Request.getFulfillmentData(subs);
           while (fulfillmentDataItr.hasNext()) {
               DBObject fufillmentData = (DBObject) fulfillmentDataItr.next();
               Request requestBean = requestList.get(fufillmentData.getInteger("request_id"));
               String name = fufillmentData.getString("name");
               String value = fufillmentData.getString("value");
               if (value.contains("|")) {
                   value = value.substring(value.indexOf("|")+1);
               }
               requestBean.addFulfillmentData(name, value);
           }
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

	   return requestList.values().toArray(new Request[requestList.size()]);
   }
}
