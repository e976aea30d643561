package com.ca.usm.billing.StatementEngine;

import static com.ca.usm.billing.BillingTestData.balance;
import static com.ca.usm.billing.BillingTestData.update;
import static com.ca.usm.billing.BillingTestData.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.BillingTestData;
import com.ca.usm.util.DateTime;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Bill runs and their rollback on the seeded group "acme-monthly": acme-web has two
 * web servers at 10.00 a month and a 25.00 set-up fee, acme-db five web servers; suspensions and
 * adjustments that end before the run.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BillRunTest {

	@BeforeClass
	public static void connect() throws Exception {
		BillingTestData.connect();
	}

	@Test
	public void billRunInvoicesEachAccountOfTheGroup() throws Exception {
		assertTrue(StatementEngine.startInvoicingProcess("Monthly",
				DateTime.calendarToWvDate(DateTime.stringToCalendar("2024/02/01 00:00:00", "yyyy/MM/dd HH:mm:ss")), "20001"));
		assertEquals(45.0, balance("20001"), 0.001);
		assertEquals(50.0, balance("20002"), 0.001);
		assertEquals("2", value("select count(*) from usm_statement"));
		assertEquals("3", value("select status from usm_invoice_history where group_name = 'acme-monthly' order by invoice_history_id desc"));
		assertEquals("2024-03-01", value("select to_char(billing_cycle_date, 'YYYY-MM-DD') from usm_billing_account where account_no = '20001'"));
		assertEquals("2024-03-01", value("select to_char(bill_date, 'YYYY-MM-DD') from usm_billing_group where group_id = 20001"));
	}

	/** Rolls back the run of the test above (the tests run in name order). */
	@Test
	public void rollbackRestoresTheAccountsOfTheGroup() throws Exception {
		Rollback rollback = new Rollback(BillingManager.getBillingDB());
		assertEquals(0, rollback.StartRollback("acme-monthly", null, null, null, "Acme"));
		assertEquals("0", value("select count(*) from usm_transaction"));
		assertEquals("0", value("select count(*) from usm_statement"));
		assertEquals("2024-02-01", value("select to_char(billing_cycle_date, 'YYYY-MM-DD') from usm_billing_account where account_no = '20002'"));
		assertEquals("4", value("select status from usm_invoice_history order by invoice_history_id desc"));
		assertEquals("1", value("select charge from usm_subscription_detail where id = 20002"));
	}

	/**
	 * After the rollback above: a run on June 15 bills January; a suspension of February and a
	 * monthly credit of 6.00 that ends on March 1 are added; the run on July 1 bills February to
	 * June and credits February alone.
	 */
	@Test
	public void suspensionAndAdjustmentCreditOnlyTheirOwnMonths() throws Exception {
		assertTrue(StatementEngine.startInvoicingProcess("Monthly",
				DateTime.calendarToWvDate(DateTime.stringToCalendar("2024/06/15 00:00:00", "yyyy/MM/dd HH:mm:ss")), "20001"));
		update("insert into usm_subscription_mgmt (id, type, scope, status, status_date, label, domain, parent_domain, subscription_type, subscription_item,"
				+ " subscription_item_id, enum_1, enum_2, enum_3, enum_4, enum_5, date_1, date_2, date_3) values (20001, 4, 2, 1, timestamp '2024-06-20 00:00:00', 'acme-db',"
				+ " 'Acme', 'ServiceProvider', 3, 2, 20001, 20001, 20001, 20001, 0, 20003, timestamp '2024-02-01 00:00:00', timestamp '2024-03-01 00:00:00', timestamp '2024-02-01 00:00:00')");
		update("insert into usm_adjustment (adjustment_id, adjustment_name, description, adjustment_type, charge_type, status, global_adjustment, account_no, account_label,"
				+ " domain, parent_domain, value, value_type, enum_1, enum_2, start_date, end_date, active_date) values (20001, 'Credit', '', 0, 0, 1, 0, '20001', 'acme-web',"
				+ " 'Acme', 'ServiceProvider', 6, 0, 1, 3, timestamp '2024-01-01 00:00:00', timestamp '2024-03-01 00:00:00', timestamp '2024-01-01 00:00:00')");
		assertTrue(StatementEngine.startInvoicingProcess("Monthly",
				DateTime.calendarToWvDate(DateTime.stringToCalendar("2024/07/01 00:00:00", "yyyy/MM/dd HH:mm:ss")), "20001"));
		assertEquals(50.0 + 5 * 50.0 - 50.0, balance("20002"), 0.001);
		assertEquals(45.0 + 5 * 20.0 - 6.0, balance("20001"), 0.001);
	}

	/** A run that stops on an error (here an unknown billing cycle) reports the failure. */
	@Test
	public void unknownBillingCycleFailsTheRun() throws Exception {
		assertFalse(StatementEngine.startInvoicingProcess("NoSuchCycle",
				DateTime.calendarToWvDate(DateTime.stringToCalendar("2024/08/01 00:00:00", "yyyy/MM/dd HH:mm:ss")), "20001"));
		assertEquals("1", value("select status from usm_invoice_history order by invoice_history_id desc"));
	}

	/**
	 * One account a window and no invoices without activity: an account of the group with nothing
	 * to bill comes first, and the accounts after it are still billed for July.
	 */
	@Test
	public void windowWithoutChargesDoesNotEndTheRun() throws Exception {
		update("update usm_configuration set value = '1' where name = 'bill_run_capacity'");
		update("update usm_configuration set value = '0' where name = 'allow_noactivity_invoices'");
		BillingConfig.billingDomainGroupCache.clear();
		update("update usm_billing_account set aggregate = 1 where account_no in ('20001', '20002')");
		update("insert into usm_billing_account (account_no, account_label, domain, parent_domain, status, billing_cycle, billing_cycle_interval,"
				+ " billing_cycle_date, bill_date, automatic_invoicing, account_type, billing_type, aggregate)"
				+ " select '20003', 'acme-idle', domain, parent_domain, status, billing_cycle, billing_cycle_interval,"
				+ " billing_cycle_date, bill_date, automatic_invoicing, account_type, billing_type, 0 from usm_billing_account where account_no = '20001'");
		update("insert into usm_link_billing_account_group (group_id, account_no, type) values (20001, '20003', 'BILLING')");
		double web = balance("20001"), db = balance("20002");
		assertTrue(StatementEngine.startInvoicingProcess("Monthly",
				DateTime.calendarToWvDate(DateTime.stringToCalendar("2024/08/01 00:00:00", "yyyy/MM/dd HH:mm:ss")), "20001"));
		assertEquals(20.0, balance("20001") - web, 0.001);
		assertEquals(50.0, balance("20002") - db, 0.001);
	}
}
