package com.ca.usm.billing.ServiceManager;

import com.ca.eiam.SafeContext;
import com.ca.eiam.SafeFilter;
import com.ca.eiam.SafeGlobalUserGroup;
import com.ca.eiam.SafeUserGroup;
import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.BillingObject;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.User;
import com.ca.usm.util.Util;
import com.ca.usm.util.json.Jsonizable;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A request as a billing object. Its overall status is derived from its line items in
 * usm_subscription_detail. It also moves those items through saving, submission and approval
 * routing.
 */
public class Request extends BillingObject implements Jsonizable, Serializable
{
	private static final Log 	log = LogFactory.getLog(Request.class);

/*
 * Get All the Groups (Application Groups and Global Groups)
 */
 public static Vector<String> getAllGroups(SafeContext sfCon) throws Exception
 {
  List<SafeFilter> searchFilterQ = new ArrayList<SafeFilter>();
  // Application groups come first in the result, followed by global groups. Names are not
  // deduplicated, so a name can appear twice.
  List<?> glbGrpList = sfCon.searchGlobalUserGroups(null); /* No Search filters. Get all the global groups */
  Vector<String> vecGrps = new Vector() ;
  int glbGrpCount = glbGrpList.size();

  /*
   * Define the app group filter on the user group description attribute
   * with the pattern Catalog-*
   */
   SafeFilter sFilter = null;
   // Only application groups whose description matches Catalog-* are returned. Global groups are
   // not filtered.
   sFilter = new SafeFilter(0, 1, "A:Description", 1, 8, "Catalog-*", 1);
   searchFilterQ.add(sFilter);
   List<?>     appGrpList  = sfCon.searchUserGroups(searchFilterQ);
   int appGrpCount = appGrpList.size();

  /* Get All the Groups (App Groups and Global Groups) */
  for(int m=0; m<appGrpCount; m++)
  {
   /* Add the Group names to the vector */
   SafeUserGroup curAppGrp = (SafeUserGroup)appGrpList.get(m);
   vecGrps.add(curAppGrp.getName());
  }

  /* Add the Group names to the vector */
  for(int m=0; m<glbGrpCount; m++)
  {
   SafeGlobalUserGroup curGlbGrp = (SafeGlobalUserGroup)glbGrpList.get(m);
   vecGrps.add(curGlbGrp.getName());
  }
   return vecGrps;
 }

    private String getUser(String usrId)throws Exception
    {
        final String METHOD_NAME = "getUser";
        String userId = "";

        String getUserIdStr = " select userid from ca_contact where userid = ?";

        IDataSource db = BillingManager.getBillingDB("");
        Iterator<?> userIdItr = db.executeQuery(getUserIdStr, usrId);
        
        db.commit();

        // If several rows match, the last one wins. The method returns "" when no row matches.
        while (userIdItr.hasNext()) 
        {
            DBObject dbObj = (DBObject) userIdItr.next();
            userId = dbObj.getString("userid");
        }


        log.debug("Done " + METHOD_NAME);

        return userId;

    } // private String getUser(String usrId)throws Exception

    /**
     * Returns the user_id values of pending actions for the given request, object and object
     * group, with grpVal matched against is_group. The vector is empty when none match.
     */
    private Vector<String> checkUserStat(int requestId, int objectId, int objectGroupId, int grpVal)throws Exception
    {
        final String METHOD_NAME = "checkUserStat";

        String getUserIdStr = " select user_id from usm_request_pending_action"+
                              " where request_id = ?" +
                              " and object_id = ?" +
                              " and object_group_id = ?" +
                              " and is_group = ?";

        Vector<String> userId  = new Vector();

        IDataSource db = BillingManager.getBillingDB("");
        Iterator<?> userIdItr = db.executeQuery(getUserIdStr, requestId, objectId, objectGroupId, grpVal);
        
        db.commit();

        while (userIdItr.hasNext()) 
        {
            DBObject dbObj = (DBObject) userIdItr.next();
            userId.addElement(dbObj.getString("user_id"));
        }

        if (log.isTraceEnabled())
        {
            log.trace("userId: " + userId);
        }

        log.debug("Done " + METHOD_NAME);

        return userId;

    } // private Vector<String> checkUserStat(int requestId, int objectId, int objectGroupId, int grpVal)throws Exception

