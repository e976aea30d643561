/*
 * Models one scheduled alarm whose schedule fields (minute, hour, day of month, month, day of
 * week, year, interval) live in a Task object, to which most getters and setters delegate. Each
 * public constructor fills the Task, stamps a start date, calls updateAlarmTime to compute
 * alarmTime with m_alarm and the following firing m_nextAlarm, and most then call checkAlarmTime,
 * which throws PastDateException for a time not more than one second ahead. updateAlarmTime picks
 * a base instant (last execution, start date or modified date) and the private overload moves it
 * forward using the fixed fields and the interval. Entries sort by alarmTime but are equal by task
 * id, and copy and copyHT produce a detached copy and a column-name map of the task.
 */
package com.ca.usm.scheduler;

import com.ca.usm.datasource.CADate;
import com.ca.usm.domain.tenant.service.TenantHelper;

import java.io.Serializable;
import java.rmi.server.UID;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * AlarmEntry.  This class represents an alarm entry that is executed at a specific time.
 */

public class AlarmEntry implements Comparable<AlarmEntry>, Serializable
{

	/**
	 * Fixed serial version; the listeners and the debug flag are transient, so a deserialized
	 * entry has no listeners and debug logging off.
	 */
	private static final long serialVersionUID = 1L;

	/**
     * The possible MissedActions that can be specified.
     *
     *		IGNORE:  Do not execute the alarm.
     *
     *		EXECUTE: Execute the alarm action.
     *
     *		LOG_ALERT: Log an alert for the missed task.
     *
     */
    public enum MissedAction
    {
		/**
		 * Each action is stored in the task as this string code, and get maps the code back to the
		 * constant.
		 */
		IGNORE("0"),
		EXECUTE("1"),
		LOG_ALERT("2");

		private final String value;

		private MissedAction( String value )
		{
			this.value = value;
		}

		public String value()
		{
			return value;
		}

		/**
		 * Reverse lookup from code to constant, filled once in the static block after all
		 * constants exist.
		 */
		private static Map<String, MissedAction> table = new HashMap<String, MissedAction>();
		static
		{
			for (MissedAction action : MissedAction.values())
			{
				table.put(action.value(), action);
			}
		}

		/**
		 * Returns null for any code not in the table, including a null code, since HashMap accepts
		 * a null key lookup.
		 */
		public static MissedAction get(String value)
		{
			return table.get(value);
		}
    }

    private static final Log log = LogFactory.getLog( AlarmEntry.class );

    private String dstid = "";
    private String receiver = "";
    /**
     * Epoch milliseconds of the next firing; compareTo orders entries by it and checkAlarmTime
     * tests it against the clock.
     */
    private long alarmTime;
    /**
     * True only for entries built from a minute delay; the alarm is then a fixed offset from the
     * current time rather than a calendar slot.
     */
    private boolean isRelative = false;
    /**
     * Follows year == -1 in every constructor except the delay one, which takes it from its
     * argument; setYear keeps it in step.
     */
    private boolean isRepetitive = false;

    /**
     * Replaced by setStartAlarmDateToNow in each public constructor, so it holds the construction
     * minute in GMT, not the task's start date.
     */
    private GregorianCalendar startAlarmDate = null;
    /**
     * When set, updateAlarmTime refuses bases and results after it; it is separate from the task's
     * own end date except when set through setEndAlarmDate.
     */
    private GregorianCalendar endAlarmDate = null;
    private AlarmAction action = null;
    /**
     * First and second upcoming firings, both held as GMT calendars; m_nextAlarm is computed from
     * m_alarm.
     */
    private GregorianCalendar m_alarm = null;
    private GregorianCalendar m_nextAlarm = null;

    /**
     * When true, checkAlarmTime accepts alarm times that are already past.
     */
    private boolean m_isProcessingMissedAction = false;

	private Task m_taskObj = null;

	/**
	 * Zone in which the task's hour, minute and day fields are read; set from the task's timezone
	 * id by calculateTimeZone.
	 */
	private TimeZone m_TZ = TimeZone.getDefault();
    private transient boolean debug = false;

    private transient AlarmListener callBacklistener;
    private transient AlarmListener listener;

    // approximate lengths used to estimate date differences
    private static final double DAY_MILLIS  = 8.64054E07;
    private static final double WEEK_MILLIS = 6.048378E08;
    private static final double MONTH_MILLIS = 2.62989955845E09;
    private static final double YEAR_MILLIS = 3.157253316E10;

    /**
     * Status: disabled alarm entry to be executed
     */
    public static final int ST_DISABLE = 0;
    /**
     * Status: active alarm entry to be executed
     */
    public static final int ST_ACTIVE = 1;

    /**
     * AlarmEntry Type.  The integer specifies the type of the AlarmEntry to be executed, and
     * based on what type of AlarmEntry is specified, a specific AlarmAction can be called to
     * accomodate that AlarmEntry.
     *
     */

    /**
     * Type: Callback.
     */

    public static final int AT_CALLBACK = 0;
    /**
     * Type: Command line. Executes a command.
     */
    public static final int AT_CMD_LINE = 1;

    /**
     * Type: Execute Report View.
     */
    public static final int AT_EXECUTE_REPORT_VIEW = 2;
    /**
     * Type: Execute Report Layout.
     */
    public static final int AT_EXECUTE_REPORT_LAYOUT = 3;
    /**
     * Type: Workflow.
     */
    public static final int AT_WORKFLOW=4;

    /**
     * MissedAction: Ignore this alarm.
     */
    public static final int MA_NONE = 0;
    /**
     * MissedAction: Execute this alarm.
     */
    public static final int MA_EXEC_ALL = 1;
    /**
     * MissedAction: Log a system alert for this alarm.
     */
    public static final int MA_SYS_ALERT = 2;
    /**
     * MissedAction: Logical Event.
     */
    public static final int MA_LOGICAL_EVENT = 3;



    /**
     * Writes to the debug log, prefixed with the thread name, only when this entry's debug flag is
     * set.
     */
    public void debug( String s )
    {
    	if ( debug )
    	{
    		log.debug( "[" + Thread.currentThread().getName() + "] AlarmEntry: " + s );
    	}
    }


    /**
     * Protected constructor of AlarmEntry; does nothing.
     */

    protected AlarmEntry()
    {

    }

	/**
	 * Get unique id.
	 */

	protected String getUID()
	{
		// The RMI UID string contains colons, which are swapped for hyphens in the returned id.
		UID uid = new UID();
		String uID = uid.toString();
		uID = uID.replace(':', '-');
		return uID;
	}
    /**
     * Constructor of AlarmEntry for a specific timestamp.
     *
     * @param date this is the timestamp when the alarm will occur.
     * @param listener This is the AlarmListener that will process this AlarmEntry.
     *
     */

