// Stand-in for the form-designer shared library: an error of a designer operation.
package com.ca.share.formsdesigner.base.exception;

public class InvalidTenantException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public InvalidTenantException(String message) {
		super(message);
	}
}
