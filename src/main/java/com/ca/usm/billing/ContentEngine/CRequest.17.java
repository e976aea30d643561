package com.ca.usm.billing.ContentEngine;

import com.ca.usm.billing.AccountManager.SendException;
import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.EmailRequest;
import com.ca.usm.billing.ServiceManager.OfferingSLA;
import com.ca.usm.billing.ServiceManager.Offerings;
import com.ca.usm.billing.ServiceManager.Request;
import com.ca.usm.billing.ServiceManager.ServiceRequestDelegation;
import com.ca.usm.common.CommonException;
import com.ca.usm.common.ContentEngine.CMessage;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.slaprocessor.calendar.dao.SLACalendarDao;
import com.ca.usm.slaprocessor.dao.SLADefinitionDao;
import com.ca.usm.system.SpringApplicationContext;
import com.ca.usm.user.CatalogContextUser;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.User;
import com.ca.usm.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.internet.AddressException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handler for request pages and request email; each public method answers the UI with a Vector,
 * and a Hashtable whose empty key holds a type tag ("info", "INFO", "SDESK") marks the status row.
 */
public class CRequest extends CService 
{
  private static final Log log = LogFactory.getLog(CRequest.class);
  
  /**
   * Returns a one-element vector holding the request, enriched with contact emails, names and the
   * resolved email configuration; the vector is empty if any failure other than CommonException
   * occurs.
   */
  public Object getRequestEmail(String NspPath, String ObjectID, String requestId, String emailVersion) throws CommonException
  {
    if ( log.isTraceEnabled() )
    {
      log.trace("In getRequestEmail...");
      log.trace("RequestID:" + requestId);
    }
    
    Vector<  Vector<Request> > content = new Vector< Vector<Request> >();
    Vector<Request> reqEmail = new Vector<Request>();
    Request reqObj = null;
    
    try
    {
      reqObj = Request.getRequest(Integer.parseInt(requestId));
      // A missing request gets the same access-denied error as a forbidden one. The null test
      // comes first, so hasAccessToRequest never receives null.
      if(reqObj==null || !getUserObj().hasAccessToRequest(reqObj))
      {
        throw new CommonException(1, "You do not have access rights to email this request, " + requestId);
      }
      if (reqObj!=null)
      {
        LoggedInUser loggedInUsrObj = null;
        loggedInUsrObj = getUserObj();
        
        EmailRequest mail = new EmailRequest();
        Hashtable<String, String> requestConfig = (Hashtable<String, String>)mail.getRequestEmail(reqObj,loggedInUsrObj);
        
        // These values may be the keywords "request_by" or "request_for"; the contact loop below
        // replaces a keyword with that user's address. If no contact row matches, the keyword
        // stays in the configuration.
        String bcc=requestConfig.get("bcc");
        String cc=requestConfig.get("cc");
        String to=requestConfig.get("to");
        
        reqObj.add("confirmMessage", "false");
        
        // One query covers both accounts. The two checks below are independent rather than
        // else-branches, so when requester and beneficiary share an account, one row fills both
        // keys.
        String query = " select account_id, email from usm_account where account_id in (?,?)";
        
        IDataSource db = BillingManager.getBillingDB("");
        Iterator<?> iter = db.executeQuery(query, new Object [] {reqObj.getReqForAccountId(),reqObj.getReqByAccountId()});
        DBObject dbObj = null;
        
        while (iter.hasNext())
        {
          dbObj = (DBObject) iter.next();
          if(reqObj.getReqForAccountId().equals(dbObj.getString("account_id")))
          {
            reqObj.add("req_for_account_email", dbObj.getString("email"));
          }
          if(reqObj.getReqByAccountId().equals(dbObj.getString("account_id")))
          {
            reqObj.add("req_by_account_email", dbObj.getString("email"));
          }
        }
        
        query=null;
        db=null;
        
        query = " select first_name, last_name, userid, email_address from ca_contact where userid in (?,?)";
      
        db = BillingManager.getBillingDB("");
        iter = db.executeQuery(query, new Object [] {reqObj.getReqByUserId(),reqObj.getReqForUserId()});
        
        while (iter.hasNext())
        {
          dbObj = (DBObject) iter.next();
          log.debug("iter.next()"+dbObj.toString());
          // All four checks run on every row, so a user who both requested and is the beneficiary
          // fills both the "by" and "for" keys from a single row.
          if(reqObj.getReqByUserId().equals(dbObj.getString("userid")))
          {
            reqObj.add("req_by_user_email", dbObj.getString("email_address"));
            if(bcc!=null && bcc.equals("request_by"))
              requestConfig.put("bcc",dbObj.getString("email_address"));
            if(cc!=null && cc.equals("request_by"))
              requestConfig.put("cc",dbObj.getString("email_address"));
            if(to!=null && to.equals("request_by"))
              requestConfig.put("to",dbObj.getString("email_address"));
          }
          if(reqObj.getReqForUserId().equals(dbObj.getString("userid")))
          {
            reqObj.add("req_for_user_email", dbObj.getString("email_address"));
            if(bcc!=null && bcc.equals("request_for"))
              requestConfig.put("bcc",dbObj.getString("email_address"));
            if(cc!=null && cc.equals("request_for"))
              requestConfig.put("cc",dbObj.getString("email_address"));
            if(to!=null && to.equals("request_for"))
              requestConfig.put("to",dbObj.getString("email_address"));
          }
          if(reqObj.getReqByUserId().equals(dbObj.getString("userid")))
          {
            reqObj.add("req_by_user_name", dbObj.getString("last_name") + "," + dbObj.getString("first_name"));
          }
          if(reqObj.getReqForUserId().equals(dbObj.getString("userid")))
          {
            reqObj.add("req_for_user_name", dbObj.getString("last_name") + "," + dbObj.getString("first_name"));
          }
        }
        
        reqObj.add("request_email_config",requestConfig);
        // The caller's email version is passed through unchanged under the key "email".
        reqObj.add("email",emailVersion);
        reqEmail.add(reqObj);
        content.add(reqEmail);
      }
    }
    catch(SendException ex)
    {
        log.debug("Send Exception Occured:"+ex);
        reqObj = null;
    }
    catch (CommonException e)
    {
        // Every CommonException raised in the try block, including any from the lookups, reaches
        // the caller as this access-denied message.
        throw new CommonException(1, "You do not have access rights to email this request, " + requestId);
    }
    catch(Exception ex)
    {
        log.debug("Exception in Getting Request Object:"+ex);
        reqObj = null;
    }
    
    log.trace("Request Object:"+reqEmail);
    return reqEmail;
  }
  
