// Stand-in for the identity/sign-in SDK: the sign-in service cannot be used.
package com.ca.eiam;

public class SafeBackendServerException extends SafeException {

	public static final int NOT_AVAILABLE = 3;

	public SafeBackendServerException(String text) {
		super(NOT_AVAILABLE, text);
	}
}
