package com.ca.usm.billing.ServiceManager;

import com.ca.usm.billing.AccountManager.BillingAccount;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.datasource.IDataSource;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Counts the subscription management objects found for an account
 * and builds caches containing those objects indexed by offering, rate plan, and
 * rate item ID.
 */
public abstract class SubMgmtCache {
    private static final Log log = LogFactory.getLog(SubMgmtCache.class);
	/**
	 * Each map goes from an ID to every matching object, in the order the query returned them. The
	 * account maps take any object whose scope is not 0, not only scope 2.
	 */
	protected Hashtable<Integer, Vector<SubscriptionMgmt>> accountOfferings = new Hashtable<Integer, Vector<SubscriptionMgmt>>();	// items defined for an account (ID = offeringID)
	protected Hashtable<Integer, Vector<SubscriptionMgmt>> accountRatePlans = new Hashtable<Integer, Vector<SubscriptionMgmt>>();	// items defined for an account (ID = ratePlanID)
	protected Hashtable<Integer, Vector<SubscriptionMgmt>> accountRateItems = new Hashtable<Integer, Vector<SubscriptionMgmt>>();	// items defined for an account (ID = itemID)
	protected Hashtable<Integer, Vector<SubscriptionMgmt>> allOfferings = new Hashtable<Integer, Vector<SubscriptionMgmt>>();		// global items (ID = offeringID)
	protected Hashtable<Integer, Vector<SubscriptionMgmt>> allRatePlans = new Hashtable<Integer, Vector<SubscriptionMgmt>>();		// global items (ID = ratePlanID)
	protected Hashtable<Integer, Vector<SubscriptionMgmt>> allRateItems = new Hashtable<Integer, Vector<SubscriptionMgmt>>();		// global items (ID = itemID)
	/**
	 * Counts every object passed through initialize. The map sizes count distinct IDs instead, so
	 * the two can differ.
	 */
	protected int m_numSubscriptionMgmt = 0;
	/**
	 * -1 means no type filter. Subclasses set it in their constructors so that it is in place
	 * before initialize builds the query.
	 */
	protected int m_subMgmtCacheType = -1;
	
	/**
	 * Get all subscription objects for this billing account
	 * and store them in various caches.
	 * 
	 * @param billingAccountNo billing account number
	 * @throws Exception
	 */
    public void initialize( String billingAccountNo )
    	throws Exception 
    {   	
		// Get billing account object from database
		IDataSource db = BillingManager.getBillingDB("");
		BillingAccount ba = (BillingAccount) db.getObject( "usm_billing_account", billingAccountNo ); 
		initialize( ba );
    }   
    
	/**
	 * Get all subscription objects for this billing account
	 * and store them in various caches.
	 * 
	 * @param ba {@link BillingAccount} billing account object
	 * @throws Exception
	 */
    public void initialize( BillingAccount ba )
    	throws Exception 
    {	
log.trace("Inside subscription cache initialize..." );
		// Get billing database
		IDataSource db = BillingManager.getBillingDB("");
		
		// Query for all account (scope 2) and global (scope 0) subscription objects
		StringBuffer sql = new StringBuffer();
		// The parentheses make the later conditions apply to both branches, giving for example: (
		// ( label='<label>' and scope=2) or scope=0) and type=1 and status=1 and
		// (subscription_type=1 or subscription_type=3).
		sql.append( "( ( label='" ).append(ba.getAccountLabelEscaped()).append( "'" );
		sql.append( " and scope=").append(2);
		sql.append( ") or scope=").append(0);
		sql.append( ")" );

		// Are we limiting the right type of subscription objects? e.g. - suspensions
		if (m_subMgmtCacheType != -1) {
			sql.append(" and type=").append(m_subMgmtCacheType);
		}
		
		// Make sure object is active
		sql.append( " and status=").append(1);
		
		// Make sure object is either active or future
		sql.append(" and (subscription_type=").append(1);
		sql.append(" or subscription_type=").append(3).append(")");

		Iterator<?> i = db.queryObjects( "usm_subscription_mgmt", sql.toString() );

		// For each subscription object returned, cache it depending on the subscription item type
		while (i.hasNext()) 
		{
			// This goes through the overridable cacheSubscriptionMgmt, so a subclass decides where
			// each object is stored. Nothing is cleared first, so a second initialize adds
			// duplicates and counts them again.
			cacheSubscriptionMgmt((SubscriptionMgmt)i.next());
			m_numSubscriptionMgmt++;
		}

		traceStats();
    }
    
