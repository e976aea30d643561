/*
 * Keeps the process-wide state for the work queues in a singleton: a list of blocked queue names,
 * a count map of queues that already have receivers, and a retry scheduler. initialize reads
 * blocked queues from system alerts, attaches the configured number of listeners to each
 * configured queue that is not blocked, and schedules retries for the rest. sendCommand adds
 * receivers on demand and enqueues commands. blockReceivers, sendErrorMessage and restoreReceivers
 * move a queue into and out of the blocked state, driven by the two listeners. uninitialize closes
 * every queue in the count map. Most state is held in static fields and reached through
 * getInstance.
 */
package com.ca.usm.integration.itpam;

import com.ca.usm.billing.ServiceManager.Request;
import com.ca.usm.billing.ServiceManager.StuckRequestHelper;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.common.Configuration;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.ThreadDbSession;
import com.ca.usm.integration.itpam.autoretry.ITPAMAutoRetryScheduler;
import com.ca.usm.jms.queue.QueueManager;
import com.ca.usm.jms.queue.QueueManagerFactory;
import com.ca.usm.system.SpringApplicationContext;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.QueueBrowser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ITPAMQueueManager manages JMS QueueManager for ITPAM.
 *
 */
public class ITPAMQueueManager
{
    /**
     * Holds the names of queues whose receivers are closed. Copy-on-write lets threads read it
     * while another adds or removes, but check-then-add sequences still need outside locking, as
     * in ITPAMMessageListener.
     */
    private static List<String> blockedQueues = new CopyOnWriteArrayList<String>();

    /**
     * An instance field, but since getInstance hands out one object, every caller reaches the same
     * scheduler.
     */
    private ITPAMAutoRetryScheduler retryScheduler = new ITPAMAutoRetryScheduler();

    private static String ERROR_QUEUE = "ERROR_QUEUE";
    private static boolean initialized = false;

    private static volatile ITPAMQueueManager instance = null;

    private static final Log log = LogFactory.getLog(ITPAMQueueManager.class);

    /**
     * Resolved from the Spring context when the class is loaded, so the queueManagerFactory bean
     * must exist before this class is first touched.
     */
    private static QueueManagerFactory queueMgrFactory = (QueueManagerFactory) SpringApplicationContext
            .getBean("queueManagerFactory");

    /**
     * Marks queues that already have receivers attached. Every put in this class stores 1
     * regardless of how many listeners were added, and a missing key or 0 is read as having none.
     */
    private static Map<String, Integer> receiversCountMap = new ConcurrentHashMap<String, Integer>();
    private static Configuration conf = null;
    private CommonDB db = null;

    /**
     * @return the retryScheduler
     */
    public ITPAMAutoRetryScheduler getRetryScheduler()
    {
        return retryScheduler;
    }

    /**
     * Block list of queues
     *
     * @return list of blocked dq queues
     */
    List<String> getBlockedQueues()
    {
        // Returns the live list itself, so callers such as ITPAMMessageListener change the shared
        // state directly.
        return blockedQueues;
    }

    public boolean isQueueBolcked(String queueName)
    {
        // Reads the shared list without locking, so the answer can change right after it returns.
        return blockedQueues.contains(queueName);
    }

    /**
     *
     * @param db
     *            database connection
     */
    void setDb(CommonDB db)
    {
        this.db = db;
    }

    /**
     * Get Configuration
     *
     * @return Configuration object
     */
    Configuration getConf()
    {
        return conf;
    }

    /**
     *
     * @param conf
     *            Configuration object
     */
    void setConf(Configuration conf)
    {
        // conf is static, so this assignment changes the value seen through every reference to the
        // class.
        this.conf = conf;
    }

    Map<String, Integer> getReceiversCountMap()
    {
        return receiversCountMap;
    }

    /**
     * Used only by getInstance; together with the volatile instance field it gives double-checked
     * creation of the singleton.
     */
    private static final Object connectionMonitor = new Object();

    /**
     * Protect against multiple threads on default constructor
     *
     * @return ITPAMQueueManager object
     */
    public static ITPAMQueueManager getInstance()
    {
        if (instance == null)
        {
            synchronized (connectionMonitor)
            {
                log.debug("Instantiating ITPAMQueueManager");
                // The second check inside the lock stops two threads that both saw null from each
                // creating an instance.
                if (instance == null)
                {
                    instance = new ITPAMQueueManager();
                }
            }
        }
        return instance;
    }

    /**
     * @return the queueMgrFactory
     */
    QueueManagerFactory getQueueMgrFactory()
    {
        return queueMgrFactory;
    }

