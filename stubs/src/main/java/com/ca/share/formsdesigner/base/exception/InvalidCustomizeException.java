// Stand-in for the form-designer shared library: an error of a designer operation.
package com.ca.share.formsdesigner.base.exception;

public class InvalidCustomizeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public enum InvalidCustomizeType {
		CUSTOMIZED, NON_SYSTEM_OBJECT, DOMAIN
	}

	private final InvalidCustomizeType type;

	public InvalidCustomizeException(InvalidCustomizeType type) {
		super(String.valueOf(type));
		this.type = type;
	}

	public InvalidCustomizeType getType() {
		return type;
	}
}
