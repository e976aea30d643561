package com.ca.usm.datasource;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

public class CADateTest {

	private static final TimeZone NEW_YORK = TimeZone.getTimeZone("America/New_York");

	@Test
	public void parseThenFormatKeepsTheWallClockOfTheZone() {
		CADate date = new CADate("07/15/2021 09:30:00", "MM/dd/yyyy HH:mm:ss", NEW_YORK);
		assertEquals("07/15/2021 09:30:00", date.toString("MM/dd/yyyy HH:mm:ss"));
		assertEquals("2021/07/15 13:30:00", date.toGMTString());
	}

	@Test
	public void localTextConvertsToGmtAndBack() {
		CADate gmt = new CADate("01/10/2021 23:00:00", "MM/dd/yyyy HH:mm:ss", NEW_YORK).toGMT();
		assertEquals("01/11/2021 04:00:00", gmt.toString("MM/dd/yyyy HH:mm:ss"));
		assertEquals("01/10/2021 23:00:00", gmt.toLocal(NEW_YORK).toString("MM/dd/yyyy HH:mm:ss"));
	}

	@Test
	public void wvDateRoundTripIsGmt() {
		CADate date = new CADate("03/14/2021 12:00:00", "MM/dd/yyyy HH:mm:ss", NEW_YORK);
		wv.Date wvDate = date.toWvDateAndGMT();
		assertEquals(3, wvDate.month());
		assertEquals(16, wvDate.hour());
		assertEquals(date.getTimeInMillis(), CADate.convert(wvDate).getTimeInMillis());
	}

	@Test
	public void addingAMonthAtTheMonthEndStopsAtTheLastDay() {
		CADate date = new CADate("01/31/2021 10:00:00", "MM/dd/yyyy HH:mm:ss", NEW_YORK);
		CADate next = date.addNew(Calendar.MONTH, 1);
		assertEquals("02/28/2021 10:00:00", next.toString("MM/dd/yyyy HH:mm:ss"));
		assertEquals("01/31/2021 10:00:00", date.toString("MM/dd/yyyy HH:mm:ss"));
		assertEquals(28, next.differenceInDays(date, false));
	}

	@Test
	public void addingDaysAcrossTheMonthEndAndDaylightSavingKeepsTheTimeOfDay() {
		CADate date = new CADate("03/31/2021 00:00:00", "MM/dd/yyyy HH:mm:ss", NEW_YORK);
		date.add(Calendar.DATE, -20);
		assertEquals("03/11/2021 00:00:00", date.toString("MM/dd/yyyy HH:mm:ss"));
		date.add(Calendar.DATE, 21);
		assertEquals("04/01/2021 00:00:00", date.toString("MM/dd/yyyy HH:mm:ss"));
	}

	@Test
	public void compareWithoutTimeUsesCalendarDaysOfTheZone() {
		CADate morning = new CADate("05/02/2021 01:00:00", "MM/dd/yyyy HH:mm:ss", NEW_YORK);
		CADate evening = new CADate("05/02/2021 23:00:00", "MM/dd/yyyy HH:mm:ss", NEW_YORK);
		assertEquals(-1, morning.compareTo(evening, true));
		assertEquals(0, morning.compareTo(evening, false));
		assertEquals(0, morning.compareTo(evening.toGMT(), false));
	}

	@Test(expected = IllegalArgumentException.class)
	public void textThatDoesNotMatchTheFormatIsRejected() {
		new CADate("2021-07-15", "MM/dd/yyyy", NEW_YORK);
	}
}
