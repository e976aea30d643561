/*
 * Checked exception type carrying an optional detail message; it adds no state.
 */
package com.ca.usm.producer.framework;

public class ApplyStyleSheetException extends Exception
{

	public ApplyStyleSheetException()
	{
	}

	public ApplyStyleSheetException(String s)
	{
		super(s);
	}
}
