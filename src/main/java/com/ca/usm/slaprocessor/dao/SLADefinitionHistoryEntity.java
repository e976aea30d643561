/*
 * JPA entity for the table usm_offering_sla_history. Each row records one version of an SLA
 * definition: its status, its created, effective and closed dates, a version comment and a user
 * id. It also holds a lazily loaded collection of link-history entities, which refer back to it
 * through their history field. Persist and merge on this entity cascade to that collection.
 */
package com.ca.usm.slaprocessor.dao;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "usm_offering_sla_history")
public class SLADefinitionHistoryEntity implements Serializable {

	/**
	 * The collection starts as an empty LinkedList, so getSlaDefinitions on a new instance returns
	 * an empty collection rather than null until the setter replaces it.
	 */
	public SLADefinitionHistoryEntity() {
		super();
		this.slaDefinitions = new LinkedList<SLALinkDefitionHistoryEntity>();
	}

	/**
	 * Replaces the reference outright; passing null makes getSlaDefinitions return null.
	 */
	public void setSlaDefinitions(Collection<SLALinkDefitionHistoryEntity> slaDefinitions) {
		this.slaDefinitions = slaDefinitions;
	}
	
	public Collection<SLALinkDefitionHistoryEntity> getSlaDefinitions() {
		return this.slaDefinitions;
	}
	
	/**
	 * @param sla_definition_status
	 *            the sla_definition_status to set
	 */
	public void setSLADefintionStatus(int sla_definition_status) {
		this.sla_definition_status = sla_definition_status;
	}

	/**
	 * @return the sla_definition_status
	 */
	public int getSLADefintionStatus() {
		return this.sla_definition_status;
	}

	/**
	 * @param created_date
	 *            the created_date to set
	 */
	public void setCreatedDate(Date created_date) {
		this.created_date = created_date;
	}

	/**
	 * @return the created_date
	 */
	public Date getCreatedDate() {
		return this.created_date;
	}

	/**
	 * @param effective_date
	 *            the effective_date to set
	 */
	public void setEffectiveDate(Date effective_date) {
		this.effective_date = effective_date;
	}

	/**
	 * @return the effective_date
	 */
	public Date getEffectiveDate() {
		return this.effective_date;
	}

	/**
	 * @param closed_date
	 *            the closed_date to set
	 */
	public void setClosedDate(Date closed_date) {
		this.closed_date = closed_date;
	}

	/**
	 * @return the closed_date
	 */
	public Date getClosedDate() {
		return this.closed_date;
	}

	/**
	 * @param description
	 *            the description to set
	 */
	public void setSLAVersionDescription(String description) {
		// The description is stored in the sla_version_comment column.
		this.sla_version_comment = description;
	}

	/**
	 * @return the description
	 */
	public String getSLAVersionDescription() {
		return this.sla_version_comment;
	}

	/**
	 * @param modified_user_id
	 *            the modified_user_id to set
	 */
	public void setModifiedUserId(String modified_user_id) {
		// The modified user id is stored in the user_id column.
		this.user_id = modified_user_id;
	}

	/**
	 * @return the modified_user_id
	 */
	public String getModifiedUserId() {
		return this.user_id;
	}

	public void setSlaHistoryId(String SlaHistoryId) {
		this.sla_history_id = SlaHistoryId;
	}

	public String getSlaHistoryId() {
		return this.sla_history_id;
	}

	/**
	 * A fixed serialVersionUID keeps serialized instances compatible while the class shape stays
	 * the same.
	 */
	static final long serialVersionUID = -4578863285968259781L;

	/**
	 * The string key is filled by the generator named "system-uuid" and must not be null;
	 * setSlaHistoryId can also set it directly.
	 */
	@Id
	@Column(name = "sla_history_id", nullable = false)
	@GeneratedValue(generator = "system-uuid")
	private String sla_history_id;

	@Column(name = "sla_definition_status", nullable = false)
	private int sla_definition_status;

	/**
	 * TemporalType.DATE keeps only the calendar date, so any time of day is lost when stored. The
	 * column is non-nullable, so it must be set before persisting.
	 */
	@Column(name = "created_date", nullable = false)
	@Temporal(TemporalType.DATE)
	private Date created_date;

	@Column(name = "effective_date")
	@Temporal(TemporalType.DATE)
	private Date effective_date;

	@Column(name = "closed_date")
	@Temporal(TemporalType.DATE)
	private Date closed_date;

	@Column(name = "sla_version_comment")
	private String sla_version_comment;

	@Column(name = "user_id")
	private String user_id;
	
	/**
	 * Because of mappedBy, the history field of each link entity owns the relation, so adding to
	 * this collection alone does not link a row. Remove is not cascaded, only persist and merge.
	 */
	@OneToMany(mappedBy="history", fetch = FetchType.LAZY, cascade = {
			CascadeType.MERGE, CascadeType.PERSIST })
	Collection<SLALinkDefitionHistoryEntity> slaDefinitions;
}
