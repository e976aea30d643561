package com.ca.usm.xmlt;

/**
 * <p>Title: xmlUnInitializationException </p>
 */
public class xmlUnInitializationException extends Exception{
    /**
     * Create a xmlUnInitializationException with <code>null</code>.
     */
    public xmlUnInitializationException(){
       // The message stays null, so getMessage() returns null for instances built this way.
       super();
    }
    /**
     * Create a xmlUnInitializationException with a string.
     * @param  message message of exception.
     */
    public xmlUnInitializationException(String message){
    	super(message);
    }
}
