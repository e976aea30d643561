/*
 * Undoes the most recent billing run for a group, a business unit or listed accounts by copying
 * the affected rows into scratch tables and then reversing balances, transactions, statements,
 * subscriptions, suspensions and invoice histories from them. A run first drops leftover scratch
 * tables in cleanup, then fills rollback_accounts with one row per account and statement, then
 * builds the other scratch tables from it in prepareRollback. After that the apply steps change
 * the billing tables in a fixed order, because each step reads scratch rows that describe
 * transactions or statements an earlier or later step deletes. All SQL goes through one
 * IDataSource, and the text is chosen per database type (Ingres, Oracle or SQL Server). main
 * parses the -g and -b arguments and calls StartRollback.
 */
package com.ca.usm.billing.StatementEngine;

import com.ca.usm.billing.BillingDB;
import com.ca.usm.billing.BillingGroupObject;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.datasource.CaDBCPDataSource;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The scratch tables have fixed names in the shared schema, so every run against the same database
 * creates, reads and drops the same tables.
 */
public class Rollback
{
	private static final Log log = LogFactory.getLog(Rollback.class);

	/**
	 * Returned by StartRollback and rollBackAccount, and passed by main to System.exit as the
	 * process exit code.
	 */
	public static final int RC_SUCCESS = 0;
	/**
	 * Returned when no data source was given or when any step throws.
	 */
	public static final int RC_FAILED = 1;

	/**
	 * Set only by the constructor; every query, commit and rollback in this class goes through it.
	 */
	private IDataSource m_db = null;

	public Rollback(IDataSource db)
	{
		m_db = db;
	}

	/**
	 * Returns RC_FAILED at once for a null data source; otherwise it runs cleanup, both fetches
	 * and prepareRollback, committing after each so the scratch tables persist, then runs the
	 * apply steps and commits them with the invoice-history updates.
	 */
	public int StartRollback(String groupName, String accounts, String accountLabels, String accountDomains, String groupDomain)
	{
		if (m_db == null)
		{
			return RC_FAILED;
		}

		// A scratch table left over from an earlier run would make the next create table statement
		// fail, so all of them are dropped first.
		cleanup();

		int rc = RC_SUCCESS;

		try
		{
			// The group fetch returns without SQL when groupName is null, and the list fetch
			// returns without SQL when all three lists are null, so a caller normally supplies one
			// kind of selector.
			fetchAccounts(groupName, groupDomain);
			m_db.commit();

			fetchAccounts(accounts, accountLabels, accountDomains);
			m_db.commit();

			// Needs a filled rollback_accounts table; it sets each row's invoice history and dates
			// and derives the transaction, subscription and suspension scratch tables from it.
			prepareRollback();
			m_db.commit();

			// Balances are reversed while rollback_txns and rollback_subcredit still describe the
			// charges; rollbackTxns then deletes those charges, and statements are deleted only
			// after the remaining transactions have been detached from them.
			rollbackAccounts();

			rollbackTxns();

			rollbackStatements();

			rollbackSubscriptions();

			rollbackSuspensions();

			// Group period dates are reset through BillingGroupObject, then the newest invoice
			// history of each matching group is set to status 4.
			rollbackInvoiceGroup(groupName, groupDomain);
			rollbackInvoiceHistories(groupName, groupDomain);
			m_db.commit();

		} catch (Exception ex)
		{
			// m_db.rollback() discards only work not yet committed; the scratch tables and
			// anything committed earlier stay until the next cleanup.
			log.error("Failed to fetch accounts for rollack on group: " + groupName, ex);
			m_db.rollback();
			rc = RC_FAILED;
		}

		return rc;
	}

	/**
	 * Single-account form of the fetch: it takes the highest statement_id of that account,
	 * provided the billing account has status > 0. A null accountID returns before any table is
	 * created.
	 */
	private void fetchAccount(String accountID) throws Exception
	{
		log.trace("Fetching account for rollack:");

		String where = null;
		List<Object> subs = new ArrayList<>();
		if (accountID != null)
		{
			where = " ba.account_no = ?";
			subs.add(accountID);
		} else
		{
			log.trace("No individual account to fetch.");
			return;
		}

		StringBuffer sql = new StringBuffer();

		// SQL Server needs the table created up front
		if (m_db.getType() == IDataSource.DB_SQLServer)
		{
			createTable_SQLServer("rollback_accounts");
			sql.append("insert into rollback_accounts");
		} else
		{
			sql.append("create table rollback_accounts as");
		}

		// period_from is also copied into bill_date; the billing cycle text, the 4 and the -1
		// invoice_history_id are placeholders that prepareRollback overwrites when a matching
		// invoice history is found.
		sql.append(" select s.account_no, max(s.statement_id) as statement_id,");
		sql.append(" max(period_from) as period_from, max(period_to) as period_to,");
		sql.append(" max(period_from) as bill_date,");
		sql.append(" 'xxxxxxxxxx' as billing_cycle, 4 as billing_cycle_interval,");
		sql.append("  -1 as invoice_history_id from ");
		sql.append("usm_statement").append(" s, ");
		sql.append("usm_billing_account").append(" ba");
		sql.append(" where s.account_no=ba.account_no and ba.status>0");
		sql.append(" and ").append(where);
		sql.append(" group by s.account_no");

		// The account number is bound as a parameter rather than written into the SQL text.
		int count = m_db.executeUpdate(sql.toString(), subs);
		log.trace("rollback_account: " + count);
	}
	/**
	 * Builds a filter on name and domain with bound parameters, joining the two with " and " when
	 * both are given. For each matching group that has an invoice history it resets the period
	 * dates and saves them through the BillingDB handle, committing per group there rather than on
	 * m_db.
	 */
	public void rollbackInvoiceGroup(String groupName, String groupDomain) throws Exception 
	{
		boolean isValid=false;
		StringBuffer sql = new StringBuffer();
		List<Object> subs = new ArrayList<>();
		
		if (groupName != null && !"".equals(groupName)) {
			sql.append("name=?");
			subs.add(groupName);
			isValid = true;
		}
		if (groupDomain != null && !"".equals(groupDomain)) {
			if (isValid) {
				sql.append(" and ");
			}else {
				isValid = true;
			}
			sql.append("domain=?");
			subs.add(groupDomain);
		}
		// With neither a name nor a domain there is no filter, so the method returns instead of
		// touching every billing group.
		if(!isValid) {
			return;
		}
		BillingDB db = BillingManager.getBillingDB("");
		Iterator<?> itr = BillingGroupObject.queryBillingGroups(sql.toString(), subs);
		while (itr.hasNext()) {
			log.debug("Rolling back Billing Group object: " + groupName);
			BillingGroupObject bgo = (BillingGroupObject)itr.next();
			if(bgo.hasInvoiceHistory()) {
				bgo.setRollbackDates();
				db.save(bgo);
				db.commit();
				log.debug("Done updating group: " + bgo.getName());
			}else {
				log.debug(bgo.getName() + " has no Invoice History - Period Dates will remain the same.");
			}
		}				
	}

	/**
	 * Rolls back one account's newest statement and repeats while rollbackStatements returns true.
	 * Example: statements 7 (status 0) and 6 (status 1). Pass 1 selects 7; the delete that
	 * excludes status 0 removes nothing, so 7 is deleted anyway and true is returned. Pass 2
	 * selects 6, it is deleted by the first delete and false ends the loop. An exception returns
	 * RC_FAILED from inside the loop.
	 */
	public int rollBackAccount(String accountID, String groupID, String acntDomain)
	{
		if (m_db == null)
		{
			return RC_FAILED;
		}

		int rc = RC_SUCCESS;
		DBObject ih = null;

		boolean process = false;

		do
		{
			// Each pass rebuilds all scratch tables, because the newest remaining statement
			// changes after every deletion.
			cleanup();

			try
			{
				fetchAccount(accountID);
				m_db.commit();

				prepareRollback();
				m_db.commit();

				// Read before any statement or history is changed; rollbackInvoiceHistory uses it
				// only when rollback_accounts ends up empty.
				ih = getInvoiceHistory(groupID, acntDomain);
				m_db.commit();

				rollbackAccounts();

				rollbackTxns();

				process = rollbackStatements();

				rollbackSubscriptions();

				rollbackSuspensions();

				rollbackInvoiceHistory(ih);
				m_db.commit();

			} catch (Exception ex)
			{
				log.error("Failed to rollback account.", ex);
				m_db.rollback();
				rc = RC_FAILED;
				return rc;
			}
		} while (process);

		return rc;
	}

