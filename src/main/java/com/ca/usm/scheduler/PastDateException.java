package com.ca.usm.scheduler;

/**
 * The Class PastDateException. This may be raised if you try to schedule an alarm
 * on a task which lies in the past without specifying reschedule options/
 */
public class PastDateException extends Exception
{

	/**
	 * Instantiates a new past date exception.
	 */
	public PastDateException ()
	{

	}

	/**
	 * Instantiates a new past date exception.
	 *
	 * @param message the message
	 */
	public PastDateException (String message)
	{
		super (message);

	}

}
