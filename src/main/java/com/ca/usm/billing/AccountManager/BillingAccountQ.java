/*
 * Lists the billing accounts of a tenant domain, each with a computed balance, filtered by status,
 * opened-date range and balance range taken from a variables table. queryBillingAccounts checks
 * that the tenant exists and parses the filters. It asks chkForAggregating whether any aggregating
 * accounts (aggregate=2) are in scope, and if so has buildTree seed an AggTree and a totals map
 * with those accounts. It then runs a grouped transaction query that sums debits and credits per
 * account into totals and pushes each row into the tree, whose AggAct nodes add incoming sums to
 * aggregating accounts. A second query lists the accounts, and isValid filters each one against
 * its balance from totals, with buildWhere supplying the shared filter clause for both queries.
 */
package com.ca.usm.billing.AccountManager;

import com.ca.usm.billing.util.AggData;
import com.ca.usm.billing.util.AggTree;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.reporting.ReportDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

public class BillingAccountQ {
	private static final Log log = LogFactory.getLog(BillingAccountQ.class);

	public BillingAccountQ() {
	}

	/**
	 * Returns one row per account with its account columns plus a balance column; path is removed.
	 * DOMAIN must name an existing tenant. STATUS, INC_CHILD_DOMAINS, START_BALANCE and
	 * END_BALANCE are numeric strings, and a non-numeric value throws NumberFormatException.
	 * TIMEZONE is a TimeZone object. START_DATE and END_DATE are MM/dd/yyyy strings with an
	 * optional time. DISPLAY_FIELDS is read only when db is a ReportDB.
	 */
	public ArrayList<DBObject> queryBillingAccounts(IDataSource db, Hashtable<?, ?> vars) throws Exception
	{
		if (log.isDebugEnabled())
		{
			log.debug("In BillingAccountQ.queryBillingAccounts()...");
			log.debug("Variables: " + vars.toString());
		}
		
		ArrayList<DBObject> rows = new ArrayList<DBObject>();

		String domain = (String) vars.get("DOMAIN");

		if(!TenantHelper.isTenantExist(domain))
		{
			throw new Exception("Tenant doesn\u2019t exist");
		}
		
		// The value -1 means no status filter; buildWhere and isValid both skip the status test
		// for it.
		int status = -1;

		if (vars.get("STATUS") != null)
		{
			status = Integer.parseInt((String) vars.get("STATUS"));
		}

		// 0 limits the query to accounts whose domain column equals DOMAIN. 1 widens it to every
		// account whose domain path is DOMAIN's path or lies below it.
		int inc_child_domains = 0;

		if (vars.get("INC_CHILD_DOMAINS") != null)
		{
			inc_child_domains = Integer.parseInt((String) vars.get("INC_CHILD_DOMAINS"));
		}

		// Dates are read in the caller's time zone, or in GMT when TIMEZONE is absent, and are
		// converted to GMT before being compared with opened_date.
		TimeZone tz = (TimeZone)vars.get("TIMEZONE");
		CADate start = null;
		String start_date = (String) vars.get("START_DATE");

		if (start_date != null && start_date.length() != 0)
		{
			start = parseDate(start_date, tz).toGMT();
		}

		CADate end = null;
		String end_date = (String) vars.get("END_DATE");

		if (end_date != null && end_date.length() != 0)
		{
			end = parseDate(end_date, tz).toGMT();
		}

		// sbv and ebv matter only when their strings are non-empty. isValid checks the strings
		// again, so the 0.0 default never acts as a bound.
		double sbv = 0.0;
		String start_balance = (String) vars.get("START_BALANCE");

		if (start_balance != null && start_balance.length() != 0)
			sbv = Double.parseDouble(start_balance);

		double ebv = 0.0;
		String end_balance = (String) vars.get("END_BALANCE");

		if (end_balance != null && end_balance.length() != 0)
			ebv = Double.parseDouble(end_balance);

		String domainPath = AccountManager.getDomainPath(domain);
		log.debug("domainPath: " + domainPath);
		boolean aggActs = chkForAggregating(db, domainPath, domain, inc_child_domains);

		// Aggregating accounts need their descendants' transactions, so when any exist the
		// transaction query is widened to the whole subtree even if the caller asked for one
		// domain.
		if (aggActs && inc_child_domains == 0)
			inc_child_domains = 1;

		db.commit();
		HashMap<String, DBObject> totals = new HashMap<String, DBObject>();
		AggTree aggTree = null;

		// This must run before the transaction loop below. It puts zeroed entries for aggregating
		// accounts into totals, and the loop's check keeps those entries instead of replacing
		// them.
		if (aggActs)
			aggTree = buildTree(db, domainPath, totals); // Build Agg Tree and totals - debit and credit values per account

		// Query usm_billing_account and usm_transaction tables.
		StringBuffer sql = new StringBuffer();
		sql.append("select ba.account_no, ba.aggregate, ba.account_type, a.path, ");
		// buildWhere limits charge_type to 0 and 1, so each cost lands in exactly one column. With
		// type 1, debit gets cost*1 and credit gets cost*0. With type 0, debit gets 0 and credit
		// gets cost*((0-1)*-1) = cost. For example, a 50 with type 1 and a 20 with type 0 give
		// debit 50 and credit 20.
		sql.append("sum( cost * charge_type ) as debit, sum( cost * ((charge_type-1)*-1)) as credit from ");
		sql.append("usm_billing_account").append(" ba, ");
		sql.append("usm_account_domain").append(" a, ");
		sql.append("usm_transaction").append(" t");
		sql.append(buildWhere(db, inc_child_domains, aggActs, true, domainPath, domain, status, start, end));
		sql.append(" group by ba.account_no, ba.aggregate, ba.account_type, a.path");
		Iterator<?> iter = db.executeQuery(sql.toString());
		db.commit();

		while (iter.hasNext())
		{
			DBObject obj = (DBObject) iter.next();

			if (obj.getInteger("account_type") == 2) {
				obj.put("debit", new Double(0.0));
				obj.put("credit", new Double(0.0));
			}

			String accountNo = obj.getString("account_no");

			// Only the first object seen for an account is stored. For an aggregating account, the
			// entry that buildTree put into totals is therefore kept rather than replaced by this
			// row's own sums.
			if (totals.get(accountNo) == null)
				totals.put(accountNo, obj);

			// Every transaction row, whether from an aggregating account or not, goes into the
			// tree under its domain path so that its sums can reach aggregating accounts.
			if (aggActs) {
				String path = obj.getString("path");
				AggData data = new AggAct(obj);
				aggTree.update(path, data);
			}
		}

		//  Query usm_billing_account table.
		if (vars.get("INC_CHILD_DOMAINS") != null)
			inc_child_domains = Integer.parseInt((String) vars.get("INC_CHILD_DOMAINS"));

		// When the caller supplied INC_CHILD_DOMAINS, the statement just above restores it, so the
		// account list uses the caller's scope even though totals were gathered over the subtree.
		// Without that key, the forced value 1 stays.
		sql.setLength(0);
		sql
				.append("select ba.account_no, ba.account_label, ba.opened_date, ba.status, ba.account_type, ba.aggregate, ba.billing_cycle, ");
		sql
				.append("ba.billing_cycle_interval, ba.last_invoice_date, ba.billing_cycle_date, ba.invoice_sent_date, a.path from ");
		sql.append("usm_billing_account").append(" ba, ");
		sql.append("usm_account_domain").append(" a");
		// Uses the same filter clause as the transaction query but without the usm_transaction
		// join, so accounts with no transactions are listed too.
		sql.append(buildWhere(db, inc_child_domains, aggActs, false, domainPath, domain, status, start, end));

		if (db instanceof ReportDB) {

			ReportDB rdb = (ReportDB) db;
			// A ReportDB requires a DISPLAY_FIELDS Vector in vars. "*" is appended to the caller's
			// own Vector, so reusing the same Vector across calls keeps adding it.
			Vector displayFields = (Vector) vars.get("DISPLAY_FIELDS");
			displayFields.addElement("*");
			rdb.setDisplayFields(displayFields);
			iter = rdb.executeQuery(sql.toString());

		} else {
			iter = db.executeQuery(sql.toString());
		}

		db.commit();

		while (iter.hasNext()) {
			DBObject rObj = (DBObject) iter.next();

			double debit = 0.0;
			double credit = 0.0;
			String accountNo = rObj.getString("account_no");
			DBObject obj = totals.get(accountNo);

			// An account with no totals entry keeps debit and credit at 0.0 and so gets a balance
			// of 0.
			if (obj != null) {
				debit = obj.getDouble("debit", 0.0);
				credit = obj.getDouble("credit", 0.0);
			}

			// The balance is debit minus credit; for example, debit 120 and credit 50 give 70.
			double balance = debit - credit;
			boolean valid = isValid(rObj, aggActs, status, start, end, start_balance, end_balance, sbv, ebv,
					balance);

			if (valid) {
				// path was needed only for the tree and is dropped before the row is returned.
				rObj.remove("path");
				rObj.put("balance", new Double(balance));
				rows.add(rObj);
			}
		}

		return rows;
	}

