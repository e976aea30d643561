package com.ca.usm.soap.axisInterfaces;

/**
 * Asset object
 */
public class Asset {

    /**
     * Stays null until setAssetUUID is called; no format is checked here.
     */
    private String assetUUID;

    /**
     * Defaults to 0 when never set, so 0 cannot be told apart from an unset request ID.
     */
    private int requestID;

    private int requestItemID;

    /**
     * @return the assetUUID
     */
    public String getAssetUUID() {
        return assetUUID;
    }

    /**
     * @param assetUUID the assetUUID to set
     */
    public void setAssetUUID(final String assetUUID) {
        this.assetUUID = assetUUID;
    }

    /**
     * @return the requestID
     */
    public int getRequestID() {
        return requestID;
    }

    /**
     * @param requestID the requestID to set
     */
    public void setRequestID(final int requestID) {
        this.requestID = requestID;
    }

    /**
     * @return the requestItemID
     */
    public int getRequestItemID() {
        return requestItemID;
    }

    /**
     * @param requestItemID the requestItemID to set
     */
    public void setRequestItemID(final int requestItemID) {
        this.requestItemID = requestItemID;
    }

}
