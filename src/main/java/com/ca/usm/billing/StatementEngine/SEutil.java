/*
 * Turns one subscribed item's periodic rate into charge transactions for a statement period.
 * computeTransaction fixes the post date and last charge date from the subscription's status and
 * unsubscribe date. It calls buildTransactionList once for current charges and once more for
 * bill-in-advance periods, passing cycle pairs built by convertBillingCycleInfo.
 * buildTransactionList walks invoice periods through InvoiceData or the item's ChargeableRateItem
 * and emits one transaction per period, or a single aggregated one. updateTransaction sets dates,
 * period counts, installments and cost on each cloned transaction and, in persist mode, writes the
 * new last charge date or installment count back to the SubscriptionDetails.
 */
package com.ca.usm.billing.StatementEngine;

import com.ca.usm.billing.AccountManager.BillingAccount;
import com.ca.usm.billing.AccountManager.PeriodicTran;
import com.ca.usm.billing.AccountManager.StatementTran;
import com.ca.usm.billing.AccountManager.Transaction;
import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.Currency;
import com.ca.usm.billing.Quantity;
import com.ca.usm.billing.ServiceManager.ChargeableRateItem;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.contentInterface.PropertyNotSetException;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.IDataSource;

import java.io.InvalidObjectException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

public class SEutil 
{
  private static final Log log = LogFactory.getLog(SEutil.class);
  
