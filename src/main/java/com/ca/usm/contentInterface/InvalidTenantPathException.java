/*
 * Signals a bad tenant path in request data; the message constructor makes the exception its own
 * target.
 */
package com.ca.usm.contentInterface;

public class InvalidTenantPathException extends IncorrectDataException {

	private static final long serialVersionUID = -7195093399795247875L;

	public InvalidTenantPathException() {
    }

	public InvalidTenantPathException(String message) {
		super(message);
		target = this;
	}
	
}
