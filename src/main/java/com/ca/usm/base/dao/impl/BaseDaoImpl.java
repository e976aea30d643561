/*
 * Implements the generic persistence operations on a JPA EntityManager and adds a paging helper
 * for subclasses. The container injects the EntityManager through the setter, and every method
 * delegates to it. executeQueryWithPagination checks the EclipseLink session's platform. On Oracle
 * it rewrites the generated SQL into a ROWNUM window; on other platforms it uses the standard
 * first-result and max-results limits.
 */
package com.ca.usm.base.dao.impl;

import com.ca.share.gxt.common.base.config.PagingConfig;
import com.ca.usm.base.dao.BaseDao;
import com.ca.usm.base.entity.BaseEntity;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.eclipse.persistence.internal.jpa.EntityManagerImpl;
import org.eclipse.persistence.jpa.JpaHelper;
import org.eclipse.persistence.queries.ReadAllQuery;
import org.eclipse.persistence.sessions.Session;

public class  BaseDaoImpl implements BaseDao {
    
      /**
       * Shared with subclasses, which build their queries on it; it stays null until the setter
       * has run.
       */
      protected EntityManager em;
        
        @PersistenceContext
        public void setEntityManager(EntityManager em) {
                this.em = em;
        }

        public void save(BaseEntity e){
                     em.persist(e);
        }
        
        public void flush() {
              em.flush();
        }
        

       @Override
        public BaseEntity getById(Long id) {
                return em.find(BaseEntity.class, id);
        }
        
        
        @Override
       public  List<BaseEntity> executeQuery(String querySrting){
               
                Query query = em.createQuery(querySrting);
                
                return query.getResultList();
        }
        
        /**
         * Returns the query's result list cut to config's offset and limit, typed as Object so
         * that callers cast it.
         */
        protected Object executeQueryWithPagination(Query query, PagingConfig config){
            
            
            Object result = null;
            Session session = ((EntityManagerImpl) em.getDelegate()).getActiveSession();
            if (session.getPlatform().isOracle()) {
                // Oracle: wrap the generated SQL in a ROWNUM window, then restore the original SQL
                ReadAllQuery dbQuery = (ReadAllQuery) JpaHelper.getDatabaseQuery(query);
                String sqlString = dbQuery.getCall().getQueryString();
                // If no SQL string has been generated yet, the query runs unchanged, without a
                // page window.
                if (sqlString != null){
                    // With offset 20 and limit 10, the inner filter keeps ROWNUM<=30 and the outer
                    // one keeps rnum>20, giving rows 21 to 30.
                    dbQuery.getCall().setQueryString("SELECT * FROM (SELECT /*+ FIRST_ROWS(n)*/ a.*, ROWNUM rnum FROM ("+sqlString+") a WHERE ROWNUM<="+(config.getOffset()+ config.getLimit())+") WHERE rnum >"+config.getOffset() );
                }
                result = query.getResultList();
                // Puts the unwrapped SQL back on the query's call so that later runs of the same
                // query are not wrapped a second time.
                dbQuery.getCall().setQueryString(sqlString);
            } else {
                query.setFirstResult(config.getOffset());
                query.setMaxResults(config.getLimit());
                result =  query.getResultList();

            }
            return result;
        }

}
