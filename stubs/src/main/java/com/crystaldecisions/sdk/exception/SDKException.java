// Stand-in for the BI (report server) SDK: failure of a report server call.
package com.crystaldecisions.sdk.exception;

public class SDKException extends Exception {

	public SDKException(String message) {
		super(message);
	}
}
