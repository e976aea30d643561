/*
 * Runs the billing maintenance tools on the seeded data and checks the rows they leave. The tools
 * cover currency sync from the business unit, moving subscriptions to a replacement rate item, and
 * closing ended and duplicate subscriptions. They also cover linking an account to a group through
 * a JAVA rule action, setting a configuration value, and generating a year of monthly fiscal
 * periods. Each test changes the shared database through update and reads one result back through
 * value as a string.
 */
package com.ca.usm.billing.util;

import static com.ca.usm.billing.BillingTestData.update;
import static com.ca.usm.billing.BillingTestData.value;
import static org.junit.Assert.assertEquals;

import com.ca.usm.billing.BillingDB;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.BillingTestData;
import com.ca.usm.billing.Planning.FiscalPeriod;
import com.ca.usm.ruleEngine.action.IRuleAction;
import com.ca.usm.ruleEngine.action.IRuleActionFactory;

import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/** The maintenance tools, BillConfigUtil and the fiscal-period generator on the seeded data. */
public class MaintenanceToolsTest {

	/**
	 * Template for extra subscriptions of account 20002 on offering and rate plan 20001 with
	 * status 2. The four placeholders are id, item, charge date and unsubscribed date; the last
	 * may be null.
	 */
	private static final String SUB = "insert into usm_subscription_detail (id, account_no, domain, parent_domain, offering_id, rate_plan_id,"
			+ " item_id, status, subscription_type, charge, numeric_1, subscribed_date, charge_date, unsubscribed_date)"
			+ " values (?, '20002', 'Acme', 'ServiceProvider', 20001, 20001, ?, 2, 0, 1, 1, timestamp '2024-01-01 00:00:00', ?, ?)";

	@BeforeClass
	public static void connect() throws Exception {
		BillingTestData.connect();
	}

	/**
	 * Every tool receives the billing DB that BillingManager hands out after the class-level
	 * connect.
	 */
	private static BillingDB db() throws Exception {
		return BillingManager.getBillingDB();
	}

	@Test
	public void syncCurrencyTakesTheTenantsCurrency() throws Exception {
		update("update usm_tenant_ext set currency_type_code = 'EUR' where tenant_id = 'Acme'");
		// sync returns 0 on success. Afterwards the account is expected to carry the EUR code set
		// on its business unit.
		assertEquals(0, new SyncCurrency(db()).sync());
		assertEquals("EUR", value("select currency_type_code from usm_billing_account where account_no = '20001'"));
	}

	@Test
	public void syncSubsMovesSubscriptionsToTheReplacementItem() throws Exception {
		// Pointing item 20002 at replacement 20003 gives syncSubs something to move.
		update("update usm_rate_definition set changeto_item_id = 20003 where item_id = 20002");
		syncSubs.sync(db(), 100, "Acme", null);
		// The old subscription moves to status 3, and a new status 2 subscription on item 20003
		// appears for account 20001.
		assertEquals("3", value("select status from usm_subscription_detail where id = 20002"));
		assertEquals("2", value("select status from usm_subscription_detail where account_no = '20001' and item_id = 20003"));
	}

	@Test
	public void removeDupSubsClosesEndedAndDuplicateSubscriptions() throws Exception {
		// Subscription 20010 has a later charge date and no end; 20011 has an unsubscribed date
		// set.
		update(SUB, 20010, 20001, java.sql.Timestamp.valueOf("2024-02-01 00:00:00"), null);
		update(SUB, 20011, 20002, java.sql.Timestamp.valueOf("2024-01-01 00:00:00"), java.sql.Timestamp.valueOf("2024-01-20 00:00:00"));
		// The inconsistent-subscription cleanup runs before the duplicate cleanup. The expected
		// statuses are 0 for the seeded 20003, 2 for the open 20010 and 3 for the ended 20011.
		removeDupSubs.cleanupInconsistentSubs(db(), 100);
		removeDupSubs.cleanupDupSubs(db());
		// Joining the three statuses with '|' lets a single value call check them together.
		assertEquals("0|2|3", value("select (select status from usm_subscription_detail where id = 20003) || '|' || (select status from usm_subscription_detail where id = 20010)"
				+ " || '|' || (select status from usm_subscription_detail where id = 20011)"));
	}

	@Test
	public void syncGroupsRuleActionAddsAccountsToTheGroup() throws Exception {
		// Removing the seeded link first means the group_id read at the end can only come from the
		// rule action.
		update("delete from usm_link_billing_account_group where account_no = '20002'");
		// The action is built from the class name with method=add_accounts appended after a comma.
		IRuleAction action = IRuleActionFactory.getInstance().getAction("JAVA", "com.ca.usm.billing.util.SyncGroups,method=add_accounts", "1", null);
		Properties params = new Properties();
		// icgroupid names group 20001 and icanobject names account 20002, which is exactly the
		// link the final query expects.
		params.put("icgroupid", "20001");
		params.put("icanobject", "20002");
		params.put("ictype", "BILLING");
		params.put("icclass", "icaccount");
		action.run(params);
		assertEquals("20001", value("select group_id from usm_link_billing_account_group where account_no = '20002'"));
	}

	@Test
	public void billConfigUtilSetsAnExistingSetting() throws Exception {
		// set returns 0 when the named setting exists and 1 when it does not. The value is given
		// as name=value text.
		assertEquals(0, new BillConfigUtil(db()).set("INSTALLED_DEFAULT", "statementengine", "bill_run_capacity=50"));
		assertEquals(1, new BillConfigUtil(db()).set("INSTALLED_DEFAULT", "statementengine", "no_such_setting=1"));
		// Only the existing setting was written, and it now holds 50.
		assertEquals("50", value("select value from usm_configuration where name = 'bill_run_capacity'"));
	}

	@Test
	public void fiscalPeriodsAreGeneratedForEachMonth() throws Exception {
		// The second argument is null. The year must end up with twelve periods, and the one
		// starting on the first of February must be named February.
		FiscalPeriod.generateMonthlyFiscalPeriods(2025, null);
		assertEquals("12|February", value("select count(*) || '|' || max(case when start_date = timestamp '2025-02-01 00:00:00' then name end) from usm_fiscal_period where year = 2025"));
	}
}
