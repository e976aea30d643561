/*
 * Copies an EventObject's header fields and its event parameters into properties of a JMS
 * BytesMessage so the event can be published. transform writes the fixed header properties, then
 * passes each parameter entry to setMessageProperty, which picks the JMS property kind from the
 * value's runtime class and adds a "<name>_eventdatatype" property for names not ending in "_old".
 * A service provider ID read once when the class loads is shared by all instances and used only to
 * build a default user ID. Any failure in transform is logged and turns into a null return.
 */
package com.ca.usm.events;

import com.ca.usm.datasource.CADate;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.util.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import javax.jms.BytesMessage;
import javax.jms.JMSException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class copies an EventObject instance into the properties of a JMS
 * BytesMessage.
 */
public class EventObjectMessageTransformer {

	/** log */
	private static final Log log = LogFactory.getLog(EventObjectMessageTransformer.class);

	/**
	 * Service provider ID from TenantHelper, read once in the static initializer; stands in for
	 * the domain only when building the default user ID.
	 */
	private static String domain = null;
	private static final Object object = new Object();

	static {

		synchronized (object) {

			if (null == domain) {

				log.info("Trying to get tenant service provider id");

				domain = TenantHelper.getServiceProviderID();
			}

		}
	}

	/**
	 * Constructor.
	 */
	public EventObjectMessageTransformer() {

	}

	/**
	 * Copy the EventObject instance into the given message so that it can be
	 * sent over the message bus.
	 * 
	 * @param evtObj
	 *            EventObject
	 * @param message
	 *            BytesMessage
	 * 
	 * @return the filled JMS message, or null on failure
	 */
	public BytesMessage transform(EventObject evtObj, BytesMessage message) {
		try {
			// The thrown exception is caught below, so a null message (for example from
			// EventUtil.getMapMessage while JMS events are disabled) yields a null return, not an
			// exception.
			if (message == null) {
				throw new Exception("JMS INITIALIZATION EXCEPTION... PLEASE VERIFY.");
			}

			String eventKey = evtObj.getEventKey();

			// ====================== Header
			// =============================================
			// --- Event Key
			message.setStringProperty("event_key", eventKey);
			// --- Event ID
			message.setStringProperty("event_id", evtObj.getTransactionID());

			// --- Event NSP Path
			if (evtObj.getNspPath() != null) {
				message.setStringProperty("event_nsp_path", evtObj.getNspPath());
			} else {
				// Without an NSP path the event key is sent in its place, so event_nsp_path is set
				// whenever the key is.
				message.setStringProperty("event_nsp_path", eventKey);
			}

			// --- Event Type
			message.setStringProperty("event_type", evtObj.getTransactionEventType());
			// --- Event Host
			message.setStringProperty("event_host", evtObj.getTransactionHost());
			// --- Event Transaction Level
			message.setStringProperty("event_trans_level", evtObj.getTransactionType());
			// --- Event Timestamp
			message.setStringProperty("event_timestamp", evtObj.getTransactionDate());
			// --- Event Description
			message.setStringProperty("event_description", evtObj.getTransactionDesc());
			// --- Event Component Name
			message.setStringProperty("event_component_name", evtObj.getComponent());
			// --- Event Name
			message.setStringProperty("event_name", evtObj.getTransactionName());
			// --- Event's Save Level
			message.setIntProperty("event_save_level", evtObj.getSaveLevel());

			// --- User ID Logged in
			String userID = evtObj.getUserID();
			// The fallback domain feeds only the default user ID; the event_domain header below
			// still carries the event's own, possibly empty, domain.
			String domainID = evtObj.getDomain();
			if (Util.isEmpty(domainID)) {
				domainID = domain;
			}

			if (Util.isEmpty(userID)) {
				// Example: empty user ID and domain "d1" give "spadmin@d1".
				userID = "spadmin@" + domainID;
			}

			// The property is set only while a request user ID exists, but its value is the
			// event's user ID or the default above.
			if (Util.getRequestUserID() != null) {
				message.setStringProperty("event_loggedin_userid", userID);
			}

			// --- Event domain
			message.setStringProperty("event_domain", evtObj.getDomain());
			// --- Event Object ID
			message.setStringProperty("event_object_id", evtObj.getObjectID());

			message.setStringProperty("jmsclient", EventManager.getJmsClientId());

			// ============== Body ===============================
			// --- Event Parameters
			Properties eventParams = evtObj.getEventParameters();

			// if there exists parameters
			if (!eventParams.isEmpty()) {

				// Keys are cast to String; EventObject only adds String keys, while values may
				// also be Vectors or other objects.
				for (Map.Entry<Object, Object> e : eventParams.entrySet()) {

					setMessageProperty(message, eventKey, (String) e.getKey(), e.getValue());
				}

			}

			if (log.isDebugEnabled()) {
				log.debug("EVENT WITH KEY:" + eventKey + " POSTED SUCCESSFULLY.");
			}

			return message;
		} catch (Exception ex) {
			// Catches everything, including JMSException and the ParseException thrown by date
			// conversion in setMessageProperty.
			log.error("CDB0000", ex);
			return null;
		}
	}