  /**
   * Returns current charges from the last charge date up to the post date, followed by any
   * bill-in-advance charges. isAssociated switches the starting point to the tiered last date.
   * isCheck lets a check run move an older last charge date up to periodFrom. m_bPersist lets
   * updateTransaction store progress in sd.
   */
  static Vector<PeriodicTran> computeTransaction(
      PeriodicTran tran, SubscriptionDetails sd, boolean m_bPersist, 
      boolean m_bProrate, CADate periodFrom, CADate periodTo, boolean isAssociated, int advancedPeriods, 
      BillingAccount ba, Hashtable<?, ?> configProps, boolean isCheck) 
      throws InvalidObjectException, Exception 
  {
    log.trace("Inside computeTransaction.");
    CADate postDate = null;
    Vector<PeriodicTran> transactions = new Vector<PeriodicTran>();
    // bAggCurrent and bFullRate are dereferenced whenever current charges are built, and
    // bAggAdvance whenever advance charges are built, so configProps must hold those keys in those
    // cases.
    BillingConfigObject bAggCurrent = (BillingConfigObject) configProps.get("aggregate_current_charges");
    BillingConfigObject bAggAdvance = (BillingConfigObject) configProps.get("aggregate_advanced_charges");
    BillingConfigObject bFullRate = (BillingConfigObject) configProps.get("full_rate");
    CADate lastChargeDate = CADate.convert(sd.getLastChargeDate());
    if(isAssociated)
    {
    	// Associated items start from the tiered last date and fall back to the normal last charge
    	// date when it is unset.
    	lastChargeDate = CADate.convert(sd.getTieredLastDate());
    	if(lastChargeDate==null)
    		lastChargeDate = CADate.convert(sd.getLastChargeDate());
    }
    
    lastChargeDate.setTimeZone(periodTo.getTimeZone());// convert to the time zone of the period end
    postDate = periodTo;
    lastChargeDate.setTimeOfDay(postDate); // align the time of day of both dates
    boolean skipCompletedSubsEndDate = false;
    // Only these three statuses take the unsubscribe date into account; other statuses always post
    // at periodTo.
    if (sd.getStatus() == SubscriptionDetails.ST_INACTIVE || sd.getStatus() == SubscriptionDetails.ST_CANCELLED || sd.getStatus() == SubscriptionDetails.ST_ACTIVE)
    {
      if (log.isDebugEnabled()) {log.debug("Subscribed item status:" + sd.getStatus() 
          + ", where 3-inactive, 4-cancelled, 2-active."); }

      // if unsubscribe date exists on the sub detail, and it falls in the time range,
      // then use unsubscribe date as post date
      Date unsubscribeDate = sd.getUnsubscribedDate();
      if (unsubscribeDate != null)
      {
        CADate unsubDate = CADate.convert(unsubscribeDate, CADate.GMT);
        if (sd.getStatus() == SubscriptionDetails.ST_ACTIVE)
        {
          // For an active item, an unsubscribe date between periodFrom and periodTo becomes the
          // post date. One before periodFrom sets skipCompletedSubsEndDate, which suppresses the
          // current charges.
          if (periodFrom.compareTo(unsubDate) <= 0)
          {
            if (unsubDate.compareTo(postDate) <= 0)
              postDate = unsubDate;
          }
          else
          {
            skipCompletedSubsEndDate = true;
          }
        }
        else if (unsubDate.compareTo(postDate) <= 0)
        {
          postDate = unsubDate;
        }

        // Any unsubscribe date turns off billing in advance, so the advance block below never runs
        // when skipCompletedSubsEndDate is set.
        advancedPeriods = 0;
      }
    }

    int[] billingCycleInfo = convertBillingCycleInfo(null, tran.getPeriodType(), tran.getPeriodTypeInterval());
    // Passing -1 means an account cycle name other than Daily, Weekly or Monthly yields {-1,
    // interval}.
    int[] actBillingPeriod = convertBillingCycleInfo(ba.getBillingCycle(), -1, ba.getBillingCycleInterval());
    CADate compDate = new CADate(postDate.toString());
    // The post date plus 24 hours is compared with the last charge date. With postDate Jan 31 and
    // lastChargeDate Jan 31, compDate Feb 1 is later, so current charges are built; with
    // lastChargeDate Feb 1 they are not.
    compDate.add(Calendar.HOUR, 24);
    
    if (log.isDebugEnabled())
    {
      log.debug("compDate:" + compDate + " & postDate:"+ postDate 
          + " & lastChargeDate:" + lastChargeDate + " & periodFrom: " + periodFrom);
    }
    
    if (compDate.toGMT().compareTo(lastChargeDate, BillingConfig.useTime()) > 0)
    {
      if (tran.getPeriodType() == 3 || (isCheck && lastChargeDate.compareTo(periodFrom) == -1))
      {
        // NA periodic rates should always use the time that the statement is
        // being created. So, just set the last charge date to be periodFrom
        // so the day of charge is always the day the statement is generated

        // For a check run a last charge date before periodFrom is also
        // moved up to periodFrom
        lastChargeDate = periodFrom;
      }

      if (!skipCompletedSubsEndDate)
        transactions = buildTransactionList(
          tran, sd, m_bPersist, m_bProrate, bAggCurrent.getValueAsBoolean(), postDate, 
          lastChargeDate, false, billingCycleInfo, isAssociated, bFullRate.getValueAsBoolean(), advancedPeriods, periodFrom, actBillingPeriod);
    }
    else
    {
      log.debug("Not ready to charge for this subscribed item, checking bill in advance.");
    }
    
    if (advancedPeriods > 0)
    {
      log.debug("Billing item in advance, periods: " + advancedPeriods);
      // Advance charges start where the last current charge ended, or at the (possibly moved) last
      // charge date when no current charge was built.
      CADate fromDate = lastChargeDate;
      if (!transactions.isEmpty())
      {
        PeriodicTran lastCharge = transactions.lastElement();
        fromDate = CADate.convert(lastCharge.getToDate());
        fromDate.setTimeZone(periodTo.getTimeZone());
      }
      log.debug("fromDate of billed in advance charge: " + fromDate.toString());
      if (postDate.compareTo(fromDate, BillingConfig.useTime()) >= 0)
      {
        CADate advancedToDate = fromDate.clone();
        // Extends the start by the cycle interval times the number of advance periods. For
        // example, a monthly cycle of interval 1 with 2 advance periods and fromDate Mar 1 gives
        // May 1.
        advancedToDate.add(billingCycleInfo[0], billingCycleInfo[1]*advancedPeriods);
        log.debug("advancedToDate of billed in advance charge: " + advancedToDate.toString());
        // advancedToDate acts as the post date here; proration is off, full rate is on, and the
        // bill-in-advance flag is set.
        Vector<PeriodicTran> billAdvanceTransactions = buildTransactionList(
          tran, sd, m_bPersist, false, bAggAdvance.getValueAsBoolean(), advancedToDate, 
          fromDate, true, billingCycleInfo, isAssociated, true, advancedPeriods, periodFrom, actBillingPeriod);
          for(PeriodicTran periodicTranObj : billAdvanceTransactions)
        {
          transactions.add(periodicTranObj);
        }
      }
      else
        log.debug("Not ready to bill in advance yet.");
    }
    else
      log.debug("Item is not to be billed in advance.");

    log.debug("Number of transactions created for this item: " + transactions.size());
    return transactions;
  }
  
