/*
 * Maps a request row by JPA. Scalar columns become plain fields, and the four date columns are
 * read as full timestamps. Five many-to-one links resolve the requesting user, the requested-for
 * user, the tenant and the two accounts. Every link is marked neither insertable nor updatable, so
 * saving this entity never writes those join columns, and each link loads lazily on first access.
 * Only getters are exposed.
 */
package com.ca.usm.base.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A request, row of usm_request; the dates are stored in GMT. The users, accounts and tenant are
 * read only (the request is written through billing.ServiceManager.Request).
 */
@Entity
@Table(name = "usm_request")
public class RequestJpaEntity extends BaseEntity {

	@Id
	@Column(name = "request_id")
	private int id;

	@Column(name = "name")
	private String name;

	@Column(name = "status")
	private int status;

	@Column(name = "priority")
	private int priority;

	/**
	 * TIMESTAMP keeps both the date and the time of day; DATE would drop the time part.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "created_date")
	private Date createdDate;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "modified_date")
	private Date modifiedDate;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "completion_date")
	private Date completionDate;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "desired_date")
	private Date desiredDate;

	/**
	 * Joins on the contact's UUID, matching the byte-array key of UserJpaEntity. Because the link
	 * is lazy, the user is fetched only when the getter's result is first used, which needs the
	 * persistence context that loaded the request.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "req_by_uuid", referencedColumnName = "contact_uuid", insertable = false, updatable = false)
	private UserJpaEntity requestByUser;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "req_for_uuid", referencedColumnName = "contact_uuid", insertable = false, updatable = false)
	private UserJpaEntity requestForUser;

	/**
	 * The domain column holds a tenant id, which this link resolves to the TenantJpaEntity with
	 * that tenant_id.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "domain", referencedColumnName = "tenant_id", insertable = false, updatable = false)
	private TenantJpaEntity domain;

	/**
	 * Both account links point at the same account table and differ only in their join column, so
	 * exchanging req_by_account_id and req_for_account_id would silently swap the two accounts.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "req_by_account_id", referencedColumnName = "account_id", insertable = false, updatable = false)
	private AccountJpaEntity requestedByAccount;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "req_for_account_id", referencedColumnName = "account_id", insertable = false, updatable = false)
	private AccountJpaEntity requestedForAccount;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getStatus() {
		return status;
	}

	public int getPriority() {
		return priority;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public Date getModifiedDate() {
		return modifiedDate;
	}

	public Date getCompletionDate() {
		return completionDate;
	}

	public Date getDesiredDate() {
		return desiredDate;
	}

	public UserJpaEntity getRequestByUser() {
		return requestByUser;
	}

	public UserJpaEntity getRequestForUser() {
		return requestForUser;
	}

	public TenantJpaEntity getDomain() {
		return domain;
	}

	public AccountJpaEntity getRequestedByAccount() {
		return requestedByAccount;
	}

	public AccountJpaEntity getRequestedForAccount() {
		return requestedForAccount;
	}
}
