package com.ca.usm.billing.AccountManager;

/**
 * Init exceptions
 *
 */
public class AcctPluginInitializationException extends Exception 
{
	/**
	 * Constructor
	 */
	public AcctPluginInitializationException()
	{
		// Built with no message, so getMessage() returns null.
		super();
	}
	
	/**
	 * Constructor
     * @param  strMsg  message string to be included on the thrown exception
	 */
	public AcctPluginInitializationException(String strMsg)
	{
		// The message is passed unchanged to Exception.
		super(strMsg);
	}

}
