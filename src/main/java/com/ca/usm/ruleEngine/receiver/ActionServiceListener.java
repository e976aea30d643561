/*
 * Keeps the set of JMS subscriptions for rule actions in step with admin messages carrying
 * service='ACTION_SERVICE'. onMessage reads rule_action_id, operation and service_option_id and
 * then adds, removes, or for MODIFY removes and re-adds a subscriber. Adding builds an
 * ActionListener from the message properties and subscribes it through the localJmsTopicMgr bean.
 * Subscriber names come from getSubscriberName, optionally suffixed with a service option id.
 * Local rule actions get one subscription per linked service option, each with its condition
 * narrowed to that option. Removal rebuilds the same name, so adding and removing must use
 * identical naming to find each other's subscriptions.
 */
package com.ca.usm.ruleEngine.receiver;

import com.ca.usm.billing.ServiceManager.ServiceOptionActionLink;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.jms.topic.LocalJmsTopicManager;
import com.ca.usm.ruleEngine.RuleOperations;
import com.ca.usm.system.SpringApplicationContext;
import com.ca.usm.util.Util;

import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.jms.BytesMessage;
import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ActionServiceListener implements MessageListener {
	private static final Log log = LogFactory.getLog(ActionServiceListener.class);
	public static final String filterKey = "service";
	public static final String filterVal = "ACTION_SERVICE";
	/**
	 * Evaluates to the selector service='ACTION_SERVICE'; ActionListener compares against
	 * filterVal to ignore these admin messages even though they share the event topic.
	 */
	public static final String filter = filterKey + "=" + "'" + filterVal + "'";
	
	public static final String IMQ_BROKER_SOURCE = "IMQ BROKER";
	
	/**
	 * Operation codes read from the operation property; any other value matches no case, and the
	 * message is only logged.
	 */
	public static final int ADD = 1;
	public static final int MODIFY = 2;
	public static final int REMOVE = 3;
	
	/**
	 * The bean is looked up when an instance is constructed, so the Spring context must already be
	 * available at that point.
	 */
	private LocalJmsTopicManager localJmsMgr = (LocalJmsTopicManager) SpringApplicationContext//
	.getBean("localJmsTopicMgr");

	@Override
	public void onMessage(Message message) {
		BytesMessage msg = (BytesMessage) message;
		if (msg == null) return;
		try {
			String id = msg.getStringProperty("rule_action_id");
			int operation = msg.getIntProperty("operation");
			String serviceOptionId = msg.getStringProperty("service_option_id");
		    if (log.isTraceEnabled()) {
	            log.trace("Recieved message:" + msg.toString());
	            log.trace("Action Id:" + id);
	            log.trace("Operation:" + operation);
		    }
			switch(operation) {
				case ADD: {
					addSubscriber(id, msg);
					break;
				}
				case MODIFY: {
		            // Remove the subscriber and add it back with the new filter.
					removeSubscriber(id, serviceOptionId);
					addSubscriber(id, msg);
					break;
				}
				case REMOVE: {
					removeSubscriber(id, serviceOptionId);
					break;
				}
			}
            log.trace("Acknowleding message in ActionServiceListener");
		} catch (JMSException e) {
		    // If removeSubscriber throws a JMSException during MODIFY, control lands here and the
		    // re-add is skipped.
		    log.error("RULEACT003", e);
        } catch (Exception e) {
            log.error("Exception in on Message", e);
		}
	}
	/**
	 * The method will return the subscriber name corresponding to the provided subscriberId.  
	 * @param subscriberId
	 * @return the subscriber name
	 */
	public static String getSubscriberName(String subscriberId) {
		// For example, id "42" gives "USM_ASL_42"; addSubscriber and removeSubscriber append "_7"
		// for service option 7, giving "USM_ASL_42_7".
		return "USM_ASL_" + subscriberId;  // USM_ASL stands for USM Action Service Listener.
	}
	
	/**
	 * This method creates the action listener(subscriber) for a particular action.
	 */
	private void addSubscriber(String ruleActionId, BytesMessage msg) throws JMSException {
		String subscriberName;
		String ruleCondition = null;
		CommonDB db = null;
		try {
			RuleOperations ruleOperations = new RuleOperations();
			subscriberName = getSubscriberName(ruleActionId);
			ruleCondition = msg.getStringProperty("rule_condition");
			String soId = msg.getStringProperty("service_option_id");
			// When true, the database enabled check is bypassed and the subscription is created
			// regardless.
			boolean skipEnableCheck = msg.getBooleanProperty("skip_enable_check");
			if (!skipEnableCheck && !ruleOperations.isRuleActionEnabled(ruleActionId)) {
				log.debug("Action is disabled in the database, skipping subscription add for rule action id=" + ruleActionId);
				// Just in case unsubscribe the rule action 
				removeSubscriber(ruleActionId, soId);
				return;
			}
			Integer ruleActionSystemType = msg.getIntProperty("rule_action_systemtype");
			if(ruleOperations.isLocalRuleAction(ruleActionSystemType) == true) {				
				if(!Util.isEmpty(soId)) {
					// A service option id was given: subscribe for that service option only
					subscriberName += "_" + soId;
					createSubscriber(ruleActionId, msg, subscriberName, ruleCondition);
					return;
				}
				
				// create entry new entry for all service option corresponding to rule action
				db = CommonDB.getDB();
				ServiceOptionActionLink.Dao dao = db.buildDao(ServiceOptionActionLink.Dao.class);
				List<ServiceOptionActionLink> serviceOptionList = dao.getServiceOptionForRuleAction(ruleActionId);
				// A local rule action with no linked service options gets no subscription at all.
				if(serviceOptionList.size() == 0)
				{
					return;
				}
				for (int i =0 ; i < serviceOptionList.size(); i++)
				{
					ServiceOptionActionLink obj = serviceOptionList.get(i);
					int serviceOptionId = obj.getServiceOptionId();
					String localSubsName = subscriberName + "_"+ serviceOptionId;
					// For example, condition "event_key='X'" with option 7 becomes "event_key='X'
					// AND ( service_option_id = 7)" under the name USM_ASL_42_7.
					String localRuleCondition = ruleCondition + " AND ( service_option_id = " +serviceOptionId+")";
					// Create an entry of this service option id for each service option present corresponding to a rule action.
					createSubscriber(ruleActionId, msg, localSubsName, localRuleCondition);
				}
			} else {
				// if the rule action belongs to a request related rule, then add is_local = 1 to the event message filter
                String ruleId = msg.getStringProperty("rule_id");
                if (ruleOperations.isRuleRequestRelated(ruleId)) {
                    // Narrows the selector so that only events with is_local = 1 reach this
                    // action.
                    ruleCondition += " AND is_local = 1";
                }
				// For non-local rule actions we directly create the subscriber
				createSubscriber(ruleActionId, msg, subscriberName, ruleCondition);			
			}			
		} catch (InvalidSelectorException e) {
		    // Send System Alert 
            String alertMessage = Util.formatString(
                "The JMS Action subscriber for the rule action %s did not get added correctly due to an error in the event filter: \"%s\"." +
                "As a result,related rule actions will not work correctly.Please correct your filter and restart View.", ruleActionId, ruleCondition);
            log.error(alertMessage, e);
            
            Util.logSystemAlertMessage(e.getMessage(), "THIRD_PARTY", IMQ_BROKER_SOURCE, Util.getHostName(), 
                                       Util.getHostName(), "", "CRITICAL", e.getMessage(), ruleCondition, ruleActionId);                           
		} catch (Exception e) {
		    log.error("Exception while adding subscriber for rule action id:" + ruleActionId, e);
		} finally {
			if(null!=db){
				CommonDB.freeDB();
			}
		}
		
	}
	/**
	 * Builds a new ActionListener per subscription from the message properties and the shared
	 * ruleActionExecutorService bean, then subscribes it with ruleCondition as the JMS selector. A
	 * bad selector is rethrown to addSubscriber. Other JMSExceptions are printed and swallowed, so
	 * the loop over service options in addSubscriber continues with the next one.
	 */
	private void createSubscriber(String ruleActionId, BytesMessage msg, String subscriberName,
			String ruleCondition) throws InvalidSelectorException {
		if (log.isDebugEnabled()) {
			log.debug(Util.formatString("Adding new JMS subscriber with name:%s and filter:%s", 
					subscriberName, ruleCondition));
		}
		try {
		    // Create the Action Listener instance with the parameters read from the jms messages 
			String eventKey = msg.getStringProperty("event_key");
			String ruleId = msg.getStringProperty("rule_id");
			String ruleAction = msg.getStringProperty("rule_action");
			String ruleActionType = msg.getStringProperty("rule_action_type");
			String ruleActionName = msg.getStringProperty("rule_action_display_name");
			String ruleActionOptions = msg.getStringProperty("rule_action_options");
			String ruleActionExecmode = msg.getStringProperty("rule_action_execmode");
			
			ActionListener asl = new ActionListener();
			asl.setId(ruleActionId);
			asl.setType(ruleActionType);
			asl.setCondition(ruleCondition);
			asl.setAction(ruleAction);
			asl.setRule(ruleId);
			asl.setEvent(eventKey);
			asl.setDisplayName(ruleActionName);
			asl.setOptions(ruleActionOptions);
			asl.setExecMode(ruleActionExecmode);
			ExecutorService service = (ExecutorService) SpringApplicationContext
					.getBean("ruleActionExecutorService");
			asl.setExecutorService(service);
		
			// The name given here is the one removeSubscriber later rebuilds to unsubscribe.
			localJmsMgr.subscribe(false, subscriberName, ruleCondition, false, asl);
			if (log.isDebugEnabled()) {
				log.debug("Successfully created JMS subscriber with name:" + subscriberName);
			}
		} catch (InvalidSelectorException e) {
			// Handled in addSubscriber, which logs and alerts it.
			throw e;
		} catch (JMSException e) {
			e.printStackTrace();
		}
	}
	
	private void removeSubscriber(String id, String serviceOptionId) throws JMSException {
		// Remove the subscriber for the old id.
		if(log.isDebugEnabled()) {
			log.debug("Removing JMS subscription for action id:" + id);
		}
		String subscriberName = getSubscriberName(id);
		// Mirrors the naming in addSubscriber: an empty service option id targets the bare
		// USM_ASL_ name.
		if(!Util.isEmpty(serviceOptionId)) {
			subscriberName += "_" + serviceOptionId;
		}
		try
		{
			localJmsMgr.unsubscribe(subscriberName);		    
		}
		catch (InvalidDestinationException e) {   
			log.debug(e.getMessage(), e);
		}
		if(log.isDebugEnabled()) {
			log.debug("Removed JMS subscription name:" + subscriberName + " for action with id:" + id);
		}
	}
}
