/*
 * Binds the topic manager to the local topic name from configuration and records each subscriber
 * it creates in the subscriptions map, so unsubscribe and unsubscribeAll can later close it along
 * with any session made for it.
 */
package com.ca.usm.jms.topic;

import com.ca.usm.jms.JmsConfiguration;
import com.ca.usm.jms.JmsTopicConnectionFactory;

import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class LocalJmsTopicManager extends AbstractJmsTopicManager {

	/**
	 * The log object that will log the execution details
	 */
	private static final Log log = LogFactory.getLog(LocalJmsTopicManager.class);
	
	@Autowired
	public LocalJmsTopicManager(JmsTopicConnectionFactory jmsConnMgr, JmsConfiguration config) {
		jmsTcf = jmsConnMgr;
		this.config = config;
	}

	@Override
	protected String getTopicName() {
		return config.getLocalTopicName();
	}

	@Override
	public void subscribe(boolean createSession, String name, String messageSelector, boolean noLocal, MessageListener listener) throws JMSException {
		if (log.isDebugEnabled()) {
			log.debug("Adding subscriber: " 
			+ " new session:" + createSession 
			+ " name: " + name
			+ " with selector:" + messageSelector 
			+ " noLocal:" + noLocal);
		}
		TopicSession topicSession = session;
		if (createSession) {
			// A dedicated session on the shared connection; because it differs from the shared
			// session, unsubscribe closes it instead of removing the subscription by name.
			topicSession = connection.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
		}
		TopicSubscriber subscriber = topicSession.createSubscriber(topic, messageSelector, noLocal);
		subscriber.setMessageListener(listener);
		// ConcurrentHashMap rejects a null key, so a null name throws here after the subscriber is
		// already listening; a repeated name replaces the earlier entry.
		subscriptions.put(name, new Subscription(name, topicSession, subscriber));
		if (log.isDebugEnabled()) {
			log.debug("Subscriber with name:" + name + " added successfully");
		}
	}

	
}
