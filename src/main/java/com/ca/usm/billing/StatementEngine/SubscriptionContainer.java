package com.ca.usm.billing.StatementEngine;

import com.ca.usm.billing.AccountManager.BillingAccount;
import com.ca.usm.billing.Adjustments.Adjustment;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.ISubscriptionInfo;
import com.ca.usm.billing.ServiceManager.RateItem;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.IDataSource;

import java.io.InvalidObjectException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

/**
 *  The SubscriptionContainer class organizes subscriptions for easy retrieval.
 *  Subscriptions are generally grouped under a specific rateplan contract, which
 *  is part of a unique Offering.  These are the SubscriptionDetail objects.
 *  Certain subscriptions are also "AdjustmentSubscriptions", which are only
 *  fixed-type subscriptions that store information applicable to adjustments.
 *  Both types of subscriptions are stored in this class.
 *  <p>
 *  In addition to storing and retrieving these two types of Subscription data,
 *  the class also supports a <i>prepare()</i> method that sets key internal
 *  information for a particular SubscriptionDetail, so various calculations 
 *  and tests can be performed.  <i>prepare()</i> indicates what statement we're
 *  looking at, as well as the SubscriptionDetail that applies to that statement.
 *
 * */
class SubscriptionContainer implements ISubscriptionInfo
{
    private static final Log log = LogFactory.getLog(com.ca.usm.billing.StatementEngine.SubscriptionContainer.class);
    private BillingAccount m_billingAccount = null;
    private Vector m_offeringOrder = new Vector();//stores keys for the offering table
    private Hashtable m_offeringTable = new Hashtable();
    private Hashtable m_adjustmentTable = new Hashtable();
    private SubscriptionDetails m_sd = null;
    private Statement m_statement = null;
    private Hashtable m_props = new Hashtable();
    private Hashtable m_cachedProps = new Hashtable();
    //
    //	Constructor
    //
    SubscriptionContainer( Iterator isd, BillingAccount billingAccount )
    {
        m_billingAccount = billingAccount;
        while (isd.hasNext())
        {
            SubscriptionDetails sd = (SubscriptionDetails) isd.next();

            // Type 3 subscriptions go to the adjustment table. Every other type is filed as a rate
            // item.
            if (sd.getSubscriptionType() == 3)
            {
                doAdjustment(sd);
            }
            else
            {
                doRateItem(sd);
            }
        }
    }
    //
    //	Saves subscriptions for AdjustmentItems
    //
    private void doAdjustment( SubscriptionDetails sd )
    {
        Integer adjustmentID = sd.getEnum1();
        // Keyed by getEnum1. A second subscription with the same key replaces the first.
        m_adjustmentTable.put( adjustmentID, sd );
    }
    //
    //	Saves subscriptions for RateItems
    //
    private void doRateItem( SubscriptionDetails sd )
    {
        //
        //	Get KEY for Hashtable
        //
        String offeringID = String.valueOf( sd.getOfferingID() );
        Date subscribed_date = sd.getSubscribedDate();
        CADate icsubdate = CADate.convert(subscribed_date);

        // getRatePlans and getSubscriptionDetails rebuild this key from an offering ID and a
        // CADate, so their dates must print the same way. Offering 7 gives "7_" followed by the
        // date text.
        String offKey = offeringID + "_" + icsubdate.toString();//for each offeringid and subsciption_date
        Hashtable ratePlans = (Hashtable) m_offeringTable.get( offKey );
        if ( ratePlans == null )
            ratePlans = new Hashtable();

        //
        //	Set Bucket
        //
        Integer ratePlanID = sd.getRatePlanID();//now for the rateplan id within the offering table
        Vector sdItems = (Vector) ratePlans.get(ratePlanID);

        //now for subscriptions within the rateplan
        //
        if (sdItems == null)
            sdItems = new Vector();

        //
        // Add Object
        //
        sdItems.add(sd);
        ratePlans.put(ratePlanID, sdItems);
        m_offeringTable.put(offKey, ratePlans);

        // Hashtable keeps no order, so this list records offerings in first-seen order, each once.
        if (!m_offeringOrder.contains(offKey))
            m_offeringOrder.addElement(offKey);
    }
    //
    //	Return Billing Account
    //
    public BillingAccount getBillingAccount()
    {
        return m_billingAccount;
    }
    //
    //	Return Offering keys (to the enum)
    //
    Enumeration getOfferings()
    {
        return m_offeringOrder.elements();
    }
    //
    //	Return Rate Plan Iterator (to the enum)
    //
    Enumeration getRatePlans( Integer offeringID, CADate subDate )
    {
        String offKey = offeringID.toString() + "_" + subDate.toString();//key in offerring table of ratePlans
        Hashtable ratePlans = (Hashtable) m_offeringTable.get(offKey);
        //
        //	If not found, return blank array
        //
        if (ratePlans == null)
            return new Hashtable().keys();
        //
        //	Else, return array
        //
        return ratePlans.keys();
    }
    //
    //	Return Subscription Details
    //
    Vector getSubscriptionDetails(Integer offeringID, Integer ratePlanID, CADate subDate)
    {
        Hashtable ratePlans = null;
        //
        //	If looking across all offerings
        //
        if ( offeringID.intValue() == -1 || subDate == null )
        {
            Enumeration e = m_offeringTable.elements();
            Vector rc = new Vector();
            while( e.hasMoreElements() )
            {
                ratePlans = (Hashtable) e.nextElement();
                Vector rp = (Vector) ratePlans.get( ratePlanID );
                if( rp != null )
                    rc.addAll( rp );
            }
            return rc;
        }
        //
        //	Get Sub-Hashtable
        //
        String offKey = offeringID.toString() + "_" + subDate.toString();
        ratePlans = (Hashtable) m_offeringTable.get(offKey);
        //
        //	If nothing exists
        //
        if (ratePlans == null)
            return null;
        //
        //	Otherwise, return object
        //
        return (Vector) ratePlans.get( ratePlanID );
    }
    //
    //  Return Adjustment Subscription Details
    //
    SubscriptionDetails getAjustmentSubscriptionDetail( Adjustment adj )
    {
        Integer adjustmentID = null;
        try
        {
            adjustmentID = adj.getAdjustmentID();
        }
        catch( InvalidObjectException ex )
        {
            // An adjustment without a readable ID is treated as having no subscription.
            return null;
        }
        //
        //  Return object stored under adjustmentID
        //
        return (SubscriptionDetails) m_adjustmentTable.get( adjustmentID );
    }
    //
    //  Prepares an update call
    //
    void prepare( SubscriptionDetails sd, Statement statement )
    {
        m_sd = sd;
        m_statement = statement;
        // Only the per-subscription properties are cleared. Cached properties live as long as the
        // container.
        m_props.clear();
    }
    //
    //  Returns current object type
    //
    public int getType()
    {
        return 1;
    }
    //
    //  Gets current SubscriptionDetail object
    //
    public SubscriptionDetails getSubscriptionDetails()
    {
        return m_sd;
    }
    //
    //  Property file for User Object
    //
    public Object getProperty( Object key )
    {
        return m_props.get( key );
    }

