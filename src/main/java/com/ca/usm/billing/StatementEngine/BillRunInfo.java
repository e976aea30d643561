package com.ca.usm.billing.StatementEngine;

import com.ca.usm.billing.AccountManager.BillingAccount;
import com.ca.usm.billing.AccountManager.Transaction;
import com.ca.usm.billing.Adjustments.Adjustment;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.billing.BillingGroupObject;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.Planning.FiscalPeriod;
import com.ca.usm.billing.Planning.PlanCache;
import com.ca.usm.billing.ServiceManager.RateItem;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.billing.ServiceManager.SubscriptionMgmt;
import com.ca.usm.billing.ServiceManager.SubscriptionSuspension;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.reporting.ReportData;
import com.ca.usm.util.Trace;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

/**
 * Drives a bill run in windows of at most m_capacity accounts. A create method fills a work table
 * named "br" plus the normalized host name with the run's accounts. Each call to inRange advances
 * the sequence window and loads that window's data into m_accounts, which getNext hands out.
 */
class BillRunInfo {

  private static final Log log = LogFactory.getLog(BillRunInfo.class);

  private InvoiceHistory m_ih = null;

  // invoice capacity
  private int m_capacity = 100;

  // accounts loaded
  private int m_previousProcessedAccounts = 0;
  private int m_newProcessedAccounts = 0;
  private int m_totalAccounts = 0;

  // invoice flags
  private boolean m_bAllowNoActivityInvoices = false;

  // configuration
  private Hashtable m_configProps = null;

  private IDataSource m_db = null;

  private String m_tableName = null;

  /**
   * Keyed by account number. Replaced with a new table on each window, and left null once inRange
   * reports the end, so getNext returns null after that.
   */
  private Hashtable m_accounts = new Hashtable();

  /** plan cache */
  private PlanCache m_planCache = new PlanCache();

  private Class m_budgetRI = null;

  void create(IDataSource db, Vector accounts,
              Date startTime,
              InvoiceHistory invHistoryObj, Hashtable configProps)
      throws Exception
  {
    log.trace("Creating Bill Run Info...");

    m_configProps = configProps;
    m_db = db;


    // Loaded by name and used only for the isInstance test in queryInfo. If the class cannot be
    // loaded, create throws before any table work is done.
    m_budgetRI = Class.forName(
        "com.ca.usm.billing.ServiceManager.BudgetRateItem");

    // The total is the size of the requested list, not the number of rows found. Account numbers
    // missing from usm_billing_account still count toward the invoice total.
    m_totalAccounts = accounts.size();
    m_ih = invHistoryObj;
    // With no accounts the method returns before a table name is set. inRange then ends at once
    // because 0 >= 0.
    if (m_totalAccounts <= 0)
    {
      log.debug("Bill Run initialized.");
      log.debug("\tNo accounts to process on-demand.");
      return;
    }

    List subs = new LinkedList();
    String accountNo;
    String accountStr = "";

    // build account no string
    for (int i=0; i<m_totalAccounts; i++)
    {
      // Builds one placeholder per account, bound in order from subs. For example, three accounts
      // give "?, ?, ?".
      if (i!=0)
        accountStr += ", ";

      accountNo = (String)accounts.get(i);
      accountStr += "?";
      subs.add(accountNo);
    }

    m_tableName = createTableName();
    // The table name depends only on the host, so a table left by an earlier run on the same host
    // is dropped first. Otherwise the create below would fail.
    dropBRTable(m_tableName);


    // get capacity
    BillingConfigObject bco;
    // bill_run_capacity must be present in configProps because it is used without a null check.
    // Only allow_noactivity_invoices is optional.
    bco = (BillingConfigObject)m_configProps.get("bill_run_capacity");
    m_capacity = bco.getValueAsInt(100);
    bco = (BillingConfigObject)m_configProps.get("allow_noactivity_invoices");
    if (bco!=null)
      m_bAllowNoActivityInvoices = bco.getValueAsBoolean(false);

    // set invoice count
    m_ih = invHistoryObj;
    int invoiceHistoryID = m_ih.getInvoiceHistoryID();

    Trace.timingTrace("STMT0000", "Set timer marker: Creating bill run table: " + m_tableName);

    invHistoryObj.setTotalInvoices(m_totalAccounts);
    m_db.save(invHistoryObj);
    db.commit();

    StringBuffer sql = new StringBuffer();

    // Database type 2 creates and fills the table in one "select ... into" statement. Other types
    // first copy the column layout with "where 1=2", which matches no rows, and then insert.
    if (m_db.getType()!=IDataSource.DB_SQLServer)
    {
      // create temp table
      m_db.executeUpdate("create table " + m_tableName + " as select " +
          "account_no, -1 as sequence_no, " +
          "domain, parent_domain, " +
          "account_label, last_invoice_date, aggregate " +
          "from usm_billing_account where 1=2",
          new LinkedList());
      m_db.commit();

      // insert into temp table
      sql.append("insert into ").append(m_tableName);
    }

    sql.append(" select " +
        "account_no, -1 as sequence_no, " +
        "domain, parent_domain, " +
        "account_label, last_invoice_date, aggregate");

    if (m_db.getType() == IDataSource.DB_SQLServer)
    {
      sql.append(" into ").append(m_tableName);
    }

    sql.append(" from ").append("usm_billing_account");

    // only the requested accounts
    sql.append(" where account_no in (").append(accountStr).append(")");

    // execute update for either temp table creation or insert into
    m_db.executeUpdate(sql.toString(), subs);
    m_db.commit();

    Trace.timingTrace("STMT0000", "Created bill run table: " + m_tableName);

    // add indexes
    String[] fields = new String[]{
        "account_no", "sequence_no"
    };
    createBRIndexes(m_tableName, fields);

    // number accounts 1..n in aggregate order for the sequence windows
    sql.setLength(0);
    sql.append("select account_no, aggregate from ").append(m_tableName);
    sql.append(" order by aggregate");
    Iterator iter = m_db.executeQuery(sql.toString(), new LinkedList());
    m_db.commit();
    int n = 1;
    while (iter.hasNext())
    {
      String accountNoSeq = (String) ( (IDataObject) iter.next()).values().next();
      m_db.executeUpdate("update " + m_tableName + " set sequence_no = ? where account_no = ?",
          Arrays.asList(new Object[] {Integer.valueOf(n++), accountNoSeq}));
    }
    m_db.commit();

    if (log.isDebugEnabled())
    {
      log.debug("Bill Run for on-demand invoicing initialized.");
      log.debug("\tCapacity: " + m_capacity);
      log.debug("\tTotal Accounts: " + m_totalAccounts);
      log.debug("\tInvoice History ID: " + invoiceHistoryID);
      log.debug("\tAllow no activity invoices: " + m_bAllowNoActivityInvoices);
    }
  }

