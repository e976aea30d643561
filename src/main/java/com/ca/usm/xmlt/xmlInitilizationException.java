package com.ca.usm.xmlt;

/**
 * <p>Title: xmlInitilizationException </p>
 */
public class xmlInitilizationException extends Exception{

	/**
	 * This is a separate type from xmlInitializationException; catching one does not catch the
	 * other.
	 */
	private static final long serialVersionUID = 6264226150230146899L;

	/**
	 * Create a xmlInitilizationException with <code>null</code>.
	 */
	public xmlInitilizationException(){
		super();
	}

	/**
	 * Create a xmlInitilizationException with a string.
	 * @param  message message of exception.
	 */
	public xmlInitilizationException(String message){
		// The no-argument constructor leaves the message null; this one sets it.
		super(message);
	}

}
