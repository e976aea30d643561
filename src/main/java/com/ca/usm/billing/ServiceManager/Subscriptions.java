/*
 * Queues subscription and unsubscription work for billing accounts and applies it to the
 * subscription detail table in one save call. Callers add items through subscribeByRatePlan,
 * subscribeByRow and the public subscribe and unsubscribe overloads. They also call
 * setLoggedInUser, whose user goes to every permission check and detail update. save first runs
 * rate-plan-wide auto subscriptions, then for each account unsubscribes by ID, unsubscribes by
 * offering and date, subscribes rate items and subscribes whole offerings. Shared fields carry the
 * account's local time, time zone, currency and charge date builder between these steps, so
 * setAccountInfo must run before them; after each account a change event is posted and request
 * statuses are checked. Separate helpers count active subscriptions with SQL filters.
 */
package com.ca.usm.billing.ServiceManager;

import com.ca.usm.billing.AccountManager.BillingAccount;
import com.ca.usm.billing.AccountManager.Transaction;
import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.billing.BillingDB;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.util.IExchangeRates;
import com.ca.usm.common.Account;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.events.EventManager;
import com.ca.usm.events.EventObject;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

/**
* The subscriptions is used to manage rate items in an offering that an
* account subscribed to.
*
* @see RateItem
* @see Offerings
*/
public class Subscriptions
{
    private static final Log log = LogFactory.getLog (Subscriptions.class);

    /**
     * Defaults to the moment the object is built; setSubscriptionDate replaces it, and
     * setAccountInfo shifts it into each account's local time.
     */
    private CADate              m_gmtNow = new CADate (CADate.GMT);     // subscription date in GMT
    private IDataSource                 m_db = null;
    private IExchangeRates             m_exc = null;    // exchange rates

    /**
     * Rebuilt by setAccountInfo for each account and asked for the charge date of every rate item
     * subscribed.
     */
    private SubMgmtCacheDateDiff   m_dateBuilder = null;   // subscription managment cache date diff builder
    /**
     * Used as the subscribed date when a queued item has none, as the cut-off for charge reversals
     * and as the unsubscribe date.
     */
    private CADate                m_accNow = null;      // current account local time
    private TimeZone               m_accTz = null;    // time zone of the account
    private String         m_toCurrency = null;     // currency code of the account

    /**
     * Flat list of triples: rate plan definition, vector of rate items, SQL filter string (empty
     * for the whole plan); save reads three elements at a time.
     */
    private Vector                         m_list1 = new Vector();
    /**
     * Maps account number to the five-slot work array built by getWorkList.
     */
    private Map                         m_list2 = new HashMap ();
    /**
     * Cache from item ID to RateItem shared by unsubscribe and subscribeRateItems within one save;
     * a null value marks an ID already requested from the database.
     */
    private Map                    m_riList = new HashMap();
    /**
     * These four vectors hold detail IDs and offering IDs, as strings, subscribed or unsubscribed
     * for the current account; they feed the change event and are cleared after each account.
     */
    private Vector                         m_newSub = new Vector();
    private Vector                         m_newOff = new Vector();
    private Vector                         m_unSub = new Vector();
    private Vector                         m_unOff = new Vector();
    /**
     * Distinct request IDs touched for the current account, passed to Request.checkAndSetStatus.
     */
    private Vector                      m_reqList = new Vector();
	/**
	 * Together with the rate plan and rate item fields below, remembers the last IDs seen by the
	 * six-argument subscribe; its permission checks rerun only when the offering differs from this
	 * value.
	 */
	private int   				          m_offeringID  = 0;
    /**
     * Offering and rate plan IDs that failed a permission check; these sets are never emptied, so
     * later subscribe calls for them return at once.
     */
    private Set<Integer>                deniedOfferings = new HashSet<Integer>();
    private Set<Integer>                deniedSOGs = new HashSet<Integer>();
    private int                           m_rateplanID  = 0;
    private int                         m_rateitemID  = 0;

    /**
     * Totals of details subscribed and unsubscribed by the last save; both are reset when save
     * starts.
     */
    private int                    m_newCount = 0;
    private int                    m_oldCount = 0;
    /**
     * Passed to every permission check and detail update; set through setLoggedInUser.
     */
    private LoggedInUser     loggedInUsrObj = null;


   /**
    * Class contructor.
    *
    * @param db data source for database access
    */
    public Subscriptions(IDataSource db)
    {
       m_db = db;
    }

    /**
     * @return Returns the newCount.
     */
    public int getSubscribedCount()
    {
        return m_newCount;
    }
    
    /**
     * @return Returns the oldCount.
     */
    public int getUnsubscribedCount()
    {
        return m_oldCount;
    }
    
    /**
     * Returns the number of "active" subscriptions of an offering.
     *
     * @param offerList list of offering IDs
     * @return subscription count
     */
    public int getOfferingCount(Vector offerList) throws Exception {
        // Offerings are counted in batches so each IN list holds at most 50 IDs; for 120 offerings
        // the loop runs three queries, for elements 0-49, 50-99 and 100-119, and adds their
        // counts.
        int count = 0;
        for (int n=0; n<offerList.size(); n+=50) {
            StringBuffer sql = new StringBuffer ("offering_id in (");
            int max = n+50;
            if (max > offerList.size()) max = offerList.size();
            for (int k=n; k<max; k++) {
                if (k > n) sql.append (", ");
                Object  obj = offerList.elementAt (k);
                // Elements may be Offerings objects or plain values whose string form is the ID.
                if (obj instanceof Offerings) {
                    sql.append (((Offerings) obj).getOfferingID());
                } else {
                    sql.append (obj);
                }
            }
            sql.append (')');
            // Passes the IN clause as the filter, so the offering and rate plan arguments of the
            // three-argument overload are not used.
            count += getRatePlanSubCount (sql.toString());
        }
        return count;
    }

    /**
     * Returns the number of "active" subscriptions of a rate definition.
     *
     * @param ratePlanID ID of a rate plan
     * @return subscription count
     */
    public int getRatePlanCount(int ratePlanID) throws Exception {
        return getRatePlanSubCount ("rate_plan_id=" + ratePlanID);
    }

    /**
     * Returns the number of "active" subscriptions of a rate definition.
     *
     * @param offeringID ID of the offering
     * @param ratePlanID ID of a rate plan
     * @return subscription count
     */
    public int getCount(int offeringID, int ratePlanID) throws Exception {
        // Uses the narrower status set of doCount, not the one in getRatePlanSubCount.
        return doCount ("offering_id=" + offeringID + " and rate_plan_id=" + ratePlanID);
    }

