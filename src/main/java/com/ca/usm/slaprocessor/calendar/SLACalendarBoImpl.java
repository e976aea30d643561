package com.ca.usm.slaprocessor.calendar;

import com.ca.usm.datasource.CADate;
import com.ca.usm.slaprocessor.calendar.dao.SLACalendarDao;
import com.ca.usm.slaprocessor.calendar.dao.SLACalendarEntity;
import com.ca.usm.slaprocessor.calendar.dao.SLAEventEntity;
import com.ca.usm.util.DateTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of SLACalendarBo. Expands calendar, event group and business
 * hour events and computes uptime end times from them.
 * 
 * @see SLACalendarDao
 */

@Service
public class SLACalendarBoImpl implements SLACalendarBo {

	private static final Log log = LogFactory.getLog(SLACalendarBoImpl.class);
	private SLACalendarDao dao;

	/**
	 * The injected DAO is used for all database access.
	 */
	@Autowired
	public SLACalendarBoImpl(SLACalendarDao calDao) {
		this.dao = calDao;
	}

	/**
	 * Basic POJO object which is just the start date and duration
	 * 
	 * Used by getUptime to hold the uptime windows between the sorted
	 * calendar and business hour events.
	 */
	private static class BasicEventObject {
		private Long start;
		private Long duration;

		public BasicEventObject(long s, long d) {
			this.start = s;
			this.duration = d;
		}

		/*
		 * Used for debug logs.
		 */
		public String toString() {
			return "Uptime Event-> start:" + new CADate(this.start / 1000L, TimeZone.getTimeZone("GMT"), false) + ", duration:" + DateTime.millisecondsToReadableTime(this.duration);
		}

	};

	/**
	 * Returns the events of the calendar and of its event groups that overlap
	 * the window [now, end), expanding recurrent events into single
	 * occurrences.
	 */
	@Transactional
	public Collection<SLAEventEntity> getEvents(String calendarId, Long now, Long end) {
		List<SLAEventEntity> l = new ArrayList<SLAEventEntity>();

		
		//Get all the event groups associated to a calendar
		Collection<SLACalendarEntity> colCalEvtGrpEntities = dao.getEventGroupsByCalendarId(calendarId);
		
		//If there are no event groups associated to a calendar then initialize to empty collection
		if( colCalEvtGrpEntities == null )
			colCalEvtGrpEntities = new ArrayList<SLACalendarEntity>();
		
		Collection<String> calendarIdList = new ArrayList<String>();
		
		//Populate all the calendar ids in the calendarIdList
		for(SLACalendarEntity c:colCalEvtGrpEntities)
			calendarIdList.add(c.getId());
		
		//Add the initial calendar to the list of calendars
		calendarIdList.add(calendarId);
		
		// Event-group member calendars are read first, then the calendar itself.
		for (String calId : calendarIdList) {

			Collection<SLAEventEntity> colR = dao.getRecurrentEvents(calId);

			for (SLAEventEntity e : colR) {
				Long eventExpirationTime = e.getRecurrentEventExpirationTime();
				// A missing or non-positive expiration is treated as infinite.
				// getOneTimeFromRecurrent caps it to ten years.
				if (eventExpirationTime == null || eventExpirationTime <= 0) {
					if (log.isDebugEnabled())
						log.debug("Expiration date not set for the recurrent event : " + e + ", setting it to INFINITY");
					e.setRecurrentEventExpirationTime(java.lang.Long.MAX_VALUE);
				}
				Collection<SLAEventEntity> oneTimeListFromRecurrent = getOneTimeFromRecurrent(e, now);
				if (log.isDebugEnabled() && oneTimeListFromRecurrent != null)
					log.debug("Rec'd " + oneTimeListFromRecurrent.size() + " entities from recurrent event");
				int before = l.size();
				for (SLAEventEntity e0: oneTimeListFromRecurrent) {
					// Keep occurrences that overlap the window: they end after now and start
					// before end. Example: now=100, end=200; start=90 with duration 20 is kept,
					// start=200 is not.
					if (e0.getStartTime()+e0.getDuration()>now && e0.getStartTime()<end) {
						l.add(e0);
					}
				}

				if (log.isDebugEnabled())
					if (l.size() > 0) {
						int diff = oneTimeListFromRecurrent.size()-(l.size()-before);
						StringBuffer additional = new StringBuffer();
						if  (diff!=0)
							additional.append("; skipped " + diff + " events");
						log.debug("Added " + (l.size()-before) + " entities for the recurrent event" + additional);
					} else
						log.debug("Ignored all entities for the recurrent event - they are outside of time window");
			}

			// One-time events arrive already filtered to the window by the DAO query.
			Collection<SLAEventEntity> colO = dao.getOneTimeEvents(calId, now, end);
			if (colO != null) {
				l.addAll(colO);
				if (log .isDebugEnabled())
					log.debug("Rec'd " + colO.size() + " one-time events for the period");
			}
		}
		return l;
	}

