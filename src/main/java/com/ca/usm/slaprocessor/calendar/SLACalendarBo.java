package com.ca.usm.slaprocessor.calendar;

import com.ca.usm.slaprocessor.calendar.dao.SLAEventEntity;

import java.util.Collection;

/**
 * Calendar business operations: [getUptime] takes a calendar id and a business hour id
 * and returns the end time for the given uptime duration; [getEvents] returns the events
 * of a calendar within a time window.
 * 
 * @see SLACalendarBoImpl
 */

public interface SLACalendarBo {
	/**
	 * Times are epoch milliseconds. The result is now plus duration, pushed later by every
	 * downtime in between.
	 */
	public Long getUptime(String calendarId, String businessHourId, Long now, Long duration);
	public Collection<SLAEventEntity> getEvents(String calendarId, Long now, Long end);
}