    /**
     * Counts details whose status is 2, 6 or 5, or lies from 10001 through 19999, and that also
     * match the caller's filter; the filter is appended as raw SQL, so it must be a complete
     * condition.
     */
    private int doCount(String filter) throws Exception {
        StringBuffer sql = new StringBuffer();
        sql.append("select count(*) from ");
        sql.append("usm_subscription_detail");
        sql.append(" where ( status in (").append(2).append(",").append(6).append(",").append(5).append(")");
        sql.append(" or status between ").append(10001).append(" and ").append(19999).append(" )");
        sql.append(" and ").append(filter);
        
		int sdCount = 0;
        // Sums the first column of every row returned; a count query yields one row.
        Iterator i = m_db.executeQuery(sql.toString());
        while (i.hasNext())
        {
            sdCount += ((Number) ((IDataObject) i.next()).values().next()).intValue();
        }
        return sdCount;
    }
    
    /**
     * Returns the number of "active" subscriptions of an rate plan
     *
     * @param filter condition of the SQL query
     * @return subscription count
     */
    public int getRatePlanSubCount(String filter) throws Exception {
        // With a non-empty filter the -1 IDs are not used; an empty filter would produce
        // offering_id=-1 and rate_plan_id=-1.
        return getRatePlanSubCount (-1, -1, filter);
    }

    /**
     * Returns the number of "active" subscriptions of an rate definition
     *
     * @param offeringID - ID of the offering
     * @param ratePlanID - ID of the rate plan
     * @return subscription count
     */
    public int getRatePlanSubCount(int offeringID, int ratePlanID) throws Exception {
        return getRatePlanSubCount (offeringID, ratePlanID, "");
    }

    /**
     * Returns the number of "active" subscriptions of an rate definition
     *
     * @param offeringID - ID of the offering
     * @param ratePlanID - ID of the rate plan
     * @param filter condition of the SQL query; if empty, the offering and rate plan IDs are used
     * @return subscription count
     */
    public int getRatePlanSubCount(int offeringID, int ratePlanID, String filter) throws Exception {
        // Here only rows with status 5 are left out, since the range 10001 through 19999 does not
        // include 5.
        StringBuffer sql = new StringBuffer();
        sql.append("select count(*) from ");
        sql.append("usm_subscription_detail");
        sql.append(" where ( status not in (").append(5).append(")");
        sql.append(" or status between ").append(10001).append(" and ").append(19999).append(" ) and ");
        if (filter.length()>0) {
            sql.append (filter);
        } else {
            sql.append ("offering_id=").append (offeringID).append (" and rate_plan_id=").append (ratePlanID);
        }

        int sdCount = 0;
        Iterator i = m_db.executeQuery(sql.toString());
        while (i.hasNext())
        {
            sdCount += ((Number) ((IDataObject) i.next()).values().next()).intValue();
        }
        return sdCount;
    }
    /**
     * Sets the subscription date in GMT time. The default value is
     * local time in GMT. If subscription is performed in a different
     * time zone, it should set the GMT time explicitly. Otherwise,
     * subscription transactions may be entered into a wrong period.
     *
     * @param date current local time in GMT
     */
    public void setSubscriptionDate(CADate date) {
        // Must be called before save to take effect, because save reads m_gmtNow through
        // setAccountInfo.
        m_gmtNow = date;
    }
    
    /**
     * Adds a list items into the rate plan to subscribe.
     *
     * @param rpd rate definition object
     * @param riList list of rate items to subscribe
     */
    public void subscribeByRatePlan(RatePlanDefinition rpd, Vector riList) {
        // An empty list queues nothing; otherwise a triple with an empty filter is queued, so
        // autoSubscribe covers every account holding the plan.
        if (riList.size() > 0) {
            m_list1.addElement(rpd);
            m_list1.addElement(riList);
            m_list1.addElement("");
        }
    }
    
    /**
     * Adds a list items into the rate plan by row to subscribe.
     *
     * @param rpd rate definition object
     * @param riList list of rate items to subscribe
     */
    public void subscribeByRow (RatePlanDefinition rpd, Vector riList) {
        // make a map of row no to list
        Map rows = new HashMap ();
        // Groups the requested rate items by their row number.
        for (Iterator i=riList.iterator(); i.hasNext(); ) {
            RateItem ri = (RateItem) i.next();
            Integer oRow = ri.getRow();
            Vector list = (Vector) rows.get (oRow);
            if (list == null) rows.put (oRow, list = new Vector());
            list.addElement (ri);
        }
        // build the rate item ID list
        StringBuffer sql = new StringBuffer ("item_id in (");
        // Length of the bare prefix; a longer buffer means at least one ID was added for the
        // current row.
        int osize = sql.length();
        for (Iterator ki=rows.keySet().iterator(), vi=rows.values().iterator(); ki.hasNext(); ) {
            int row = ((Integer) ki.next()).intValue();
            Vector list = (Vector) vi.next();
            // The filter lists every rate item of the row in the definition, across all columns
            // and not only the requested ones, so autoSubscribe picks subscriptions holding any
            // item of that row.
            for (int col=0; col<rpd.getTotalCols(); col++) {
                RateItem ri = rpd.getRateItem (row, col);
                if (ri != null) {
                    if (sql.length() > osize) sql.append (", ");
                    sql.append (ri.getItemID());
                }
            }
            // A row with no items in the definition queues nothing.
            if (sql.length() > osize) {
                m_list1.addElement(rpd);
                m_list1.addElement(list);
                m_list1.addElement(sql.append(')').toString());
                // Cuts the buffer back to the prefix for the next row; toString was already taken,
                // so the queued filter keeps its value.
                sql.setLength(osize);
            }
        }
    }

