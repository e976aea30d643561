/*
 * Spring repository that stores SLA instances through a JPA EntityManager. Offering and item
 * lookups first resolve SLA definitions through the injected SLADefinitionDao, then create or
 * query one set of instances per definition. The scheduling methods select active instances whose
 * next_event_time is due, mark them warned or violated, and report the earliest pending event
 * time. Every public method runs under @Transactional.
 */
package com.ca.usm.slaprocessor.dao;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TimeZone;

import javax.persistence.EntityManager;
import javax.persistence.EntityNotFoundException;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository("slaInstanceDaoImpl")
public class SLAInstanceDaoImpl implements SLAInstanceDao {

	Log log = LogFactory.getLog(SLAInstanceDaoImpl.class);

	/**
	 * Set once by constructor injection; every offering/item lookup goes through this DAO.
	 */
	private SLADefinitionDao slaDefDao;
	
	EntityManager em;
	
	/**
	 * The container injects the persistence-context EntityManager after construction, so em is
	 * unset inside the constructor.
	 */
	@PersistenceContext
	public void setEntityManager(EntityManager em) {
	    	 this.em = em;
	}
	
	@Autowired
	public SLAInstanceDaoImpl(SLADefinitionDao defDao) {
		this.slaDefDao = defDao;
	}

	@Transactional
	public SLAInstanceEntity getSLAInstance(String id) {
		// em.find returns null when no instance has that id.
		return em.find(SLAInstanceEntity.class, id);
		
    }

	@SuppressWarnings("unchecked")
	@Transactional
    public Collection<SLAInstanceEntity> getSLAInstance(String sla_def_id,
            int request_id, int sub_detail_id) throws Exception {
		// Joins through the slaDefinition association and matches definition id, request id and
		// subscription detail id. All matches are returned, possibly none.
		Query query = em.createQuery(
					"select i from SLAInstanceEntity i, SLADefinitionEntity d " +
					"where i.slaDefinition = d and d.offering_sla_def_id=:sla_def_id "+
					"and i.request_id=:request_id and i.subscription_detail_id=:sub_detail_id"			
		);
		query.setParameter("sla_def_id", sla_def_id);
		query.setParameter("request_id", request_id);
		query.setParameter("sub_detail_id", sub_detail_id);
			
		return query.getResultList();

    }

	@Transactional
    public boolean checkExistSLAInstance(String sla_def_id, int reuest_id,
            int sub_detail_id) throws Exception {
        if(getSLAInstance(sla_def_id, reuest_id, sub_detail_id).size()>0) return true;
        return false;
        
    }

	@Override
	@Transactional
	public boolean checkExistSLAInstance(int offering_id, int item_id, int requestID, int sub_detail_id) throws Exception {
		// Stops at the first definition that already has an instance; an offering/item with no
		// definitions yields false.
		Collection<SLADefinitionEntity> definitions=slaDefDao.getSLADefinitionEntity(offering_id, item_id);
		for(SLADefinitionEntity definition:definitions){
			if(checkExistSLAInstance(definition.getOfferingSLADefId(), requestID, sub_detail_id))
				return true;
		}
		return false;
	}

	@Override
	@Transactional
	public boolean isRelatedItemSLADefintion(int offering_id, int item_id) throws Exception {
		return slaDefDao.checkExistSLADefinition(offering_id,item_id);
	}