  /**
   * Returns [request, form data, status], or [request, status] on failure; the status row's
   * "email" value is "success", "emailincorrect", "addressincorrect", "msgincorrect",
   * "ioincorrect" or "fail".
   */
  public Object sendRequestEmail(String NspPath, String ObjectID, String guiNode, String requestId, String format, String snapshot, String emailFrom, String emailTo, String emailCc, String emailBcc, String emailSub, String emailMessage, String emailVersion, String locale)
  {
    Vector<Object> content = new Vector<Object>();
    Hashtable<String,Object> info = new Hashtable<String,Object>();
    EmailRequest email = new EmailRequest();
    info.put("","info");
    String emailFromName = "";
    
    try 
    {
      Request reqObj = Request.getRequest(Integer.parseInt(requestId));
      content.add(reqObj);
      
      if(!getUserObj().hasAccessToRequest(reqObj))
      {
        throw new CommonException(1, "You do not have access rights to email this request, " + requestId);
      }
      
      LoggedInUser loggedInUsrObj = null;
      loggedInUsrObj = getUserObj();
      
      // Request details are included only when snapshot is "yes" in any case; null means no.
      boolean includeRequestDetails = ((snapshot!=null) && snapshot.equalsIgnoreCase("yes"));
      
      String emailFromUserId = loggedInUsrObj.getUserID();
      EmailRequest mail = new EmailRequest();
      Hashtable<String, String> requestConfig = (Hashtable<String, String>) mail.getRequestEmail(reqObj,loggedInUsrObj);
      String emailFrom_Config=requestConfig.get("from");
      
      Map<String,String> mailData = email.getMailData(reqObj, emailFrom_Config, emailFromName, emailFromUserId, emailTo, emailCc, emailBcc, emailSub, emailMessage);
      
      emailFrom = email.getFromConfiguration(reqObj.getDomain(), "email_option_1_from_address");
      
      // Request data uses the snapshot flag before it is widened below, so the format affects only
      // the message body.
      Map<String,String> requestData = email.getRequestData(reqObj, -1, includeRequestDetails);
      mailData.putAll(requestData);
      
      // Any format other than html always includes request details in the body.
      includeRequestDetails = includeRequestDetails || !format.equalsIgnoreCase("html");
      emailMessage = email.getEmailMessage(reqObj, -1, includeRequestDetails, emailMessage);
      
      content.add(getFDFormData(null, loggedInUsrObj, loggedInUsrObj.getLoggedInTenant(), reqObj, true));
      
      // This runs after putAll, so the body built here overrides any body value from the request
      // data.
      mailData.put("email_option_5_body", emailMessage.toString());
      
      email.sendRequestEmail(mailData);
      email.Uninitialize();
    }
    catch(SendFailedException se)
    {
      log.debug("EmailRequest Was not Send due to incorrect Address:"+se); 
      info.put("invalid_email_user", se.getMessage());
      info.put("email","emailincorrect");
      content.add(info);
      email.Uninitialize();
      
      return content;
    }
    catch(AddressException ae)
    {
      info.put("invalid_email_user",ae.getMessage());
      info.put("email","addressincorrect");
      content.add(info);
      
      return content;
    }
    catch(MessagingException me)
    {
      info.put("email","msgincorrect");
      content.add(info);
      email.Uninitialize();
      
      return content;
    }
    catch(IOException ie)
    {
      info.put("email","ioincorrect");
      content.add(info);
      email.Uninitialize();
      
      return content;
    }
    catch(Exception ex)
    {
      log.debug("Exception in Request EmailRequest Client:"+ex); 
      info.put("email","fail");
      content.add(info);
      email.Uninitialize();
      
      return content;
    }
    
    info.put("email","success");
    content.add(info);
    
    return content;
  }
  
