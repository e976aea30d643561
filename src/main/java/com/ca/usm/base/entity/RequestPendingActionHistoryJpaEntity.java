package com.ca.usm.base.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A change of a request pending action (taken, delegated, returned), row of
 * usm_request_pending_act_hist: the action changed and, on reassignment, the action created for
 * the new assignee.
 */
@Entity
@Table(name = "usm_request_pending_act_hist")
public class RequestPendingActionHistoryJpaEntity extends BaseEntity {

	@Id
	@Column(name = "req_pend_act_hist_id")
	private int id;

	@Column(name = "action_type")
	private int actionType;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "req_pend_act_id")
	private RequestPendingActionJpaEntity reqPendAction;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "reassigned_req_pend_act_id")
	private RequestPendingActionJpaEntity reassignedReqPendAction;

	public RequestPendingActionJpaEntity getReqPendAction() {
		return reqPendAction;
	}

	public RequestPendingActionJpaEntity getReassignedReqPendAction() {
		return reassignedReqPendAction;
	}
}