  // int[] format is {calendar field, interval}
  // i.e. convertBillingCycleInfo("Monthly", 0, 1) returns {Calendar.MONTH, 1}
  public static int[] convertBillingCycleInfo(String billingCycleStr, int billingCycle, int billingCycleInterval)
  {
    // A recognised name overrides the numeric billingCycle; a null or unrecognised name leaves the
    // number as given.
    if (billingCycleStr != null)
    {
      if (billingCycleStr.equalsIgnoreCase("Daily"))
        billingCycle = 0;
      else if (billingCycleStr.equalsIgnoreCase("Weekly"))
        billingCycle = 1;
      else if (billingCycleStr.equalsIgnoreCase("Monthly"))
        billingCycle = 2;
    }
    
    switch (billingCycle) 
    {
      case 0:  billingCycle = Calendar.DATE; 
               log.debug("Cycle is Daily. Interval: " + billingCycleInterval); break;
      case 1:  billingCycle = Calendar.DATE; 
               // Weekly becomes days. For example, ("Weekly", 0, 2) returns {Calendar.DATE, 14}.
               billingCycleInterval *= 7;
               log.debug("Cycle is is Weekly. Interval: " + billingCycleInterval); break;
      case 2:  billingCycle = Calendar.MONTH; 
               log.debug("Cycle is is Monthly. Interval: " + billingCycleInterval); break;
      // Other codes pass through unchanged. This is the only way a 3 (NA periodic) or a -1 (no
      // cycle) reaches buildTransactionList.
      default: log.debug("Cycle is: " + billingCycle + ". Interval: " + billingCycleInterval); break;
    }
    
    int[] billingCycleInfo = {billingCycle, billingCycleInterval};
    return billingCycleInfo;
  }

  // form the list of transactions based on the billing cycle information  
  public static Vector<PeriodicTran> buildTransactionList(
      PeriodicTran tran, SubscriptionDetails sd, boolean m_bPersist,
      boolean m_bProrate, boolean aggregate, CADate postDate, CADate fromDate, 
      boolean bBillInAdvance, int[] billingCycleInfo, 
      boolean isAssociated, boolean bFullRate, int advancedPeriods) 
      throws Exception
  {
    // Same as the full form, with no period start date and no account billing period.
    return buildTransactionList(
        tran, sd, m_bPersist, m_bProrate, aggregate, postDate, fromDate, 
        bBillInAdvance, billingCycleInfo, isAssociated, bFullRate, advancedPeriods, null, null);
  }
  