    /**
     * @param queueMgrFactory
     *            the queueMgrFactory to set
     */
    void setQueueMgrFactory(QueueManagerFactory queueMgrFactory)
    {
        // Assigns the static field, so the replacement factory is used by every later queue lookup
        // in this class.
        this.queueMgrFactory = queueMgrFactory;
    }

    /**
     * Blocks queue managed by this manager. No more messages are received
     * from this queue
     *
     */
    public void blockReceivers(String queue)
    {
        try
        {
            log.warn("Queue: " + queue + " is being blocked.");
            // close all receivers of this queue
            QueueManager manager = queueMgrFactory.getQueueManager(queue);
            // Closing the receivers and dropping the map entry means no receivers are recorded for
            // the queue. sendCommand still adds none while the queue is in blockedQueues.
            manager.closeRecievers();
            receiversCountMap.remove(queue);
            log.debug("Queue: " + queue + " is blocked.");
        }
        catch (JMSException ex)
        {
            // A JMSException is only logged; the map entry then stays in place.
            log.error("Failed to block queue :" + queue);
            log.error("Error message :" + ex);
        }
    }

    /**
     * Get a list of blocked ITPAM queues from database
     *
     * @return Set of blocked queues in database
     */
    private Set<String> getBlockedQueuesFromDb()
    {
        // A TreeSet drops duplicates when several alerts name the same queue.
        Set<String> blockedQueues = new TreeSet<String>();
        log.debug("Getting list of blocked queues from database...");
        try
        {
            // Any failure in the query is logged and yields whatever names were collected so far,
            // possibly none, and initialize then treats the missing queues as unblocked.
            db = CommonDB.getDB();
            Iterator<?> message = db.queryObjects("usm_system_alert", "message_type=?",
                    Arrays.asList("ITPAM_QUEUE_FAILURE"));
            while (message.hasNext())
            {
                DBObject obj = (DBObject) message.next();
                blockedQueues.add(obj.getString("other_info1"));
            }
            if (log.isTraceEnabled())
            {
                log.trace("Blocked queues : " + blockedQueues);
            }
        }
        catch (Exception e)
        {
            log.error("Failed to get list of blocked queues from database.");
            log.error("Exception message .." + e);
        }
        finally
        {
            if (db != null)
            {
                try
                {
                    CommonDB.freeDB();
                    db = null;
                }
                catch (Exception e)
                {
                    // failures while freeing the connection are ignored
                }
            }
        }
        return blockedQueues;
    }

    /**
     * Initializes the receivers
     */
    public synchronized void initialize()
    {
        // initialized becomes true only after every configured queue is handled, so a JMSException
        // leaves it false and a later call starts again.
        if (initialized)
            return;
        log.debug("Initializing ITPAMQueueManager...");
        // A new Configuration is built on each attempt and stored in the static conf field.
        conf = new Configuration();
        QueueManager manager = null;
        try
        {
            // Initialize the list of blocked queues from the database.
            // We process only those queues which are not blocked ( are not
            // present in alerts table).
            for (String blockedQueue : getBlockedQueuesFromDb())
            {
                // The contains check keeps the list free of duplicates when it already holds
                // names, for example after an earlier attempt or a failure reported at runtime.
                if (!blockedQueues.contains(blockedQueue))
                {
                    blockedQueues.add(blockedQueue);
                }
            }
            // Subgroup names are read from the configuration under USV and itpam, and each becomes
            // a queue name through createGroupName.
            List<String> pamConfs = conf.querySubGroupsInfo("USV", "itpam").get("itpam");

            for (String pamConf : pamConfs)
            {
                String queueName = Configuration.createGroupName("itpam", pamConf);
                if (!blockedQueues.contains(queueName))
                {
                    manager = queueMgrFactory.getQueueManager(queueName);
                    // queuereceiversize sets how many listeners are attached. For example, 3 adds
                    // three ITPAMMessageListener instances, while 0 or less adds none but still
                    // puts the queue in the count map. A non-numeric value throws
                    // NumberFormatException, which the JMSException handler does not catch.
                    int receiversCount = Integer.parseInt(Configuration.getConfigurationValue(queueName, "queuereceiversize"));
                    for (int i = 1; i <= receiversCount; i++)
                    {
                        manager.addReceiver(new ITPAMMessageListener());
                    }
                    receiversCountMap.put(queueName, 1);
                }
                else
                {
                    // A blocked queue gets no receivers now; the retry scheduler is asked to
                    // recheck it.
                    retryScheduler.scheduleTask(queueName);
                }
            }
            initialized = true;

            log.debug("ITPAMQueueManager initialized.");
        }
        catch (JMSException ex)
        {
            log.error("Failed to initialize ITPAMQueueManager.");
            log.error("Error Message :" + ex);

        }
        finally
        {
            // Ends the thread's database session on every path, including a failed attempt.
            ThreadDbSession.endSession();
        }

    }

