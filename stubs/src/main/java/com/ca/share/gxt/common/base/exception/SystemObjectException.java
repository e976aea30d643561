// Stand-in for the shared web-UI library: an error of a designer operation.
package com.ca.share.gxt.common.base.exception;

public class SystemObjectException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public SystemObjectException() {
	}

	public SystemObjectException(String message) {
		super(message);
	}
}
