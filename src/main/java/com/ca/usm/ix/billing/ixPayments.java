/*
 * Imports and exports payment transactions together with their payment method and owning account.
 * Export filters usm_transaction rows of type 4 by the optional -for account labels and by
 * -from/-to post dates, which checkParams has already turned into Date objects. For each payment
 * it appends the method's fields, type_1 and a nested "account" domain/label pair. Import reads
 * the apply, funds and rounding rules from ix configuration into instance fields, then ixReader
 * calls importData for each record. importData resolves the account from label and domain,
 * rebuilds the payment and its method, picks statements to pay and spreads the funds over them in
 * order. On both sides, a domain that is not a known tenant is replaced by the service provider's
 * tenant ID.
 */
package com.ca.usm.ix.billing;

import com.ca.usm.billing.AccountManager.AccountManager;
import com.ca.usm.billing.AccountManager.BillingAccount;
import com.ca.usm.billing.AccountManager.CPaymentMethod;
import com.ca.usm.billing.AccountManager.PaymentTran;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.Currency;
import com.ca.usm.billing.StatementEngine.Statement;
import com.ca.usm.common.Tenant;
import com.ca.usm.common.UsmTenantDao;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.ix.IXException;
import com.ca.usm.ix.IXUtilReport;
import com.ca.usm.ix.ix;
import com.ca.usm.ix.ixPlugin;
import com.ca.usm.ix.ixReader;
import com.ca.usm.ix.ixUtil;
import com.ca.usm.ix.ixWriter;

import java.math.BigDecimal;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import wv.Date;

/**
 * Import and Export payments.
 */
public class ixPayments extends ixPlugin {
	/**
	 * Apply rules: 0 pays only the statement named by the payment; 1 also pays the same account's
	 * other statements by due date; 2 pays statements of every account returned for the payment's
	 * domain.
	 */
	public static final int RULE_STATEMENT_ONLY = 0;
	public static final int RULE_OLDEST_ACCOUNT_STATEMENTS = 1;
	public static final int RULE_OLDEST_TENANT_STATEMENTS = 2;
	/**
	 * Funds rules: under 0 the last chosen statement absorbs all remaining funds; under 1 no
	 * statement gets more than its total, and a named statement with a non-positive total is not
	 * chosen.
	 */
	public static final int RULE_FUNDS_STATEMENT = 0;
	public static final int RULE_FUNDS_PREPAY = 1;

	/**
	 * These defaults are overwritten by importFile from configuration before any importData
	 * callback runs; m_round is the number of decimals roundValue keeps.
	 */
	int m_applyRule = 0;
	int m_fundsRule = 0;
	int m_round = 6;

	/**
	 * Get command line parameter information.
	 */
	public String getParamHelp(int cmd) {
		switch (cmd) {
		case 0:
			return "[-format csv|xml]";
		case 1:
			return "[-for accounts] [-from date] [-to date]";
		default:
			return super.getParamHelp(cmd);
		}
	}

	/**
	 * The from/to strings are replaced in the map by parsed dates, so that exportFile can cast
	 * them to Date. Any parse failure prints a message and returns false without running the
	 * parent's check.
	 */
	public boolean checkParams(Map params) throws IXException {
		try {
			ixReader reader = new ixReader();
			String domain = (String) params.get("domain");
			String from = (String) params.get("from");
			String to = (String) params.get("to");
			reader.info("to = " + to);
			if (from != null) {
				reader.info(" from = " + from);
				params.put("from", parseDate(from, true, domain));

			}
			reader.info("after from");
			if (to != null) {
				params.put("to", parseDate(to, true, domain));
			}
		} catch (Throwable th) {
			System.err.println("Invalid date format!");
			return false;
		}
		return super.checkParams(params);
	}

	/**
	 * Get the field names for the import/export types.
	 */
	public Vector getFields() {
		Vector fields = super.getFields();

		PaymentTran pt = new PaymentTran();
		fields.addAll(pt.getExportFields());

		return fields;
	}

	public Vector getFormats() {
		Vector formats = super.getFormats();
		formats.addElement("XML");
		formats.addElement("CSV");
		return formats;
	}

