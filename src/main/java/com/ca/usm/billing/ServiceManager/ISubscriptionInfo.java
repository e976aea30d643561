/*
 * Contract passed to a rate item's subscribe, giving the subscription type, domain, billing
 * account, subscription and invoice dates, and the SubscriptionDetails record that FormRateItem
 * and NewFormRateItem fill in. It also reaches associated subscriptions, tracks the last charged
 * date and item, and holds two name-to-value property stores, one plain and one cached. The SIT_
 * constants are the integer codes 0, 1 and 2.
 */
package com.ca.usm.billing.ServiceManager;

import com.ca.usm.billing.AccountManager.BillingAccount;
import com.ca.usm.datasource.CADate;

import java.util.Vector;

import wv.Date;

public interface ISubscriptionInfo {
    public final static int SIT_DATA = 0;
    public final static int SIT_SUBSCRIPTION = 1;
    public final static int SIT_USAGE = 2;

    public int getType();

    public String getDomain();

    public BillingAccount getBillingAccount();

    public Date getSubscriptionDate();

    public Date getInvoiceDate();

    public Date getInvoicePeriodFrom();

    public Date getInvoicePeriodTo();

    public SubscriptionDetails getSubscriptionDetails();

    public ISubscriptionInfo getAssociatedSubscription(int type);

    public Vector<?> getAssociatedSubscription(int iNoSubscriptionType, RateItem rateItem, CADate nextBillDate);

    public boolean isLastCharged();

    public Date getLastChargedDate();

    public Date getTieredLastDate();

    public void setLastChargedDate(Date date);

    public void setLastChargedItem(RateItem item);

    public RateItem getLastChargedItem();

    public void setProperty(Object name, Object value);

    public Object getProperty(Object name);

    public void setCachedProperty(Object name, Object value);

    public Object getCachedProperty(Object name);
}
