/*
 * Runs JPQL queries through an injected EntityManager. Event lookups go through the calendar-event
 * link entity and select by a numeric event type: 0 in getOneTimeEvents, 1 in getRecurrentEvents
 * and 2 in getBusinessHours. Calendar lookups key on name, calendar type and an optional tenant.
 * createCalendar, isCalendarExist and deleteCalendar all reuse that lookup, so they share its null
 * result both when nothing matches and when several rows match. The class-level transaction
 * annotation puts every public method in a transaction, including those without their own
 * annotation.
 */
package com.ca.usm.slaprocessor.calendar.dao;

import java.util.Collection;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityNotFoundException;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * SLACalendarDaoImpl 
 * 
 * 2 kinds of implementations are done.
 * 
 * 1. Queries which pull up the events belonging to a calendar.
 * 
 * 2. getCalendar(){plus other ones listed/implemented in the interface} which
 * are used to look up, create and delete calendar entities.
 * 
 * @see SLACalendarBoImpl
 * @see SLACalendarDao
 */

@Repository("slaCalendarDaoImpl")
@Transactional
public class SLACalendarDaoImpl implements SLACalendarDao {
	/**
	 * Per-instance logger; only getCalendar writes to it.
	 */
	Log log = LogFactory.getLog(SLACalendarDaoImpl.class);
	/**
	 * Set by Spring through setEntityManager; every query method depends on it being set first.
	 */
	EntityManager em;

	/*
	 * Spring injects the entity manager here; all methods use em for
	 * database access.
	 */

	@PersistenceContext
	public void setEntityManager(EntityManager em) {
		this.em = em;
	}


	/**
	 * Returns the type 0 calendars whose link names [calendarId] as their event group, sorted by
	 * name. SLACalendarBoImpl.getEvents then reads the events of each of them along with those of
	 * [calendarId].
	 */
	@Transactional
	public Collection<SLACalendarEntity> getEventGroupsByCalendarId(
			String calendarId) {
		StringBuffer sql = new StringBuffer();
		sql.append("select eg.calendar from SLACalendarEventGroupEntity eg ");
		sql.append("where eg.calendar.calendarType = :cal_type and ");
		sql.append("eg.calendarEventGroup.id = :cal_id ");
		sql.append("order by eg.calendar.calendarName ASC");

		Query query = em.createQuery(sql.toString());
		query.setParameter("cal_type", Integer.valueOf(0));
		query.setParameter("cal_id", calendarId);

		return query.getResultList();
	}

	/**
	 * Takes all events linked to the calendar, of any type and time, earliest start first.
	 */
	@Transactional
	public Collection<SLAEventEntity> getEventsByCalendarId(String calendarId) {
		StringBuffer sql = new StringBuffer();
		sql.append("select link.event from SLALinkCalendarEventEntity link ");
		sql.append("where link.calendar.id = :cal_id ");
		sql.append("order by link.event.startTime ASC");

		Query query = em.createQuery(sql.toString());
		query.setParameter("cal_id", calendarId);

		return query.getResultList();
	}

	@Transactional
	public Collection<SLAEventEntity> getEvents() {
		StringBuffer sql = new StringBuffer();
		sql.append("select event from SLAEventEntity event ");
		sql.append("order by event.startTime ASC");

		Query query = em.createQuery(sql.toString());

		return query.getResultList();

	}
	/**
	 * Keeps only events starting at or after [now], so a running event is left out: start 100,
	 * duration 50 and now 120 is excluded.
	 */
	@Transactional
	public Collection<SLAEventEntity> getEvents(Long now) {
		StringBuffer sql = new StringBuffer();
		sql.append("select event from SLAEventEntity event ");
		sql.append("where event.startTime >= :now ");
		sql.append("order by event.startTime ASC");

		Query query = em.createQuery(sql.toString());
		query.setParameter("now", now);

		return query.getResultList();

	}
	