  void create(IDataSource db, String groupID,
      String billingCycle,
      Date startTime,
      InvoiceHistory invHistoryObj, Hashtable configProps)
      throws Exception
  {
    log.trace("Creating Bill Run Info...");

    m_configProps = configProps;
    m_db = db;


    m_budgetRI = Class.forName(
        "com.ca.usm.billing.ServiceManager.BudgetRateItem");


    // get capacity
    BillingConfigObject bco;
    // bill_run_capacity must be present in configProps because it is used without a null check.
    // Only allow_noactivity_invoices is optional.
    bco = (BillingConfigObject)m_configProps.get("bill_run_capacity");
    m_capacity = bco.getValueAsInt(100);
    bco = (BillingConfigObject)m_configProps.get("allow_noactivity_invoices");
    if (bco!=null)
      m_bAllowNoActivityInvoices = bco.getValueAsBoolean(false);

    // set invoice count
    m_ih = invHistoryObj;
    int invoiceHistoryID = m_ih.getInvoiceHistoryID();

    m_tableName = createTableName();
    // The table name depends only on the host, so a table left by an earlier run on the same host
    // is dropped first. Otherwise the create below would fail.
    dropBRTable(m_tableName);

    Trace.timingTrace("STMT0000", "Set timer marker: Creating bill run table: " + m_tableName);

    StringBuffer sql = new StringBuffer();

    List<Object> subs = new LinkedList<Object>();

    // Database type 2 creates and fills the table in one "select ... into" statement. Other types
    // first copy the column layout with "where 1=2", which matches no rows, and then insert.
    if (m_db.getType()!=IDataSource.DB_SQLServer)
    {
      // create temp table
      m_db.executeUpdate("create table " + m_tableName + " as select " +
          "account_no, -1 as sequence_no, " +
          "domain, parent_domain, " +
          "account_label, last_invoice_date, aggregate " +
          "from usm_billing_account where 1=2",
          new LinkedList());
      m_db.commit();

      // insert into temp table
      sql.append("insert into ").append(m_tableName);
    }

    // determine billing group or account list
    if (groupID==null)
    {
      sql.append(" select " +
          "account_no, -1 as sequence_no, " +
          "domain, parent_domain, " +
          "account_label, last_invoice_date, aggregate");

      if (m_db.getType() == IDataSource.DB_SQLServer)
      {
        sql.append(" into ").append(m_tableName);
      }

      sql.append(" from ").append("usm_billing_account");

      // all accounts before bill cycle
      sql.append(
          " where status>=1 and automatic_invoicing=1 and bill_date <= ?");
      subs.add(startTime);
    }
    else
    {
      sql.append(" select ");
      sql.append(
          "ba.account_no, -1 as sequence_no, " +
          "domain, parent_domain, " +
          "account_label, last_invoice_date, aggregate");

      if (m_db.getType() == IDataSource.DB_SQLServer)
      {
        sql.append(" into ").append(m_tableName);
      }

      sql.append(" from ").append("usm_billing_account");

      // check group type
      BillingGroupObject bgo = BillingGroupObject.getBillingGroupObject(groupID);
      int type = bgo.getType();
      // For type 1 groups the report's query string is embedded as a subquery and must return
      // account numbers. This branch adds no bill_date filter and binds no parameters.
      if (type==1)
      {
        // type accounts are in query
        String queryString = ReportData.getReportData(bgo.getReportDataID())
            .getQueryString();
        sql.append(" ba where status>=1 and automatic_invoicing=1 ");
        sql.append(" and account_no in (");
        sql.append(queryString).append(")");

      }
      else
      {
        // type accounts are from link
        sql.append(" ba, ").append("usm_link_billing_account_group").append(
            " bg");
        // Parameters are bound in the order they are appended: groupID first, then startTime.
        sql.append(" where bg.group_id = ? ");
        subs.add(groupID);
        sql.append(" and bg.account_no=ba.account_no");


        // all accounts for group and before bill cycle
        sql.append(
            " and status>=1 and automatic_invoicing=1 and bill_date <= ?");
        subs.add(startTime);
      }
    }

    // execute update for either temp table creation or insert into
    m_db.executeUpdate(sql.toString(), subs);
    m_db.commit();

    Trace.timingTrace("STMT0000", "Created bill run table: " + m_tableName);

    // add indexes
    String[] fields = new String[]{
        "account_no", "sequence_no"
    };
    createBRIndexes(m_tableName, fields);


    // get total accounts
    sql.setLength(0);
    // The total comes from the rows actually copied into the table. It is saved to the invoice
    // history even when it is zero.
    sql.append("select count(*) from ").append(m_tableName);
    Iterator iter = m_db.executeQuery(sql.toString(), new LinkedList());
    while (iter.hasNext())
    {
      Iterator cols = ((IDataObject) iter.next()).values();
      m_totalAccounts = ((Number)cols.next()).intValue();
    }

    invHistoryObj.setTotalInvoices(m_totalAccounts);
    m_db.save(invHistoryObj);
    m_db.commit();

    Trace.timingTrace("STMT0000", "Fetched total number of accounts: " + m_totalAccounts);

    // no accounts found
    if (m_totalAccounts <= 0)
    {
      log.debug("Bill Run initialized.");
      log.debug("\tNo accounts to process.");
      return;
    }

    // if total accounts exist, then apply sequence ordering
    sql.setLength(0);
    // Numbers accounts 1..total in aggregate order. queryInfo selects windows by these numbers, so
    // they must stay consecutive and start at 1.
    sql.append("select account_no, aggregate from ")
        .append(m_tableName);
    sql.append(" order by aggregate");
    iter = m_db.executeQuery(sql.toString(), new LinkedList());
    m_db.commit();

    Trace.timingTrace("STMT0000", "Got list of accounts...");

    // One update per account. For example, three accounts get sequence_no 1, 2 and 3.
    int n = 1;
    while (iter.hasNext())
    {
      String accountNo = (String) ( (IDataObject) iter.next()).values().next();
      sql.setLength(0);
      sql.append("update ").append(m_tableName)
          .append(" set sequence_no = ? where account_no = ?");

      // values to update
      m_db.executeUpdate(sql.toString(),
          Arrays.asList(new Object[]
                        {
                        Integer.valueOf(n++), accountNo
      }));
    }

    Trace.timingTrace("STMT0000", "applied sequence numbers to accounts...");

    m_db.commit();

    Trace.timingTrace("STMT0000", "committing applied sequence numbers to accounts...");

    if (log.isDebugEnabled())
    {
      log.debug("Bill Run initialized.");
      log.debug("\tCapacity: " + m_capacity);
      log.debug("\tTotal Accounts: " + m_totalAccounts);
      log.debug("\tInvoice History ID: " + invoiceHistoryID);
      log.debug("\tAllow no activity invoices: " + m_bAllowNoActivityInvoices);
    }
  }

