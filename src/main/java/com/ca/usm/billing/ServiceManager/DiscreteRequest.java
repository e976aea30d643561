/*
 * Reads request settings for a tenant's business unit through BillingConfig and turns them into
 * yes/no decisions about request items. Two settings hold a status threshold:
 * discrete_after_status defaults to ST_PENDING_FULFILLMENT, and life_cycle_continue_after_status
 * defaults to 2. For either threshold, the value 2 switches the feature off; otherwise any item
 * status at or above the threshold is allowed. A third, boolean setting controls discrete reject.
 */
package com.ca.usm.billing.ServiceManager;

import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.common.Tenant;

/**
 * Used to implement the discrete request feature (enable / disable the discrete
 * request feature for a BU).
 *
 */
public class DiscreteRequest {
	
	public static boolean isDiscreteRequestAllowed(Tenant t, int requestItemStatus) {
		int discreteStatus = getDiscreteStatus(t);
		// Example: with a threshold of 3, item status 5 is allowed and item status 1 is not.
		return (discreteStatus != 2) // 2: disabled
				&& (requestItemStatus >= discreteStatus);
	}
	
	public static boolean isDiscreteEnabledAfterPendingFulfillment(Tenant t) {
		int discreteStatus = getDiscreteStatus(t);
		return (discreteStatus == SubscriptionDetails.ST_PENDING_FULFILLMENT);
	}
	
	public static boolean isRequestFlowAllowed(Tenant t, int requestItemStatus) {
		int discreteStatus = getLifeCycleStatus(t);
		return (discreteStatus != 2) // 2: life cycle disabled
				&& (requestItemStatus >= discreteStatus);
	}
	
	public static boolean isRequestFlowDisabled(Tenant t) {
		int discreteStatus = getLifeCycleStatus(t);
		return (discreteStatus == 2);
	}
	
	public static boolean isDiscreteRejectEnabled(Tenant t) {
		BillingConfigObject bcObj = getConfiguration(t, "discrete_rejected_status");
		try {
			// A missing setting and a value that cannot be read as a boolean both give false.
			return bcObj == null ? false : bcObj.getValueAsBoolean();
		} catch (Exception e) {
			return false;
		}
	}
	
	public static int getDiscreteStatus(Tenant t) {
		BillingConfigObject bcObj = getConfiguration(t, "discrete_after_status");
		if (bcObj != null) {
			// The stored text must be an integer; anything else throws NumberFormatException to
			// the caller.
			return Integer.valueOf(bcObj.getValue());
		} else {
			return SubscriptionDetails.ST_PENDING_FULFILLMENT;
		}
	}
	
	private static int getLifeCycleStatus(Tenant t) {
		BillingConfigObject bcObj = getConfiguration(t, "life_cycle_continue_after_status");
		if (bcObj != null) {
			return Integer.valueOf(bcObj.getValue());
		} else {
			return 2;
		}
	}
	
	private static BillingConfigObject getConfiguration(Tenant t, String configName) {
		return new BillingConfig().getCatalogBUBillingConfigObject(t, "request", configName);
	}

	/**
	 * False only when the life cycle is off and discrete requests start exactly at pending
	 * fulfillment.
	 */
	public static boolean isPerformActionAllowed(Tenant t) {
		return !(isRequestFlowDisabled(t)
				&& isDiscreteEnabledAfterPendingFulfillment(t));
	}
	
	public static int correctPendingActionType(int requestItemStatus, Tenant t) {
		int pendingActionType;
		// Yields 2 when the item may proceed as a discrete request, otherwise 1.
		if (isDiscreteRequestAllowed(t, requestItemStatus)) { // discrete request is allowed
			pendingActionType = 2;
		} else {
			pendingActionType = 1;
		}
		return pendingActionType;
	}
	
}
