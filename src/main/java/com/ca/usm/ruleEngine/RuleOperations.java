/*
 * Stores rules, their conditions and their actions in the usm_rule, usm_rule_condition,
 * usm_rule_action and usm_rule_event_type tables, and tells listeners about each affected action
 * by publishing a JMS BytesMessage. Every change follows the same path: write the rows, then call
 * publishActionMessage once per affected action. Operation 1 is sent when an action is created or
 * enabled, 2 when it is edited and 3 when it is disabled or removed. Deletions collect the action
 * ids before the rows are destroyed, so removal messages can still be sent afterwards. Methods
 * that receive a CommonDB mostly leave commit to their caller. The public entry points without one
 * (ruleUpdate, removeRule, updateRuleStatus and the string-based ruleActionUpdate) take a
 * connection from CommonDB.getDB and commit or roll back themselves.
 */
package com.ca.usm.ruleEngine;

import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.domain.catalog.model.ServiceOption;
import com.ca.usm.events.EventManager;
import com.ca.usm.events.EventUtil;
import com.ca.usm.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.jms.BytesMessage;
import javax.jms.JMSException;

import org.apache.commons.collections.IteratorUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.UUID;

/**
 * User interface Rule operations component.
 * 
 */
public class RuleOperations {
	
	private static final Log log = LogFactory.getLog( RuleOperations.class );
	/**
	 * The placeholder order is (status, rule_id), which matches the two-element lists built in
	 * ruleUpdateEnableDisable.
	 */
	private static final String UPDATE_RULE_STATUS_SQL = "update usm_rule set status=? where rule_id=?";
	private static final String DELETE_RULE_ACTION_SQL = "delete from usm_rule_action where rule_action_id=?";
	private static final String UPDATE_RULE_ACTION_STATUS_SQL =	"update usm_rule_action set status=? where rule_action_id=?";

	/**
	 * Returns a row only when both the action and its parent rule have status 1.
	 * isRuleActionEnabled only checks whether any row comes back.
	 */
	public static final String RULE_ACTION_ENABLED_SQL =
			"select * from usm_rule_action a, usm_rule b"+
			" where a.rule_id=b.rule_id and a.status=1 and b.status=1"+
			" and rule_action_id=?";

	/**
	 * Returns the rule_id only when the rule's event type is one of the five listed ids, so an
	 * empty result means either not request related or no such rule.
	 */
	public static final String REQUEST_RELATED_EVENT_SQL =
			"select a.rule_id from usm_rule a,usm_rule_event_type b"+
			" where a.event_type_id = b.event_type_id"+
			" and b.event_type_id in"+
			" ('BILL_SUBSCRIPTION_CHANGE','BILL_SUBSCRIPTION_CREATE','BILL_SUBSCRIPTION_DELETE','REQUEST_PENDING_ACTION_MODIFY','REQUEST_SLA_ALERT')"+
			" and a.rule_id=?";

	/**
	 * Joins the action to its rule and returns the action display name, the rule display name as
	 * rule_name, and the rule's event type id.
	 */
	private static final String ACTION_RELATED_NAMES = "select a.display_name,b.display_name as rule_name,b.event_type_id from usm_rule_action a,usm_rule b where rule_action_id=? and  a.rule_id=b.rule_id";
	
	/**
	 * These are the states callers ask for. DELETED has no stored value below, because deleted
	 * rows are removed rather than flagged.
	 */
	public enum RuleActionStatus {
		ENABLED, DISABLED, DELETED;
	}
	
	/**
	 * These are the values stored in the status columns. The literal status=1 used in the queries
	 * of this class is the same enabled value.
	 */
	public enum RuleActionStatusValue {
	
		ST_RULE_ACTION_DISABLED(0),
		
		ST_RULE_ACTION_ENABLED(1);
		
		private final int status;
		
		RuleActionStatusValue(int s1) {
			status = s1;
		}
		
		public int getStatusValue() {
			return status;
		}
	}

	/**
	 * Accepts several ids separated by "!", so "r1!r2" updates two rules in one batch. A null
	 * status or an empty id does nothing, and DELETED is ignored here. Nothing is committed;
	 * updateRuleStatus commits afterwards. Failures are logged and rethrown.
	 */
	public void ruleUpdateEnableDisable(CommonDB db, String ruleID,
			RuleActionStatus status) throws Exception {
		String sql = null;
		try {
			if (status != null && !Util.isEmpty(ruleID)) {
				String[] rules = ruleID.split("!");
				// There is one parameter list per rule id, in the same order as the ids.
				List<?>[] subs = new List[rules.length];
				if (status == RuleActionStatus.DISABLED
						|| status == RuleActionStatus.ENABLED) {
					int newStatus;
					if (status == RuleActionStatus.DISABLED) {
						newStatus = RuleActionStatusValue.ST_RULE_ACTION_DISABLED.getStatusValue();
					} else {
						newStatus = RuleActionStatusValue.ST_RULE_ACTION_ENABLED.getStatusValue();
					}
					for (int i = 0; i < rules.length; i++) {
						subs[i] = Arrays.asList(new Object[] { newStatus, rules[i]});
					}
					sql = UPDATE_RULE_STATUS_SQL;
					db.executeBatchUpdate(sql, subs);
					// This runs after the batch and on the same db, so the status=1 checks inside
					// the publish path already see the new rule status.
					publishRuleUpdateMessage(db, rules, status);
				}
			}
		} catch ( JMSException e ) {
			log.error( "RULEPLG005", e );
			throw e;
		} catch ( Exception e ) {
			log.error( "RULEPLG005", e );
			throw e;
		}
	}

