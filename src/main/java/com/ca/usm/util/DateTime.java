/*
 * Static helpers that move date and time values between text, GregorianCalendar, java.util.Date
 * and wv.Date, mostly by building a CADate and reading it back, and that shift them between a
 * local time zone and GMT. The string pair toGmt and toLocal parse the fixed MM/dd/yyyy
 * HH:mm:ss[.SSS] layout with stringToNumbers, rebuild the moment in the source zone and write
 * yyyy/MM/dd output, returning the input unchanged on any failure; toGmtTime and toLocalTime only
 * put an account's zone lookup in front of them. The calendar forms of localToGmt and gmtToLocal,
 * and the start and end of month and week helpers, change the calendar they are given. The only
 * shared state is the logger.
 */
package com.ca.usm.util;

import com.ca.usm.common.Account;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBSource;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

public class DateTime{

    private static final Log log = LogFactory.getLog( DateTime.class );

    public static final String DT_YMD_HMS = "yyyy/MM/dd HH:mm:ss";
    
    public static final String DT_MDY_HMS = "MM/dd/yyyy HH:mm:ss";
    
    public static final String DT_YMD = "yyyy/MM/dd";
    
    public static final String DT_MDY = "MM/dd/yyyy";
	
	public static final String DT_DMY_HMS = "dd/MM/yyyy HH:mm:ss";
	
    public static final String DT_DMY = "dd/MM/yyyy";

    // This function returns all available timezone IDs mapped to their display names.
    // The display names of timezone are listed by setting the style paramater SHORT/LONG.
    //SHORT: AKST
    //LONG: Alaska Standard Time
    public static Properties getAllTimeZones(int style)
    {
        Properties prop = new Properties();
        String[] list = TimeZone.getAvailableIDs();
        for(int i = 0; i < list.length; i++) {
            String timezoneID = list[i];
            // Display names are taken with daylight set to true, so zones that observe daylight
            // saving show their summer name; style is TimeZone.SHORT or TimeZone.LONG.
            prop.put(timezoneID , 
                     TimeZone.getTimeZone(timezoneID).getDisplayName(true, style));
        }
        return prop;
    }

    public static String getSystemDateNow(){
        CADate cdate = new CADate();
        return cdate.toString(DT_MDY);
    }
    
    public static String getSystemTimeNow(){
    	return getSystemTimeNow( TimeZone.getDefault() );
    }

    public static String getSystemTimeNow( TimeZone tz ){
		CADate cdate = new CADate( tz );
		// Characters 11 to 19 of MM/dd/yyyy HH:mm:ss are HH:mm:ss, so only the clock time in tz is
		// returned.
		return cdate.toString( DT_MDY_HMS.substring( 11, 19 ) );
    }
    
    public static Date getToday( TimeZone tz ){
		CADate cdate = new CADate( tz );
		return cdate.toWvDate();
    }

	public static Date getTodayAsGMT(){
		CADate cdate = new CADate();
		return cdate.toWvDateAndGMT();
	}
	
	public static GregorianCalendar localToGmt( GregorianCalendar localTime, TimeZone timeZone ) throws Exception {
		// The calendar's fields are written out as text and read back as a time in timeZone, so
		// its wall-clock reading is taken as local to timeZone whatever zone the calendar held;
		// the caller's calendar is then switched to GMT and given the converted instant, and that
		// same object is returned.
		CADate dt = new CADate( new CADate( localTime ).toString(), timeZone );
		localTime.setTimeZone( CADate.GMT );
		localTime.setTime( dt.toGMT().getCalendar().getTime() );
		return localTime;
	}
	
	public static String localToGmt(String localTime, String localTimeFormat, TimeZone timezone, String outputFormat)
	throws Exception
	{
		return ( new CADate( localTime, localTimeFormat, timezone ) ).toGMTString( outputFormat );
	}
	
	public static String localToGmt(String localTime, String localTimeFormat, TimeZone tz, String outputFormat, Locale formatterLocale) throws Exception {

		return new CADate(localTime, localTimeFormat, tz, formatterLocale).toGMTString(outputFormat);
	}

	public static Date localToGmt(String localTime, String localTimeFormat, TimeZone timezone)
	throws Exception
	{
		return ( new CADate( localTime, localTimeFormat, timezone ) ).toWvDateAndGMT();
	}
	
	public static GregorianCalendar gmtToLocal( GregorianCalendar gmtTime, TimeZone timeZone ) throws Exception {

		// Mirror of the calendar localToGmt: the wall-clock fields are read as GMT, then the
		// caller's calendar is switched to timeZone and given the local instant.
		CADate dt = new CADate( new CADate( gmtTime ).toString(), CADate.GMT );
		gmtTime.setTimeZone( timeZone );
		gmtTime.setTime( dt.toLocal( timeZone ).getCalendar().getTime() );
		return gmtTime;
	}
	
