package com.ca.usm.billing.ContentEngine;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.EmailRequest;
import com.ca.usm.billing.ServiceManager.NewFormRateItem;
import com.ca.usm.billing.ServiceManager.Offerings;
import com.ca.usm.billing.ServiceManager.RateItem;
import com.ca.usm.billing.ServiceManager.RatePlan;
import com.ca.usm.billing.ServiceManager.Request;
import com.ca.usm.billing.ServiceManager.RequestItemForm;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.common.CommonException;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.service.ServiceOptionElementHelper;
import com.ca.usm.domain.catalog.service.ServiceOptionGroupHelper;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.producer.framework.HttpSessionImpl;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.User;
import com.ca.usm.util.Util;
import com.ca.usm.util.json.JSONWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import javax.mail.SendFailedException;
import javax.mail.internet.AddressException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CRequest extends CService {

    private static final Log log = LogFactory.getLog(CRequest.class);

	public Vector<Object> viewRequestForm(String NspPath, String ObjectID, String p_SubcriptionDetailID, String emailVersion, Hashtable sdHT, Request reqObj)
	{
		Vector<Object> content = new Vector<Object>();

		Hashtable<String,Object> formHT = null; 
		
		Hashtable<String,Object> info = new Hashtable<String,Object>();
		
		LinkedHashSet<Long> formIdList = new LinkedHashSet<Long>();

		info.put("result", "1");
		
    	Vector<String> args = Util.getArgs(p_SubcriptionDetailID);
        Iterator<String> argsIter = args.iterator();
        String argValue = null;
        Iterator<?> itr = null;
        String jsonString = "{}";

        info.put("jsonString", jsonString);
        
        int row = -1;
        int oldRow = -1;
        int ratePlanID = -1;
        int oldRatePlanID = -1;
        int offeringID = -1;
        int oldOfferingID = -1;
        int groupID = -1;
        int oldGroupID = -1;
        
        Hashtable offeringHT = new Hashtable ();
        Hashtable fileListHT = new Hashtable ();
        
        int scope = 0;

		JSONWriter jw = new JSONWriter();
        RequestItemForm reqItm = null;
        Map<Offerings, Object> cachedOffringServiceCalls = new HashMap<Offerings, Object>();
        Map<String, String> scopedVars = new HashMap<String, String>();
        
        Hashtable<String, Vector<String>> eiamGroupCache = new Hashtable<String, Vector<String>>();
        
        String offeringIDStr = "";
        String formIDStr = "";
        
        Hashtable formlabelHT = new Hashtable ();
        
    	while(argsIter.hasNext())
	    {
    		argValue = (String)argsIter.next();

    		// One pass per request item
    		int subcriptionDetailID = Integer.parseInt(argValue);
    		
    		try
    		{
    			SubscriptionDetails sdObj = (sdHT != null && sdHT.containsKey(argValue)) ? (SubscriptionDetails)sdHT.get(argValue) : SubscriptionDetails.getSubscriptionDetails(subcriptionDetailID);
    			if ( sdObj == null )
    			{
    				throw new CommonException("Invalid Request Item ID, " + subcriptionDetailID);
    			}

    			StringBuffer jsonWithServiceOptionStatus = new StringBuffer();
    			jsonWithServiceOptionStatus.append("; _.serviceoption = new Object(); _.serviceoption.status = function() {return ");
    			jsonWithServiceOptionStatus.append(sdObj.getStatus());
    			jsonWithServiceOptionStatus.append(";}");
    			
    			int subsType = sdObj.getSubscriptionType();
    			if (subsType != 4 && subsType != 5)
    			{
    				throw new CommonException("Invalid Subscription Type, " + subsType + ". Form information can only be saved for form type subscriptions.");
    			}


    			int requestID = sdObj.getRequestID();
    			
    			if ( reqObj == null )
    				reqObj = Request.getRequest(requestID);
    			
    			String reqForUserid = reqObj.getReqForUserId();
    			String reqByUserid = reqObj.getReqByUserId();
    			
    			User requestedForUser = ContactHelper.getUser(reqForUserid);
    			User requestedByUser = ContactHelper.getUser(reqByUserid);
    			
    			log.debug("Requested for user id: " + requestedForUser.getUserID());
    			log.debug("Requested for user domain: " + requestedForUser.getDefaultDomain());
    			
    			log.debug("Requested by user id: " + requestedByUser.getUserID());
    			log.debug("Requested by user domain: " + requestedByUser.getDefaultDomain());
    			
    			LoggedInUser reqForUserObj = reqObj.createReqForUserObj(requestedForUser, requestedForUser.getDefaultDomain(), getUserObj().getUsmLocale(), null); 
    			reqObj.setReqForUserObj(reqForUserObj);
    			LoggedInUser reqByUserObj = reqObj.createReqForUserObj(requestedByUser, requestedByUser.getDefaultDomain(), getUserObj().getUsmLocale(), null);
    			reqObj.setReqByUserObj(reqByUserObj);
    			
    			Vector<String> requestedForUserEiamGroups = eiamGroupCache.get(reqForUserid);

    			// Offerings are cached per offering id so each one is loaded once
    			offeringIDStr = Integer.toString (sdObj.getOfferingID());
    			Offerings offrObj = (offeringHT != null && offeringHT.containsKey (offeringIDStr)) ? (Offerings)offeringHT.get(offeringIDStr) : Offerings.getOffering(sdObj.getOfferingID());
    			
    			if ( !offeringHT.containsKey(offeringIDStr))
    				offeringHT.put (offeringIDStr, offrObj);

    			ratePlanID = sdObj.getRatePlanID();
    			offeringID = sdObj.getOfferingID();
    			groupID = sdObj.getGroupID();


    			
    			StringBuffer jsonWithServiceStatus = new StringBuffer(jsonString);
    			jsonWithServiceStatus.append("; _.formservice = new Object(); _.formservice.status = function() {return ");
    			jsonWithServiceStatus.append(offrObj.getStatus());
    			jsonWithServiceStatus.append(";}");

    			if (oldOfferingID != offeringID)
    				oldRow = -1;
    			if (oldRatePlanID != ratePlanID)
    				oldRow = -1;
    			if (oldGroupID != groupID)
    				oldRow = -1;
    			
    			RatePlan rpObj = ServiceOptionGroupHelper.getRatePlan (ratePlanID, false);
    			
    			RateItem riObj = ServiceOptionElementHelper.getRateItem(sdObj.getItemID());
    			
    			String hiddenExpression = null;
    			String disabledExpression = null;

    			formHT = new Hashtable<String,Object>();
    			if (subsType == 4)
    			{
    				formHT.put("","FORM");
    			}
    			else
    			{
    				formHT.put ("","NEW_FORM");
    				
    				List rpObjList = new ArrayList ();
    				rpObjList.add (rpObj);
    				
    				DBObject dbtext = ServiceOptionElementHelper.findRateItem (null, riObj.getRatePlanID(), riObj.getRow(), 0);
    				RateItem ritext = (dbtext != null) ? (RateItem) dbtext : riObj;
    				
    				jsonString = getJSONString(offrObj, getUserObj(), getTenantObj(), reqObj, cachedOffringServiceCalls, ritext);
    				
    				hiddenExpression = ((NewFormRateItem) riObj).getHiddenExpression();
    				disabledExpression = ((NewFormRateItem) riObj).getDisabledExpression();
    				row = riObj.getRow();
    				
					if ( row != oldRow)
					{
						scope++;
						scopedVars.put("scope-" + scope, jsonString);
					}
					
					oldRow = row;
					oldOfferingID = offeringID;
					oldRatePlanID = ratePlanID;
					oldGroupID = groupID;
    				
    				formHT.put ("scope", scope);
    				formHT.put ("disabled", Util.evalFormExpressions(disabledExpression, jsonString + jsonWithServiceOptionStatus.toString()));
    				
    			}
    			
    			
    			if ( !Util.evalFormExpressions(hiddenExpression, jsonString + jsonWithServiceOptionStatus.toString()) )
    			{
    				formHT.put("form_name", riObj.getItemText());
    				boolean ishideformheader = (riObj.get ("formheaderdisplay").toString().equals("1")) ? false:true;
    				formHT.put("hideformheader",ishideformheader);
    				formHT.put("offering_id", sdObj.getOfferingID());
    				formHT.put("rateplan_id", ratePlanID);
    			    formHT.put("form_filename", URLEncoder.encode((String) riObj.getString("text_1"), "UTF-8"));
                    formHT.put("request_item_id", p_SubcriptionDetailID);
                    formHT.put("request_id", requestID);
                    formHT.put("request_name", reqObj.getName());
                    if(offrObj != null)
                    	formHT.put("offering_name", offrObj.getOfferingLabel(false));
                    formHT.put("rate_plan_name", rpObj.getRatePlanName());
                    formHT.put("sub_id", Integer.toString(subcriptionDetailID));
    				itr = RequestItemForm.getRequestFormValues(Integer.toString(subcriptionDetailID));
    				Map[] newFormVals=null;
    				Hashtable<String,Object> formItemHT = null;
    				java.util.Vector<Hashtable<String,Object>> formItemVec = new java.util.Vector<Hashtable<String,Object>>();
    				Iterator labelsItr=null;
    				Iterator valueItr=null;
    				if(emailVersion.equals("true")){
						RequestItemForm reqItmFrm = new RequestItemForm();
						LoggedInUser loggedInUserObj=getUserObj();
						String userLocale = loggedInUserObj.getLocaleObject().getLanguage()+'_'+loggedInUserObj.getLocaleObject().getCountry();
						newFormVals =  reqItmFrm.modifyRequestFormValues(subcriptionDetailID,jsonString + jsonWithServiceOptionStatus.toString(),userLocale);
						if(newFormVals.length == 2){
								valueItr = newFormVals[0].entrySet().iterator();
								formHT.put ("FORM_ITEMS", getEmailFormFieldsIdsAndValues(valueItr));
								labelsItr = newFormVals[1].entrySet().iterator();
								formHT.put ("FORM_ITEMS_LABELS", getEmailFormFieldsIdsAndLabels(labelsItr));
					 }
    				}else{
    					while(itr.hasNext())
        				{
        					reqItm = (RequestItemForm)itr.next();
        					formItemHT = new Hashtable<String,Object>();
        					formItemHT.put("", "FORM_ITEM");
        					formItemHT.put("sd_id", Integer.toString(subcriptionDetailID));
        					String fieldId = reqItm.getName();
        					formItemHT.put("name", fieldId);
        					formItemHT.put("value", reqItm.getValue());
        					formItemHT.put("jsonValue", jw.escape(reqItm.getValue()));
        					formItemVec.addElement(formItemHT);
        				}
    					formHT.put ("FORM_ITEMS", formItemVec);
    				}
    				
    				if(!formHT.containsKey("FORM_ITEMS_LABELS")){
        				formIDStr = sdObj.getText1();
	        			Map formLabelMap=null;
		    			if(formlabelHT.containsKey(formIDStr))
		    				formLabelMap=(Map)formlabelHT.get (formIDStr);
		    			else{
		    				formLabelMap = RequestItemForm.getFormLabelMap(sdObj);
		    				formlabelHT.put (formIDStr, formLabelMap);
		    			}
		    			if(formLabelMap !=null){
		    				labelsItr = formLabelMap.entrySet().iterator();
		    				formHT.put ("FORM_ITEMS_LABELS", getFormFieldsIdsAndLabels(labelsItr));
		    			}
    				}
    				content.add(formHT);
    				formIdList.add(riObj.getLong("text_1"));
    			}
    			else
    			{
    				info.put("result","-1");
    			}
    			
    			info.put("jsonString", jsonString);
    			info.put("scopedVars", scopedVars);
    			info.put("isFormDisabled", Util.evalFormExpressions(disabledExpression,jsonString + jsonWithServiceOptionStatus.toString()));
    			content.add(reqObj);
    			content.add(offrObj);
    			content.add(rpObj);
    			formIdList.add(getSystemFormId(reqObj.getDomain()));
    		}
    		catch(Exception ex)
    		{
    			log.error("CREQ0015", ex);
    			info.put("result", "0");
    		}

    	} //while loop end
        
		RequestItemForm reqItmFrm = new RequestItemForm();
		Hashtable<String,String> htFormJSON = new Hashtable<String,String>();
		HttpSessionImpl session = new HttpSessionImpl();
		session.setValid(true);
		session.setAttribute("cachedUserObj", getUserObj());

		htFormJSON.put("formsJSON", reqItmFrm.getRequestFormsAsJSON(session, (new ArrayList<>(formIdList))));
		content.add(htFormJSON);
		
		content.add(info);
		
		return(content);
	}

	public Vector<Object> viewRequestForm(String NspPath, String ObjectID, String p_SubcriptionDetailID, String emailVersion, Hashtable sdHT)
	{
		return (viewRequestForm(NspPath, ObjectID, p_SubcriptionDetailID, emailVersion, sdHT, null));
	}
	
	public Object saveRequestForm(String NspPath, String ObjectID, String p_SubcriptionDetailID, String p_FormData)
	{
		Vector<Object> content = new Vector<Object>();

		Hashtable<String,Object> info = new Hashtable<String,Object>();
		info.put("", "info");
		info.put("result", "1");
		try
        {
			int subcriptionDetailID = Integer.parseInt(p_SubcriptionDetailID);
			SubscriptionDetails sdObj = SubscriptionDetails.getSubscriptionDetails(subcriptionDetailID);
			if ( sdObj == null )
			{
				throw new CommonException("Invalid Request Item ID, " + subcriptionDetailID);
			}
			
			int subsType = sdObj.getSubscriptionType();
			if (subsType != 4 && subsType != 5)
			{
				throw new CommonException(" Invalid Subscription Type, " + subsType + ". Form information can only be saved for form type subscriptions.");
			}
			
			Vector<String> args = Util.getArgs(p_FormData);
	        Iterator<String> argsIter = args.iterator();
	        String argValue = null;
	        String formData = "";
	        Properties propsFormData = new Properties();
	        while(argsIter.hasNext())
		    {
	        	argValue = (String)argsIter.next();
	        	Vector<String> subArgs = Util.getSubArgs(argValue);
		        Iterator<String> subArgsIter = subArgs.iterator();

		        formData = (String)subArgsIter.next();
		        if (Util.isEmpty(formData))
		        {
		        	return null;
		        }
		        int nvIndex = formData.indexOf(':');
		        String name = formData.substring(0, nvIndex);
		        String value = formData.substring(nvIndex+1);
		        value = Util.unescapeArg(value);
		        propsFormData.put(name, value);
		        log.trace("propsFormData:" + propsFormData);
	        }	
	        RequestItemForm.setRequestFormValues(subcriptionDetailID, propsFormData);
	        
	        return viewRequestForm(NspPath, ObjectID, p_SubcriptionDetailID);
	    }
        catch(Exception ex)
        {
        	log.error("CREQ0015", ex);
        	info.put("result", "0");
        	info.put("error_msg", ex.getMessage());
        	content.add(info);
    		return content;
    	}
	}
	
	
	
	public static void saveRequestMultiForms(int p_RequestID, String p_RequestFormData, String p_RequestFormDataType, boolean isWebStoreRequest) throws Exception
	{
		saveRequestMultiForms(p_RequestID, p_RequestFormData, p_RequestFormDataType, isWebStoreRequest, false);
	}

	public static void saveRequestMultiForms(int p_RequestID, String p_RequestFormData, String p_RequestFormDataType, boolean isWebStoreRequest, boolean ignoreCartItems) throws Exception
	{
		if (log.isTraceEnabled())
		{
			log.trace("In saveRequestMultiForms...");
			log.trace("p_RequestID:" + p_RequestID);
			log.trace("p_RequestFormData:" + p_RequestFormData);
			log.trace("p_RequestFormDataTypes:" + p_RequestFormDataType);
		}
	
		Vector<String> args = Util.getArgs(p_RequestFormData);
        Iterator<String> argsIter = args.iterator();
        String argValue = null;
        String offrId = "";
        String rpId = "";
        String riId = "";
        String formData = "";
        int nvIndex=-1;
        String nameValuePair=null;
        String name=null;
        String value=null;
	        
   	    int index;

        while(argsIter.hasNext())
	    {
        	argValue = (String)argsIter.next();
        	
        	if ( Util.isEmpty(argValue) )
        	{
        		continue;
        	}

        	Vector<String> subArgs = Util.getSubArgs(argValue);
	        Iterator<String> subArgsIter = subArgs.iterator();
	        log.debug("Argument:" + argValue);
	        
	        offrId = (String)subArgsIter.next();
	        rpId = (String)subArgsIter.next();	
	        riId = (String)subArgsIter.next();	
	        formData = (String)subArgsIter.next();
	        if (log.isTraceEnabled())
	        {
		        log.trace("offrId:" + offrId);
		        log.trace("rpId:" + rpId);
		        log.trace("riId:" + riId);
		        log.trace("formData:" + formData);
	        }
	        
	        if (Util.isEmpty(formData))
	        {
	        	continue;
	        }

	        index = formData.indexOf("^");
	        Properties propsFormData = new Properties();
	        nvIndex=-1;
	        nameValuePair=null;
	        name=null;
	        value=null;
	        while (index!=-1)
	        {
	        	nameValuePair = formData.substring(0, index);
	
	        	nvIndex = nameValuePair.indexOf(':');
	        	name = nameValuePair.substring(0, nvIndex);
	        	value = nameValuePair.substring(nvIndex+1);
	        	value = Util.unescapeArg(value);
		        propsFormData.put(name, value);
			    if (log.isDebugEnabled())
			    {
			    	log.debug("nameValuePair:" + nameValuePair);
			    	log.debug("name:" + name);
			    	log.debug("value:" + value);
			    	log.debug("unescaped value:" + value);
			    	log.debug("propsFormData:" + propsFormData);
			    }
	        	formData = formData.substring(index+1);
		    	index = formData.indexOf("^");
	        	
	        }
	        //Get the SD object.
	        StringBuffer sql = new StringBuffer();
	        List<Object> subs = new ArrayList<Object>();
	        
	        if(!ignoreCartItems && !isWebStoreRequest){
				sql.append(" status = ").append(100);
			}else{
				sql.append(" status = ").append(101);
			}
	        sql.append(" and offering_id= ? ");
	        sql.append(" and rate_plan_id= ? ");
	        sql.append(" and item_id=? ");
	        sql.append(" and request_id=? ");
	        sql.append(" order by id desc");
	        subs.add(offrId);
	        subs.add(rpId);
	        subs.add(riId);
	        subs.add(p_RequestID);
	        IDataSource db = BillingManager.getBillingDB ("");
	        Iterator<?> i = db.queryObjects("usm_subscription_detail", sql.toString(),
				subs);
	        db.commit();
	        db = null;
	        
	        if (i.hasNext())
	        {
		        SubscriptionDetails latestSDObj = (SubscriptionDetails)i.next();
		        log.debug("latestSDObj:" + latestSDObj.getID());
		        RequestItemForm.setRequestFormValues(latestSDObj.getID(), propsFormData);
	        }
	        else
	        { 
	        	if (p_RequestFormDataType.equals("update"))
	        	{
	        		RequestItemForm.setRequestFormValues(Integer.parseInt(riId), propsFormData);
	        	}
	        }
	    }
	}
	

	public Vector<Object> emailValidate(String NspPath, String ObjectID, String emailString) 
	{
		Vector<Object> content = new Vector<Object>();
		Hashtable<String,String> info = new Hashtable<String,String>();
		info.put("", "info");

		try{
			content.add(EmailRequest.emailValidate(emailString));
		} catch(AddressException ae){
		        info.put("invalid_email_user",ae.getMessage());
			log.debug("Invalid Users List :" +  ae.getMessage());
			content.add(info);
    			return(content);	
		} catch(SendFailedException se){
		    info.put("invalid_email",se.getMessage());
			content.add(info);
    			return(content);
		} catch(Exception e){
		  return null;
		}
		
		return(content);
	}

	public Object getRequestEmail(String NspPath, String ObjectID, String requestId) throws CommonException
	{
		return getRequestEmail(NspPath, ObjectID, requestId, "");
	}
    
}
