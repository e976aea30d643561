package com.ca.usm.events;

import com.ca.usm.common.Configuration;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.jms.JmsClientIdProvider;
import com.ca.usm.ruleEngine.EventType;
import com.ca.usm.ruleEngine.Rule;
import com.ca.usm.ruleEngine.RuleAction;
import com.ca.usm.ruleEngine.receiver.SystemSubscriptionMgr;
import com.ca.usm.util.Util;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import javax.jms.BytesMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Instance of this class provides static interfaces to manage events. New events as well as event changed
 * information may be posted for any defined event type in the Event Manager component. The EventManager holds the 
 * list of valid event types for various system resources that undergo change.
 * 
 *
 * usage:
 *
 * EventManager.getEventManager().postEvent(Event_Object);
 * EventManager.getEventManager().setSaveLevel(Event_Key, Save_Level);
 *
 */
public class EventManager {
	
	/**
	 * Singleton that keeps the save level per event key and queues posted events for
	 * PublishEventThread.
	 */
	static final Log log = LogFactory.getLog(EventManager.class);
    private static Set<String> nonLogicalEvents = new HashSet<String>();

	// the only instance of the EventManager
	private static EventManager instance = new EventManager();
    
    // initialized flag
	private boolean initialized = false;
	   
    /**
     * This queue is unbounded, so put only waits if the thread is interrupted.
     */
    private LinkedBlockingQueue<EventObject> postEventQueue = new LinkedBlockingQueue<EventObject>();

    // save level per event key, loaded from the database
	private static Map<String,String> eventTypeList = new ConcurrentHashMap<String,String>();
 
    private PublishEventThread publishEventThread;
    
    /*
     * The default constructor
     */
	private EventManager() {
    }

	    
	/*
	 * Gets the only instance of the EventManager
	 */
	public static EventManager getEventManager() {
		// The unsynchronized check is only a shortcut; initialize is synchronized and checks the
		// flag again.
		if (!instance.initialized) {
			instance.initialize();
		}
		return instance;
	}
	
	public static String getJmsClientId() {
		JmsClientIdProvider provider = new JmsClientIdProvider();
		return provider.getJmsClientId();
	}
	
	
	/*
	 * Initialize the EventManager
	 */
	public synchronized void initialize() {
		if (initialized) {
			return;
		}
	       log.info("Initializing Event Manager...");
	       CommonDB db = null;
	 
	       try{
	            // The publisher thread is started before the load, so it drains the queue even if
	            // the load below fails.
	            publishEventThread = new PublishEventThread(postEventQueue);
	            publishEventThread.start();
	                
		        // Create subscription for getting JMS messages (send publish only on ACTION_SERVICE)
	            SystemSubscriptionMgr.initializeSubscriptions();

	            // Load events and corresponding rules/actions..
	            try{
	            	db = CommonDB.getDB();
	                EventType.Dao eventTypeDao = db.buildDao(EventType.Dao.class);
		            List<EventType> events = eventTypeDao.findAll();
		            log.debug("Initializing the Events-Rules-Actions");
		            for (EventType event : events) {
		                String eventKey = getEventKey(event.getPath(), event.getOperation());
		                // The save level and the non-logical set are filled even when JMS is
		                // disabled; only rule publishing is skipped.
		                eventTypeList.put(eventKey, SaveLevel.get(event.getSaveLevel()).label());
		                
		                // Load non-logical events into this list
		                if(!Constants.LEVEL_LOGICAL.equals(event.getType())) {
		                	nonLogicalEvents.add(eventKey);
		                }
		                
		                // Load Rules for each of the events...
		                
		                if (SystemSubscriptionMgr.isJmsSubscriptionDisabled()) {
			    			 if (log.isDebugEnabled()) {
			    	         	log.debug("JMS Subscriptions are DISABLED, skipping initialization of event:" + event.getId());
			    	         }
			    	         continue;
		    		     }
		                
		                Rule.Dao ruleDao = db.buildDao(Rule.Dao.class);
		                List<Rule> rules = ruleDao.findActiveRulesForEvent(event.getId());
		                
		                for(Rule rule: rules) {
		                	IDataObject condition = ruleDao.getRuleCondition(rule.getId());
		                	String filter = null;
		                	if(condition !=null){
		                		filter = condition.getString("condition","");
		                	}
		                	if(Util.isEmpty(filter)){
		                		// The rule's own condition is ANDed after the event key match. For
		                		// example, "k:ADDED" with condition "x=1" gives "event_key =
		                		// 'k:ADDED' AND x=1".
		                		filter = "event_key = '" + eventKey + "'";
		                	}else{
		                		filter = "event_key = '" + eventKey + "' AND "+filter;
		                	}
		                	
		                	// Load Actions for this Rule
		                	RuleAction.Dao ruleActionDao = db.buildDao(RuleAction.Dao.class);
		                	List<RuleAction> ruleActions = ruleActionDao.findByRuleActive(rule.getId());
		        			
		                	for(RuleAction ruleAction: ruleActions) {
		                		// When no message can be obtained, that action is skipped without
		                		// an error.
		                		BytesMessage msg = EventUtil.getMapMessage();
		                		if(msg != null){
	        						msg.setStringProperty("service","ACTION_SERVICE");
	        						msg.setIntProperty("operation", 1);
	        						msg.setStringProperty("event_key",eventKey);
	        						msg.setStringProperty("rule_id",rule.getId());
	        						msg.setStringProperty("rule_condition",filter);
	        						msg.setStringProperty("rule_action_id",ruleAction.getId());
	        						msg.setStringProperty("rule_action",ruleAction.getAction());
	        						msg.setStringProperty("rule_action_type",ruleAction.getType());
	        						msg.setStringProperty("rule_action_display_name",ruleAction.getName());
	        						msg.setStringProperty("rule_action_description",ruleAction.getDescription());
	        						msg.setStringProperty("rule_action_options",ruleAction.getOptions());
	        						msg.setStringProperty("rule_action_execmode",Integer.toString(ruleAction.getExecutionMode()));
	        						msg.setIntProperty("rule_action_systemtype",ruleAction.getIsSystem());
	        						msg.setBooleanProperty("is_local",true);
	        						msg.setBooleanProperty("skip_enable_check",false);
	        						EventUtil.publishMessage(msg);
		        				}
		        				if (log.isTraceEnabled()) {
		        					log.trace("PUBLISHED MESSAGE to JMS-MESSAGE:" + msg);
		        				}
		                	}
		                }
		                
		            }
		            log.info("Completed Initializing the Events-Rules-Actions");
	            } catch (Exception ex){
	            	log.error("Error occurred get post event list:"+ex.getMessage(),ex);
	            }
	        }catch(Exception ex){
	            log.error("Exception in Event Manager initialize:" + ex.getMessage(), ex);
	        } finally {
	        	if (db != null) {
	        		CommonDB.freeDB();
	        	}
	        }
	        // Finally set the initialized flag to true
	        initialized = true;
		    log.debug("Event Manager initialized successfully.");
	}
	
