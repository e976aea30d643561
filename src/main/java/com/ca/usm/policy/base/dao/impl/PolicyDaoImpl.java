/*
 * Reads and writes rows of usm_policy_entities through a JPA EntityManager. Rows are read as
 * PolicyApprovalEntity and handed out as PDEntity, and query results come back as new ArrayList
 * copies. save inserts or merges depending on whether the id is already stored, and remove deletes
 * a row only when it can be found. Each public method runs in a Spring transaction.
 */
package com.ca.usm.policy.base.dao.impl;

import com.ca.usm.common.Tenant;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.policy.base.dao.PolicyDao;
import com.ca.usm.policy.base.entity.PDEntity;
import com.ca.usm.policy.base.entity.PolicyApprovalEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository("policyDaoImpl")
public class PolicyDaoImpl implements PolicyDao {

	/**
	 * Set by the container through setEntityManager; all queries and writes go through it.
	 */
	EntityManager em;

	@PersistenceContext
	public void setEntityManager(EntityManager em) {
		this.em = em;
	}

	@Override
	@Transactional
	public PDEntity getById(String id) {
		return em.find(PolicyApprovalEntity.class, id);
	}

	/**
	 * The tenant's path "/id1/id2/" lists its ancestors and itself, so the policies of all of them
	 * are returned.
	 */
	@Override
	@Transactional
	public List<PDEntity> getPoliciesForEvaluation(String tenantId, int type) {
		// The tenant's own id comes first, then each id of its path not yet listed, so tenant B at
		// path "/A/B/" gives [B, A]. An unknown tenant, or one without a path, matches only its
		// own policies.
		List<String> tenantIds = new ArrayList<String>();
		tenantIds.add(tenantId);
		Tenant tenant = TenantHelper.getTenant(tenantId);
		if (tenant != null && tenant.getPath() != null) {
			StringTokenizer st = new StringTokenizer(tenant.getPath(), "/");
			while (st.hasMoreTokens()) {
				String id = st.nextToken();
				if (!tenantIds.contains(id)) {
					tenantIds.add(id);
				}
			}
		}
		// Only enabled rows (status 0) of the exact type are returned; the status of enclosing
		// folders is not looked at.
		Query query = em.createQuery("select p from PolicyApprovalEntity p where p.tenantId in :tenants"
				+ " and p.type = :type and p.status = 0");
		query.setParameter("tenants", tenantIds);
		query.setParameter("type", type);
		return resultList(query);
	}

	@Override
	@Transactional
	public List<PDEntity> getChildren(String parentId) {
		// The row whose id equals parentId is left out, so a row that names itself as parent is
		// not returned as its own child. Results are sorted by type, then by name.
		Query query = em.createQuery("select p from PolicyApprovalEntity p where p.parentId = :parent"
				+ " and p.id <> :parent order by p.type, p.name");
		query.setParameter("parent", parentId);
		return resultList(query);
	}

	@Override
	@Transactional
	public List<PDEntity> getByName(String name, int type, String tenantId) {
		Query query = em.createQuery("select p from PolicyApprovalEntity p where p.name = :name"
				+ " and p.type = :type and p.tenantId = :tenant");
		query.setParameter("name", name);
		query.setParameter("type", type);
		query.setParameter("tenant", tenantId);
		return resultList(query);
	}

	@Override
	@Transactional
	public List<PDEntity> getByTenant(String tenantId) {
		Query query = em.createQuery("select p from PolicyApprovalEntity p where p.tenantId = :tenant order by p.name");
		query.setParameter("tenant", tenantId);
		return resultList(query);
	}

	@Override
	@Transactional
	public PDEntity save(PDEntity entity) {
		// An id not yet stored is persisted and the caller's instance is returned. Otherwise the
		// row is merged, and the managed copy that merge returns is the one to keep using.
		if (em.find(PolicyApprovalEntity.class, entity.getId()) == null) {
			em.persist(entity);
			return entity;
		}
		return em.merge(entity);
	}

	@Override
	@Transactional
	public void remove(PDEntity entity) {
		// em.remove needs a managed instance, so the row is looked up by id first. An unknown id
		// deletes nothing and raises no error.
		PolicyApprovalEntity managed = em.find(PolicyApprovalEntity.class, entity.getId());
		if (managed != null) {
			em.remove(managed);
		}
	}

	@SuppressWarnings("unchecked")
	private List<PDEntity> resultList(Query query) {
		// Copies the raw result into a new typed list, which callers may change without touching
		// the query result.
		return new ArrayList<PDEntity>(query.getResultList());
	}
}
