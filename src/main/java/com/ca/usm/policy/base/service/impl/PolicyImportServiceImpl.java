/*
 * Writes imported folders and policies as PolicyApprovalEntity rows, in one transaction per call.
 * New objects get a fresh upper-case random UUID, so the id carried by the imported object is not
 * kept. Updates load the stored row by the object's id and overwrite it. Both paths fill the row
 * in copy and store it with PolicyDao.save, which persists new ids and merges existing ones.
 */
package com.ca.usm.policy.base.service.impl;

import com.ca.share.gxt.common.base.dto.User;
import com.ca.usm.policy.base.dao.PolicyDao;
import com.ca.usm.policy.base.dto.PDObject;
import com.ca.usm.policy.base.dto.Policy;
import com.ca.usm.policy.base.dto.PolicyFolder;
import com.ca.usm.policy.base.entity.PDEntity;
import com.ca.usm.policy.base.entity.PolicyApprovalEntity;
import com.ca.usm.policy.base.service.PolicyImportService;

import java.sql.Timestamp;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("PolicyImportService")
@Transactional
public class PolicyImportServiceImpl implements PolicyImportService {

	private PolicyDao policyDao;

	@Autowired
	public void setPolicyDao(PolicyDao policyDao) {
		this.policyDao = policyDao;
	}

	@Override
	public boolean existsPolicy(String id) {
		return policyDao.getById(id) != null;
	}

	@Override
	public List<PDEntity> getPolicyByName(String name, int type, String tenantId) {
		return policyDao.getByName(name, type, tenantId);
	}

	@Override
	public String importFolder(User user, String tenantId, String parentId, PolicyFolder folder) {
		return insert(user, tenantId, parentId, folder);
	}

	@Override
	public String importPolicy(User user, String tenantId, String parentId, Policy policy) {
		return insert(user, tenantId, parentId, policy);
	}

	@Override
	public String updatePolicy(User user, String tenantId, String parentId, PDObject pdObject) {
		// The DAO loads rows as PolicyApprovalEntity, so the cast holds for any id it finds. An
		// unknown id is rejected before anything changes.
		PolicyApprovalEntity entity = (PolicyApprovalEntity) policyDao.getById(pdObject.getId());
		if (entity == null) {
			throw new IllegalArgumentException("No policy with id " + pdObject.getId());
		}
		copy(user, tenantId, parentId, pdObject, entity);
		policyDao.save(entity);
		return entity.getId();
	}

	private String insert(User user, String tenantId, String parentId, PDObject pdObject) {
		PolicyApprovalEntity entity = new PolicyApprovalEntity();
		entity.setId(UUID.randomUUID().toString().toUpperCase());
		copy(user, tenantId, parentId, pdObject, entity);
		policyDao.save(entity);
		return entity.getId();
	}

	/**
	 * Creator, modifier and their dates come from the object when it has them, otherwise the stored
	 * creator and creation date are kept, and any still missing come from the importing user and the current time.
	 */
	private void copy(User user, String tenantId, String parentId, PDObject pdObject, PolicyApprovalEntity entity) {
		entity.setName(pdObject.getName());
		entity.setDescription(pdObject.getDescription());
		entity.setType(pdObject.getType());
		entity.setPriority(pdObject.getPriority());
		entity.setStatus(pdObject.getStatus());
		entity.setPolicyCondition(pdObject.getPolicyCondition());
		entity.setSystemObject(pdObject.isSystemObject());
		// The action becomes its JSON text, or null when the object has no action.
		entity.setPolicyAction(pdObject.getPolicyActionStr());
		// Setting the id also drops any tenant cached on the entity, so the tenant is looked up
		// again for the new id.
		entity.setTenantId(tenantId);
		entity.setParentId(parentId);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// On insert the creator is always set. On update the stored creator is replaced only by
		// one that the object names with a UUID, so an object without a creator keeps the stored
		// one.
		if (entity.getCreatedBy() == null
				|| (pdObject.getCreatedBy() != null && pdObject.getCreatedBy().getUserUUID() != null)) {
			entity.setCreatedBy(uuidOf(pdObject.getCreatedBy(), user));
		}
		if (entity.getCreated() == null || pdObject.getCreated() != null) {
			// Timestamp.valueOf throws IllegalArgumentException unless the string has the
			// yyyy-mm-dd hh:mm:ss[.f] form that export writes.
			entity.setCreated(pdObject.getCreated() != null ? Timestamp.valueOf(pdObject.getCreated()) : now);
		}
		// The modifier and modification date are always rewritten: the object's when present,
		// otherwise the importing user and the current time.
		entity.setLastModifiedBy(uuidOf(pdObject.getLastModifiedBy(), user));
		entity.setLastModified(pdObject.getLastModified() != null ? Timestamp.valueOf(pdObject.getLastModified()) : now);
	}

	private byte[] uuidOf(User objectUser, User importingUser) {
		// The object's user is used only when it has a UUID; otherwise the importing user's UUID
		// is used.
		if (objectUser != null && objectUser.getUserUUID() != null) {
			return objectUser.getUserUUID();
		}
		return importingUser.getUserUUID();
	}
}
