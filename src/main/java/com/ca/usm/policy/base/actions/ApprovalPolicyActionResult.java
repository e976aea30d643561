package com.ca.usm.policy.base.actions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Result of an approval action for one level: the level and its approvers. The stored result map
 * carries the level under "level", which pending-action completion and tracking read back.
 */
public class ApprovalPolicyActionResult extends PolicyActionResult {

	private ApprovalLevel level;

	public ApprovalPolicyActionResult() {
	}

	/**
	 * Assignees are the approvers of all groups of the level, in group order; they are the same
	 * objects as in the level, so pending action ids set on them are stored with the level.
	 */
	public ApprovalPolicyActionResult(ApprovalLevel level) {
		this.level = level;
		List<Approver> assignees = new ArrayList<Approver>();
		if (level != null && level.getApproverGroups() != null) {
			for (ApproverGroup group : level.getApproverGroups()) {
				if (group.getApprovers() != null) {
					assignees.addAll(group.getApprovers());
				}
			}
		}
		setAssigneeList(assignees);
	}

	@Override
	public Map<String, Object> getResultMap(Map<String, Object> resultInfo) {
		Map<String, Object> result = super.getResultMap(resultInfo);
		if (level != null) {
			result.put("level", level);
		}
		return result;
	}
}
