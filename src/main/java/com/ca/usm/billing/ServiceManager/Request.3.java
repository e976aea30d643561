package com.ca.usm.billing.ServiceManager;
import com.ca.usm.billing.BillingObject;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.User;
import com.ca.usm.util.Util;
import com.ca.usm.util.json.Jsonizable;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A billing request whose line items (SubscriptionDetails) move through numbered status ranges:
 * holds at 3000–3999, resume at 4000, approval at 800–999, and fulfillment at 1000–2000.
 */
public class Request extends BillingObject implements Jsonizable, Serializable
{
	private static final Log log = LogFactory.getLog(Request.class);

	public void updateOfferingStatus(IDataSource p_db, LoggedInUser loggedInUserObj, int p_offeringId, int p_groupId, int p_status, HashSet<WorkflowPendingAction> p_wfList) throws Exception {
		this.updateOfferingStatus(p_db, loggedInUserObj,  p_offeringId,  p_groupId,  p_status,  p_wfList, null);
	}

	/**
	 * Sets the status of every line item for one offering and group, then commits. A status from
	 * 3000 to 3999 holds items, 4000 resumes held items, and any other value is written to all
	 * matching items.
	 */
	public void updateOfferingStatus(IDataSource p_db, LoggedInUser loggedInUserObj, int p_offeringId, int p_groupId, int p_status, HashSet<WorkflowPendingAction> p_wfList, Iterator<?> pendingActionsItr) throws Exception
	{
		if (log.isTraceEnabled()) {
			log.trace("In updateOfferingStatus...");
			log.trace("approverId=" + "logged in user id=" + loggedInUserObj.getUserID());
			log.trace("p_offeringId=" + p_offeringId);
			log.trace("p_groupId=" + p_groupId);
			log.trace("p_status=" + p_status);
		}



		StringBuffer whereClauseBuf = new StringBuffer();
		Hashtable<String, String> itemIdAndStatusHT = new Hashtable<String, String>();
		Hashtable<String, String> itemIdAndOldStatusHT = new Hashtable<String, String>();

        String status = Integer.toString(p_status);
        int reqItemId = -1;

        whereClauseBuf.append("offering_id").append(" = ").append(p_offeringId).append(" and ");
		whereClauseBuf.append("group_id").append(" = ").append(p_groupId);

		//If p_status is in the range 3000 to 4000, perform actions accordingly

		if(p_status>=3000 && p_status<4000)
        {
			// A hold only touches items with a status from 200 up to, but not including, 2000.
			// Items outside that range keep their status.
			whereClauseBuf.append(" and status<").append(2000).append(" and status>=").append(200);

			Iterator<?> itrReqLineItems = getRequestLineItems(whereClauseBuf.toString()).iterator();

        	while(itrReqLineItems.hasNext())
        	{
        		reqItemId = ((SubscriptionDetails)itrReqLineItems.next()).getID();
        		itemIdAndStatusHT.put(Integer.toString(reqItemId), status);
        	}

        	updateLineItemStatus(loggedInUserObj, itemIdAndStatusHT, p_wfList, pendingActionsItr);
        }

		//If p_status is 4000, need to fetch old status for each line item and update it accordingly
		else if(p_status==4000)
        {
			whereClauseBuf.append(" and status >=").append(3000).append(" and status <").append(4000);
			Iterator<?> itrReqLineItems = getRequestLineItems(whereClauseBuf.toString()).iterator();

        	while(itrReqLineItems.hasNext())
        	{
        		SubscriptionDetails sdObj = (SubscriptionDetails)itrReqLineItems.next();
        		reqItemId = sdObj.getID();
        		int p_rowId = sdObj.getSDRow();
        		int requestId = sdObj.getRequestID();
        		itemIdAndStatusHT.put(Integer.toString(reqItemId), p_status+"");
        		// The old status is looked up from the row's lowest subscription id, with 3000
        		// passed as the reference status.
        		int oldStatus = getOldStatus(getMinSubID(p_db, requestId, p_offeringId, p_groupId, p_rowId),3000);
        		itemIdAndOldStatusHT.put(Integer.toString(reqItemId),oldStatus+"");
        	}

        	// Order matters here. Items are first moved to 4000 and then restored to the status
        	// saved before the hold. Swapping these two calls would leave every item at 4000.
        	updateLineItemStatus(loggedInUserObj, itemIdAndStatusHT, p_wfList, pendingActionsItr);
        	updateLineItemStatus(loggedInUserObj, itemIdAndOldStatusHT, p_wfList, pendingActionsItr);
        }
		//Else, update the status to p_status for all rows of offering_id, group_id
        else
        {
        	Iterator<?> itrReqLineItems = getRequestLineItems(whereClauseBuf.toString()).iterator();

        	while(itrReqLineItems.hasNext())
        	{
        		reqItemId = ((SubscriptionDetails)itrReqLineItems.next()).getID();
        		itemIdAndStatusHT.put(Integer.toString(reqItemId), status);
        	}

        	updateLineItemStatus(loggedInUserObj, itemIdAndStatusHT, p_wfList, pendingActionsItr);
        }

		// The commit runs only after all status updates. An exception earlier leaves them
		// uncommitted here.
		p_db.commit();

		log.trace("Done updateOfferingStatus");
	}


