/*
 * A contentException subtype carrying an optional message and no extra state.
 */
package com.ca.usm.contentInterface;

public class contentGetCapabilityException extends contentException {

	public contentGetCapabilityException(){
		super();
	}

	public contentGetCapabilityException(String message) {
		super(message);
	}

}