    /**
     * Restores receivers of the given ITPAM queue and removes it from the
     * blocked queues
     *
     * @param queue
     *            name of the blocked ITPAM queue
     */
    public void restoreReceivers(String queue)
    {
        log.debug("Restoring receivers for queue :" + queue);
        try
        {
            QueueManager manager = queueMgrFactory.getQueueManager(queue);
            // The configured number of listeners is added again. The queue leaves blockedQueues
            // only after the receivers and the map entry are in place, so a sendCommand in between
            // never adds a second set.
            int receiversCount = Integer.parseInt(Configuration.getConfigurationValue(queue, "queuereceiversize"));
            for (int i = 1; i <= receiversCount; i++)
            {
                manager.addReceiver(new ITPAMMessageListener());
            }
            receiversCountMap.put(queue, 1);
            blockedQueues.remove(queue);
            log.debug("Restored receivers for queue :" + queue);
        }
        catch (JMSException ex)
        {
            // On failure the queue stays in blockedQueues, though some receivers may already have
            // been added before the exception.
            log.error("Failed to restore receivers for the queue :" + queue);
            log.error("Error Message :" + ex);
        }
    }

    /**
     * Sends a command message to specified queue and adds receivers if the
     * queue does not have receivers.
     *
     * @param cmd
     *            ITPAMCommand to be processed.
     */
    public void sendCommand(ITPAMCommand cmd)
    {
        try
        {
            log.debug("Sending ITPAMCommand message to queue :" + cmd.getQueue());

            QueueManager manager = queueMgrFactory.getQueueManager(cmd.getQueue());
            HashMap<String, Object> props = null;
            if (!blockedQueues.contains(cmd.getQueue()))
            {
                // The count map is locked while senders check and add receivers, so two concurrent
                // sendCommand calls on an unblocked queue add only one set.
                synchronized (receiversCountMap)
                {
                // A missing key or a value of 0 means no receivers; blockReceivers removes the key
                // for any queue it closes.
                if (!receiversCountMap.containsKey(cmd.getQueue()) || receiversCountMap.get(cmd.getQueue()) == 0)
                {
                    log.debug("No receivers found for queue :" + cmd.getQueue() + ". Adding receivers..");
                    int receiversCount = Integer.parseInt(Configuration.getConfigurationValue(cmd.getQueue(), "queuereceiversize"));
                    for (int i = 1; i <= receiversCount; i++)
                    {
                        manager.addReceiver(new ITPAMMessageListener());
                    }
                    receiversCountMap.put(cmd.getQueue(), 1);
                }
                }
            }
            else
            // queue is blocked: mark the request as stuck
            {
                // For a blocked queue, no receivers are added and the request behind the command
                // is marked stuck. The command is still sent below and waits on the queue until
                // receivers are restored.
                try
                {
                    props = cmd.getProperties();
                    // Ids come from the nested Properties object as request_id and id when
                    // present. Otherwise they come from the top-level requestID and
                    // subscriptionDetailID values, converted with String.valueOf.
                    Properties reqProperties = (Properties) props.get("properties");
                    log.info(reqProperties);

                    String requestID = null;
                    String itemID = null;

                    if (null != reqProperties) {
                 	   requestID = reqProperties.getProperty("request_id");
                        itemID = reqProperties.getProperty("id");
                    }
                    else {
                 	   // Without request properties, fall back to the plain request and item ids
                 	   requestID = props.get("requestID") != null ? String.valueOf(props.get("requestID")) : null;
                 	   // A missing key leaves the id null, so the null check below logs it.
                 	   itemID = props.get("subscriptionDetailID") != null ? String.valueOf(props.get("subscriptionDetailID")) : null;
                    }

                       SubscriptionDetails subDetailObj = null;
                        // mark the subscription detail and its request as stuck
                        if (null != requestID && null != itemID)
                        {
                          // itemID must parse as an int; a parse failure or any lookup error is
                          // caught below and logged, and sending goes on.
                          subDetailObj = SubscriptionDetails.getSubscriptionDetails(Integer.parseInt(itemID));
  						// Details already stuck are left alone, so several commands for one
  						// blocked request update it only once.
  						if (null != subDetailObj && subDetailObj.getStatus() != Request.ST_STUCK)
  						{
  							StuckRequestHelper.updateRequestStatusAsStuckOrFromStuckToPreviousState(requestID, itemID, Request.ST_STUCK);
  						}
                        }
                        else
                        {
                       	 log.error("RequestID or itemID is null");
                        }
                }
                catch (Exception e)
                {
                    log.error("Error while updating request status with stuck", e);
                }
            }

            // Reached for blocked and unblocked queues alike, so every command that gets this far
            // is enqueued.
            ObjectMessage objectMessage = manager.createObjectMessage();
            objectMessage.setObject(cmd);
            manager.sendMessage(objectMessage);
            log.debug("ITPAMCommand message sent to queue :" + cmd.getQueue());
        }
        catch (JMSException ex)
        {
            log.error("Failed to send message to queue :" + cmd.getQueue());
            log.error("Error message :" + ex);
        }

    }

