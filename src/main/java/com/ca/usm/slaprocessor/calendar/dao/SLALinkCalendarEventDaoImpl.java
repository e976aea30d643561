/*
 * Manages the JPA rows that link SLA events to SLA calendars. Lookups, creation and deletion of
 * the events and calendars themselves go to the injected event and calendar DAOs. Most methods
 * first resolve the given entities to their stored versions through those DAOs, then query link
 * entities by the resolved calendar and event. addLink and the batch attach go through
 * attachEventToCalendar, which checks for an existing link before persisting a new one. Deleting a
 * calendar or event removes its links before the entity itself.
 */
package com.ca.usm.slaprocessor.calendar.dao;

import java.util.ArrayList;
import java.util.Collection;

import javax.persistence.EntityManager;
import javax.persistence.EntityNotFoundException;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Prototype scope gives each lookup of this bean a new instance.
 */
@Scope("prototype")
@Repository("slaLinkCalendarEventDaoImpl")
public class SLALinkCalendarEventDaoImpl implements SLALinkCalendarEventDao {

	Log log = LogFactory.getLog(SLALinkCalendarEventDaoImpl.class);
	
	EntityManager em;
	
	private SLAEventDao eDao;
	private SLACalendarDao cDao;
	@Autowired
	public SLALinkCalendarEventDaoImpl(SLAEventDao eDao,SLACalendarDao cDao){
		this.eDao=eDao;
		this.cDao=cDao;
	}
	
	@PersistenceContext
	public void setEntityManager(EntityManager em){
		this.em=em;
	}
	@Override
	@Transactional
	public SLALinkCalendarEventEntity getLink(SLAEventEntity event, SLACalendarEntity cal) {

		// Both arguments are swapped for their stored versions. If either is not stored, the
		// result is null, the same as when no link exists.
		event=eDao.getEvent(event);
		if (event==null)
			return null;
		cal=cDao.getCalendar(cal);
		if (cal==null)
			return null;
		StringBuffer sql=new StringBuffer();
		sql.append("select l from SLALinkCalendarEventEntity l where ");
		sql.append("l.calendar = :c and ");
		sql.append("l.event = :e");
		Query q=em.createQuery(sql.toString());
		q.setParameter("e", event);
		q.setParameter("c", cal);
		// Each of the three lookup failures, including several matching links, ends in null rather
		// than an exception.
		try{
			return (SLALinkCalendarEventEntity) q.getSingleResult();
		}catch (EntityNotFoundException enf){
			log.debug("No entry found in the database");
			return null;
		}catch (NoResultException nre){
			log.debug("No entry found in the database");
			return null;
		}catch (NonUniqueResultException nur){
			log.error("Multiple link entries found in the database");
			return null;
		}

	}
	
	@Override
	@Transactional 
	public boolean attachEventToCalendar(SLAEventEntity event,
			SLACalendarEntity cal) {
		// A missing event or calendar is created first, so the new link refers to stored entities.
		// The result is false only when the link already exists.
		SLAEventEntity e=eDao.getEvent(event);
		if (e==null){
			e=eDao.createEvent(event);
		}
		SLACalendarEntity c=cDao.getCalendar(cal);
		if (c==null){
			c=cDao.createCalendar(cal);
		}
		if (isLinkExist(e, c)){
			log.debug("Link already exists");
			return false;
		}
		log.debug("Creating Link");
		// The link constructor takes the calendar first and the event second.
		SLALinkCalendarEventEntity l=new SLALinkCalendarEventEntity(c,e);
		em.persist(l);
		return true;
	}

	@Override
	@Transactional
	public int attachEventsToCalendar(Collection<SLAEventEntity> events,
			SLACalendarEntity cal) {
		int count=0;
		// Each event is attached on its own. The count is the number of new links: for example,
		// three events of which one is already linked give 2.
		for (SLAEventEntity e:events){
			boolean bool=attachEventToCalendar(e,cal);
			if (bool)
				count++;
		}
		return count;
	}

	@Override
	@Transactional
	public boolean isLinkExist(SLAEventEntity e, SLACalendarEntity c) {
		return (getLink(e,c)!=null);
	}

	@Override
	@Transactional
	public boolean isLinkExist(SLALinkCalendarEventEntity l) {
		// The link's event and calendar are resolved again inside getLink, so a link whose parts
		// are not stored counts as absent.
		return (getLink(l.getEvent(),l.getCalendar())!=null);
	}
	