    /**
     * Returns the account's work array, creating and storing it on first use, so repeated calls
     * for the same account number share one set of lists.
     */
    private Object[] getWorkList (BillingAccount ba) {
        String acctID = ba.getAccountNo();
        Object[] list = (Object[]) m_list2.get (acctID);
        if (list == null) {
            list = new Object[5];
            list[0] = ba;
            list[1] = new StringBuffer();   // unsubs list 1 (sub detail ID)
            list[2] = new StringBuffer();   // unsubs list 2 (offering ID, sub date)
            list[3] = new Vector();         // subs list 1 (sub date, offering ID, rate item ID, Map)
            list[4] = new Vector();         // subs list 2 (sub date, offering ID, Map)
            m_list2.put (acctID, list);
        }
        return list;
    }
    /**
    * Adds a subscription detail ID to the working list.
    *
    * @param ba billing account object
    * @param sdid subscription detail ID
    * @throws Exception database exception
    */
    public void unsubscribe(BillingAccount ba, int sdid) throws Exception {
        // Builds an open ID list: for IDs 7 and 9 the buffer holds "id in (7, 9", and the private
        // unsubscribe closes it when it appends "))".
        StringBuffer buf = (StringBuffer)getWorkList(ba)[1];
        buf.append(buf.length()==0 ? "id in (" : ", ");
        buf.append(sdid);
    }

    /**
    * Adds the offering id and subscribed date to the working list.
    *
    * @param ba billing account object
    * @param offeringID ID of the Offerings object
    * @param sdDate subscribed date
    * @throws Exception database exception
    */
    public void unsubscribe(BillingAccount ba, int offeringID, CADate sdDate) throws Exception {
        // Each call opens a parenthesis that the next call or the private unsubscribe closes; two
        // calls give "(offering_id=5 and subscribed_date=X) OR (offering_id=6 and
        // subscribed_date=Y", balanced later by the appended "))".
        StringBuffer buf = (StringBuffer)getWorkList(ba)[2];
        if (buf.length()>0) buf.append(") OR ");
        buf.append("(offering_id=").append(offeringID);
        buf.append(" and subscribed_date=").append(m_db.getQueryExpr(sdDate));
    }
    
    /**
    * Adds a rate item to the working list.
    *
    * @param ba billing account object
    * @param sdDate subscribed date
    * @param offeringID offering ID
    * @param ratePlanID rate plan ID
    * @param rateItemID rate item ID
    * @param prop property value pairs for subscription detail
    * @throws Exception database exception
    */
    public void subscribe (BillingAccount ba, CADate sdDate, int offeringID, int ratePlanID, int rateItemID, Map prop) throws Exception {
    	if (deniedOfferings.contains(offeringID) || deniedSOGs.contains(ratePlanID))
    		return;
   	 	// Checks run only when the offering differs from the previous call; consecutive calls for
   	 	// the same offering queue items without any check, and the rate plan and rate item checks
   	 	// are nested so they run only inside this branch.
   	 	if (offeringID != m_offeringID)
   	 	{
   	 		m_offeringID = offeringID;
   	 		Offerings offering = ServiceOfferingHelper.getOffering(offeringID);
   	 		log.debug(" Loged in User :" + loggedInUsrObj);
   	 		if (!offering.hasPermission(loggedInUsrObj))
   	 		{
   	 			deniedOfferings.add(offeringID);
   	 			return;
   	 		}
   	 		else if (ratePlanID != m_rateplanID)
   	 		{
   	 			m_rateplanID = ratePlanID;
   	 			RatePlan ratePlan = new RatePlan();
   	 			// A rate plan ID of zero or less skips the plan check.
   	 			if (ratePlanID > 0)
   	 			{
   	 				if (!ratePlan.hasPermission(ratePlanID, loggedInUsrObj, offeringID))
   	 	 			{
   	 	 				deniedSOGs.add(ratePlanID);
   	 	 				return;
   	 	 			}
   	 			}
   	 			if (rateItemID != m_rateitemID)
   	 			{
   	 				m_rateitemID = rateItemID;
   	 				TextRateItem rateItem = new TextRateItem();
   	 	 			if (rateItemID > 0)
   	 	 			{
   	 	 				// A denied rate item returns without queuing but is not remembered, unlike
   	 	 				// denied offerings and plans.
   	 	 				if (!rateItem.hasPermission(rateItemID, loggedInUsrObj, offeringID, ratePlanID))
   	 	 				{
   	 	 					return;
   	 	 				}
   	 	 			}
   	 			}
   	 		}
   	 		
   	 	}
        // Queues four elements per item, read back in the same order by subscribeRateItems.
        Vector list = (Vector)getWorkList(ba)[3];
        list.addElement(sdDate);
        list.addElement(offeringID);
        list.addElement(rateItemID);
        list.addElement(prop);
    }

    /**
    * Adds an offering whose SOGs were changed to the working list.
    *
    * @param ba billing account object
    * @param sdDate subscribed date
    * @param offeringID ID of the Offerings object
    */
    public void subscribe(BillingAccount ba, CADate sdDate, int offeringID) {
        // Queues the offering with no properties.
        subscribe (ba, sdDate, offeringID, null);
    }

    /**
    * Adds an offering whose SOGs were changed to the working list.
    *
    * @param ba billing account object
    * @param sdDate subscribed date
    * @param offeringID ID of the Offerings object
    * @param prop property value pairs for subscription detail
    */
    public void subscribe(BillingAccount ba, CADate sdDate, int offeringID, Map prop) {
        // Unlike the rate item overload, this one checks the offering permission on every call
        // whose offering is not already denied.
        if (deniedOfferings.contains(offeringID)) return;
        Offerings offering = ServiceOfferingHelper.getOffering(offeringID);
 		if (!offering.hasPermission(loggedInUsrObj))
 		{
 			deniedOfferings.add(offeringID);
 			return;
 		}
        
        // Queues three elements per offering, read back in order by subscribeOfferings.
        Vector list          = (Vector)getWorkList(ba)[4];
        list.addElement(sdDate);
        list.addElement(offeringID);
        list.addElement(prop);
    }