    public AlarmEntry( Date date, AlarmListener listener ) throws PastDateException
    {
		// The Date is wrapped in a calendar in the JVM default zone, then handled as a calendar
		// date.
		this( toCalendar( date ), listener );
    }

    private static GregorianCalendar toCalendar( Date date )
    {
		// Same instant as the Date, read in the default zone and locale.
		GregorianCalendar c = ( GregorianCalendar ) GregorianCalendar.getInstance();
		c.setTime( date );
		return c;
    }

	/**
	 * Constructor with specific date - this is the constructor that should be used
	 * if you need to delay/schedule an event at a specific date, instead of taking the current date.
	 * @param date specific time zone and date which the event should be executed.
	 * @param listener the AlarmListener to process the event
	 */
    public AlarmEntry( GregorianCalendar date, AlarmListener listener ) throws PastDateException
    {
    	// The listener is stored even when date is null; in that case the task stays empty and no
    	// alarm time is computed or checked.
    	this.listener = listener;
    	try
    	{
        	// Any failure creating the Task is rethrown unchecked, so callers only see
        	// PastDateException as a checked error.
        	m_taskObj = new Task();
        }
        catch (Exception e)
        {
        	throw new RuntimeException( e );
        }

        if ( date != null )
        {
			// The calendar's fields are read in m_TZ, where the schedule is built and which here
			// stays the JVM default, so the instant is kept. Seconds, milliseconds and weekday are
			// not carried over.
			date = ( GregorianCalendar ) date.clone();
			date.setTimeZone( m_TZ );
			m_taskObj.setMinute(date.get(Calendar.MINUTE));
			m_taskObj.setHour(date.get(Calendar.HOUR_OF_DAY));
			m_taskObj.setDayOfMonth(date.get(Calendar.DAY_OF_MONTH));
			m_taskObj.setMonth(date.get(Calendar.MONTH));

			int year = date.get(Calendar.YEAR);
			m_taskObj.setYear(year);

			isRepetitive = ( year == -1 );
			isRelative = false;

			// Order matters: the start date must exist before updateAlarmTime reads the schedule,
			// and checkAlarmTime must run after alarmTime is filled, or it would compare against
			// zero and always throw.
			setStartAlarmDateToNow();
			updateAlarmTime();
			checkAlarmTime();
        }
    }


    /**
     * Constructor to schedule alarm based on certain amount of minutes delay from the current time.
     * Notice that the timestamp is stored at the time the AlarmEntry is created.
     *
     * @param delay Number of minutes to delay the alarm.
     * @param isRepetitive allow the scheduler to repeat this alarm
     * @param listener the AlarmListener to process the event
     */

	public AlarmEntry( int delay, boolean isRepetitive, AlarmListener listener ) throws PastDateException
	{
		// A relative alarm is never passed to checkAlarmTime, so a delay of zero or less is
		// rejected here instead.
		if (delay < 1)
			throw new PastDateException();

		try
		{
			m_taskObj = new Task();
		}
		catch (Exception e)
		{
			throw new RuntimeException( e );
		}

		// For relative entries the minute field holds the delay; updateAlarmTime turns a delay of
		// 5 into alarmTime = now + 300000 ms.
		m_taskObj.setMinute( delay );
		this.listener = listener;
		this.isRepetitive = isRepetitive;
		isRelative = true;

		// No checkAlarmTime here: a delay of at least one minute already puts alarmTime at least
		// 60000 ms ahead.
		setStartAlarmDateToNow();
		updateAlarmTime();
	}

    /**
     * Builds an entry from raw schedule fields, where -1 leaves a field free; year -1 makes the
     * entry repetitive.
     */
    public AlarmEntry( int minute, int hour, int dayOfMonth, int month, int dayOfWeek, int year, int interval, AlarmListener listener ) throws PastDateException
    {
    	try
    	{
			m_taskObj = new Task();
    	}
        catch ( Exception e )
        {
        	throw new RuntimeException( e );
        }

    	m_taskObj.setMinute(minute);
    	m_taskObj.setHour(hour);
    	m_taskObj.setDayOfMonth(dayOfMonth);
    	m_taskObj.setMonth(month);
    	m_taskObj.setDayOfWeek(dayOfWeek);
    	m_taskObj.setYear(year);

    	this.listener = listener;
    	isRepetitive = ( year == -1 );
    	isRelative = false;

		// A zero or negative interval is treated as every one unit.
		if (interval <= 0)
			interval = 1;

		m_taskObj.setInterval(interval);

    	setStartAlarmDateToNow();
    	updateAlarmTime();
    	checkAlarmTime();

    }

    public AlarmEntry( Task task, AlarmListener listener ) throws PastDateException
    {
    	// Passes true for processingMissedAction, so the time check is skipped and a past schedule
    	// is accepted.
    	this( task, listener, true );
    }

    /**
     * Constructor of AlarmEntry for an existing Task.
     *
     * @param task Task Object.  This value cannot be null.
     * @param listener This is the AlarmListener that will process this AlarmEntry.
     *
     */

    public AlarmEntry( Task task, AlarmListener listener, boolean processingMissedAction ) throws PastDateException
	{
    	// The task's start and end dates are assigned by reference; startAlarmDate is then
    	// overwritten, while endAlarmDate stays as the bound used by updateAlarmTime.
    	this.m_taskObj = task;
    	this.startAlarmDate = task.getTaskStartDate();
    	this.endAlarmDate = task.getTaskEndDate();

    	// The zone must be resolved before updateAlarmTime, or the task's fields would be read in
    	// the JVM default zone.
    	calculateTimeZone();

    	this.listener = listener;
    	this.isRepetitive = getYear() == -1;
    	this.isRelative = false;

    	setStartAlarmDateToNow();
    	updateAlarmTime();

    	// Set after the alarm is computed but before checkAlarmTime, which is where it decides
    	// whether a past time is allowed.
    	this.m_isProcessingMissedAction = processingMissedAction;

    	checkAlarmTime();
    }

    /**
     * Saves through the task with commit set to true.
     */
    public void saveAlarm() throws Exception
    {
    	this.saveAlarm(true);
    }

    public void saveAlarm(boolean commit) throws Exception
	{
		m_taskObj.save(commit);
	}

	void removeAlarm() throws Exception
	{
		m_taskObj.destroy();
	}