    /**
     * This method returns the overall status of the request items of the given offering and group.
     * 
     * @throws Exception
     */
    public int getOfferingStatus(int offeringId, int groupId) throws Exception
    {
        if (log.isTraceEnabled())
        {
            log.trace("Offering Status: " + "offeringId:" + offeringId + ", groupId:" + groupId);
        }

        String additionalClause = "offering_id" + " = " + offeringId + " AND " + "group_id" + " = " + groupId;

        return getOverallStatus(additionalClause);

    } // public int getOfferingStatus (int offeringId, int groupId) throws Exception
    
    /** 
    *  This method returns the overall status of the request items that share the offering,
    *  group and SD row of the given request item.
    *  
    *  @param requestItemObj
    *            An instance of class SubscriptionDetails.
    *  @return <tt>int</tt>
    *             The overall status of the matching request items.
    *  @throws Exception
    */
    
	public int getRequestItemRowStatus(SubscriptionDetails requestItemObj) throws Exception {
         // Narrows the status to items with the same offering, group and SD row as the given item.
         String additionalClause = "offering_id" + " = " + requestItemObj.getOfferingID() + " AND " +
                                    "group_id" + " = " + requestItemObj.getGroupID() + " AND " +
                                    "sd_row" + " = " + requestItemObj.getSDRow();
         return getOverallStatus(additionalClause);
    }
    
    /**
     * Wrapper method to pass additional clause as empty and acctReqItemCheck as false for the method getOverallStatus(...)
     * 
     * @throws Exception
     */    
    private int getOverallStatus() throws Exception
    {
        return getOverallStatus("", false);
    }

    /**
     * Wrapper method to pass additional clause as empty for the method getOverallStatus(...)
     * 
     * @param acctReqItemCheck
     *            Indicate if checking for account request items
     * @throws Exception
     */    
    private int getOverallStatus(boolean acctReqItemCheck) throws Exception
    {
        return getOverallStatus("", acctReqItemCheck);
    }

    /**
     * Wrapper method to pass parm for acctReqItemCheck as false for the method getOverallStatus(...)
     * 
     * @param additionalClause
     *            Query conditions for the requested status check
     * @throws Exception
     */    
     private int getOverallStatus(String additionalClause) throws Exception
    {
        return getOverallStatus(additionalClause, false);
    }