	/**
	 * Sets a single event parameter on the message, together with its data
	 * type unless it holds a previous value.
	 * 
	 * @param propertyName
	 * @param propertyValue
	 * @throws ParseException
	 * @throws JMSException
	 */
	public void setMessageProperty(BytesMessage message, String eventKey, String propertyName, Object propertyValue)
			throws JMSException, ParseException {
		// Stays "String" for null, String and the final fallback branch.
		String propertyType = "String";
		// msgValue only feeds the debug log below; what the message receives is set in each
		// branch.
		Object msgValue = propertyValue;
		if (propertyValue == null) {
			msgValue = "NIL";
			message.setStringProperty(propertyName, "NIL");
		} else if (propertyValue instanceof String) {
			// An empty string is sent as "NIL", the same as null.
			if (((String) propertyValue).length() == 0) {
				msgValue = "NIL";
			}
			message.setStringProperty(propertyName, (String) msgValue);
		} else if (propertyValue instanceof Integer) {
			// set int property
			propertyType = "Integer";
			msgValue = ((Integer) propertyValue).intValue();
			message.setIntProperty(propertyName, (Integer) propertyValue);
		} else if (propertyValue instanceof Double) {
			propertyType = "Double";
			// set double property
			msgValue = ((Double) propertyValue).doubleValue();
			message.setDoubleProperty(propertyName, (Double) propertyValue);
		} else if (propertyValue instanceof CADate) {

			// A CADate yields two properties: "<name>_millis" with epoch milliseconds, and the
			// name itself with day/month/year without leading zeros.
			propertyType = "Date";

			// set date property
			message.setStringProperty(propertyName + "_millis", ((CADate) propertyValue).getTimeInMillis() + "");

			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			Calendar cal = Calendar.getInstance();
			// The value is formatted and parsed back in GMT, while the Calendar reading day, month
			// and year uses the JVM default time zone.
			cal.setTime(sdf.parse(new CADate(propertyValue.toString()).toString("dd/MM/yyyy HH:mm:ss")));
			// Calendar.MONTH is zero-based, hence the +1.
			String date = cal.get(Calendar.DATE) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.YEAR);

			msgValue = new CADate(propertyValue.toString()).toString("dd/MM/yyyy HH:mm:ss");
			message.setStringProperty(propertyName, date);

		} else if (propertyValue instanceof wv.Date) {

			propertyType = "Date";

			// The wv.Date parts are joined into text and parsed with the default time zone to get
			// the "_millis" value.
			short year = ((wv.Date) propertyValue).year();
			short month = ((wv.Date) propertyValue).month();
			short day = ((wv.Date) propertyValue).day();
			short hour = ((wv.Date) propertyValue).hour();
			short min = ((wv.Date) propertyValue).minute();
			short sec = ((wv.Date) propertyValue).second();

			SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			java.util.Date d = formatter.parse(year + "/" + month + "/" + day + " " + hour + ":" + min + ":" + sec);

			// set date property
			long time = d.getTime();
			message.setStringProperty(propertyName + "_millis", time + "");

			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			Calendar cal = Calendar.getInstance();
			// Here the value's toString is read as "MM/dd/yyyy HH:mm:ss" before being reformatted
			// as day first.
			cal.setTime(sdf
					.parse(new CADate(propertyValue.toString(), "MM/dd/yyyy HH:mm:ss").toString("dd/MM/yyyy HH:mm:ss")
							.toString()));
			String date = cal.get(Calendar.DATE) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.YEAR);

			msgValue = new CADate(propertyValue.toString(), "MM/dd/yyyy HH:mm:ss").toString("dd/MM/yyyy HH:mm:ss");

			message.setStringProperty(propertyName, date);
		} else if (propertyValue instanceof byte[]) {
			propertyType = "Byte";
			// Byte arrays are sent as text produced by Util.convertBytesToString.
			msgValue = Util.convertBytesToString((byte[]) propertyValue);
			message.setStringProperty(propertyName, (String) msgValue);
		} else if (propertyValue instanceof Vector<?>) {
			propertyType = "Vector";
			msgValue = ((Vector<?>) propertyValue).toString();
			message.setStringProperty(propertyName, (String) msgValue);
		} else if (propertyValue instanceof Iterator<?>) {
			propertyType = "Iterator";
			msgValue = ((Iterator<?>) propertyValue).toString();
			message.setStringProperty(propertyName, (String) msgValue);
		} else if (propertyValue instanceof Hashtable<?, ?>) {
			propertyType = "Hashtable";
			msgValue = ((Hashtable<?, ?>) propertyValue).toString();
			message.setStringProperty(propertyName, (String) msgValue);
		} else {
			// properties
			msgValue = propertyValue.toString();
			message.setStringProperty(propertyName, (String) msgValue);
		}

		if (log.isDebugEnabled()) {
			log.debug("PARAMETER PASSED FOR THE EVENT:" + eventKey + " WITH NAME!VALUE!TYPE " + "" + propertyName + "!"
					+ msgValue + "! " + propertyType);
		}
		// Add the datatype for all properties other than the ones for previous
		// values
		if (!propertyName.endsWith("_old")) {
			// Example: name "count" with an Integer value gives an int property "count" plus
			// "count_eventdatatype"="Integer"; "count_old" gets no data type property.
			message.setStringProperty(propertyName + "_eventdatatype", propertyType);
		}
	}
}
