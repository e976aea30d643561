/*
 * Handles one named queue over a shared queue connection. init must run first: it creates the
 * auto-acknowledge session and the queue used for sending, creating messages and browsing. Before
 * init, the message factory methods and the browser getter return null. Each listener gets its own
 * client-acknowledge session, kept in the receivers list so closeRecievers can close them. close
 * closes the receivers and the sender, purges the queue on the broker, closes the session and
 * resets state so init can run again.
 */
package com.ca.usm.jms.queue;

import com.ca.usm.jms.JmsBroker;

import java.util.ArrayList;
import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Represents a JMS Queue resource.
 */
public class JmsQueueManager implements QueueManager {

	private static final Log		log				= LogFactory.getLog(JmsQueueManager.class);

	private JmsBroker				broker			= null;

	private QueueConnection			connection		= null;

	private QueueSession			session			= null;

	private QueueSender				sender			= null;

	private Queue					queue			= null;

	private List<Receiver>             receivers	    = new ArrayList<Receiver>();

	private String					name;

	/**
	 * Makes init run only once. close resets it to false.
	 */
	private boolean					initialized		= false;

	/**
	 * Guards the lazily created sender in both sendMessage and close.
	 */
	private final Object			connectionMonitor= new Object();

	public JmsQueueManager(QueueConnection connection, JmsBroker broker, String name) {
		this.connection = connection;
		this.broker = broker;
        this.name = name;
	}

	public String getName() {
		return name;
	}

	protected void init() throws JMSException {
		if (!initialized) {
			// The session is non-transacted, and received messages are acknowledged automatically.
			session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
			queue = session.createQueue(name);
			initialized = true;
		}
	}

	@Override
	public void addReceiver(MessageListener listener) throws JMSException {
		// Each listener gets its own session because JMS sessions are single-threaded. With client
		// acknowledge, messages count as consumed only once the listener calls acknowledge().
		QueueSession receiverSession = connection.createQueueSession(false, Session.CLIENT_ACKNOWLEDGE);
        // This needs init to have run so that queue is set.
        QueueReceiver queueReceiver = receiverSession.createReceiver(queue);
		queueReceiver.setMessageListener(listener);
		// The receivers list has its own lock, which it shares with closeRecievers but not with
		// sending.
		synchronized (receivers) {
			receivers.add(new Receiver(receiverSession,queueReceiver));
		}
		if (log.isDebugEnabled()) {
			log.debug("Receiver added successfully");
		}
	}

	@Override
	public void sendMessage(Message message) throws JMSException {
		// The lock guards the lazy creation of the one shared sender and send() itself, since the
		// session and sender must not be used by two threads at once.
		synchronized (connectionMonitor) {
			if (sender == null) {
				// The sender is created on the first send and reused until close sets it back to
				// null.
				createSender();
			}

			if (log.isTraceEnabled()) {
				log.trace("Sending to queue: " + queue.getQueueName() + " message: " + message);
			}

			sender.send(message);
		}
	}

	private void createSender() throws JMSException {
		if (sender == null) {
			if (log.isDebugEnabled()) {
				log.debug("Creating new sender for queue: " + queue.getQueueName());
			}
			sender = session.createSender(queue);
		}
	}

	@Override
	public MapMessage createMapMessage() throws JMSException {
		// Callers must check for null here, because this returns null instead of throwing when
		// init has not run.
		if (session == null) {
			log.warn("createMapMessage() called before session is available");
			return null;
		} else {
			log.debug("creating new MapMessage");
			return session.createMapMessage();
		}
	}

    @Override
    public BytesMessage createBytesMessage() throws JMSException {
        if (session == null) {
			log.warn("createMapMessage() called before session is available");
			return null;
		} else {
			log.debug("creating new MapMessage");
			return session.createBytesMessage();
		}
    }

    @Override
    public ObjectMessage createObjectMessage() throws JMSException {
        if (session == null) {
			log.warn("createObjectMessage() called before session is available");
			return null;
		} else {
			log.debug("creating new ObjectMessage");
			return session.createObjectMessage();
		}
    }

    @Override
	public QueueBrowser getQueueBrowser() throws JMSException {
		if (session == null) {
			log.warn("getQueueBrowser() called before session is available");
			return null;
		} else {
            // The browser reads the queue's messages without consuming them.
            return session.createBrowser(queue);
		}
	}

    @Override
    public void closeRecievers() throws JMSException {
        synchronized (receivers) {
        log.debug("Closing recievers" + receivers.size());
        if (!receivers.isEmpty()) {
            for(Receiver r : receivers) {
                // Each receiver is closed in its own try, so one failure is logged and the rest
                // still get closed.
                try {
                    if (log.isDebugEnabled()) {
                        log.debug("Closing reciever: " + r.toString());
                    }
                    log.debug("Setting message listener to null");
                    // The listener is removed first, so no further messages are delivered to it
                    // while the receiver closes.
                    r.receiver.setMessageListener(null);
                    log.debug("Closing the receiver in closeReceivers method");
                    r.receiver.close();
                    log.debug("Closing the session in close receivers method");
                    r.session.close();
                } catch (Exception e) {
                    log.error("Exception while closing the receivers: " + e);
                }
             }
            log.debug("Clearing all receivers");
            // The list is cleared after the loop, so receivers that failed to close are dropped
            // too.
            receivers.clear();
        }
        }
    }

    @Override
	public void close() throws Exception {
		log.debug("Closing all receivers and the sender, purging queue of all messages, and closing the session");
		closeRecievers();

		// This uses the same lock as sendMessage, so a send already in progress finishes before
		// the sender is closed.
		synchronized (connectionMonitor) {
			if (sender != null) {
				sender.close();
				sender = null;
			}
		}

		if (broker != null) {
			// Any messages still on the queue in the broker are discarded, so unconsumed messages
			// are lost on close.
			broker.purgeQueue(name);
		}

		if (session != null) {
			session.close();
		}

		// Clearing the queue and the flag lets a later init create a fresh session and queue.
		queue = null;
		initialized = false;
	}
}