	public static String gmtToLocal(Date gmtDate, TimeZone timeZone)
	throws Exception
	{
		CADate dt = CADate.convert(gmtDate, CADate.GMT);
		// A date that CADate.convert turns into null yields null instead of a string.
		return ((dt == null) ? null : dt.toLocal(timeZone).toString(DT_MDY_HMS));
	}
	
	public static String gmtToLocal(String gmtDate, TimeZone timeZone)
	throws Exception
	{
		return (new CADate(gmtDate, CADate.GMT)).toLocal(timeZone).toString(DT_MDY_HMS);
	}

	public static Date stringToWvDate( String strDate ) throws Exception {
		// Null or empty text gives null rather than an exception.
		if ( strDate == null || strDate.length() == 0 ) {
			return null;
		}
		return (new CADate(strDate )).toWvDate();
	}
	
	public static Date stringToWvDate( String strDate, String dateFormat, TimeZone tz ) throws Exception {
		if( strDate == null || strDate.length() == 0 ) {
			return null;
		}
		return (new CADate( strDate, dateFormat, tz )).toWvDate();
	}
	
	public static String wvDateToString(Date date)
	throws Exception
	{
		return wvDateToString(date, DT_YMD_HMS);
	}

	public static String wvDateToString(Date date, String returnFormat)
	throws Exception
	{
		CADate dt = CADate.convert(date);
		return ((dt == null) ? null : dt.toString(returnFormat));
	}
	
	public static Date calendarToWvDate( GregorianCalendar cDate ) throws Exception {

		return ( new CADate( cDate ) ).toWvDate();
	}
	
	public static GregorianCalendar wvDateToCalendar( Date date ) throws Exception {

		CADate dt = CADate.convert( date );
		return ( ( dt == null ) ? null : (GregorianCalendar)dt.getCalendar() );
	}
	
	public static GregorianCalendar stringToCalendar( String dateStr, String format )
	throws Exception
	{
		// With no zone given, the text is read as GMT.
		return stringToCalendar( dateStr, format, CADate.GMT );
	}
	
	public static GregorianCalendar stringToCalendar(String dateStr, String format, TimeZone timeZone)
	throws Exception
	{
		// A null or empty pattern falls back to MM/dd/yy, with a two-digit year.
		if (format == null || format.length() == 0) format = "MM/dd/yy";
		return (GregorianCalendar)(new CADate(dateStr, format, timeZone)).getCalendar();
	}
	
	public static String calendarToString(GregorianCalendar cal, String format) throws Exception
	{
		// A null or empty pattern falls back to DT_YMD_HMS.
		if (format == null || format.length() == 0) format = DT_YMD_HMS;
		return (new CADate(cal)).toString(format);
	}
	
	public static String calendarToString(GregorianCalendar cal, int style)
	throws Exception
	{
		// Style is a DateFormat constant such as DateFormat.SHORT; only the date is printed, in
		// the default locale and default time zone, so the calendar's own zone is not applied to
		// the instant.
		DateFormat df = DateFormat.getDateInstance(style);
		return df.format(cal.getTime());
	}
	
	public static String changeFormat(String dateStr, String inFormat, String outFormat)
	throws Exception
	{
		return (new CADate(dateStr, inFormat)).toString(outFormat);
	}

	public static int getLastDayOfMonth( GregorianCalendar cal ) {
		// Starts at 31 for the seven long months; February asks the calendar whether its year is a
		// leap year, so a year divisible by 100 but not by 400 gets 28.
		int daysInMonth = 31;
		switch( cal.get( GregorianCalendar.MONTH ) ){
			// 'February'
			case GregorianCalendar.FEBRUARY:	daysInMonth = ( cal.isLeapYear ( cal.get( GregorianCalendar.YEAR ) ) ? 29 : 28 );
						break;
			// 'April'
			case GregorianCalendar.APRIL:
			// 'June'
			case GregorianCalendar.JUNE:
			// 'September'
			case GregorianCalendar.SEPTEMBER:
			// 'November'
			case GregorianCalendar.NOVEMBER: daysInMonth = 30;
						break;
			default: break;
		}
		return daysInMonth;
	}
	
	public static String getDateStartOfMonth( GregorianCalendar date, String outputFormat ) throws Exception {

		if( outputFormat == null ){ outputFormat = DT_YMD_HMS; }
		// Changes the caller's calendar in place and keeps its time of day.
		date.set( GregorianCalendar.DAY_OF_MONTH, 1 );
		return calendarToString( date, outputFormat );
	}
	
