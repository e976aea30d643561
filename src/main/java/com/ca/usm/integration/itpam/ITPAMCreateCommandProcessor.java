/*
 * Runs a create command taken from the queue: it unpacks the event properties, action properties,
 * process definition name and configuration name that the command carries, then builds the
 * workflow input parameters. It checks the request and line item status in the database and
 * returns quietly when a queued message no longer matches it. Otherwise it starts the workflow
 * through ITPAMWebserviceManager, links the returned process instance to the request as a service
 * or service option, and commits. On failure, ITPAMCommandProcessorExceptionHandler decides
 * whether processCommand throws. processCommand fills the three instance fields first, and
 * createAlertMap then reads them.
 */
package com.ca.usm.integration.itpam;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.DiscreteRequest;
import com.ca.usm.billing.ServiceManager.ObjectWorkflowInstance;
import com.ca.usm.billing.ServiceManager.RateItem;
import com.ca.usm.billing.ServiceManager.Request;
import com.ca.usm.billing.ServiceManager.StuckRequestHelper;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.common.Configuration;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.datasource.ThreadDbSession;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.domain.catalog.service.ServiceOptionElementHelper;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.ruleEngine.receiver.RuleActionParameterHelper;
import com.ca.usm.util.Util;
import com.ca.usm.webservices.ITPAMWebserviceManager;
import com.ca.usm.workflow.util.ActionResponse;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is responsible for create the PAM instance.
 */

public class ITPAMCreateCommandProcessor implements ITPAMCommandProcessor
{

	private static final Log log = LogFactory.getLog( ITPAMCreateCommandProcessor.class );

	/**
	 * Action properties from the command, keyed by workflow parameter name; their values may hold
	 * tokens filled from the event properties.
	 */
	private Properties m_actionProperties = null;

	/**
	 * Event properties from the command, such as request_id, id, offering_id, domain and status.
	 */
	private Properties properties = null;

	/**
	 * Process definition name; it is placed in the alert map and used in log and failure text.
	 */
	private String m_procDefName = null;

	/**
	 * Links a process instance to a request line item; Integer.valueOf throws
	 * NumberFormatException if either ID is not numeric. The two service variants pass 1 as the
	 * third constructor argument, where the service option variants pass 2.
	 */
	public static void associateProcessInstanceToService( String processInstanceID,
			String requestID, String requestItemID, String configName ) throws Exception
	{
		log.debug( "Associating process instance with service." );
		ObjectWorkflowInstance obj = new ObjectWorkflowInstance(
				Integer.valueOf( requestID ).intValue(), Integer.valueOf( requestItemID )
						.intValue(), 1, processInstanceID, 0,
				2 );
		obj.setProcessServerID( configName );
		obj.save();
	}

	/**
	 * Same as the four-argument form, but also stores roID as object info before saving.
	 */
	public static void associateProcessInstanceToService( String processInstanceID,
			String requestID, String requestItemID, String configName, String roID )
			throws Exception
	{
		log.debug( "Associating process instance with service." );
		ObjectWorkflowInstance obj = new ObjectWorkflowInstance(
				Integer.valueOf( requestID ).intValue(), Integer.valueOf( requestItemID )
						.intValue(), 1, processInstanceID, 0,
				2 );
		obj.setProcessServerID( configName );
		obj.setObjectInfo( roID );
		obj.save();
	}

	/**
	 * Service option counterpart of associateProcessInstanceToService; only the third constructor
	 * argument differs.
	 */
	public static void associateProcessInstanceToServiceOption( String processInstanceID,
			String requestID, String requestItemID, String configName ) throws Exception
	{
		log.debug( "Associating process instance with service option." );
		ObjectWorkflowInstance obj = new ObjectWorkflowInstance(
				Integer.valueOf( requestID ).intValue(), Integer.valueOf( requestItemID )
						.intValue(), 2, processInstanceID,
				0, 2 );
		obj.setProcessServerID( configName );
		obj.save();
	}