  /**
   * On failure the vector is returned empty rather than throwing.
   */
  public Object getPrimaryServiceDesk(String NspPath, String ObjectID)
  {
      log.trace("getPrimaryServiceDesk");
  
      IDataSource db = null;
      Vector<Object> content = new Vector<Object>();
      Hashtable<String,Object> info = new Hashtable<String,Object>();
      info.put("","info");
      
      try
      {
          db = BillingManager.getBillingDB(BillingManager.getDomain());
          
          info = addServiceDeskInfo(db, info);
          
          content.addElement(info);
      }
      catch(Exception ex)
      {
          log.error("CREQ0015",ex);
      }
      
      return content;
  }
  
  /**
   * The result is [service desk info, counts]; an exception leaves whatever was added before it.
   */
  public Object getScoreboardCountInfo(String NspPath, String ObjectID)
  {
      log.trace("getScoreboardCountInfo");
  
      IDataSource db = null;
      Vector<Object> content = new Vector<Object>();
      Hashtable<String,Object> sdesk_info = new Hashtable<String,Object>();
      sdesk_info.put("", "SDESK");
      
      try
      {
        db = BillingManager.getBillingDB(BillingManager.getDomain());
        
        sdesk_info = addServiceDeskInfo(db, sdesk_info);
        
        content.addElement(sdesk_info);
        content.addElement( getCount(NspPath,ObjectID) );
      }
      catch(Exception ex)
      {
          log.error("CREQ0015",ex);
      }
      
      return content;
  }
  
