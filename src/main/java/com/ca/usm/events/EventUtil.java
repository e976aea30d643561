package com.ca.usm.events;

import com.ca.usm.jms.JmsBroker;
import com.ca.usm.jms.topic.GlobalJmsTopicManager;
import com.ca.usm.jms.topic.LocalJmsTopicManager;
import com.ca.usm.system.SpringApplicationContext;

import javax.jms.BytesMessage;
import javax.jms.JMSException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class has all methods for event handling.
 */
public class EventUtil {

    /**
     * Logging
     */
    private static final Log log = LogFactory.getLog(EventUtil.class);

    // no instances
    private EventUtil() {
        // this object should never be instantiated
    }

    /**
     * Shuts down the local and global JMS topic managers and the JMS broker.
     */
    public static synchronized void uninitDomain() {
        log.debug("Disconnecting from JMS Event messaging framework...");
        try {
            // Beans are looked up by name on each call. If the local manager's shutdown throws,
            // the global manager and the broker are not shut down. The broker always goes last.
            LocalJmsTopicManager localJmsMgr = (LocalJmsTopicManager) SpringApplicationContext.getBean("localJmsTopicMgr");
            GlobalJmsTopicManager globalJmsMgr = (GlobalJmsTopicManager) SpringApplicationContext
                .getBean("globalJmsTopicMgr");
            localJmsMgr.shutdown();
            globalJmsMgr.shutdown();

            JmsBroker broker = (JmsBroker) SpringApplicationContext.getBean("jmsBroker");
            broker.shutdown();
        } catch (JMSException ee) {
            // Failures are only logged. The method always returns normally and logs the final
            // debug line.
            log.error("Error occured while disconnecting from JMS Event messaging framework:" + ee.getMessage());
        } catch (Exception ee) {
            log.error("Error occured while disconnecting from JMS Event messaging framework:" + ee.getMessage());
        }
        log.debug("Disconnected from JMS Event messaging framework.");
    }

    /**
     * Creates a bytes message from the local JMS topic manager.
     * 
     * @return The new message, or null if JMS events are disabled
     */
    public static BytesMessage getMapMessage() throws Exception {
        // With events disabled this returns null, so callers must expect a null message.
        if (isJMSEventsDisabled()) {
            return null;
        }
        LocalJmsTopicManager localJmsMgr = (LocalJmsTopicManager) SpringApplicationContext.getBean("localJmsTopicMgr");
        return localJmsMgr.createBytesMessage();
    }

    /**
     * Publish a message.
     */
    public static void publishMessage(BytesMessage message) throws Exception {
        // With events disabled, the message is silently dropped.
        if (isJMSEventsDisabled()) {
            return;
        }
        LocalJmsTopicManager localJmsMgr = (LocalJmsTopicManager) SpringApplicationContext.getBean("localJmsTopicMgr");
        localJmsMgr.publishMessage(message);
    }

    /**
     * Gets a generic JMS bytes message from the global JMS topic manager.
     * 
     * @return The new message, or null if JMS events are disabled
     */
    public static BytesMessage getGlobalMapMessage() throws Exception {
        if (isJMSEventsDisabled()) {
            return null;
        }
        GlobalJmsTopicManager globalJmsMgr = (GlobalJmsTopicManager) SpringApplicationContext.getBean("globalJmsTopicMgr");
        return globalJmsMgr.createBytesMessage();
    }

    /**
     * Publish a message to JMS broker topic.
     * 
     * @param message
     * @throws JMSException
     */
    public static void publishGlobalMessage(BytesMessage message) throws JMSException {
        if (isJMSEventsDisabled()) {
            return;
        }
        GlobalJmsTopicManager globalJmsMgr = (GlobalJmsTopicManager) SpringApplicationContext.getBean("globalJmsTopicMgr");
        globalJmsMgr.publishMessage(message);
    }

    /**
     * @return true if JMS Events are disabled.
     */
    public static boolean isJMSEventsDisabled() {
        // Read on every call, so setting the system property takes effect at runtime. Only "true"
        // (any case) disables events.
        String isJMSDisabled = System.getProperty("usm.jmsevents.disable");
        if (isJMSDisabled != null && isJMSDisabled.equalsIgnoreCase("true")) {
            log.info("JMS Events were disabled. Hence skipping the publishing.");
            // At trace level, logs the caller's stack, because each disabled call lands here.
            log.trace("Dummy Exception to show the stack trace form where this gets called.", new Exception());
            return true;
        }
        return false;
    }
}