	/**
	 * Unlike the offering-level update, a hold here applies to every item of the request whatever
	 * its current status.
	 */
	public void updateRequestStatus(IDataSource p_db, LoggedInUser loggedInUserObj, int p_request_ID, int p_status, HashSet<WorkflowPendingAction> p_wfList) throws Exception
	{
		if (log.isTraceEnabled()) {
			log.trace("In updateRequestStatus...");
			log.trace("approverId=" + "logged in user id=" + loggedInUserObj.getUserID());
			log.trace("p_request_ID=" + p_request_ID);
			log.trace("p_status=" + p_status);
		}

		int p_offeringId = -1;
		int p_groupId = -1;

		StringBuffer whereClauseBuf = new StringBuffer();
		Hashtable<String, String> itemIdAndStatusHT = new Hashtable<String, String>();
		Hashtable<String, String> itemIdAndOldStatusHT = new Hashtable<String, String>();

        int reqItemId = -1;

        whereClauseBuf.append("request_id").append(" = ").append(p_request_ID);


        //If p_status is not 4000, update the status to p_status for all line items of the request
        if(p_status != 4000)
        {
        	Iterator<?> itrReqLineItems = getRequestLineItems(whereClauseBuf.toString()).iterator();

        	while(itrReqLineItems.hasNext())
        	{
        		reqItemId = ((SubscriptionDetails)itrReqLineItems.next()).getID();
        		itemIdAndStatusHT.put(Integer.toString(reqItemId), String.valueOf(p_status));
        	}

        	// This overload does not use p_db and passes no pending-actions iterator.
        	updateLineItemStatus(p_db, loggedInUserObj, itemIdAndStatusHT, p_wfList);
        }

        //If p_status is 4000, need to fetch old status for each line item and update it accordingly
        else if(p_status==4000)
        {
			whereClauseBuf.append(" and status >=").append(3000).append(" and status <").append(4000);
			Iterator<?> itrReqLineItems = getRequestLineItems(whereClauseBuf.toString()).iterator();

        	while(itrReqLineItems.hasNext())
        	{
        		SubscriptionDetails sdObj = (SubscriptionDetails)itrReqLineItems.next();
        		reqItemId = sdObj.getID();
        		p_offeringId = sdObj.getOfferingID();
        		p_groupId = sdObj.getGroupID();
        		int p_rowId = sdObj.getSDRow();
        		itemIdAndStatusHT.put(Integer.toString(reqItemId), p_status+"");
        		// Offering and group are read per item because one request can span several
        		// offerings.
        		int oldStatus = getOldStatus(getMinSubID(p_db, p_request_ID, p_offeringId, p_groupId, p_rowId),3000);
        		itemIdAndOldStatusHT.put(Integer.toString(reqItemId),oldStatus+"");
        	}

        	updateLineItemStatus( p_db, loggedInUserObj, itemIdAndStatusHT, p_wfList);
        	updateLineItemStatus( p_db, loggedInUserObj, itemIdAndOldStatusHT, p_wfList);
        }

        p_db.commit();

		log.trace("Done updateRequestStatus");
	}