  /**
   * Creates account data on first reference. An account therefore appears in a window only if some
   * loaded row names it, unless no-activity invoices preloaded it.
   */
  private AccountData getAccountData(String accountNo)
  {
    AccountData accountData =
        (AccountData)m_accounts.get(accountNo);
    if (accountData==null)
    {
      log.debug(">>>> Fetching new Account: " + accountNo);
      accountData = new AccountData(accountNo);
      m_accounts.put(accountNo, accountData);
    }

    return accountData;
  }


  /**
   * Loads all data for accounts whose sequence numbers fall in the current window. Every query
   * below joins the work table and appends its own "and" conditions to the shared where clause.
   */
  private void queryInfo() throws Exception
  {
    log.trace("Querying bill run info...");
    Trace.timingTrace("STMT0000", "Set timer marker: queryInfo()");

    StringBuffer sql = new StringBuffer();
    Iterator iter = null;

    // bill run table sequence to process
    sql.append(" where br.sequence_no > ").append(m_previousProcessedAccounts);
    sql.append(" and br.sequence_no <= ").append(m_newProcessedAccounts);
    // query for account data into array
    String where = sql.toString();

    // test if no activity invoices are allowed
    if (m_bAllowNoActivityInvoices)
    {
      // get all billing accounts before any subscriptions/adjustments/charges
      Trace.timingTrace("STMT0000", "Querying billing accounts: " + m_accounts.size());

      sql.setLength(0);
      sql.append("select ba.* from ");
      sql.append("usm_billing_account").append(" ba, ");
      sql.append(m_tableName).append(" br");
      sql.append(where);
      sql.append(" and br.account_no=ba.account_no");

      iter = m_db.executeQuery(sql.toString(), new LinkedList());
      while (iter.hasNext())
      {
        BillingAccount ba = (BillingAccount)iter.next();
        AccountData accountData = new AccountData(ba);
        m_accounts.put(ba.getAccountNo(), accountData);
      }
      m_db.commit();

      Trace.timingTrace("STMT0000", "Finished loading billing accounts: " + m_accounts.size());
    }

    // get subscriptions
    Trace.timingTrace("STMT0000", "Querying subscription details...");
    sql.setLength(0);
    sql.append("select sd.*, rd.rate_row, rd.rate_col, ");
    sql.append("rd.item_type, rd.enum_9 as cost_type, rd.text_5 as plan_set");
    sql.append(" from ").append("usm_subscription_detail").append(" sd, ");
    sql.append("usm_rate_definition").append(" rd, ");
    sql.append(m_tableName).append(" br");
    sql.append(where);
    sql.append(" and br.account_no=sd.account_no");
    sql.append(" and sd.charge=1");
    sql.append(" and sd.status in (2,3,5)");
    sql.append(" and subscription_type!=").append(3);
    sql.append(" and sd.item_id=rd.item_id");
    
    iter = m_db.executeQuery(sql.toString(), new LinkedList());
    m_db.commit();
    
    Vector subs = new Vector();
    while (iter.hasNext())
    {
    	SubscriptionDetails sd = (SubscriptionDetails)iter.next();
    	subs.addElement(sd);
    }
    
    log.trace("doing sort");
    // Sorted before being attached, so each account receives its subscriptions in invoice order.
    Collections.sort(subs, SubscriptionDetails.INVOICE_ORDER);
    log.trace("finished sort");
    
    iter = subs.iterator();
    int count = 0;

    HashSet planSets = new HashSet();
    HashSet planIDs = new HashSet();
    HashMap riTypes = new HashMap();
    // add subscriptions to accounts
    while (iter.hasNext())
    {
      SubscriptionDetails sd = (SubscriptionDetails) iter.next();

      AccountData accountData = getAccountData(sd.getAccountNo());

      accountData.addSubscription(sd);

      Integer itemType = sd.getInteger("item_type");
      // One rate item per item type per window. It is built only to test whether that type is a
      // budget rate item.
      RateItem ri = (RateItem) riTypes.get(itemType);
      if (ri==null)
      {
        log.debug("caching itemType" + itemType);
        ri = (RateItem) RateItem.createNew(itemType, (DBObject)m_db.newObject("rate_definition"));
        riTypes.put(itemType, ri);
      }
      
      if (m_budgetRI.isInstance(ri))
      {
        int ct = sd.getInteger("cost_type");
        // Only cost types 4 and 5 of budget rate items feed the plan sets and item ids that are
        // passed to the plan cache.
        if (ct==4
            || ct==5)
        {
          log.debug("found subscription to budget rate item: "
                    +sd.getString("plan_set")
                    +", "+sd.getOfferingID()
                    +", "+sd.getRatePlanID()
                    +", "+sd.getItemID());
          planSets.add(sd.getString("plan_set"));
          planIDs.add(sd.get("item_id"));
        }
      }
      
      // don't need this stuff in the account anymore... clear to save ram
      sd.remove("rate_row");
      sd.remove("rate_col");
      sd.remove("item_type");
      sd.remove("cost_type");
      sd.remove("plan_set");

      count++;
    }

    Trace.timingTrace("STMT0000", "Finished loading subscriptions: " + count);
    Trace.timingTrace("STMT0000", "Caching plan information...");

    // The plan cache is built only when some budget subscription was found and a fiscal period
    // exists for this invoice history. The same cache object is used for every window.
    if (planSets.size() > 0)
    {
      FiscalPeriod fp = FiscalPeriod.queryFiscalPeriod(m_db, m_ih);
      m_db.commit();
      if (fp != null)
      {
        // cache plans and transactions
	    m_planCache.buildCache(m_db, fp, planSets, planIDs);
    	m_db.commit();
      }
    }

    Trace.timingTrace("STMT0000", "Finished caching plans infomation. ");
    Trace.timingTrace("STMT0000", "Querying adjustment type subscription details...");

    // get adjustments list from subscriptions
    sql.setLength(0);
    sql.append("select sd.*");
    sql.append(" from ").append("usm_subscription_detail").append(" sd, ");
    sql.append(m_tableName).append(" br");
    sql.append(where);
    sql.append(" and br.account_no=sd.account_no");
    sql.append(" and sd.charge=0 and sd.status between 2 and 3");
    sql.append(" and subscription_type=").append(3);    
    sql.append(" and sd.enum_1!=-1");

    // get the subscriptions
    iter = m_db.executeQuery(sql.toString(), new LinkedList());
    m_db.commit();

    count = 0;
    while (iter.hasNext())
    {
      SubscriptionDetails sd = (SubscriptionDetails) iter.next();

      AccountData accountData = getAccountData(sd.getAccountNo());

      accountData.addSubscription(sd);
      count++;
    }

    Trace.timingTrace("STMT0000", "Finished loading adjustment type subscriptions: " + count);
    Trace.timingTrace("STMT0000", "Querying uninvoiced transactions...");

    // get the uninvoiced transactions/adjustments validated
    sql.setLength(0);
    sql.append("select t.* from ").append("usm_transaction").append(" t, ");
    sql.append(m_tableName).append(" br");
    sql.append(where);
    sql.append(" and br.account_no=t.account_no");
    sql.append(
        " and t.statement_id=-1 and t.status=1");
    // Ordered by type, so each account receives its uninvoiced transactions grouped by type.
    sql.append(" order by t.type");

    // execute statement
    iter = m_db.executeQuery(sql.toString(), new LinkedList());
    m_db.commit();

    // add to account data
    count = 0;
    while (iter.hasNext())
    {
      Transaction txn = (Transaction) iter.next();

      AccountData accountData = getAccountData(txn.getAccountNo());

      accountData.addTransaction(txn);

      count++;
    }

    Trace.timingTrace("STMT0000", "Finished loading univoiced transactions: " + count);
    Trace.timingTrace("STMT0000", "Querying transactions to reverse...");

    // get the transactions/adjustments to reverse
    // 1. Transaction type is 2
    // 2. Transaction status is 1
    // 3. Transaction must be REFERENCING deallocated rate item
    // 3a. The date_2 of Transaction (which is the valid until)
    //     is greater than the date_unavailable of RateDefinition
    // 4. Rate item status=0 (disabled) or changeto_item_id is set (not -1)
    sql.setLength(0);
    sql.append("select t.*");
    sql.append(" from ").append("usm_transaction").append(" t, ");
    sql.append("usm_rate_definition").append(" rd, ");
    sql.append(m_tableName).append(" br");
    sql.append(where);
    sql.append(" and br.account_no=t.account_no");
    sql.append(
        " and t.type=2 and t.status=")
        .append(1);
    sql.append(
        " and t.enum_4=rd.item_id and t.date_2 > rd.date_unavailable");
    sql.append(" and (rd.status=0 or rd.changeto_item_id!=-1)");

    // get the transactions to reverse
    iter = m_db.executeQuery(sql.toString(), new LinkedList());
    m_db.commit();

    // add to account data
    count = 0;
    while (iter.hasNext())
    {

      Transaction txn = (Transaction) iter.next();

      AccountData accountData = getAccountData(txn.getAccountNo());

      accountData.addTransactionReversing(txn);

      count++;
    }

    Trace.timingTrace("STMT0000", "Finished loading transactions to reverse: " + count);
    Trace.timingTrace("STMT0000", "Querying bill run adjustments...");

    // get all adjustments paired with the bill run accounts
    // 1. they are active
    // 2. they are in the users domain
    //  - or the domains of the accounts
    // 3. they are global, for the account, or bill run adjustments
    String spDomain = BillingManager.getDomain();
    sql.setLength(0);
    // br_account_no records which window account the row was paired with. A global or type 2
    // adjustment matches every account in the window, giving one row per account.
    sql.append("select a.*, br.account_no as br_account_no");
    sql.append(" from ").append("usm_adjustment").append(" a, ");
    sql.append(m_tableName).append(" br");
    sql.append(where);
    sql.append(" and a.status=").append(1);
    sql.append(
        " and (( br.domain in (?,");
    sql.append(
        " a.domain )) or ( a.domain=br.parent_domain ) )");
    sql.append(" and ((( a.global_adjustment=1)");
    sql.append(
        " or ( a.global_adjustment=0 and a.account_no=br.account_no ))");
    sql.append(
        " or (adjustment_type=").append(2).append(" ))");
    sql.append(
        " order by a.enum_3");

    // execute statement
    iter = m_db.executeQuery(sql.toString(),
        Arrays.asList(new Object[] {spDomain}));
    m_db.commit();

    // add to account data
    count = 0;
    while (iter.hasNext())
    {
      // get the adjustment
      Adjustment adj = (Adjustment) iter.next();

      // get account data
      AccountData accountData = getAccountData( (String) adj.get(
          "br_account_no"));

      // remove it from adjustment
      adj.remove("br_account_no");

      // add it to the account data
      accountData.addAdjustment(adj);

      count++;
    }

    Trace.timingTrace("STMT0000", "Finished loading adjustments: " + count);
    Trace.timingTrace("STMT0000", "Querying bill run subscription_mgmt bill advance objects...");

    // get all applicable subscription_mgmt bill advance objects
    // 1. match the statement (account_label)
    // 2. for account label scope (2) or which we can't index
    //  AND the type is bill advance (1) so that we can
    //  index it by fields scope (2 or 0) and type (1)
    // 3. the status is pending (1)
    sql.setLength(0);
    // The join with subscription details keeps only rows whose subscription item matches one of
    // the account's subscriptions at the offering, rate plan or item level.
    sql.append("select sm.*, br.account_no from ");
    sql.append("usm_subscription_mgmt").append(" sm, ");
    sql.append("usm_subscription_detail").append(" sd, ");
    sql.append(m_tableName).append(" br");
    sql.append(where);
    sql.append(
        " and (( sm.label=br.account_label and sm.scope=")
        .append(2);
    sql.append(
        " ) or sm.scope=").append(0);
    sql.append(
        " ) ");
    sql.append(" and sm.type=").append(1);
    sql.append(" and sm.status=").append(1);
    sql.append(" and (sm.subscription_type=").append(1);
    sql.append(" or sm.subscription_type=").append(3);
    sql.append(") and ");
    sql.append("((subscription_item=").append(0);
    sql.append(" and subscription_item_id=sd.offering_id and sd.account_no=br.account_no) or ");
    sql.append("(subscription_item=").append(1);
    sql.append(" and subscription_item_id=sd.rate_plan_id and sd.account_no=br.account_no) or ");
    sql.append("(subscription_item=").append(2);
    sql.append(" and subscription_item_id=sd.item_id and sd.account_no=br.account_no)) ");

    // execute statement
    iter = m_db.executeQuery(sql.toString(), new LinkedList());
    m_db.commit();

    // add to account data
    count = 0;
    while (iter.hasNext())
    {
      // get the subscription manager obj
      SubscriptionMgmt sm = (SubscriptionMgmt) iter.next();

      // get account data
      AccountData accountData = getAccountData( (String) sm.get("account_no"));

      // remove it from the subscription manager obj
      sm.remove("account_no");

      // add it to the account data
      accountData.addSMBillAdvance(sm);

      count++;
    }

    Trace.timingTrace("STMT0000", "Finished loading subscription mgmt billing in advance: " + count);
    Trace.timingTrace("STMT0000", "Querying bill run subscription_mgmt suspension objects...");

    // get all applicable subscription_mgmt suspension objects
    // 1. match the statements (account_label)
    // 2. for account label scope (2)
    // 3. must be suspension
    // 4. only the active ones
    // 5. not taken care of (enum_4=0)
    // 6. must match subscription item
    // 7. the detail status is 2 or 3
    sql.setLength(0);
    sql.append("select sm.*, br.account_no from ");
    sql.append("usm_subscription_mgmt").append(" sm, ");
    sql.append("usm_subscription_detail").append(" sd, ");
    sql.append(m_tableName).append(" br");
    sql.append(where);
    sql.append(
        " and sm.label=br.account_label")
        .append(" and sm.scope=").append(2);
    sql.append(" and sm.type=").append(4);
    sql.append(" and sm.status=").append(1);
    sql.append(" and (sm.subscription_type=").append(1);
    sql.append(" or sm.subscription_type=").append(3);
    sql.append( " ) ");
    sql.append(" and sm.enum_4=0");
    sql.append(" and sm.enum_1=sd.offering_id and sm.enum_2=sd.rate_plan_id and sm.enum_3=sd.item_id ");
    sql.append(" and sd.account_no=br.account_no ");
    sql.append(" and sd.status in (2,3)");
    // execute statement
    iter = m_db.executeQuery(sql.toString(), new LinkedList());
    m_db.commit();

    // add to account data
    count = 0;
    while (iter.hasNext())
    {
      // get the subscription manager obj
      SubscriptionSuspension sm = (SubscriptionSuspension) iter.next();

      // get account data
      AccountData accountData = getAccountData( (String) sm.get("account_no"));

      // remove it from the subscription manager obj
      sm.remove("account_no");

      // add it to the account data
      accountData.addSMSuspension(sm);

      count++;
    }

    Trace.timingTrace("STMT0000", "Finished loading subscription mgmt suspension: " + count);
    Trace.timingTrace("STMT0000", "Querying bill run accounts previous transaction objects...");

    // get all suspension details ready for processing from previous cycles
    // 1. match statements (account_label)
    // 2. for scope 2 (instance) since we can't index the sm.label field
    //  AND the type is for suspension (4) so that we can index the
    //  fields scope and the subscription type (1 or 3=adjustment)
    // 3. the status is active (1)
    // 4. for subscription items
    // 5. not taken care of (enum_4=0)
    // 6. match sub item and transaction
    // 7. match transaction type
    // 8. match the date
    sql.setLength(0);
    sql.append("select t.* from ");
    sql.append("usm_subscription_mgmt").append(" sm, ");
    sql.append("usm_transaction").append(" t, ");
    sql.append(m_tableName).append(" br");
    sql.append(where);
    sql.append(
        " and sm.label=br.account_label")
        .append(" and sm.scope=").append(2);
    sql.append(" and sm.type=").append(4);
    sql.append(" and sm.status=").append(1);
    sql.append(" and (sm.subscription_type=").append(1);
    sql.append(" or sm.subscription_type=").append(3);
    sql.append( " )");
    sql.append(" and sm.enum_4=0");
    sql.append(" and sm.enum_1=t.enum_2 and sm.enum_2=t.enum_3 and sm.enum_3=t.enum_4");
    sql.append(" and t.account_no=br.account_no");
    sql.append(" and t.type=2");
    // An open-ended suspension, where sm.date_2 is null, matches transactions whose date_2 falls
    // on or after its start, sm.date_3. Otherwise the transaction's date_1..date_2 span must
    // overlap sm.date_3..sm.date_2. For example, a suspension from the 10th to the 20th matches a
    // transaction for the 5th to the 12th.
    sql.append(" and ( ( t.date_2>=sm.date_3 and sm.date_2 is NULL )");
    sql.append(" or (t.date_1>=sm.date_3 and t.date_1<=sm.date_2)");
    sql.append(" or (t.date_2>=sm.date_3 and t.date_2<=sm.date_2)");
    sql.append(" or (t.date_1<sm.date_3 and t.date_2>sm.date_2) ) ");

    // execute statement
    iter = m_db.executeQuery("usm_transaction", sql.toString(), new LinkedList());
    m_db.commit();

    // add to account data
    count = 0;
    while (iter.hasNext())
    {
      // get the transaction after suspension
      Transaction txn = (Transaction) iter.next();

      // get account data
      AccountData accountData = getAccountData(txn.getAccountNo());

      // add it to the account data
      accountData.addPrevTransactionReversing(txn);

      count++;
    }

    Trace.timingTrace("STMT0000", "Finished loading reverse transactions: " + count);

    // test if no activity invoices are allowed
    if (!m_bAllowNoActivityInvoices)
    {
      // attach billing accounts to the accounts that have activity
      Trace.timingTrace("STMT0000", "Querying billing accounts: " + m_accounts.size());

      sql.setLength(0);
      sql.append("select ba.* from ");
      sql.append("usm_billing_account").append(" ba, ");
      sql.append(m_tableName).append(" br");
      sql.append(where);
      sql.append(" and br.account_no=ba.account_no");

      iter = m_db.executeQuery(sql.toString(), new LinkedList());
      m_db.commit();

      while (iter.hasNext())
      {
        BillingAccount ba = (BillingAccount)iter.next();
        AccountData ad = (AccountData)m_accounts.get(ba.getAccountNo());
        if (ad!=null)
          ad.addBillingAccount(ba);
      }

      Trace.timingTrace("STMT0000", "Finished loading billing_accounts: " + m_accounts.size());
    }
  }

