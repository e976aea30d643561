/*
 * Checked WebServiceException subtype built only from a message, catchable apart from its parent.
 */
package com.ca.usm.soap.services;

public class UnavailableException extends WebServiceException {
    
    public UnavailableException(String message) {
        super(message);
    }
    
}
