package com.ca.usm.billing.ServiceManager;

import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Caches type 1 objects, the type set by the SubscriptionBillAdvance constructor.
 */
public class SubMgmtCacheBillAdvance extends SubMgmtCache {
    private static final Log log = LogFactory.getLog(SubMgmtCacheBillAdvance.class);
    
    public SubMgmtCacheBillAdvance() {
    	super();
    	// bill advance objects
    	setSubMgmtCacheType(1);
    }
    
	/**
	 * Function to return the number of billing periods for which to bill in advance. First, look for
	 * billing advance object defined at the item level (rate item, rate plan, offering), for the specified account.
	 * If not found, search the global items (checking rate item, rate plan, offering). If billing item not found,
	 * assume we do not bill in advance. 
	 * 
	 * @param offeringID {@link Integer} Offering ID associated with bill item
	 * @param ratePlanID {@link Integer} Rate plan ID associated with bill item
	 * @param itemID {@link Integer} Rate item ID associated with bill item
	 * @return number of billing periods for which to bill in advance.
	 */
	public int getNumBillingPeriods(int offeringID, int ratePlanID, int itemID)
	{
		SubscriptionBillAdvance sba;
		log.debug("Getting num billing periods for offering, rate plan, and item: "+offeringID+", "+ratePlanID+","+itemID);
		
		Vector<SubscriptionMgmt> vsba = getCachedSubscriptionMgmt(offeringID, ratePlanID, itemID);
		int numBillingPeriods=0;
		// Only the first object of the winning list is used. With no match the result is 0,
		// meaning no billing in advance.
		if (vsba!=null && vsba.size()!=0)
		{
			// Assumes every cached type 1 object is a SubscriptionBillAdvance; any other class
			// throws ClassCastException here.
			sba = (SubscriptionBillAdvance)vsba.firstElement();
			numBillingPeriods = sba.getNumBillingPeriods();
		}
		log.debug("Returning number of billing periods: "+numBillingPeriods);
		return numBillingPeriods;
	}
}
