/*
 * Builds the header entries of a content vector for one tenant and account, and gathers a domain's
 * billing configuration. Each addContentHeader variant appends the tenant, then the matching
 * account if the caller may see it, then that account's billing account, in that order. It records
 * each of them in instance fields that the getters read back afterward, so the getters and the two
 * flags are meaningful only after a header call on the same instance. The two static helpers are
 * independent: one collects four billing configuration groups for a domain, the other picks the
 * domain whose configuration applies.
 */
package com.ca.usm.billing.ContentEngine;

import com.ca.usm.billing.AccountManager.BillingAccount;
import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.common.Account;
import com.ca.usm.common.Tenant;
import com.ca.usm.contentInterface.ContentInfo;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.user.LoggedInUser;

import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ContentHelper {
	private static final Log log = LogFactory.getLog(ContentHelper.class);

	/**
	 * Set only when a billing account was found and appended to the content vector.
	 */
	private boolean m_bCompleteHeader = false;
	/**
	 * Set when the billing account lookup returned nothing, or in addContentHeader1 also when no
	 * account number was resolved; addContentHeader leaves it false when no account matches.
	 */
	private boolean m_bBillingFailure = false;
	private Tenant m_tenantObj = null;
	private BillingAccount m_billingAccount = null;
	private String m_accountNo = null;
	private ContentInfo m_info = null;

	public ContentHelper() {

	}

	/**
	 * The info object must carry the logged-in user at parameter 2; without info the account
	 * queries are not narrowed to the user's linked accounts.
	 */
	public ContentHelper(ContentInfo info) {
		m_info= info;
	}

	public String getAccountNoFromHeader() {
		return m_accountNo;
	}

	public Tenant getTenantObjectFromHeader() {
		return m_tenantObj;
	}

	public BillingAccount getBillingAccountFromHeader() {
		return m_billingAccount;
	}

	public boolean isCompleteHeader() {
		return m_bCompleteHeader;
	}

	public boolean failedOnBillingInfo() {
		return m_bBillingFailure;
	}

	/**
	 * Appends the tenant, then one visible account, then its billing account. An accountNo that is
	 * null, empty or "-1" means no account filter, so every active account of the tenant matches
	 * and the last one iterated is used.
	 */
	public void addContentHeader(IDataSource db, Vector content, String tenantID, String accountNo ) throws Exception {
		m_tenantObj = TenantHelper.getTenant(tenantID);
		content.addElement(m_tenantObj);

		LoggedInUser userObj = null;
		if (m_info != null) {
			userObj = (LoggedInUser) m_info.getParameter(2);
			// Admins get no user filter, so the query below is not limited to linked accounts.
			if (userObj.isAdmin()) {//admin, it can see all accounts
				 userObj = null;
			}
		}

		Iterator accountIter = null;

		Vector aProps = new Vector();
		aProps.addElement("account_id");
		aProps.addElement("label");
		aProps.addElement("time_zone_code");

		// Single quotes are doubled in every embedded value so a value cannot close the SQL
		// literal; for example O'Neil becomes O''Neil.
		StringBuffer sql = new StringBuffer("status<>0");
		if(accountNo != null && accountNo.length() >0 && !accountNo.equals("-1")){
			sql.append(" and account_id='").append(accountNo.replace("'", "''")).append("'");
		}
		// String.valueOf turns a null tenantID into the text null rather than throwing.
		sql.append(" and tenant_id='" + String.valueOf(tenantID).replace("'", "''")+"'");
		if (userObj != null) {
			sql.append(" and account_id in (select account_id from usm_link_account_user where user_id='");
			sql.append(String.valueOf(userObj.getUserID()).replace("'", "''")).append("')");
		}
		accountIter = Account.query(aProps,sql.toString());

		Account selAccount = null;
		// When several accounts match, each overwrites m_accountNo, so the last one iterated wins.
		while (accountIter.hasNext()) {
			selAccount = (Account)accountIter.next();
			m_accountNo = selAccount.getAccountID();
		}

		// No visible account: only the tenant was appended, and both flags stay false.
		if ( selAccount == null) {
			return;
		}
		content.addElement(selAccount);

		m_billingAccount = (BillingAccount) db.getObject("usm_billing_account", m_accountNo);
		if (m_billingAccount == null) {
			log.info("Billing account not found");
			m_bBillingFailure = true;;
		} else {
			content.addElement(m_billingAccount);
			m_bCompleteHeader = true;
		}
	}

	/**
	 * Fetches every account of the tenant (restricted to the user's linked accounts for
	 * non-admins) and compares ids in Java by exact equals; the appended account is reloaded
	 * through Account.getAccount. With a null or empty accountNo no account is looked up, so on a
	 * new instance m_accountNo stays null and the billing failure flag is set.
	 */
	public void addContentHeader1(IDataSource db, Vector content, String tenantID, String accountNo) throws Exception {
		m_tenantObj = TenantHelper.getTenant(tenantID);
		content.addElement(m_tenantObj);

		if (accountNo != null && accountNo.length() > 0) {
			LoggedInUser userObj = null;
			if (m_info != null) {
				userObj = (LoggedInUser) m_info.getParameter(2);
				if (userObj.isAdmin()) {//admin, it can see all accounts
					userObj= null;
				}
			}

			Iterator accountIter = null;

			StringBuffer sql = new StringBuffer("");
			sql.append(" tenant_id='").append(m_tenantObj.getTenantID()).append("'");
			if (userObj != null) {
				sql.append(" and account_id in (select account_id from ");
				sql.append("usm_link_account_user");
				sql.append(" where user_id='").append(userObj.getUserID()).append("')");
			}
			accountIter = Account.query(sql.toString());

			while (accountIter.hasNext()) {
				Account account = (Account)accountIter.next();
				String accNo = account.getAccountID();
				if (accNo.equals(accountNo)) {
					m_accountNo = accNo;
					content.addElement(com.ca.usm.common.Account.getAccount(accNo));
					break;
				}
			}
			accountIter = null;
		}

		// Without a resolved account number there is nothing to look up, which counts as a billing
		// failure below.
		if (m_accountNo != null) {
			m_billingAccount = (BillingAccount) db.getObject("usm_billing_account", m_accountNo);
		} else {
			m_billingAccount = null;
		}

		if (m_billingAccount == null) {
			log.info("Billing account not found");
			m_bBillingFailure = true;;
		} else {
			content.addElement(m_billingAccount);
			m_bCompleteHeader = true;
		}

	}

	/**
	 * Returns exactly four objects in fixed order: billing profile, billing cycles, invoice
	 * methods, payment methods, each mapping setting names to values. A group with no rows yields
	 * an empty object, rows of any other group are dropped, and a name repeated within a group
	 * keeps whichever value is iterated last.
	 */
	public static Vector<DBObject> getBillingConfiguration(String domain) throws Exception {
		Vector<DBObject> col = new Vector<DBObject>();

		DBObject nc1 = new DBObject("billingprofile");
		DBObject nc2 = new DBObject("billingcycles");
		DBObject nc3 = new DBObject("invoicemethods");
		DBObject nc4 = new DBObject("paymentmethods");

		Vector<String> groups = new Vector<String>();
		groups.add("billingprofile");
		groups.add("billingcycles");
		groups.add("invoicemethods");
		groups.add("paymentmethods");

		BillingConfig bc = new BillingConfig();
		Map<?,?> htConfig = bc.queryBillingConfigObjects(domain, groups);

		Iterator<?> i = htConfig.values().iterator();
		while (i.hasNext()) {
			BillingConfigObject bcObj = (BillingConfigObject) i.next();
			String bcGroup = bcObj.getGroupName();
			String bcName = bcObj.getName();
			String bcValue = bcObj.getValue();

			if (bcGroup.equals("billingprofile")) {
				nc1.put(bcName, bcValue);
			} else if (bcGroup.equals("billingcycles")) {
				nc2.put(bcName, bcValue);
			} else if (bcGroup.equals("invoicemethods")) {
				nc3.put(bcName, bcValue);
			} else if (bcGroup.equals("paymentmethods")) {
				nc4.put(bcName, bcValue);
			}

		}

		col.addElement(nc1);
		col.addElement(nc2);
		col.addElement(nc3);
		col.addElement(nc4);
		return col;
	}

	/**
	 * Domains of type ST or SP use their own configuration; any other type uses its parent tenant.
	 * A lookup exception or a null parent falls back to BillingManager.getDomain().
	 */
	public static String getConfigurationDomain(String domain) {
		String confDomain = null;
		try {
			log.debug("In getConfigurationDomain for domain=" + domain);

			Tenant tenObj = TenantHelper.getTenant(domain);
			String domainType = tenObj.getDomainType();
			if ((domainType.equalsIgnoreCase("ST")) || (domainType.equalsIgnoreCase("SP"))) {
				confDomain = domain;
			} else {
				String parentDomain = tenObj.getParentTenantID();
				confDomain = parentDomain;
			}
		} catch (Exception e) {
			log.error("CHLP0000", e);
		}

		if (confDomain == null) confDomain = BillingManager.getDomain();
		log.debug("Return value of getConfigurationDomain =" + confDomain);
		return confDomain;
	}

}
