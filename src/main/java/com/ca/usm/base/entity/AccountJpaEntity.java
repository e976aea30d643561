/*
 * Maps an account row by JPA, keyed by account_id. It has getters only, so its values are exactly
 * those the persistence provider loads.
 */
package com.ca.usm.base.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * An account, row of usm_account.
 */
@Entity
@Table(name = "usm_account")
public class AccountJpaEntity extends BaseEntity {

	@Id
	@Column(name = "account_id")
	private String id;

	@Column(name = "name")
	private String name;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
