/*
 * Checked exception with an optional message, outside the contentException hierarchy.
 */
package com.ca.usm.contentInterface;

public class pluginUnInitializationException extends Exception {

	public pluginUnInitializationException(){
		super();
	}
	
	public pluginUnInitializationException(String message) {
		super(message);		
	}

}