	/**
	 * Store in various caches, depending on scope, subscription item, and
	 * subscription item ID
	 * 
	 * @param sm {@link SubscriptionMgmt} subscription object
	 */
	public void cacheSubscriptionMgmt( SubscriptionMgmt sm )
	{
		// The same ID is used as the key for every item kind; only the map chosen tells offering,
		// rate plan and rate item IDs apart.
		int itemID = sm.getSubscriptionItemID();
		Vector<SubscriptionMgmt> smObjs = null;

		// scope 0 = global; item 0 = offering, 1 = rate plan, 2 = rate item
		if (sm.getScope() == 0) {
			// An item value outside 0..2 is not stored anywhere, but initialize still counts it.
			switch (sm.getSubscriptionItem()) 
			{
			case 0:
				smObjs = allOfferings.get(itemID);
				if (smObjs==null) smObjs = new Vector<SubscriptionMgmt>();
				smObjs.add(sm);
				// The put is needed only when the list was just created; an existing list has
				// already been changed in place.
				allOfferings.put(itemID, smObjs);
				break;
			case 1:
				smObjs = allRatePlans.get(itemID);
				if (smObjs==null) smObjs = new Vector<SubscriptionMgmt>();
				smObjs.add(sm);
				allRatePlans.put(itemID, smObjs);
				break;
			case 2:
				smObjs = allRateItems.get(itemID);
				if (smObjs==null) smObjs = new Vector<SubscriptionMgmt>();
				smObjs.add(sm);
				allRateItems.put(itemID, smObjs);
				break;
			}
		} else {
			switch (sm.getSubscriptionItem()) 
			{
			case 0:
				smObjs = accountOfferings.get(itemID);
				if (smObjs==null) smObjs = new Vector<SubscriptionMgmt>();
				smObjs.add(sm);
				accountOfferings.put(itemID, smObjs);
				break;
			case 1:
				smObjs = accountRatePlans.get(itemID);
				if (smObjs==null) smObjs = new Vector<SubscriptionMgmt>();
				smObjs.add(sm);
				accountRatePlans.put(itemID, smObjs);
				break;
			case 2:
				smObjs = accountRateItems.get(itemID);
				if (smObjs==null) smObjs = new Vector<SubscriptionMgmt>();
				smObjs.add(sm);
				accountRateItems.put(itemID, smObjs);
				break;
			}
		}
	}

	/**
	 * Display database table and cache statistics
	 */
	public void traceStats()
	{
		if (log.isDebugEnabled()) {
			log.debug( "Number of subscription mgmt objects found: " + m_numSubscriptionMgmt );
			log.debug( "Size of allOfferings: " + allOfferings.size() );
			log.debug( "Size of allRatePlans: " + allRatePlans.size() );
			log.debug( "Size of allRateItems: " + allRateItems.size() );
			log.debug( "Size of accountOfferings: " + accountOfferings.size() );
			log.debug( "Size of accountRatePlans: " + accountRatePlans.size() );
			log.debug( "Size of accountRateItems: " + accountRateItems.size() );
		}
	}

	/**
	 * Function to return a subscription management object from the cache. First, look for
	 * object defined at the item level (rate item, rate plan, offering), for the specified account.
	 * If not found, search the global items (checking rate item, rate plan, offering).
	 * If an object is not found, return null. If an object is found, return that object in
	 * a Vector.
	 * 
	 * @param offeringID {@link Integer} Offering ID associated with subscription item
	 * @param ratePlanID {@link Integer} Rate plan ID associated with subscription item
	 * @param itemID {@link Integer} Rate item ID associated with subscription item
	 * @return Vector of {@link SubscriptionMgmt} objects
	 */
	protected Vector<SubscriptionMgmt> getCachedSubscriptionMgmt( int offeringID, int ratePlanID, int itemID )
	{
		// The first non-null list wins and nothing is merged. Account objects beat global ones,
		// and within each scope a rate item beats a rate plan, which beats an offering. Returns
		// null when nothing matches; a stored list always holds at least one object.
		Vector<SubscriptionMgmt> objs;
		objs = accountRateItems.get(itemID);
		if (objs==null) objs = accountRatePlans.get(ratePlanID);
		if (objs==null) objs = accountOfferings.get(offeringID);
		if (objs==null) objs = allRateItems.get(itemID);
		if (objs==null) objs = allRatePlans.get(ratePlanID);
		if (objs==null) objs = allOfferings.get(offeringID);
		return objs;		
	}
	
	/**
	 * This only affects the query if it is called before initialize.
	 */
	protected void setSubMgmtCacheType(int subMgmtCacheType) {
		m_subMgmtCacheType = subMgmtCacheType;
	}
}
