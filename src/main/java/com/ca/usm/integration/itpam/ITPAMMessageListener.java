/*
 * Consumes command messages from a work queue and hands each ITPAMCommand to the processor that
 * ITPAMCommandProcessorFactory picks for its type. On any failure, the command's queue is added
 * once to the shared blocked-queue list. Its receivers are then closed, and the failed message is
 * forwarded to the error queue, which ITPAMErrorMessageListener reads. A message is acknowledged
 * only after its command has been processed without an exception.
 */
package com.ca.usm.integration.itpam;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ITPAMMessageListener receives message and processes them based on commands.
 */
public class ITPAMMessageListener implements MessageListener
{
    private static final Log log = LogFactory.getLog(ITPAMMessageListener.class);
    /**
     * Static, so every listener instance on every queue locks the same object when deciding which
     * thread blocks a failing queue.
     */
    private static final Object connectionMonitorObj = new Object();

    /*
     * (non-Javadoc)
     *
     * @see javax.jms.MessageListener#onMessage(javax.jms.Message)
     */
    public void onMessage(Message msg)

    {
        if (log.isTraceEnabled())
        {
            log.trace("ITPAM message received by listener. Processing now..." + msg);
        }
        ITPAMCommand cmd = null;
        try
        {
            ObjectMessage objMessage = (ObjectMessage) msg;
            cmd = (ITPAMCommand) objMessage.getObject();

            if (log.isDebugEnabled())
            {
                log.debug("onMessage - Command=" + cmd);
            }

            ITPAMCommandProcessor cmdProcessor = ITPAMCommandProcessorFactory.getInstance().getITPAMCommandProcessor(cmd.getType());
            cmdProcessor.processCommand(cmd);
            // Acknowledging only after processCommand returns means a message whose processing
            // threw is not acknowledged here.
            msg.acknowledge();
            if (log.isTraceEnabled())
            {
                log.trace("Completed processing ITPAM message...");
            }
        }
        catch (Exception ex)
        {
            if (log.isWarnEnabled())
            {
                log.warn("Listener received an exception ", ex);
            }

            ITPAMQueueManager manager = ITPAMQueueManager.getInstance();

            boolean queueAddedToBlockedQueues = false;
            // The contains-then-add pair runs under the shared lock, so when several receivers of
            // one queue fail together only the first blocks the queue and sends the error message;
            // the others just log.
            synchronized (connectionMonitorObj)
            {
                // cmd stays null when the cast or getObject failed, and then no queue is blocked.
                if (cmd != null && !manager.getBlockedQueues().contains(cmd.getQueue()))
                {
                    manager.getBlockedQueues().add(cmd.getQueue());
                    queueAddedToBlockedQueues = true;
                }
            }

            if (queueAddedToBlockedQueues)
            {
                if (log.isTraceEnabled())
                {
                    log.trace("Failed to process ITPAM message. Sending an error message to ERROR_QUEUE");
                }
                // Receivers are closed before the error message is sent, so they are already gone
                // when the error listener may try to restore them.
                manager.blockReceivers(cmd.getQueue());
                manager.sendErrorMessage(msg);
            }
        }
        if (log.isTraceEnabled())
        {
            log.trace("ITPAM message processing completed by listener...");
        }
    }
}
