/*
 * Bundles the common database, the billing database, the logged-in user and a tenant id into one
 * object. ContentPackManager passes that object to each handler call. Values are set once in the
 * constructor and read through getters, though the package-private fields stay writable within the
 * package.
 */
package com.ca.usm.contentpack;

import com.ca.usm.billing.BillingDB;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.user.LoggedInUser;

/**
 * Describes data needed to perform an action on a content pack object
 */
public class CPUpdateActionContext {

	CommonDB commonDb;

	BillingDB billingDb;

	LoggedInUser user;

	/**
	 * Tenant id as resolved by the caller; ContentPackManager's pack-level methods swap a matching
	 * login domain for its tenant_id before building the context.
	 */
	String tenantId;

	public CPUpdateActionContext(CommonDB commonDb, BillingDB billingDb, LoggedInUser user, String tenantId) {
		this.commonDb = commonDb;
		this.billingDb = billingDb;
		this.user = user;
		this.tenantId = tenantId;
	}

	public CommonDB getCommonDb() {
		return commonDb;
	}

	public BillingDB getBillingDb() {
		return billingDb;
	}

	public LoggedInUser getUser() {
		return user;
	}

	public String getTenantId() {
		return tenantId;
	}

}