	/**
	 * Exports payment transactions.
	 */
	public IXUtilReport exportFile(Map props) {
		IDataSource db = null;
		ixWriter util = null;
		String pdomain = null;
		try {
			util = new ixWriter();
			util.initialize("IXPAY0000", props);
			util.checkInstalled("Billing");

			BillingManager.connect("");
			db = BillingManager.getBillingDB("");

			// Example: -for A,B -from d gives "type=4 AND account_no in ('<no of A>', '<no of B>')
			// AND post_date >= <expr of d>". A label that does not resolve aborts the whole
			// export.
			StringBuffer sql = new StringBuffer("type=");
			sql.append(4);
			String accounts = (String) props.get("for");
			boolean first = true;
			if (accounts != null) {
				StringTokenizer st = new StringTokenizer(accounts, ",");
				while (st.hasMoreTokens()) {
					String label = st.nextToken();
					BillingAccount ba = BillingAccount.queryBillingAccount(db, label);
					if (ba == null)
						throw new Exception("Invalid account specified: " + label);
					if (first)
						sql.append(" AND account_no in (");
					else
						sql.append(", ");
					sql.append("'").append(String.valueOf(ba.getAccountNo()).replace("'", "''")).append("'");
					first = false;
				}
				// The parenthesis is closed only when at least one token was appended. A -for
				// value with no tokens, such as ",", leaves the account filter off.
				if (!first)
					sql.append(")");
			}
			Date date = (Date) props.get("from");
			if (date != null) {
				String date1 = db.getQueryExpr(date);
				util.info("date1 = " + date1);
				sql.append(" AND post_date >= ").append(db.getQueryExpr(date));
			}
			if ((date = (Date) props.get("to")) != null)
				sql.append(" AND post_date <= ").append(db.getQueryExpr(date));

			Iterator iter = db.queryObjects("usm_transaction", sql.toString());
			while (iter.hasNext()) {
				try {
					PaymentTran tran = (PaymentTran) iter.next();
					Vector fields = tran.getExportFields();
					Vector values = tran.getExportValues();

					// The payment method is keyed by account number and payment ID.
					Object[] keys = new Object[] {
							tran.getAccountNo(), tran.getPaymentID()
					};
					CPaymentMethod pm = (CPaymentMethod) db.getObject("usm_payment_method", keys);
					// The method's parent domain is normalised and is overwritten only when
					// getDomain returns a non-empty value.
					pdomain = getDomain(pm.getParentDomain(), util);
					if (pdomain != null && pdomain.length() > 0) {
						pm.setParentDomain(pdomain);
					}
					fields.addAll(pm.getExportFields());
					values.addAll(pm.getExportValues());
					String type = pm.getType1();
					fields.addElement("type_1");
					values.addElement(type);

					String AcctNo = pm.getAccountNo();

					// The account domain and label go out as a nested fields/values pair under
					// "account", the same name importData reads back as a Properties entry. The
					// pair is null when no account row is found.
					Vector[] acctVec = getAccountInfo(AcctNo, db, util);
					fields.addElement("account");
					values.addElement(acctVec);
					util.put(fields, values);
					util.export("payments");
					util.addCount();
				} catch (Exception ex) {
					// With stop-on-error the exception reaches the outer catch, which rolls back
					// and aborts. Otherwise the error is logged, the report is cleared, and the
					// loop moves on to the next payment.
					if (ix.isStopOnError())
						throw ex;
					util.error("Error exporting payment", ex);
					report = null;
				}
			}
			db.commit();

			// An export record is saved only when one exists for these properties; it stores the
			// count and the date range.
			DBObject exportObj = ix.getExportRecord(props);
			if (exportObj != null) {
				exportObj.put("num_records", util.getCount());
				exportObj.put("date_1", props.get("from"));
				exportObj.put("date_2", props.get("to"));
				db.save(exportObj);
				db.commit();
			}
			util.info("Exported " + util.getCount() + " payment(s)", true);
		} catch (Exception ex) {
			util.critical("Error exporting payments", ex);
			if (db != null)
				db.rollback();
			report = null;
		} finally {
			if (util != null)
				util.release();
		}
		return report;
	}

