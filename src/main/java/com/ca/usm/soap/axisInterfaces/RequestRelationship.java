/*
 * Links a request, by ID, name and int status, to an offering, by ID and name, within a domain,
 * and records when the link was created and modified.
 */
package com.ca.usm.soap.axisInterfaces;

public class RequestRelationship {

    /**
     * Both dates here are longs, unlike the String dates elsewhere in this package, and read 0
     * until set.
     */
    private long createdDate;
    private String domain;
    private long modifiedDate;
    /**
     * The offering and request IDs are ints that nothing here checks against each other.
     */
    private int offeringID;
    private String offeringName;
    private int requestID;
    private String requestName;
    /**
     * requestStatus is an int code that is only stored here, never interpreted.
     */
    private int requestStatus;

    public long getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(long createdDate) {
        this.createdDate = createdDate;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public long getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(long modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public int getOfferingID() {
        return offeringID;
    }

    public void setOfferingID(int offeringID) {
        this.offeringID = offeringID;
    }

    public String getOfferingName() {
        return offeringName;
    }

    public void setOfferingName(String offeringName) {
        this.offeringName = offeringName;
    }

    public int getRequestID() {
        return requestID;
    }

    public void setRequestID(int requestID) {
        this.requestID = requestID;
    }

    public String getRequestName() {
        return requestName;
    }

    public void setRequestName(String requestName) {
        this.requestName = requestName;
    }

    public int getRequestStatus() {
        return requestStatus;
    }

    public void setRequestStatus(int requestStatus) {
        this.requestStatus = requestStatus;
    }
}
