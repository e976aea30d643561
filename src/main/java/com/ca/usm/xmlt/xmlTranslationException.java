package com.ca.usm.xmlt;

/**
 * <p>Title: xmlTranslationException </p>
 */
public class xmlTranslationException extends Exception{
    /**
     * Create a xmlTranslationException with <code>null</code>.
     */
    public xmlTranslationException(){
    	// The message stays null, so getMessage() returns null for instances built this way.
    	super();
    }
    /**
     * Create a xmlTranslationException with a string.
     * @param  message message of exception.
     */
    public xmlTranslationException(String message){
    	super(message);
    }
}
