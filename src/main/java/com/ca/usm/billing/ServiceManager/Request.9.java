package com.ca.usm.billing.ServiceManager;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.BillingObject;
import com.ca.usm.common.Account;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.User;
import com.ca.usm.util.Util;
import com.ca.usm.util.json.Jsonizable;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Request extends BillingObject implements Jsonizable, Serializable
{
	private static final Log log = LogFactory.getLog(com.ca.usm.billing.ServiceManager.Request.class);
	
	private Properties m_requestL2Data        = null;
	private Properties m_requestValuesData	  = null;
	private Properties m_requestValuesDataTypes = null;

	private LoggedInUser m_loggedInUsrObj	  = null;
	public static void createDefaultRequestsForSubscriptions(User p_loggedInUserObj, String p_BizUnit)
	{
		IDataSource db = null;
		String qry = null;
		try
		{
			if(log.isTraceEnabled())
			{
				log.trace("In Request.createDefaultRequestsForSubscriptions");
				log.trace("p_BizUnit="+p_BizUnit);
				log.trace("isUseSP(p_BizUnit)="+isUseSP(p_BizUnit));				
			}
			
			Account reqAcctForloggedInUser = null;
			String loggedInUserId    = "";
			String reqAcctIdForloggedInUser = "";
			if(p_loggedInUserObj==null)
			{
				throw new Exception(" **Cannot update status due to a technical failure** See view logs for details");
			}
			loggedInUserId 		= p_loggedInUserObj.getUserID();
			reqAcctForloggedInUser 	= p_loggedInUserObj.getRequestAccount();
			if(reqAcctForloggedInUser != null)
			{
				reqAcctIdForloggedInUser = reqAcctForloggedInUser.getAccountID();
			}

			db = BillingManager.getBillingDB("");
			
			// Find the subscription details that have no request yet
			if(!Util.isEmpty(p_BizUnit) && !isUseSP(p_BizUnit)) // Just for the chosen business
			{							
				qry = "select distinct account_no, domain, subscribed_date from usm_subscription_detail where request_id is null and parent_domain='"+p_BizUnit+"' order by account_no,subscribed_date";							
			} 
			else // For all the business
			{
				qry = "select distinct account_no, domain, subscribed_date from usm_subscription_detail where request_id is null order by account_no,subscribed_date";							
			}
			Iterator itr = db.executeQuery(qry);
			db.commit();
			String dateFormat = "MMM dd, yyyy hh:mm:ss aa";
			CADate currentSystemTime = null;		
            
			// Prepare the request data for the found subscription details, and save it in db
			while(itr.hasNext())
			{
				DBObject subObj = (DBObject)itr.next();
				String accForNo = subObj.getString("account_no");
				
	            Request req = new Request();
	            //Requested by and for user & account
	            req.setReqByUserId(loggedInUserId);
	            if(p_loggedInUserObj.getUserUUID()!=null)
	            {
	            	req.setReqByUUId((byte[])p_loggedInUserObj.getUserUUID());
	            }
	            if(!Util.isEmpty(reqAcctIdForloggedInUser))
	            {
	            	req.setReqByAccountId(reqAcctIdForloggedInUser);
	            }
	            
	            req.setReqForAccountId(accForNo);
	            Account accObj = Account.getAccount(accForNo);
	            User reqUserForObj = accObj.getRequestUser();
	            String reqUserForId = "";
	            if(reqUserForObj!=null)
	            {
	            	reqUserForId = reqUserForObj.getUserID();
					req.setReqForUserId(reqUserForId);
					if(reqUserForObj.getUserUUID()!=null)
					{
						req.setReqForUUId((byte[])reqUserForObj.getUserUUID());
					}
	            }

	            req.setDomain(subObj.getString("domain"));
	            CADate sdDate = subObj.getDate("subscribed_date");
	            req.setCreatedDate(sdDate);
	            req.setName("Request - "+sdDate.toString(dateFormat,p_loggedInUserObj.getTimeZone()));
	            req.setStatus(100);
	            
				currentSystemTime = new CADate();
				req.setComments("System generated request on "+currentSystemTime.toString(dateFormat,p_loggedInUserObj.getTimeZone())+", when subscription model was switched to Request Management.");
    			req.setLoggedInUser((LoggedInUser)p_loggedInUserObj);
    			req.save();
    			
	            // Now update the subscription details with the request id
				qry = "update usm_subscription_detail set request_id="+req.getRequestID()+",request_type="+1+",group_id=1";
				qry += " where account_no='"+accForNo+"' and subscribed_date = date('"+sdDate.toString("MM/dd/yyyy HH:mm:ss")+"')";
				log.debug("update query="+qry);
				db.executeUpdate(qry);
				
				req.checkAndSetStatus();	            
			}
	
			db.commit();
			log.debug("Done Request.createDefaultRequestsForSubscriptions");
		}
		catch(Exception ex)
		{
			log.error("REQ0000",ex);
			if(db!=null)
			{
				db.rollback();
			}
		}		
	}

	
	public void setLoggedInUser(LoggedInUser p_loggedInUsrObj)
	{
		m_loggedInUsrObj = p_loggedInUsrObj;
	}
	private LoggedInUser getLoggedInUser()
	{
		return m_loggedInUsrObj;
	}
	private void setRequestL2Data(Properties p_requestL2Data)
	{
		m_requestL2Data = p_requestL2Data;
	}
	
	private void setRequestHeaderValues(Properties p_requestValues, Properties p_requestValuesDataTypes)
	{
		m_requestValuesData  	    = p_requestValues;
		this.m_requestValuesDataTypes   = p_requestValuesDataTypes;
	}
	
	public static Request saveRequest(LoggedInUser loggedInUsrObj, String p_RequestData,String p_RequestValuesData,String p_RequestValuesDataType,boolean saveheader) throws Exception
	{
		Request request  				= null;
		TimeZone tz                             = null;
		String requestId = null;
		Properties propsRequestValues = null;
		
		if (saveheader){
			propsRequestValues = Util.convertStringDataToPropertiesIgnorePipeDelimiter(p_RequestValuesData);
			}
		else  
			propsRequestValues = Util.convertStringDataToProperties(p_RequestValuesData);	
		
		Properties propsL2Data    	        = Util.convertStringDataToProperties(p_RequestData);	
		Properties    propsRequestValuesDataTypes 	= Util.convertStringDataToProperties(p_RequestValuesDataType);	
		Object propReqID =  propsL2Data.get("request_id");
		if(propReqID!=null)  requestId = ((Vector)propReqID).elementAt(0).toString();
		if(requestId!=null && !requestId.equalsIgnoreCase(Integer.toString(-1)))
		{
			request = Request.getRequest(Integer.parseInt(requestId));
			if(request==null)
			{
				throw new Exception("Request not found:"+requestId);
			}
		}
		else
		{
		    log.debug("Creating New Request");
			request = new Request();
			request.setStatus(100);
		}
    
		log.debug("Loggedin user id="+loggedInUsrObj.getUser().getUserID());
		if(Util.isEmpty(request.getLocale()))
    	{
    		request.setLocale(loggedInUsrObj.getLocale());
    	}
    	log.debug("saveRequest:USER LOCALE="+request.getLocale());
		request.setLoggedInUser(loggedInUsrObj);
		request.setRequestL2Data(propsL2Data);
		request.setRequestHeaderValues(propsRequestValues, propsRequestValuesDataTypes);
		request.save(saveheader);  
		return request;
	}
	
	public static Request saveRequest(LoggedInUser loggedInUsrObj, String p_RequestData,String p_RequestValuesData,String p_RequestValuesDataType) throws Exception
	  {
		return saveRequest(loggedInUsrObj, p_RequestData, p_RequestValuesData, p_RequestValuesDataType, false);
	  }	
	
	public static Request saveRequest1(LoggedInUser loggedInUsrObj, String p_RequestData,String p_RequestValuesData,String p_RequestValuesDataType) throws Exception
	  {
		return saveRequest(loggedInUsrObj, p_RequestData, p_RequestValuesData, p_RequestValuesDataType, true);
	  }	
	
	@Override
	public void save() throws Exception
	{
		save(false);
	}
		
	
}
