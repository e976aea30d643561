package com.ca.usm.contentInterface;

/**
 * This type of exception is thrown inside of the content engine when issues occur that are the fault of the data presented by the user . 
 */
public class IncorrectDataException extends Exception {
	protected Exception target;

	public IncorrectDataException() {	}
	
	public IncorrectDataException(String message) {
		super(message);
	}
	
	public IncorrectDataException(Exception target, String message) {
		super(message);
		this.target = target;
	}
	
	public IncorrectDataException(Exception target) {
		super(target.getMessage());
		this.target = target;
	}
	
	protected void setTargetException(Exception target) {
		this.target = target;
	}

	public Exception getTargetException() {
		return target;
	}
}
