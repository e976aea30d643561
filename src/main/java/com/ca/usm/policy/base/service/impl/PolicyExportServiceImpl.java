/*
 * Reads stored folders and policies and returns each one as a PDObject with its whole subtree,
 * inside a read-only transaction. Every public method picks its starting rows from PolicyDao and
 * hands them to buildTrees. buildTrees converts them with a single PolicyBeanBuilderImpl and
 * descends into folders through getChildren, one query per folder.
 */
package com.ca.usm.policy.base.service.impl;

import com.ca.usm.policy.base.dao.PolicyDao;
import com.ca.usm.policy.base.dto.PDObject;
import com.ca.usm.policy.base.entity.PDEntity;
import com.ca.usm.policy.base.service.PDHostService;
import com.ca.usm.policy.base.service.PolicyExportService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("PolicyExportService")
@Transactional(readOnly = true)
public class PolicyExportServiceImpl implements PolicyExportService {

	/** Id of the root folder of the policy tree; top-level imports are placed under it. */
	static final String ROOT_FOLDER_ID = "4E55BB49-2058-4F62-BAFE-0DA31B2A7708";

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
	public List<PDObject> getPoliciesByName(String name, int type, String tenantId) {
		List<PDEntity> entities;
		// Folders are matched by the DAO on type 1. Any other type scans every row of the tenant
		// and keeps the non-folders with exactly that name, so type 2 finds policies of every
		// policy type.
		if (type == 1) {
			entities = policyDao.getByName(name, 1, tenantId);
		} else {
			entities = new ArrayList<PDEntity>();
			for (PDEntity entity : policyDao.getByTenant(tenantId)) {
				if (entity.getType() != 1 && name.equals(entity.getName())) {
					entities.add(entity);
				}
			}
		}
		return buildTrees(entities);
	}

	@Override
	public List<PDObject> getPoliciesByTenant(String tenantId) {
		// Every row of the tenant becomes a top-level entry, so an object inside one of the
		// tenant's folders appears both at the top and inside that folder's subtree.
		return buildTrees(policyDao.getByTenant(tenantId));
	}

	@Override
	public List<PDObject> getRootPolicies() {
		return buildTrees(policyDao.getChildren(ROOT_FOLDER_ID));
	}

	@Override
	public List<PDObject> getPolicyById(String id) {
		List<PDEntity> entities = new ArrayList<PDEntity>();
		PDEntity entity = policyDao.getById(id);
		if (entity != null) {
			entities.add(entity);
		}
		return buildTrees(entities);
	}

	private List<PDObject> buildTrees(List<PDEntity> entities) {
		PolicyBeanBuilderImpl builder = new PolicyBeanBuilderImpl(hostService);
		List<PDObject> result = new ArrayList<PDObject>(entities.size());
		for (PDEntity entity : entities) {
			result.add(buildTree(builder, entity));
		}
		return result;
	}

	/**
	 * The object with its subtree; only folders have children.
	 */
	private PDObject buildTree(PolicyBeanBuilderImpl builder, PDEntity entity) {
		PDObject pdo = builder.buildPolicy(entity);
		// Only folders are descended. getChildren leaves out the folder itself, so a row naming
		// itself as parent is not visited again.
		if (entity.getType() == 1) {
			for (PDEntity child : policyDao.getChildren(entity.getId())) {
				pdo.getChildren().add(buildTree(builder, child));
			}
		}
		return pdo;
	}
}
