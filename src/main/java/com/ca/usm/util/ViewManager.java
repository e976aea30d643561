package com.ca.usm.util;

import com.ca.usm.contentInterface.ContentEngine;
import com.ca.usm.contentInterface.ContentEngineFactory;
import com.ca.usm.contentInterface.IncorrectDataException;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.security.authentication.IAuthenticate;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/**
 * This class acts as a connector between View and Control Layer<BR>
 * Requests are routed to the content engine selected by the request
 * properties.<BR>
 */
public class ViewManager extends ExceptionCallback {
	// Log factory
	private static final Log log = LogFactory.getLog(ViewManager.class);

	/**
	 * Method type to process request and generate the required document
	 */
	public static final int MTD_PROCESS_REQUEST = 0;

	/**
	 * Method type to initialize the view manager and undertake whatever ever
	 * steps are required to be ready to process requests
	 */
	public static final int MTD_INITIALIZE = 1;

	/**
	 * Method type to process request and generate the required binary data
	 */
	public static final int MTD_PROCESS_BINARY_REQUEST = 2;

	/**
	 * Method type to process request and generate the required IAuthenticate
	 * object
	 */
	public static final int MTD_PROCESS_AUTH_REQUEST = 3;

	/**
	 * Processes a request for a document and returns the processed document.
	 * <p>
	 * The behaviour is typically controlled by the properties passed in via the
	 * {@link Properties} parameter. Some example properties (typical values are
	 * in brackets or code structure if the types are complex):
	 * <ul>
	 * <li>ID ( example value(s): AC_UI_GEN )<br>
	 * </li>
	 * <li>CT ( example value(s): 0 ->info xsl, 1 -> Form xsl )</li>
	 * </ul>
	 * 
	 * @param props
	 *            The properties to be used and referenced for the processing of
	 *            this request
	 * @param userObj
	 *            The LoggedInUser representation of the current user
	 * @param expListener
	 *            listener notified of exceptions raised while processing the
	 *            request; may be null
	 * @return The processed document specified
	 * @throws Exception
	 *             When there is an exception...
	 */
	public Document processRequest(Properties props, LoggedInUser userObj, ExceptionListener expListener)
			throws Exception {
		// Returns null when the engine fails with anything other than IncorrectDataException,
		// because that failure goes to the listeners instead of being thrown.
		return (Document) doRequest(ViewManager.MTD_PROCESS_REQUEST, props, userObj, expListener);
	}

	/**
	 * Processes a request for binary data and returns it.
	 * <p>
	 * The behaviour is typically controlled by the properties passed in via the
	 * {@link Properties} parameter. Some example properties (typical values are
	 * in brackets or code structure if the types are complex):
	 * <ul>
	 * <li>ID ( example value(s): AC_UI_GEN )<br>
	 * </li>
	 * <li>CT ( example value(s): 0 ->info xsl, 1 -> Form xsl )</li>
	 * </ul>
	 * 
	 * @param propURL
	 *            The URL parameters to be used and referenced for the
	 *            processing of this request
	 * @param userObj
	 *            The LoggedInUser representation of the current user
	 * @param expListener
	 *            listener notified of exceptions raised while processing the
	 *            request; may be null
	 * @return The processed binary data
	 * @throws Exception
	 *             When there is an exception...
	 */
	public byte[] processBinaryRequest(Properties propURL, LoggedInUser userObj, ExceptionListener expListener)
			throws Exception {
		return (byte[]) doRequest(ViewManager.MTD_PROCESS_BINARY_REQUEST, propURL, userObj, expListener);
	}

	/**
	 * Processes a request for an IAuthenticate object and returns it.
	 * <p>
	 * The behaviour is typically controlled by the properties passed in via the
	 * {@link Properties} parameter. Some example properties (typical values are
	 * in brackets or code structure if the types are complex):
	 * <ul>
	 * <li>ID ( example value(s): AC_UI_GEN )<br>
	 * </li>
	 * <li>CT ( example value(s): 0 ->info xsl, 1 -> Form xsl )</li>
	 * </ul>
	 * 
	 * @param props
	 *            The properties to be used and referenced for the processing of
	 *            this request
	 * @return The IAuthenticate impl object specified
	 * @throws Exception
	 *             When there is an exception...
	 */
	public IAuthenticate processAuthenticationRequest(Properties props) throws Exception {
		// This overwrites any ID the caller set and changes the caller's Properties object. CT is
		// defaulted only when absent.
		props.put("ID", "AUTH");
		/* TODO figure out what the contentType for authentcation should be */
		if (props.get("CT") == null) {
			props.put("CT", "0");
		}
		// No user or listener is passed, so an engine failure other than IncorrectDataException
		// shows up here only as a null return.
		return (IAuthenticate) doRequest(ViewManager.MTD_PROCESS_AUTH_REQUEST, props, null, null);
	}

	private Object doRequest(int mtdCall, Properties props, LoggedInUser userObj, ExceptionListener expListener)
			throws Exception {

		Object retVal = null;

		if (log.isDebugEnabled()) {
			log.debug("Processing " + props.getProperty("ClsName") + "." + props.getProperty("MtdName"));
		}

		// The listener is registered before the engine runs so that sendException below can reach
		// it. It is not removed here.
		addExceptionListener(expListener);

		// Every Throwable, including Errors and the ProcessRequestExceptions from executeRequest,
		// is wrapped and sent rather than thrown, unless it is an IncorrectDataException. In that
		// case retVal stays null.
		try {
			retVal = executeRequest(props, userObj);
		} catch (IncorrectDataException ide) {
			// let this exception propagate to the caller
			throw ide;
		} catch (Throwable e) {
			// any other failure in the content engine is wrapped and passed
			// to the registered exception listeners instead of being thrown
			sendException(new Exception(e));
		}
		return retVal;
	}

	private Object executeRequest(Properties props, LoggedInUser user) throws Exception {
		String engineId = props.getProperty("ID");
		if (engineId == null || engineId.equals("")) {
			log.error("Engine ID missing in URL...");
			throw new ProcessRequestException("\nEngine ID missing in URL: ");
		}
		// CT is read with get rather than getProperty because getProperty returns null for
		// non-String values. String.valueOf turns an Integer 1 into "1".
		Object contentTypeValue = props.get("CT");
		String contentType = contentTypeValue == null ? null : String.valueOf(contentTypeValue);
		if (contentType == null || contentType.equals("")) {
			log.error("Content Type missing in request...");
			throw new ProcessRequestException("Content Type missing in request");
		}
		ContentEngine engine = ContentEngineFactory.getInstance().getContentEngine(engineId);
		if (engine == null) {
			throw new ProcessRequestException("Cannot create content engine with id=" + engineId);
		}
		// The timestamp is taken only when trace is on, and trace is checked again before it is
		// used.
		long start = 0;
		if (log.isTraceEnabled())
			start = System.currentTimeMillis();
		// A CT that is not an integer, such as "x", throws NumberFormatException here, and
		// doRequest then passes it to the listeners.
		Object retVal = engine.processRequest(Integer.valueOf(contentType), props, user);
		if (log.isTraceEnabled()) {
			log.trace("Processed request for engine = " + engine.getId() + " in " + (System.currentTimeMillis() - start)
					+ " ms.");
		}
		return retVal;
	}
}
