package com.ca.usm.billing.ContentEngine;

import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.DiscreteRequest;
import com.ca.usm.billing.ServiceManager.Request;
import com.ca.usm.common.Account;
import com.ca.usm.common.CommonException;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.util.Util;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.owasp.esapi.ESAPI;

/**
 * CContent Class for supporting request pending actions.
 */
public class CRequestPendingAction extends CRequest
{
    private static final Log log = LogFactory.getLog(CRequestPendingAction.class);
    
    /**
     * Save the request and update its pending action states
     * 
     * @param NspPath
     *            SessionID
     * @param ObjectID
     *            Content Engine Java class name
     * @param p_RequestData
     *            key-value data for database operation
     * @param p_RequestValuesData
     *            key-value data set for multiple rows of database operation
     * @param p_RequestValuesDataType
     *            type of key-value data set for multiple rows of database
     *            operation
     * @param p_listOfReassignmentTypeAndPendingActionInfo
     *            reassignment type and pending action info dataset, which
     *            contains KEY=Reassignment type, VALUE=Dataset (of pending
     *            action database row ids)
     * @return The Vector of values as below. content (content for parsing by the
     *         portal tier interface) result (integer) 1 - success, 0 - error
     */
    public Object updateReassignmentStates(
                           String NspPath,
                           String ObjectID,
                           String p_RequestData,  
                           String p_RequestValuesData, 
                           String p_RequestValuesDataType,
                           String p_listOfReassignmentTypeAndPendingActionInfo)
    {
      if( log.isTraceEnabled())
      {
        log.trace("In updateReassignmentStates...");
        log.trace("p_RequestData="+p_RequestData);
        log.trace("p_RequestValuesData="+p_RequestValuesData);
        log.trace("p_RequestValuesDataType="+p_RequestValuesDataType);
        log.trace("p_listOfReassignmentTypeAndPendingActionInfo="+p_listOfReassignmentTypeAndPendingActionInfo);
      }

        IDataSource db = null;

        Vector<Object> content = new Vector<Object>();

        Request reqHeader = null;
        LoggedInUser loggedInUserObj = null;
        Account accObj = null;
        String accId = "";
        String accLabel = "";
      int reqStatus = -1;
      boolean committed = false;

      Hashtable<String, Object> info = new Hashtable<String, Object>();
      info.put("", "info");
      // The result starts at 1. Both catch blocks overwrite it with 0 together with a code and
      // message.
      info.put("result", 1);
      
      try
        {
            db = BillingManager.getBillingDB(BillingManager.getDomain());
            loggedInUserObj = this.getUserObj();
            String userID = loggedInUserObj.getUserID();
            info.put("user_id", userID);
            
            //
            // Extract request ID for new request or 
            // update an existing request
            //
      Properties propsL2Data = Util.convertStringDataToProperties(p_RequestData);
            // Only the first value under "request_id" is used. A missing key or a non-numeric ID
            // fails here or at Integer.valueOf and is reported through the generic catch as result
            // 0.
            String requestId = ((Vector)propsL2Data.get("request_id")).elementAt(0).toString();
            info.put("request_id", Integer.valueOf(requestId));
            
            //
            // Check request does exist
            //
            Request reqObj = Request.getRequest(Integer.parseInt(requestId));
            if (reqObj == null)
      {
                // Code 2 and this message reach the client as result_code and result_msg through
                // the CommonException catch.
                throw new CommonException(2,"Request, " + requestId + ", does not exist");
            }
            
            //
            // Lock request from concurrent update
            // by other user
            //
            log.trace("User, " + userID + ", trying to lock request: " + requestId);
            // This update changes nothing but takes a row lock on the request, held until the
            // commit or rollback below. Concurrent saves of the same request therefore run one at
            // a time. It must stay ahead of the access check and saveRequest so both see the
            // locked state.
            db.executeUpdate("update usm_request set status=status where request_id=" + requestId);
            log.trace("User, " + userID + ", locks request: " + requestId);
                        
            //
            // Check for user's access to this request
            //
            Request.accessControl(loggedInUserObj, reqObj,true);
      
            // The status is read before saveRequest runs. The is_discrete_allowed flag further
            // down is therefore computed from the pre-save status.
            reqStatus = reqObj.getStatus();
            
            if(log.isTraceEnabled()) 
            {
                log.trace("reqStatus="+reqStatus);
            }
            
            //
            // Save Request Header (ID is passed from client side)
            //
          reqObj = Request.saveRequest(loggedInUserObj, p_RequestData,p_RequestValuesData,p_RequestValuesDataType);
          
              
            // Maps pending action row ID to reassignment type. A row ID listed under more than one
            // type keeps the type parsed last.
            Hashtable<String, String> reassignmentTypeAndPendingActionHT = new Hashtable<String, String>();
            
            //
            // For storing the name-value mapping
            //
            String nameValues = "";
            
            Vector<String> args = Util.getArgs(p_listOfReassignmentTypeAndPendingActionInfo); 
            log.trace("args="+args.toString());
                 Iterator<String> argsIter = args.iterator();
                 while( argsIter.hasNext()) 
               {
                     nameValues = argsIter.next();
                     
                     //
                     // Assuming nested structure, reassignment type is the outer loop
                     // and each is associated with a pending action.
                     //
                 Vector<String> subArgs = Util.getSubArgs(nameValues);
                   
                     log.trace("subArgs="+subArgs.toString());
                         Iterator<String> subArgsIter = subArgs.iterator();
                     
                         //
                       // For storing the outer loop information, reassignment type.
                       //
                     String reassignmentType = "";
                       
                     //
                       // For storing the inner loop information, pending actions details.
                       //
                     Vector<String> pendingActionInfoVec = null;
                       
                     //
                       // For storing individual pending action ID/DB row ID.
                       //
                       String pendingActionDBRowID = "";
                       
                       Iterator<String> pendingActionInfoItr = null;
                       
                       // Each sub-argument is "type=rowId,rowId..." in form: the name is the
                       // reassignment type and the values are the pending action row IDs it
                       // applies to.
                       while( subArgsIter.hasNext()) 
                       {
                         nameValues = subArgsIter.next();
                         reassignmentType =  Util.getArgName(nameValues);
                         pendingActionInfoVec = Util.getArgValues(nameValues);
                         
                         if(log.isTraceEnabled()) 
                         {
                             log.trace("nameValues="+nameValues);
                             log.trace("reassignmentType="+reassignmentType);
                             log.trace("pendingActionInfoVec="+pendingActionInfoVec.toString());
                         }
                         
                         pendingActionInfoItr =  pendingActionInfoVec.iterator();
                         while ( pendingActionInfoItr.hasNext()) 
                       {
                         pendingActionDBRowID = pendingActionInfoItr.next();
                         reassignmentTypeAndPendingActionHT.put(pendingActionDBRowID, reassignmentType);
                         
                         log.trace("reassignmentTypeAndPendingActionHT="+reassignmentTypeAndPendingActionHT.toString());
                       }
                     }
                 }
                     
            //
            // Now parsing complete, invoke the pending action class to update pending action statuses.
            //
            reqObj.managePendingActions(loggedInUserObj, reassignmentTypeAndPendingActionHT);
          
            //
            // Commit all the changes
            //
            db.commit();
            committed = true;
            
            //
            // Return Request Header
            //
            reqHeader = Request.getRequestHeader(reqObj.getRequestID(), loggedInUserObj,true);
            // Response order is header, items, notes, form data, and info last. The portal tier
            // reads content by position.
            content.addElement(reqHeader);
                        
            //
            // Fetch Request Items List
            //
            Vector<?> vecSelectedItems = getRequestItems(reqObj);
            content.addElement(vecSelectedItems);
            
          //
          // Fetch Request Notes
          //
          int requestID = reqObj.getRequestID();
          
          content.addElement(getRequestNotes(NspPath,ObjectID,Integer.toString(requestID),"","","")); 

          //
          // Add Request Attachment count and valid extensions that are allowed as attachments
          //
          info.put("attachment_count", getRequestAttachmentCount(requestID));
          info.put("valid_extensions_as_attachments", ESAPI.securityConfiguration().getAllowedFileExtensions().toString());
                        
            //
            // Fetch Account Info
            //
            accObj = loggedInUserObj.getRequestAccount();
            if (accObj != null)
      {
                accId = accObj.getAccountID();
                accLabel = accObj.getLabel();
            }
            else
      {
                log.debug("User, " + userID + ", does not have an Account associated to it.");
            }
            info.put("account_id", accId);
            info.put("account_label", accLabel);
            
            //
            // Fetch Tenant Info
            //
            String tenantId = loggedInUserObj.getLoggedInTenantID();
            info.put("tenant_id", tenantId);
            
            Tenant tenObj = loggedInUserObj.getLoggedInTenant();
            String tenantName = tenObj.getTenantName();
            info.put("tenant_name", tenantName);
            
            String parentTenantId = tenObj.getParentTenantID();
            if(parentTenantId ==null)
            {
                // A top-level tenant has no parent, so it is reported as its own parent.
                parentTenantId = tenantId;  // This is for Top level Tenants
            }
            info.put("parent_tenant_id", parentTenantId);
            
            // 
            // Fetch default show_service_detail_on_approval_ui
            //
            String catalogBU = BillingConfig.getCatalogBusinessUnit(getTenantObj(), true);
            BillingConfig bc = new BillingConfig();
            BillingConfigObject billCfgObj = bc.getBillingConfigObject(catalogBU, "request", "default_show_service_detail_on_approval_ui");
            boolean defaultShowSvcDetailsOnApprovalUI = false;
            // A missing config entry means false.
            if(null != billCfgObj)
            {
            	defaultShowSvcDetailsOnApprovalUI = billCfgObj.getValueAsBoolean();
            }
            // This flag is sent as a Boolean. The row-level flags below are sent as the strings
            // "true" or "false".
            info.put("default_show_service_detail_on_approval_ui",defaultShowSvcDetailsOnApprovalUI);

            //
            // checks to generate a default info for is_perform_action_allowed, is_discrete_allowed,
            // and discrete_status
            //
            Tenant reqTenant = TenantHelper.getTenant(reqObj.getDomain());
            info.put("is_perform_action_allowed", String.valueOf(DiscreteRequest.isPerformActionAllowed(reqTenant)));
            info.put("is_discrete_allowed", String.valueOf(DiscreteRequest.isDiscreteRequestAllowed(reqTenant, reqStatus)));
            info.put("discrete_status", String.valueOf(DiscreteRequest.getDiscreteStatus(reqTenant)));
            
            //
            // Show row-level notes and attachments depending on the "allow_row_level_notes" and "allow_row_level_attachments" request configuration
            //
            catalogBU = BillingConfig.getCatalogBusinessUnit(getTenantObj(), true);
            bc = new BillingConfig();
            billCfgObj = bc.getBillingConfigObject(catalogBU, "request", "allow_row_level_notes");
            boolean allowRowLevelNotes = false;
            if(null != billCfgObj)
            {
            	allowRowLevelNotes = billCfgObj.getValueAsBoolean();
            }
            info.put("allow_row_level_notes", new Boolean(allowRowLevelNotes).toString());

            billCfgObj = bc.getBillingConfigObject(catalogBU, "request", "allow_row_level_attachments");
            boolean allowRowLevelAttachments = false;
            if(null != billCfgObj)
            {
            	allowRowLevelAttachments = billCfgObj.getValueAsBoolean();
            }
            info.put("allow_row_level_attachments", new Boolean(allowRowLevelAttachments).toString());
            
          //
          // Service Desk info
          //
          info = CRequest.addServiceDeskInfo(info);
          
          //
          // Fill Form
          //
        	content.addElement(getFDFormData(null, getUserObj(), getTenantObj(), reqObj, true));
        	
        }
      catch (CommonException commonEx)
      {
        log.error("CREQ0016", commonEx);
          if (db != null)
          {
            db.rollback();
          }

          // Send exception message to the userClientTierInterface.
          info.put("result", 0);
          // A CommonException passes its own code and message to the client. Any other exception
          // gets code 0 and a generic message followed by the exception text.
          info.put("result_code", commonEx.getExceptionCode());
          info.put("result_msg", committed
              ? "Request was saved, but its details could not be loaded. Error: " + commonEx.getMessage()
              : commonEx.getMessage());

      }
      catch (Exception ex)
      {
        log.error("CREQ0016", ex);
          if (db != null)
          {
            db.rollback();
          }
        info.put("result", 0);
        info.put("result_code", 0);
        info.put("result_msg", committed
            ? "Request was saved, but its details could not be loaded. Error: " + ex.getMessage()
            : "Unable to save request, please try again. Error: " + ex.getMessage());
        }
      content.addElement(info);
    
      if( log.isTraceEnabled())
      {
        log.trace("Done updateLinetItemStatus");
      }
        return content;
    }
}
