package com.ca.usm.policy.base.actions;

/**
 * One approver of an approval level: a user ("user"), a group ("group") or the requester's
 * manager ("manager"). A bean, because it is stored with the request tracking (XMLEncoder).
 */
public class Approver {

	private String approverId;
	private String approverType;
	private String name;
	/** Manager level for a manager approver: 1 is the direct manager. */
	private int level;
	/** Pending action created for this approver, 0 until assigned. */
	private int pendingActionId;

	public String getApproverId() {
		return approverId;
	}

	public void setApproverId(String approverId) {
		this.approverId = approverId;
	}

	public String getApproverType() {
		return approverType;
	}

	public void setApproverType(String approverType) {
		this.approverType = approverType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getPendingActionId() {
		return pendingActionId;
	}

	public void setPendingActionId(int pendingActionId) {
		this.pendingActionId = pendingActionId;
	}

	@Override
	public String toString() {
		return approverType + ":" + (approverId != null ? approverId : name);
	}
}
