/*
 * Adds the action column to the shared policy columns and converts between its JSON text and
 * PolicyAction objects. The two conversion methods mirror each other: text written by
 * convertPolicyActionObjToPolicyActionStr reads back to the same levels, groups and approvers.
 * Neither method touches the entity's own fields, so PDObject calls them on a throwaway instance
 * and PolicyBeanBuilderImpl calls them on a loaded one.
 */
package com.ca.usm.policy.base.entity;

import com.ca.usm.policy.base.actions.ApprovalLevel;
import com.ca.usm.policy.base.actions.Approver;
import com.ca.usm.policy.base.actions.ApproverGroup;
import com.ca.usm.policy.base.actions.PluginPolicyAction;
import com.ca.usm.policy.base.actions.PolicyAction;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A row of usm_policy_entities with its action. Folders are read through this entity too and have
 * no action. The action is stored as JSON text:
 * {"type":"approval","levels":[{"level":1,"groups":[{"requirement":1,"operation":1,
 * "approvers":[{"type":"user","id":"jdoe","name":"","level":0}]}]}]} or
 * {"type":"plugin","pluginId":"...","pluginVars":"..."}.
 */
@Entity(name = "PolicyApprovalEntity")
@Table(name = "usm_policy_entities")
public class PolicyApprovalEntity extends PDEntity {

	/**
	 * Values of the "type" key. Parsing checks only for the plugin value, so any other or missing
	 * type reads as an approval action.
	 */
	private static final String TYPE_APPROVAL = "approval";
	private static final String TYPE_PLUGIN = "plugin";

	@Column(name = "policy_action")
	private String policyAction;

	public String getPolicyAction() {
		return policyAction;
	}

	public void setPolicyAction(String policyAction) {
		this.policyAction = policyAction;
	}

	/**
	 * Parses the stored action text; null for null or empty text.
	 */
	public PolicyAction convertPolicyActionStrToPolicyActionObj(String actionStr) {
		// Null or blank text means no action. Any other text must be a JSON object, or the
		// org.json constructor throws JSONException.
		if (actionStr == null || actionStr.trim().length() == 0) {
			return null;
		}
		JSONObject json = new JSONObject(actionStr);
		if (TYPE_PLUGIN.equals(json.optString("type"))) {
			PluginPolicyAction action = new PluginPolicyAction();
			action.setPluginId(json.optString("pluginId", null));
			action.setPluginVars(json.optString("pluginVars", null));
			return action;
		}
		PolicyAction action = new PolicyAction();
		JSONArray levels = json.optJSONArray("levels");
		// A missing array at any depth gives an empty list rather than an error, but an element
		// that is not an object makes getJSONObject throw.
		for (int i = 0; levels != null && i < levels.length(); i++) {
			JSONObject jsonLevel = levels.getJSONObject(i);
			ApprovalLevel level = new ApprovalLevel();
			// A level without a number takes its one-based position, so two unnumbered levels
			// become 1 and 2.
			level.setLevel(jsonLevel.optInt("level", i + 1));
			JSONArray groups = jsonLevel.optJSONArray("groups");
			for (int j = 0; groups != null && j < groups.length(); j++) {
				JSONObject jsonGroup = groups.getJSONObject(j);
				ApproverGroup group = new ApproverGroup();
				// These defaults apply when a group omits its requirement or operation.
				group.setRequirement(jsonGroup.optInt("requirement", 1));
				group.setOperation(jsonGroup.optInt("operation", 1));
				JSONArray approvers = jsonGroup.optJSONArray("approvers");
				for (int k = 0; approvers != null && k < approvers.length(); k++) {
					JSONObject jsonApprover = approvers.getJSONObject(k);
					Approver approver = new Approver();
					approver.setApproverType(jsonApprover.optString("type", null));
					approver.setApproverId(jsonApprover.optString("id", null));
					approver.setName(jsonApprover.optString("name", null));
					approver.setLevel(jsonApprover.optInt("level", 0));
					group.getApprovers().add(approver);
				}
				level.getApproverGroups().add(group);
			}
			action.getApprovalLevels().add(level);
		}
		return action;
	}

	/**
	 * The stored text of an action; null for no action. The levels of a plugin action are not
	 * stored, the plugin computes them.
	 */
	public String convertPolicyActionObjToPolicyActionStr(PolicyAction action) {
		if (action == null) {
			return null;
		}
		JSONObject json = new JSONObject();
		// Plugin actions keep only the plugin id and variables. org.json's put drops a key whose
		// value is null, and parsing reads a missing key back as null.
		if (action instanceof PluginPolicyAction) {
			PluginPolicyAction pluginAction = (PluginPolicyAction) action;
			json.put("type", TYPE_PLUGIN);
			json.put("pluginId", pluginAction.getPluginId());
			json.put("pluginVars", pluginAction.getPluginVars());
			return json.toString();
		}
		// Approval actions always get a "levels" array, empty when the action has no levels. Such
		// text therefore reads back as an action with no levels rather than as null.
		json.put("type", TYPE_APPROVAL);
		JSONArray levels = new JSONArray();
		if (action.getApprovalLevels() != null) {
			for (ApprovalLevel level : action.getApprovalLevels()) {
				JSONObject jsonLevel = new JSONObject();
				jsonLevel.put("level", level.getLevel());
				JSONArray groups = new JSONArray();
				for (ApproverGroup group : level.getApproverGroups()) {
					JSONObject jsonGroup = new JSONObject();
					jsonGroup.put("requirement", group.getRequirement());
					jsonGroup.put("operation", group.getOperation());
					JSONArray approvers = new JSONArray();
					for (Approver approver : group.getApprovers()) {
						JSONObject jsonApprover = new JSONObject();
						jsonApprover.put("type", approver.getApproverType());
						jsonApprover.put("id", approver.getApproverId());
						jsonApprover.put("name", approver.getName());
						jsonApprover.put("level", approver.getLevel());
						approvers.put(jsonApprover);
					}
					jsonGroup.put("approvers", approvers);
					groups.put(jsonGroup);
				}
				jsonLevel.put("groups", groups);
				levels.put(jsonLevel);
			}
		}
		json.put("levels", levels);
		return json.toString();
	}
}
