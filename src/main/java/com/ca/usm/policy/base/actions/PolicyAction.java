package com.ca.usm.policy.base.actions;

import java.util.ArrayList;
import java.util.List;

/**
 * Action of an approval policy: the approval levels to assign when the policy matches.
 */
public class PolicyAction {

	private List<ApprovalLevel> approvalLevels = new ArrayList<ApprovalLevel>();

	public List<ApprovalLevel> getApprovalLevels() {
		return approvalLevels;
	}

	public void setApprovalLevels(List<ApprovalLevel> approvalLevels) {
		this.approvalLevels = approvalLevels;
	}

	/**
	 * Returns the approvers of the level numbered context.getLevelNumber(); no assignees when the
	 * policy has no such level.
	 */
	public PolicyActionResult execute(ApprovalPolicyActionContext context) {
		if (approvalLevels != null) {
			for (ApprovalLevel level : approvalLevels) {
				if (level.getLevel() == context.getLevelNumber()) {
					return new ApprovalPolicyActionResult(level);
				}
			}
		}
		return new ApprovalPolicyActionResult();
	}
}