	/**
	 * Each rule of the event type is removed together with its actions and conditions, and a
	 * removal message is sent for each of those actions. Commits happen per rule, so a failure
	 * partway through leaves the earlier rules deleted.
	 */
	public void deleteEvent(CommonDB db, String eventId) throws Exception {
		Iterator<?> iter = db.queryObjects( "usm_rule", "event_type_id=?", eventId );
	    while ( iter.hasNext() ) {
        	String ruleId = ((IDataObject) iter.next()).getString("rule_id", "");
        	List<String> jmsActionId = deleteRule( db, ruleId );
    		for (int i = 0; i < jmsActionId.size(); i++) {
    			publishActionMessage(db, jmsActionId.get(i), 3);
            }
    		// Committing here makes every rule's deletion final before the next rule is processed.
    		db.commit();
	    }
      	// The event type row goes last, after the rules that point to it. This delete is not
      	// committed here.
      	db.executeUpdate("delete from usm_rule_event_type where event_type_id=?",eventId);
	}

	/**
	 * Returns the ids of the actions it destroyed, so callers can send removal messages once the
	 * rows are gone. When the rule is unknown it returns an empty list and deletes nothing.
	 * Deletion order is actions, then conditions, then the rule. Nothing is committed here.
	 */
	public List<String> deleteRule( CommonDB db, String ruleId ) throws Exception {
		Vector<String> jmsActionId = new Vector<String> ();
		Iterator<?> iter = db.queryObjects( "usm_rule", "rule_id=?", Arrays.asList( new String[] { ruleId } ) );
		IDataObject rule = null;
		if ( !iter.hasNext() ) {
			return jmsActionId;
		}
		// If several rows matched, only the last one is kept and destroyed.
		while (iter.hasNext()) {
			rule = (IDataObject) iter.next();
		}
		Iterator<?> iter1 = db.queryObjects( "usm_rule_action", "rule_id=?", Arrays.asList( new String[] { ruleId } ) );
		while (iter1.hasNext()) {
	    	IDataObject obj = (IDataObject) iter1.next();
	    	String ruleActionId = obj.getString("rule_action_id", "");
	    	// The id is recorded before destroy, because the row cannot be read afterwards.
	    	jmsActionId.add(ruleActionId);
	    	db.destroy(obj);
		}

	
		iter = db.queryObjects( "usm_rule_condition", "rule_id=?", Arrays.asList( new String[] { ruleId } ) );
		while (iter.hasNext()) {
	    	IDataObject obj = (IDataObject) iter.next();
	    	db.destroy(obj);  	
		}
		db.destroy(rule);
 	
		return jmsActionId;
	}


	/**
	 * The ids are separated by "!". ENABLED and DISABLED rewrite the status column, while DELETED
	 * removes the rows. Example: "x!y" with DISABLED batches (0,"x") and (0,"y") and then sends
	 * two operation 3 messages. Nothing is committed here.
	 */
	public void ruleActionUpdate(CommonDB db, String ruleActionIds, RuleActionStatus status) throws Exception {
		String sql = null;
		if (status != null && !Util.isEmpty(ruleActionIds)) {
			String[] actions = ruleActionIds.split("!");
			List<?>[] subs = new List[actions.length];
			if (status == RuleActionStatus.DISABLED || status == RuleActionStatus.ENABLED) {
				int newStatus;
				if (status == RuleActionStatus.DISABLED) {
					newStatus = RuleActionStatusValue.ST_RULE_ACTION_DISABLED.getStatusValue();
				} else {
					newStatus = RuleActionStatusValue.ST_RULE_ACTION_ENABLED.getStatusValue();
				}
				for (int i = 0; i < actions.length; i++) {
					subs[i] = Arrays.asList(new Object[] { newStatus, actions[i]} );
				}
				sql = UPDATE_RULE_ACTION_STATUS_SQL;
			} else if (status == RuleActionStatus.DELETED) {
				for (int i = 0; i < actions.length; i++) {
					subs[i] = Arrays.asList(new Object []{ actions[i] } );
				}
				sql = DELETE_RULE_ACTION_SQL;
			}
			if ( sql != null ) {
				db.executeBatchUpdate(sql, subs);
				// For ENABLED the operation 1 path in publishActionMessage only sends when it
				// finds the action with status 1, which the batch has just written.
				for (String actionId : actions) {
					if (status == RuleActionStatus.DELETED || status == RuleActionStatus.DISABLED) {
						publishActionMessage( db, actionId, 3 );
					} else {
						publishActionMessage( db, actionId, 1 );
					}
				}
			}
		}
	}


