/*
 * Hands out one shared topic connection and one shared queue connection. Each is created from the
 * broker's factories on first request and then returned to every later caller. Both lazy creations
 * run under connectionMonitor, so concurrent first calls create a single connection. A connection
 * that fails to take its client id or to start is closed and the exception rethrown, leaving the
 * field null so the next request retries.
 */
package com.ca.usm.jms;

import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class SingleConnectionJmsConnectionFactory implements JmsTopicConnectionFactory, JmsQueueConnectionFactory {

    private static final Log log = LogFactory.getLog(SingleConnectionJmsConnectionFactory.class);
    
    private JmsBroker broker;
    private JmsConfiguration config;

    /**
     * Null until the first successful create call and never reset here once set.
     */
    private TopicConnection topicConnection;
    private QueueConnection queueConnection;
    
    /**
     * Used to maintain synchronization while the connection is ensured to exist.
     */
    private final Object connectionMonitor = new Object();

    /**
     * Spring injects both dependencies through this constructor.
     */
    @Autowired
    public SingleConnectionJmsConnectionFactory(JmsBroker broker, JmsConfiguration config) {
    	this.broker = broker;
    	this.config = config;
    }

    @Override
    public TopicConnection createTopicConnection() throws JMSException {
        synchronized (connectionMonitor) {
            if (topicConnection == null) {
                createSingleTopicConnection();
            }
            return topicConnection;
        }
    }
    
    private void createSingleTopicConnection() throws JMSException {
        if (topicConnection == null) {
            log.debug("Creating topic connection");
            TopicConnectionFactory tcf = broker.getTopicConnectionFactory();
            TopicConnection connection = tcf.createTopicConnection();
            try {
                // The client id is set before start, since JMS allows setting it only before the
                // connection is used.
                connection.setClientID(config.getClientId());
                connection.start();
            } catch (JMSException e) {
                closeQuietly(connection);
                throw e;
            }
            topicConnection = connection;
            if (log.isDebugEnabled()) {
                log.debug("Topic connection started with clientId: " + config.getClientId());
            }
        }
    }

    @Override
    public QueueConnection createQueueConnection() throws JMSException {
        synchronized (connectionMonitor) {
            if (queueConnection == null) {
                createSingleQueueConnection();
            }
            return queueConnection;
        }
    }

    private void createSingleQueueConnection() throws JMSException {
        if (queueConnection == null) {
            log.debug("Creating queue connection");
            QueueConnectionFactory tcf = broker.getQueueConnectionFactory();
            QueueConnection connection = tcf.createQueueConnection();
            // The suffix keeps the queue connection's client id distinct from the topic
            // connection's, so "abc" becomes "abc-q"; JMS client ids must be unique among active
            // connections.
            String clientId = config.getClientId() + "-q";
            try {
                connection.setClientID(clientId);
                connection.start();
            } catch (JMSException e) {
                closeQuietly(connection);
                throw e;
            }
            queueConnection = connection;
            if (log.isDebugEnabled()) {
                log.debug("Queue connection started with clientId: " + clientId);
            }
        }
    }

    /**
     * Used only on the failure path, so a close error cannot hide the original exception.
     */
    private void closeQuietly(javax.jms.Connection connection) {
        try {
            connection.close();
        } catch (JMSException closeEx) {
            log.debug("Could not close connection", closeEx);
        }
    }
    
}
