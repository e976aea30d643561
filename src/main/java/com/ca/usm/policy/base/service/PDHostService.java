package com.ca.usm.policy.base.service;

import com.ca.share.gxt.common.base.dto.User;

/**
 * What the policy module needs from the application that hosts it.
 */
public interface PDHostService {

	/**
	 * The user with this UUID; a blank user when there is none.
	 */
	User getUser(byte[] uuid);

	/**
	 * True when other objects (service options) use the policy, so it must not be removed.
	 */
	Boolean getPolicyDependencies(String policyId);
}
