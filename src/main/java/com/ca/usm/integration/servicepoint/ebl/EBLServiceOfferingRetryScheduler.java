/*
 * Runs a periodic retry task for a blocked queue and stops it on request, keeping one scheduled
 * future per queue name. scheduleTask starts a fixed-delay EBLServiceOfferingRetryTask only if
 * three things hold: the offering manager lists the queue as blocked, the queue's autoretry
 * setting is true, and no live future exists. cancelTask is called by the task once receivers are
 * restored, and it cancels the future and forgets it.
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

public class EBLServiceOfferingRetryScheduler{

	private Logger log = Logger.getLogger(EBLServiceOfferingRetryScheduler.class);
	private ScheduledExecutorService service;
	ConfigurationManager confManager;

	private Hashtable<String, ScheduledFuture<?>> scheduledFutures = new Hashtable<String, ScheduledFuture<?>>();
	
	public EBLServiceOfferingRetryScheduler() {

		
		confManager = (ConfigurationManager)SpringApplicationContext.getBean("configManager");
		// Each scheduler instance owns its own pool of ten threads for its retry tasks.
		service = Executors.newScheduledThreadPool(10);
	}

	public void scheduleTask(String groupName) {
		log.info("Scheduling the autoRetry for the queue: " + groupName);
		EBLServiceOfferingQueueManager eblServiceOfferingQueueManager = EBLServiceOfferingQueueManager.getInstance();
		if (!eblServiceOfferingQueueManager.isQueueBlocked(groupName)) {
			log.info("Queue is not blocked. Not creating the scheduler");
			return;
		}
		// The autoretry value is unboxed from Boolean, so a missing value throws
		// NullPointerException here.
		if (!(Boolean) confManager.getSystemConfigValue(groupName, "autoretry")) {
			log.info("Queue autoretry is disabled. Not creating the scheduler");
			return;
		}
		// A future that is present but cancelled counts as absent and is replaced, so each queue
		// keeps at most one live retry.
		if (scheduledFutures.get(groupName) != null
				&& !scheduledFutures.get(groupName).isCancelled()) {
			log.debug("Auto retry for the queue " + groupName
					+ " was already scheduled");
		} else {
			EBLServiceOfferingRetryTask cmd = new EBLServiceOfferingRetryTask(this, confManager, groupName);
			Integer delay = (Integer) confManager.getSystemConfigValue(groupName, "retryinterval");
		
			// An empty or non-positive interval takes the 15 seconds that a new configuration
			// is given.
			if (delay == null || delay <= 0) {
				delay = 15;
			}
			// The first run and every gap use the same delay. With retryinterval 30, the task
			// first runs after 30 seconds, then 30 seconds after each run ends.
			ScheduledFuture<?> task = service.scheduleWithFixedDelay(
					(cmd), delay, delay, TimeUnit.SECONDS);
			scheduledFutures.put(groupName, task);
		}
	}

	public void cancelTask(String groupName) {

		if (scheduledFutures.get(groupName) == null
				|| scheduledFutures.get(groupName).isCancelled()) {
			log.info("scheduler task for the queue "+groupName+" is not exist / already canceled");
			return;
		}
		// cancel(false) lets a run already in progress finish, such as the run that called this
		// method.
		scheduledFutures.get(groupName).cancel(false);
		scheduledFutures.remove(groupName);
		log.info("Cancel the scheduler task for the queue : "+groupName);

	}

}
