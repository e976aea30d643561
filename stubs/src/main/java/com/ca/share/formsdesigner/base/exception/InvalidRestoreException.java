// Stand-in for the form-designer shared library: an error of a designer operation.
package com.ca.share.formsdesigner.base.exception;

public class InvalidRestoreException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public enum InvalidRestoreType {
		RESTORED, NON_SYSTEM_OBJECT, SP, DOMAIN
	}

	private final InvalidRestoreType type;

	public InvalidRestoreException(InvalidRestoreType type) {
		super(String.valueOf(type));
		this.type = type;
	}

	public InvalidRestoreType getType() {
		return type;
	}
}
