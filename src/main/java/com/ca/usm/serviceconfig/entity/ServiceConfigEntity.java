/*
 * Maps one usm_serviceconfig row to a JPA entity that has plain getters and setters and no logic
 * of its own. The DAO's native update and query match on the same subscription_detail_id column
 * that this entity uses for its join. Changing that mapping therefore affects both of them.
 */
package com.ca.usm.serviceconfig.entity;

import com.ca.usm.subscription.entity.SubscriptionDetailEntity;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Service configuration row of usm_serviceconfig, linked one-to-one to its subscription detail.
 */
@Entity
@Table(name = "usm_serviceconfig")
public class ServiceConfigEntity implements Serializable {

	/**
	 * No generator is declared, so a row can be persisted only after setId supplies this value.
	 */
	@Id
	@Column(name = "serviceconfig_id", nullable = false)
	private String id;

	/**
	 * TemporalType.DATE maps only the calendar date, so any time of day in the Date set here is
	 * not kept when the row is stored.
	 */
	@Column(name = "time_stamp")
	@Temporal(TemporalType.DATE)
	private Date timeStamp;

	@Column(name = "partition_id")
	private String partitionId;

	/**
	 * Numeric columns are held as primitives, so each of them starts at 0 in a new entity until it
	 * is set.
	 */
	@Column(name = "sla_engine_id")
	private int slaEngineId;

	@Column(name = "sla_instance_id")
	private int slaInstanceId;

	@Column(name = "metric_instance_id")
	private int metricInstanceId;

	@Column(name = "schema_id")
	private int schemaId;

	@Column(name = "schema_instance_id")
	private String schemaInstanceId;

	@Column(name = "contract_id")
	private int contractId;

	@Column(name = "requestor")
	private String requestor;

	/**
	 * The DAO's native update writes 1 into this column directly, so an entity already loaded
	 * keeps its old value here.
	 */
	@Column(name = "status")
	private int status;

	@Column(name = "slo_instance_id")
	private int sloInstanceId;

	@Column(name = "account_id")
	private String accountId;

	@Column(name = "metric_category_id")
	private int metricCategoryId;

	@Column(name = "comments")
	private String comments;

	/**
	 * This is the owning side of the one-to-one: this table's subscription_detail_id column holds
	 * the id of the linked subscription detail row.
	 */
	@OneToOne
	@JoinColumn(name = "subscription_detail_id", referencedColumnName = "id")
	private SubscriptionDetailEntity subscriptiondetail;

	/**
	 * JPA creates the entity through this no-argument constructor when it loads rows.
	 */
	public ServiceConfigEntity() {

	}

	public SubscriptionDetailEntity getSubscriptiondetail() {
		return this.subscriptiondetail;
	}

	/**
	 * Only the field changes here; the join column is written when the persistence context
	 * flushes.
	 */
	public void setSubscriptiondetail(SubscriptionDetailEntity subscriptiondetail) {
		this.subscriptiondetail = subscriptiondetail;
	}

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Date getTimeStamp() {
		return this.timeStamp;
	}

	public void setTimeStamp(Date timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getPartitionId() {
		return this.partitionId;
	}

	public void setPartitionId(String partitionId) {
		this.partitionId = partitionId;
	}

	public int getSlaEngineId() {
		return this.slaEngineId;
	}

	public void setSlaEngineId(int slaEngineId) {
		this.slaEngineId = slaEngineId;
	}

	public int getSlaInstanceId() {
		return this.slaInstanceId;
	}

	public void setSlaInstanceId(int slaInstanceId) {
		this.slaInstanceId = slaInstanceId;
	}

	public int getMetricInstanceId() {
		return this.metricInstanceId;
	}

	public void setMetricInstanceId(int metricInstanceId) {
		this.metricInstanceId = metricInstanceId;
	}

	public int getSchemaId() {
		return this.schemaId;
	}

	public void setSchemaId(int schemaId) {
		this.schemaId = schemaId;
	}

	public String getSchemaInstanceId() {
		return this.schemaInstanceId;
	}

	public void setSchemaInstanceId(String schemaInstanceId) {
		this.schemaInstanceId = schemaInstanceId;
	}

	public int getContractId() {
		return this.contractId;
	}

	public void setContractId(int contractId) {
		this.contractId = contractId;
	}

	public String getRequestor() {
		return this.requestor;
	}

	public void setRequestor(String requestor) {
		this.requestor = requestor;
	}

	public int getStatus() {
		return this.status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getSloInstanceId() {
		return this.sloInstanceId;
	}

	public void setSloInstanceId(int sloInstanceId) {
		this.sloInstanceId = sloInstanceId;
	}

	public String getAccountId() {
		return this.accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public int getMetricCategoryId() {
		return this.metricCategoryId;
	}

	public void setMetricCategoryId(int metricCategoryId) {
		this.metricCategoryId = metricCategoryId;
	}

	/**
	 * Returns the same reference as getSubscriptiondetail.
	 */
	public SubscriptionDetailEntity getSubscriptionDetails() {
		// There is no matching setter, so setSubscriptiondetail changes the value that both
		// getters return.
		return this.subscriptiondetail;
	}

	public String getComments() {
		return this.comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	/**
	 * A fixed value keeps serialized instances readable across rebuilds as long as the field
	 * layout stays compatible.
	 */
	static final long serialVersionUID = 647762694820046144L;
}
