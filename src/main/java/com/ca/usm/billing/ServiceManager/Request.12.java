package com.ca.usm.billing.ServiceManager;
import com.ca.usm.billing.AccountManager.BillingAccount;
import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.BillingObject;
import com.ca.usm.common.Account;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.producer.framework.WPFFramework;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.User;
import com.ca.usm.user.security.authentication.EiamAuthHelper;
import com.ca.usm.util.Util;
import com.ca.usm.util.json.Jsonizable;
import com.ca.usm.workflow.WorkflowException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Request extends BillingObject implements Jsonizable, Serializable {

  private static final Log log = LogFactory.getLog(Request.class);

  /**
   * Access flag value meaning the operation on the request is denied.
   *
   */
  public static final Integer ACCESS_DENIED = Integer.valueOf("0");

	public void cloneRequest(LoggedInUser p_loggedInUserObj, Request reqHeaderObj, String newName) {
	    try {
	        log.trace("In Cloning Request");
	        setName(newName);
	        setStatus(100);
	        setDesiredCompletionDate(reqHeaderObj.getDesiredCompletionDate());
	        setPriority(reqHeaderObj.getPriority());
	        setReqForAccountId(reqHeaderObj.getReqForAccountId());
	        setReqByAccountId(reqHeaderObj.getReqByAccountId());
	        setReqForUserId(reqHeaderObj.getReqForUserId());
	        setReqByUserId(reqHeaderObj.getReqByUserId());
	        setReqByUUId(reqHeaderObj.getReqByUUId());
	        setReqForUUId(reqHeaderObj.getReqForUUId());
	        setContextType(reqHeaderObj.getContextType());
	        setDomain(reqHeaderObj.getDomain());
	        setLoggedInUser(p_loggedInUserObj);
	        setIsClonedRequest(true);

	        String sComment = reqHeaderObj.getComments();
	        if( sComment != null && sComment.length() > 0 ){
	        	setComments(sComment);
	        }

	        String sCode = reqHeaderObj.getCode();
	        if( sCode != null && sCode.length() > 0 ){
	        	setCode(sCode);
	        }
	        save();
	        int iNewReqID = this.getRequestID();
	        log.trace("Done Cloning Request; New Request ID = " + iNewReqID);
	    }
	    catch (Exception ex) {
	        log.error("REQ0000", ex);
	    }
	}

	public String getFormattedRequest(String guiNode, String NspPath, String objectID, String domain, String requestId,
          String emailVersion, String format, String includeRequestDetails) {
		return getFormattedRequest(guiNode, NspPath, objectID, domain, requestId, emailVersion, format, null, includeRequestDetails);
	}

	public String getFormattedRequest(String guiNode, String NspPath, String objectID, String domain, String requestId,
      String emailVersion, String format, String locale, String includeRequestDetails) {
		try {
	        if (log.isTraceEnabled()) {
	            log.trace(">>>> Object ID: " + objectID);
	            log.trace(">>>> Nsp path: " + NspPath);
	            log.trace(">>>> domain " + domain );
	            log.trace(">>>> invoiceHistoryID: " + requestId);
	            log.trace(">>>> format: " + format);
	            log.trace(">>>> Guinode: " + guiNode);
	        }
	        String engineID = BillingManager.getID();
	        Vector args = new Vector();
	        args.add(requestId);
	        args.add(emailVersion);
	        args.add(includeRequestDetails);

	        Tenant spTenant = BillingManager.getServiceProvider();

	        return Request.getFormatedResult(guiNode, objectID, NspPath, engineID, args, spTenant.getLoginDomain(), locale);
		} catch (Exception ex) {
		    return null;
		}
	}

	private static String getFormatedResult(String guiNode, String objectID, String NspPath, String engineID,
            Vector args, String tenantLoginId, String locale) throws Exception
  {
		if (log.isTraceEnabled()) {
            log.trace(">>>> Object ID: " + objectID);
            log.trace(">>>> Nsp path: " + NspPath);
            log.trace(">>>> Engine ID: " + engineID);
            log.trace(">>>> Company tenant login domain: " + tenantLoginId);
            log.trace(">>>> Argument size: " + args.size());
        }
        String formattedResult = "";
        try {
            Properties extraProps = new Properties();
            if (null != locale) {
                extraProps.setProperty("locale", locale);
            }
            extraProps.put( "cachedUserObj", Util.getRequestUser() );

			WPFFramework frm = new WPFFramework();

			String eiamCertArtifact = EiamAuthHelper.createEiamDefaultCertArtifact();

            formattedResult = frm.processRequest(eiamCertArtifact, tenantLoginId, guiNode, objectID, NspPath, engineID, args, extraProps);

        } catch (Exception e) {
            log.error("REQ0001", e);
            throw new Exception(e.getMessage());
        } catch (Throwable th) {
            log.error("Unexpected Exception... ", th);
        }
        log.trace(">>>>DONE getFormatedResult Data....");
        return formattedResult;
    }

    /**
     * Utility function to write Content to the File System
     */
    protected void writeToFile(String fileName, String sendStr) throws Exception {
        log.debug("\tWriting to file:" + fileName);
        String encoding = System.getProperty("file.encoding");
        java.io.FileOutputStream fout = new java.io.FileOutputStream(fileName);
        java.io.BufferedOutputStream bufOutStream = new java.io.BufferedOutputStream(fout);
        java.io.OutputStreamWriter outStream = null;
        if (encoding == null) {
            outStream = new java.io.OutputStreamWriter(bufOutStream);
        } else {
            outStream = new java.io.OutputStreamWriter(bufOutStream, encoding);
        }
        if (outStream != null) {
            log.debug("File being written in encoding: " + outStream.getEncoding());
            outStream.write(sendStr);
            outStream.flush();
            outStream.close();
        }
    }

    /**
     * This method is used to get the request count per status for the logged-in user's request account
     *
     * @param loggedInUsrObj
     * @return HashMap
     * @throws Exception
     */
    public static HashMap<Integer, Integer> getCountByStatus(LoggedInUser loggedInUsrObj) throws Exception {

        HashMap hsStatus = new HashMap();

        String loggedInUserID = loggedInUsrObj.getUserID();
        Account reqAcctObj = loggedInUsrObj.getRequestAccount();
        if (reqAcctObj == null) {
            log.debug("User, " + loggedInUserID + ", does not have a request account associated to it.");
            return hsStatus;
        }
        String loggedInUsrReqAcctID = reqAcctObj.getAccountID();

        IDataSource db = null;

        Iterator iStatusCount = null;
        StringBuffer results = new StringBuffer();
        results.append(" select r.status as status, count(*) as count from ");
        results.append("usm_request r, usm_account acc1, usm_account acc2 ");
        results.append("where r.req_by_account_id = acc2.account_id and r.req_for_account_id = acc1.account_id and ");
        results.append("( req_by_account_id = ? OR req_for_account_id = ? ) ");
        results.append("group by r.status");

        db = BillingManager.getBillingDB("");
        iStatusCount = db.executeQuery(results.toString(), new Object[]{
            loggedInUsrReqAcctID, loggedInUsrReqAcctID
        });

        db.commit();

        Integer statusIntObj = null;
        Integer countIntObj = null;
        DBObject dbObj = null;
        while (iStatusCount.hasNext()) {
            dbObj = (DBObject) iStatusCount.next();
            statusIntObj = dbObj.getInteger("status");
            countIntObj = dbObj.getInteger("count");
            hsStatus.put(statusIntObj, countIntObj);
        }

        return hsStatus;
    }

	/**
     * Change the requested for of this request to the given user.
     * All dependent subscriptions should also change to the new user's account.
     *
     * @throws Exception
     */
    public void changeRequestedForUser(User usrObj) throws Exception {
        changeRequestedFor(usrObj, null);
    }

    /**
     * Change the requested for of this request to the given account.
     * All dependent subscriptions should also change to the new given account.
     *
     * @throws Exception
     */
    public void changeRequestedForAccount(Account acctObj) throws Exception {
        changeRequestedFor(null, acctObj);
    }

    /**
     * Change the requested for of this request either a user or an account.
     *
     * @param usrObj
     * @param acctObj
     * @throws Exception
     */
    private void changeRequestedFor(User usrObj, Account acctObj) throws Exception {
        IDataSource db = null;
        try {
            String usrID = "";
            String acctID = "";
            String updateRequestHeaderQry = "";
            String updateRequestSubscriptionsQry = "";

            if (usrObj != null) {
                acctObj = usrObj.getRequestAccount();
                usrID = usrObj.getUserID();
            }

            acctID = acctObj.getAccountID();

            //**********Update the usm_request table requested_for field*********************
            updateRequestHeaderQry = "update usm_request "
                    + "( req_for_user_id,req_for_account_id ) "
                    + "values ( "
                    + usrID
                    + "," + acctID + " ) "
                    + "where " + "request_id" + " = " + this.getRequestID();
            //*******************************************************************************

            //**********Secondly update the subscription requested for field*****************
            updateRequestSubscriptionsQry = "update usm_subscription_detail "
                    + "set " + "account_no" + " = " + acctID + " "
                    + "where " + "request_id" + " = " + this.getRequestID();
            //*******************************************************************************
            db = BillingManager.getBillingDB("");

            db.executeUpdate(updateRequestHeaderQry);
            db.executeUpdate(updateRequestSubscriptionsQry);

            db.commit();
            db = null;

        } catch (Exception ex) {
            if (db != null) {
                db.rollback();
            }
            log.error("REQ0000", ex);
            throw ex;
        }
    }

    /**
     * Change the requested for subscriptions .
     * All dependent subscriptions should also change to the new given account.
     *
     * @throws Exception
     */
    private void updateRequestSubscriptions(Account acctObj, String domain) throws Exception {
        log.debug("updateRequestSubscriptions:domain=" + domain);
        IDataSource db = null;
        try {
            String acctID = "";
            String updateRequestSubscriptionsQry = "";

            acctID = acctObj.getAccountID();
            //**********Secondly update the subscription requested for field*****************
            updateRequestSubscriptionsQry = "update usm_subscription_detail "
                    + "set " + "account_no" + "='" + acctID + "', "
                    + "account_label" + "='" + String.valueOf(acctObj.getLabel()).replace("'", "''") + "'";
            if (null != domain) {
                updateRequestSubscriptionsQry += "," + "domain" + "='" + domain.replace("'", "''") + "'";
            }
            updateRequestSubscriptionsQry += " where " + "request_id" + " = " + this.getRequestID();
            //*******************************************************************************
            db = BillingManager.getBillingDB("");

            db.executeUpdate(updateRequestSubscriptionsQry);

            db.commit();
            db = null;

        } catch (Exception ex) {
            if (db != null) {
                db.rollback();
            }
            log.error("REQ0000", ex);
            throw ex;
        }
    }


    /**
    *
    * @return The count of the Number of offerings associated with a particular request.
    * @throws Exception
    */
	public int getRequestOfferingCount() throws Exception {
	    IDataSource db = null;
	    int offrCount = -1;

		StringBuffer getRequestTokens = new StringBuffer();
		getRequestTokens.append("select distinct ");
	    getRequestTokens.append("offering_id");
	    getRequestTokens.append(", ");
	    getRequestTokens.append("group_id");
	    getRequestTokens.append(" from ");
	    getRequestTokens.append("usm_subscription_detail");
	    getRequestTokens.append(" where ");
	    getRequestTokens.append("request_id");
	    getRequestTokens.append(" = ? and ");
	    getRequestTokens.append("status");
	    getRequestTokens.append(" = ");
	    getRequestTokens.append("101");

	    int reqId = this.getRequestID();

		try {
			db = BillingManager.getBillingDB("");
		    db.executeQuery(getRequestTokens.toString(), Integer.valueOf(reqId));

		    offrCount = db.getCount();

		    db.commit();
		    db = null;

		} catch (Exception ex) {
		    if (db != null) db.rollback();
		    log.error("REQ0000", ex);
		    throw ex;
		}
		return offrCount;
	}

    /**
     * Delegates to deleteRequestsReference, ordering the subscriptions by offering.
     * @param Id
     * @param loggedInUserObj
     * @param domain
     * @param filter
     * @throws Exception
     */
    public static void deleteOfferingRequestsReference(int Id, LoggedInUser loggedInUserObj,
                                               String domain, String filter)
            throws Exception {
        deleteRequestsReference(Id, loggedInUserObj, domain, filter, true, false);
    }

    public static void deleteRatePlanRequestsReference(int Id, LoggedInUser loggedInUserObj,
			String domain, String filter) throws Exception {
    	deleteRequestsReference(Id, loggedInUserObj, domain, filter, false, false);
	}

    public static void deleteAccountAssociateRequestsReference(int Id, LoggedInUser loggedInUserObj,
    		String domain, String filter) throws Exception {
    	deleteRequestsReference(Id, loggedInUserObj, domain, filter, false, false);
	}
    /**
     * @param domain
     * @param configuration name of the request configuration entry
     * @return true unless the configuration is missing or set to "0"
     */
    private static boolean isConfigEnabled(String domain, String configuration){

	    boolean configEnabled = false;
 	   	BillingConfig bc = new BillingConfig();
 	   	BillingConfigObject bcObj = bc.getBillingConfigObject(domain, "request", configuration);
 	   	if(null!=bcObj){
	   		String cancel_completed= bcObj.getValue();
		  	configEnabled = (cancel_completed.equals("0"))?false:true;
 	   	}
	   	return configEnabled;
    }

    /**
     * @param sdStatus
     * @param cancellationAllowedForCompletedRequest
     * @param sd
     * @param loggedInUsrObj
     * @return
     */
    private static boolean canUnSub(int sdStatus, boolean cancellationAllowedForCompletedRequest,
    		SubscriptionDetails sd, LoggedInUser loggedInUsrObj) {
	    boolean canUnSub = false;
    	switch (sdStatus) {
    		case 2:
    			canUnSub = cancellationAllowedForCompletedRequest;
    			break;
    		case 4:
    			canUnSub = true;
    			break;
    		default:
    			canUnSub = sd.isValidCancellationState(loggedInUsrObj);
    	}
	    return canUnSub;
    }

    /**
     * Method to delete the request references for offering/rateplan/vault/user/account provided in vector.
     */

    public static void deleteRequestsReference(int Id, LoggedInUser loggedInUserObj,
            String domain, String filter, boolean rpa, boolean fromcancellation)
            throws Exception {
        try {
            StringBuffer subOff = new StringBuffer();
            IDataSource db = BillingManager.getBillingDB(domain);
            boolean canCancelCompletedRequet = isConfigEnabled(domain, "cancel_completed_requests");

            if(rpa) {
            	subOff.append("select * from " + "usm_subscription_detail" + " where ")
            	.append(filter)
            	.append("'"
            			+ Id
            			+ "'"
            			+ " and " + "request_id" + " is not null "
            	)
            	.append(" order by " + "offering_id" +", " + "request_id");
            } else {
        		subOff.append("select * from " + "usm_subscription_detail" + " where ")
            	.append(filter)
            	.append("'"
            			+ Id
            			+ "'"
            			+ " and " + "request_id" + " is not null "
            	)
            	.append(" order by " + "rate_plan_id"+ ", " + "request_id");
            }
            SubscriptionDetails sdObj   = null;
	    	SubscriptionDetails prevSDObj = null;
            if (log.isDebugEnabled())
		log.debug("QUERY to get subs details to cancel="+subOff.toString());

            Iterator offUnSub = db.executeQuery(subOff.toString());
            db.commit();

            int status = 0;
            int reqId = -1, previousReqID = -1, CurrentReqID = -1;
            BillingAccount ba = null;
			    boolean firstReqId = false;

            Subscriptions sdh = new Subscriptions(db);
            sdh.setLoggedInUser(loggedInUserObj);

            String subIDs = " in ( ";

            while(offUnSub.hasNext()) {
                sdObj = (SubscriptionDetails)offUnSub.next();
                ba = BillingAccount.getBillingAccount(db, sdObj.getAccountNo());

                if (!canUnSub(sdObj.getStatus(), canCancelCompletedRequet, sdObj.getColumnZeroSDObject(), loggedInUserObj)) {
                	log.debug("Cannot unsubscribe SD Object" + sdObj.getID());
                    continue;
                }
                sdh.unsubscribe(ba, sdObj.getID());
                subIDs += sdObj.getID()+" ,";
                CurrentReqID = sdObj.getRequestID();
                if(CurrentReqID != previousReqID && firstReqId) {
                	try{
                		deletePendingActions(loggedInUserObj,prevSDObj,filter,subIDs);
                	}
                	catch(Exception e) {
                		log.error("Exception in cleaning up WF instances" + e.toString(), e);
                	}
                	subIDs = " in ( ";
                	sdh.save(fromcancellation);
                	sdh = new Subscriptions(db);
                	sdh.setLoggedInUser(loggedInUserObj);
                }
                firstReqId = true;
	        	prevSDObj = sdObj;
                previousReqID = sdObj.getRequestID();
            }

            try {
            		if(firstReqId){
            		/* For offering deletes, post delete events for the offerings of the last request */

            			if(filter.equalsIgnoreCase("offering_id =")){

            				String eId = "CAT_REQ_DELETE";
            				String eType=  "OBJECT_DELETED";

            				try {
	    	        			String sql = "Select distinct o.offering_id,o.offering_name  from usm_offering o, usm_subscription_detail sd  where sd.request_id = ? and o.offering_id = sd.offering_id";
	    	        			
	    	        			Iterator <IDataObject> itr = db.executeQuery(sql, java.util.Arrays.asList(new Object[]{Integer.valueOf(CurrentReqID)}));
	    	    				
	    	    				while(itr.hasNext()){
	    	    					Offerings offering = (Offerings)itr.next();
	    	    					
	    	    					Request reqObj = Request.getRequest(CurrentReqID); 
	    	    					if(reqObj != null){
	    	    					reqObj.postEvent(eType, "LOGICAL", false, eId);
	    	    					reqObj.postChangeOrderEvent(loggedInUserObj.getUserID(), offering, eType);                
	    	    					}
	    	    				}
                    
	                    	} catch(Exception e) {
	    	                       e.printStackTrace();
	    	                  }    				
            			}

	            	sdh.save(fromcancellation);
	            	deletePendingActions(loggedInUserObj,prevSDObj,filter,subIDs);
            		}
            		}catch(Exception e) {
            			log.error("Exception in cleaning up WF instances" + e.toString(), e);
            		}

            subOff.setLength(0);
            if(rpa) {
            	subOff.append("select * from " + "usm_subscription_detail" + " where ")
            	.append(filter)
            	.append("'"
            			+ Id
            			+ "'"
            			+ " and " + "request_id" + " is null "
            	)
            	.append(" order by " + "offering_id" +", " + "request_id");
            } else {
        		subOff.append("select * from " + "usm_subscription_detail" + " where ")
            	.append(filter)
            	.append("'"
            			+ Id
            			+ "'"
            			+ " and " + "request_id" + " is null "
            	)
            	.append(" order by " + "rate_plan_id" + ", " + "request_id");
            }

            Iterator offUnSub1 = db.executeQuery(subOff.toString());
            sdh = new Subscriptions(db);
            sdh.setLoggedInUser(loggedInUserObj);
            while(offUnSub1.hasNext()) {
            	sdObj = (SubscriptionDetails)offUnSub1.next();
            	ba = BillingAccount.getBillingAccount(db,sdObj.getAccountNo());
            	sdh.unsubscribe(ba, sdObj.getID());
            }
            sdh.save(fromcancellation);
        } catch(WorkflowException e) {
        	log.error("Exception in cleaning up WF instances" + e.toString(), e);
        }
    }
    /**
     *
     * @param loggedInUserObj
     * @param sdObj
     * @param filter
     * @param subIDs
     * @throws Exception
     * @throws WorkflowException
     */

	private static void deletePendingActions(LoggedInUser loggedInUserObj, SubscriptionDetails sdObj, String filter,
			String subIDs) throws WorkflowException, Exception {
          try{

        	int reqId = sdObj.getRequestID();
        	if(getRequest(reqId)==null){
        		return;
        	}
        	if (filter.indexOf("offering_id") > -1) // it is the case of offering
        	{
        		subIDs += sdObj.getOfferingID()+" ) ";
        		RequestPendingAction.deletePendingActions(reqId, "object_id" + subIDs);
        	} else
        	if (filter.indexOf("rate_plan_id") > -1){
        		subIDs = subIDs.substring(0, subIDs.length() - 1)+" ) ";
      	RequestPendingAction.deletePendingActions(reqId,"object_id" + subIDs);
        	} else {
        		RequestPendingAction.deletePendingActions(reqId,"");
        	}
             if (filter.equals(" account_no = ")) {
            	 getRequest(reqId).checkAndSetStatus(loggedInUserObj, true);
             } else {
            	 getRequest(reqId).checkAndSetStatus(loggedInUserObj);
             }
	  } catch (Exception e) {
          log.error(e.getMessage(), e);
          CompleteWorkflowActivityThread.completeActionErrorCode = true;
      }
	}

	/**
     * return true if any subscription detail exists for the account
     */
    public static boolean isAccountRequestsExists(String AccountId) {
        IDataSource db = null;
        try {

        	String selQry = " select * from " + "usm_subscription_detail" +" where "+
            				" account_no =" + Integer.parseInt(AccountId);

            db = BillingManager.getBillingDB("");
            db.executeQuery(selQry);
            if(db.getCount()>0){
            	db.commit();
            	db = null;
            	return true;
            }
            db.commit();
            db = null;
            return false;
        } catch (Exception ex) {
            if (db != null) {
                db.rollback();
            }
            log.error("REQ0000", ex);
            return false;
        }
    }


    /**
     * This function is used for access controls for ProxyRequests. It will return true if
     * person logged in has enough access rights to make request on behalf of someone else.
     * @param loggedInUser
     * @param reqFor
     * @param reqBy
     * @return
     * @throws Exception
     */
    public static boolean isUserAllowed(LoggedInUser loggedInUser, String reqFor, String reqBy) throws Exception {


        BillingConfig bc = new BillingConfig();
        CommonDB db = null;
        Hashtable accessControlHT = Request.accessControl(loggedInUser, true);
        Integer addRequestAccessControl = (Integer)accessControlHT.get("add_request");
        log.debug(" addRequestAccessControl : "+ addRequestAccessControl);

        if(addRequestAccessControl.equals(Request.ACCESS_DENIED)) { // if user access control to request is denined
        log.debug(" Request Access denined : " );
        return false;
        }

        if(!reqFor.equalsIgnoreCase(reqBy)) {

            //Get the roles allowed to place requests on behalf of another user.
            BillingConfigObject bcObj = bc.getBillingConfigObject(loggedInUser.getUserID(), "request", "access_control_912_proxy_request");
            Vector rolesForProxyRequestVec =  Util.getArgs(bcObj.getValue());
            List roles = loggedInUser.getLoggedInRoles();

            log.debug(" Checking Role : "+ roles );
            Iterator i = roles.iterator();
            if(i.hasNext()) {
              String role = ((String)i.next()).toLowerCase();
              log.debug(" Checking Role : "+ role );

              if(rolesForProxyRequestVec.contains(role)) {
                  return true;
              } else {
                  return false;
              }
            } else {
              String sqlQuery = "select value from usm_configuration where group_name='userdefaults' and name='usersearch'";
              int configValue = 0;
              try{
                db = CommonDB.getDB();
                Iterator iter = db.executeQuery(sqlQuery);
                if(iter.hasNext()) {
                    DBObject dbo= (DBObject)iter.next();
                    String strValue= dbo.getString("value");
                    configValue = Integer.parseInt(strValue);

                }
                log.debug(" Search scope Level: "+ configValue );
                log.debug(" reqBy: "+ reqBy );
                log.debug(" reqFor: "+ reqFor );
                if(loggedInUser.getUserID().equalsIgnoreCase(reqBy)){
                	User u = ContactHelper.getUser(reqBy);
                	if(!u.hasDomainAccess(loggedInUser.getLoggedInTenantID())){
                		return false;
                	}
                }

                if(configValue==1){

                	User u = ContactHelper.getUser(reqFor);
                	if(!u.hasDomainAccess(loggedInUser.getLoggedInTenantID())){
                		return false;
                	}
                }
                db.commit();
                return true;

            }catch (Exception se){
              if(db!=null) {
                db.rollback();
              }
              log.debug("CSEARCH1",se);
              return false;
            }catch (Throwable st) {
                   if(db!=null) {
                      db.rollback();
                   }
                log.debug("caught throwable");
                return false;
            }
            }
        } else { // If user is placing request for himself then
        //return true only if user has access to request
        return true;
        }

    }

    public RequestPendingAction assignSystemApprovalPendingActionToUser(LoggedInUser loggedInUserObj, int offeringID, int offeringGroupID, String userID)
    throws Exception {
    	return assignApprovalPendingActionToUser(loggedInUserObj, offeringID, offeringGroupID, null,null,userID, 1,null);
    }


}
