/*
 * Carries the five identifiers needed to complete one workflow work item, as an immutable value.
 * Its final fields are set once in the constructor. Because equals and hashCode use the same
 * fields, instances can serve as keys in sets or maps.
 */
package com.ca.usm.billing.ServiceManager;

import java.io.Serializable;

/**
 * A workflow work item to complete once a request pending action is done: the request, the
 * process instance and work item of the workflow, the request item and the pending action type
 * (2, 3 or 4). Two of them are equal when all five values are equal.
 */
public class WorkflowPendingAction implements Serializable {

	/**
	 * Fixed so that serialized instances stay readable after recompiling, as long as the fields
	 * stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private final int requestID;
	private final String processInstanceID;
	private final String workItemID;
	private final int subscriptionDetailID;
	private final int requestPendingActionType;

	public WorkflowPendingAction(int requestID, String processInstanceID, String workItemID, int subscriptionDetailID,
			int requestPendingActionType) {
		this.requestID = requestID;
		this.processInstanceID = processInstanceID;
		this.workItemID = workItemID;
		this.subscriptionDetailID = subscriptionDetailID;
		this.requestPendingActionType = requestPendingActionType;
	}

	public int getRequestID() {
		return requestID;
	}

	public String getProcessInstanceID() {
		return processInstanceID;
	}

	public String getWorkItemID() {
		return workItemID;
	}

	public int getSubscriptionDetailID() {
		return subscriptionDetailID;
	}

	public int getRequestPendingActionType() {
		return requestPendingActionType;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof WorkflowPendingAction)) {
			return false;
		}
		WorkflowPendingAction other = (WorkflowPendingAction) obj;
		// The cheap int comparisons run first. The two strings go through same, so null ids are
		// allowed and two nulls match.
		return requestID == other.requestID && subscriptionDetailID == other.subscriptionDetailID
				&& requestPendingActionType == other.requestPendingActionType
				&& same(processInstanceID, other.processInstanceID) && same(workItemID, other.workItemID);
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int hashCode() {
		// Folds the fields with multiplier 31 in a fixed order, using 0 for a null string. For
		// example, request 1, null ids, detail 2 and type 3 give 1, 31, 961, 29793, then 923586.
		// Int overflow wraps, which is harmless for hashing.
		int h = requestID;
		h = 31 * h + (processInstanceID == null ? 0 : processInstanceID.hashCode());
		h = 31 * h + (workItemID == null ? 0 : workItemID.hashCode());
		h = 31 * h + subscriptionDetailID;
		return 31 * h + requestPendingActionType;
	}

	@Override
	public String toString() {
		return "[requestID:" + requestID + ", processInstanceID:" + processInstanceID + ", workItemID:" + workItemID
				+ ", subscriptionDetailID:" + subscriptionDetailID + ", type:" + requestPendingActionType + "]";
	}
}