	@Override
	@Transactional
	public boolean addLink(SLALinkCalendarEventEntity l){
		// attachEventToCalendar repeats the existence check, so the result is false whenever the
		// link is already present.
		if (!isLinkExist(l)){
			return attachEventToCalendar(l.getEvent(),l.getCalendar());
		}
		return false;
	}
	@Override
	@Transactional 
	public boolean deleteCalendar(SLACalendarEntity c) {
		StringBuffer sql=new StringBuffer();
		sql.append("select l from SLALinkCalendarEventEntity l where ");
		sql.append("l.calendar = :c");
		Query q=em.createQuery(sql.toString());
		q.setParameter("c", c);
		Collection<SLALinkCalendarEventEntity> col;
		try{
			// When no link matches, the list is empty and the removal loop runs zero times.
			col = q.getResultList();
		}catch (EntityNotFoundException enf){
			log.debug("No link found in the database");
			return true;
		}catch (NoResultException nre){
			log.debug("No link found in the database");
			return true;
		}
		for (SLALinkCalendarEventEntity lnk:col){
			// Each link is fetched again as a managed reference by its id, so em.remove works on
			// an entity of this persistence context.
			SLALinkCalendarEventEntity e=em.getReference(SLALinkCalendarEventEntity.class,lnk.getId());
			log.debug("Deleting links for calendar "+e);
			em.remove(e);
		}
		// Links are removed before the calendar, so no link still points at it when the calendar
		// DAO deletes it.
		SLACalendarEntity cal=cDao.getCalendar(c);
		cDao.deleteCalendar(cal);
		return true;
	}
	
	@Override
	@Transactional 
	public boolean deleteEvent(SLAEventEntity evt) {
		StringBuffer sql=new StringBuffer();
		sql.append("select l from SLALinkCalendarEventEntity l where ");
		sql.append("l.event = :e");
		Query q=em.createQuery(sql.toString());
		q.setParameter("e", evt);
		Collection<SLALinkCalendarEventEntity> col;
		try{
			col = q.getResultList();
		}catch (EntityNotFoundException enf){
			log.debug("No link found in the database");
			return true;
		}catch (NoResultException nre){
			log.debug("No link found in the database");
			return true;
		}
		for (SLALinkCalendarEventEntity lnk:col){
			SLALinkCalendarEventEntity e=em.getReference(SLALinkCalendarEventEntity.class,lnk.getId());
			log.debug("Deleting links for calendar "+e);
			em.remove(e);
		}
		// The event is deleted only if the event DAO still finds it.
		SLAEventEntity e=eDao.getEvent(evt);
		if (e!=null)
			eDao.deleteEvent(e);
		return true;
	}
	
	@Override
	@Transactional
	public Collection<SLACalendarEntity> listCalendarsUsingAnEvent(
			SLAEventEntity e) {

		StringBuffer sql=new StringBuffer();
		sql.append("select cal from SLALinkCalendarEventEntity l, SLACalendarEntity cal where ");
		sql.append("l.calendar = cal and ");
		sql.append("l.event = :e ");
		Query q=em.createQuery(sql.toString());
		// The query is bound to the stored event found by the DAO and returns the calendars joined
		// to it through link rows.
		q.setParameter("e",eDao.getEvent(e));
		return q.getResultList();
	}

	@Override
	@Transactional 
	public Collection<SLAEventEntity> listEventsInACalendar(
			SLACalendarEntity c) {
		StringBuffer sql=new StringBuffer();
		sql.append("select evt from SLALinkCalendarEventEntity l, SLAEventEntity evt where ");
		sql.append("l.event = evt and ");
		sql.append("l.calendar = :c ");
		Query q=em.createQuery(sql.toString());
		// The query is bound to the stored calendar and returns the events joined to it through
		// link rows.
		q.setParameter("c",cDao.getCalendar(c));
		return q.getResultList();
	}

	@Override
	@Transactional
	public int unlinkEventsFromCalendar(Collection<SLAEventEntity> events,
			SLACalendarEntity cal) {
		// Matching links for all events are gathered first and removed afterwards. For example,
		// two linked events and one unlinked event return 2.
		Collection<SLALinkCalendarEventEntity> links=new ArrayList<SLALinkCalendarEventEntity>();
		for (SLAEventEntity e:events){
			StringBuffer sql=new StringBuffer();
			sql.append("select l from SLALinkCalendarEventEntity l where ");
			sql.append("l.calendar = :c and ");
			sql.append("l.event = :e ");
			Query q=em.createQuery(sql.toString());
			// The calendar is resolved again on each pass of the loop.
			q.setParameter("c", cDao.getCalendar(cal));
			q.setParameter("e", eDao.getEvent(e));
			Collection<SLALinkCalendarEventEntity> links0=q.getResultList();
			if (links0!=null)
				links.addAll(links0);
		}
		int count=links.size();
		log.debug("Links to be unlinked: "+count);
		for (SLALinkCalendarEventEntity link:links){
			em.remove(link);
		}
		return count;

	}

}
