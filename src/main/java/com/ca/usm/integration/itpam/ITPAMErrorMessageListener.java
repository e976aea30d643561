/*
 * Handles messages from the error queue, each carrying the ITPAMCommand of a work queue whose
 * receivers were shut down after a processing failure. onMessage pings that queue's server through
 * checkServerStatus. If the ping succeeds, it asks the ITPAMQueueManager singleton to reattach
 * receivers. If it fails, it records a critical system alert, schedules a retry and browses the
 * blocked queue to mark each waiting request as stuck. The error message is acknowledged after
 * either branch, and the finally block ends the thread's database session and clears content info
 * on every exit path.
 */
package com.ca.usm.integration.itpam;

import com.ca.usm.billing.ServiceManager.Request;
import com.ca.usm.billing.ServiceManager.StuckRequestHelper;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.datasource.ThreadDbSession;
import com.ca.usm.jms.queue.JmsQueueManager;
import com.ca.usm.jms.queue.QueueManager;
import com.ca.usm.util.Util;
import com.ca.usm.webservices.ITPAMWebserviceManager;
import com.ca.usm.workflow.util.ActionResponse;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.QueueBrowser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ITPAMErrorMessageListener processes information related to queues which have
 * been marked as blocked by QueueManager.
 */
public class ITPAMErrorMessageListener implements MessageListener
{
    private static final Log log = LogFactory.getLog(JmsQueueManager.class);

    /**
     * Handles the error message received by the listener
     *
     * @param msg
     *            error message received by the listener
     */
    public void onMessage(Message msg)
    {
        log.debug("Error message received by listener. Processing now...");
        try
        {
            // Only ObjectMessage payloads holding an ITPAMCommand are handled; any other type
            // throws ClassCastException, which is not a JMSException and so leaves this method
            // once the finally block has run.
            ObjectMessage objMessage = (ObjectMessage) msg;
            ITPAMCommand cmd = (ITPAMCommand) objMessage.getObject();
            HashMap<String, Object> props = null;
            String loggedInUserId = null;
            String itpamQueue = null;
            String procDefName = null;
            String domain = "";
            props = cmd.getProperties();
            itpamQueue = cmd.getQueue();

            // The user id and domain are read only when the command has properties; otherwise they
            // keep their initial values when passed to the alert below.
            if (!props.isEmpty())
            {
                loggedInUserId = (String) props.get("loggedInUserId");
                domain = (String) props.get("domain");
            }

            if (log.isTraceEnabled())
            {
                log.trace("properties =" + props);
                log.trace("queue =" + cmd.getQueue());
            }
            ITPAMQueueManager manager = ITPAMQueueManager.getInstance();
            log.debug("Checking ITPAM Server status.." + itpamQueue);
            // A true result leads to restoreReceivers, which also removes the queue from the
            // blocked list; a false result keeps the queue blocked.
            boolean isPingSuccessful = checkServerStatus(itpamQueue);

            if (isPingSuccessful)
            {
                log.debug("ITPAM ping successful..Restoring receivers now..");
                manager.restoreReceivers(itpamQueue);
            }
            else
            {
                log.debug("ITPAM ping unsuccessful even after try..Creating system alert for the blocked queue.");
                String failedMessage = " Failed to establish connection with ITPAM configuration :" + itpamQueue;
                // ITPAM_QUEUE_FAILURE is the message type that getBlockedQueuesFromDb queries, so
                // alerts written here decide which queues a later initialize call treats as
                // blocked.
                Util.logSystemAlertMessage(failedMessage, "ITPAM_QUEUE_FAILURE", procDefName, Util.getHostName(), domain, loggedInUserId,
                        "CRITICAL", itpamQueue, null, null);
                 // Recovery after a failed ping is left to the retry scheduler; this listener
                 // makes one check per error message.
                 manager.getRetryScheduler().scheduleTask(itpamQueue);

                 try {
	                 QueueManager queueManagerObj = ITPAMQueueManager.getInstance().getQueueMgrFactory().getQueueManager(cmd.getQueue());

	                 // Browsing reads the pending messages without consuming them, so the commands
	                 // stay on the blocked queue until receivers are restored.
	                 QueueBrowser browser = queueManagerObj.getQueueBrowser();

	                 Enumeration e = browser.getEnumeration();

	                 while (e.hasMoreElements())
	                 {
	                        Message msgObj = (Message) e.nextElement();
	                        ObjectMessage eachMessage = (ObjectMessage) msgObj;
	           			  	ITPAMCommand command = (ITPAMCommand) eachMessage.getObject();
	           			  	props = command.getProperties();
	     	            	// Ids come from the nested Properties object under "properties" as
	     	            	// request_id and id when it is present.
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
	     	                  // A missing key leaves the id null, so the null check below skips
	     	                  // this command and the browse goes on.
	     	                  itemID = props.get("subscriptionDetailID") != null ? String.valueOf(props.get("subscriptionDetailID")) : null;
	     	               }

	     	            if (null != requestID && null != itemID)
	     	            {
	     	            	// itemID must parse as an int; a NumberFormatException or a failed
	     	            	// lookup jumps to the catch below and ends the browse for the
	     	            	// remaining messages.
	     	            	SubscriptionDetails subDetailObj = SubscriptionDetails.getSubscriptionDetails(Integer.parseInt(itemID));
							// Details already marked stuck are skipped, so repeated error messages
							// for the same queue do not update the same request again.
							if(subDetailObj.getStatus() != Request.ST_STUCK)
							{
								StuckRequestHelper.updateRequestStatusAsStuckOrFromStuckToPreviousState(requestID, itemID, Request.ST_STUCK);
							}
	     	            }
	     	            else
	     	            {
	     	            	log.error("RequestID or itemID is null");
	     	            }
	                 }
                 }catch (Exception e) {

					// Failures while browsing or marking are only logged, so the alert and the
					// retry scheduled above stand and the error message is still acknowledged.
					log.error(e);
				}
            }

            // Acknowledgement follows both branches and the inner catch, so a failed ping or a
            // failed browse still consumes the error message.
            msg.acknowledge();
            log.debug("Completed processing error message...");
        }
        catch (JMSException ex)
        {
            log.error("Error processing error message for queue..", ex);
        }
        finally
        {
            // Runs on every exit path, including a JMSException and a failed cast, so no
            // thread-bound database session or content info outlives this message.
            ThreadDbSession.endSession();
            Util.clearContentInfo();
        }
    }

    /**
     * This method uses a check WS to check the ITPAM Server status.
     *
     * @param queue
     *            ITPAM Server configuration group name.
     * @return true if the ITPAm Server is up and running otherwsie false.
     */
    private boolean checkServerStatus(String queue)
    {

        // A new web service manager is built for each check and bound to the queue's configuration
        // group name; the boolean comes from the ActionResponse it returns.
        ITPAMWebserviceManager itpamws = new ITPAMWebserviceManager(queue);
        ActionResponse<Boolean> returnStatus = itpamws.checkITPAMServerStatus();
        return returnStatus.getReturnVal();
    }
}
