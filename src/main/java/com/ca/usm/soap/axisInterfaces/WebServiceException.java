package com.ca.usm.soap.axisInterfaces;

import java.io.Serializable;

import org.apache.axis.AxisFault;

/**
 * This is the WebServiceException class. It extends AxisFault and keeps its
 * own copy of the message, which is returned by the overridden getMessage()
 * method. The static getCustomMessage(Throwable) helper collects the
 * exception, cause and message of a Throwable into a single string.
 */
public class WebServiceException extends AxisFault implements Serializable {

    private String message;

    /**
     * Default constructor, creates AxisFault without fault details
     */
    public WebServiceException() {
        super();
        // Fault details are cleared so this fault carries none. The local message stays null, so
        // getMessage returns null.
        this.clearFaultDetails();
    }

    /**
     * passes the message to the AxisFault constructor and stores it
     * 
     * @param message the message passed in
     */
    public WebServiceException(String message) {
        super(message);
        this.message = message;
    }

    /**
     * passes the message and Throwable t to the AxisFault constructor and
     * stores the message
     * 
     * @param message the message passed in
     * @param t the exception passed in
     */
    public WebServiceException(String message, Throwable t) {
        super(message, t);
        this.message = message;
    }

    /**
     * displays the exception message
     * 
     * @return the local class variable message
     */
    public String getMessage() {
        // Returns the local copy, not the AxisFault fault string. The two differ only if the fault
        // string is changed other than through setMessage.
        return this.message;
    }

    /**
     * sets the exception message
     * 
     * @param message The message passed in
     */
    public void setMessage(String message) {
        // Updates both the fault string and the local copy so they stay in step.
        super.setFaultString(message);
        this.message = message;
    }

    /**
     * get throwable message in single string
     * 
     * @param t the exception passed in
     * @return a string of concatenated exception string
     */
    public static String getCustomMessage(Throwable t) {
        // A null Throwable gives "". Otherwise each part starts with a space, e.g. new
        // IOException("x") gives " Exception=java.io.IOException: x Message=x".
        StringBuilder customMessage = new StringBuilder("");
        if (t != null) {
            String exception = t.toString();
            // Cause stays "" when there is no cause, so no Cause part is added.
            String cause = "";
            if(t.getCause()!=null){
            	cause = t.getCause().toString();
            }
            String msg = t.getMessage();

            if (exception != null && exception.trim().length() > 0) {
                customMessage.append(" Exception=").append(exception);
            }
            if (cause != null && cause.trim().length() > 0) {
                customMessage.append(" Cause=").append(cause);
            }
            // The message is left out when it repeats the toString text exactly.
            if (msg != null && msg.trim().length() > 0 && !msg.equals(exception)) {
                customMessage.append(" Message=").append(msg);
            }
        }
        return (customMessage.toString());
    }
}
