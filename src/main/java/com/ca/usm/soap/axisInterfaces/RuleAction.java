/*
 * Holds one rule action as a JavaBean whose accessors read and write fields directly. The action's
 * definition is an Action object, and a PamAction can be supplied because it extends Action.
 * status starts at 1, timeOut and isSystem at 0, and the String and Action fields at null.
 */
package com.ca.usm.soap.axisInterfaces;

/**
 * 
 * RuleAction defines an action for a rule.
 * 
 *
 */
public class RuleAction {

	private String ruleID;

	private String ruleActionID;

	private String name;

	private String description;

	/**
	 * Because of the initial 1, a new RuleAction reports status 1 even if setStatus is never
	 * called; any int passed to setStatus replaces it.
	 */
	private int status = 1;

	private String actionType;

	private String repeatParameter;

	private String delimiter;

	private int timeOut;

	private int isSystem;

	private Action actionDef;

	// Getters and Setters

	public String getRuleID() {
		return ruleID;
	}

	public void setRuleID(String ruleID) {
		this.ruleID = ruleID;
	}

	public String getRuleActionID() {
		return ruleActionID;
	}

	public void setRuleActionID(String ruleActionID) {
		this.ruleActionID = ruleActionID;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getActionType() {
		return actionType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	public String getRepeatParameter() {
		return repeatParameter;
	}

	public void setRepeatParameter(String repeatParameter) {
		this.repeatParameter = repeatParameter;
	}

	public String getDelimiter() {
		return delimiter;
	}

	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

	public int getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	public Action getActionDef() {
		return actionDef;
	}

	/**
	 * Stores the reference itself, so later changes to the passed Action, such as a PamAction's
	 * srf, show through getActionDef.
	 */
	public void setActionDef(Action actionDef) {
		this.actionDef = actionDef;
	}

	public int getIsSystem() {
		return isSystem;
	}

	public void setIsSystem(int isSystem) {
		this.isSystem = isSystem;
	}
}