	/**
	 * Rows with status 0 are excluded.
	 */
	public Vector<?> getRequestLineItemRow(int p_offeringId, int p_groupId, int p_rowId) throws Exception
    {
		StringBuffer whereClauseBuf = new StringBuffer();

		whereClauseBuf.append("offering_id").append(" = ").append(p_offeringId).append(" and ");
		whereClauseBuf.append("group_id").append(" = ").append(p_groupId).append(" and ");
		whereClauseBuf.append("sd_row").append(" = ").append(p_rowId).append(" and ");
		whereClauseBuf.append("status").append(" <> ").append(0);

		return this.getRequestLineItems(whereClauseBuf.toString());
	}

	public Vector<?> getRequestLineItemRowForResume(int p_offeringId, int p_groupId, int p_rowId) throws Exception
    {
    		StringBuffer whereClauseBuf = new StringBuffer();

    		whereClauseBuf.append("offering_id").append(" = ").append(p_offeringId).append(" and ");
    		whereClauseBuf.append("group_id").append(" = ").append(p_groupId).append(" and ");
    		whereClauseBuf.append("sd_row").append(" = ").append(p_rowId).append(" and ");
    		whereClauseBuf.append("status").append(" <> ").append(0);
    		// Limits the result to held rows, for resuming.
    		whereClauseBuf.append(" and status >=").append(3000).append(" and status <").append(4000);

    		return this.getRequestLineItems(whereClauseBuf.toString());
    }


	 public void updateLineItemRowStatus( IDataSource p_db, LoggedInUser loggedInUserObj, int p_offeringId, int p_groupId,	int p_rowId, int p_status, HashSet<WorkflowPendingAction> p_wfList) throws Exception
	    {
			 updateLineItemRowStatus(p_db, loggedInUserObj,  p_offeringId,  p_groupId,  p_rowId,  p_status, p_wfList, null);
	    }