    /**
     * Sends the error message to the ERROR_QUEUE
     *
     * @param message
     *            error message
     */
    public void sendErrorMessage(Message message)
    {
        try
        {
        	log.debug("Entering ITPAMQueueManager.sendErrorMessage()");
            QueueManager manager = queueMgrFactory.getQueueManager(ERROR_QUEUE);
            // The error queue gets a single ITPAMErrorMessageListener the first time an error is
            // sent, and it is tracked in the same count map under ERROR_QUEUE.
            if (!receiversCountMap.containsKey(ERROR_QUEUE) || receiversCountMap.get(ERROR_QUEUE) == 0)
            {
                manager.addReceiver(new ITPAMErrorMessageListener());
                receiversCountMap.put(ERROR_QUEUE, 1);
            }

            // First check for duplicate messages in error queue. Do not send
            // duplicate messages.
            boolean errorMessagePresent = false;
            // Get ITPAMCommand from the current message that caught exception
            ObjectMessage currErroredObjMessage = (ObjectMessage) message;
            // Duplicates are judged by work-queue name alone. While an error message for a queue
            // is still pending, later failures of that queue are not forwarded, whatever command
            // they carry.
            String currErroredItpamQueue = ((ITPAMCommand) currErroredObjMessage.getObject()).getQueue();
            // Check if ERROR_QUEUE already has a message for this ITPAM queue
            QueueBrowser browser = manager.getQueueBrowser();
            Enumeration e = browser.getEnumeration();

            // iterate through error queue messages
            while (e.hasMoreElements())
            {
                // Get ITPAMCommand from queue msg
                Message msg = (Message) e.nextElement();
                ObjectMessage objMessage = (ObjectMessage) msg;
                ITPAMCommand command = (ITPAMCommand) objMessage.getObject();
                String itpamQueue = command.getQueue();

                // Exit without sending duplicate msg if incoming message
                // already exists in the error queue
                if (itpamQueue.equals(currErroredItpamQueue))
                {
                    errorMessagePresent = true;
                    break;
                }
            }
            if (!errorMessagePresent)
            {
            	log.debug("Sending error message to queue for : "+currErroredItpamQueue);
            	// The failed message itself is forwarded to the error queue, so the error listener
            	// reads the same ITPAMCommand.
            	manager.sendMessage(message);
                errorMessagePresent = true;
            	log.debug("Error message sent to queue for :" + currErroredItpamQueue);
            }
            else
            {
            	log.debug("Error message for queue : "+currErroredItpamQueue + " already present");
            }

        }
        catch (JMSException ex)
        {
            log.error("Failed to send error message to queue :" + ERROR_QUEUE);
            log.error("Error message :" + ex);
        }

        log.debug("Exiting ITPAMQueueManager.sendErrorMessage() ...");
    }

    /**
     * Stops the QueueManager, removes all receivers and closes the
     * QueueManager.
     *
     */
    public synchronized void uninitialize()
    {
        if (!initialized)
            return;
        log.debug("Uninitializing ITPAMQueueManager...");

        if (receiversCountMap.isEmpty())
            return;
        QueueManager manager = null;
        try
        {
            // Every queue still in the count map is closed, including ERROR_QUEUE once an error
            // has been sent; queues removed by blockReceivers are not visited.
            for (String queue : receiversCountMap.keySet())
            {
                manager = queueMgrFactory.getQueueManager(queue);
                manager.close();
            }
            // Reset only when every close succeeds; an exception leaves initialized true, so a
            // later initialize call returns at once.
            initialized = false;
            log.debug("ITPAMQueueManager uninitialized.");
        }
        catch (Exception ex)
        {
            log.error("Failed to uninitialize ITPAMQueueManager.", ex);
        }
    }

}