	public static String getDateEndOfMonth( GregorianCalendar date, String outputFormat ) throws Exception {

		if( outputFormat == null ){ outputFormat = DT_YMD_HMS; }
		// The day becomes the month's last day while the time of day stays, so the result is not
		// moved to the end of that day.
		date.set( GregorianCalendar.DAY_OF_MONTH, getLastDayOfMonth( date ) );
		return calendarToString( date, outputFormat );
	}

	public static String getDateStartOfWeek( GregorianCalendar date, String outputFormat ) throws Exception {

		if( outputFormat == null ) {
			outputFormat = DT_YMD_HMS;
		}
		// Moves back to the calendar's first weekday. For a Wednesday (4) with Sunday (1) first,
		// the shift is -((4 - 1 + 7) % 7) = -3. The caller's calendar is changed.
		date.add( GregorianCalendar.DAY_OF_MONTH, -( ( date.get( GregorianCalendar.DAY_OF_WEEK ) - date.getFirstDayOfWeek() + 7 ) % 7 ) );
		return calendarToString( date, outputFormat );
	}
	
	public static String getDateEndOfWeek( GregorianCalendar date, String outputFormat ) throws Exception {
		if(outputFormat == null){ outputFormat = DT_YMD_HMS; }
		// Six days past the week start. For a Wednesday with Sunday first, 6 - 3 = 3 lands on
		// Saturday.
		int daysForEndOfWeek = ( 6 - ( ( date.get( GregorianCalendar.DAY_OF_WEEK ) - date.getFirstDayOfWeek() + 7 ) % 7 ) );
		date.add( GregorianCalendar.DAY_OF_MONTH, daysForEndOfWeek );
		return calendarToString( date, outputFormat );
	}

	/**
	* This method return current date with time as yyyy/MM/dd HH:mm:ss local
	* 
	*/
	public static String localNow() {
		CADate cadate =new CADate();
		return cadate.toString(DT_YMD_HMS);
	}

	/**
	* This method return current date with time as yyyy/MM/dd HH:mm:ss GMT
	* 
	*/

	public static String gmtNow() {
		CADate cadate =new CADate();
		return cadate.toGMTString(DT_YMD_HMS);
	}

	/**
	* This method converts local time to GMT time, 
	* @param accountId the account whose time zone is used
	* @param localTime format is MM/dd/yyyy HH:mm:ss or MM/dd/yyyy HH:mm:ss.SSS
	* On error the original string is returned.
	*  
	*/	
	
	public static String toGmtTime(String localTime, String accountId) {
	    String gmTime = localTime;
		try {
			Account account = Account.getAccount(accountId);

			gmTime = toGmt(localTime, account.getTimeZone());
		} catch (Exception e) {
		    log.error("Error while converting localTime to GmtTime", e);
		}
		return gmTime;
	}

	/**
	* This method converts GMT time to local time, 
	* @param accountId the account whose time zone is used
	* @param gmTime format is MM/dd/yyyy HH:mm:ss or MM/dd/yyyy HH:mm:ss.SSS
	* On error the original string is returned.
	*  
	*/	
	public static String toLocalTime(String gmTime, String accountId) {
		String localTime = gmTime;
		try {
			Account account = Account.getAccount(accountId);
			localTime = toLocal(gmTime, account.getTimeZone());
		} catch (Exception e) {
			log.error("Error while converting GmtTime to localTime", e);
		}
		return localTime;
	}	

	/**
	* This method converts local time to GMT time, 
	*/	

	public static String toGmt(String localTime, String timeZone) {
		// TimeZone.getTimeZone returns GMT for an ID it does not know, so a misspelled zone name
		// converts as GMT without an error.
		return toGmt(localTime, TimeZone.getTimeZone(timeZone));
	}

	public static String toGmt(String localTime, TimeZone tzLocal) {
		String gmTime = localTime;

		try {
	        // Yields month, day, year, hour, minute, second and millisecond in that order, or null
	        // for text outside the accepted layout.
	        int[] dateTime = stringToNumbers(localTime);
	        if (dateTime != null) {
	        	GregorianCalendar gcal = new GregorianCalendar(tzLocal);
            	// Calendar months are zero-based, so parsed month 1 becomes 0.
            	gcal.set(dateTime[2],dateTime[0]-1,dateTime[1],dateTime[3],dateTime[4],dateTime[5]);
				CADate cadate =new CADate(gcal);
				// The output layout is yyyy/MM/dd, unlike the MM/dd/yyyy input.
				gmTime = cadate.toGMTString("yyyy/MM/dd HH:mm:ss");
				if (dateTime[6] != 0){
				    // Pads the milliseconds to three digits: 5 becomes 1005, whose tail is 005; an
				    // input of .000 parses to 0 and gets no suffix.
				    gmTime += "." + String.valueOf(1000 + dateTime[6]).substring(1);
				}
	        }else{
	            log.info("Invalid input date time string, return original string");
	        }
        }catch(Exception e){
            log.error("Error while converting localTime to GmtTime", e);
        }
        return gmTime;
	}	

