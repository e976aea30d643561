/*
 * Maps a tenant row by JPA, keyed by tenant_id, and exposes only getters.
 */
package com.ca.usm.base.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A tenant (business unit), row of usm_tenant.
 */
@Entity
@Table(name = "usm_tenant")
public class TenantJpaEntity extends BaseEntity {

	@Id
	@Column(name = "tenant_id")
	private String id;

	@Column(name = "tenant_name")
	private String name;

	/**
	 * Kept as the raw id rather than a mapped link, so finding the parent tenant takes a separate
	 * lookup.
	 */
	@Column(name = "parent_tenant_id")
	private String parentTenantId;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getParentTenantId() {
		return parentTenantId;
	}
}