    /**
     * Counts whole units of calUnit from d1 to d2 on clones, so the inputs are not changed; a
     * later d1 is swapped in and the sign flipped at the end. It starts two units below the
     * estimate and adds one unit at a time until passing d2, so it needs the estimate to be no
     * more than two units above the true count. Example with days, d1 Jan 1 and d2 Jan 10:
     * estimate 9, start at Jan 8, the loop passes Jan 9 and Jan 10 and stops at Jan 11 with i =
     * 10, returning 9.
     */
    protected int getDateDiff( GregorianCalendar d1, GregorianCalendar d2, int calUnit )
	{
		GregorianCalendar c1 = ( GregorianCalendar ) d1.clone();
		GregorianCalendar c2 = ( GregorianCalendar ) d2.clone();

		boolean neg = false;

		if ( c1.after( c2 ) )
		{
			GregorianCalendar temp = c1;
			c1 = c2;
			c2 = temp;
			neg = true;
		}

		int estimate = getEstDiff( calUnit, c1, c2 );

		c1.add( calUnit, estimate-2 );

		int i = estimate-1;
		while( true )
		{
			c1.add( calUnit, 1 );
			if ( c1.after( c2 ))
				break;

			i++;
		}

		if ( neg )
			return 1-i;

		return i-1;
	}

	/**
	 * Divides the millisecond gap by the approximate unit length and rounds to nearest; any unit
	 * not listed gives 0, which only makes getDateDiff step further.
	 */
	private int getEstDiff( int calUnit, GregorianCalendar d1, GregorianCalendar d2 )
	{
		long diff = d2.getTime().getTime()-d1.getTime().getTime();

		switch ( calUnit )
		{
			case Calendar.YEAR:
				return (int)(diff/YEAR_MILLIS+0.5);
			case Calendar.MONTH:
				return (int)(diff/MONTH_MILLIS+0.5);
			case Calendar.WEEK_OF_YEAR:
				return (int)(diff/WEEK_MILLIS+0.5);
			case Calendar.DAY_OF_MONTH:
			case Calendar.DAY_OF_YEAR:
			case Calendar.DAY_OF_WEEK_IN_MONTH:
				return (int)(diff/DAY_MILLIS+0.5);
		}

		return 0;
	}

	public static String FormatDate( GregorianCalendar cal )
	{
		return FormatDate(cal, null);
	}

	/**
	 * Returns null for a null calendar; with no zone given, the calendar's own zone is used. A new
	 * formatter is built on each call with a fixed US-locale pattern.
	 */
	public static String FormatDate( GregorianCalendar cal, TimeZone tz )
	{
		if ( cal == null )
			return null;
			
		if (tz == null)
			tz = cal.getTimeZone();

		

		String format = "yyyy/MM/dd HH:mm:ss z";
		SimpleDateFormat df = new SimpleDateFormat(format, Locale.US);
		df.setTimeZone(tz);

		return df.format(cal.getTime());
	}


	/**
	 * Current instant in a calendar fixed to GMT.
	 */
	static GregorianCalendar getGMTNow()
	{
		return new GregorianCalendar(TimeZone.getTimeZone("GMT+00:00"));
	}


	/**
	 * Disabled entries and entries being processed for a missed action skip the check; otherwise
	 * the alarm must be more than 1000 ms ahead, and the exception message carries toString.
	 */
	void checkAlarmTime() throws PastDateException
	{
		if ( (getStatus() != AlarmEntry.ST_DISABLE )
			&&  !m_isProcessingMissedAction )
		{
			long delay = alarmTime - System.currentTimeMillis();

			if ( delay <= 1000 )
				throw new PastDateException( toString() );
		}
	}

    /**
     * Returns a strinig describing this alarm entry.
     *
     * @return String describing the AlarmEntry.
     */

    public String toString()
    {
    	StringBuffer sb = new StringBuffer("");
		TimeZone defTZ = TimeZone.getDefault();

		GregorianCalendar cal = new GregorianCalendar(m_TZ);
		cal.setTime(new Date(this.alarmTime));

		// Without a computed alarm, both zone labels are written with empty values.
		if ( m_alarm != null )
		{
			GregorianCalendar calDef = (GregorianCalendar)m_alarm.clone();
			calDef.setTimeZone(defTZ);
			sb.append("task in system tz=" ).append( FormatDate(calDef));
			sb.append( ",task in user tz=" ).append( FormatDate(m_alarm));
		}
		else
		{
			sb.append("task in system tz=").append(",task in user tz=");
		}
		sb.append(",next task in user tz=");
		if ( m_nextAlarm != null )
			sb.append( FormatDate( m_nextAlarm ) );

			sb.append(",start_date=");
		if (m_taskObj.getTaskStartDate() != null)
			sb.append( FormatDate( m_taskObj.getTaskStartDate() ) );

			sb.append(",task_id=").append(m_taskObj.getTaskID());
			sb.append(",name=").append(m_taskObj.getName());
			sb.append(",type=").append(m_taskObj.getType());
			sb.append(",minute=").append(m_taskObj.getMinute());
			sb.append(",hour=").append(m_taskObj.getHour());
			sb.append(",day_of_month=").append(m_taskObj.getDayOfMonth());
			sb.append(",month=").append(m_taskObj.getMonth());
			sb.append(",day_of_week=").append(m_taskObj.getDayOfWeek());
			sb.append(",year=").append(m_taskObj.getYear());
			sb.append(",interval=").append(m_taskObj.getInterval());
			sb.append(",requestor=").append(m_taskObj.getRequestor());
			sb.append(",repetitive=").append(isRepetitive);
			sb.append(",missed_action=").append(m_taskObj.getMissedAction());
			sb.append(",time_zone=(").append(m_taskObj.getTimezone()).append(")");

			sb.append(",data1=").append(m_taskObj.getTaskData1());
			sb.append(",data2=").append(m_taskObj.getTaskData2());
			sb.append(",data3=").append(m_taskObj.getTaskData3());
			sb.append(",data4=").append(m_taskObj.getTaskData4());
			sb.append(",data5=").append(m_taskObj.getTaskData5());

    	return sb.toString();
    }

    /**
     * Orders only by alarmTime, so two different tasks due at the same millisecond compare as 0
     * even though equals tells them apart.
     */
    public int compareTo(AlarmEntry entry)
    {
  		if ( alarmTime < entry.alarmTime )
        	return -1;
        else if ( alarmTime > entry.alarmTime )
        	return 1;
        else
        	return 0;
    }

    /**
     * Equality is by task id alone; an argument that is not an AlarmEntry makes the cast throw
     * ClassCastException.
     */
    public boolean equals( Object obj )
    {
    	if ( obj == null )
        	return false;

		AlarmEntry entry = ( AlarmEntry ) obj;
		if (entry.getTaskID().equals(getTaskID()))
			return true;
		else
			return false;

    }
    