  public static Vector<PeriodicTran> buildTransactionList(
      PeriodicTran tran, SubscriptionDetails sd, boolean m_bPersist,
      boolean m_bProrate, boolean aggregate, CADate postDate, CADate fromDate, 
      boolean bBillInAdvance, int[] billingCycleInfo, 
      boolean isAssociated, boolean bFullRate, int advancedPeriods, 
      CADate periodStartDate, int[] actBillingPeriod) 
      throws Exception
  {
    
    if (log.isDebugEnabled())
    {
      log.debug(">>>Inside createTransactions.");
      log.debug("\tm_bPersist: " + m_bPersist);
      log.debug("\tm_bProrate: " + m_bProrate);
      log.debug("\taggregate: " + aggregate);
      log.debug("\tbFullRate: " + bFullRate);
      log.debug("\tbBillInAdvance: " + bBillInAdvance);
      log.debug("\tisAssociated: " + isAssociated);
      log.debug("\tfromDate: " + fromDate.toString());
      log.debug("\tpostDate: " + postDate.toString());
      log.debug("\tbillingCycle: " + billingCycleInfo[0]);
      log.debug("\tbillingCycleInterval: " + billingCycleInfo[1]);
    }
    
    Vector<PeriodicTran> transactions = new Vector<PeriodicTran>();
    // A -1 field or interval means there is no cycle to walk, so an empty list is returned.
    if (billingCycleInfo[0] == -1 || billingCycleInfo[1] == -1)
    {
      log.debug("No such billing cycle for this item exists.");
      return transactions;
    }
    else if (billingCycleInfo[0] == 3) // NA periodic type
    {
      // NA periodic items get exactly one transaction from fromDate to postDate, with no day
      // count; it covers one period, or advancedPeriods when billing in advance.
      log.debug("Creating a transcation record for an NA periodic type rate item.");
      
      log.debug("Not aggregating transactions for item.");
      PeriodicTran copyTran = (PeriodicTran)tran.clone();
      int numDays = 0;
      int numPeriods = 1;
      if (bBillInAdvance)
        numPeriods = advancedPeriods;
      copyTran = updateTransaction(
        copyTran, sd, postDate, fromDate, postDate, numPeriods, tran.getPeriodMultiplier(),
        tran.getInstallments(), billingCycleInfo, numDays, bBillInAdvance, m_bPersist, m_bProrate, 
        isAssociated
      );
      transactions.add(copyTran);
      return transactions;
    }
    
    // origFromDate is the start of an aggregated transaction; tranFromDate is the start of the
    // current per-period transaction.
    CADate origFromDate = fromDate.clone();
    CADate tranFromDate = fromDate.clone();
    // Installment count carried from one emitted transaction to the next, so the installment cap
    // applies across all periods in this call.
    int currentInstallments = tran.getInstallments();
    
    // create data object
    InvoiceData data = new InvoiceData();
    data.done = false;
    data.periodStartDate = periodStartDate == null ? null : periodStartDate.clone();
    data.postDate = postDate.clone();
    data.fromDate = fromDate.clone();
    data.previousFromDate = fromDate.clone();
    data.billingCycleInfo = billingCycleInfo;
    data.actBillingPeriod = actBillingPeriod;
    data.daysInPeriod = tran.getProrateValue();
    data.periodMultiplier = tran.getPeriodMultiplier();
    data.numPeriods = 0;
    data.numDays = 0;
    data.prorate = m_bProrate;
    data.fullRate = bFullRate;
    data.aggregate = aggregate;
    
    // get rate item for statement transactions
    ChargeableRateItem ri = null;
    // Statement rate items load their rate definition, whose computeInvoicePeriod replaces
    // InvoiceData's own period stepping.
    if (tran.getType() == Transaction.TY_RATE_ITEM)
    {
      StatementTran stran = (StatementTran)tran;
      IDataSource db = BillingManager.getBillingDB(tran.getDomain());
      ri = (ChargeableRateItem)db.getObject("usm_rate_definition", stran.getRateItemID());
    }
    
    // Each pass advances data by one invoice period and adds to numPeriods or numDays, until the
    // stepping method sets data.done.
    while(!data.done) 
    {
      if (ri == null)
        data.computeInvoicePeriod();
      else
      {
        ri.computeInvoicePeriod(data);
      }
      
      if (log.isDebugEnabled())
      {
        log.debug(">>> First pass through createTransactions");
        log.debug("\tNumber of periods so far: " + data.numPeriods);
        log.debug("\tDays in the period: " + data.daysInPeriod);
        log.debug("\tperiodMultiplier: " + data.periodMultiplier);
        log.debug("\tfromDate: " + data.fromDate.toString());
        log.debug("\tperiousFromDate: " + data.previousFromDate.toString());
      }

      // create the transactions
      if (!aggregate && (data.numDays != 0 || data.numPeriods != 0))
      {
        log.debug("Not aggregating transactions for item.");
        log.debug("Current number of installments: " + currentInstallments);
        PeriodicTran copyTran = (PeriodicTran)tran.clone();
        copyTran = updateTransaction(
          copyTran, sd, data.postDate, tranFromDate, data.fromDate, data.numPeriods, 
          data.periodMultiplier, currentInstallments, data.billingCycleInfo, data.numDays, 
          bBillInAdvance, m_bPersist, data.prorate, isAssociated);
        // Resets the counters so the next pass counts only its own period; in aggregate mode they
        // keep accumulating instead.
        data.numPeriods = 0;
        data.numDays = 0;          
        if (copyTran != null)
        {
          currentInstallments = copyTran.getInstallments();
          transactions.add(copyTran);
        }
      }
      
      // The next transaction starts from data.previousFromDate; this is updated on every pass,
      // including passes that emit nothing.
      tranFromDate = data.previousFromDate;
    }
    
    // data.fromDate may have moved past the post date while computing periods
    // so if charge is in advance, it needs to be reset - to post date
    if (bBillInAdvance && data.fromDate.compareTo(postDate, BillingConfig.useTime()) > 0)
      data.fromDate = postDate;
    
    // consolidate as one transaction for entire period
    // should happen only when aggregate set to true
    if (aggregate && (data.numDays != 0 || data.numPeriods != 0))
    {
      // One transaction spans origFromDate to data.fromDate with the accumulated period and day
      // counts.
      log.debug("Aggregating transactions for item.");
      PeriodicTran copyTran = (PeriodicTran)tran.clone();
      copyTran = updateTransaction(
          copyTran, sd, data.postDate, origFromDate, data.fromDate, data.numPeriods, 
          data.periodMultiplier, currentInstallments, data.billingCycleInfo, data.numDays, 
          bBillInAdvance, m_bPersist, data.prorate, isAssociated);
      if (copyTran != null) transactions.add(copyTran);
    }

    return transactions;
  }

