package com.ca.usm.billing.ContentEngine;
import com.ca.usm.asset.Asset;
import com.ca.usm.asset.FolderAsset;
import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.billing.BillingDB;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.Notes;
import com.ca.usm.billing.ServiceManager.Offerings;
import com.ca.usm.billing.ServiceManager.RateItem;
import com.ca.usm.billing.ServiceManager.RatePlan;
import com.ca.usm.billing.ServiceManager.Request;
import com.ca.usm.billing.ServiceManager.RequestItemForm;
import com.ca.usm.billing.ServiceManager.RequestValue;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.common.Account;
import com.ca.usm.common.CommonException;
import com.ca.usm.common.Tenant;
import com.ca.usm.contentInterface.IncorrectDataException;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.domain.catalog.service.ServiceOptionElementHelper;
import com.ca.usm.domain.catalog.service.ServiceOptionGroupHelper;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.integration.reservationmgr.ReservationManagerOperations;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.util.Util;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

public class CRequest extends CService
{
    private static final Log log = LogFactory.getLog(CRequest.class);

    public Object getRequestDefaults(String NspPath, String ObjectID, String p_AccountID)
    {
        if(log.isTraceEnabled())
            log.trace("In getRequestDefaults for p_AccountID:" + p_AccountID);

        Vector   content = new Vector();
        BillingDB billingDB = null;
        CommonDB  commonDB  = null;
        String accountID = "";
        String accLabel  = "";
        String userID = "";
        String tenantId = "";
        Account accObj = null;
        Tenant tenObj = null;
        LoggedInUser userObj = null;
        Hashtable info = new Hashtable();
        info.put("", "info");
        info.put("result", Integer.valueOf(1));

        try
        {

            billingDB = BillingManager.getBillingDB();
            commonDB  = CommonDB.getDB();

            userObj = this.getUserObj();
            userID = userObj.getUserID();

            //Verify whether the user has access rights to add a requests
            info.put("access_control", Request.accessControl(userObj,true));

            if(Util.isEmpty(p_AccountID))
            {
                accObj = userObj.getRequestAccount();
                if(accObj == null)
                {
                    if(log.isTraceEnabled())
                    {
                        log.trace("User, " + userID + ", does not have a request account associated to it.");
                        log.trace("Associating a Request Account for User, " + userID);
                    }
                  accObj = userObj.associateRequestAccount(userObj.getLoggedInTenantID());
                    
                }
                accountID = accObj.getAccountID();
                accLabel  = accObj.getLabel();
                if(log.isTraceEnabled())
                    log.trace("Request Account," + accLabel + " created for User, " + userID);
                       
                tenantId = userObj.getLoggedInTenantID();
            }
              else
              {
                  // Load the handle to the Account Object from passed p_AccountID
                  accountID = p_AccountID;
                  accObj  = Account.getAccount(accountID);
                  accLabel = accObj.getLabel();
                  tenantId = accObj.getTenantID();
              }
             info.put("account_id", accountID);
             info.put("user_id", userID);
             info.put("account_label", accLabel);
             info.put("tenant_id", tenantId);
            
             tenObj = TenantHelper.getTenant(tenantId);
             String tenantName = tenObj.getTenantName();
             info.put("tenant_name", tenantName);

             String parentTenantId = tenObj.getParentTenantID();
             if(parentTenantId == null) {
            	 // No parent tenant, fall back to the tenant itself.
            	 parentTenantId = tenantId;
             }
             info.put("parent_tenant_id", parentTenantId);           

             // Add the user address
             String userCommonName = userObj.getCommonName();
             info.put("user_cn", userCommonName);

             String [] userAddress = userObj.getAddress();
             int userAddrLen = userAddress.length;
             if(log.isDebugEnabled())
             {
                 log.debug("userAddress=" + Arrays.asList(userAddress));
                 log.debug("userAddrLen=" + userAddrLen);
             }

             String user_address = "user_address";

             for(int count = 0; userAddrLen > count; count++)
             {
                 String addressTag   = user_address +  (count+1);
                 String addressVal = userAddress[count];

                 if(log.isTraceEnabled())
                     log.trace("addressTag = " + addressTag + ", userAddrLen[" + count + "] = " + addressVal);

                 info.put(addressTag, addressVal);
             }

             String userCity = userObj.getCity();
             info.put("user_city", userCity);

             String userState = userObj.getState();
             info.put("user_state", userState);

             String userCountry = userObj.getCountry();
             info.put("user_country", userCountry);

             String userZip = userObj.getPostalCode();
             info.put("user_zipcode", userZip);

             info = addServiceDeskInfo(info);
            //Commiting the DB transactions
            billingDB.commit();
            commonDB.commit();
        }
        catch (Exception ex)
        {
        	log.error("CREQ0015",ex);
            if (billingDB != null) 
            {
                billingDB.rollback();
            }
            if (commonDB != null) 
            {
                commonDB.rollback();
            }
            info.put("result", Integer.valueOf(0));
            info.put("result_msg", ex.getMessage() == null ? "Error occured, please try again." : ex.getMessage());
        }

        content.add(info);
        if(log.isTraceEnabled())
            log.trace("Done getRequestDefaults");

        return content;
    }

