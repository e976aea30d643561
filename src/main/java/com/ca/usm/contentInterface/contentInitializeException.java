/*
 * A contentException subtype carrying an optional message and no extra state.
 */
package com.ca.usm.contentInterface;

public class contentInitializeException extends contentException {
	public contentInitializeException(){
		super();
	}

	public contentInitializeException(String message) {
		super(message);
	}

}
