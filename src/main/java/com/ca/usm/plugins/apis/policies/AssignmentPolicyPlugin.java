package com.ca.usm.plugins.apis.policies;

import com.ca.usm.plugins.apis.CatalogPlugin;

import java.util.List;
import java.util.Map;

/**
 * Plugin named by a plugin approval policy. It receives the policy's plugin variables, evaluated
 * against the request, and returns the approval levels to assign.
 */
public interface AssignmentPolicyPlugin extends CatalogPlugin {

  void setInputs(Map<String, Object> inputs);

  /**
   * Levels in approval order; the first is level 1.
   */
  List<ApprovalLevel> getApprovalLevels();
}
