/*
 * A contentException subtype carrying an optional message and no extra state.
 */
package com.ca.usm.contentInterface;

public class contentUnInitializeException extends contentException {
	public contentUnInitializeException(){
		super();
	}

	public contentUnInitializeException(String message) {
		super(message);
	}

}
