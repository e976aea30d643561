/*
 * Abstraction callers use to obtain a JMS queue connection.
 */
package com.ca.usm.jms;

import javax.jms.JMSException;
import javax.jms.QueueConnection;

public interface JmsQueueConnectionFactory {
    QueueConnection createQueueConnection() throws JMSException;
}
