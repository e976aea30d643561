package com.ca.usm.policy.base.actions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Result of executing a policy action: the approvers to assign.
 */
public class PolicyActionResult {

	private List<Approver> assigneeList = new ArrayList<Approver>();

	/**
	 * The list itself, so callers may drop approvers that could not be assigned.
	 */
	public List<Approver> getAssigneeList() {
		return assigneeList;
	}

	protected void setAssigneeList(List<Approver> assigneeList) {
		this.assigneeList = assigneeList;
	}

	/**
	 * The map stored as the policy execution context of the request item: the given entries, with
	 * numbers turned into strings (the readers parse "levelNo", "maxLevelNo", "statusUponAssignment"
	 * and "completionStatus" from strings).
	 */
	public Map<String, Object> getResultMap(Map<String, Object> resultInfo) {
		Map<String, Object> result = new HashMap<String, Object>();
		for (Map.Entry<String, Object> e : resultInfo.entrySet()) {
			Object value = e.getValue();
			if (value instanceof Number) {
				value = String.valueOf(value);
			}
			result.put(e.getKey(), value);
		}
		return result;
	}
}
