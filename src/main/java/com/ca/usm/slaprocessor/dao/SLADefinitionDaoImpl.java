/*
 * Implements SLA definition access with JPQL over a container-injected EntityManager, and each
 * method runs inside a Spring transaction. Most lookups filter on isActiveSLA=1, so deactivated
 * definitions stay invisible to them. The exception is getSLADefinition, which finds by primary
 * key regardless of that flag. The existence check reuses the offering and item lookup, and the
 * protected create method reuses the exact-match lookup before it inserts.
 */
package com.ca.usm.slaprocessor.dao;

import java.util.Collection;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Prototype scope gives each injection point or bean lookup its own instance. The shared state is
 * the EntityManager proxy.
 */
@Scope("prototype")
@Repository
public class SLADefinitionDaoImpl implements SLADefinitionDao {

    private static final Log log = LogFactory.getLog(SLADefinitionDaoImpl.class);

    EntityManager em;

    @PersistenceContext
    public void setEntityManager(EntityManager em) {
        this.em = em;
    }

    @Override
    @Transactional
    public Collection<SLADefinitionEntity> getSLADefinitionEntity(int offering_id) throws Exception {
	Query query = em.createQuery(
		"select sla from SLADefinitionEntity sla where sla.offering_id=:offering_id and sla.isActiveSLA=1");
	query.setParameter("offering_id", offering_id);
	// Returns the raw result list, which is empty rather than null when no active definition
	// exists for the offering.
	return query.getResultList();
    }

    @Override
    @Transactional
    public Collection<SLADefinitionEntity> getSLADefinitionEntity(int offering_id, int item_id) throws Exception {
	Query query = em.createQuery(
		"select sla from SLADefinitionEntity sla where "
			+ " sla.offering_id=:offering_id and sla.item_id=:item_id and sla.isActiveSLA=1");
	query.setParameter("offering_id", offering_id);
	query.setParameter("item_id", item_id);
	return query.getResultList();
    }

    @Override
    @Transactional
    public SLADefinitionEntity getSLADefinitionEntity(int offeringId, int itemId, int sStatus, int eStatus,
	    long wTime, long vTime) throws Exception {
	SLADefinitionEntity e;
	Query query = em
		.createQuery("select sla from SLADefinitionEntity sla where sla.offering_id=:offrId and "
			+ "sla.item_id=:itemId and sla.start_status=:s_st and sla.end_status=:e_st and "
			+ "sla.wrn_millis=:wt and sla.vio_millis=:vt and sla.isActiveSLA=1");
	query.setParameter("offrId", offeringId);
	query.setParameter("itemId", itemId);
	query.setParameter("s_st", sStatus);
	query.setParameter("e_st", eStatus);
	query.setParameter("wt", wTime);
	query.setParameter("vt", vTime);
	// getSingleResult throws NonUniqueResultException if two active definitions match every field,
	// and that exception propagates. Only the no-match case is turned into null.
	try {
	    e = (SLADefinitionEntity) query.getSingleResult();
	} catch (NoResultException notFound) {
	    log.debug("There is no SLA defintion for the offering.");
	    return null;
	}
	return e;
    }

    @Override
    @Transactional
    public boolean checkExistSLADefinition(int offeringId, int itemId) throws Exception {
	// The whole list of matches is loaded only to test its size, so any active definition for the
	// pair gives true.
	if (getSLADefinitionEntity(offeringId, itemId).size() > 0)
	    return true;
	else
	    return false;
    }

    @Override
    @Transactional
    public boolean isInstanceExist(String slaDefId) {
	// The join keeps only instances whose slaDefinition has the given id. It ignores isActiveSLA,
	// so instances of a deactivated definition still count.
	Query query = em.createQuery(
		"select inst from SLADefinitionEntity def, SLAInstanceEntity inst where inst.slaDefinition = def "
			+ "and def.offering_sla_def_id=:def_id");
	query.setParameter("def_id", slaDefId);
	Collection<SLAInstanceEntity> col = query.getResultList();
	return col.size() != 0;
    }

    @Override
    @Transactional
    public SLADefinitionEntity getSLADefinition(String SLADefinitionId) throws Exception {
	// em.find returns null when no row has this id, and it returns the definition whether it is
	// active or not.
	return em.find(SLADefinitionEntity.class, SLADefinitionId);
    }

    // Returns the matching active definition, or persists a new one if none exists.
    @Transactional
    protected SLADefinitionEntity createSLADefinitionEntity(int offeringId, int itemId, int sStatus, int eStatus,
	    long wTime, long vTime, int isKeySla, int isActive, String slaName, int expLevel) throws Exception {
	SLADefinitionEntity e = getSLADefinitionEntity(offeringId, itemId, sStatus, eStatus, wTime, vTime);
	if (e == null) {
	    e = new SLADefinitionEntity(offeringId, itemId, sStatus, eStatus, wTime, vTime, isKeySla, isActive, slaName,
		    expLevel);
	    em.persist(e);
	}
	return e;
    }

    @Override
    @Transactional
    public SLADefinitionEntity createSLADefinitionEntity(String defId, int offrId, int itemId, int sStatus,
	    int eStatus, long wTime, long vTime, int isKeySla, int isActive, String slaName, int expLevel)
	    throws Exception {
	// The caller supplies the id, so no lookup by the other fields happens here.
	SLADefinitionEntity e = new SLADefinitionEntity(defId, offrId, itemId, sStatus, eStatus, wTime, vTime, isKeySla,
		isActive, slaName, expLevel);
	// merge copies e into a managed instance, updating the row if defId already exists and
	// inserting it otherwise. persist then receives that managed copy, while the caller gets back
	// e itself, which the context does not manage.
	em.persist(em.merge(e));
	return e;
    }

    @Override
    @Transactional
    public void slaSave() {
	// Flushing pushes pending inserts and updates to the database within the current transaction.
	// The commit still happens when the transaction ends.
	em.flush();
    }
}
