/*
 * Turns a pending-action change into a REQUEST_PENDING_ACTION_MODIFY event and posts it to the
 * EventManager. The constructor unmarshals an XML parameter list once into a static bean. That
 * list says which event keys come from a database row and which come from the run parameters. run
 * queries the row through the nested DAO and fills matching old and new Properties keyed as
 * name!Type. It then adds assignee, completion and reassignment details by status and attaches
 * both sets as the event detail. Without a loaded configuration, run does nothing.
 */
package com.ca.usm.ruleEngine.action;

import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.DBObjectDao;
import com.ca.usm.datasource.DBSelect;
import com.ca.usm.datasource.DBTable;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.events.EventManager;
import com.ca.usm.events.EventObject;
import com.ca.usm.ruleEngine.IRuleEngine;
import com.ca.usm.ruleEngine.action.beans.PendingActionAssignedActionBean;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PendingActionAssignedAction implements IRuleAction {

	private static final Log log =
			LogFactory.getLog( PendingActionAssignedAction.class );
	/**
	 * Shared by all instances and loaded by the first constructor that finds it null; if loading
	 * fails it stays null, so later constructors try again and run returns at once.
	 */
	private static PendingActionAssignedActionBean bean = null;

	public PendingActionAssignedAction() {
		this("/com/ca/usm/ruleEngine/action/PendingActionAssignedActionConfig.xml");
	}

	public PendingActionAssignedAction(String resourcePath) {

		if (bean == null) {
			try {
				// load the parameter mapping from the XML configuration
				JAXBContext context = JAXBContext
						.newInstance(PendingActionAssignedActionBean.class);

				Unmarshaller um;
				um = context.createUnmarshaller();
				InputStream in =
						this.getClass()
								.getResourceAsStream(resourcePath);

				// A missing resource is turned into a JAXBException so it takes the same fatal-log
				// path as a bad XML document, leaving bean null.
				if (in == null)
					throw new JAXBException("resource not found: " + resourcePath);
				try {
					bean = (PendingActionAssignedActionBean) um.unmarshal(in);
				} finally {
					try {
						in.close();
					} catch (IOException e) {
						log.warn("failed to close configuration resource", e);
					}
				}
			} catch (JAXBException e) {
				log.fatal("failed to initialize PendingActionAssignedAction class",
						e);
			}
		}
	}

	private Properties actionProperties = new Properties();

	public void setEngine(IRuleEngine eng) {
	}

	/**
	 * A null value is stored as an empty string because Properties rejects null values.
	 */
	public void setProperty(String name, String value) {
		if (value == null)
			value = "";

		actionProperties.setProperty(name, value);
	}

	/**
	 * Fair lock paired with rejectLock; run waits on the condition only when it can take the lock
	 * at once, so a run that finds it held by another thread skips the pause.
	 */
	public final Lock lock = new ReentrantLock(true);
	public final Condition rejectLock = lock.newCondition();

	public void run(Properties params) throws Exception {
		if (bean == null)
			return; // we need a valid XML config file to operate

		// Each of these properties is required: a missing or non-numeric value makes parseInt
		// throw NumberFormatException before any query runs; is_group is true only for the value
		// 1.
		Integer request_id = Integer.parseInt(params.getProperty("request_id"));
		Integer object_type = Integer.parseInt(params.getProperty("object_type"));
		Integer object_id = Integer.parseInt(params.getProperty("object_id"));
		Integer status = Integer.parseInt(params.getProperty("status"));
		Integer action_type = Integer.parseInt(params.getProperty("action_type"));
		Boolean is_group = (Integer.parseInt(params.getProperty("is_group")) == 1);
		Object val;
		Object old_val;

		Properties newProps = new Properties();
		Properties oldProps = new Properties();
		IDataSource db = CommonDB.getDB();
		EmailActionDao dao = db.buildDao(EmailActionDao.class);
		DBObject result = null;
				
		// wait up to one second before reading the pending action data
		if(lock.tryLock()) {
			try {
				// Returns after at most one second, or earlier if another thread signals
				// rejectLock while holding lock.
				rejectLock.await(1, TimeUnit.SECONDS);
			} finally {
				lock.unlock();
			}
		}
		
		// For object_type 1, object_id is the offering id and is bound to both offering
		// placeholders of the request-level query; otherwise it is the subscription detail id.
		if (object_type == 1) {
			result =
					(DBObject) dao.queryRequestLevelPendingAction(object_id,
							request_id, object_id);
		} else {
			result =
					(DBObject) dao.queryItemLevelPendingAction(object_id,
							request_id);
		}

		// now that we have all our data (from an existing action or the
		// properties/input object, start pulling in information from the XML
		// file.

		if(result != null) {
			// Each configured parameter yields a key of mapKey!type in both sets, for example
			// mapKey rpa_status with type Integer gives rpa_status!Integer.
			for (PendingActionAssignedActionBean.Parameter p : bean.getParameterList()) {
	
				String mapKey = p.getMapKey();
				String paramKey = p.getParamKey();
				String type = p.getType();
				String is_db = p.getDb();
	
				// does this come from the DB and if so pull from the DB object
	
				if ("1".equals(is_db)) {
	
					// Any type other than Integer or String is read from the row as a date.
					if ("Integer".equals(type))
						val = result.getInteger(paramKey);
					else if ("String".equals(type))
						val = result.getString(paramKey);
					else
						val = result.getDate(paramKey);
	
					// for db entries, the old and new value are the same.
					newProps.put(mapKey + "!" + type, val);
					oldProps.put(mapKey + "!" + type, val);
				} else {
					// pull the data from this object
					val = params.get(paramKey);
					// Old values come from the same key with an _old suffix; a non-DB parameter
					// whose type is not Integer, String or Date adds nothing.
					old_val = params.get(paramKey + "_old");
	
					if ("Integer".equals(type)) {
						setIntegerMapValues(val, old_val, mapKey, newProps,
								oldProps);
					} else if ("String".equals(type)) {
						setStringMapValues(val, old_val, mapKey, newProps,
								oldProps);
					} else if ("Date".equals(type)) {
						setDateMapValues(val, old_val, mapKey, newProps,
								oldProps);
					}
				}
	
			}
	
			// rpa_users_or_groups occupies the user_id and group_id columns of
			// request_pending_action, so it cannot be mapped through the XML
			// and is set manually.
	
			if (is_group) {
				if (params.getProperty("group_id") != null)
					newProps.put("rpa_users_or_groups" + "!String",
							params.getProperty("group_id"));
			} else {
				if (params.getProperty("user_id") != null)
					newProps.put("rpa_users_or_groups" + "!String",
							params.getProperty("user_id"));
			}
	
			// Stays -1 when is_group_old is missing or NIL, and then neither branch below sets an
			// old assignee.
			Integer is_group_old = -1;
	
			if (params.getProperty("is_group_old") != null
					&& !"NIL".equals(params.getProperty("is_group_old")))
				is_group_old = Integer.valueOf(params
						.getProperty("is_group_old"));
	
			if (params.getProperty("is_group_old") != null
					&& !"NIL".equals(params.getProperty("is_group_old"))
					&& (is_group_old == 1)) {
				oldProps.put("rpa_users_or_groups" + "!String",
						params.getProperty("group_id_old"));
			} else if (params.getProperty("user_id_old") != null
					&& !"NIL".equals(params.getProperty("user_id_old"))
					&& (is_group_old == 0)) {
				oldProps.put("rpa_users_or_groups" + "!String",
						params.getProperty("user_id_old"));
			}
	
			// handle the old/new user_id/group_id if they are not included in the
			// action.
			if (!params.containsKey("user_id"))
				newProps.put("user_id", "NIL");
	
			// These NIL markers are stored without a !type suffix, unlike the mapped keys.
			if (!params.containsKey("group_id"))
				newProps.put("group_id", "NIL");
	
			// Statuses 2 and 3 both record modified_date as the completion time; only status 2
			// also copies the assignee into completed_rpa_users_and_groups.
			if (status == 2
					|| status == 3) {
				newProps.put("rpa_completed_on" + "!Date",
						params.get("modified_date"));
			}
	
			if (status == 2
					&& (newProps.get("rpa_users_or_groups" + "!String") != null)) {
				newProps.put("completed_rpa_users_and_groups",
						newProps.get("rpa_users_or_groups" + "!String"));
			}
	
			// For statuses 4 and 5, except action types 5 and 6, the replacement action is looked
			// up, and its group id or user id is chosen by that row's own is_group flag.
			if ((status == 4 
					|| status == 5) 
					&& (action_type != 5)
					&& (action_type != 6)) {
	
				DBObject reassignedRPA = (DBObject) dao.queryReassignedPendingAction(object_id, request_id);
				
				if(reassignedRPA.getInteger("is_group") == 1)
					newProps.put("rpa_reassigned_to!String", reassignedRPA.getString("group_id"));
				else
					newProps.put("rpa_reassigned_to!String", reassignedRPA.getString("user_id"));
							
				newProps.put("rpa_reassigned_id!Integer", reassignedRPA.getInteger("request_pending_action_id"));
				newProps.put("rpa_reassigned_on!Date", reassignedRPA.getDate("created_date"));			
	
			}
		}

    	// item_id!Integer is present only when the configuration maps item_id as an Integer
    	// parameter, and newProps is still empty here when no pending action row was found.
    	newProps = SubscriptionDetails.appendServiceOptionDetailsToEventProps( db, 
            (Integer) newProps.get("item_id!Integer"), newProps );

		// object_id becomes the event's object identifier as a string; domain is null unless a
		// String value was mapped under the plain key domain.
		EventObject event = new EventObject(params.getProperty("modified_by"), 
				newProps.getProperty("domain"), 
				"LOGICAL", 
				null, 
				"REQUEST_PENDING_ACTION_MODIFY", 
				"OBJECT_CHANGED", 
				"LOGICAL", 
				"Pending action change event", object_id+"");

		event.addDetail(oldProps, newProps);
		EventManager evtMgr = EventManager.getEventManager();

		// With no event manager available, the event is built but not posted.
		if (evtMgr != null) {
			if (log.isDebugEnabled())
				log.debug("status: " + newProps.get("status" + "!Integer") +
						" rpa_status_old: "
						+ oldProps.get("rpa_status" + "!Integer")
						+ " rpa_status: "
						+ newProps.get("rpa_status" + "!Integer")
						+ " and rpa_users_or_groups "
						+ newProps.getProperty("rpa_users_or_groups" + "!String"));

			evtMgr.postEvent(event);
		}
	}

	private void setIntegerMapValues(Object val, Object old_val, String mapKey,
			Properties newProps, Properties oldProps) {
		if (val == null || "NIL".equals(val))
			newProps.put(mapKey + "!Integer", -1);
		else
			newProps.put(mapKey + "!Integer", Integer.parseInt((String) val));

		if (old_val == null || "NIL".equals(old_val))
			oldProps.put(mapKey + "!Integer", -1);
		else
			oldProps.put(mapKey + "!Integer",
					Integer.parseInt((String) old_val));

	}

	private void setStringMapValues(Object val, Object old_val, String mapKey,
			Properties newProps, Properties oldProps) {
		if (val == null)
			val = "NIL";

		if (old_val == null)
			old_val = "NIL";

		newProps.put(mapKey + "!String", (String) val);
		oldProps.put(mapKey + "!String", (String) old_val);
	}

	private void setDateMapValues(Object val, Object old_val, String mapKey,
			Properties newProps, Properties oldProps) {
		if (val != null)
			newProps.put(mapKey + "!Date", val);

		if (old_val != null)
			oldProps.put(mapKey + "!Date", old_val);
	}

	/**
	 * Query interface that run obtains from IDataSource.buildDao; run casts each method's
	 * IDataObject result to DBObject.
	 */
	@DBTable("OBJECT")
	public interface EmailActionDao extends DBObjectDao {

		/**
		 * Request-level lookup joining offering, request, subscription detail, rate definition and
		 * rate plan, limited to detail row 1 and rate column 0.
		 */
		@DBSelect("select "
				+ "o.approval_process, "
				+ "o.offering_id, "
				+ "rd.category_class, "
				+ "rd.item_text as rate_item_name, "
				+ "rd.rate_col as rate_item_col, "
				+ "rd.rate_row as rate_item_row, "
				+ "rd.item_type as rate_item_type, "
				+ "sd.sd_row, "
				+ "rd.text_1 as rate_item_text_1, "
				+ "rd.category, "
				+ "rd.category_subclass, "
				+ "rd.code, "
				+ "rd.external_id, "
				+ "r.domain, "
				+ "o.offering_name, "
				+ "rd.rate_plan_id, "
				+ "rp.rate_plan_name, "
				+ "r.req_by_user_id, "
				+ "r.req_for_user_id, "
				+ "r.request_id, "
				+ "r.name as request_name, "
				+ "r.priority as request_priority, "
				+ "sd.id as item_id, "				
				+ "sd.status "
				+ "from usm_offering o, usm_request r, usm_subscription_detail sd, usm_rate_definition rd, usm_rate_plan rp "
				+ "where o.offering_id = ? and r.request_id = ? and sd.request_id = r.request_id "
				+ "and sd.offering_id=? and rd.item_id = sd.item_id "
				+ "and rd.rate_col = 0 and sd.sd_row=1 and rd.rate_plan_id = rp.rate_plan_id")
		IDataObject queryRequestLevelPendingAction(Integer offering_id,
				Integer request_id, Integer offering_id2);

		/**
		 * Item-level lookup by subscription detail id, taking the offering from the detail row
		 * instead of from a parameter.
		 */
		@DBSelect("select "
				+ "o.approval_process, "
				+ "o.offering_id, "
				+ "rd.category_class, "
				+ "rd.item_text as rate_item_name, "
				+ "rd.rate_col as rate_item_col, "
				+ "rd.rate_row as rate_item_row, "
				+ "rd.item_type as rate_item_type, "
				+ "sd.sd_row, "
				+ "rd.text_1 as rate_item_text_1, "
				+ "rd.category, "
				+ "rd.category_subclass, "
				+ "rd.code, "
				+ "rd.external_id, "
				+ "r.domain, "
				+ "o.offering_name, "
				+ "rd.rate_plan_id, "
				+ "rp.rate_plan_name, "
				+ "r.req_by_user_id, "
				+ "r.req_for_user_id, "
				+ "r.request_id, "
				+ "r.name as request_name, "
				+ "r.priority as request_priority, "				
				+ "sd.id as item_id, "
				+ "sd.status "
				+ "from usm_offering o, usm_request r, usm_subscription_detail sd, usm_rate_definition rd, usm_rate_plan rp "
				+ "where sd.id = ? and r.request_id = ? and o.offering_id = sd.offering_id "
				+ "and rd.item_id = sd.item_id and rd.rate_plan_id = rp.rate_plan_id")
		IDataObject queryItemLevelPendingAction(Integer item_id,
				Integer request_id);

		/**
		 * Finds the pending action on the same object and request whose status is not 4 or 5,
		 * which run reads as the new assignment after a reassignment.
		 */
		@DBSelect("select is_group, group_id, user_id, created_date, request_pending_action_id from usm_request_pending_action where object_id = ? and request_id = ? and status not in (4, 5)")
		IDataObject queryReassignedPendingAction(Integer object_id,
				Integer request_id);

	}
}
