package com.ca.usm.slaprocessor.calendar.dao;

import com.ca.usm.slaprocessor.SLAConstant;

import java.util.Collection;

import javax.persistence.EntityManager;
import javax.persistence.EntityNotFoundException;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * This class provides implementations for the DAO interface SLAEventDao
 * The API for this class can be referenced from its interface: SLAEventDao
 */
@Repository ("slaEventDaoImpl")
@Scope("prototype")
public class SLAEventDaoImpl implements SLAEventDao{
  Log log = LogFactory.getLog(SLAEventDaoImpl.class);
  EntityManager em;

  /** Used by the container to set the entity manager to be used.
   *
   * @param em
   */
  @PersistenceContext
  public void setEntityManager(EntityManager em) {
    this.em = em;
  }


  /** Creates a simple event. The event is only persisted if no
   * matching event exists yet.
   *
   * @param evt
   * @return
   */
  @Override
  @Transactional
  public SLAEventEntity createEvent(SLAEventEntity evt) {
		SLAEventEntity e = this.getEvent(evt);
		if (e==null) { 
		 em.persist(evt);
		}		
		
    // The caller's object is returned either way; when a match already existed it is not
    // persisted, and the stored row is not returned.
    return evt;
  }

  @Override
  @Transactional
	public  SLAEventEntity  merge(SLAEventEntity evt) { 
		// JPA merge returns the managed copy; callers must keep using the returned object rather
		// than the argument.
		return em.merge(evt);
	}

  @Override
  @Transactional
	public void flush() { 
		em.flush();
	}

  @Override
  @Transactional
  public SLAEventEntity getEventByIdByDomain(String ObjectId, String tenant) {
		Query query = em.createQuery("select e from SLAEventEntity e where e.id = :id and e.tenantId =:tid ");
		query.setParameter("id", ObjectId);
		query.setParameter("tid", tenant);
		try { 
			return (SLAEventEntity) query.getSingleResult();
		} catch (NoResultException notFound) { 
			// A missing id, or an id owned by another tenant, both give null.
			return null;
		} catch (EntityNotFoundException notFound) { 
			return null;
		}
  }



  /** Gets an event by it's ID.
   * (this is overloaded)
   *
   * @param id
   * @return
   */
  @Override
  @Transactional
  public SLAEventEntity getEvent(String id) {
    return em.find(SLAEventEntity.class, id);
  }

  /** Gets an event by it's parameters.
   * (this is overloaded)
   *
   * @param evt
   * @return
   */
  @Override
  @Transactional
  public SLAEventEntity getEvent(SLAEventEntity evt) {
    StringBuffer sql = new StringBuffer();
    sql.append("select event from SLAEventEntity event where ");
    sql.append("event.startTime = :start and ");
    sql.append("event.duration = :duration and ");
    sql.append("event.timeZone = :tz and ");
    sql.append("event.name = :name and ");
    // Type 0 marks a one-time event, matched on start, duration, time zone and name; any other
    // type also has to match the pattern and its expiration time.
    if (evt.getType() == SLAConstant.SLA_CALENDAR_EVENT_TYPE_ONETIME) { // one time event
      sql.append("event.type = :type");
    }
    else { // Recurrent events
      sql.append("event.type = :type and ");
      sql.append("event.recurrentEventExpirationTime = :patternExpiration and ");
      sql.append("event.recurrentEventPattern = :pattern");
    }
    Query q = em.createQuery(sql.toString());
    q.setParameter("start", evt.getStartTime());
    q.setParameter("duration", evt.getDuration());
    q.setParameter("tz", evt.getTimeZone());
    q.setParameter("name", evt.getName());
    if (evt.getType() == SLAConstant.SLA_CALENDAR_EVENT_TYPE_ONETIME) {
      q.setParameter("type", evt.getType());
    }
    else {
      q.setParameter("type", evt.getType());
      q.setParameter("patternExpiration", evt.getRecurrentEventExpirationTime());
      q.setParameter("pattern", evt.getRecurrentEventPattern());
    }
    try { 
    	return (SLAEventEntity) q.getSingleResult();
    } catch (NoResultException nre) { 
    	return null;
    } catch (EntityNotFoundException enf) { 
    	return null;
    } catch (NonUniqueResultException nur) { 
    	return null;
    }
  }

  /** Gets all the events starting between a start and an end time.
   *
   * @param startTime
   * @param endTime
   * @return
   */
  @Override
  @Transactional
  public Collection<SLAEventEntity> getEvents(Long startTime, Long endTime) {
    StringBuffer sql = new StringBuffer();
    sql.append("select event from SLAEventEntity event where ");
    // Half-open range: with start 100 and end 200, an event starting at 100 is included and one
    // starting at 200 is not.
    sql.append("event.startTime >= :start and ");
    sql.append("event.startTime < :end");
    Query query = em.createQuery(sql.toString());
    query.setParameter("start", startTime);
    query.setParameter("end", endTime);
    return  query.getResultList();
  }

  /**
   * Method to check if an event exists in the calendar. 
   * 
   * @param e
   * @return
   */
  @Override
  @Transactional
  public boolean isEventExist(SLAEventEntity e) {
	  if (this.getEvent(e) == null)  { 
		  return false;
	  }
	  return true;
  }

  /** Deletes an event. Note that the event object should be filled in
   * with the same parameters that were used to create the event.
   * 
   * @param e
   * @return
   */
  @Override
  @Transactional
  public boolean deleteEvent(SLAEventEntity e) {
	  if (isEventExist(e)) { 
		  log.debug("Deleting Event [" +e+ "]");
		  // Remove the instance found by the query, not the caller's object, since remove needs a
		  // managed entity and the caller's copy may never have been persisted.
		  em.remove(this.getEvent(e));
		  return true;
	  }
	  
    return false;
  }


  /** Get all the one time events for a time range.
   *
   * @param startTime
   * @param endTime
   * @return
   */
  @Override
  @Transactional
  public Collection<SLAEventEntity> getOneTimeEvents(Long startTime, Long endTime) {
    StringBuffer sql = new StringBuffer();
    sql.append("select event from SLAEventEntity event where ");
    sql.append("event.startTime >= :start and ");
    sql.append("event.startTime < :end and ");
    // Only one-time events (type 0) within the same half-open start range as getEvents.
    sql.append("event.type = :type");
    Query query = em.createQuery(sql.toString());
    query.setParameter("start", startTime);
    query.setParameter("end", endTime);
    query.setParameter("type", Integer.valueOf(0));
    return  query.getResultList();
  }

  /** Gets all the recurring events.   
   * 
   * @return
   */
  @Override
  @Transactional
	public Collection<SLAEventEntity> getRecursiveEvents() {
    StringBuffer sql = new StringBuffer();
    sql.append("select event from SLAEventEntity event where ");
    sql.append("event.type = :type");
    Query query = em.createQuery(sql.toString());
    // Only events stored with type 1 are returned here.
    query.setParameter("type", Integer.valueOf(1));
    return  query.getResultList();
  }
  
}
