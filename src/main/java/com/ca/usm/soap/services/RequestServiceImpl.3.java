package com.ca.usm.soap.services;

import com.ca.share.formsdesigner.base.dto.Component;
import com.ca.usm.billing.BillingDB;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ContentEngine.CRequest;
import com.ca.usm.billing.ServiceManager.FormRateItem;
import com.ca.usm.billing.ServiceManager.ParseXML;
import com.ca.usm.billing.ServiceManager.RateItem;
import com.ca.usm.billing.ServiceManager.RequestItemForm;
import com.ca.usm.billing.ServiceManager.RequestValue;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.domain.catalog.service.ServiceOptionElementHelper;
import com.ca.usm.integration.reservationmgr.ReservationManagerOperations;
import com.ca.usm.soap.axisInterfaces.ContentAccessDeniedException;
import com.ca.usm.soap.axisInterfaces.FormItem;
import com.ca.usm.soap.axisInterfaces.InvalidFormatException;
import com.ca.usm.soap.axisInterfaces.PropertyNotSetException;
import com.ca.usm.soap.axisInterfaces.Request;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.util.Util;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RequestServiceImpl extends CWebService
{
	        
    private static final Log log = LogFactory.getLog(RequestServiceImpl.class);
	
	
	public Request addRequestWithForm(String sessionID, String requestData, String requestValuesData, 
            String requestValuesDataType, String addedOfferings,
            String addedItems, String formValuesData) throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException 
	{
		BillingDB billingDB = null;
		CommonDB commonDB = null;		
		BillingDB db = null;
		SubscriptionDetails subObj = null;

		FormRateItem form = new FormRateItem();
		int offeringID = -1;
		int ratePlanID = -1;
		int rateItemID = -1;

		if(formValuesData == null || formValuesData.trim().equalsIgnoreCase(""))
			throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException(" Form Data should not be empty. Please pass list of request form item values to be updated.");
		
		String[] subFormData = new String[Util.getArgs(formValuesData).size()];
			
		try 
		{
			Iterator iter = Util.getArgs(formValuesData).iterator();
			int i=0;
			
			while (iter.hasNext()) {
				String temp = (String) iter.next();
				subFormData[i] = temp;
				
				
				//----Check Form Field Entries are valid or not------ 	
							
				Iterator io = Util.getSubArgs(subFormData[i]).iterator();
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
					
					
					if(field.equalsIgnoreCase("item_id") && value.length()>0) {
						if(!form.isFormRateItem(Integer.parseInt(value))) 
							throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Item Id "+ value +" is not a form, Please modify the formData and run the web service once again ");
							
					}
					
				}
				i++;
								
			}
		} catch(com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx) {
			throw itemNotFoundEx;
		
		} catch(Exception ex) {
			log.error("SOAPREQ010",ex);
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Form Data is not in valid format. Refer to view.log for more information");
		}
		
		//------End Form Filed Validation	------
		

		String removedOfferings = "";
				
		if(requestData.indexOf("request_id:") != -1)
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Name-value pair of request_id must not be specified in the requestData parameter for adding a new request.");
		
				
		Request reqObj = null;
		
		try {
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
			
				Iterator itrSubDetails = db.queryObjects("usm_subscription_detail", "request_id = ?", Arrays.asList(new Object[]{ reqObj.getRequestID()}));
				while(itrSubDetails.hasNext()) {
					subObj = (SubscriptionDetails) itrSubDetails.next();
					for(int i=0; i < subFormData.length; i++) {

						// Save the form data that belongs to this subscription detail
									
						Iterator io = Util.getSubArgs(subFormData[i]).iterator();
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
							
							if(field.equalsIgnoreCase("offering_id") && value.length() > 0)
								offeringID = Integer.parseInt(value);
							else if(field.equalsIgnoreCase("rate_plan_id") && value.length()>0)
								ratePlanID = Integer.parseInt(value);
							else if(field.equalsIgnoreCase("item_id") && value.length()>0)
								rateItemID = Integer.parseInt(value);
							
							
							if((subObj.getOfferingID() == offeringID && ratePlanID == subObj.getRatePlanID() && rateItemID == subObj.getItemID()) )  {
								saveRequestForm(sessionID, subObj.getID(), subFormData[i]);
								break;
							}
	
						}
						
					}
				}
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
	    		if(db != null)
	    			BillingDB.freeDB();
	    	}
		}
		else
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in saving Request.Please refer to view.log for more information");
    }
	

	public FormItem saveRequestForm(String sessionID, int subscriptionDetailID, String formValuesData) 
	  throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException
	{
	         
	    if (!super.validateSession(sessionID))
	    {
	        throw new ContentAccessDeniedException("Session violation");
	    }
	    BillingDB billingDB = null;
		CommonDB commonDB = null;		
		
		Properties propsFormData = new Properties(); 
		Properties dbData = new Properties();
		FormRateItem form = new FormRateItem();
		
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
			if(!loggedInUsrObj.hasAccessToRequest(reqObj)) 
				throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException(" User "+loggedInUsrObj.getUserID()+ " does not have premission to Add/Modify the form values");
			billingDB.commit();			
			
			if(!form.isFormRateItem(subDetailObj.getItemID())) 
				throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("subscription detail id " + subDetailObj.getID() +" is not a form, Please modify the subscription detail id and run the web service once again ");
				
			
			log.debug("Item Id:"+subDetailObj.getItemID());						
			Iterator io = Util.getSubArgs(formValuesData).iterator();
			String field;
			String value;
			//----Check Form Field Entries are valid or not------ 	
		
			while (io.hasNext()) {
			    String item = (String) io.next();										
			    
			    log.debug("\titem:" + item);						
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
					
					if(value.indexOf("$user")>-1 || value.indexOf("$USER")>-1 || value.indexOf("$bu")>-1 || value.indexOf("$BU")>-1 ) {						
						value = replaceFormVariable(value);
															
						if(value == null || value.equalsIgnoreCase("null") || value.equalsIgnoreCase(""))
							throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Form Variable "+item+" is Invalid / does not contain value so please the run the saveRequest web method ");												
					}
					
					//----Check Value with ~
					if(value.indexOf("~")>-1) 						
						value = value.replaceAll("~","|");
					
								
					if(field.equalsIgnoreCase("offering_id") || field.equalsIgnoreCase("rate_plan_id") || field.equalsIgnoreCase("item_id"))	
						continue;											
				
					propsFormData.put(field, value);
					
				} catch(com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx) {
					throw itemNotFoundEx;
				}
				catch(Exception ex) {
					throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException(item+" is not a form data ");
				}
				
				
			}
			
			// Get list of dynamic values from the service Option Element
            RateItem rateItem = ServiceOptionElementHelper.getRateItem(subDetailObj.getItemID());
            
            Properties defValues = new Properties();
            Properties formMandatoryLabel = new Properties();
            String formId = (String) rateItem.getString("text_1");
            
            if (rateItem.getItemType() == 13) {
            	ParseXML parse = new ParseXML();
				parse.setFileLocation(formId);
				defValues = parse.getDefaultValues(formId);
				formMandatoryLabel = parse.getMandatoryfields(formId);
            }
            
            
            RequestItemForm reqItmFrm = new RequestItemForm();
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
				if (! hasKey(newFormVals.keySet(), key)) {
					throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Form field "+key+" is not valid, please check form data once again"); 
				}
            }
            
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
				if(!propsFormData.containsKey(key) && ! dbData.containsKey(key))
				{
					log.debug("value :" + defValues.getProperty(key));
					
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
				if(!propsFormData.containsKey(key) && !dbData.containsKey(key)) {
					throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Form field "+key+" is not passed / or does not fetch dynamic value, please pass the form data once again"); 
				}
			} 
			
			// Date/time fields also get their value in milliseconds under a hidden "_fdms$$" key
			Map<String, String> tmp = new HashMap<String, String>();
			Iterator propIt = propsFormData.keySet().iterator();
			while(propIt.hasNext()) {
				String key = (String) propIt.next();
				
				String objType = "14";
				
				if(dbData.containsKey(key + "_fdms$$") || newFormVals.containsKey(key)) 
				{
					Component cmp = (Component) newFormVals.get(key);
					objType = cmp.getType();
					if (objType == "14"){
						
						String dTimeValue = propsFormData.getProperty(key);	
						
						if(dTimeValue != null && dTimeValue.length() > 0) 
						{						
							List<String> allowedFormats = new ArrayList<String>();
							allowedFormats.add("MM/dd/yyyy HH:mm:ss");
							allowedFormats.add("MM/dd/yyyy");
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
			
			RequestItemForm.setRequestFormValues(subscriptionDetailID, propsFormData, false);
			billingDB.commit();
			int requestID = subDetailObj.getRequestID();

			//Commit so that RM reservations can also see the values
			
			CRequest cReq = new CRequest();

			//Update the FORM based items with their RM reservation IDs
			try
			{
				ReservationManagerOperations rmObj = new ReservationManagerOperations();
				rmObj.updateFormRateItemsWithRMReservationIDs(billingDB, requestID);
			}
			
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			billingDB.commit();						
			cReq.setReservationSubscription(requestID, loggedInUsrObj);
					
			//Process Form for Effective datetime 
			cReq.processNonReservationFormSubscription(requestID, loggedInUsrObj);	
			
			// Form specified effective
			cReq.setFormSpecifiedSubscriptionByFormFieldEffective(requestID, loggedInUsrObj);
			                            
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
						log.trace("Could not parse digit:"+digit);
					}
				} else
				  return true;
			}	
		}	
		return false;
	}
	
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
			
			requestData = "DO_NOT_ESCAPE_ARGS" + requestData;
			
			Properties propsL2Data = Util.convertStringDataToProperties(requestData);
			
			String requestId=null;
			Object propReqID=propsL2Data.get("request_id");
			if(propReqID!=null)
			{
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
				
				if(!Util.isEmpty(reqVal.getValue()) && requestValuesData.indexOf(reqValName+":")==-1)
				{
					requestValuesData = reqValName+":"+reqVal.getValue()+"!"+requestValuesData;
				}
				}
			}		
			
	       com.ca.usm.billing.ServiceManager.Request.saveRequest(this.getUserObj(), requestData, requestValuesData,
	                requestValuesDataType,true);
	       
	       db.commit();
	       
		}
		
		catch(Exception ex) 
		{
			log.error("SOAPREQ010",ex);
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
}
