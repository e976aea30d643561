package com.ca.usm.billing.ServiceManager;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.common.Configuration;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.datasource.ThreadDbSession;
import com.ca.usm.jms.queue.QueueManager;
import com.ca.usm.jms.queue.QueueManagerFactory;
import com.ca.usm.system.SpringApplicationContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Bean for Request Queue Management.
 */
public class RequestQueueManager {
    /** List of blocked queues(hold or stop queue). */
    private static List<String>     blockedQueues                   = new ArrayList<String>();

    /** Initialization control flag. */
    private static boolean          initialized                     = false;

    /** Singleton instance. */
    private static RequestQueueManager      instance                        = null;

    /** Logger. */
    private static final Log                        log                     = LogFactory.getLog(RequestQueueManager.class);

    /** JMS Queue Manager Factory. */
    private static QueueManagerFactory      queueMgrFactory                 = (QueueManagerFactory) SpringApplicationContext.getBean("queueManagerFactory");

    /** Map of RequestListeners per queueName. */
    private static Map<String, Integer>     requestListenersCountMap      = new ConcurrentHashMap<String, Integer>();

    /** The configuration. */
    private static Configuration    conf                            = null;

    /** The db. */
    private CommonDB                        db                      = null;

    /** Number of Listeners to create per Queue. */
    private int                     requestListenerCount;

    /** Name of the Queue. */
    private String                          queueName               = "RequestQueue";

    /** Enable / Disable the queue processing. */
    private boolean                         isQueue                 = true;

    /**
     * Checks whether the Queue is active
     * @return true if queue processing is enabled
     */
    public boolean getIsQueue() {
        return isQueue;
    }

    /**
     * Enable  / disables the Message Queue.
     * @param isEnabled - True to Enable and false to disable
     */
    public void setIsQueue(boolean isEnabled) {
        this.isQueue = isEnabled;
    }

    /**
     * Gets the blocked queues.
     * @return the blockedQueues
     */
    List<String> getBlockedQueues() {
        return blockedQueues;
    }

    /**
     * Get the RequestListenerCount.
     * @return Request Listeners Count
     */
    public int getRequestListenerCount() {
        return requestListenerCount;
    }

    /**
     * Sets the RequestListenerCount.
     * @param requestListenerCount - Request Listeners Count
     */
    public void setRequestListenerCount(int requestListenerCount) {
        this.requestListenerCount = requestListenerCount;
    }

    /**
     * Gets the request queue Name.
     * @return String
     */

    public String getQueueName() {
        return queueName;
    }

    /**
     * Set the Request Queue Name.
     * @param queueName -QueueName.
     */
    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    /**
     * Indicate if queue is blocked.
     *
     * @param queueName  name of the queue to check
     * @return true if queue name is in the blocked queue list
     */
    public boolean isQueueBolcked(String queueName) {
        // Compares the exact name against the static list, which all instances share.
        return blockedQueues.contains(queueName);
    }

    /**
     * Sets the database connection.
     *
     * @param dbVal  the db to set
     */
    void setDb(CommonDB dbVal) {
        db = dbVal;
    }

    /**
     * Gets the conf.
     *
     * @return the conf
     */
    Configuration getConf() {
        return conf;
    }

    /**
     * Sets the configuration.
     *
     * @param configuration  the conf to set
     */
    void setConf(Configuration configuration) {
        conf = configuration;
    }

    /**
     * Gets the ReceiversCountMap.
     *
     * @return ReceiversCountMap.
     */
    Map<String, Integer> getReceiversCountMap() {
        return requestListenersCountMap;
    }

    /**
     * The Constructor.
     */
    public RequestQueueManager() {
        log.debug("creating RequestQueueManager");
    }

    /**
     * Gets the Queue Manager Factory.
     *
     * @return the queueMgrFactory
     */
    QueueManagerFactory getQueueMgrFactory() {
        return queueMgrFactory;
    }

