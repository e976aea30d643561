package com.ca.usm.ruleEngine.action.sdm;

/**
 * Checked exception for failures that CloseIncidentAction detects itself, carrying a message, a
 * cause, or both.
 */
public class CloseIncidentException extends Exception {

	private static final long serialVersionUID = 597259591221300921L;

	public CloseIncidentException(String message) {
		super(message);
	}
	
	public CloseIncidentException(Throwable e) {
		super(e);
	}
	public CloseIncidentException(String msg, Throwable e) {
		super(msg, e);
	}
	
}