	/**
	 * Service option variant that also stores roID; this is the variant processCommand calls for
	 * service options.
	 */
	public static void associateProcessInstanceToServiceOption( String processInstanceID,
			String requestID, String requestItemID, String configName, String roID )
			throws Exception
	{
		log.error( "Associating process instance with service option." );
		ObjectWorkflowInstance obj = new ObjectWorkflowInstance(
				Integer.valueOf( requestID ).intValue(), Integer.valueOf( requestItemID )
						.intValue(), 2, processInstanceID,
				0, 2 );
		obj.setProcessServerID( configName );
		obj.setObjectInfo( roID );
		obj.save();
	}

	/**
	 * Create a map of alert parameters.
	 * 
	 * @param Properties
	 *            properties - The properties.
	 * @param HashMap
	 *            <String, String> inputParams - Input parameters.
	 * @return HashMap containing alert map.
	 */
	private HashMap<String, Object> createAlertMap( Properties properties,
			HashMap<String, String> inputParams )
	{
		log.debug( "Creating alert map..." );
		HashMap<String, Object> alertParametersMap = new HashMap<String, Object>();
		String actionID = null;
		String m_domain = null;
		String m_loggedInUserId = null;
		String requestID = null;
		String sInputParams = null;

		// With empty event properties, actionID, domain, user and requestID stay null in the map.
		// Otherwise m_actionProperties must already be set by processCommand.
		if ( !properties.isEmpty() )
		{
			m_loggedInUserId = properties.getProperty( "logged_in_user_id", "" );
			m_domain = properties.getProperty( "domain", "" );
			requestID = properties.getProperty( "request_id" );

			actionID = m_actionProperties.getProperty( "action_id" );
		}

		// Append event status from the sd eventactionvalue properties
		// at the end of the inputinParams
		sInputParams = getInputParameterString( inputParams );
		// The status is appended even when it is absent, so an empty status gives
		// "...!status:null". For example, inputs {a=1} with status 200 give "a:1!status:200".
		sInputParams = sInputParams + "!status:" + properties.getProperty( "status" );

		alertParametersMap.put( "actionType", "itpamaction" );
		alertParametersMap.put( "procDefName", m_procDefName );
		alertParametersMap.put( "source", actionID );
		alertParametersMap.put( "inputParams", sInputParams );
		alertParametersMap.put( "eventProperties", properties );
		alertParametersMap.put( "eventActionValues", m_actionProperties );
		alertParametersMap.put( "requestID", requestID );
		alertParametersMap.put( "inputParameters", inputParams );
		alertParametersMap.put( "loggedInUserID", m_loggedInUserId );
		alertParametersMap.put( "domain", m_domain );

		log.trace( alertParametersMap );
		return alertParametersMap;
	}

