/*
 * Single-method contract that every validator implements for checking one input.
 */
package com.ca.usm.validator;

public interface IValidator {
	public boolean validate(Object input);
}
