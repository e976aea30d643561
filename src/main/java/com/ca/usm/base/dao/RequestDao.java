/*
 * Declares the request-specific queries built on the generic persistence operations: paged and
 * counted lists of requests that have pending actions for a user or their groups, status updates,
 * and per-request lookups of form values, pending-action details, action history and the users
 * involved.
 */
package com.ca.usm.base.dao;

import com.ca.share.gxt.common.base.config.PagingConfig;
import com.ca.usm.base.entity.RequestJpaEntity;
import com.ca.usm.base.entity.RequestPendingActionHistoryJpaEntity;
import com.ca.usm.contentInterface.IncorrectDataException;

import java.util.List;
import java.util.Vector;

public interface RequestDao extends BaseDao{    
    
    List<RequestJpaEntity> getPendingAction(String userId, Vector<String> groups, boolean pendingAction, PagingConfig pageConfig) throws IncorrectDataException;
    
    void updateStatus(List<Integer> requestEntityList, int status);
    
    boolean isMixedStatus(int reqId);
    
    /**
     * Row-shaped results come back as Object arrays, one element per selected column.
     */
    List<Object[]> getRequestValues(int reqId);
    
    List<Object[]> getPendingActionExtraFields(int reqId);
    
    List<Object[]> getPendingActionDetails(int reqId);
    
    List<Object[]> getActions(int reqId);
    
    int getPendingActionCount(String userName,Vector<String>groupList,boolean isCountOnly)throws Exception;
    
    List<RequestPendingActionHistoryJpaEntity> getDelegationUsers(int reqId);
    
    List<String> getTakeReturnUser(int reqId);


}