	/**
	 * For DISABLED every action of each rule gets operation 3. For any other status, including
	 * DELETED, each action's stored status decides: a stored 1 sends operation 1, and anything
	 * else sends 3.
	 */
	public void publishRuleUpdateMessage(CommonDB db, String[] ruleIds, RuleActionStatus ruleActionStatus) {
		for (int j = 0; j < ruleIds.length; j++) {
			List<String> v = getActionList(db, ruleIds[j]);
			for (int i = 0; i < v.size(); i++) {
				String actionId = v.get(i);
				if (ruleActionStatus == RuleActionStatus.DISABLED) {
					publishActionMessage(db, actionId, 3);
				} else {
					// getActionStatus returns -1 for a missing action or an error, which leads to
					// operation 3.
					int ruleactionstatusValue = getActionStatus(db, actionId);
					if (ruleactionstatusValue == RuleActionStatusValue.ST_RULE_ACTION_ENABLED.getStatusValue()) {
						publishActionMessage(db, actionId, 1);
					} else {
						publishActionMessage(db, actionId, 3);
					}
				}
			}
		}
	}

	/**
	 * Returns the first row with that event type id, or null when there is none. getRule and
	 * getAction below follow the same pattern for their tables.
	 */
	public IDataObject getEvent( CommonDB db, String eventId ) throws Exception {
		Iterator<?> iter = db.queryObjects( "usm_rule_event_type", "event_type_id=?", Arrays.asList(new Object[] { eventId } ) );
		if ( iter.hasNext() ) {    
			return (IDataObject) iter.next();
        } else {
        	return null;
        }
	}
	
	public IDataObject getRule( CommonDB db, String ruleId ) throws Exception {
		Iterator<?> iter = db.queryObjects( "usm_rule", "rule_id=?", Arrays.asList( new Object[] { ruleId } ) );
		if ( iter.hasNext() ) {
			return (IDataObject) iter.next();
		} else {
			return null;
		}
	}
	
	public IDataObject getAction( CommonDB db, String actionId ) throws Exception {
		Iterator<?> iter = db.queryObjects( "usm_rule_action", "rule_action_id=?", Arrays.asList( new Object[] { actionId } ) );
		if ( iter.hasNext() ) {
			return (IDataObject) iter.next();
		} else {
			return null;
		}
	}

	/**
	 * Passes a null service option. For local actions (is_system 3 or 4) this means only operation
	 * 3 messages can be sent.
	 */
	public void publishActionMessage( CommonDB db, String actionID, int operation ) {
		publishActionMessage( db, actionID, operation, null );
	}
	
