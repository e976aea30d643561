package com.ca.usm.policy.base.dto;

import com.ca.share.gxt.common.base.dto.Tenant;
import com.ca.share.gxt.common.base.dto.User;
import com.ca.usm.policy.base.actions.PolicyAction;
import com.ca.usm.policy.base.entity.PolicyApprovalEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the policy tree as the designer, the evaluation and import/export see it: a folder
 * (type 1) or a policy. Dates are timestamp strings (java.sql.Timestamp format).
 */
public abstract class PDObject {

	private String id;
	private String name;
	private String description;
	private int type;
	private int priority;
	private int status;
	private String policyCondition;
	private boolean systemObject;
	private Tenant tenant;
	private PDObject parent;
	private List<PDObject> children = new ArrayList<PDObject>();
	private User createdBy;
	private String created;
	private User lastModifiedBy;
	private String lastModified;
	private PolicyAction policyActionObject;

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

	/**
	 * 0 enabled, 1 disabled.
	 */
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

	public boolean isSystemObject() {
		return systemObject;
	}

	public void setSystemObject(boolean systemObject) {
		this.systemObject = systemObject;
	}

	public Tenant getTenant() {
		return tenant;
	}

	public void setTenant(Tenant tenant) {
		this.tenant = tenant;
	}

	/**
	 * The parent folder; only its id is filled. The root folder is its own parent.
	 */
	public PDObject getParent() {
		return parent;
	}

	public void setParent(PDObject parent) {
		this.parent = parent;
	}

	/**
	 * Children of a folder; filled by the export service, empty otherwise.
	 */
	public List<PDObject> getChildren() {
		return children;
	}

	public User getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(User createdBy) {
		this.createdBy = createdBy;
	}

	public String getCreated() {
		return created;
	}

	public void setCreated(String created) {
		this.created = created;
	}

	public User getLastModifiedBy() {
		return lastModifiedBy;
	}

	public void setLastModifiedBy(User lastModifiedBy) {
		this.lastModifiedBy = lastModifiedBy;
	}

	public String getLastModified() {
		return lastModified;
	}

	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}

	public PolicyAction getPolicyActionObject() {
		return policyActionObject;
	}

	public void setPolicyActionObject(PolicyAction policyActionObject) {
		this.policyActionObject = policyActionObject;
	}

	/**
	 * The action in its stored text form, null when there is none.
	 */
	public String getPolicyActionStr() {
		return new PolicyApprovalEntity().convertPolicyActionObjToPolicyActionStr(policyActionObject);
	}
}
