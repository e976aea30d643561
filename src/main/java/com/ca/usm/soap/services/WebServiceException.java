/*
 * Checked exception extending Exception, built with or without a detail message.
 */
package com.ca.usm.soap.services;

public class WebServiceException extends Exception {
    
    public WebServiceException() {
        super();
    }
    
    public WebServiceException(String message) {
        super(message);
    }
    
}