        /**
         * Expands the business hour definition into the off-hours events of
         * the next 52 weeks, starting at midnight of [now] in the business
         * hour's time zone.
         */
        public Collection<SLAEventEntity> getBusinessHours(String businessHourId, long now) {
                // An empty or null id returns null. getUptime checks for this before calling.
                if ((businessHourId == null) || (businessHourId.length() == 0)) {
                        return null;
                } else {
  			Collection<SLAEventEntity> colR = dao.getBusinessHours(businessHourId);

			Calendar cal = GregorianCalendar.getInstance(TimeZone.getTimeZone("GMT"));
			int day = 0;
			List<SLAEventEntity> l = new ArrayList<SLAEventEntity>();
			// One day in milliseconds.
			long oneday = 86400000L, dayStart;
			boolean firstTime = true;
			HashMap<Integer, SLAEventEntity> hm = new HashMap<Integer, SLAEventEntity>();

			for (SLAEventEntity e : colR) {
				if (firstTime) {
					// The time zone is taken from the first entity only, then the calendar is set
					// to local midnight of now.
					TimeZone tz = CADate.getTimeZone(e.getTimeZone());
					log.debug("Business Hour TZ set to: " + tz.getID());
					cal.setTimeZone(tz);
					cal.setTimeInMillis(now);
					cal.set(Calendar.HOUR_OF_DAY, 0);
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 0);
					cal.set(Calendar.MILLISECOND, 0);
					firstTime = false;
				}
				// One entity per stored day index. If a day appears twice, the later one wins.
				hm.put(Integer.valueOf(e.getRecurrentEventPattern()), e);
			}

			// 52 weeks of 7 days each
			for (int i = 0; i < 52; i++) {
				for (int j = 1; j <= 7; j++) {
					day = cal.get(Calendar.DAY_OF_WEEK);
					
					// Stored day indexes are Monday=1 .. Sunday=7, whereas
					// Calendar uses Sunday=1, Monday=2, therefore shifting values.
					int index = day - 1;
					// Sunday is DAY_OF_WEEK 1 and maps to stored index 7. Monday (2) maps to 1.
					if (day == Calendar.SUNDAY)
						index = 7;
					
					SLAEventEntity e = hm.get(index);
					
					long start = e.getStartTime();
					long end = e.getRecurrentEventExpirationTime();
					
					// start and end are offsets from midnight; the time before
					// start and after end is off-hours. start == -1 marks the
					// whole day as off-hours.
					dayStart = cal.getTimeInMillis();
					if (start == -1)
						l.add(new SLAEventEntity(dayStart, oneday, e.getTimeZone(), e.getName(), e.getDescription(), e
								.getRecurrentEventPattern(), e.getTenantId()));
					else {
						// Off-hours run from midnight to start and from end to the next midnight.
						// Example: start=32,400,000 (9h) and end=61,200,000 (17h) give [0, 9h) and
						// [17h, 24h).
						l.add(new SLAEventEntity(dayStart, start, e.getTimeZone(), e.getName(), e.getDescription(), e.getRecurrentEventPattern(), e.getTenantId()));
						l.add(new SLAEventEntity(dayStart + end, (oneday - end), e.getTimeZone(), e.getName(), e
								.getDescription(), e.getRecurrentEventPattern(), e.getTenantId()));
					}
					// Adding a date keeps dayStart on local midnight across daylight saving
					// changes. The event lengths still use a fixed 86,400,000 ms day.
					cal.add(Calendar.DATE, 1);
				}
			}
			return l;
		}
	}

    /**
     * Expands a recurrent event into single occurrences.
     */
    public Collection<SLAEventEntity> getOneTimeFromRecurrent(SLAEventEntity e, long now) {
		// [e] is a *recurrent event*. This method takes the event being passed
		// in, and creates individual objects, one per recurrence, from its
		// start time up to its expiration.
		Collection<SLAEventEntity> col = new ArrayList<SLAEventEntity>();

		// Steps are taken in GMT, so day, month and year boundaries follow GMT, not the event's
		// time zone.
		Calendar cal = GregorianCalendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("GMT"));
		cal.setTimeInMillis(e.getStartTime());

		Long expiration = e.getRecurrentEventExpirationTime();

		// Ten 365-day years, which is 315,360,000,000 ms, ignoring leap days.
		Long tenYear = e.getStartTime() + (10L * 365L * 24L * 60L * 60L * 1000L);
		
		//Expiration can be Long.MAX_VALUE, in this case, 
		//cap expiration to 10 years after the start
		expiration = expiration < tenYear ? expiration : tenYear;

		// Check if the recurrent event has already expired
		if (expiration < now) {
			// Events whose capped expiration is before now produce nothing.
			log.debug("Recurrent Event " + e + " has already expired");
			return col;
		}

		// Patterns must match exactly. Any other pattern yields an empty collection.
		if (e.getRecurrentEventPattern().compareTo("minute") == 0) {
			while (cal.getTimeInMillis() < expiration) {
				SLAEventEntity e0 = new SLAEventEntity(e);
				e0.setStartTime(cal.getTimeInMillis());
				col.add(e0);
				// Occurrences start at the event's start time, even if that is before now. The
				// caller filters by window. A ten-year span gives about 5.3 million minute
				// occurrences.
				cal.add(Calendar.MINUTE, 1);
			}
		} else if (e.getRecurrentEventPattern().compareTo("h") == 0) {
			while (cal.getTimeInMillis() < expiration) {
				SLAEventEntity e0 = new SLAEventEntity(e);
				e0.setStartTime(cal.getTimeInMillis());
				col.add(e0);
				cal.add(Calendar.HOUR_OF_DAY, 1);
			}
		} else if (e.getRecurrentEventPattern().compareTo("d") == 0) {
			while (cal.getTimeInMillis() < expiration) {
				SLAEventEntity e0 = new SLAEventEntity(e);
				e0.setStartTime(cal.getTimeInMillis());
				col.add(e0);
				cal.add(Calendar.DATE, 1);
			}
		} else if (e.getRecurrentEventPattern().compareTo("w") == 0) {
			while (cal.getTimeInMillis() < expiration) {
				SLAEventEntity e0 = new SLAEventEntity(e);
				e0.setStartTime(cal.getTimeInMillis());
				col.add(e0);
				cal.add(Calendar.WEEK_OF_YEAR, 1);
			}
		} else if (e.getRecurrentEventPattern().compareTo("m") == 0) {
			while (cal.getTimeInMillis() < expiration) {
				SLAEventEntity e0 = new SLAEventEntity(e);
				e0.setStartTime(cal.getTimeInMillis());
				col.add(e0);
				cal.add(Calendar.MONTH, 1);
			}
		} else if (e.getRecurrentEventPattern().compareTo("y") == 0) {
			while (cal.getTimeInMillis() < expiration) {
				SLAEventEntity e0 = new SLAEventEntity(e);
				e0.setStartTime(cal.getTimeInMillis());
				col.add(e0);
				cal.add(Calendar.YEAR, 1);
			}
		}

		return col;
	}

	/**
	 * Returns the events from [now] on, without an end limit.
	 */
	public Collection<SLAEventEntity> getEvents(String calendarId, Long now) {
		// Long.MAX_VALUE as the end keeps every occurrence from now on.
		return getEvents(calendarId, now, java.lang.Long.MAX_VALUE);
	}

	/**
	 * getUptime
	 * 
	 * Returns the time at which [duration] of uptime, counted from [now],
	 * is reached, skipping all calendar events and off-business-hours.
	 */
	@Transactional
	public Long getUptime(String calendarId, String businessHourId, Long now, Long duration) {
		
		// Default result when no event list is built.
		long end = now + duration;
		Collection<SLAEventEntity> col = null;
		
		// Open end: every later occurrence can shift the uptime end.
		if ((calendarId != null) && (!calendarId.isEmpty()))
			col = getEvents(calendarId, now, java.lang.Long.MAX_VALUE);

		Collection<SLAEventEntity> colBH = null;
		if ((businessHourId != null) && (!businessHourId.isEmpty()))
			colBH = getBusinessHours(businessHourId, now);

		if (log.isDebugEnabled()) {
			log.debug("getUpTime: #events for calendar [" + calendarId + "]: " + ((col==null)?0:col.size()));
			log.debug("getUpTime: #events for Business Hour [" + businessHourId + "]: " + ((colBH==null)?0:colBH.size()));
		}

		List<SLAEventEntity> lst = new ArrayList<SLAEventEntity>();
		if (col != null)
			lst.addAll(col);

		if (colBH != null)
			lst.addAll(colBH);

		// The walk below relies on this order putting earlier starts first. It keeps now at the
		// furthest end seen, so overlapping events merge.
		Collections.sort(lst);

		ArrayList<SLACalendarBoImpl.BasicEventObject> uptimeList = null;

		// With no events and no business hours, end stays now + duration.
		if (lst.size() != 0) {
			uptimeList = new ArrayList<SLACalendarBoImpl.BasicEventObject>();
			for (SLAEventEntity e : lst) {
				// The gap before this event becomes an uptime window, and now jumps to the event's
				// end. Example: now=100, start=150, duration=30 gives window (100, 50) and
				// now=180.
				if (e.getStartTime() > now) {
					uptimeList.add(new BasicEventObject(now, e.getStartTime() - now));
					now = (e.getStartTime() + e.getDuration());
				} else {
					if (log.isDebugEnabled())
						log.debug("Skipping Event [" + e + "]");
					// This event started at or before now. Move now only forward, so an event
					// nested inside an earlier one cannot pull it back.
					long temp = e.getStartTime() + e.getDuration();
					now = (temp > now)?temp:now;
				}
			}
			// Last entry in uptime events list: the open-ended uptime
			// after the last event
			uptimeList.add(new BasicEventObject(now, java.lang.Long.MAX_VALUE - now));

			//
			// Find and return the end time from the uptimeList.
			//
			for (BasicEventObject beo : uptimeList) {
				if (log.isDebugEnabled()) 
					log.debug(beo + ", Duration remaining = " + DateTime.millisecondsToReadableTime(duration));
				// Duration is used up window by window. Example: windows of 50 then open-ended,
				// duration 80: 30 is left for the second window, so end = its start + 30.
				if (duration <= beo.duration) {
					end = beo.start + duration;
					break;
				} else {
					duration = duration - beo.duration;
				}
			}
		}
		return end;
	}
}