	@Override
	@Transactional
	public void flush() {
		em.flush();
	}
	@Override
	@Transactional
	public Collection<SLAInstanceEntity> createSLAInstances(int offering_id,
			int item_id, int requestID, int sub_detail_id) throws Exception {

		
		// Builds one new instance per definition. With no definitions, nothing is persisted and an
		// empty list is returned.
		Collection<SLADefinitionEntity> slaDef=slaDefDao.getSLADefinitionEntity(offering_id, item_id);
		Collection<SLAInstanceEntity> slaList= new LinkedList<SLAInstanceEntity>();
		Iterator<SLADefinitionEntity> itr=slaDef.iterator();
		// The same instant feeds both the created status date and lastEventTime, so the two always
		// agree.
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		long now = c.getTimeInMillis();
		Date nowDate = c.getTime();

		while(itr.hasNext()){
			SLADefinitionEntity slaDefRow=itr.next();
			SLAInstanceEntity slaInst = new SLAInstanceEntity();
			slaInst.setSlaDefinition(slaDefRow);
			slaInst.setRequestId(requestID);
			slaInst.setSubscriptionId(sub_detail_id);
			slaInst.setSLAStatusCreated(nowDate);
			// Warn, violate and next event times start at 0. getNextEvent skips 0 values, and
			// getNextActiveSLAInstance requires a value above 0.
			slaInst.setTimeToWarn(0);
			slaInst.setTimeToViolate(0);
			slaInst.setLastEventTime(now);
			slaInst.setNextEventTime(0L);
			// A persist failure is logged and rethrown, so the surrounding transaction sees the
			// exception, including for instances persisted earlier in this loop.
			try{
				em.persist(slaInst);
			}catch(Exception e){
                log.info("Error in persist:" + e.getMessage());
				throw e;
			}
			slaList.add(slaInst);
		}
		return slaList;
	}
	
    @Override
    @Transactional
    public Collection<SLAInstanceEntity> getLockAndProcessActiveSLAs(Date dt, long now) throws Exception {
    	// Returns null, not an empty list, when the lock fails or nothing is due, so callers must
    	// check for null.
    	Collection<SLAInstanceEntity> activeSLAs = null;
    	Collection<SLAInstanceEntity> processedSLAs = new ArrayList<SLAInstanceEntity>();
		try {
                        activeSLAs = getLockAllActiveSLAInstances(now);
					} catch (Throwable th) {
                        log.info("INFO: Current Request SLA Thread ID=" + Thread.currentThread().getId() + " --- "
                                            + Thread.currentThread().getName() + " --- could not get lock!");
						return null;
					}
					if (activeSLAs == null || activeSLAs.size() == 0)
						return null; // Nothing to do
					else
						try {
                            if (log.isDebugEnabled()) 
								log.debug("INFO: Current Request SLA Thread ID=" + Thread.currentThread().getId() + " --- "
									+ Thread.currentThread().getName() + " --- processing SLAs...");

                            for (SLAInstanceEntity e : activeSLAs) {
                                    // Warns when status is not 1, no warning has been recorded and
                                    // the warn time has passed. The next event then moves to the
                                    // violate time. Example: now=1000, warn=900, violate=2000
                                    // gives warned, lastEvent=900, next=2000. If both times have
                                    // passed, only the warning happens in this pass.
                                    if (e.getSlaStatus() != 1 && e.getWarnedTime() == null && e.getTimeToWarn() <= now) {
                                    if (log.isDebugEnabled())
                                            log.debug("WARNING for SLA [" + e + "]");

                                    e.setSLAStatusWarned(dt);
                                    e.setLastEventTime(e.getTimeToWarn());
                                    e.setNextEventTime(e.getTimeToViolate());
									
									processedSLAs.add(e);
                                } else if (e.getSlaStatus() != 2 && e.getTimeToViolate() <= now) {
                                    if (log.isDebugEnabled())
                                            log.debug("VIOLATION for SLA [" + e + "]");

                                    e.setSLAStatusViolated(dt);
                                    e.setLastEventTime(e.getTimeToViolate());
									
									processedSLAs.add(e);
                                } else {
                                    if (log.isDebugEnabled())
                                            log.debug("No Warning or Violation; the engine probably needed to calculate next event time again");
                                }
							}
							// Flushes the status changes inside the transaction before returning.
							// Any failure is printed and wrapped in a checked Exception.
							em.flush();
						return processedSLAs;
						} catch (Throwable th) {
							th.printStackTrace();
							throw new Exception(th);
						}      
            
    }
	
