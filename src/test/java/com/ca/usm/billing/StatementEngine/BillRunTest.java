package com.ca.usm.billing.StatementEngine;

import static com.ca.usm.billing.BillingTestData.balance;
import static com.ca.usm.billing.BillingTestData.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.BillingTestData;
import com.ca.usm.util.DateTime;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Bill runs (B4) and their rollback (B8) on the seeded group "acme-monthly": acme-web has two
 * web servers at 10.00 a month and a 25.00 set-up fee, acme-db five web servers.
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
}
