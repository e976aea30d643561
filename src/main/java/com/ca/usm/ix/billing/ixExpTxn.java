/*
 * Imports account transactions of a single type code into billing and adjusts each transaction's
 * account balance. importFile sets up the reader, checks that Billing is installed and opens the
 * billing database. It then hands control to ixReader, which calls back importData for the records
 * it reads. Each importData call saves one transaction, adds its cost to the account's credit or
 * debit total, and commits or rolls back that record on its own.
 */
package com.ca.usm.ix.billing;

import com.ca.usm.billing.AccountManager.AccountManager;
import com.ca.usm.billing.AccountManager.Transaction;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.ix.IXException;
import com.ca.usm.ix.IXUtilReport;
import com.ca.usm.ix.ixReader;

import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class ixExpTxn extends ixActTxns {
	/**
	 * Get command line parameter information.
	 */
	public String getParamHelp(int cmd) {
		// Command 0 gets the format option text; any other command uses the parent's text.
		if (cmd == 0)
			return "[-format csv]";
		return super.getParamHelp(cmd);
	}

	protected Vector getTypes() {
		Vector types = new Vector();
		// Code 7 is the same type code that importData passes to AccountManager.newTransaction.
		types.addElement(new Integer(7));
		return types;
	}

	/**
	 * Get the field names for the import/export types.
	 */
	public Vector getFields() {
		Vector fields = new Vector();
		try {
			// The class is loaded and instantiated by reflection; if that fails, the stack trace
			// is printed and an empty field list is returned.
			Class cls = Class.forName("com.ca.usm.billing.AccountManager.ExpenseTran");
			Transaction txn = (Transaction) cls.newInstance();
			fields.addAll(txn.getExportFields());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return fields;
	}

	/**
	 * Import transaction data from specified file.
	 */
	public IXUtilReport importFile(Map props) throws IXException {
		checkParams(props);
		IDataSource db = null;
		ixReader util = null;
		try {
			util = new ixReader();
			util.initialize("IXEXP0000", props);
			util.checkInstalled("Billing");

			BillingManager.connect("");
			db = BillingManager.getBillingDB("");

			util.importFile(props, this);

			db.commit();
			util.info("Imported " + util.getCount() + " transaction(s)", true);
		} catch (Exception ex) {
			util.critical("Error importing expense transactions", ex);
			if (db != null)
				db.rollback();
			// On any failure the inherited report is cleared, so the caller gets null instead of a
			// partial report.
			report = null;
		} finally {
			util.release();
		}
		return report;
	}

	/**
	 * Callback to import transaction data.
	 */
	public void importData(ixReader util) throws Exception {
		IDataSource db = null;

		try {
			db = BillingManager.getBillingDB("");
			// The new transaction's export fields decide which columns are read from the current
			// record.
			Transaction tran = AccountManager.newTransaction(7);
			Vector fields = tran.getExportFields();
			Properties props = util.getData(fields);

			tran.importData(props);
			db.save(tran);
			String ct = null;
			// Charge type 0 adds to credit_amount and any other value adds to debit_amount; for
			// example, a cost of 25.5 with type 0 gives "update billing_account set
			// credit_amount=credit_amount+25.5 where account_no='…'".
			if (tran.getChargeType() == 0) {
				ct = " credit_amount=credit_amount+" + tran.getCost().doubleValue();
			} else {
				ct = " debit_amount=debit_amount+" + tran.getCost().doubleValue();
			}

			StringBuffer sql = new StringBuffer();
			sql.append("update billing_account set");
			sql.append(ct);
			// quotes are doubled so the imported account number stays a literal
			sql.append(" where account_no='").append(String.valueOf(tran.getAccountNo()).replace("'", "''")).append("'");
			db.executeUpdate(sql.toString());
			// The saved transaction and the balance update are committed together, and the count
			// is raised only after that commit.
			db.commit();
			util.addCount();
		} catch (Exception ex) {
			util.error("Error importing expense transaction data", ex);
			if (db != null)
				db.rollback();
		}
	}
}
