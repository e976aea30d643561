package com.ca.usm.policy.base.service;

import com.ca.share.gxt.common.base.dto.User;

/**
 * Changes to single folders and policies (Spring bean "policyService").
 */
public interface PolicyService {

	/**
	 * Enables (status 0) or disables (status 1) a folder or policy of the tenant or of one of its
	 * descendants.
	 */
	void enablePolicy(User user, String tenantId, String id, boolean enable) throws Exception;

	/**
	 * Removes a policy or an empty folder of the tenant or of one of its descendants. With
	 * checkSystemObject a system object is not removed (SystemObjectException). A policy that
	 * service options still use is not removed.
	 */
	void removeEntity(User user, String tenantId, String id, boolean checkSystemObject) throws Exception;
}
