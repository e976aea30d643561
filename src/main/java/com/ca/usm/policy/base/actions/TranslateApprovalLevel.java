/*
 * Builds new policy beans level by level, group by group and approver by approver, keeping the
 * plugin's order at every depth and copying each value rather than reusing the plugin's objects.
 */
package com.ca.usm.policy.base.actions;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the approval levels a plugin returns into policy approval levels, numbered from 1 in list
 * order.
 */
public class TranslateApprovalLevel {

	public List<ApprovalLevel> translateApprovalLevels(List<com.ca.usm.plugins.apis.policies.ApprovalLevel> pluginLevels) {
		List<ApprovalLevel> levels = new ArrayList<ApprovalLevel>();
		int levelNo = 1;
		for (com.ca.usm.plugins.apis.policies.ApprovalLevel pluginLevel : pluginLevels) {
			ApprovalLevel level = new ApprovalLevel();
			// The number comes from list position, not from the plugin, so three plugin levels
			// become levels 1, 2 and 3.
			level.setLevel(levelNo++);
			// A null group or approver list leaves the copy's list empty, because the new bean
			// starts with an empty ArrayList.
			if (pluginLevel.getApproverGroups() != null) {
				for (com.ca.usm.plugins.apis.policies.ApproverGroup pluginGroup : pluginLevel.getApproverGroups()) {
					ApproverGroup group = new ApproverGroup();
					group.setRequirement(pluginGroup.getRequirement());
					group.setOperation(pluginGroup.getOperation());
					if (pluginGroup.getApprovers() != null) {
						for (com.ca.usm.plugins.apis.policies.Approver pluginApprover : pluginGroup.getApprovers()) {
							Approver approver = new Approver();
							approver.setApproverType(pluginApprover.getApproverType());
							approver.setApproverId(pluginApprover.getApproverId());
							approver.setName(pluginApprover.getName());
							approver.setLevel(pluginApprover.getLevel());
							group.getApprovers().add(approver);
						}
					}
					level.getApproverGroups().add(group);
				}
			}
			levels.add(level);
		}
		return levels;
	}
}