    private int getLastDayOfMonth(Calendar cal)
    {
    	return getLastDayOfMonth(cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
    }


    /**
     * Besides returning the month's last day, it writes that day into the task's day of month.
     * February uses the Gregorian leap rule, so year 2000 gives 29 and 1900 gives 28; a month
     * outside 0..11 leaves the field as it was and returns it.
     */
    private int getLastDayOfMonth(int nowMonth, int year)
    {

	    switch (nowMonth)
	    {
	     	case 0:		//January
	     	case 2:		//March
	     	case 4:		//May
	     	case 6:		//July
	     	case 7:		//August
	     	case 9:		//October
	     	case 11:	//December
	         	m_taskObj.setDayOfMonth(31);
	         	break;
	     	case 1:		//February
	           	boolean isLeapYear = (year % 400 == 0) ? true : ( (year % 4 == 0 && year % 100 != 0) ? true : false );

	           	if (isLeapYear)
	           		m_taskObj.setDayOfMonth(29);
	           	else
	           		m_taskObj.setDayOfMonth(28);
	          	break;
	     	case 3:		//April
	     	case 5:		//June
	     	case 8:		//September
	     	case 10:	//November
	          	m_taskObj.setDayOfMonth(30);
	          	break;
	    }

    	return m_taskObj.getDayOfMonth();
    }

    /**
     * A non-empty timezone id is resolved through CADate; if that throws, the error is logged and
     * the previous m_TZ is kept. A null or empty id falls back to the JVM default.
     */
    private void calculateTimeZone()
    {
		String timezoneID = m_taskObj.getTimezone();

		if ((timezoneID != null) && (timezoneID.length() > 0))
		{
			try
			{
				m_TZ = CADate.getTimeZone(timezoneID);
			}
			catch (Exception e)
			{
				log.error("Error calculating timezone", e);
			}
		}
		else
		{
			m_TZ = TimeZone.getDefault();
		}
    }

	/**
	 * Keeps the wall-clock fields and swaps the zone, so the instant moves: 10:00 in UTC becomes
	 * 10:00 in UTC+2, which is 08:00 UTC. The passed calendar is changed and returned; null gives
	 * null.
	 */
	public static Calendar addTimeZone(GregorianCalendar calendar, TimeZone zone)
	{
		if (calendar == null)
			return null;

		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);
		int milli = calendar.get(Calendar.MILLISECOND);

		calendar.clear();

		calendar.setTimeZone(zone);

		calendar.set( year, month - 1, day, hour, minute, second );
		calendar.set( Calendar.MILLISECOND, milli);

		//force recalculate
		calendar.getTime();

		return calendar;
	}

	public void reinitialize()
	{
		// The zone is resolved first so the alarm recomputation uses the task's current timezone
		// id.
		calculateTimeZone();
		//this effectively caclulates m_alarm again
		updateAlarmTime();

	}

	public TimeZone getTimeZone()
	{
		return m_TZ;
	}


	/**
	 * Only replaces the zone; m_alarm and alarmTime stay as they were until updateAlarmTime or
	 * reinitialize runs.
	 */
	public void setTimeZone( TimeZone tz )
	{
		m_TZ = tz;
	}

    /**
     * Like the other schedule setters, this only changes the task; the alarm is not recomputed
     * until updateAlarmTime is called.
     */
    public void setMinute( int minute )
    {
    	m_taskObj.setMinute(minute);
    }
    public int getMinute()
    {
    	return m_taskObj.getMinute();
    }

    public void setHour(int hour)
    {
    	m_taskObj.setHour(hour);
    }
    public int getHour()
    {
    	return m_taskObj.getHour();
    }

    public void setMonth( int month )
    {
    	m_taskObj.setMonth(month);
    }

    public int getMonth()
    {
    	return m_taskObj.getMonth();
    }

    public void setDayOfMonth( int dayOfMonth )
    {
    	m_taskObj.setDayOfMonth(dayOfMonth);
    }

    public int getDayOfMonth()
    {
    	return m_taskObj.getDayOfMonth();
    }

    public void setYear( int year )
    {
    	// Keeps the repetitive flag consistent with the year, as the constructors do.
    	isRepetitive = ( year == -1 );
    	m_taskObj.setYear(year);
    }

    public int getYear()
    {
    	return m_taskObj.getYear();
    }


    public void setTaskID(String taskID)
    {
    	m_taskObj.setTaskID(taskID);
    }

    public String getTaskID()
    {
    	return m_taskObj.getTaskID();
    }


    public void setDayOfWeek(int dayOfWeek)
    {
    	m_taskObj.setDayOfWeek(dayOfWeek);
    }

    public int getDayOfWeek()
    {
    	return m_taskObj.getDayOfWeek();
    }

	public void setStatus(String status)
	{
		// A null or empty status becomes "1", that is ST_ACTIVE; a non-numeric string makes
		// parseInt throw NumberFormatException.
		if(status == null)
			status = "1";
		if (status.length() == 0)
			status = "1";

		m_taskObj.setStatus(Integer.parseInt(status));
	}

	public void setStatus(int status)
	{
		m_taskObj.setStatus(status);
	}

	public int getStatus()
	{
		return m_taskObj.getStatus();
	}

    public void setComments(String comments)
    {
    	m_taskObj.setComment(comments);
    }

    public String getComments()
    {
    	return m_taskObj.getComment();
    }

    public void setTaskToExec(String taskToExec)
    {
    	m_taskObj.setTaskToExec(taskToExec);
    }

    public String getTaskToExec()
    {
    	return m_taskObj.getTaskToExec();
    }

    public void setType(String type)
    {
    	m_taskObj.setType(type);
    }

    public String getType()
    {
    	return m_taskObj.getType();
    }

    public void setAlarmTime( long alarmTime )
    {
		// Changes ordering and the past-time check only; m_alarm and m_nextAlarm are not touched.
		this.alarmTime = alarmTime;
    }

	public long getAlarmTime()
	{
		return alarmTime;
	}

	/**
	 * Returns the next scheduled alarm time.
	 */

	public GregorianCalendar getAlarm()
	{
		// A clone is returned so callers cannot shift the stored alarm.
		if ( m_alarm == null )
			return null;

		return ( GregorianCalendar ) m_alarm.clone();
	}
	public long getAlarmTimeAsGMT()
	{
		// The alarm is cut to whole minutes and converted to GMT through CADate. Its text, without
		// a zone, is then parsed into a new CADate, whose millisecond value is returned.
		Calendar cal = getAlarm();
		CADate dt = new CADate(cal);
		dt.set( Calendar.SECOND, 0);
		dt.set( Calendar.MILLISECOND, 0);
		CADate dtGMT = dt.toGMT();

		//otherwise the format operation will mistakenly take into account system time zone.
		dtGMT = new CADate(dtGMT.toString("yyyy/MM/dd HH:mm:ss"));
		return dtGMT.getTime().getTime();
	}


