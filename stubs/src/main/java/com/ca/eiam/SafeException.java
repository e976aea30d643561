// Stand-in for the identity/sign-in SDK: error raised by the sign-in service.
package com.ca.eiam;

import java.util.ArrayList;
import java.util.List;

public class SafeException extends Exception {

	private final int exception;
	private final List<String> errorDebugQ = new ArrayList<String>();

	public SafeException(int exception, String text) {
		super(text);
		this.exception = exception;
	}

	public int getException() {
		return exception;
	}

	public String getErrorCode() {
		return Integer.toString(exception);
	}

	public String getExceptionString() {
		return getMessage();
	}

	/** The stand-in has no directory sponsor, so there is never a sponsor error. */
	public int getSponsorError() {
		return 0;
	}

	public String getSponsorErrorString() {
		return "";
	}

	public List<String> getErrorDebugQ() {
		return errorDebugQ;
	}
}
