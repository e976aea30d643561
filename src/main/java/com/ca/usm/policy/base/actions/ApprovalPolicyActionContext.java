package com.ca.usm.policy.base.actions;

/**
 * Input of PolicyAction.execute: the approval level to assign.
 */
public class ApprovalPolicyActionContext {

	private int levelNumber = 1;

	public int getLevelNumber() {
		return levelNumber;
	}

	public void setLevelNumber(int levelNumber) {
		this.levelNumber = levelNumber;
	}
}
