/*
 * Groups related event names under numeric group ids, so that a lookup by any one event yields
 * every event in its group. Three static maps are filled once when the class loads: event name to
 * group id, group id to a list of events derived from the first map, and group id to a
 * hand-written space-separated string. getEventList answers from the derived lists and
 * getEventListAsString from the strings. The two hand-written tables must therefore name the same
 * events for each id.
 */
package com.ca.usm.events;

import com.ca.usm.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EventGroup {
	private static final Log log = LogFactory.getLog(EventGroup.class);

	private static Map<String, String> eventListToGroupMap = new HashMap<String, String>();
	private static Map<String, String> eventToGroupMap = new HashMap<String, String>();
	private static Map<String, List<String>> groupToEventsMap = new HashMap<String, List<String>>();

	static {
		// The order matters: prepareGroupToEventsMap reads eventToGroupMap, so calling it first
		// would leave groupToEventsMap empty.
		prepareEventToGroupMap();
		prepareGroupToEventsMap();
		prepareEventListToGroupMap();
	}

	private static void prepareEventListToGroupMap() {
		// Ids run from 1 to 26 with no gaps, matching the ids used in prepareEventToGroupMap.
		// Names in each string are separated by single spaces.
		eventListToGroupMap.put("1", "ACCOUNT_CHANGE ACCOUNT_CREATE");
		eventListToGroupMap.put("2", "BILL_ADJUST_CHANGE BILL_ADJUST_CREATE");
		eventListToGroupMap.put("3", "BILL_PAYMENT");
		eventListToGroupMap.put("4", "BILL_STATEMENT_CHANGE");
		eventListToGroupMap.put("5", "BILL_STATEMENT_CREATE");
		eventListToGroupMap.put("6",
				"BILL_SUBSCRIPTION_CHANGE BILL_SUBSCRIPTION_CREATE BILL_SUBSCRIPTION_DELETE");
		eventListToGroupMap.put("7", "CAT_OFFER_CHANGE CAT_OFFER_CREATE");
		eventListToGroupMap.put("8",
				"CAT_RATE_PLAN_CHANGE CAT_RATE_PLAN_CREATE");
		eventListToGroupMap.put("9",
				"CAT_REQ_CHANGE CAT_REQ_CREATE CAT_REQ_DELETE");
		eventListToGroupMap.put("10", "CAT_SUBSCRIPTION_CHANGE");
		eventListToGroupMap.put("11", "CONFIGURATION_CHANGE");
		eventListToGroupMap.put("12", "DATA_MEDIATION_AGGREGATION");
		eventListToGroupMap.put("13", "DATA_MEDIATION_ERROR");
		eventListToGroupMap.put("14", "DATA_MEDIATION_UPLOAD");
		eventListToGroupMap
				.put("15", "DOCUMENT_CHANGE DOCUMENT_CREATE DOCUMENT_DELETE");

		eventListToGroupMap.put("16", "FORM_ITEM_CHANGE FORM_ITEM_CREATE");
		eventListToGroupMap.put("17", "NOTES_CREATE");
		eventListToGroupMap
				.put("18",
						"PENDING_ACTION_ADD PENDING_ACTION_DELETE PENDING_ACTION_MODIFY");
		eventListToGroupMap.put("19", "REQUEST_PENDING_ACTION_MODIFY");
		eventListToGroupMap.put("20", "REQUEST_SLA_ALERT");
		eventListToGroupMap.put("21", "SYSTEM_ALERT");
		eventListToGroupMap.put("22", "TENANT_CHANGE TENANT_CREATE");
		eventListToGroupMap.put("23",
				"USER_ADDED_TO_ACCOUNT USER_DELETED_FROM_ACCOUNT");
		eventListToGroupMap.put("24", "USER_CHANGE USER_CREATE USER_DELETE");
		eventListToGroupMap.put("25", "USER_LOCKOUT");
		eventListToGroupMap.put("26", "USM_RESERVATION_CHANGE");
	}

	private static void prepareEventToGroupMap() {
		eventToGroupMap.put("ACCOUNT_CHANGE", "1");
		eventToGroupMap.put("ACCOUNT_CREATE", "1");
		eventToGroupMap.put("BILL_ADJUST_CHANGE", "2");
		eventToGroupMap.put("BILL_ADJUST_CREATE", "2");
		eventToGroupMap.put("BILL_PAYMENT", "3");
		eventToGroupMap.put("BILL_STATEMENT_CHANGE", "4");
		eventToGroupMap.put("BILL_STATEMENT_CREATE", "5");
		eventToGroupMap.put("BILL_SUBSCRIPTION_CHANGE", "6");
		eventToGroupMap.put("BILL_SUBSCRIPTION_CREATE", "6");
		eventToGroupMap.put("BILL_SUBSCRIPTION_DELETE", "6");
		eventToGroupMap.put("CAT_OFFER_CHANGE", "7");
		eventToGroupMap.put("CAT_OFFER_CREATE", "7");
		eventToGroupMap.put("CAT_RATE_PLAN_CHANGE", "8");
		eventToGroupMap.put("CAT_RATE_PLAN_CREATE", "8");
		eventToGroupMap.put("CAT_REQ_CHANGE", "9");
		eventToGroupMap.put("CAT_REQ_CREATE", "9");
		eventToGroupMap.put("CAT_REQ_DELETE", "9");
		eventToGroupMap.put("CAT_SUBSCRIPTION_CHANGE", "10");
		eventToGroupMap.put("CONFIGURATION_CHANGE", "11");
		eventToGroupMap.put("DATA_MEDIATION_AGGREGATION", "12");
		eventToGroupMap.put("DATA_MEDIATION_ERROR", "13");
		eventToGroupMap.put("DATA_MEDIATION_UPLOAD", "14");
		eventToGroupMap.put("DOCUMENT_CHANGE", "15");
		eventToGroupMap.put("DOCUMENT_CREATE", "15");
		eventToGroupMap.put("DOCUMENT_DELETE", "15");
		eventToGroupMap.put("FORM_ITEM_CHANGE", "16");
		eventToGroupMap.put("FORM_ITEM_CREATE", "16");
		eventToGroupMap.put("NOTES_CREATE", "17");
		eventToGroupMap.put("PENDING_ACTION_ADD", "18");
		eventToGroupMap.put("PENDING_ACTION_DELETE", "18");
		eventToGroupMap.put("PENDING_ACTION_MODIFY", "18");
		eventToGroupMap.put("REQUEST_PENDING_ACTION_MODIFY", "19");
		eventToGroupMap.put("REQUEST_SLA_ALERT", "20");
		eventToGroupMap.put("SYSTEM_ALERT", "21");
		eventToGroupMap.put("TENANT_CHANGE", "22");
		eventToGroupMap.put("TENANT_CREATE", "22");
		eventToGroupMap.put("USER_ADDED_TO_ACCOUNT", "23");
		eventToGroupMap.put("USER_DELETED_FROM_ACCOUNT", "23");
		eventToGroupMap.put("USER_CHANGE", "24");
		eventToGroupMap.put("USER_CREATE", "24");
		eventToGroupMap.put("USER_DELETE", "24");
		eventToGroupMap.put("USER_LOCKOUT", "25");
		eventToGroupMap.put("USM_RESERVATION_CHANGE", "26");
	}

	private static void prepareGroupToEventsMap() {
		Set<String> events = eventToGroupMap.keySet();
		// Iterates a HashMap key set, so the order of events inside each list follows hash order
		// rather than the order written in the tables above.
		for (String event : events) {
			String groupId = eventToGroupMap.get(event);

			List<String> eventList = groupToEventsMap.get(groupId);
			if (eventList == null)
				eventList = new ArrayList<String>();
			eventList.add(event);
			// Putting the list back is what stores a newly created list; for an existing list it
			// only replaces it with itself.
			groupToEventsMap.put(groupId, eventList);
		}
	}

	public static List<String> getEventList(String eventName) {
		log.info("getEventList - EventName=" + eventName);
		List<String> eventList = null;
		// Lookup ignores the case of the input because the name is uppercased, and a null name
		// throws NullPointerException here. For example, user_create becomes USER_CREATE, which is
		// group 24, giving USER_CHANGE, USER_CREATE and USER_DELETE.
		String groupId = eventToGroupMap.get(eventName.toUpperCase());
		log.info("getEventList - GroupID=" + groupId);
		if (Util.isEmpty(groupId)) {
			log.info("getEventList - GroupID is NULL or Empty");
			eventList = new ArrayList<String>();
			// An unknown event forms a group of one, keeping the caller's original spelling rather
			// than the uppercased form.
			eventList.add(eventName);
		} else {
			log.info("getEventList - GroupID Not Null. Adding to map");
			// Returns the list stored in the map itself. A caller that adds or removes entries
			// changes the result of later calls for every event in that group.
			eventList = groupToEventsMap.get(groupId);
		}
		return eventList;
	}

	public static String getEventListAsString(String eventName) {
		log.info("getEventListAsString - EventName=" + eventName);
		String eventList = null;
		String groupId = eventToGroupMap.get(eventName.toUpperCase());
		log.info("getEventListAsString - GroupID=" + groupId);
		if (Util.isEmpty(groupId)) {
			log.info("getEventListAsString - GroupID is NULL or Empty");
			// Unknown names are returned unchanged, in the same form as the string for a one-event
			// group.
			eventList = eventName;
		} else {
			log.info("getEventListAsString - GroupID Not Null. Adding to map");
			// For USER_CREATE this yields the string USER_CHANGE USER_CREATE USER_DELETE.
			eventList = eventListToGroupMap.get(groupId);
		}
		log.info("getEventListAsString - EventList=" + eventList);
		return eventList;
	}
}
