package com.ca.usm.billing.AccountManager;

import com.ca.usm.util.DateTime;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

/**
 * This class implements the GetBillingCycleDate for the Monthly periodType
 */
public class Monthly extends CBillingCycle
{

	private static final Log log = LogFactory.getLog(Monthly.class);

	/**
	 * This method is used to get the billing cycle Date. It takes in parameters.
	 *
	 * @param date date from when the billing cycle has to be calculated
	 * @param interval number of billing cycles from the date
	 * @return the billing cycle date
	 */
	@Override
	public Date getNextBillingCycleDate(Date date, int interval, String timeZoneID)
	{
		try
		{
			// convert to account's local time 
			GregorianCalendar cDate = DateTime.wvDateToCalendar(date);
			TimeZone tz = cDate.getTimeZone();
			TimeZone accountTz = TimeZone.getTimeZone(timeZoneID);
			cDate.setTimeZone(TimeZone.getTimeZone("GMT"));
			// Shifting by the zone and DST offset moves the wall-clock fields to local time, so
			// the month step happens on the account's local date.
			int gmtOffset = accountTz.getOffset(cDate.getTimeInMillis());
			cDate.add(Calendar.MILLISECOND, gmtOffset);
			log.trace("Account Local Time: " + cDate.getTime().toString());	

			// add the offsets to the date
			if (interval <= 0)
			{
				interval = 1;
			}
			
			// Calendar.add clamps the day of month. The 31st plus one month in a 30-day month
			// gives the 30th.
			cDate.add(Calendar.MONTH, interval);

			// convert back to GMT
			gmtOffset = accountTz.getOffset(cDate.getTimeInMillis());
			cDate.add(Calendar.MILLISECOND, gmtOffset * -1);	
			cDate.setTimeZone(tz);
			log.trace("Account GMT Time: " + cDate.getTime().toString());
					
			return DateTime.calendarToWvDate(cDate);
		}
		catch (Exception e)
		{
			log.error("Exception in getNextBillingCycleDate ", e);
			return null;
		}
	}

	/**
	 * No time zone shift here; months are added to the calendar as returned by wvDateToCalendar.
	 */
	@Override
	public Date getNextBillingCycleDate(Date date, int interval)
	{
		try
		{		
			GregorianCalendar cDate = DateTime.wvDateToCalendar(date);
			// add the offsets to the date
			if (interval <= 0)
			{
				interval = 1;
			}
			
			cDate.add(Calendar.MONTH, interval);
			return DateTime.calendarToWvDate(cDate);
		}
		catch (Exception e)
		{
			log.error("Exception in getNextBillingCycleDate ", e);
			return null;
		}
	}	
}
