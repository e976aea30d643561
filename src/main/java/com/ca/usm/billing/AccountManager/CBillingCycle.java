package com.ca.usm.billing.AccountManager;

import wv.Date;

/**
 * Billing-cycle plugins compute the next bill date after a start date. The two-day overload takes
 * its second day as a String, not an int.
 */
public abstract class CBillingCycle extends CAccountPlugin{
	
	/**
	 * Get the next billing cycle date
	 * @param startDate The Date object of the statement start date
	 * @param billingDate The billing date value used to calculate the next billing cycle date
	 * @return The calculated next billing date after the supplied startDate date
	 */
	public abstract Date getNextBillingCycleDate(Date startDate, int billingDate);
	
	/**
	 * Get the next billing cycle date
	 * @param startDate The Date object of the statement start date
	 * @param billDay1 the first billing cycle day of a month
	 * @param billDay2 the second billing cycle day of a month
	 * @return The calculated next billing date after the supplied startDate date
	 */
	public abstract Date getNextBillingCycleDate(Date startDate, int billDay1, String billDay2);

}