	/**
	 * Get input parameter string.
	 * 
	 * @param HashMap
	 *            <String, String> propVar -The input parameters.
	 * @return String comprising the input parameters.
	 */
	private String getInputParameterString( HashMap<String, String> propVar )
	{
		StringBuilder inputParams = new StringBuilder();
		String value = "";
		String name = "";
		// An empty map gives an empty string, so the caller's result starts with "!status:".
		if ( !propVar.isEmpty() )
		{
			// A second iterator walks the same map alongside the entry loop. hasNext on it is
			// false only after the last entry, which tells the loop when to stop adding
			// separators.
			Iterator<?> iter = propVar.keySet().iterator();
			for ( Map.Entry<String, String> cell : propVar.entrySet() )
			{
				// keep the iterator in step so no separator follows the last entry
				iter.next();
				name = cell.getKey();
				value = cell.getValue();
				// Entries become "name:value" joined by "!", e.g. {a=1, b=2} gives "a:1!b:2" in
				// the map's own iteration order, with no escaping of ':' or '!' inside values.
				inputParams = inputParams.append( name ).append( ":" );
				inputParams = inputParams.append( value );
				if ( iter.hasNext() )
				{
					inputParams = inputParams.append( "!" );
				}
			}
		}

		if ( log.isTraceEnabled() )
			log.trace( "inputParams Value:" + inputParams.toString() );
		return inputParams.toString();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ca.usm.integration.itpam.ITPAMCommandProcessor#
	 * processCommand (com.ca.usm.integration.itpam.ITPAMCommand)
	 */
	@Override
	public void processCommand( ITPAMCommand command ) throws Exception
	{
		// Any value other than -1 makes the finally block throw. Only 3 is ever assigned: when the
		// web service returns no value, or when the exception handler returns true.
		int errorID = -1;
		String failedMessage = null;
		String groupID = null;
		String itemName = null;
		String lineItemID = null;
		String m_configurationName = null;
		String m_domain = null;
		String offeringID = null;
		String offeringName = null;
		String processInstanceID = null;
		String tagID = null;
		String roID = null;

		String requestID = null;
		String rowID = null;
		Integer reqStatusInMsgQueue = null;
		ITPAMWebserviceManager itpamws = null;

		HashMap<String, Object> props = null;
		// Clears state left over from any earlier command on this instance, so nothing carries
		// over if the map lacks an entry.
		m_actionProperties = null;
		properties = null;
		m_procDefName = null;

		log.debug( "Processing ITPAM Create command..." );
		try
		{
			props = command.getProperties();
			if ( !props.isEmpty() )
			{
				properties = (Properties) props.get( "properties" );
				m_actionProperties = (Properties) props.get( "m_actionProperties" );
				m_procDefName = (String) props.get( "m_procDefName" );
				m_configurationName = (String) props.get( "m_configurationName" );
				// A missing tagId gets a fresh UUID string. Since it is stored in the action
				// properties, it also becomes a workflow input parameter.
				if ( m_actionProperties != null ) {
					if (m_actionProperties.get("tagId") == null) {
						String tagId = Util.getUuiDString(Util.getUUID());
						m_actionProperties.put("tagId", tagId);
						log.debug("Generated tagId is: " + tagId);
					}
				}
			}
			if ( log.isTraceEnabled() )
			{
				log.trace( "action properties =" + m_actionProperties.toString() );
				log.trace( "event properties =" + properties.toString() );
				log.trace( "process definition name =" + m_procDefName );
				log.trace( "configuration name =" + m_configurationName );
			}
		}
		catch ( Exception e2 )
		{
			// Read failures are only logged; processing continues with whatever fields were set
			// before the failure.
			log.error( "Exception: ", e2 );
		}

		try
		{

			// The configuration name picks the "itpam" configuration group that the web service
			// manager connects with.
			itpamws = new ITPAMWebserviceManager(
					Configuration.createGroupName( "itpam", m_configurationName ) );

			HashMap<String, String> inputParams = new HashMap<String, String>();

			// Each non-empty action property value becomes an input parameter after tokens are
			// replaced from the event properties. Properties with empty values are left out.
			Enumeration<Object> k = m_actionProperties.keys();
			String key = "";
			String value = "";

			while ( k.hasMoreElements() )
			{
				key = (String) k.nextElement();
				log.trace( "Key " + key + "; Value " + (String) m_actionProperties.get( key ) );

				// Check for Placeholders in parameters
				value = m_actionProperties.getProperty( key );
				if ( !Util.isEmpty( value ) )
				{
					value = RuleActionParameterHelper.replaceTokens( value, properties );
					inputParams.put( key, value );
				}
			}// while

			// Values not read here keep their null defaults, and the checks below treat those as
			// absent.
			if ( !properties.isEmpty() )
			{
				offeringID = properties.getProperty( "offering_id", "" );
				lineItemID = properties.getProperty( "id", "" );
				m_domain = properties.getProperty( "domain", "" );
				groupID = properties.getProperty( "group_id" );
				requestID = properties.getProperty( "request_id" );
				rowID = properties.getProperty( "sd_row" );
				if ( properties.getProperty( "status" ) != null )
					reqStatusInMsgQueue = Integer.parseInt( properties.getProperty( "status" ) );
			}

			// The offering name is looked up only for the failure message built in the catch
			// block.
			if ( offeringID != null && offeringID.trim().length() > 0 )
			{
				offeringName = ServiceOfferingHelper.getOffering( offeringID ).getOfferingName();
			}

			if ( lineItemID != null && lineItemID.trim().length() > 0 )
			{
				SubscriptionDetails subObj = SubscriptionDetails
						.getSubscriptionDetails( Integer.valueOf( lineItemID ).intValue() );
				if ( subObj != null )
				{
					int itemID = subObj.getItemID();
					RateItem rpdObj = ServiceOptionElementHelper.getRateItem( itemID );
					itemName = rpdObj.getItemText();
				}
			}

			Request reqObj = null;
			if ( requestID != null && requestID.trim().length() > 0 )
			{
				reqObj = Request.getRequest( Integer.parseInt( requestID ) );
			}
			SubscriptionDetails subDetailObj = null;
			int updateStuckReqStatus = -1;
			// If the line item is stuck and the request exists, its status before it became stuck
			// is fetched so the request can be restored to it.
			if ( !Util.isEmpty( lineItemID ) )
			{
				subDetailObj = SubscriptionDetails.getSubscriptionDetails( Integer
						.parseInt( lineItemID ) );
				if ( null != reqObj && null != subDetailObj
						&& subDetailObj.getStatus() == Request.ST_STUCK )
				{
					updateStuckReqStatus = reqObj.getOldStatus( subDetailObj.getID(),
							Request.ST_STUCK );
				}
			}

			// A value of 0 or less, including the default -1, means no previous status was found,
			// and nothing is restored.
			if ( updateStuckReqStatus > 0 )
			{
				StuckRequestHelper.updateRequestStatusAsStuckOrFromStuckToPreviousState(
						requestID, lineItemID, updateStuckReqStatus );
			}

			if ( log.isTraceEnabled() )
			{
				log.trace( "ITPAMCommandProcessor#processCommand skip condition variable" );
				log.trace( "status = " + reqStatusInMsgQueue );
				if ( reqObj != null && subDetailObj != null )
				{
					log.trace( "status(5000) is Stuck Request, subDetailObj.getStatus() = "
							+ subDetailObj.getStatus() );
					log.trace( "updateStuckReqStatus = " + updateStuckReqStatus );
					log.trace( "reqObj.getOldStatus(subDetailObj.getID(), Request.ST_STUCK) = "
							+ reqObj.getOldStatus( subDetailObj.getID(), Request.ST_STUCK ) );
				}
			}
			// skip execute ITPAM action when the old status is invalid
			boolean skipProcessExecution = false;

			// The subscription is re-read after the possible stuck restore above, so the
			// comparison uses the current database status.
			if ( !Util.isEmpty( requestID ) && !Util.isEmpty( lineItemID ) )
			{
				subDetailObj = SubscriptionDetails.getSubscriptionDetails( Integer
						.parseInt( lineItemID ) );

				if ( null != reqObj && null != subDetailObj && subDetailObj.getStatus() == Request.ST_STUCK )
				{
					int reqStatusInDB = reqObj.getOldStatus( Integer.parseInt( lineItemID ),
							Request.ST_STUCK );

					// Status changed by catalog process should not skip
					if ( reqStatusInMsgQueue != null && reqStatusInDB != reqStatusInMsgQueue
							&& !Request.isRequestStatusChangedByCatalog( reqStatusInMsgQueue,
									reqStatusInDB ) )
					{
						// Still stuck: the message is dropped when its status differs from the
						// pre-stuck status and the change was not made by the catalog. For
						// example, queued 300 against stored 400 is skipped unless
						// isRequestStatusChangedByCatalog(300, 400) is true.
						skipProcessExecution = true;
					}
				}
				else if ( null != reqObj && null != subDetailObj && reqStatusInMsgQueue != null
						&& subDetailObj.getStatus() != reqStatusInMsgQueue
						&& !Request.isRequestStatusChangedByCatalog( reqStatusInMsgQueue,
								subDetailObj.getStatus() ) )
				{
					// A stale queued message is dropped the same way when the line item is not
					// stuck.
					skipProcessExecution = true; // request status in db does
													// not match the request
													// status in the property
				}
			}
			else
			{
				log.error( "RequestID or itemID is null" );
			}

			// Returning here still runs the finally block. With errorID at -1 it only ends the
			// session and returns normally, so the message is not retried.
			if ( skipProcessExecution )
			{
				return;
			}

			try
			{
				// A row other than 1 runs only if the tenant allows discrete requests for this
				// status. Otherwise the method returns without starting a workflow.
				if ( rowID != null && reqStatusInMsgQueue != null )
				{
					if ( Integer.valueOf( rowID ) != 1
							&& !DiscreteRequest.isDiscreteRequestAllowed(
									TenantHelper.getTenant( m_domain ),
									Integer.valueOf( reqStatusInMsgQueue ) ) )
					{
						return;
					}
				}
			}
			catch ( Exception e )
			{
				// A failure in the discrete-request check is only logged, and the workflow is
				// still started.
				log.error( e );
			}

			// try and start the workflow execution
			HashMap<String, Object> alertParametersMap = createAlertMap( properties, inputParams );

			// Create an instance of WebserviceHelper at run time, so that the
			// PAM Web Service methods could be invoked with JAVA reflection
			Class<?> cl = Class.forName("com.ca.usm.webservices.ITPAMWebserviceManager");
			// The Method is looked up by name and signature and handed to executeAction, which
			// receives the alert map as the only element of args.
			Method method = cl.getMethod( "executeStartRequestFormNew",
					new Class[] { String.class, HashMap.class } );
			Object[] args = new Object[] { alertParametersMap };

			log.debug( "ITPAM Web Servoce Manager execute Action is called..." );
			ActionResponse<Vector<String>> response = itpamws.executeAction( method, args );

			// Index 0 of the returned vector is the process instance ID and index 1 is roID, so
			// the vector must have at least two elements.
			if ( response.getReturnVal() != null )
			{
				Vector<String> retValues = response.getReturnVal();
				processInstanceID = retValues.get( 0 );
				roID = retValues.get( 1 );
			}
			else
			{
				// No return value marks the action as failed. failedMessage stays null, and the
				// finally block throws with that null text.
				errorID = 3;
			}

			if ( processInstanceID != null )
			{
				if ( log.isDebugEnabled() )
					log.debug( "processInstanceID:" + processInstanceID + " in itpam action "
							+ m_procDefName );

				// associate the workflow with the service or service option.
				IDataSource db = BillingManager.getBillingDB();

				// Status below 200 or 400 and above links to a service option; null or 200 to 399
				// links to the service. For example, 1500 and 500 choose an option, while 300
				// chooses the service.
				if ( reqStatusInMsgQueue != null
						&& ( reqStatusInMsgQueue < 200 || reqStatusInMsgQueue >= 400 ) )
				{
					// Both branches link to a service option with the event's id. The else branch
					// also falls back to the request's line items when id is empty.
					if ( reqStatusInMsgQueue >= 1000
							&& reqStatusInMsgQueue < 2000 )
					{
						String requestItemID = properties.getProperty( "id" );
						if ( !Util.isEmpty( requestItemID ) )
							associateProcessInstanceToServiceOption( processInstanceID, requestID,
									requestItemID, m_configurationName, roID );
					}
					else
					{
						String requestItemID = properties.getProperty( "id" );
						if ( !Util.isEmpty( requestItemID ) )
						{
							associateProcessInstanceToServiceOption( processInstanceID, requestID,
									requestItemID, m_configurationName, roID );
						}
						else
						{

							// Without an event id, the request's line items are used, and an empty
							// list only logs an error.
							Vector reqLineItemVec = reqObj.getRequestLineItems();
							if ( reqLineItemVec.isEmpty() )
							{
								log
										.error( "Unable to add ITPAM Process Entry to Request ID:"
												+ requestID + " Process Instance ID:"
												+ processInstanceID );
							}
							else
							{
								Iterator reqLineItemIter = reqLineItemVec.iterator();
								SubscriptionDetails sdObj = null;

								// Only the first line item is used, even if the request has
								// several.
								if ( reqLineItemIter.hasNext() )
								{
									sdObj = (SubscriptionDetails) reqLineItemIter.next();
									requestItemID = Integer.toString( sdObj.getID() );
								}
								associateProcessInstanceToServiceOption( processInstanceID,
										requestID, requestItemID, m_configurationName, roID );
							}
						}
					}
				}
				else
				{
					// Unlike the option branches, this checks only for null, so an empty id still
					// reaches Integer.valueOf and throws.
					String requestItemID = properties.getProperty( "id" );
					if ( requestItemID != null )
					{
						associateProcessInstanceToService( processInstanceID, requestID,
								requestItemID, m_configurationName, roID );
					}
				}

				// The associations are committed only when a process instance ID was returned.
				db.commit();
			}// if
		}
		catch ( Exception e )
		{
			log.error( "Error creating process instance." + e.toString(), e );

			// ConnectException or UnknownHostException in the message text gets the connection
			// wording; any other error gets the exception appended. For request 42, offering 7
			// (Std) and group 3: "Failed to complete workflow action for request 42 for offering
			// ID 7 (Std) belonging to offering groupID 3 because the connection to CA ITPAM
			// failed."
			if ( ( e != null ) && ( e.getMessage() != null )
					&& ( e.getMessage().indexOf( "java.net.ConnectException" ) >= 0 )
					|| ( ( e != null ) && ( e.getMessage() != null ) && ( e.getMessage().indexOf(
							"java.net.UnknownHostException" ) >= 0 ) ) )
			{
				failedMessage = "Failed to complete workflow action for request "
						+ requestID
						+ ( ( offeringID != null && offeringID.trim().length() > 0 ) ? " for offering ID "
								+ offeringID
								+ " ("
								+ offeringName
								+ ")"
								+ ( ( groupID != null && !groupID.isEmpty() ) ? " belonging to offering groupID "
										+ groupID
										: "" )
								: "" )
						+ " because the connection to CA ITPAM failed.";
			}
			else
			{
				failedMessage = "Failed to complete workflow action for request "
						+ requestID
						+ ( ( offeringID != null && offeringID.trim().length() > 0 ) ? " for offering ID "
								+ offeringID
								+ " ("
								+ offeringName
								+ ")"
								+ ( ( groupID != null && !groupID.isEmpty() ) ? " belonging to offering groupID "
										+ groupID
										: "" )
								: "" )
						+ " because of a CA ITPAM error. Exception:" + e.toString();
			}
			log.error( "WFAC0012", e );

			// The handler returns true when it raised a critical alert and the event should not be
			// retried. It returns false for connection failures, including when a fresh connection
			// test fails.
			boolean retry = new ITPAMCommandProcessorExceptionHandler().handleException( e,
					itpamws, m_domain, properties.getProperty( "logged_in_user_id",
							"No Userid specified" ), m_procDefName, command.getQueue(),
					failedMessage, props );

			// True from the handler sets errorID to 3, so the finally block throws. False leaves
			// -1, and the method returns normally.
			errorID = retry ? -1 : 3;
		}
		finally
		{
			// Runs on every path, including the early returns, so the thread's database session
			// and content info are always released.
			ThreadDbSession.endSession();
			Util.clearContentInfo();

			// Effectively errorID != -1; the thrown message carries failedMessage, which can be
			// null when the service returned no value.
			if ( errorID != -1 || errorID == 3 )
			{
				log.error( "WORKFLOW ACTION FAILED:FAILED MESSAGE:" + failedMessage
						+ " ,ACTION_ID:..,EVENT_TRANS_ID=.." );
				throw new Exception( "WORKFLOW ACTION FAILED:FAILED MESSAGE:" + failedMessage
						+ " ,ACTION_ID:..,EVENT_TRANS_ID=.." );
			}
		}
	}
}
