package com.ca.usm.contentInterface;

/**
 * This exception can be thrown by a content engine when a data being processed is in an invalid format - such as a date being in the wrong format. 
 */
public class InvalidFormatException extends IncorrectDataException {
	public InvalidFormatException() {	}

	public InvalidFormatException(String message) {
		super(message);
		target = this;
	}
}
