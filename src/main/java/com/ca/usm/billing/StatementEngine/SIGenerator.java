/*
 * Builds one billing statement for a single billing account. initialize binds the account data,
 * period and currency. generateStatement fills an ordered list of statement transactions, and
 * createStatement numbers and, when persisting, saves them together with queued subscription, rate
 * item and suspension updates. Charges flow from offerings to rate plans to subscription details;
 * each level adds a header row that is removed again when nothing follows it. Reversals for
 * suspensions and retired rate items come next, then violation, general and settlement
 * adjustments, which read the charges already built through the line list and an index of lines by
 * offering, rate plan and column.
 */
package com.ca.usm.billing.StatementEngine;

import com.ca.usm.billing.AccountManager.AccountManager;
import com.ca.usm.billing.AccountManager.AdjustmentTran;
import com.ca.usm.billing.AccountManager.BillingAccount;
import com.ca.usm.billing.AccountManager.PeriodicTran;
import com.ca.usm.billing.AccountManager.StatementTran;
import com.ca.usm.billing.AccountManager.Transaction;
import com.ca.usm.billing.Adjustments.Adjustment;
import com.ca.usm.billing.Adjustments.GeneralAdjustment;
import com.ca.usm.billing.Adjustments.Settlement;
import com.ca.usm.billing.Adjustments.SettlementAdjustment;
import com.ca.usm.billing.Adjustments.ViolationAdjustment;
import com.ca.usm.billing.Adjustments.Violations;
import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.billing.BillingDB;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.BillingObject;
import com.ca.usm.billing.Currency;
import com.ca.usm.billing.Planning.PlanCache;
import com.ca.usm.billing.Quantity;
import com.ca.usm.billing.ServiceManager.ApplicationRateItem;
import com.ca.usm.billing.ServiceManager.ChargeableRateItem;
import com.ca.usm.billing.ServiceManager.Offerings;
import com.ca.usm.billing.ServiceManager.RateItem;
import com.ca.usm.billing.ServiceManager.RatePlan;
import com.ca.usm.billing.ServiceManager.RateRateItem;
import com.ca.usm.billing.ServiceManager.Request;
import com.ca.usm.billing.ServiceManager.ServiceManager;
import com.ca.usm.billing.ServiceManager.SubMgmtCacheBillAdvance;
import com.ca.usm.billing.ServiceManager.SubMgmtCacheSuspension;
import com.ca.usm.billing.ServiceManager.SubscriptionData;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.billing.ServiceManager.SubscriptionSuspension;
import com.ca.usm.billing.util.IExchangeRates;
import com.ca.usm.common.Tenant;
import com.ca.usm.contentInterface.PropertyNotSetException;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.util.DateTime;
import com.ca.usm.util.Util;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

/**
 * Each call to initialize creates a new statement object and resets the offering index, but does
 * not clear the transaction list or the update queues.
 */
class SIGenerator
{
    private final static Log log = LogFactory.getLog(SIGenerator.class);

    private Statement m_statement = null;
    private String m_currency = "";
    /**
     * Statement lines in output order. Each header row comes before the lines under it, and pool,
     * element, reversal and adjustment rows are appended as they are built; createStatement
     * assigns sequence numbers in this order.
     */
    private Vector m_transactions = new Vector();
    /**
     * Queued unsubscriptions as triples of subscription detail, rate item and a Boolean cancelled
     * flag, replayed by saveSubscriptions.
     */
    private Vector m_unsubscribe = new Vector();
    /**
     * Subscription details queued for saving; filled only when persisting.
     */
    private Vector m_subscriptions = new Vector();
    /**
     * Rate items to save, keyed by their item_id so each one is saved once.
     */
    private Map m_rateitems = new Hashtable();
    /**
     * Links a transaction to a new subscription detail whose ID is known only after
     * saveSubscriptions has saved it.
     */
    private Map m_txnSubMap = new Hashtable();
    private IExchangeRates m_exchange = null;
    private BillingDB m_db = null;
    private SubscriptionContainer m_container = null;
    private boolean m_bPersist = false;
    /**
     * Index of filed rate item lines. The key is the offering ID, an underscore and the subscribed
     * date; under it a rate plan ID maps to a vector indexed by rate item column, and each column
     * holds a vector of transactions.
     */
    private Hashtable m_offeringSI = null;
    private int m_numViolations = 0;
    private boolean m_bProrate = false;
    /**
     * Shared by every instance and loaded once by initialize; used only for isInstance checks.
     */
    private static Class m_chargeableRateItem = null;
    private boolean m_bOnlineInvoice = true;
    private CADate m_startTime = null;
    private CADate m_periodFrom = null;
    private CADate m_periodTo = null;
    private TimeZone m_tz = null;
    /**
     * Passed as the time flag to many CADate comparisons, deciding whether the time of day counts.
     */
    private boolean m_bUseTime = BillingConfig.useTime();
    Hashtable m_configProps = null;
    /**
     * Maps a suspension ID to a pair: the suspension and the latest end date reversed for it in
     * this run.
     */
    Hashtable m_updateSuspensions = new Hashtable();
    /**
     * Reversing candidates that createStatement sets to ST_OPEN_NOCATREV and saves.
     */
    Vector m_txnToNotReverse = new Vector();
    AccountData m_ad = null;
    /**
     * Rate items whose unit cost was replaced by the invoice unit cost during this run.
     */
    HashSet m_updatedRI = new HashSet();

    /**
     * Must run before generateStatement. It binds the container, flags and period and takes the
     * time zone for later date conversions from startTime. It then picks the database for the
     * account's domain and creates a fresh statement dated by the run start and the period bounds.
     */
    void initialize(SubscriptionContainer sc, boolean prorate,
        boolean bPersist, boolean bOnlineInvoice, CADate startTime,
        CADate periodFrom, CADate periodTo, Hashtable configProps, AccountData ad,
                  IExchangeRates er) throws Exception
    {
        log.debug("Initializing SIGenerator...");
        m_container = sc;
        m_bPersist = bPersist;
        m_bProrate = prorate;
        m_startTime = startTime;
        m_periodFrom = periodFrom;
        m_periodTo = periodTo;
        m_configProps = configProps;
        m_offeringSI = new Hashtable();
        m_numViolations = 0;
        m_tz = startTime.getTimeZone();
        m_ad = ad;
        m_exchange = er;
        // Loaded lazily into a static field so that later instances reuse it.
        if (m_chargeableRateItem == null)
        {
            m_chargeableRateItem = Class.forName("com.ca.usm.billing.ServiceManager.ChargeableRateItem");
        }
        m_bOnlineInvoice = bOnlineInvoice;
        // Only runs that are not online invoices refresh the service manager tables first.
        if (!m_bOnlineInvoice)
        {
            ServiceManager.refreshSmTables();
        }
        BillingAccount billingAccount = m_container.getBillingAccount();
        m_db = BillingManager.getBillingDB(billingAccount.getDomain());
        m_statement = new Statement();
        m_statement.setInvoiceDate(m_startTime.toWvDateAndGMT());
        m_statement.setPeriodFrom(m_periodFrom.toWvDateAndGMT());
        m_statement.setPeriodTo(m_periodTo.toWvDateAndGMT());
        m_statement.addToBillingAccount(billingAccount);
        m_currency = m_ad.getCurrency();
        // When the account data has no currency, the tenant of the account's domain supplies the
        // currency code that rate items are converted into.
        if (m_currency.length() == 0)
        {
            String domain = billingAccount.getDomain();
            Tenant tenant = TenantHelper.getTenant(domain);
            m_currency = tenant.getCurrencyTypeCode();
        }
    }
    
    void generateStatement() throws Exception
    {
        generateStatement(false);
    }
    
    /**
     * The phases run in a fixed order: charges, then reversals, then adjustments. Percentage
     * adjustments total the lines already present in m_transactions, so they must come after the
     * charges. The subscription queues are cleared here; the transaction list is not.
     */
    void generateStatement(boolean isCheck) throws Exception
    {
        m_subscriptions.clear();
        m_unsubscribe.clear();
        m_txnSubMap.clear();
        processOfferings(isCheck);
        processPrevTransactionReversing();
        processTransactionReversing();
        // The container is prepared with no subscription detail before adjustments;
        // constructStatementItems prepares it per detail.
        m_container.prepare(null, m_statement);
        processAdj(isCheck); 
    }
    
    private void addUpdatedRI(RateItem ri) {
        m_updatedRI.add(ri);
    }
    
    /**
     * This routine will prepare the suspension for save, keeping the
     * latest end date seen for each suspension.
     */
    private void addUpdateSuspension(SubscriptionSuspension ss, CADate endDate)
    {
        Integer ssID = ss.getID();
        Object[] ssObj = (Object[]) m_updateSuspensions.get(ssID);
        if (ssObj == null)
        {
            ssObj = new Object[2];
            ssObj[0] = ss;
            ssObj[1] = endDate;
            m_updateSuspensions.put(ssID, ssObj);
        }
        else
        {
            // Example: a first call with day 10 stores day 10; a later call with day 5 keeps day
            // 10, and one with day 20 replaces it.
            CADate processedSSEndDate = (CADate)ssObj[1];
            // find max end date
            if(processedSSEndDate.compareTo(endDate, m_bUseTime) > 0)
            {
                endDate = processedSSEndDate;
            }
            ssObj[1] = endDate;
        }
    }
    /**
     * Writes back each suspension collected in this run. If the reversed end reached the
     * suspension's own end date, it is marked applied with that end date. Otherwise its applied
     * date moves to the reversed end and it stays unapplied, so the next run starts its reversal
     * from that applied date.
     */
    private void saveSuspensions() throws Exception
    {
        Iterator i = m_updateSuspensions.values().iterator();
        while(i.hasNext())
        {
            Object[] ssObj = (Object[])i.next();
            SubscriptionSuspension suspension = (SubscriptionSuspension)ssObj[0];
            CADate endDate = (CADate)ssObj[1];
            CADate oldSuspensionEndDate = CADate.convert(suspension.getEndDate(), m_tz);
            // A suspension without an end date always takes the else branch.
            if(oldSuspensionEndDate != null &&
               endDate.compareTo(oldSuspensionEndDate, m_bUseTime) >= 0)
            {
                suspension.setAppliedDate(suspension.getEndDate());
                suspension.setApplied(true);
            }
            else
            {
                suspension.setAppliedDate(endDate.toWvDateAndGMT());
                suspension.setApplied(false);
            }
            m_db.save(suspension);
        }
    }
    /**
     * Saves the rate items queued by the change-to handling, then empties the map so a second call
     * saves nothing.
     */
    private void saveRateItems() throws Exception {
        log.debug("Saving rate items...");

        Iterator i = m_rateitems.values().iterator();
        while (i.hasNext())
        {
            RateItem ri = (RateItem) i.next();
            m_db.save(ri);
        }
        m_rateitems.clear();

        log.debug("Done Saving rate items");
    }

    /**
     * Replays queued unsubscriptions, saves queued subscription details and updates the status of
     * every request they belong to. It then copies the now known IDs of new details into the
     * transactions that referenced them. All three queues are emptied at the end.
     */
    private void saveSubscriptions() throws Exception
    {
        log.debug("Saving subscriptions...");

        SubscriptionData info = new SubscriptionData();
        info.initialize(m_container.getBillingAccount());

        Iterator i = m_unsubscribe.iterator();
        Vector reqVec = new Vector();
        Integer reqIdIntr = null;
        Object[] sdData = null;
        SubscriptionDetails sd = null;
        RateItem ri = null;
        Boolean cancelled = null;
        while (i.hasNext())
        {
            sdData = (Object[]) i.next();
            sd = (SubscriptionDetails) sdData[0];
            sd.setPostEvent(false);
            ri = (RateItem) sdData[1];
            cancelled = ((Boolean) sdData[2]);
            info.setSubscriptionDetails(sd);
            // sd.unsubscribe receives the date set earlier by unsubscribe(). Cancelled entries get
            // charge 0 and cancelled status after that call.
            sd.unsubscribe(null, info, ri, sd.getUnsubscribedDate());
            if (cancelled)
            {
                sd.setCharge(0);
                sd.setStatus(SubscriptionDetails.ST_CANCELLED);
            }
            reqIdIntr = sd.getRequestID();
            // Each request ID is collected once; three details from one request add a single ID.
            if (!reqVec.contains(reqIdIntr))
            {
                reqVec.addElement(reqIdIntr);
            }
            m_db.save(sd);
        }

        i = m_subscriptions.iterator();
        while (i.hasNext()) {
            sd = (SubscriptionDetails) i.next();
            reqIdIntr = sd.getRequestID();
            if (!reqVec.contains(reqIdIntr)) {
                reqVec.addElement(reqIdIntr);
            }
            // Details of subscription type 3, the type given to adjustment subscriptions, are
            // saved with event posting off. The value setPostEvent returns is passed back to it
            // after the save.
            boolean bEvents = sd.getSubscriptionType() != 3;
            bEvents = m_db.setPostEvent(bEvents);
            m_db.save(sd);
            m_db.setPostEvent(bEvents);
        }

        Request.checkAndSetStatus(reqVec);

        // This runs after the saves above so that new details have IDs to copy.
        Iterator txnKeyIter = m_txnSubMap.keySet().iterator();
        while (txnKeyIter.hasNext())
        {
            Transaction txn = (Transaction) txnKeyIter.next();
            sd  = (SubscriptionDetails) m_txnSubMap.get(txn);
            if (sd != null)
            {
                txn.setSubscriptionID(sd.getID());
            }
        }
        m_subscriptions.clear();
        m_unsubscribe.clear();
        m_txnSubMap.clear();
        log.debug("Done Saving subscriptions");
    }