    /**
     * Sets the Queue Manager Factory.
     *
     * @param queueMgrFactoryValue  the queueMgrFactory to set
     */
    static void setQueueMgrFactory(QueueManagerFactory queueMgrFactoryValue) {
        queueMgrFactory = queueMgrFactoryValue;
    }


    /**
     * Initialize queue manager and all the queues.
     */
    public synchronized void initializeQueueManager() {
        // The flag is static, so listeners are added once for the whole class. Re-initializing
        // requires uninitialize to reset it.
        if (!initialized) {
            log.debug("Initializing RequestQueueManager..." + "with " + requestListenerCount + " listeners");
            QueueManager manager = null;
            try {
                // This local variable shadows the queueName field but holds the same value.
                String queueName = getQueueName();
                //get the manager
                manager = queueMgrFactory.getQueueManager(queueName);

                // define a listener for the queue

                for (int count = 0; count < requestListenerCount; count++) {
                    // Every listener is a separate instance. A count of zero or less adds none,
                    // yet still marks the manager initialized.
                    manager.addReceiver(new RequestQueueListener());
                }
                // The flag is set only after all receivers have been added. After a JMSException
                // it stays false, so the next call tries again.
                initialized = true;
                log.debug("RequestQueueManager initialized.");
            } catch (JMSException ex) {
                log.error("Failed to initialize RequestQueueManager.");
                log.error("Error Message :" + ex);
            } finally {
                ThreadDbSession.endSession();
            }
        }
    }

    /**
     * Initialize manager.
     */
    public void initilize() {
        // This check runs without a lock; initializeQueueManager checks the flag again under its
        // lock.
        if (!initialized) {
            initializeQueueManager();
        }
    }

    /**
     * Send command to the request threads.
     * @param cmd - Request Object for the requests
     * @throws Exception - exception during sending the command
     */
    public void sendCommand(final RequestObject cmd) throws Exception {
      // Listeners are attached lazily on the first send.
      initilize();
      // When queuing is disabled, the command is neither sent nor processed, and the request
      // status is left unchanged.
      if(getIsQueue()) {
          IDataSource db = null;
          try {
              log.debug("Sending RequestObject message to queue :" +  getQueueName());
              QueueManager manager = queueMgrFactory.getQueueManager(getQueueName());
              // create an ObjectMessage object...
              ObjectMessage objectMessage = manager.createObjectMessage();
              objectMessage.setObject(cmd);

              db = BillingManager.getBillingDB(BillingManager.getDomain());

              // Status 5001 is saved before the message is sent. The listener later restores the
              // old status carried in the command.
              Request request = Request.getRequest(cmd.getRequestID());  
              request.setStatus(5001);
              db.save(request);
              
              manager.sendMessage(objectMessage);
              // The commit happens only after a successful send; a JMSException rolls the 5001
              // status back and is passed on to the caller, as are non-JMS exceptions.
              db.commit();
              log.debug("RequestObject message sent to queue :" +  getQueueName());
          } catch (JMSException ex) {
              log.error("Failed to send message to queue :" +  getQueueName());
              log.error("Error message :" + ex);
              if (db != null) {
                  db.rollback();
              }
              throw ex;
          }
      }
    }

    /**
     * Uninitialize the queue manager.
     */
    public synchronized void uninitialize() {
        if (initialized) {
            log.debug("Uninitializing RequestQueueManager...");
            // While the count map is empty, nothing is closed and the manager stays marked
            // initialized.
            if (requestListenersCountMap.isEmpty()) {
                return;
            }

            QueueManager manager = null;
            try {
                manager = queueMgrFactory.getQueueManager(getQueueName());
                // shutdown the manager
                manager.close();
                // Reset so that a later initialize attaches listeners again.
                initialized = false;
                log.debug("RequestQueueManager uninitialized.");
            } catch (Exception ex) {
                log.error("Failed to uninitialize RequestQueueManager.", ex);
            }
        }
    }
}
