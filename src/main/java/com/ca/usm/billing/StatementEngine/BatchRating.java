/*
 * Rates metered usage for one metric and one group into rated billing transactions, working
 * through the metric table in ranges of sequence numbers. run builds a catalog cache and loads
 * exchange rates, refreshes the service tables, then calls processRemovedUsage to delete
 * transactions rated under the old group number and processUsage to rate the current group.
 * processUsage counts qualifying metric rows and loads plans for the matching fiscal period. For
 * each range of 1000 sequence numbers it caches rows by account, rates each account through
 * processAccount, rateUsage and createTxn, and passes the new transactions to saveTxns, which sets
 * statement IDs on them before saving. Every step shares the one data source and commits after
 * each query or bucket.
 */
package com.ca.usm.billing.StatementEngine;

import com.ca.usm.billing.AccountManager.AccountManager;
import com.ca.usm.billing.AccountManager.RatedTran;
import com.ca.usm.billing.AccountManager.StatementTran;
import com.ca.usm.billing.AccountManager.Transaction;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.Currency;
import com.ca.usm.billing.Planning.FiscalPeriod;
import com.ca.usm.billing.Planning.PlanCache;
import com.ca.usm.billing.ServiceManager.ApplicationRateItem;
import com.ca.usm.billing.ServiceManager.CatCache;
import com.ca.usm.billing.ServiceManager.ChargeableRateItem;
import com.ca.usm.billing.ServiceManager.Offerings;
import com.ca.usm.billing.ServiceManager.RateItem;
import com.ca.usm.billing.ServiceManager.RatePlan;
import com.ca.usm.billing.ServiceManager.ServiceManager;
import com.ca.usm.billing.util.IExchangeRates;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.util.Util;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

/**
 * Instances are created only through the package-private constructor and hold the settings for one
 * rating pass; the catalog cache field is static, so it is shared by every instance and replaced
 * by each call to run.
 */
public class BatchRating
{

    private static final Log log = LogFactory
            .getLog(BatchRating.class);

    /**
     * Data source used for every query, update, save, commit and rollback; the error paths check
     * it for null before rolling back.
     */
    private IDataSource m_db = null;

    private static CatCache m_catCache = null;

    /**
     * Exchange rates fetched in run and used by createTxn to convert rate items into the account's
     * currency.
     */
    private IExchangeRates m_exchange = null;

    /**
     * Current group number: it selects metric rows by group_id, is written as the rated group of
     * new transactions, and is compared with text_2 of earlier transactions to find accounts
     * already rated.
     */
    private int m_groupNo = -1;

    /**
     * Group number whose rated transactions, matched on text_2, are deleted by the removed-usage
     * pass.
     */
    private int m_oldGroupNo = -1;

    /**
     * Metric table name, appended unquoted into every metric query, so it must be a valid table
     * identifier.
     */
    private String m_metricTable = null;

    /**
     * Metric ID, matched against text_1 of rated transactions and used to find rate items;
     * quoteLiteral escapes it wherever it enters SQL.
     */
    private String m_metricID = null;

    /**
     * Class handle loaded by name in run; createTxn tests rate items against it with isInstance
     * before casting.
     */
    private Class m_chargeableRateItem = null;

    /**
     * Configuration objects keyed by setting name; run, processAccount and createTxn read entries
     * from it.
     */
    private Hashtable m_configProps = null;

    /**
     * Both group strings are parsed with Integer.parseInt, so a null or non-numeric value throws
     * NumberFormatException here, before any database work.
     */
    BatchRating(IDataSource db, String group, String oldgroup,
            String metricTable, String metricID, Hashtable configProps)
    {
        m_db = db;
        m_groupNo = Integer.parseInt(group);
        m_oldGroupNo = Integer.parseInt(oldgroup);
        m_metricTable = metricTable;
        m_metricID = metricID;
        m_configProps = configProps;
    }

    /**
     * Returns false only when setup or the service-table refresh throws; processRemovedUsage and
     * processUsage catch, log and roll back their own failures, so run still returns true after
     * them.
     */
    public boolean run()
    {
        log.debug(">>>>>> Batch rating running...");

        try
        {
            // Catalog preloading stays off when the setting is missing, and false is passed as the
            // fallback for an unset value.
            boolean bCacheCatalog = false;
            BillingConfigObject cacheCatalog = (BillingConfigObject) m_configProps
                    .get("cache_catalog_for_rating");
            if (cacheCatalog != null)
            {
                bCacheCatalog = cacheCatalog.getValueAsBoolean(false);
            }
            log.debug("cache_catalog_for_rating: "
                    + bCacheCatalog);

            // A new cache is built on every run, even when preloading is off, so later lookups in
            // processAccount and createTxn go through a cache tied to this data source.
            m_catCache = new CatCache(m_db);
            if (bCacheCatalog)
            {
                m_catCache.cacheAll();
                m_catCache.cacheRIByMetric(12);
                m_catCache.cacheRIByOfferingMetric(12);
            }
            m_chargeableRateItem = Class
                    .forName("com.ca.usm.billing.ServiceManager.ChargeableRateItem");
            m_exchange = BillingManager.getExchangeRates();
            // refresh sm tables
            ServiceManager.refreshSmTables();
            // process removed usage
            processRemovedUsage();
            // process usage
            processUsage();
            return true;

        }
        catch (Exception ex)
        {
            // The rollback discards uncommitted work from the failing step; anything committed
            // earlier stays.
            log.error("Failed doing batch rating", ex);
            if (m_db != null)
                m_db.rollback();
            return false;
        }
    }

