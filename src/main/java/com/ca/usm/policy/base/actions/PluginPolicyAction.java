package com.ca.usm.policy.base.actions;

/**
 * Approval action whose levels come from an AssignmentPolicyPlugin. pluginVars is a script
 * expression evaluated against the request (like the policy condition) to an object whose
 * members become the plugin's inputs. The levels are set after the plugin has run.
 */
public class PluginPolicyAction extends PolicyAction {

	private String pluginId;
	private String pluginVars;

	public String getPluginId() {
		return pluginId;
	}

	public void setPluginId(String pluginId) {
		this.pluginId = pluginId;
	}

	public String getPluginVars() {
		return pluginVars;
	}

	public void setPluginVars(String pluginVars) {
		this.pluginVars = pluginVars;
	}
}
