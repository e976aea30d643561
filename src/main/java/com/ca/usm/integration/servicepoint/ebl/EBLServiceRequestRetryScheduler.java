/*
 * Schedules a repeating EBLServiceRequestRetryTask for a queue while that queue is blocked and its
 * "autoretry" setting is on, and keeps one future per queue name so that a live retry is not
 * scheduled twice. The task calls cancelTask on itself once the receivers are restored.
 */
package com.ca.usm.integration.servicepoint.ebl;

import com.ca.usm.system.SpringApplicationContext;
import com.ca.usm.system.configuration.ConfigurationManager;

import java.util.Hashtable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class EBLServiceRequestRetryScheduler {

    private Logger log = Logger.getLogger(EBLServiceRequestRetryScheduler.class);
    private ScheduledExecutorService service;
    ConfigurationManager confManager;
    /**
     * Futures keyed by queue name; Hashtable makes each get, put and remove synchronized.
     */
    private Hashtable<String, ScheduledFuture<?>> scheduledFutures = new Hashtable<String, ScheduledFuture<?>>();

    public EBLServiceRequestRetryScheduler() {

        confManager = (ConfigurationManager) SpringApplicationContext.getBean("configManager");
        service = Executors.newScheduledThreadPool(10);
    }

    /**
     * This method is responsible for scheduling the Service Request retries.
     */
    public void scheduleTask(String groupName) {


        log.info("Scheduling the autoRetry for the queue: " + groupName);
        EBLServiceRequestQueueManager eblServiceRequestQueueManager = EBLServiceRequestQueueManager.getInstance();

        if (!eblServiceRequestQueueManager.isQueueBlocked(groupName)) {
            log.info("Queue is not blocked. Not creating the scheduler");
            return;
        }

        // The value is unboxed on the next line, so the "autoretry" setting must be present.
        Boolean isAutoRetry = (Boolean) confManager.getSystemConfigValue(groupName, "autoretry");

        if (!isAutoRetry) {
            log.info("Queue autoretry is disabled. Not creating the scheduler");
            return;
        }
        // A stored future that has not been cancelled means a retry is already running for this
        // queue.
        if (scheduledFutures.get(groupName) != null && !scheduledFutures.get(groupName).isCancelled()) {
            log.debug("Auto retry for the queue " + groupName + " was already scheduled");
            return;
        }
        EBLServiceRequestRetryTask cmd = new EBLServiceRequestRetryTask(this, confManager, groupName);

        Integer delay = (Integer) confManager.getSystemConfigValue(groupName, "retryinterval");
        // An empty or non-positive interval takes the 15 seconds that a new configuration is
        // given.
        if (delay == null || delay <= 0) {
            delay = 15;
        }

        // The first run comes after delay seconds, and each later run comes delay seconds after
        // the previous run finishes; with the default of 15, runs start at about 15s, then 15s
        // after each run ends.
        ScheduledFuture<?> task = service.scheduleWithFixedDelay(cmd, delay, delay, TimeUnit.SECONDS);
        scheduledFutures.put(groupName, task);

    }

    public void cancelTask(String groupName) {
        if (scheduledFutures.get(groupName) != null && !scheduledFutures.get(groupName).isCancelled()) {
            // cancel(false) does not interrupt a run in progress, which is the case when the task
            // cancels itself from inside run.
            scheduledFutures.get(groupName).cancel(false);
            scheduledFutures.remove(groupName);
        } else {
            log.info("scheduler task for the queue " + groupName + " is not exist / already canceled");
            return;
        }
        log.info("Cancel the scheduler task for the queue : " + groupName);
    }
}
