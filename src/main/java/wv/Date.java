package wv;

import java.io.Serializable;

/**
 * The Date class encapsulates a date and time in an object.
 */
public class Date implements Serializable {

	/**
	 * The date format to be used in getString()
	 */
	String m_locale = "%m/%d/%Y %H:%M:%S";
	/**
	 * only the day portion, from 1 to 31
	 * Used by: dayOfMonth, weekDay, day 
	 */
	short m_day = -1;
	/**
	 * only the month portion
	 * Used by: month
	 */
	short m_month = -1;
	/**
	 * the year portion
	 * Used by: year
	 */
	short m_year = -1;
	/**
	 * only the hour portion, from 0 to 23
	 * Used by: hour
	 */
	short m_hour = -1;
	/**
	 * only the minutes portion, from 0 to 59
	 * Used by: minute
	 */
	short m_min = -1;
	/**
	 * only the seconds portion, from 0 to 60
	 * Used by: second
	 */
	short m_sec = -1;
	/**
	 * true if daylight saving time, from 0 to 1
	 * Used by: isDayLightSavingTime
	 */
	short m_isDst = -1;  

	/**
	 * Creates a default Date object, with all fields set to -1.
	 * @throws JavaL1RuntimeException A JavaL1 related exception.
	 */
	public Date() throws JavaL1RuntimeException {
	}

	/**
	 * Creates a copy of a Date object.
	 * @param date The Date object to copy.
	 * @throws JavaL1RuntimeException A JavaL1 related exception.
	 */
	public Date(Date date) throws JavaL1RuntimeException {
		// The format string is not copied, so the copy uses the default format; assignTime does
		// copy it.
		this(date.day(), date.month(), date.year(), date.hour(), date.minute(), date.second(), date.isDayLightSavingTime());
	}

	/**
	 * Creates a Date object with the specified Date.
	 * @param day The day of the month, from 1 to 31.
	 * @param month The month of year.
	 * @param year The year.
	 * @throws JavaL1RuntimeException A JavaL1 related exception.
	 */
	public Date(short day, short month, short year) throws JavaL1RuntimeException {
		// Hour, minute, second and the daylight flag stay at -1.
		m_day = day;
		m_month = month;
		m_year = year;
	}

	/**
	 * Creates a Date object with the specified Date and time.
	 * @param day The day of the month, from 1 to 31.
	 * @param month The month of year.
	 * @param year The year.
	 * @param hour The hour, from 0 to 23.
	 * @param min The minutes from the hour, from 0 to 59.
	 * @param sec The seconds from the minute, from 0 to 60.  Time Zone differences may cause leap 
	 * seconds to be represented by a 60.
	 * @param isDST Indicates if daylight saving time is observed, from 0 to 1.
	 * @throws JavaL1RuntimeException A JavaL1 related exception.
	 */
	public Date(short day, short month, short year, short hour, short min,
		short sec, short isDST) throws JavaL1RuntimeException {

		// Values are stored as given, with no range check or normalization.
		m_day = day;
		m_month = month;
		m_year = year;
		m_hour = hour;
		m_min = min;
		m_sec = sec;
		m_isDst = isDST;
	}

	/**
	 * Returns the day of the month.
	 * @return The day of the month, from 1 to 31.
	 * @throws JavaL1RuntimeException A JavaL1 related exception.
	 */
	public short day() throws JavaL1RuntimeException {
		return m_day;
	}

	/**
	 * Returns the month of year.
	 * @return The month.
	 * @throws JavaL1RuntimeException A JavaL1 related exception.
	 */
	public short month() throws JavaL1RuntimeException {
		return m_month;
	}

	/**
	 * Returns the day portion of the date, same as day().
	 * @return The day of the month, from 1 to 31.
	 * @throws JavaL1RuntimeException A JavaL1 related exception.
	 */
	public short weekDay() throws JavaL1RuntimeException {
		return m_day;
	}

