/*
 * Data-access contract for SLA event entities: lookup by entity, by calendar id, or by calendar id
 * and domain, an existence check, create, merge, delete, flush, and collection queries bounded by
 * from/to dates or selecting recursive events.
 */
package com.ca.usm.slaprocessor.calendar.dao;

import java.util.Collection;

public interface SLAEventDao {

    public SLAEventEntity getEvent(SLAEventEntity eventEntity);
    public boolean isEventExist(SLAEventEntity eventEntity);
    public SLAEventEntity createEvent(SLAEventEntity eventEntity);
    public SLAEventEntity merge(SLAEventEntity eventEntity);
    public boolean deleteEvent(SLAEventEntity eventEntity);
    public SLAEventEntity getEvent(String calendarId);
    public void flush();
    public Collection<SLAEventEntity> getEvents(Long fromDate, Long toDate);
    public Collection<SLAEventEntity> getOneTimeEvents(Long fromDate, Long toDate);
    public Collection<SLAEventEntity> getRecursiveEvents();
	public SLAEventEntity getEventByIdByDomain(String calendarId, String domainName);


}
