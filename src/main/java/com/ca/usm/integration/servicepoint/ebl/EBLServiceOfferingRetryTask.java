/*
 * Periodic job for one blocked queue. Each run checks whether the search servers from EBLUtil can
 * be reached. If they can, it restores the queue's receivers through the offering manager and
 * cancels its own schedule through the scheduler that created it.
 */
package com.ca.usm.integration.servicepoint.ebl;

import com.ca.usm.datasource.ThreadDbSession;
import com.ca.usm.integration.servicepoint.es.ESClient;
import com.ca.usm.integration.servicepoint.es.ESServer;
import com.ca.usm.system.configuration.ConfigurationManager;
import com.ca.usm.util.Util;

import java.util.List;

import org.apache.log4j.Logger;

public class EBLServiceOfferingRetryTask implements Runnable{
	
	Logger log =Logger.getLogger(EBLServiceOfferingRetryTask.class);
	private String groupName;
	EBLServiceOfferingRetryScheduler scheduler;
	ConfigurationManager confManager;
	private final String ES_INDEX = "catalog_index_w";
	/**
	 * Loaded once when the class loads and shared by every task. An empty list makes each run
	 * report the servers as unreachable.
	 */
	private static final List<ESServer> serverList = EBLUtil.getESServerList();
	
	public EBLServiceOfferingRetryTask(EBLServiceOfferingRetryScheduler scheduler ,ConfigurationManager confManager,String groupName ){
		this.groupName = groupName;
		this.scheduler = scheduler;
		this.confManager = confManager;
	}

	/**
	 * Every Throwable is caught and logged, because a scheduled executor suppresses all later runs
	 * of a task once one run throws.
	 */
	public void run() {
		try {
			if (checkElasticSearchServerStatus()) {
				EBLServiceOfferingQueueManager eblServiceOfferingQueueManager = EBLServiceOfferingQueueManager.getInstance();
				log.trace("Elastic Search Server ping successful..Restoring receivers now..");
				eblServiceOfferingQueueManager.restoreReceivers(groupName);
				log.trace("Elastic Search Server..Cancel the scheduled task");
				scheduler.cancelTask(groupName);
			} else {
				log.trace("Problem with the Elastic Search Server. Retry some time later.");
			}
		} catch (RuntimeException re) {
			this.log.error("Runtime Exception occurred", re);
		} catch (Exception e) {
			this.log.error("Exception occurred", e);
		} catch (Error er) {
			this.log.error("Exception type Error occurred", er);
		} catch (Throwable th) {
			this.log.error("Throwable Exception occurred", th);
		} finally {
			// Both cleanups run after every run, whatever the outcome, since pool threads are
			// reused by later tasks.
			ThreadDbSession.endSession();
			Util.clearContentInfo();
		}
	}

	/**
	 * Treats creating the client as a reachability probe. Only an exception whose message mentions
	 * HttpHostConnectException or Connection refused means down; any other exception still counts
	 * as reachable.
	 */
	private boolean checkElasticSearchServerStatus() {
			if (serverList.size()==0){
				return false;
			}
		try {
			ESClient.getInstance(serverList,ES_INDEX, EBLUtil.JAVA_TRUST_STORE, EBLUtil.JAVA_TRUST_PASSWORD);
		} catch (Exception e) {
			if(e.getMessage().contains("HttpHostConnectException") || e.getMessage().contains("Connection refused") ){
				return false;
			}
			
		}
		return true;
	}

}