	/**
	 * Operation 3 sends a short removal message without reading the database, and sends nothing if
	 * no message object is available. Any other operation reloads the action and is skipped when
	 * the action's status is not 1. It builds a JMS selector from the event key and the rule
	 * conditions, then sends the full action description. All exceptions are logged as warnings
	 * and swallowed, so callers never see a publishing failure.
	 */
	public void publishActionMessage( CommonDB db, String actionID, int operation, String serviceOptionId ) {
		try {
			if ( operation == 3 ) {
				BytesMessage msg = EventUtil.getGlobalMapMessage();
				if ( msg != null ) {
					msg.setStringProperty( "service", "ACTION_SERVICE" );
					msg.setIntProperty( "operation", 3 );
					msg.setStringProperty( "rule_action_id", actionID );
					msg.setStringProperty( "service_option_id", serviceOptionId );
					msg.setStringProperty( "jmsclient", EventManager.getJmsClientId() );
					msg.setBooleanProperty( "skip_enable_check", true );
					EventUtil.publishGlobalMessage( msg );
					// The same message goes out both through the global publisher and through the
					// local one.
					EventUtil.publishMessage( msg );
				}
				return;
			}
			String jmsFilter;
			Iterator<?> iter = db.queryObjects( "usm_rule_action", "rule_action_id =? and status=1", Arrays.asList(new Object[] { actionID }));
			while ( iter.hasNext() ) {
				String eventKey = null;
				StringBuilder ruleCondition= new StringBuilder();
				jmsFilter = null;
			    IDataObject obj = (IDataObject) iter.next();
				String ruleActionId = obj.getString( "rule_action_id", "" );
				String ruleAction = obj.getString( "action", "" );
				String displayName = obj.getString( "display_name", "" );
				String description=obj.getString( "description", "" );
				String type = obj.getString( "type", "" );
				String options = obj.getString( "options", "" );
				int execMode = obj.getInteger( "exec_mode", 0 );
				int timeout = obj.getInteger( "timeout", 0 );
				String ruleId = obj.getString( "rule_id", "" );
				
				
				//check is it system action or not
				int issystem=obj.getInteger("is_system",-1);
				
				// The conditions are joined with " AND " in query order. For example, "a=1" and
				// "b=2" give "a=1 AND b=2".
				Iterator<?> iter2 = db.queryObjects("usm_rule_condition", "rule_id=?", Arrays.asList(new Object[] { ruleId }));
			
			    if (iter2.hasNext()) {       
			    	ruleCondition.append(((DBObject)iter2.next()).getString("condition"));
			    }
			    //Generate the rule condition for JMS filter
			    while (iter2.hasNext()) {
			    	ruleCondition.append(" AND ");
			    	ruleCondition.append(((DBObject)iter2.next()).getString("condition"));
			    }	    
			    Iterator<?> iter3 = db.queryObjects( "usm_rule", "rule_id=? and status=1", Arrays.asList( new Object[] { ruleId }));
			    
			    if ( !iter3.hasNext() ) {
			    	// This return leaves the whole method, not just this row, so no message is
			    	// sent for an action whose rule is not enabled.
			    	return;		// if rule is disabled do not enable any action with this rule id
			    }
			    while ( iter3.hasNext() ) {
			    	String eventTypeId = ((IDataObject) iter3.next()).getString("event_type_id", "");
	 			    Iterator<?> iter4 = db.queryObjects( "usm_rule_event_type", "event_type_id=?", Arrays.asList( new Object[] { eventTypeId } ) );
				    while ( iter4.hasNext() ) {
				    	IDataObject obj2 = (IDataObject)iter4.next();
	                    String prop1 = obj2.getString("nsp_path","");
	                    String eventType1 = obj2.getString("event_name","");
	                    // If several event type rows match, the last key wins. If none match,
	                    // eventKey stays null and string concatenation writes the text null into
	                    // the filter.
	                    eventKey = EventManager.getEventKey(prop1, eventType1);
				    }
			    }
			    // Example: key K and condition "x=1" give "event_key = 'K' AND x=1". With no
			    // conditions the result is just "event_key = 'K'".
			    if (ruleCondition.length() > 0) {
				    jmsFilter = "event_key = '" + eventKey + "'" +" AND " + ruleCondition.toString();
			    } else {
				    jmsFilter = "event_key = '" + eventKey + "'";
			    }
                
			    //a local rule action is only published when a service option is given;
			    //any other action is always published
			    boolean isValidSubscriber =  isLocalRuleAction(issystem) && !Util.isEmpty(serviceOptionId) ? true : false;
			    if(!isLocalRuleAction(issystem) || isValidSubscriber) {

			    	
			        // Non-local actions always send true. For a local action with a service
			        // option, it becomes true when local_actions_only is 0 or 2 and false for any
			        // other value.
			        boolean islocal=true;
			        
			        
			        if(isLocalRuleAction(issystem) && !Util.isEmpty(serviceOptionId)) { 


			        	//in case of system action we need to set filter with service option id
			        	//local plugin uses this option id to get local config option name/value pair


			        	//check is the local service option enabled.
 			    		ServiceOption.Dao dao = db.buildDao(ServiceOption.Dao.class);
			    		// A non-numeric service option id makes Integer.valueOf throw. The outer
			    		// catch logs the error and no message is sent.
			    		IDataObject uselocal = dao.findLocalPolicyUsageById(Integer.valueOf(serviceOptionId));
			    		int local = uselocal.getInteger("local_actions_only",0);
			    		islocal=((local == 0) || (local == 2));
			    		// The id is appended without quotes. For example, "42" adds " AND
			    		// (service_option_id = 42)".
			    		jmsFilter = jmsFilter + " AND (service_option_id = " + serviceOptionId + ")";
			    	

			        }
			        
			        BytesMessage msg = EventUtil.getGlobalMapMessage();
			        msg.setStringProperty( "service", "ACTION_SERVICE" );
			    	msg.setIntProperty( "operation", operation );
			    	msg.setStringProperty( "event_key", eventKey );
			        msg.setStringProperty( "rule_id", ruleId );
			    	msg.setStringProperty( "rule_condition", jmsFilter );
			    	msg.setStringProperty( "rule_action_id", ruleActionId );
			    	msg.setStringProperty( "rule_action", ruleAction );
			    	msg.setStringProperty( "rule_action_type", type );	
			    	msg.setStringProperty( "rule_action_display_name", displayName );	
			    	msg.setStringProperty( "rule_action_description", description );
			    	msg.setStringProperty( "rule_action_options", options );
			    	msg.setIntProperty( "rule_action_execmode", execMode );
			    	msg.setIntProperty( "rule_action_timeout", timeout );
			    	// The raw is_system value is sent, so receivers can tell local actions (3 or
			    	// 4) from others.
			    	msg.setIntProperty( "rule_action_systemtype", issystem );
			     	msg.setStringProperty( "service_option_id", serviceOptionId );
			    	msg.setBooleanProperty( "is_local", islocal );
			    	msg.setBooleanProperty( "skip_enable_check", true );
			    	msg.setStringProperty( "jmsclient", EventManager.getJmsClientId() );
			        EventUtil.publishGlobalMessage( msg );
					EventUtil.publishMessage( msg );
			    }
			    
			 
			}
		}
	    catch ( JMSException e ) {
	    	log.warn( "Error on rule action update:" + e.getMessage(), e );
	    } catch ( Exception e ) {
	    	log.warn( "Error on rule action update:" + e.getMessage(), e );
	    }
		
	}
	
