package com.ca.usm.billing.ServiceManager;
import com.ca.usm.billing.AccountManager.BillingAccount;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.BillingObject;
import com.ca.usm.common.Account;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.integration.itam.ITAMIntegrationManager;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.util.Util;
import com.ca.usm.util.json.Jsonizable;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Request has one to many relationship with subscription_detail. Hence a Request is equivalent to a Shopping Cart.
 */
public class Request  extends BillingObject implements Jsonizable, Serializable 
{
  private static final Log log = LogFactory.getLog(Request.class);

    
	/**
	 * This resets the request.
	 * @param loggedInUserObj
	 * @throws Exception
	 */
    public void resetRequest(LoggedInUser loggedInUserObj) throws Exception
	{
		log.info("In resetRequest...");

		Iterator<?> selectedItemsIter = getRequestLineItems().iterator();
		SubscriptionDetails sdObj = null;
		int currStatus = -1;
		
		Vector<SubscriptionDetails> deletePendingActionVec = new Vector<SubscriptionDetails>();

	    while (selectedItemsIter.hasNext() == true)
		{
	    	sdObj = (SubscriptionDetails) selectedItemsIter.next();
    		currStatus = sdObj.getStatus();
    		
	    	// Status 100 items are skipped entirely: they keep their status, get no user stamp and
	    	// are not saved again.
	    	if (currStatus == 100)
			{
				continue;
			}
    		// The following if..elseif are changing status to resetted statuses.

    		else if (currStatus >= 400 && currStatus < 600 ) 
    		{
    			// Each reset range maps to one status: 400-599 becomes 102, the reject range
    			// becomes 103 and 800-999 becomes 104. Any other status keeps its value but is
    			// still stamped and saved below.
    			sdObj.setStatus(102);
    			if (sdObj.getRateItem().getCol() == 0) // Header Item
    			{
    				// Only header items (column 0) are queued. Their pending actions are ended
    				// after every item has been saved.
    				deletePendingActionVec.add(sdObj);
    			}
    		}
    		else if ( isStatusInRejectRange(currStatus) )
    		{
    			sdObj.setStatus(103);
    			if (sdObj.getRateItem().getCol() == 0) // Header Item
    			{
    			    deletePendingActionVec.add(sdObj);
    			}

    		}
    		else if (currStatus >= 800 && currStatus < 1000)
    		{
    			sdObj.setStatus(104);
    			if (sdObj.getRateItem().getCol() == 0) // Header Item
    			{
				    deletePendingActionVec.add(sdObj);
    			}
    		}

    		if(loggedInUserObj != null)
    		{
    			sdObj.setLoggedInUserID(loggedInUserObj.getUserID());
    			sdObj.setLoggedInUserObject( loggedInUserObj );
    			sdObj.setLoggedInUserDevice( loggedInUserObj.getLoggedInDevice() );
    		}
    		
    		// Each item is saved inside the loop, so an exception here leaves earlier items saved
    		// and later ones unchanged.
    		sdObj.save();
		}
	
	    // terminate any pending actions of the reset header items.
	    if (deletePendingActionVec.isEmpty() == false)
		{
	    	// Request-level actions are keyed by request, offering and group. Item-level actions
	    	// are keyed by the header item's own id, so both calls are needed per header.
	    	Iterator<SubscriptionDetails> deletePendingActionMapItr = deletePendingActionVec.iterator();
		    while(deletePendingActionMapItr.hasNext() == true)
			{
	    	    sdObj = deletePendingActionMapItr.next();
				log.info("resetRequest - Before Terminating Request LevelPendingActions");
				RequestPendingAction.terminateRequestLevelPendingActions(loggedInUserObj, sdObj.getRequestID(), sdObj.getOfferingID(), sdObj.getGroupID());
				log.info("resetRequest - After Terminating Request LevelPendingActions");
				log.info("resetRequest - Before Terminating Item LevelPendingActions");
				RequestPendingAction.terminateItemLevelPendingActions(loggedInUserObj, sdObj.getRequestID(), sdObj.getID(), sdObj.getGroupID());
				log.info("resetRequest - After Terminating Item LevelPendingActions");
			} 
		}
    	log.trace("Calling checkAndSetStatus");
		
		// The request status is recomputed from the item statuses just saved, so this must run
		// last.
		checkAndSetStatus(loggedInUserObj);

		log.trace("Done resetRequest");
	}