  public Object getOfferingSLA(String NspPath, String ObjectID, String sOfferingID, String sItemID, String ignore)
  {
      log.trace("In getOfferingSLA");
      
      Vector<Object> content = new Vector<Object>();
      
      try
      {
          // Every element here is an OfferingSLA; the loop below casts each one and adds a flag
          // saying whether an instance exists for its definition.
          content = OfferingSLA.getOfferingSLA(Integer.parseInt(sOfferingID), Integer.parseInt(sItemID));
          SLADefinitionDao defDao = (SLADefinitionDao) SpringApplicationContext.getBean("SLADefinitionDaoImpl");
          SLACalendarDao cDao = (SLACalendarDao) SpringApplicationContext.getBean("slaCalendarDaoImpl");
          
          for (Object o : content)
          {
              OfferingSLA osla = (OfferingSLA) o;
              osla.add("is_instance_exist", defDao.isInstanceExist(osla.getOfferingSLADefId()));
          }
          
          Offerings o = ServiceOfferingHelper.getOffering(sOfferingID);
          String bhId = o.getSLAEffectiveBusinessHourId();
          String calId = o.getSLAEffectiveCalendarId();
          String bhName = "";
          String calName = "";
          
          if ( bhId != "" )
          {
              bhName = cDao.getCalenarById(bhId).getCalendarName();
          }
          
          if ( calId != "" )
          {
              calName = cDao.getCalenarById(calId).getCalendarName();
          }
          
          Hashtable<String,String> info = new Hashtable<String,String>();
          info.put("", "info");
          info.put("offeringID",sOfferingID);
          info.put("itemID",sItemID);
          info.put("calendarName", calName);
          info.put("businessHourName", bhName);
          
          // The calendar-name row is always appended after the SLA rows.
          content.add(info);
      }
      catch(Exception ex)
      {
          log.error("CREQ0005",ex);
          // An exception returns the SLA rows gathered so far, possibly without the trailing info
          // row.
          return content;
      } 
      
      log.trace("Done getOfferingSLA");
      return content;
  }
    
  public Object saveOfferingSLA(String NspPath, String ObjectID, String sOfferingID, String sItemID, String sSLA)
  {
      log.trace("In saveOfferingSLA");
      
      Vector<Object> content = new Vector<Object>();
      Hashtable<String,String> info = new Hashtable<String,String>();
      info.put("","info");
      
      try
      {
          // The SLA is saved before the offering is stamped. If the offering save fails, the
          // result is returnCode "1" even though the SLA is already stored.
          OfferingSLA.saveOfferingSLA(Integer.parseInt(sOfferingID), Integer.parseInt(sItemID), sSLA);
          
          Offerings offs = ServiceOfferingHelper.getOffering(sOfferingID);
          offs.setLastModified(Util.getTodayAsGMT());
          offs.save();          
      }
      catch(Exception ex)
      {
          log.error("CREQ0005",ex);
          info.put("returnCode","1");
          content.add(info);
          
          return content;
      }
      
      log.trace("Done saveOfferingSLA");
      info.put("returnCode","0");
      content.add(info);
      return content;
  }
  
  /**
   * With delegation enabled and the logged-in user as requester, this switches the catalog context
   * to the request's context user: the beneficiary for context type "1", otherwise the requester.
   * It switches only when the context differs, then shows the default first bucket.
   */
  public Object getWebStore(String NspPath, String ObjectID, String p_RequestID) throws Exception
  {
      int reqID=Integer.parseInt(p_RequestID);
      Request reqObj = Request.getRequest(reqID);

      LoggedInUser loggedInUserObj = getUserObj();
          
      boolean enableServiceRequestDelegation = ServiceRequestDelegation.isEnabled(loggedInUserObj.getLoggedInTenant());
      if(loggedInUserObj.getUserID().equals(reqObj.getReqByUserId()) && enableServiceRequestDelegation)
      {
        if(reqObj.getContextType().equals("1"))
        {
          if(!CatalogContextUser.getContextUserId(loggedInUserObj).equals(reqObj.getReqForUserId()))
          {
              CatalogContextUser.changeContext(loggedInUserObj, reqObj.getReqForUserId());
          }
        }
        else
        {
          if(!CatalogContextUser.getContextUserId(loggedInUserObj).equals(reqObj.getReqByUserId()))
               CatalogContextUser.changeContext(loggedInUserObj, reqObj.getReqByUserId());
        }
      }
      return getWebStore(NspPath,ObjectID);
  }
  
