/*
 * Contract for SLA definition history: archiving several definitions under one new history record,
 * looking up or checking a history by id, and persisting a record directly.
 */
package com.ca.usm.slaprocessor.dao;

import java.util.Collection;
import java.util.Date;

public interface SLADefinitionHistoryDao {

    public SLADefinitionHistoryEntity archiveSLADefinitions(Collection<String> SLADefinitionId, int definition_status,
            Date created, Date effective, Date closed, String comments, String user);

    public boolean isExistSLADefinitionHistory(String SLAHistoryId);

    public SLADefinitionHistoryEntity getSLADefinitionHistory(String SLADefinitionId);

    public void save(SLADefinitionHistoryEntity e);

}