	/**
	 * This marks the request as completed.
	 * @param p_modifiedByUserObj
	 * @throws Exception
	 */
	public void completeRequest(LoggedInUser p_modifiedByUserObj) throws Exception 
	{
		log.trace("In completeRequest...");

		String loggedInUserID = "";
		String loggedInUserDomain = "";
		int loggedInUserDevice = -1;
		String loggedInUserEiamToken = "";

		if(p_modifiedByUserObj != null)
		{
			loggedInUserID = p_modifiedByUserObj.getUserID();
			loggedInUserDomain = p_modifiedByUserObj.getLoggedInTenantID();
			loggedInUserDevice = p_modifiedByUserObj.getLoggedInDevice();
		}
		
		Iterator<?> selectedItemsIter = getRequestLineItems().iterator();
		SubscriptionDetails sdObj = null;
		
		Hashtable<Integer, SubscriptionDetails> completeSdHT = new Hashtable<Integer, SubscriptionDetails>();          // SubsDetail object hashtable; sdItem_ID --> Subs Detail object
		Hashtable<Integer, SubscriptionDetails> fulfillSdHT = new Hashtable<Integer, SubscriptionDetails>();           // SubsDetail object hashtable; sdItem_ID --> Subs Detail object
		Hashtable<Integer, SubscriptionDetails> appAgrHT = new Hashtable<Integer, SubscriptionDetails>();               // SubsDetail object hashtable; sdItem_ID --> Subs Detail object
		
		Integer iSdObj = null;
		RateItem riObj = null;
		int currSDStatus;
		
		// This loop only changes statuses in memory and sorts items into sets. Nothing is saved
		// until the loop ends, so an exception thrown below leaves every item unsaved.
		while (selectedItemsIter.hasNext() == true)
		{
			sdObj = (SubscriptionDetails) selectedItemsIter.next();
			
			int currentStatusRange = -1;
			iSdObj = sdObj.getID();
			
			currSDStatus = sdObj.getStatus();
			riObj = sdObj.getRateItem();
			int rateItemType = riObj.getItemType();
		
			// Items already at 2 are not put in any set, so they are not saved again.
			if (currSDStatus == 2) 
			{
				continue;
			}
			else if (currSDStatus == 7)
			{
				sdObj.setStatus(2);
				// save the sd in completed Sd hashtable.
				completeSdHT.put(iSdObj, sdObj);
				currentStatusRange = currSDStatus;
			}
			else if (currSDStatus == 999) 
			{
				// Use the offering to determine the new request status.
				Offerings offrObj = ServiceOfferingHelper.getOffering(sdObj.getOfferingID());
				int offrApprProcess = offrObj.getApprovalProcess();
				
				log.debug(" Offering Approval Process=" + offrApprProcess);
				
				// Approval process 2 or 3 always sends the item to 1000 and ignores the offering's
				// default status on approval.
				if(offrApprProcess == 2 || offrApprProcess == 3)
				{
					sdObj.setStatus(1000) ;
					fulfillSdHT.put(iSdObj, sdObj);
					log.debug("fulfillSdHT 1 =" + fulfillSdHT.toString());
				}
				else
				{
					// Retrieve the default Status On Approval for this offering.
					int defaultStatusOnApproval = offrObj.getDefaultOnApprovalStatus();
					sdObj.setStatus(defaultStatusOnApproval);
					log.debug(" Default Status on Approval=" + defaultStatusOnApproval);
					
					// Only 2000 and 1000 are accepted as defaults. Any other value aborts the
					// whole completion.
					if (defaultStatusOnApproval == 2000) 
					{
						fulfillSdHT.put(iSdObj, sdObj);
						if (log.isDebugEnabled() == true)
						{
						   log.debug("status on approval is fulfilled -> fulfillSdHT 2=" + fulfillSdHT.toString());
						}
					} 
					else if (defaultStatusOnApproval == 1000) 
					{
						fulfillSdHT.put(iSdObj, sdObj);
						if (log.isDebugEnabled() == true)
						{
						  log.debug("status on approval is pending fulfillment -> fulfillSdHT 2=" + fulfillSdHT.toString());
						}
					} 
					else 
					{
						throw new Exception("Cannot complete request...Default Status on Approval for Offering, " + offrObj.getOfferingName() + ", is not supported in Complete Request. Default Status on Approval for an offering must be set to Fulfilled (" + 2000 + ") or Pending Fulfillment (" + 1000 + ").");
					}
				}
				
				currentStatusRange = 999;
			}
			// Status 2000 becomes 2, or 6 for a bounce rate item.
			else if (currSDStatus == 2000) 
			{ 
				// Rate item type 5 goes to 6 instead of 2.
				if(rateItemType != 5){ 
					sdObj.setStatus(2);
				}
				else{
					sdObj.setStatus(6);
			    }
				completeSdHT.put(iSdObj, sdObj);
				
				currentStatusRange = 2000;
			}
			else if (currSDStatus == 1999) 
			{
				sdObj.setStatus(4);  
				completeSdHT.put(iSdObj, sdObj);

				currentStatusRange = 1999;				
			}
			else if (currSDStatus == 4) 
			{
				// Status 4 is unchanged but is still collected, so the item is saved and can get a
				// charge date.
				sdObj.setStatus(4);  
				completeSdHT.put(iSdObj, sdObj);

				currentStatusRange = 4;				
			}
			else if (currSDStatus == 6) 
			{
			  sdObj.setStatus(2);  
			  completeSdHT.put(iSdObj, sdObj);

			  currentStatusRange = 6;				
			}
			// Items with status 5000, or 600 with discrete reject enabled, are left as they are.
			else if ( (currSDStatus != 600 || !DiscreteRequest.isDiscreteRejectEnabled(TenantHelper.getTenant(sdObj.getDomain())))
					 && currSDStatus != 5000)                         
			{
				throw new Exception("Cannot complete request...Current status of request item, " + currSDStatus + ", is not supported in Complete Request. Status of request item(s) must be in Approved Range, Fulfillment Cancelled, Fulfilled or Resource Assigned.");
			}
			
			// Only items that moved from 2000 to 2 are considered for the application set.
			int newStatus = sdObj.getStatus();
			if( ((rateItemType == 4) || (rateItemType == 5))                              &&
					(currentStatusRange == 2000) && (newStatus == 2)   )
			{	
				// The cast depends on item type 4 always being an ApplicationRateItem. These items
				// are added only when they use the data collector.
				if(rateItemType == 4)
				{
					// Only needs to process data collector for Application rate items
					ApplicationRateItem ari = (ApplicationRateItem) riObj;
					if (ari.isUsingDataCollector() == true)
					{
						appAgrHT.put(iSdObj, sdObj);
					}
				}
				else
				{
					appAgrHT.put(iSdObj, sdObj);
				}
			}
		}

		if (log.isDebugEnabled() == true)
		{
			log.debug("fulfillSdHT 3=" + fulfillSdHT.toString());
			log.debug("appAgrHT 3=" + appAgrHT.toString());
			log.debug("completeSdHT 3=" + completeSdHT.toString());
		}

		Iterator<SubscriptionDetails> sdIter = null;
		boolean isCompletedSdItr = false;
		
		// Only one set is saved per call. Fulfillment items take precedence, then application
		// items, and completed items are saved only when both other sets are empty. Status changes
		// held in the sets that are not chosen are not saved by this call.
		if(fulfillSdHT.size() > 0)
		{
			if (log.isDebugEnabled() == true)
			{
			   log.debug("fulfillSdHT=" + fulfillSdHT.toString());
			}
			sdIter = fulfillSdHT.values().iterator();
		}
		else if(appAgrHT.size() > 0)
		{
			if (log.isDebugEnabled() == true)
			{
			   log.debug("appAgrHT=" + appAgrHT.toString());
			}
			sdIter = appAgrHT.values().iterator();
		}
		else
		{
			if (log.isDebugEnabled() == true)
			{
			   log.debug("completeSdHT=" + completeSdHT.toString());
			}
			sdIter = completeSdHT.values().iterator();
			isCompletedSdItr = true;
		}
		
		SubMgmtCacheDateDiff dateBuilder = null;
		
		// The date builder is created only for the completed set. The check on isCompletedSdItr at
		// the charge-date step keeps it from being used while null.
		if (isCompletedSdItr)
		{
			//----------------------------
			// Prepare to set charge date
			//----------------------------
			Account accountObj = Account.getAccount(getReqForAccountId());
			BillingAccount ba = accountObj.getAssosciatedBillingAccount();
			TimeZone accTz = accountObj.getTimeZone();
			// "Now" is taken in GMT and shifted into the account's time zone before charge dates
			// are derived from it.
			CADate accNow = new CADate(CADate.GMT).toLocal(accTz);
			dateBuilder = new SubMgmtCacheDateDiff(accNow.toWvDateAndGMT()); //Creates a new date builder with the current time in the account's time zone.
			dateBuilder.initialize(ba);
		}
		
		// Hashtable values come back in no defined order, so items are saved in an arbitrary
		// order.
		while (sdIter.hasNext() == true) 
		{
			sdObj = sdIter.next();
			sdObj.setLoggedInUserObject(p_modifiedByUserObj);
			sdObj.setLoggedInUserID(loggedInUserID);
			sdObj.setLoggedInUserDomain(loggedInUserDomain);
			sdObj.setLoggedInUserDevice(loggedInUserDevice);
			// The token is set only when a user was given. With a null user, the ID and domain
			// stay empty and the device stays -1.
			if(p_modifiedByUserObj != null)
			{
				sdObj.setLoggedInUserEiamToken(loggedInUserEiamToken);
			}
			
			// Form-specified effective-field options and reservation-related options get no charge
			// date here.
			if (isCompletedSdItr && 
				!SubscriptionDetails.isFormSpecifiedFieldEffectiveRelatedServiceOption(sdObj.getRequestID(), sdObj.getOfferingID(), sdObj.getRatePlanID(), sdObj.getGroupID(), sdObj.getSDRow()) && 
				!SubscriptionDetails.isReservationRelatedServiceOption(sdObj.getRequestID(), sdObj.getOfferingID(), sdObj.getRatePlanID(), sdObj.getGroupID(), sdObj.getSDRow()))
			{
				sdObj.setChargeDate(dateBuilder.getChargeDate(sdObj.getOfferingID(), sdObj.getRatePlanID(), sdObj.getItemID())); //set Charge Date
			}
			
			sdObj.save();
		}
			
		log.trace("Calling checkAndSetStatus");
			
		// Unlike resetRequest, the status is recomputed without the user object.
		checkAndSetStatus();

		log.trace("Done completeRequest");
	}
	
	
	public Iterator<?> getRequestHeaderValues() throws Exception{
		return RequestValue.getRequestHeaderValues(getRequestID());
	}
	