	public long getNextAlarmTime()
	{
		// -1 signals that no following alarm was computed.
		if ( m_nextAlarm == null )
			return -1;

		return m_nextAlarm.getTime().getTime();
	}

	public GregorianCalendar getNextAlarm()
	{
		if ( m_nextAlarm == null )
			return null;

		return ( GregorianCalendar ) m_nextAlarm.clone();
	}

	/**
	 * Returns whether the alarm is repeated.
	 */

	public boolean getIsRepetitive()
	{
		return isRepetitive;
	}

	public void setAlarmListener( AlarmListener listener )
	{
		this.listener = listener;
	}

	public AlarmListener getAlarmListener()
	{
		return listener;
	}


	public GregorianCalendar getStartAlarmDate()
	{
	    return m_taskObj.getTaskStartDate();
	}

	public GregorianCalendar getEndAlarmDate()
	{
		return m_taskObj.getTaskEndDate();
	}
	//the extra userdata fields.

	public String getAlarmData1() { return m_taskObj.getTaskData1(); }
	public String getAlarmData2() { return m_taskObj.getTaskData2(); }
	public String getAlarmData3() { return m_taskObj.getTaskData3(); }

	public String getAlarmData4() { return m_taskObj.getTaskData4(); }

	public String getAlarmData5() { return m_taskObj.getTaskData5(); }


	public String getTimeZoneID()
	{
		return m_taskObj.getTimezone();
	}
	public String getRequestor()
	{
		return m_taskObj.getRequestor();
	}


	public void setStartAlarmDate( GregorianCalendar startDate)
	{
		// The field keeps the caller's calendar, while the task gets a clone; null clears the
		// field but leaves the task's start date unchanged.
		startAlarmDate = startDate;

		if (startAlarmDate != null)
			m_taskObj.setTaskStartDate((GregorianCalendar) startDate.clone());
	}

	public void setStartAlarmDateToNow()
	{
		// Sets only the field, not the task's start date, to the current minute in GMT with
		// seconds and milliseconds zeroed.
		startAlarmDate = new GregorianCalendar(CADate.GMT);
		startAlarmDate.set(Calendar.SECOND, 0);
		startAlarmDate.set(Calendar.MILLISECOND, 0);
	}

	public void setEndAlarmDate( GregorianCalendar endDate )
	{
		// The field, which updateAlarmTime checks, keeps the caller's calendar and the task gets a
		// clone; null clears only the field.
		endAlarmDate = endDate;

		if (endAlarmDate != null)
			m_taskObj.setTaskEndDate( ( GregorianCalendar ) endDate.clone() );
	}

	public void setAlarmData1( String data )
	{
		m_taskObj.setTaskData1(data);
	}

	public void setAlarmData2( String data )
	{
		m_taskObj.setTaskData2(data);
	}

	public void setAlarmData3( String data )
	{
		m_taskObj.setTaskData3(data);
	}

	public void setAlarmData4( String data )
	{
		m_taskObj.setTaskData4(data);
	}

	public void setAlarmData5( String data )
	{
		m_taskObj.setTaskData5(data);
	}

	public void setDescription(String desc)
	{
		m_taskObj.setDescription(desc);
	}

	protected void setGuiNodeID(String guinodeID)
	{
		m_taskObj.setGuiNodeID(guinodeID);
	}

	public String getDescription()
	{
		return m_taskObj.getDescription();
	}

	public String getGuiNodeID()
	{
		return m_taskObj.getGuiNodeID();
	}


	public void setTimeZoneID( String tzID )
	{
		// Order matters: the id is stored, the zone resolved from it, then the alarm recomputed in
		// that zone.
		m_taskObj.setTimezone(tzID);
		calculateTimeZone();
		updateAlarmTime();
	}

	public void setRequestor(String requestor)
	{
		m_taskObj.setRequestor(requestor);
	}


    public void setCallBackListener( AlarmListener listener )
    {
    	this.callBacklistener = listener;
    }

    public AlarmListener getCallBackListener()
    {
        return callBacklistener;
    }

	public AlarmAction getAlarmAction()
	{
		return action;
	}

	public void setAlarmAction(AlarmAction alarmAction)
	{
		this.action = alarmAction;
	}


	public String getName()
	{
		return m_taskObj.getName();
	}

	public void setName(String name)
	{
		m_taskObj.setName(name);
	}

	public int getActionType()
	{
		return m_taskObj.getActionType();
	}

	public void setActionType( int actionType )
	{
		m_taskObj.setActionType(actionType);
	}

	public int getInterval()
	{
		return m_taskObj.getInterval();
	}

	public void setInterval( int interval )
	{
		m_taskObj.setInterval(interval);
	}

	public String getUserID()
	{
		return m_taskObj.getUserID();
	}

	public GregorianCalendar getCreatedDate()
	{
		return m_taskObj.getCreatedDate();
	}

	public GregorianCalendar getModifiedDate()
	{
		return m_taskObj.getModifiedDate();
	}

	protected void setCreatedDate( GregorianCalendar createdDate )
	{
		m_taskObj.setCreatedDate(createdDate);
	}

	protected void setModifiedDate( GregorianCalendar modifiedDate )
	{
		m_taskObj.setModifiedDate(modifiedDate);
	}

	protected void setUserID( String userID )
	{
		m_taskObj.setUserID(userID);
	}

	public MissedAction getMissedAction()
	{
		return MissedAction.get(m_taskObj.getMissedAction());
	}

	public GregorianCalendar getLastExecDate()
	{
		return m_taskObj.getLastExecDate();
	}

	public void setMissedAction( MissedAction action )
	{
		m_taskObj.setMissedAction(action.value());
	}

	protected void setLastExecDate( GregorianCalendar lastExceDate )
    {
    	m_taskObj.setLastExecDate(lastExceDate);
    }

	public void setTenantID( String tenantID )
	{
		// A null or empty tenant falls back to the service provider id; if that lookup throws, the
		// original null or empty value is stored.
		if ( ( tenantID == null ) || ( tenantID.length() == 0 ) )
		{
			try
			{
				tenantID = TenantHelper.getServiceProviderID();
			}
			catch ( Exception e )
			{
				// do nothing
			}
		}
		m_taskObj.setTenantID( tenantID );
	}