	/**
	 * Gives each SQL Server scratch table explicit column types, because there the rows are added
	 * with insert ... select and not with create table ... as. The inserts list no columns, so the
	 * column order here must match the select order in the callers. Any other name creates nothing
	 * but is still logged as created.
	 */
	private void createTable_SQLServer(String tableName) throws Exception
	{
		StringBuffer sql = new StringBuffer();

		if (tableName.equalsIgnoreCase("rollback_accounts"))
		{
			sql.append("create table rollback_accounts (");
			sql.append(" account_no \t\t\t   varchar (50),");
			sql.append(" statement_id             integer,");
			sql.append(" period_from              datetime,");
			sql.append(" period_to                datetime,");
			sql.append(" bill_date                datetime,");
			sql.append(" billing_cycle            varchar(20),");
			sql.append(" billing_cycle_interval   integer,");
			sql.append(" invoice_history_id       integer");
			sql.append(" )");

			m_db.executeUpdate(sql.toString());
		} else if (tableName.equalsIgnoreCase("rollback_txns"))
		{
			sql.append("create table rollback_txns (");
			sql.append(" account_no\t\t       varchar (50),");
			sql.append(" id                       integer,");
			sql.append(" statement_id             integer,");
			sql.append(" cost                     float,");
			sql.append(" charge_type              smallint");
			sql.append(" )");

			m_db.executeUpdate(sql.toString());
		} else if (tableName.equalsIgnoreCase("rollback_subcredit"))
		{
			sql.append("create table rollback_subcredit (");
			sql.append(" account_no \t\t\t   varchar (50),");
			sql.append(" id                       integer,");
			sql.append(" statement_id             integer,");
			sql.append(" cost                     float,");
			sql.append(" charge_type              smallint");
			sql.append(" )");

			m_db.executeUpdate(sql.toString());
		} else if (tableName.equalsIgnoreCase("rollback_subscriptions"))
		{
			sql.append("create table rollback_subscriptions (");
			sql.append(" account_no \t\t\t   varchar (50),");
			sql.append(" id                       integer,");
			sql.append(" lcd                      datetime");
			sql.append(" )");

			m_db.executeUpdate(sql.toString());
		} else if (tableName.equalsIgnoreCase("rollback_suspensions"))
		{
			sql.append("create table rollback_suspensions (");
			sql.append(" account_no\t\t\t   varchar (50),");
			sql.append(" domain                   varchar(50),");
			sql.append(" id                       integer,");
			sql.append(" applied_date             datetime,");
			sql.append(" suspension_instance      datetime");
			sql.append(" )");

			m_db.executeUpdate(sql.toString());
		}

		log.debug("created table: " + tableName);
	}

	/**
	 * Selects, per account, the highest statement belonging to the newest invoice history in
	 * status 1, 2 or 3 for the group, then adds the account's later statements. A null groupName
	 * returns at once; an empty one means every group in groupDomain.
	 */
	private void fetchAccounts(String groupName, String groupDomain) throws Exception
	{
		log.debug("Fetch accounts for rollback in group: " + groupName + "@" + groupDomain);

		if (groupName == null)
			return;

		StringBuffer sql = new StringBuffer();
		List<Object> subs = new LinkedList<>();

		if (m_db.getType() == IDataSource.DB_SQLServer)
		{
			createTable_SQLServer("rollback_accounts");
			sql.append("insert into rollback_accounts");
		} else
		{
			sql.append("create table rollback_accounts as");
		}

		sql.append(" select account_no, max(statement_id) as statement_id,");
		sql.append(" max(period_from) as period_from, max(period_to) as period_to,");
		sql.append(" max(period_from) as bill_date,");
		sql.append(" 'xxxxxxxxxx' as billing_cycle, 4 as billing_cycle_interval,");
		sql.append("  -1 as invoice_history_id from ");
		sql.append("usm_statement");

		// The subquery has no group by, so it yields one invoice_history_id; when all groups of a
		// domain are selected, only the statements of the single newest history among them are
		// taken.
		sql.append(" where invoice_history_id in");
		sql.append(" ( select max(invoice_history_id) from ").append("usm_invoice_history");

		sql.append(" where status in (1,2,3)");

		boolean fetchAllGroups = false;

		if (groupName != null && !"".equals(groupName))
		{
			sql.append(" and group_name= ?");
			subs.add(groupName);
		} else
		{
			fetchAllGroups = true;
		}

		if (groupDomain != null && !"".equals(groupDomain))
		{
			sql.append(" and domain = ? ");
			subs.add(groupDomain);
		}

		// Example: groupName "" and groupDomain "D" give "... and domain = ? and group_name in
		// (select group_name from usm_billing_group where domain = ? )" with the parameters [D,
		// D].
		if (fetchAllGroups)
		{
			sql.append(" and group_name in (select group_name from ");
			sql.append("usm_billing_group");
			sql.append(" where domain = ? )");

			subs.add(groupDomain);
		}

		// The closing parenthesis ends the invoice-history subquery opened before "select
		// max(invoice_history_id)".
		sql.append(" ) group by account_no");

		int count = m_db.executeUpdate(sql.toString(), subs);
		log.debug("rollback_accounts: " + count);

		// Must run after the insert above, because it joins rollback_accounts with itself to find
		// the statements after each account's selected one.
		getNewerInvoices();
	}

	/**
	 * Adds one row for each statement with status > 0 that is newer than the statement already
	 * selected for the account. Example: account A selected at statement 10, with statements 11
	 * and 12 present, ends with rows 10, 11 and 12. Later steps use min(statement_id) per account
	 * to choose the dates.
	 */
	private void getNewerInvoices() throws Exception
	{
		StringBuffer sql = new StringBuffer();

		sql.append("insert into rollback_accounts");
		sql.append(" select s.account_no, s.statement_id,");
		sql.append(" max(s.period_from) as period_from, max(s.period_to) as period_to,");
		sql.append(" max(s.period_from) as bill_date,");
		sql.append(" 'xxxxxxxxxx' as billing_cycle, 4 as billing_cycle_interval,");
		sql.append("  -1 as invoice_history_id from ");
		sql.append("usm_statement").append(" s, rollback_accounts rs where rs.account_no");

		// On SQL Server, collate DATABASE_DEFAULT makes the scratch-table column compare under the
		// database's default collation so a collation mismatch with the base table cannot fail the
		// join; the same clause recurs in later queries.
		if (m_db.getType() == IDataSource.DB_SQLServer)
			sql.append(" collate DATABASE_DEFAULT");

		sql.append("=s.account_no");
		sql.append(" and s.statement_id > rs.statement_id");
		sql.append(" and s.status>0");
		sql.append(" group by s.account_no, s.statement_id");
		int count = m_db.executeUpdate(sql.toString());
		log.debug("Newer invoices: " + count);

	}