  public Object getWebStore(String NspPath, String ObjectID) throws Exception
  {
      return getWebStore(NspPath, ObjectID, "0", "");
  }
  
  /**
   * Element order is what the UI reads: columns config, info, catalog tree, featured offerings,
   * user, optional counts, delegation details. The counts appear only when the home page shows
   * request info, so the delegation details sit at index 5 or 6. An exception returns the elements
   * added so far.
   */
  public Object getWebStore(String NspPath, String ObjectID, String bktNum, String bktSize) throws Exception
  {
      log.trace("In getWebStore...");
      
      Vector<Object> content = new Vector<Object>();
      Hashtable<String,Object> info = new Hashtable<String,Object>();
      info.put("", "INFO");
      
      try
      {
        LoggedInUser loggedInUsrObj = getUserObj();
        
        String catalogBU = BillingConfig.getCatalogBusinessUnit(getTenantObj(), true);
        BillingConfig bc = new BillingConfig();
        BillingConfigObject billCfgObj = bc.getBillingConfigObject(catalogBU, "request", "show_folder_icons_on_browse_catalog");
        // When the setting is absent, folder icons default to shown.
        boolean showFolderIconsOnBrowse = true;
        if(billCfgObj != null)
          showFolderIconsOnBrowse = billCfgObj.getValueAsBoolean();
        info.put("show_folder_icons_on_browse_catalog", showFolderIconsOnBrowse);
        
        billCfgObj = bc.getBillingConfigObject(catalogBU, "request", "req_home_page_show_request_info");
        boolean showRequestInfoOnHomeUI = false;
        String sGrantedRoles = billCfgObj.getValue();
        Vector<String> vecGrantedRoles = Util.getArgs(sGrantedRoles);
        log.debug("Allowable Roles Vector for: req_home_page_show_request_info - " + vecGrantedRoles.toString());
        
        List<?> roles = loggedInUsrObj.getLoggedInRoles();
        Iterator<?> i = roles.iterator();
        while(i.hasNext())
        {
          // Roles are lowercased before comparison, so configured role names must be lowercase to
          // match. Any single match grants access.
          String role = ((String)i.next()).toLowerCase();
          log.debug(" Checking Role: " + role);
          if (vecGrantedRoles.contains(role)) {
            showRequestInfoOnHomeUI = true;
            log.debug(" Role: " + role + " is granted for req_home_page_show_request_info");
          }
        }
        info.put("req_home_page_show_request_info", showRequestInfoOnHomeUI);
        
        info.put("access_view_warning_request", getAccessStatus("viewwarning"));
        info.put("access_push_through_request", getAccessStatus("pushthrough"));
        
        billCfgObj = bc.getBillingConfigObject(catalogBU, "request", "default_layout");
        String reqLayout = billCfgObj.getValue();
        info.put("default_layout", reqLayout);
        
        // Get recent requests list
        content.add( Request.getListPageColumnsConfig(loggedInUsrObj, catalogBU, "recent_request", bktNum, bktSize, "", "") );
        
        // Get the news messages
        CMessage cMessage = new CMessage();
        cMessage.setContext(getContext());
        info.put("messages",cMessage.getNewsMessages("10", "1"));
        
        // The recent-days setting is sent only for layouts "1" and "3".
        if(reqLayout.equals("1")||reqLayout.equals("3"))
        {
          billCfgObj = bc.getBillingConfigObject(catalogBU, "request", "recent_requests_days");
          info.put("recent_requests_days", billCfgObj.getValue());
        }
        
        // Root folder of the catalog, created if missing
        Offerings rootOffrObj = ServiceOfferingHelper.getRootOffering(catalogBU); 
        // The first browse of a business unit without a root folder creates one.
        if (rootOffrObj == null) {
          rootOffrObj = ServiceOfferingHelper.createRootOffering(catalogBU);
        }
        
        int folderID = rootOffrObj.getOfferingID();
        
        Hashtable<String, Object> currentFolderHT = new Hashtable<String, Object>();
        currentFolderHT.put("id", folderID);
        currentFolderHT.put("name", rootOffrObj.getOfferingName());
        currentFolderHT.put("link", rootOffrObj.getInfoLink());
        currentFolderHT.put("description", rootOffrObj.getDescription());
        
        info.put("CURRENT_FOLDER", currentFolderHT);

        // Populate all vectors        
        content.addElement(info);

        // Browse Catalog
        content.addElement(browseCatalog(rootOffrObj, 2));

        // Featured Vector
        content.addElement(getMyFeaturedOfferings(CatalogContextUser.getContextUser(loggedInUsrObj), rootOffrObj, true));
        
        // Put on the LoggedInUser Object      
        content.addElement(loggedInUsrObj);
        
        // Get the request counts
        if(showRequestInfoOnHomeUI)
        content.addElement(getCount(NspPath,ObjectID));
        
        content.addElement(getServiceRequestDetails());
      }
      catch(Exception ex)
      {
        log.error("CREQ0015",ex);
      }
      
      return content;
  }
  