    /**
     * This function returns the over all status of the Request. The overall status is computed 
     * from the counts of the request line items of the Request grouped by status code.
     * 
     * @param additionalClause
     *            Query conditions for the requested status check
     * @param acctReqItemCheck
     *            Indicate if checking for account request items; if false and no items exist,
     *            the not submitted status matching the current request status is returned
     * @return <tt>int</tt> the overall status
     */
    private int getOverallStatus(String additionalClause, boolean acctReqItemCheck) 
                      throws Exception
    {
        final String METHOD_NAME = "getOverallStatus";
        if (log.isDebugEnabled())
        {
            log.debug("In "+ METHOD_NAME +"...");
            log.debug("In additionalClause:" + additionalClause);
        }

        int requestID = getRequestID();

        StringBuilder qry = new StringBuilder("SELECT count(*) as count, ").append("status");
        qry.append(" FROM usm_subscription_detail");
        qry.append(" WHERE ").append("request_id").append("=?");
        // additionalClause is appended as raw SQL after the request_id condition. The public
        // callers here build it only from int values.
        if (!Util.isEmpty(additionalClause))
            qry.append(" AND ").append(additionalClause);
        qry.append(" GROUP BY ").append("status");
        qry.append(" ORDER BY ").append("status");
        IDataSource db  = BillingManager.getBillingDB(BillingManager.getDomain());
        Iterator<?> itrStatus = db.queryObjects("usm_subscription_detail", qry.toString(), Arrays.<Object>asList(
                                                requestID));
        // rowCount is used below as the number of status groups returned by the grouped query.
        int rowCount = db.getCount();

        boolean oneRowChk = true;
        boolean continueLoop = true;
        boolean containsCompletedItem = false;
        boolean containsInactiveItem = false;
        boolean containsRejectedItem = false;
        boolean containsHoldItem = false;
        int specialStatusItemCount = 0;
        String reqTenantId = getDomain();
        int initialStatus = -1;

        int overallStatus = initialStatus;
        int status = initialStatus;

        Tenant reqTenant = TenantHelper.getTenant(reqTenantId);

        while (itrStatus.hasNext())
        { // start while
            // The tenant flags are read again for every row.
            boolean isDiscreteRejectEnabled = DiscreteRequest.isDiscreteRejectEnabled(reqTenant);
            boolean isRequestFlowDisabled   = DiscreteRequest.isRequestFlowDisabled(reqTenant);

            DBObject dbObj = (DBObject) itrStatus.next();
            status = Integer.parseInt(dbObj.getString("status"));

            if(log.isDebugEnabled())
            {   
                log.debug(" state=" + status);
                log.debug("Over all Status : " + overallStatus);
            }

            /*
             * check for all line items having same state
             */
            if (oneRowChk && !itrStatus.hasNext())
            { // if oneRowChk and no more row iterate
                log.debug(" All line items have same state=" + status);
                overallStatus = status;
                continue;
            } // end if oneRowChk and no more row iterate
            oneRowChk = false;

            /*
             * check if there is a completed item in the set
             */
            if (status == 2)
            {
                containsCompletedItem = true;
            }

            /*
             * check if there is a canceled item in set
             */       
            if (status == 3)
            {
                containsInactiveItem = true;
            }

            /*
             * check for all line items having same state after excluding special status line items
             */
            if (isSpecialStatus(status))
            {
                // Special statuses 0 to 4 are counted and skipped. The completed (2) and inactive
                // (3) flags are set before this point, so they still feed the fallback after the
                // loop.
                specialStatusItemCount++;
                continue;
            }

            // Once only one status group is left after setting aside the special groups (and, with
            // discrete reject on, one reject group), that group decides the overall status and the
            // loop stops. Rows come in ascending status order, so with groups 2, 3 and 800 and a
            // rowCount of 3, groups 2 and 3 are counted as special and group 800 sees 3 - 2 = 1
            // and returns 800. Reject groups and 1999 never decide the result this way.
            if ((getRowCountExcludingSpecialStatusItems(rowCount, specialStatusItemCount, containsRejectedItem, isDiscreteRejectEnabled) == 1)
                    && !isSpecialStatus(status) 
                    && !isStatusInRejectRange(status) 
                    && status != 1999)
            {
                overallStatus = status;
                log.debug("After Excluding special status items, rest of the items have same state= " + status);
                break;
            }

            /*
             * if status >= ST_SUBMITTED and current overall status is ST_NOT_SUBMITTED/ST_WEBSTORE_NOT_SUBMITTED then exit from the loop
             */
            if (status >= 200
                    && (overallStatus == 100 || overallStatus == 101))
            {
                log.debug("status >= ST_SUBMITTED and current overall status = ST_NOT_SUBMITTED/ST_WEBSTORE_NOT_SUBMITTED ");
                continueLoop = false;
            }
            if (status == 6)
            {
                overallStatus = 6;
                log.debug("current overallStatus = ST_PENDING_RA");
                continueLoop = false;
            }
            else if (status == 7)
            {
                overallStatus = 7;
                log.debug("current overallStatus = ST_RESOURCE_ASSIGNED");
            }

            else if (status >= 100 && status < 200)
            {
                log.debug("current overallStatus = ST_NOT_SUBMITTED");

                if (status == 103)
                {
                    // With discrete reject on, status 103 leaves overallStatus unchanged and the
                    // loop goes on.
                    if (!isDiscreteRejectEnabled)
                    {
                        log.debug("current overall status = ST_REJECTED_NOT_SUBMITTED ");
                        overallStatus = 103;
                        continueLoop = false;
                    }
                }
                else
                {
                    if (status == 101)
                    {
                        overallStatus = 101;
                    }
                    else
                    {
                        overallStatus = 100;
                    }
                }
            } // end else if status >= ST_NOT_SUBMITTED && status < ST_SUBMITTED
            else if (status >= 200 && status < 400)
            {

                overallStatus = 200;
                continueLoop = false;

                log.debug("current overallStatus = ST_SUBMITTED");
            }
            else if (status >= 400 && status < 600)
            {
                overallStatus = 400;
                log.debug("current overallStatus = ST_PENDING_APPROVAL");
            }
            else if (isStatusInRejectRange(status))
            {
                containsRejectedItem = true;
                // With discrete reject on, a reject group only sets containsRejectedItem. That
                // removes one more row from the count checked above, and the loop goes on.
                if (!isDiscreteRejectEnabled)
                {
                    log.debug("current overallStatus = ST_REJECTED");
                    overallStatus = 600;
                    continueLoop = false;
                }
            }
            else if (status == 999 && (overallStatus == initialStatus || overallStatus >= 999))
            {
                overallStatus = 999;
                log.debug("current overallStatus = ST_APPROVAL_DONE");
            }
            else if (status >= 800 && status < 1000)
            {
                // A lower overall status that is already set is kept, so groups 400 and 800 give
                // 400.
                boolean check =( overallStatus == initialStatus
                        || overallStatus >= 800);
                if (check)
                {
                    overallStatus = 800;
                    log.debug("current overallStatus = ST_APPROVED");
                }
                else
                {
                    log.debug("current overallStatus not set to ST_APPROVED");
                }
            }
            else if (status >= 1000 && status < 1999)
            {
                // With request flow disabled, pending fulfilment replaces whatever lower status
                // was set. With it enabled, it only replaces an unset value or one that is 1000 or
                // higher.
                boolean check    =   (overallStatus == initialStatus
                               || overallStatus >= 1000 || isRequestFlowDisabled);

                if (check)
                {
                    overallStatus = 1000;
                    log.debug("current overallStatus = ST_PENDING_FULFILLMENT ");
                }

            }
            else if (status == 1999)
            {
               // Status 1999 is skipped without touching overallStatus or continueLoop.
               continue;
            }
            else if (status == 2000)
            {

                // Groups 1000 and 2000 give 1000 whether request flow is disabled or not. With
                // request flow disabled, 2000 replaces any other lower status, such as 800.
                boolean check =((isRequestFlowDisabled && overallStatus != 1000)
                               || overallStatus >= 2000 || overallStatus == initialStatus);

                if (check)
                {
                    overallStatus = 2000;
                    log.debug("current overallStatus = ST_FULFILLED ");
                }
            }
            else if (status >= 3000 && status < 4000)
            {

                // The hold flag is set whatever the request flow setting, so hold still wins in
                // the fallback after the loop when no other status was set.
                containsHoldItem = true;

                if(isRequestFlowDisabled)
                {
                    overallStatus = 3000;
                    log.debug("current overallStatus = ST_HOLD ");
                }
            }
            else if(status == 4000)
            {
                if(isRequestFlowDisabled)
                {
                    // Once hold (3000) is set, a later resumed group keeps it at 3000.
                    overallStatus = ((overallStatus != 3000) ? 4000 : 3000);
                    log.debug("current overallStatus = ST_RESUMED ");
                }
            }
            else if(status == 5000)
            {
                overallStatus = 5000;
                continueLoop = false;
                log.debug("current overallStatus = ST_STUCK");
            
            }

            if(!continueLoop)
            {
                log.debug(" break from loop after status = " + status);
                break;
            }
            else
            {
                log.debug(" continuing loop after status = " + status);
            }

        } // end of the while
        /*
         * no overall status was determined in the loop: derive it from the item flags
         */
        if (overallStatus == initialStatus)
        {
            // Hold status should have the greatest weight
            if (containsHoldItem)
            {
                overallStatus = 3000;
            }
            else if (containsCompletedItem)
            {
                overallStatus = 2;
            }
            else if (containsInactiveItem)
            {
                overallStatus = 3;
            }
            else
            {
                overallStatus = status;
            }
        }

        // -1 means no rows were returned. 0 comes from a lone group of status 0, or from a last
        // special row of 0. When acctReqItemCheck is true, these values are returned unchanged.
        // Otherwise the not-submitted status is taken from the request: 101 when the request is at
        // 101, else 100.
        if (overallStatus == -1 || overallStatus == 0)
        { // if request has no items
            log.debug(" No request items exist for this request. OverallStatus = " + overallStatus);

            // Getting the currentStatus of the request
            int currentStatus = getStatus();
            log.debug(" currentStatus = " + currentStatus);
            if (!acctReqItemCheck)
            { // if not checking for account request item
                /*
                 * keep the not submitted status that matches the current status of the request
                 */

                if (currentStatus == 101)
                {
                    overallStatus = 101;
                }
                else
                {
                    overallStatus = 100;
                }
            } // end if not checking for account request item
        } // end if request has no items

        log.trace("Done " + METHOD_NAME + ". Overall Status:" + overallStatus);

        return overallStatus;

    } // private int getOverallStatus(String additionalClause, boolean acctReqItemCheck)