	/**
	 * Turns each comma-separated list into an IN clause and joins the clauses with " or", so an
	 * account matching any one list is selected. Example: accounts "A1,A2" and labels "L1" give "
	 * ba.account_no in ('A1','A2') or ba.account_label in ('L1')". Unlike the group fetch, only
	 * the newest statement per account is taken.
	 */
	private void fetchAccounts(String accounts, String accountLabels, String accountDomains) throws Exception
	{
		if (log.isDebugEnabled())
		{
			log.debug("Fetch accounts for rollack:");
			log.debug("accounts: " + accounts);
			log.debug("accountLabels: " + accountLabels);
			log.debug("accountDomains: " + accountDomains);
		}

		StringBuffer where = new StringBuffer();

		if (accounts != null)
		{
			String sqlAccounts = convertToSQL(accounts);
			// Empty for the first clause present, so only the later clauses are prefixed with "
			// or".
			if (where.length() != 0)
			{
				where.append(" or");
			}
			where.append(" ba.account_no in (").append(sqlAccounts).append(")");
		}

		if (accountLabels != null)
		{
			String sqlAccounts = convertToSQL(accountLabels);
			if (where.length() != 0)
			{
				where.append(" or");
			}
			where.append(" ba.account_label in (").append(sqlAccounts).append(")");
		}

		if (accountDomains != null)
		{
			String sqlAccounts = convertToSQL(accountDomains);
			if (where.length() != 0)
			{
				where.append(" or");
			}
			where.append(" ba.domain in (").append(sqlAccounts).append(")");
		}

		// When all three lists are null, no table is created and the caller continues with
		// whatever rollback_accounts already holds.
		if (where.length() == 0)
		{
			log.debug("No individual accounts to fetch.");
			return;
		}

		StringBuffer sql = new StringBuffer();
		if (m_db.getType() == IDataSource.DB_SQLServer)
		{
			createTable_SQLServer("rollback_accounts");
			sql.append("insert into rollback_accounts");
		} else
		{
			sql.append("create table rollback_accounts as");
		}

		sql.append(" select s.account_no, max(s.statement_id) as statement_id,");
		sql.append(" max(period_from) as period_from, max(period_to) as period_to,");
		sql.append(" max(period_from) as bill_date,");
		sql.append(" 'xxxxxxxxxx' as billing_cycle, 4 as billing_cycle_interval,");
		sql.append("  -1 as invoice_history_id from ");
		sql.append("usm_statement").append(" s, ");
		sql.append("usm_billing_account").append(" ba");
		sql.append(" where s.account_no=ba.account_no and ba.status>0");
		sql.append(" and (").append(where).append(")");
		sql.append(" group by s.account_no");

		int count = m_db.executeUpdate(sql.toString());
		log.debug("rollback_accounts: " + count);
	}

	/**
	 * Splits on commas with StringTokenizer, which skips empty tokens but keeps surrounding
	 * spaces. Example: "a, b'c" yields "'a',' b''c'". An empty or comma-only input returns an
	 * empty string.
	 */
	private String convertToSQL(String strList)
	{
		StringBuffer sqlStr = new StringBuffer();

		StringTokenizer tokens = new StringTokenizer(strList, ",");

		while (tokens.hasMoreTokens())
		{
			String str = tokens.nextToken();
			if (sqlStr.length() != 0)
			{
				sqlStr.append(",");
			}

			// quotes are doubled so a value cannot end the literal
			sqlStr.append("'").append(str.replace("'", "''")).append("'");
		}

		return sqlStr.toString();
	}

