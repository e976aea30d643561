package com.ca.usm.billing.ServiceManager;

import com.ca.usm.billing.AccountManager.BillingAccount;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.datasource.IDataSource;

import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SubMgmtCacheSuspension extends SubMgmtCache {
    private static final Log log = LogFactory.getLog(SubMgmtCacheSuspension.class);
    
    public SubMgmtCacheSuspension() {
    	super();
    	// suspension objects
    	setSubMgmtCacheType(4);
    }
    
    /**
     * Get all subscription bill suspension objects for this billing
     * account and store them in various caches. Override SubMgmtCache.initialize()
     * to query only for non-reversed (active) suspensions.
     * 
     * @param billingAccountNo billing account number
     * @throws Exception
     */
    @Override
    public void initialize( String billingAccountNo )
    	throws Exception 
    {	
// This replaces the string form entirely and never calls initialize(BillingAccount), so the base
// query with its scope 0 branch is not used.
log.trace("Inside subscription cache initialize..." );
		// Get billing account object from database
		IDataSource db = BillingManager.getBillingDB("");
		BillingAccount ba = (BillingAccount) db.getObject( "usm_billing_account", billingAccountNo );
		
		// Query for all subscription objects defined for this billing account
		// where suspension is not reversed (enum_4 = 0)
		StringBuffer sql = new StringBuffer();
		// Only account scope (2) is queried, with no global objects. The added enum_4=0 keeps
		// reversed suspensions out.
		sql.append( "label='" ).append(ba.getAccountLabelEscaped()).append( "'" );
		sql.append( " and scope=").append(2);

		// Are we limiting the right type of subscription objects?
		if (m_subMgmtCacheType != -1) {
			sql.append(" and type=").append(m_subMgmtCacheType);
		}
		
		// Make sure object is active
		sql.append( " and status=").append(1);
		
		// Make sure object is either active or future
		sql.append(" and (subscription_type=").append(1);
		sql.append(" or subscription_type=").append(3).append(")");

		// Make sure object is not reversed
		sql.append( " and enum_4=0");
		Iterator<?> i = db.queryObjects( "usm_subscription_mgmt", sql.toString() );

		// For each subscription object returned, cache it depending on the subscription item type
		while (i.hasNext()) 
		{
			// Each result is cast to SubscriptionSuspension and then stored by the override below,
			// keyed by subscription ID.
			cacheSubscriptionMgmt((SubscriptionSuspension)i.next());
			m_numSubscriptionMgmt++;
		}

		traceStats();
    }
    
	/**
	 * Function to return any suspensions for this subscription.
	 * 
	 * @param sdID subscription detail ID
	 * @return Vector of {@link SubscriptionSuspension} objects matching criteria
	 */
	public Vector<SubscriptionMgmt> getSuspensions(int sdID)
	{
		Vector<SubscriptionMgmt> vsuspension;
		log.debug("Getting suspension for subscription: "+sdID);

		// Suspensions stored in accountRateItems table, keyed by subscription ID
		vsuspension = accountRateItems.get(sdID);
		// Callers always get a vector, which is empty when the subscription has no suspensions.
		if (vsuspension==null) vsuspension = new Vector<SubscriptionMgmt>();
		
		log.debug("Number of suspensions:"+vsuspension.size());

		return vsuspension;		
	}

	/**
	 * Function to store a cached suspension object. First, look for existing cached
	 * suspension object keyed by the subscription ID. If one does not exist, create a new
	 * vector to hold list of suspension objects for this subscription. Then, add this
	 * suspension object to the vector and store in the cache for future matching.
	 */
	@Override
	public void cacheSubscriptionMgmt( SubscriptionMgmt sm )
	{
		SubscriptionSuspension ss = (SubscriptionSuspension)sm;
		// The key is the subscription ID, not the subscription item ID. accountRateItems therefore
		// holds subscription IDs in this class, and the inherited rate item lookup would match
		// against those. A SubscriptionMgmt of any other class throws ClassCastException.
		int key = ss.getSubscriptionID();
		Vector<SubscriptionMgmt> smObjs = null;
		
		smObjs = accountRateItems.get(key);
		if (smObjs==null) smObjs = new Vector<SubscriptionMgmt>();
		smObjs.add(sm);
		accountRateItems.put(key, smObjs);
	}
}
