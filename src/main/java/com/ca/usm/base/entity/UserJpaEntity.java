/*
 * Maps a contact row by JPA, keyed by the raw bytes of contact_uuid; RequestJpaEntity joins its
 * two user links to it through that column.
 */
package com.ca.usm.base.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A user (contact), row of ca_contact, keyed by its UUID.
 */
@Entity
@Table(name = "ca_contact")
public class UserJpaEntity extends BaseEntity {

	/**
	 * Java compares arrays by identity, so compare UUIDs with Arrays.equals. getUserUUID returns
	 * this same array, so changing its contents changes the entity.
	 */
	@Id
	@Column(name = "contact_uuid")
	private byte[] userUUID;

	@Column(name = "userid")
	private String userId;

	@Column(name = "first_name")
	private String firstName;

	@Column(name = "middle_name")
	private String middleName;

	@Column(name = "last_name")
	private String lastName;

	public byte[] getUserUUID() {
		return userUUID;
	}

	public String getUserId() {
		return userId;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getMiddleName() {
		return middleName;
	}

	public String getLastName() {
		return lastName;
	}
}