    /**
     * This method returns true for a special status item row, i.e. if the status code is between 0 and 4. 
     * The special status items are not taken into account when computing the over all status of the request.
     * 
     * @param status
     * @return boolean
     * 
     */
    private boolean isSpecialStatus(int status)
    {
        if (status >= 0 && status <= 4) 
            return true;
        return false;
    }

    /**
     * This method returns true if the status is in the reject range, otherwise returns false
     * 
     * @param status
     * @return boolean
     * 
     */
    private boolean isStatusInRejectRange(int status)
    {
        if (status >= 600 && status < 800) 
            return true;
        return false;
    }

    /**
     * This method returns row count excluding special status line items. If discrete reject is enabled and a
     * rejected item has been found, one more row is excluded.
     * 
     * @param rowCount
     * @param specialItemCount
     * @param rejectedItemFlag
     * @param isDiscreteRejectEnabled
     * @return int
     * 
     */
    private int getRowCountExcludingSpecialStatusItems(int rowCount, int specialItemCount, boolean rejectedItemFlag, boolean isDiscreteRejectEnabled)
    {
        // For example, rowCount 4 with two special groups, a reject group seen and discrete reject
        // on gives 4 - 2 - 1 = 1.
        rowCount = rowCount - specialItemCount;
        if (isDiscreteRejectEnabled && rejectedItemFlag )
        {
            rowCount--;
        }
        return rowCount;
    }

