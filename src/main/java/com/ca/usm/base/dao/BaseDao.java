/*
 * Declares the generic persistence operations: storing and flushing entities, lookup by id, and
 * running a query string.
 */
package com.ca.usm.base.dao;

import com.ca.usm.base.entity.BaseEntity;

import java.util.List;

public interface BaseDao {
        
        void save(BaseEntity e) ;
        
        void flush();
        
        BaseEntity getById(Long id);
        
        List<BaseEntity> executeQuery(String string);

}
