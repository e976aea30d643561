/*
 * Declares the operations on the links that join SLA events to SLA calendars: looking up a link,
 * adding one, testing whether one exists and removing one, and listing either side by the other.
 * The bulk attach and unlink methods take a collection and return an int; the single-item ones
 * return a boolean.
 */
package com.ca.usm.slaprocessor.calendar.dao;

import java.util.Collection;

/**
 * Data access for the links between SLA calendars and their events (usm_link_sla_calendar_event).
 */
public interface SLALinkCalendarEventDao {

    public SLALinkCalendarEventEntity getLink(SLAEventEntity event, SLACalendarEntity cal);
    public boolean attachEventToCalendar(SLAEventEntity event, SLACalendarEntity cal);
    public int attachEventsToCalendar(Collection<SLAEventEntity> events, SLACalendarEntity cal);
    public boolean isLinkExist(SLAEventEntity e, SLACalendarEntity c);
    /**
     * Overload of the pair check that takes an already built link entity instead of the event and
     * the calendar.
     */
    public boolean isLinkExist(SLALinkCalendarEventEntity l);
    public boolean addLink(SLALinkCalendarEventEntity l);
    public boolean deleteCalendar(SLACalendarEntity c);
    public boolean deleteEvent(SLAEventEntity evt);
    public Collection<SLACalendarEntity> listCalendarsUsingAnEvent(SLAEventEntity e);
    public Collection<SLAEventEntity> listEventsInACalendar(SLACalendarEntity c);
    public int unlinkEventsFromCalendar(Collection<SLAEventEntity> events, SLACalendarEntity cal);
}