	/**
	 * Returns the given domain if it is a known tenant, otherwise the service provider's tenant ID.
	 */
	private String getDomain(String domain, ixUtil writer) {
		// A failure is logged and null is returned, because domainName is still null at that
		// point.
		String domainName = null;
		try {

			Tenant tenant = TenantHelper.getTenant(domain);
			if (tenant != null) {
				domainName = domain;
				return domainName;
			} else {
				tenant = TenantHelper.getServiceProvider();
				domainName = tenant.getTenantID();
				return domainName;
			}
		} catch (Exception e) {
			writer.error("Exception occured in ixPayments::getDomain() ==> " + e.getMessage());
		}
		return domainName;
	}

	/**
	 * Returns the domain and account label of the given account as a fields/values pair.
	 */
	private Vector[] getAccountInfo(String AcctNO, IDataSource db, ixWriter writer) throws Exception {

		// Query errors are logged rather than thrown, so the method returns null both on error and
		// when no account matches.
		Vector fields = null;
		Vector values = null;
		Vector[] vec = null;
		try {
			StringBuffer query = new StringBuffer();
			query.append("select account_label, domain from usm_billing_account where account_no = '");
			query.append(String.valueOf(AcctNO).replace("'", "''")).append("'");
			Iterator Itr = db.executeQuery(query.toString());
			if (Itr.hasNext()) {
				fields = new Vector();
				values = new Vector();
				DBObject Obj = (DBObject) Itr.next();
				fields.addElement("domain");
				values.addElement(Obj.getString("domain"));

				fields.addElement("account_label");
				values.addElement(Obj.getString("account_label"));

				vec = new Vector[2];

				vec[0] = fields;
				vec[1] = values;
			}
		} catch (Exception e) {
			writer.error("Exception occured ixPayments::getAccountNO() ==> " + e.getMessage());
		}
		return vec;
	}

	/**
	 * Reads the payment import file and imports the data.
	 * 
	 * @param props -
	 * command properties, typically from the command line.
	 * @return an IXUtilReport object which contains status information.
	 */
	public IXUtilReport importFile(Map props) throws IXException {
		checkParams(props);

		IDataSource db = null;
		ixReader util = null;
		try {
			util = new ixReader();
			util.initialize("IXPAY0000", props);
			util.checkInstalled("Billing");

			BillingManager.connect("");
			db = BillingManager.getBillingDB("");

			// A missing apply or funds property makes Integer.parseInt throw, and an out-of-range
			// value raises an exception; either aborts the whole import before any record is read.
			// Rounding is optional and otherwise stays 6.
			Properties cfg = ix.getConfig();
			if (cfg == null) {
				util.info("cfg is null.............");
			}
			String paymentRule = cfg.getProperty("ix.billing.payments.apply.rule");
			m_applyRule = Integer.parseInt(paymentRule);
			if (m_applyRule < 0 || m_applyRule > 2)
				throw new Exception("Invalid configuration: ix.billing.payments.apply.rule");

			String fundsRule = cfg.getProperty("ix.billing.payments.funds.rule");
			m_fundsRule = Integer.parseInt(fundsRule);
			if (m_fundsRule < 0 || m_fundsRule > 1)
				throw new Exception("Invalid configuration: ix.billing.payments.funds.rule");

			String rounding = cfg.getProperty("ix.billing.payments.rounding");
			if (rounding != null && rounding.length() > 0)
				m_round = Integer.parseInt(rounding);

			util.importFile(props, this);

			db.commit();
			util.info("Imported " + util.getCount() + " payment(s)", true);
		} catch (Exception ex) {
			util.critical("Error importing payments", ex);
			if (db != null)
				db.rollback();
			report = null;
		} finally {
			if (util != null)
				util.release();
		}
		return report;
	}