    public Object cloneRequest(String NspPath, String ObjectID,
                            String p_RequestID, String newName)
                           throws IncorrectDataException
    {
        if(log.isTraceEnabled())
        {
            log.trace("In cloneRequest");
            log.trace("p_RequestID = " + p_RequestID);
        }

        BillingDB     billingDB = null;
        CommonDB      commonDB = null;
        Vector   content = new Vector();
        LoggedInUser   usrObj = null;
        Account        accObj = null;
        Request        reqObj = null;
        Request reqHeaderObj = null;
        Request newReqObj = null;
        int device = -1;

        String        sAccID = "";
        String        sAccLabel = "";

        Hashtable info = new Hashtable();
        info.put("", "info");

        Map<Integer, Integer> mapSubscriptions = new HashMap();

        try
        {
            billingDB = BillingManager.getBillingDB(BillingManager.getDomain());
            commonDB = CommonDB.getDB();
            usrObj = getUserObj();
            reqObj = Request.getRequest(Integer.parseInt(p_RequestID));
            reqHeaderObj = Request.getRequestHeader(reqObj, usrObj, true);
            
            //Clone requests
            if(!usrObj.hasAccessToRequest(reqObj)) {
                throw new CommonException(1, 
                        "You do not have access rights to clone this request, " + p_RequestID);
            }
            
            
            if(log.isTraceEnabled())
                log.trace("Ready to Clone Request...");

            newReqObj = new Request();
            //Clone the current request under the new name
            newReqObj.cloneRequest(usrObj, reqHeaderObj, newName);
            int iNewReqID = newReqObj.getRequestID();

            if(log.isTraceEnabled())
                log.trace("Done Processing Request; New Request ID = " + iNewReqID + " Ready to Process RequestItemForm...");
            RequestValue reqVal = null;
            Iterator itrRequestValue = null;
            itrRequestValue =  RequestValue.getRequestHeaderValues(
                                        Integer.parseInt(p_RequestID));
            while (itrRequestValue.hasNext())
            {
                reqVal = (RequestValue)itrRequestValue.next();
                String       sReqName = reqVal.getName();
                String       sReqValue = reqVal.getValue();
                int          iReqType = reqVal.getDataType();

                //Copy the RequestValue details...
                RequestValue newReqValueObj = new  RequestValue(iNewReqID);
                newReqValueObj.setName(sReqName);
                newReqValueObj.setValue(sReqValue);
                newReqValueObj.setDataType(iReqType);
                newReqValueObj.save();
            }

            if(log.isTraceEnabled())
                log.trace("Done Processing RequestValue...Ready to Process Subscription Details...");

            SubscriptionDetails newSDObj = null;
            String        sUserID = usrObj.getUserID();
            device = usrObj.getLoggedInDevice();
            accObj = Account.getAccount(newReqObj.getReqForAccountId());
            sAccID = accObj.getAccountID();
            sAccLabel = accObj.getLabel();
            String        sTenantID = accObj.getTenantID();
            Tenant        tenObj = TenantHelper.getTenant(sTenantID);
            String        sParentTenantID = tenObj.getParentTenantID();
            if(sParentTenantID == null) {
                // No parent tenant, fall back to the tenant itself.
                sParentTenantID = sTenantID;
            }

            SubscriptionDetails sdObj = null;
            StringBuffer        sqlQuery = new StringBuffer();
            sqlQuery.append("select distinct sd.* from ").append("usm_subscription_detail").append(" sd, ");
            sqlQuery.append("usm_offering").append(" offer, ");
            sqlQuery.append("usm_rate_plan").append(" rp, ");
            sqlQuery.append("usm_rate_definition").append(" rdf where sd.");
            sqlQuery.append("request_id").append("=").append(Integer.parseInt(p_RequestID));
            sqlQuery.append(" and sd.").append("status").append(" <> ").append(0);
            sqlQuery.append("  and ").append("rp.rate_plan_id = sd.rate_plan_id ").append(" and rp.status not in (")
                    .append(0).append(",").append(7).append(",")
                    .append(2).append(",").append(4).append(") and ");
            sqlQuery.append("offer.").append("offering_id = sd.offering_id ").append(" and offer.status not in (")
                    .append(0).append(",").append(7).append(",")
                    .append(2).append(",").append(4).append(") and ");
            sqlQuery.append("rdf.").append("item_id").append(" = ").append("sd.item_id ");
            sqlQuery.append(" and offer.selection_type !=").append(1);
            if(log.isDebugEnabled())
                log.debug("sqlQuery = " + sqlQuery);

            Iterator itrSubDetail = billingDB.executeQuery(sqlQuery.toString());
            Date currentSystemTime = Util.getTodayAsGMT();
            while (itrSubDetail.hasNext()) 
            {
                sdObj = (SubscriptionDetails) itrSubDetail.next();

                RateItem rateItem = ServiceOptionElementHelper.getRateItem(sdObj.getItemID());
                int itemStatus = rateItem.getStatus();
                int itemId = rateItem.getItemID();
                int changeItemId = rateItem.getChangeToItemID();
                
                String sText1 = sdObj.getText1();
                String sText2 = sdObj.getText2();
                String sText3 = sdObj.getText3();
                String sText4 = sdObj.getText4();
                String sText5 = sdObj.getText5();
                int sEnum1 = sdObj.getEnum1();
                int sEnum2 = sdObj.getEnum2();
                int sEnum3 = sdObj.getEnum3();
                double dNumeric1 = sdObj.getNumeric1();
                double dNumeric2 = sdObj.getNumeric2();
                String code = sdObj.getCode();
                
                boolean itemChanged = itemStatus == 0 && changeItemId != -1;
                if(itemChanged) {
                    // Identify latest item and its data
                    itemId = changeItemId;
                    rateItem = ServiceOptionElementHelper.getRateItem(itemId);
                    while(rateItem.getStatus() == 0) {
                        itemId = rateItem.getChangeToItemID();
                        rateItem = ServiceOptionElementHelper.getRateItem(itemId);                        
                    }
                        
                    sText1 = rateItem.getString("text_1");
                    sText2 = rateItem.getString("text_2");
                    sText3 = rateItem.getString("text_3");
                    sText4 = rateItem.getString("text_4");
                    sText5 = rateItem.getString("text_5");
                    sEnum1 = Integer.valueOf(rateItem.getEnum("enum_1").toString());
                    sEnum2 = Integer.valueOf(rateItem.getEnum("enum_2").toString());
                    sEnum3 = Integer.valueOf(rateItem.getEnum("enum_3").toString());
                    dNumeric1 = Double.valueOf(rateItem.getNumeric("numeric_1").toString());
                    dNumeric2 = Double.valueOf(rateItem.getNumeric("numeric_2").toString());
                    code = rateItem.getCode();
                }

                // Only changed or active items are copied
                if(itemChanged || itemStatus == 1) {

                    int offeringID = sdObj.getOfferingID();
                    int ratePlanID = sdObj.getRatePlanID();
                    Offerings offering = ServiceOfferingHelper.getOffering(offeringID);
                    RatePlan ratePlan = ServiceOptionGroupHelper.getRatePlan(ratePlanID, false);
    
                    if (offering.hasPermission(usrObj)
                            && ratePlan.hasPermission(ratePlanID, usrObj, offeringID)) 
                    {
                        newSDObj = new SubscriptionDetails();
                        //Copy the Subscription Details...
                        newSDObj.setLoggedInUserID(sUserID);
                        newSDObj.setLoggedInUserDevice(device);
                        newSDObj.setAccountNo(sAccID);
                        newSDObj.setAccountLabel(sAccLabel);
                        newSDObj.setDomain(usrObj.getLoggedInTenantID());
                        newSDObj.setParentDomain(sParentTenantID);
                        newSDObj.setOfferingID(sdObj.getOfferingID());
                        newSDObj.setRatePlanID(sdObj.getRatePlanID());
                        newSDObj.setItemID(itemId);
                        newSDObj.setStatus(100);
                        newSDObj.setSubscriptionType(sdObj.getSubscriptionType());
                        newSDObj.setInstanceName(sdObj.getInstanceName());
                        newSDObj.setRequestID(iNewReqID);
                        newSDObj.setSubscribedDate(currentSystemTime);
                        newSDObj.setChargeDate(currentSystemTime);
                        newSDObj.setLastChargeDate(currentSystemTime);
                        newSDObj.setTieredLastDate(currentSystemTime);
                        newSDObj.setCode(code);
                        newSDObj.setCharge(sdObj.getCharge());
                        newSDObj.setInstallments(sdObj.getInstallments());
                        newSDObj.setTieredItemID(-1);
                        
                        if (sText1 != null && sText1.length() > 0)  
                        { 
                            newSDObj.setText1(sText1);
                        }
                        if (sText2 != null && sText2.length() > 0)  
                        {        
                            newSDObj.setText2(sText2);
                        }
                        
                        if (sText3 != null && sText3.length() > 0)  
                        {        
                            newSDObj.setText3(sText3);
                        }
                        
                        if (sText4 != null && sText4.length() > 0)  
                        {        
                            newSDObj.setText4(sText4);
                        }
                        
                        if (sText5 != null && sText5.length() > 0)  
                        {        
                            newSDObj.setText5(sText5);
                        }
                        if (sdObj.getRateItemType() != 15 && Integer.toString(sEnum1) != null)  
                        {        
                            newSDObj.setEnum1(sEnum1);
                        }
                        if (Integer.toString(sEnum2) != null)  
                        {        
                            newSDObj.setEnum2(sEnum2);
                        }
                        if (Integer.toString(sEnum3) != null)  
                        {        
                            newSDObj.setEnum3(sEnum3);
                        }
                        newSDObj.setNumeric1(dNumeric1);
                        newSDObj.setNumeric2(dNumeric2);
                        newSDObj.setRequestType(sdObj.getRequestType());
                        newSDObj.setGroupID(sdObj.getGroupID());
                        newSDObj.setSDRow(sdObj.getSDRow());

                        newSDObj.save();
                        mapSubscriptions.put(sdObj.getID(), newSDObj.getID()); //For Asset subscription id copy

                        RequestItemForm frmVal = null;
                        Iterator        itrFormValue = null;
                        itrFormValue = RequestItemForm
                                        .getRequestHeaderValues(sdObj.getID());
                        // get reserve_form fields 
                        boolean reserveForm = false;
                        if(sdObj.getRateItemType() == 14 && sdObj.getEnum2() != -1)
                        {
                            SubscriptionDetails reservationSdObj = SubscriptionDetails
                                    .getSubscriptionDetails(sdObj.getEnum2());
                            RateItem reservationRateItem = reservationSdObj.getRateItem();
                            reserveForm = "1".equals(reservationRateItem.getString("text_3"));     
                        }
                        Map<String, Object> map  = RequestItemForm.getRequestItemMap(newSDObj.getID());
                        Map<String, String> passwordAttrVals = RequestItemForm.getFDFormIdAttrValMap(commonDB, (String)map.get("formId"),"password");
                        while (itrFormValue.hasNext()) 
                        {
                            frmVal = (RequestItemForm) itrFormValue.next();
    
                            String sFrmName = frmVal.getName();
                            String sFrmValue = frmVal.getValue();
                            if (reserveForm && sFrmName.equals("reservation_id")) {
                            	// for reserve_form, clear reservation_id for copy request
                                sFrmValue = "";
                            }
                            // Copy the RequestItemForm details...
                            RequestItemForm newFrmValueObj = new RequestItemForm(
                                            newSDObj.getID());
                            newFrmValueObj.setName(sFrmName);
                            newFrmValueObj.setValue(sFrmValue);
                            newFrmValueObj.save();
                            newFrmValueObj.postEvent((Map) map.get("formElements"), (String)map.get("domain"), ((Integer)map.get("request_id")).intValue(),sdObj.getID(), Boolean.valueOf(passwordAttrVals.get(sFrmName)).booleanValue());
                        }

                        if(log.isTraceEnabled())
                            log.trace("Done Processing RequestItemForm...Ready to Process Subscription Details...");

                    }
                }
            } //end of - while(itrSubDetail.hasNext()) 
           
            //Based on configuration settings, add notes
            String catalogBU = BillingConfig.getCatalogBusinessUnit(getTenantObj(), true);

            BillingConfig bc = new BillingConfig();
            //Get the Config value "include_notes_for_copy_request" for include notes or not?
            BillingConfigObject billCfgObj = bc.getBillingConfigObject(catalogBU, "request", "include_notes_for_copy_request");
            boolean allowCopyNotesforCopyRequest = false;
            if(billCfgObj != null)
            {
                allowCopyNotesforCopyRequest = billCfgObj.getValueAsBoolean();
            }
            info.put("include_notes_for_copy_request", allowCopyNotesforCopyRequest);
            
            if(allowCopyNotesforCopyRequest)
            {
               //Get existing notes of request to copy. 
               Vector notes = Notes.getNotes(5,reqObj.getRequestID(),-999,-999,-999);
               Notes note = null;
               Notes newNote = null;
               for(int i=0; i<notes.size(); i++)
               {                   
                   note = (Notes) notes.get(i);
                   //Skip Audit Message
                   if(note.getNoteType() != 9)
                   {    
                       //Copy Notes
                       newNote = new Notes();

                       //Set USM Resource ID
                       newNote.setSourceID(newReqObj.getRequestID());

                       //Set Account ID
                       newNote.setAccountId(note.getAccountId());

                       //Set Domain
                       newNote.setDomain(note.getDomain());

                       //Set Note Text Entered by the User
                       newNote.setNoteText(note.getNoteText());

                       //Set Note Type
                       newNote.setNoteType(note.getNoteType());

                       //R1
                       newNote.setRef1(note.getRef1());

                       if (note.getRef2() != -1 && (null != mapSubscriptions.get(note.getRef2())))
                       {
                           newNote.setRef2(mapSubscriptions.get(note.getRef2()));
                       }

                       newNote.setRef3(note.getRef3());

                       //Set Account Label
                       newNote.setAccountLabel(note.getAccountLabel());              

                       // Set Source Type
                       newNote.setSourceType(note.getSourceType());

                       //Set Status
                       newNote.setStatus(1);

                       // T1,T2,T3
                       newNote.setType1(note.getType1());
                       newNote.setType2(note.getType2());
                       newNote.setType3(note.getType3());
                       
                       newNote.setUserId(sUserID);
                       newNote.save();
                   }
               }  
            }
            
            //Based on configuration setting, attachments can be copied or not            
            billCfgObj = bc.getBillingConfigObject(catalogBU, "request", "include_attachments_for_copy_request");
            boolean allowCopyAttachmentsforCopyRequest =  false;
            if(billCfgObj != null)
            {
                allowCopyAttachmentsforCopyRequest = billCfgObj.getValueAsBoolean();
            }            
            info.put("include_attachments_for_copy_request", allowCopyAttachmentsforCopyRequest);

            billCfgObj = bc.getBillingConfigObject(catalogBU, "request", "request_details_link_for_emails");
            if ( billCfgObj != null  && !billCfgObj.getValue().equals("")) {
                info.put("hasrequestexternalurl", "true");
                info.put("requestexternalurl", billCfgObj.getValue());
            }

            if(log.isTraceEnabled())
                log.trace("allowCopyAttachmentsforCopyRequest" + allowCopyAttachmentsforCopyRequest);
            
            if(allowCopyAttachmentsforCopyRequest)
            {
               //Get Attachments from the request to clone 
               FolderAsset folderAsset = FolderAsset.getRoot(100, reqObj.getRequestID(), usrObj);
               FolderAsset folderAssetNew = FolderAsset.getRoot(100, newReqObj.getRequestID(), usrObj);
               Vector childs = folderAsset.getChildren(usrObj);
               Asset asset = null;
               Asset assetnew = null;
               for(int i=0; i<childs.size(); i++)
               {                   
                   asset = (Asset) childs.get(i);
                   if(!(asset.getObjectType() == 200)){
                       //Copy Attachments
                       assetnew = asset.copyTo(usrObj, folderAssetNew, asset.getName());
                       if (asset.getAssetSubscriptionId() != -1 && (null != mapSubscriptions.get(asset.getAssetSubscriptionId())))
                           assetnew.setAssetSubscriptionId(mapSubscriptions.get(asset.getAssetSubscriptionId()));
                       assetnew.save();
                   }
               }
               folderAssetNew.save();                
            }
           
            // Update Form Rate Items with RM Reservation IDs
            ReservationManagerOperations rm = new ReservationManagerOperations();
            rm.updateFormRateItemsWithRMReservationIDs(billingDB, iNewReqID);
            
            billingDB.commit();
            commonDB.commit();

            if(log.isTraceEnabled())
                log.trace("Done Processing Subscription Details...");

            return this.editRequest(NspPath, ObjectID, Integer.toString(iNewReqID));
        } 
        catch (IncorrectDataException ex)
        {
            throw new IncorrectDataException("Invalid Input data:" + p_RequestID);
        }
        catch (Exception ex)
        {
            log.error("CREQ0015",ex);
            if (billingDB != null) 
            {
                billingDB.rollback();
            }
            if (commonDB != null) 
            {
                commonDB.rollback();
            }
            info.put("result", Integer.valueOf(0));
            info.put("result_msg", ex.getMessage()==null?"Error occured, please try again.":ex.getMessage());
            content.add(info);
            return content;
        }
       
    }//end of Method - public Object cloneRequest();

}
