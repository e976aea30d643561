/*
 * Takes event objects off a blocking queue on a daemon thread, fills a JMS bytes message from each
 * one and publishes it. An event whose transaction ID is "SHUTDOWN" is a stop marker: process
 * returns false for it and true for every other event. If transforming or publishing throws, the
 * event is appended as one comma-separated line to failedEvents.log under the usm.home logs/view
 * directory, and processing goes on with the next event.
 */
package com.ca.usm.events;

import com.ca.usm.datasource.CADate;
import com.ca.usm.util.FileUtils;
import com.ca.usm.util.Util;
import com.ca.usm.util.concurrency.QueueProcessor;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;

import javax.jms.BytesMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PublishEventThread extends QueueProcessor<EventObject> {
    private final static Log log = LogFactory.getLog(PublishEventThread.class);
    private final static String SEP = ",";

    public PublishEventThread(BlockingQueue<EventObject> queue) {
        super(queue);
        // The thread is a daemon, so an idle publisher waiting on the queue does not keep the JVM
        // from exiting.
        setName("PublishEventThread");
        setDaemon(true);
    }

    @Override
    protected boolean process(EventObject event) {
        boolean continueProcessing = true;
        try {
            // The stop marker is checked before any message is built, so a shutdown event is never
            // published or written to the failed-events file.
            if ("SHUTDOWN".equals(event
                    .getTransactionID())) {
                continueProcessing = false;
                return continueProcessing;
            }
            if (log.isTraceEnabled()) {
                log.trace("Publishing Event...");
            }
            BytesMessage message = EventUtil.getMapMessage();
            // When no message is obtained, the event is neither published nor written to file, and
            // processing continues.
            if (message != null) {
                EventObjectMessageTransformer transformer = new EventObjectMessageTransformer();
                transformer.transform(event, message);
                if (log.isTraceEnabled()) {
                    log.trace("********Event being published: Event="
                            + event.getEventKey() + "Message=" + message);
                }
                EventUtil.publishMessage(message);
                if (log.isTraceEnabled()) {
                    log.trace("Event published successfully.");
                }
            }

        } catch (Exception ex) {
            if (log.isErrorEnabled()) {
                log.error("Exception occurred published event:"
                        + ex.getMessage(), ex);
            }
            // Any exception from transform or publishMessage ends up here, so the event is kept on
            // disk. The method still returns true, so one failure does not stop the thread.
            writeEventToFile(event);
        } finally {
            event = null;
        }
        return continueProcessing;
    }

    /**
     * Write failed events on file system.
     *
     * @param eventObj
     */
    private synchronized void writeEventToFile(EventObject eventObj) {
        StringBuilder fileEntry = new StringBuilder();
        // The transaction ID is escaped but not passed through insertEmpty, unlike the columns
        // after it.
        fileEntry.append(Util.escapeArg(eventObj.getTransactionID())).append(
                SEP);
        fileEntry.append(insertEmpty(Util.escapeArg(eventObj
                .getTransactionName()))).append(SEP);
        fileEntry.append(insertEmpty(Util.escapeArg(eventObj
                .getTransactionType()))).append(SEP);
        CADate date = new CADate(eventObj.getTransactionDate());
        String tranDate = date.toString("MM/dd/yyyy HH:mm:ss");
        fileEntry.append(insertEmpty(tranDate)).append(SEP);
        fileEntry.append(insertEmpty(Util.escapeArg(eventObj
                .getTransactionEventType()))).append(SEP);
        // The description is wrapped in double quotes so that it is kept as one column.
        fileEntry.append("\"").append(insertEmpty(
                Util.escapeArg(eventObj.getTransactionDesc()))).append("\"")
                .append(SEP);
        fileEntry.append(insertEmpty(Util.escapeArg(eventObj
                .getTransactionHost()))).append(SEP);
        fileEntry.append(
                insertEmpty(Util.escapeArg(eventObj.getComponent())))
                .append(SEP);
        String key = EventManager.getEventKey(
                eventObj.getTransactionName(),
                eventObj.getTransactionEventType());
        // A non-null NSP path takes this column. Otherwise the key built from transaction name and
        // event type is written in the same position.
        if (eventObj.getNspPath() != null) {
            fileEntry.append(
                    insertEmpty(Util.escapeArg(eventObj.getNspPath())))
                    .append(SEP);
        } else {
            fileEntry.append(insertEmpty(Util.escapeArg(key))).append(SEP);
        }
        fileEntry.append(insertEmpty(Util.escapeArg(eventObj.getUserID())))
                .append(SEP);
        fileEntry.append(insertEmpty(Util.escapeArg(eventObj.getDomain())))
                .append(SEP);
        fileEntry.append(insertEmpty(Util.escapeArg(eventObj.getObjectID())))
                .append(SEP);
        // A fixed single-space column keeps the save level in the same position on every line.
        fileEntry.append(" ").append(SEP);
        fileEntry.append(eventObj.getSaveLevel());
        fileEntry.append(SEP);
        try {
            File logsViewDir = new File(System.getProperty("usm.home"),
                    "logs/view");
            if (!logsViewDir.exists()) {
                // File.mkdir creates only the last directory, so this succeeds only if
                // usm.home/logs already exists. Its result is not checked.
                logsViewDir.mkdir();
            }
            File file = new File(logsViewDir, "failedEvents.log");
            FileUtils.writeStringToFile(file, fileEntry.toString(), true);
        } catch (IOException e) {
            if (log.isErrorEnabled()) {
                log.error("Exception while writing failed event to file", e);
                log.error("Could not write failed event to file:"
                        + fileEntry.toString());
            }
        }
    }

    /**
     * Returns a single space in place of any value that Util.isEmpty reports as empty, so every
     * column has at least one character between commas.
     */
    private String insertEmpty(String input) {
        if (Util.isEmpty(input)) {
            input = " ";
        }
        return input;
    }
}