    public void setProperty( Object key, Object value )
    {
        m_props.put( key, value );
    }
    //
    //  Sets a cached value for the duration of
    //  this user object.  Utilized for things
    //  like communication APIs
    //
    public void setCachedProperty( Object key, Object value )
    {
        m_cachedProps.put( key, value );
    }
    //
    //  Returns a cached value
    //
    public Object getCachedProperty( Object key )
    {
        return m_cachedProps.get( key );
    }
    //
    //  Get domain
    //
    public String getDomain()
    {
        return m_billingAccount.getDomain();
    }
    //
    //  Get the "charge date" for the subscription
    //
    public Date getSubscriptionDate()
    {
        return ((m_sd == null) ? null : m_sd.getSubscribedDate());
    }
    //
    //  Get the invoice date
    //
    public Date getInvoiceDate()
    {
        // prepare must have been called first, because m_statement is not null-checked here.
        return m_statement.getInvoiceDate();
    }
    //
    //  Returns the FROM/TO data for the invoice period
    //
    public Date getInvoicePeriodFrom()
    {
        return m_statement.getPeriodFrom();
    }
    //
    //  Returns the FROM/TO data for the invoice period
    //
    public Date getInvoicePeriodTo()
    {
        return m_statement.getPeriodTo();
    }
    //
    //	Get last charged date
    //
    public Date getLastChargedDate()
    {
        return ((m_sd == null) ? null : m_sd.getLastChargeDate());
    }
    //
    //  Since "LastChargedDate" is updated by the process so we must already stored lastChargedItem object instead
    //
    public boolean isLastCharged()
    {
        return ((m_sd == null) ? false : m_sd.hasTieredItem());
    }
    //
    //	Get last charged item
    //
    public RateItem getLastChargedItem()
    {
        return ((m_sd == null) ? null : m_sd.getTieredItem());
    }

