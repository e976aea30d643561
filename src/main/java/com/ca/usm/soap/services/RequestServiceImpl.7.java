package com.ca.usm.soap.services;
import com.ca.share.formsdesigner.base.dto.DateField;
import com.ca.share.formsdesigner.base.dto.FDObject;
import com.ca.usm.asset.Asset;
import com.ca.usm.billing.BillingDB;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ContentEngine.CRequest;
import com.ca.usm.billing.ContentEngine.CService;
import com.ca.usm.billing.ServiceManager.FormRateItem;
import com.ca.usm.billing.ServiceManager.RateItem;
import com.ca.usm.billing.ServiceManager.RequestItemForm;
import com.ca.usm.billing.ServiceManager.RequestValue;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.billing.ServiceManager.TicketRequestItems;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.domain.catalog.service.ServiceOptionElementHelper;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.soap.axisInterfaces.ContentAccessDeniedException;
import com.ca.usm.soap.axisInterfaces.FormElement;
import com.ca.usm.soap.axisInterfaces.FormItem;
import com.ca.usm.soap.axisInterfaces.InvalidFormatException;
import com.ca.usm.soap.axisInterfaces.PropertyNotSetException;
import com.ca.usm.soap.axisInterfaces.Request;
import com.ca.usm.soap.axisInterfaces.TicketRequestItem;
import com.ca.usm.soap.transformer.FormDataTransformer;
import com.ca.usm.user.LoggedInUser;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings("rawtypes")
public class RequestServiceImpl extends CWebService {

	private static final Log log = LogFactory.getLog(RequestServiceImpl.class);

	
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
			
			if (null == reqObj) {
				throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Request, " + requestID + ", not found");
			}
			
			// Get Asset UUIDs
			Vector vAssetUUIDs = reqObj.getAssetUUIDs();
			db.commit();
			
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
			if(businessunitObj == null) {
				throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Business Unit, " + businessunit + " not found.");				
			}
			
			// Get Logged In User object
			LoggedInUser loggedInUsrObj = getUserObj();
			// Validate Logged In User has access to the Business Unit
			if(loggedInUsrObj.hasDomainAccess(businessunit) == false) {
				throw new ContentAccessDeniedException("Logged In User, " + loggedInUsrObj + ", does not have access to business unit:" + businessunit);
			}
			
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
			Iterator<?> i = r.getRequestHeaderValues();

			// Store all Request Header values in a Map, keyed by name
			Map<String, RequestValue> headerValues = new LinkedHashMap<String, RequestValue>();
			while(i.hasNext()) {
				RequestValue rv = (RequestValue)i.next();
				headerValues.put(rv.getName(), rv);
			}
			// Field ids of the system form mapped to their form designer objects
			RequestItemForm rif = new RequestItemForm();
			Map<String, FDObject> xmlmap = rif.getFDFormOrderedIdLabelMap(CommonDB.getDB(), String.valueOf(CRequest.getSystemFormId(r.getDomain())));
			
			for(RequestValue rv : headerValues.values()) {
				FormElement field = new FormElement();
				field.setID(rv.getName());
				FDObject fdObject = xmlmap.get(rv.getName());
				if(fdObject!=null){
				  field.setLabel(fdObject.getName());
				}
				if(fdObject instanceof com.ca.share.formsdesigner.base.dto.DateField){
					// If there is a "_fdms$$" field for the same name, build the value from its timestamp in GMT
					if(headerValues.get(rv.getName()+ "_fdms$$")!=null){
						String timeValue = headerValues.get(rv.getName()+ "_fdms$$").getValue();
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
				fields.add(field);
			}
			elements = (FormElement[])fields.toArray(new FormElement[fields.size()]);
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
			if(requestID != -1) {
				formRateItemValue = RequestItemForm.getFormRateItemValue(subscriptionDetailID, formRateItemName);
				db.commit();
			}
			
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
			
			if (!form.isFormRateItem(subDetailObj.getItemID())) {
				throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Subscription Detail ID: " + subscriptionDetailID + " is not a Form type Rate Item.");
			}
			
			form = FormRateItem.getFormRateItem(subDetailObj.getItemID(), subscriptionDetailID);
			form.setSubscriptionDetailID(subscriptionDetailID);
			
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
			getTicketVec = TicketRequestItems.getTicketForRequestItem(persid, refNum, requestItemID, requestID);

			if (getTicketVec.size() > 0) {
				throw new com.ca.usm.soap.axisInterfaces.WebServiceException("This record already exists.");
			}

			// Add the Ticket
			TicketRequestItems objTicket = new TicketRequestItems();
			objTicket.addTicketToRequestItem(persid, refNum, requestItemID, requestID);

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
}
