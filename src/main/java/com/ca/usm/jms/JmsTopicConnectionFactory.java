/*
 * Abstraction callers use to obtain a JMS topic connection.
 */
package com.ca.usm.jms;

import javax.jms.JMSException;
import javax.jms.TopicConnection;

public interface JmsTopicConnectionFactory {
    TopicConnection createTopicConnection() throws JMSException;
}
