/*
 * Holds one request: requester and recipient IDs, address, cost and accounting codes, dates,
 * priority, status and a growing list of name/value fulfillment pairs. Most properties are plain
 * fields behind a getter and setter with no checks. The fulfillment list is an array that
 * addFulfillmentData replaces with a copy one longer on each call, so its order is the order of
 * the add calls.
 */
package com.ca.usm.soap.axisInterfaces;

public class Request {

    /**
     * Starts as an empty array, not null, so getFulfillmentData returns a zero-length array before
     * anything is added.
     */
    private NameValuePair[] fulfillmentData = new NameValuePair[0];

    private String address1;
    private String address2;
    private String authorizationNumber;
    private String city;
    private String code;
    private String comments;
    private String completionDate;
    /**
     * cost is a double and currency a separate String; nothing here rounds the cost or ties it to
     * the currency.
     */
    private double cost;
    private String costCenter;
    private String country;
    private String createdDate;
    private String currency;
    private String desiredCompletionDate;
    private String domain;
    private String GLCode;
    private String modifiedDate;
    private String name;
    private String postalCode;
    /**
     * priority and status are int codes that are only stored here and read 0 until set.
     */
    private int priority;
    private String project;
    private String reqByAccountId;
    private String reqByUserId;
    private String reqForAccountId;
    private String reqForUserId;
    /**
     * requestID is 0 until a caller sets it; this class never assigns one.
     */
    private int requestID;
    private String state;
    private int status;

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getAuthorizationNumber() {
        return authorizationNumber;
    }

    public void setAuthorizationNumber(String authorizationNumber) {
        this.authorizationNumber = authorizationNumber;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getCompletionDate() {
        return completionDate;
    }

    public void setCompletionDate(String completionDate) {
        this.completionDate = completionDate;
    }

    public double getCost() {
        return cost;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    public String getCostCenter() {
        return costCenter;
    }

    public void setCostCenter(String costCenter) {
        this.costCenter = costCenter;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getDesiredCompletionDate() {
        return desiredCompletionDate;
    }

    public void setDesiredCompletionDate(String desiredCompletionDate) {
        this.desiredCompletionDate = desiredCompletionDate;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getGLCode() {
        return GLCode;
    }

    public void setGLCode(String GLCode) {
        this.GLCode = GLCode;
    }

    public String getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(String modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public String getReqByAccountId() {
        return reqByAccountId;
    }

    public void setReqByAccountId(String reqByAccountId) {
        this.reqByAccountId = reqByAccountId;
    }

    public String getReqByUserId() {
        return reqByUserId;
    }

    public void setReqByUserId(String reqByUserId) {
        this.reqByUserId = reqByUserId;
    }

    public String getReqForAccountId() {
        return reqForAccountId;
    }

    public void setReqForAccountId(String reqForAccountId) {
        this.reqForAccountId = reqForAccountId;
    }

    public String getReqForUserId() {
        return reqForUserId;
    }

    public void setReqForUserId(String reqForUserId) {
        this.reqForUserId = reqForUserId;
    }

    public int getRequestID() {
        return requestID;
    }

    public void setRequestID(int requestID) {
        this.requestID = requestID;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Returns the field itself, so a caller editing the returned array's elements edits this
     * request's data, until the next add swaps in a new array.
     */
    public NameValuePair[] getFulfillmentData() {
        return fulfillmentData;
    }

    /**
     * Stores the given reference as is, null included; a later add treats null as an empty list.
     */
    public void setFulfillmentData(NameValuePair[] fulfillmentData) {
        this.fulfillmentData = fulfillmentData;
    }

    /**
     * Appends one name/value pair of the request's fulfillment data.
     */
    public void addFulfillmentData(String name, String value) {
        // A new pair is built for each call, so adding the same name twice keeps both entries.
        NameValuePair pair = new NameValuePair();
        pair.setName(name);
        pair.setValue(value);
        // A null array, possible after setFulfillmentData(null), is treated as empty, so the first
        // add then yields a one-element array.
        NameValuePair[] old = fulfillmentData == null ? new NameValuePair[0] : fulfillmentData;
        // The new array is one longer than the current one; with 2 stored pairs it has length 3.
        NameValuePair[] added = new NameValuePair[old.length + 1];
        // Existing pairs keep their positions, indexes 0 to old.length-1.
        System.arraycopy(old, 0, added, 0, old.length);
        // The new pair goes in the last slot, index 2 in the example of 2 existing pairs.
        added[old.length] = pair;
        // Replacing the field rather than writing into the old array leaves any array a caller got
        // or set earlier unchanged.
        fulfillmentData = added;
    }
}