		/**
		 * This returns number of resources pending assignment for LineItem
		 * @param p_offeringID
		 * @param p_groupID
		 * @param p_rowID
		 * @throws Exception
		 */
		public int countPendingResourceAssignmentItemsOnRateRow(int p_offeringID, int p_groupID, int p_rowID) throws Exception
		{
			if(log.isTraceEnabled() == true)
			{
			  log.trace("In countPendingResourceAssignmentItemsOnRateRow...");
			  log.trace("p_offeringID=" + p_offeringID);
			  log.trace("p_groupId=" + p_groupID);
			  log.trace("p_rowId=" + p_rowID);
			}
			int pendingRACount = 0;
			// This uses the billing database for an empty domain, while getRequestLineItems uses
			// the current domain.
			IDataSource db = BillingManager.getBillingDB("");
			
			StringBuffer sql = new StringBuffer();
			
		    sql.append("select count(*) as cnt from ").append("usm_subscription_detail").append(" sd, usm_serviceconfig sc where");

		    sql.append(" sd.id=sc.subscription_detail_id and ");
			
			sql.append("request_id").append(" = ").append(getRequestID()).append(" and ");
			
		    sql.append("offering_id").append(" = ").append(p_offeringID).append(" and ");
			
			sql.append("group_id").append(" = ").append(p_groupID).append(" and ");
			
			sql.append("sd_row").append(" = ").append(p_rowID);

			// This counts service config rows with status 2 that are joined to the line items on
			// one rate row. The count is per config row, so it can exceed the number of line
			// items.
			sql.append(" and sc.status = ").append(2);
			
			Iterator<?> iter = db.executeQuery(sql.toString());
			// count(*) yields a single row. If that row is null, the result stays 0.
			while (iter.hasNext())
			{
		       DBObject obj = (DBObject) iter.next();
		       if (obj != null)
				{
					pendingRACount = obj.getInteger("cnt");
				}
				 log.trace("Number of Pending rows:=" + pendingRACount);
			}

			return pendingRACount;
		}
		
		
		/**
		 * This checks if the Request has been submitted for processing (approval) at least
		 * once.  
		 * 
		 * @return
		 * @throws Exception
		 */
		public boolean isSubmittedRequest() throws Exception
		{
			boolean hasSubmittedLineItems = false;
			
		    // This is true as soon as any line item of the request has a status other than 0 and
		    // 200.
		    String whereClause = "status not in (200,0)";
			
			Vector<?> vLineItems = getRequestLineItems(whereClause);
			
			if ( vLineItems.size() > 0 )
			{
				hasSubmittedLineItems = true;
			}
			
			return hasSubmittedLineItems;
		}
		
		
		/**This method returns true if the Request Item id is part of the shopping cart represented by this Request object, and false otherwise 
		 * @param requestItemID
		 * @return
		 * @throws Exception
		 */
		public boolean isValidRequestItem(int requestItemID) throws Exception
		{
			SubscriptionDetails sdObj = SubscriptionDetails.getSubscriptionDetails(requestItemID);
			if(sdObj != null)
			{
				// This is false both for an unknown item and for an item that belongs to another
				// request.
				if(getRequestID() != sdObj.getRequestID())
				{
					return false;
				}
				else 
				{
					return true;
				}
			}
			else
			{
				return false;
			}
			}
		