  /**
   * Counts the previous window's accounts into the invoice history, discards them, then loads the
   * next window. The count must run before the table is cleared. For example, capacity 100 and 250
   * accounts give windows 1-100, 101-200 and 201-250, and the fourth call returns false. The first
   * call counts an empty table.
   */
  boolean inRange(boolean bSuccessful) throws Exception
  {
    Trace.timingTrace("STMT0000", "Set timer marker: inRange()");

    m_db.commit();
    // fetch how many number of invoices
    int numInvoices = m_ih.getNumOfInvoices();

    // add previous processed
    numInvoices += m_accounts.size();

    // set the current number processed
    m_ih.setNumberOfInvoices(numInvoices);

    // throw the previous set out
    m_accounts.clear();
    m_accounts = null;

    m_db.commit();

    // Only a hint to the collector after the previous window's data is released.
    System.gc();

    // test if at end
    if (m_newProcessedAccounts >= m_totalAccounts)
      return false;

    do {
    // advance the sequence window by the capacity
    m_previousProcessedAccounts = m_newProcessedAccounts;
    // A capacity of zero or less gives an empty window, so this call returns false.
    m_newProcessedAccounts += m_capacity;

    // adjust new processed accounts
    if (m_newProcessedAccounts>= m_totalAccounts) {
      m_newProcessedAccounts = m_totalAccounts;
    }

    // replace the account hash
    m_accounts = new Hashtable();

    // query the info based on new group
    queryInfo();
    Trace.timingTrace("STMT0000", "done querInfo()");
    } while (m_accounts.size() == 0 && m_capacity > 0 && m_newProcessedAccounts < m_totalAccounts);

    // test if accounts were retrieved
    return m_accounts.size() > 0;
  }

