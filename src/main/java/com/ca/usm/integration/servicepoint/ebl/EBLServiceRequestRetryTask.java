/*
 * Runs on the retry scheduler's pool for one blocked queue. Each run probes the Elasticsearch
 * servers by building an ESClient. If the probe passes, it restores the queue's receivers and
 * cancels its own schedule, and otherwise it waits for the next run. Every throwable is caught,
 * because under scheduleWithFixedDelay a run that throws suppresses all later runs. Each run ends
 * by closing the thread's database session and clearing the content info.
 */
package com.ca.usm.integration.servicepoint.ebl;

import com.ca.usm.datasource.ThreadDbSession;
import com.ca.usm.integration.servicepoint.es.ESClient;
import com.ca.usm.integration.servicepoint.es.ESServer;
import com.ca.usm.system.configuration.ConfigurationManager;
import com.ca.usm.util.Util;

import java.util.List;

import org.apache.log4j.Logger;

public class EBLServiceRequestRetryTask implements Runnable {

    Logger log = Logger.getLogger(EBLServiceRequestRetryTask.class);
    private String groupName;
    EBLServiceRequestRetryScheduler scheduler;
    ConfigurationManager confManager;
    private final String ES_INDEX = "catalog_index_w";
    /**
     * Read once when the class loads and shared by every task; an empty list makes every probe
     * fail.
     */
    private static final List<ESServer> serverList = EBLUtil.getESServerList();

    /**
     * Initialize the EBLServiceRequestRetryTask
     *
     * @param scheduler EBLServiceRequestRetryScheduler
     * @param confManager ConfigurationManager
     * @param groupName Groupname
     */
    public EBLServiceRequestRetryTask(EBLServiceRequestRetryScheduler scheduler, ConfigurationManager confManager, String groupName) {

        this.groupName = groupName;
        this.scheduler = scheduler;
        this.confManager = confManager;

    }

    @Override
    public void run() {
        EBLServiceRequestQueueManager eblServiceRequestQueueManager;

        try {

            if (checkElasticSearchServerStatus()) {
                eblServiceRequestQueueManager = EBLServiceRequestQueueManager.getInstance();
                log.trace("Elastic Search Server ping successful..Restoring receivers now..");

                eblServiceRequestQueueManager.restoreReceivers(groupName);

                log.trace("Elastic Search Server..Cancel the scheduled task");
                // restoreReceivers only logs a JMSException, so the schedule is cancelled even
                // when the restore failed.
                scheduler.cancelTask(groupName);
            } else {
                log.trace("Problem with the Elastic Search Server. Retry some time later.");
            }

        } catch (RuntimeException ex) {
            log.error("Runtime Exception occurred", ex);
        } catch (Exception ex) {
            log.error("Exception occurred", ex);
        } catch (Error ex) {
            log.error("Exception type Error occurred", ex);
        } catch (Throwable ex) {
            log.error("Throwable Exception occurred", ex);
        } finally {
            // Runs after every outcome, so a pooled thread carries no session or content info into
            // its next run.
            ThreadDbSession.endSession();
            Util.clearContentInfo();
        }
    }

    /**
     * Method to check ElasticSearch Server status
     *
     * @return true if connection is success else false
     */
    private boolean checkElasticSearchServerStatus() {
        // Only an exception whose message mentions HttpHostConnectException or "Connection
        // refused" counts as down; a timeout message, for example, still returns true.
        boolean connConnected = false;
        if (serverList.size() == 0) {
            return connConnected;
        } else {
            // Creating the client object; a refused connection means the server is down
            try {
                ESClient.getInstance(serverList, ES_INDEX,
                                                                                    EBLUtil.JAVA_TRUST_STORE,
                                                                                    EBLUtil.JAVA_TRUST_PASSWORD);
            } catch (Exception e) {
                if (e.getMessage().contains("HttpHostConnectException") || e.getMessage().contains("Connection refused")) {
                    connConnected = false;
                    return connConnected;
                }
            }
            connConnected = true;
        }

        return connConnected;

    }
}
