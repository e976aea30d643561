package com.ca.usm.policy.base.service;

import com.ca.share.gxt.common.base.dto.User;
import com.ca.usm.policy.base.dto.PDObject;
import com.ca.usm.policy.base.dto.Policy;
import com.ca.usm.policy.base.dto.PolicyFolder;
import com.ca.usm.policy.base.entity.PDEntity;

import java.util.List;

/**
 * Writes imported folders and policies (Spring bean "PolicyImportService"). The import methods
 * return the id of the new or updated object.
 */
public interface PolicyImportService {

	boolean existsPolicy(String id);

	List<PDEntity> getPolicyByName(String name, int type, String tenantId);

	String importFolder(User user, String tenantId, String parentId, PolicyFolder folder);

	String importPolicy(User user, String tenantId, String parentId, Policy policy);

	/**
	 * Overwrites the folder or policy with the id of pdObject.
	 */
	String updatePolicy(User user, String tenantId, String parentId, PDObject pdObject);
}
