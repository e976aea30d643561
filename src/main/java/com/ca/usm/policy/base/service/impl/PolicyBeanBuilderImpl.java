/*
 * Turns a stored PDEntity into a detached PDObject: a PolicyFolder for type 1 and a Policy
 * otherwise. The result gets a parent stub holding only an id, users resolved through the host
 * service, timestamps turned into strings, and the action parsed from its JSON text.
 */
package com.ca.usm.policy.base.service.impl;

import com.ca.share.gxt.common.base.dto.User;
import com.ca.usm.policy.base.dto.PDObject;
import com.ca.usm.policy.base.dto.Policy;
import com.ca.usm.policy.base.dto.PolicyFolder;
import com.ca.usm.policy.base.entity.PDEntity;
import com.ca.usm.policy.base.entity.PolicyApprovalEntity;
import com.ca.usm.policy.base.service.PDHostService;

/**
 * Builds the PDObject of a stored folder or policy. Children are not filled.
 */
public class PolicyBeanBuilderImpl {

	private final PDHostService hostService;

	public PolicyBeanBuilderImpl(PDHostService hostService) {
		this.hostService = hostService;
	}

	public PDObject buildPolicy(PDEntity entity) {
		PDObject pdo = entity.getType() == 1 ? new PolicyFolder() : new Policy();
		pdo.setId(entity.getId());
		pdo.setName(entity.getName());
		pdo.setDescription(entity.getDescription());
		pdo.setType(entity.getType());
		pdo.setPriority(entity.getPriority());
		pdo.setStatus(entity.getStatus());
		pdo.setPolicyCondition(entity.getPolicyCondition());
		pdo.setSystemObject(entity.isSystemObject());
		pdo.setTenant(entity.getTenant());
		PolicyFolder parent = new PolicyFolder();
		// an entity without a parent is a root, which is its own parent
		parent.setId(entity.getParentId() != null ? entity.getParentId() : entity.getId());
		pdo.setParent(parent);
		pdo.setCreatedBy(getUser(entity.getCreatedBy()));
		// Timestamp.toString gives the yyyy-mm-dd hh:mm:ss.fffffffff form, which Timestamp.valueOf
		// parses back on import.
		pdo.setCreated(entity.getCreated() != null ? entity.getCreated().toString() : null);
		pdo.setLastModifiedBy(getUser(entity.getLastModifiedBy()));
		pdo.setLastModified(entity.getLastModified() != null ? entity.getLastModified().toString() : null);
		// Only this entity class carries an action column; any other PDEntity leaves the action
		// null.
		if (entity instanceof PolicyApprovalEntity) {
			PolicyApprovalEntity approvalEntity = (PolicyApprovalEntity) entity;
			pdo.setPolicyActionObject(approvalEntity.convertPolicyActionStrToPolicyActionObj(approvalEntity.getPolicyAction()));
		}
		return pdo;
	}

	private User getUser(byte[] uuid) {
		// A null or empty UUID gives a blank user without asking the host.
		if (uuid == null || uuid.length == 0) {
			return new User();
		}
		return hostService.getUser(uuid);
	}
}