	/**
	 * Return a list of action ids corresponding to the supplied rule.
	 * 
	 * @param db		open database connection.
	 * @param ruleID	rule id for which to return list of action ids.
	 * @return			list of action ids corresponding to the supplied rule.
	 */
	public List<String> getActionList( CommonDB db, String ruleID ) {
		// The lookup failure is logged and an empty list is returned, so callers such as
		// publishRuleUpdateMessage simply publish nothing.
		try {
			List<IDataObject> actions = getActions( db, ruleID );
			List<String> actionIds = new ArrayList<String>( actions.size() );
			for ( IDataObject o : actions ) {
				actionIds.add( o.getString( "rule_action_id", "" ) );
			}
			return actionIds;

		} catch ( Exception e ) {
			log.error( "RULEPLG005", e );
		}
		return new ArrayList<String>();
	}
	
	/**
	 * Get all actions for the supplied rule.
	 * 
	 * @param db
	 * @param ruleId	rule for which to fetch actions.
	 * @return			list of all actions for the supplied rule.
	 */
	@SuppressWarnings( "unchecked" )
	public List<IDataObject> getActions( CommonDB db, String ruleId ) throws Exception {
		// The whole iterator is drained into a list, which loads every action row of the rule at
		// once.
		Iterator<?> iter = db.queryObjects( "usm_rule_action", "rule_id=?", ruleId );
		
		return (List<IDataObject>) IteratorUtils.toList( iter );
	}
	
	/**
	 * Returns -1 when there is no matching row or the query fails. A null status column reads as
	 * 0, and when there are several rows the last one wins.
	 */
	private int getActionStatus(CommonDB db, String actionId) {
		int status = -1;
		String sql = "select status from usm_rule_action where rule_action_id=?";
		try {
			Iterator<?> iter = db.executeQuery( sql, actionId );
			while ( iter.hasNext() ) {    
	        	IDataObject dbo = (IDataObject) iter.next();
	        	status = dbo.getInteger( "status", 0 );
		    }
		}
		catch ( Exception e ) {
			e.printStackTrace();
		}
		return status;
	}
	
	/**
	 * Get all the rules for the supplied event.
	 * 
	 * @param db
	 * @param eventId
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public List<IDataObject> getRules(CommonDB db, String eventId) throws Exception {
		// The whole result is copied into a list, and it is empty when the event type has no
		// rules.
		return (List<IDataObject>)IteratorUtils.toList(db.executeQuery("select * from usm_rule where event_type_id = ?", eventId));
	}
	
	/**
	 * Returns true if the supplied action is enabled.
	 * 
	 * @param actionId	id of rule action for which to check enabled status.
	 * @return			true if the supplied action is enabled.
	 */
	public boolean isRuleActionEnabled( String actionId ) throws Exception {
		// An empty or null id returns false without touching the database.
		if ( Util.isEmpty( actionId ) ) {
			return false;
		}
		CommonDB db = null;
		try {
			db = CommonDB.getDB();
			Iterator<?> results = db.executeQuery( RULE_ACTION_ENABLED_SQL, actionId );
			return results.hasNext();
		} finally {
			// freeDB runs in finally, so the connection is released even when the query throws.
			CommonDB.freeDB();
		}
	}
	
	/**
	 * Check if Rule is Request related
	 * 
	 * @param ruleId    
	 */
	
	public boolean isRuleRequestRelated( String ruleId ) throws Exception 	{	
		// Returns true only when the rule exists and its event type is one of those listed in
		// REQUEST_RELATED_EVENT_SQL.
		CommonDB db = null;
		try {
			db = CommonDB.getDB();
			Iterator<?> results = db.executeQuery( REQUEST_RELATED_EVENT_SQL, ruleId );
			return results.hasNext();
		} finally {
			CommonDB.freeDB();
		}
	}
	
	/**
	 * Return true if Rule action is local.
	 * 
	 * @param ruleActionSystemType
	 * @return boolean
	 */
	public boolean isLocalRuleAction( int ruleActionSystemType ){
		// Example: is_system 3 or 4 gives true, while 0, 1 or the -1 default gives false.
		return ( ruleActionSystemType == 3 || ruleActionSystemType == 4 ) ? true : false;
	}

	/**
	 * Retrive Rule Action Name related data based on action ID
	 * 
	 * @param  actionID
	 */
	
	public IDataObject getActionInformation( CommonDB db, String actionID ) throws Exception {
		// The null check covers executeQuery returning no iterator. Otherwise only the first row
		// is returned.
		Iterator<IDataObject> actionItr=db.executeQuery(ACTION_RELATED_NAMES,actionID);
		if ( actionItr != null && actionItr.hasNext() ) {
			return actionItr.next();
		}
		return null;
	}

