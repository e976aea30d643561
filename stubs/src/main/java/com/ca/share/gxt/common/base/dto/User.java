// Stand-in for the shared web-UI library: a user reference (id, names, UUID).
package com.ca.share.gxt.common.base.dto;

public class User implements java.io.Serializable {
	private static final long serialVersionUID = 1L;
	private String userId;
	private String firstName;
	private String middleName;
	private String lastName;
	private byte[] userUUID;
	private String UUIDAsString;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getMiddleName() {
		return middleName;
	}

	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public byte[] getUserUUID() {
		return userUUID;
	}

	/** Takes the raw UUID bytes; callers hand it over as Object or byte[]. */
	public void setUserUUID(Object userUUID) {
		this.userUUID = (byte[]) userUUID;
	}

	public String getUUIDAsString() {
		return UUIDAsString;
	}

	public void setUUIDAsString(String uuid) {
		this.UUIDAsString = uuid;
	}

	/** The user as the views show it: the user id. */
	@Override
	public String toString() {
		return userId;
	}
}