	public String getTenantID()
	{
		return m_taskObj.getTenantID();
	}


	public AlarmEntry copy()
	{
		// The protected constructor builds no task and computes nothing, so every field is copied
		// by hand below.
		AlarmEntry entry = new AlarmEntry();
		// set task here so if we are updating a scheduled task properly, we have a task to attach
		// the values that we set on the alarm entry
		entry.m_taskObj = (Task) m_taskObj.clone();
		// The task id is set again on the cloned task so the copy refers to the same stored task.
		entry.m_taskObj.setTaskID( m_taskObj.getTaskID() );

    	entry.alarmTime = alarmTime;
    	entry.isRelative = isRelative;
    	entry.isRepetitive = isRepetitive;

    	entry.dstid = dstid;
    	entry.receiver = receiver;
    	entry.callBacklistener = callBacklistener;
    	// The listeners are shared, not copied; the AlarmAction and the missed-action flag are not
    	// carried over.
    	entry.listener = listener;

		entry.debug = debug;
		entry.m_TZ = m_TZ;

		if ( m_alarm != null )
			entry.m_alarm = ( GregorianCalendar ) m_alarm.clone();

		if (m_nextAlarm != null)
			entry.m_nextAlarm = (GregorianCalendar) m_nextAlarm.clone();

		if ( startAlarmDate != null )
			entry.startAlarmDate = ( GregorianCalendar ) startAlarmDate.clone();

		if ( endAlarmDate != null )
			entry.endAlarmDate = ( GregorianCalendar ) endAlarmDate.clone();

		// The task's dates are replaced with clones so the copy holds its own calendar objects.
		if (m_taskObj.getTaskStartDate() != null)
			entry.m_taskObj.setTaskStartDate(( GregorianCalendar ) m_taskObj.getTaskStartDate().clone());

		if (m_taskObj.getTaskEndDate() != null)
			entry.m_taskObj.setTaskEndDate((GregorianCalendar) m_taskObj.getTaskEndDate().clone());

		if (m_taskObj.getCreatedDate() != null)
			entry.m_taskObj.setCreatedDate((GregorianCalendar) m_taskObj.getCreatedDate().clone());

		if (m_taskObj.getModifiedDate() != null)
			entry.m_taskObj.setModifiedDate((GregorianCalendar) m_taskObj.getModifiedDate().clone());

		if (m_taskObj.getLastExecDate() != null)
			entry.m_taskObj.setLastExecDate((GregorianCalendar) m_taskObj.getLastExecDate().clone());

 		return entry;
     }


	/**
	 * Builds a column-name to value map of the task. Hashtable rejects null values, so optional
	 * dates and alarms are added only when present, and any other null value would make put throw
	 * NullPointerException.
	 */
	public Hashtable<String, Object> copyHT()
	{

		// hashtable format is
		// ht.put("tablename", tablename)
		// ht.put("fieldname1", value1)...ht.put("fieldnamen", valuen)

		Hashtable<String, Object> ht = new Hashtable<String, Object>();

		// The empty-string key carries the table name, as the format note above describes.
		ht.put("", "task");

		ht.put("task_id", m_taskObj.getTaskID());
		ht.put("minute", m_taskObj.getMinute());
		ht.put("hour", m_taskObj.getHour());
		ht.put("day_of_month", m_taskObj.getDayOfMonth());
		ht.put("day_of_week", m_taskObj.getDayOfWeek());
		ht.put("month", m_taskObj.getMonth());
		ht.put("year", m_taskObj.getYear());
		
		if (m_alarm != null)
		{
			ht.put("alarm_time", m_alarm);
		}
		
		if (m_nextAlarm != null)
		{
			ht.put("next_alarm_time", m_nextAlarm);
		}
		
		ht.put("status", m_taskObj.getStatus());
		ht.put("type", m_taskObj.getType());

		ht.put("comments", m_taskObj.getComment());
		ht.put("is_repetitive", isRepetitive);
		
		if (m_taskObj.getTaskStartDate() != null)
			ht.put("start_date", m_taskObj.getTaskStartDate());


		if (m_taskObj.getTaskEndDate() != null)
			ht.put("end_date", m_taskObj.getTaskEndDate());

		ht.put("data1", m_taskObj.getTaskData1());
		ht.put("data2", m_taskObj.getTaskData2());
		ht.put("data3", m_taskObj.getTaskData3());
		ht.put("data4", m_taskObj.getTaskData4());
		ht.put("data5", m_taskObj.getTaskData5());

		ht.put("time_zone", m_taskObj.getTimezone());
		ht.put("requestor", m_taskObj.getRequestor());
		ht.put("name", m_taskObj.getName());

		ht.put("action_type", m_taskObj.getActionType());
		ht.put("interval", m_taskObj.getInterval());

		ht.put("task_to_exec", m_taskObj.getTaskToExec());

		ht.put("description", m_taskObj.getDescription());
		ht.put("guinode_id", m_taskObj.getGuiNodeID());

		if (m_taskObj.getCreatedDate() != null)
			ht.put("created_date", m_taskObj.getCreatedDate());

		if (m_taskObj.getLastExecDate() != null)
			ht.put("last_exec_date", m_taskObj.getLastExecDate());

		if (m_taskObj.getModifiedDate() != null)
			ht.put("modified_date", m_taskObj.getModifiedDate());


		// A null user id or tenant id is replaced by an empty string in the task itself, not only
		// in the map.
		if (m_taskObj.getUserID() == null)
			m_taskObj.setUserID("");

		ht.put("user_id", m_taskObj.getUserID());


		if (m_taskObj.getTenantID() == null)
			m_taskObj.setTenantID("");

		ht.put("tenant_id", m_taskObj.getTenantID());

		ht.put("missed_action", m_taskObj.getMissedAction());

		// note for future user of this method, this hashtable does not
		// do NULL value stuff, so don't call functions that will return NULL below
		// (fine to call if NULL doesn't hurt)
		return ht;
	}


    protected Task getTask()
    {
    	return m_taskObj;
    }

    public boolean isProcessingMissedAction()
	{
		return m_isProcessingMissedAction;
	}

	protected void setIsProcessingMissedAction(boolean processingMissedAction)
	{
		m_isProcessingMissedAction = processingMissedAction;
    }



	/**
	 * Update alarm.  This calculates when the alarm and the following alarm will go off,
	 * based on the task's schedule fields.
	 * Notes:
	 *      A value of -1 in a schedule field means it is not fixed.
	 *      Day of Month notes: -2 = schedule at the last day of every month.
	 *      Year notes:  	-1 = the event is repetitive.
	 */

