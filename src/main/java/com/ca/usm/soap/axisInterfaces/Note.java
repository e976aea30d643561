/*
 * Holds one note's text with its owner, creation date, domain and a set of int codes and
 * references. Every property is a plain field behind a getter and setter, with no validation and
 * no link between fields. Int properties read 0 and String properties read null until set, so a
 * caller can't tell an unset code from a stored 0.
 */
package com.ca.usm.soap.axisInterfaces;

public class Note {

    private String accountID;
    /**
     * The creation date is kept as text exactly as given, with no parsing or format check.
     */
    private String createdDate;
    private String domain;
    /**
     * noteID is an int that nothing here assigns or checks for uniqueness; it stays 0 unless a
     * caller sets it.
     */
    private int noteID;
    private String noteText;
    private int noteType;
    /**
     * ref1 to ref3 and type1 to type3 are six independent int slots; nothing in this class pairs a
     * ref with a type or checks their values.
     */
    private int ref1;
    private int ref2;
    private int ref3;
    /**
     * The source ID and source type are stored as given, and nothing checks that they match each
     * other.
     */
    private int sourceID;
    private int sourceType;
    /**
     * The status is an int code that is only stored here, never interpreted.
     */
    private int status;
    private int type1;
    private int type2;
    private int type3;
    private String userID;

    public String getAccountID() {
        return accountID;
    }

    public void setAccountID(String accountID) {
        this.accountID = accountID;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public int getNoteID() {
        return noteID;
    }

    public void setNoteID(int noteID) {
        this.noteID = noteID;
    }

    public String getNoteText() {
        return noteText;
    }

    public void setNoteText(String noteText) {
        this.noteText = noteText;
    }

    public int getNoteType() {
        return noteType;
    }

    public void setNoteType(int noteType) {
        this.noteType = noteType;
    }

    public int getRef1() {
        return ref1;
    }

    public void setRef1(int ref1) {
        this.ref1 = ref1;
    }

    public int getRef2() {
        return ref2;
    }

    public void setRef2(int ref2) {
        this.ref2 = ref2;
    }

    public int getRef3() {
        return ref3;
    }

    public void setRef3(int ref3) {
        this.ref3 = ref3;
    }

    public int getSourceID() {
        return sourceID;
    }

    public void setSourceID(int sourceID) {
        this.sourceID = sourceID;
    }

    public int getSourceType() {
        return sourceType;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getType1() {
        return type1;
    }

    public void setType1(int type1) {
        this.type1 = type1;
    }

    public int getType2() {
        return type2;
    }

    public void setType2(int type2) {
        this.type2 = type2;
    }

    public int getType3() {
        return type3;
    }

    public void setType3(int type3) {
        this.type3 = type3;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }
}