	/**
	 * Doubles each single quote so the value can sit inside a '...' SQL literal; for example, a'b
	 * becomes a''b. null is returned unchanged.
	 */
	private static String quoteLiteral(String value) {
		if (value == null) {
			return null;
		}

		return value.replace("'", "''");
	}

	/**
	 * Date values are converted directly, and tz is not passed for them. Other objects are parsed
	 * from their toString text, and empty text gives null.
	 */
	private CADate parseDate(Object v, TimeZone tz) throws Exception {
		if (v == null) {
			return null;
		}

		if (v instanceof Date) {
			return CADate.convert((Date)v);
		}

		String strDate = v.toString();

		if (strDate.length() == 0)
			return null;

		// Date-only input gets midnight appended
		if (strDate.length() <= 11)
			strDate += " 00:00:00";

		if (tz == null) tz = CADate.GMT;

		// The pattern needs a time part. A 10-character MM/dd/yyyy value has " 00:00:00" appended
		// just above, so it parses as midnight in tz.
		return new CADate(strDate, "MM/dd/yyyy HH:mm:ss", tz);
	}

	/**
	 * Returns true when at least one in-scope account has aggregate=2 and account_type 0 or 1. An
	 * inc_child_domains of 0 scopes by the domain column; any other value scopes by the path
	 * subtree.
	 */
	private boolean chkForAggregating(IDataSource db, String domainPath, String domain,
			int inc_child_domains) throws Exception {
		log.trace("In chkForAggregating...");

		boolean doAggregating = false;

		StringBuffer sql = new StringBuffer();

		if (inc_child_domains == 0) {
			sql.append("select count(*) as cnt from ").append("usm_billing_account");
			sql.append(" where domain='").append(quoteLiteral(domain)).append("'");
		} else {
			sql.append("select count(*) as cnt from ");
			sql.append("usm_billing_account").append(" ba, ");
			sql.append("usm_account_domain").append(" a");
			// The two LIKE patterns match the path itself and anything below it. For path /x/y,
			// both /x/y and /x/y/z match, but /x/yz does not.
			sql.append(" where (a.path like '").append(quoteLiteral(domainPath)).append("/%' or a.path like '").append(
					quoteLiteral(domainPath)).append("')");
			sql.append(" and a.account_no=ba.account_no");
		}

		sql.append(" and aggregate=").append(2);
		sql.append(" and account_type in (").append(0).append(",")
				.append(1).append(")");

		Iterator<?> iter = db.executeQuery(sql.toString());

		while (iter.hasNext()) {
			DBObject obj = (DBObject) iter.next();

			if (obj.getInteger("cnt") > 0)
				doAggregating = true;
		}

		log.trace("Aggregating: " + doAggregating);

		return doAggregating;
	}

