package com.ca.usm.cmdb;

/**
 * The CMDB does not know the CI class a configuration item was to be created with.
 */
public class CMDBCIClassNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public CMDBCIClassNotFoundException(String message) {
		super(message);
	}
}
