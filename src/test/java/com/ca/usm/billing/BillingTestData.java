package com.ca.usm.billing;

import com.ca.usm.datasource.IDataObject;
import com.ca.usm.system.WebTestSupport;

import java.util.Iterator;

/**
 * The billing tests' shared steps: a fresh seeded database, the billing runtime connected to it
 * as a tool connects, and reading back one number or text from the tables.
 */
public final class BillingTestData {

	private BillingTestData() {
	}

	public static void connect() throws Exception {
		WebTestSupport.createDatabase();
		BillingManager.connect("", BillingManager.CT_BILLINGSERVICE);
	}

	/** The first column of the first row of a query, as text ("" when there is none). */
	public static String value(String sql, Object... params) throws Exception {
		BillingDB db = BillingManager.getBillingDB();
		try {
			Iterator<?> rows = db.executeQuery(sql, params);
			if (!rows.hasNext())
				return "";
			Object v = ((IDataObject) rows.next()).values().next();
			return v == null ? "" : v.toString();
		}
		finally {
			db.commit();
		}
	}

	public static int update(String sql, Object... params) throws Exception {
		BillingDB db = BillingManager.getBillingDB();
		int n = db.executeUpdate(sql, params);
		db.commit();
		return n;
	}

	/** The debit less the credit of an account's transactions. */
	public static double balance(String accountNo) throws Exception {
		String v = value("select sum(cost * (2 * charge_type - 1)) from usm_transaction where account_no = ? and charge_type in (0, 1)", accountNo);
		return v.isEmpty() ? 0 : Double.parseDouble(v);
	}
}
