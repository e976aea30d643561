/*
 * Implements the data-access interface with native SQL run through a container-injected JPA
 * EntityManager. The class-level annotation makes Spring run each public method in a transaction,
 * which the update needs because executeUpdate requires an active one. Native updates bypass the
 * persistence context, so entities already loaded there keep their old values.
 */
package com.ca.usm.serviceconfig.dao.impl;

import com.ca.usm.serviceconfig.dao.ServiceConfigDao;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository("serviceConfigDaoImpl")
@Transactional
public class ServiceConfigDaoImpl implements ServiceConfigDao {

	Log log = LogFactory.getLog(ServiceConfigDaoImpl.class);
	private static final int ACTIVE = 1;

	EntityManager em;

	@PersistenceContext
	public void setEntityManager(EntityManager entityManager) {
		this.em = entityManager;
	}
	
	@Override
	public void flush(){
		em.flush();
	}


	@Override
	public void updateResource(String resource, int conId, int subId) {
		// ACTIVE is concatenated into the SQL text, so the statement reads status = 1, and the
		// three placeholders are bound by position below. If no row matches the contract and
		// subscription detail pair, nothing changes and no error is raised, because the
		// affected-row count is discarded.
		String sqlString = "UPDATE usm_serviceconfig SET resource_name = ?,status = "+ACTIVE +" where contract_id = ? and subscription_detail_id = ?";
		// now for native query
		Query sqlQuery = em.createNativeQuery(sqlString);
		sqlQuery.setParameter(1,resource);
		sqlQuery.setParameter(2, conId);
	    sqlQuery.setParameter(3,subId);
		sqlQuery.executeUpdate();
        
	}

	@Override
	public List<String> getContractListForCompletedRequests(String accountId) {
	
		// Returns each matching contract description once per account, and an empty list when no
		// subscription detail with status 2 links to a configuration row.
		String sqlString = "SELECT distinct cont.description FROM usm_subscription_detail se,usm_serviceconfig config,usm_contract cont where se.status=2 and se.account_no = ? and config.contract_id = cont.contract_id and se.id=config.subscription_detail_id";
	
		Query sqlQuery = em.createNativeQuery(sqlString);
		sqlQuery.setParameter(1,accountId);
		 		
		return sqlQuery.getResultList();
	}
}
