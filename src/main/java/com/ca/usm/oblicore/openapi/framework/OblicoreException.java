package com.ca.usm.oblicore.openapi.framework;

/**
 * Thrown by the SLA server client when a call fails or its input is missing.
 */
public class OblicoreException extends Exception {

	private static final long serialVersionUID = 1L;

	public OblicoreException(String message) {
		super(message);
	}
}