  Hashtable getNext() { return m_accounts; }
  int getTotalAccounts() { return m_totalAccounts; }

  PlanCache getPlanCache() {
    return m_planCache;
  }

  /**
   * Index names are the table name plus _idx and the field position, for example "brhost_idx0" and
   * "brhost_idx1".
   */
  private void createBRIndexes(String tableName, String[] fields)
      throws Exception {
    StringBuffer sql;

    Trace.timingTrace("STMT0000", "creating bill run indexes...");

    // create an index for each field
    for (int i = 0; i < fields.length; i++) {
      sql = new StringBuffer();
      sql.append("create index ");
      sql.append(tableName).append("_idx").append(i);
      sql.append(" on ").append(tableName);
      sql.append(" ( ").append(fields[i]).append(" )");

      // Database type 0 needs an explicit btree structure clause.
      if (m_db.getType()==IDataSource.DB_Ingres) {
        // table index structure required for this database type
        sql.append(" with structure = btree");
      }
      // create the bill run index
      m_db.executeUpdate(sql.toString(), new LinkedList());
    }
    m_db.commit();

    Trace.timingTrace("STMT0000", "bill run indexes created.");
  }

  private void dropBRTable(String tableName) {
    Trace.timingTrace("STMT0000", "Dropping bill run table: " + tableName);

    try {
      StringBuffer sql = new StringBuffer();
      sql.append("drop table ").append(tableName);
      m_db.executeUpdate(sql.toString(), new LinkedList());
      m_db.commit();

      Trace.timingTrace("STMT0000", "bill run table dropped: " + tableName);
    }
    catch (Exception ex) {
      log.error("Could not drop table because table does not exit: " +
                tableName + " ...continuing.");
      m_db.rollback();
    }
  }

