package com.ca.usm.jms;

import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnectionFactory;

/**
 * Gives access to a JMS broker's connection factories and lifecycle.
 */
public interface JmsBroker {

    /**
     * Returns a topic connection factory that can be used to create topic connections to this broker.
     */
    TopicConnectionFactory getTopicConnectionFactory();
    
    QueueConnectionFactory getQueueConnectionFactory();
    
    /**
     * Removes the messages held in the named queue.
     */
    void purgeQueue(String queueName) throws Exception;

    /**
     * Shuts down the broker.
     */
    void shutdown() throws Exception;

}
