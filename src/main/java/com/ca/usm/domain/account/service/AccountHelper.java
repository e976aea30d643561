/*
 * Static entry points for account work. Listing a tenant's accounts is handed to one shared
 * AccountDao, and linking an account to a user inserts one usm_link_account_user row in its own
 * transaction.
 */
package com.ca.usm.domain.account.service;

import com.ca.usm.common.Account;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.domain.account.dao.AccountDao;

import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AccountHelper {
	
	private static final Log log = LogFactory.getLog(AccountHelper.class);
	
	private static AccountDao accountDao = new AccountDao();
	
	public static Vector<Account> getAccounts(String tenantID) {
		return accountDao.getAccounts(tenantID);
	}
	
	/**
	 * Failures are rolled back and logged, not thrown, so a caller cannot tell the link was not
	 * saved. The connection is freed only when one was obtained.
	 */
	public static void linkAccountToUser(String accountID, int type, String userId) {
		CommonDB db = null;
		try {
			db = CommonDB.getDB();
			DBObject account_user = (DBObject)db.newObject("usm_link_account_user");
			account_user.put("user_id", userId);
			account_user.put("account_id", accountID);
			account_user.put("type", type);
			db.save(account_user);
			db.commit();
		} catch (Exception e) {
			if (db != null)
				db.rollback();
			log.error("USER0022" , e);
		} finally{
			if(db != null){
				CommonDB.freeDB();
			}
		}
		
	}
}
