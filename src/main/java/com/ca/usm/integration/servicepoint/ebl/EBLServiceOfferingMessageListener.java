package com.ca.usm.integration.servicepoint.ebl;

import com.ca.usm.datasource.ThreadDbSession;
import com.ca.usm.integration.servicepoint.es.ESClient;
import com.ca.usm.integration.servicepoint.es.ESObject;
import com.ca.usm.integration.servicepoint.es.ESServer;
import com.google.gson.Gson;

import java.util.List;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class represents a MessageListener that is associated with the EBLServiceOfferingQueue.
 */
public class EBLServiceOfferingMessageListener implements MessageListener {
    
    /** Elastic Search Index Name */
    private final String ES_INDEX = "catalog_index_w";
    /** Logger object. */
    private static final Log log = LogFactory.getLog(EBLServiceOfferingMessageListener.class);
    /** Connection monitor object. */
    private static final Object connectionMonitorObj = new Object();

    /**
     * Key in the manager's blocked-queue list, and the name passed when blocking receivers and
     * scheduling the retry.
     */
    private String serviceOfferingQueueName = "EBLServiceOfferingQueue";
    private EBLServiceOfferingRetryScheduler eblServiceOfferingRetryScheduler = new EBLServiceOfferingRetryScheduler();
    /**
     * Read once when the class loads. If the list is empty, every message is acknowledged without
     * being sent.
     */
    private static final List<ESServer> serverList = EBLUtil.getESServerList();

    /**
     * Method to process the service offering message.
     */
    @Override
    public void onMessage(final Message msg) {
        log.trace("EBL message received by listener. Processing now..." + msg);
        // Any message that is not an ObjectMessage holding this event throws ClassCastException,
        // falls to the generic branch and is acknowledged.
        ObjectMessage objMessage = (ObjectMessage) msg;
        try {
            EBLServiceOfferingEvent cmd = (EBLServiceOfferingEvent) objMessage.getObject();
            // Both outcomes acknowledge. A false result (no servers, a null reply or return code
            // -1) drops the message instead of having it redelivered.
            final boolean isSuccess = processEBLObject(cmd);
            // always acknowledge the message
            if (isSuccess) {
                msg.acknowledge();
            } else {
                msg.acknowledge();
            }
            log.info("Message ID: " +msg.getJMSMessageID()+" ThreadID:"+Thread.currentThread().getName());
        } catch (final Exception e) {
            final String errorMessage = e.getMessage();
            // Only connection failures, recognised by text in the exception message, pause the
            // queue, and the message is not acknowledged on that path. An exception with a null
            // message takes the other branch.
            if(errorMessage != null && (errorMessage.contains("HttpHostConnectException")||errorMessage.contains("Connection refused"))){
                if (log.isWarnEnabled()) {
                    log.warn("Listener received an exception ", e);
                }
                EBLServiceOfferingQueueManager manager = EBLServiceOfferingQueueManager.getInstance();
                boolean queueAddedToBlockedQueues = false;
                //synchronize the modification of blocked queues because it probably looks like an intermittent error has occurred and all receivers on this queue are trying to modify the blocked queue list.
                synchronized (connectionMonitorObj) {
                    if (!manager.getBlockedQueues().contains(serviceOfferingQueueName)) {
                        manager.getBlockedQueues().add(serviceOfferingQueueName);
                        queueAddedToBlockedQueues = true;
                    }
                }
                // Only the thread that added the queue name blocks the receivers and schedules a
                // retry, so a burst of failures yields one retry task.
                if (queueAddedToBlockedQueues) {
                    if (log.isTraceEnabled()) {
                        log.trace("Failed to process EBL ServiceOffering message" + e.getMessage());
                    }
                    manager.blockReceivers(serviceOfferingQueueName);
                    eblServiceOfferingRetryScheduler.scheduleTask(serviceOfferingQueueName);
                }
            }else{
                //For any other exception acknowledge the message
                try {
                    msg.acknowledge();
                } catch (JMSException jmsException) {
                    log.error("Unable to handle service offering failure due to JMS message exception: "+jmsException);
                }
            }
        }finally {
            // Ends the thread's DB session whatever the outcome, including exceptions.
            ThreadDbSession.endSession();
        }
    }

    /**
     * @param object the service offering event to send.
     * @return true if the data is send to the Elastic Search else return false
     * @throws Exception if sending the data fails.
     */
    private boolean processEBLObject(final EBLServiceOfferingEvent object) throws Exception {
        boolean result = false;
        if (serverList.size() == 0) {
            return result;
        }
        ESClient esclient = ESClient.getInstance(serverList, ES_INDEX, EBLUtil.JAVA_TRUST_STORE, EBLUtil.JAVA_TRUST_PASSWORD);
        ESObject returnObj = esclient.sendDataToAlias(getESObject(object));
        if (returnObj == null) {
            return false;
        }
        // -1 is the only failure code checked; any other code counts as sent.
        if (returnObj.getReturnCode() == -1) {
            return result;
        } else {
            result = true;
        }
        return result;
    }
    
    /**
     * Method to convert EBL Service Offering Event Message into ES Object
     * @param eblServiceOfferingEvent the eblServiceOfferingEvent message.
     * @return ES Object
     */
    private ESObject getESObject(final EBLServiceOfferingEvent eblServiceOfferingEvent){
        ESObject obj = new ESObject();
        // String.valueOf turns a null offering id into the text "null".
        obj.setId(String.valueOf(eblServiceOfferingEvent.getServiceOfferingId()));
        // Always POST; the event's own event value is not used here.
        obj.setMethod("POST");
        obj.setType(eblServiceOfferingEvent.getType());
        Gson gson = new Gson();
        String json = gson.toJson(eblServiceOfferingEvent.getEblServiceOffering());
        // Removes every "NIL" substring anywhere in the JSON, keys and values alike, and replaces
        // each "locale_name" text with EBLUtil.LOCALE, or DEFAULT_LOCALE when LOCALE is null. As a
        // replaceAll replacement, LOCALE must not contain $ or \.
        obj.setInputJSON(json.replaceAll("NIL", "").replaceAll("locale_name", EBLUtil.LOCALE != null ? EBLUtil.LOCALE : EBLUtil.DEFAULT_LOCALE));
        return obj;
    }
    
    public EBLServiceOfferingRetryScheduler getScheduler() {
        return eblServiceOfferingRetryScheduler;
    }
}
