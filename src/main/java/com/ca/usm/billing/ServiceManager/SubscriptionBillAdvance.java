package com.ca.usm.billing.ServiceManager;

import com.ca.usm.contentInterface.PropertyNotSetException;

/**
 * SubscriptionBillAdvance is a wrapper around a dynamic
 * type object to manage subscription bill advance data.
 * Bill advance rules indicate the number of billing periods
 * for which the item is billed in advance, or all previous billing
 * periods. The initialization parameters do not allow moving
 * the bill date, only a setting of bill advance.
 *
 */
public class SubscriptionBillAdvance
    extends SubscriptionMgmt
{
    // bill advancement type
	public static final int TYPE_NONE    = 0;		// no billing advancement
	/**
	 * Needs a period count stored in enum_2 through setNumBillingPeriods.
	 */
	public static final int TYPE_SPECIFY = 1;		// number of billing periods
	public static final int TYPE_TOTAL   = 2;		// all previous billing periods
	
	/**
	 * Constructor for a new subscription bill in advance object. Create
	 * underlying tabular structure for bill in advance data
	 */
	public SubscriptionBillAdvance()
	{
		// Type 1 is the value SubMgmtCacheBillAdvance filters on, so objects built here are found
		// by that cache.
		super();
		try {
			setBillAdvanceType(TYPE_NONE);
			// bill advance subscription management type
			setType(1);
		} catch (Exception e) {
			// Swallow exception. Exceptions thrown only if we pass in bad arguments and we do not. 
		}
	}
	
	///////////////////////////////////////////////////////////
	// get functions
	///////////////////////////////////////////////////////////
	/**
	 * Return the type of billing in advance
	 * 
	 * @return billing advance type - how we pay in advance
	 * (none, specified number of periods, all previous periods)
	 */
	public int getBillAdvanceType()
	{
		return getInteger("enum_1");
	}
	/**
	 * Set the type of billing in advance
	 * 
	 * @param billAdvanceType how we pay in advance
	 */
	public void setBillAdvanceType( int billAdvanceType )
	throws PropertyNotSetException
    {
                // Only 0 (TYPE_NONE), 1 (TYPE_SPECIFY) and 2 (TYPE_TOTAL) are accepted; every other value throws
                // before anything is stored.
                if (billAdvanceType < TYPE_NONE || billAdvanceType > TYPE_TOTAL)
                        throw new PropertyNotSetException("invalid argument passed to setBillAdvanceType()");

		put("enum_1", billAdvanceType);
    }
	
	/**
	 * Return number of billing periods for which to bill in advance 
	 * 
	 * @return number of billing periods for which to bill in advance 
	 */
	public int getNumBillingPeriods()
	{
		return getInteger("enum_2");
	}
	/**
	 * Set number of billing periods for which to bill in advance
	 * 
	 * @param numBillingPeriods number of billing periods
	 */
	public void setNumBillingPeriods( int numBillingPeriods )
	throws PropertyNotSetException
		{
						// Zero and negative counts throw, so a value set through here is always at
						// least 1.
						if (numBillingPeriods < 1)
					throw new PropertyNotSetException("invalid argument passed to setNumBillingPeriods()");

				put("enum_2", numBillingPeriods);
		}

	/**
	 * Return initialized default data
	 * 
	 * @return SubscriptionBillAdvance default data for rules
	 */
	public static SubscriptionBillAdvance getDefault( int scope, String label,
		int subscriptionType, int subscriptionItem, int subscriptionItemID )
	{
		SubscriptionBillAdvance sba = new SubscriptionBillAdvance();
		// Values are put directly, so the setter checks do not apply. The id is -1, and enum_2
		// through enum_7 are -1, so getNumBillingPeriods on a default returns -1.
		sba.put("id",-1);
		sba.put("scope",scope);
		sba.put("label",label);
		sba.put("subscription_type",subscriptionType);
		sba.put("subscription_item",subscriptionItem);
		sba.put("subscription_item_id",subscriptionItemID);
		sba.put("enum_1", TYPE_NONE);
		sba.put("enum_2", -1);
		sba.put("enum_3", -1);
		sba.put("enum_4", -1);
		sba.put("enum_5", -1);
		sba.put("enum_6", -1);
		sba.put("enum_7", -1);
		return sba;		
	}
}