	/**
	 * Only an inc_child_domains of 1 selects the subtree; 0 and every other value filter on
	 * ba.domain. When txns is true, the clause adds the usm_transaction join and limits
	 * charge_type to 0 and 1, the two values the debit and credit expressions split into one
	 * column each.
	 */
	private String buildWhere(IDataSource db, int inc_child_domains, boolean aggActs, boolean txns,
			String domainPath, String domain, int status, CADate start, CADate end) throws Exception {
		log.trace("In buildWhere...");

		StringBuffer sql = new StringBuffer();

		if (inc_child_domains == 1) {
			sql.append(" where (a.path like '").append(quoteLiteral(domainPath)).append("/%' or a.path like '").append(
					quoteLiteral(domainPath)).append("')");
			sql.append(" and a.account_no=ba.account_no");
		} else {
			sql.append(" where ba.domain='").append(quoteLiteral(domain)).append("'");
			sql.append(" and a.account_no=ba.account_no");
		}

		// When aggregating, the status and opened-date filters are left out of SQL so that
		// excluded accounts still feed their sums into the tree. isValid then applies those
		// filters to the listed rows.
		if (!aggActs) {
			if (status != -1)
				sql.append(" and ba.status=").append(status);

			if (start != null)
				sql.append(" and ba.opened_date >= ").append(db.getQueryExpr(start));

			if (end != null)
				sql.append(" and ba.opened_date <= ").append(db.getQueryExpr(end));
		}

		if (txns) {
			sql.append(" and ba.account_type in (").append(0).append(",")
					.append(1).append(")");
			sql.append(" and ba.account_no=t.account_no");
			sql.append(" and t.charge_type in (").append(0).append(",").append(
					1).append(")");
		}

		return sql.toString();
	}

