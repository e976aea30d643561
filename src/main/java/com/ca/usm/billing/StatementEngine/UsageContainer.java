/*
 * Presents one usage result row as an ISubscriptionInfo, so code that works on subscriptions can
 * also read usage data. prepare must run before any getter that reads the row, since m_usageResult
 * starts as null. The offering and rate plan ids are held apart from the row, and the database and
 * metric table come from the property map filled through setProperty. Most other interface methods
 * return null or false, or do nothing.
 */
package com.ca.usm.billing.StatementEngine;

import com.ca.usm.billing.AccountManager.BillingAccount;
import com.ca.usm.billing.ServiceManager.ISubscriptionInfo;
import com.ca.usm.billing.ServiceManager.RateItem;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;

import java.util.Hashtable;
import java.util.Vector;

import wv.Date;

public class UsageContainer
	implements ISubscriptionInfo
{
	/**
	 * Both ids stay -1 until prepare supplies them.
	 */
	int m_offeringID = -1;
	int m_ratePlanID = -1;
	/**
	 * Backs every row-reading getter, so calling one before prepare throws NullPointerException.
	 */
	private DBObject m_usageResult = null;
	/**
	 * Plain properties and cached properties live in two separate maps, so a key set through
	 * setCachedProperty is not seen by getProperty. Hashtable rejects null keys and values with
	 * NullPointerException.
	 */
	private Hashtable m_props = new Hashtable();
	private Hashtable m_cachedProps = new Hashtable();

	/**
	 * Constructor for UsageContainer. The usage records are not used.
	 */
	public UsageContainer(Vector usageRecords)
	{
		super();
	}

	/**
	 * Calling this again points the same container at another row and ids, while both property
	 * maps keep their earlier entries.
	 */
	public void prepare(DBObject result, int offeringID, int ratePlanID)
	{
		m_usageResult = result;
		m_offeringID = offeringID;
		m_ratePlanID = ratePlanID;
	}

	public IDataSource getDB()
	{
		// Returns null if "db" was never set, and throws ClassCastException if it holds a value
		// that is not an IDataSource.
		return (IDataSource)getProperty("db");
	}

	public int getGroupID()
	{
		return m_usageResult.getInteger("group_id");
	}

	/**
	 * Method getMetricTable.
	 * @return String
	 */
	public String getMetricTable()
	{
		return (String)getProperty("metric_table");
	}

	/**
	 * Method getUsage.
	 * @return double
	 */
	public double getUsage()
	{
		return m_usageResult.getDouble("value");
	}

	public CADate getStartDate()
	{
		// The column value must be a wv.Date or the cast throws, and it then goes through
		// CADate.convert.
		Date ts = (Date)m_usageResult.get("sm_start_time");
		return CADate.convert(ts);
	}

	public CADate getEndDate()
	{
		Date ts = (Date)m_usageResult.get("sm_end_time");
		return CADate.convert(ts);
	}

	public int getOfferingID()
	{
		return m_offeringID;
	}

	public int getRatePlanID()
	{
		return m_ratePlanID;
	}

	public String getCurrency()
	{
		return m_usageResult.getString("currency");
	}

	public String getCurrencyTypeCode()
	{
		return m_usageResult.getString("currency_type_code");
	}

	public String getAccountNo()
	{
		return m_usageResult.getString("account_no");
	}

	public String getAccountLabel()
	{
		return m_usageResult.getString("account_label");
	}

	/**
	 * Method getDomain.
	 * @return String
	 */
	public String getDomain()
	{
		return m_usageResult.getString("domain");
	}

	/**
	 * Method getParentDomain.
	 * @return String
	 */
	public String getParentDomain()
	{
		return m_usageResult.getString("parent_domain");
	}

	/**
	 * @see com.ca.usm.billing.ServiceManager.ISubscriptionInfo#getType()
	 */
	public int getType()
	{
		// A fixed 2 for every container, whatever row it holds.
		return 2;
	}

	/**
	 * Billing account, subscription details, invoice and charge dates, and associated
	 * subscriptions all return null here, and the two setters discard their argument.
	 */
	public BillingAccount getBillingAccount()
	{
		return null;
	}

	public SubscriptionDetails getSubscriptionDetails()
	{
		return null;
	}

	/**
	 * @see com.ca.usm.billing.ServiceManager.ISubscriptionInfo#getProperty(Object)
	 */
	public Object getProperty(Object key)
	{
		return m_props.get(key);
	}

	/**
	 * @see com.ca.usm.billing.ServiceManager.ISubscriptionInfo#setProperty(Object, Object)
	 */
	public void setProperty(Object key, Object value)
	{
		m_props.put(key, value);
	}

	/**
	 * @see com.ca.usm.billing.ServiceManager.ISubscriptionInfo#setCachedProperty(Object, Object)
	 */
	public void setCachedProperty(Object key, Object value)
	{
		m_cachedProps.put(key, value);
	}

	/**
	 * @see com.ca.usm.billing.ServiceManager.ISubscriptionInfo#getCachedProperty(Object)
	 */
	public Object getCachedProperty(Object key)
	{
		return m_cachedProps.get(key);
	}

	/** 
	 * @see com.ca.usm.billing.ServiceManager.ISubscriptionInfo#getInvoicePeriodFrom()
	 */
	public Date getInvoicePeriodFrom( ) {
		return null;
	}

	/** 
	 * @see com.ca.usm.billing.ServiceManager.ISubscriptionInfo#getInvoicePeriodTo()
	 */
	public Date getInvoicePeriodTo( ) {
		return null;
	}
	
	public Date getInvoiceDate( ) {
		return null;
	}

	public Date getSubscriptionDate( ) {
		return null;
	}

	public Date getTieredLastDate( ) {
		return null;
	}

	public Date getLastChargedDate( ) {
		return null;
	}

	public boolean isLastCharged( ) { return false; }

	  public RateItem getLastChargedItem()
	  {
	    return null;
	  }

	  public void setLastChargedItem(RateItem rtItem)
	  {
	  }

	  public void setLastChargedDate(Date chg_date)
	  {
	  }

	public ISubscriptionInfo getAssociatedSubscription(int item_id) {
		return null;
	}
	
	public Vector getAssociatedSubscription(int sub_id, RateItem grouping_item, CADate chg_rate_date)
	{
		return null;
	}	
}