    /**
    * Saves all changes to the database.
    *
    * @throws Exception database exception
    */
    public void save(boolean fromcancellation) throws Exception {
        m_newCount = 0;
        m_oldCount = 0;
        // Only the two input queues decide whether there is work.
        if (m_list1.size()==0  && m_list2.size()==0) {
            return;     // nothing to save
        }
        log.debug ("Subscription date in GMT: " + m_gmtNow.toString());
        try {
            EventManager evtMgr = EventManager.getEventManager();
			// Loaded before any subscribing because doSubscribe converts each rate item to the
			// account currency with these rates.
			m_exc = BillingManager.getExchangeRates();
			// Rate-plan-wide queues run first; autoSubscribe sets account info itself as it moves
			// from account to account.
			for (Iterator i=m_list1.iterator(); i.hasNext(); )
            {
			     RatePlanDefinition  rpd  = (RatePlanDefinition) i.next();
                 Vector              riList = (Vector) i.next();
                 String              filter = (String) i.next();
                 autoSubscribe (rpd, riList, filter);
            }
            for (Iterator vi=m_list2.values().iterator(); vi.hasNext(); ) {
                Object[] list = (Object[]) vi.next();
                BillingAccount ba   = (BillingAccount) list[0];
                // Must precede the four steps below, which read the account's local time, time
                // zone, currency and date builder.
                setAccountInfo (ba);
                // Unsubscribes by detail ID and then by offering and date; the private overload
                // returns at once for an empty buffer.
                unsubscribe (ba, list[1].toString(), fromcancellation);
                unsubscribe (ba, list[2].toString(), fromcancellation);
                subscribeRateItems (ba, (Vector) list[3]);
                subscribeOfferings (ba, (Vector) list[4]);

                // An event is posted only when this account had details added or removed; the
                // vectors are cloned because they are cleared right after.
                if (evtMgr != null && (m_newSub.size() > 0 || m_unSub.size() > 0)) {
                    // post an event
                    log.trace ("Post subscription change event");
                    EventObject evtObj = new EventObject (Util.getRequestUserID(),
                        ba.getDomain(), "LOGICAL", null, "CAT_SUBSCRIPTION_CHANGE",
                        "OBJECT_CHANGED", "LOGICAL", "Subscription change event",
                        ba.getAccountNo());
                    evtObj.addDetailForce ("account_no", "String", null, ba.getAccountNo());
                    evtObj.addDetailForce ("domain", "String", null, ba.getDomain());
                    evtObj.addDetailForce ("subscription_date", "Date", null, m_accNow.toGMTString());
                    evtObj.addDetailForce ("new_subscriptions", "SET", new Vector(), (Vector) m_newSub.clone());
                    evtObj.addDetailForce ("new_offerings", "SET", new Vector(), (Vector) m_newOff.clone());
                    evtObj.addDetailForce ("old_subscriptions", "SET", new Vector(), (Vector) m_unSub.clone());
                    evtObj.addDetailForce ("old_offerings", "SET", new Vector(), (Vector) m_unOff.clone());
                    evtMgr.postEvent(evtObj);
                }
                // Runs for every account, even with an empty request list.
                Request.checkAndSetStatus(getLoggedInUser(), m_reqList);
                m_newSub.clear();
                m_newOff.clear();
                m_unSub.clear();
                m_unOff.clear();
                m_reqList.clear();
            }

        } finally {
            // Runs even when a step throws, so queued work from a failed save is discarded and the
            // object can take new work.
            m_list1.clear();
            m_list2.clear();
            m_riList.clear();
            m_newSub.clear();
            m_newOff.clear();
            m_unSub.clear();
            m_unOff.clear();
            m_reqList.clear();
        }
    }

    /**
     * Derives per-account state: local now is m_gmtNow shifted into the account time zone, the
     * currency comes from the tenant of the account's domain, and the date builder is initialized
     * for the account to compute charge dates.
     */
    private void setAccountInfo (BillingAccount ba) throws Exception {
        Account accountObj = Account.getAccount (ba.getAccountNo());
        Tenant tenantObj = TenantHelper.getTenant (ba.getDomain());
        m_accTz = accountObj.getTimeZone();
        m_accNow = m_gmtNow.toLocal (m_accTz);
        m_toCurrency = tenantObj.getCurrencyTypeCode();
        m_dateBuilder = new SubMgmtCacheDateDiff(m_accNow.toWvDateAndGMT());
        m_dateBuilder.initialize(ba);
    }
    
    /**
     * Reads the request setting cancel_completed_requests for the account's parent domain; the
     * value "0" disallows cancelling, and any other string allows it.
     */
    private boolean isCancellationAllowedForCompletedRequests(BillingAccount ba){
   	 BillingConfig bc = new BillingConfig();
	    BillingConfigObject bcObj = bc.getBillingConfigObject(ba.getParentDomain(),"request","cancel_completed_requests");
	    String cancel_completed = bcObj.getValue();
	    if (cancel_completed.equals("0"))
	    	return false;
	    else
	    	return true;
   }
    
    /**
     * Status 2 follows the configuration flag, status 4 is always allowed, and any other status is
     * decided by the detail itself for the logged-in user.
     */
    private boolean canUnSub(int sdStatus, boolean cancellationAllowedForCompletedRequest, SubscriptionDetails sd)
    {
    	boolean canUnSub = false;
    	switch(sdStatus)
    	{
    		case 2:
    			canUnSub = cancellationAllowedForCompletedRequest;
    			break;
    		case 4:
    			canUnSub = true;
    			break;
    		default:
    			canUnSub = sd.isValidCancellationState(loggedInUsrObj);
    			break;
    	}
    	if (canUnSub) 
    	{
    		log.error("Unsubscription allowed for" + sd.getID());
    	}else 
    	{
    		log.error("Unsubscription is not allowed for" + sd.getID());
    	}
    	return canUnSub;
    }

