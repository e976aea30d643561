/*
 * Keeps caches consistent across view instances through a global JMS topic. The static
 * clearOtherView methods publish a message tagged service='CACHE_CHANGE' with the sender's JMS
 * client id, a cache type and type-specific keys. onMessage on every receiver skips messages from
 * its own client id and then acts by cache type. It clears billing caches, updates one
 * configuration entry, resets the ACL policy list or removes one offering. The property names
 * written by the publishers must match the ones onMessage reads for each type.
 */
package com.ca.usm.ruleEngine.receiver;

import com.ca.usm.billing.BillingConfig;
import com.ca.usm.common.Configuration;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.events.EventManager;
import com.ca.usm.events.EventUtil;
import com.ca.usm.events.SaveLevel;
import com.ca.usm.user.security.EiamPermission;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Listener class that clears local caches when another view publishes a cache change.
 *
 */

public class CacheChangeListener implements MessageListener {
	private static final Log log = LogFactory.getLog(CacheChangeListener.class);
	public static final String JMS_SERVICE_NAME = "CACHE_CHANGE";
	public static final String BILLING_CACHE = "BILLING";
	public static final String ADMIN_CACHE = "ADMIN";
	public static final String EEM_UPDATE = "EEM_UPDATE";
    public static final String OFFERING_UPDATE = "OFFERING_UPDATE";
	/**
	 * Selector service='CACHE_CHANGE', matching the service property that every publisher below
	 * sets.
	 */
	public static final String JMS_FILTER = "service='" + JMS_SERVICE_NAME + "'";

	@Override
	public void onMessage(Message message) {

	BytesMessage msg = (BytesMessage) message;
		if (msg == null) return;
		try {
            String cacheType = msg.getStringProperty("cacheType");
			String jmsClientId = msg.getStringProperty("jmsclient");
            // if received message was NOT from our own jms client+view instance, then do the clear
            if (!jmsClientId.equals(EventManager.getJmsClientId())) {
                if (BILLING_CACHE.equals(cacheType)) {
                    BillingConfig.clearCaches();
    			}
                else if (ADMIN_CACHE.equals(cacheType)) {
                    String productCode = msg.getStringProperty("product_code");
                    String domain = msg.getStringProperty("domain");
                    String groupName = msg.getStringProperty("group_name");
                    String name = msg.getStringProperty("name");
                    // Updates just the entry identified by the four keys, passing null as the
                    // final argument.
                    Configuration.updateCache(productCode, domain, groupName, name, null);
                } else if (EEM_UPDATE.equals(cacheType)) {
                    String aclPolicyName = msg.getStringProperty("aclPolicyName");
                    // Rebuilds the ACL policy list from the received policy name.
                    EiamPermission.setACLPolicyList(aclPolicyName);
                } else if (OFFERING_UPDATE.equals(cacheType)) {
                    String offering_id = msg.getStringProperty("offering_id");
                    log.info("Cluster message received to remove from cache offering with ID:" + offering_id);
                    ServiceOfferingHelper.removeOfferingFromCache(offering_id);
                } else {
                    // Unrecognised types are logged and nothing is cleared.
                    log.error("Unknown cache type:" + cacheType);
                }
            }
		} catch(Exception e) {
		    // Errors are logged at error level, and the message is not processed again.
		    log.error("Exception in processing message" + e.toString(), e);
		}
	}
	
	//Publish a message to all other JMS clients stating that the cache needs to be cleared.
	public static void clearOtherViewCaches(String cacheType) throws JMSException, Exception {
	    // If no global message can be created, nothing is published and no error is raised.
	    BytesMessage msg = EventUtil.getGlobalMapMessage();
	    if(null != msg) {
	        msg.setStringProperty("service", JMS_SERVICE_NAME);
	    	msg.setStringProperty("jmsclient", EventManager.getJmsClientId());
	        // Every publisher marks the message NO_DETAILS and sets service, jmsclient and
	        // cacheType; onMessage needs jmsclient and cacheType on all messages.
	        msg.setIntProperty("event_save_level", SaveLevel.NO_DETAILS.value());
	        msg.setStringProperty("cacheType", cacheType);
	        EventUtil.publishGlobalMessage(msg);
	    }
	}
	
	/**
	 * Variant for ADMIN_CACHE messages: the four keys set here are the ones onMessage passes to
	 * Configuration.updateCache.
	 */
	public static void clearOtherViewCaches(String cacheType, String productCode, String domain, String groupName, String name) throws JMSException, Exception {
	    BytesMessage msg = EventUtil.getGlobalMapMessage();
	    if(null != msg) {
	        msg.setStringProperty("service", JMS_SERVICE_NAME);
	        msg.setStringProperty("jmsclient", EventManager.getJmsClientId());
	        msg.setIntProperty("event_save_level", SaveLevel.NO_DETAILS.value());
	        msg.setStringProperty("cacheType", cacheType);
	        msg.setStringProperty("product_code", productCode);
	        msg.setStringProperty("domain", domain);
	        msg.setStringProperty("group_name", groupName);
	        msg.setStringProperty("name", name);
	        EventUtil.publishGlobalMessage(msg);
	    }
	}
	
	/**
	 * Variant for EEM_UPDATE messages: receivers pass aclPolicyName to
	 * EiamPermission.setACLPolicyList.
	 */
	public static void clearOtherViewCaches(String cacheType, String aclPolicyName) throws JMSException, Exception {
        BytesMessage msg = EventUtil.getGlobalMapMessage();
        if(null != msg) {
            msg.setStringProperty("service", JMS_SERVICE_NAME);
            msg.setStringProperty("jmsclient", EventManager.getJmsClientId());
            msg.setIntProperty("event_save_level", SaveLevel.NO_DETAILS.value());
            msg.setStringProperty("cacheType", cacheType);
            msg.setStringProperty("aclPolicyName", aclPolicyName);
            EventUtil.publishGlobalMessage(msg);
        }
    }
	
	/**
	 * Receivers act on offering_id only when the caller passes OFFERING_UPDATE as cacheType, since
	 * onMessage branches on cacheType alone.
	 */
	public static void clearOtherViewOfferingCaches(String cacheType, String offering_id) throws JMSException, Exception {
        BytesMessage msg = EventUtil.getGlobalMapMessage();
        if(null != msg) {
            msg.setStringProperty("service", JMS_SERVICE_NAME);
            msg.setStringProperty("jmsclient", EventManager.getJmsClientId());
            msg.setIntProperty("event_save_level", SaveLevel.NO_DETAILS.value());
            msg.setStringProperty("cacheType", cacheType);
            msg.setStringProperty("offering_id", offering_id);
            log.info("Publishing message to clear offering cache with ID:" + offering_id);
            EventUtil.publishGlobalMessage(msg);
        }
    }

}