    /**
     * Deletes, bucket by bucket, the transactions rated for this metric under the old group number
     * whose account and service code match current metric rows with action 1, 2 or 3.
     */
    private void processRemovedUsage()
    {
        log.trace("Processing removed usage records...");

        try
        {
            int usageCount = 0;
            int totalUsage = 0;
            StringBuffer sql = new StringBuffer();

            // get num of usage records that were removed
            sql.append("select count(*) as total_usage from ").append(
                    "usm_transaction");
            // The EXISTS subquery ties each transaction to a metric row of this group by account
            // number and by service code stored in enum_2, so only rated transactions of type 6
            // for this metric and the old group are counted.
            sql.append(" t where exists (select 1 from ").append(m_metricTable);
            sql.append(" mr");
            sql.append(" where mr.group_id=").append(m_groupNo);
            sql.append(" and mr.action in ( 1,2,3 )");
            sql.append(" and mr.sequence_no >= 0");
            if (m_db.getType() == IDataSource.DB_SQLServer)
            {
                // SQL Server compares the two account columns under the database default collation
                // so that columns with different collations can be compared without a collation
                // conflict.
                sql.append(" and mr.account_no collate database_default = ")
                        .append("t.account_no ")
                        .append("collate database_default");
            }
            else
            {
                sql.append(" and mr.account_no=t.account_no");
            }
            sql.append(" and mr.service_code=t.enum_2");
            sql.append(" and t.type=").append(6);
            // quoteLiteral doubles single quotes in the metric ID; the old group number is an int
            // and needs no escaping.
            sql.append(" and t.text_1='").append(quoteLiteral(m_metricID)).append("'");
            sql.append(" and t.text_2='").append(m_oldGroupNo).append("'");
            sql.append(" )");

            Iterator iter = m_db.executeQuery(sql.toString());
            while (iter.hasNext())
            {
                DBObject result = (DBObject) iter.next();
                // The count query gives one row; if it gives none, totalUsage stays 0 and no
                // bucket is processed.
                totalUsage = result.getInteger("total_usage");
            }
            m_db.commit();
            log.debug("Total usage records to be removed: "
                    + (totalUsage == -1 ? 0 : totalUsage));

            // get num of usage records to process at a time
            int bucketSize = 1000;
            // Buckets are half-open sequence ranges because endSeq is recomputed as bucketSize
            // times the bucket number: bucket 1 is 0 to 999, bucket 2 is 1000 to 1999, bucket 3 is
            // 2000 to 2999.
            int bucketNum = 1;
            int startSeq = 0;
            int endSeq = startSeq + bucketSize;

            // The loop stops once the deleted-row total reaches the initial count; a range that
            // deletes nothing still moves on to the next range.
            while (usageCount < totalUsage)
            {
                log.debug("Processing bucket: " + bucketNum);
                usageCount += removeRatedTxns(startSeq, endSeq);
                // Committing after each bucket keeps the deletions of finished buckets if a later
                // bucket fails and is rolled back.
                m_db.commit();

                // get the next bunch of usage records to process
                bucketNum++;
                startSeq = endSeq;
                endSeq = bucketSize * bucketNum;

            } // next batch of usage records

        }
        catch (Exception ex)
        {
            // Failures are logged and rolled back here without rethrowing, so run goes on to
            // processUsage.
            log.error("CSRV0017", ex);
            if (m_db != null)
                m_db.rollback();
        }
    }

    /**
     * Returns the number of transaction rows deleted by a single statement for metric rows with
     * sequence numbers from startSeq up to but not including endSeq.
     */
    private int removeRatedTxns(int startSeq, int endSeq) throws Exception
    {
        log.debug("Removing rated transactions: " + startSeq + "-"
                + (endSeq - 1));

        int numUsageRec = 0;
        StringBuffer sql = new StringBuffer();

        // delete usage records to process
        switch (m_db.getType()) {
            // Each database gets its own way of matching rows on the pair account_no and id:
            // Ingres and SQL Server compare a string built as account, hyphen, id, while Oracle
            // compares the column pair directly.
            case IDataSource.DB_Ingres:
            {
                sql.append("delete from ").append("usm_transaction");
                sql.append(" where concat( concat(account_no, '-'), ").append(
                        "char(id) ) in (");
                sql.append(" select concat( concat(t.account_no, '-'), ")
                        .append("char(t.id) ) from ").append("usm_transaction");
                sql.append(" t");
                sql.append(", ").append(m_metricTable).append(" mr");
            }

                break;

            case IDataSource.DB_Oracle:
            {
                sql.append("delete from ").append("usm_transaction");
                sql.append(" where (account_no, id) in (");
                sql.append(" select t.account_no, t.id from ").append(
                        "usm_transaction");
                sql.append(" t");
                sql.append(", ").append(m_metricTable).append(" mr");

            }
                break;

            case IDataSource.DB_SQLServer:
            {
                sql.append("delete from ").append("usm_transaction");
                // The cast to varchar lets the numeric id be joined to the account number with the
                // + operator.
                sql.append(" where account_no + '-' + ")
                        .append("CAST(id as varchar) in (");
                sql.append(" select t.account_no + '-' + ")
                        .append("CAST(t.id as varchar) from ")
                        .append("usm_transaction");
                sql.append(" t");
                sql.append(", ").append(m_metricTable).append(" mr");
            }

        }

        // The subquery filter is appended after the database-specific head and mirrors the count
        // query in processRemovedUsage, with the sequence range added.
        sql.append(" where mr.group_id=").append(m_groupNo);
        sql.append(" and mr.action in ( 1,2,3 )");
        sql.append(" and mr.sequence_no >= ").append(startSeq);
        sql.append(" and mr.sequence_no < ").append(endSeq);
        if (m_db.getType() == IDataSource.DB_SQLServer)
        {
            sql.append(
                    " and mr.account_no collate database_default =").append(
                    "t.account_no collate database_default");
        }
        else
        {
            sql.append(" and mr.account_no=t.account_no");
        }
        sql.append(" and mr.service_code=t.enum_2");
        sql.append(" and t.type=").append(6);
        sql.append(" and t.text_1='").append(quoteLiteral(m_metricID)).append("'");
        sql.append(" and t.text_2='").append(m_oldGroupNo).append("'");
        sql.append(" )");

        // The returned row count is what processRemovedUsage adds to its running total.
        numUsageRec = m_db.executeUpdate(sql.toString());

        return numUsageRec;
    }

