/*
 * Holds the approver groups a plugin returns for one level; the final field keeps the caller's
 * list, so later changes show through.
 */
package com.ca.usm.plugins.apis.policies;

import java.util.List;

/**
 * One approval level returned by an AssignmentPolicyPlugin.
 */
public class ApprovalLevel {

  private final List<ApproverGroup> approverGroups;

  public ApprovalLevel(List<ApproverGroup> approverGroups) {
    this.approverGroups = approverGroups;
  }

  public List<ApproverGroup> getApproverGroups() {
    return approverGroups;
  }
}