    /**
     * Unsubscribes the account's details that match a filter built by the public unsubscribe
     * overloads, and reverses scheduled charges for them.
     */
    private void unsubscribe(BillingAccount ba, String filter, boolean fromcancellation) throws Exception {
        if (filter.length()==0) return;

        log.trace ("querying subscribed rate items...");
       boolean cancellationAllowedForCompletedRequest = isCancellationAllowedForCompletedRequests(ba);
        StringBuffer sql = new StringBuffer();
        sql.append ("account_no='").append(ba.getAccountNo()).append("'");
        // Rows with status 0 or 3 are never selected.
        sql.append (" and status not in (").append(0).append(",").append(3).append(")");
        // The extra closing parenthesis balances the list left open in the work buffer.
        sql.append (" and (").append(filter).append("))");
        Vector sdList = new Vector();
        for (Iterator i=m_db.queryObjects ("usm_subscription_detail", sql.toString()); i.hasNext(); ) {
            SubscriptionDetails sd = (SubscriptionDetails) i.next();
            sdList.addElement (sd);
        }
        // find the associated rate definition
        int count = 0;
        // Loads, in one query, only the rate items not yet cached in m_riList.
        StringBuffer buf = new StringBuffer("item_id in (");
        for (Iterator i=sdList.iterator(); i.hasNext(); ) {
            SubscriptionDetails sd = (SubscriptionDetails) i.next();
            if (!m_riList.containsKey(sd.get("item_id"))) {
                if (count > 0) buf.append (", ");
                buf.append (sd.getItemID());
                count ++;
            }
        }
        if (count > 0) {
            buf.append(")");
            for (Iterator i=m_db.queryObjects ("usm_rate_definition", buf.toString()); i.hasNext(); ) {
                RateItem ri = (RateItem) i.next();
                m_riList.put (ri.get("item_id"), ri);
            }
        }
        log.debug ("Number of subscription items found: " + sdList.size());
        if (sdList.size() == 0) return;
        // check for existing scheduled charges to reverse
        Iterator revTrans = Transaction.queryTransactionsToReverse (m_db, ba, sdList.iterator(), m_accNow);
        if (revTrans != null && revTrans.hasNext()) // locking account
        {
        	// The update writes the account row to itself, which makes the database hold a row
        	// lock on it until the transaction ends.
        	m_db.executeUpdate("update usm_billing_account set account_no=account_no where account_no='" + ba.getAccountNo() + "'");
        }
        SubscriptionData info = new SubscriptionData();
        info.initialize (ba);
        // Account default used when no status range below matches; the variable lives outside the
        // loop, so an item matching no range keeps the value set for an earlier item.
        int defStatus = ba.getDefaultUnsubscribeState();
        // process each item
        for (Iterator i=sdList.iterator(); i.hasNext(); ) {
            SubscriptionDetails sd = (SubscriptionDetails) i.next();
            info.setSubscriptionDetails (sd);
            Integer   itemID = sd.getItemID();
            RateItem  ri = (RateItem) m_riList.get (itemID);
            int sdStatus = sd.getStatus();
            // While a request is being cancelled, items in status 4 are left as they are.
            if (fromcancellation && sdStatus == 4){ // Ignore completed items while cancelling request
				continue;
			}
            SubscriptionDetails sdObj = sd.getColumnZeroSDObject();
            // An item goes on if any one holds: its column-zero detail passes canUnSub, it is in
            // status 2 and the configuration allows cancelling completed requests, it is itself in
            // a valid cancellation state, or it is in status 4.
            if (!((sdObj != null && canUnSub(sdStatus,cancellationAllowedForCompletedRequest, sdObj))
                    || (sdStatus == 2 && isCancellationAllowedForCompletedRequests(ba))
                    || sd.isValidCancellationState(loggedInUsrObj) || sdStatus == 4))
            {
            	continue;
            }
            
            // A stuck item is classified by the status it had before it became stuck, taken from
            // its request.
            if (sdStatus == Request.ST_STUCK) {
            	   Request reqObj  = Request.getRequest (sd.getRequestID());
            	   sdStatus = reqObj.getOldStatus(sd.getID(),Request.ST_STUCK);
            }


            // Chooses the new status from the effective status: not yet submitted becomes deleted;
            // submitted but not fulfilled, or held but not resumed, becomes cancelled; an active
            // type-4 item without a data collector becomes cancelled; and a cancelled one becomes
            // deleted.
            if (sdStatus >= SubscriptionDetails.ST_NOT_SUBMITTED &&
            	sdStatus < SubscriptionDetails.ST_SUBMITTED) {
				defStatus = SubscriptionDetails.ST_DELETED;
            }else if (sdStatus >= SubscriptionDetails.ST_SUBMITTED &&
            	    sdStatus < SubscriptionDetails.ST_FULFILLED) {
				defStatus = SubscriptionDetails.ST_CANCELLED;
            }else if (sdStatus >= SubscriptionDetails.ST_HOLD &&
        	        sdStatus < SubscriptionDetails.ST_RESUMED) {
			defStatus = SubscriptionDetails.ST_CANCELLED;
            }else if(sdStatus == SubscriptionDetails.ST_ACTIVE && sd.getRateItemType() == 4){
            	if(!((ApplicationRateItem) sd.getRateItem()).isUsingDataCollector())
            		defStatus = SubscriptionDetails.ST_CANCELLED;
			}else if (sdStatus == SubscriptionDetails.ST_CANCELLED) {
				defStatus = SubscriptionDetails.ST_DELETED;
			}
			
            sd.unsubscribe (loggedInUsrObj, info, ri, m_accNow.toWvDateAndGMT(), defStatus);
            m_oldCount ++;
            m_unSub.addElement(String.valueOf(sd.getID()));
            Integer reqIdIntr = sd.getRequestID();
            // Keeps m_reqList and m_unOff free of duplicates.
            if(!m_reqList.contains(reqIdIntr)){
            	log.debug("doSubscribe: reqList: " + m_reqList.toString());
            	m_reqList.addElement(reqIdIntr);
            }
            String offeringID = String.valueOf(sd.getOfferingID());
            if (!m_unOff.contains(offeringID)) m_unOff.addElement (offeringID);
        }
        Transaction.reverseTransactions (m_db, revTrans, m_accNow);
    }

    /**
     * Appends one six-element group; doSubscribe reads subscribed date, charge date, offering,
     * rate item, base rate item and properties in exactly this order, so any change must be made
     * on both sides.
     */
    private void addItem (Vector list, CADate sdDate, CADate chDate, Object offerID, Object ri, Object baseRI, Map info) {
        list.addElement(sdDate);
        list.addElement(chDate);
        list.addElement(offerID);
        list.addElement(ri);
        list.addElement(baseRI);
        list.addElement(info);
    }

