package com.ca.usm.billing.StatementEngine;

import com.ca.usm.billing.AccountManager.BillingAccount;
import com.ca.usm.billing.AccountManager.Transaction;
import com.ca.usm.billing.Adjustments.Adjustment;
import com.ca.usm.billing.Planning.PlanCache;
import com.ca.usm.billing.ServiceManager.SubMgmtCacheBillAdvance;
import com.ca.usm.billing.ServiceManager.SubMgmtCacheSuspension;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.billing.ServiceManager.SubscriptionMgmt;
import com.ca.usm.billing.ServiceManager.SubscriptionSuspension;

import java.util.Vector;

/**
 * What a bill run gathers for one billing account before its invoice is generated: the account,
 * its currency, chargeable subscriptions, plan cache, adjustments, uninvoiced transactions,
 * transactions to reverse, bill-in-advance and suspension data, and the invoice made from them.
 * The vectors are never null; the currency is "" until set.
 */
public class AccountData
{
  private BillingAccount m_billingAccount;
  private String m_currency = "";
  private PlanCache m_planCache;
  private SubMgmtCacheBillAdvance m_billAdvance;
  private SubMgmtCacheSuspension m_suspension;
  private Statement m_generatedInvoice;
  private final Vector<SubscriptionDetails> m_subscriptions = new Vector<SubscriptionDetails>();
  private final Vector<Adjustment> m_adjustments = new Vector<Adjustment>();
  private final Vector<Transaction> m_transactions = new Vector<Transaction>();
  private final Vector<Transaction> m_transactionReversing = new Vector<Transaction>();
  private final Vector<Transaction> m_prevTransactionReversing = new Vector<Transaction>();

  public AccountData(BillingAccount ba)
  {
    m_billingAccount = ba;
  }

  /** The billing account is added later with addBillingAccount. */
  public AccountData(String accountNo)
  {
  }

  public void addBillingAccount(BillingAccount ba) { m_billingAccount = ba; }
  public BillingAccount getBillingAccount() { return m_billingAccount; }

  public void addCurrency(String currency) { m_currency = currency == null ? "" : currency; }
  public String getCurrency() { return m_currency; }

  public void addSubscription(SubscriptionDetails sd) { m_subscriptions.add(sd); }

  @SuppressWarnings("unchecked")
  public void addSubscriptions(Vector subscriptions)
  {
    if (subscriptions != null)
      m_subscriptions.addAll(subscriptions);
  }

  public Vector<SubscriptionDetails> getSubscriptions() { return m_subscriptions; }

  public void addPlanCache(PlanCache pc) { m_planCache = pc; }
  public PlanCache getPlanCache() { return m_planCache; }

  public void addAdjustment(Adjustment adj) { m_adjustments.add(adj); }
  public Vector<Adjustment> getAdjustments() { return m_adjustments; }

  public void addTransaction(Transaction tran) { m_transactions.add(tran); }
  public Vector<Transaction> getTransactions() { return m_transactions; }

  public void addTransactionReversing(Transaction tran) { m_transactionReversing.add(tran); }
  public Vector<Transaction> getTransactionReversing() { return m_transactionReversing; }

  public void addPrevTransactionReversing(Transaction tran) { m_prevTransactionReversing.add(tran); }
  public Vector<Transaction> getPrevTranasctionReversing() { return m_prevTransactionReversing; }

  public void addSMBillAdvance(SubMgmtCacheBillAdvance billAdvance) { m_billAdvance = billAdvance; }

  /** Adds one bill-in-advance row (read for the whole run) to this account's cache. */
  public void addSMBillAdvance(SubscriptionMgmt sm)
  {
    if (m_billAdvance == null)
      m_billAdvance = new SubMgmtCacheBillAdvance();
    m_billAdvance.cacheSubscriptionMgmt(sm);
  }

  public SubMgmtCacheBillAdvance getBillAdvance() { return m_billAdvance; }

  public void addSMSuspension(SubMgmtCacheSuspension suspension) { m_suspension = suspension; }

  /** Adds one suspension row (read for the whole run) to this account's cache. */
  public void addSMSuspension(SubscriptionSuspension sm)
  {
    if (m_suspension == null)
      m_suspension = new SubMgmtCacheSuspension();
    m_suspension.cacheSubscriptionMgmt(sm);
  }

  public SubMgmtCacheSuspension getSuspension() { return m_suspension; }

  public void addGeneratedInvoice(Statement statement) { m_generatedInvoice = statement; }
  public Statement getGeneratedInvoice() { return m_generatedInvoice; }
}