	/**
	 * An empty ruleID creates a new rule and returns its generated id, and any other ruleID
	 * updates that rule. After commit, a non-system rule has its condition synced and all its
	 * actions republished. A system rule only republishes when its status changed. Failures roll
	 * back, are logged and are rethrown.
	 */
	public String ruleUpdate( String evtID, String ruleID, String name, String desc, String status, String startTime, 
			                String expireTime, String type, String subtype, String eventFilter, String searchStr )throws Exception {
		
		CommonDB db = CommonDB.getDB();
		
		try {
			status = status.trim();
			IDataObject obj = null;
			
			int status1 = 0;
			int isSystem = 0;
			boolean statusChanged = false;
			// The status string is trimmed and compared ignoring case. " active " becomes 1,
			// "disabled" becomes 0, and any other text also stays 0.
			if (status.equalsIgnoreCase("ACTIVE")) {
				status1 = 1; 
			}  else if(status.equalsIgnoreCase(RuleActionStatus.DISABLED.toString())) {
				status1 = 0;
			}
		
			if(ruleID.length() == 0)
			{
				
				//Generate the Rule
				
				obj = new DBObject("usm_rule");
				
				ruleID = new UUID().toString();
				
				obj.put("rule_id", ruleID);
				
				obj.put("event_type_id", evtID);
				
				obj.put("display_name", name);
				
				obj.put("description", desc);
				
				obj.put("status", status1);
				
				obj.put("start_time", CADate.getGMT());
				
				obj.put("expire_time", CADate.getGMT());
				
				obj.put("type", type);
				
				obj.put("sub_type", subtype);
				
				// New rules always start as non-system, so they take the ruleConditionUpdate path
				// below.
				obj.put("is_system",0);
				
				db.save(obj);
			}
			else
			{
				//Rule is existing, so update it
				
				String sql = "select * from usm_rule where rule_id = ?";
				
				Iterator<?> iter = db.executeQuery( sql, ruleID );
				
				IDataObject o = null;
				
	  		    // When more than one row matches, the last one is the row that gets updated.
	  		    while ( iter.hasNext() ) {    
	  		    	o = (IDataObject)iter.next();
			        
				}	
	  		    
	  		    // An unknown id throws, and the catch below rolls back and rethrows.
	  		    if(o == null) {
	  		    	
	  		    	throw new Exception("Invalid ruleID");
	  		    }
	  		    	
	  		    // For a system rule only the status is written. Example: stored 1 and new text
	  		    // "DISABLED" give status1 0, so statusChanged is true and every action of the rule
	  		    // is sent operation 3.
	  		    if(o.getInteger("is_system",0) == 1)
	  		    {
	  		    	//if is_system then, we will just update rule_status field
	  		    	
	  		    	statusChanged = o.getInteger("status", 0) != status1;
	  		    	o.put("status", status1);
	  		    	
	  		    	isSystem = 1;
	  		    	
	  		    }else{
	  			    o.put("display_name", name);
					
					o.put("description", desc);
					
					o.put("status", status1);
					
					o.put("start_time", CADate.getGMT());
					
					o.put("expire_time", CADate.getGMT());
					
					o.put("type", type);
					
					o.put("sub_type", subtype);
					
	  		    }
	  		    
	  		    db.save(o);
	  		    
			}
			
			// The rule row is committed before the condition sync, so a failure in
			// ruleConditionUpdate cannot undo this save.
			db.commit();
			
			if(isSystem == 0) {   
				// The trimmed status text is passed on, and ruleConditionUpdate turns it into
				// operation 2 or 3.
				ruleConditionUpdate(ruleID, eventFilter, status);
			} else if (statusChanged) {
				publishRuleUpdateMessage(db, new String[] { ruleID },
						status1 == 1 ? RuleActionStatus.ENABLED : RuleActionStatus.DISABLED);
			}
				
		} catch (Exception ex) {
			//Rollback
			if(db != null)
			{
				db.rollback();
			}
			
			log.error("Error while creatin/updating rule", ex);
			
			throw ex;
		}
		
		return ruleID;
	}
	
	
	/**
	 * Only the first condition row of the rule is kept in sync. An empty filter deletes it. Errors
	 * are logged, rolled back and rethrown, so ruleUpdate fails with them.
	 */
	private void ruleConditionUpdate(String ruleID, String eventFilter, String status) throws Exception
	{
		CommonDB db = null;
		try 
		{
			db = CommonDB.getDB();
			Iterator<?> iter = db.queryObjects("usm_rule_condition", "rule_id=?", Arrays.asList(new Object[] { ruleID }));
	 									
			db.commit();
			DBObject obj = null;
			// With no existing condition and an empty or null filter, nothing is saved and the
			// actions are still republished.
			if (!iter.hasNext()) 
			{
				//New Rule condition						
				if (eventFilter != null && eventFilter.length() > 0) 
				{
					obj = new DBObject("usm_rule_condition");
					String ruleConditionID = new UUID().toString();
					obj.put("rule_condition_id", ruleConditionID);
					obj.put("rule_id", ruleID);
					obj.put("condition", eventFilter);
					obj.put("is_system", 0);
					obj.put("is_hidden", 0);
					obj.put("type", "usm_system_change_detail");
					db.save(obj);
				}
			} else 
			{
				IDataObject o = (IDataObject) iter.next();	
				if (eventFilter != null && eventFilter.length() > 0) 
				{
					o.put("condition", eventFilter);
					o.put("is_system", 0);
					o.put("is_hidden", 0);
					o.put("type", "usm_system_change_detail");
					db.save(o);
				} 
				else 
				{
					// An empty or null filter removes the condition row, so the next published
					// selector holds only the event_key test.
					db.destroy(o);
				}
			}
			// This runs after the save on the same db, so publishActionMessage builds each
			// selector from the updated condition.
			List<String> v = getActionList(db, ruleID);	
			for (int i = 0; i < v.size(); i++) 
			{
				String actionID = v.get(i);	
					// As in ruleUpdate, only "ACTIVE" (in any case) counts as enabled and sends
					// operation 2. Any other value sends operation 3.
					if (!status.equalsIgnoreCase("ACTIVE"))
						publishActionMessage(db, actionID, 3);
					else
						publishActionMessage(db, actionID, 2);
			}
			
			db.commit();
		} catch (Exception e) {
			db.rollback();
			log.error("CRULEADMIN", e);
			throw e;
		}
				
		
	}
	
	
	/**
	 * An unknown rule does nothing. Otherwise the deletion is committed first and the removal
	 * messages are sent afterwards. A JMSException is only logged; any other error is rolled back,
	 * logged and rethrown.
	 */
	public void removeRule(String ruleID) throws Exception
	{
		CommonDB db = null;
		
		try 
		{
			db = CommonDB.getDB();
			
			Iterator<?> iter;
			iter = db.queryObjects("usm_rule", "rule_id=?", Arrays.asList(new String[] { ruleID } ));
			if ( iter.hasNext() ) {
				List<String> jmsActionId = deleteRule(db, ruleID);
				db.commit();
				for (int i = 0; i < jmsActionId.size(); i++) 
				{
					log.trace("SENDING JMS MESSAGE FOR DELETING RULE");
					// Sending after commit means the action rows are already gone when listeners
					// receive the removal.
					publishActionMessage(db, jmsActionId.get(i), 3);
					log.trace("end SENDING JMS MESSAGE FOR DELETING RULE");
				}
			 }
		} catch (JMSException e) {
			log.error("RULEPLG006", e);
		} catch (Exception e) {
			db.rollback();
			log.error("RULEPLG006", e);
			throw e;
		}		
	}