    public void setLastChargedItem( RateItem item )
    {
        // Exceptions from setTieredItem are dropped, and nothing happens before prepare.
        try
        {
            if (m_sd != null)
                m_sd.setTieredItem( item );
        }
        catch (Exception e)
        {
        }
    }
    //
    //	Set last charged date
    //
    public void setLastChargedDate(Date date)
    {
        if (m_sd != null)
            m_sd.setLastChargeDate(date);
    }
    //
    //  Get tiered last date
    //
    public Date getTieredLastDate()
    {
        // Unlike the other getters, this needs a non-null SubscriptionDetails from prepare.
        return (m_sd.getTieredLastDate());
    }
    //
    //  Returns an associated ACTIVE ISubscriptionInfo
    //
    public ISubscriptionInfo getAssociatedSubscription(int ID)
    {
        //-----------------------------------
        //	Lookup ID
        //-----------------------------------
        if (ID == -1)
            return null;
        SubscriptionDetails sd = null;
        try
        {
            // Any lookup failure is handled like a missing row, and null is returned.
            IDataSource db = BillingManager.getBillingDB("");//Make auth token ""
            sd = (SubscriptionDetails) db.getObject("usm_subscription_detail", ID);
        }
        catch (Exception e)
        {
            log.error("Subscription lookup failed for: " + ID, e);
        }

        //
        //	If NULL
        //
        if (sd == null)
        {
            log.debug("No subscription lookup exists for: " + ID);
            return null;
        }
        //
        //	If this is an ACTIVE type, but the one we
        //	found is not.
        //
        if (m_sd != null)
        {
            // When the current subscription has status 2, only a status 2 subscription is
            // returned.
            if (m_sd.getStatus() == SubscriptionDetails.ST_ACTIVE && sd.getStatus() != SubscriptionDetails.ST_ACTIVE)
            {
                log.debug("Found a active and non-active lookup: " + ID);
                return null;
            }
        }
        //
        //	Otherwise, create new container.
        //
        SubscriptionContainer sc = new SubscriptionContainer( new Vector().iterator(), m_billingAccount );
        sc.m_offeringTable = m_offeringTable;
        sc.m_adjustmentTable = m_adjustmentTable;
        sc.prepare(sd, m_statement);
        return sc;
    }
    //
    //	Returns the associated ISubscriptionInfo objects with the
    //  same item and status, used by billers such as ItemAdjustment
    //  to find the other subscriptions similar to this one.
    //
    public Vector getAssociatedSubscription( int offeringID, RateItem rateItem, CADate subDate )
    {
        // Without a current subscription, the status is -1 and the status filter below is skipped.
        int status = (m_sd == null) ? -1 : m_sd.getStatus();
        Vector rc = new Vector();
        try
        {
            int ratePlanID = rateItem.getRatePlanID();
            int itemID = rateItem.getItemID();
            log.debug( "Find for: " + offeringID + "," + ratePlanID + "," + itemID + "," + status );
            //
            //	Now look for ACTIVE item.
            //
            Integer nOfferingID = new Integer(offeringID);
            Integer nRatePlanID = new Integer(ratePlanID);
            Vector subscribedItems = getSubscriptionDetails(nOfferingID, nRatePlanID, subDate);
            if (subscribedItems == null)
            {
                log.debug("No subscriptions found");
                return rc;
            }
            //
            //	Loop through items looking for match.
            //
            Enumeration e = subscribedItems.elements();
            while (e.hasMoreElements())
            {
                SubscriptionDetails sd = (SubscriptionDetails) e.nextElement();
                //
                //	Does ITEM ID match?
                //
                if (sd.getItemID() != itemID)
                    continue;
                //
                //	Skip items whose status differs from
                //	the current subscription.
                //
                if (m_sd != null && sd.getStatus() != status)
                    continue;
                //
                //	Otherwise, create new container.
                //
                log.debug("Found subscription: " + sd.getID());
                SubscriptionContainer sc = new SubscriptionContainer( new Vector().iterator(), m_billingAccount );
                sc.m_offeringTable = m_offeringTable;
                sc.m_adjustmentTable = m_adjustmentTable;
                sc.prepare(sd, m_statement);
                rc.addElement( sc );
            }
            return rc;
        }
        catch( Exception ex )
        {
            log.error( "SBC0000", ex );
        }
        // Null here signals an exception, while an empty Vector means nothing matched.
        return null;
    }//end getAssociatedSubscription
}
