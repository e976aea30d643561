/*
 * Registers the application's JMS topic subscriptions once per JVM, on a local and a global topic
 * manager fetched by bean name from the Spring context, and removes subscriptions from the local
 * manager on request. initializeSubscriptions is synchronized and guarded by a static flag. It
 * does nothing when the disable.jms.subscription system property is true. Every registration goes
 * through one helper that passes a subscriber name, a message selector and a listener to
 * subscribe.
 */
package com.ca.usm.ruleEngine.receiver;

import com.ca.usm.events.InterViewMessenger;
import com.ca.usm.jms.topic.JmsTopicManager;
import com.ca.usm.jms.topic.LocalJmsTopicManager;
import com.ca.usm.slaprocessor.SLAProcessor;
import com.ca.usm.system.SpringApplicationContext;

import javax.jms.JMSException;
import javax.jms.MessageListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sets up and removes the system JMS subscriptions.
 */
public class SystemSubscriptionMgr {
    
	/**
	 * Set only after every subscribe call has returned, so if one throws, a later call starts
	 * again from the first subscription.
	 */
	private static boolean initialized = false;
	
	public static final String SYSTEM_CHANGE_LISTENER_SUBSCRIBER_NAME = "USM_System_Change_Listener";
           
    private static final String ACTION_SERVICE_SUBSCRIBER_NAME = "USM_Action_Service_Subsriber";
    
    private static final String CACHE_CHANGE_LISTENER_SUBSCRIBER_NAME = "USM_Cache_Change_Listener";
    
    private static final String REQUEST_SLA_CHANGE_LISTENER_SUBSCRIBER_NAME = "USM_SLA_Request_Change_Listener";
    
    private static final Log log = LogFactory
            .getLog(SystemSubscriptionMgr.class);
    
    /**
     * Initializes all system subscriptions on the local and global topic managers.
     * @throws Exception
     */
    public static synchronized void initializeSubscriptions() throws Exception {
    	
    	if(initialized) {
    		log.debug("System subscriptions already initialized. Skipping.");
    		return;
    	}
    	
    	if(isJmsSubscriptionDisabled()) {
    		log.info("JMS Subscriptions DISABLED, skipping system subscriptions");
    		return;
    	}
    	
    	log.debug("Initializing system subscriptions.");
    	
    	// The cast requires the bean to implement JmsTopicManager; the three subscriptions below
    	// are registered on this manager before any on the global one.
    	JmsTopicManager localJmsMgr = (JmsTopicManager) SpringApplicationContext.getBean("localJmsTopicMgr");
    	
    	// initialize action service subscription    	    
        intializeSubscription(localJmsMgr, ACTION_SERVICE_SUBSCRIBER_NAME, "service='ACTION_SERVICE'", new ActionServiceListener());
        
        // initialize System Change Event subscription
        intializeSubscription(localJmsMgr, SYSTEM_CHANGE_LISTENER_SUBSCRIBER_NAME, "", new SystemChangeListener());       
       
        
        //intialize request SLA change subscription
        intializeSubscription(localJmsMgr, REQUEST_SLA_CHANGE_LISTENER_SUBSCRIBER_NAME, //Request SLA Subscription
        		"service='REQUEST_SLA_ACTION'", SLAProcessor.getListener());    
        
        JmsTopicManager globalJmsMgr = (JmsTopicManager) SpringApplicationContext.getBean("globalJmsTopicMgr");
        
        // initialize cache change subscription
       	intializeSubscription(globalJmsMgr, CACHE_CHANGE_LISTENER_SUBSCRIBER_NAME, "service='CACHE_CHANGE'", new CacheChangeListener());    
       	
       	// Initialize the Inter View Messenger
       	intializeSubscription(globalJmsMgr, "InterViewMessenger", "service='INTER_VIEW_MESSAGES'", InterViewMessenger.getInstance());
       	
        // These reuse the subscriber names and selectors of the local ACTION_SERVICE and
        // REQUEST_SLA subscriptions, so each is registered on both managers, with a new
        // ActionServiceListener here.
        intializeSubscription(globalJmsMgr, ACTION_SERVICE_SUBSCRIBER_NAME, "service='ACTION_SERVICE'", new ActionServiceListener());
        intializeSubscription(globalJmsMgr, REQUEST_SLA_CHANGE_LISTENER_SUBSCRIBER_NAME, "service='REQUEST_SLA_ACTION'", SLAProcessor.getListener());
                
        initialized = true;
        
    }
    
    /**
     * Cached property value; null means not yet read. After the first read, later changes to the
     * property are ignored.
     */
    private static Boolean jmsSubscriptionDisabled = null;
    
    /**
     * Determines if JMS Subscription is disabled
     * @return true if the system property disable.jms.subscription is set to true
     */
    public static boolean isJmsSubscriptionDisabled() {
    	if(jmsSubscriptionDisabled == null) {
    		// Boolean.getBoolean yields true only when the property exists and equals "true",
    		// ignoring case, so an absent or other value gives false.
    		jmsSubscriptionDisabled = Boolean.getBoolean("disable.jms.subscription");
    	}
    	return jmsSubscriptionDisabled;
    }
    
    /**
     * Unsubscribes from all JMS messages
     */
    public static void unsubscribeFromJms() {
    	
    	// Only the local manager is touched here, and the bean must be a LocalJmsTopicManager or
    	// the cast throws ClassCastException.
    	LocalJmsTopicManager localJmsMgr = (LocalJmsTopicManager) SpringApplicationContext.getBean("localJmsTopicMgr");
    	// A JMSException is logged and not rethrown, so callers cannot tell whether the
    	// subscriptions were removed.
    	try {
    		localJmsMgr.unsubscribeAll();
    	} catch(JMSException e) {
    		log.error("Exception while removing all subscriptions", e);
    	}
    }
    
    
    /**
     * Unsubscribes from JMS messages with given subscriber name
     * @param subscriberName
     */
    public static void unsubscribeFromJms(String subscriberName) {
    	
    	// Like the no-argument form, this uses only the local manager and only logs a failure.
    	LocalJmsTopicManager localJmsMgr = (LocalJmsTopicManager) SpringApplicationContext.getBean("localJmsTopicMgr");
    	try {
    		localJmsMgr.unsubscribe(subscriberName);
    	} catch(JMSException e) {
    		log.error("Exception while removing subscription:"+subscriberName,e);
    	}
    }
    
    
    /**
     * Handles processing for initialization of each subscription
     * @throws JMSException 
     */
    private static void intializeSubscription(JmsTopicManager mgr, String name, String selector, MessageListener listener) throws JMSException {
    	
    	// The guard skips building the concatenated message when debug logging is off.
    	if(log.isDebugEnabled())
    		log.debug("Activating "+name+" subscription");
    	
    	// A JMSException here propagates out of initializeSubscriptions, skipping the remaining
    	// registrations and leaving initialized false.
    	mgr.subscribe(true, name, selector, false, listener);
    }
   
}
