/*
 * Consumes service-request events from a JMS queue and sends each one to the search index as a
 * POST carrying its JSON. onMessage reads the event, passes it to processEBLObject and
 * acknowledges it. On a refused connection it leaves the message unacknowledged. Instead, it marks
 * the service-request queue blocked, closes its receivers through EBLServiceRequestQueueManager
 * and starts this listener's retry scheduler.
 */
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

public class EBLServiceRequestMessageListener implements MessageListener {
	private final String ES_INDEX = "catalog_index_w";

	private static final Log log = LogFactory.getLog(EBLServiceRequestMessageListener.class);

	private static final Object connectionMonitorObj = new Object();
	private String serviceRequestQueueName = "EBLServiceRequestQueue";
	/**
	 * Each listener instance builds its own retry scheduler, and getScheduler returns that
	 * instance's scheduler.
	 */
	private EBLServiceRequestRetryScheduler eblServiceRequestRetryScheduler = new EBLServiceRequestRetryScheduler();
	private static final List<ESServer> serverList = EBLUtil.getESServerList();

	@Override
	public void onMessage(Message msg) {
		log.trace("EBL message received by listener. Processing now..." + msg);
		// This cast sits before the try, so a message of another kind throws out of onMessage
		// without being acknowledged.
		ObjectMessage objMessage = (ObjectMessage) msg;
		try {
			EBLServiceRequestEvent cmd = (EBLServiceRequestEvent) objMessage.getObject();
			if (processEBLObject(cmd)) {
				msg.acknowledge();
			} else {
				msg.acknowledge();
			}
			log.info("Message ID: " + msg.getJMSMessageID() + " ThreadID:"
					+ Thread.currentThread().getName());
		} catch (Exception e) {
			// connection failures block the queue and schedule a retry; anything else is acknowledged
			if (e.getMessage() != null && (e.getMessage().contains("HttpHostConnectException") || e.getMessage().contains("Connection refused"))) {
				if (log.isWarnEnabled()) {
					log.warn("Listener received an exception ", e);
				}
				EBLServiceRequestQueueManager manager = EBLServiceRequestQueueManager.getInstance();
				boolean queueAddedToBlockedQueues = false;
				// The lock makes the check and the add one step. When many listener threads fail
				// at once, only the first one blocks the receivers and schedules the retry.
				synchronized (connectionMonitorObj) {
					if (!manager.getBlockedQueues().contains(serviceRequestQueueName)) {
						manager.getBlockedQueues().add(serviceRequestQueueName);
						queueAddedToBlockedQueues = true;
					}
				}

				if (queueAddedToBlockedQueues) {
					if (log.isTraceEnabled()) {
						log.trace("Failed to process EBL ServiceRequest message" + e.getMessage());
					}
					manager.blockReceivers(serviceRequestQueueName);
					eblServiceRequestRetryScheduler.scheduleTask(serviceRequestQueueName);
				}
			} else {
				try {
					msg.acknowledge();
				} catch (JMSException jmsException) {
					log.error("Unable to handle service request failure due to JMS message exception: " + jmsException);
				}
			}
		} finally {
			ThreadDbSession.endSession();
		}
	}

	private boolean processEBLObject(EBLServiceRequestEvent object)
			throws Exception {
		// A false result is not an exception, so it never leads to blocking. It comes from an
		// empty server list, a null result, or return code -1.
		if (serverList.size() == 0) {
			return false;
		}
		ESClient esclient = ESClient.getInstance(serverList,ES_INDEX, EBLUtil.JAVA_TRUST_STORE,EBLUtil.JAVA_TRUST_PASSWORD);
		ESObject returnObj = esclient.sendDataToAlias(getESObject(object));
		if(returnObj == null){
			return false;
		}
		else if(returnObj.getReturnCode() == -1){
			return false;
		}
		return true;
	}

	/**
	 * The id comes from the event's serviceRequestId, so repeated events for one request carry the
	 * same id, and String.valueOf turns a null id into the text null. The cast throws
	 * ClassCastException for other IEBLRequest types, and onMessage catches it. Every NIL
	 * substring is removed from the JSON, including any inside field values.
	 */
	private ESObject getESObject(EBLServiceRequestEvent eblServiceRequestEvent){
		ESObject obj = new ESObject();
			obj.setId(String.valueOf(eblServiceRequestEvent.getServiceRequestId()));
			obj.setMethod(EBLServiceRequestEvent.POST);
			obj.setType(eblServiceRequestEvent.getType());
			final Gson gson = new Gson();
			final String json = gson.toJson((EBLServiceRequestObject) eblServiceRequestEvent.getEBLRequest());
			obj.setInputJSON(json.replaceAll("NIL", ""));
		
		return obj;
	}

	public EBLServiceRequestRetryScheduler getScheduler() {
		return eblServiceRequestRetryScheduler;
	}
}
