// Stand-in for the identity/sign-in SDK: an authorization request that cannot be answered.
package com.ca.eiam;

public class SafeAuthorizationException extends SafeException {

	public static final int BAD_REQUEST = 5;

	public SafeAuthorizationException(String text) {
		super(BAD_REQUEST, text);
	}
}
