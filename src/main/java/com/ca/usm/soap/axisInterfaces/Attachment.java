/*
 * Describes an attachment as plain bean properties: its identifiers, file name, size, MIME type,
 * icon, audit dates and the object it belongs to. Each value is stored and returned exactly as
 * given.
 */
package com.ca.usm.soap.axisInterfaces;

public class Attachment {

    private String attachmentID;
    /**
     * The field is named BU and its accessors are getBU and setBU. Under the JavaBeans naming rule
     * a name starting with two capitals is kept as is, so the property is BU, not bU.
     */
    private String BU;
    /**
     * The created and modified dates are strings and are not parsed here.
     */
    private String createdDate;
    private String description;
    private String fileName;
    /**
     * A long, so sizes beyond the int range fit.
     */
    private long fileSize;
    private String icon;
    private String lastModifiedBy;
    private String mimeType;
    private String modifiedDate;
    /**
     * The owning object is given by a numeric id and a numeric type. Both read 0 until set, so 0
     * cannot be told apart from unset.
     */
    private int objectID;
    private int objectType;
    private String parentBU;
    /**
     * Also a primitive int, 0 by default.
     */
    private int subscriptionID;

    public String getAttachmentID() {
        return attachmentID;
    }

    public void setAttachmentID(String attachmentID) {
        this.attachmentID = attachmentID;
    }

    public String getBU() {
        return BU;
    }

    public void setBU(String BU) {
        this.BU = BU;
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

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getLastModifiedBy() {
        return lastModifiedBy;
    }

    public void setLastModifiedBy(String lastModifiedBy) {
        this.lastModifiedBy = lastModifiedBy;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(String modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public int getObjectID() {
        return objectID;
    }

    public void setObjectID(int objectID) {
        this.objectID = objectID;
    }

    public int getObjectType() {
        return objectType;
    }

    public void setObjectType(int objectType) {
        this.objectType = objectType;
    }

    public String getParentBU() {
        return parentBU;
    }

    public void setParentBU(String parentBU) {
        this.parentBU = parentBU;
    }

    public int getSubscriptionID() {
        return subscriptionID;
    }

    public void setSubscriptionID(int subscriptionID) {
        this.subscriptionID = subscriptionID;
    }
}