	/**
	 * Returns the day portion of the date.
	 * @return The day of the month, from 1 to 31.
	 * @throws JavaL1RuntimeException A JavaL1 related exception.
	 */
	public short dayOfMonth() throws JavaL1RuntimeException {
		return m_day;
	}

	/**
	 * Returns the year portion of the Date.
	 * @return The year.
	 * @throws JavaL1RuntimeException A JavaL1 related exception.
	 */
	public short year() throws JavaL1RuntimeException {
		return m_year;
	}

	/**
	 * Returns the hour portion of the Date and time.
	 * @return The hour, from 0 to 23.
	 * @throws JavaL1RuntimeException A JavaL1 related exception.
	 */
	public short hour() throws JavaL1RuntimeException {
		return m_hour;
	}

	/**
	 * Returns the minutes portion of the date and time.
	 * @return The minutes from the hour, from 0 to 59.
	 * @throws JavaL1RuntimeException A JavaL1 related exception.
	 */
	public short minute() throws JavaL1RuntimeException {
		return m_min;
	}

	/**
	 * Returns the seconds offset of the Date and time.
	 * @return The seconds from the minute, from 0 to 60.
	 * @throws JavaL1RuntimeException A JavaL1 related exception.
	 */
	public short second() throws JavaL1RuntimeException {
		return m_sec;
	}

	/**
	 * Returns if the Date is daylight saving.
	 * @return 1 if the date is daylight saving time, otherwise 0.
	 * @throws JavaL1RuntimeException A JavaL1 related exception.
	 */
	public short isDayLightSavingTime() throws JavaL1RuntimeException {
		return m_isDst;
	}

	/**
	 * Returns a date as a string.
	 * @return The Date as a String in the format set by setLocale.
	 * @throws JavaL1RuntimeException A JavaL1 related exception.
	 */
	public String getString() throws JavaL1RuntimeException {
		// The format is scanned specifier by specifier, and the literal text after each one is
		// copied. Text before the first '%' is copied first. An unknown letter appends no field.
		// Values are not zero-padded. Example: month 3, day 7, year 5, hour 9, minute 4, second 0
		// with the default format gives "3/7/5 9:4:0".
		StringBuffer dateStr = new StringBuffer();
		int index = -1;
		int nextIndex = -1;
		String locale = m_locale;
		int first = locale.indexOf('%');
		dateStr.append(first == -1 ? locale : locale.substring(0, first));

		// An empty format gives an empty string. Otherwise the loop ends through the break once no
		// '%' remains.
		while (locale.length() != 0) {
			index = locale.indexOf('%', index + 1);
			if (index == -1)
				break;

			// A format ending in a lone '%' makes charAt run past the end and throw
			// StringIndexOutOfBoundsException.
			index ++;
			
			switch (locale.charAt(index)) {
				case 'm':
					dateStr.append(m_month);
					break;
				case 'd':
					dateStr.append(m_day);
					break;
				case 'Y':
					dateStr.append(m_year);
					break;
				case 'H':
					dateStr.append(m_hour);
					break;
				case 'M':
					dateStr.append(m_min);
					break;
				case 'S':
					dateStr.append(m_sec);

					break;
			}

			nextIndex = locale.indexOf('%', index);

			if (nextIndex == -1)
				nextIndex = locale.length();

			dateStr.append(locale.substring(index + 1, nextIndex));
		}

		return dateStr.toString();
	}
	
	@Override
	public String toString() {
		String result = null;
		try {
			result = getString();
		} catch (JavaL1RuntimeException e) {
			e.printStackTrace();
		}
		// Returns null if getString throws.
		return result;
	}

	/**
	 * Sets the format for the date.
	 * @param format The format to set the date to.  The format is as follows:
	 * <pre>
	 *        %m        Month number.             
	 *        %d        Day number, from 1 to 31.               
	 *        %Y        Year.                      
	 *        %H        Hour (24-hour format), from 0 to 23.    
	 *        %M        Minutes, from 0 to 59.                
	 *        %S        Seconds, from 0 to 60.                 
	 *        
	 *        All other characters written literally to the string.
	 * </pre>
	 * @throws JavaL1RuntimeException A JavaL1 related exception.
	 */
	public void setLocale(String format) throws JavaL1RuntimeException {
		m_locale = format;
	}

