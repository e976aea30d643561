/*
 * Carries the fields of one offering as a plain JavaBean. Each private field has a public getter
 * and setter that read or write it directly, with no validation, conversion or shared state
 * between fields. Ints start at 0 and Strings at null until a setter runs, so a caller cannot tell
 * an unset int from one set to 0. Date values are held as text and never parsed here, so their
 * format is whatever the caller supplies.
 */
package com.ca.usm.soap.axisInterfaces;

public class Offering {

    private int approvalLevel;

    private int approvalProcess;

    /**
     * Like cancelledDate, createdDate, unAvailableDate and lastModifiedDate, this date is a
     * String, so nothing here checks its format or compares it with unAvailableDate.
     */
    private String availableDate;

    private int baseOfferingID;

    private String cancelledDate;

    private String code;

    private String createdDate;

    private String description;

    private String domain;

    private String imageFile;

    private String infoLink;

    /**
     * Kept as an int rather than a boolean, so any int is stored as given and nothing limits it to
     * 0 or 1; the same holds for isMobileEnabled.
     */
    private int isLeaf;

    private int offeringID;

    private String offeringName;

    private int parentID;

    private int selectionType;

    /**
     * sortOrder, sortOrderNo and sortOrderType are three independent ints; no method derives one
     * from another or keeps them in step.
     */
    private int sortOrder;

    private int sortOrderNo;

    private int sortOrderType;

    /**
     * status and statusOnApproval are separate fields, and setting one never changes the other.
     */
    private int status;

    private int topBaseOfferingID;

    private int type;

    private String unAvailableDate;

    private String version;

    private String lastModifiedDate;

    private String overviewText;

    private int statusOnApproval;

    private int isMobileEnabled;

    /**
     * Its accessors are named getrateplanheaderdisplay and setrateplanheaderdisplay in lower case.
     * java.beans introspection still pairs them as the property rateplanheaderdisplay, so renaming
     * either method changes or splits that property for anything that reads it through
     * introspection.
     */
    private int rateplanheaderdisplay;

    public int getApprovalLevel() {
        return approvalLevel;
    }

    public void setApprovalLevel(int approvalLevel) {
        this.approvalLevel = approvalLevel;
    }

    public int getApprovalProcess() {
        return approvalProcess;
    }

    public void setApprovalProcess(int approvalProcess) {
        this.approvalProcess = approvalProcess;
    }

    public String getAvailableDate() {
        return availableDate;
    }

    public void setAvailableDate(String availableDate) {
        this.availableDate = availableDate;
    }

    public int getBaseOfferingID() {
        return baseOfferingID;
    }

    public void setBaseOfferingID(int baseOfferingID) {
        this.baseOfferingID = baseOfferingID;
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

    public String getImageFile() {
        return imageFile;
    }

    public void setImageFile(String imageFile) {
        this.imageFile = imageFile;
    }

    public String getInfoLink() {
        return infoLink;
    }

    public void setInfoLink(String infoLink) {
        this.infoLink = infoLink;
    }

    public int getIsLeaf() {
        return isLeaf;
    }

    public void setIsLeaf(int isLeaf) {
        this.isLeaf = isLeaf;
    }

    public int getOfferingID() {
        return offeringID;
    }

    /**
     * The id is stored as given and is never checked against parentID, baseOfferingID or
     * topBaseOfferingID, so equal values are accepted.
     */
    public void setOfferingID(int offeringID) {
        this.offeringID = offeringID;
    }

    public String getOfferingName() {
        return offeringName;
    }

    public void setOfferingName(String offeringName) {
        this.offeringName = offeringName;
    }

    public int getParentID() {
        return parentID;
    }

    public void setParentID(int parentID) {
        this.parentID = parentID;
    }

    public int getSelectionType() {
        return selectionType;
    }

    public void setSelectionType(int selectionType) {
        this.selectionType = selectionType;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public int getSortOrderNo() {
        return sortOrderNo;
    }

    public void setSortOrderNo(int sortOrderNo) {
        this.sortOrderNo = sortOrderNo;
    }

    public int getSortOrderType() {
        return sortOrderType;
    }

    public void setSortOrderType(int sortOrderType) {
        this.sortOrderType = sortOrderType;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getTopBaseOfferingID() {
        return topBaseOfferingID;
    }

    public void setTopBaseOfferingID(int topBaseOfferingID) {
        this.topBaseOfferingID = topBaseOfferingID;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getUnAvailableDate() {
        return unAvailableDate;
    }

    public void setUnAvailableDate(String unAvailableDate) {
        this.unAvailableDate = unAvailableDate;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getLastModifiedDate() {
        return lastModifiedDate;
    }

    public void setLastModifiedDate(String lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    public String getOverviewText() {
        return overviewText;
    }

    public void setOverviewText(String overviewText) {
        this.overviewText = overviewText;
    }

    public int getStatusOnApproval() {
        return statusOnApproval;
    }

    public void setStatusOnApproval(int statusOnApproval) {
        this.statusOnApproval = statusOnApproval;
    }

    public int getIsMobileEnabled() {
        return isMobileEnabled;
    }

    /**
     * This getter sits between getIsMobileEnabled and setIsMobileEnabled. Method order matters
     * neither to Java nor to bean introspection, which pairs getters and setters by name.
     */
    public int getrateplanheaderdisplay() {
        return rateplanheaderdisplay;
    }

    public void setIsMobileEnabled(int isMobileEnabled) {
        this.isMobileEnabled = isMobileEnabled;
    }

    public void setrateplanheaderdisplay(int rateplanheaderdisplay) {
        this.rateplanheaderdisplay = rateplanheaderdisplay;
    }

}