    /**
     * Subscribes every account already holding the plan to the given rate items. It works from one
     * row per distinct account, offering, subscribed date and instance name in status 2 or 6 or in
     * 10001 through 19999, narrowed by the optional filter.
     */
    private void autoSubscribe (RatePlanDefinition rpd, Vector riList, String filter) throws Exception {
		log.trace ("In autoSubscribe...");
        StringBuffer sql = new StringBuffer();
        RatePlan rp = rpd.getAssociatedRatePlan();
        sql.append("select account_no, offering_id, subscribed_date, instance_name from ").append("usm_subscription_detail");
        sql.append(" where rate_plan_id=").append (rp.getRatePlanID());
        sql.append(" and (status in (").append(2).append(", ").append(6).append(")");
        sql.append(" or status between ").append(10001).append(" and ").append(19999).append(")");
        if (filter != null && filter.length() > 0) sql.append(" and ").append(filter);
        sql.append(" group by account_no, offering_id, subscribed_date, instance_name");

        BillingAccount ba = null;
        Vector sdList = new Vector();
        // Rows are fetched in pages of 300, with bid as the page index passed to executeQuery.
        int bucketSize = 300;
        
        int bid = 0 ;
        int rows = 0;
        do {
            Iterator si = m_db.executeQuery(sql.toString(), bid, bucketSize);
			log.debug("Process each bucket of accounts [bucketSize:" + bucketSize + "]");
			log.debug("count:" + bid);
            rows = 0;
            while (si.hasNext()) {
                IDataObject obj = (IDataObject) si.next();
              	String accountNo = (String) obj.get("account_no");
				log.debug("accountNo:"+accountNo);
              	Integer offerID = (Integer) obj.get("offering_id");
				log.debug("offerID:"+offerID);
				Object instNameObj = obj.get("instance_name");
				String instName = "";
                if (instNameObj != null) instName = instNameObj.toString();
                log.debug("instName:"+instName);

				log.debug("Get account related info...");
                // Queued work is flushed through doSubscribe whenever the account number changes,
                // and setAccountInfo reloads the account state; rows of one account that are not
                // adjacent are flushed separately.
                if (ba == null || !ba.getAccountNo().equals (accountNo)) {
                    if (ba != null) {
                        doSubscribe (ba, sdList);
                        sdList.clear();
                    }
                    ba = (BillingAccount) m_db.getObject ("usm_billing_account", accountNo);
					setAccountInfo (ba);
                }
                // The stored subscribed date is read in the account time zone.
                CADate sdDate = CADate.convert ((Date) obj.get("subscribed_date"), m_accTz);
                // subscribe to chargeable rate items
                for (Iterator rii = riList.iterator(); rii.hasNext(); ) {
                    RateItem ri = (RateItem) rii.next();
                    // The charge date is computed per offering, plan and item by the builder of
                    // the current account.
                    Date wvDate = m_dateBuilder.getChargeDate (offerID, ri.getRatePlanID(), ri.getItemID());
                    CADate chDate = CADate.convert (wvDate, m_accTz);
                    HashMap prop = new HashMap();
                    // The instance name is passed only when the row had one.
                    if (instNameObj != null) prop.put ("instance_name", instName);
                    addItem (sdList, sdDate, chDate, offerID, ri, null, prop);
                }
                
                rows ++;
            }
            // Flushes the rest of the page; ba stays set, so a next page whose first row has the
            // same account continues without reloading it.
            if (ba != null) {
                doSubscribe (ba, sdList);
                sdList.clear();
            }
            bid ++;
        } while (rows > bucketSize);
        
		 log.trace ("Done autoSubscribe");
    }

    /**
     * Works in two passes over the four-element groups. The first loads all uncached item IDs in
     * one query, with null placeholders so each ID is listed once; the second resolves dates and
     * base items and hands six-element groups to doSubscribe.
     */
    private void subscribeRateItems (BillingAccount ba, Vector list) throws Exception {
        // get the rate item objects
        StringBuffer sql = new StringBuffer();
        for (Iterator i=list.iterator(); i.hasNext(); ) {
            i.next();       // sdDate
            i.next();       // offeringID
            Integer itemID = (Integer) i.next();
            i.next();       // prop
            if (!m_riList.containsKey (itemID)) {
                if (sql.length() == 0)
                    sql.append ("item_id in (");
                else
                    sql.append (", ");
                sql.append (itemID);
                m_riList.put (itemID, null);
            }
        }
        HashSet baseSet = new HashSet();
        if (sql.length() > 0) {
            sql.append(")");
            for (Iterator i=m_db.queryObjects ("usm_rate_definition", sql.toString()); i.hasNext(); ) {
                RateItem ri = (RateItem) i.next();
                m_riList.put (ri.get("item_id"), ri);
                // Inherited items are collected so buildBaseRICache can load their base chain into
                // baseMap.
                if (ri.isInherited()) baseSet.add (ri);
            }
        }
        HashMap baseMap = new HashMap();
        RatePlanDefinition.buildBaseRICache (m_db, baseMap, baseSet);

        Vector sdList = new Vector();
        for (Iterator i=list.iterator(); i.hasNext(); ) {
            CADate sdDate  = (CADate) i.next();
            Integer offerID = (Integer) i.next();
            RateItem ri = (RateItem) m_riList.get(i.next());
            Map prop = (Map) i.next();

            // IDs not found in usm_rate_definition leave a null in the cache and are skipped; a
            // missing date then means account local now, and a given date gets the account's zone
            // set on the caller's own object.
            if (ri == null) continue;
            // adjust sdDate to current time
            if (sdDate == null)
                sdDate = m_accNow;
            else
                sdDate.setTimeZone (m_accTz);

            RateItem baseRI = null;
            if (ri.isInherited())
            {
            	// Follows base IDs through baseMap until it reaches an item that is not inherited;
            	// if A inherits from B and B from C, baseRI ends as C.
            	for (baseRI = ri; baseRI.isInherited(); baseRI = (RateItem) baseMap.get(baseRI.getBaseID(false)));
            }

            // get the charge date
            Date wvDate = m_dateBuilder.getChargeDate (offerID, ri.getRatePlanID(), ri.getItemID());
            CADate chDate = CADate.convert (wvDate, m_accTz);
            addItem (sdList, sdDate, chDate, offerID, ri, baseRI, prop);
        }
        // The whole batch for the account is subscribed in one doSubscribe call.
        doSubscribe (ba, sdList);
        sdList = null;
    }