    /**
     * Counts metric rows of this group with action 0, 1 or 3, a non-negative sequence number and
     * an account present in usm_billing_account; cacheUsage uses the same filter with a sequence
     * range added.
     */
    private int getNumUsageToProcess() throws Exception
    {
        int numUsageRec = 0;
        StringBuffer sql = new StringBuffer();

        // get num of usage records to process
        sql.append("select count(*) as num_usage_records from ")
                .append(m_metricTable);
        sql.append(" mr, ").append("usm_billing_account");
        sql.append(" ba");
        sql.append(" where mr.group_id=").append(m_groupNo);
        sql.append(" and mr.action in ( 0,1,3 )");
        sql.append(" and mr.sequence_no>=0");
        sql.append(" and mr.account_no is not null");
        if (m_db.getType() == IDataSource.DB_SQLServer)
        {
            sql.append(
                    " and mr.account_no collate database_default = ").append(
                    "ba.account_no collate database_default");
        }
        else
        {
            sql.append(" and mr.account_no=ba.account_no");
        }
        Iterator iter = m_db.executeQuery(sql.toString());
        while (iter.hasNext())
        {
            DBObject result = (DBObject) iter.next();
            // One aggregate row is expected; with no row the count stays 0 and processUsage stops
            // early.
            numUsageRec = result.getInteger("num_usage_records");
        }

        return numUsageRec;
    }

    /**
     * Maps each account number to how many rated transactions of type 6 it already has for this
     * metric under the current group number; processUsage skips rating for any account present in
     * the map.
     */
    private Hashtable getPrevRatedActs() throws Exception
    {
        Hashtable prevRatedActs = new Hashtable();
        StringBuffer sql = new StringBuffer();

        // get txns that were previously rated for this metric/group,
        // grouping by rated account number
        sql.append("select account_no, count( id ) as num_txns from ").append(
                "usm_transaction");
        sql.append(" where type=").append(6);
        sql.append(" and text_1='").append(quoteLiteral(m_metricID)).append("'");
        sql.append(" and text_2='").append(m_groupNo).append("'");
        sql.append(" group by account_no");
        Iterator iter = m_db.executeQuery(sql.toString());
        while (iter.hasNext())
        {
            DBObject result = (DBObject) iter.next();
            String accountNo = result.getString("account_no");
            int numTxns = result.getInteger("num_txns");
            // The int count is autoboxed to Integer, the type processUsage casts map values to.
            prevRatedActs.put(accountNo, numTxns);
        }

        return prevRatedActs;
    }

