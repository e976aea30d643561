package com.ca.usm.billing.ServiceManager;

import com.ca.usm.billing.AccountManager.BillingAccount;
import com.ca.usm.datasource.CADate;

import java.util.Hashtable;
import java.util.Vector;

import wv.Date;

/**
 * SubscriptionData implements subscription data for
 * initializing the billing manager.
 *
 */
public class SubscriptionData
	implements ISubscriptionInfo
{
	private BillingAccount m_billingAccount = null;
    private SubscriptionDetails m_sd = null;
    /**
     * m_props is cleared by initialize, but m_cachedProps never is, so its entries carry over when
     * the object is initialized for another account.
     */
    private Hashtable<Object, Object> m_props = new Hashtable<Object, Object>();
    private Hashtable<Object, Object> m_cachedProps = new Hashtable<Object, Object>();
	
	/**
	 * Initialize subscription data object. Specifies billing account for
	 * subscription data.
	 * 
	 * @param ba {@link BillingAccount} associated with this subscription
	 */
	public void initialize( BillingAccount ba )
	{
		// Drops the previous subscription details and generic properties; setSubscriptionDetails
		// must be called again before the detail accessors return data.
		m_billingAccount = ba;
		m_sd = null;
		m_props.clear();		
	}
	
	public int getType()
	{
		// Always 0 for this implementation.
		return 0;
	}

	/**
	 * Get domain associated with this subscription
	 * 
	 * @return Domain domain associated with this subscription
	 */
	public String getDomain()
	{
		// Requires initialize with a non-null account first; otherwise this throws
		// NullPointerException.
		return m_billingAccount.getDomain();
	}

	/**
	 * Get billing account associated with this subscription
	 * 
	 * @return BillingAccount billing account associated with this subscription
	 */
    public BillingAccount getBillingAccount()
    {
		return m_billingAccount;
	}

	/**
	 * Set subscription details associated with this subscription
	 * 
	 * @param sd SubscriptionDetails for this subscription
	 */
    public void setSubscriptionDetails( SubscriptionDetails sd )
    {
		m_sd = sd;
    }
    
	/**
	 * Get subscription date associated with this subscription
	 * 
	 * @return Date subscription date
	 */
	public Date getSubscriptionDate()
	{
		// Returns null until setSubscriptionDetails has been called, as do the other detail-based
		// getters; isLastCharged returns false then.
		return (m_sd==null) ? null : m_sd.getSubscribedDate();
	}

	/**
	 * Get invoice date
	 * 
	 * @return Date invoice date
	 */
	public Date getInvoiceDate()
	{
		// The invoice date and invoice period getters always return null here.
		return null;
	}

	/**
	 * Get invoice period from
	 * 
	 * @return Date invoice from
	 */
	public Date getInvoicePeriodFrom()
	{
		return null;
	}

	/**
	 * Get invoice period to
	 * 
	 * @return Date invoice to
	 */
	public Date getInvoicePeriodTo()
	{
		return null;
	}

	/**
	 * Get subscription details associated with this subscription
	 * 
	 * @return SubscriptionDetails subscription details
	 */
	public SubscriptionDetails getSubscriptionDetails()
	{
		return m_sd;
	}
	
	/**
	 * Check whether the subscription has a last charged (tiered) item
	 * 
	 * @return boolean true if last charge, false if not
	 */
	public boolean isLastCharged()
	{
		return (m_sd==null) ? false : m_sd.hasTieredItem();
	}

	/**
	 * Interface function
	 * 
	 * @return Date of last charge
	 */
	public Date getLastChargedDate()
	{
		return (m_sd==null) ? null : m_sd.getLastChargeDate();
	}

	/**
	 * Interface function
	 * @return Date of last charge
	 */
	public Date getTieredLastDate()
	{
		return (m_sd==null) ? null : m_sd.getTieredLastDate();
	}

	/**
	 * Interface function
	 * @return RateItem last charged item
	 */
	public RateItem getLastChargedItem()
	{
		return (m_sd==null) ? null : m_sd.getTieredItem();
	}

	/**
	 * Interface function
	 * @param item RateItem last charged item
	 */
	public void setLastChargedItem( RateItem item )
	{
		// Does nothing when no details are set, and any exception from setTieredItem is discarded,
		// so the caller cannot tell whether the item was stored.
		try {
			if (m_sd!=null) m_sd.setTieredItem(item);
		} catch (Exception e) {}
	}

	/**
	 * Interface function
	 * @param date Date last charged date
	 */
	public void setLastChargedDate( Date date )
	{
		if (m_sd!=null) m_sd.setLastChargeDate(date);		
	}

	/**
	 * Get generic property for this subscription
	 * 
	 * @param key object - key for property
	 * @return Object generic property object
	 */
	public Object getProperty( Object key )
	{
		return m_props.get(key);
	}
	
	/**
	 * Set generic property for this subscription
	 * 
	 * @param key Object - key for property
	 * @param o Object generic property object
	 */
	public void setProperty( Object key, Object o )
	{
		m_props.put(key, o);
	}

	/**
	 * Set a cached property
	 * 
	 * @param key Object - key for property
	 * @param o Object generic property object
	 */
	public void setCachedProperty( Object key, Object o )
	{
		m_cachedProps.put(key, o);
	}

	/**
	 * Get the cached property
	 * 
	 * @param key Object - key for property
	 * @return Object generic property object
	 */
	public Object getCachedProperty( Object key )
	{
		return m_cachedProps.get(key);
	}

	/**
	 * Get an associated subscription
	 * 
	 * @param ID - subscription detail ID
	 * @return ISubscriptionInfo associated subscription data
	 */
	public ISubscriptionInfo getAssociatedSubscription( int ID )
	{
		// Always null; this class has no associated subscriptions.
		return null;
	}

	/**
	 * Get all associated subscriptions for an offering/rate item
	 * 
	 * @param offeringID - offering ID to match
	 * @param rateItem - rate item to match parent
	 * @param subDate - subscription date of subscriptions
	 * @return vector of {@link ISubscriptionInfo} objects
	 */
	public Vector<?> getAssociatedSubscription( int offeringID, RateItem rateItem, CADate subDate )
	{
		// Always a new empty vector, whatever the arguments.
		return new Vector<Object>();
	}
}
