/*
 * Wraps a single action string in a bean with one getter and setter, without parsing it.
 */
package com.ca.usm.soap.axisInterfaces;

public class Action {

    private String actionString;

    public String getActionString() {
        return actionString;
    }

    public void setActionString(String actionString) {
        this.actionString = actionString;
    }
}