    /*
     * Returns the 'Default User For Request Action' configured for the business unit,
     * or for the service provider when no business unit is given.
     */
    public static String getDefaultUser(String bizUnit)throws Exception
    {
        String defaultUserIDForReqAction = "";

        // get the default tenant if the bizUnit is not specified
        if (Util.isEmpty(bizUnit))
        {
            Tenant bizUnitObj = BillingManager.getServiceProvider();
            bizUnit = bizUnitObj.getTenantID();

        } // end if bizUnit not specified

        // check for the 'Default User For Request Action' parameter under Catalog > Configuration
        BillingConfig bc = new BillingConfig();
        defaultUserIDForReqAction = bc.getDefaultUserForRequestActions(bizUnit);

        if (!Util.isEmpty(defaultUserIDForReqAction))
        {
            // default user ID for request must exist as a contact
            User usrObj = ContactHelper.getUser(defaultUserIDForReqAction);
            if (usrObj == null)
            {
                throw new Exception(
                        "User ID specified by parameter 'Default User For Request Action' under Catalog > Configuration is not found");
            } // end if user ID is found
            defaultUserIDForReqAction = defaultUserIDForReqAction.trim();
            return defaultUserIDForReqAction;
        }
        else
        {
            // A missing configuration value always ends in an exception. No empty ID is returned.
            throw new Exception(
                    "'Parameter 'Default User For Request Action' must be specified under Catalog > Configuration");
        }
    }//end of getDefaultUser()

