/*
 * Data-access contract for SLA definitions: lookups by offering, by offering and item, by id, or
 * by an exact set of statuses and thresholds, plus existence checks, creation and flushing. Most
 * methods declare a checked Exception, but isInstanceExist and slaSave do not.
 */
package com.ca.usm.slaprocessor.dao;

import java.util.Collection;

public interface SLADefinitionDao {

    Collection<SLADefinitionEntity> getSLADefinitionEntity(int offeringId, int subscribableItemId) throws Exception;

    Collection<SLADefinitionEntity> getSLADefinitionEntity(int offeringId) throws Exception;

    SLADefinitionEntity getSLADefinition(String slaDefinitionId) throws Exception;

    boolean checkExistSLADefinition(int offeringId, int subscribableItemId) throws Exception;

    boolean isInstanceExist(String sla_def_id);

    SLADefinitionEntity createSLADefinitionEntity(String id, int offeringId, int subscribableItemId, int startStatus,
            int endStatus, long warningMillis, long violationMillis, int isKeySla, int isActive, String name, int expLevel)
            throws Exception;
    
    void slaSave();

    /**
     * Matches all six values exactly, so definitions that differ only in a threshold are treated
     * as distinct.
     */
    SLADefinitionEntity getSLADefinitionEntity(int offeringId, int itemId, int startStatus, int endStatus,
            long warningMillis, long violationMillis) throws Exception;
}