  /**
   * The prorateValue parameter receives the day count from buildTransactionList. An installment
   * total of -1 means the item is not paid in installments.
   */
  private static PeriodicTran updateTransaction(
      PeriodicTran tran, SubscriptionDetails sd, CADate postDate, CADate fromDate, 
      CADate toDate, int numPeriods, double periodMultiplier, int currentInstallments, 
      int[] billingCycleInfo, int prorateValue, boolean bBillInAdvance, 
      boolean m_bPersist, boolean m_bProrate, boolean isAssociated) 
      throws Exception
  {
    if (log.isDebugEnabled())
    {
      log.debug(">>>Inside updateTransaction.");
      log.debug("\tm_bPersist: " + m_bPersist);
      log.debug("\tm_bProrate: " + m_bProrate);      
      log.debug("\tbBillInAdvance: " + bBillInAdvance);
      log.debug("\tisAssociated: " + isAssociated);
      log.debug("\tfromDate: " + fromDate.toString());
      log.debug("\ttoDate: " + toDate.toString());
      log.debug("\tpostDate: " + postDate.toString());
      log.debug("\tnumPeriods: " + numPeriods);
      log.debug("\tprorateValue: " + prorateValue);
      log.debug("\tperiodMultiplier: " + periodMultiplier);
      log.debug("\tbillingCycle: " + billingCycleInfo[0]);
      log.debug("\tbillingCycleInterval: " + billingCycleInfo[1]);
    }
    
    // If there is no charge (installments with no periods) then just return
    if (numPeriods == 0 && tran.getInstallmentTotal() != -1)
    {
      // With installments, a call that counted no whole periods gives no charge; the loop and
      // aggregate callers skip the null.
      return null;
    }

    // Divides the cost by the number of installments and increments the number of installments
    // Also this does not prorate.
    if (tran.getInstallmentTotal() == -1 || tran.getInstallments() < tran.getInstallmentTotal())
    {
      // Reached with no installments, or with fewer installments made than the total; otherwise
      // null is returned at the end.
      double installmentFactor = 1;
      if (tran.getInstallmentTotal() != -1)
      {
        log.debug("Doing installments.");
        // Installments do not prorate.
        m_bProrate = false;
        int totalInstallments = tran.getInstallmentTotal();
        int installmentsLeft = totalInstallments - currentInstallments;
        if (numPeriods >= installmentsLeft)
        {
          // Caps the periods at the installments still owed. For example, a total of 12 with 10
          // made and 3 periods counted bills 2 and records 12.
          numPeriods = installmentsLeft; // bill for the rest
        }
        log.debug("billing for " + numPeriods + " installments of.");

        int newCurrentInstallments = currentInstallments + numPeriods;
        tran.setInstallments(newCurrentInstallments);

        installmentFactor = 1.0/totalInstallments;
        // Each installment is 1/total of the full cost, and a zero multiplier drops the day-based
        // part.
        periodMultiplier = 0;
      }

      tran.setFromDate(fromDate.toWvDateAndGMT());
      tran.setToDate(toDate.toWvDateAndGMT());
      tran.setNumPeriods(numPeriods);
      tran.setPeriodMultiplier(periodMultiplier);
      // Only advance charges record their period count as advanced periods.
      int advancedPeriods = bBillInAdvance ? numPeriods : 0;
      tran.setAdvancedPeriods(advancedPeriods);
      tran.setProrateValue(prorateValue);

      double unitCost = tran.getUnitCost();
      Quantity qty = new Quantity(tran.getQuantity());
      double quantity = qty.doubleValue();
  
      // For example, quantity 2, unit cost 10, 1 period, 15 days and multiplier 0.02 give
      // 2*10*(1+0.3) = 26. For installments, 2 periods at unit cost 120 out of 12 give 120*2/12 =
      // 20.
      double cost = quantity * unitCost * (numPeriods + (prorateValue * periodMultiplier)) * installmentFactor;
      tran.setCost(new Currency(cost));
  
    	if (log.isDebugEnabled())
      {
      	log.debug(">>>Final computed values inside updateTransaction.");
        log.debug("\tNumber of Periods: " + numPeriods);
        log.debug("\tProrate Value: " + prorateValue);
        log.debug("\tAdvanced Periods: " + advancedPeriods);
        log.debug("\tUnit Cost: " + unitCost);
        log.debug("\tQuantity: " + quantity);
        log.debug("\tCost: " + cost);
      }
      
      // If in persist mode then store last charges date.
      // If installments then store the new number.
      if (m_bPersist && sd != null)
      {
        // Only in persist mode is the charge end stored, so the next run starts from toDate.
        log.debug("Persisting state information in the subscription detail object...");
        if (isAssociated)
        {
        	// Tiered progress is stored as the date's string form; ordinary progress is stored as
        	// a GMT date.
        	sd.setLastTiered(toDate.toString());
        }
        else
        {
        	sd.setLastChargeDate(toDate.toWvDateAndGMT());
        }

        if (tran.getInstallmentTotal() != -1)
        {
          int newCurrentInstallments = tran.getInstallments();
          if (newCurrentInstallments >= tran.getInstallmentTotal())
          {
            log.debug("Installments made equals total installments, so set future charges to false.");

            try
            {
              // Turns off future charges once every installment is made; a PropertyNotSetException
              // is only logged, and the transaction is still returned.
              sd.setCharge(0);
            }
            catch (PropertyNotSetException ex)
            {
              log.error("STMT0000", ex);
            }
          }
          else
          {
            sd.setInstallments(newCurrentInstallments);
          }
        }
      }
      return tran;
    }
    return null;
  }
}