	/**
	 * Works only on rollback_accounts and writes to scratch tables, committing after each
	 * statement. It sets invoice ids and dates, removes accounts with unbilled histories, and then
	 * derives the transaction, reversal, subscription and suspension tables from the remaining
	 * rows.
	 */
	private void prepareRollback() throws Exception
	{
		StringBuffer sql = new StringBuffer();
		int count = 0;

		sql.setLength(0);

		// Ingres copies each row's own statement invoice_history_id. The Oracle and SQL Server
		// form gives every row whose statement still exists the largest invoice_history_id found
		// across all statements joined with rollback_accounts.
		switch (m_db.getType())
		{
		case IDataSource.DB_Ingres:
			sql.append("update rollback_accounts r from ");
			sql.append("usm_statement").append(" s");
			sql.append(" set invoice_history_id=s.invoice_history_id");
			sql.append(" where r.statement_id=s.statement_id");
			break;

		case IDataSource.DB_Oracle:
		case IDataSource.DB_SQLServer:
			sql.append("update rollback_accounts");
			sql.append(" set invoice_history_id=");
			sql.append(" (select max(s.invoice_history_id) from ");
			sql.append("usm_statement").append(" s ");
			sql.append(", rollback_accounts r");
			sql.append(" where r.statement_id=s.statement_id)");
			sql.append(" where statement_id in (select statement_id from ");
			sql.append("usm_statement").append(")");
			break;
		}
		count = m_db.executeUpdate(sql.toString());
		m_db.commit();
		log.debug("updated rollback_accounts with invoice_history_id: " + count);

		sql.setLength(0);

		// An invoice history without a bill_date leads to its accounts being dropped from the
		// rollback; rows still holding the -1 placeholder are kept.
		sql.append("delete from rollback_accounts where");
		sql.append(" invoice_history_id in ( select invoice_history_id from ");
		sql.append("usm_invoice_history").append(" where bill_date is null )");
		count = m_db.executeUpdate(sql.toString());
		m_db.commit();
		log.debug("deleted rollbac_accounts: " + count);

		sql.setLength(0);

		// Replaces the placeholder period, bill date and cycle values with those of the matching
		// invoice history; the Oracle form uses one distinct row taken from the join across all
		// rollback_accounts rows.
		switch (m_db.getType())
		{
		case IDataSource.DB_Ingres:
			sql.append("update rollback_accounts r from ");
			sql.append("usm_invoice_history").append(" ih");
			sql.append(" set period_from=ih.period_from_date, period_to=ih.period_to_date, bill_date=ih.bill_date, billing_cycle=ih.billing_cycle, billing_cycle_interval=ih.billing_cycle_interval");
			sql.append(" where r.invoice_history_id=ih.invoice_history_id");
			break;

		case IDataSource.DB_Oracle:
			sql.append("update rollback_accounts set");
			sql.append("(period_from, period_to, bill_date,");
			sql.append("billing_cycle, billing_cycle_interval) =");
			sql.append("(select distinct ih.period_from_date, ih.period_to_date,");
			sql.append(" ih.bill_date, ih.billing_cycle, ih.billing_cycle_interval from ");
			sql.append("usm_invoice_history").append(" ih,");
			sql.append(" rollback_accounts r where r.invoice_history_id=ih.invoice_history_id)");
			break;

		case IDataSource.DB_SQLServer:
			sql.append("update rollback_accounts set");
			sql.append(" period_from=ih.period_from_date,");
			sql.append(" period_to=ih.period_to_date, ");
			sql.append(" bill_date=ih.bill_date,");
			sql.append(" billing_cycle=ih.billing_cycle, ");
			sql.append(" billing_cycle_interval=ih.billing_cycle_interval from ");
			sql.append("usm_invoice_history").append(" ih");
			sql.append(", rollback_accounts r");
			sql.append(" where r.invoice_history_id=ih.invoice_history_id");
			break;
		}
		count = m_db.executeUpdate(sql.toString());
		m_db.commit();
		log.debug("udpate rollback_accounts dates and billing cycle info: " + count);

		// Collects the transactions of types 0 to 3 with status > 0 posted to the selected
		// statements that either belong to a suspension or are not reversals; these are the
		// charges the run created.
		sql.setLength(0);
		if (m_db.getType() == IDataSource.DB_SQLServer)
		{
			createTable_SQLServer("rollback_txns");
			sql.append("insert into rollback_txns");
		} else
		{
			sql.append("create table rollback_txns as");
		}

		sql.append(" select t.account_no, t.id, t.statement_id, t.cost, t.charge_type  from ");
		sql.append("usm_transaction").append(" t, rollback_accounts r");
		sql.append(" where (t.suspension_id!=-1 or t.is_reverse=0)");
		sql.append(" and t.type in (0,1,2,3) and t.status>0 and r.account_no");

		if (m_db.getType() == IDataSource.DB_SQLServer)
			sql.append(" collate DATABASE_DEFAULT");

		sql.append("=t.account_no and t.statement_id=r.statement_id");

		count = m_db.executeUpdate(sql.toString());
		m_db.commit();
		log.debug("rollback_txns: " + count);

		// Collects the non-suspension transactions whose reverse_tran_id points at a row in
		// rollback_txns, that is, the entries that reverse those charges; it must follow
		// rollback_txns.
		sql.setLength(0);
		if (m_db.getType() == IDataSource.DB_SQLServer)
		{
			createTable_SQLServer("rollback_subcredit");
			sql.append("insert into rollback_subcredit");
		} else
		{
			sql.append("create table rollback_subcredit as");
		}

		sql.append(" select t.account_no, t.id, t.statement_id, t.cost, t.charge_type from ");
		sql.append("usm_transaction").append(" t, rollback_txns r");

		if (m_db.getType() == IDataSource.DB_SQLServer)
			sql.append(" where r.account_no collate DATABASE_DEFAULT=t.account_no and t.reverse_tran_id=r.id");
		else
			sql.append(" where r.account_no=t.account_no and t.reverse_tran_id=r.id");

		sql.append(" and t.type in (0,1,2,3) and t.status>0");
		sql.append(" and t.suspension_id=-1");

		count = m_db.executeUpdate(sql.toString());
		m_db.commit();
		log.debug("rollback_subcredit: " + count);

		// For each subscription charge (types 2 and 3) on a selected statement, keeps the
		// subscription id from enum_1 and the charge date from date_1 as the candidate last charge
		// date.
		sql.setLength(0);

		if (m_db.getType() == IDataSource.DB_SQLServer)
		{
			createTable_SQLServer("rollback_subscriptions");
			sql.append("insert into rollback_subscriptions");
		} else
		{
			sql.append("create table rollback_subscriptions as");
		}

		sql.append("   select t.account_no, t.enum_1 as id, t.date_1 as lcd from ");
		sql.append("usm_transaction").append(" t, rollback_accounts r");
		sql.append(" where t.type in (2,3) and t.status>0 and t.suspension_id=-1 and t.is_reverse=0 and r.account_no");

		if (m_db.getType() == IDataSource.DB_SQLServer)
			sql.append(" collate DATABASE_DEFAULT");

		sql.append("=t.account_no and t.statement_id=r.statement_id");

		count = m_db.executeUpdate(sql.toString());
		m_db.commit();
		log.debug("rollback_subscriptions: " + count);

		// Collects reversed suspension rows (type 2, is_reverse > 0); account_no is also copied
		// into account_label, which the Ingres path of rollbackSuspensions later replaces with the
		// billing account's label.
		sql.setLength(0);
		if (m_db.getType() == IDataSource.DB_SQLServer)
		{
			createTable_SQLServer("rollback_suspensions");
			sql.append("insert into rollback_suspensions");
		} else
		{
			sql.append("create table rollback_suspensions as");
		}

		sql.append(" select t.account_no, t.account_no as account_label, t.suspension_id as id, t.date_1 as applied_date, t.suspension_instance from ");
		sql.append("usm_transaction").append(" t, rollback_accounts r");
		sql.append(" where t.type=2 and t.status>0 and t.suspension_id!=-1");
		sql.append(" and t.is_reverse>0 and r.account_no");

		if (m_db.getType() == IDataSource.DB_SQLServer)
			sql.append(" collate DATABASE_DEFAULT");

		sql.append("=t.account_no and t.statement_id=r.statement_id");

		count = m_db.executeUpdate(sql.toString());
		m_db.commit();
		log.debug("rollback_suspensions: " + count);

		// Ingres only: pre-aggregated tables for the Ingres update ... from statements used in the
		// apply steps. Rows with charge_type 1 are summed into the *debits tables and rows with
		// charge_type 0 into the *credits tables; these are not committed here but by the caller's
		// next commit.
		if (m_db.getType() == IDataSource.DB_Ingres)
		{
			sql.setLength(0);
			sql.append("create table rollback_account_txndebits as");
			sql.append(" select account_no, sum(cost) as cost from rollback_txns");
			sql.append(" where charge_type=1");
			sql.append(" group by account_no");

			count = m_db.executeUpdate(sql.toString());
			log.debug("rollback_account_txndebits: " + count);

			sql.setLength(0);
			sql.append("create table rollback_account_txncredits as");
			sql.append(" select account_no, sum(cost) as cost from rollback_txns");
			sql.append(" where charge_type=0");
			sql.append(" group by account_no");

			count = m_db.executeUpdate(sql.toString());
			log.debug("rollback_account_txncredits: " + count);

			sql.setLength(0);
			sql.append("create table rollback_account_subdebits as");
			sql.append(" select account_no, sum(cost) as cost from rollback_subcredit");
			sql.append(" where charge_type=1");
			sql.append(" group by account_no");

			count = m_db.executeUpdate(sql.toString());
			log.debug("rollback_account_subdebits: " + count);

			sql.setLength(0);
			sql.append("create table rollback_account_subcredits as");
			sql.append(" select account_no, sum(cost) as cost from rollback_subcredit");
			sql.append(" where charge_type=0");
			sql.append(" group by account_no");

			count = m_db.executeUpdate(sql.toString());
			log.debug("rollback_account_subcredits: " + count);

			// Keeps the earliest candidate date per account and subscription, so a subscription
			// billed on several rolled-back statements resumes from its first one.
			sql.setLength(0);
			sql.append("create table rollback_subs_lcd as");
			sql.append(" select account_no, id, min(lcd) as lcd from rollback_subscriptions");
			sql.append(" group by account_no, id");

			count = m_db.executeUpdate(sql.toString());
			log.debug("rollback_subs_lcd: " + count);

			sql.setLength(0);
			sql.append("create table rollback_suspension_lcd as");
			sql.append(" select account_no, account_label, id, suspension_instance, min(applied_date) as applied_date from rollback_suspensions");
			sql.append(" group by account_no, account_label, suspension_instance, id");

			count = m_db.executeUpdate(sql.toString());
			log.debug("rollback_suspension_lcd: " + count);
		}
	}

