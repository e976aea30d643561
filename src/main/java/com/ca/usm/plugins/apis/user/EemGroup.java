package com.ca.usm.plugins.apis.user;

/**
 * A user group of the identity store, global or local to the application.
 */
public class EemGroup {

  public enum GroupType {
    GLOBAL, LOCAL
  }

  private final String name;
  private final GroupType type;

  public EemGroup(String name, GroupType type) {
    this.name = name;
    this.type = type;
  }

  public String getName() {
    return name;
  }

  public GroupType getType() {
    return type;
  }

  @Override
  public String toString() {
    return name + " (" + type + ")";
  }
}
