package com.ca.usm.contentInterface;

/**
 * This exception is thrown when a required property is missing.
 *
 */
public class PropertyNotSetException extends IncorrectDataException {

	public PropertyNotSetException() {
		target = this;
	}

	public PropertyNotSetException(String message) {
		super(message);
		target = this;
	}
	
}
