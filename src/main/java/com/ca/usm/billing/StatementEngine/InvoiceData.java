package com.ca.usm.billing.StatementEngine;

import com.ca.usm.datasource.CADate;

/**
 * Walks a periodic charge from fromDate toward postDate one billing cycle at a time (see
 * SEutil.buildTransactionList and ChargeableRateItem.computeInvoicePeriod). Each call of
 * computeInvoicePeriod adds one whole cycle to numPeriods, or the days of a partial cycle to
 * numDays with periodMultiplier = 1/daysInPeriod, moves fromDate to the end of what it counted,
 * sets previousFromDate to that end and sets done once postDate is reached. The charge is then
 * quantity * unit cost * (numPeriods + numDays * periodMultiplier).
 * Dates are compared by calendar day.
 */
public class InvoiceData
{
  public boolean done;
  /** Start of the account's billing period; a cycle before it ends there (partial first cycle). */
  public CADate periodStartDate;
  public CADate postDate;
  public CADate fromDate;
  public CADate previousFromDate;
  /** {Calendar field, interval} of the charge's billing cycle, as built by SEutil.convertBillingCycleInfo. */
  public int[] billingCycleInfo;
  /** {Calendar field, interval} of the account's billing period. */
  public int[] actBillingPeriod;
  public int daysInPeriod;
  public double periodMultiplier;
  public int numPeriods;
  public int numDays;
  public boolean prorate;
  /** A partial cycle is charged as a whole one. */
  public boolean fullRate;
  public boolean aggregate;

  public void computeInvoicePeriod() throws Exception
  {
    if (fromDate.compareTo(postDate, false) >= 0)
    {
      done = true;
      previousFromDate = fromDate.clone();
      return;
    }
    int field = billingCycleInfo[0];
    int interval = billingCycleInfo[1];
    CADate cycleEnd = fromDate.addNew(field, interval);
    CADate end = cycleEnd;
    boolean partial = false;
    int cycleDays = cycleEnd.differenceInDays(fromDate, false);
    // a cycle starting before the billing period is cut at the period start
    if (periodStartDate != null && fromDate.compareTo(periodStartDate, false) < 0
        && periodStartDate.compareTo(cycleEnd, false) < 0)
    {
      end = periodStartDate.clone();
      partial = true;
      cycleDays = periodStartDate.differenceInDays(periodStartDate.addNew(field, -interval), false);
    }
    boolean pastPost = end.compareTo(postDate, false) > 0;
    if (!partial && !pastPost)
    {
      numPeriods++;
      fromDate = end;
    }
    else if (fullRate)
    {
      numPeriods++;
      fromDate = end;
      done = pastPost;
    }
    else
    {
      CADate stop = pastPost ? postDate.clone() : end;
      if (prorate)
      {
        numDays += stop.differenceInDays(fromDate, false);
        daysInPeriod = cycleDays;
        periodMultiplier = cycleDays > 0 ? 1.0 / cycleDays : 0;
        fromDate = stop;
      }
      else if (!pastPost)
      {
        // an uncharged partial cycle before the billing period
        fromDate = stop;
      }
      done = pastPost;
    }
    if (fromDate.compareTo(postDate, false) >= 0)
      done = true;
    previousFromDate = fromDate.clone();
  }
}
