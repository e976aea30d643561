/*
 * Checked exception with an optional message, outside the contentException hierarchy.
 */
package com.ca.usm.contentInterface;

public class pluginInitializationException extends Exception {

	public pluginInitializationException(){
		super();
	}
	
	public pluginInitializationException(String message) {
		super(message);		
	}

}
