package com.ca.usm.contentInterface;

/**
 * Thrown if someone passes in an argument that is out of the range for the
 * value (day of month for example).
 */
public class OutOfRangeException extends Exception {
	
	public OutOfRangeException() {	}

	public OutOfRangeException(String message) {
		super(message);
	}
}
