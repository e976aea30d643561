/*
 * Keeps one shared manager that runs the JMS receivers on the service-offering queue and sends
 * events to it. initializeQueueManager attaches listeners and records the queue in
 * receiversCountMap, or hands the queue to the retry scheduler when blockedQueues lists it.
 * blockReceivers and restoreReceivers later take receivers away and put them back, and
 * restoreReceivers also lifts the block. sendCommand runs initialization before each send, and
 * uninitialize closes each queue recorded in receiversCountMap. The blocked list, the receiver
 * map, the factory and the initialized flag are static, so every caller shares one state.
 */
package com.ca.usm.integration.servicepoint.ebl;

import com.ca.usm.common.Configuration;
import com.ca.usm.datasource.ThreadDbSession;
import com.ca.usm.jms.queue.QueueManager;
import com.ca.usm.jms.queue.QueueManagerFactory;
import com.ca.usm.system.SpringApplicationContext;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EBLServiceOfferingQueueManager {
	/**
	 * Queues whose receivers are down. A copy-on-write list lets listener threads add names and
	 * retry tasks remove them while others read without a lock.
	 */
	private static List<String> blockedQueues = new CopyOnWriteArrayList<String>();
	private EBLServiceOfferingRetryScheduler eblServiceOfferingRetryScheduler = new EBLServiceOfferingRetryScheduler();
	private static boolean initialized = false;
	private static volatile EBLServiceOfferingQueueManager instance = null;
	private static final Object connectionMonitor = new Object();
	private static final Log log = LogFactory
			.getLog(EBLServiceOfferingQueueManager.class);
	/**
	 * Looked up when the class loads, so the Spring context must already hold queueManagerFactory
	 * before this class is first used.
	 */
	private static QueueManagerFactory queueMgrFactory = (QueueManagerFactory) SpringApplicationContext
				.getBean("queueManagerFactory");
	/**
	 * Used as a set of queues that have receivers attached: every put in this class stores 1, and
	 * uninitialize closes each key.
	 */
	private static Map<String, Integer> receiversCountMap = new ConcurrentHashMap<String, Integer>();
	private static Configuration conf = null;
	private int eblServiceOfferingListenerCount;
	private String serviceOfferingQueueName = "EBLServiceOfferingQueue";
	private boolean isQueue = true;

	public EBLServiceOfferingRetryScheduler getScheduler() {
		return eblServiceOfferingRetryScheduler;
	}

	public boolean getIsQueue() {
		return isQueue;
	}

	public void setIsQueue(boolean isQueue) {
		this.isQueue = isQueue;
	}

	public int getEblServiceOfferingListenerCount() {
		return eblServiceOfferingListenerCount;
	}

	public void setEblServiceOfferingListenerCount(int eblServiceOfferingListenerCount) {
		this.eblServiceOfferingListenerCount = eblServiceOfferingListenerCount;
	}

	List<String> getBlockedQueues() {
		return blockedQueues;
	}

	public String getServiceOfferingQueueName() {
		return serviceOfferingQueueName;
	}

	public void setServiceOfferingQueueName(String eblServiceOfferingQueueName) {
		this.serviceOfferingQueueName = eblServiceOfferingQueueName;
	}

	public boolean isQueueBlocked(String val) {
		return blockedQueues.contains(val);
	}

	public Configuration getConf() {
		return conf;
	}

	void setConf(Configuration conf) {
		EBLServiceOfferingQueueManager.conf = conf;
	}

	public Map<String, Integer> getReceiversCountMap() {
		return receiversCountMap;
	}

	public static EBLServiceOfferingQueueManager getInstance() {
		if (instance == null) {
			synchronized (connectionMonitor) {
				log.debug("Instantiating EBLServiceOfferingQueueManager");
				if (instance == null) {
					instance = new EBLServiceOfferingQueueManager();
				}
			}
		}
		return instance;
	}

	QueueManagerFactory getQueueMgrFactory() {
		return queueMgrFactory;
	}

	public void setQueueMgrFactory(QueueManagerFactory queueMgrFactory) {
		EBLServiceOfferingQueueManager.queueMgrFactory = queueMgrFactory;
	}

	/**
	 * Closes the queue's receivers and drops it from the map. It does not add the queue to
	 * blockedQueues; callers do that. On a JMSException the error is logged and the map entry
	 * stays.
	 */
	public void blockReceivers(String queue) {
		try {
			log.warn("Queue: " + queue + " is being blocked.");
			QueueManager queueManager = queueMgrFactory.getQueueManager(queue);
			queueManager.closeRecievers();
			receiversCountMap.remove(queue);
			log.debug("Queue: " + queue + " is blocked.");
		} catch (JMSException ex) {
			log.error("Failed to block queue :" + queue);
			log.error("Error message :" + ex);
		}
	}

	/**
	 * With eblServiceOfferingListenerCount set to 3, three new listeners join the same
	 * QueueManager and the queue maps to 1. With the default 0, no listeners are attached, but the
	 * queue is still recorded.
	 */
	public synchronized void initializeQueueManager() {
		if (!initialized) {
			log.debug("Initializing EBLServiceOfferingQueueListener...with "
					+ eblServiceOfferingListenerCount + " listeners");
			QueueManager queueManager = null;
			try {
				String queueName = getServiceOfferingQueueName();
				if (!blockedQueues.contains(queueName)) {
					queueManager = queueMgrFactory.getQueueManager(queueName);

					for (int count = 0; count < eblServiceOfferingListenerCount; count++) {
						queueManager.addReceiver(new EBLServiceOfferingMessageListener());
					}
					receiversCountMap.put(queueName, 1);
				}else{
					// A blocked queue gets no receivers now, yet the flag below is still set. Its
					// receivers return only when the retry task calls restoreReceivers.
					eblServiceOfferingRetryScheduler.scheduleTask(queueName);
				}

				initialized = true;
				log.debug("EBLServiceOfferingQueueManager initialized.");
			} catch (JMSException ex) {
				log.error("Failed to initialize EBLServiceOfferingQueueManager.");
				log.error("Error Message :" + ex);
				if (queueManager != null) {
					try {
						queueManager.closeRecievers();
					} catch (JMSException closeEx) {
						log.error("Error Message :" + closeEx);
					}
				}
			} finally {
				ThreadDbSession.endSession();
			}
		}
	}

	/**
	 * Takes the receiver count from the queue's queuereceiversize setting, not from
	 * eblServiceOfferingListenerCount; a value of 4 adds four listeners. The map entry and the
	 * unblocking come only after every receiver is added, so a JMSException leaves the queue
	 * blocked. A non-numeric value throws NumberFormatException out of the method.
	 */
	public void restoreReceivers(String queue) {
		log.debug("Restoring receivers for queue :" + queue);
		try {
			QueueManager qm = queueMgrFactory.getQueueManager(queue);
			int receiversCount = Integer.parseInt(Configuration.getConfigurationValue(queue, "queuereceiversize"));
			for (int i = 0; i < receiversCount; i++) {
				qm.addReceiver(new EBLServiceOfferingMessageListener());
			}
			receiversCountMap.put(queue, 1);
			blockedQueues.remove(queue);
			log.debug("Restored receivers for queue :" + queue);
		} catch (JMSException ex) {
			log.error("Failed to restore receivers for the queue :" + queue);
			log.error("Error Message :" + ex);
		}
	}

	public void initilize() {
		if (!initialized) {
			initializeQueueManager();
		}
	}

	public void sendCommand(EBLServiceOfferingEvent cmd) throws Exception {
		
		// Initialization runs first, so receivers exist, or a retry is scheduled, before the first
		// message goes out. When getIsQueue is false, nothing is sent. A JMSException is logged
		// and not passed to the caller.
		initilize();
		if (getIsQueue()) {
			try {
				log.debug("Sending EBLServiceOfferingObject message to queue :"
						+ getServiceOfferingQueueName());
				QueueManager queueManager = queueMgrFactory
						.getQueueManager(getServiceOfferingQueueName());
				ObjectMessage message = queueManager.createObjectMessage();
				message.setObject(cmd);
				queueManager.sendMessage(message);
				log.debug("EBLServiceOfferingObject message sent to queue :"
						+ getServiceOfferingQueueName());
			} catch (JMSException ex) {
				log.error("Failed to send message to queue :"
						+ getServiceOfferingQueueName());
				log.error("Error message :" + ex);
			}
		}
	}

	public synchronized void uninitialize() {
		if (initialized) {
			log.debug("Uninitializing EBLServiceOfferingQueueManager...");
			// An empty map returns with initialized still true, so a later initialize call does
			// nothing.
			if (receiversCountMap.isEmpty()) {
				return;
			}

			QueueManager queueManager = null;
			try {
				for (String queueName : receiversCountMap.keySet()) {
					queueManager = queueMgrFactory.getQueueManager(queueName);
					queueManager.close();
				}

			initialized = false;
			log.debug("EBLServiceOfferingQueueManager uninitialized.");
		}catch(Exception ex) {
			log.error("Failed to uninitialize EBLServiceOfferingQueueManager.",
						ex);
			}
		}
	}

}