	/**
	* This method converts GMT time to local time, 
	*/	

	public static String toLocal(String gmTime, String timeZone) {
		return toLocal(gmTime, TimeZone.getTimeZone(timeZone));
	}

	public static String toLocal(String gmTime, TimeZone timeZone) {
		String localTime = gmTime;
		try {
		    int[] dateTime = stringToNumbers(gmTime);
		    if (dateTime != null) {
		        // Here the parsed fields are read as GMT, and toLocal then shifts them into
		        // timeZone.
		        GregorianCalendar gcal = new GregorianCalendar(CADate.GMT);
		        gcal.set(dateTime[2],dateTime[0]-1,dateTime[1],dateTime[3],dateTime[4],dateTime[5]);
		        CADate cadate =new CADate(gcal);
		        localTime = cadate.toLocal(timeZone).toString("yyyy/MM/dd HH:mm:ss");
				if (dateTime[6] != 0){
				    localTime += "." + String.valueOf(1000 + dateTime[6]).substring(1);
				}
		    }else{
		        log.info("Invalid input date time string, return original string");
		    }
        }catch(Exception e){
            log.error("Error while converting localTime to GmtTime", e);
        }

		return localTime;
	}	
	/*
	* This method return an array of numbers for the given date time string
	* The format of the date time string is MM/dd/yyyy hh:mm:ss.zzz or MM/dd/yyyy hh:mm:ss
	* If the given date time string is valid then the results will include 
	* the month, date, year, hour, minute, second, millisecond; missing parts are 0.
	* Returns null if the string is not valid.
	*
	*/
	private static int[] stringToNumbers(String dateTime){
	    // The separator expected after each number, in order; they sit at the odd positions of the
	    // token stream.
	    String[] delimters = {"/","/"," ",":",":","."};
	    //                MM  dd yyyy hh mm ss zzz
	    int[] range = {1, 12,1,31,1970,3000,0,23,0,59,0,59,0,999};
	    int[] results = {0,0,0,0,0,0,0};
	    try{
		    // Returning delimiters as tokens puts the numbers at even indices i, which are checked
		    // against range[i] and range[i+1] and stored at results[i/2]; the token at odd i must
		    // equal delimters[(i-1)/2].
		    StringTokenizer stkn = new StringTokenizer(dateTime, "/ :.", true);
			int numToken = stkn.countTokens();
			// Between 5 and 13 tokens are allowed: month/day/year alone is 5 tokens, a full date
			// and time 11, and one with milliseconds 13; fields left out stay 0.
			if (numToken > 4 && numToken < 14){
				for (int i=0; i < numToken; i++) {
					if (i%2 == 0){
						// Text that is not a number throws NumberFormatException, which the catch
						// turns into null, the same result as a value outside its range.
						int number = Integer.parseInt(stkn.nextToken());
						if (number >= range[i] && number <=range[i+1])
							results[i/2] = number;
						else 
							return null;
						
					}else if (!stkn.nextToken().equalsIgnoreCase(delimters[(i-1)/2])){
							return null;
					}
				}						
			} else {
				return null;
			}
		    
	    }catch (Exception e){
	        log.error("Error while converting date time sting to the numbers", e);
	        return null;
	    }
	    
	    return results;
	}
	/**
	 * Returns a String value that can be used (unquoted) as column's value in an SQL statement.
	**/
	public static String toSQL(String dbID, Date date) {
		   	String rc=null;
		   	try {
			      	CADate dt=CADate.convert(date); 
			      		
			      	// A date that converts to null yields a Java null, while a failure below
			      	// yields the text null, which can stand in an SQL statement.
			      	if (dt==null)
						return rc;
					String sDate=dt.toString(DT_MDY_HMS);				      	

			      	//Converts the string to the db date format.		 
			      	String dbType = (String) DBSource.getDBInfo(dbID).get("ictype");
			      	// The database type comes from DBSource's info map under ictype; Oracle gets
			      	// to_date with a pattern matching DT_MDY_HMS, SQL Server and Sybase get
			      	// CONVERT with style 101, and any other type gets a quoted literal.
			      	if (dbType.equalsIgnoreCase("oracle"))
			      		rc="to_date('"+ sDate +"','MM/DD/YYYY HH24:MI:SS')";
			      	else if (dbType.equalsIgnoreCase("sqlserver") || dbType.equalsIgnoreCase("sybase"))
			      		rc="CONVERT(datetime,'"+ sDate + "',101)";
			      	else
			      		rc="'"+ sDate +"'";
		   	}
		   	catch (Exception e) {
			   		log.error("DATETIME031",e);
		   		  rc="null";
		   	}
		   	return rc;
	}

