package com.ca.usm.billing;

/**
 *  Exception thrown when components can not be initialized.
 *
 */
public class componentInitializeException extends Exception {
	/**
	 * This form leaves the message null; use the String form to describe the failure.
	 */
	public componentInitializeException() {
		super();
	}

	public componentInitializeException(String str) {
		super(str);
	}
}
