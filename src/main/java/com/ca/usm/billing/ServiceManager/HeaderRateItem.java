/*
 * Passes type code 1 to RateItem and adds nothing else.
 */
package com.ca.usm.billing.ServiceManager;

public class HeaderRateItem extends RateItem {
    public HeaderRateItem() {
        super(1);
    }
}
