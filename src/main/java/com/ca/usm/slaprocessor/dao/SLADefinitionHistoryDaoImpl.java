/*
 * Archives SLA definitions: it creates one history record, then deactivates each named definition
 * and attaches it to that record through a link entity. Definitions are loaded through the
 * injected SLADefinitionDao, and the whole archive runs in one transaction because the class is
 * @Transactional. The lookup and existence methods return fixed values, and save only persists.
 */
package com.ca.usm.slaprocessor.dao;

import java.util.Collection;
import java.util.Date;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Scope("prototype")
@Repository("slaDefinitionHistoryDaoImpl")
@Transactional
public class SLADefinitionHistoryDaoImpl implements SLADefinitionHistoryDao {

    Log log = LogFactory.getLog(SLADefinitionHistoryDaoImpl.class);

    EntityManager em;

    @PersistenceContext
    public void setEntityManager(EntityManager em) {
        this.em = em;
    }

    private SLADefinitionDao dDao;

    /**
     * The definition DAO arrives through constructor injection and is used only to load the
     * definitions being archived.
     */
    @Autowired
    public SLADefinitionHistoryDaoImpl(SLADefinitionDao dDao) {
        this.dDao = dDao;
    }

    @Override
    @Transactional
    public SLADefinitionHistoryEntity archiveSLADefinitions(Collection<String> SLADefinitionIds,
            int definition_status, Date created, Date effective, Date closed, String comments, String user) {

        SLADefinitionHistoryEntity hist = new SLADefinitionHistoryEntity();
        hist.setSLADefintionStatus(definition_status);
        hist.setCreatedDate(created);
        hist.setEffectiveDate(effective);
        hist.setClosedDate(closed);
        hist.setSLAVersionDescription(comments);
        hist.setModifiedUserId(user);
        // The history is persisted, merged and flushed first, so its row reaches the database
        // before the link rows that reference it are created.
        em.persist(hist);
        em.merge(hist);
        em.flush();

        try {

            // An empty collection yields a history record with no links. An id with no definition
            // makes getSLADefinition return null, so setIsActiveSLA throws. The catch rethrows
            // that as a RuntimeException, which under Spring's default rules rolls back the
            // transaction, including the history insert.
            for (String defId : SLADefinitionIds) {

                SLADefinitionEntity def = dDao.getSLADefinition(defId);
                def.setIsActiveSLA(0);
                // Deactivate the definition and link it to the new history record.
                SLALinkDefitionHistoryEntity l = new SLALinkDefitionHistoryEntity(def, hist);
                // Both sides of the link are set, so the in-memory definition and history agree
                // before the link is persisted.
                def.setLinkSlaHistory(l);
                hist.getSlaDefinitions().add(l);
                em.persist(l);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        return hist;
    }

    @Override
    public SLADefinitionHistoryEntity getSLADefinitionHistory(String SLAHistoryId) {
        return null;
    }

    @Override
    public boolean isExistSLADefinitionHistory(String SLAHistoryId) {
        return false;
    }

    @Override
    public void save(SLADefinitionHistoryEntity e) {
        // Persists without flushing, so the insert reaches the database at the next flush or
        // commit.
        em.persist(e);
    }

}
