package com.ca.usm.base.exception;

/**
 * An input value was rejected. Carries the name and value of the input that failed.
 */
public class InvalidInputException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String inputName;

	public InvalidInputException(String inputName, String inputValue, String message) {
		super(message);
		this.inputName = inputName;
	}

	public String getInputName() {
		return inputName;
	}
}