	/*
	 * Un-initializes the EventManager
	 */
	public synchronized void uninitialize() {
		
	    if (!initialized) {
	    	return;
	    }

		try{
			log.info("Un-Initializing Event Manager...");
	                
	                // Queue a shutdown event.
	                EventObject e = new EventObject("SHUTDOWN");
	                // The SHUTDOWN event is queued behind any pending events. Clearing the flag
	                // allows initialize to run again.
	                postEventQueue.add(e);
	                
	                EventUtil.uninitDomain();
	                
	        initialized = false;
			
		} catch (Exception ex) {
			log.error("Exception occurred in EventManager.uninitialize()...", ex);
		}
		
	}
	
	/*
	 * Helper method to Get the Key for given event
	 */
	public static String getEventKey(String path, String operation){
		// Operations other than the three known types are kept as given, after trimming. For
		// example, ("/a/b", "OBJECT_CHANGED") gives "/a/b:MODIFIED".
		String op =  operation.trim(); 
        if(op.equals(Constants.TYPE_OBJECT_CREATED)) {
            op = "ADDED";
        } else if (op.equals(Constants.TYPE_OBJECT_MODIFIED) || op.equals(Constants.TYPE_OBJECT_CHANGED)){
            op = "MODIFIED"; 
        } else if (op.equals(Constants.TYPE_OBJECT_DELETED)){
            op = "DELETED";
        }
		return path.trim() + ":"+ op;
	}

	/*
	 * Helper method to check if the event is registered in USM or not
	 */
	public static boolean isEventRegistered(String key) {
		// Only event types whose type is not LOGICAL count as registered.
		return nonLogicalEvents.contains(key);
	}
	
	
	/*
	 * Gets the save level for a registry object event
	 */
	public static String getSaveLevel(String key) {
		
		// An empty key or a key that was never loaded gives null.
		if(Util.isEmpty(key)){
			return null;
		}
		
		String saveLevel = null;
		String fetchEventSaveLevel = eventTypeList.get(key.trim());
		if(null != fetchEventSaveLevel){
			saveLevel = fetchEventSaveLevel;
			// An empty or SYSTEM level defers to the configured system level.
			if(Util.isEmpty(saveLevel) || SaveLevel.SYSTEM.label().equals(saveLevel)) {
				saveLevel = getSystemSaveLevel();
			}
		}else{
			return null;
		}
		return saveLevel;
	}

	/*
	 * Gets the system save level from the configuration
	 */
	private static String getSystemSaveLevel() {
		String configValue = Configuration.getConfigurationValue("eventmanagement", "savelevel");
		// A non-numeric config value throws NumberFormatException.
		int level = Integer.parseInt(configValue);
		String systemSaveLevel = SaveLevel.NO_DETAILS.label();
		SaveLevel saveLevel = SaveLevel.get(level);
		// An unknown configured level, or SYSTEM itself, falls back to NO_DETAILS, so SYSTEM never
		// resolves to itself.
		if(saveLevel != null && saveLevel != SaveLevel.SYSTEM) {
			systemSaveLevel = saveLevel.label();
		}
		return systemSaveLevel;
	}

	
	
	/*
	 * Sets the save level for a registry object event
	 */
	public void setSaveLevel(String key, String savelevel) {
		// Only keys loaded during initialize can be changed; unknown keys are ignored.
		if(eventTypeList.containsKey(key.trim())){
			eventTypeList.put(key.trim(),savelevel.trim());
		}
	}
		
	/*
	 * Posts an event to the Event Manager
	 */
	public void postEvent(EventObject evtObj) {
		// Events are dropped, not queued, before initialization or while JMS subscriptions are
		// disabled.
		if (!initialized) {
			if(log.isDebugEnabled()){
				log.debug("Event Manager has not be initialized yet. Event will not be posted:" + evtObj);
			}
			return;
		}
		if (SystemSubscriptionMgr.isJmsSubscriptionDisabled()) {
			if (log.isDebugEnabled()) {
	         	log.debug("JMS subscriptions are disabled event will not be posted:" + evtObj);
	         }
	         return;
		}
		
		try{
			postEventQueue.put(evtObj);
		}catch(InterruptedException e){
			// An interrupted put loses the event.
			log.error("Unexpected error while posting event", e);
		}
	}
}