	/**
	 * Queries and returns the ACCOUNT_NO for the IMPORT CALL, account_label as IDENTIFIER in the caller should be from same
	 * DOMAIN
	 */
	private String getAccoutNO(Properties Prop, IDataSource db, ixReader reader) throws Exception {
		StringBuffer query = null;
		String AcctNo = null;
		try {
			query = new StringBuffer();
			String acctNo = Prop.getProperty("account_label");
			String domain = Prop.getProperty("domain");

			Tenant tenant = TenantHelper.getTenant(domain);
			if (tenant == null) {
				tenant = TenantHelper.getServiceProvider();
				domain = tenant.getTenantID();
			}
			// quotes are doubled so the imported values stay literals
			query.append("select account_no from usm_billing_account where account_label = '");
			query.append(String.valueOf(acctNo).replace("'", "''")).append("' and domain = '")
					.append(String.valueOf(domain).replace("'", "''")).append("'");
			Iterator Itr = db.executeQuery(query.toString());
			if (Itr.hasNext()) {
				DBObject Obj = (DBObject) Itr.next();
				AcctNo = Obj.getString("account_no");
			}
		} catch (Exception e) {
			reader.error("Exception occured in ixPayments::getAccountNO() ==> " + e.getMessage());
			throw e;
		}
		if (AcctNo == null)
			throw new Exception("Invalid account specified: " + Prop.getProperty("account_label"));
		return AcctNo;
	}