    /**
     * Rates usage for the current group: counts rows, finds accounts already rated, caches plans,
     * then walks the sequence ranges, rating and saving one bucket at a time.
     */
    private void processUsage()
    {
        log.trace("Processing usage records...");
        try
        {
            int usageCount = 0;
            int numUsageRec = getNumUsageToProcess();
            m_db.commit();
            // A count of zero or less ends the pass before plans are cached, so a group with no
            // usage never needs a fiscal period.
            if (numUsageRec <= 0)
            {
                log.debug("No usage records to process.");
                return;
            }
            log.debug("Total usage records to be processed: " + numUsageRec);

            // determine if this metric/group was previously rated
            Hashtable prevRatedActs = getPrevRatedActs();
            // Testing for an empty map once lets the per-account lookup be skipped when nothing
            // was rated before.
            boolean bPrevRatedActs = (prevRatedActs.size() > 0);
            m_db.commit();

            // cache plans
            PlanCache pc = cachePlans();
            // cachePlans throws when no fiscal period matches, which ends this pass through the
            // catch below before any bucket is rated.
            m_db.commit();

            // get num of usage records to process at a time
            int bucketSize = 1000;
            // Bucket n covers sequence numbers from 1000 times (n minus 1) up to but not including
            // 1000 times n; for bucket 3 that is 2000 to 2999.
            int bucketNum = 1;
            int startSeq = 0;
            int endSeq = startSeq + bucketSize;

            // usageCount counts records. Every account, previously rated or not, adds the number
            // of records it had in this bucket.
            while (usageCount < numUsageRec)
            {
                log.debug("Processing bucket: " + bucketNum);
                // Both maps are rebuilt for each bucket: accountUsage holds the cached metric rows
                // by account, and accountTxns holds the transactions rating produced for each
                // account.
                Hashtable accountUsage = new Hashtable();
                Hashtable accountTxns = new Hashtable();

                // cache metric records
                cacheUsage(accountUsage, startSeq, endSeq);
                m_db.commit();
                log.debug("Cached usage records. Accounts: "
                        + accountUsage.size() + ", Bucket: " + bucketNum);

                // rate cached accounts
                Enumeration accounts = accountUsage.keys();
                while (accounts.hasMoreElements())
                {
                    String accountNo = (String) accounts.nextElement();
                    log.debug("Rating account: " + accountNo);
                    Vector usageRecords = (Vector) accountUsage.get(accountNo);

                    if (bPrevRatedActs)
                    {
                        Integer numTxns = (Integer) prevRatedActs.get(accountNo);
                        if (numTxns != null)
                        {
                            log
                                    .debug("Account previously rated for transaction count of: "
                                            + numTxns.intValue());
                            // A skipped account adds its record count for this bucket, not its
                            // stored transaction count.
                            usageCount += usageRecords.size();
                            usageRecords = null;
                            continue;
                        }
                    }

                    // processAccount fills txns and returns the size of usageRecords however many
                    // transactions it made, so an account whose rows match no rate item still
                    // advances usageCount.
                    Vector txns = new Vector(); // txns created through rating
                    int txnCount = processAccount(accountNo, pc, usageRecords,
                            txns);
                    usageCount += txnCount;

                    // Accounts are stored even when txns is empty, and saveTxns receives them all.
                    accountTxns.put(accountNo, txns);

                    usageRecords = null;
                }

                // save account transactions for batch
                if (accountTxns != null && accountTxns.size() > 0)
                {
                    // Saving only when some account was rated avoids the statement lookups in
                    // saveTxns for a bucket made up entirely of skipped accounts.
                    saveTxns(accountTxns);
                }

                // The bucket's transactions are committed before the next range is read, so a
                // failure in a later bucket rolls back only that bucket's uncommitted work.
                m_db.commit();

                accountUsage = null;
                accountTxns = null;
                // Dropping the per-bucket maps and asking for a collection frees cached rows and
                // transactions before the next bucket; System.gc is only a request to the JVM.
                System.gc();
                m_db.commit();

                // get the next bunch of usage records to process
                bucketNum++;
                startSeq = endSeq;
                endSeq = bucketSize * bucketNum;

            } // next batch of usage records

        }
        catch (Exception ex)
        {
            // A failure here, including a missing fiscal period, is logged and rolled back and is
            // not passed on to run.
            log.error("CSRV0017", ex);
            if (m_db != null)
                m_db.rollback();
        }

    }

    /**
     * Finds the fiscal period whose start and end dates equal the time range of this group's
     * metric rows, then builds a PlanCache from the rate definitions with cost type 4 or 5 that
     * are included in the offerings named by those rows' service codes.
     */
    private PlanCache cachePlans() throws Exception
    {
        FiscalPeriod fp = null;
        CADate start = null;
        CADate end = null;
        java.util.Set offList = new HashSet();
        StringBuffer sql = new StringBuffer();

        // get service codes and time range from mr records
        sql.append("select distinct service_code, sm_start_time, sm_end_time");
        sql.append(" from ").append(m_metricTable);
        sql.append(" where group_id=").append(m_groupNo);
        sql.append(" and action in ( 0,1,3 )");
        Iterator iter = m_db.executeQuery(sql.toString());
        m_db.commit();
        while (iter.hasNext())
        {
            DBObject result = (DBObject) iter.next();
            int oID = result.getInteger("service_code");
            Integer nOID = oID;
            offList.add(nOID);
            // Only the first row supplies the time range; later rows add only their service codes,
            // so rows with other ranges do not change which fiscal period is sought.
            if (start != null && end != null)
            {
                continue;
            }
            Date wvdate = (Date) result.get("sm_start_time");
            start = CADate.convert(wvdate);
            wvdate = (Date) result.get("sm_end_time");
            end = CADate.convert(wvdate);
        }
        if (start != null && end != null)
        {
            // get fp that has this time range
            sql.setLength(0);
            sql.append("select * from ").append("usm_fiscal_period");
            // Dates must match exactly, not overlap; each date enters the SQL through the data
            // source's getQueryExpr.
            sql.append(" where start_date=").append(m_db.getQueryExpr(start));
            sql.append(" and end_date=").append(m_db.getQueryExpr(end));
            iter = m_db.executeQuery(sql.toString());
            m_db.commit();
            if (iter.hasNext())
            {
                // Only the first matching row is used, and the cast requires the query to yield
                // FiscalPeriod objects for this table.
                fp = (FiscalPeriod) iter.next();
            }
        }
        if (fp == null)
        {
            // With no metric rows, start and end stay null, so this exception is also thrown for
            // an empty group; processUsage calls this only after counting at least one row.
            throw new Exception("Fiscal Period not found.");
        }

        // get subscribed rate items
        HashSet planSets = new HashSet();
        HashSet planIDs = new HashSet();
        sql.setLength(0);
        // Rate definitions are joined to the offering inclusion table and filtered to item type 4,
        // status 1 and cost type 4 or 5; offList is not empty here, because a fiscal period can
        // only be found after at least one metric row was read.
        sql.append("select rd.item_id, rd.enum_9 as cost_type,")
                .append(" rd.text_5 as set_code from ").append(
                        "usm_rate_definition").append(" rd, ")
                .append("usm_offering_ratedef_inclusion").append(" ord");
        sql.append(" where ord.child_id=rd.item_id");
        sql.append(" and rd.item_type=").append(4);
        sql.append(" and rd.status=").append(1);
        sql.append(" and rd.enum_9 in (").append(4).append(
                ",").append(5).append(")");
        sql.append(" and ord.parent_id in (").append(Util.collToSQL(offList))
                .append(")");
        iter = m_db.executeQuery(sql.toString());
        m_db.commit();
        while (iter.hasNext())
        {
            DBObject ri = (DBObject) iter.next();
            int ct = ri.getInteger("cost_type");
            // The cost-type test repeats the SQL filter, so every returned row adds its set code
            // and item ID.
            if (ct == 4 || ct == 5)
            {
                planSets.add(ri.getString("set_code"));
                planIDs.add(ri.get("item_id"));
            }
        }
        PlanCache pc = new PlanCache();
        // When no rate definition matches, an empty PlanCache is returned instead of null, so
        // processAccount attaches a usable object to the container.
        if (planSets.size() > 0)
        {
            pc.buildCache(m_db, fp, planSets, planIDs);
            m_db.commit();
        }
        return pc;
    }

