// Stand-in for the form-designer shared library: a folder, form or form component as shown to the client.
package com.ca.share.formsdesigner.base.dto;

import java.util.ArrayList;
import java.util.List;

import com.ca.share.gxt.common.base.dto.Tenant;
import com.ca.share.gxt.common.base.dto.User;

public abstract class FDObject implements java.io.Serializable {
	private static final long serialVersionUID = 1L;
	private Long id;
	private String name;
	private Tenant tenant;
	private User createdBy;
	private String created;
	private User lastModifiedBy;
	private String lastModified;
	private Long systemCompId;
	private boolean systemObject;
	private transient FDObject parent;
	private Long parentId;
	private String path;
	private Integer position;
	private List<FDObject> children = new ArrayList<FDObject>();
	private boolean used;
	private boolean childrenLoaded;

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

	public Tenant getTenant() {
		return tenant;
	}

	public void setTenant(Tenant tenant) {
		this.tenant = tenant;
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

	public Long getSystemCompId() {
		return systemCompId;
	}

	public void setSystemCompId(Long systemCompId) {
		this.systemCompId = systemCompId;
	}

	public boolean isSystemObject() {
		return systemObject;
	}

	public void setSystemObject(boolean systemObject) {
		this.systemObject = systemObject;
	}

	public FDObject getParent() {
		return parent;
	}

	public void setParent(FDObject parent) {
		this.parent = parent;
		if (parent != null) {
			this.parentId = parent.getId();
		}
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

	public List<FDObject> getChildren() {
		return children;
	}

	public void setChildren(List<FDObject> children) {
		this.children = children;
	}

	public boolean isUsed() {
		return used;
	}

	public void setUsed(boolean used) {
		this.used = used;
	}

	public boolean isChildrenLoaded() {
		return childrenLoaded;
	}

	public void setChildrenLoaded(boolean childrenLoaded) {
		this.childrenLoaded = childrenLoaded;
	}
}