	/**
	 * Returns the date format.
	 * @return The date format of this date objects.
	 * @throws JavaL1RuntimeException A JavaL1 related exception.
	 */
	public String getLocale() throws JavaL1RuntimeException {
		return m_locale;
	}

	/**
	 * Assigns date/time of the passed Date to the current date.
	 * @param date The Date value to be set.
	 * @throws JavaL1RuntimeException A JavaL1 related exception.
	 */
	public void assignTime(Date date) throws JavaL1RuntimeException {
		m_day = date.day();
		m_month = date.month();
		m_year = date.year();
		m_hour = date.hour();
		m_min = date.minute();
		m_sec = date.second();
		m_isDst = date.isDayLightSavingTime();
		// Unlike the copy constructor, this also copies the format string.
		m_locale = date.getLocale();
	}

	/**
	 * Checks if this Date falls after the date/time of the passed one.
	 * @param date The Date value to check against.
	 * @return True if this date falls after the date/time of the passed one, otherwise false.
	 * @throws JavaL1RuntimeException A JavaL1 related exception.
	 */
	public boolean greaterThan(Date date) throws JavaL1RuntimeException {

		// Fields are compared from year down to seconds, and the first difference decides. Unset
		// fields (-1) sort before any set value. The daylight flag is ignored, and equal times
		// give false.
		if (m_year < date.year())
			return false;
		else if (m_year > date.year())
			return true;

		if (m_month < date.month())
			return false;
		else if (m_month > date.month())
			return true;

		if (m_day < date.day())
			return false;
		else if (m_day > date.day())
			return true;

		if (m_hour < date.hour())
			return false;
		else if (m_hour > date.hour())
			return true;

		if (m_min < date.minute())
			return false;
		else if (m_min > date.minute())
			return true;

		if (m_sec < date.second())
			return false;
		else if (m_sec > date.second())
			return true;

		return false;
	}

	/**
	 * Checks if this Date falls after the date/time of the passed one.
	 * @param date The Date value to check against.
	 * @return True if this date falls after the date/time of the passed one, otherwise false.
	 * @throws JavaL1RuntimeException A JavaL1 related exception.
	 */
	public boolean after(Date date) throws JavaL1RuntimeException {

		return greaterThan(date);
	}

	/**
	 * Checks if this Date does not fall after the date/time of the passed one.
	 * @param date The Date value to check against.
	 * @return True if this date does not fall after the date/time of the passed one, otherwise false.
	 * @throws JavaL1RuntimeException A JavaL1 related exception.
	 */
	public boolean before(Date date) throws JavaL1RuntimeException {

		// Also true when both dates are equal, because this is simply not-after.
		return !greaterThan(date);
	}

	/**
	 * Checks if this Date is equal to the date/time of the passed one.
	 * @param obj The Date value to check against.
	 * @return True if this date is equal to the date/time of the passed one, otherwise false.
	 */
	@Override
	public boolean equals(Object obj) {

		if(obj != null && obj instanceof Date) {
			Date date = (Date)obj;
			// The daylight flag is compared here but not in greaterThan, so two dates differing
			// only in that flag are neither equal nor ordered. The format string is ignored.
			return (m_year == date.year() && m_month == date.month() &&	m_day == date.day() &&
				m_hour == date.hour() && m_min == date.minute() &&
				m_sec == date.second() && m_isDst == date.isDayLightSavingTime());
		} 	
		return false;
	}

	@Override
	public int hashCode() {
		int h = m_year;
		h = 31 * h + m_month;
		h = 31 * h + m_day;
		h = 31 * h + m_hour;
		h = 31 * h + m_min;
		h = 31 * h + m_sec;
		h = 31 * h + m_isDst;
		return h;
	}
}