    /**
     * Adds this bucket's metric rows, joined with billing-account columns such as currency and
     * domain, to accountUsage, one Vector per account number in query order; rows with no matching
     * billing account are dropped by the join.
     */
    private void cacheUsage(Hashtable accountUsage, int startSeq, int endSeq)
            throws Exception
    {
        log.debug("Caching usage records: " + startSeq + "-" + (endSeq - 1));

        StringBuffer sql = new StringBuffer();

        // get usage records to process
        sql
                .append(
                        "select mr.account_no,mr.service_code,mr.value,mr.group_id,mr.action,")
                .append(
                        "mr.sm_start_time,mr.sm_end_time,mr.sequence_no,ba.domain,")
                .append(
                        "ba.parent_domain,ba.currency_type_code,ba.account_label")
                .append(" from ").append(m_metricTable).append(" mr, ")
                .append("usm_billing_account");
        sql.append(" ba");
        sql.append(" where mr.group_id=").append(m_groupNo);
        sql.append(" and mr.action in ( 0,1,3 )");
        sql.append(" and mr.sequence_no >= ").append(startSeq);
        sql.append(" and mr.sequence_no < ").append(endSeq);
        sql.append(" and mr.account_no is not null");
        if (m_db.getType() == IDataSource.DB_SQLServer)
        {
            sql.append(" and mr.account_no collate database_default = ")
                    .append("ba.account_no collate database_default");
        }
        else
        {
            sql.append(" and mr.account_no=ba.account_no");
        }
        Iterator iter = m_db.executeQuery(sql.toString());
        while (iter.hasNext())
        {
            DBObject result = (DBObject) iter.next();
            String accountNo = result.getString("account_no");
            Vector usageRecords = (Vector) accountUsage.get(accountNo);
            // The first row seen for an account creates its Vector; later rows for the same
            // account are appended to it.
            if (usageRecords == null)
            {
                usageRecords = new Vector();
                accountUsage.put(accountNo, usageRecords);
            }
            usageRecords.addElement(result);
        }
    }

    /**
     * Rates every usage record of one account with one shared UsageContainer and returns the
     * number of records visited, which equals the size of usageRecords.
     */
    private int processAccount(String accountNo, PlanCache pc,
            Vector usageRecords, Vector txns) throws Exception
    { // loop through cached metric records
        if (log.isDebugEnabled())
        {
            log.trace("Inside processAccount.");
            log.debug("Usage record count: " + usageRecords.size());
        }
        // Properties set here stay fixed for the whole account; container.prepare later sets the
        // current row, offering and rate plan for each rating.
        UsageContainer container = new UsageContainer(usageRecords);
        container.setProperty("metric_table", m_metricTable);
        container.setProperty("metric_id", m_metricID);
        container.setProperty("db", m_db);
        container.setCachedProperty("planCache", pc);
        // The catalog level settings are passed as BillingConfigObject values, which are null when
        // the key is absent from the configuration.
        BillingConfigObject bco = (BillingConfigObject) m_configProps
                .get("def_catalog_lvltype");
        container.setCachedProperty("lvl_type", bco);
        bco = (BillingConfigObject) m_configProps.get("def_lvl");
        container.setCachedProperty("lvl", bco);
        int usageCount = 0;
        for (int i = 0; i < usageRecords.size(); i++)
        {
            DBObject result = (DBObject) usageRecords.elementAt(i);

            // get subscribed rate items for the metric
            Vector vRateItemIDs = null;
            int offeringID = result.getInteger("service_code");
            log.debug("Rating will look at service code: " + offeringID);
            // A service code of -1 switches the lookup to metric alone; any other value looks up
            // rate items by the pair of offering and metric.
            if (offeringID == -1)
            {
                vRateItemIDs = m_catCache
                        .getRIByMetric(m_metricID, 4);
            }
            else
            {
                vRateItemIDs = m_catCache.getRIByOfferingMetric(offeringID,
                        m_metricID, 4);
            }

            if (vRateItemIDs != null)
            {
                log.debug("Number of rate items found to use for rating: "
                        + vRateItemIDs.size());

                // loop through rate items
                for (int j = 0; j < vRateItemIDs.size(); j++)
                {
                    // get base rate item
                    DBObject temp_ri = (DBObject) vRateItemIDs.elementAt(j);
                    RateItem ri = m_catCache.getRateItem(temp_ri
                            .getInteger("item_id"));
                    // offeringID is replaced by the offering recorded on each rate-item entry, so
                    // the container gets that offering even after a metric-only lookup.
                    offeringID = temp_ri.getInteger("offering_id");
                    int ratePlanID = ri.getRatePlanID();

                    // set container properties
                    container.prepare(result, offeringID, ratePlanID);

                    // rate
                    rateUsage(ri, result, txns, container);

                }
            }
            else
            {
                log.debug("No rate items found to use for rating.");
            }

            // A record counts once whether it matched no rate item, one, or many.
            usageCount++;
            result = null;
        }
        container = null;
        return usageCount;
    }

