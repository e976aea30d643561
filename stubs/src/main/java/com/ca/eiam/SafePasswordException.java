// Stand-in for the identity/sign-in SDK: wrong password or password that must be changed.
package com.ca.eiam;

public class SafePasswordException extends SafeException {

	/** Code for a correct password that must be changed before use. */
	public static final int PASSWORD_MUST_CHANGE = 27;
	/** Code for wrong credentials. */
	public static final int BAD_CREDENTIALS = 4;

	public SafePasswordException(int exception, String text) {
		super(exception, text);
	}
}