	/**
	 * getOneTimeEvents
	 */
	@Transactional
	public Collection<SLAEventEntity> getOneTimeEvents(String calendarId,
			Long startTime, Long endTime) {
		StringBuffer sql = new StringBuffer();
		sql.append("select link.event from SLALinkCalendarEventEntity link ");
		// The lower bound is inclusive. An event with start 100 and duration 50 matches a window
		// starting at 150, whereas SLACalendarBoImpl's filter on expanded recurrent events needs
		// the end strictly after now.
		sql.append("where link.event.startTime + link.event.duration >= :start and ");
		sql.append("link.event.startTime < :end and ");
		sql.append("link.event.type = :type and ");
		sql.append("link.calendar.id = :calendarId");

		Query query = em.createQuery(sql.toString());
		query.setParameter("start", startTime);
		query.setParameter("end", endTime);
		query.setParameter("type", Integer.valueOf(0));
		query.setParameter("calendarId", calendarId);

		return query.getResultList();
	}

	/**
	 * getRecurrentEvents
	 */
	@Transactional
	public Collection<SLAEventEntity> getRecurrentEvents(String calendarId) {
		StringBuffer sql = new StringBuffer();
		sql.append("select link.event from SLALinkCalendarEventEntity link ");
		// No time bound here, because SLACalendarBoImpl expands each returned event and filters
		// the occurrences itself.
		sql.append("where link.event.type = :type and ");
		sql.append("link.calendar.id = :calendarId");

		Query query = em.createQuery(sql.toString());
		query.setParameter("type", Integer.valueOf(1));
		query.setParameter("calendarId", calendarId);

		return query.getResultList();
	}

	/**
	 * getBusinessHours
	 */
	@Transactional
	public Collection<SLAEventEntity> getBusinessHours(String calendarId) {
		// SLACalendarBoImpl passes a business hour id here and keys the returned events by their
		// recurrence pattern, taken as a weekday index.
		StringBuffer sql = new StringBuffer();
		sql.append("select link.event from SLALinkCalendarEventEntity link ");
		sql.append("where link.event.type = :type and ");
		sql.append("link.calendar.id = :calendarId");

		Query query = em.createQuery(sql.toString());
		query.setParameter("type", Integer.valueOf(2));
		query.setParameter("calendarId", calendarId);

		return query.getResultList();
	}

	/**
	 * Single calendar related queries
	 * 
	 * @see SLACalendarEntity
	 */

	public Collection<SLACalendarEntity> getCalendars() {
		Query query = em.createQuery("select cal from SLACalendarEntity cal");
		return query.getResultList();
	}

	public SLACalendarEntity createCalendar(SLACalendarEntity cal) {
		// Persists only when getCalendar finds no single match, and several matches count as none.
		// The argument is returned either way, so on a match the caller gets its own object, not
		// the stored row.
		if ( getCalendar(cal) == null)
			em.persist(cal);

		return cal;
	}

	public SLACalendarEntity getCalendar(SLACalendarEntity c) {
		return getCalendar(c.getDomain(), c.getCalendarType(), c
				.getCalendarName());
	}

	public SLACalendarEntity getCalendar( String domain, Integer type,
			String name) {

		StringBuffer sql = new StringBuffer();
		// With a null or empty domain the lookup spans all tenants. Two tenants each holding a
		// calendar with the same name and type then give a non-unique result, which returns null.
		sql.append("select cal from SLACalendarEntity cal where ");
		sql.append("cal.calendarName = :name and ");
		sql.append("cal.calendarType = :type ");
		
		//Filter by tenant only when a domain is given
		if( (domain != null) && (!domain.isEmpty()) )
			sql.append("and cal.tenantId = :domainId");

		Query query = em.createQuery(sql.toString());
		query.setParameter("name", name);
		query.setParameter("type", type);
		// This must test the same condition as the append above. A parameter bound but absent from
		// the query, or present but left unbound, makes the query fail.
		if( (domain != null) && (!domain.isEmpty()) )
			query.setParameter("domainId", domain);

		SLACalendarEntity e = null;
		try {
			e = (SLACalendarEntity) query.getSingleResult();
		}

		catch (EntityNotFoundException enf) {
			log.debug("No entry found in the database for calendar [" + name
					+ "]");
			return null;

		} catch (NoResultException nre) {
			log.debug("No entry found in the database for calendar [" + name
					+ "]");
			return null;
		} catch (NonUniqueResultException nur) {
			log.error("Multiple Calendar entries found in the database for calendar ["
					+ name + "]");
			return null;
		}
		log.debug("Returning Calendar Id : [" + e.getId() + "]");
		return e;

	}