    /**
     * Expands each queued offering into its selected rate items. Offering IDs are mapped to their
     * top base offering when base_offering is not -1; the selected rate definitions of those
     * offerings are loaded and grouped by parent, and every item is queued under the original
     * offering ID.
     */
    private void subscribeOfferings (BillingAccount ba, Vector list) throws Exception {
    	HashMap offMap = new HashMap();
        StringBuffer offsql = new StringBuffer();
        for (Iterator i=list.iterator(); i.hasNext(); ) 
        {
            i.next();       // sdDate
            Integer offerID = (Integer) i.next();
            i.next();       // prop
            if (offsql.length()!=0)
            {
            	offsql.append(",");
            }
            offsql.append(offerID);
			// IDs are sent in batches, each ending when the list reaches 3000 characters or the
			// last element is read; three short IDs give one query after the third.
			if (offsql.length()<3000 && (i.hasNext()))
			{
				continue;
			}
            String sql = "select offering_id, base_offering, top_base_offering from usm_offering where offering_id in ("+
				offsql.toString()+")";
            Iterator oi = m_db.executeQuery(sql);
            while (oi.hasNext())
            {
            	DBObject offering = (DBObject)oi.next();
            	int offering_id = offering.getInteger("offering_id");
            	if (offering.getInteger("base_offering")!=-1)
            	{
					// Derived offerings use the rate items of their top base offering.
					offMap.put(offering_id, offering.get("top_base_offering"));
            	}
            	else
		            offMap.put(offering_id, offering.get("offering_id"));
            }
            offsql.setLength(0);
        }
        HashSet baseSet       = new HashSet();
        HashMap riMap         = new HashMap();
        StringBuffer sql = new StringBuffer ("select ori.parent_id, rd.* from ");
        sql.append("usm_rate_definition");
        sql.append(" rd,");
        sql.append("usm_offering_ratedef_inclusion");
        sql.append(" ori");
        sql.append(" where ori.child_id=rd.item_id and ori.selection=1 and ori.parent_id in ");
        // Length of the fixed query prefix, restored after each batch so the next IN list replaces
        // the previous one.
        int sqllen = sql.length();
        offsql.setLength(0);
        // Iterates the mapped IDs; offerings sharing one base put that base into the list more
        // than once.
        for (Iterator i=offMap.values().iterator();i.hasNext();)
        {
       		Integer offID = (Integer)i.next();
        	if (offsql.length()!=0)
        	{
        		offsql.append(",");
        	}
        	offsql.append(offID);
        	if (offsql.length()<3000 && (i.hasNext()))
        	{
        		continue;
        	}
        	sql.append("(").append(offsql.toString()).append(")");
        	Iterator rii = m_db.executeQuery(sql.toString());
        	while (rii.hasNext())
        	{
		        RateItem ri = (RateItem) rii.next();
	            int parent_id = ri.getInteger ("parent_id");
	            ArrayList riList = (ArrayList) riMap.get (parent_id);
	            if (riList == null)
	                riMap.put (parent_id, riList = new ArrayList());
	            riList.add (ri);
	            // add the base rate items to the base set to cache them
	            ri.remove("parent_id");
	            if (ri.isInherited()) baseSet.add (ri);
        	}
        	offsql.setLength(0);
        	sql.setLength(sqllen);
        }
        
        HashMap baseMap = new HashMap();
        RatePlanDefinition.buildBaseRICache (m_db, baseMap, baseSet);

        Vector sdList = new Vector();
        for (Iterator i=list.iterator(); i.hasNext(); ) 
        {
            CADate sdDate   = (CADate) i.next();
            Integer offerID = (Integer) i.next();
            Map prop        = (Map) i.next();
            // adjust sdDate to current time
            if (sdDate == null)
                sdDate = m_accNow;
            else
                sdDate.setTimeZone (m_accTz);

            Object realOffIDMap = null;
            Integer realOffID = (Integer) offMap.get(offerID);
            // An offering with no selected items, or one not found in usm_offering, gets an empty
            // list and queues nothing.
            realOffIDMap = riMap.get(realOffID);
            ArrayList riList = null;
        	if (realOffIDMap != null)
        	{
        		riList = (ArrayList)realOffIDMap;
        	}
        	else
        	{
        		riList = new ArrayList();
        	}
            // subscribe to chargeable rate items
            for (Iterator rii = riList.iterator(); rii.hasNext(); ) 
            {
                RateItem ri = (RateItem) rii.next();
                RateItem baseRI = null;
                if (ri.isInherited())
                {
                	for (baseRI = ri; baseRI.isInherited(); baseRI = (RateItem) baseMap.get(baseRI.getBaseID(false)));
                }

                // get the charge date
                Date wvDate = m_dateBuilder.getChargeDate (offerID, ri.getRatePlanID(), ri.getItemID());
                CADate chDate = CADate.convert (wvDate, m_accTz);
                // Items are queued under the queued offering ID, not the base one, and with the
                // caller's properties.
                addItem (sdList, sdDate, chDate, offerID, ri, baseRI, prop);
            }
        }
        doSubscribe (ba, sdList);
        sdList = null;
    }