    /**
     * Saves the request line items in the cart as not submitted
     * 
     * @param p_modifiedByUserObj
     *            The user that modified/Created the content
     * @throws Exception
     */
    public void saveCartAsRequest(LoggedInUser p_modifiedByUserObj) throws Exception
    {
        final String METHOD_NAME = "saveCartAsRequest";
        if (log.isTraceEnabled())
            log.trace("In " + METHOD_NAME + "...");

        // Cart items are loaded before the null check, so a null user fails only after the load.
        Iterator<?> itrSubsDetail = getRequestLineItemsInCart().iterator();

        String loggedInUserID = "";
        String loggedInUserDomain = "";
        String loggedInUserEiamToken = "";
        int loggedInUserDevice;
        if (p_modifiedByUserObj != null)
        {
            loggedInUserID = p_modifiedByUserObj.getUserID();
            loggedInUserDevice = p_modifiedByUserObj.getLoggedInDevice();
            loggedInUserDomain = p_modifiedByUserObj.getLoggedInTenantID();

            SubscriptionDetails sdObj = null;
            while (itrSubsDetail.hasNext()) 
            {
                sdObj = (SubscriptionDetails) itrSubsDetail.next();
                sdObj.setLoggedInUserObject(p_modifiedByUserObj);
                sdObj.setLoggedInUserID(loggedInUserID);
                sdObj.setLoggedInUserDevice(loggedInUserDevice);
                sdObj.setLoggedInUserDomain(loggedInUserDomain);
                sdObj.setLoggedInUserEiamToken(loggedInUserEiamToken);
                // Every cart item is saved as not submitted (100), with an empty EIAM token.
                sdObj.setStatus(100);
                sdObj.save();
            }
            
            setLoggedInUser(p_modifiedByUserObj);
            // The request status is checked only after all cart items are saved.
            checkAndSetStatus(p_modifiedByUserObj);
        }
        else
        {
            throw new Exception(
                    "Missing method parameter: Logged in User must be supplied to method submitRequest. Cannot submit request without it");
        }

        log.trace("Done " + METHOD_NAME);

    } // public void saveCartAsRequest(LoggedInUser p_modifiedByUserObj) throws Exception
    
    /**
     * Submits the not submitted request line items
     * 
     * @param p_modifiedByUserObj
     *            The user that modified/Created the content
     * @throws Exception
     */
    public void submitRequest(LoggedInUser p_modifiedByUserObj) throws Exception
    {
        final String METHOD_NAME = "submitRequest";
        if (log.isTraceEnabled())
            log.trace("In " + METHOD_NAME + "...");

        // Items are loaded before the null check, so a null user fails only after the load.
        Iterator<?> itrSubsDetail = getNotSubmittedRequestLineItems().iterator();

        String loggedInUserID = "";
        String loggedInUserDomain = "";
        String loggedInUserEiamToken = "";
        int loggedInUserDevice = -1;
        if (p_modifiedByUserObj != null)
        {
            loggedInUserID = p_modifiedByUserObj.getUserID();
            loggedInUserDevice = p_modifiedByUserObj.getLoggedInDevice();
            loggedInUserDomain = p_modifiedByUserObj.getLoggedInTenantID();

            SubscriptionDetails sdObj = null;
            while (itrSubsDetail.hasNext()) 
            {
                sdObj = (SubscriptionDetails) itrSubsDetail.next();
                
                // This is set again for each item, so afterwards the request holds the last item's
                // offering ID as a string.
                setOfferingID(sdObj.getOfferingID() + "");
                
                sdObj.setLoggedInUserObject(p_modifiedByUserObj);
                sdObj.setLoggedInUserID(loggedInUserID);
                sdObj.setLoggedInUserDevice(loggedInUserDevice);
                sdObj.setLoggedInUserDomain(loggedInUserDomain);
                sdObj.setLoggedInUserEiamToken(loggedInUserEiamToken);
                
                int currStatus = sdObj.getStatus();
                // Status 100 and 101 become 200. Any higher status, such as 103, becomes 201.
                if(currStatus > 101)
                {
                    sdObj.setStatus(201);
                }
                else
                {
                    sdObj.setStatus(200);
                }
                
                sdObj.save();
            }

            setLoggedInUser(p_modifiedByUserObj);
            checkAndSetStatus(p_modifiedByUserObj);
        }
        else
        {
            throw new Exception(
                    "Missing method parameter: Logged in User must be supplied to method submitRequest. Cannot submit request without it");
        }

        log.trace("Done " + METHOD_NAME);

    } // public void submitRequest(LoggedInUser p_modifiedByUserObj) throws Exception