	/**
	 * Applies the balance reversal and date reset to usm_billing_account in four updates: it
	 * subtracts rollback_txns credits from credit_amount, subtracts rollback_subcredit debits from
	 * debit_amount and subtracts rollback_subcredit credits from credit_amount. Example:
	 * credit_amount 100 with charge_type 0 rows of 30 and 20 becomes 50. It then copies the cycle
	 * dates from the oldest rolled-back statement.
	 */
	private void rollbackAccounts() throws Exception
	{
		StringBuffer sql = new StringBuffer();
		int count = 0;

		sql.setLength(0);

		switch (m_db.getType())
		{
		case IDataSource.DB_Ingres:
			sql.append("update usm_billing_account ba");
			sql.append("  from rollback_account_txncredits r");
			sql.append("  set credit_amount = ba.credit_amount-r.cost");
			sql.append("  where ba.account_no=r.account_no");
			break;

		case IDataSource.DB_Oracle:
			sql.append("update ").append("usm_billing_account");
			sql.append(" set credit_amount=");
			sql.append(" (select ba.credit_amount-sum(t.cost) from rollback_txns t,");
			sql.append("usm_billing_account").append(" ba");
			sql.append(" where ba.account_no=t.account_no and t.charge_type=0 group by ba.credit_amount)");
			sql.append(" where account_no in ( select account_no from rollback_txns where charge_type=0)");
			break;

		case IDataSource.DB_SQLServer:
			sql.append("update ").append("usm_billing_account");
			sql.append(" set credit_amount=");
			sql.append(" (select ba.credit_amount-sum(t.cost) from rollback_txns t,");
			sql.append("usm_billing_account").append(" ba");
			sql.append(" where ba.account_no collate DATABASE_DEFAULT=t.account_no and t.charge_type=0 group by ba.credit_amount)");
			sql.append(" where account_no collate DATABASE_DEFAULT in ( select account_no from rollback_txns where charge_type=0)");
			break;
		}

		count = m_db.executeUpdate(sql.toString());
		log.debug("updating usm_billing_account credit: " + count);

		sql.setLength(0);

		switch (m_db.getType())
		{
		case IDataSource.DB_Ingres:
			sql.append("update usm_billing_account ba");
			sql.append(" from rollback_account_subdebits r");
			sql.append(" set debit_amount = ba.debit_amount-r.cost");
			sql.append("  where ba.account_no=r.account_no");
			break;

		case IDataSource.DB_Oracle:
			sql.append("update ").append("usm_billing_account");
			sql.append(" set debit_amount=");
			sql.append(" (select ba.debit_amount-sum(t.cost) from rollback_subcredit t, ");
			sql.append("usm_billing_account").append(" ba");
			sql.append(" where ba.account_no=t.account_no and t.charge_type=1 group by ba.debit_amount)");
			sql.append(" where account_no in ( select account_no from rollback_subcredit where charge_type=1 )");
			break;

		case IDataSource.DB_SQLServer:
			sql.append("update ").append("usm_billing_account");
			sql.append(" set debit_amount=");
			sql.append(" (select ba.debit_amount-sum(t.cost) from rollback_subcredit t, ");
			sql.append("usm_billing_account").append(" ba");
			sql.append(" where ba.account_no collate DATABASE_DEFAULT=t.account_no and t.charge_type=1 group by ba.debit_amount)");
			sql.append(" where account_no collate DATABASE_DEFAULT in ( select account_no from rollback_subcredit where charge_type=1 )");
			break;
		}

		count = m_db.executeUpdate(sql.toString());
		log.debug("updating usm_billing_account debit: " + count);

		sql.setLength(0);

		switch (m_db.getType())
		{
		case IDataSource.DB_Ingres:
			sql.append("update usm_billing_account ba");
			sql.append(" from rollback_account_subcredits r");
			sql.append(" set credit_amount = ba.credit_amount-r.cost");
			sql.append(" where ba.account_no=r.account_no");
			break;

		case IDataSource.DB_Oracle:
			sql.append("update ").append("usm_billing_account");
			sql.append(" set credit_amount=");
			sql.append(" (select ba.credit_amount-sum(t.cost) from rollback_subcredit t,");
			sql.append("usm_billing_account").append(" ba");
			sql.append(" where ba.account_no=t.account_no and t.charge_type=0 group by ba.credit_amount)");
			sql.append(" where account_no in ( select account_no from rollback_subcredit where charge_type=0 )");
			break;

		case IDataSource.DB_SQLServer:
			sql.append("update ").append("usm_billing_account");
			sql.append(" set credit_amount=");
			sql.append(" (select ba.credit_amount-sum(t.cost) from rollback_subcredit t,");
			sql.append("usm_billing_account").append(" ba");
			sql.append(" where ba.account_no collate DATABASE_DEFAULT=t.account_no and t.charge_type=0 group by ba.credit_amount)");
			sql.append(" where account_no collate DATABASE_DEFAULT in ( select account_no from rollback_subcredit where charge_type=0 )");
			break;
		}

		count = m_db.executeUpdate(sql.toString());
		log.debug("updating usm_billing_account credit: " + count);

		sql.setLength(0);

		// min(statement_id) per account picks the oldest statement being removed. Its period_to
		// becomes billing_cycle_date, and its period_from becomes both last_invoice_date and
		// bill_date. Example: rows 10, 11 and 12 use row 10. The Oracle form trims billing_cycle
		// before writing it.
		switch (m_db.getType())
		{
		case IDataSource.DB_Ingres:
			sql.append("update usm_billing_account ba from rollback_accounts r");
			sql.append(" set billing_cycle_date=r.period_to, last_invoice_date=r.period_from, bill_date=r.period_from, billing_cycle=r.billing_cycle, billing_cycle_interval=r.billing_cycle_interval");
			sql.append(" where ba.account_no=r.account_no and r.statement_id in (select min(statement_id) from rollback_accounts group by account_no )");
			break;

		case IDataSource.DB_Oracle:
			sql.append("update ").append("usm_billing_account").append(" ba");
			sql.append(" set (billing_cycle_date, last_invoice_date,");
			sql.append(" bill_date, billing_cycle, billing_cycle_interval) =");
			sql.append(" (select distinct r.period_to, r.period_from, r.period_from, trim(r.billing_cycle),");
			sql.append(" r.billing_cycle_interval from rollback_accounts r");
			sql.append(" where ba.account_no=r.account_no and r.statement_id in (select min(statement_id) from rollback_accounts group by account_no ))");
			sql.append(" where ba.account_no in (select distinct account_no from rollback_accounts)");
			break;

		case IDataSource.DB_SQLServer:
			sql.append("update ").append("usm_billing_account");
			sql.append(" set billing_cycle_date=r.period_to, last_invoice_date=r.period_from,");
			sql.append(" bill_date=r.period_from, billing_cycle=r.billing_cycle, billing_cycle_interval=r.billing_cycle_interval ");
			sql.append(" from rollback_accounts r, ").append("usm_billing_account").append(" ba");
			sql.append(" where ba.account_no collate DATABASE_DEFAULT=r.account_no and r.statement_id in (select min(statement_id) from rollback_accounts group by account_no )");
			sql.append(" and ba.account_no collate DATABASE_DEFAULT in (select distinct account_no from rollback_accounts)");
			break;
		}

		count = m_db.executeUpdate(sql.toString());
		log.debug("updating usm_billing_account: " + count);
	}

	/**
	 * Deletes the transactions listed in rollback_txns and rollback_subcredit, matched on account
	 * and id, then sets statement_id to -1 on the remaining active transactions of the rolled-back
	 * statements. This detaches them before rollbackStatements deletes those statements.
	 */
	private void rollbackTxns() throws Exception
	{
		StringBuffer sql = new StringBuffer();
		int count = 0;

		sql.setLength(0);

		switch (m_db.getType())
		{
		// Ingres and SQL Server compare a single string built from account_no and the id; for
		// example, account "AB" with id 12 becomes "AB12". Oracle compares the pair directly.
		case IDataSource.DB_Ingres:
			sql.append("delete from usm_transaction where concat(account_no, char(id)) in");
			sql.append(" (select concat(account_no, char(id)) from rollback_txns)");
			break;

		case IDataSource.DB_Oracle:
			sql.append("delete from usm_transaction where (account_no, id) in");
			sql.append(" (select account_no, id from rollback_txns)");
			break;

		case IDataSource.DB_SQLServer:
			sql.append("delete from usm_transaction where account_no + CAST(id as varchar) collate DATABASE_DEFAULT in");
			sql.append(" (select account_no + CAST(id as varchar) from rollback_txns)");
			break;
		}

		count = m_db.executeUpdate(sql.toString());
		log.debug("deleted transactions: " + count);

		sql.setLength(0);

		switch (m_db.getType())
		{
		case IDataSource.DB_Ingres:
			sql.append("delete from usm_transaction where concat(account_no, char(id)) in");
			sql.append(" (select concat(account_no, char(id)) from rollback_subcredit)");
			break;

		case IDataSource.DB_Oracle:
			sql.append("delete from usm_transaction where (account_no, id) in");
			sql.append(" (select account_no, id from rollback_subcredit)");
			break;

		case IDataSource.DB_SQLServer:
			sql.append("delete from usm_transaction where account_no + CAST(id as varchar) collate DATABASE_DEFAULT in");
			sql.append(" (select account_no + CAST(id as varchar) from rollback_subcredit)");
			break;
		}

		count = m_db.executeUpdate(sql.toString());
		log.debug("deleted transactions: " + count);

		sql.setLength(0);

		switch (m_db.getType())
		{
		case IDataSource.DB_Ingres:
			sql.append("update usm_transaction set statement_id=-1");
			sql.append(" where status>0 and concat(account_no, char(statement_id)) in");
			sql.append(" (select concat(account_no, char(statement_id)) from rollback_accounts)");
			break;

		case IDataSource.DB_Oracle:
			sql.append("update usm_transaction set statement_id=-1");
			sql.append(" where status>0 and (account_no, statement_id) in");
			sql.append(" (select account_no, statement_id from rollback_accounts)");
			break;

		case IDataSource.DB_SQLServer:
			sql.append("update usm_transaction set statement_id=-1");
			sql.append(" where status>0 and account_no + CAST(statement_id as varchar) collate DATABASE_DEFAULT in");
			sql.append(" (select account_no + CAST(statement_id as varchar) from rollback_accounts)");
			break;
		}

		count = m_db.executeUpdate(sql.toString());
		log.debug("updated transactions: " + count);
	}