		/**
		 * Checks if the given offering with group id exists in the ShoppingCart
		 *
		 * @param offeringId
		 * @param groupId
		 * @return - true if exists; else false
		 * @throws Exception
		 */
		public boolean isValidRequestOffering(int offeringId, int groupId) throws Exception
		{
			Vector<?> vLineItems = getRequestLineItemsForOffering(offeringId, groupId);
			
			if(vLineItems.size() > 0)
			{
				return true;
			}
		
			return false;
		}
		
		/**
		 * Returns vector of Subscription Detail objects belonging to the offering with given Group Id in the ShoppingCart. Only returns objects with status not equal to
		 * 0. A group id of -1 matches any group.
		 *
		 * @param offeringId
		 * @param groupId
		 * @return
		 * @throws Exception
		 */
		public Vector<?> getRequestLineItemsForOffering(int offeringId, int groupId) throws Exception
		{
			StringBuffer whereClauseBuf = new StringBuffer(); 
			
			whereClauseBuf.append("offering_id").append(" = ").append(offeringId).append(" and ");
			// A group of -1 leaves out the group filter, so every group of the offering matches.
			if(groupId != -1)
			{
				whereClauseBuf.append("group_id").append(" = ").append(groupId).append(" and ");
			}
			// Without this condition the trailing "and" above would leave the clause incomplete.
			whereClauseBuf.append("status").append(" <> ").append(0);
			
			return getRequestLineItems(whereClauseBuf.toString());
		}


