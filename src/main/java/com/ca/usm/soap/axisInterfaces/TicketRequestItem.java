package com.ca.usm.soap.axisInterfaces;

/**
 * This is the class for the RequestItem bean
 * 
 */

public class TicketRequestItem {

    private String persid;

    private int request_id;

    private String ref_num;

    private int request_item_id;

    /**
     * initializes the fields to empty defaults
     */
    public TicketRequestItem() {
        // Strings start as "" rather than null, so the getters return "" until a setter is called.
        // The ids start at 0.
        persid = "";
        ref_num = "";
        request_item_id = 0;
        request_id = 0;
    }

    /**
     * gets the persid
     * 
     * @return the persid
     */
    public String getPersid() {
        return persid;
    }

    /**
     * gets the ticket reference number
     * 
     * @return the ticket reference number
     */
    public String getRefNum() {
        return ref_num;
    }

    /**
     * gets the request item id
     * 
     * @return the request item id
     */
    public int getRequestItemID() {
        return request_item_id;
    }

    /**
     * gets the request id
     * 
     * @return the request id
     */
    public int getRequestID() {
        return request_id;
    }

    /**
     * sets the persid
     * 
     * @param ID The persid
     */
    public void setPersid(String ID) {
        // The value is stored as given, with no check, so a null passed here is what getPersid
        // returns.
        persid = ID;
    }

    /**
     * sets the ticket reference number
     * 
     * @param ID The ticket reference number
     */
    public void setRefNum(String ID) {
        ref_num = ID;
    }

    /**
     * sets the request item id
     * 
     * @param ID the request item id
     */
    public void setRequestItemID(int ID) {
        request_item_id = ID;
    }

    /**
     * sets the request id
     * 
     * @param ID the request id
     */
    public void setRequestID(int ID) {
        request_id = ID;
    }

}