	/**
	 * The balance bounds are inclusive. When aggregating, the opened-date bounds are also inclusive,
	 * so an account opened exactly at start or end is kept.
	 */
	private boolean isValid(DBObject rObj, boolean aggActs, int status, CADate start_date, CADate end_date,
			String start_balance, String end_balance, double sbv, double ebv, double balance) {

		// For example, START_BALANCE 10 and END_BALANCE 100 keep balances from 10 through 100 and
		// drop 150. An empty or absent string turns that bound off.
		if (start_balance != null && start_balance.length() != 0)
			if (balance < sbv)
				return false;

		if (end_balance != null && end_balance.length() != 0)
			if (balance > ebv)
				return false;

		// Status and date filters were already applied in SQL when not aggregating
		if (!aggActs)
			return true;

		int rStatus = rObj.getInteger("status");

		if (status != -1)
			if (rStatus != status)
				return false;

		if (start_date != null) {
			// opened_date is read as a Date and converted before it is compared with the GMT
			// bounds.
			CADate date = CADate.convert((Date)rObj.get("opened_date"));
			if (date.compareTo(start_date) < 0) {
				return false;
			}
		}

		if (end_date != null) {
			CADate date = CADate.convert((Date) rObj.get("opened_date"));
			if (date.compareTo(end_date) > 0) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Seeds totals and the tree with every aggregating account of type 0 or 1 in the subtree. Each
	 * starts at debit 0.0 and credit 0.0 from the query and is keyed by account_no in totals and
	 * by path in the tree; any earlier totals entry for that account is overwritten.
	 */
	private AggTree buildTree(IDataSource db, String domainPath, HashMap<String, DBObject> totals)
			throws Exception {
		log.trace("In buildTree...");

		AggTree tree = new AggTree();
		StringBuffer sql = new StringBuffer();
		sql.append("select a.*, ba.aggregate, 0.0 as debit, 0.0 as credit from ");
		sql.append("usm_account_domain").append(" a, ");
		sql.append("usm_billing_account").append(" ba");
		sql.append(" where (a.path like '").append(quoteLiteral(domainPath)).append("/%' or a.path like '").append(
				quoteLiteral(domainPath)).append("')");
		sql.append(" and a.account_no=ba.account_no");
		sql.append(" and ba.aggregate=").append(2);
		sql.append(" and ba.account_type in (").append(0).append(",")
				.append(1).append(")");
		Iterator<?> i = db.executeQuery(sql.toString());
		db.commit();

		while (i.hasNext())
		{
			DBObject obj = (DBObject) i.next();
			String accountNo = obj.getString("account_no");
			totals.put(accountNo, obj);
			String path = obj.getString("path");
			AggData data = new AggAct(obj);
			tree.put(path, data);
		}

		return tree;
	}

	/**
	 * Tree payload keyed by account_no that accumulates debit and credit into the row it was built
	 * from.
	 */
	private class AggAct extends AggData
	{

        public AggAct(DBObject obj) {
			super(obj);
		}

		@Override
		public String getKey() {
			return m_obj.getString("account_no");
		}

		@Override
		public void onUpdate(AggData updateData)
		{
			// Sums are added only when this account aggregates (aggregate 2) and the incoming
			// row's aggregate is non-zero. For example, an aggregating account at 0/0 given a row
			// with aggregate 1, debit 40 and credit 10 becomes 40/10, while a row with aggregate 0
			// adds nothing.
			if (m_obj.getInteger("aggregate") == 2 && 
					updateData.getData().getInteger("aggregate") != 0)
			{
				double debit = m_obj.getDouble("debit") + updateData.getData().getDouble("debit");
				double credit = m_obj.getDouble("credit") + updateData.getData().getDouble("credit");
				m_obj.put("debit", new Double(debit));
				m_obj.put("credit", new Double(credit));
			}
		}
	}
}
