// Stand-in for the form-designer shared library: a stored folder, form or component (a row of usm_form_entities).
package com.ca.share.formsdesigner.base.entity;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import com.ca.share.formsdesigner.base.dao.FormDesignerDaoImpl;

public abstract class FDObjectEntity implements java.io.Serializable {
	private static final long serialVersionUID = 1L;
	private Long id;
	private String name;
	private String type;
	private Long parentId;
	/** Ids of the ancestors, e.g. "/1/5/" for an entity under 5 under 1. */
	private String path;
	private Integer position;
	private String tenantId;
	private boolean systemObject;
	private Long systemCompId;
	private String createdBy;
	private Timestamp created;
	private String lastModifiedBy;
	private Timestamp lastModified;
	private transient List<FDObjectEntity> children;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Long getParentId() {
		return parentId;
	}

	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public Integer getPosition() {
		return position;
	}

	public void setPosition(Integer position) {
		this.position = position;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public boolean isSystemObject() {
		return systemObject;
	}

	public void setSystemObject(boolean systemObject) {
		this.systemObject = systemObject;
	}

	public Long getSystemCompId() {
		return systemCompId;
	}

	public void setSystemCompId(Long systemCompId) {
		this.systemCompId = systemCompId;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	public Timestamp getCreated() {
		return created;
	}

	public void setCreated(Timestamp created) {
		this.created = created;
	}

	public String getLastModifiedBy() {
		return lastModifiedBy;
	}

	public void setLastModifiedBy(String lastModifiedBy) {
		this.lastModifiedBy = lastModifiedBy;
	}

	public Timestamp getLastModified() {
		return lastModified;
	}

	public void setLastModified(Timestamp lastModified) {
		this.lastModified = lastModified;
	}

	/** The direct children in position order, read from the database on first use. */
	public List<FDObjectEntity> getChildren() {
		if (children == null) {
			children = id == null ? new ArrayList<FDObjectEntity>() : new FormDesignerDaoImpl().getChildren(id);
		}
		return children;
	}

	/** The path its children carry. */
	public String getChildPath() {
		return (path == null ? "/" : path) + id + "/";
	}
}
