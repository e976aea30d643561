/*
 * Subtype of IncorrectDataException whose constructors both set the inherited target field to the
 * new instance.
 */
package com.ca.usm.contentInterface;

public class contentAccessDeniedException extends IncorrectDataException {

	public contentAccessDeniedException(){
		super();
		target = this;
	}
	public contentAccessDeniedException(String message) {
		super(message);
		target = this;
	}
}