    @SuppressWarnings("unchecked")
    @Override
    @Transactional
    public Collection<SLAInstanceEntity> getLockAllActiveSLAInstances(long now) throws Exception {

		// An instance is due when it is active (flag 1) and its next_event_time is strictly before
		// now.
		Query query = em.createQuery(
				"select i from SLAInstanceEntity i where i.is_sla_active = :active and i.next_event_time < :givenTime");
		// fail immediately instead of waiting when the rows are locked by another thread
		query.setHint("eclipselink.pessimistic-lock", "LockNoWait");
		query.setParameter("active", 1);
		query.setParameter("givenTime", now);

		return query.getResultList();
    }

	@Override
	@Transactional
	public Collection<SLAInstanceEntity> getSLAInstances(int offering_id, int item_id, int requestId,
			int sub_detail_id) throws Exception {
		Collection<SLADefinitionEntity> definitions = slaDefDao.getSLADefinitionEntity(offering_id, item_id);
		Collection<SLAInstanceEntity> instances = new ArrayList<>();

		for (SLADefinitionEntity definition : definitions) {
			instances.addAll( getSLAInstance(definition.getOfferingSLADefId(), requestId, sub_detail_id) );
		}
		
		return instances;
	}
    
	@Override
    @Transactional
    public long getNextEvent() {
        
        // Minimum next_event_time over active instances, ignoring 0. With no rows the aggregate is
        // null, and 0 is returned.
        Query query = em.createQuery(
                "select min(s.next_event_time) from SLAInstanceEntity s WHERE s.is_sla_active = :active and s.next_event_time <> 0"
        );
        query.setParameter("active", 1);
        Object o = null;
        try { 
        	o = query.getSingleResult();
        }catch(EntityNotFoundException enfe) {
        		return 0;
        }
        catch(NonUniqueResultException nure) {
			return 0;
		}
        if(o==null) {
        		return 0;
        }
        // Parsing via toString works whatever numeric type the provider returns for min.
        long l = Long.valueOf(o.toString());        
        if (log.isDebugEnabled()) {
        		log.debug("getNextEvent: "+l);
        }

        return l;
    }
    
	@Override
	@Transactional
	public SLAInstanceEntity getNextActiveSLAInstance(long givenTime) throws Exception {

		// The subquery finds the smallest next_event_time in the range (0, givenTime), and the
		// outer query returns the active instance holding it. Example: times 500, 500 and 900 with
		// givenTime=1000 match two rows, so NonUniqueResultException leads to null.
		Query query = em.createQuery(
				"SELECT i FROM SLAInstanceEntity i WHERE i.is_sla_active = :sla_active_flag and i.next_event_time = (SELECT min(s.next_event_time) FROM SLAInstanceEntity s WHERE s.is_sla_active = :sla_active_flag and s.next_event_time > 0 and s.next_event_time < :givenTime)");
		query.setParameter("sla_active_flag", 1);
		query.setParameter("givenTime", givenTime);
		Object o = null;
        try { 
        	o = query.getSingleResult();
        }catch(EntityNotFoundException enfe) {
        		return null;
        }
        catch(NoResultException nre) {
			return null;
		}
        catch(NonUniqueResultException nure) {
			return null;
		}
        if(o==null) {
    		return null;
        }
        
        SLAInstanceEntity i = (SLAInstanceEntity)o;
        if (log.isDebugEnabled()) {
        		log.debug("getNextActiveSLAInstance: "+i.getNextEventTime());
        }
        
        return i;
	}
	
	@Override
	@Transactional
	public void save(SLAInstanceEntity e) throws Exception {
		// merge copies state onto the managed instance; the argument itself does not become
		// managed, and the returned managed copy is discarded.
		em.merge(e);
	}
}
