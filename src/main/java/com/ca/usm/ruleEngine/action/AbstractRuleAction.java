package com.ca.usm.ruleEngine.action;

import com.ca.usm.ruleEngine.IRuleEngine;

/**
 * Base of rule actions that take everything they need from the run parameters: the engine and
 * the action properties are not used.
 */
public abstract class AbstractRuleAction implements IRuleAction {

	public void setEngine(IRuleEngine eng) {
	}

	public void setProperty(String name, String value) {
	}
}
