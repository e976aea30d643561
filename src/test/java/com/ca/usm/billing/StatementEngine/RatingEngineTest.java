package com.ca.usm.billing.StatementEngine;

import static com.ca.usm.billing.BillingTestData.update;
import static com.ca.usm.billing.BillingTestData.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ca.usm.billing.BillingTestData;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rating (B7): the seeded CPU hours of metric group 1 are rated at 0.50 an hour. */
public class RatingEngineTest {

	@BeforeClass
	public static void connect() throws Exception {
		BillingTestData.connect();
	}

	@Test
	public void usageIsRatedIntoUninvoicedTransactions() throws Exception {
		assertTrue(RatingEngine.startBatchRating("", "1", "0", "usm_mr_iresult_cpu", "cpu_hours"));
		assertEquals(5.0, Double.parseDouble(value("select cost from usm_transaction where type = 6 and account_no = '20001' and statement_id = -1")), 0.001);
		assertEquals(3.0, Double.parseDouble(value("select cost from usm_transaction where type = 6 and account_no = '20002' and text_1 = 'cpu_hours'")), 0.001);
	}

	/** A record of a service without rate items gives no transaction; rating the group again still ends. */
	@Test(timeout = 60000)
	public void ratingAGroupAgainEndsWhenARecordGaveNoTransaction() throws Exception {
		update("insert into usm_mr_iresult_cpu (group_id, sequence_no, action, account_no, service_code, value, sm_start_time, sm_end_time)"
				+ " values (1, 2, 0, '20001', 20009, 4, timestamp '2024-01-01 00:00:00', timestamp '2024-01-31 23:59:59')");
		assertTrue(RatingEngine.startBatchRating("", "1", "0", "usm_mr_iresult_cpu", "cpu_hours"));
		assertTrue(RatingEngine.startBatchRating("", "1", "0", "usm_mr_iresult_cpu", "cpu_hours"));
		assertEquals("2", value("select count(*) from usm_transaction where type = 6 and text_1 = 'cpu_hours'"));
	}
}