    /**
     * Creates one subscription detail per six-element group in sdList, giving each a row number, a
     * status and the caller's properties, and records IDs, offerings and requests for the change
     * event and the request status check.
     */
    private void doSubscribe (BillingAccount ba, Vector sdList) throws Exception {
        // get the billing API processing information
		BillingConfig bc = new BillingConfig();
		// Subscription settings of the parent domain, used for the default status of items that
		// carry no request.
		Map cfg = bc.queryBillingConfigObjects (ba.getParentDomain(), "subscription");
		// One SubscriptionData is reused and re-initialized for every item.
		SubscriptionData info = new SubscriptionData();
		int sdCount = 0;
		int sdRowID = -1;
		int currentOfferingID = -1;
		int processingOfferingID = -1;
		int currentRatePlanID = -1;
		int processingRatePlanID = -1;
		int currentRateRowID = -1;
		int processingRateRowID = -1;
        for (Iterator i=sdList.iterator(); i.hasNext(); ) {
            CADate sdDate                  = (CADate) i.next();
            CADate chDate                  = (CADate) i.next();
            Integer offerID       = (Integer) i.next();
            RateItem ri                    = (RateItem) i.next();
            RateItem baseri                = (RateItem) i.next();
            Map prop							 = (Map)i.next();
            
            log.debug ("Subscribe to rate item: " + ri.getItemID());

            // set the subscription information
            info.initialize (ba);
            if (prop != null) {
                // Null keys are skipped and null values are replaced by a plain Object before
                // being stored.
                for (Iterator ki=prop.keySet().iterator(), vi=prop.values().iterator(); ki.hasNext() && vi.hasNext(); ) {
                    Object key = ki.next();
                    Object value = vi.next();
                    log.debug("key:"+key+"     value:"+value);
                    
                    if (key != null) {
                    	if (info == null) info = new SubscriptionData();	
						if (value == null) value = new Object();
                    	info.setProperty(key,value);
                    }
                }
            }
            // sd_row restarts at 1 for each new offering and grows when the rate plan or rate row
            // changes; groups (offering 5, plan 1, row 0), (5, 1, 0), (5, 1, 1), (5, 2, 1), (6, 1,
            // 0) get 1, 1, 2, 3, 1, so items of one offering must be adjacent to share a
            // numbering.
            currentOfferingID = offerID.intValue();
            currentRatePlanID = ri.getRatePlanID();
            currentRateRowID = ri.getRow();
            if (processingOfferingID != currentOfferingID){
            	sdRowID = 1;
                processingOfferingID = currentOfferingID;
                processingRatePlanID = currentRatePlanID;
                processingRateRowID = currentRateRowID;
            }else if (processingRatePlanID != currentRatePlanID)
            {
				sdRowID++;
                processingRatePlanID = currentRatePlanID;
                processingRateRowID = currentRateRowID;
            }else if (processingRateRowID != currentRateRowID)
            {
                sdRowID++;
                processingRateRowID = currentRateRowID;
            }
            log.trace("SD Row:"+sdRowID);
            info.setProperty("sd_row",sdRowID);
   
            SubscriptionDetails sd = new SubscriptionDetails();
            // Converts the rate item to the account currency with the rates loaded by save.
            ri = ri.convertToCurrency (m_exc, m_toCurrency);
            info.setSubscriptionDetails (sd);
            // determine the default rate item status
            int defStatus = 2;
            
			// Items with a request_id start as webstore not-submitted or not-submitted, depending
			// on the request; the others take the default from the billing configuration. A
			// non-numeric request_id makes Integer.parseInt throw NumberFormatException.
			Object reqIdObj = info.getProperty("request_id");
            if (reqIdObj!=null) {
            	log.debug(" URC Type Subscription");
				int requestId = Integer.parseInt(reqIdObj.toString());
				log.debug("requestId = "+requestId);
				
				if(Request.isWebStoreRequest(requestId))
				{
	            	defStatus = SubscriptionDetails.ST_WEBSTORE_NOT_SUBMITTED;	
					log.debug("default subscribe status: ST_WEBSTORE "+defStatus);	
				}
				else 
				{
					defStatus = SubscriptionDetails.ST_NOT_SUBMITTED;
					log.debug("default subscribe status: ST_NOT_SUBMITTED "+defStatus);
				}
            } else {
            	log.debug(" Accounting Type Subscription");
			    defStatus = SubscriptionDetails.getDefaultSubscribeStatus (ba, ri, cfg);
				log.debug("default subscribe status: "+defStatus);
			}
            // Subscribed and charge dates are converted for the database before use.
            sd.subscribe (loggedInUsrObj, info, offerID.intValue(), ri, baseri, sdDate.toWvDateAndGMT(),
            	chDate.toWvDateAndGMT(), defStatus);
            m_newCount ++;
            m_newSub.addElement(String.valueOf(sd.getID()));
			String cOffering = offerID.toString();
            if (!m_newOff.contains(cOffering)) m_newOff.addElement(cOffering);
            Integer reqIdIntr = sd.getRequestID();
            if(!m_reqList.contains(reqIdIntr)){
            	m_reqList.addElement(reqIdIntr);
        		log.debug("doSubscribe: reqList: " + m_reqList.toString());
            }
			
			// From here on the base item, when present, decides whether an older record is
			// removed.
			if (baseri != null) ri = baseri;
            // Unless the item is chargeable with billing cycle 2 and a periodic type other than 3,
            // the earliest detail in status 3 for the same offering, item and account is marked
            // deleted; only that first row is changed.
            if(!(ri instanceof ChargeableRateItem) ||
            		((ChargeableRateItem)ri).getBillingCycle() != 2 ||
            		(((ChargeableRateItem)ri).getBillingCycle() == 2 && 
            		((ChargeableRateItem)ri).getPeriodicType() == 3)){
            StringBuffer sql = new StringBuffer();
            sql.append(" status=").append(3);
            sql.append(" and offering_id=").append(sd.getOfferingID());
            sql.append(" and item_id=").append(sd.getItemID());
            sql.append(" and account_no='").append(sd.getAccountNo()).append("'");
            sql.append(" order by subscribed_date");
	        Iterator iter = m_db.queryObjects("usm_subscription_detail", sql.toString());

			if (iter.hasNext()) {
		        SubscriptionDetails oldSD = (SubscriptionDetails) iter.next();
                if(oldSD != null){
                        oldSD.setStatus(SubscriptionDetails.ST_DELETED);
		            	oldSD.save();
                }
			}
            }
            sdCount ++;
        }
        log.debug ("Number of items subscribed: " + sdCount);
    }
    public void setLoggedInUser (LoggedInUser usrObj) {
    	loggedInUsrObj = usrObj;
    }
    
    public LoggedInUser getLoggedInUser() {
    	return loggedInUsrObj ;
    }
    
    /**
     * Returns true when the user's request account holds any detail for the item with no request
     * and a status other than 0; a user without a request account gives false.
     */
    public static boolean containsSubscriptionsForRateItemID(
			LoggedInUser loggedInUserObj, int rateItemID) throws Exception {
    	Account raObj = loggedInUserObj.getRequestAccount();
        String sReqAcctID = "";
        if ( raObj != null )
        {
        	sReqAcctID =  raObj.getAccountID();
        	
        	StringBuffer whereSQL = new StringBuffer();
			whereSQL.append(" account_no = ").append(sReqAcctID);
			whereSQL.append(" and request_id is null ");
			whereSQL.append(" and status <> ").append(0);
			whereSQL.append(" and item_id = ").append(rateItemID);
			
			Iterator subDetItr = BillingDB.getDB().queryObjects ("usm_subscription_detail", whereSQL.toString());
			if(subDetItr.hasNext()){
				return true ;
			}
			return false ;
        }
        return false ;
	}
    /**
     * Sets every detail of the offering and rate plan that has no request to its account's default
     * unsubscribe state and saves it, using the given data source rather than m_db.
     */
    public void unsubscribeByRatePlan (IDataSource db, int offeringId, int ratePlanId, LoggedInUser loggedInUserObj) throws Exception {
        StringBuffer subOff = new StringBuffer();
        SubscriptionDetails sdObj = null;
        BillingAccount ba  = null;
        subOff.append("select * from usm_subscription_detail where offering_id=").append("'").append(offeringId).append("' and rate_plan_id= ").append("'").append(ratePlanId).append(" 'and request_id is null ").append(" order by rate_plan_id, request_id");
        Iterator offUnSub1 = db.executeQuery(subOff.toString());
        while (offUnSub1.hasNext()) {
			sdObj = (SubscriptionDetails) offUnSub1.next();
			// The user is attached only when one is given.
			if (loggedInUserObj != null) {
				sdObj.setLoggedInUserObject (loggedInUserObj);
				sdObj.setLoggedInUserID    (loggedInUserObj.getUserID());
			}
			// The billing account is looked up again for each row.
			ba = BillingAccount.getBillingAccount(db, sdObj.getAccountNo());
			sdObj.setStatus (ba.getDefaultUnsubscribeState());
			sdObj.save();
        }
    }
}
