/*
 * Reads billing account numbers and stamps each with its tenant's currency type code, as a
 * command-line job or through the sync method. main parses the flags, connects to the billing data
 * source and hands it to an instance whose setters hold the reset flag and the bucket size. sync
 * first collects the account numbers and commits that read. It then visits each account, resolves
 * its tenant and writes the code back with an UPDATE, committing every bucket-size updates and
 * once more at the end.
 */
package com.ca.usm.billing.util;

import com.ca.usm.common.Account;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CaDBCPDataSource;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.tenant.service.TenantHelper;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SyncCurrency
{

	private static final Log log = LogFactory.getLog(SyncCurrency.class);
	private static final int RC_SUCCESS = 0;
	private static final int RC_FAILED = 1;

	private IDataSource m_db = null;
	private boolean m_bReset = false;
	/**
	 * Number of updates between commits; main overrides it from the -b flag.
	 */
	private int m_bucketSize = 100;

   	public static void main( String[] args ) {

   		log.trace("Executing SyncCurrency.");

   		boolean reset = false;
   		int bucketSize = 100;

   		// -r is matched case-insensitively, and any argument starting with -h prints the syntax
   		// and exits 0. -b with no digits keeps 100, so -b250 sets 250. Any other argument exits 1.
   		for( int i = 0; i < args.length; i++ ) {
   			String arg = args[i];
   			if( arg.equalsIgnoreCase("-r") ) {
   				reset = true;
   			} else if( arg.startsWith("-b") ) {
   				if( arg.length() > 2 ) {
   					String bucket = arg.substring(2);
   					// Text after -b that is not an integer throws NumberFormatException out of
   					// main.
   					bucketSize = Integer.parseInt(bucket);
   				}
   			} else if( arg.startsWith("-h") ) {
				printSyntax();
  				System.exit(0);
			} else {
   				printSyntax();
   				System.exit(1);
   			}
   		}

   		IDataSource db = null;
   		try {
   			db = new CaDBCPDataSource();
   			// If connecting fails, the handler below rolls back only when the data source object
   			// was created, then exits with status 1.
   			db.connect("billingdb", "");
   		}
		catch (Exception ex) {
   			log.error("Exception occured connecting to data source or starting logging");
   			ex.printStackTrace();
			if (db != null)
			{
				db.rollback();
			}
   			System.exit(1);
   		}

   		SyncCurrency sc = new SyncCurrency(db);
   		sc.setReset(reset);
   		sc.setBucketSize(bucketSize);
   		// The process exit status is the value sync returns: 0 on success, 1 on failure.
   		int rc = sc.sync();
   		db.disconnect();
   		System.exit(rc);
   	}

   	public static void printSyntax() {
   		log.debug("Syntax: ");
   		log.debug("syncCurrency [-r] [-bXXX]");
   		log.debug("ex: syncCurrency -r -b100");

   	}

   	public SyncCurrency(IDataSource db) {
   		m_db = db;
   	}

   	public void setReset(boolean bReset) {
   		m_bReset = bReset;
   	}

   	public void setBucketSize(int bucketSize) {
   		m_bucketSize = bucketSize;
   	}

   	/**
   	 * Errors from reading the account list or from a commit are caught here, rolled back and
   	 * turned into RC_FAILED. Errors on a single account are caught inside updateAccounts instead.
   	 */
   	public int sync() {
   		log.trace("inside sync...");

   		int rc = RC_SUCCESS;
   		try {
   			Vector<String> accounts = getAccounts();
   			updateAccounts(accounts);

   			log.trace("Completed syncing currency succesfully.");
   		}
		catch (Exception ex) {
   			if (m_db != null) {
   			    m_db.rollback();
   			}

   			log.error("SYNCCURR", ex);
   			rc = RC_FAILED;
   		}

   		return rc;
   	}

   	private Vector<String> getAccounts() throws Exception {
   		log.trace("Getting billing accounts...");

   		Vector<String> accounts = new Vector<String>();

   		StringBuffer sql = new StringBuffer();
   		// With reset, every billing account is selected. Without it, only rows whose currency or
   		// currency_symbol is empty or null are selected.
   		if (m_bReset) {
   			sql.append("select account_no from ");
   			sql.append("usm_billing_account");
   		}
		else {
   			sql.append("select account_no from ");
   			sql.append("usm_billing_account");
   			sql.append(" where currency='' or currency is null or currency_symbol='' or currency_symbol is null");
   		}

   		Iterator<?> iter = m_db.executeQuery(sql.toString());
   		while (iter.hasNext()) {
   			DBObject obj = (DBObject) iter.next();
   			accounts.addElement(obj.getString("account_no"));
   		}

   		log.debug("Number of accounts to update: " + accounts.size());
   		// The read is committed before any update starts, so the updates run in transactions of
   		// their own.
   		m_db.commit();

   		return accounts;
   	}

   	private void updateAccounts(Vector<String> Accounts) throws Exception
   	{
		log.trace("inside updateAccounts");

   		// count is the number of updates in the current bucket and totalCount is the running
   		// position used in the log. With bucket size 100, the 100th account reaches count 100 and
   		// commits; count then goes 0→1 and the 200th account commits next. A bucket size of 0 or
   		// less commits after every account.
   		int count = 1;
   		int totalCount = count;
   		Enumeration<String> e = Accounts.elements();
   		while (e.hasMoreElements()) 
   		{
   			String accountNo = e.nextElement();
   			log.debug("[" + totalCount + "] Processing: " + accountNo);

   			try
   			{
                Account accObj = Account.getAccount(accountNo);
                
                String tenantID = accObj.getTenantID();
                Tenant tenantObj = TenantHelper.getTenant(tenantID);
                String currencyTypeCode = tenantObj.getCurrencyTypeCode();
                // A tenant without a code writes an empty string rather than SQL NULL.
                if (currencyTypeCode == null) 
                    currencyTypeCode = "";

                StringBuffer sql = new StringBuffer();

                // values are embedded as SQL string literals, so single quotes are doubled
                sql.append("update ");
                sql.append("usm_billing_account");
                sql.append(" set");
                sql.append(" currency_type_code='").append(currencyTypeCode.replace("'", "''")).append("'");
                sql.append(" where account_no='").append(String.valueOf(accountNo).replace("'", "''")).append("'");
                m_db.executeUpdate(sql.toString());
   			}
	   		catch (Exception ex)
            {
				// A failed lookup or update is only logged; the loop continues and the account
				// still counts toward the bucket.
				log.warn("Exception occured in updateAccounts : " + ex.getMessage());
            }

            // commit in buckets of m_bucketSize updates
            if (count >= m_bucketSize) {
   				m_db.commit();
   				count = 0;
   			}

            count++;
   			totalCount++;
   		}

		// Commits the last partial bucket; with an empty list it is the only commit.
		m_db.commit();
   	}

}
