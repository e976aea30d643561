/*
 * Holds one rate plan's name, code, description, domain, lifecycle dates, int type codes and row
 * and column totals. Each property is a plain field with a getter and setter; nothing validates
 * values or relates one field to another. Dates are Strings, so ordering or comparing them is up
 * to the caller.
 */
package com.ca.usm.soap.axisInterfaces;

public class RatePlan {

    /**
     * Nothing enforces that availableDate comes before unAvailableDate or that cancelledDate is
     * set only for a cancelled status.
     */
    private String availableDate;
    private String cancelledDate;
    private String code;
    private String createdDate;
    private String description;
    private String domain;
    /**
     * ratePlanID is 0 until set; this class never assigns it.
     */
    private int ratePlanID;
    private String ratePlanName;
    /**
     * ratePlanType, selectionType and status are int codes that are only stored here, never
     * interpreted.
     */
    private int ratePlanType;
    private int selectionType;
    private int status;
    /**
     * totalCols and totalRows are free ints that setters accept as given, negatives included, and
     * nothing derives them from other data here.
     */
    private int totalCols;
    private int totalRows;
    private String unAvailableDate;

    public String getAvailableDate() {
        return availableDate;
    }

    public void setAvailableDate(String availableDate) {
        this.availableDate = availableDate;
    }

    public String getCancelledDate() {
        return cancelledDate;
    }

    public void setCancelledDate(String cancelledDate) {
        this.cancelledDate = cancelledDate;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public int getRatePlanID() {
        return ratePlanID;
    }

    public void setRatePlanID(int ratePlanID) {
        this.ratePlanID = ratePlanID;
    }

    public String getRatePlanName() {
        return ratePlanName;
    }

    public void setRatePlanName(String ratePlanName) {
        this.ratePlanName = ratePlanName;
    }

    public int getRatePlanType() {
        return ratePlanType;
    }

    public void setRatePlanType(int ratePlanType) {
        this.ratePlanType = ratePlanType;
    }

    public int getSelectionType() {
        return selectionType;
    }

    public void setSelectionType(int selectionType) {
        this.selectionType = selectionType;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getTotalCols() {
        return totalCols;
    }

    public void setTotalCols(int totalCols) {
        this.totalCols = totalCols;
    }

    public int getTotalRows() {
        return totalRows;
    }

    public void setTotalRows(int totalRows) {
        this.totalRows = totalRows;
    }

    public String getUnAvailableDate() {
        return unAvailableDate;
    }

    public void setUnAvailableDate(String unAvailableDate) {
        this.unAvailableDate = unAvailableDate;
    }
}
