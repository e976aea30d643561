/*
 * Keeps at most one repeating retry task per queue group, on a shared pool of 10 threads. Each
 * task's future is stored in a table keyed by group name. scheduleTask creates a task only when
 * the queue is blocked, the group's autoretry setting is true and no live task exists. The task
 * then runs every retryinterval seconds. cancelTask stops the future and removes its entry, and
 * the retry task calls it itself once the server answers. Both methods are synchronized, so a
 * lookup and the put or remove that follows cannot interleave with another caller.
 */
package com.ca.usm.integration.itpam.autoretry;

import com.ca.usm.integration.itpam.ITPAMQueueManager;
import com.ca.usm.system.SpringApplicationContext;
import com.ca.usm.system.configuration.ConfigurationManager;

import java.util.Hashtable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * this class will handled the scheduler for the all ITPAM command 
 *
 */

public class ITPAMAutoRetryScheduler {
    private Logger log = Logger.getLogger(ITPAMAutoRetryScheduler.class);
    private ScheduledExecutorService service;
    ConfigurationManager confManager;    
    /**
     * Holds one future per group, and a missing or cancelled entry means no retry is running for
     * that group.
     */
    private Hashtable<String, ScheduledFuture<?>> scheduledFutures = new Hashtable<String, ScheduledFuture<?>>();

    public ITPAMAutoRetryScheduler() {
        // The configuration manager is fetched from the Spring context once, when the scheduler is
        // built.
        confManager=(ConfigurationManager) SpringApplicationContext.getBean("configManager");
        service = Executors.newScheduledThreadPool(10);
    }

    /**
     * @param groupName
     */
    public synchronized void scheduleTask(String groupName) {
        log.info("Scheduling the autoRetry for the queue: "+groupName);
        ITPAMQueueManager mgr = ITPAMQueueManager.getInstance();
        // Retrying is only needed for a blocked queue, so an open queue never gets a task.
        if (!mgr.isQueueBolcked(groupName)){
            log.info("Queue is not blocked. Not creating the scheduler");
            return;            
        }
        if (! (Boolean)confManager.getSystemConfigValue(groupName,"autoretry") ) {
            log.info("Queue autoretry is disabled. Not creating the scheduler");
            return;
        }
        // A cancelled future left in the table counts as absent and is replaced by a new one.
        if (scheduledFutures.get(groupName) == null || scheduledFutures.get(groupName).isCancelled()) {
            ITPAMRetryTask cmd = new ITPAMRetryTask(this, confManager, groupName);
            Integer delay=(Integer)confManager.getSystemConfigValue(groupName,"retryinterval");
            // An empty or non-positive interval takes the 15 seconds that a new configuration
            // is given.
            if (delay == null || delay <= 0){
                delay = 15;
            }
            // With a fixed delay, the first check runs delay seconds after scheduling, and each
            // later check runs delay seconds after the previous one ends. For example,
            // retryinterval 30 gives a first ping at 30 s.
            ScheduledFuture<?> task =
                service.scheduleWithFixedDelay(cmd, delay, delay, TimeUnit.SECONDS);   
            scheduledFutures.put(groupName, task);
        }
        else {
            log.debug("Auto retry for the queue " + groupName + " was already scheduled");
        }
    }

    /**
     * @param groupName
     */
    public synchronized void cancelTask(String groupName) {
        if (scheduledFutures.get(groupName) != null && !scheduledFutures.get(groupName).isCancelled()) {
            // cancel(false) does not interrupt a check that is running, so when the retry task
            // cancels itself from inside run it can still finish updating the alert table.
            scheduledFutures.get(groupName).cancel(false);
            // The entry is removed so the next scheduleTask for this group creates a fresh task.
            scheduledFutures.remove(groupName);
            log.info("Cancel the scheduler task for the queue : "+groupName);
        }else {
            log.info("scheduler task for the queue "+groupName+" is not exist / already canceled");
        }
    }
}
