/*
 * Links a rate item, by its int ID, to a model identified by a UUID string, and records who
 * created the link and when.
 */
package com.ca.usm.soap.axisInterfaces;

public class RateItemModel {

    private String createdByUserId;
    private String createdDate;
    private String modelUUID;
    /**
     * rateItemID reads 0 until set; the UUID and the creation date are Strings, not parsed or
     * checked.
     */
    private int rateItemID;

    public String getCreatedByUserId() {
        return createdByUserId;
    }

    public void setCreatedByUserId(String createdByUserId) {
        this.createdByUserId = createdByUserId;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getModelUUID() {
        return modelUUID;
    }

    public void setModelUUID(String modelUUID) {
        this.modelUUID = modelUUID;
    }

    public int getRateItemID() {
        return rateItemID;
    }

    public void setRateItemID(int rateItemID) {
        this.rateItemID = rateItemID;
    }
}