	public List<SLACalendarEntity> getAllCalendars() {
		Query query = em
				.createQuery("select cal from SLACalendarEntity cal where cal.calendarType = :type");
		// Type 1 here, against type 0 for event-group calendars and type 2 for business hours.
		query.setParameter("type", Integer.valueOf(1));
		return query.getResultList();
	}

	public List<SLACalendarEntity> getAllBusinessHours() {
		Query query = em
				.createQuery("select cal from SLACalendarEntity cal where cal.calendarType = :type");
		query.setParameter("type", Integer.valueOf(2));
		return query.getResultList();
	}
	
	@Transactional
	public SLACalendarEntity getCalendarByIdByDomain(String ObjectId, String tenant) {
		Query query = em
				.createQuery("select cal from SLACalendarEntity cal where cal.id = :id and cal.tenantId =:tid ");
		query.setParameter("id", ObjectId);
		query.setParameter("tid", tenant);
		// Only missing rows map to null; a NonUniqueResultException propagates to the caller.
		try {
			return (SLACalendarEntity)query.getSingleResult();
		} catch (NoResultException notFound) {
			return null;
		} catch (EntityNotFoundException notFound) {
			return null;

		}
	}

	public List<SLACalendarEntity> getAllCalendarsByDomain(String ObjectId,
			String tenant) {
		Query query = em
				.createQuery("select cal from SLACalendarEntity cal where cal.calendarType = :type and cal.tenantId =:tid ");
		query.setParameter("type", Integer.valueOf(1));
		query.setParameter("tid", tenant);
		return query.getResultList();
	}

	public List<SLACalendarEntity> getAllCalendarsByDomain(String tenant) {
		Query query = em
				.createQuery("select cal from SLACalendarEntity cal where cal.calendarType = :type and cal.tenantId =:tid ");
		query.setParameter("type", Integer.valueOf(1));
		query.setParameter("tid", tenant);
		return query.getResultList();
	}

	@Override
	public List<SLACalendarEntity> getAllBusinessHourByDomain(String tenant) {
		Query query = em
				.createQuery("select cal from SLACalendarEntity cal where cal.calendarType = :type and cal.tenantId =:tid ");
		query.setParameter("type", Integer.valueOf(2));
		query.setParameter("tid", tenant);
		return query.getResultList();
	}

	public boolean isCalendarExist(String domainId, Integer type, String name) {
		// True only when exactly one calendar matches, since getCalendar returns null both for
		// none and for several.
		return (getCalendar(domainId, type, name) != null);
	}

	public boolean isCalendarExist(SLACalendarEntity e) {
		return isCalendarExist(e.getDomain(), e.getCalendarType(), e.getCalendarName());
	}

	public boolean deleteCalendar(SLACalendarEntity c) {
		// The calendar is looked up by domain, type and name, and that row is removed.
		SLACalendarEntity cal = getCalendar(c);
		// Returns false when no row or several rows match. The delete reaches the database only at
		// flush or commit.
		if (cal != null) {
			em.remove(cal);
			return true;
		}
		return false;
	}

	public void flush() {
		// Writes pending persist, merge and remove operations to the database without committing.
		em.flush();
	}

	public SLACalendarEntity getCalenarById(String Id) {
		// Looks up by primary key; returns null when no row has it.
		return em.find(SLACalendarEntity.class, Id);
	}

	public void save(SLACalendarEntity e) throws Exception {
		// merge copies the state of [e] onto a managed instance, and that instance is discarded
		// here. [e] itself stays detached, so later changes to it are not saved.
		em.merge(e);
	}

}
