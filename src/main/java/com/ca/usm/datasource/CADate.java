package com.ca.usm.datasource;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A date and time bound to a time zone. The instant is held in a Calendar of that zone, so the
 * Calendar-style fields (get, set, add, year, month, dayOfMonth) and the formatted text give the
 * wall clock of that zone. Patterns are those of SimpleDateFormat. Text that does not parse
 * throws IllegalArgumentException.
 */
public class CADate implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	public static final TimeZone GMT = TimeZone.getTimeZone("GMT");

	private static final long MILLIS_PER_DAY = 24L * 60L * 60L * 1000L;

	// Process-wide; report code changes it for a run and restores it.
	private static volatile String s_defaultFormat = "yyyy/MM/dd HH:mm:ss";

	// Off: instants taken from the clock, epoch values or calendars keep whole seconds only, as
	// the text formats, wv dates and stored values do.
	private static volatile boolean s_useMilliseconds = false;

	private Calendar m_cal;

	/** Now, in the default time zone. */
	public CADate() {
		this(TimeZone.getDefault());
	}

	/** Now, in the given time zone (the default one if null). */
	public CADate(TimeZone tz) {
		m_cal = new GregorianCalendar(tz == null ? TimeZone.getDefault() : tz);
		truncate();
	}

	/** The calendar's instant, in the calendar's time zone. */
	public CADate(Calendar cal) {
		m_cal = new GregorianCalendar(cal.getTimeZone());
		m_cal.setTimeInMillis(cal.getTimeInMillis());
		truncate();
	}

	/** An epoch value in milliseconds (isMillis) or seconds, as GMT. */
	public CADate(long time, boolean isMillis) {
		this(time, GMT, isMillis);
	}

	/** An epoch value in milliseconds (isMillis) or seconds, in the given time zone. */
	public CADate(long time, TimeZone tz, boolean isMillis) {
		m_cal = new GregorianCalendar(tz == null ? TimeZone.getDefault() : tz);
		m_cal.setTimeInMillis(isMillis ? time : time * 1000L);
		truncate();
	}

	/** Text in the default format, read in the default time zone. */
	public CADate(String date) {
		this(date, s_defaultFormat, null, null);
	}

	/** Text in the default format, read in the given time zone. */
	public CADate(String date, TimeZone tz) {
		this(date, s_defaultFormat, tz, null);
	}

	public CADate(String date, String format) {
		this(date, format, null, null);
	}

	public CADate(String date, String format, TimeZone tz) {
		this(date, format, tz, null);
	}

	/** Text in the first of the formats that parses it. */
	public CADate(String date, List<String> formats, TimeZone tz) {
		m_cal = new GregorianCalendar(tz == null ? TimeZone.getDefault() : tz);
		for (String format : formats) {
			Date parsed = parse(date, format, m_cal.getTimeZone(), null);
			if (parsed != null) {
				m_cal.setTime(parsed);
				return;
			}
		}
		throw new IllegalArgumentException("Date '" + date + "' does not match any of " + formats);
	}

	/**
	 * Reads the text in the given time zone (the default one if null); month and day names in the
	 * given locale (the default one if null).
	 */
	public CADate(String date, String format, TimeZone tz, Locale locale) {
		m_cal = new GregorianCalendar(tz == null ? TimeZone.getDefault() : tz);
		Date parsed = parse(date, format, m_cal.getTimeZone(), locale);
		if (parsed == null)
			throw new IllegalArgumentException("Date '" + date + "' does not match the format '" + format + "'");
		m_cal.setTime(parsed);
	}

	private void truncate() {
		if (!s_useMilliseconds)
			m_cal.set(Calendar.MILLISECOND, 0);
	}

	private static SimpleDateFormat createFormat(String format, TimeZone tz, Locale locale) {
		SimpleDateFormat df = (locale == null ? new SimpleDateFormat(format) : new SimpleDateFormat(format, locale));
		df.setTimeZone(tz);
		return df;
	}

	// Null when the text does not match. As with SimpleDateFormat, text after the matched
	// pattern is ignored.
	private static Date parse(String date, String format, TimeZone tz, Locale locale) {
		if (date == null)
			return null;
		SimpleDateFormat df = createFormat(format, tz, locale);
		df.setLenient(false);
		try {
			return df.parse(date.trim());
		} catch (ParseException e) {
			return null;
		}
	}

	/** Now, in GMT. */
	public static CADate getGMT() {
		return new CADate(GMT);
	}

	/** A wv Date holds the GMT wall clock (as read from the database); null gives null. */
	public static CADate convert(wv.Date date) {
		return convert(date, GMT);
	}

	/** The wv Date's wall clock read in the given time zone; null gives null. */
	public static CADate convert(wv.Date date, TimeZone tz) {
		if (date == null)
			return null;
		CADate ret = new CADate(tz);
		// wv months are 1-based; unset time fields (-1) count as 0.
		ret.m_cal.clear();
		ret.m_cal.set(date.year(), date.month() - 1, date.dayOfMonth(),
				Math.max(date.hour(), 0), Math.max(date.minute(), 0), Math.max(date.second(), 0));
		ret.m_cal.getTimeInMillis();
		return ret;
	}

	/**
	 * The time zone of a time_zone_code: a time zone ID such as "GMT" or "America/New_York". A
	 * code that is no ID but starts with a zone abbreviation (e.g. "PSTPT") gets the zone of the
	 * abbreviation under the code's name. A null or empty code gives the default time zone, an
	 * unknown one GMT.
	 */
	public static TimeZone getTimeZone(String code) {
		if (code == null || code.trim().length() == 0)
			return TimeZone.getDefault();
		code = code.trim();
		TimeZone tz = TimeZone.getTimeZone(code);
		if (tz.getID().equals(code) || code.length() <= 3)
			return tz;
		TimeZone abbr = TimeZone.getTimeZone(code.substring(0, 3).toUpperCase());
		if (abbr.getID().equals("GMT"))
			return tz;
		abbr = (TimeZone) abbr.clone();
		abbr.setID(code);
		return abbr;
	}

	/** The time_zone_code of a time zone (its ID); getTimeZone gives the zone back. */
	public static String timezoneToCode(TimeZone tz) {
		if (tz == null)
			return null;
		return tz.getID();
	}

	public static void setDefaultFormat(String format) {
		s_defaultFormat = format;
	}

	public static String getDefaultFormat() {
		return s_defaultFormat;
	}

	/** Whether new dates keep milliseconds (see s_useMilliseconds). */
	public static void setUseMilliseconds(boolean useMilliseconds) {
		s_useMilliseconds = useMilliseconds;
	}

	/** A copy of the calendar, in this date's time zone. */
	public Calendar getCalendar() {
		return (Calendar) m_cal.clone();
	}

	public Date getTime() {
		return m_cal.getTime();
	}

	public long getTimeInMillis() {
		return m_cal.getTimeInMillis();
	}

	public TimeZone getTimeZone() {
		return m_cal.getTimeZone();
	}

	/** Keeps the instant; the fields and text then give the wall clock of the new zone. */
	public void setTimeZone(TimeZone tz) {
		m_cal.getTimeInMillis();
		m_cal.setTimeZone(tz == null ? TimeZone.getDefault() : tz);
	}

	/** A Calendar field (0-based MONTH), in this date's time zone. */
	public int get(int field) {
		return m_cal.get(field);
	}

	/** Fields set one after another are combined when next read, as in a Calendar. */
	public void set(int field, int value) {
		m_cal.set(field, value);
	}

	/** Calendar arithmetic: adding a month to Jan 31 gives the last day of February. */
	public void add(int field, int amount) {
		m_cal.add(field, amount);
	}

	/** A copy with the amount added. */
	public CADate addNew(int field, int amount) {
		CADate ret = clone();
		ret.add(field, amount);
		return ret;
	}

	public int year() {
		return m_cal.get(Calendar.YEAR);
	}

	/** The month as Calendar.MONTH gives it, 0-based. */
	public int month() {
		return m_cal.get(Calendar.MONTH);
	}

	public int dayOfMonth() {
		return m_cal.get(Calendar.DAY_OF_MONTH);
	}

	/** Sets the wall-clock time of the day, with milliseconds 0. */
	public void setTimeOfDay(int hour, int minute, int second) {
		m_cal.set(Calendar.HOUR_OF_DAY, hour);
		m_cal.set(Calendar.MINUTE, minute);
		m_cal.set(Calendar.SECOND, second);
		m_cal.set(Calendar.MILLISECOND, 0);
		m_cal.getTimeInMillis();
	}

	/** Takes the other date's wall-clock time of day (in its own time zone). */
	public void setTimeOfDay(CADate date) {
		setTimeOfDay(date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), date.get(Calendar.SECOND));
		m_cal.set(Calendar.MILLISECOND, date.get(Calendar.MILLISECOND));
		m_cal.getTimeInMillis();
	}

	/** A time of day as "HH:mm:ss" or "HH:mm". */
	public void setTimeOfDay(String time) {
		Date parsed = parse(time, "HH:mm:ss", GMT, null);
		if (parsed == null)
			parsed = parse(time, "HH:mm", GMT, null);
		if (parsed == null)
			throw new IllegalArgumentException("Time of day '" + time + "' is not HH:mm:ss or HH:mm");
		Calendar cal = new GregorianCalendar(GMT);
		cal.setTime(parsed);
		setTimeOfDay(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
	}

	/** -1, 0 or 1 as this date is before, at or after the other one. */
	public int compareTo(CADate date) {
		return compareTo(date, true);
	}

	/** Without useTime only the calendar days count, both read in this date's time zone. */
	public int compareTo(CADate date, boolean useTime) {
		long a = useTime ? getTimeInMillis() : dayNumber(this, getTimeZone());
		long b = useTime ? date.getTimeInMillis() : dayNumber(date, getTimeZone());
		return a < b ? -1 : (a > b ? 1 : 0);
	}

	/**
	 * The days from the other date to this one: with useTime whole 24-hour days of the time
	 * between them (rounded toward zero), without it the calendar days between them in this
	 * date's time zone.
	 */
	public int differenceInDays(CADate date, boolean useTime) {
		if (useTime)
			return (int) ((getTimeInMillis() - date.getTimeInMillis()) / MILLIS_PER_DAY);
		return (int) (dayNumber(this, getTimeZone()) - dayNumber(date, getTimeZone()));
	}

	// Days since 1970-01-01 of the date's calendar day in tz.
	private static long dayNumber(CADate date, TimeZone tz) {
		Calendar cal = new GregorianCalendar(tz);
		cal.setTimeInMillis(date.getTimeInMillis());
		Calendar day = new GregorianCalendar(GMT);
		day.clear();
		day.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		return Math.floorDiv(day.getTimeInMillis(), MILLIS_PER_DAY);
	}

	/** A copy at the same instant in GMT. */
	public CADate toGMT() {
		return toLocal(GMT);
	}

	/** A copy at the same instant in the given time zone. */
	public CADate toLocal(TimeZone tz) {
		CADate ret = clone();
		ret.setTimeZone(tz);
		return ret;
	}

	/** The GMT wall clock as "yyyy/MM/dd HH:mm:ss", whatever the default format is. */
	public String toGMTString() {
		return toString("yyyy/MM/dd HH:mm:ss", GMT);
	}

	public String toGMTString(String format) {
		return toString(format, GMT);
	}

	/** This date's wall clock as a wv Date (1-based month, no milliseconds). */
	public wv.Date toWvDate() {
		return new wv.Date((short) dayOfMonth(), (short) (month() + 1), (short) year(),
				(short) m_cal.get(Calendar.HOUR_OF_DAY), (short) m_cal.get(Calendar.MINUTE),
				(short) m_cal.get(Calendar.SECOND), (short) 0);
	}

	/** The GMT wall clock as a wv Date; convert gives the same instant back. */
	public wv.Date toWvDateAndGMT() {
		return toGMT().toWvDate();
	}

	public String toString(String format) {
		return toString(format, getTimeZone(), null);
	}

	/** The wall clock of the given time zone (this date's one if null). */
	public String toString(String format, TimeZone tz) {
		return toString(format, tz, null);
	}

	public String toString(String format, Locale locale) {
		return toString(format, getTimeZone(), locale);
	}

	private String toString(String format, TimeZone tz, Locale locale) {
		return createFormat(format, tz == null ? getTimeZone() : tz, locale).format(m_cal.getTime());
	}

	/** The wall clock in the default format. */
	@Override
	public String toString() {
		return toString(s_defaultFormat);
	}

	@Override
	public CADate clone() {
		try {
			CADate ret = (CADate) super.clone();
			ret.m_cal = (Calendar) m_cal.clone();
			return ret;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}
}
