package com.ca.usm.billing.ServiceManager;

import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

public class SubMgmtCacheDateDiff extends SubMgmtCache {
    private static final Log log = LogFactory.getLog(SubMgmtCacheDateDiff.class);
    /**
     * The base date for every computation, and the charge date whenever no differential object
     * matches.
     */
    private Date m_periodTo = null;
    
    public SubMgmtCacheDateDiff(Date periodTo) {
    	super();
    	// date differential objects
    	setSubMgmtCacheType(0);
    	m_periodTo = periodTo;
    }
    
	/**
	 * Function to return a new charge date for an item. First, look for a date differential object
	 * defined at the item level (rate item, rate plan, offering), for the specified account.
	 * If not found, search the global items (checking rate item, rate plan, offering). If a 
	 * date differential object is not found, return the existing bill period
	 * as the new bill from date. If a date differential object is found, compute and return
	 * the new bill from date.
	 * 
	 * @param offeringID {@link Integer} Offering ID associated with charge item
	 * @param ratePlanID {@link Integer} Rate plan ID associated with charge item
	 * @param itemID {@link Integer} Rate item ID associated with charge item
	 * @return {@link Date} Bill from date
	 */
	public Date getChargeDate( int offeringID, int ratePlanID, int itemID )
	{
		SubscriptionDateDifferential sdd = null;		
		
		log.debug("Getting charge date for offering, rate plan, and item: "+offeringID+", "+ratePlanID+","+itemID);
		
		Vector<SubscriptionMgmt> vsdd = getCachedSubscriptionMgmt(offeringID, ratePlanID, itemID);
		// Defaults to the period end unchanged, so an item with no matching object is charged on
		// periodTo.
		Date chargeDate = m_periodTo;
		if (vsdd!=null && vsdd.size()!=0) {
			// Only the first object of the winning list is applied; any others for the same ID are
			// ignored.
			sdd = (SubscriptionDateDifferential)vsdd.firstElement();
			chargeDate = sdd.computeDate(m_periodTo);
		}

		log.debug("returning charge date"+chargeDate.toString());
		
		return chargeDate;
	}

}
