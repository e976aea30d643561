package com.ca.usm.policy;

import com.ca.usm.policy.base.dto.PDObject;

import java.util.HashMap;
import java.util.Map;

/**
 * One matched policy. The plugin variables map starts empty, so executePlugin gets an empty map
 * rather than null unless it is set.
 */
public class PolicyMatchResult {
	/**
	 * pdObject = PDObject containing the Policy Matched
	 * pluginVariablesMap = n/a or Plugin Parameters(Object) mapped against their names(String)
	 */
	PDObject pdObject = null;
	Map <String,Object> pluginVariablesMap = new HashMap<String, Object>();
	public PDObject getPdObject() {
		return pdObject;
	}
	
	public void setPdObject(PDObject pdObject) {
		this.pdObject = pdObject;
	}
	public Map<String, Object> getPluginVariablesMap() {
		return pluginVariablesMap;
	}
	public void setPluginVariablesMap(Map<String, Object> pluginVariablesMap) {
		this.pluginVariablesMap = pluginVariablesMap;
	}
	
	
}