	/**
	 * The names are used as regular expressions with matches, so only the exact upper-case text is
	 * recognised. "disabled" matches nothing and changes nothing. Errors are rolled back and
	 * logged, not rethrown, and a null status ends up there too.
	 */
	public void updateRuleStatus(String ruleID, String status) 
	{
		CommonDB db = null;
		try 
		{
			db = CommonDB.getDB();
			if(status.matches(RuleActionStatus.DELETED.toString()))
			{
				ruleUpdateDelete(db, ruleID, RuleActionStatus.DELETED);
				db.commit();
			}
			else if (status.matches(RuleActionStatus.DISABLED.toString()) || status.matches(RuleActionStatus.ENABLED.toString()) )
			{	
				// Because the text already matched an upper-case name, toUpperCase leaves it
				// unchanged and valueOf succeeds.
				RuleActionStatus ruleActionStatus =  RuleActionStatus.valueOf(status.toUpperCase());
				ruleUpdateEnableDisable( db, ruleID,  ruleActionStatus);
				db.commit();
			}
		} catch (Exception ex) 
		{
			if( db != null )
			{
				db.rollback();
			}
			log.error("RULEPLG006", ex);
		}
	}

	/**
	 * Each rule id separated by "!" is removed through removeRule, which uses its own connection
	 * and commits per rule. One failed rule does not stop the rest. publishRuleUpdateMessage is
	 * called afterwards with DELETED, which takes its stored-status branch for any actions it
	 * still finds.
	 */
	private void ruleUpdateDelete(CommonDB db, String ruleID, RuleActionStatus ruleActionDeleted) throws Exception {
		try {
			if (! Util.isEmpty(ruleID) ) {
				String[] rules = ruleID.split("!");
				
				if (ruleActionDeleted == RuleActionStatus.DELETED) {
					for ( int i = 0; i < rules.length; i++ ) {
						try {
							removeRule( rules[ i ] );
						} catch (Exception e) {
							// removeRule has logged it; the remaining rules are still removed
						}
					}
				}
				publishRuleUpdateMessage(db, rules, ruleActionDeleted);
			}
		} catch (Exception e) {
			log.error("RULEPLG005", e);
		}
	}
	
