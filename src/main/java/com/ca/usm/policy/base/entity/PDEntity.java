/*
 * Maps the columns shared by folders and policies, and keeps beside them a transient tenant object
 * built on demand from the stored tenant id. The setters keep the id and the cached tenant
 * consistent: setTenantId drops the cache, and setTenant writes the id of the given tenant.
 * getTenant therefore either returns the cache or rebuilds it through TenantHelper.
 */
package com.ca.usm.policy.base.entity;

import com.ca.share.gxt.common.base.dto.Tenant;
import com.ca.usm.domain.tenant.service.TenantHelper;

import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;

/**
 * Columns of a row of usm_policy_entities common to folders (type 1) and policies. Status 0 is
 * enabled, 1 disabled. Users are stored by UUID.
 */
@MappedSuperclass
public class PDEntity {

	@Id
	@Column(name = "policy_id")
	private String id;

	@Column(name = "policy_name")
	private String name;

	@Column(name = "policy_description")
	private String description;

	@Column(name = "policy_type")
	private int type;

	@Column(name = "policy_priority")
	private int priority;

	@Column(name = "policy_status")
	private int status;

	@Column(name = "policy_condition")
	private String policyCondition;

	@Column(name = "parent_id")
	private String parentId;

	@Column(name = "tenant_id")
	private String tenantId;

	@Column(name = "system_object")
	private boolean systemObject;

	/**
	 * The creator's UUID as raw bytes. PolicyBeanBuilderImpl turns it into a user and treats null
	 * or empty as no user.
	 */
	@Column(name = "created_by")
	private byte[] createdBy;

	@Column(name = "created_date")
	private Timestamp created;

	@Column(name = "last_mod_by")
	private byte[] lastModifiedBy;

	@Column(name = "last_mod_date")
	private Timestamp lastModified;

	/**
	 * Not stored; a cache for getTenant, filled on the first call and cleared by setTenantId.
	 */
	@Transient
	private Tenant tenant;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getPolicyCondition() {
		return policyCondition;
	}

	public void setPolicyCondition(String policyCondition) {
		this.policyCondition = policyCondition;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getTenantId() {
		return tenantId;
	}

	/**
	 * Also drops the tenant looked up for the previous id.
	 */
	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
		this.tenant = null;
	}

	public boolean isSystemObject() {
		return systemObject;
	}

	public void setSystemObject(boolean systemObject) {
		this.systemObject = systemObject;
	}

	public byte[] getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(byte[] createdBy) {
		this.createdBy = createdBy;
	}

	public Timestamp getCreated() {
		return created;
	}

	public void setCreated(Timestamp created) {
		this.created = created;
	}

	public byte[] getLastModifiedBy() {
		return lastModifiedBy;
	}

	public void setLastModifiedBy(byte[] lastModifiedBy) {
		this.lastModifiedBy = lastModifiedBy;
	}

	public Timestamp getLastModified() {
		return lastModified;
	}

	public void setLastModified(Timestamp lastModified) {
		this.lastModified = lastModified;
	}

	/**
	 * The owning tenant (id, name and path "/id1/id2/"), looked up by tenant id on first use.
	 */
	public Tenant getTenant() {
		// The lookup runs only while nothing is cached. When TenantHelper finds no tenant the
		// field stays null, so the next call looks it up again.
		if (tenant == null && tenantId != null) {
			com.ca.usm.common.Tenant t = TenantHelper.getTenant(tenantId);
			if (t != null) {
				// Copies id, name and path from the common tenant into the dto type that the rest
				// of the module uses. The path is what PolicyServiceImpl splits to check tenant
				// access.
				Tenant dto = new Tenant();
				dto.setId(t.getTenantID());
				dto.setName(t.getTenantName());
				dto.setPath(t.getPath());
				tenant = dto;
			}
		}
		return tenant;
	}

	/**
	 * Sets the tenant and its id.
	 */
	public void setTenant(Tenant tenant) {
		this.tenant = tenant;
		// A null tenant clears the id too, so a later getTenant has nothing to look up and returns
		// null.
		this.tenantId = tenant == null ? null : tenant.getId();
	}
}
