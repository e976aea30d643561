/*
 * Contract for creating, querying and scheduling SLA instances. Instances are keyed by offering,
 * item, request and subscription, and the event-time methods support a loop that processes due
 * SLAs.
 */
package com.ca.usm.slaprocessor.dao;

import java.util.Collection;
import java.util.Date;

public interface SLAInstanceDao {
        boolean checkExistSLAInstance(int offering_id, int item_id, int requestId, int subscription_id) throws Exception; 
        Collection<SLAInstanceEntity> createSLAInstances(int offering_id, int item_id, int requestId, int subscription_id) throws Exception;
        boolean isRelatedItemSLADefintion(int offering_id, int item_id) throws Exception;
        /**
         * Returns the instances that were marked warned or violated at the given time, with dt as
         * the status date.
         */
        Collection<SLAInstanceEntity> getLockAndProcessActiveSLAs(Date dt, long now) throws Exception;
        Collection<SLAInstanceEntity> getLockAllActiveSLAInstances(long now) throws Exception;         
        SLAInstanceEntity getNextActiveSLAInstance(long givenTime) throws Exception;
        /**
         * Earliest pending event time in milliseconds, or 0 when none exists.
         */
        long getNextEvent();
        Collection<SLAInstanceEntity> getSLAInstances(int offering_id, int item_id, int requestId, int subscription_id) throws Exception;
		void save(SLAInstanceEntity slaInst) throws Exception;
		void flush();
}
