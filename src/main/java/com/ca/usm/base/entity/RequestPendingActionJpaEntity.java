package com.ca.usm.base.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A pending action (approval or task) of a request, row of usm_request_pending_action. Status 1
 * is open, 5 taken/reassigned.
 */
@Entity
@Table(name = "usm_request_pending_action")
public class RequestPendingActionJpaEntity extends BaseEntity {

	@Id
	@Column(name = "request_pending_action_id")
	private int id;

	@Column(name = "request_id")
	private int requestId;

	@Column(name = "status")
	private int status;

	@Column(name = "user_id")
	private String userId;

	@Column(name = "group_id")
	private String groupId;

	@Column(name = "is_group")
	private int isGroup;

	@Column(name = "description")
	private String description;

	public String getUserId() {
		return userId;
	}
}