  /**
   * Replaces each listed character with its position in invalidChars, so the host name is usable
   * in a table name. For example, "db-01.local" first becomes "db-0110local" ('.' is position 10),
   * then "db110110local" ('-' is position 11). The inserted digits are never in the list, so the
   * loop ends.
   */
  private String getHostName() {
    // this could have !,@,. and '_' in it
    String hostName = BillingManager.getHostName();
    log.debug("HostName: " + hostName);

    char[] invalidChars = new char[] {
        '!', '@', '#', '$', '%', '^', '&', '\'', ')', '(', '.', '-',
        '_', '{', '}', '~',
    };
    for (int i = 0; i < invalidChars.length; i++) {
      int idx = hostName.indexOf(invalidChars[i]);
      while (idx != -1) {
        // get the split string
        String s1 = hostName.substring(0, idx);
        String s2 = hostName.substring(idx + 1);

        // replace the character with its index
        hostName = s1 + String.valueOf(i) + s2;

        // get the next one
        idx = hostName.indexOf(invalidChars[i]);
      };
    }

    log.debug("Normalized HostName: " + hostName);
    return hostName;
  }

  private String createTableName() {
    // table name is "br" followed by the normalized host name
    String tableName = "br" + getHostName();

    log.debug("Using table name: " + tableName);
    return tableName;
  }
}
