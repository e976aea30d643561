package com.ca.usm.billing.ServiceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * What RequestPendingActionManager.completeAction decided: the pending actions to complete and the
 * workflow instances whose status to update. Both lists start empty.
 */
public class PendingActionCompletionResult {

	private List<Integer> pendingActionsToComplete = new ArrayList<Integer>();
	private List<Integer> instancesToUpdate = new ArrayList<Integer>();

	public List<Integer> getPendingActionsToComplete() {
		return pendingActionsToComplete;
	}

	public void setPendingActionsToComplete(List<Integer> pendingActionsToComplete) {
		this.pendingActionsToComplete = pendingActionsToComplete;
	}

	public List<Integer> getInstancesToUpdate() {
		return instancesToUpdate;
	}

	public void setInstancesToUpdate(List<Integer> instancesToUpdate) {
		this.instancesToUpdate = instancesToUpdate;
	}
}
