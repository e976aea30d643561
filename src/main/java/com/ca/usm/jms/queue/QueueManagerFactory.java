package com.ca.usm.jms.queue;

import com.ca.usm.jms.JmsBroker;
import com.ca.usm.jms.JmsQueueConnectionFactory;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.jms.JMSException;
import javax.jms.QueueConnection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The QueueManagerFactory is the producer that creates or gives access to
 * JmsQueueManager instances by acting as an interface to the underlying MQ
 * connection.
 */
public class QueueManagerFactory {

    private static final Log log = LogFactory.getLog(QueueManagerFactory.class);

    private JmsQueueConnectionFactory jmsQcf;

    /**
     * One connection is shared by every queue manager. It is set in init(), so getQueueManager
     * must not run before it.
     */
    private QueueConnection connection = null;

    private JmsBroker broker = null;

    /** Keyed by queue name */
    private Map<String, WrappedQueueManager> queueManagerMap = new HashMap<String, WrappedQueueManager>();

    private final Object connectionMonitor = new Object();

    @Autowired
    public QueueManagerFactory(JmsQueueConnectionFactory jmsConnMgr, JmsBroker broker) {
        this.jmsQcf = jmsConnMgr;
        this.broker = broker;
    }

    /**
     * Opens the producer's connection to the JMS resource.
     * 
     * @throws JMSException
     */
    @PostConstruct
    public void init() throws JMSException {
        log.debug("Initializing JMS Queue Factory: " + this.getClass().getCanonicalName());
        connection = jmsQcf.createQueueConnection();
    }

    /**
     * Gets a JmsQueueManager that encapsulates all access to the underlying
     * queue resources contained by the queue manager.
     * 
     * @param name
     *            - The name of the queue manager.
     * @return QueueManager - new or existing queue manager instance.
     * @throws JMSException
     */
    public QueueManager getQueueManager(String name) throws JMSException {
        if (log.isDebugEnabled()) {
            log.debug("Getting Queue Manager: " + name);
        }

        synchronized (connectionMonitor) {
            // One manager per queue name. Repeat calls return the same instance until it is
            // closed. Lookup, creation and insertion share one lock, so concurrent calls for a
            // name create at most one manager.
            WrappedQueueManager jqm = queueManagerMap.get(name);
            if (jqm == null) {
                jqm = new WrappedQueueManager(connection, broker, name);
                jqm.init();
                queueManagerMap.put(name, jqm);
            }
            return jqm;
        }
    }

    /**
     * Extended QueueManager that also removes the manager from the map upon
     * closing.
     */
    class WrappedQueueManager extends JmsQueueManager {
        public WrappedQueueManager(QueueConnection connection, JmsBroker broker, String name) {
            super(connection, broker, name);
        }

        @Override
        public void close() throws Exception {
            // The entry is removed only after the close finishes; the next request for this name
            // then builds and initializes a new manager. This lock is the factory's monitor, the
            // same one used by getQueueManager.
            super.close();
            synchronized (connectionMonitor) {
                queueManagerMap.remove(this.getName());
            }
        }
    }

}
