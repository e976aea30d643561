/*
 * Wraps an embedded ActiveMQ broker service and one connection factory that serves both topic and
 * queue connections. Each factory getter starts the broker on demand before returning the same
 * factory. A failed start is only logged, so callers still get the factory. purgeQueue finds a
 * queue by its exact physical name and empties it, and shutdown stops the service.
 */
package com.ca.usm.jms.activemq;

import com.ca.usm.jms.JmsBroker;

import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnectionFactory;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.region.Destination;
import org.apache.activemq.broker.region.Queue;
import org.apache.activemq.command.ActiveMQDestination;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ActiveMqBroker implements JmsBroker {

    private static final Log log = LogFactory.getLog(ActiveMqBroker.class);

    private ActiveMQConnectionFactory cf;
    private BrokerService brokerService;

    @Autowired
    protected ActiveMqBroker(BrokerService brokerService, ActiveMQConnectionFactory cf) {
        this.brokerService = brokerService;
        this.cf = cf;
    }

    @Override
    public TopicConnectionFactory getTopicConnectionFactory() {
        startUp();
        return cf;
    }

    @Override
    public QueueConnectionFactory getQueueConnectionFactory() {
        startUp();
        return cf;
    }

    private void startUp() {
        try {
            // The started check lets every getter call this, and only the first call while the
            // broker is down starts it.
            if (!brokerService.isStarted()) {
                log.info("Starting JMS broker service");
                brokerService.start();
            }
        } catch (Exception e) {
            // The exception is logged but not rethrown, so getters still return the factory.
            log.error("Exception while trying to start JMS broker", e);
        }
    }


    @Override
    public void purgeQueue(String queueName) throws Exception {
        ActiveMQDestination[] amqDestinations = brokerService.getRegionBroker().getDestinations();

        for (ActiveMQDestination amqDestination : amqDestinations) {
            // Names are compared exactly, including case.
            if (amqDestination.getPhysicalName().equals(queueName)) {
                Destination destination = brokerService.getDestination(amqDestination);
                // A topic with the same name is skipped. If no queue matches, the method returns
                // without doing anything.
                if (destination instanceof org.apache.activemq.broker.region.Queue) {
                    org.apache.activemq.broker.region.Queue q = (Queue) destination;
                    q.purge();
                    // Only the first matching queue is purged.
                    return;
                }
            }
        }
    }

    @Override
    public void shutdown() throws Exception {
        if (brokerService != null) {
            log.info("Shutting down JMS broker service");
            brokerService.stop();
        }
    }
}
