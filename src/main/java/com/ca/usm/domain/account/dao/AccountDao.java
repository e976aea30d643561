/*
 * Loads every usm_account row for one tenant inside a transaction. It commits after the read and
 * rolls back on any error, which is logged rather than thrown to the caller.
 */
package com.ca.usm.domain.account.dao;

import com.ca.usm.common.Account;
import com.ca.usm.datasource.CommonDB;

import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AccountDao {
	
	private static final Log log = LogFactory.getLog(AccountDao.class);
	
	private static final String GET_ACCOUNTS_BY_TENANT_ID_QRY = 
			"select * from usm_account where tenant_id = ?";
	
	@SuppressWarnings("unchecked")
	public Vector<Account> getAccounts(String tenantID) {
		Vector<Account> retQry = new Vector<Account>();

		CommonDB db = null;
		try {
			db = CommonDB.getDB();
			Iterator<Account> iter = (Iterator<Account>) (Iterator<?>) db.executeQuery(GET_ACCOUNTS_BY_TENANT_ID_QRY, tenantID);
			while (iter.hasNext()) {
				retQry.add(iter.next());
			}
			db.commit();
		} catch (Exception e) {
			if (db != null)
				db.rollback();
			log.error("TENANT0022" , e);
		}

		// Empty when the query fails before any row is read; rows added before a failure partway
		// through the read stay in the returned vector.
		return retQry;
	}
	
}
