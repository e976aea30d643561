/*
 * Carries an alert as ten text properties, each with a getter and setter and no validation; every
 * field is null until set.
 */
package com.ca.usm.soap.axisInterfaces;

public class Alert {

    private String domain;
    private String hostname;
    private String message;
    /**
     * The three otherInfo fields are extra text slots; this class gives them no meaning or format.
     */
    private String otherInfo1;
    private String otherInfo2;
    private String otherInfo3;
    /**
     * Severity and type are strings, so any value is accepted here and the getter returns exactly
     * what was set.
     */
    private String severity;
    private String source;
    private String type;
    /**
     * One user id string, where the account class holds an array of them.
     */
    private String userID;

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getOtherInfo1() {
        return otherInfo1;
    }

    public void setOtherInfo1(String otherInfo1) {
        this.otherInfo1 = otherInfo1;
    }

    public String getOtherInfo2() {
        return otherInfo2;
    }

    public void setOtherInfo2(String otherInfo2) {
        this.otherInfo2 = otherInfo2;
    }

    public String getOtherInfo3() {
        return otherInfo3;
    }

    public void setOtherInfo3(String otherInfo3) {
        this.otherInfo3 = otherInfo3;
    }

    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }
}