	/**
	 * Callback to import payment data.
	 * 
	 * @param util -
	 * transaction import utility.
	 */
	public void importData(ixReader util) throws Exception {
		IDataSource db = null;
		String newDomain = null;

		try {
			db = BillingManager.getBillingDB("");
			PaymentTran tran = new PaymentTran();
			Vector fields = tran.getExportFields();
			// The nested "account" Properties holds the label and domain. It is removed before
			// tran.importData so that only transaction columns are imported.
			Properties props = util.getData(fields);

			Properties accProp = (Properties) props.get("account");
			props.remove("account");

			String acctNO = getAccoutNO(accProp, db, util);

			tran.importData(props);
			// The number found by the lookup overrides any account number taken from the record.
			tran.setAccountNo(acctNO);

			newDomain = accProp.getProperty("domain");

			newDomain = getDomain(newDomain, util);
			tran.setDomain(newDomain);

			// The method type comes from type_1. The record is read again with the combined field
			// list so that the method's columns are included.
			CPaymentMethod pm = AccountManager.newPaymentMethod(props.getProperty("type_1"));
			fields.addAll(pm.getExportFields());
			props = util.getData(fields);
			pm.importData(props);
			pm.setAccountNo(acctNO);
			pm.setDomain(newDomain);

			String parent_domain = props.getProperty("parent_domain");
			String new_parent = getDomain(parent_domain, util);
			pm.setParentDomain(new_parent);

			// getStatement returns null for a negative ID and throws when an ID of zero or more
			// has no statement.
			Statement stmt = getStatement(db, tran.getStatementID());
			double funds = tran.getCost().doubleValue();
			// In verify-only mode the record is parsed and resolved but nothing is saved.
			if (util.isVerifyOnly()) {
				db.commit();
				return;
			}
			Vector list = new Vector();
			double total = 0;
			// A local copy lets a payment with no statement fall back from rule 0 to rule 1
			// without changing the configured field.
			int applyRule = m_applyRule;
			if (stmt == null) {
				if (applyRule == RULE_STATEMENT_ONLY)
					applyRule = RULE_OLDEST_ACCOUNT_STATEMENTS;
			} else {
				// The named statement is listed when its total is positive or the funds rule is 0.
				if (stmt.getTotalAmount() > 0 || m_fundsRule == RULE_FUNDS_STATEMENT) {
					total = roundValue(total + stmt.getTotalAmount());
					list.addElement(stmt);
				}
			}

			// More statements are fetched only while the funds exceed the listed total. For
			// example, funds of 100 with statements of 40, 50 and 30 in due-date order give totals
			// of 40, 90 and 120, so all three are listed and the loop stops.
			if (applyRule != RULE_STATEMENT_ONLY && funds > total) {
				StringBuffer sql = new StringBuffer("status=");
				sql.append(2);
				if (stmt != null)
					sql.append(" and statement_id!=").append(stmt.getStatementID());
				if (applyRule == RULE_OLDEST_ACCOUNT_STATEMENTS) {
					// quotes are doubled so the account number stays a literal
					sql.append(" and account_no='").append(String.valueOf(tran.getAccountNo()).replace("'", "''")).append("'");
				} else {
					util.info(" getdomain = " + tran.getDomain());
					Vector actIDs = new UsmTenantDao().getAccountIDs(tran.getDomain());
					boolean first = true;
					for (int i = 0; i < actIDs.size(); i++) {
						String accountNo = (String) actIDs.elementAt(i);

						if (first) {
							sql.append(" and account_no in (");
						} else {
							sql.append(", ");
						}
						sql.append("'").append(String.valueOf(accountNo).replace("'", "''")).append("'");
						first = false;
					}
					if (!first) {
						sql.append(")");
					} else {
						// When the domain returns no accounts, "1=0" makes the query match nothing
						// instead of dropping the account filter.
						sql.append(" and 1=0");
					}
				}
				sql.append(" order by due_date");

				Iterator iter = db.queryObjects("usm_statement", sql.toString());
				while (iter.hasNext() && funds > total) {
					stmt = (Statement) iter.next();
					total = roundValue(total + stmt.getTotalAmount());
					list.addElement(stmt);
				}
			}

			boolean pp = tran.getPaymentType().equalsIgnoreCase("PrePay");
			util.info("list size() == " + list.size());
			// This is read as pp || (list non-empty && (total > 0 || funds rule 0)). The method is
			// saved first so that the transaction can carry its ID.
			if (pp || (list.size() > 0) && (total > 0 || m_fundsRule == RULE_FUNDS_STATEMENT)) {
				util.info(" try to save pm ");
				if (pm != null) {
					pm.save();
					tran.setPaymentID(pm.getID());
					tran.save();
				}
			}

			Enumeration e = list.elements();
			util.info("funds = " + funds);
			// Each statement receives its rounded total while the funds exceed it; otherwise it
			// takes the rest. For example, funds of 100 and one statement of 40 pay 100 under
			// funds rule 0 but 40 under rule 1, which leaves 60 unapplied.
			while (funds > 0 && e.hasMoreElements()) {
				stmt = (Statement) e.nextElement();
				double remaining = roundValue(stmt.getTotalAmount());
				boolean applyAll = false;
				if (!e.hasMoreElements())
					applyAll = m_fundsRule == RULE_FUNDS_STATEMENT;
				String accountNo = stmt.getAccountNo();
				BillingAccount ba = (BillingAccount) db.getObject("usm_billing_account", accountNo);
				if (!applyAll && funds > remaining) {
					util.debug("Pay 1" + remaining + " to " + stmt.getStatementLabel());
					pm.applyPayment(ba, stmt, new Currency(remaining), tran.getDescription(), null, tran.getPostDate(),
										tran.getChargeType());
					funds = roundValue(funds - remaining);
				} else {
					util.debug("Pay 2" + funds + " to " + stmt.getStatementID());
					pm.applyPayment(ba, stmt, new Currency(funds), tran.getDescription(), null, tran.getPostDate(),
										tran.getChargeType());
					funds = 0;
				}
			}
			// When no statement was listed and the payment is not PrePay, the method and
			// transaction are still saved.
			if (!pp && list.size() <= 0) {

				pm.save();
				tran.setPaymentID(pm.getID());
				tran.save();
			}
			// Each record commits on its own. Failures are logged and rolled back, not rethrown.
			db.commit();
			util.addCount();
		} catch (Exception ex) {
			util.error("Error importing payments", ex);
			if (db != null)
				db.rollback();
		}
	}

	double roundValue(double v) {
		BigDecimal bd = BigDecimal.valueOf(v);
		// ROUND_UP rounds away from zero; with m_round 2, 10.001 becomes 10.01 and -10.001 becomes
		// -10.01.
		return bd.setScale(m_round, BigDecimal.ROUND_UP).doubleValue();
	}

	Statement getStatement(IDataSource db, int statementID) throws Exception {
		Statement statement = null;
		if (statementID >= 0) {
			statement = (Statement) db.getObject("usm_statement", statementID);
			if (statement == null)
				throw new Exception("Cannot find statement: " + statementID);
		}
		return statement;
	}

	@Override
	public boolean checkObjectSpecificParam(String parameterName) {
		// for, from and to are accepted on top of the parent's parameters.
		return "for".equals(parameterName) || "from".equals(parameterName) || "to".equals(parameterName) || super.checkObjectSpecificParam(parameterName);
	}
}