	public void updateAlarmTime()
	{
		// Picks the base instant, computes m_alarm from it, then computes m_nextAlarm from
		// m_alarm.
		log.trace("In updateAlarmTime()...");

		// A disabled entry keeps whatever alarm times it already had.
		if ( getStatus() == AlarmEntry.ST_DISABLE )
		{
			log.trace("Alarm is disabled, exiting updateAlarmTime()");
			return; //alarm disabled, do nothing.
		}

		GregorianCalendar now = null;
		boolean startDatePassed = true;

		if (m_taskObj.getLastExecDate() == null)
		{
			// Before any execution, the start date is the base when it is still ahead or not
			// before the last modified date; startDatePassed is then false so the first slot is
			// not skipped by an interval. A null modified date makes before return false, so the
			// start date is used.
			if (m_taskObj.getTaskStartDate() != null &&
					 (System.currentTimeMillis() < m_taskObj.getTaskStartDate().getTimeInMillis() ||
						  !m_taskObj.getTaskStartDate().before(m_taskObj.getModifiedDate()) ) )
			{
				log.trace("Calculating when to start the first alarm, taskStartAlarmDate is: " + FormatDate(m_taskObj.getTaskStartDate()) );

				now = new GregorianCalendar(m_TZ);
				now.setTimeInMillis(m_taskObj.getTaskStartDate().getTimeInMillis());
				startDatePassed = false;
			}
			else
			{
				log.trace("Start date passed, updating time from last modified date, modifiedDate is: " + FormatDate(m_taskObj.getModifiedDate()) );

				now = new GregorianCalendar(m_TZ);
				// Otherwise the base is the modified date, or the current time when there is none.
				now.setTimeInMillis(m_taskObj.getModifiedDate() != null ? m_taskObj.getModifiedDate().getTimeInMillis() : System.currentTimeMillis() );
			}

		}
		else
		{
			// The time is set in the default zone and then the zone switched to m_TZ; the instant
			// is kept and the fields are recomputed in m_TZ.
			now = new GregorianCalendar();
			//note: we don't manually convert the time but use the last exec date as the base
			now.setTimeInMillis(m_taskObj.getLastExecDate().getTimeInMillis());
			now.setTimeZone(m_TZ);
		}

		// A base past the end date stops scheduling and leaves the previous m_alarm in place.
		if ( endAlarmDate != null && now.after( endAlarmDate ) )
		{
			//don't clear m_alarm
			return;
		}

		updateAlarmTime( false, now, startDatePassed );

		log.trace("Alarm schedule at: " + FormatDate(m_alarm));

		if ( m_alarm != null )
		{
			now = new GregorianCalendar(m_TZ);
			now.setTimeInMillis(m_alarm.getTimeInMillis());

			log.trace("Calculating the Next-to-Next Alarm...");
			// The following alarm starts from the first one and always applies the interval, since
			// the first alarm itself must be skipped.
			updateAlarmTime( true, now, true);

			log.trace("Next-to-Next Alarm at: " + FormatDate(m_nextAlarm));
		}
	}

