/*
 * Binds the topic manager to the global topic name from configuration and creates subscribers
 * directly on the shared session.
 */
package com.ca.usm.jms.topic;

import com.ca.usm.jms.JmsConfiguration;
import com.ca.usm.jms.JmsTopicConnectionFactory;

import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.TopicSubscriber;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class GlobalJmsTopicManager extends AbstractJmsTopicManager {

	/**
	 * The log object that will log the execution details
	 */
	private static final Log log = LogFactory.getLog(GlobalJmsTopicManager.class);

	@Autowired
	public GlobalJmsTopicManager(JmsTopicConnectionFactory jmsConnMgr, JmsConfiguration config) {
		jmsTcf = jmsConnMgr;
		this.config = config;
	}

	@Override
	protected String getTopicName() {
		return config.getGlobalTopicName();
	}

	@Override
	public void subscribe(boolean createSession, String name, String messageSelector, boolean noLocal,
			MessageListener listener) throws JMSException {
		if (log.isDebugEnabled()) {
			log.debug("Adding subscriber with selector:" + messageSelector + " noLocal:" + noLocal);
		}
		// createSession is ignored and noLocal is only logged; true is passed, so this subscriber
		// gets no messages published over this manager's own connection. The subscriber is not put
		// into the subscriptions map, so unsubscribeAll never closes it and unsubscribe(name)
		// falls back to a name-based unsubscribe.
		TopicSubscriber subscriber = session.createSubscriber(topic, messageSelector, true);
		subscriber.setMessageListener(listener);
		if (log.isDebugEnabled()) {
			log.debug("Subscriber with name:" + name + " added successfully");
		}
	}
}
