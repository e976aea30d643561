/*
 * A contentException subtype carrying an optional message and no extra state.
 */
package com.ca.usm.contentInterface;

public class contentProcessRequestException extends contentException {

	public contentProcessRequestException(){
		super();		
	}
	
	public contentProcessRequestException(String message) {
		super(message);		
	}

}
