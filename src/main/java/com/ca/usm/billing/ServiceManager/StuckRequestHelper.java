/*
 * Moves one line item of a request into a new status, either marking it stuck or restoring it from
 * stuck. It loads the request, takes the pre-stuck status if the request is stuck now, and asks
 * whether discrete requests are allowed for that status in the request's tenant. If they are not,
 * the whole offering is updated; otherwise only the item's row is updated, along with its pending
 * actions. Each path commits the billing database itself, and failures during the update are
 * logged rather than thrown.
 */
package com.ca.usm.billing.ServiceManager;

import com.ca.usm.billing.BillingDB;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.user.LoggedInUser;

import java.util.HashSet;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper for Stuck Request
 */
public class StuckRequestHelper
{

    private static final Log log = LogFactory.getLog(StuckRequestHelper.class);
    
    /**
     * Update specific line item status as STUCK or from STUCK to previous status.
     * @param requestID
     * @param itemID
     *            subscription detail id of the line item
     * @param reqStatus
     *            new status value
     * @throws Exception
     *             if the request could not be loaded
     */
    public static void updateRequestStatusAsStuckOrFromStuckToPreviousState(String requestID, String itemID, int reqStatus) throws Exception
    {

	String m_domain = null;
	int currentReqStatus = -1;
	LoggedInUser eiamCertLoggedInUser = null;
	Request reqObj = null;
	BillingDB billingDB = null;

	// requestID is parsed before the null check further down, so a null or non-numeric id throws
	// NumberFormatException here.
	reqObj = Request.getRequest(Integer.parseInt(requestID));
	m_domain = reqObj.getDomain();
	currentReqStatus = reqObj.getStatus();

	// When the request is already stuck, its status from before it became stuck decides the
	// discrete check below.
	if (currentReqStatus != -1 && currentReqStatus == Request.ST_STUCK)
	    currentReqStatus = reqObj.getRequestOldStatus(Integer.parseInt(requestID), Request.ST_STUCK);

	eiamCertLoggedInUser = LoggedInUser.getLoggedInCertUser();
	
	boolean isDiscreteNotAllowed = false;
	if (currentReqStatus != -1)
	{
	    try
	    {
		// Any failure here is logged and leaves the flag false, so the row-level path is taken.
		if (!DiscreteRequest.isDiscreteRequestAllowed(TenantHelper.getTenant(m_domain), Integer.valueOf(currentReqStatus)))
		    isDiscreteNotAllowed = true;
	    }
	    catch (Exception e)
	    {
		log.error(e);
	    }
	}

	if (null != requestID && null != itemID)
	{
	    log.info("Updating request status to stuck or from stuck to previous state. New status value: " + reqStatus);

	    Iterator<?> rpaItr = null;
	    HashSet<WorkflowPendingAction> wfList = new HashSet<WorkflowPendingAction>();
	    SubscriptionDetails subDetailObj = SubscriptionDetails.getSubscriptionDetails(Integer.parseInt(itemID));
	    if (null != subDetailObj)
	    {
		// Offering id and group id feed both paths; the row id is used only on the row-level path.
		int offeringID = subDetailObj.getOfferingID();
		int offeringGroupID = subDetailObj.getGroupID();
		int rowID = subDetailObj.getSDRow();

		try
		{
		    billingDB = BillingManager.getBillingDB();
		    if (isDiscreteNotAllowed)
		    {
			reqObj.updateOfferingStatus(billingDB, eiamCertLoggedInUser, offeringID, offeringGroupID, reqStatus, wfList);
			billingDB.commit();			
		    }
		    else
		    {
			// Pending actions are fetched only for this request's offering and group, and passed
			// along so the row update can act on them.
			rpaItr = RequestPendingAction.getRequestPendingActionsByOfferingId(Integer.parseInt(requestID), offeringID, offeringGroupID);
			log.info("Updating line item row status" + requestID + "       " +  itemID);
			reqObj.updateLineItemRowStatus(billingDB, eiamCertLoggedInUser, offeringID, offeringGroupID, rowID, reqStatus, wfList, rpaItr);
			billingDB.commit();
		    }

		}
		catch (Exception e)
		{
		    // The exception is logged and not rethrown, so callers see a normal return even when
		    // no commit happened.
		    log.error("Error while updating request status with stuck", e);
		}
	    }
	    else
		log.error("Subscription detail object is null");
	}
    }
}