	public static long differenceInDays(java.util.Date date2, java.util.Date date1){
		// Integer division truncates toward zero, so 47 hours gives 1 day and minus 47 hours gives
		// -1.
		return ( date2.getTime() - date1.getTime() ) / (1000 * 60 * 60 * 24);
	}    

	public static long differenceInDays(Date date2, Date date1){
		// Any exception, including the one from a date that converts to null, is logged and
		// reported as 0 days.
		try{
			java.util.Date dt1 = DateTime.wvDateToCalendar(date1).getTime();
			java.util.Date dt2 = DateTime.wvDateToCalendar(date2).getTime();
			
			return differenceInDays(dt2, dt1);
		}catch(Exception ex){
			log.error("Exception occurred computing difference in days.");
			return 0;
		}	
	}

	public static int compareDates(Date date1, Date date2){
		return compareDates(date1, date2, true);
	}
	
	public static int compareDates(Date date1, Date date2, boolean compareTime){
        // Compares year, month, day and then, when compareTime is set, hour, minute and second,
        // returning at the first field that differs; milliseconds are never read, and equal dates
        // fall through to 0.
        if (date1.year() < date2.year()){
            return -1;
        }else if (date1.year() > date2.year()){
            return 1;
        }else{
            if (date1.month() < date2.month()){
                return -1;
            }else if (date1.month() > date2.month()){
                return 1;
            }else{
                if (date1.dayOfMonth() < date2.dayOfMonth()){
                    return -1;
                }else if (date1.dayOfMonth() > date2.dayOfMonth()){
                	return 1;
                }else{
                	if(compareTime){
                		if (date1.hour() < date2.hour()){
                            return -1;
                		}else if(date1.hour() > date2.hour()){
                			return 1;
                		}else{
                			if (date1.minute() < date2.minute()){
                				return -1;
                			}else if (date1.minute() > date2.minute()){
                				return 1;
                			}else{
                				if (date1.second() < date2.second()){
                					return -1;
                				}else if (date1.second() > date2.second()){
                					return 1;
                				}
                			}
                		}
                	}
                }
            }
        }
        return 0;
	}
	
	/**
	 * Converts milliseconds to number of years, months, days, hours, minutes and seconds
	 * @param millisec - number of millisecond needs to be converted
	 * @return - readable text such as "h hr(s), m min(s), and s sec(s)", followed by days, months and years when present
	 */
	public static String millisecondsToReadableTime( long millisec ){
		// A GMT calendar makes the epoch offset read as plain fields, so years count from 1970,
		// MONTH is already zero-based and DAY_OF_MONTH starts at 1; 90061000 ms gives 1 hr(s), 1
		// min(s), and 1 sec(s), 1 day.
		Calendar cal = GregorianCalendar.getInstance( TimeZone.getTimeZone( "GMT" ) );
		cal.setTimeInMillis( millisec );
		
		int year, month, day, hour, min, sec;
		
		year = cal.get( Calendar.YEAR ) - 1970;
		// Months are calendar months from January 1970, so 31 days read as 1 month and 0 days
		// rather than 31 days.
		month = cal.get( Calendar.MONTH );
		day = cal.get( Calendar.DAY_OF_MONTH ) - 1;
		
		hour = cal.get( Calendar.HOUR_OF_DAY );
		min = cal.get( Calendar.MINUTE );
		sec = cal.get( Calendar.SECOND );
		
        StringBuilder sb = new StringBuilder( hour + " hr(s), " + min + " min(s), and " + sec + " sec(s)" );

        if (day > 0){
            sb.append( ", " + day + ( day == 1 ? " day" : " days") );		        	
        }
        
        if (month > 0){
            sb.append( ", " + month + ( month == 1 ? " month" : " months") );		        	
        }
        
        if (year > 0){
            sb.append( ", " + year + ( year == 1 ? " year" : " years") );		        	
        }
        
        return sb.toString();

	}
}