    /**
     * Looks up the header text for the rate item's column in its rate plan and creates
     * transactions; a rate plan ID with no cached plan produces none.
     */
    private void rateUsage(RateItem ri, DBObject result, Vector txns,
            UsageContainer container) throws Exception
    {
        log.trace("Inside rateUsage.");
        RatePlan rp = m_catCache.getRatePlan(container.getRatePlanID());
        if (rp == null)
        {
            return;
        }

        Vector headers = m_catCache.getRatePlanHeaderText(rp);

        int rateItemCol = ri.getCol();
        String colText = null;
        // colText stays null when the plan has no header text or the column is past its end, and
        // createTxn then uses the invoice text alone.
        if (headers != null && rateItemCol < headers.size())
        {
            colText = (String) headers.elementAt(rateItemCol);
        }

        createTxn(ri, container, txns, colText, false, false);
    }

    /**
     * Returns the first non-empty code found on the rate item, then its rate plan, then the
     * offering, else an empty string; for example, a rate item with an empty code whose plan code
     * is set yields the plan's code.
     */
    private String getCode(RateItem ri, UsageContainer container)
            throws Exception
    {
        if (ri.getCode() != null && ri.getCode().length() != 0)
        {
            return ri.getCode();
        }
        int rpID = container.getRatePlanID();
        RatePlan rp = m_catCache.getRatePlan(rpID);
        if (rp.getCode() != null && rp.getCode().length() != 0)
        {
            return rp.getCode();
        }
        int offID = container.getOfferingID();
        Offerings off = m_catCache.getOffering(offID);
        if (off.getCode() != null && off.getCode().length() != 0)
        {
            return off.getCode();
        }
        return "";
    }

