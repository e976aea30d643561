/*
 * A contentException subtype with an optional message and no other state.
 */
package com.ca.usm.contentInterface;

public class contentIDException extends contentException {

	public contentIDException(){
		super();
	}

	public contentIDException(String message) {
		super(message);
	}

}