        /**
         * This actually returns Vector of all the requestedItem objects inside a request Object whose status is equal to 101. This includes the 
         * Discrete type items as well.
         *
         * @return Vector 
         * @throws Exception
         */
        public Vector<?> getRequestLineItemsInCart() throws Exception
        {
          String whereClause = "status = 101";

         return getRequestLineItems(whereClause);
        }
        
        
        /**
         * This actually returns Vector of all the requestedItem objects inside a request Object whose status is GREATER THAN EQUAL TO 100 and LESS THAN 200. 
         * This includes the Discrete type items as well.
         *
         * @return Vector 
         * @throws Exception
         */
        public Vector<?> getNotSubmittedRequestLineItems() throws Exception
        {
            String whereClause = "status >= 100 and status < 200";

            return getRequestLineItems(whereClause);
        }
        
        /**
         * This actually returns Vector of all the requestedItem objects inside a request Object whose status is GREATER THAN EQUAL TO 200 
         * and less than 400. 
         *
         * @return Vector 
         * @throws Exception
         */
        public Vector<?> getSubmittedRequestLineItems() throws Exception
        {			
            String whereClause = "status >= 200 and status < 400";
			
  			return getRequestLineItems(whereClause);
        }
        
          
        /**
         * This actually returns Vector of all the requestedItem objects inside a request Object whose status is not equal to 0. This includes the 
         * Discrete type items as well.
         *
         * @return Vector 
         * @throws Exception
         */
        public Vector<?> getRequestLineItems() throws Exception
        {
            String whereClause = "status <> 0";
			
         	return getRequestLineItems(whereClause);
        }
        
