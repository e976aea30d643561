// Stand-in for the shared web-UI library: an object of that name already exists.
package com.ca.share.gxt.common.base.exception;

public class DuplicateObjectException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final String entityName;

	public DuplicateObjectException(String entityName) {
		super("Object already exists: " + entityName);
		this.entityName = entityName;
	}

	public String getEntityName() {
		return entityName;
	}
}
