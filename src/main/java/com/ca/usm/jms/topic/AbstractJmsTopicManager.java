/*
 * Holds one JMS topic connection, a shared session and a topic whose name a subclass supplies, and
 * offers message creation, publishing and subscription teardown over them. init must run first,
 * and the container calls it after construction, because most other methods use the session or
 * topic it sets; shutdown closes the session and the connection. Publishing lazily creates one
 * non-persistent publisher on the shared session. Subclasses create subscribers and may record
 * them by name in the subscriptions map, which the unsubscribe methods read to decide what to
 * release.
 */
package com.ca.usm.jms.topic;

import com.ca.usm.jms.JmsConfiguration;
import com.ca.usm.jms.JmsTopicConnectionFactory;
import com.ca.usm.ruleEngine.receiver.SystemChangeListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractJmsTopicManager implements JmsTopicManager {

	/**
	 * The log object that will log the execution details
	 */
	private static final Log log = LogFactory.getLog(AbstractJmsTopicManager.class);
	
	protected JmsTopicConnectionFactory jmsTcf;
	protected JmsConfiguration config;
	
	protected TopicConnection connection;
	protected TopicSession session;
	protected TopicPublisher publisher = null;
	protected Topic topic;
	/**
	 * Keyed by subscription name; each entry holds the session and subscriber to release on
	 * unsubscribe. A concurrent map lets unsubscribeAll iterate while other threads add or remove
	 * entries.
	 */
	protected Map<String, Subscription> subscriptions = new ConcurrentHashMap<String, Subscription>();
	
	@PostConstruct
	
	public void init() throws JMSException {
		log.debug("Initializing JMS subscription manager:" + getClass().getCanonicalName());
		connection = jmsTcf.createTopicConnection();
		// The session is non-transacted with automatic acknowledgement, so a message is
		// acknowledged once a listener returns from it successfully.
		session = connection.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
		String topicName = getTopicName();
		if (log.isDebugEnabled()) {
			log.debug("Creating JMS Topic:" + topicName);
		}
		// This one Topic object is reused by the publisher and by every subscriber the subclasses
		// create.
		topic = session.createTopic(topicName);
	}
	
	/**
	 * The shared session is closed first, then the connection is stopped and closed; the fields
	 * keep their references afterwards.
	 */
	public void shutdown() throws JMSException {
		session.close();
		connection.stop();
		connection.close();
	}
	
	/**
	 * Returns null rather than throwing while init has not yet set the session, so callers must
	 * check the result before publishing; the bytes and object variants follow the same rule.
	 */
	public MapMessage createMapMessage() throws JMSException {
		if (session==null) {
			log.warn("createMapMessage called before session is available");
			return null;
		}
		log.debug("creating new MapMessage");
		return session.createMapMessage();
	}
	
	public BytesMessage createBytesMessage() throws JMSException {
		if (session==null) {
			log.warn("createByteMessage called before session is available");
			return null;
		}
		log.debug("creating new ByteMessage");
		return session.createBytesMessage();
	}
	
	public ObjectMessage createObjectMessage() throws JMSException {
		if (session==null) {
			log.warn("createObjectMessage() called before session is available");
			return null;
		}
		log.debug("creating new ObjectMessage");
		return session.createObjectMessage();
	}
	
	/**
	 * A name missing from the map gets a placeholder with no session or subscriber, which sends
	 * the private method down the name-based session.unsubscribe path used for durable
	 * subscriptions. The finally removes the entry even when that call throws.
	 */
	public void unsubscribe(String name) throws JMSException {
		Subscription subscription = subscriptions.get(name);
		if (subscription==null) {
			subscription = new Subscription(name, null, null);
		}
		try {
			unsubscribe(subscription);
		} finally {
			subscriptions.remove(name);
		}
	}
	
	/**
	 * If one unsubscribe throws, the loop stops and clear is never reached, so the failed entry
	 * and all later ones stay in the map.
	 */
	public void unsubscribeAll() throws JMSException {
		for (Subscription s : subscriptions.values()) {
			unsubscribe(s);
		}
		subscriptions.clear();
	}
	
	/**
	 * Releases one subscription in order: the executor shutdown for the system change listener
	 * name, then the subscriber, then either a name-based unsubscribe on the shared session or
	 * closing the subscription's own session.
	 */
	private void unsubscribe(Subscription subscription) throws JMSException{
		if (subscription==null) {
			return;
		}
		 log.debug("Unsubscribing subscription:" + subscription);
		 // The name match ignores case. awaitTermination blocks this thread for up to 300 seconds,
		 // and an interrupt is only logged before teardown continues.
		 if(null != subscription && "USM_System_Change_Listener".equalsIgnoreCase(subscription.getName()))
		 {
			// Shut down system change events executor 
			SystemChangeListener.executeSystemChangeEvents.shutdown();
			try {
				SystemChangeListener.executeSystemChangeEvents.awaitTermination(300, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				log.error("Exception raised while trying to shutdown system change events ", e);
			}
		 }
		if (subscription.subscriber!=null) {
			// Clearing the listener before close stops any further callbacks to it.
			subscription.subscriber.setMessageListener(null);
			subscription.subscriber.close();
			log.trace("Subscriber closed");
		}
		// Subscribers made here are not durable, so closing the subscriber ends the subscription.
		// A name without a subscriber here is unsubscribed through the shared session, which stays open.
		if (subscription.session==null || subscription.session==session) {
			if (log.isTraceEnabled()) {
				log.trace("Removing JMS subscription with name:" + subscription.name);
			}
			// Example: unsubscribe("x") for an unknown name builds Subscription("x", null, null);
			// both session and subscriber are null, so session.unsubscribe("x") runs.
			if (subscription.subscriber==null) {
				session.unsubscribe(subscription.name);
			}
		} else {
			if (subscription.session!=null) {
				if (log.isTraceEnabled()) {
					log.trace("Closing subscription specific session:" + subscription.name);
				}
				// A subscription-specific session is closed, since it was created only for that
				// subscription.
				subscription.session.close();
			} 
		}
		log.debug("Successfully unsubscribed subscription");
	}
	
	/**
	 * All three publish overloads lock this instance, so publishing and publisher creation are
	 * serialized and only the first call creates the publisher.
	 */
	public synchronized void publishMessage(MapMessage message) throws JMSException {
		if (publisher==null) {
			createPublisher();
		}
		if (log.isTraceEnabled()) {
			log.trace("Publishing to topic:" + topic.getTopicName() + " message:" + message);
		}
		publisher.publish(message);
	}
	
	public synchronized void publishMessage(BytesMessage message) throws JMSException {
		if (publisher==null) {
			createPublisher();
		}
		if (log.isTraceEnabled()) {
			log.trace("Publishing to topic:" + topic.getTopicName() + " message:" + message);
		}
		publisher.publish(message);
	}
	
	public synchronized void publishMessage(ObjectMessage message) throws JMSException {
		if (publisher==null) {
			createPublisher();
		}
		if (log.isTraceEnabled()) {
			log.trace("Publishing to topic:" + topic.getTopicName() + " message:" + message);
		}
		publisher.publish(message);
	}
	
	/**
	 * Rechecks under the lock so concurrent callers do not each create a publisher.
	 */
	private synchronized void createPublisher() throws JMSException {
		if (publisher==null) {
			if (log.isDebugEnabled()) {
				log.debug("Creating new publisher for topic:" + topic.getTopicName());
			}
			publisher = session.createPublisher(topic);
			// NON_PERSISTENT is set once on the publisher, so the provider does not store its
			// messages for delivery after a failure.
			publisher.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
		}
	}
	
	public abstract void subscribe(boolean createSession, String name, String messageSelector, boolean noLocal, MessageListener listener) throws JMSException;
	
	
	/**
	 * Called from init, so it must return a valid name once the constructor has set config.
	 */
	protected abstract String getTopicName();
	
	
}
