package com.ca.usm.integration.itpam;

import com.ca.usm.util.Util;
import com.ca.usm.webservices.ITPAMWebserviceManager;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ITPAM Command Processor Exception Handler
 * 
 * Decides whether a failed ITPAM command should be retried. Connection
 * problems are retried; for any other exception a system alert is logged
 * and the event is not retried.
 */
public class ITPAMCommandProcessorExceptionHandler
{

	private static final Log log = LogFactory
			.getLog( ITPAMCommandProcessorExceptionHandler.class );

	/**
	 * Exception handler for ITPAM solution. Decides whether the event needs to
	 * be retried or not.
	 * 
	 * @param actualExpe
	 *            - Actual Exception
	 * @param itpamws
	 *            - Instance of ITPAMWebserviceManager.
	 * @param domain
	 *            - Domain.
	 * @param userId
	 *            - User Id
	 * @param source
	 *            - Source of the event
	 * @param queueName
	 *            - Queue Name
	 * @param msg
	 *            - Message
	 * @param props
	 *            - Hash map of the properties.
	 * @return boolean - True if the event should not be retried, otherwise false.
	 * @throws Exception
	 */
	public boolean handleException( Exception actualExpe, ITPAMWebserviceManager itpamws,
			String domain, String userId, String source, String queueName, String msg,
			HashMap<String, Object> props ) throws Exception
	{
		boolean retVal = false;

		// A retryable failure returns false and raises no alert, so the caller's failure path
		// runs; only non-retryable failures raise the CRITICAL system alert.
		if ( isRetryableException( actualExpe, itpamws ) )
		{
			retVal = false;
		}
		else
		{
			// props must be non-null here because its toString is included in the alert.
			Util
					.logSystemAlertMessage(
							msg,
							"ITPAM_ACTION_INVALID_MESSAGE",
							source,
							Util.getHostName(),
							domain,
							userId,
							"CRITICAL",
							queueName,
							props.toString(),
							"Error occurred while creating or updating or terminating the PAM instance. The communication to PAM server is successful. Probable reason is incorrect parameters. Please resubmit or use push through." );
			log.error( msg );
			// True marks the event as finished: the alert replaces a further attempt.
			retVal = true;
		}

		return retVal;
	}

	/**
	 * Determing if this is retry-able exception or not.
	 * 
	 * 
	 * @param actualExpe
	 *            Actual exception thrown by ITPAM
	 * @param itpamws
	 *            ITPAM webservice manager object.
	 * @return
	 * 			whether or not it is a retryable exception
	 */
	private boolean isRetryableException( Exception actualExpe, ITPAMWebserviceManager itpamws )
	{
		boolean retVal = false;

		// With no web service manager nothing can be probed, so the failure counts as
		// non-retryable.
		if ( itpamws != null )
		{
			// If we are not able to connect to PAM server or the connection
			// timed out, in either case, we want to retry the workflow, so
			// return true for retryable is true
			// For any other exceptions, non retryable, no need to resubmit the
			// same event.
			if ( ( actualExpe != null )
					&& ( actualExpe.getMessage() != null )
					&& ( ( actualExpe.getMessage().indexOf( "java.net.ConnectException" ) != -1 )
							|| ( actualExpe.getMessage().indexOf( "java.net.UnknownHostException" ) != -1 ) || ( actualExpe
							.getMessage().indexOf( "java.net.SocketTimeoutException" ) != -1 ) ) )
			{
				// The class names are matched in the message text, so a wrapped connection failure
				// counts as long as its name appears there.
				return true;
			}

			// Known exceptions are filtered and still we are unsure if it is
			// retryable or not, check the connection once more and then depend
			// on the result.
			try
			{
				// If the server answers, the failure came from the request itself and is not
				// retried; if it does not answer, it is retried.
				retVal = !itpamws.testConnection( new HashMap<String, String>() );
			}
			catch ( Exception e )
			{
				// A failing probe is treated the same as an unreachable server.
				retVal = true;
			}

		}
		return retVal;
	}
}
