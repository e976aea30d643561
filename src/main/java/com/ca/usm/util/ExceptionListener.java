/*
 * Callback that hands a listener an exception with its source object.
 */
package com.ca.usm.util;

public interface ExceptionListener {

	public void exceptionOccurred( Exception ex, Object source );

}
