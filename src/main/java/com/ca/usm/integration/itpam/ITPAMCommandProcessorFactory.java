package com.ca.usm.integration.itpam;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ITPAM Command Processor Factory.
 */

public class ITPAMCommandProcessorFactory
{

	private static final Log log = LogFactory.getLog( ITPAMCommandProcessorFactory.class );

	/**
	 * Static lock taken on every call, so concurrent first calls cannot create two factories.
	 */
	private static final Object connectionMonitor = new Object();

	private static ITPAMCommandProcessorFactory instance = null;

	/**
	 * Get the instance of the command processor factory
	 * 
	 * @return ITPAMCommandProcessorFactory - The instance of the command
	 *         processor factory.
	 */
	public static ITPAMCommandProcessorFactory getInstance()
	{
		synchronized ( connectionMonitor )
		{
			if ( instance == null )
			{
				log.debug( "Instantiating ITPAMCommandProcessorFactory" );

				instance = new ITPAMCommandProcessorFactory();
			}
		}

		return instance;
	}

	/**
	 * Returns the ITPAM command processor of the give type.
	 * 
	 * @param type
	 *            - Type of the command.
	 * @return ITPAMCommandProcessor - The command processor of the given type.
	 */
	public ITPAMCommandProcessor getITPAMCommandProcessor( ITPAMCommand.ITPAMCommandType type )
	{
		log.debug( "Getting ITPAMCommandProcessor for type: " + type );
		// Each call returns a new processor, so state held in a processor's fields is never shared
		// between commands.
		ITPAMCommandProcessor processor = null;

		// A null type throws NullPointerException here, before any case or the default is reached.
		switch ( type )
		{
			case CREATE:
				processor = new ITPAMCreateCommandProcessor();
				break;
			case UPDATE:
				processor = new ITPAMUpdateCommandProcessor();
				break;

			case TERMINATE:
				processor = new ITPAMTerminateCommandProcessor();
				break;

			// Default to the create command processor rather than returning
			// null from here.
			default:
				processor = new ITPAMCreateCommandProcessor();
				break;
		}

		return processor;
	}
}