	// Deletes the non-open statements; when none were deleted, deletes all and reports true
	private boolean rollbackStatements() throws Exception
	{
		StringBuffer sql = new StringBuffer();

		boolean isDeleted = false;

		sql.setLength(0);
		sql.append("delete from ").append("usm_statement");
		sql.append(" where statement_id in");
		sql.append(" (select distinct statement_id from rollback_accounts)");

		// The first delete skips statements with status 0. Example: rollback_accounts holds
		// statements 10 and 11, with 10 at status 0: only 11 is deleted, count is 1, and false is
		// returned.
		int count = m_db.executeUpdate(sql + " and status!=" + 0);
		log.debug("updated statements: " + count);

		// Only when every selected statement had status 0 does the unfiltered delete run, and the
		// true result makes rollBackAccount go back one more statement.
		if (count == 0)
		{
			isDeleted = true;
			m_db.executeUpdate(sql.toString());
		}

		return isDeleted;
	}

	/**
	 * Updates usm_subscription_detail in three steps. It first makes every candidate date in
	 * rollback_subscriptions the minimum for its account and subscription, skipped on Ingres
	 * because rollback_subs_lcd already holds that minimum. It then writes last_charge_date and
	 * tiered_last_date, and then sets charge and status.
	 */
	private void rollbackSubscriptions() throws Exception
	{
		StringBuffer sql = new StringBuffer();
		int count = 0;

		boolean bRun = true;

		sql.setLength(0);

		switch (m_db.getType())
		{
		case IDataSource.DB_Ingres:

			bRun = false;
			break;

		case IDataSource.DB_Oracle:
			sql.append("update rollback_subscriptions rs");
			sql.append(" set lcd =");
			sql.append(" (select min(lcd) from rollback_subscriptions rs1");
			sql.append(" where rs.account_no=rs1.account_no and rs.id=rs1.id)");
			sql.append(" where (account_no, id) in ");
			sql.append(" (select account_no, id from rollback_subscriptions)");
			break;

		case IDataSource.DB_SQLServer:
			sql.append("update rollback_subscriptions");
			sql.append(" set lcd =");
			sql.append(" (select min(lcd) from rollback_subscriptions rs1");
			sql.append(" where rs.account_no=rs1.account_no and rs.id=rs1.id)");
			sql.append(" from rollback_subscriptions rs where account_no + CAST( id as varchar ) collate DATABASE_DEFAULT in");
			sql.append(" (select account_no + CAST( id as varchar ) from rollback_subscriptions)");
			break;
		}

		if (bRun)
		{
			count = m_db.executeUpdate(sql.toString());
			log.debug("updated rollback_subscriptions: " + count);
		}

		sql.setLength(0);

		switch (m_db.getType())
		{
		case IDataSource.DB_Ingres:
			sql.append("update usm_subscription_detail sd");
			sql.append(" from rollback_subs_lcd rs");
			sql.append(" last_charge_date = rs.lcd,");
			sql.append(" tiered_last_date = rs.lcd");
			sql.append(" where sd.account_no=rs.account_no and sd.id=rs.id");
			break;

		// The Oracle and SQL Server forms match usm_subscription_detail to the scratch rows by
		// subscription id only and write the minimum date found for that id.
		case IDataSource.DB_Oracle:
			sql.append("update ").append("usm_subscription_detail").append(" sd");
			sql.append(" set (last_charge_date, tiered_last_date) = ");
			sql.append(" (select min(lcd), min(lcd) from rollback_subscriptions rs");
			sql.append(" where sd.id=rs.id) ");
			sql.append(" where sd.id in (select distinct id from rollback_subscriptions)");
			break;

		case IDataSource.DB_SQLServer:
			sql.append("update ").append("usm_subscription_detail");
			sql.append(" set last_charge_date =");
			sql.append(" (select min(lcd) from rollback_subscriptions rs");
			sql.append(" where sd.id=rs.id),");
			sql.append(" tiered_last_date =");
			sql.append(" (select min(lcd) from rollback_subscriptions rs");
			sql.append(" where sd.id=rs.id) from ");
			sql.append("usm_subscription_detail").append(" sd");
			sql.append(" where sd.id in (select distinct id from rollback_subscriptions)");
			break;
		}

		// The next update marks the rolled-back subscriptions charge=1 and status=2 when their
		// rollback period ends on or before unsubscribed_date or they have none.
		count = m_db.executeUpdate(sql.toString());

		// The Ingres form joins rollback_subs_lcd and sets the two dates again together with
		// charge and status.
		sql.setLength(0);
		switch (m_db.getType())
		{
		case IDataSource.DB_Ingres:
			sql.append("update usm_subscription_detail sd");
			sql.append(" from rollback_subs_lcd rs");
			sql.append(" set charge=1,");
			sql.append(" last_charge_date = rs.lcd,");
			sql.append(" tiered_last_date = rs.lcd, status=2");
			sql.append(" where sd.account_no=rs.account_no and sd.id=rs.id");
			break;

		case IDataSource.DB_Oracle:
			sql.append("update ").append("usm_subscription_detail").append(" sd");
			sql.append(" set (charge, status) = (select 1, 2 from dual)");
			sql.append(" where exists ");
			sql.append(" (select 1, 2 from ");
			sql.append(" rollback_accounts ra ");
			sql.append(" where sd.id in (select distinct id from rollback_subscriptions) ");
			sql.append(" and ra.account_no = sd.account_no and (ra.period_to <= sd.unsubscribed_date or sd.unsubscribed_date is null)) ");
			break;

		case IDataSource.DB_SQLServer:
			sql.append("update ").append("usm_subscription_detail");
			sql.append(" set charge=1, status = 2 from ");
			sql.append("usm_subscription_detail").append(" sd,");
			sql.append(" rollback_accounts ra ");
			sql.append(" where sd.id in (select distinct id from rollback_subscriptions) ");
			sql.append(" and ra.account_no = sd.account_no collate DATABASE_DEFAULT and (ra.period_to <= sd.unsubscribed_date or sd.unsubscribed_date is null) ");
			break;
		}

		count = m_db.executeUpdate(sql.toString());
		log.debug("updated usm_subscription_detail: " + count);
	}

