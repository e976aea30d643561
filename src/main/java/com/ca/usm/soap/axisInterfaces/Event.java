package com.ca.usm.soap.axisInterfaces;

/**
 * Event object
 */
public class Event {

    /**
     * Stored procedure components
     */
    private String compName;

    /**
     * is partial
     */
    private boolean isPartial;

    /**
     * Stored procedure new values
     */
    private String newValues;

    /**
     * Stored procedure path
     */
    private String nspPath;

    /**
     * ID of object within its domain
     */
    private String objectID;

    /**
     * Stored procedure old values
     */
    private String oldValues;

    /**
     * ID of the session during which the event occurred
     */
    private String sessionID;

    /**
     * Maximum transaction detail
     */
    private String tranDesc;

    /**
     * Transaction event Type
     */
    private String tranEvtType;

    /**
     * Short character description of the transaction
     */
    private String tranName;

    /**
     * Full character type
     */
    private String tranType;

    /**
     * Default constructor.
     */
    public Event() {
    }

    /**
     * @return the compName
     */
    public String getCompName() {
        // Returns null until setCompName is called; this class checks none of its fields.
        return compName;
    }

    /**
     * @param compName
     *      the compName to set
     */
    public void setCompName(final String compName) {
        this.compName = compName;
    }

    /**
    * @return the isPartial
     */
    public boolean isIsPartial() {
        // Defaults to false when never set.
        return isPartial;
    }

    /**
    * @param isPartial
    *      the isPartial to set
    */
    public void setPartial(final boolean isPartial) {
        // Writes the same field that isIsPartial reads.
        this.isPartial = isPartial;
    }

    /**
     * @return the newValues
     */
    public String getNewValues() {
        // newValues and oldValues are independent text; nothing here compares or parses them.
        return newValues;
    }

    /**
     * @param newValues
     *      the newValues to set
     */
    public void setNewValues(final String newValues) {
        this.newValues = newValues;
    }

    /**
     * @return the nspPath
     */
    public String getNspPath() {
        return nspPath;
    }

    /**
     * @param nspPath
     *      the nspPath to set
     */
    public void setNspPath(final String nspPath) {
        this.nspPath = nspPath;
    }

    /**
     * @return the objectID
     */
    public String getObjectID() {
        // Held as text; may be null.
        return objectID;
    }

    /**
     * @param objectID
     *      the objectID to set
     */
    public void setObjectID(final String objectID) {
        this.objectID = objectID;
    }

    /**
     * @return the oldValues
     */
    public String getOldValues() {
        return oldValues;
    }

    /**
     * @param oldValues
     *      the oldValues to set
     */
    public void setOldValues(final String oldValues) {
        this.oldValues = oldValues;
    }

    /**
     * @return the sessionID
     */
    public String getSessionID() {
        // Stays null until set; nothing checks it against any session.
        return sessionID;
    }

    /**
     * @param sessionID
     *      the sessionID to set
     */
    public void setSessionID(final String sessionID) {
        this.sessionID = sessionID;
    }

    /**
    * @return the tranDesc
     */
    public String getTranDesc() {
        return tranDesc;
    }

    /**
    * @param tranDesc
    *      the TranDesc to set
    */
    public void setTranDesc(final String tranDesc) {
        this.tranDesc = tranDesc;
    }

    /**
     * @return the tranEvtType
     */
    public String getTranEvtType() {
        return tranEvtType;
    }

    /**
    * @param tranEvtType
    *      the tranEvtType to set
    */
    public void setTranEvtType(final String tranEvtType) {
        // tranEvtType, tranName and tranType are separate Strings, and nothing keeps them
        // consistent with each other.
        this.tranEvtType = tranEvtType;
    }

    /**
     * @return the tranName
     */
    public String getTranName() {
        return tranName;
    }

    /**
    * @param tranName
    *      the tranName to set
    */
    public void setTranName(final String tranName) {
        this.tranName = tranName;
    }

    /**
     * @return the tranType
     */
    public String getTranType() {
        return tranType;
    }

    /**
    * @param tranType
    *      the tranType to set
    */
    public void setTranType(final String tranType) {
        this.tranType = tranType;
    }
}
