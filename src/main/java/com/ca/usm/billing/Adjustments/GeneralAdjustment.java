/*
 * Gives the generic enum_1 to enum_6 columns of an adjustment their meaning for a general
 * adjustment: billing cycle, period, target, offering id, rate item id and apply-to. The
 * constructor defaults to a one-time adjustment with no period, after the parent's own defaults
 * have run.
 */
package com.ca.usm.billing.Adjustments;

public class GeneralAdjustment extends Adjustment
{
    public GeneralAdjustment()
    {
        // Exceptions from these setters are swallowed, as in the parent constructor.
        try
        {
            setBillingCycle(BC_ONETIME);
            setPeriodicType(PT_NA);
        }
        catch (Exception exception)
        {
        }
    }

    public int getBillingCycle()
    {
        return getInteger("enum_1");
    }

    public void setBillingCycle(int billingCycle)
    {
        put("enum_1", billingCycle);
    }

    public int getPeriodicType()
    {
        return getInteger("enum_2");
    }

    public void setPeriodicType(int periodicType)
    {
        put("enum_2", periodicType);
    }

    /**
     * Holds one of the Adjustment ADJ_TO target codes.
     */
    public int getAdjustmentTo()
    {
        return getInteger("enum_3");
    }

    public void setAdjustmentTo(int adjustmentTo)
    {
        put("enum_3", adjustmentTo);
    }

    public void setOfferingID(int offeringID)
    {
        put("enum_4", offeringID);
    }

    public int getOfferingID()
    {
        return getInteger("enum_4");
    }

    public void setRateItemID(int rateItemID)
    {
        put("enum_5", rateItemID);
    }

    public int getRateItemID()
    {
        return getInteger("enum_5");
    }
    public int getApplyTo()
    {
        return getInteger("enum_6");
    }
    
    public void setApplyTo(int applyToID)
    {
        put("enum_6", applyToID);
    }
}
