/*
 * Holds one rule's ID, name, description, event ID, event filter, status and system flag as plain
 * properties with getters and setters. Nothing here evaluates the filter or ties the rule to an
 * event.
 */
package com.ca.usm.soap.axisInterfaces;

public class Rule {

    private String description;
    /**
     * The filter is an opaque String that is only stored here.
     */
    private String eventFilter;
    private String eventID;
    /**
     * isSystem is an int, not a boolean, so any int value can be stored, and it reads 0 until set.
     */
    private int isSystem;
    private String name;
    private String ruleID;
    /**
     * status is an int code that is only stored here, never interpreted.
     */
    private int status;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getEventFilter() {
        return eventFilter;
    }

    public void setEventFilter(String eventFilter) {
        this.eventFilter = eventFilter;
    }

    public String getEventID() {
        return eventID;
    }

    public void setEventID(String eventID) {
        this.eventID = eventID;
    }

    public int getIsSystem() {
        return isSystem;
    }

    public void setIsSystem(int isSystem) {
        this.isSystem = isSystem;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRuleID() {
        return ruleID;
    }

    public void setRuleID(String ruleID) {
        this.ruleID = ruleID;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