	/**
	 * An empty actID creates the action and sends operation 1. Any other actID updates it and
	 * sends 3 when status is "0", or 2 otherwise. Errors are logged and rethrown without rollback
	 * here.
	 */
	public String ruleActionUpdate(String ruleID, String actID, String name, String desc, String status, 
			                     String type, String action, String options, String execMode, String timeout, String systemVal) throws Exception {
		
		CommonDB db = CommonDB.getDB(); 
		
		String ruleActionID = null;
   	  	try {
   	  		if(actID.length() == 0) {
   	  			ruleActionID = addRuleAction(ruleID, name, desc, status, type, action, options, execMode, timeout,
   	  				systemVal, db);
      	  		log.trace("SENDING JMS MESSAGE FOR CREATING RULE ACTION");
      	  		// The message is sent before commit on the same db, so the status=1 lookup in
      	  		// publishActionMessage reads the new row through that db.
      	  		publishActionMessage(db, ruleActionID, 1);
      	  		log.trace("END SENDING JMS MESSAGE FOR CREATING RULE ACTION");  	  		
      	  		
   	  			db.commit();
   	  		} else {
   	  			ruleActionID = actID;
   	  			updateRuleAction(actID, name, desc, status, type, action, options, execMode, timeout, db);
  	  		
   	  			db.commit();
   	  			// Example: "0" sends operation 3, while "1", an empty string or any other text
   	  			// sends 2.
   	  			if (status.equalsIgnoreCase(Integer.toString(RuleActionStatusValue.ST_RULE_ACTION_DISABLED.getStatusValue()))) {
   	  				publishActionMessage(db, actID, 3);
   	  			} else {
   	  				publishActionMessage(db, actID, 2);
   	  			}
   	  		}
   	  		db.commit();
   	  		return ruleActionID;
    	} catch (JMSException ex) {
    		log.warn("Error on rule action update:" + ex.getMessage(), ex);
    		throw ex;
    	} catch (Exception ex) {
    		log.warn("Error on rule action update:" + ex.getMessage(), ex);
    		throw ex;
    	}
	}
	
	/**
	 * The new action gets a generated id. Status "0" is stored as 0 and any other text as 1. Empty
	 * options, exec mode and timeout are left unset. A non-numeric exec mode or timeout throws
	 * NumberFormatException to the caller.
	 */
	private String addRuleAction(String ruleID, String name, String desc, String status, String type, String action, 
			String options, String execMode, String timeout,  String systemVal, CommonDB db) throws Exception {
		String ruleActionID = new UUID().toString();
    	DBObject obj = new DBObject("usm_rule_action");
        obj.put("rule_action_id", ruleActionID);
        obj.put("display_name", name);
        obj.put("description", desc);   
        if ( status.equalsIgnoreCase(
        			Integer.toString(RuleActionStatusValue.ST_RULE_ACTION_DISABLED.getStatusValue()))) {
        	obj.put("status", RuleActionStatusValue.ST_RULE_ACTION_DISABLED.getStatusValue());
        } else {
        	obj.put("status", RuleActionStatusValue.ST_RULE_ACTION_ENABLED.getStatusValue());
        }
        obj.put("type", type);
        obj.put("action", action);
        // systemVal is stored as the given string, and publishActionMessage later reads it back as
        // is_system.
        obj.put("is_system", systemVal);
        
        if (options != null && !options.equals("")) {
        	obj.put("options", options);
        }
        if (execMode !=null && !execMode.equals("")) {
        	obj.put("exec_mode", Integer.parseInt(execMode));
        }
        if (timeout !=null && !timeout.equals("")) {
        	obj.put("timeout", Integer.parseInt(timeout));
        }
        obj.put("rule_id", ruleID);     
        db.save(obj);
        return ruleActionID;
	}
	
	
	/**
	 * Every row matching the id is updated with the same status rule as addRuleAction. Empty
	 * options, exec mode or timeout keep the stored values rather than clearing them. Nothing is
	 * committed after the saves.
	 */
	private void updateRuleAction(String actID, String name, String desc, String status, String type, String action, 
			String options, String execMode, String timeout, CommonDB db) throws Exception {
		String sqlQuery = "select * from usm_rule_action where rule_action_id = ?";
  		Iterator<?> iter1 = db.executeQuery( sqlQuery, actID);
  		db.commit();
  		while (iter1.hasNext()) {
  			IDataObject obj = (IDataObject) iter1.next();
  			obj.put("display_name", name);
  			obj.put("description", desc);
  			if ( status.equalsIgnoreCase(
  						Integer.toString(RuleActionStatusValue.ST_RULE_ACTION_DISABLED.getStatusValue()))) {
  				obj.put("status", RuleActionStatusValue.ST_RULE_ACTION_DISABLED.getStatusValue());
  			} else {
  				obj.put("status", RuleActionStatusValue.ST_RULE_ACTION_ENABLED.getStatusValue());
  			}
  			obj.put("type", type);
  			obj.put("action", action);
  			
  			if (options != null && !options.equals("")) {
  				obj.put("options", options);
  			}
  			if (execMode != null && !execMode.equals("")) {
  				obj.put("exec_mode", Integer.parseInt(execMode));
  			}
  			if (timeout != null && !timeout.equals("")) {
  				obj.put("timeout", Integer.parseInt(timeout));
  			}
  			db.save(obj);
  		}
	}
}