        /**
         * This actually returns Vector of all the requestedItem objects inside a request Object whose status is equal to status passed in parameter. This includes the 
         * Discrete type items as well.
         *
         * @return Vector 
         * @throws Exception
         */
        public Vector<?> getRequestLineItems(int status) throws Exception
        {
            String whereClause = "status = " + status;

            return getRequestLineItems(whereClause);
        }
        
        /**
         * This actually returns Vector of all the requestedItem objects of a Request whose statuses satisfies the whereQuery specified. This includes the 
         * Discrete type items as well. Do NOT specify the whereQuery with qualifiers as "select * from usm_subscription.."
         * 
         * To obtain detailed information, call getRequestLineItems(boolean detailedInfo, LoggedInUser usrObj, String whereQuery) instead.
         * 
         * User can add/specify the whereQuery with required conditions/parantheses. If it is empty, will return ALL Line Items of the Request.
         *
         * @param whereQuery
         * @return Vector of RequestedItem objects
         * @throws Exception
         */
        public Vector<?> getRequestLineItems(String whereQuery) throws Exception
        {
            return getRequestLineItems(false, null, whereQuery);
        }
        
        /**
         * This actually returns Vector of all Request Item objects of a request Object with statuses not equal to 0.
         * 
         * With detailedInfo, each item carries its offering, rate plan and rate item information, and a Hashtable
         * holding the offerings of the request is appended at the end.
         *
         * @param detailedInfo
         * @param usrObj
         * @return Vector of Request Item objects
         * @throws Exception
         */
        public Vector<?> getRequestLineItems(boolean detailedInfo, LoggedInUser usrObj) throws Exception
        {
            String whereClause = "status <> 0";

            return getRequestLineItems(detailedInfo, usrObj, whereClause);
        }
        
