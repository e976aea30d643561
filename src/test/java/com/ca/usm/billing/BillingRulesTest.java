package com.ca.usm.billing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ca.usm.billing.StatementEngine.SEutil;

import java.util.Calendar;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the bill run rests on: billing-cycle steps and currency rounding from the numeric policy. */
public class BillingRulesTest {

	@BeforeClass
	public static void connect() throws Exception {
		BillingTestData.connect();
	}

	@Test
	public void billingCycleStepsByCycleAndInterval() {
		assertArrayEquals(new int[] { Calendar.DATE, 3 }, SEutil.convertBillingCycleInfo("Daily", -1, 3));
		assertArrayEquals(new int[] { Calendar.DATE, 14 }, SEutil.convertBillingCycleInfo("Weekly", -1, 2));
		assertArrayEquals(new int[] { Calendar.MONTH, 1 }, SEutil.convertBillingCycleInfo(null, 2, 1));
	}

	@Test
	public void currencyRoundsByTheNumericPolicy() throws Exception {
		assertEquals("2.35", new Currency(2.345).toString());
		BillingTestData.update("update usm_numeric_policy set scale = 1, rounding_mode = 1 where policy_id = 'sppolicy_cur'");
		Currency.initialize();
		try {
			assertEquals("2.3", new Currency(2.39).toString());
		}
		finally {
			Currency.setPolicy(2, 4);
		}
	}
}
