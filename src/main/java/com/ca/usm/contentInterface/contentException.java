/*
 * Checked base exception for content operations, with an optional message.
 */
package com.ca.usm.contentInterface;

public class contentException extends Exception {

	public contentException(){
		super();
	}

	public contentException(String message) {
		super(message);
	}

}