        public Vector<?> getRequestLineItems(boolean detailedInfo, LoggedInUser usrObj, String whereQuery) throws Exception
       	{
            if(log.isTraceEnabled() == true)
            {
              log.trace(" In getRequestLineItems");		
              log.trace(" detailedInfo=" + detailedInfo);		
              if(usrObj != null)
              {
                log.trace(" usrObj" + usrObj.toString());		
              }	
              log.trace(" whereQuery=" + whereQuery);
            }
           
   			Vector<Object> vecSelectedItems = new Vector<Object>();
   			
   			IDataSource db = BillingManager.getBillingDB(BillingManager.getDomain());
   			StringBuffer whereSql = new StringBuffer();
   			
   			// The caller's clause is wrapped in parentheses and ANDed with request_id, so an OR
   			// inside it cannot match another request's items.
   			whereSql.append("request_id").append(" = ").append(getRequestID());
   			
   			// With an empty clause nothing filters on status, so items with status 0 are returned
   			// too.
   			if (Util.isEmpty(whereQuery) == false)
   			{
   				whereSql.append(" and ( ").append(whereQuery).append(" ) ");
   			}

   			// retrieve the line items of this request matching the where clause
   			Iterator<?> itrSubsDetail = db.queryObjects("usm_subscription_detail", whereSql.toString());
   			SubscriptionDetails sd;
   			
   			Offerings offering = null;
   			RatePlan ratePlan = null;
   			RateItem rateItem = null;
   			
   			HashSet<String> hsOffr = new HashSet<String>();
   			
   			while (itrSubsDetail.hasNext()) 
   			{

   					sd = (SubscriptionDetails) itrSubsDetail.next();
   					if( detailedInfo == true )
   					{   						
    					log.trace(" In getRequestLineItems -> Get Detailed Info..");
   						
   						// get the user interface info 
   						
   						int offeringId = sd.getOfferingID();
   						int groupId    = sd.getGroupID();
                        int ratePlanId = sd.getRatePlanID();
    					int itemId = sd.getItemID();
    					int reqItemId = sd.getID();
    					
    					// First get Ticket Id
    					  log.trace(" In getRequestLineItems -> Get Detailed Info -> Get Service Desk ticket id..");
    					
    					String sTemp = "";
    					String sTemp2 = "";
    					String crList = "";
    					
             	        // Tickets are joined as "persid-refnum" pairs separated by commas. For
             	        // example, two tickets give "P1-R1,P2-R2" once the trailing comma is cut.
             	        Vector<TicketRequestItems> sdList = TicketRequestItems.getTicketForRequestItem("","", reqItemId, -1);
          	        for (int i=0; i<sdList.size(); i++){
          	        	TicketRequestItems tr = sdList.get(i);

          	        	sTemp = (tr.getPersid()).trim();
          	        	sTemp2 = (tr.getRefNum()).trim();
          	        	crList = crList + sTemp + "-" + sTemp2 + ",";
          	        }
        	   		// The sd_persid_list key is set only when the item has at least one ticket.
        	   		if(sdList.size() > 0)
    				{
          				crList = crList.substring(0, crList.length()-1);
          	         sd.put("sd_persid_list", crList);
	                  log.trace("Ticket ID list = " + crList);
    				}
    					  
    					// The key joins offering and group, for example "12:3". The set then holds
    					// one entry per offering/group pair, however many line items share it.
    					String offrGrpId = "" + offeringId + ':' + groupId;
    					log.trace(" offrGrpId 1:" + offrGrpId);
    					hsOffr.add(offrGrpId);
   						offering = getOffering(db, offeringId); 
   						String offeringLabel = offering.getOfferingLabel(false);
   						log.trace(" offeringLabel :" + offeringLabel);
   						sd.put("offering_name", offeringLabel);
     					
   						String offeringInfoLink = offering.getInfoLink();
   						sd.put("offering_info_link", offeringInfoLink);
   						log.trace(" offeringInfoLink :" + offeringInfoLink);
   						
                        ratePlan = getRatePlan(db, ratePlanId); 
                        String ratePlanName = ratePlan.getRatePlanName();
     					log.trace(" ratePlanName :" + ratePlanName);
                        sd.put("rate_plan_name", ratePlanName);
                        
                        rateItem = getRateItem(db, itemId); 
                        String riName = rateItem.getItemText();
                        sd.put("rate_item_name", riName);

   						String riBillingCycle = rateItem.getString("enum_1");
   						sd.put("rate_item_billing_cycle", riBillingCycle);

   						String riPeriodicType = rateItem.getString("enum_2");
   						sd.put("rate_item_periodic_type", riPeriodicType);

  						String riRow = rateItem.getString("rate_row");
   						sd.put("rate_item_row", riRow);

   						String riHidden = Integer.toString(rateItem.getHidden());
   						sd.put("rate_item_hidden", riHidden);

                        int riAssnID = rateItem.getAssociationID(); 
                        log.trace(" riAssnID =" + riAssnID);

                        boolean isAssociatedToRatePlan = rateItem.isAssociatedToRatePlan();
                        
                        int riType = rateItem.getItemType();
                        log.trace(" riType :" + riType);
                        
                        // Rate item types 0, 2, 6, 7, 9 and 10 are reported as not rated. All
                        // other types are reported as rated.
                        if( riType == 0 || riType == 7 ||
                        		riType == 9 || riType == 10 ||
                        		riType == 6 || riType == 2 )
                        {
                        	sd.put("rate_item_rated", "NO");
                               log.trace(" rate_item_rated = NO");
                        } else
                        {
                        	log.trace(" rate_item_rated = YES");
                             sd.put("rate_item_rated", "YES");
                        }                        
                        
                        int trackAsAsset = rateItem.getInteger("track_as_asset");
						sd.put("is_argis_installed", Boolean.valueOf(ITAMIntegrationManager.isITAMInstalled()));
    				sd.put("rate_track_as_asset", trackAsAsset);
 
                         // An item counts as tiered only when it is associated to the rate plan
                         // and has an association ID other than -1. The tier breakdown is computed
                         // from the item's numeric1 value.
                         if ( isAssociatedToRatePlan && riAssnID != -1)
   						{
                             log.trace(" rate_item_tiered = YES");
   							sd.put("rate_item_tiered", "YES");
   							
                             sd.put("TIERED", RateItem.processTieredRateItem(rateItem, new Double(sd.getNumeric1())));
   						}
   						else
   						{
                            log.trace(" rate_item_tiered = NO");
   				                sd.put("rate_item_tiered", "NO");
   						}
   					}
					
					log.trace(" sd=" + sd.toString());
					vecSelectedItems.add(sd);					
			}
   			
			log.trace(" Done getRequestLineItems");
			// Add the offerings of the line items to the result
			if (detailedInfo == true && hsOffr.isEmpty() == false)
			{
			    Iterator<String> iOffr = hsOffr.iterator();
			    Vector<Hashtable<String, Object>> vOffrs = new Vector<Hashtable<String, Object>>();
                Hashtable<String, Object> offrHT = null;
                
			    while( iOffr.hasNext() )
			    {
			    	String offrGrpId = iOffr.next();
			    	
			        offrHT = new Hashtable<String, Object>();
			        
			        offrHT.put("", "OFFERING");
			        
			        // The key is split at the first ':'. For "12:3" this gives offering "12" and
			        // group "3".
			        int indexOfDelimNameValue = offrGrpId.indexOf(':');
			        String offrIdStr = offrGrpId.substring(0, indexOfDelimNameValue);
			        
			        int offrId = Integer.parseInt(offrIdStr);
			        
					log.trace(" offrIdStr:[" + offrIdStr + "]");
			        offrHT.put("offering_id", offrIdStr);
			        
			        String grpIdStr = offrGrpId.substring(indexOfDelimNameValue+1, offrGrpId.length()).trim();
			        int grpId = Integer.parseInt(grpIdStr);
				    log.trace(" grpIdStr:[" + grpIdStr + "]");
			        offrHT.put("group_id", grpIdStr);

			        // Each offering/group pair is looked up once, because the set removed the
			        // duplicates.
			        int offrStatus = getOfferingStatus(offrId, grpId);
			        
					 log.trace(" offrStatus:" + offrStatus);
			        offrHT.put("offering_status", offrStatus);
			        
			        vOffrs.addElement(offrHT);
			        
			    }
			    Hashtable<String, Vector<Hashtable<String,Object>>> htOffrs = new Hashtable<String, Vector<Hashtable<String,Object>>>();
			    htOffrs.put("OFFERINGS", vOffrs);
			    
			    vecSelectedItems.add(htOffrs);
			}
   			
   			return vecSelectedItems;
       	}
}
