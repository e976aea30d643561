package com.ca.usm.soap.axisInterfaces;

/**
 * News message object
 */
public class NewsMessage {

    public NewsMessage() {
    }

    /**
     * Defaults to 0 when unset; negative values are accepted.
     */
    private int daysToExpire;

    /**
     * Defaults to false when unset.
     */
    private boolean deleteOnExpire;

    private String domain;

    /**
     * Free text; no allowed values are checked.
     */
    private String importance;

    private String message;

    /**
     * messagegroup and messagegroups are set independently; nothing here keeps the single value in
     * step with the array.
     */
    private String messagegroup;

    /**
     * Arrays are stored and returned by reference, not copied, and may be null.
     */
    private String[] messagegroups;

    /**
     * messageuser and messageusers are independent, like the group fields.
     */
    private String messageuser;

    private String[] messageusers;

    private String source;

    private String type;

    /**
     * @return the daysToExpire
     */
    public int getDaysToExpire() {
        return daysToExpire;
    }

    /**
     * @param daysToExpire
     *      the daysToExpire to set
     */
    public void setDaysToExpire(final int daysToExpire) {
        this.daysToExpire = daysToExpire;
    }

    /**
     * @return the deleteOnExpire
     */
    public boolean isDeleteOnExpire() {
        return deleteOnExpire;
    }

    /**
     * @param deleteOnExpire
     *      the deleteOnExpire to set
     */
    public void setDeleteOnExpire(final boolean deleteOnExpire) {
        this.deleteOnExpire = deleteOnExpire;
    }

    /**
     * @return the domain
     */
    public String getDomain() {
        return domain;
    }

    /**
     * @param domain
     *      the domain to set
     */
    public void setDomain(final String domain) {
        this.domain = domain;
    }

    /**
     * @return the importance
     */
    public String getImportance() {
        return importance;
    }

    /**
     * @param importance
     *      the importance to set
     */
    public void setImportance(final String importance) {
        this.importance = importance;
    }

    /**
     * @return the message
     */
    public String getMessage() {
        return message;
    }

    /**
     * @param message
     *      the message to set
     */
    public void setMessage(final String message) {
        this.message = message;
    }

    /**
     * @return the messagegroup
     */
    public String getMessagegroup() {
        return messagegroup;
    }

    /**
     * @param messagegroup
     *      the messagegroup to set
     */
    public void setMessagegroup(final String messagegroup) {
        this.messagegroup = messagegroup;
    }

    /**
     * @return the messagegroups
     */
    public String[] getMessagegroups() {
        return messagegroups;
    }

    /**
     * @param messagegroups
     *      the messagegroups to set
     */
    public void setMessagegroups(final String[] messagegroups) {
        // Keeps the caller's array; later changes to it show through here.
        this.messagegroups = messagegroups;
    }

    /**
     * @return the messageuser
     */
    public String getMessageuser() {
        return messageuser;
    }

    /**
     * @param messageuser
     *      the messageuser to set
     */
    public void setMessageuser(final String messageuser) {
        this.messageuser = messageuser;
    }

    /**
     * @return the messageusers
     */
    public String[] getMessageusers() {
        return messageusers;
    }

    /**
     * @param messageusers
     *      the messageusers to set
     */
    public void setMessageusers(final String[] messageusers) {
        // As with setMessagegroups, the array is kept rather than copied.
        this.messageusers = messageusers;
    }

    /**
     * @return the source
     */
    public String getSource() {
        return source;
    }

    /**
     * @param source
     *      the source to set
     */
    public void setSource(final String source) {
        this.source = source;
    }

    /**
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * @param type
     *      the type to set
     */
    public void setType(final String type) {
        this.type = type;
    }

}
