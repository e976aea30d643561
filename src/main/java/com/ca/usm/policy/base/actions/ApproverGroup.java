package com.ca.usm.policy.base.actions;

import java.util.ArrayList;
import java.util.List;

/**
 * Approvers of one level that complete together. Requirement 1: every approver must approve,
 * 2: one approval completes the group. Operation 1 (AND): the level also needs the other groups;
 * 2 (OR): completing this group completes the other groups of the same operation.
 */
public class ApproverGroup {

	private int requirement;
	private int operation;
	private List<Approver> approvers = new ArrayList<Approver>();

	public int getRequirement() {
		return requirement;
	}

	public void setRequirement(int requirement) {
		this.requirement = requirement;
	}

	public int getOperation() {
		return operation;
	}

	public void setOperation(int operation) {
		this.operation = operation;
	}

	public List<Approver> getApprovers() {
		return approvers;
	}

	public void setApprovers(List<Approver> approvers) {
		this.approvers = approvers;
	}
}