    /**
     * Does not commit, so the caller must commit.
     */
    public void updateLineItemRowStatus( IDataSource p_db, LoggedInUser loggedInUserObj, int p_offeringId, int p_groupId,	int p_rowId, int p_status, HashSet<WorkflowPendingAction> p_wfList, Iterator<?> pendingActionsItr) throws Exception
    {
		if (log.isTraceEnabled())
		{
			log.trace("In updateLineItemRowStatus...");
			log.trace("p_offeringId=" + p_offeringId);
			log.trace("p_groupId=" + p_groupId);
			log.trace("p_rowId=" + p_rowId);
			log.trace("p_status=" + p_status);

		}

		int reqItemId = -1;
		Hashtable<String, String> itemIdAndStatusHT = new Hashtable<String, String>();
		Hashtable<String, String> itemIdAndOldStatusHT = new Hashtable<String, String>();

		//If p_status is not 4000, update the status to p_status for subscription details belonging to same offering_id, group_id and sd_row
		if(p_status!=4000)
		{
			Iterator<?> itrReqLineItems = getRequestLineItemRow(p_offeringId, p_groupId, p_rowId).iterator();

			String status = Integer.toString(p_status);

			while(itrReqLineItems.hasNext())
			{
				reqItemId = ((SubscriptionDetails)itrReqLineItems.next()).getID();
				itemIdAndStatusHT.put(Integer.toString(reqItemId), status);
			}

			this.updateLineItemStatus(loggedInUserObj, itemIdAndStatusHT, p_wfList, pendingActionsItr);
		}

		//if p_status is 4000, need to iterate over all line items belonging to same offering, group and row_id and update their status to old status
		if(p_status==4000)
		{
			int requestId = -1;
			int minSubIdStatus = -1;
			int oldStatus = -1;
			Iterator<?> itrReqLineItems = getRequestLineItemRowForResume(p_offeringId, p_groupId, p_rowId).iterator();
			while(itrReqLineItems.hasNext())
			{
				SubscriptionDetails sdObj = (SubscriptionDetails)itrReqLineItems.next();
				reqItemId = sdObj.getID();
				// Only the first held item's request is used. Its old status is computed once and
				// applied to every item in the row.
				if(requestId==-1)
				{
					requestId = sdObj.getRequestID();
					minSubIdStatus = getMinSubIdStatus(p_db, requestId, p_offeringId, p_groupId, p_rowId);
					// Unlike the offering- and request-level resumes, this passes the lowest
					// subscription's current status rather than 3000.
					oldStatus = getOldStatus(getMinSubID(p_db, requestId, p_offeringId, p_groupId, p_rowId),minSubIdStatus);
				}

        		itemIdAndStatusHT.put(Integer.toString(reqItemId), p_status+"");
        		itemIdAndOldStatusHT.put(Integer.toString(reqItemId), oldStatus+"");
			}

			this.updateLineItemStatus(loggedInUserObj, itemIdAndStatusHT, p_wfList, pendingActionsItr);
			this.updateLineItemStatus(loggedInUserObj, itemIdAndOldStatusHT, p_wfList, pendingActionsItr);
		}

		log.trace("Done updateLineItemRowStatus");
    }

    private void saveSubscriptionDetailStatus(SubscriptionDetails sdObj, int status, Iterator<?> pendingActionsItr) throws Exception
    {
		sdObj.setStatus(status);
		sdObj.save(pendingActionsItr);
    }


    /**
     * p_db is accepted but not used. The update runs without a pending-actions iterator.
     */
    public void updateLineItemStatus(IDataSource p_db, LoggedInUser p_loggedInUserObj, Hashtable<String,String> p_ItemIdAndStatusHT, HashSet<WorkflowPendingAction> p_wfList) throws Exception
    {
    	updateLineItemStatus(p_loggedInUserObj, p_ItemIdAndStatusHT, p_wfList, null);
    }

