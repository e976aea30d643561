package com.ca.usm.policy.base.dao;

import com.ca.usm.policy.base.entity.PDEntity;

import java.util.List;

/**
 * Access to the policy tree in usm_policy_entities (Spring bean "policyDaoImpl").
 */
public interface PolicyDao {

	/**
	 * The folder or policy, or null when there is none with this id.
	 */
	PDEntity getById(String id);

	/**
	 * Enabled policies of the given type defined for the tenant or any of its ancestors, unsorted.
	 */
	List<PDEntity> getPoliciesForEvaluation(String tenantId, int type);

	/**
	 * Direct children of a folder, without the folder itself (the root folder is its own parent).
	 */
	List<PDEntity> getChildren(String parentId);

	/**
	 * Folders or policies of a tenant with this name and type.
	 */
	List<PDEntity> getByName(String name, int type, String tenantId);

	/**
	 * All folders and policies of a tenant, ordered by name.
	 */
	List<PDEntity> getByTenant(String tenantId);

	/**
	 * Inserts a new entity or updates an existing one; returns the managed entity.
	 */
	PDEntity save(PDEntity entity);

	void remove(PDEntity entity);
}
