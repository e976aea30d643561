/*
 * Computes the next weekly billing date by adding whole weeks to a given date. One overload works
 * in plain calendar terms; the other shifts the date into the account's time zone, adds the weeks
 * there, and shifts back to GMT. Both treat an interval of zero or less as one week and log and
 * return null on any exception.
 */
package com.ca.usm.billing.AccountManager;

import com.ca.usm.util.DateTime;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

public class Weekly extends CBillingCycle
{
    
    private static final Log log = LogFactory.getLog(Weekly.class);

    public Date getNextBillingCycleDate(Date date, int interval, String timeZoneID)
    {
        try
        {
            GregorianCalendar cDate = DateTime.wvDateToCalendar(date);
            TimeZone tz = TimeZone.getTimeZone(timeZoneID);
            // Adding the zone's offset moves the GMT instant to account local time, so the day
            // arithmetic below happens on the local calendar.
            int gmtOffset = tz.getOffset(cDate.getTimeInMillis());
            cDate.add(Calendar.MILLISECOND, gmtOffset);
            log.trace("Account Local Time: " +cDate.getTime().toString());
            if(interval <= 0)
            	interval = 1;
            // Interval counts weeks; for example 2 becomes 14 days, and 0 or -3 becomes 7.
            interval *= 7;
            cDate.add(Calendar.DAY_OF_MONTH, interval);
            // The offset is taken again at the new date, so if daylight saving changed within the
            // interval, the shift back to GMT uses the offset in force at the result.
            gmtOffset = tz.getOffset(cDate.getTimeInMillis());
            cDate.add(Calendar.MILLISECOND, gmtOffset * -1);
            log.trace("Account GMT Time: " +cDate.getTime().toString());
            return DateTime.calendarToWvDate(cDate);
        }
        catch(Exception e)
        {
            log.error("Exception in getNextBillingCycleDate ", e);
            return null;
        }
    }

    public Date getNextBillingCycleDate(Date date, int interval)
    {
        try
        {
            GregorianCalendar cDate = DateTime.wvDateToCalendar(date);
            if(interval <= 0)
            	interval = 1;
            interval *= 7;
            cDate.add(Calendar.DAY_OF_MONTH, interval);
            return DateTime.calendarToWvDate(cDate);
        }
        catch(Exception e)
        {
            log.error("Exception in getNextBillingCycleDate ", e);
            return null;
        }
    }
}
