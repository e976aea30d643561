package com.ca.usm.billing.AccountManager;

/**
 * UnInit exceptions
 *
 */
public class AcctPluginUnInitializationException extends Exception 
{
	/**
	 * Constructor
	 */
	public AcctPluginUnInitializationException()
	{
		// Built with no message, so getMessage() returns null.
		super();
	}
	
	/**
	 * Constructor
     * @param  strMsg  message string to be included on the thrown exception
	 */
	public AcctPluginUnInitializationException(String strMsg)
	{
		// The message is passed unchanged to Exception.
		super(strMsg);
	}

}