    /**
     * Builds at most one transaction for rateItem and adds it to txns, then recurses through
     * tiered rate items when the base item is tied to a rate plan; a change-to link can replace
     * the item with its successor, depending on the successor's effective setting and the usage
     * end date.
     */
    private void createTxn(RateItem rateItem, UsageContainer container,
            Vector txns, String colText, boolean indent, boolean isAssociated)
            throws Exception
    {
        log.trace("Inside createTxn.");
        RateItem baseRateItem = m_catCache.getBaseRateItem(rateItem);
        // Converting to the account's currency before any price is read makes quantities and costs
        // come out in the currency recorded on the billing account.
        baseRateItem = baseRateItem.convertToCurrency(m_exchange, container
                .getCurrencyTypeCode());

        RateItem changedRI = null;
        // An inactive item with no successor ends rating for this item, including any tiered
        // items.
        if (baseRateItem.getStatus() == 0
                && baseRateItem.getChangeToItemID() == -1)
        {
            // rate item inactive and does not apply to any other rate
            // item
            return;
        }
        if (baseRateItem.getChangeToItemID() != -1)
        {
            int itemID = baseRateItem.getChangeToItemID();
            changedRI = m_catCache.getRateItem(itemID);
            changedRI = changedRI.convertToCurrency(m_exchange, container
                    .getCurrencyTypeCode());
            // Effective 0 switches to the successor at once; 1 and 2 switch only when the usage
            // end date is on or after the successor's available date, so usage ending on that date
            // itself uses the successor; any other value keeps the base item.
            switch (changedRI.getEffective())
            {
                case 0:
                    // The recursive call resolves the successor's own base item and change-to
                    // link, so a chain of successors is followed.
                    createTxn(changedRI, container, txns, colText, indent,
                            isAssociated);
                    return;
                case 1:
                case 2:
                    Date dateAvailable = changedRI.getDateAvailable();
                    CADate changedDateAvail = CADate.convert(dateAvailable);
                    CADate tranDate = container.getEndDate();
                    if (tranDate.compareTo(changedDateAvail) >= 0)
                    { // trans on this date or more recent use changed rateitem
                        createTxn(changedRI, container, txns, colText, indent,
                                isAssociated);
                        return;
                    }
                    // trans date is older; create transaction with this
                    // rateitem
                    break;
            }
        }
        // Items not shown on the invoice produce no transaction here, but their tiered rate items
        // are still processed below.
        if (baseRateItem.isShowOnInvoice(container))
        {
            log.trace("Constructing transaction.");
            RatedTran rt = (RatedTran) AccountManager
                    .newTransaction(Transaction.TY_RATED);
            rt.setMetricID(m_metricID);
            rt.setRatedGroup(String.valueOf(m_groupNo));
            
            StatementTran tRateItem = rt;
            tRateItem.setBillingAccount(container.getAccountNo(),
                    container.getDomain(), container.getParentDomain());
            tRateItem.setCommitPhase(Transaction.CP_COMMITTED);
            // The transaction records the ID of the item passed in, while its type, text and
            // prices come from the converted base item.
            tRateItem.setRateItemID(rateItem.getItemID());
            tRateItem.setRatePlanID(container.getRatePlanID());
            tRateItem.setOfferingID(container.getOfferingID());

            // get code to link transaction to a price component
            tRateItem.setCode(getCode(rateItem, container));

            tRateItem.setRateItemType(baseRateItem.getItemType());
            String itemText = baseRateItem.getInvoiceText(container);

            if (colText == null)
            {
                log
                        .debug("Subscribed rate item's rate plan does not have a header.");
                tRateItem.setDescription(itemText);
            }
            else
            {
                log.debug("Subscribed rate item's rate plan has a header.");
                // When header and item text together exceed 1024 characters the header is dropped;
                // a 30-character header with 1000 characters of text gives 1030, so only the item
                // text is kept.
                if ((colText.length() + itemText.length()) > 1024)
                {
                    tRateItem.setDescription(itemText);
                }
                else
                {
                    tRateItem.setDescription(colText + ": " + itemText);
                }
            }
            boolean bShowInvoiceQuantity = baseRateItem
                    .isShowInvoiceQuantity(container);
            tRateItem.setShowValue(bShowInvoiceQuantity);
            tRateItem.setRateItemValue(baseRateItem
                    .getInvoiceQuantity(container));
            // Only items that are chargeable for this usage and are ChargeableRateItem instances
            // get quantity and cost; other shown items are added with description and quantity
            // display only.
            if (baseRateItem.isChargeable(container)
                    && m_chargeableRateItem.isInstance(baseRateItem))
            {
                ChargeableRateItem cri = (ChargeableRateItem) baseRateItem;
                double factor = cri.getInvoiceFactor(container);
                // Example: factor 2, invoice quantity 5 and unit cost 1.5 give qty 10 and cost 15.
                double qty = factor * cri.getInvoiceQuantity(container);
                double unitCost = cri.getInvoiceUnitCost(container);
                double cost = qty * unitCost;

                // check to exclude item from statement
                BillingConfigObject excludeItem = (BillingConfigObject) m_configProps
                        .get("exclude_statement_item");
                // Setting 1 drops items without a positive quantity, 2 drops those without a
                // positive unit cost, 3 drops them only when both are non-positive, and any other
                // value, including the fallback 0, keeps every item.
                int nExcludeItem = excludeItem.getValueAsInt(0);
                if (((nExcludeItem == 1) && (qty <= 0.0))
                        || ((nExcludeItem == 2) && (unitCost <= 0.0))
                        || ((nExcludeItem == 3) && ((qty <= 0.0) && (unitCost <= 0.0))))
                {
                    tRateItem = null;
                }
                else
                {
                    String unitCostText = cri.getInvoiceUnitCostText(container);
                    // When the rate item gives no unit-cost text, the unit cost is formatted
                    // through Currency.
                    if (unitCostText == null)
                    {
                        Currency cUnitCost = new Currency(unitCost);
                        unitCostText = cUnitCost.toString();
                    }
                    tRateItem
                            .setQuantityType(Transaction.QT_QUANTITY);
                    tRateItem.setUnitType(cri.getUnitType());
                    tRateItem.setChargeType(cri.getChargeType());
                    tRateItem.setQuantity(qty);
                    tRateItem.setUnitCost(unitCost);
                    tRateItem.setUnitCostText(unitCostText);
                    tRateItem.setCost(new Currency(cost));

                    // check billing cycle
                    int billingCycle = cri.getBillingCycle();
                    log.debug("The Billing cycle integer value of this rate item is: "+ billingCycle);

                    // Billing cycles 0 to 3 take the post, from and to dates from the usage
                    // period, posting at its end; other cycles leave those dates untouched here.
                    switch (billingCycle)
                    {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            log.debug("The Billing cycle is NA.");
                            CADate startDate = container.getStartDate();
                            CADate endDate = container.getEndDate();
                            tRateItem.setPostDate(endDate.toWvDate());
                            tRateItem.setFromDate(startDate.toWvDate());
                            tRateItem.setToDate(endDate.toWvDate());
                            break;

                        default:
                            break;
                    } // end of case
                }
            }

            // excluded items produce no transaction
            if (tRateItem != null)
            {
                // Transactions are appended in rating order, so the first one for an account may
                // supply the post date that saveTxns uses.
                txns.add(tRateItem);
            }
        }
        // Tiered items are rated even when the base item produced no transaction or was dropped by
        // the exclusion setting above.
        if (baseRateItem.isAssociatedToRatePlan())
        {
            RatePlan arp = baseRateItem.getTieredRatePlan();
            if (arp != null)
            {
                // An item with a tiered plan must be an ApplicationRateItem, or this cast throws
                // ClassCastException.
                ApplicationRateItem appri = (ApplicationRateItem) baseRateItem;
                Vector riList = appri.getTieredRateItemsForRating(container,
                        arp);
                if (riList != null && riList.size() > 0)
                {
                    processAssociatedRatePlan(arp, riList, container, txns,
                            false, true);
                }

            }
        }
    }

