package com.ca.usm.plugins.apis.policies;

/**
 * One approver: a user ("user"), a group ("group") or the requester's manager ("manager").
 */
public class Approver {

  private final String approverType;
  private final String approverId;
  private final String name;
  private final int level;

  /**
   * @param approverType "user", "group" or "manager"
   * @param approverId user or group id; unused for a manager
   * @param name display name, shown for groups
   * @param level manager level for a manager (1 is the direct manager), otherwise 0
   */
  public Approver(String approverType, String approverId, String name, int level) {
    this.approverType = approverType;
    this.approverId = approverId;
    this.name = name;
    this.level = level;
  }

  public String getApproverType() {
    return approverType;
  }

  public String getApproverId() {
    return approverId;
  }

  public String getName() {
    return name;
  }

  public int getLevel() {
    return level;
  }
}
