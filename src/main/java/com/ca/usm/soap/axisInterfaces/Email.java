/*
 * Holds the recipients, subject and body text of one email as five separate String properties,
 * each read and written through a plain getter and setter with no checking.
 */
package com.ca.usm.soap.axisInterfaces;

public class Email {

    /**
     * The three recipient fields are independent Strings that nothing here splits, joins or
     * validates, and each stays null until its setter runs.
     */
    private String emailBCC;
    private String emailCC;
    private String emailTo;
    private String message;
    private String subject;

    public String getEmailBCC() {
        return emailBCC;
    }

    public void setEmailBCC(String emailBCC) {
        this.emailBCC = emailBCC;
    }

    public String getEmailCC() {
        return emailCC;
    }

    public void setEmailCC(String emailCC) {
        this.emailCC = emailCC;
    }

    public String getEmailTo() {
        return emailTo;
    }

    public void setEmailTo(String emailTo) {
        this.emailTo = emailTo;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }
}