	/**
	 * Restores suspensions in usm_subscription_mgmt: it aligns the suspension scratch rows with
	 * the billing accounts, reduces applied_date to its minimum per account and suspension
	 * (skipped on Ingres, whose rollback_suspension_lcd is already reduced), then sets enum_4 to 0
	 * and date_3 to that earliest date.
	 */
	private void rollbackSuspensions() throws Exception
	{
		StringBuffer sql = new StringBuffer();
		int count = 0;

		sql.setLength(0);
		switch (m_db.getType())
		{
		// On Ingres the account_label copied from account_no is replaced with the billing
		// account's label, so the final update can match sm.label against it.
		case IDataSource.DB_Ingres:
			sql.append("update rollback_suspension_lcd rs from ");
			sql.append("usm_billing_account").append(" ba");
			sql.append(" set account_label = ba.account_label");
			sql.append(" where rs.account_no=ba.account_no");
			break;

		case IDataSource.DB_Oracle:
			sql.append("update rollback_suspensions");
			sql.append(" set account_no =");
			sql.append(" (select distinct rs.account_no from rollback_suspensions rs, ");
			sql.append("usm_billing_account").append(" ba");
			sql.append(" where ba.account_no=rs.account_no)");
			break;

		case IDataSource.DB_SQLServer:
			sql.append("update rollback_suspensions");
			sql.append(" set account_no =");
			sql.append(" (select distinct rs.account_no from rollback_suspensions rs, ");
			sql.append("usm_billing_account").append(" ba");
			sql.append(" where ba.account_no collate DATABASE_DEFAULT=rs.account_no)");
			break;
		}

		count = m_db.executeUpdate(sql.toString());
		log.debug("updated rollback_suspensions: " + count);

		sql.setLength(0);

		boolean bRun = true;

		switch (m_db.getType())
		{
		case IDataSource.DB_Ingres:

			bRun = false;
			break;

		case IDataSource.DB_Oracle:
			sql.append("update rollback_suspensions rs");
			sql.append(" set applied_date =");
			sql.append(" (select min(rs1.applied_date) from rollback_suspensions rs1");
			sql.append(" where rs.account_no=rs1.account_no and rs.id=rs1.id)");
			sql.append(" where (account_no, id) in");
			sql.append(" (select account_no, id from rollback_suspensions)");
			break;

		case IDataSource.DB_SQLServer:
			sql.append("update rollback_suspensions");
			sql.append(" set applied_date =");
			sql.append(" (select min(rs1.applied_date) from rollback_suspensions rs1,");
			sql.append(" rollback_suspensions rs where rs.account_no collate DATABASE_DEFAULT=rs1.account_no and rs.id=rs1.id)");
			sql.append(" where account_no + CAST( id as varchar ) in");
			sql.append(" (select account_no + CAST( id as varchar ) from rollback_suspensions)");
			break;
		}

		if (bRun)
		{
			count = m_db.executeUpdate(sql.toString());
			log.debug("updated rollback_suspensions: " + count);
		}

		sql.setLength(0);

		// Ingres and Oracle match rows on the label and on date_1 against the suspension instance.
		// SQL Server matches on the label concatenated with the date_1 text against account_no
		// concatenated with the instance text, and takes date_3 from the rows of the same domain
		// and instance.
		switch (m_db.getType())
		{
		case IDataSource.DB_Ingres:
			sql.append("update usm_subscription_mgmt sm");
			sql.append(" from rollback_suspension_lcd rs");
			sql.append(" set enum_4=0,");
			sql.append(" date_3 = rs.applied_date");
			sql.append(" where sm.label=rs.account_label and sm.date_1=rs.suspension_instance");
			break;

		case IDataSource.DB_Oracle:
			sql.append("update ").append("usm_subscription_mgmt");
			sql.append(" set (enum_4, date_3) = (select 0, min(applied_date)");
			sql.append(" from rollback_suspensions rs, ");
			sql.append("usm_subscription_mgmt").append(" sm");
			sql.append(" where sm.date_1=rs.suspension_instance and sm.label=rs.account_label)");
			break;

		case IDataSource.DB_SQLServer:
			sql.append("update ").append("usm_subscription_mgmt");
			sql.append(" set enum_4=0,");
			sql.append(" date_3=(select min(applied_date) from rollback_suspensions rs where sm.domain collate DATABASE_DEFAULT=rs.domain and sm.date_1=rs.suspension_instance)");
			sql.append(" from ").append("usm_subscription_mgmt").append(" sm");
			sql.append(" where sm.label + CAST( sm.date_1 as varchar ) collate DATABASE_DEFAULT in ( select distinct (account_no + CAST( suspension_instance as varchar )) from rollback_suspensions)");
			break;
		}

		count = m_db.executeUpdate(sql.toString());
		log.debug("updated usm_subscription_mgmt: " + count);
	}

	/**
	 * Returns the newest invoice history in status 1, 2 or 3 for the group, with quotes doubled in
	 * the literals. The parent_domain filter applies to the outer query, so if the newest history
	 * has a different parent domain the result is null. A null parentDomain is written as the text
	 * "null" by String.valueOf.
	 */
	private DBObject getInvoiceHistory(String groupID, String parentDomain) throws Exception
	{
		if (groupID == null)
			return null;

		StringBuffer sql = new StringBuffer();

		sql.append("select * from ").append("usm_invoice_history");
		sql.append(" where invoice_history_id in");
		sql.append(" ( select max(invoice_history_id) from ").append("usm_invoice_history");
		sql.append(" where status in (1,2,3) and group_name='").append(groupID.replace("'", "''")).append("')");
		sql.append(" and parent_domain='").append(String.valueOf(parentDomain).replace("'", "''")).append("'");

		Iterator<?> i = m_db.executeQuery(sql.toString());

		DBObject ih = null;

		// Any row count works; the last row read is kept, and null is returned when there is none.
		while (i.hasNext())
		{
			ih = (DBObject) i.next();
		}

		return ih;
	}

	/**
	 * Returns the invoice histories not in status 4 (the status this class gives rolled-back
	 * histories) for the group and/or domain. Example: group "O'Brien" and domain "D" give
	 * "status<>4 and group_name='O''Brien' and domain='D'". It returns null when both are null or
	 * empty, so it never queries every history.
	 */
	public Iterator<?> getInvoiceHistories(String groupName, String domain) throws Exception
	{
		StringBuffer sql = new StringBuffer();
		boolean isValid = false;
		sql.append("status<>").append(4);
		if (groupName != null && !"".equals(groupName))
		{
			sql.append(" and group_name='").append(groupName.replace("'", "''")).append("'");
			isValid = true;
		}
		if (domain != null && !"".equals(domain))
		{
			if (!isValid)
			{
				isValid = true;
			}

			sql.append(" and domain='").append(domain.replace("'", "''")).append("'");
		}
		if (!isValid)
		{
			return null;
		}

		return m_db.queryObjects("usm_invoice_history", sql.toString());
	}

	/**
	 * Looks up the billing groups matching the name and/or domain, then for each sets its highest
	 * invoice_history_id row for that name and domain to status 4, whatever that row's current
	 * status, committing after each group. No rollback_date is written here.
	 */
	private void rollbackInvoiceHistories(String groupName, String domain) throws Exception
	{
		StringBuffer sql = new StringBuffer();
		List<Object> subs = new ArrayList<>();

		boolean isValid = false;

		if (groupName != null && !"".equals(groupName))
		{
			sql.append("name=?");
			subs.add(groupName);
			isValid = true;
		}

		if (domain != null && !"".equals(domain))
		{
			if (isValid)
			{
				sql.append(" and ");
			}
			sql.append("domain=?");
			subs.add(domain);

		}

		Iterator<?> itr = BillingGroupObject.queryBillingGroups(sql.toString(), subs);
		sql.setLength(0);
		sql.append("update ").append("usm_invoice_history");
		sql.append(" set status=").append(4);

		sql.append(" where invoice_history_id = (select max(invoice_history_id) from ");
		sql.append("usm_invoice_history").append(" where");

		while (itr.hasNext())
		{
			BillingGroupObject bgo = (BillingGroupObject) itr.next();

			String where = " group_name=? and domain=?)";
			List<Object> params = new ArrayList<>();
			params.add(bgo.getName());
			params.add(bgo.getDomain());

			// The full statement reads "update usm_invoice_history set status=4 where
			// invoice_history_id = (select max(invoice_history_id) from usm_invoice_history where
			// group_name=? and domain=?)".
			m_db.executeUpdate(sql + where, params);
			m_db.commit();
		}
	}

