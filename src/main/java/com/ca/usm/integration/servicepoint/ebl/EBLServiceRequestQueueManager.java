/*
 * Manages the JMS receivers on the service-request queue and sends EBLServiceRequestEvent objects
 * to it through a lazily created singleton. initializeQueueManager attaches the configured number
 * of EBLServiceRequestMessageListener receivers once, or, if the queue name is in the blocked
 * list, hands it to the retry scheduler. blockReceivers closes a queue's receivers, and
 * restoreReceivers attaches a configured number again and takes the queue off the blocked list.
 * sendCommand initializes on first use before it sends. The blocked list, the receiver map, the
 * configuration, the queue-manager factory and the initialized flag are static, so every instance
 * shares them.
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

public class EBLServiceRequestQueueManager {

    /**
     * A copy-on-write list, so threads can read it while the retry task removes names from it.
     */
    private static List<String> blockedQueues = new CopyOnWriteArrayList<String>();
    /**
     * Each instance builds its own scheduler, which looks up the "configManager" bean and starts a
     * pool of ten threads.
     */
    private EBLServiceRequestRetryScheduler eblServiceRequestRetryScheduler = new EBLServiceRequestRetryScheduler();
    
    /**
     * Set by initializeQueueManager, including when the queue was blocked, and cleared only by a
     * full uninitialize; initilize reads it to skip the synchronized call.
     */
    private static boolean initialized = false;
    /**
     * Volatile so the unlocked first check in getInstance sees a fully built instance.
     */
    private static volatile EBLServiceRequestQueueManager instance = null;
    private static final Object connectionMonitor = new Object();
    private static final Log log = LogFactory.getLog(EBLServiceRequestQueueManager.class);

    /**
     * Resolved from the Spring context when the class loads; setQueueMgrFactory replaces it for
     * all instances.
     */
    private static QueueManagerFactory queueMgrFactory = (QueueManagerFactory) SpringApplicationContext.getBean("queueManagerFactory");
    /**
     * Keys are the queues that have receivers attached, and the value put is always 1;
     * uninitialize closes exactly these keys.
     */
    private static Map<String,Integer> receiversCountMap = new ConcurrentHashMap<String,Integer>();
    private static Configuration conf = null;
    /**
     * Defaults to 0, in which case initializeQueueManager attaches no receivers but still records
     * the queue.
     */
    private int eblServiceRequestListenerCount;
    private String serviceRequestQueueName = "EBLServiceRequestQueue";
    private boolean isQueue = true;

    public EBLServiceRequestRetryScheduler getScheduler() {
    	return eblServiceRequestRetryScheduler;
    }
    
    public boolean getIsQueue() {
    	return isQueue;
    }

    public void setIsQueue(boolean isQueue) {
    	this.isQueue = isQueue;
    }
    
    public EBLServiceRequestQueueManager() {
        log.debug("creating EBLServiceRequestQueueManager");
    }

    public int getEblServiceRequestListenerCount() {
        return eblServiceRequestListenerCount;
    }

    public void setEblServiceRequestListenerCount(int eblServiceRequestListenerCount) {
        this.eblServiceRequestListenerCount = eblServiceRequestListenerCount;
    }

    List<String> getBlockedQueues() {
        return blockedQueues;
    }

    public String getServiceRequestQueueName() {
        return serviceRequestQueueName;
    }

    public void setServiceRequestQueueName(String serviceRequestQueueName) {
        this.serviceRequestQueueName = serviceRequestQueueName;
    }

    /**
     * Query if a queue is blocked
     */
    public boolean isQueueBlocked(String queueName) {
        return blockedQueues.contains(queueName);
    }

    public Configuration getConf() {
        return conf;
    }

    void setConf(Configuration conf) {
        EBLServiceRequestQueueManager.conf = conf;
    }

    public Map<String, Integer> getReceiversCountMap() {
        return receiversCountMap;
    }

    /**
     * Double-checked locking: the lock is taken only while no instance exists, and the second
     * check stops two racing threads from both creating one.
     */
    public static EBLServiceRequestQueueManager getInstance() {
        if (instance == null) {

            synchronized (EBLServiceRequestQueueManager.connectionMonitor) {
                log.debug("Instantiating EBLServiceRequestQueueManager");
                if (instance == null) {
                    instance = new EBLServiceRequestQueueManager();
                }
            }
        }

        return instance;
    }

    QueueManagerFactory getQueueMgrFactory() {
        return queueMgrFactory;
    }

    public void setQueueMgrFactory(QueueManagerFactory queueMgrFactory) {
        EBLServiceRequestQueueManager.queueMgrFactory = queueMgrFactory;
    }

    /**
     * Blocks the receivers. Closes up the reader thread.
     */
    public void blockReceivers(String queue) {
        try {

            log.warn("Queue: " + queue + " is being blocked.");

            QueueManager manager = queueMgrFactory.getQueueManager(queue);

            manager.closeRecievers();
            // Dropping the key means uninitialize will no longer close this queue's manager.
            receiversCountMap.remove(queue);

            log.debug("Queue: " + queue + " is blocked.");

        } catch (JMSException ex) {
            log.error("Failed to block queue :" + queue);
            log.error("Error message :" + ex);
        }
    }

    /**
     * Runs its body only once, until uninitialize clears the flag; the receivers are attached
     * before the queue is recorded in receiversCountMap.
     */
    public synchronized void initializeQueueManager() {
        if (!initialized) {

            log.debug("Initializing EBLServiceRequestQueueListener..." + "with " + eblServiceRequestListenerCount + " listeners");

            QueueManager manager = null;

            try {
                String queueName = getServiceRequestQueueName();

                if (!blockedQueues.contains(queueName)) {
                    manager = queueMgrFactory.getQueueManager(queueName);

                    for (int count = 0; count < eblServiceRequestListenerCount; count++) {
                        manager.addReceiver(new EBLServiceRequestMessageListener());
                    }
					// The queue is recorded even when the listener count is 0.
					receiversCountMap.put(queueName, 1);
                } else {
                    // Queue is blocked, need to schedule a retry.
                    eblServiceRequestRetryScheduler.scheduleTask(queueName);
                }
                // Also reached on the blocked path, so later calls do not retry here; the
                // scheduled retry task restores the receivers instead.
                initialized = true;
                log.debug("EBLServiceRequestQueueManager initialized.");

            } catch (JMSException ex) {
                // initialized stays false here, so the next initilize or sendCommand tries again,
                // and any receivers already added are closed first.
                log.error("Failed to initialize EBLServiceRequestQueueManager.");
                log.error("Error Message :" + ex);
                if (manager != null) {
                    try {
                        manager.closeRecievers();
                    } catch (JMSException closeEx) {
                        log.error("Error Message :" + closeEx);
                    }
                }
            } finally {
                // Ends the thread's database session whether initialization succeeded, was
                // deferred or failed.
                ThreadDbSession.endSession();
            }
        }
    }

    /**
     * Restores the receivers
     */
    public void restoreReceivers(String queue) {

        log.debug("Restoring receivers for queue :" + queue);

        try {

            QueueManager manager = queueMgrFactory.getQueueManager(queue);

            // The count comes from the queue's "queuereceiversize" setting; a non-numeric value
            // throws NumberFormatException, which this catch does not handle.
            int receiversCount = Integer.parseInt(Configuration.getConfigurationValue(queue, "queuereceiversize"));

            for (int i = 0; i < receiversCount; i++) {
                manager.addReceiver(new EBLServiceRequestMessageListener());
            }
            receiversCountMap.put(queue, 1);

            // The name leaves the blocked list only after every receiver is added, so a
            // JMSException from addReceiver leaves the queue blocked.
            blockedQueues.remove(queue);

            log.debug("Restored receivers for queue :" + queue);

        } catch (JMSException ex) {
            log.error("Failed to restore receivers for the queue :" + queue);
            log.error("Error Message :" + ex);
        }
    }

    /**
     * Checks the flag without the lock, and initializeQueueManager checks it again while
     * synchronized.
     */
    public void initilize() {
        if (!initialized) {
            initializeQueueManager();
        }
    }

    /**
     * Sends nothing when isQueue is false; a JMSException is logged, not thrown, so callers see no
     * error for a failed send.
     */
    public void sendCommand(EBLServiceRequestEvent cmd) throws Exception {
        initilize();
        if (getIsQueue()) {
        	try {
                log.debug("Sending EBLServiceRequestObject message to queue :" + getServiceRequestQueueName());

                QueueManager manager = queueMgrFactory.getQueueManager(getServiceRequestQueueName());

                ObjectMessage objectMessage = manager.createObjectMessage();
                objectMessage.setObject(cmd);

                manager.sendMessage(objectMessage);

                log.debug("EBLServiceRequestObject message sent to queue :" + getServiceRequestQueueName());

            } catch (JMSException ex) {
                log.error("Failed to send message to queue :" + getServiceRequestQueueName());
                log.error("Error message :" + ex);
            }
        }
        
    }

    /**
     * Returns early with the flag still set when no queue has receivers; if closing one manager
     * throws, the rest are not closed and the flag stays true.
     */
    public synchronized void uninitialize() {
        if (initialized) {
            log.debug("Uninitializing EBLServiceRequestQueueManager...");
            if (receiversCountMap.isEmpty()) {
                return;
            }
            QueueManager manager = null;
            try {
                for (String queue : receiversCountMap.keySet()){
            	    manager = queueMgrFactory.getQueueManager(queue);
            	    manager.close();                                
            	}
                initialized = false;
                log.debug("EBLServiceRequestQueueManager uninitialized.");
            }catch(Exception ex) {
            	log.error("Failed to uninitialize EBLServiceRequestQueueManager.", ex);
            }
        }
    }
}
