package com.ca.usm.integration.itpam;

/**
 * Interface for processing commands from the queue.
 */

public interface ITPAMCommandProcessor
{

	/**
	 * Process a ITPAM command.
	 * 
	 * @param cmd
	 *            -The command
	 * @throws Exception
	 */
	public void processCommand( ITPAMCommand cmd ) throws Exception;

}