    /**
     * A new detail that will be saved later has no ID yet, so the link is deferred to
     * saveSubscriptions; in every other case the ID is set at once.
     */
    private void setSubscriptionRef(Transaction txn, SubscriptionDetails sd)
    {
        if(sd.isNew() && m_bPersist)
        {
            m_txnSubMap.put(txn, sd);
        }
        else
        {
            txn.setSubscriptionID(sd.getID());
        }
    }

    /**
     * Queued only when persisting; otherwise changes to the detail stay in memory.
     */
    private void updateSubscription(SubscriptionDetails sd)
    {
        if(m_bPersist) m_subscriptions.addElement(sd);
    }

    /**
     * Marks a detail inactive, or cancelled, as of date and, when persisting, queues it for
     * saveSubscriptions. A detail already cancelled or inactive is left unchanged, so the first
     * unsubscribe in a run wins.
     */
    private void unsubscribe(SubscriptionDetails sd, RateItem ri,
            Date date, boolean cancelled) throws PropertyNotSetException
    {
        if(sd.getStatus() == SubscriptionDetails.ST_CANCELLED ||
            sd.getStatus() == SubscriptionDetails.ST_INACTIVE)
        {
            return;
        }
        sd.setUnsubscribedDate(date);
        if(cancelled)
            sd.setStatus(SubscriptionDetails.ST_CANCELLED);
        else
            sd.setStatus(SubscriptionDetails.ST_INACTIVE);
        if(m_bPersist)
        {
            Object[] sdData = {sd, ri, new Boolean(cancelled)};
            m_unsubscribe.addElement(sdData);
        }
    }
    /**
     * Reverses earlier periodic charges (installment total -1) over the suspended part of their
     * period. For each suspension of the charge's subscription, the reversal runs from the applied
     * date to the earlier of the suspension end and the charge's to date. That end is pulled back
     * to the run day when it lies after the run. Example: applied day 1, suspension end day 31,
     * charge to day 20, run day 15 gives day 20, then day 15, so days 1 to 15 are reversed.
     */
    private void processPrevTransactionReversing() throws Exception
    {
        log.trace("Inside processPrevTransactionReversing...");
        Vector prevTransactionReversing = m_ad.getPrevTranasctionReversing();
        for (int i = 0; i < prevTransactionReversing.size(); i++)
        {
            StatementTran tran = (StatementTran) prevTransactionReversing.get(i);
            if (tran.getInstallmentTotal() == -1)
            {
                SubMgmtCacheSuspension smcSuspension = m_ad.getSuspension();
                if (smcSuspension != null)
                {
                    Vector suspensions = smcSuspension.getSuspensions(tran.getSubscriptionID());
                    for (int j = 0; j < suspensions.size(); j++)
                    {
                        SubscriptionSuspension suspension = (SubscriptionSuspension) suspensions.get(j);
                        CADate appliedDate = CADate.convert(suspension.getAppliedDate(), m_tz);
                        CADate endDate = CADate.convert(suspension.getEndDate(), m_tz);
                        CADate tranToDate = CADate.convert(tran.getToDate(), m_tz);
                        if(endDate == null || tranToDate.compareTo(endDate, m_bUseTime) < 0) 
                            endDate = tranToDate;
		                // The end date takes the run date's day but keeps its own time of day. This may
		                // modify the object that tranToDate also refers to.
		                if (m_startTime.compareTo(endDate, m_bUseTime) < 0)
		                {
		                	endDate.set(Calendar.YEAR, m_startTime.year());
		                	endDate.set(Calendar.MONTH, m_startTime.month());
		                	endDate.set(Calendar.DAY_OF_MONTH, m_startTime.dayOfMonth());
		                }
                        // Nothing is reversed when the end is not after the applied date, for
                        // example when an earlier run already reached it.
                        if(endDate.compareTo(appliedDate, m_bUseTime) > 0) 
                        {
                            // Only the first reverse transaction is used. It is clipped to the end
                            // date and tagged with the suspension and its start date, which ties
                            // the reversal to that suspension instance.
                            Iterator vReverseTrans = tran.reverseTransaction(appliedDate, endDate, m_startTime);
                            if(vReverseTrans.hasNext())
                            {
                                StatementTran rtran = (StatementTran) vReverseTrans.next();
                                CADate rtranToDate = CADate.convert(rtran.getToDate(), m_tz);
                                if(rtranToDate.compareTo(endDate, m_bUseTime) > 0)
                                    rtran.setToDate(endDate.toWvDateAndGMT());
                                rtran.setSuspensionID(suspension.getID());
                                rtran.setSuspensionInstance(suspension.getStartDate());
                                m_transactions.add(rtran);
                                // Progress for the suspension is recorded with rtranToDate, the
                                // reverse's to date as read before clipping.
                                addUpdateSuspension(suspension, rtranToDate);
                            }
                            else
                            {
                                // With no reverse transaction produced, progress still advances to
                                // the end date.
                                addUpdateSuspension(suspension, endDate);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reverses prior rate item charges whose item is being retired. Items that are not chargeable
     * are skipped, as are items whose change-to item has an effective value other than 2. The
     * reversal starts at the rate item's unavailable date and gets status ST_OPEN_NOCATREV. Every
     * transaction with installment total -1 that passes those checks, non rate item types
     * included, goes into m_txnToNotReverse for createStatement.
     */
    private void processTransactionReversing() throws Exception
    {
        log.trace("Inside processTransactionReversing...");
        Vector transactionReversing = m_ad.getTransactionReversing();
        for (int i = 0; i < transactionReversing.size(); i++) 
        {
            Transaction tran = (Transaction) transactionReversing.get(i);
            if (tran.getInstallmentTotal() == -1)
            {
                if (tran.getType() == Transaction.TY_RATE_ITEM)
                {
                    int rateItemID = tran.getRateItemID();
                    RateItem ri = (RateItem) m_db.getObject("usm_rate_definition", rateItemID);
                    if (!m_chargeableRateItem.isInstance(ri))
                    {
                        continue;
                    }
                    int changeToID = ri.getChangeToItemID();
                    if (changeToID != -1)
                    {
                        RateItem changeToRI = (RateItem)m_db.getObject("usm_rate_definition",
                                                                       changeToID);
                        if(changeToRI.getEffective() != 2)
                        {
                            log.debug("Rate Item is not EF_IMMEDIATE, not reversing.");
                            continue;
                        }
                    }
                    CADate riDateUnavail = CADate.convert(ri.getDateUnavailable(), m_tz);
                    Iterator vReverseTrans = tran.reverseTransaction(riDateUnavail, null, m_startTime);
                    // Only the first reverse transaction is taken.
                    if(vReverseTrans.hasNext())
                    {
                        Transaction rtran = (Transaction) vReverseTrans.next();
                        rtran.setStatus(Transaction.ST_OPEN_NOCATREV);
                        m_transactions.add(rtran);
                    }
                }
                m_txnToNotReverse.add(tran);
            }
        }
    }

    /**
     * Every generated line starts as a committed rate item transaction on this account; callers
     * then change its type.
     */
    private StatementTran createTransaction() throws Exception
    {
        StatementTran tran = (StatementTran) AccountManager.newTransaction(Transaction.TY_RATE_ITEM);

        BillingAccount ba = m_container.getBillingAccount();
        tran.setBillingAccount(ba);
        tran.setCommitPhase(Transaction.CP_COMMITTED);

        return tran;
    }

    /**
     * Each container key is an offering ID and a subscription date joined at the first underscore.
     * Dates shorter than 12 characters are read as MM/dd/yyyy, longer ones as yyyy/MM/dd HH:mm:ss.
     * A header row is added for the offering and removed again if its rate plans add nothing after
     * it.
     */
    private void processOfferings(boolean isCheck) throws Exception
    {
        log.debug("Inside processing offering statement items...");
        Enumeration offerings = m_container.getOfferings();
        while (offerings.hasMoreElements())
        {
            String offKey = (String) offerings.nextElement();
            int idx = offKey.indexOf("_");
            String offKeyID = offKey.substring(0, idx);
            int nOfferingID = Integer.parseInt(offKeyID);
            String offKeyDate = offKey.substring(idx+1);
            CADate subDateGMT = null;
            if(offKeyDate.length() < 12)
            {
                subDateGMT = new CADate(offKeyDate, "MM/dd/yyyy");
            }
            else
            {
                subDateGMT = new CADate(offKeyDate, "yyyy/MM/dd HH:mm:ss");
            }
            log.debug("Generating offering statement item for offering ID: " + nOfferingID);
            StatementTran tOffering = createTransaction();
            tOffering.setType(Transaction.TY_OFFERING);
            Offerings offering = (Offerings)m_db.getObject("usm_offering", nOfferingID);
            String offeringName = offering.getOfferingLabel(false);
            tOffering.setDescription(offeringName);
            tOffering.setPostDate(m_statement.getInvoiceDate());
            tOffering.setOfferingID(nOfferingID);
            tOffering.setSubscribedDate(subDateGMT.toWvDate());

            tOffering.setCode(offering.getCode());

            m_transactions.addElement(tOffering);
            log.debug("Generated offering transaction for: "+offeringName);

            // The header is the last element at this point, so an unchanged count means index
            // size-1 is the header itself.
            int size=m_transactions.size();
            processRatePlans(offering, subDateGMT, isCheck);
            if(m_transactions.size() == size)
            {
               log.debug("There is nothing to charge for this offering... don't show it, ID: "+nOfferingID);
               m_transactions.removeElementAt(size-1);
            }
        }
    }

    /**
     * Rate plans come sorted by the offering's sort type, ascending when the offering's sort order
     * is 0.
     */
    private void processRatePlans(Offerings offering, CADate subDateGMT, boolean isCheck) throws Exception
    {
        log.debug("Inside processing rate plan transactions...");

        Integer offeringID = (Integer)offering.get("offering_id");
        Enumeration ratePlans = m_container.getRatePlans(offeringID, subDateGMT);
        boolean bAscend = (offering.getSortOrder() == 0);
        ratePlans = sortRatePlans(ratePlans, bAscend, offering);
        while (ratePlans.hasMoreElements())
        {
            RatePlan ratePlan;
            // Sort type 0 leaves the container's rate plan IDs as they are, so each plan is loaded
            // here; sortObjects hands back plan objects instead.
            if(offering.getSortOrderType() == 0)
            {
                Integer ratePlanID = (Integer) ratePlans.nextElement();
                String rpObjStr = "rate_plan_id="+ratePlanID.intValue();
                ratePlan = (RatePlan) BillingObject.getObject("usm_rate_plan", rpObjStr);
            }
            else
            {
                ratePlan = (RatePlan) ratePlans.nextElement();
            }
            log.debug("Generating rate plan statement item for rate plan ID: "+ratePlan.getRatePlanID());
            StatementTran tRatePlan = createTransaction();
            tRatePlan.setType(Transaction.TY_RATE_PLAN);
            tRatePlan.setDescription(ratePlan.getRatePlanName());
            tRatePlan.setRatePlanID(ratePlan.getRatePlanID());
            tRatePlan.setOfferingID(offeringID);
            tRatePlan.setSubscribedDate(subDateGMT.toWvDate());
            tRatePlan.setPostDate(m_statement.getInvoiceDate());

            // if the Rateplan code is not available then we should use offering's code
            String catCode = ratePlan.getCode();

            if (catCode ==null || catCode.length() == 0 )
            {
                catCode = offering.getCode();
            }
            
            tRatePlan.setCode(catCode);

            m_transactions.addElement(tRatePlan);
            log.debug("Generated rate plan statement item for: " + ratePlan.getRatePlanName());

        	// As with the offering header, an unchanged count means the rate plan header is last,
        	// and it is removed.
        	int size=m_transactions.size();
            processRateItems(offering, ratePlan, subDateGMT, isCheck);
            if(m_transactions.size() == size)
            {
               log.debug("There is nothing to charge for this rate plan... don't show it, ID: "+ratePlan.getRatePlanID());
               m_transactions.removeElementAt(size-1);
            }
           
        }
    }

	/**
	 * Builds lines for each subscription detail of this offering, rate plan and subscription date,
	 * splits pooled costs, and stores the tiered date. A failure in one detail is logged and the
	 * loop moves on to the next detail.
	 */
	private void processRateItems(Offerings offering, RatePlan ratePlan, CADate subDateGMT, boolean isCheck) throws Exception 
	{
		log.debug("Processing Rate Items...");
        Vector headers = null;
        if(ratePlan.hasHeader()) headers = ratePlan.queryRatePlanHeaderText();

        // Do Subscription Details
        log.debug("Inside processing rate item transactions from subscription detail objects...");
        Integer offeringID = (Integer)offering.get("offering_id");
        Integer ratePlanID = (Integer)ratePlan.get("rate_plan_id");
        Vector subscriptionDetails = m_container.getSubscriptionDetails(offeringID, ratePlanID, subDateGMT);
        log.debug("Number of subscription detail objects to process: "+subscriptionDetails.size());
        for(int i = 0; i < subscriptionDetails.size(); i++)
        {
            SubscriptionDetails sd = (SubscriptionDetails) subscriptionDetails.elementAt(i);
            log.debug("Fetched subscription detail object: "+sd.getID());
            CADate chargeDate = CADate.convert(sd.getChargeDate(), m_tz);
            // A detail is skipped when its charge date falls after the period end; a charge date
            // equal to the period end is still charged.
            if(m_periodTo.compareTo(chargeDate) < 0)
            {
                log.debug("Charge is on or after this date: "+chargeDate.toString());
                continue;
            }
            int rateItemID = sd.getItemID();
            RateItem rateItem = (RateItem) m_db.getObject("usm_rate_definition", rateItemID);
            boolean usingCollector = true;
            ApplicationRateItem ari = null;
            int rateItemType = rateItem.getItemType();
            // Application rate items (type 4) that do not use the data collector produce no line
            // here.
            if (rateItemType == 4)
            {
            	ari = (ApplicationRateItem) rateItem;
            	usingCollector = ari.isUsingDataCollector();
            	if (usingCollector == false)
            	{
            		log.debug("Fetched corresponding subscribed rate item is Application Rateitem and it is using External Data: ");
            		continue;
            	}
            }
            int rateItemCol = rateItem.getCol();
            String colText = null;
            // A column beyond the end of the header list gets no column text.
            if(headers != null && rateItemCol < headers.size()) colText = (String) headers.elementAt(rateItemCol);
            // Category codes of offering, rate plan and rate item; constructStatementItems may
            // overwrite the last slot.
            String catCodes[] = new String[] {offering.getCode(),
                ratePlan.getCode(),
                rateItem.getCode()};
            log.debug("Fetched corresponding subscribed rate item: "+rateItem.getItemID());
            try
            {
            	RateItem baseRateItem = rateItem;
            	// The size before the call marks where this detail's new lines start, so only
            	// those lines are split into pool rows.
            	int size=m_transactions.size();
            	
        		constructStatementItems(offering, rateItem, baseRateItem, sd, colText, false, false, catCodes, isCheck);
            	
            	if(m_transactions.size() > size) doDetailTxns(baseRateItem, size);

            	// The stored tiered string is converted into a GMT date on the detail.
            	String lastTiered = sd.getLastTiered();
                if(lastTiered != null && lastTiered.length() > 0)
                {
                    sd.setTieredLastDate(new CADate(lastTiered).toWvDateAndGMT());
                }
            }
            catch(Exception ex)
            {
                log.error("STMT0000", ex);
                log.error("Error creating statement item, continuing...");
            }
        }
	}
	/**
	 * For chargeable items of type 3, 4 or 5 with cost type 4 or 5, each line added for this
	 * detail since startIdx is split into pool rows. The plan ID comes from the item's text_5. The
	 * loop bound is taken before splitting, so pool and element rows appended during the loop are
	 * not split again. A non-numeric text_5 throws, and processRateItems catches and logs it.
	 */
	private void doDetailTxns(RateItem baseRateItem, int startIdx) throws Exception
	{
	    log.debug("In doDetailTxns for: "+baseRateItem);
	    int itemType = baseRateItem.getItemType();
        if (itemType == 4 ||
            itemType == 3 ||
            itemType == 5)
        {
            ChargeableRateItem cri = (ChargeableRateItem) baseRateItem;
            int ct = cri.getCostType();
            if(ct == 4 || ct == 5)
            {
                int size = m_transactions.size();
                for(int i = startIdx; i < size; i++)
                {
    	            StatementTran txn = (StatementTran) m_transactions.get(i);
    	            String text_5 = baseRateItem.getString("text_5");
                    int ps_id = Integer.parseInt(text_5);
                    PlanCache pc = (PlanCache) m_container.getCachedProperty("planCache");
                    constructPoolTxns(txn, pc, ps_id);
                }
            }
        }
	}
    /**
     * Splits one line into one pool row per plan data row, each row taking the pool's share of the
     * line's cost. A plan with no rows, or with a single row whose cp_id is -1, adds nothing.
     */
    private void constructPoolTxns(StatementTran txn, PlanCache pc, int ps_id) throws Exception
    {
        ArrayList planData = pc.getPlanData(ps_id, txn.getOfferingID(), txn.getRateItemID());
	    if (planData == null || planData.size() == 0) return;
        // a single row with cp_id -1 has no pools to split into
	    if (planData.size() == 1)
	    {
	        DBObject obj = (DBObject) planData.get(0);
	        if (obj.getInteger("cp_id") == -1) return;
	    }
        // Costs keep two digits beyond the currency policy scale, and unit costs keep four.
        int scale = Currency.getPolicyScale() + 2;
        double totObjectCost = pc.getData(ps_id, txn.getOfferingID(), txn.getRateItemID());
        double txnCost = txn.getCost().doubleValue();
        double txnUnits = txn.getQuantity();
        Iterator planIter = planData.iterator();
        while (planIter.hasNext())
        {
            DBObject obj = (DBObject) planIter.next();
            log.debug("Computing pool cost");
            double poolCost = 0;
            // The pool value is percent_total for percentage pools and numeric_1 otherwise; either
            // is divided by the plan total from getData.
            if (obj.getBoolean("is_percentage"))
	        {
	            poolCost = obj.getDouble("percent_total");
	        }
            else
            {
	            poolCost = obj.getDouble("numeric_1");
            }
	        double percentCost = 0;
            // With a plan total of zero, every pool's share is zero.
            if(totObjectCost != 0)
            {
                percentCost = poolCost / totObjectCost;
            }
            // Example: plan total 200, pool value 50, line cost 80 and 4 units give share 0.25,
            // cost 20 and unit cost 5.
            double cost = percentCost * txnCost;
            double unitCost = cost / txnUnits;
            Currency costC = new Currency(cost, scale);
            Currency unitCostC = new Currency(unitCost, scale + 2);
            // Each pool row is a clone of the line, so it keeps the line's IDs and dates and
            // differs only in type, description and amounts.
            StatementTran newtxn = (StatementTran) txn.clone();
            newtxn.setType(Transaction.TY_POOL);
            newtxn.setDescription(obj.getString("name"));
            newtxn.setCost(costC);
            newtxn.setUnitCost(unitCostC.doubleValue());
            newtxn.setUnitCostText(unitCostC.toString());
            m_transactions.add(newtxn);
            int cp_id = obj.getInteger("cp_id");
            // Each pool row is split into element rows right after it is appended.
            constructElementTxns(newtxn, pc, ps_id, cp_id);
        }
    }
    /**
     * Splits a pool row into element rows, each by its numeric_1 over the pool total from
     * getPoolTotal. Here unit costs keep the same scale as costs. Example: pool total 40, element
     * 10, and a pool row cost of 20 over 4 units give cost 5 and unit cost 1.25. No elements means
     * no rows.
     */
    private void constructElementTxns(StatementTran txn, PlanCache pc, int ps_id, int cp_id)
    {
        ArrayList elements = pc.getElements(ps_id, cp_id);
        if(elements == null || elements.size() == 0)
        {
            return;
        }
        int scale = Currency.getPolicyScale() + 2;
        double totPoolCost = pc.getPoolTotal(ps_id, cp_id);
        double txnCost = txn.getCost().doubleValue();
        double txnUnits = txn.getQuantity();
        Iterator elementIter = elements.iterator();
        while (elementIter.hasNext())
        {
            DBObject obj = (DBObject) elementIter.next();
            double elementCost = obj.getDouble("numeric_1");
            double percentCost = 0;
            if(totPoolCost != 0)
            {
                percentCost = elementCost / totPoolCost;
            }
            double cost = percentCost * txnCost;
            double unitCost = cost / txnUnits;
            Currency costC = new Currency(cost, scale);
            Currency unitCostC = new Currency(unitCost, scale);
            StatementTran newtxn = (StatementTran) txn.clone();
            newtxn.setType(Transaction.TY_ELEMENT);
            newtxn.setDescription(obj.getString("name"));
            newtxn.setCost(costC);
            newtxn.setUnitCost(unitCostC.doubleValue());
            newtxn.setUnitCostText(unitCostC.toString());
            m_transactions.add(newtxn);
        }
    }
    /**
     * Builds the statement items for one subscription detail.
     */
    private void constructStatementItems(Offerings offering, RateItem rateItem,
        RateItem baseRateItem, SubscriptionDetails sd, String colText, boolean indent,
        boolean isAssociated, String catCodes[], boolean isCheck) throws Exception
    {
        // Decides from offering state, rate item status and any change-to item whether the detail
        // ends or moves to another item. It then builds the detail's charge line or lines, files
        // them in the offering index, applies suspension reversals and updates the detail. It
        // recurses for a replacement item with a cloned detail, and for each rate item of an
        // associated tiered rate plan.
        log.trace("Inside constructing statement item.");
        // The container is prepared for this detail before the rate item reads invoice values
        // through it below.
        m_container.prepare(sd, m_statement);
        BillingAccount ba = m_container.getBillingAccount();

        // An item that has a base item is charged from the base, and the base's code replaces the
        // rate item category code.
        baseRateItem = rateItem.getBaseRateItem();
        if (baseRateItem == null)
        {
            log.debug("Subscribed rate item is a base rate item.");
            baseRateItem = rateItem;
        }
        else
        {
            log.debug("Subscribed rate item is not a base rate item.");
            log.debug("base rate item is: "+baseRateItem.getItemID());
            catCodes[2] = baseRateItem.getCode();
        }
        // The base item is converted into the statement currency for the period before any cost is
        // read from it.
        baseRateItem = baseRateItem.convertToCurrency(
        m_exchange,
        m_currency,
        m_periodFrom,
        m_periodTo);

        StatementTran tRateItem = null;
        Integer offeringID = sd.getOfferingID();
        Integer ratePlanID = sd.getRatePlanID();
        if(m_bOnlineInvoice) baseRateItem.refresh(0);
        RateItem changedRI = null;
        SubscriptionDetails newSD = null;
        Date cancelDate = null;
        boolean unsubscribe = false;
        // The base item's unavailable date decides whether a change-to item takes effect within
        // this period.
        CADate effective = CADate.convert(baseRateItem.getDateUnavailable());

        // A deleted or cancelled offering ends the detail as of the offering's cancel date.
        if(offering != null && (offering.getStatus() == Offerings.ST_DELETED ||
            offering.getStatus() == Offerings.ST_CANCELLED))
        {
           cancelDate = offering.getCancelled();
           unsubscribe = true;
        }
        // A base item with status 0 and no change-to item also ends the detail, at the earlier of
        // its unavailable date and any offering cancel date.
        if(baseRateItem.getStatus() == 0 &&
           baseRateItem.getChangeToItemID() == -1)
        {
           // use base rate item
           if(cancelDate == null || cancelDate.after(baseRateItem.getDateUnavailable()))
           {
               cancelDate = baseRateItem.getDateUnavailable();
           }
           unsubscribe = true;
        }
        if(unsubscribe)
        {
           // Without any date, the detail ends today in GMT. It is marked inactive, not cancelled.
           if(cancelDate == null) cancelDate = Util.getTodayAsGMT();
           unsubscribe(sd, rateItem, cancelDate, false);
        }
        else if(baseRateItem.getChangeToItemID() != -1)
        {
            // rate item will become unavailable
            // see if we have a substitution item
            int itemID = baseRateItem.getChangeToItemID();
            String rdStr = "item_id="+itemID;
            changedRI = (RateItem) BillingObject.getObject("usm_rate_definition", rdStr);
            changedRI = changedRI.convertToCurrency(
            m_exchange,
            m_currency,
            m_periodFrom,
            m_periodTo);

            // Effective value 0 moves the detail to the new item from the old item's last charge
            // date when the change falls within the period. Values 2 and 3 move it from the new
            // item's available date, and the clone is charged at the end of this method.
            switch(changedRI.getEffective())
            {
               case 0:
               {
                   // An inactive detail is cancelled and queued, and no statement line is built.
                   if(sd.getStatus() == SubscriptionDetails.ST_INACTIVE)
                   {
                       sd.setStatus(SubscriptionDetails.ST_CANCELLED);
                       updateSubscription(sd);
                       return;
                   }
                   if(effective != null && effective.compareTo(m_periodTo) <= 0)
                   {
                       // The clone starts fresh on the new item: no installments paid, charge 1,
                       // and both charge dates at the old last charge date. The old detail loses
                       // its request link and is cancelled. The clone is charged by recursion, and
                       // the old item gets no line.
                       newSD = (SubscriptionDetails) sd.clone();
                       newSD.setItemID(changedRI.getItemID());
                       newSD.setInstallments(0);
                       newSD.setCharge(1);
                       // New SD, set lastcharge and chargedate to the same
                       newSD.setChargeDate(sd.getLastChargeDate());
                       newSD.setLastChargeDate(sd.getLastChargeDate());
                       sd.setRequestID(-1);
                       unsubscribe(sd, rateItem, sd.getLastChargeDate(), true);
                       catCodes[2] = changedRI.getCode();
                       constructStatementItems(offering, changedRI, baseRateItem,
                            newSD, colText, indent, isAssociated, catCodes, isCheck);
                       return;
                   }
               }
               break;

               case 2:
               case 3:
               {
                   // Requires a shown item, a detail that is not inactive, and a change date
                   // within the period.
                   if(baseRateItem.isShowOnInvoice(m_container) &&
                       sd.getStatus() != SubscriptionDetails.ST_INACTIVE &&
                       effective != null && effective.compareTo(m_periodTo) <= 0)
                   {
                       newSD = (SubscriptionDetails) sd.clone();
                       newSD.setItemID(changedRI.getItemID());
                       newSD.setInstallments(0);
                       newSD.setCharge(1);
                       // New SD, set lastcharge and chargedate to the same
                       newSD.setChargeDate(changedRI.getDateAvailable());
                       newSD.setLastChargeDate(changedRI.getDateAvailable());
                       // The new item is stored with effective 2 and queued in m_rateitems for
                       // saving.
                       changedRI.put("effective", 2);
                       m_rateitems.put(changedRI.get("item_id"), changedRI);
                       // The old detail ends at the base item's unavailable date; below, it still
                       // gets a line only if its item is a recurring charge.
                       unsubscribe(sd, rateItem, baseRateItem.getDateUnavailable(), false);
                   }
               }
               break;
            }
        }
        boolean isRecurringCharge = false;
        ChargeableRateItem cri = null;
        if (baseRateItem.isChargeable(m_container))
        {
            cri = (ChargeableRateItem)baseRateItem;
            isRecurringCharge = cri.isRecurringCharge();
        }
        // An item that has a change-to item is billed here only when it is a recurring charge;
        // otherwise only items without a change-to item produce a line.
        if (baseRateItem.isShowOnInvoice(m_container) && (baseRateItem.getChangeToItemID() == -1 || isRecurringCharge))
        {
            log.trace("Constructing transaction.");
            tRateItem = createTransaction();
            tRateItem.setSubscribedDate(sd.getSubscribedDate());
            tRateItem.setPostDate(m_statement.getInvoiceDate());
            tRateItem.setType(Transaction.TY_RATE_ITEM);
            tRateItem.setRateItemID(rateItem.getItemID());
            tRateItem.setRatePlanID(ratePlanID);
            tRateItem.setOfferingID(offeringID);
            if(sd.getAccountNo() != null) tRateItem.setAccountNo(sd.getAccountNo());
            // use the last non-empty code of offering, rate plan and rate item
            String catCode = "";

            // If every code is empty or null, catCode ends holding catCodes[0].
            for(int i = catCodes.length; i > 0; i--)
            {
                catCode = catCodes[i-1];
                if(catCode != null && catCode.length() != 0) break;
            }
            tRateItem.setCode(catCode);

            String itemText = baseRateItem.getInvoiceText(m_container);
            if(colText == null)
            {
               log.debug("Subscribed rate item's rate plan does not have a header.");
               tRateItem.setDescription(itemText);
            }
            else
            {
               log.debug("Subscribed rate item's rate plan has a header.");
               // The column text prefixes the item text unless together they exceed 1024
               // characters, in which case the item text stands alone.
               if(colText.length() + itemText.length() > 1024)
                  tRateItem.setDescription(itemText);
               else
                  tRateItem.setDescription(colText + ": " + itemText);
            }
            boolean bShowInvoiceQuantity = baseRateItem.isShowInvoiceQuantity(m_container);
            tRateItem.setShowValue(bShowInvoiceQuantity);
            tRateItem.setRateItemValue(baseRateItem.getInvoiceQuantity(m_container));
            tRateItem.setRateItemType(baseRateItem.getItemType());

            boolean bMultiTran = false;
            Vector vRateItems = new Vector();
            // Only chargeable rate items get dates, quantity and cost; other shown items produce a
            // line with just a description and a value.
            if (m_chargeableRateItem.isInstance(baseRateItem))
            {
                Date itemDate = m_container.getInvoicePeriodTo();
                tRateItem.setFromDate(m_container.getInvoicePeriodFrom());
                tRateItem.setToDate(itemDate);
                // Rate items of type 3 with quantity type 7 span the detail's own subscribed and
                // unsubscribed dates instead of the invoice period.
                if (tRateItem.getRateItemType() == 3 &&
                    ((RateRateItem)baseRateItem).getQuantityType() == 7)
                {
                    tRateItem.setFromDate(sd.getSubscribedDate());
                    tRateItem.setToDate(sd.getUnsubscribedDate());
                }
                if (baseRateItem.isChargeable(m_container))
                {
                    if (cri == null) cri = (ChargeableRateItem)baseRateItem;
                    // Charged when there is no change-to item or when the periodic type is 2.
                    if(cri.getChangeToItemID() == -1 || cri.getPeriodicType() == 2)
                    {
                        double factor = cri.getInvoiceFactor(m_container);
                        Quantity q = new Quantity(cri.getInvoiceQuantity(m_container));
                        // Example: invoice factor 0.5 and invoice quantity 10 give a quantity of
                        // 5.
                        double qty = factor * q.doubleValue();

                        double riUnitCost = cri.getUnitCost();
                        double unitCost = cri.getInvoiceUnitCost(m_container);

                        log.debug("riUnitCost: " + riUnitCost);
                        log.debug("unitCost: " + unitCost);

                        String unitCostText = cri.getInvoiceUnitCostText(m_container);

                        // Without invoice unit cost text, the text is the formatted unit cost.
                        if (unitCostText == null)
                        {
                            Currency cUnitCost = new Currency(unitCost);
                            unitCostText = cUnitCost.toString();
                        }

                        // if the invoice unit cost differs, update the rate item
                        if (unitCost != riUnitCost)
                        {
                            log.debug("updating Chargeable Rateitem unitCost");
                            // The changed item is also recorded in m_updatedRI.
                            cri.setUnitCost(unitCost);
                            cri.setUnitCostText(unitCostText);
                            addUpdatedRI(cri);
                        }

                        double cost = qty * unitCost;
                        // skip the statement item as configured

						BillingConfigObject excludeItem = (BillingConfigObject)
                                m_configProps.get("exclude_statement_item");

						// exclude_statement_item must be present in the config properties. Setting
						// 1 drops lines with zero quantity, 2 lines with zero unit cost, 3 lines
						// where both are zero, and 4 lines where either is zero; any other value
						// keeps every line. Example: setting 4 with quantity 5 and unit cost 0
						// drops the line.
						int nExcludeItem = excludeItem.getValueAsInt(0);
						if((nExcludeItem == 1 && qty == 0) ||
                		   (nExcludeItem == 2 && unitCost == 0) ||
                		   (nExcludeItem == 3 && qty == 0 && unitCost == 0) ||
                		   (nExcludeItem == 4 && (qty == 0 || unitCost == 0)))
                		{
                			tRateItem = null;   
                		}
                		else
                		{
	                        tRateItem.setQuantityType(Transaction.QT_QUANTITY);
	                        tRateItem.setUnitType(cri.getUnitType());
	                        tRateItem.setChargeType(cri.getChargeType());
	                        tRateItem.setQuantity(qty);
	                        tRateItem.setUnitCost(unitCost);
	                        tRateItem.setUnitCostText(unitCostText);
	                        tRateItem.setCost(new Currency(cost));
	                        
                        
	                        int riPeriodicType = cri.getPeriodicType();
	                        int riPeriodicTypeInterval = cri.getPeriodicTypeInterval();
	                        int billingCycle = cri.getBillingCycle();
	                        log.debug("The Billing cycle integer value of this rate item is: "+ billingCycle);
	                        // Billing cycle 0 is a single charge, 1 installments, 2 periodic, and
	                        // 3 a plain quantity-times-unit-cost line; cycles 1 and 2 may return
	                        // several lines.
	                        switch (billingCycle)
	                        {
	                            case 0: 
	                            {
	                            	log.debug("The Billing cycle is ONETIME.");
	                                // A one-time item under an associated rate plan is charged
	                                // only when the detail has a tiered last date, which
	                                // getSIForONETIME then clears.
	                                if(isAssociated && sd.getTieredLastDate() == null)
	                                    tRateItem = null;
	                                else
	                                {
	                                    tRateItem = (StatementTran) getSIForONETIME(tRateItem, sd, isAssociated);
	                                }
	                            }
	                            break;
	                            case 1: 
	                            {
	                                log.debug("The Billing cycle is INSTALLMENTS.");
	                                // Installments are not produced for associated items. The
	                                // empty vector still takes the multi-line path, so no line is
	                                // added.
	                                if (isAssociated) 
	                                {
	                				    vRateItems = new Vector();
	                                }
	                                else
	                                {
	                				    vRateItems = getSIForINSTALLMENTS(tRateItem, riPeriodicType, riPeriodicTypeInterval,
	                                                                      cri.getNumInstallments(), sd, isCheck);
	                                } 
	                                bMultiTran = true;
	                        	}
	                            break;
	                            case 2: 
	                            {
	                            	log.debug("The Billing cycle is PERIODIC.");
	                            	vRateItems = getSIForMULTIPLE(tRateItem, riPeriodicType, riPeriodicTypeInterval,
	                                                              sd, isAssociated, isCheck);
	                        		bMultiTran = true;
	                        	}
	                            break;
	                            case 3: 
	                            {
	                            	log.debug("The Billing cycle is NA.");
	                                // When persisting, the last charge date moves to the invoice
	                                // period end, and for associated items the tiered date does
	                                // too.
	                                Currency costC = new Currency(qty*unitCost);
	                                tRateItem.setCost(costC);
	                                if (m_bPersist == true)
	                                {
	                                    sd.setLastChargeDate(itemDate); 
	                                    if (isAssociated)
	                                    {
	                                        sd.setTieredLastDate(itemDate);
	                                    }
	                                }
	                            }
	                            break;
	                        }
	                    }
                    }
                }
            }
            // A single line is filed in the offering index under its base item's column and then
            // appended.
            if (bMultiTran == false)
            {
                if(tRateItem!=null)
                {
	                setSubscriptionRef(tRateItem, sd);
	                sortStructure(offeringID, ratePlanID, baseRateItem, tRateItem);
	                m_transactions.addElement(tRateItem);
                }
            }
            else
            {
                // Multi-line results are filed and appended the same way. When suspension data
                // exists, each periodic line (installment total -1) is also reversed over its
                // suspensions.
                SubMgmtCacheSuspension smcSuspension = m_ad.getSuspension();
                if (smcSuspension != null)
                {
                	Vector suspensions = smcSuspension.getSuspensions(sd.getID());
                	for (int i = 0; i < vRateItems.size(); i++) 
                	{
                		StatementTran tran = (StatementTran) vRateItems.get(i);
                		setSubscriptionRef(tran, sd);
                		sortStructure(offeringID, ratePlanID, baseRateItem, tran);
                		m_transactions.addElement(tran);
                		if (tran.getInstallmentTotal() == -1)
                		{
    		                for (int j = 0; j < suspensions.size(); j++) 
    		                {
    		                    SubscriptionSuspension suspension = (SubscriptionSuspension) suspensions.get(j);
    		                    CADate appliedDate = CADate.convert(suspension.getAppliedDate(), m_tz);
    		                    CADate endDate = CADate.convert(suspension.getEndDate(), m_tz);
    		                    CADate tranToDate = CADate.convert(tran.getToDate(), m_tz);
                                // A suspension without an end date is reversed up to the line's to
                                // date.
                                if(endDate == null) endDate = tranToDate;
                                // eliminate case where suspension hasn't started yet
                                if (m_startTime.compareTo(appliedDate, m_bUseTime) < 0)
                                {
                                	 log.debug("The bill run occured before suspension start date: "+suspension.getID());
                                }
                                else
                                {
		                			// When the run date is before the end, the end
		                			// takes the run date's day.
		                			if (m_startTime.compareTo(endDate, m_bUseTime) < 0)
		                			{
		                				endDate.set(Calendar.YEAR, m_startTime.year());
		                				endDate.set(Calendar.MONTH, m_startTime.month());
		                				endDate.set(Calendar.DAY_OF_MONTH, m_startTime.dayOfMonth());
		                			}
                                    // Example: applied day 5, end day 25, run day 12. The end
                                    // takes day 12, so days 5 to 12 are reversed.
                                    if(endDate.compareTo(appliedDate, m_bUseTime) > 0) 
		                            {
		                                // As with earlier charges, only the first reverse
		                                // transaction is used; it is clipped and tagged with the
		                                // suspension.
		                                Iterator vReverseTrans = tran.reverseTransaction(appliedDate, endDate, m_startTime);
		                                if(vReverseTrans.hasNext())
		                                {
		                                    StatementTran rtran = (StatementTran) vReverseTrans.next();
		                                    CADate rtranToDate = CADate.convert(rtran.getToDate(), m_tz);
		                                    if(rtranToDate.compareTo(endDate) > 0)
		                                        rtran.setToDate(endDate.toWvDateAndGMT());
		                                    rtran.setSuspensionID(suspension.getID());
		                                    rtran.setSuspensionInstance(suspension.getStartDate());
		                                    m_transactions.add(rtran);
		                                    addUpdateSuspension(suspension, rtranToDate);
		                                }
		                                else
		                                {
		                                    addUpdateSuspension(suspension, endDate);
		                                }
		                            }
                                }
    	                    }
                		}
                	}
                }
                else
                {
	                for (int i = 0; i < vRateItems.size(); i++)
	                {
	                    StatementTran tran = (StatementTran) vRateItems.get(i);
	                    setSubscriptionRef(tran, sd);
	                    sortStructure(offeringID, ratePlanID, baseRateItem, tran);
	                    m_transactions.addElement(tran);
	                }
	            }
            }
        }
        if(m_bPersist)
        {
            // An inactive detail whose unsubscribe date falls within the invoice period is set to
            // charge 0 and cancelled.
            if(sd.getStatus() == SubscriptionDetails.ST_INACTIVE)
            {
                CADate unsubDate = CADate.convert(sd.getUnsubscribedDate());
                CADate invToDate = CADate.convert(m_container.getInvoicePeriodTo());
                if(unsubDate.compareTo(invToDate) <= 0)
                {
                    sd.setCharge(0);
                    sd.setStatus(SubscriptionDetails.ST_CANCELLED);
                }
            }
            
            // Details that are already inactive or cancelled are left as they are, since
            // unsubscribe does not change them.
            int accountStatus = ba.getStatus();
            if(accountStatus == 3 &&
                (sd.getStatus() == SubscriptionDetails.ST_PENDING_RESOURCE_ASSIGNMENT ||
                sd.getStatus() == SubscriptionDetails.ST_ACTIVE))
            {
                // terminate the subscription when the account is closed
                unsubscribe(sd, rateItem, ba.getClosedDate(), true);
            }
            updateSubscription(sd);
        }
        // Tiered items of an associated rate plan are charged for the same detail, with
        // isAssociated true and the current category codes.
        if (baseRateItem.isAssociatedToRatePlan())
        {
            RatePlan arp = baseRateItem.getTieredRatePlan();
            if (arp != null)
            {
                Vector riList = baseRateItem.getTieredRateItems(m_container, arp);
	            if(riList != null && riList.size() > 0)
	            {
                        processAssociatedRatePlan(arp, riList, sd, false, true, catCodes, isCheck);
	            }
            }
        }
        if(changedRI != null)
        {
            switch(changedRI.getEffective())
            {
               // Effective value 1 queues the clone for saving and ends the old detail at its last
               // charge date; the clone is not charged in this run.
               case 1:
               {
                   if (effective.compareTo(m_periodTo) <= 0)
                   {
                       newSD = (SubscriptionDetails) sd.clone();
                       newSD.setItemID(changedRI.getItemID());
                       newSD.setInstallments(0);
                       newSD.setCharge(1);
                       // New SD, set lastcharge and chargedate to the same
                       newSD.setChargeDate(sd.getLastChargeDate());
                       newSD.setLastChargeDate(sd.getLastChargeDate());
                       updateSubscription(newSD);
                       unsubscribe(sd, rateItem, sd.getLastChargeDate(), false);
                   }
               }
               break;

               case 2:
               case 3:
               {
                   // newSD is set only by the effective 2 or 3 branch above, so the clone is
                   // charged here, after the old item's line.
                   if (newSD != null)
                   {
                       catCodes[2] = changedRI.getCode();
                       constructStatementItems(offering, changedRI, baseRateItem,
                            newSD, colText, indent, isAssociated, catCodes, isCheck);
                   }
               }
               break;
            }
        }
	}
    /**
     * Files a line in m_offeringSI under its offering and subscribed date, its rate plan, and the
     * base item's column, growing the column vector as needed. Example: column 3 in a vector of
     * size 1 grows it to size 4, with nulls at indexes 1 and 2 until filled.
     */
    private void sortStructure(Integer offeringID, Integer ratePlanID, RateItem baseRateItem, StatementTran tRateItem)
    {
        CADate subDateGMT = CADate.convert(tRateItem.getSubscribedDate());
        String offKey = offeringID.toString()+"_"+subDateGMT.toString();
        Hashtable offeringSI = (Hashtable) m_offeringSI.get(offKey);
        if(offeringSI == null)
        {
            offeringSI = new Hashtable();
            m_offeringSI.put(offKey, offeringSI);
        }
        Vector ratePlanSI = (Vector) offeringSI.get(ratePlanID);
        if(ratePlanSI == null)
        {
            ratePlanSI = new Vector();
            offeringSI.put(ratePlanID, ratePlanSI);
        }
        int rateItemCol = baseRateItem.getCol();
        if(rateItemCol >= ratePlanSI.size()) ratePlanSI.setSize(rateItemCol+1);
        Vector rpColSI = (Vector) ratePlanSI.elementAt(rateItemCol);
        if(rpColSI == null)
        {
            rpColSI = new Vector();
            ratePlanSI.setElementAt(rpColSI, rateItemCol);
        }
        rpColSI.addElement(tRateItem);
    }

    /**
     * This method constructs one time charge statement items.
     * Only one should be created
     *
     * @param tRateItem A statement transaction object
     * @param sd A subscription detail object
     * @param isAssociated Whether the item comes from an associated rate plan
     *
     * @return A statement transaction object
     */

    private PeriodicTran getSIForONETIME(PeriodicTran tRateItem,
        SubscriptionDetails sd, boolean isAssociated) throws InvalidObjectException, PropertyNotSetException
    {
        // The line posts on the detail's charge date as a single period with no proration, priced
        // at quantity times unit cost. When persisting, a regular detail gets charge 0 and a last
        // charge date equal to its charge date. constructGeneralAdjustmentSI reads charge 0 as
        // already charged. An associated detail only loses its tiered date.
        tRateItem.setPostDate(sd.getChargeDate());
        tRateItem.setNumPeriods(1);
        tRateItem.setProrateValue(0);

        tRateItem.setPeriodMultiplier(0.0);
        tRateItem.setPeriodType(-1);
        tRateItem.setPeriodTypeInterval(1);

        double cost = tRateItem.getQuantity() * tRateItem.getUnitCost();
        tRateItem.setCost(new Currency(cost));

        if(m_bPersist)
        {
            log.debug("Persisting state information in the subscription detail object: "+sd.getItemID());
            if(isAssociated)
            {
                sd.setTieredLastDate(null);
            }
            else
            {
                sd.setCharge(0);
                sd.setLastChargeDate(sd.getChargeDate());
            }
        }
        return tRateItem;
    }

    /**
     * This method constructs periodic charger statement items.
     * There can be multiple statement items created
     */

    private Vector getSIForMULTIPLE(PeriodicTran tRateItem,
        int riPeriodicType, int riPeriodicTypeInterval, SubscriptionDetails sd,
        boolean isAssociated, boolean isCheck) throws Exception
    {
        // Bill-advance settings may add billing periods for this offering, rate plan and item;
        // without bill-advance data the count is 0. SEutil.computeTransaction builds the lines
        // from the period bounds and the prorate and persist flags.
        tRateItem.setPeriodType(riPeriodicType);
        tRateItem.setPeriodTypeInterval(riPeriodicTypeInterval);
        BillingAccount ba = m_container.getBillingAccount();
        int offeringID = sd.getOfferingID();
        int ratePlanID = sd.getRatePlanID();
        int itemID = sd.getItemID();

        SubMgmtCacheBillAdvance billAdvance = m_ad.getBillAdvance();
        int numPeriods = 0;

        if (billAdvance != null)
        {
            numPeriods = billAdvance.getNumBillingPeriods(offeringID, ratePlanID, itemID);
        }

        Vector transactions = SEutil.computeTransaction(
            tRateItem, sd, m_bPersist, m_bProrate, m_periodFrom, m_periodTo,
            isAssociated, numPeriods, ba, m_configProps, isCheck);
        return transactions;
    }

    /**
     * This method constructs installment charge statement items.
     * There can be multiple statement items created
     */

    private Vector getSIForINSTALLMENTS(PeriodicTran tRateItem,
        int riPeriodicType, int riPeriodicTypeInterval,
        int totalInstallments, SubscriptionDetails sd, boolean isCheck) throws Exception
    {
        // The total and already-paid installment counts are stored on the line before the periodic
        // build; this path always passes isAssociated false.
        log.debug("Total installments is: " + totalInstallments);

        tRateItem.setInstallmentTotal(totalInstallments);
        int currentInstallments = sd.getInstallments();
        tRateItem.setInstallments(currentInstallments);

        return getSIForMULTIPLE(tRateItem, riPeriodicType, riPeriodicTypeInterval, sd, false, isCheck);
    }
    
    /**
     * Adjustments are split by type: 0 general, 1 violation, 2 settlement; other types are
     * ignored. Violations go first, so general adjustments applied to all charges including
     * adjustments see them. Settlements go last and never reach the statement lines.
     */
    private void processAdj(boolean isCheck) throws InvalidObjectException, PropertyNotSetException, Exception
    {
        log.debug("Inside processing adjustment statement items...");
        //seperating adjust objects based on type for proper processing sequence
        Vector vGeneralAdjustments = new Vector();
        Vector vViolationAdjustments = new Vector();
        Vector vSettlementAdjustments = new Vector();
        Vector adjustments = m_ad.getAdjustments();
        for (int i = 0; i < adjustments.size(); i++)
        {
            Adjustment adj = (Adjustment) adjustments.get(i);
            int adjustmentType = adj.getAdjustmentType();
            switch (adjustmentType)
            {
                case 0:
                {
                    GeneralAdjustment ga = (GeneralAdjustment) adj;
                    vGeneralAdjustments.add(ga);
                    break;
                }
                case 1:
                {
                    ViolationAdjustment va = (ViolationAdjustment) adj;
                    vViolationAdjustments.add(va);
                    break;
                }
                case 2:
                {
                    SettlementAdjustment sa = (SettlementAdjustment) adj;
                    vSettlementAdjustments.add(sa);
                    break;
                }
            }
        }
        //process violations...
        Enumeration eViolationAdj = vViolationAdjustments.elements();
        while (eViolationAdj.hasMoreElements())
        {
            ViolationAdjustment va = (ViolationAdjustment) eViolationAdj.nextElement();
            processViolationAdjustment(va);
        }
        //process common general adjustments...
        Enumeration eGeneralAdj = vGeneralAdjustments.elements();
        while (eGeneralAdj.hasMoreElements())
        {
            GeneralAdjustment ga = (GeneralAdjustment) eGeneralAdj.nextElement();
            processGeneralAdjustment(ga, isCheck);
        }
        //process settlement adjustments...
        Enumeration eSettlementAdj = vSettlementAdjustments.elements();
        while (eSettlementAdj.hasMoreElements())
        {
            SettlementAdjustment sa = (SettlementAdjustment) eSettlementAdj.nextElement();
            processSettlementAdjustment(sa, isCheck);
        }
    }
        
    /**
     * Collects the lines filed under an offering ID for every subscribed date, for one rate plan
     * and column. Keys are split at the first underscore, so a key starting 12_ matches offering
     * 12 only. A missing plan or column adds nothing.
     */
    private Iterator getColumnOfRI(Integer gaOfferingID, Integer gaRatePlanID, int riCol)
    {
        ArrayList txns = new ArrayList();
        Enumeration e = m_offeringSI.keys();
        while(e.hasMoreElements())
        {
            String offKey = (String)e.nextElement();
            int idx = offKey.indexOf("_");
            String offKeyID = offKey.substring(0, idx);
            int offeringID = Integer.parseInt(offKeyID);
            if(offeringID == gaOfferingID.intValue())
            {
                Hashtable offeringSI = (Hashtable) m_offeringSI.get(offKey);
                if(offeringSI == null)
                {
                    log.debug("No offerings found: "+gaOfferingID);
                    continue;
                }
                Vector ratePlanSI = (Vector) offeringSI.get(gaRatePlanID);
                if(ratePlanSI == null)
                {
                    log.debug("No rate plans found: "+gaRatePlanID);
                    continue;
                }
                Vector colSI = null;
                if(riCol < ratePlanSI.size()) colSI = (Vector) ratePlanSI.elementAt(riCol);
                if(colSI == null)
                {
                    log.debug("No rate plan column found: "+riCol);
                    continue;
                }
                txns.addAll(colSI);
            }
        }
        return txns.iterator();
    }
    /**
     * Value type 0 adds the fixed value as a single unit. Value type 1 adds a percentage of
     * selected charges. Other value types add nothing.
     */
    private void processGeneralAdjustment(GeneralAdjustment ga, boolean isCheck) throws Exception, PropertyNotSetException
    {
        log.debug("Inside processing general adjustment statement items...");
        switch (ga.getValueType())
        {
            case 0:
            {
                log.debug("Value type is: VT_FIXEDAMOUNT");
                constructGeneralAdjustmentSI(ga, ga.getValue(), ga.getValue(), 1, isCheck);
            }
            break;
           
            case 1: 
            {
                log.debug("Value type is: VT_PERCENT");
                Enumeration e = m_transactions.elements();
                boolean bFound = false;
                double rateCost = 0d;
                double rateQuantity = 1d;
                double rateUnitCost = 0d;

                // Target 1 is an offering, 2 one rate item column, 3 all offering, rate plan and
                // rate item lines, 4 those plus adjustment lines, and 5 one rate item on the
                // adjustment's account. Other targets match nothing and add no line.
                switch (ga.getAdjustmentTo())
                {
                    case 1:
                    {
                        log.debug("Adjustment is being applied to an offering.");
                        int offeringID = ga.getOfferingID();
                        while (e.hasMoreElements())
                        {
                            Transaction tran = (Transaction) e.nextElement();
                            // Every line of the offering counts, headers included. Charge type 1
                            // adds and any other subtracts. Example: 100 at type 1 and 20 at
                            // another type, at 10 percent, gives 8.
                            if (tran.getOfferingID() == offeringID)
                            {
                                int chargeType = tran.getChargeType();
                                if(chargeType == 1)
                                {
                                    rateCost += tran.getCost().doubleValue();
                                }
                                else
                                {
                                    rateCost -= tran.getCost().doubleValue();
                                }
                                log.debug("Offering found.");
                                bFound = true;
                            }
                        }
                        if (bFound)
                        {
                            double adjPercent = ga.getValue();
                            rateCost = (adjPercent/100)*rateCost;
                            rateUnitCost = rateCost;
                        }
                    }
                    break;
                    case 2:
                    {
                        log.debug("Adjustment is being applied to a rate.");
                        int rateItemID = ga.getRateItemID();
                        RateItem rateItem = (RateItem) m_db.getObject("usm_rate_definition", rateItemID);
                        int riCol = rateItem.getCol();
                        Integer gaOfferingID = (Integer)ga.getOfferingID();
                        Integer gaRatePlanID = rateItem.getRatePlanID();
                        Iterator iter = getColumnOfRI(gaOfferingID, gaRatePlanID, riCol);
                        // Apply-to 0 scales the quantity, 1 the unit cost, and 2 the whole cost as
                        // one unit. After the first line, the result becomes one unit priced at
                        // the running total. Example at 50 percent with apply-to 0: quantity 10 at
                        // 2 gives 5 at 2 (cost 10); then quantity 4 at 3 adds 6, leaving 1 unit at
                        // 16.
                        double adjPercent = ga.getValue()/100;
                        while (iter.hasNext())
                        {
                            Transaction tran = (Transaction) iter.next();
                            tran.getDescription();
                            switch (ga.getApplyTo())
                            {
                                case 0:
                                {
                                    Quantity qty0 = new Quantity(tran.getQuantity());
                                    rateQuantity = adjPercent*qty0.doubleValue();
                                    rateUnitCost = tran.getUnitCost();
                                    rateCost += rateQuantity*rateUnitCost;
                                }
                                break;
                                case 1:
                                {   
                                    Quantity qty1 = new Quantity(tran.getQuantity());
                                    rateQuantity = qty1.doubleValue();
                                    rateUnitCost = adjPercent*tran.getUnitCost();
                                    rateCost += rateQuantity*rateUnitCost;
                                }
                                break;
                                case 2:
                                {
                                    rateQuantity = 1;
                                    rateUnitCost = adjPercent*tran.getCost().doubleValue();
                                    rateCost += rateQuantity*rateUnitCost;
                                }
                                break;
                            }
                            if (bFound)
                            {
                                rateQuantity = 1.0d;
                                rateUnitCost = rateCost;
                            }
                            bFound = true;
                        }
                    }
                    break;
                    case 3:
                    {
                        log.debug("Adjustment is being applied to all charges.");
                        while (e.hasMoreElements())
                        {
                            Transaction tran = (Transaction) e.nextElement();
                            // Only offering, rate plan and rate item lines count. Debits add and
                            // other charge types subtract.
                            if (tran.getType() == Transaction.TY_OFFERING ||
                                tran.getType() == Transaction.TY_RATE_PLAN ||
                                tran.getType() == Transaction.TY_RATE_ITEM)
                            {
                                if(tran.getChargeType() == Transaction.CT_DEBIT)
                                {
                                    rateCost += tran.getCost().doubleValue();
                                }
                                else
                                {
                                    rateCost -= tran.getCost().doubleValue();
                                }
                                bFound = true;
                            }
                        }
                        if (bFound)
                        {
                            rateCost = (ga.getValue()/100)*rateCost;
                            rateUnitCost = rateCost;
                        }
                    }
                    break;
                    case 4:
                    {
                        log.debug("Adjustment is being applied to all charges.");
                        while (e.hasMoreElements())
                        {
                            Transaction tran = (Transaction) e.nextElement();
                            // Adjustment lines count here as well, so violation adjustments and
                            // earlier general adjustments are included.
                            if (tran.getType() == Transaction.TY_OFFERING ||
                                tran.getType() == Transaction.TY_RATE_PLAN ||
                                tran.getType() == Transaction.TY_RATE_ITEM ||
                                tran.getType() == Transaction.TY_ADJUSTMENT)
                            {
                                int chargeType = tran.getChargeType();
                                if(chargeType == 1)
                                {
                                    rateCost += tran.getCost().doubleValue();
                                }
                                else
                                {
                                    rateCost -= tran.getCost().doubleValue();
                                }
                                bFound = true;
                            }
                        }
                        if (bFound)
                        {
                            rateCost = (ga.getValue()/100)*rateCost;
                            rateUnitCost = rateCost;
                        }
                    }
                    break;
                    case 5:
                    {
                        log.debug("Adjustment is being applied to a rate item.");
                        int rItemId = ga.getRateItemID();
                        while (e.hasMoreElements())
                        {
                            Transaction tran = (Transaction) e.nextElement();
                            if (tran.getRateItemID() == rItemId && ga.getAccountID().equals(tran.getAccountNo()))
                            {
                                int chargeType = tran.getChargeType();
                                if(chargeType == 1)
                                {
                                    rateCost += tran.getCost().doubleValue();
                                }
                                else
                                {
                                    rateCost -= tran.getCost().doubleValue();
                                }
                                log.debug("Offering found.");
                                bFound = true;
                            }
                        }
                        if (bFound)
                        {
                            double percent =  ga.getValue();
                            rateCost = (percent/100)*rateCost;
                            rateUnitCost = rateCost;
                        }
                    }
                    break;
                }
                // A total at or below zero yields a zero line rather than a credit; the line is
                // still added when a match was found.
                if(rateCost <= 0)
                {
                   rateCost = 0;
                   rateUnitCost = 0;
                   rateQuantity = 0;
                }
                if(bFound)
                {
                   constructGeneralAdjustmentSI(ga, rateUnitCost, rateCost, rateQuantity, isCheck);
                }
            }
            break;
        }
    }
    private void constructGeneralAdjustmentSI(GeneralAdjustment ga, double rateUnitCost, double rateCost, double rateQuantity, boolean isCheck)
        throws Exception, PropertyNotSetException
    {
        log.trace("Inside constructGeneralAdjustmentSI...");
       
        // Without an existing subscription detail for this adjustment,
        // an active one is created and saved before charging.
        SubscriptionDetails sd = m_container.getAjustmentSubscriptionDetail(ga);

        if (sd==null)
        {
            // The subscription starts at the later of the period start and the adjustment start.
            Date adjustmentDate = null;
            CADate icgaStartDate = CADate.convert(ga.getStartDate());
            if (m_periodFrom.compareTo(icgaStartDate, m_bUseTime) >= 0)
                adjustmentDate = m_periodFrom.toWvDateAndGMT();
            else
                adjustmentDate = ga.getStartDate();
            
            sd = new SubscriptionDetails();
            // Subscription type 3 makes saveSubscriptions save this detail without event posting.
            sd.setSubscriptionType(3);
            sd.setAccountNo(m_container.getBillingAccount().getAccountNo());
            sd.setAccountLabel(m_container.getBillingAccount().getAccountLabel());
            sd.setEnum1(ga.getAdjustmentID());
            sd.setChargeDate(adjustmentDate);
            sd.setCharge(1);
            sd.setNumeric1(rateQuantity);
            sd.setStatus(SubscriptionDetails.ST_ACTIVE);
            sd.setSubscribedDate(adjustmentDate);
            sd.setLastChargeDate(adjustmentDate);
            sd.setUnsubscribedDate(ga.getEndDate());
            sd.setDomain(m_container.getBillingAccount().getDomain());
            sd.setParentDomain(m_container.getBillingAccount().getParentDomain());

            // saveSubscriptions runs at once so that the new detail has an ID for the line. It
            // also saves and empties every subscription and unsubscription queued before this
            // point.
            updateSubscription(sd);
            saveSubscriptions();
        }
        else if(sd.getCharge() == 0) // It was onetime and already charged
        {
           return;
        }
        AdjustmentTran tAdjustment = createAdjustmentSI(ga);
        tAdjustment.setQuantity(rateQuantity);
        Currency cRateUnitCost = new Currency(rateUnitCost);
        tAdjustment.setUnitCost(cRateUnitCost.doubleValue());
        tAdjustment.setUnitCostText(cRateUnitCost.toString());
        tAdjustment.setCost(new Currency(rateCost));
        tAdjustment.setSubscriptionID(sd.getID());
        // Cycle 0 charges once, 1 periodically, and 2 on every statement.
        int billingCycle = ga.getBillingCycle();
        log.debug("The Billing cycle integer value of this rate item is: "+ billingCycle);
        switch (billingCycle)
        {
            case 0: 
            {
                 log.debug("The Billing cycle is ONETIME.");
                 tAdjustment = (AdjustmentTran) getSIForONETIME(tAdjustment, sd, false);
                 updateSubscription(sd);
                    
                 if (tAdjustment != null) m_transactions.addElement(tAdjustment);
            }
                 break;
           case 1:
           {
               log.debug("The Billing cycle is PERIODIC.");
               // Periodic types map to the period type minus 1 with interval 1. The exceptions are
               // types 4 and 5, which both become period type 2, with intervals 3 and 12.
               int riPeriodicType = ga.getPeriodicType() - 1;
               int riPeriodicInterval = 1;
               switch (ga.getPeriodicType())
               {
                   case 4:
                   {
                       riPeriodicType = ga.getPeriodicType()-2;
                       riPeriodicInterval = 3;
                   }
                   break;
                   case 5:
                   {
                       riPeriodicType = ga.getPeriodicType()-3;
                       riPeriodicInterval = 12;
                   }
                   break;
               }
               // Periodic adjustment lines are appended directly and are not filed in the offering
               // index.
               Vector vAdjustmentTran = getSIForMULTIPLE(tAdjustment, riPeriodicType,
                                                            riPeriodicInterval, sd, false, isCheck);
               AdjustmentTran tran = null;
               for (int i = 0; i < vAdjustmentTran.size(); i++) 
               {
                     tran = (AdjustmentTran) vAdjustmentTran.get(i);
                     m_transactions.addElement(tran);
               }
           }
           break;

           case 2: 
           {
                 log.debug("The Billing cycle is every invoice.");
                 if (tAdjustment != null) m_transactions.addElement(tAdjustment);
           }
           break;
           
        }
    }
    /**
     * Builds an adjustment line on this account. The description is the name, followed by " - "
     * and the description when there is one. Quantity defaults to 1, as a single unprorated period
     * posted on the invoice date. A failure to set the adjustment ID is logged and the line is
     * still built.
     */
    private AdjustmentTran createAdjustmentSI(Adjustment adj) throws Exception
    {
        AdjustmentTran tAdjustment = (AdjustmentTran)
        AccountManager.newTransaction(Transaction.TY_ADJUSTMENT);
        BillingAccount ba = m_container.getBillingAccount();
        tAdjustment.setBillingAccount(ba);
        tAdjustment.setCommitPhase(Transaction.CP_COMMITTED);

        String description  = adj.getAdjustmentName();
        if(adj.getDescription().length() != 0)
        {
            description += " - " + adj.getDescription();
        }
        tAdjustment.setDescription(description);
        tAdjustment.setQuantity(1.0);
        tAdjustment.setQuantityType(Transaction.QT_QUANTITY);
        tAdjustment.setChargeType(adj.getChargeType());
        tAdjustment.setPostDate(m_statement.getInvoiceDate());
        try
        {
            tAdjustment.setAdjustmentID(adj.getAdjustmentID());
        }
        catch (InvalidObjectException ex)
        {
            log.error("SIG0000", ex);
        }
        tAdjustment.setAdjustmentName(adj.getAdjustmentName());
        tAdjustment.setNumPeriods(1);
        tAdjustment.setProrateValue(0);
        tAdjustment.setPeriodMultiplier(0.0);
        tAdjustment.setPeriodType(-1);
        tAdjustment.setPeriodTypeInterval(1);
        return tAdjustment;
    }
    
    /**
     * Reads the penalty for this account and the adjustment's package and objective over the
     * statement period. If the penalty is present and non-zero, one adjustment line is added for
     * it. If the period bounds cannot be formatted, no adjustment is made.
     */
    private void processViolationAdjustment(ViolationAdjustment va) throws InvalidObjectException,
                                             PropertyNotSetException, Exception
    {
        log.trace("Applying adjustment for SLA violations.");
        
        BillingAccount billingAccount = m_container.getBillingAccount();
        String startTime = null;
        String endTime = null;

        try{
		    GregorianCalendar cal = DateTime.wvDateToCalendar(m_periodFrom.toWvDateAndGMT());
	        startTime = DateTime.calendarToString(cal, null);
		   
		    cal = DateTime.wvDateToCalendar(m_periodTo.toWvDateAndGMT());
	        endTime = DateTime.calendarToString(cal, null);
       
        }catch(Exception ex)
        {
        log.debug("Exception ocurred converting calendar date to string date, using todays date.");
        
        return;
        }
        Properties params = new Properties();
        params.setProperty("account_no", billingAccount.getAccountNo());
        params.setProperty("contract_id", "");
        params.setProperty("pkg_id", va.getSlaPackageID());
        params.setProperty("slo_id", va.getSLOID());
        params.setProperty("startTime", startTime);
        params.setProperty("endTime", endTime);

        Double adjAmount = 0.0;            
       	adjAmount = Violations.getOblicoreIncentiveMetricPenaltyAmt(params, va.getRatePlanDefID());
       	if(adjAmount != null && adjAmount.doubleValue() != 0)
        {
            log.debug("Violation adjustment: "+adjAmount);
            processOblicoreViolationAdjustment(va, adjAmount.doubleValue());
            return;
        }
        
        log.debug("No violations found");
    }
    /**
     * Adds one adjustment line for the penalty. For a global adjustment, the penalty is shared
     * among accounts holding subscriptions to the adjustment's rate definition that were
     * subscribed within the period.
     */
    private void processOblicoreViolationAdjustment(ViolationAdjustment va, double penaltyAmount)
        throws InvalidObjectException, PropertyNotSetException, Exception
    {
        log.trace("Applying one adjustment for violation, regardless of the number of violations.");
        String billingAccount = m_container.getBillingAccount().getAccountNo();
        AdjustmentTran tAdjustment = createAdjustmentSI(va);
        
        StringBuilder sql = new StringBuilder();
    	boolean isGlobalAdjustment = va.isGlobalAdjustment();
    	if(isGlobalAdjustment)
    	{
    		sql.append("select distinct ").
    		append("sub.offering_id, sub.subscribed_date, sub.request_id, ").
    		append(" sub.group_id,").
    		append(" cont.description description,cont.contract_party contract_party,sub.account_no account_no ").
    		append(" FROM ").
    		append(" usm_subscription_detail sub, ").
    		append(" usm_contract cont, ").
    		append(" usm_rate_def_ext ext, ").
    		append(" usm_rate_definition rate_def ").
    		append(" WHERE ").
    		append(" sub.offering_id != -1 ").
    		append(" and ( sub.status in (2,6) or sub.status between 10001 and 19999 ) ").
    		append(" and sub.item_id = ? ").
    		append(" and ext.item_id = rate_def.item_id ").
    		append(" and rate_def.item_id = sub.item_id ").
    		append(" and cont.contract_id = rate_def.text_2  ").
    		append(" and ext.ext_key = 'incentive_metric' ").
    		append(" and sub.subscribed_date between ? and ? ");
    	
    		GregorianCalendar cal = DateTime.wvDateToCalendar(m_periodFrom.toWvDateAndGMT());
    	    String startTime = DateTime.calendarToString(cal, null);
    	    cal = DateTime.wvDateToCalendar(m_periodTo.toWvDateAndGMT());
    	    String endTime = DateTime.calendarToString(cal, null);
    	    // Bind values follow the placeholders in order: the rate definition ID, then the
    	    // period start and end read as yyyy/MM/dd in GMT.
    	    List<String> subList = new ArrayList<String>();
    		subList.add(va.getRatePlanDefID());
    		TimeZone tzGMT = CADate.GMT;
    		if (startTime != null)
    		{
    			Date wvDateAvailable = null;
                if(!Util.isEmpty(startTime)){
	            	CADate caDateAvailable = new CADate(startTime, "yyyy/MM/dd", tzGMT);
	            	wvDateAvailable = caDateAvailable.toWvDateAndGMT();	
                }
    			subList.add(wvDateAvailable.getString());
    		}
    		if (endTime != null)
    		{
    			Date wvDateAvailable = null;
                if(!Util.isEmpty(endTime)){
	            	CADate caDateAvailable = new CADate(endTime, "yyyy/MM/dd", tzGMT);
	            	wvDateAvailable = caDateAvailable.toWvDateAndGMT();
	            	subList.add(wvDateAvailable.getString());
                }
    		}
    		// count the matching records per account
    		Map<String,Integer> accountsMap  = new HashMap<String,Integer>();
            String accountId = null;
    		int totalRecords = 0;
    		try{
    			CommonDB db = CommonDB.getDB();
    			
    			// If the query fails, the error is logged and the counts gathered so far are used.
    			Iterator incentiveMetricItr = db.executeQuery(sql.toString(), subList);
    			while(incentiveMetricItr.hasNext())
    	        {
    				DBObject obj = (DBObject) incentiveMetricItr.next();
    				accountId = (String)obj.get("account_no");
    				totalRecords++;
    				if(accountsMap.containsKey(accountId))
    				{
    					int count = accountsMap.get(accountId) + 1;
    					accountsMap.put(accountId, count);

    				}
    				else
    				{
    					accountsMap .put(accountId,1);
    				}
    	        }
    		}
    		catch(Exception e)
    		{
    			log.error("Error in getting penalty amount :"+e);
    		}
    		// distribute the penalty among the accounts
    		int count = 0;
    		if(accountsMap.containsKey(billingAccount))
    		{
    			count = accountsMap.get(billingAccount);
    		}
			// Value type 0 splits the penalty evenly across accounts, but only when this account
			// has records: 300 over 3 accounts gives 100. Value type 3 weights it by records: 300
			// with 2 of 6 records gives 100, and with no accounts the penalty is unchanged. Any
			// other case gives 0.
			if(va.getValueType() == 0 && count >0){
				// Penalty amount is divided among the eligible accounts
				penaltyAmount = penaltyAmount / accountsMap.size();
			}
			else if(va.getValueType() == 3)
			{
				int totalAccounts = accountsMap.size();
				if(totalAccounts >0 )
				{
					penaltyAmount = (penaltyAmount*count)/totalRecords;
				}
			}
			else{
				penaltyAmount = 0;
				}		 
    		
    	}
        // The unit cost text is the plain decimal form of the amount, not the currency formatting.
        tAdjustment.setCost(new Currency(penaltyAmount));
        tAdjustment.setUnitCostText(""+penaltyAmount);
        m_transactions.addElement(tAdjustment);
        
    }

    /**
     * m_transactions is swapped for an empty vector while the settlement is priced, so the
     * adjustment line never reaches the statement; the finally block restores the list even on
     * failure. During the swap, percentage targets that scan m_transactions see only the empty
     * vector, while rate column targets read m_offeringSI. The first line's cost is recorded as a
     * settlement: type 1 for debits, 0 otherwise, saved only when persisting.
     */
    private void processSettlementAdjustment(SettlementAdjustment adj, boolean isCheck) throws Exception, PropertyNotSetException
    {
        Vector transactions = m_transactions;
        try
        {
            Vector vSettlement = new Vector();
            m_transactions = vSettlement;

            processGeneralAdjustment(adj, isCheck);
            if (vSettlement.size() > 0)
            {
                Transaction tran = (Transaction)vSettlement.elementAt(0);
                Settlement settlement = new Settlement();
                settlement.setAdjustmentNo(adj.getAdjustmentID());
                settlement.setDomain(adj.getDomain());
                settlement.setAccountNo(adj.getAccountID());
                settlement.setSettleDomain(adj.getSettleDomain());
                settlement.setSettleAccount(adj.getSettleAccountLabel());
                settlement.setSettleUser(adj.getSettleUser());
                settlement.setRecordedDate(m_periodTo.toWvDateAndGMT());
                settlement.setAmountC(tran.getCost());
                if (adj.getChargeType() == Adjustment.CT_DEBIT)
                {
                    settlement.setType(1);
                }
                else
                {
                    settlement.setType(0);
                }
                if (m_bPersist) m_db.save(settlement);
            }
        }
        finally
        {
            m_transactions = transactions;
        }
    }

    /**
     * Charges each tiered rate item for the parent detail with no offering, so offering
     * cancellation is not checked again. The category code array is shared, so an item with an
     * empty code keeps the code set by the previous item.
     */
    private void processAssociatedRatePlan(RatePlan arp, Vector rateItems,
        SubscriptionDetails sd, boolean indent, boolean isAssociated, String[] catCodes,
        boolean isCheck) throws Exception
    {
        log.debug("Processing associated rate plan...");

        Vector headers = null;
        if(arp.hasHeader()) headers = arp.queryRatePlanHeaderText();

        Enumeration eRateItems = rateItems.elements();
        while (eRateItems.hasMoreElements())
        {
            RateItem rateItem = (RateItem) eRateItems.nextElement();
            int rateItemCol = rateItem.getCol();
            String colText = null;
            if(headers != null && rateItemCol < headers.size())
            {   
                colText = (String) headers.elementAt(rateItemCol);
            }
            String riCode = rateItem.getCode();
            if(riCode != null && riCode.length() != 0) catCodes[2] = riCode;
            constructStatementItems(null, rateItem, rateItem, sd, colText,
                                    indent, isAssociated, catCodes, isCheck);
        }
    }

    /**
     * Makes sure each line has its offering and rate plan header before it is numbered. Rate item
     * and rated lines with no index entry get new header rows. Offering or rate plan lines with no
     * entry become the header themselves. New headers take the next sequence numbers and negative
     * IDs, are saved when persisting, and are appended to m_transactions. Returns the next free
     * sequence number; the index key includes the line's date_3 value when set.
     */
    public int validateTxn(Transaction tran, int statementID, int sequenceNo) throws Exception
    {
        int offeringID = tran.getOfferingID();
        String offKey = String.valueOf(offeringID);
        CADate subDateGMT = CADate.convert((Date)tran.get("date_3"));
        if(subDateGMT != null) offKey = offKey + "_" + subDateGMT.toString();
        // rateplan header
        if (tran.getType() == Transaction.TY_RATE_ITEM ||
            tran.getType() == Transaction.TY_RATED)
        {
           int ratePlanID = tran.getRatePlanID();
           Hashtable offeringSI = (Hashtable) m_offeringSI.get(offKey);
           if(offeringSI == null)
           {
               // offering header
               Transaction tOffering = createTransaction();
               tOffering.put("date_3", (Date)tran.get("date_3"));
               tOffering.setType(Transaction.TY_OFFERING);
               tOffering.setOfferingID(offeringID);
               Offerings offering = (Offerings)m_db.getObject("usm_offering", offeringID);
               String offeringName = offering.getOfferingLabel(false);
               tOffering.setDescription(offeringName);
               tOffering.setStatementID(m_statement.getStatementID());
               tOffering.setID(-1*sequenceNo);
               tOffering.setSequenceNo(sequenceNo++);
               tOffering.setCode(offering.getCode());
               if(m_bPersist)m_db.save(tOffering);
               m_transactions.addElement(tOffering);

               offeringSI = new Hashtable();
               m_offeringSI.put(offKey, offeringSI);

               String rpObjStr = "rate_plan_id="+ratePlanID;
               RatePlan ratePlan = (RatePlan) BillingObject.getObject("usm_rate_plan", rpObjStr);
               StatementTran tRatePlan = createTransaction();
               tRatePlan.put("date_3", (Date)tran.get("date_3"));
               tRatePlan.setType(Transaction.TY_RATE_PLAN);
               tRatePlan.setDescription(ratePlan.getRatePlanName());
               tRatePlan.setRatePlanID(ratePlanID);
               tRatePlan.setOfferingID(offeringID);
               tRatePlan.setStatementID(m_statement.getStatementID());
               tRatePlan.setID(-1*sequenceNo);
               tRatePlan.setSequenceNo(sequenceNo++);
               tRatePlan.setCode(ratePlan.getCode());
               if(m_bPersist) m_db.save(tRatePlan);
               m_transactions.addElement(tRatePlan);
               Vector ratePlanSI = new Vector();
               offeringSI.put(ratePlanID, ratePlanSI);
           }
           else
           {
               Vector ratePlanSI = (Vector) offeringSI.get(ratePlanID);
               if(ratePlanSI == null)
               {
                   String rpObjStr = "rate_plan_id="+ratePlanID;
                   RatePlan ratePlan = (RatePlan) BillingObject.getObject("usm_rate_plan", rpObjStr);
                   StatementTran tRatePlan = createTransaction();
                   tRatePlan.put("date_3", (Date)tran.get("date_3"));
                   tRatePlan.setType(Transaction.TY_RATE_PLAN);
                   tRatePlan.setDescription(ratePlan.getRatePlanName());
                   tRatePlan.setRatePlanID(ratePlanID);
                   tRatePlan.setOfferingID(offeringID);
                   tRatePlan.setStatementID(m_statement.getStatementID());
                   tRatePlan.setID(-1*sequenceNo);
                   tRatePlan.setSequenceNo(sequenceNo++);
                   tRatePlan.setCode(ratePlan.getCode());
                   if(m_bPersist)m_db.save(tRatePlan);
                   m_transactions.addElement(tRatePlan);

                   ratePlanSI = new Vector();
                   offeringSI.put(ratePlanID, ratePlanSI);
               }
           }
        }
        // offering adjustments..
        if(tran.getType() == Transaction.TY_OFFERING)
        {
           Hashtable offeringSI = (Hashtable) m_offeringSI.get(offKey);
           if(offeringSI == null)
           {
               // offering header
               tran.setStatementID(m_statement.getStatementID());
               tran.setID(-1*sequenceNo);
               tran.setSequenceNo(sequenceNo++);
               if(m_bPersist)m_db.save(tran);
               m_transactions.addElement(tran);

               offeringSI = new Hashtable();
               m_offeringSI.put(offKey, offeringSI);
           }
        }
        // rate plan adjustments..
        if(tran.getType() == Transaction.TY_RATE_PLAN)
        {
           int ratePlanID = tran.getRatePlanID();
           Hashtable offeringSI = (Hashtable) m_offeringSI.get(offKey);
           // A rate plan line whose offering is not indexed is returned without change.
           if(offeringSI == null) return sequenceNo;
           Vector ratePlanSI = (Vector) offeringSI.get(ratePlanID);
           if(ratePlanSI == null)
           {
                   tran.setStatementID(m_statement.getStatementID());
                   tran.setID(-1*sequenceNo);
                   tran.setSequenceNo(sequenceNo++);
                   if(m_bPersist)m_db.save(tran);
                   m_transactions.addElement(tran);

                   ratePlanSI = new Vector();
                   offeringSI.put(ratePlanID, ratePlanSI);
           }
        }
        return sequenceNo;
    }
    /**
     * Numbers and saves the statement after generateStatement. The statement ID comes from the
     * database only for a new statement when persisting; otherwise it is -1. Subscriptions are
     * saved before transactions so that lines referencing new details receive their IDs first.
     */
    Statement createStatement(InvoiceHistory invHistoryObj, BillingAccount ba, Vector uninvoicedTran)
        throws Exception
    {
        log.trace("Saving statement...");
        int statementID = -1;

        if(m_bPersist && m_statement.isNew())
        {
            // The reserved ID is committed right away.
            statementID = m_db.getNextObjectID("usm_statement");
            m_db.commit();
        }

        if(m_bPersist && invHistoryObj != null)
        {
              m_statement.setInvoiceHistoryID(invHistoryObj.getInvoiceHistoryID());
        }
        m_statement.put("statement_id", statementID);
        m_statement.setStatementLabel(ba.getAccountLabel()+":"+statementID);
        m_statement.setViolations(m_numViolations);
        ba.setLastStatementID(m_statement.getStatementID());

        // An account waiting to close is set to closed once its statement is produced.
        if (ba.getStatus() == BillingAccount.ST_CLOSED_REQUESTED) ba.setStatus(BillingAccount.ST_CLOSED);

        if(m_bPersist)
        {
            m_db.save(ba);
        }
        else
        {
            // Without persisting, the account is queried again by number instead of being saved.
            BillingAccount.queryBillingAccountByNo(m_db, ba.getAccountNo());
        }

        if(m_bPersist)
        {
            m_db.save(m_statement);
            saveRateItems();
            saveSuspensions();
            saveSubscriptions();
        }

        log.debug("Saving transactions...");
        Enumeration esi = m_transactions.elements();
        int sequenceNo = 1;
        while(esi.hasMoreElements())
        {
            Transaction tran = (Transaction) esi.nextElement();
            sequenceNo = validateTxn(tran, statementID, sequenceNo);
            tran.setStatementID(statementID);
            tran.setID(-1*sequenceNo);
            tran.setSequenceNo(sequenceNo++);
            
            adjustCost(tran);
            if(m_bPersist) m_db.save(tran);
        }
		// Uninvoiced lines from earlier are numbered after the new ones. An uninvoiced offering or
		// rate plan row is kept only when validateTxn adopts it as a missing header.
		Iterator txnIter = uninvoicedTran.iterator();
	    while(txnIter.hasNext()) {
	       Transaction tran = (Transaction)txnIter.next();  
	       sequenceNo = validateTxn(tran, statementID, sequenceNo);
		  if (!((tran.getType() == Transaction.TY_OFFERING) || (tran.getType() == Transaction.TY_RATE_PLAN))) {
	         	adjustCost(tran);
            	   tran.setStatementID(m_statement.getStatementID());
            	   tran.setSequenceNo(sequenceNo++);
            	   if(m_bPersist) m_db.save(tran);
            	   m_transactions.add(tran);
		  }
	   }

	   // Listed reversing candidates are set to ST_OPEN_NOCATREV and saved when persisting.
	   for (int i = 0; i < m_txnToNotReverse.size(); i++)
       {
           Transaction tran = (Transaction)m_txnToNotReverse.elementAt(i);
           tran.setStatus(Transaction.ST_OPEN_NOCATREV);
           if(m_bPersist) m_db.save(tran);
       }

        return m_statement;
    }
    private void adjustCost(Transaction tran) throws Exception
    {
       // A negative cost flips the charge type and makes the amounts positive
       Currency zero = Currency.getZero();
       // Example: a credit of -15 with unit cost -3 and text -3.00 becomes a debit of 15, with
       // unit cost 3 and text 3.00. The first branch leaves the cost positive, so the second
       // branch cannot flip it back.
       if(tran.getCost().compareTo(zero) == -1 && tran.getChargeType() == Transaction.CT_CREDIT)
       {
           tran.setChargeType(Transaction.CT_DEBIT);
           tran.setUnitCost(-tran.getUnitCost());
           tran.setCost(tran.getCost().multiply(new Currency(-1.0), true));
           String t1 = tran.getUnitCostText();
           if(t1.charAt(0) == '-') tran.setUnitCostText(t1.substring(1));
       }
       if(tran.getCost().compareTo(zero) == -1 && tran.getChargeType() == Transaction.CT_DEBIT)
       {
           tran.setChargeType(Transaction.CT_CREDIT);
           tran.setUnitCost(-tran.getUnitCost());
           tran.setCost(tran.getCost().multiply(new Currency(-1.0), true));

           String t2 = tran.getUnitCostText();
           if(t2.charAt(0) == '-') tran.setUnitCostText(t2.substring(1));
       }
    }
    public Statement getStatement()
    {
        return m_statement;
    }

    /**
     * Returns the live list, so later additions made by createStatement are visible to the caller.
     */
    public Vector getStatementItems()
    {
        return m_transactions;
    }

    public AccountData getAccountData() {
        return m_ad;
    }

    /**
     * Sort type 1 orders by name, 2 by selection type, 3 by code, 4 by creation date and 5 by sort
     * order number; other types return the enumeration unchanged.
     */
    private Enumeration sortRatePlans(Enumeration i, boolean bAscend, Offerings offering)
    {     
        log.trace("In Sort Rateplans.. bAscend: " + bAscend + " ,offering : " + offering );
        switch(offering.getSortOrderType())
        {
           case 1:
              return sortObjects(i, "rate_plan_name", "", bAscend);
           case 2:
              return sortObjects(i, "selection_type", -1, bAscend);
           case 3:
              return sortObjects(i, "code", "", bAscend);
           case 4:
              return sortDates(i, "date_created", bAscend);
           case 5:
              return sortObjects(i, "sort_order_no", -1, bAscend);
        }
        return i;
    }
    /**
     * Insertion sort that turns rate plan IDs into loaded plan objects ordered by one property,
     * with a missing value sorting as key0. A new key goes before the first strictly larger key
     * (strictly smaller when descending), so equal keys keep their arrival order. Example,
     * ascending: 3, 1, 2 builds [3], then [1,3], then [1,2,3].
     */
    private Enumeration sortObjects(Enumeration i, String propName,
                                    Comparable key0, boolean sortAscending)
    {
        Vector sortKeys = new Vector();
        Vector sortVals = new Vector();
        while(i.hasMoreElements())
        {
            Integer ratePlanID = (Integer) i.nextElement();
            String rpObjStr = "rate_plan_id="+ratePlanID.intValue();
            RatePlan ratePlan = (RatePlan) BillingObject.getObject("usm_rate_plan", rpObjStr);
            Comparable key = (Comparable) ratePlan.get(propName);
            if(key == null) key = key0;
            int count = sortKeys.size();
            int n = 0;
            for(n = 0; n < count; n++)
            {
                if(sortAscending)
                {
                    if(key.compareTo(sortKeys.elementAt(n)) < 0) break;
                }
                else
                {
                    if(key.compareTo(sortKeys.elementAt(n)) > 0) break;
                }
            }
            sortKeys.insertElementAt(key, n);
            sortVals.insertElementAt(ratePlan, n);
        }
        return sortVals.elements();
    }
    /**
     * The same insertion sort by a date property, except that the enumeration's own elements are
     * sorted and must be data objects.
     */
    private Enumeration sortDates(Enumeration i, String propName, boolean sortAscending)
    {
        Vector sortKeys = new Vector();
        Vector sortVals = new Vector();
        while(i.hasMoreElements())
        {
            IDataObject obj = (IDataObject) i.nextElement();
            Date key = (Date) obj.get(propName);
            int count = sortKeys.size();
            int n = 0;
            for(n = 0; n < count; n++)
            {
                if(sortAscending)
                {
                    if(DateTime.compareDates(key, (Date)sortKeys.elementAt(n)) < 0) break;
                }
                else
                {
                    if(key.greaterThan((Date)sortKeys.elementAt(n))) break;
                }
            }
            sortKeys.insertElementAt(key, n);
            sortVals.insertElementAt(obj, n);
        }
        return sortVals.elements();
    }
}
