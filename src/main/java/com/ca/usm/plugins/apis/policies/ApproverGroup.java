package com.ca.usm.plugins.apis.policies;

import java.util.List;

/**
 * Approvers of one level that are completed together.
 */
public class ApproverGroup {

  private final int requirement;
  private final int operation;
  private final List<Approver> approvers;

  /**
   * @param requirement 1: every approver must approve; 2: one approval completes the group
   * @param operation 1: the level needs this group and the others (AND); 2: completing this group
   *          completes the other groups of the same operation (OR)
   */
  public ApproverGroup(int requirement, int operation, List<Approver> approvers) {
    this.requirement = requirement;
    this.operation = operation;
    this.approvers = approvers;
  }

  public int getRequirement() {
    return requirement;
  }

  public int getOperation() {
    return operation;
  }

  public List<Approver> getApprovers() {
    return approvers;
  }
}
