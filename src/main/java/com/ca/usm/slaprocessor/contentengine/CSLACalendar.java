/*
 * Serves the SLA calendar screens. Each public method takes a Vector of string arguments, reads or
 * writes outage events, outage calendars, event groups and business hours, and returns a Vector or
 * Map of result objects. Calendars and events are handled partly through the DAOs taken from the
 * Spring context and partly through SQL run on dbHandle(). Links between calendars and events live
 * in usm_link_sla_calendar_event, and group membership lives in usm_sla_calendar_group. Most save
 * methods end by calling a listing method (getAllEvent, getAllCalendar or editCalendar), so the
 * caller gets the refreshed view back. Offerings point at one outage calendar and one
 * business-hours calendar, and deletions are refused while such references or links exist.
 */
package com.ca.usm.slaprocessor.contentengine;

import com.ca.usm.billing.ServiceManager.OfferingSLA;
import com.ca.usm.billing.ServiceManager.Offerings;
import com.ca.usm.common.Search;
import com.ca.usm.common.Tenant;
import com.ca.usm.contentInterface.CContentPlugin;
import com.ca.usm.contentInterface.IncorrectDataException;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.slaprocessor.SLAConstant;
import com.ca.usm.slaprocessor.calendar.SLACalendarBoImpl;
import com.ca.usm.slaprocessor.calendar.dao.SLACalendarDao;
import com.ca.usm.slaprocessor.calendar.dao.SLACalendarEntity;
import com.ca.usm.slaprocessor.calendar.dao.SLAEventDao;
import com.ca.usm.slaprocessor.calendar.dao.SLAEventEntity;
import com.ca.usm.slaprocessor.calendar.dao.SLALinkCalendarEventDao;
import com.ca.usm.slaprocessor.dao.SLADefinitionHistoryDao;
import com.ca.usm.system.SpringApplicationContext;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.util.DateTime;
import com.ca.usm.util.StringEncoder;
import com.ca.usm.util.Util;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.util.HtmlUtils;

import wv.INamedCollection;
import wv.Jasmine;
import wv.Variant;

/**
 * This class is used to manage SLA Calendars.
 */
public class CSLACalendar extends CContentPlugin {

    /**
     * Search node names. getAllCalendar accepts the first three and uses them to pick the usage
     * query for each row. EVENT_SEARCH names the event search, and as a first argument it also
     * makes saveEvent return the event list instead of saving.
     */
    public static final String EVENTGROUP_SEARCH = "cat_eventgroup_search";
    public static final String CALENDAR_SEARCH = "cat_calendar_search";
    public static final String BUSINESS_SEARCH = "cat_businesshour_search";
    public static final String EVENT_SEARCH = "cat_event_search";
    /**
     * Offering column names passed to setCalendarBusinessHour to choose which association is
     * updated.
     */
    public static final String CALENDAR_SET = "calendar_id";
    public static final String BUSINESSHOUR_SET = "business_hour_id";
    /**
     * Action flags read from the third argument of saveAssociatedOutageEvent and
     * saveAssociatedOutageEventGroup: delete, append, replace, or no change. Any other value is
     * only logged, and the commit and reload still run.
     */
    private static final int ACTION_DELETE_ONLY = 1;
    private static final int ACTION_INSERT_ONLY = 2;
    private static final int ACTION_DELETE_INSERT = 3;
    private static final int ACTION_SELECT_ONLY = 4;
    /**
     * Flags telling the private editCalendar which associated rows to add to its result. The
     * chosen value is echoed as tab_id in the closing map.
     */
    private static final int CALENDAR_EVENTGROUP_ONLY = 1;
    private static final int CALENDAR_EVENT_ONLY = 2;
    private static final int CALENDAR_EVENT_ALL = 3;
    private static final Log log = LogFactory.getLog(CSLACalendar.class);
    /**
     * DAOs looked up once per instance in the constructor. eDao handles events, cDao handles
     * calendars, lDao handles calendar-to-event links and hDao archives SLA definitions.
     */
    private SLAEventDao eDao;
    private SLACalendarDao cDao;
    private SLALinkCalendarEventDao lDao;
    private SLACalendarBoImpl svc = null;
    private SLADefinitionHistoryDao hDao;

    /**
     * Fetches the four DAOs by bean name from the Spring context, so the context must be started
     * before this plugin is built. svc wraps cDao and is used only by getProjectedTime.
     */
    public CSLACalendar() {
        eDao = (SLAEventDao) SpringApplicationContext.getBean("slaEventDaoImpl");
        cDao = (SLACalendarDao) SpringApplicationContext.getBean("slaCalendarDaoImpl");
        lDao = (SLALinkCalendarEventDao) SpringApplicationContext.getBean("slaLinkCalendarEventDaoImpl");
        hDao = (SLADefinitionHistoryDao) SpringApplicationContext.getBean("slaDefinitionHistoryDaoImpl");

        svc = new SLACalendarBoImpl(cDao);

    }

    /**
     * Loads the offering with the given id.
     *
     * @throws Exception if the offering does not exist
     */
    private IDataObject getOffering(int offeringID) throws Exception {
        // Reads the usm_offering row directly by key. A missing row is turned into an exception,
        // so getOfferingInfo and its callers get either a row or a failure.
        IDataSource db = dbHandle();
        IDataObject offering = db.getObject("usm_offering", offeringID);
        if (offering == null) {
            throw new Exception("Offering not found: " + offeringID);
        }
        return offering;
    }