    /**
     * This starts the thread and returns without waiting for it.
     */
    public void startRequestPostSubmitThread(LoggedInUser p_modifiedByUserObj)
    {
          if (log.isDebugEnabled())
          {
            log.debug("New Deamon thread started");
          }
     RequestPostSubmitThread rpst = new RequestPostSubmitThread(p_modifiedByUserObj,this);
     rpst.start();
    }



    public void postSubmitRequest(LoggedInUser p_modifiedByUserObj) throws Exception
    {
        final String METHOD_NAME = "postSubmitRequest";
        if (log.isTraceEnabled())
            log.trace("In " + METHOD_NAME + "...");
        String loggedInUserID = "";
        String loggedInUserDomain = "";
        String loggedInUserEiamToken = "";
        int loggedInUserDevice = -1;

        if (p_modifiedByUserObj != null)
        { // checking for null

            loggedInUserID = p_modifiedByUserObj.getUserID();
            loggedInUserDomain = p_modifiedByUserObj.getLoggedInTenantID();
            loggedInUserDevice = p_modifiedByUserObj.getLoggedInDevice();

            Iterator<?> itrSubsDetail = getSubmittedRequestLineItems().iterator();

            SubscriptionDetails sdObj = null;

            String reqForUsrId  = "";
            String usrMgrId     = "";

            int oldStatus = -1;
            int newStatus = -1;

            int offrId = -1;
            Offerings offrObj = null;
            int offrApprProcess = -1;

            boolean approvalDone = false;

            while (itrSubsDetail.hasNext()) 
            { // begin while
                sdObj = (SubscriptionDetails) itrSubsDetail.next();

                    sdObj.setLoggedInUserObject(p_modifiedByUserObj);
                    sdObj.setLoggedInUserID(loggedInUserID);
                    sdObj.setLoggedInUserDomain(loggedInUserDomain);
                    sdObj.setLoggedInUserDevice(loggedInUserDevice);
                    sdObj.setLoggedInUserEiamToken(loggedInUserEiamToken);
                    oldStatus = sdObj.getStatus();

                    offrId = sdObj.getOfferingID();
                    offrObj = ServiceOfferingHelper.getOffering(offrId);
                    offrApprProcess = offrObj.getApprovalProcess();

                    if (log.isDebugEnabled())
                    {
                        log.debug(" Offering, " + offrId + ", Approval Process=" + offrApprProcess);
                    }

                    approvalDone = false;
                    // Approval process 0 approves the item at once. Approval process 1 asks for
                    // approval only when the submitter's authorization level for the logged-in
                    // tenant is below the offering's approval level. Any other value leaves the
                    // status unchanged, so the item is not saved.
                    switch (offrApprProcess) {
                    case 0:
                        /*
                         * Set the item as approved if the offering has no approval process
                         */
                        sdObj.setStatus(801);
                        approvalDone = true;
                        break;

                    case 1:
                        /* Approval by the line manager of the requested for user */
                        int offrApprLvl = offrObj.getApprovalLevel();
                        offrObj.getDomain();
                        if (log.isDebugEnabled())
                        {
                            log.debug(" Offering Approval Level=" + offrApprLvl);
                        }
                        
                        int usrAuthLevel = 0;
                        if (p_modifiedByUserObj != null)
                        {
                            usrAuthLevel = p_modifiedByUserObj.getAuthLevel(loggedInUserDomain);
                        }
                        if (log.isDebugEnabled())
                        {
                            log.debug(" User Authorization Level:" + usrAuthLevel + " for business unit: " + loggedInUserDomain);
                        }
                        if (usrAuthLevel < offrApprLvl)
                        { // begin if
                            if (log.isTraceEnabled())
                            {
                                log.trace("Request Line item needs approval.");
                                log.trace("Check if the requested for account is a user or a department account");
                            }
                            reqForUsrId = getReqForUserId();
                            if (log.isDebugEnabled())
                            {
                                log.debug("Requested For User Id:" + reqForUsrId);
                            }

                            if ( !Util.isEmpty(reqForUsrId) )
                            { // begin if
                                if (log.isTraceEnabled())
                                {
                                    log.trace("Requested For is a User...");
                                }
                                User usrForObj = ContactHelper.getUser(reqForUsrId);
                                User usrForManagerObj = usrForObj.getManager();
                                usrMgrId = "";
                                if (usrForManagerObj == null)
                                {
                                    /*
                                     * if there is no manager for the requesting user, we need to assign it to the default user, by calling the 
                                     * getDefaultUser() function
                                     */
                                    if (log.isDebugEnabled())
                                    {
                                        log.debug("no manager is assigned, we set it to spadmin");
                                    }
                                    // getDefaultUser throws when no default user is configured or
                                    // found. That stops the loop, and items saved earlier in the
                                    // loop keep their new status.
                                    usrMgrId = getDefaultUser("");
                                }
                                else
                                {
                                    /*
                                     * Get the manager user id
                                     */
                                    usrMgrId = usrForManagerObj.getUserID();
                                }
                            }
                            else
                            { // begin else
                                if (log.isTraceEnabled())
                                {
                                    log.trace("Requested For is an Account...");
                                }
                                usrMgrId = getDefaultUser("");

                            }
                            if (log.isDebugEnabled())
                            {
                                log.debug("Manager user Id:" + usrMgrId);
                            }
                            // When the approver is the submitter (compared case-insensitively),
                            // the item is approved directly and no pending action is created.
                            if (!usrMgrId.equalsIgnoreCase(loggedInUserID))
                            {
                                RequestPendingAction rpaObj = RequestPendingAction.getApprovalRequestPendingAction(this, sdObj);
                                // A pending action is added only when none exists for this request
                                // and item, but the item moves to 400 in either case.
                                if (rpaObj == null)
                                {
                                    if (log.isTraceEnabled())
                                    {
                                        log.trace("Include an entry in Pending Action Table ");
                                    }
                                    // A group-level pending action keyed on offering and group is
                                    // used unless the tenant allows discrete requests for the
                                    // item's status. In that case a per-item action keyed on the
                                    // item ID is used instead.
                                    if(!DiscreteRequest.isDiscreteRequestAllowed(p_modifiedByUserObj.getLoggedInTenant(), sdObj.getStatus()))
                                    {
                                        assignPendingAction(p_modifiedByUserObj, 1, sdObj.getOfferingID(),sdObj.getGroupID(), null, null,
                                                1, usrMgrId, 1, null);
                                    }
                                    else
                                    {
                                        assignPendingAction(p_modifiedByUserObj, 2, sdObj.getID(),
                                                -1, null, null, 1, usrMgrId, 1, null);

                                    }
                                }
                                sdObj.setStatus(400);
                            }// end approver differs from submitter
                            else
                            {
                                sdObj.setStatus(801);
                                approvalDone = true;
                            }

                        }
                        else
                        {
                            sdObj.setStatus(801);
                            approvalDone = true;

                        }
                        break;
                    default:
                        break;
                    }

                    int sdID = sdObj.getID();

                    newStatus = sdObj.getStatus();

                    // An item is saved only when its status changed. Approved items are saved
                    // twice, so 801 is stored before 999.
                    if (oldStatus != newStatus)
                    {
                        if (log.isDebugEnabled())
                        {
                            log.debug("Subscription Detail ID: " + sdID
                                    + " - old status, " + oldStatus
                                    + ", is not the same as new status,"
                                    + newStatus);
                        }
                        sdObj.save();

                        if( approvalDone )  //set status to Approval Done
                        {
                            if (log.isDebugEnabled())
                            {
                                log.debug("Subscription Detail ID: " + sdID + " - set status to Approval Done:" + 999);
                            }
                            sdObj.setStatus(999);
                            sdObj.save();
                        }
                    }
                    else
                    {
                        log.debug("Subscription Detail old status is same as new status=" + oldStatus);
                    }
                
            }//end while (itrSubsDetail.hasNext())


            // get the changed request status once the approval process is complete for all items
            checkAndSetStatus(p_modifiedByUserObj);

        } // end null check
        else
        {
            throw new Exception(
                    "Missing method parameter: Logged in User must be supplied to method postSubmitRequest. Cannot submit request without it");
        } // end else
        log.trace("Done " + METHOD_NAME);
    } // public void postSubmitRequest(LoggedInUser p_modifiedByUserObj)

}
