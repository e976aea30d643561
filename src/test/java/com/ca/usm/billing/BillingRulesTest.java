/*
 * Checks static billing rules against the seeded database: the calendar field and step for a
 * cycle, next cycle dates in an account's time zone, Currency rounding taken from
 * usm_numeric_policy, the period count of a day-of rate item, and a unit cost carried through a
 * currency conversion. The currency test changes the policy row and, in finally, resets only the
 * in-memory policy with Currency.setPolicy(2, 4), so the row stays at one decimal.
 */
package com.ca.usm.billing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ca.usm.billing.AccountManager.Daily;
import com.ca.usm.billing.AccountManager.Monthly;
import com.ca.usm.billing.ServiceManager.DayOfRateItem;
import com.ca.usm.billing.ServiceManager.RateRateItem;
import com.ca.usm.billing.StatementEngine.InvoiceData;
import com.ca.usm.billing.StatementEngine.SEutil;
import com.ca.usm.billing.util.IExchangeRates;
import com.ca.usm.datasource.CADate;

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
		// Daily with interval 3 steps 3 days, and Weekly with interval 2 steps 7 * 2 = 14 days. A
		// null cycle with 2 as the middle argument steps one month.
		assertArrayEquals(new int[] { Calendar.DATE, 3 }, SEutil.convertBillingCycleInfo("Daily", -1, 3));
		assertArrayEquals(new int[] { Calendar.DATE, 14 }, SEutil.convertBillingCycleInfo("Weekly", -1, 2));
		assertArrayEquals(new int[] { Calendar.MONTH, 1 }, SEutil.convertBillingCycleInfo(null, 2, 1));
	}

	@Test
	public void billingCycleStepsInTheAccountsTimeZone() {
		// 31 Jan 03:00 GMT is 30 Jan 22:00 in New York; a month on is 28 Feb 22:00 there.
		wv.Date jan = new wv.Date((short) 31, (short) 1, (short) 2030, (short) 3, (short) 0, (short) 0, (short) 0);
		assertEquals("2030/03/01 03:00", CADate.convert(new Monthly().getNextBillingCycleDate(jan, 1, "America/New_York")).toString("yyyy/MM/dd HH:mm"));
		// 9 Mar 12:00 GMT is 07:00 in New York; a day on, after the clocks go forward, 07:00 there is 11:00 GMT.
		wv.Date mar = new wv.Date((short) 9, (short) 3, (short) 2030, (short) 12, (short) 0, (short) 0, (short) 0);
		assertEquals("2030/03/10 11:00", CADate.convert(new Daily().getNextBillingCycleDate(mar, 1, "America/New_York")).toString("yyyy/MM/dd HH:mm"));
	}

	@Test
	public void currencyRoundsByTheNumericPolicy() throws Exception {
		// Under the starting policy, 2.345 shows with two decimals as 2.35.
		assertEquals("2.35", new Currency(2.345).toString());
		BillingTestData.update("update usm_numeric_policy set scale = 1, rounding_mode = 1 where policy_id = 'sppolicy_cur'");
		// Re-reads the policy after the row changed; without this the earlier scale would still
		// apply.
		Currency.initialize();
		try {
			// At one decimal with mode 1, 2.39 becomes 2.3 and not 2.4.
			assertEquals("2.3", new Currency(2.39).toString());
		}
		finally {
			Currency.setPolicy(2, 4);
		}
	}

	@Test
	public void monthlyDayOfItemChargesOnItsDayOfTheNextMonth() throws Exception {
		// Charged on the 5th each month, from January 20: February 5 falls before the post date.
		DayOfRateItem item = new DayOfRateItem();
		item.setPeriodicType(2);
		item.setPeriodicTypeInterval(1);
		item.setDayOf(5);
		InvoiceData data = new InvoiceData();
		data.fromDate = new CADate("2024-01-20", "yyyy-MM-dd", CADate.GMT);
		data.postDate = new CADate("2024-02-10", "yyyy-MM-dd", CADate.GMT);
		// Caps the loop at ten calls in case done is never set.
		int calls = 0;
		while (!data.done && calls++ < 10)
			item.computeInvoicePeriod(data);
		// From January 20 the next 5th is February 5, which falls before the February 10 post
		// date, so one period is counted.
		assertEquals(1, data.numPeriods);
	}

	@Test
	public void currencyConversionKeepsTenMillion() throws Exception {
		RateRateItem item = new RateRateItem();
		item.setUnitCostText("10000000");
		item.put("currency_1", "USD");
		// Identity rates return every amount unchanged, so any change to the text can only come
		// from converting and formatting. As a double, 10000000 prints as 1.0E7 through
		// Double.toString.
		item.convertToCurrency(new IExchangeRates() {
			public double lookup(String from, String to, double amount) {
				return amount;
			}

			public double lookup(String from, String to, double amount, CADate fromDate, CADate toDate) {
				return amount;
			}
		}, "EUR");
		assertEquals("10000000", item.getUnitCostText());
	}
}