	/**
	 * This throws before any item is changed when no logged-in user is given. The login token is
	 * always passed on as an empty string.
	 */
	private void updateLineItemStatus(LoggedInUser p_loggedInUserObj, Hashtable<String,String> p_ItemIdAndStatusHT, HashSet<WorkflowPendingAction> p_wfList, Iterator<?> pendingActionsItr) throws Exception
	{

		String loggedInUserID = "";
		int loggedInUserDevice = -1;
		String loggedInUserDomain="";
		String loggedInUserEiamToken = "";

		if(p_loggedInUserObj != null)
		{
			loggedInUserDevice = p_loggedInUserObj.getLoggedInDevice();
			loggedInUserID = p_loggedInUserObj.getUserID();
			loggedInUserDomain = p_loggedInUserObj.getLoggedInTenantID();
		}
		else
		{
			throw new Exception(" Logged In User is NULL. Logged In User must be supplied to update line item status");
		}

		if (log.isTraceEnabled()) {
			log.trace("approverUsrId=" + "logged in user id=" + loggedInUserID);
		}

		int lineItemId = -1;
		int status = -1;
		SubscriptionDetails sdObj;
		boolean rejectedLineItem = false;
		boolean isApprovalProcessPolicy = false;
		Vector<RequestPendingAction> rpaVec = new Vector<RequestPendingAction>();
		Map<Integer, List<SubscriptionDetails>> offeringColZeroSdMap = new HashMap<Integer, List<SubscriptionDetails>>();
		List<SubscriptionDetails> colZeroSdList = null;
		SubscriptionDetails colZeroSd = null;
		List<SubscriptionDetails> sdList = SubscriptionDetails.getSubscriptionDetailsByOptionCol(p_ItemIdAndStatusHT.keySet());
		Tenant reqTenant = TenantHelper.getTenant(this.getDomain());


		//update the status of each line item
		for (SubscriptionDetails sdObjItr :sdList) {
			sdObj = sdObjItr;
			isApprovalProcessPolicy = false;

		    int offeringID = sdObj.getOfferingID();
		    Offerings offrObj = ServiceOfferingHelper.getOffering(offeringID);

		    // Column-zero items of approval-process-3 offerings are collected for workflow actions
		    // after the loop. Duplicates are dropped.
		    if(offrObj.getApprovalProcess() == 3)
		    	isApprovalProcessPolicy = true;

		    // Each map value must parse as an int, or NumberFormatException ends the update
		    // partway through.
		    status = Integer.parseInt(p_ItemIdAndStatusHT.get(String.valueOf(sdObj.getID())));

		    // Column-zero items act as the anchor (colZeroSd) for the items that follow. The
		    // anchor survives across loop passes, so a column-zero item only replaces it when
		    // discrete requests are allowed for this status, when it sits on row 1, or when no
		    // anchor exists yet.
		    if(sdObj.getRateItem().getCol() == 0)
		    {
		    	if(DiscreteRequest.isDiscreteRequestAllowed(reqTenant, status)) {
		    		colZeroSd = sdObj;
		    	} else if(sdObj.getSDRow() == 1) {
		    		colZeroSd = sdObj;
		    	}

		    	//this condition can be when offering have both quantity and select field
		    	if(colZeroSd == null)
		    	{
		    		colZeroSd = sdObj;
		    	}

		    	if(isApprovalProcessPolicy) {
		    		colZeroSdList = offeringColZeroSdMap.get(offeringID);
		    		if(colZeroSdList == null) {
		    			colZeroSdList = new ArrayList<SubscriptionDetails>();
					}
		    		if(!contains(colZeroSdList, sdObj)) {
			    		colZeroSdList.add(sdObj);
			    		offeringColZeroSdMap.put(offeringID, colZeroSdList);
		    		}
		    	}
		    }

		    // Non-anchor items take the anchor's current status instead of their own mapped value,
		    // unless the anchor is at 5000. The anchor is read after any save made to it earlier
		    // in this loop, so the order of sdList decides which status gets copied.
		    if(sdObj != colZeroSd && colZeroSd.getStatus() != 5000)
		    {
		    	status = colZeroSd.getStatus();
		    }

			if (log.isTraceEnabled())
			{
				log.trace("Processing item id:" + lineItemId);
				log.trace("New Status:" + status);
			}

					// Items already at the target status are skipped entirely, so no approval
					// actions or pending-action bookkeeping happen for them.
					if(sdObj.getStatus() == status) {
						continue;
					}


		            //pass logged-in user parameters to Subscription Details obj
		            sdObj.setLoggedInUserObject(p_loggedInUserObj);
		            sdObj.setLoggedInUserID(loggedInUserID);
		            sdObj.setLoggedInUserDevice(loggedInUserDevice);
		            sdObj.setLoggedInUserDomain(loggedInUserDomain);
		            sdObj.setLoggedInUserEiamToken(loggedInUserEiamToken);
		            sdObj.setWFList(p_wfList);

		            // Non-anchor items are saved directly and skip the range-specific handling
		            // below.
		            if(sdObj != colZeroSd) {
		            	saveSubscriptionDetailStatus(sdObj, status, pendingActionsItr);
		            	continue;
		            }

					if(status >= 200 && status < 400) //requested or Service Activation Status
					{
						log.trace("In Submitted Part, status=" + status);
						saveSubscriptionDetailStatus(sdObj, status, pendingActionsItr);
					} //end of Service Activation check
					else if(status >= 400 && status < 600) //pending Approval
					{
						log.trace("In Pending Approval Part, status=" + status);
						saveSubscriptionDetailStatus(sdObj, status, pendingActionsItr);
					}
					else if(isStatusInRejectRange(status))
					{
						log.trace("In Rejected Part, status=" + status);
						saveSubscriptionDetailStatus(sdObj, status, pendingActionsItr);
						// This is reassigned on every rejection, so the last rejected item decides
						// the flag for the whole call.
						rejectedLineItem = (sdObj.getStatus() == status);
					} //end of Rejected check
					else if(status == 4)	//cancel
					{
						log.trace("In Cancelled Part, status=" + status);
						saveSubscriptionDetailStatus(sdObj, status, pendingActionsItr);
					} //end of Cancelled check
					// Usage Consumption Approval Levels are between 800 to 1000
					// System Approval Pending Actions would be generated if logged in user is not in Authorization level
					// to accept the Service Usage request
					else if(status >= 800 && status < 1000)
					{
						log.trace("In Approval Part, status=" + status);
						// Check if the offering's approval process type if its
						// of type No Approval or System Approval

						int offrApprProcess = offrObj.getApprovalProcess();
						log.trace("Approval process :" + offrApprProcess);
						log.trace("Checking if this subscription belongs to System or No Approval type offering...");
						// Items of No Approval offerings in the 800–999 range are not saved here
						// and keep their current status.
						if(offrApprProcess == 0)
						{
							log.trace("Offering type is No Approval.");
						}
						else
						{
							boolean approvalDone = false;
							if( offrApprProcess == 1 ) //System Approval
							{
								log.trace("Offering type is System Approval. Fetch any outstanding request pending action...");
								// Get the approval level to process the Service Usage Request Pending Action
								int offrApprLevel = offrObj.getApprovalLevel();
								log.trace("Approval level :" + offrApprLevel);
								offrObj.getDomain();
								int authLevel = p_loggedInUserObj.getAuthLevel(loggedInUserDomain);
								log.trace("User authorization level :" + authLevel + " for business unit:" + loggedInUserDomain);
								// If the user's level is too low, the manager must approve.
								// Without a manager the default user is used. If the manager is
								// the user themselves, approval counts as done.
								if(authLevel < offrApprLevel)
								{
									// Approval needs to be done by Manager of the requesting user
									User usrManagerObj = p_loggedInUserObj.getManager();
									String usrMgrId = "";
									if(usrManagerObj == null)
									{
										log.debug("no manager is assigned, we set it to spadmin");
										usrMgrId=getDefaultUser("");
									} else {
										usrMgrId = usrManagerObj.getUserID();
									}
									log.debug("Manager user id:" + usrMgrId);
									//If the user themselves have the approval level,
									//no Pending Actions need to be created
									if(!loggedInUserID.equalsIgnoreCase(usrMgrId))
									{
										String modifiedByUserId = "";
										if (!Util.isEmpty(loggedInUserID))
											modifiedByUserId = loggedInUserID;
										RequestPendingAction newRpaObj = new RequestPendingAction(sdObj, getRequestID(), usrMgrId, modifiedByUserId);

										rpaVec.add(newRpaObj);
										if(log.isDebugEnabled()){
											log.debug("newRpaObj :" + newRpaObj.toString());
											log.debug("rpaVec:" + rpaVec.toString());
										}
									} //end of $loggedInUserID != usrManagerId
									else
										approvalDone = true;
								} else {
									approvalDone = true;
								}
							} // end of offering Approval Process == 1( System)

							// The approval-range status is saved first. It is then overwritten
							// with 999 when the current user or their manager already satisfies
							// the approval level.
							saveSubscriptionDetailStatus(sdObj, status, pendingActionsItr);
							if(approvalDone){
								log.debug(" Approval Done for Subs ID:" +sdObj.getID());
								saveSubscriptionDetailStatus(sdObj, 999, pendingActionsItr);
							}

						} // end of else - offering belongs to a system approval type
					} //end of approval check

					// Fulfillment statuses should be updated for all rows
					else if(status >= 1000 && status <= 2000)
					{
						log.trace("In Fulfillment Part, status=" + status);
						saveSubscriptionDetailStatus(sdObj, status, pendingActionsItr);
					} //end of Fulfillment check
					else if(status == 7)
					{
						log.trace("In Resource Assignment Part, status=" + status);
						saveSubscriptionDetailStatus(sdObj, status, pendingActionsItr);
					} //end of ResourceAssignment
					else if(status >= 3000 && status < 4000)
					{
						log.trace("In Request Line Item HOld Part, status=" + status);
						saveSubscriptionDetailStatus(sdObj, status, pendingActionsItr);
					} //end of Request Line Item Hold Check
					else if(status == 4000)
					{
						log.trace("In Request Line Item Resume Part, status=" + status);
						saveSubscriptionDetailStatus(sdObj, status, pendingActionsItr);
					} //end of Request Line Item Resume Check
					//IF subscription details status is ONHOLD_SYSTEM i.e. its not colZero, it should be moved to ONHOLD_SYSTEM
					else if(status == 5000 || status == 2 || sdObj.getStatus() == 5000)
					{
						log.trace("In Request Line Item Resume Part, status=" + status);
						saveSubscriptionDetailStatus(sdObj, status, pendingActionsItr);
					}
		} // end of Request Line Items Iteration

		//add workflow pending actions for col zero rows that have no pending actions
		if(!offeringColZeroSdMap.isEmpty()) {
			for(List<SubscriptionDetails> colZeroSdList1 : offeringColZeroSdMap.values()) {
				// For approval-process-3 offerings whose column-zero items have no pending
				// actions, extra workflow actions are added to p_wfList. This mutates the caller's
				// set.
				if(!isPendingActions(colZeroSdList1)) {
					Set<WorkflowPendingAction> wfListAdditional = addWFIds(colZeroSdList1, p_ItemIdAndStatusHT, p_wfList, reqTenant);
					if(!wfListAdditional.isEmpty()) {
						p_wfList.addAll(wfListAdditional);
					}
				}
			}
		}

		log.trace(" rejectedLineItem:" + rejectedLineItem);
		HashSet<String> rpaSet = new HashSet<String>();
		Iterator<RequestPendingAction> rpaIter = rpaVec.iterator();
		// If the last rejected item kept its rejected status, no approval actions are assigned and
		// no item is moved to 400.
		if(!rejectedLineItem) {
			while(rpaIter.hasNext()) {
				RequestPendingAction rpaObj = rpaIter.next();
					int requestId = rpaObj.getRequestId();
					int offeringId = rpaObj.getObjectId();
					// A request id plus offering id key means only one system approval action is
					// assigned per pair, while every collected item is still moved to 400.
					String key = Integer.toString(requestId) + "|" + Integer.toString(offeringId);
					log.trace(" rpaHM key:" + key);
					log.trace(" rpaHM value:" + rpaObj.toString());
					if(!rpaSet.contains(key)) {
						log.trace(" Add RPA for key:" + key);
						this.assignSystemApprovalPendingActionToUser(p_loggedInUserObj, rpaObj.getObjectId(), rpaObj.getObjectGroupId(), rpaObj.getUserId());
						rpaSet.add(key);
					}

					SubscriptionDetails sdObj2 = rpaObj.getSubscriptionDetailObject();
					// 400 puts the item into pending approval after its approval action is
					// assigned.
					saveSubscriptionDetailStatus(sdObj2, 400, pendingActionsItr);
					log.trace(" sdObj2:" + sdObj2.toString());
			}
		}

		//set request status
		this.setLoggedInUser(p_loggedInUserObj);
		// The request-level status is recalculated only after all line items are saved.
		this.checkAndSetStatus(p_loggedInUserObj);
	}
}