	/**
	 * Marks invoice histories as rolled back with status 4 and today's GMT date, converted to SQL
	 * by getQueryExpr. It uses the passed history only when rollback_accounts has no rows, for
	 * example after prepareRollback removed every account; otherwise it marks every history
	 * referenced by rollback_accounts.
	 */
	private void rollbackInvoiceHistory(DBObject ih) throws Exception
	{
		CADate gmtToday = CADate.getGMT();

		StringBuffer sql = new StringBuffer();
		int count = 0;

		sql.setLength(0);
		sql.append("select count(*) as cnt from rollback_accounts");

		Iterator<?> i = m_db.executeQuery(sql.toString());

		// count(*) returns one row, so count holds the number of scratch rows when the loop ends.
		while (i.hasNext())
		{
			DBObject obj = (DBObject) i.next();
			count = obj.getInteger("cnt");
		}

		if (count == 0 && ih != null)
		{
			sql.setLength(0);
			sql.append("update ").append("usm_invoice_history");
			sql.append(" set status=4,");
			sql.append(" rollback_date=").append(m_db.getQueryExpr(gmtToday));
			sql.append(" where invoice_history_id=").append(ih.getInteger("invoice_history_id"));

			count = m_db.executeUpdate(sql.toString());
		} else
		{
			sql.setLength(0);
			sql.append("update ").append("usm_invoice_history");
			sql.append(" set status=4,");
			sql.append(" rollback_date=").append(m_db.getQueryExpr(gmtToday));
			sql.append(" where invoice_history_id in ( select distinct invoice_history_id from rollback_accounts )");

			count = m_db.executeUpdate(sql.toString());
		}

		log.debug("updated usm_invoice_history: " + count);
	}

	/**
	 * Drops every scratch table, each in its own try, so a table that does not exist only logs an
	 * error and the remaining drops still run. The rollback after a failure clears the failed
	 * statement before the next drop; the Ingres-only summary tables are dropped only when the
	 * type check succeeds.
	 */
	private void cleanup()
	{
		try
		{
			m_db.executeUpdate("drop table rollback_accounts");
			m_db.commit();
		} catch (Exception ex)
		{
			log.error("Could not drop rolback table: rollback_accounts ...continuing.");
			m_db.rollback();
		}
		try
		{
			m_db.executeUpdate("drop table rollback_txns");
			m_db.commit();
		} catch (Exception ex)
		{
			log.error("Could not drop rolback table: rollback_txns ...continuing.");
			m_db.rollback();
		}
		try
		{
			m_db.executeUpdate("drop table rollback_subcredit");
			m_db.commit();
		} catch (Exception ex)
		{
			log.error("Could not drop rolback table: rollback_subcredit ...continuing.");
			m_db.rollback();
		}

		try
		{
			m_db.executeUpdate("drop table rollback_subscriptions");
			m_db.commit();
		} catch (Exception ex)
		{
			log.error("Could not drop rolback table: rollback_subscriptions ...continuing.");
			m_db.rollback();
		}
		try
		{
			m_db.executeUpdate("drop table rollback_suspensions");
			m_db.commit();
		} catch (Exception ex)
		{
			log.error("Could not drop rolback table: rollback_suspensions ...continuing.");
			m_db.rollback();
		}
		try
		{
			if (m_db.getType() == IDataSource.DB_Ingres)
			{
				try
				{
					m_db.executeUpdate("drop table rollback_account_txndebits");
					m_db.commit();
				} catch (Exception ex)
				{
					log.error("Could not drop rolback table: rollback_account_txndebits ...continuing.");
					m_db.rollback();
				}
				try
				{
					m_db.executeUpdate("drop table rollback_account_txncredits");
					m_db.commit();
				} catch (Exception ex)
				{
					log.error("Could not drop rolback table: rollback_account_txncredits ...continuing.");
					m_db.rollback();
				}
				try
				{
					m_db.executeUpdate("drop table rollback_account_subdebits");
					m_db.commit();
				} catch (Exception ex)
				{
					log.error("Could not drop rolback table: rollback_account_subdebits ...continuing.");
					m_db.rollback();
				}
				try
				{
					m_db.executeUpdate("drop table rollback_account_subcredits");
					m_db.commit();
				} catch (Exception ex)
				{
					log.error("Could not drop rolback table: rollback_account_subcredits ...continuing.");
					m_db.rollback();
				}
				try
				{
					m_db.executeUpdate("drop table rollback_subs_lcd");
					m_db.commit();
				} catch (Exception ex)
				{
					log.error("Could not drop rolback table: rollback_subs_lcd ...continuing.");
					m_db.rollback();
				}
				try
				{
					m_db.executeUpdate("drop table rollback_suspension_lcd");
					m_db.commit();
				} catch (Exception ex)
				{
					log.error("Could not drop rolback table: rollback_suspension_lcd ...continuing.");
					m_db.rollback();
				}
			}
		} catch (Exception ex)
		{
			log.error("Could not get db type for dropping ingres tables ...continuing.");
			m_db.rollback();
		}

	}

	/**
	 * Command-line entry point: "-g" takes every following word up to "-b" as the group name, and
	 * "-b" takes all remaining words as the business unit. Example: "-g North Region -b Unit A"
	 * gives groupName "North Region" and groupDomain "Unit A". Any other first argument, a flag
	 * without words, or no flag at all prints the syntax and exits with 1.
	 */
	public static void main(String[] argv)
	{
		log.trace("Launching rollback utility...");

		String groupName = "";
		String groupDomain = "";
		boolean validCmd = false;

		for (int i = 0; i < argv.length; i++)
		{
			String arg = argv[i];
			if (arg.equals("-g"))
			{
				while (((i + 1) < argv.length) && (!argv[i + 1].equals("-b")))
				{
					groupName = groupName + argv[++i] + " ";
				}
				if (groupName != null && groupName.length() > 0)
				{
					groupName = groupName.trim();
					validCmd = true;
				} else
				{
					log.debug("You must specify at least one group.");
					printSyntax();
					System.exit(1);
				}
			} else if (arg.equals("-b"))
			{

				// The inner loop advances i past the end of argv, so the outer loop ends after
				// "-b"; arguments after it can never be read as flags.
				i++;
				while (i < argv.length)
				{
					groupDomain = groupDomain + argv[i++] + " ";
				}

				if (groupDomain != null && groupDomain.length() > 0)
				{
					groupDomain = groupDomain.trim();
					validCmd = true;
				} else
				{
					log.debug("You must specify at least one business unit.");
					printSyntax();
					System.exit(1);
				}
			} else
			{
				printSyntax();
				System.exit(1);
			}
		}

		if (!validCmd)
		{
			log.debug("Invalid Command, please try again.");
			printSyntax();
			System.exit(1);
		}

		IDataSource db = null;

		try
		{
			db = new CaDBCPDataSource();
			// Connects to the "billingdb" source; a failure exits with 1 after rolling back if the
			// object was created.
			db.connect("billingdb", "");
		} catch (Exception ex)
		{
			log.info("Exception occured connecting to data source or starting logging");
			ex.printStackTrace();

			if (db != null)
				db.rollback();

			System.exit(1);
		}

		int rc = RC_SUCCESS;
		Rollback rb = new Rollback(db);

		// groupName starts as "" and is never set to null, so this branch always runs; with only
		// "-b" given, the empty name makes the group fetch select every group in that business
		// unit.
		if (groupName != null)
		{
			String accounts = null;
			String accountLabels = null;
			String accountDomains = null;

			rc = rb.StartRollback(groupName, accounts, accountLabels, accountDomains, groupDomain);
		}

		db.disconnect();

		// The RC_* code from StartRollback becomes the process exit status.
		System.exit(rc);
	}

	/**
	 * Writes the usage text through the logger at info level rather than to standard output.
	 */
	private static void printSyntax()
	{
		log.info("");
		log.info("Syntax:");
		log.info("rollback -g groupName -b businessUnit");
		log.info("");
		log.info("where groupName is the name of a group.");
		log.info("where businessUnit is the business unit id");
		log.info("");
		log.info("ex: rollback -g InternationalAccounts -b ForwardInc");
		log.info("");
		log.info("This example will rollback all accounts that are a part of the group InternationalAccounts in the business unit ForwardInc");
		log.info("");
	}
}
