/*
 * Turns the request parameters passed to run into a service-request event and hands it to the
 * queue-manager bean from the Spring context. run returns without sending anything when request_id
 * is missing or the ES server list is empty. The requested-for and status fields become small
 * string maps. The bracketed offering list becomes an Integer array. The three dates become
 * epoch-second strings through getEpochTimeForDate.
 */
package com.ca.usm.ruleEngine.action;

import com.ca.usm.integration.servicepoint.ebl.EBLServiceRequestEvent;
import com.ca.usm.integration.servicepoint.ebl.EBLServiceRequestObject;
import com.ca.usm.integration.servicepoint.ebl.EBLServiceRequestQueueManager;
import com.ca.usm.integration.servicepoint.ebl.EBLUtil;
import com.ca.usm.integration.servicepoint.es.ESServer;
import com.ca.usm.ruleEngine.IRuleEngine;
import com.ca.usm.system.SpringApplicationContext;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EBLServiceRequestAction implements IRuleAction {
	private final static Log log = LogFactory.getLog(EBLServiceRequestAction.class);
	/**
	 * Pattern that getEpochTimeForDate expects for every incoming date string.
	 */
	private static final String epochDateFormat = "yyyy/MM/dd HH:mm:ss";

	// Keys for Service Request Object
	private static final String ID = "id";
	private static final String DEPARTMENT = "department";
	private static final String ORGANIZATION = "organization";
	private static final String LOCATION = "location";
	private static final String STATUS_CODE = "code";

	// Placeholder value for a missing date
	private static final String NIL = "NIL";

	/**
	 * Fetched once when the class is initialised and shared by every instance.
	 */
	private static final List<ESServer> serverList = EBLUtil.getESServerList();

	Properties eblProperties = new Properties();

	@Override
	public void setEngine(IRuleEngine eng) {
	}

	/**
	 * Null values are stored as empty strings because Properties rejects null values.
	 */
	@Override
	public void setProperty(String name, String value) {
		if (value == null) {
			value = "";
		}
		eblProperties.setProperty(name, value);
	}

	@Override
	public void run(Properties params) throws Exception {
		String id = params.getProperty("request_id");
		// Without a request id nothing is built or sent.
		if (id == null || id.isEmpty()) {
			return;
		}

		if (serverList.size() == 0 || serverList == null) {
			return;
		}

		Map<String, String> requested_for = new HashMap<String, String>();
		requested_for.put(ID, params.getProperty("req_for_uuid"));
		requested_for.put(DEPARTMENT, params.getProperty("requestedForDepartment"));
		requested_for.put(ORGANIZATION, params.getProperty("requestedForOrganisationUUID"));
		requested_for.put(LOCATION, params.getProperty("requestedForLocationUUID"));

		Map<String, String> status = new HashMap<String, String>();
		status.put(STATUS_CODE, params.getProperty("status"));

		String eventType = params.getProperty("event_type");
		
						////////////////////////////
						// OfferingIds in string format [3, 10, 6]
						// Changing to an Integer array here
						////////////////////////////
		String offering_id = params.getProperty("OfferingIDs");
		String[] ids = null;
		Integer[] offerings = null;
		// An absent, empty or "[]" value leaves offerings null rather than an empty array.
		if(offering_id != null&& !offering_id.isEmpty() && !offering_id.equals("[]")){
			// Example: "[3, 10, 6]" loses its brackets and splits on comma-space into "3", "10"
			// and "6", giving {3, 10, 6}. An element that is not a plain integer makes parseInt
			// throw NumberFormatException out of run, and so does a comma with no following space.
			ids = offering_id.replace("[", "").replace("]", "").split(", ");
			offerings = new Integer[ids.length];
			for(int i=0;i<ids.length;i++){
				offerings[i] = Integer.parseInt(ids[i]);
			}
		}else {
			offerings =null;
		}
		
		EBLServiceRequestObject eblServiceRequestObject = new EBLServiceRequestObject(id, params.getProperty("name"),
				params.getProperty("req_by_uuid"), params.getProperty("priority"),
				getEpochTimeForDate(params.getProperty("req_modification_date_ebl")),
				getEpochTimeForDate(params.getProperty("req_creation_date_ebl")),
				getEpochTimeForDate(params.getProperty("req_completion_date_ebl")), requested_for, status,offerings);
		
		EBLServiceRequestEvent eblServiceRequestEvent = new EBLServiceRequestEvent("service_request", eventType, eblServiceRequestObject);
		
		eblServiceRequestEvent.setServiceRequestId(id);
		
		log.info("Service Request Json Object for " + eblServiceRequestObject.getRequest_id() + " is " + eblServiceRequestObject.toString());
		
		// The bean is looked up on every run rather than kept in a field.
		EBLServiceRequestQueueManager eblQManager = (EBLServiceRequestQueueManager) SpringApplicationContext.getBean("eblServiceRequestQueueManager");
		eblQManager.sendCommand(eblServiceRequestEvent);
	}

	/**
	 * Parses yyyy/MM/dd HH:mm:ss in the JVM default time zone, then divides the milliseconds by
	 * 1000 and returns the whole seconds as a string. Null, empty or NIL input returns null, and
	 * an unparseable string is logged and returns "0".
	 */
	private String getEpochTimeForDate(String date) {
		if (date != null && !date.isEmpty() && !date.equals(NIL)) {
			long epochValue = 0;
			try {
				// Creating a fresh formatter on each call means no SimpleDateFormat instance,
				// which is not thread-safe, is shared between calls.
				SimpleDateFormat sdf = new SimpleDateFormat(epochDateFormat);
				Date tempDate = sdf.parse(date);
				epochValue = tempDate.getTime() / 1000;
			} catch (ParseException pe) {
				log.info("Parser Exception while getting epoch time value : " + pe.getMessage());
			} 
			return Long.toString(epochValue);
		} else
			return null;
	}

}
