/*
 * Enables, disables and removes single folders or policies. Before either operation, getEntity
 * checks that the row exists and that the caller's tenant owns it or is one of its ancestors. Both
 * operations run in a transaction and log the acting user's id.
 */
package com.ca.usm.policy.base.service.impl;

import com.ca.share.gxt.common.base.dto.User;
import com.ca.share.gxt.common.base.exception.SystemObjectException;
import com.ca.usm.policy.base.dao.PolicyDao;
import com.ca.usm.policy.base.entity.PDEntity;
import com.ca.usm.policy.base.service.PDHostService;
import com.ca.usm.policy.base.service.PolicyService;

import java.sql.Timestamp;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("policyService")
@Transactional
public class PolicyServiceImpl implements PolicyService {

	private static final Log log = LogFactory.getLog(PolicyServiceImpl.class);

	private PolicyDao policyDao;

	private PDHostService hostService;

	@Autowired
	public void setPolicyDao(PolicyDao policyDao) {
		this.policyDao = policyDao;
	}

	@Autowired
	public void setHostService(PDHostService hostService) {
		this.hostService = hostService;
	}

	@Override
	public void enablePolicy(User user, String tenantId, String id, boolean enable) {
		PDEntity entity = getEntity(tenantId, id);
		// Only this row's status changes. Objects inside a folder keep their own status, and
		// evaluation filters each row on its own status.
		entity.setStatus(enable ? 0 : 1);
		entity.setLastModifiedBy(user.getUserUUID());
		entity.setLastModified(new Timestamp(System.currentTimeMillis()));
		policyDao.save(entity);
		log.info("Policy " + id + (enable ? " enabled" : " disabled") + " by " + user.getUserId());
	}

	@Override
	public void removeEntity(User user, String tenantId, String id, boolean checkSystemObject) {
		PDEntity entity = getEntity(tenantId, id);
		if (checkSystemObject && entity.isSystemObject()) {
			throw new SystemObjectException("Policy " + id + " is a system object");
		}
		// Any row that names this id as parent blocks the removal. All checks run before the
		// delete, so a failing check leaves the row in place.
		if (!policyDao.getChildren(id).isEmpty()) {
			throw new IllegalStateException("Folder " + id + " is not empty");
		}
		// A null answer from the host counts as no dependency.
		if (Boolean.TRUE.equals(hostService.getPolicyDependencies(id))) {
			throw new IllegalStateException("Policy " + id + " is used by service options");
		}
		policyDao.remove(entity);
		log.info("Policy " + id + " removed by " + user.getUserId());
	}

	/**
	 * The entity, which must belong to the tenant or to one of its descendants.
	 */
	private PDEntity getEntity(String tenantId, String id) {
		PDEntity entity = policyDao.getById(id);
		if (entity == null) {
			throw new IllegalArgumentException("No policy with id " + id);
		}
		// Another tenant's row passes only when tenantId is a segment of that tenant's path. For
		// path "/A/B/" the segments include A and B, so tenant A may change rows of tenant B.
		if (!tenantId.equals(entity.getTenantId())) {
			String path = entity.getTenant() != null ? entity.getTenant().getPath() : null;
			if (path == null || !Arrays.asList(path.split("/")).contains(tenantId)) {
				throw new IllegalArgumentException("Policy " + id + " does not belong to tenant " + tenantId);
			}
		}
		return entity;
	}
}
