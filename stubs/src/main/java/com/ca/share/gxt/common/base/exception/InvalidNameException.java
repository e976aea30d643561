// Stand-in for the shared web-UI library: an error of a designer operation.
package com.ca.share.gxt.common.base.exception;

public class InvalidNameException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public InvalidNameException(String message) {
		super(message);
	}
}