    /**
     * Returns the given value as an SQL string literal.
     */
    private static String sqlLiteral(String value) {
        // Doubles each single quote so the value can sit inside a quoted SQL string; for example,
        // it's becomes 'it''s'. A null value becomes the quoted text null through String.valueOf.
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /**
     * Takes the offering id from position 1 when exactly two arguments arrive, or from position 9
     * when ten or more arrive, as the search-style callers send them. Any other count, or a blank
     * value, gives -1. A non-numeric value throws NumberFormatException to the caller.
     */
    private int parseArgsOfferingID(Vector<String> args) throws Exception {

        String offeringID = "-1";

        if (args.size() == 2) {
            offeringID = args.elementAt(1).trim();

        } else if (args.size() > 9) {
            offeringID = args.elementAt(9).trim();

        }

        if (offeringID.isEmpty()) {
            offeringID = "-1";
        }

        return Integer.parseInt(offeringID);
    }

    // function to get additional details of the selected domain
    private IDataObject getAdditionalDomainInfo(String domain_id) throws IncorrectDataException {
        // Starts a DBObject named AdditionalInfo with authenticate and result both 0. The listing
        // methods raise these to 1 after their own access check.
        log.debug("getting Additional Information for domain:" + domain_id);
        IDataObject ncAdditionalInfo = new DBObject("AdditionalInfo");

        ncAdditionalInfo.put("authenticate", 0);
        ncAdditionalInfo.put("result", 0);

        try {
            Tenant tentObj = TenantHelper.getTenant(domain_id);

            // An unknown domain is the only failure passed on, as IncorrectDataException. Any
            // other error is only logged, and the object is returned with just its two default
            // flags.
            if (tentObj == null) {
                throw new IncorrectDataException("Invalid domain Id");
            }

            ncAdditionalInfo.put("domainid", domain_id);
            ncAdditionalInfo.put("domainname", tentObj.getTenantName());
            ncAdditionalInfo.put("domaintype", tentObj.getDomainType());
            ncAdditionalInfo.put("authenticate", 0);
            ncAdditionalInfo.put("result", 0);

        } catch (IncorrectDataException e) {
            throw e;
        } catch (Exception e) {
            log.error(e.getMessage());
        }

        return ncAdditionalInfo;

    }

    /**
     * Archives every SLA definition attached to one offering item. The arguments are offering id,
     * item id, user and comments, and both ids must parse as integers. The definition list is
     * read, its ids go to hDao in one call stamped with the current time, and then the list is
     * read again and returned.
     */
    public Vector<Object> archiveSLADefinitions(Vector<String> args) throws Exception {

        String offeringId = args.elementAt(0);
        String itemId = args.elementAt(1);
        String user = args.elementAt(2);
        String comments = args.elementAt(3);
        
        Vector<Object> content = OfferingSLA.getOfferingSLA(Integer.parseInt(offeringId), Integer.parseInt(itemId));        

        Collection<String> slaDefIds = new ArrayList<String>();

        for (Object o : content) {

            OfferingSLA osla = (OfferingSLA) o;
            slaDefIds.add(osla.getOfferingSLADefId());
        }

        java.util.Date d = new java.util.Date();

        // Skips the archive call when the item has no SLA definitions, so hDao never receives an
        // empty id collection.
        if (!slaDefIds.isEmpty()) {
            hDao.archiveSLADefinitions(slaDefIds, 0, d, null, null, comments, user);
        }

        return OfferingSLA.getOfferingSLA(Integer.parseInt(offeringId), Integer.parseInt(itemId));
    }

    /**
     * Projects when an SLA of a given length would end for an offering. Argument 0 is the offering
     * id and argument 1 the duration in seconds. The offering's effective outage calendar and
     * business hours are passed with the current GMT time to svc.getUptime. The result is
     * formatted for the current tenant under the key sla_proj_time.
     */
    public Vector<Object> getProjectedTime(Vector<String> args) throws Exception {

        Vector<Object> vList = new Vector<Object>();
        long second = 1000L;
        Integer offeringId = Integer.valueOf(args.elementAt(0));
        Long duration = Long.valueOf(args.elementAt(1));

        Offerings o = ServiceOfferingHelper.getOffering(offeringId.intValue());
        String calendarId = o.getSLAEffectiveCalendarId();
        String businessHourId = o.getSLAEffectiveBusinessHourId();

        HashMap<String, Object> hRet = new HashMap<String, Object>();

        Long now = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis();

        // Converts seconds to milliseconds, as getUptime is given milliseconds; 3600 seconds
        // becomes 3,600,000.
        long delay = duration.longValue() * second;

        Long then = svc.getUptime(calendarId, businessHourId, now, delay);

        // Logs how far the projected time lies beyond a plain now plus delay. For example, a
        // result of now + 5,400,000 ms with a 3,600,000 ms delay logs a gap of 1,800,000 ms.
        log.info("getProjectedTime(): pushed in future by " + DateTime.millisecondsToReadableTime(then.longValue() - (now.longValue() + delay)));

        String df, tf;
        TimeZone tz;

        df = getTenantObj().getDateFormat();
        tf = getTenantObj().getTimeFormat();
        tz = getTenantObj().getTimeZone();

        // CADate is built from seconds, hence the division by 1000. The time is shown in the
        // tenant's zone using its date format, then its time format, then the zone.
        CADate sDate = new CADate(then.longValue() / 1000L, tz, false);
        hRet.put("sla_proj_time", sDate.toString(df + " " + tf + " z"));
        vList.add(hRet);

        return vList;

    }

    /**
     * Returns the default settings and the settings of an event.
     *
     * @param args containing:
     *
     * <tt>
     *    <table>
     *      <tr> <td>event_id</td>
     *           <td>String</td>
     *           <td>dbkey of the event to get</td></tr>
     *      <tr> <td>domain_id</td>
     *           <td>String</td>
     *           <td>ID of the domain asssociated with this event</td></tr>
     *    </table>
     * </tt>
     *
     * @return a Vector containing two maps: the default settings and the
     * settings for the event identified by the event_id parameter.
     * @throws Exception
     */
    public Vector<Object> addEvent(Vector<String> args) throws Exception {

        Vector<Object> vList = new Vector<Object>();
        String eventId = null;
        String domainId = null;
        eventId = args.elementAt(0);
        domainId = args.elementAt(1);

        // The first map carries form defaults tagged task_defaults. These are the server's current
        // time one second ahead in the server's default zone, plus that zone's id, code and
        // display name.
        Hashtable<String, String> ht = new Hashtable<String, String>();
        ht.put("", "task_defaults");
        TimeZone tz = TimeZone.getDefault();
        CADate dt = new CADate(tz);

        // move the system time 1 second into the future
        dt.add(Calendar.SECOND, 1);

        ht.put("system_time", dt.toString("MM/dd/yyyy HH:mm:ss z"));
        ht.put("time_zone_id", tz.getID());
        ht.put("time_zone_code", CADate.timezoneToCode(tz));
        ht.put("time_zone_name", tz.getDisplayName());

        vList.add(ht);

        // For a known event id, the second map carries the event's stored fields. For an unknown
        // id it carries only the domain's time zone code, and in both cases the domain id.
        SLAEventEntity e = eDao.getEvent(eventId);
        HashMap<String, Object> hRet = new HashMap<String, Object>();

        if (e != null) {

            hRet.put("event_id", eventId);
            hRet.put("event_name", e.getName());
            hRet.put("event_desc", e.getDescription());
            hRet.put("event_type", e.getType() == SLAConstant.SLA_CALENDAR_EVENT_TYPE_ONETIME ? "Onetime" : "Recursive");
            // The start time is stored in milliseconds since the epoch and is shown in the event's
            // own zone, not the server's.
            CADate sDate = new CADate(e.getStartTime() / 1000L, CADate.getTimeZone(e.getTimeZone()), false);
            hRet.put("event_start", sDate.toString("MM/dd/yyyy HH:mm:ss z"));

            // Splits the stored millisecond duration into whole days, hours and minutes, dropping
            // leftover seconds. For example, 90,061,000 ms is 1501 minutes, giving 1 day, 1 hour
            // and 1 minute.
            long duration = e.getDuration() / 60 / 1000;
            long oneHour = 60;
            long oneDay = oneHour * 24;

            long days = duration / oneDay;
            long hours = (duration - days * oneDay) / oneHour;
            long minutes = duration - days * oneDay - hours * oneHour;

            hRet.put("event_duration_day", days);
            hRet.put("event_duration_hrs", hours);
            hRet.put("event_duration_min", minutes);

            hRet.put("event_tz", e.getTimeZone());

            if (e.getType() == SLAConstant.SLA_CALENDAR_EVENT_TYPE_RECURRENCE) {

                hRet.put("event_pattern", e.getRecurrentEventPattern());

                // An expiration of -1 marks a recurrence with no end, so it is passed on as the
                // text -1 rather than formatted as a date.
                long end = e.getRecurrentEventExpirationTime().longValue();
                if (end == -1) {
                    hRet.put("event_end", "-1");
                } else {
                    CADate eDate = new CADate(end / 1000L, CADate.getTimeZone(e.getTimeZone()), false);
                    hRet.put("event_end", eDate.toString("MM/dd/yyyy HH:mm:ss z"));
                }

            }

        } else {
            // With no stored event, the form falls back to the domain's time zone code.
            Tenant t = TenantHelper.getTenant(domainId);
            hRet.put("event_tz", t.getTimeZoneCode());
        }
        hRet.put("event_domain", domainId);
        vList.add(hRet);

        return vList;

    }

    /**
     * Creates or updates an event. If the first argument is the event search
     * node, the list of all events is returned instead.
     *
     * @param args containing the event id, name, description, start date,
     * start time, duration, recurrent flag, pattern, end date, end time,
     * domain id and time zone
     *
     * @return the list of all events of the domain followed by the performed
     * action (NEW, DUPLICATE or UPDATE).
     * @throws Exception
     */
    public Vector<Object> saveEvent(Vector<String> args) throws Exception {

        // When the first argument is the event search node, the call is a list request, and the
        // result carries no trailing action string.
        if (args.elementAt(0).equalsIgnoreCase(EVENT_SEARCH)) {
            return getAllEvent(args);
        }

        // Argument layout: 0 event id; 1 and 2 URL-encoded name and description; 3 and 4 start
        // date (MM/dd/yyyy) and time (HH:mm); 5 duration in seconds; 6 recurrence flag; 7 pattern;
        // 8 and 9 end date (or -1) and end time; 10 domain; 11 time zone.
        String tzStr = args.elementAt(11);
        TimeZone tz = CADate.getTimeZone(tzStr);

        String eventId = args.elementAt(0);
        String eName = java.net.URLDecoder.decode(args.elementAt(1), "UTF-8");
        String eDesc = java.net.URLDecoder.decode(args.elementAt(2), "UTF-8");
        String eStartDate = args.elementAt(3);
        String eStartTime = args.elementAt(4);
        // Appends :00 seconds, reads the date in the event's zone and converts it to GMT. The
        // stored start is therefore an absolute instant, whatever zone the user entered.
        CADate startDate = new CADate(eStartDate + " " + eStartTime + ":00",
                "MM/dd/yyyy HH:mm:ss", tz).toGMT();

        Long eDuration = Long.valueOf(args.elementAt(5));
        String eType = args.elementAt(6);

        String pattern = null;
        CADate end_date = null;
        // Only a recurrence flag of exactly true reads the pattern and end. An end date of -1
        // means no end and is stored as -1 through end_date_millis.
        if (eType.compareTo("true") == 0) {
            pattern = args.elementAt(7);
            String endDate = args.elementAt(8);
            String endTime = args.elementAt(9);
            if (endDate.equals("-1")) {
                end_date = null;
            } else {
                end_date = new CADate(endDate + " " + endTime + ":00",
                        "MM/dd/yyyy HH:mm:ss", tz).toGMT();
                log.debug(end_date.toString("MM/dd/yyyy HH:mm:ss z"));
            }
        }

        long end_date_millis = end_date == null ? -1 : end_date.getTimeInMillis();

        String domainId = args.elementAt(10);

        SLAEventEntity e = eDao.getEvent(eventId);

        String action = "NONE";

        // An unknown id builds a new entity with the recurring or the one-time constructor. The
        // duration goes from seconds to milliseconds, so 1800 becomes 1,800,000.
        if (e == null) {

            if (eType.compareTo("true") == 0) {
                e = new SLAEventEntity(startDate.getTimeInMillis(), end_date_millis, eDuration * 1000, tzStr, eName, eDesc, pattern, domainId);
            } else {
                e = new SLAEventEntity(startDate.getTimeInMillis(), eDuration * 1000, tzStr, eName, eDesc, domainId);
            }

            // eDao.getEvent(e) looks for a stored event matching the new one. When it finds one,
            // nothing is written and the action is DUPLICATE.
            SLAEventEntity existingEvent = eDao.getEvent(e);

            if (existingEvent == null) {
                // Flushes the insert at once, before the event list below is queried.
                eDao.createEvent(e);
                eDao.flush();
                action = "NEW";
            } else {
                action = "DUPLICATE";
            }

        } else {
            // An existing event is overwritten field by field. Turning it one-time clears its
            // pattern and expiration, so no recurrence data stays behind.
            e.setName(eName);
            e.setDescription(eDesc);
            e.setStartTime(startDate.getTimeInMillis());
            e.setDuration(eDuration * 1000);
            e.setTimeZone(tzStr);
            if (eType.equalsIgnoreCase("true")) {
                e.setType(SLAConstant.SLA_CALENDAR_EVENT_TYPE_RECURRENCE);
                e.setRecurrentEventPattern(pattern);
                e.setRecurrentEventExpirationTime(end_date_millis);
            } else {
                e.setType(SLAConstant.SLA_CALENDAR_EVENT_TYPE_ONETIME);
                e.setRecurrentEventPattern(null);
                e.setRecurrentEventExpirationTime((Long) null);
            }
            eDao.merge(e);
            action = "UPDATE";
        }

        // Rebuilds the domain's event list with a two-argument event search. NEW, DUPLICATE or
        // UPDATE is appended as the last element.
        Vector<String> sArgs = new Vector<String>(3);
        sArgs.add(0, EVENT_SEARCH);
        sArgs.add(1, domainId);

        Vector<Object> content = getAllEvent(sArgs);

        content.add(action);

        return content;
    }

    /**
     * @param args containing:
     *
     * <tt>
     *    <table>
     *      <tr> <td>business_hours_id</td>
     *           <td>String</td>
     *           <td>dbkey of the business hours</td></tr>
     *
     *      <tr> <td>domain_id</td>
     *           <td>String</td>
     *           <td>ID of the domain associated with this business hours</td></tr>
     *    </table>
     * </tt>
     *
     * @return a Vector containing one map per day followed by a map with the
     * settings for the business hours identified by the business_hours_id
     * parameter.
     */
    public Vector<Object> editBusinessHours(Vector args) {
        Vector<Object> vList = new Vector<Object>();

        try {
            String businessHoursId = (String) args.elementAt(0);
            String domainId = (String) args.elementAt(1);

            // A business-hours set is a calendar whose seven day rows are events named after it
            // with suffix 1 to 7, as saveBusinessHours writes them. The events are indexed by name
            // so each day can be found.
            SLACalendarEntity cEntity = cDao.getCalenarById(businessHoursId);

            HashMap<String, String> hMap = new HashMap<String, String>();
            hMap.put("", "business_hours_info");

            if (cEntity != null) {
                Collection<SLAEventEntity> e_col = cDao.getEventsByCalendarId(businessHoursId);
                hMap.put("business_hours_id", cEntity.getId());
                hMap.put("business_hours_name", cEntity.getCalendarName());
                hMap.put("business_hours_desc", cEntity.getCalendarDesc());

                Map<String, SLAEventEntity> m = new HashMap<String, SLAEventEntity>();
                for (SLAEventEntity e : e_col) {
                    m.put(e.getName(), e);
                }

                SLAEventEntity e;
                String tz = null;

                // Days are read in order 1 to 7. The zone of day 1 is reported as the zone of the
                // whole set.
                for (int j = 1; j < 8; j++) {

                    e = m.get(cEntity.getCalendarName() + j);
                    Map<String, String> bhMap = new HashMap<String, String>();

                    if (tz == null) {
                        tz = e.getTimeZone();
                    }

                    bhMap.put("", "business_hour_" + j);
                    bhMap.put("name" + j, e.getName());

                    long min = 0;

                    // Start and end are milliseconds from midnight, with -1 meaning no hours that
                    // day. For example, 30,600,000 gives hour 8 and minute 30, formatted with
                    // space padding as " 8:30" and then zero-filled to 08:30.
                    long start = e.getStartTime();
                    String sStr = null;
                    if (start == -1) {
                        sStr = "none";
                    } else {
                        long hour = start / (1000 * 3600);
                        min = (start - hour * 3600 * 1000) / (60 * 1000);
                        sStr = String.format("%1$2d:%2$2d", hour, min);
                        sStr = sStr.replace(' ', '0');
                    }

                    long end = e.getRecurrentEventExpirationTime();
                    String eStr = null;
                    if (end == -1) {
                        eStr = "none";
                    } else {
                        long hour = e.getRecurrentEventExpirationTime() / (1000 * 3600);
                        min = (end - hour * 3600 * 1000) / (60 * 1000);
                        eStr = String.format("%1$2d:%2$2d", hour, min);
                        eStr = eStr.replace(' ', '0');
                    }

                    // Midnight to 86,400,000 ms covers the whole day, so both ends are reported as
                    // full instead of 00:00 and 24:00.
                    if ((start == 0) && (end == 86400 * 1000)) {
                        bhMap.put("startTime" + j, "full");
                        bhMap.put("endTime" + j, "full");
                    } else {
                        bhMap.put("startTime" + j, sStr);
                        bhMap.put("endTime" + j, eStr);
                    }

                    vList.add(bhMap);
                }

                hMap.put("business_hours_tz", tz);
            } else {
                Tenant t = getTenantObj();
                hMap.put("business_hours_tz", t.getTimeZoneCode());
                hMap.put("business_hours_id", "");
            }
            // The domain id is encoded for JavaScript before it goes back to the caller.
            hMap.put("business_hours_domain", StringEncoder.encodeForJavaScript(domainId));
            vList.add(hMap);
        } catch (Exception e) {
            log.error(e.getMessage());
        }

        return vList;
    }

    /**
     * @param args containing:
     *
     * <tt>
     *    <table>
     *      <tr> <td>business_hours_id</td>
     *           <td>String</td>
     *           <td>dbkey of the business hours (a new one is created if it does not exist)</td></tr>
     *      <tr> <td>business_hours_name</td>
     *           <td>String</td>
     *           <td>name of the business hours</td></tr>
     *      <tr> <td>business_hours_desc</td>
     *           <td>String</td>
     *           <td>description of the business hours</td></tr>
     *      <tr> <td>startTime1</td>
     *           <td>String</td>
     *           <td>Start time of day 1 (may be "none")</td></tr>
     *      <tr> <td>endTime1</td>
     *           <td>String</td>
     *           <td>End time of day 1 (may be "none")</td></tr>
     *      <tr> <td>...</td>
     *           <td></td>
     *           <td></td></tr>
     *      <tr> <td>startTime7</td>
     *           <td>String</td>
     *           <td>Start time of day 7 (may be "none")</td></tr>
     *      <tr> <td>endTime7</td>
     *           <td>String</td>
     *           <td>End time of day 7 (may be "none")</td></tr>
     *      <tr> <td>domain_id</td>
     *           <td>String</td>
     *           <td>ID of the domain associated with this business hours</td></tr>
     *      <tr> <td>timezone</td>
     *           <td>String</td>
     *           <td>Timezone identifier or code</td></tr>
     *    </table>
     * </tt>
     *
     * @return the list of all business hours of the domain, as returned by
     * getAllCalendar.
     */
    public Vector<Object> saveBusinessHours(Vector args) {
        Vector<Object> vList = new Vector<Object>();

        try {
            String businessHoursId = (String) args.elementAt(0);
            String bhName = java.net.URLDecoder.decode((String) args.elementAt(1), "UTF-8");
            String bhDesc = java.net.URLDecoder.decode((String) args.elementAt(2), "UTF-8");
            String startTime = null;
            String endTime = null;
            int[] sTimes = new int[7];
            int[] eTimes = new int[7];

            // Arguments 3 to 16 are start and end pairs for days 1 to 7, read in order, followed
            // by the tenant at 17 and the zone at 18. The text none becomes -1, and HH:MM becomes
            // milliseconds from midnight; for example, 17:30 is 63,000,000.
            int count = 2;
            for (int i = 0; i < 7; i++) {
                count++;
                startTime = (String) args.elementAt(count);
                count++;
                endTime = (String) args.elementAt(count);
                sTimes[i] = startTime.equalsIgnoreCase("none") ? -1 : parseTime(startTime);
                eTimes[i] = endTime.equalsIgnoreCase("none") ? -1 : parseTime(endTime);
            }
            count++;
            String tenantId = (String) args.elementAt(count);
            count++;
            String tz = (String) args.elementAt(count);

            SLACalendarEntity cEntity = cDao.getCalenarById(businessHoursId);

            // A new set is created as calendar type 2 with seven business-hour events. Each event
            // stores the start, the end as its expiration, end minus start as its duration, and
            // the day number as its pattern text. For example, 09:00 to 17:30 gives a duration of
            // 30,600,000 ms.
            if (cEntity == null) {
                cEntity = new SLACalendarEntity(bhName, bhDesc, Integer.valueOf(2), tenantId);
                cEntity = cDao.createCalendar(cEntity);

                Collection<SLAEventEntity> col = new ArrayList<SLAEventEntity>();

                for (int i = 0; i < 7; i++) {
                    SLAEventEntity e = new SLAEventEntity(Long.valueOf(sTimes[i]), Long.valueOf(eTimes[i]),
                            Long.valueOf(eTimes[i] - sTimes[i]), tz, bhName + (i + 1), bhDesc + (i + 1), i + 1 + "", tenantId);

                    e.setType(SLAConstant.SLA_CALENDAR_EVENT_TYPE_BUSINESS_HOUR);
                    col.add(e);
                }
                lDao.attachEventsToCalendar(col, cEntity);
            } else {
                Collection<SLAEventEntity> col = lDao.listEventsInACalendar(cEntity);
                // The old name is kept before renaming because the day events are still stored
                // under the old name plus the day number. A lookup after the rename would not find
                // them.
                String oldBHName = cEntity.getCalendarName();

                cEntity.setCalendarName(bhName);
                cEntity.setCalendarDesc(bhDesc);
                cEntity.setDomain(tenantId);
                cEntity.setCalendarType(SLAConstant.SLA_CALENDAR_TYPE_BUSINESS_HOUR);

                Map<String, SLAEventEntity> hm = new HashMap<String, SLAEventEntity>();
                SLAEventEntity e;
                for (SLAEventEntity ele : col) {
                    hm.put(ele.getName(), ele);
                }

                for (int i = 0; i < 7; i++) {

                    // Each day event is updated in place and renamed to the new name plus the day
                    // number. This keeps the naming link that editBusinessHours relies on.
                    e = hm.get(oldBHName + (i + 1));
                    e.setStartTime((long) sTimes[i]);
                    e.setRecurrentEventExpirationTime((long) eTimes[i]);
                    e.setDuration((long) (eTimes[i] - sTimes[i]));
                    e.setName(bhName + (i + 1));
                    e.setDescription(bhDesc + (i + 1));
                    e.setTimeZone(tz);
                    e.setTenantId(tenantId);
                    eDao.merge(e);
                }

                eDao.flush();
            }

            // The calendar row is saved and flushed last, after the event changes. Its tenant's
            // refreshed business-hours list is then returned.
            cDao.save(cEntity);
            cDao.flush();
            businessHoursId = cEntity.getId();

            Vector<String> cArgs = new Vector<String>(2);
            cArgs.addElement(BUSINESS_SEARCH);
            cArgs.addElement(tenantId);

            vList = getAllCalendar(cArgs);
        } catch (Exception e) {
            // On failure the error is logged with its stack trace and the returned list is empty.
            log.error(e.getMessage(), e);
        }

        return vList;
    }
    /*
     *  parse a time string in the format HH:MM and convert it to milliseconds
     */

    private int parseTime(String s) {
        // Splits the text on colons into hours and minutes. For example, 09:30 gives 9 × 3,600,000
        // + 30 × 60,000 = 34,200,000. A lone hour leaves the minutes at 0, and a non-numeric part
        // throws NumberFormatException.
        int tm[] = new int[2];
        int min = 60000;
        java.util.StringTokenizer st = new java.util.StringTokenizer(s, ":");
        int i = 0;
        while (st.hasMoreTokens()) {
            tm[i++] = Integer.valueOf(st.nextToken());
        }
        return tm[0] * 60 * min + tm[1] * min;
    }

    /**
     * Return the list of all calendars of a domain for the given search node.
     *
     * @param args containing:
     *
     * <tt>
     *    <table>
     *      <tr> <td>search</td>
     *           <td>String</td>
     *           <td>name of of search object</td></tr>
     *      <tr> <td>domain_id</td>
     *           <td>String</td>
     *           <td>ID of the domain of the calendars</td></tr>
     *      <tr> <td>pageSize</td>
     *           <td>integer (optional)</td>
     *           <td>bucket size of the search</td></tr>
     *      <tr> <td>currentPage</td>
     *           <td>integer (optional)</td>
     *           <td>bucket number of the search</td></tr>
     *      <tr> <td>searchtype</td>
     *           <td>String (optional)</td>
     *           <td>type of search</td></tr>
     *      <tr> <td>filter</td>
     *           <td>String (optional)</td>
     *           <td>filter for search</td></tr>
     *    </table>
     * </tt>
     *
     * @return a Vector containing the domain information, the search object
     * and, if the user has access to the domain, the list of calendars.
     * @throws Exception
     */
    public Vector<Object> getAllCalendar(Vector<String> args) throws Exception {
        // The public entry adds no extra filter to the domain criteria.
        return getAllCalendar(args, false, "");
    }

    /**
     * Lists the calendars of one search node for a domain. The result holds the domain info first,
     * then the Search with its SQL and criteria set. Only if the user may see the domain does it
     * also hold the rows, each tagged with a used value. Any other search node throws.
     */
    private Vector<Object> getAllCalendar(Vector<String> args, boolean extraFilterFlag, String filterSql) throws Exception {

        Vector<Object> content = new Vector<Object>();
        Search s;
        String sNode = args.elementAt(0).toLowerCase();

        if (sNode != null
                && (sNode.equalsIgnoreCase(EVENTGROUP_SEARCH) || sNode.equalsIgnoreCase(CALENDAR_SEARCH) || sNode.equalsIgnoreCase(BUSINESS_SEARCH))
                ) {
            String domain_id = args.elementAt(1);
            boolean accessDomain = false;
            LoggedInUser userObj = getUserObj();

            // A blank domain id falls back to the current tenant.
            if (domain_id == null || domain_id.length() == 0) {
                domain_id = getTenantObj().getTenantID();
            }

            // authenticate becomes 1 only with domain access, while result is set to 1 regardless.
            IDataObject domainInfo = getAdditionalDomainInfo(domain_id);
            if (userObj.hasDomainAccess(domain_id)) {
                domainInfo.put("authenticate", 1);
                accessDomain = true;
            }
            domainInfo.put("result", 1);
            content.add(domainInfo);

            try {
                s = Search.getSearch(sNode);

                // Criteria already held by the search are wrapped in parentheses and ANDed with
                // the domain match, followed by the optional extra filter. For example, criteria x
                // with domain d becomes " (x) and domain = 'd' ".
                s.setSql("select * from usm_sla_calendar ");
                String cr = s.getCriteria();
                StringBuffer sb = new StringBuffer("");
                if (cr.length() > 0) {
                    sb.append(" (");
                    sb.append(cr);
                    sb.append(") and domain = ");
                    sb.append(sqlLiteral(domain_id));
                    sb.append(" ");

                    if (extraFilterFlag) {
                        sb.append("and " + filterSql);
                    }
                } else {
                    sb.append(" domain = ");
                    sb.append(sqlLiteral(domain_id));
                    sb.append(" ");
                    if (extraFilterFlag) {
                        sb.append("and " + filterSql);
                    }
                }

                s.setCriteria(sb.toString());

                // Optional arguments are 2 for page size and 3 for page number. When at least six
                // arguments are present, argument 4 is the search type and argument 5 an
                // HTML-escaped filter. The filter is unescaped, parsed into filter terms, and also
                // kept as the query text.
                if (args.size() > 2) {
                    s.setBucketSize(Integer.parseInt(args.elementAt(2)));
                }
                if (args.size() > 3) {
                    s.setBucketNum(Integer.parseInt(args.elementAt(3)));
                }
                if (args.size() > 5) {
                    Vector searchFilter = com.ca.usm.util.Util.getArgs(HtmlUtils.htmlUnescape(args.elementAt(5)));
                    s.setFilter(searchFilter);
                    s.put("query", HtmlUtils.htmlUnescape(args.elementAt(5)));
                    s.put("searchtype", args.elementAt(4));
                }
                content.addElement(s);

                // Rows are read only for users with domain access. Others get the domain info and
                // the search object but no list.
                if (accessDomain) {
                    Iterator<?> itr = s.select(dbHandle(), "");
                    IDataSource idb = dbHandle();
                    DBObject dobj;
                    Vector<DBObject> objList = new Vector<DBObject>();

                    while (itr.hasNext()) {
                        Iterator<?> lkItr;
                        dobj = (DBObject) itr.next();
                        String egId = dobj.getString("calendar_id", "");

                        // The used value holds the first id of something that refers to this row.
                        // For an event group that is its parent calendar; for a calendar or
                        // business hours it is an active offering (status not 0). It is empty when
                        // nothing refers to the row.
                        String qry = "select c.calendar_id as usedby from usm_sla_calendar c, usm_sla_calendar_group g where c.calendar_id = g.parent_calendar_id and g.calendar_id = ?";
                        if (sNode.equalsIgnoreCase(CALENDAR_SEARCH)) {
                            qry = "select offering_id as usedby from usm_offering where calendar_id=? and status <> 0";
                        } else if (sNode.equalsIgnoreCase(BUSINESS_SEARCH)) {
                            qry = "select offering_id as usedby from usm_offering where business_hour_id=? and status <> 0";
                        }
                        lkItr = idb.executeQuery(qry, Arrays.asList(new Object[]{egId}));

                        if (lkItr.hasNext()) {
                            DBObject lobj = (DBObject) lkItr.next();
                            dobj.put("used", lobj.getString("usedby"));
                        } else {
                            dobj.put("used", "");
                        }

                        objList.add(dobj);
                    }

                    content.addElement(objList);

                }

            } catch (Exception e) {
                // Search and query errors are logged, and the content built so far is returned.
                log.error(e.getMessage(), e);
            }

            return content;

        }

        log.error("Not Supported Search Node:" + sNode);
        throw new Exception("Not Supported Search Node:" + sNode);
    }

    /**
     * Return the list of all outage events of a domain.
     *
     * @param args containing:
     *
     * <tt>
     *    <table>
     *      <tr> <td>search</td>
     *           <td>String</td>
     *           <td>name of of search object</td></tr>
     *      <tr> <td>domain_id</td>
     *           <td>String</td>
     *           <td>ID of the domain of the events</td></tr>
     *      <tr> <td>pageSize</td>
     *           <td>integer (optional)</td>
     *           <td>bucket size of the search</td></tr>
     *      <tr> <td>currentPage</td>
     *           <td>integer (optional)</td>
     *           <td>bucket number of the search</td></tr>
     *      <tr> <td>searchtype</td>
     *           <td>String (optional)</td>
     *           <td>type of search</td></tr>
     *      <tr> <td>filter</td>
     *           <td>String (optional)</td>
     *           <td>filter for search</td></tr>
     *    </table>
     * </tt>
     *
     * @return a Vector containing the domain information, the search object
     * and, if the user has access to the domain, the list of events.
     * @throws Exception
     */
    public Vector<Object> getAllEvent(Vector<String> args) throws Exception {
        // The public entry lists every event of the domain, with no association filtering.
        return getAllEvent(args, false, "");
    }

    /**
     * Return the list of outage events of a domain. When isAssociatedSelect
     * is set, events already associated with the given calendar are left out.
     */
    private Vector<Object> getAllEvent(Vector<String> args, boolean isAssociatedSelect, String calendarId) throws Exception {

        Vector<Object> content = new Vector<Object>();
        Search s;

        // The search-node argument is not read here; the event search is always used, and argument
        // 1 is the domain.
        String domain_id = args.elementAt(1);
        boolean accessDomain = false;
        LoggedInUser userObj = getUserObj();

        if (domain_id == null || domain_id.length() == 0) {
            domain_id = getTenantObj().getTenantID();
        }

        IDataObject domainInfo = getAdditionalDomainInfo(domain_id);
        if (userObj.hasDomainAccess(domain_id)) {
            domainInfo.put("authenticate", 1);
            accessDomain = true;
        }
        domainInfo.put("result", 1);
        content.add(domainInfo);

        try {
            s = Search.getSearch(EVENT_SEARCH);

            // For an association pick list, the criteria also drop events already linked to the
            // calendar. When the calendar is an outage calendar, they also drop events reached
            // through its event groups, meaning calendars of type 0 grouped under it.
            if (isAssociatedSelect) {
                boolean isCalendar = false;
                s.setSql("select event_id,event_type,start_time,event_duration,end_time,event_name,"
                        + "event_desc,event_pattern,event_time_zone,domain from usm_sla_event ");
                String cr = s.getCriteria();
                if (cr.length() > 0) {
                    StringBuffer sb = new StringBuffer("(" + s.getCriteria() + ") and domain = " + sqlLiteral(domain_id) + " ");
                    // Rows with event_type 2 are left out of every event list built in this
                    // method.
                    sb.append(" and event_type != 2");

                    if (calendarId != null && calendarId.length() > 0) {
                        sb.append(" and event_id not in (select event_id from usm_link_sla_calendar_event where calendar_id = ").append(sqlLiteral(calendarId)).append(") ");

                        // The calendar type is looked up through cDao only when a calendar id is
                        // given.
                        isCalendar = cDao.getCalenarById(calendarId).getCalendarType() == SLAConstant.SLA_CALENDAR_TYPE_OUTAGE_CALENDAR;

                        if (isCalendar) {
                            sb.append(" and event_id not in (select e.event_id from usm_sla_event e, usm_link_sla_calendar_event ln, ");
                            sb.append("( select c.calendar_id from usm_sla_calendar c, usm_sla_calendar_group g ");
                            sb.append(" where c.calendar_id = g.calendar_id and c.calendar_type=0");
                            sb.append(" and g.parent_calendar_id = ");
                            sb.append(sqlLiteral(calendarId));
                            sb.append(") eg where eg.calendar_id = ln.calendar_id and ln.event_id = e.event_id) ");
                        }

                    }

                    s.setCriteria(sb.toString());
                } else {
                    StringBuffer sb = new StringBuffer(" domain = " + sqlLiteral(domain_id) + " ");
                    sb.append(" and event_type != 2");

                    if (calendarId != null && calendarId.length() > 0) {
                        sb.append(" and event_id not in (select event_id from usm_link_sla_calendar_event where calendar_id = ").append(sqlLiteral(calendarId)).append(") ");

                        isCalendar = cDao.getCalenarById(calendarId).getCalendarType() == SLAConstant.SLA_CALENDAR_TYPE_OUTAGE_CALENDAR;

                        if (isCalendar) {
                            sb.append(" and event_id not in (select e.event_id from usm_sla_event e, usm_link_sla_calendar_event ln, ");
                            sb.append("( select c.calendar_id from usm_sla_calendar c, usm_sla_calendar_group g ");
                            sb.append(" where c.calendar_id = g.calendar_id and c.calendar_type=0");
                            sb.append(" and g.parent_calendar_id = ");
                            sb.append(sqlLiteral(calendarId));
                            sb.append(") eg where eg.calendar_id = ln.calendar_id and ln.event_id = e.event_id) ");
                        }

                    }

                    s.setCriteria(sb.toString());
                }
            } else {
                // A plain listing returns all events of the domain except type 2, with no link
                // filtering.
                s.setSql("select event_id,event_type,start_time,event_duration,end_time,event_name,"
                        + "event_desc,event_pattern,event_time_zone,domain from usm_sla_event ");

                s.setCriteria("domain = " + sqlLiteral(domain_id) + " and event_type != " + 2);
            }
            if (args.size() > 2) {
                s.setBucketSize(Integer.parseInt(args.elementAt(2)));
            }
            if (args.size() > 3) {
                s.setBucketNum(Integer.parseInt(args.elementAt(3)));
            }

            if (args.size() > 5) {
                Vector<String> searchFilter = com.ca.usm.util.Util.getArgs(HtmlUtils.htmlUnescape(args.elementAt(5)));
                s.setFilter(searchFilter);
                s.put("query", HtmlUtils.htmlUnescape(args.elementAt(5)));
                s.put("searchtype", args.elementAt(4));
            }

            content.addElement(s);
            if (accessDomain) {

                Iterator itr = s.select(dbHandle(), "");
                DBObject dobj;
                Vector<DBObject> objList = new Vector<DBObject>();
                String df, tf;

                // Dates use the current tenant's date and time formats, but each row is shown in
                // its event's own zone, or GMT when the row has none.
                df = getTenantObj().getDateFormat();
                tf = getTenantObj().getTimeFormat();

                IDataSource idb = dbHandle();

                while (itr.hasNext()) {
                    Iterator linkedItr;
                    dobj = (DBObject) itr.next();
                    String eId = dobj.getString("event_id", "");

                    // start_time is stored in milliseconds and is turned into seconds for CADate.
                    // A value of 0 is left unformatted.
                    Long utcDate = dobj.getLong("start_time", 0L) / 1000L;
                    TimeZone eTimeZone = CADate.getTimeZone(dobj.getString("event_time_zone", "GMT"));
                    Long eDuration = (Long) dobj.getLong("event_duration", 0L) / 1000L;

                    if (utcDate != 0L) {
                        CADate sDate = new CADate(utcDate.longValue(), eTimeZone, false);
                        dobj.put("start_time", sDate.toString(df + " " + tf));
                    }

                    // Only type 1 rows have their end formatted. An end of -1 becomes an empty
                    // string, and 0 is left as it is.
                    int eType = dobj.getInteger("event_type");
                    if (eType == 1) {
                        utcDate = dobj.getLong("end_time", 0L);

                        if (utcDate.longValue() == -1) {
                            dobj.put("end_time", "");
                        } else if (utcDate != 0L) {
                            CADate sDate = new CADate(utcDate.longValue() / 1000L, eTimeZone, false);

                            dobj.put("end_time", sDate.toString(df + " " + tf));
                        }
                    }

                    // The duration is returned in seconds; for example, 3,600,000 ms becomes 3600.
                    dobj.put("event_duration", eDuration);

                    // used holds the first calendar that links this event, or is empty when none
                    // does.
                    linkedItr = idb.executeQuery(LINKED_SELECT_SQL, Arrays.asList(new Object[]{eId}));

                    if (linkedItr.hasNext()) {
                        DBObject lobj = (DBObject) linkedItr.next();
                        dobj.put("used", lobj.getString("calendar_id", ""));
                    } else {
                        dobj.put("used", "");
                    }

                    objList.add(dobj);
                }

                content.addElement(objList);
            }

        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        return content;
    }

    private static final String LINKED_CALENDAR_SELECT_SQL = "select c.calendar_id as usedby from "
            + "usm_sla_calendar c, " + "usm_sla_calendar_group g "
            + "where c.calendar_id = g.parent_calendar_id and g.calendar_id = ?";
    /**
     * Finds the calendars that link a given event. getAllEvent keeps the first one as the row's
     * used value.
     */
    private static final String LINKED_SELECT_SQL = "select calendar_id from usm_link_sla_calendar_event where event_id = ?";
    private static final String IN_USE_CALENDAR_SQL = "select offering_id as usedby from usm_offering where calendar_id=? and status <> 0";
    /**
     * Finds active offerings that use a business-hours calendar. deleteCalendar refuses to delete
     * a type 2 calendar that this query finds.
     */
    private static final String IN_USE_BH_SQL = "select offering_id as usedby from usm_offering where business_hour_id=? and status <> 0";

    /**
     * Reports the calendar and business hours set on the domain's root offering, with their names
     * looked up through cDao. An empty id on the root offering gives an empty id and name. The
     * entry under the empty key labels the map, as the other result maps in this class do.
     */
    public HashMap<String, String> getDefaultServiceHour(String domain_id) throws Exception {
        Offerings rootOffering = ServiceOfferingHelper.getRootOffering(domain_id);
        String defaultBUCalendarId = rootOffering.getCalendarId();
        String defaultBUBusinessHour = rootOffering.getBusinessHourId();
        HashMap<String, String> hmap = new HashMap<>();
        hmap.put("", "defaultBUServiceHour");
        hmap.put("calendarName", (defaultBUCalendarId.isEmpty()) ? ""
                : cDao.getCalenarById(defaultBUCalendarId).getCalendarName());
        hmap.put("calendarId", (defaultBUCalendarId.isEmpty()) ? "" : defaultBUCalendarId);
        hmap.put("businessHourName",
                defaultBUBusinessHour.isEmpty() ? ""
                : cDao.getCalenarById(defaultBUBusinessHour).getCalendarName());
        hmap.put("businessHourId", (defaultBUBusinessHour.isEmpty()) ? "" : defaultBUBusinessHour);
        return hmap;
    }

    /**
     * Loads the offering and adds the names of its outage calendar and
     * business hours.
     */
    public IDataObject getOfferingInfo(int offeringID) throws Exception {
        // getOffering throws for a missing offering. For a found one, the names of its outage
        // calendar and business hours are added, empty when the matching column is empty.
        IDataObject offerDataObj = getOffering(offeringID);
        if (offerDataObj != null) {
            String selectedCalendarId = offerDataObj.getString("calendar_id", "");
            if (selectedCalendarId.isEmpty()) {
                offerDataObj.put("outage_calendar_name", "");
            } else {
                offerDataObj.put("outage_calendar_name", cDao.getCalenarById(selectedCalendarId).getCalendarName());
            }
            String selectedBusinessHourId = offerDataObj.getString("business_hour_id", "");
            if (selectedBusinessHourId.isEmpty()) {
                offerDataObj.put("outage_businesshour_name", "");
            } else {
                offerDataObj.put("outage_businesshour_name",
                        cDao.getCalenarById(selectedBusinessHourId).getCalendarName());
            }
        }
        return offerDataObj;
    }

    /**
     * Sets the calendar or the business hours of an offering.
     *
     * @param setObjectId calendar_id or business_hour_id - depending on the
     * object being set
     * @param offeringId the dbkey of the offering
     * @param calendarId the dbkey of the calendar or business hours; empty to
     * clear it
     * @throws java.lang.Exception
     */
    protected void setCalendarBusinessHour(String setObjectId, int offeringId, String calendarId) throws Exception {

        try {
            IDataSource idb = dbHandle();
            // An empty id is written as null, which clears the offering's association.
            if (calendarId.isEmpty()) {
                calendarId = null;
            }

            // setObjectId chooses the column, and each update also sets date_last_modified to the
            // current GMT time. An unknown setObjectId is only logged, and the commit still runs.
            if (setObjectId.equalsIgnoreCase(CALENDAR_SET)) {
                idb.executeUpdate(SQL_UPDATE_CALENDAR_ASSOCIATION, Arrays.asList(new Object[]{calendarId, CADate.getGMT(), offeringId}));
            } else if (setObjectId.equalsIgnoreCase(BUSINESSHOUR_SET)) {
                idb.executeUpdate(SQL_UPDATE_BUSINESSHOUR_ASSOCIATION, Arrays.asList(new Object[]{calendarId, CADate.getGMT(), offeringId}));
            } else {
                log.error("Not Supported Service Hour:" + setObjectId);
            }
            idb.commit();

        } catch (Exception e) {
            // Errors are logged and rethrown, so setCalendarToService can report them in its
            // reply.
            log.error("Error in saving..." + e.getMessage(), e);
            throw e;
        }

    }

    /**
     * Runs a calendar search of the given node, limited to the offering's tenant, and returns the
     * Search followed by the row iterator. Paging and filter arguments are read as in
     * getAllCalendar. Both are added only after the select, so on error the vector comes back
     * empty.
     */
    protected Vector<Object> selectServiceHours(Vector<String> args, String searchNode, String offeringTenantId) throws Exception {
        Vector<Object> content = new Vector<Object>();
        Search s;

        try {
            s = Search.getSearch(searchNode);

            s.setSql("select * from usm_sla_calendar ");
            String cr = s.getCriteria();

            if (cr.length() > 0) {
                // Existing criteria are kept and ANDed with the tenant match; for example, x and
                // tenant t become ((x) and domain = 't').
                s.setCriteria(" ((" + s.getCriteria() + ") and domain = " + sqlLiteral(offeringTenantId) + ")");
            } else {
                s.setCriteria(" (domain = " + sqlLiteral(offeringTenantId) + ")");
            }

            if (args.size() > 2) {
                s.setBucketSize(Integer.parseInt(args.elementAt(2)));
            }
            if (args.size() > 3) {
                s.setBucketNum(Integer.parseInt(args.elementAt(3)));
            }
            if (args.size() > 5) {
                Vector searchFilter = com.ca.usm.util.Util.getArgs(HtmlUtils.htmlUnescape(args.elementAt(5)));
                s.setFilter(searchFilter);
                s.put("query", HtmlUtils.htmlUnescape(args.elementAt(5)));
                s.put("searchtype", args.elementAt(4));
            }

            Iterator itr = s.select(dbHandle(), "");

            content.addElement(s);
            content.addElement(itr);

        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return content;
    }

    /**
     * Each statement updates one association column of an offering. The parameters are the
     * calendar id or null, the modification time, and the offering id.
     */
    private static String SQL_UPDATE_CALENDAR_ASSOCIATION = "update usm_offering set calendar_id = ?, date_last_modified = ? where offering_id = ?";
    private static String SQL_UPDATE_BUSINESSHOUR_ASSOCIATION = "update usm_offering set business_hour_id = ?, date_last_modified = ? where offering_id = ?";
    /**
     * deleteCalendar uses this for outage types: any offering that points at the calendar,
     * whatever its status, blocks deletion.
     */
    private static final String SELECT_CALENDAR_BY_ID = "select calendar_id from usm_offering where calendar_id =?";
    /**
     * Deletes only when both type and id match, so a mismatched type deletes nothing.
     */
    private static final String DELETE_CALENDAR_BY_ID_AND_TYPE = "delete from usm_sla_calendar where calendar_type = ? and calendar_id = ?";

    /**
     * Builds the outage-calendar pick list for an offering. The result holds the search and rows
     * for the offering's domain, then the offering info, the domain's root defaults, and the
     * domain info with result set to 1. An offering that cannot be loaded throws before any search
     * runs.
     */
    public Vector<Object> selectCalendar(Vector<String> args) throws Exception {

        int offeringID = parseArgsOfferingID(args);
        IDataObject offerDataObj = getOfferingInfo(offeringID);
        String domain_id = offerDataObj.getString("domain", "");

        Vector<Object> content = selectServiceHours(args, CALENDAR_SEARCH, domain_id);
        content.add(offerDataObj);

        content.add(getDefaultServiceHour(domain_id));

        IDataObject domainInfo = getAdditionalDomainInfo(domain_id);
        domainInfo.put("result", 1);
        content.add(domainInfo);

        return content;
    }

    /**
     * Works as selectCalendar does, but for business hours, and adds no domain info at the end.
     */
    public Vector<Object> selectBusinessHour(Vector<String> args) throws Exception {

        int offeringID = parseArgsOfferingID(args);
        IDataObject offerDataObj = getOfferingInfo(offeringID);
        String domain_id = offerDataObj.getString("domain", "");

        Vector<Object> content = selectServiceHours(args, BUSINESS_SEARCH, domain_id);
        content.addElement(offerDataObj);

        content.add(getDefaultServiceHour(domain_id));

        return content;
    }

    /**
     * Argument 0 chooses business hours when it is the business-hours search node, and the outage
     * calendar otherwise. Argument 1 is the offering id and argument 2 the calendar id, both read
     * only when three or more arguments are given. A blank calendar id clears the association.
     */
    public Map<String, String> setCalendarToService(Vector<String> args) throws Exception {

        String whichCalendar = CALENDAR_SET;
        if (args != null && args.size() > 0 && BUSINESS_SEARCH.equalsIgnoreCase(args.elementAt(0))) {
            whichCalendar = BUSINESSHOUR_SET;
        }

        String sOfferingID = "-1";
        if (args != null && args.size() > 2) {
            sOfferingID = args.elementAt(1).trim();
            if (sOfferingID.isEmpty()) {
                sOfferingID = "-1";
            }
        }
        int offeringID = Integer.parseInt(sOfferingID);

        String calendarID = "";
        if (args != null && args.size() > 2) {
            calendarID = args.elementAt(2).trim();
            if (calendarID.isEmpty()) {
                calendarID = "";
            }
        }

        HashMap<String, String> hRet = new HashMap<String, String>();
        hRet.put("selected_offering_id", Integer.toString(offeringID));
        hRet.put("selected_calendar_id", calendarID);

        // The reply echoes both ids. On failure, selected_calendar_id becomes -1 and errorMessage
        // carries the exception text; nothing is thrown.
        try {
            setCalendarBusinessHour(whichCalendar, offeringID, calendarID);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            hRet.put("selected_calendar_id", "-1");
            hRet.put("errorMessage", e.getMessage());
        }

        return hRet;
    }

    /**
     * Deletes a calendar of type 0, 1 or 2 (argument 0) whose id is argument 1, after checking it
     * is unused. The map is empty on success. Otherwise deleted_calendar_id is -1 for a bad type,
     * an offering reference or an error, -2 for linked events, and -3 for group links, with
     * errorMessage set.
     */
    public Map<String, String> deleteCalendar(Vector<String> args) throws Exception {

        HashMap<String, String> hRet = new HashMap<String, String>();

        try {
            int cType = Integer.parseInt(args.elementAt(0).trim());
            String calendarID = "";
            if (args.size() > 1) {
                calendarID = args.elementAt(1).trim();
                if (calendarID.isEmpty()) {
                    // A blank id becomes -1, while with only one argument the id stays empty.
                    calendarID = "-1";
                }
            }

            if ((cType != 0)
                    && (cType != 1)
                    && (cType != 2)) {
                log.error("Not supported Calendar Type has been passed as argument:" + cType);
                hRet.put("deleted_calendar_id", "-1");
                hRet.put("errorMessage", "Not supported Calendar Type has been passed as argument:" + cType);
                return hRet;
            }

            IDataSource idb = dbHandle();
            Iterator<IDataObject> results;

            // A type 0 row is refused while it holds events or is a member of a group. A type 1
            // row is refused while it holds events or has groups under it.
            if (cType == 0) {
                results = idb.executeQuery("select * from usm_link_sla_calendar_event where calendar_id=?", calendarID);
                if (results.hasNext()) {
                    // The handle is committed before each early return, as well as after the SQL
                    // delete.
                    idb.commit();
                    log.error("Calendar has associated outage events which must be disassocated before deletion");
                    hRet.put("deleted_calendar_id", "-2");
                    hRet.put("errorMessage", "usm_link_sla_calendar_event");
                    return hRet;
                }
                results = idb.executeQuery("select * from usm_sla_calendar_group where calendar_id=?", calendarID);
                if (results.hasNext()) {
                    idb.commit();
                    log.error("Event group is associated with calendars and must be disassocated before deletion");
                    hRet.put("deleted_calendar_id", "-3");
                    hRet.put("errorMessage", "usm_link_sla_calendar_group");
                    return hRet;
                }
            }

            if (cType == 1) {
                results = idb.executeQuery("select * from usm_link_sla_calendar_event where calendar_id=?", calendarID);
                if (results.hasNext()) {
                    idb.commit();
                    log.error("Calendar has associated outage events which must be disassocated before deletion");
                    hRet.put("deleted_calendar_id", "-2");
                    hRet.put("errorMessage", "usm_link_sla_calendar_event");
                    return hRet;
                }
                results = idb.executeQuery("select * from usm_sla_calendar_group where parent_calendar_id=?", calendarID);
                if (results.hasNext()) {
                    idb.commit();
                    log.error("Calendar has associated outage groups which must be disassocated before deletion");
                    hRet.put("deleted_calendar_id", "-3");
                    hRet.put("errorMessage", "usm_link_sla_calendar_group");
                    return hRet;
                }
            }

            // check if this calendar is referenced by any service
            Iterator<?> itr = idb.executeQuery(cType == 2 ? IN_USE_BH_SQL : SELECT_CALENDAR_BY_ID, calendarID);
            // Business hours are blocked only by active offerings through IN_USE_BH_SQL. Outage
            // types are blocked by any offering with that calendar_id.
            if (itr.hasNext()) {
                log.error("ID:" + calendarID + " is referenced by Service(s)!");
                hRet.put("deleted_calendar_id", "-1");
                hRet.put("errorMessage", "ID:" + calendarID + " is referenced by Service(s)!");
                return hRet;
            }

            // Business hours are removed through the DAOs. The day events are unlinked, the
            // calendar is deleted, then each day event is deleted, and events are flushed before
            // calendars.
            if (cType == 2) {
                SLACalendarEntity cEntity = cDao.getCalenarById(calendarID);
                Collection<SLAEventEntity> col = lDao.listEventsInACalendar(cEntity);
                lDao.unlinkEventsFromCalendar(col, cEntity);
                cDao.deleteCalendar(cEntity);

                for (SLAEventEntity e : col) {
                    eDao.deleteEvent(e);
                }
                eDao.flush();
                cDao.flush();
            } else {
                // Outage types are removed with one SQL delete restricted to the given type.
                idb.executeUpdate(DELETE_CALENDAR_BY_ID_AND_TYPE, Arrays.asList(new Object[]{cType, calendarID}));

                idb.commit();
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            hRet.put("deleted_calendar_id", "-1");
            hRet.put("errorMessage", e.getMessage());
        }

        return hRet;
    }

    /**
     * Deletes an outage event whose id is argument 1; argument 0 is not read. The delete is
     * refused while any calendar or group links the event. A failure puts -1 under
     * deleted_calendar_id with errorMessage set, and success returns an empty map.
     */
    public Map<String, String> deleteEvent(Vector<String> args) throws Exception {

        HashMap<String, String> hRet = new HashMap<String, String>();

        try {
            String eventID = "-1";
            if (args.size() > 1) {
                eventID = args.elementAt(1).trim();
                if (eventID.isEmpty()) {
                    eventID = "-1";
                }
            }

            IDataSource idb = dbHandle();

            // check if this event is linked to any calendar or event group
            String checkRef = "select event_id from usm_link_sla_calendar_event where event_id = ?";
            Iterator itr = idb.executeQuery(checkRef, eventID);
            if (itr.hasNext()) {
                log.error("ID:" + eventID + " is referenced by Calendar(s) or Event Group(s)!");
                hRet.put("deleted_calendar_id", "-1");
                hRet.put("errorMessage", "ID:" + eventID + " is referenced by Calendar(s) or Event Group(s)!");
                return hRet;
            }

            String sql = "delete from usm_sla_event where event_id = ?";

            idb.executeUpdate(sql, Arrays.asList(new Object[]{eventID}));
            idb.commit();

        } catch (Exception e) {
            log.error(e.getMessage(), e);
            hRet.put("deleted_calendar_id", "-1");
            hRet.put("errorMessage", e.getMessage());
        }

        return hRet;
    }

    /**
     * Wraps each argument as a string Variant named id0, id1 and so on in one parameter list; for
     * example, [a, b] gives id0=a and id1=b. The list is returned inside a wv.Collection Variant.
     * On error the collection may be empty, and the failure is logged as a warning.
     */
    public Variant frameReturnId(Vector args) {

        wv.Collection col = new wv.Collection();
        try {
            INamedCollection nc = Jasmine.createParamList("dummy");
            for (int i = 0; i < args.size(); i++) {
                String name = "id" + i;
                nc.update(name, new Variant((String) args.elementAt(i)), true);
            }
            col.add(new Variant(nc));
        } catch (Exception e) {
            log.warn("Failed in frameReturnId: " + e.getMessage(), e);
        }

        return new Variant(col);
    }

    /**
     * Returns a calendar together with its events and event groups.
     *
     * @param args containing:
     *
     * <tt>
     *    <table>
     *       <tr> <td>calendar_type</td><td>type of calendar(0 for outage event group, 1 for outage event calendar, 2 for business hour)</td></tr>
     *     <tr> <td>calendar_id</td><td>dbkey of the calendar</td></tr>
     *    </table>
     * </tt>
     *
     * @return a Vector containing the calendar, its events, the events of
     * each of its event groups and a map with the passed arguments.
     */
    public Vector<Object> editCalendar(Vector args) {
        // Public edits always use CALENDAR_EVENT_ONLY: direct events plus one collection per event
        // group.
        return editCalendar(args, CALENDAR_EVENT_ONLY);
    }

    /**
     * @param args calendar type and calendar id
     * @param flag which associated objects to return
     */
    private Vector<Object> editCalendar(Vector args, int flag) {
        Vector<Object> vList = new Vector<Object>();

        try {
            String calendarType = (String) args.elementAt(0);
            String calendarId = (String) args.elementAt(1);

            // Type 0 is always shown with CALENDAR_EVENT_ONLY, whatever flag was passed.
            if (calendarType.equals("0")) {
                flag = CALENDAR_EVENT_ONLY;
            }

            SLACalendarEntity cEntity = cDao.getCalenarById(calendarId);

            // The calendar map comes first when the id is found. The rest is added even when it is
            // not found.
            if (cEntity != null) {
                vList.add(cEntity.toHashmap());
            }

            switch (flag) {
                // Returns the child calendars grouped under this calendar as a raw iterator.
                case CALENDAR_EVENTGROUP_ONLY:
                    vList.addElement(
                            dbHandle().executeQuery(
                                    "select c.* from usm_sla_calendar c, usm_sla_calendar_group g where c.calendar_id = g.calendar_id and g.parent_calendar_id = ?",
                                    Arrays.asList(new Object[]{calendarId})
                            )
                    );
                    break;
                case CALENDAR_EVENT_ONLY:
                    // Direct events get blank group fields. Each event group of the calendar then
                    // adds its own collection of events tagged with the group's id and name, so
                    // the vector holds one collection per group after the direct one.
                    Collection<SLAEventEntity> events = cDao.getEventsByCalendarId(calendarId);

                    wv.Collection col = new wv.Collection();

                    for (SLAEventEntity e : events) {
                        HashMap eMap = e.toHashmap();
                        eMap.put("event_group_id", "");
                        eMap.put("event_group_name", "");
                        col.add(eMap);
                    }

                    vList.add(col);

                    Collection<SLACalendarEntity> eg = cDao.getEventGroupsByCalendarId(calendarId);
                    for (SLACalendarEntity c : eg) {
                        Collection<SLAEventEntity> eventsInGroup = cDao.getEventsByCalendarId(c.getId());

                        wv.Collection col2 = new wv.Collection();
                        for (SLAEventEntity e : eventsInGroup) {
                            HashMap eMap = e.toHashmap();
                            eMap.put("event_group_id", c.getId());
                            eMap.put("event_group_name", c.getCalendarName());
                            col2.add(eMap);
                        }
                        vList.add(col2);
                    }

                    break;
                case CALENDAR_EVENT_ALL:
                    // One union query covers two sets. The first is events linked directly to this
                    // calendar when its type matches the given type; the second is events linked
                    // to type 0 groups under it, tagged with the group id and name. The parameters
                    // are id, type as an integer, then id.
                    StringBuffer e_sql1 = new StringBuffer("select e.*, '' as event_group_id, '' as event_group_name from usm_sla_event e, usm_link_sla_calendar_event ln, usm_sla_calendar c where c.calendar_id = ln.calendar_id and ln.event_id = e.event_id and c.calendar_id = ?");
                    e_sql1.append(" and c.calendar_type=?");

                    e_sql1.append(" union select e.*, eg.calendar_id as event_group_id, eg.calendar_name as event_group_name from usm_sla_event e, usm_link_sla_calendar_event ln, "
                            + "( select c.calendar_id, c.calendar_name from usm_sla_calendar c, usm_sla_calendar_group g "
                            + "where c.calendar_id = g.calendar_id and c.calendar_type=0 and g.parent_calendar_id = ?");
                    e_sql1.append(" ) eg ");
                    e_sql1.append(" where eg.calendar_id = ln.calendar_id and ln.event_id = e.event_id");

                    String df, tf;

                    wv.Collection col_all = new wv.Collection();

                    Iterator itr = dbHandle().executeQuery(e_sql1.toString(),
                            Arrays.asList(new Object[]{calendarId, Integer.valueOf(calendarType.trim()), calendarId}));
                    Vector<DBObject> objList = new Vector<DBObject>();

                    df = getTenantObj().getDateFormat();
                    tf = getTenantObj().getTimeFormat();
                    while (itr.hasNext()) {
                        DBObject dobj = (DBObject) itr.next();

                        // Rows are formatted as in getAllEvent, except that an end of -1 comes
                        // back as the text -1 for every type. The old end_time key is removed
                        // before the new value is stored.
                        Long utcDate = dobj.getLong("start_time", 0L) / 1000L;
                        TimeZone eTimeZone = CADate.getTimeZone(dobj.getString("event_time_zone", "GMT"));
                        Long eDuration = (Long) dobj.getLong("event_duration", 0L) / 1000L;

                        if (utcDate != 0L) {
                            CADate sDate = new CADate(utcDate.longValue(), eTimeZone, false);
                            dobj.put("start_time", sDate.toString(df + " " + tf));
                        }

                        utcDate = (Long) dobj.getLong("end_time", 0L);

                        if (utcDate.longValue() == -1) {
                            dobj.remove("end_time");
                            dobj.put("end_time", "-1");
                        } else if (utcDate != 0L) {
                            CADate sDate = new CADate(utcDate.longValue() / 1000L, eTimeZone, false);
                            dobj.remove("end_time");
                            dobj.put("end_time", sDate.toString(df + " " + tf));
                        }
                        dobj.put("event_duration", eDuration);
                        objList.add(dobj);
                    }

                    // All rows go into one list, wrapped in one collection.
                    col_all.add(objList);
                    vList.add(col_all);

                default:
                    break;
            }

            // The closing map sets tab_id to the flag used and tab_hide to false only for type 1,
            // and echoes the passed type and id.
            HashMap<String, String> hMap = new HashMap<String, String>();
            hMap.put("", "calendar_arg_info");
            hMap.put("tab_id", Integer.toString(flag));

            if (calendarType.equals("1")) {
                hMap.put("tab_hide", "false");
            } else {
                hMap.put("tab_hide", "true");
            }

            hMap.put("passed_calendar_type", calendarType);
            hMap.put("passed_calendar_id", calendarId);

            vList.add(hMap);

        } catch (Exception e) {
            // Errors are logged, and the vector built so far is returned.
            log.error(e.getMessage(), e);
        }

        return vList;
    }

    /**
     * Creates or updates a calendar.
     *
     * @param args containing:
     *
     * <tt>
     *    <table>
     *       <tr> <td>calendar_type</td><td>type of calendar(0 for outage event group, 1 for outage event calendar, 2 for business hour)</td></tr>
     *     <tr> <td>calendar_id</td><td>dbkey of the calendar, null for new calendar</td></tr>
     *       <tr> <td>calendar_name</td><td>name of the calendar</td></tr>
     *       <tr> <td>calendar_desc</td><td>description of the calendar</td></tr>
     *       <tr> <td>tenant_id</td><td>domain associated with this calendar</td></tr>
     *    </table>
     * </tt>
     *
     * @return the saved calendar, as returned by editCalendar.
     */
    public Vector<Object> saveCalendar(Vector args) {
        Vector<Object> vList = new Vector<Object>();

        try {
            // Arguments are type, id, URL-encoded name and description, and tenant. An unknown id
            // creates the calendar; otherwise its fields are overwritten. The type must parse as
            // an integer.
            String calendarType = (String) args.elementAt(0);
            String calendarId = (String) args.elementAt(1);
            String cName = java.net.URLDecoder.decode((String) args.elementAt(2), "UTF-8");
            String cDesc = java.net.URLDecoder.decode((String) args.elementAt(3), "UTF-8");
            String cTenantId = (String) args.elementAt(4);
            int cType = Integer.parseInt(calendarType);
            SLACalendarEntity cEntity = cDao.getCalenarById(calendarId);

            if (cEntity == null) {
                cEntity = new SLACalendarEntity(cName, cDesc, Integer.valueOf(cType), cTenantId);
                cEntity = cDao.createCalendar(cEntity);
            } else {
                cEntity.setCalendarName(cName);
                cEntity.setCalendarDesc(cDesc);
                cEntity.setDomain(cTenantId);
                cEntity.setCalendarType(cType);
            }
            // Flushes pending changes before the save. The id read afterwards belongs to the
            // created or updated entity.
            cDao.flush();

            cDao.save(cEntity);
            calendarId = cEntity.getId();

            Vector<String> cArgs = new Vector<String>(2);
            cArgs.addElement(Integer.toString(cType));
            cArgs.addElement(calendarId);

            // Both branches reload the calendar with its direct events and its groups' events.
            if (cType == 1) {
                vList = editCalendar(cArgs, CALENDAR_EVENT_ONLY);
            } else {
                vList = editCalendar(cArgs, CALENDAR_EVENT_ONLY);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        return vList;
    }

    /**
     * Return the list of outage events that are not yet associated with a
     * calendar.
     *
     * @param args containing:
     *
     * <tt>
     *    <table>
     *      <tr> <td>search</td>
     *           <td>String</td>
     *           <td>name of of search object</td></tr>
     *      <tr> <td>domain_id</td>
     *           <td>String</td>
     *           <td>ID of the domain of the events</td></tr>
     *      <tr> <td>pageSize</td>
     *           <td>integer (optional)</td>
     *           <td>bucket size of the search</td></tr>
     *      <tr> <td>currentPage</td>
     *           <td>integer (optional)</td>
     *           <td>bucket number of the search</td></tr>
     *      <tr> <td>searchtype</td>
     *           <td>String (optional)</td>
     *           <td>type of search</td></tr>
     *      <tr> <td>filter</td>
     *           <td>String (optional)</td>
     *           <td>filter for search</td></tr>
     *        <tr> <td>calendar_id</td>
     *           <td>String</td>
     *           <td>dbkey of the calendar (tenth argument)</td></tr>
     *    </table>
     * </tt>
     *
     * @return the result of getAllEvent followed by the calendar.
     * @throws Exception
     */
    public Vector<Object> selectAssociatedOutageEvent(Vector<String> args) throws Exception {

        Vector<Object> content = new Vector<Object>();

        // Argument 9 holds the calendar id. With fewer arguments it is empty, and no link filter
        // is added.
        String sCalendarId = "";
        if (args.size() > 9) {
            sCalendarId = args.elementAt(9).trim();
        }

        try {

            // getAllEvent for Calendars
            Vector<Object> objs = getAllEvent(args, true, sCalendarId);

            // Copies the domain info, search and event rows, then adds the raw calendar row
            // iterator last.
            for (Object e : objs) {
                content.addElement(e);
            }

            // add calendar object to collection
            content.addElement(dbHandle().executeQuery("select * from usm_sla_calendar where calendar_id = ?",
                    Arrays.asList(new Object[]{sCalendarId})));

        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        return content;

    }

    /**
     * Return all outage events associated with a calendar, directly or
     * through its event groups.
     *
     * @param args containing:
     *
     * <tt>
     *    <table>
     *     <tr> <td>calendar_id</td><td>dbkey of the calendar</td></tr>
     *    </table>
     * </tt>
     *
     * @return the result of editCalendar with all events.
     */
    public Vector<Object> getAssociatedAllOutageEvent(Vector<String> args) throws Exception {
        Vector<Object> ret = new Vector<Object>();
        String calendarId = args.elementAt(0).toString();

        log.trace(" ARGS: " + args.toString());

        try {

            Vector<String> marg = new Vector<String>(2);

            // The calendar's stored type is looked up so that the union query in editCalendar
            // matches its direct links. An unknown id fails here.
            marg.add(0, Integer.toString(cDao.getCalenarById(calendarId).getCalendarType()));
            marg.add(1, args.elementAt(0));

            ret.addAll(editCalendar(marg, CALENDAR_EVENT_ALL));

            return ret;

        } catch (Exception e) {
            // Errors are rethrown as a plain Exception carrying only the message.
            throw new Exception(e.getMessage());
        }
    }

    /**
     * @param args containing :
     *
     * <tt>
     *    <table>
     *         <tr> <td>calendar_id</td><td>dbkey of the calendar</td></tr>
     *         <tr> <td>event_ids</td><td>semicolon separated dbkeys of the outage events</td></tr>
     *         <tr> <td>action_flag</td><td>flag used for indicating the action(1 for deletion of outage events and event groups from the calendar, 2
     *         for append of outage events to the calendar, 3 for replacing the outage events of the calendar, 4 for no change).</td></tr>
     *         <tr> <td>event_group_ids</td><td>semicolon separated dbkeys of the outage event groups (optional)</td></tr>
     *    </table>
     * </tt>
     *
     * @return the result of editCalendar for the calendar.
     * @throws Exception
     */
    public Vector<Object> saveAssociatedOutageEvent(Vector<String> args) throws Exception {
        // Arguments are the calendar id, semicolon-separated event ids, the action flag, and
        // optional semicolon-separated group ids. Empty tokens are skipped, so a;;b gives two ids.
        String calendarId = args.elementAt(0).toString();
        String outageEvents = args.elementAt(1).toString();
        String outageEventGroups = "";
        if (args.size() > 3) {
            outageEventGroups = args.elementAt(3).toString();
        }
        // The flag must be numeric; an unsupported number is only logged.
        int actionFlag = Integer.parseInt(args.elementAt(2).toString().trim());

        Vector<String> e_ids = new Vector<String>();
        Vector<String> eg_ids = new Vector<String>();
        Vector<Object> ret = new Vector<Object>();
        java.util.StringTokenizer stoken = new java.util.StringTokenizer(outageEvents, ";");

        while (stoken.hasMoreElements()) {
            e_ids.add(stoken.nextToken());
        }

        java.util.StringTokenizer stoken_eg = new java.util.StringTokenizer(outageEventGroups, ";");

        while (stoken_eg.hasMoreElements()) {
            eg_ids.add(stoken_eg.nextToken());
        }

        StringBuffer sql = null;

        log.trace(" ARGS: " + args.toString());
        log.trace(" ARGS: " + e_ids.toString());

        try {
            IDataSource idb = dbHandle();

            switch (actionFlag) {
                case ACTION_DELETE_ONLY:
                    // delete event links
                    if (e_ids.size() > 0) {
                        sql = new StringBuffer("delete from usm_link_sla_calendar_event where calendar_id = ?");
                        sql.append(" and event_id in (?");

                        // Adds one placeholder per id. For example, three ids give in (?,?,?),
                        // with the parameters being the calendar id and then the three ids in
                        // order.
                        for (int i = 1; i < e_ids.size(); i++) {
                            sql.append(",?");
                        }

                        sql.append(")");

                        List<Object> params = new ArrayList<Object>();
                        params.add(calendarId);
                        params.addAll(e_ids);

                        log.debug(sql.toString());
                        idb.executeUpdate(sql.toString(), params);
                    }

                    // delete groups
                    if (eg_ids.size() > 0) {
                        // Removes only the listed group memberships under this calendar. Nothing
                        // runs when no group ids were sent.
                        sql = new StringBuffer("delete from usm_sla_calendar_group where parent_calendar_id = ?");
                        sql.append(" and calendar_id in (?");

                        for (int i = 1; i < eg_ids.size(); i++) {
                            sql.append(",?");
                        }

                        sql.append(")");

                        List<Object> params = new ArrayList<Object>();
                        params.add(calendarId);
                        params.addAll(eg_ids);

                        log.debug(sql.toString());
                        idb.executeUpdate(sql.toString(), params);
                    }

                    break;
                case ACTION_INSERT_ONLY:
                    // Append adds one link per event id and ignores the group ids.
                    for (int i = 0; i < e_ids.size(); i++) {
                        String sql2 = "insert into usm_link_sla_calendar_event (calendar_id, event_id) values (?, ?)";
                        idb.executeUpdate(sql2, Arrays.asList(new Object[]{calendarId, e_ids.elementAt(i)}));
                    }
                    break;
                case ACTION_DELETE_INSERT:
                    // Replace drops every event link of the calendar, then inserts the listed
                    // ones, so an empty list leaves the calendar with no direct events. Group
                    // links are left untouched.
                    sql = new StringBuffer("delete from usm_link_sla_calendar_event where calendar_id = ?");

                    idb.executeUpdate(sql.toString(), Arrays.asList(new Object[]{calendarId}));
                    for (int i = 0; i < e_ids.size(); i++) {
                        String sql2 = "insert into usm_link_sla_calendar_event (calendar_id, event_id) values (?, ?)";
                        idb.executeUpdate(sql2, Arrays.asList(new Object[]{calendarId, e_ids.elementAt(i)}));
                    }

                    break;
                case ACTION_SELECT_ONLY:
                    break;
                default:
                    log.error(" Not a Supportive Action! ");
                    break;
            }

            // One commit covers all statements of the chosen action. The calendar is then reloaded
            // with its stored type.
            idb.commit();
            Vector<String> marg = new Vector<String>(2);
            marg.add(0, Integer.toString(cDao.getCalenarById(calendarId).getCalendarType()));
            marg.add(1, args.elementAt(0));

            ret.addAll(editCalendar(marg, CALENDAR_EVENT_ONLY));

            return ret;

        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * @param args containing :
     *
     * <tt>
     *    <table>
     *         <tr> <td>calendar_id</td><td>dbkey of the calendar</td></tr>
     *         <tr> <td>event_group_ids</td><td>semicolon separated dbkeys of the outage event groups</td></tr>
     *         <tr> <td>action_flag</td><td>flag used for indicating the action(1 for deletion of outage event groups from the calendar, 2
     *         for append of outage event groups to the calendar, 3 for deleting and re-adding them, 4 for no change).</td></tr>
     *    </table>
     * </tt>
     *
     * @return the result of editCalendar for the calendar.
     * @throws Exception
     */
    public Vector<Object> saveAssociatedOutageEventGroup(Vector<String> args) throws Exception {
        // Arguments are the parent calendar id, semicolon-separated group ids and the action flag.
        // The ids are calendar ids stored as members in usm_sla_calendar_group.
        String calendarId = args.elementAt(0).toString();
        String outageEventGroups = args.elementAt(1).toString();
        int actionFlag = Integer.parseInt(args.elementAt(2).toString().trim());

        Vector<String> e_ids = new Vector<String>();
        Vector<Object> ret = new Vector<Object>();
        java.util.StringTokenizer stoken = new java.util.StringTokenizer(outageEventGroups, ";");

        while (stoken.hasMoreElements()) {
            e_ids.add(stoken.nextToken());
        }

        StringBuffer sql = null;

        log.trace(" ARGS: " + args.toString());
        log.trace(" ARGS: " + e_ids.toString());

        try {
            IDataSource idb = dbHandle();

            switch (actionFlag) {
                // Delete needs at least one group id, because the first is read before the
                // statement is built. With none, elementAt(0) throws and the call fails.
                case ACTION_DELETE_ONLY: {
                    // delete groups
                    String first = e_ids.elementAt(0);
                    sql = new StringBuffer("delete from usm_sla_calendar_group where parent_calendar_id = ?");
                    sql.append(" and calendar_id in (?");

                    for (int i = 1; i < e_ids.size(); i++) {
                        sql.append(",?");
                    }

                    sql.append(")");

                    List<Object> params = new ArrayList<Object>();
                    params.add(calendarId);
                    params.addAll(e_ids);

                    log.debug(sql.toString());
                    idb.executeUpdate(sql.toString(), params);

                    break;
                }
                // Append inserts one membership row per listed group.
                case ACTION_INSERT_ONLY:
                    for (int i = 0; i < e_ids.size(); i++) {
                        String sql2 = "insert into usm_sla_calendar_group (parent_calendar_id, calendar_id) values (?, ?)";
                        idb.executeUpdate(sql2, Arrays.asList(new Object[]{calendarId, e_ids.elementAt(i)}));
                    }
                    break;
                case ACTION_DELETE_INSERT: {
                    // delete groups
                    if (e_ids.size() > 0) {
                        String first = e_ids.elementAt(0);
                        // Replace deletes only the listed memberships and inserts them again.
                        // Other groups under the calendar stay, and each listed group ends up in
                        // one fresh row.
                        sql = new StringBuffer("delete from usm_sla_calendar_group where parent_calendar_id = ?");
                        sql.append(" and calendar_id in (?");

                        for (int i = 1; i < e_ids.size(); i++) {
                            sql.append(",?");
                        }

                        sql.append(")");

                        List<Object> params = new ArrayList<Object>();
                        params.add(calendarId);
                        params.addAll(e_ids);

                        log.debug(sql.toString());
                        idb.executeUpdate(sql.toString(), params);
                    }

                    for (int i = 0; i < e_ids.size(); i++) {
                        String sql2 = "insert into usm_sla_calendar_group (parent_calendar_id, calendar_id) values (?, ?)";
                        idb.executeUpdate(sql2, Arrays.asList(new Object[]{calendarId, e_ids.elementAt(i)}));
                    }

                    break;
                }
                case ACTION_SELECT_ONLY:
                    break;
                default:
                    log.error(" Not a Supportive Action! ");
                    break;
            }

            // A single commit, then the calendar is reloaded as in saveAssociatedOutageEvent.
            idb.commit();
            Vector<String> marg = new Vector<String>(2);
            marg.add(0, Integer.toString(cDao.getCalenarById(calendarId).getCalendarType()));
            marg.add(1, args.elementAt(0));

            ret.addAll(editCalendar(marg, CALENDAR_EVENT_ONLY));

            return ret;

        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Return the list of outage event groups that are not yet associated with
     * a calendar.
     *
     * @param args search arguments as for getAllCalendar, with the dbkey of
     * the calendar as tenth argument
     *
     * @return the result of getAllCalendar followed by a collection holding
     * the calendar.
     */
    public Vector<Object> selectAssociatedOutageEventGroup(Vector<String> args) throws Exception {

        Vector<Object> content = new Vector<Object>();

        // The calendar id comes from argument 9 and is empty when fewer arguments are given.
        String sCalendarId = "";
        if (args.size() > 9) {
            sCalendarId = args.elementAt(9).trim();
        }

        try {

            // Overwrites argument 0 in the caller's vector, so getAllCalendar runs the event-group
            // search whatever node was sent.
            args.set(0, "cat_eventgroup_search");

            // The extra filter hides groups already placed under this calendar; for example,
            // calendar c adds calendar_id not in (select distinct calendar_id ... where
            // parent_calendar_id = 'c').
            StringBuffer extraFilter = new StringBuffer(" calendar_id not in (select distinct calendar_id from usm_sla_calendar_group where parent_calendar_id = ");
            extraFilter.append(sqlLiteral(sCalendarId));
            extraFilter.append(") ");

            // getAllCalendar for event groups
            Vector<Object> objs = getAllCalendar(args, true, extraFilter.toString());

            for (Object e : objs) {
                content.addElement(e);
            }

            // add calendar object to collection
            wv.Collection col_parent_calendar = new wv.Collection();
            // The calendar row iterator is wrapped in its own wv.Collection and added last.
            col_parent_calendar.addElement(dbHandle().executeQuery("select * from usm_sla_calendar where calendar_id = ?",
                    Arrays.asList(new Object[]{sCalendarId})));
            content.add(col_parent_calendar);

        } catch (Exception e) {
            // Errors are logged, and the content gathered so far is returned.
            log.error(e.getMessage(), e);
        }

        return content;

    }
}
