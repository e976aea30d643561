/*
 * Checked exception for failures that CancelIncidentAction detects itself, carrying a message, a
 * cause, or both.
 */
package com.ca.usm.ruleEngine.action.sdm;

public class CancelIncidentException extends Exception {

	private static final long serialVersionUID = 597259591221300921L;

	public CancelIncidentException(String message) {
		super(message);
	}
	
	public CancelIncidentException(Throwable e) {
		super(e);
	}
	public CancelIncidentException(String msg, Throwable e) {
		super(msg, e);
	}
	
}
