package com.ca.usm.billing.Adjustments;

/**
 * Event related to customer's transaction with USM happened outside of USM, this class represents when USM needs to adjust  the
  * amount in another adjustment based on a settlement agreement
 */
public class SettlementAdjustment extends GeneralAdjustment {
    /** 
     * Creates a new SettlementAdjustment instance
     */
    public SettlementAdjustment() {
        super();
        try {
            // Type 2 marks settlement adjustments; ViolationAdjustment uses 1.
            setAdjustmentType(2);
        } catch (Exception ex) {}

    }

    public String getSettleDomain() {
        // The settle fields use the generic text_1 to text_3 columns of the adjustment row.
        return getString("text_1");
    }

    public void setSettleDomain(String domain) {
        put("text_1", domain);
    }

    public String getSettleAccountLabel() {
        return getString("text_2");
    }

    public void setSettleAccountLabel(String accountLabel) {
        put("text_2", accountLabel);
    }

    public String getSettleUser() {
        return getString("text_3");
    }

    public void setSettleUser(String user) {
        put("text_3", user);
    }


}