  /**
   * Builds the list of users who delegated to the logged-in user, with a CanAddRequest flag for
   * each.
   */
  private Hashtable<String, Object> getServiceRequestDetails(){

	  	boolean canloggedInUserAddRequest = false;
		LoggedInUser loggedInUsrObj = getUserObj();
		String loggedInUserBU = getUserObj().getLoggedInTenantID();
		ArrayList<String> serReqDelUserIdList = loggedInUsrObj.getSerReqDelegators(loggedInUsrObj.getLoggedInTenantID());
		Vector<Object> serReqDelUserIdVec = new Vector<Object>();
		Hashtable<String, Object> serReqDelUserIdHT = new Hashtable<String, Object>();
		
	    String catalogBU = BillingConfig.getCatalogBusinessUnit(loggedInUsrObj.getLoggedInTenant(), true);
	    BillingConfig bc = new BillingConfig();
	    Map<?,?> bcoHT = bc.queryBillingConfigObjects(catalogBU, "request");
	    // Config keys take the form "<catalogBU>.request.<name>"; for business unit "7" this gives
	    // "7.request.access_control_1_add_request".
	    String bcoID = catalogBU + "." + "request" + ".";
	    BillingConfigObject bco = (BillingConfigObject)bcoHT.get(bcoID + "access_control_1_add_request");
	    Vector<String> rolesForAddReqVec = Util.getArgs(bco.getValue());
	    
		User tmp = null;
		Hashtable<String,String> userDetails = null;
		Hashtable<String,Object> delegator = null;
		if( serReqDelUserIdList != null && !serReqDelUserIdList.isEmpty()){
			for(String serReqDelId : serReqDelUserIdList){
				// The flag is reset for every delegator so one grant does not carry over to the
				// next.
				canloggedInUserAddRequest = false;
				if(!Util.isEmpty(serReqDelId)){
					try {
						tmp=ContactHelper.getUser(serReqDelId);
						userDetails = new Hashtable<String,String>();
						delegator = new Hashtable<String,Object>();
						userDetails.put("UserID", tmp.getUserID());
						userDetails.put("CommonName", tmp.getCommonName());
						
						// Unlike the home-page role check, this role is compared without
						// lowercasing.
						String delegatorRole = tmp.getRoleInDomain(loggedInUserBU);
						if(rolesForAddReqVec.contains(delegatorRole)){
							canloggedInUserAddRequest = true;
						}

						userDetails.put("CanAddRequest", String.valueOf(canloggedInUserAddRequest));
						delegator.put("Delegator", userDetails);
						serReqDelUserIdVec.addElement(delegator);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		boolean enableServiceRequestDelegation = ServiceRequestDelegation.isEnabled(loggedInUsrObj.getLoggedInTenant());
		if(enableServiceRequestDelegation){
			// The count is the raw list size, so blank or failed ids are counted even though they
			// are not listed.
			serReqDelUserIdHT.put("SER_REQ_DEL_USER_COUNT", serReqDelUserIdList.size());
		}
		serReqDelUserIdHT.put("SER_REQ_DEL_USERIDS_LIST", serReqDelUserIdVec);
		return serReqDelUserIdHT;
  }
  
}
