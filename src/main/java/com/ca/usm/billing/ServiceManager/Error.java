package com.ca.usm.billing.ServiceManager;

/**
 * A request validation error: a code and the message shown for it.
 */
public class Error {

	private final int code;

	private final String errorMsg;

	public Error(int code, String errorMsg) {
		this.code = code;
		this.errorMsg = errorMsg;
	}

	public int getCode() {
		return code;
	}

	public String getErrorMsg() {
		return errorMsg;
	}
}
