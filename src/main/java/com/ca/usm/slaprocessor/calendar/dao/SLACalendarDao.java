/*
 * Declares the persistence operations for calendars and their events. It covers event lookups per
 * calendar, split into one-time events within a window, recurrent events and business-hour events,
 * plus event-group lookups and calendar lookup, existence checks, creation, deletion, merge and
 * flush. SLACalendarBoImpl reads event groups, recurrent events, one-time events and business
 * hours through it to build uptime windows.
 */
package com.ca.usm.slaprocessor.calendar.dao;

import java.util.Collection;
import java.util.List;

/**
 * The SLACalendarDao interface is implemented by SLACalendarDaoImpl.
 * 
 * SLACalendarBoImpl gets this interface injected through its Spring
 * constructor to do DAO operations.
 *
 */
public interface SLACalendarDao {
	public Collection<SLAEventEntity> getEventsByCalendarId(String calendarId);
	public Collection<SLAEventEntity> getEvents();
	public Collection<SLAEventEntity> getEvents(Long now);
	public Collection<SLACalendarEntity> getCalendars();
	public SLACalendarEntity getCalenarById(String id);
	public SLACalendarEntity getCalendar( String domain, Integer type, String name);
	public boolean isCalendarExist(String domain, Integer type, String name);
	public boolean isCalendarExist(SLACalendarEntity calendar);
	public SLACalendarEntity createCalendar(SLACalendarEntity calendar);
	public boolean deleteCalendar(SLACalendarEntity calendar);
	public SLACalendarEntity getCalendar(SLACalendarEntity calendar);
	public List<SLACalendarEntity> getAllCalendars();
    public List<SLACalendarEntity> getAllCalendarsByDomain(String tenant);
    public List<SLACalendarEntity> getAllCalendarsByDomain(String objectId, String tenant);
	public void flush();
	public Collection<SLAEventEntity> getRecurrentEvents(String calendarId);
	/**
	 * SLACalendarBoImpl adds the returned events as they are, with no further time filter, so the
	 * window test lives in the implementation.
	 */
	public Collection<SLAEventEntity> getOneTimeEvents(String calendarId, Long startTime, Long endTime);
	public void save(SLACalendarEntity e) throws Exception;
	/**
	 * SLACalendarBoImpl treats a null result the same as an empty one.
	 */
	public Collection<SLACalendarEntity> getEventGroupsByCalendarId(
			String calendarId);
	public Collection<SLAEventEntity> getBusinessHours(String calendarId);
	public List<SLACalendarEntity> getAllBusinessHours();
	
	public List<SLACalendarEntity> getAllBusinessHourByDomain(String tenant);
	public SLACalendarEntity getCalendarByIdByDomain(String ObjectId,
			String tenant);
}
