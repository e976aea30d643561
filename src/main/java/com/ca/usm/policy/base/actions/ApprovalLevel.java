package com.ca.usm.policy.base.actions;

import java.util.ArrayList;
import java.util.List;

/**
 * One level of an approval policy (level 1 is approved first). A bean, because the level being
 * approved is stored with the request tracking (XMLEncoder).
 */
public class ApprovalLevel {

	private int level;
	private List<ApproverGroup> approverGroups = new ArrayList<ApproverGroup>();

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public List<ApproverGroup> getApproverGroups() {
		return approverGroups;
	}

	public void setApproverGroups(List<ApproverGroup> approverGroups) {
		this.approverGroups = approverGroups;
	}
}