    private void updateAlarmTime( boolean nextAlarm, GregorianCalendar alarm, boolean startDatePassed )
    {
    	// A relative entry sets only alarmTime from the current clock; m_alarm and m_nextAlarm are
    	// not changed.
    	if ( isRelative )
    	{
			alarmTime = System.currentTimeMillis() + m_taskObj.getMinute() * 60000L;
	    	return;
    	}
    	else
    	{
			// Unchanged copy of the base, used below to decide whether a slot on the base day has
			// already passed.
			GregorianCalendar now = ( GregorianCalendar ) alarm.clone();
			boolean lastDayOfMonthTask = ( m_taskObj.getDayOfMonth() == -2 );

			log.trace("In UpdateAlarmTime, Now=" + FormatDate(now) + ", alarm="
					    + FormatDate(alarm) + ", taskStartAlarmDate=" + FormatDate(m_taskObj.getTaskStartDate()) + ", name: " + getName());
			// A zero or negative interval is stored back into the task as 1.
			if (m_taskObj.getInterval() <= 0)
			{
				m_taskObj.setInterval(1);
			}

			if (m_taskObj.getYear() != -1)
			{
				alarm.set(Calendar.YEAR, m_taskObj.getYear());
			}

			if (m_taskObj.getMonth() != -1)
			{
				alarm.set(Calendar.MONTH, m_taskObj.getMonth());
			}

			if (m_taskObj.getHour() != -1)
			{
				alarm.set(Calendar.HOUR_OF_DAY, m_taskObj.getHour());
			}

			if (m_taskObj.getMinute() != -1)
			{
				alarm.set(Calendar.MINUTE, m_taskObj.getMinute());
			}

			alarm.set(Calendar.SECOND, 0);
			alarm.set(Calendar.MILLISECOND, 0);

			// With the minute free, the base moves forward by interval minutes: base 10:07 with
			// interval 15 gives 10:22.
			if ( m_taskObj.getMinute() == -1 )
			{
				if (startDatePassed) //take into account interval.
				{
					alarm.add(Calendar.MINUTE, m_taskObj.getInterval());
				}
			}

			//if we're going to add an hour, then we better not add a day as well
			if (startDatePassed && m_taskObj.getHour() == -1 && m_taskObj.getMinute() != -1)
			{
				// Hourly case, minute fixed and hour free: if the base minute is at or past the
				// target, interval hours are added. Minute 30, base 10:45, interval 2 gives 10:30
				// then 12:30.
				if (now.get(Calendar.MINUTE) >= m_taskObj.getMinute())
					alarm.add(Calendar.HOUR_OF_DAY, m_taskObj.getInterval());
			}

			// Daily case, both day fields free with hour and minute fixed: a base at or after the
			// target time moves interval days on, so target 09:00 with base 09:00 gives the next
			// day at 09:00.
			if (startDatePassed && m_taskObj.getDayOfMonth() == -1 && m_taskObj.getDayOfWeek() == -1)
			{
				if ((m_taskObj.getHour() != -1) && (m_taskObj.getMinute() != -1))
				{
					if (    (now.get(Calendar.HOUR_OF_DAY) > m_taskObj.getHour()) ||
						(                                                                           (now.get(Calendar.HOUR_OF_DAY) == m_taskObj.getHour()) &&
								(now.get(Calendar.MINUTE) >= m_taskObj.getMinute())))
					{
						alarm.add(Calendar.DAY_OF_YEAR, m_taskObj.getInterval());
					}
				}
			}

			//if the day of month is -2 then we add the last day of current month.
			if (m_taskObj.getDayOfMonth() == -2)
			{
				// getLastDayOfMonth also writes that day into the task's day of month. For the
				// rest of this pass the task holds a concrete day instead of -2, so the fixed-day
				// branch below applies; -2 is put back at the end of the pass.
				int lastDayOfMonth = getLastDayOfMonth(alarm);
				// Day of year minus day of month is the day of year of the previous month's end;
				// adding this month's length lands on its last day. For March 10 of a non-leap
				// year: 69 - 10 + 31 = 90, which is March 31.
				int alarmDay = alarm.get(Calendar.DAY_OF_YEAR) - alarm.get(Calendar.DAY_OF_MONTH) + lastDayOfMonth;
				alarm.set(Calendar.DAY_OF_YEAR, alarmDay);
			}

			//if we're going to add a year, then we won't add a month as well!
			if (startDatePassed && m_taskObj.getMonth() != -1 && m_taskObj.getYear() == -1)
			{
				if (	(now.get(Calendar.MONTH) > m_taskObj.getMonth()) ||
							(                    (now.get(Calendar.MONTH) == m_taskObj.getMonth()) &&
								((now.get(Calendar.DAY_OF_MONTH) > m_taskObj.getDayOfMonth()) ||
									(                                                 (now.get(Calendar.DAY_OF_MONTH) == m_taskObj.getDayOfMonth()) &&
											((now.get(Calendar.HOUR_OF_DAY) > m_taskObj.getHour()) ||
												(                                                          (now.get(Calendar.HOUR_OF_DAY) == m_taskObj.getHour()) &&
													(now.get(Calendar.MINUTE) >= m_taskObj.getMinute())))))))
				{
					alarm.add(Calendar.YEAR, m_taskObj.getInterval());
				}
			}

			// Weekly case: moves forward to the next matching weekday on or after the alarm, using
			// Calendar weekday numbers 1 to 7; from Wednesday (4) to Monday (2) that is 7 - 4 + 2
			// = 5 days.
			if (m_taskObj.getDayOfWeek() != -1)
			{
				int alarmDayOfWeek = alarm.get(Calendar.DAY_OF_WEEK);

				int dayDiff = 0;
				if (m_taskObj.getDayOfWeek() >= alarmDayOfWeek)
				{
					dayDiff = m_taskObj.getDayOfWeek() - alarmDayOfWeek;
				}
				else
				{
					dayDiff = 7 - alarmDayOfWeek + m_taskObj.getDayOfWeek();
				}

				alarm.add( Calendar.DAY_OF_YEAR, dayDiff );


				// When that weekday is not after the base, or when computing the following alarm,
				// the alarm moves dateDiff + delta days, which equals 7 * interval * monthDiff
				// after monthDiff is raised by one. With no start date on the first pass both
				// diffs are 0, so interval 1 moves it 7 days, and a delta of zero or less adds
				// another interval weeks.
				if ( (now.after( alarm ))  ||  now.equals( alarm )  ||  nextAlarm )
				{
					log.trace("taskStartAlarmDate=" + FormatDate(m_taskObj.getTaskStartDate()) + ",Alarm=" + FormatDate(alarm));

					int delta = 0;
					int dateDiff = 0;
					int monthDiff = 0;
					GregorianCalendar schAlarm = null;

					if ( nextAlarm )
					{
						dateDiff = getDateDiff( alarm, now, Calendar.DAY_OF_YEAR );
						monthDiff = getDateDiff( alarm, now, Calendar.MONTH);
					}
					else if (m_taskObj.getTaskStartDate() != null)
					{
						dateDiff = getDateDiff( m_taskObj.getTaskStartDate(), now, Calendar.DAY_OF_YEAR );
						monthDiff = getDateDiff( m_taskObj.getTaskStartDate(), now, Calendar.MONTH);
					}

					monthDiff = monthDiff + 1;

					delta = 7*m_taskObj.getInterval()*monthDiff-dateDiff;
					log.trace("dateDiff=" + dateDiff + " monthDiff=" + monthDiff + " delta=" + delta);

					schAlarm = ( GregorianCalendar )alarm.clone();

					schAlarm.add( Calendar.DAY_OF_YEAR, dateDiff + delta );

					if ( delta <= 0 )
						schAlarm.add( Calendar.WEEK_OF_YEAR, m_taskObj.getInterval() );

					alarm = schAlarm;
				}

			}
			else if (( m_taskObj.getDayOfMonth() != -1 ) &&  ( m_taskObj.getDayOfMonth() != -2 ))
			{
				// Monthly case: the fixed day is set, and when the month is free and the base is
				// at or past that day and time, interval months are added. For a last-day task the
				// day is then set to the new month's real last day, so April 30 plus one month
				// becomes May 31 rather than May 30.
				alarm.set( Calendar.DAY_OF_MONTH, m_taskObj.getDayOfMonth() );

				if (m_taskObj.getMonth() == -1 && ((now.get(Calendar.DAY_OF_MONTH) > m_taskObj.getDayOfMonth()) ||
					(                                                 (now.get(Calendar.DAY_OF_MONTH) == m_taskObj.getDayOfMonth()) &&
						((now.get(Calendar.HOUR_OF_DAY) > m_taskObj.getHour()) ||
							(                                                          (now.get(Calendar.HOUR_OF_DAY) == m_taskObj.getHour()) &&
								(now.get(Calendar.MINUTE) >= m_taskObj.getMinute()))))))
				{
					alarm.add(Calendar.MONTH, m_taskObj.getInterval());
					if (lastDayOfMonthTask)
						alarm.set(Calendar.DAY_OF_MONTH, alarm.getActualMaximum(Calendar.DAY_OF_MONTH));
				}
			}

			// Puts back the last-day marker that getLastDayOfMonth replaced with a concrete day
			// during this pass.
			if (lastDayOfMonthTask)
				m_taskObj.setDayOfMonth(-2);

			//the end date is optional.
			if (endAlarmDate != null)
			{
				// A result past the end date is dropped, so the stored alarm from an earlier pass
				// stays as it was.
				if ( alarm.after( endAlarmDate ) )
					alarm = null;
			}

			if ( alarm != null )
			{
				if ( nextAlarm )
				{
					// Results are stored as GMT calendars holding the same instant; only the first
					// pass updates alarmTime.
					m_nextAlarm = new GregorianCalendar( CADate.GMT );
					m_nextAlarm.setTimeInMillis( alarm.getTimeInMillis() );
			    }
				else
				{
					alarmTime = alarm.getTime().getTime();

					m_alarm = new GregorianCalendar( CADate.GMT );
					m_alarm.setTimeInMillis( alarmTime );
				}
			}
    	}
    }

}
