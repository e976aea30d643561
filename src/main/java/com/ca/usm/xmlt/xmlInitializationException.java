package com.ca.usm.xmlt;

/**
 * <p>Title: xmlInitializationException </p>
 */
public class xmlInitializationException extends Exception{

	/**
	 * Fixed version id for serialization; keep it unless the serialized form is meant to change.
	 */
	private static final long serialVersionUID = -8054510720085379067L;

	/**
	 * Create a xmlInitializationException with <code>null</code>.
	 */
	public xmlInitializationException(){
		super();
	}

	/**
	 * Create a xmlInitializationException with a string.
	 * @param  message message of exception.
	 */
	public xmlInitializationException(String message){
		// The message stays available through getMessage(); the no-argument constructor leaves it
		// null.
		super(message);
	}
}