    /**
     * Creates transactions for each tiered rate item in order, labelling each with its column's
     * header text when the plan has headers.
     */
    private void processAssociatedRatePlan(RatePlan arp, Vector rateItems,
            UsageContainer container, Vector txns, boolean indent,
            boolean isAssociated) throws Exception
    {
        log.trace("Processing associated rate plan...");
        Vector headers = null;
        if (arp.hasHeader())
        {
            headers = m_catCache.getRatePlanHeaderText(arp);
        }
        Enumeration eRateItems = rateItems.elements();
        while (eRateItems.hasMoreElements())
        {
            RateItem rateItem = (RateItem) eRateItems.nextElement();
            int rateItemCol = rateItem.getCol();
            String colText = null;
            if (headers != null && rateItemCol < headers.size())
            {
                colText = (String) headers.elementAt(rateItemCol);
            }
            createTxn(rateItem, container, txns, colText, indent, isAssociated);
        }
    }

    /**
     * Sets statement IDs on the bucket's transactions and only then saves every transaction, so
     * the saved rows carry those IDs.
     */
    private void saveTxns(Hashtable accountTxns) throws Exception
    {
        Date postDate = null;
        StringBuffer actsql = new StringBuffer();

        Enumeration accounts = accountTxns.keys();
        while (accounts.hasMoreElements())
        {
            String accountNo = (String) accounts.nextElement();
            // get statement ID
            if (postDate == null)
            {
                // The post date comes from the first transaction of the first account, in the
                // map's key order, that has one; accounts with no transactions met before that
                // point are left out of the account list.
                Vector txns = (Vector) accountTxns.get(accountNo);
                if (txns.size() < 1)
                {
                    continue;
                }
                Transaction txn = (Transaction) txns.elementAt(0);
                if (txn == null)
                {
                    log.trace("INFO: NULL Transaction for Account:"
                            + accountNo);
                }
                else
                {
                    postDate = txn.getPostDate();
                }
            }

            if (actsql.length() != 0)
            {
                actsql.append(",");
            }
            // Account numbers are quoted with doubled single quotes and joined with commas to form
            // an IN list.
            actsql.append("'").append(quoteLiteral(accountNo)).append("'");
            // Past 2500 characters the list is sent and restarted, which bounds the size of the IN
            // clause.
            if (actsql.length() > 2500)
            {
                updateTxnStatementID(actsql.toString(), accountTxns, postDate);
                actsql.setLength(0);
            }
            // Once a post date is known, the list collected so far is sent again on each pass of
            // the loop, before any transaction is saved.
            if (postDate != null && actsql.length() > 0)
            {
                updateTxnStatementID(actsql.toString(), accountTxns, postDate);
            }
        }

        // save transactions
        accounts = accountTxns.keys();
        // Saving starts only after the statement-ID pass has finished, going account by account in
        // key order.
        while (accounts.hasMoreElements())
        {
            String accountNo = (String) accounts.nextElement();
            Vector txns = (Vector) accountTxns.get(accountNo);
            for (int i = 0; i < txns.size(); i++)
            {
                Transaction txn = (Transaction) txns.elementAt(i);
                m_db.save(txn);
                txn = null;
            }
            txns = null;
        }
    }

    /**
     * Doubles each single quote so the value can sit inside a SQL string literal: a'b becomes
     * a''b. A null value becomes the text null through String.valueOf.
     */
    private static String quoteLiteral(String value)
    {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Looks up statements of the listed accounts whose period contains postDate and whose status
     * is not 0, and sets that statement ID on every transaction of each matching account; if an
     * account matches more than one statement, the last row read wins.
     */
    private void updateTxnStatementID(String actsql, Hashtable accountTxns,
            Date postDate) throws Exception
    {
        StringBuffer sql = new StringBuffer();
        sql.append("select account_no, statement_id from ").append(
                "usm_statement");
        sql.append(" where account_no in (").append(actsql).append(")");
        sql.append(" and period_from<=").append(m_db.getQueryExpr(postDate));
        sql.append(" and period_to>=").append(m_db.getQueryExpr(postDate));
        sql.append(" and status<>").append(0);

        Iterator iter = m_db.executeQuery(sql.toString());
        while (iter.hasNext())
        {
            DBObject result = (DBObject) iter.next();
            String stmtAccountNo = result.getString("account_no");
            int statementID = result.getInteger("statement_id");

            Iterator txns = ((Vector) accountTxns.get(stmtAccountNo))
                    .iterator();
            while (txns.hasNext())
            {
                Transaction txn = (Transaction) txns.next();
                txn.setStatementID(statementID);
            }
        }
    }
}
