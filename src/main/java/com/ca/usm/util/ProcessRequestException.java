package com.ca.usm.util;

/**
 * Exception raised on process request
 *
 */
public class ProcessRequestException extends Exception {

	/**
	 * Default constructor
	 */
	public ProcessRequestException(){
	}
	/**
	 * Constructor with message
	 * @param message
	 */

	public ProcessRequestException(String message){
		super(message);
	}

}
