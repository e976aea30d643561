package com.ca.usm.events;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * To handle cross view messages. A message is published with a route on the
 * global JMS topic and is received by the other clients, which pass it to the
 * listeners registered for that route.
 * 
 */
public class InterViewMessenger implements MessageListener {
    private static final Log log = LogFactory.getLog(InterViewMessenger.class);

    private static final String MSG_ROUTE_PROPERTY = "msgRoute";

    private static final String MSG_JMS_CLIENT_PROPERTY = "jmsclient";

    private static final String MSG_SERVICE_PROPERTY = "service";

    public static final String JMS_SERVICE_NAME = "INTER_VIEW_MESSAGES";

    /**
     * Evaluates to service='INTER_VIEW_MESSAGES', matching the property that routeMessage sets.
     */
    public static final String JMS_FILTER = MSG_SERVICE_PROPERTY + "='" + JMS_SERVICE_NAME + "'";

    private static InterViewMessenger instance = new InterViewMessenger();

    /**
     * The map is concurrent, but each list is a plain ArrayList. Lists are changed only while the
     * map's monitor is held.
     */
    private Map<String, List<MessageListener>> listeners = new ConcurrentHashMap<String, List<MessageListener>>();

    /** Do not instantiate */
    protected InterViewMessenger() {
    }

    public static InterViewMessenger getInstance() {
        return instance;
    }

    /**
     * Register a listener for route.
     * 
     * @param route
     * @param listener
     */
    public void addListener(String route, MessageListener listener) {
        synchronized (listeners) {
            if (listeners.containsKey(route)) {
                // The same listener can be added twice, and then it receives each message twice.
                listeners.get(route).add(listener);
            } else {
                List<MessageListener> list = new ArrayList<MessageListener>();
                list.add(listener);
                listeners.put(route, list);
            }
        }
    }

    /**
     * Remove a listener registered for a route.
     * 
     * @param route
     * @param listener
     */
    public void removeListener(String route, MessageListener listener) {
        synchronized (listeners) {
            if (listeners.containsKey(route)) {
                // Removes one occurrence. An emptied list stays in the map and counts as having no
                // receivers.
                listeners.get(route).remove(listener);
            }
        }
    }

    /**
     * Gets the messages that come through the JMS and passes them to relevant
     * listeners.
     * 
     * @param message
     */
    @Override
    public void onMessage(Message message) {
        // Cast before the null check. Null passes the cast, but any other message type throws
        // ClassCastException.
        BytesMessage msg = (BytesMessage) message;
        if (msg == null) {
            return;
        }
        try {
            // Messages sent by our own client are not processed.
            if (msg.getStringProperty(MSG_JMS_CLIENT_PROPERTY).equals(EventManager.getJmsClientId())) {
                return;
            }

            // Messages without a route are ignored without logging.
            String route = msg.getStringProperty(MSG_ROUTE_PROPERTY);
            if (route != null) {
                List<MessageListener> recievers = null;
                synchronized (listeners) {
                    if (listeners.containsKey(route)) {
                        recievers = new ArrayList<MessageListener>(listeners.get(route));
                    }
                }

                if (recievers == null || recievers.isEmpty()) {
                    log.debug("No recievers registered for route:" + route);
                } else {
                    processMessage(msg, recievers);
                }
            }
        } catch (JMSException e) {
            log.debug("Exception in processing message" + e.toString(), e);
        }
    }

    /**
     * Route a message to registered view listeners.
     * 
     * @param route
     * @param message
     */
    public void routeMessage(String route, BytesMessage message) throws JMSException {
        // dont process messages if message is null
        if (message != null) {
            // put the route into the message
            message.setStringProperty(MSG_ROUTE_PROPERTY, route);
            // The client id lets this client skip its own echo. The service property makes the
            // message match JMS_FILTER.
            message.setStringProperty(MSG_JMS_CLIENT_PROPERTY, EventManager.getJmsClientId());
            message.setStringProperty(MSG_SERVICE_PROPERTY, JMS_SERVICE_NAME);
            // publish the message
            EventUtil.publishGlobalMessage(message);
        }
    }

    /**
     * Passes the cross views message to each of the given listeners.
     * 
     * @param msg
     * @param recievers
     */
    private void processMessage(BytesMessage msg, List<MessageListener> recievers) {
        for (MessageListener receiver : recievers) {
            // Listeners run in registration order on the calling thread. An exception from one
            // skips the rest.
            receiver.onMessage(msg);
        }
    }
}
