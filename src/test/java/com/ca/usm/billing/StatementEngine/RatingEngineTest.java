/*
 * Runs batch rating for metric group 1 over the CPU result table and checks the type 6
 * transactions it writes: their cost, their text_1 tag and their uninvoiced state. It also checks
 * that a record producing no transaction does not stop a second run from finishing. A separate
 * check covers an absolute subscription date differential set to day 30.
 */
package com.ca.usm.billing.StatementEngine;

import static com.ca.usm.billing.BillingTestData.update;
import static com.ca.usm.billing.BillingTestData.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ca.usm.billing.BillingTestData;
import com.ca.usm.billing.ServiceManager.SubscriptionDateDifferential;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rating: the seeded CPU hours of metric group 1 are rated at 0.50 an hour. */
public class RatingEngineTest {

	@BeforeClass
	public static void connect() throws Exception {
		// Opens the shared billing connection once for the class; the rating calls and the value
		// and update helpers rely on it.
		BillingTestData.connect();
	}

	@Test
	public void usageIsRatedIntoUninvoicedTransactions() throws Exception {
		// Each argument is a string: an empty one, group 1, a 0, the result table, and the name
		// that later appears in text_1 of the transactions. The call reports success as true.
		assertTrue(RatingEngine.startBatchRating("", "1", "0", "usm_mr_iresult_cpu", "cpu_hours"));
		// A statement_id of -1 marks a transaction that is on no statement yet. A cost of 5.0 at
		// 0.50 an hour means 10 seeded hours for account 20001.
		assertEquals(5.0, Double.parseDouble(value("select cost from usm_transaction where type = 6 and account_no = '20001' and statement_id = -1")), 0.001);
		assertEquals(3.0, Double.parseDouble(value("select cost from usm_transaction where type = 6 and account_no = '20002' and text_1 = 'cpu_hours'")), 0.001);
	}

	/** A record of a service without rate items gives no transaction; rating the group again still ends. */
	@Test(timeout = 60000)
	public void ratingAGroupAgainEndsWhenARecordGaveNoTransaction() throws Exception {
		// Sequence 2 adds a usage record for service 20009. Because that service has no rate
		// items, rating this record yields no transaction.
		update("insert into usm_mr_iresult_cpu (group_id, sequence_no, action, account_no, service_code, value, sm_start_time, sm_end_time)"
				+ " values (1, 2, 0, '20001', 20009, 4, timestamp '2024-01-01 00:00:00', timestamp '2024-01-31 23:59:59')");
		assertTrue(RatingEngine.startBatchRating("", "1", "0", "usm_mr_iresult_cpu", "cpu_hours"));
		// The second run over the same group must return; the method's timeout turns a hang into a
		// failure.
		assertTrue(RatingEngine.startBatchRating("", "1", "0", "usm_mr_iresult_cpu", "cpu_hours"));
		// Exactly two cpu_hours usage rows remain, so neither the unrated record nor the repeated
		// run added one.
		assertEquals("2", value("select count(*) from usm_transaction where type = 6 and text_1 = 'cpu_hours'"));
	}

	@Test
	public void chargeDayThirtyOutlastsFebruary() throws Exception {
		// Charges fall on day 30 of the period's month; February has none, so its last day is taken.
		SubscriptionDateDifferential sdd = new SubscriptionDateDifferential();
		sdd.setDifferentialType(SubscriptionDateDifferential.TYPE_ABSOLUTE);
		sdd.setYearDifferential(SubscriptionDateDifferential.ABS_SAME_YEAR);
		sdd.setMonthDifferential(SubscriptionDateDifferential.ABS_SAME_MONTH);
		sdd.setDayDifferential(SubscriptionDateDifferential.ABS_SPECIFY_DAY);
		sdd.setDayDiffValue(30);
		// Same year and month, day 30: February has only 28 days here, so the day is clamped to
		// 28, while March keeps 30.
		assertEquals(28, sdd.computeDate(date(2027, 2, 15)).dayOfMonth());
		assertEquals(30, sdd.computeDate(date(2027, 3, 15)).dayOfMonth());
	}

	private static wv.Date date(int year, int month, int day) {
		// Passes day first, then month and year, all as shorts, with the time fixed at 12:00:00.
		return new wv.Date((short) day, (short) month, (short) year, (short) 12, (short) 0, (short) 0, (short) 0);
	}
}
