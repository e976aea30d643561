/*
 * Tests CAccount and BillingAccount against the seeded billing database connected in the class
 * setup. Payments are checked through BillingTestData.balance, which sums debits less credits.
 * Renames are checked to leave a statement label with a longer account prefix untouched. An
 * account built with createUsingDefaults takes its cycle, invoice method, due days, currency and
 * domain path from the billing profile. Only the rename test removes the row it adds.
 */
package com.ca.usm.billing.ContentEngine;

import static com.ca.usm.billing.BillingTestData.balance;
import static com.ca.usm.billing.BillingTestData.update;
import static com.ca.usm.billing.BillingTestData.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ca.usm.billing.AccountManager.BillingAccount;
import com.ca.usm.billing.BillingTestData;
import com.ca.usm.common.Account;

import org.junit.BeforeClass;
import org.junit.Test;

/** Billing accounts from the billing profile and payments. */
public class CAccountTest {

	@BeforeClass
	public static void connect() throws Exception {
		BillingTestData.connect();
	}

	@Test
	public void paymentLowersTheBalance() throws Exception {
		double before = balance("20001");
		// The payment details are key:value pairs joined by '|'; amount_paid 30.00 must lower the
		// balance by exactly 30.
		new CAccount().makePayment(null, null, "20001", "type_1:Check|amount_paid:30.00|comment:first|text_1:1001");
		assertEquals(before - 30.0, balance("20001"), 0.001);
		assertEquals("Check", value("select type_1 from usm_payment_method where account_no = '20001'"));
	}

	@Test
	public void renameLeavesTheStatementsOfAnAccountItsLabelPrefixes() throws Exception {
		// The label starts with "acme-x" followed by more characters, so it belongs to another
		// account than the one renamed.
		update("insert into usm_statement (account_no, statement_id, statement_label) values ('20092', 902, 'acme-x2:902')");
		try {
			// One row is renamed, and the assert below shows it is not this statement.
			assertEquals(1, new CAccount().renameAccount(null, null, "acme-x", "acme-y"));
			assertEquals("acme-x2:902", value("select statement_label from usm_statement where statement_id = 902"));
		}
		finally {
			update("delete from usm_statement where statement_id = 902");
		}
	}

	@Test
	public void accountGetsTheBillingProfileDefaults() throws Exception {
		update("insert into usm_account (account_id, label, tenant_id, domain, status, opened_date) values (20003, 'acme-mail', 'Acme', 'Acme', 1, timestamp '2024-01-01 00:00:00')");
		Account account = Account.getAccount("20003");
		// Same MM/dd/yyyy HH:mm:ss form as the billing pages use for dates.
		account.setBillingAcntDate("01/01/2024 00:00:00");
		BillingAccount ba = BillingAccount.createUsingDefaults(account);
		assertNotNull(ba);
		assertEquals("Monthly|Postal|30|USD", value("select billing_cycle || '|' || invoice_method || '|' || days_due_default || '|' || currency_type_code from usm_billing_account where account_no = '20003'"));
		// The domain path is the parent domain and the tenant joined by '/'.
		assertEquals("ServiceProvider/Acme", value("select path from usm_account_domain where account_no = '20003'"));
	}
}
