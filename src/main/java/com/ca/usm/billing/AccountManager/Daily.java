package com.ca.usm.billing.AccountManager;

import com.ca.usm.util.DateTime;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

/**
 * <p>The Daily Class extends the CBillingCycle Class to add functionality
 * specific to daily billing.</p>
 *
 */
public class Daily extends CBillingCycle {

    private static final Log log = LogFactory.getLog(Daily.class);
	/**
	 * <p>getNextBillingCycleDate returns the next billing cycle date based upon the 
	 * billing account's previous cycle date and interval.</p>
     *
     * @param previousCycleDate The previous cycle date
     * @param interval The billing interval
     * @param timeZoneID The time zone id
     * @return The next billing cycle date
	 */
    public wv.Date getNextBillingCycleDate(wv.Date previousCycleDate, int interval, String timeZoneID) {
        // Shifts the stored GMT time to the account's local time, adds whole days there, then
        // shifts back, so the cycle keeps its local time of day. Any exception is logged and null
        // is returned, so callers must handle null.
        try {
            GregorianCalendar cDate = DateTime.wvDateToCalendar(previousCycleDate);
            TimeZone tz = TimeZone.getTimeZone(timeZoneID);
            // Zone offset plus DST offset in milliseconds; for example, -18000000 moves the time
            // back five hours.
            int gmtOffset = tz.getOffset(cDate.getTimeInMillis());
            // get in the local timezone of the account
            cDate.add(Calendar.MILLISECOND, gmtOffset);
            log.trace("Account Local Time: " + cDate.getTime().toString());        	
        	// A zero or negative interval is treated as one day, so the result never stays on the
        	// previous date.
        	if (interval<=0) interval=1;
        	// increments the cycle date relative to the account's timezone
        	cDate.add(Calendar.DATE, interval);
            // get back in GMT for storing.
            gmtOffset = tz.getOffset(cDate.getTimeInMillis());
            cDate.add(Calendar.MILLISECOND, gmtOffset * -1);
            log.trace("Account GMT Time: " + cDate.getTime().toString());
            return DateTime.calendarToWvDate(cDate);
        } catch (Exception e) {
        	log.error("Exception in getNextBillingCycleDate ", e);
        	return null;
        }
    }

	/**
	 * <p>getNextBillingCycleDate returns the next billing cycle date based upon the 
	 * billing account's previous cycle date and interval.</p>
     *
     * @param previousCycleDate The previous cycle date
     * @param interval The billing interval
     * @return The next billing cycle date
	 */
    public wv.Date getNextBillingCycleDate(wv.Date previousCycleDate, int interval) {
        // Adds days in the calendar's own zone with no local-time shift. An interval of zero or
        // less counts as 1, and any exception yields null.
        try {
            GregorianCalendar cDate = DateTime.wvDateToCalendar(previousCycleDate);
            if (interval<=0) interval=1;
            cDate.add(Calendar.DATE, interval);
            return DateTime.calendarToWvDate(cDate);
        } catch (Exception e) {
        	log.error("Exception in getNextBillingCycleDate ", e);
        	return null;
        }
    }

}
