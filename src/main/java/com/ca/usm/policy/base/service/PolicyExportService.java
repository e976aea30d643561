package com.ca.usm.policy.base.service;

import com.ca.usm.policy.base.dto.PDObject;

import java.util.List;

/**
 * Reads folders and policies with their subtrees for export (Spring bean "PolicyExportService").
 */
public interface PolicyExportService {

	/**
	 * Folders (type 1) or policies (type 2: any policy type) of the tenant with this name.
	 */
	List<PDObject> getPoliciesByName(String name, int type, String tenantId);

	List<PDObject> getPoliciesByTenant(String tenantId);

	/**
	 * The folders and policies directly under the root folder.
	 */
	List<PDObject> getRootPolicies();

	/**
	 * A list with the folder or policy, empty when there is none.
	 */
	List<PDObject> getPolicyById(String id);
}
