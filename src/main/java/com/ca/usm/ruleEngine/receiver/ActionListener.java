/*
 * Runs one configured rule action when a matching event message arrives on its JMS subscription.
 * ActionServiceListener.createSubscriber fills the fields through the setters and then subscribes
 * the instance. On each message, onMessage checks through RuleOperations that the action is still
 * enabled and copies the message properties into a Properties set. When event_key equals the
 * configured event and the message is not an ACTION_SERVICE admin message, it gets an IRuleAction
 * from IRuleActionFactory. It then queues a RuleActionExecutor on the injected executor service.
 */
package com.ca.usm.ruleEngine.receiver;

import com.ca.usm.ruleEngine.RuleOperations;
import com.ca.usm.ruleEngine.action.IRuleAction;
import com.ca.usm.ruleEngine.action.IRuleActionFactory;

import java.util.Enumeration;
import java.util.Properties;
import java.util.concurrent.ExecutorService;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ActionListener implements MessageListener {
	private static final Log log = LogFactory.getLog(ActionListener.class);
	/**
	 * Fields start as empty strings, so log lines and the event_key comparison never see null from
	 * a setter that was skipped.
	 */
	private String id = "";
	private String type = "";
	private String displayName = "";
	private String options = "";
	private String execmode ="";
	private String condition = "";
	private String action = "";
	private String event = "";
	private String rule = "";
	private ExecutorService executorService;
	
	/**
	 * Each setter ignores null or empty input and keeps the current value, so setId(null) leaves
	 * id as "".
	 */
	public void setId(String id) {
		if (id != null && id.length() > 0 ) {
			this.id = id;
		}
	}

	public void setType(String type) {
		if (type != null && type.length() > 0 ) {
			this.type = type;	
		}
		
	}
	public void setCondition(String condition) {
		if (condition != null && condition.length() > 0 ) {
			this.condition = condition;
		}
	}
	public void setDisplayName(String display_name) {
		if(display_name != null && display_name.length() > 0) {
			displayName = display_name;
		}
	}
	public void setOptions(String options) {
		if (options != null && options.length() > 0) {
			this.options = options;
		}
	}
	public void setExecMode(String execmode) {
		if (execmode !=null && execmode.length()>0){
			this.execmode = execmode;
		}
	}
	public void setEvent(String event) {
		if (event != null && event.length() > 0 ) {
			this.event = event;
		}
	}
	public void setRule(String rule) {
		if (rule !=null && rule.length() > 0) {
			this.rule = rule; 
		}
	}
	public void setAction(String action) {
		if (action !=null && action.length() > 0) {
			this.action = action;
		}
	}
	
	/**
	 * No default is set here; a matching message reaching the execute call at the end of onMessage
	 * needs this already injected.
	 */
	public void setExecutorService(ExecutorService service) {
		this.executorService = service;
	}
	
	@Override
	public void onMessage(Message message) {
		BytesMessage msg = (BytesMessage) message;
		if (msg == null) return;
	    if (log.isTraceEnabled()) {
	        log.trace("Message received by subscriber with condition:" + condition + 
		        " rule action id:" + id +
		        "name:" + displayName + "event:" + event + " rule:" + rule + " message:" + message);
	    }
		
		try {
			// If the rule action is not enabled, ignore the message. 
		    if (!new RuleOperations().isRuleActionEnabled(this.id)) {
		        if (log.isWarnEnabled()) {
		            log.warn("Ignoring message for disabled action id:" + id + " name:" + displayName);
		        }
				if (log.isDebugEnabled()) {
					log.debug("Ignored Message:" + message.toString());
				}
		        return;
		    }
			// Extract properties from the message
			Properties p = new Properties();
			Object oValue = null;
			String name = null;
			// Each non-null property value is stored as its toString form, so an int property 5
			// becomes "5"; null values are skipped because Properties rejects null values.
			for(Enumeration<?> e = msg.getPropertyNames(); e.hasMoreElements();) {
				name = (String) e.nextElement();
				oValue = msg.getObjectProperty(name);
				if (oValue == null) 
					continue;
				p.setProperty(name ,oValue.toString());
			}

			// Finally check if the event matches; the rule-admin messages of the same topic carry
			// the event key too, but are no event
			if (p.getProperty("event_key").equals(this.event)
					&& !ActionServiceListener.filterVal.equals(p.getProperty("service"))) {
			
				if (log.isDebugEnabled()) {
					log.debug("Creating action for id:" + id + " name:" + displayName);
				}
				// The factory chooses the implementation from type, action, id and execmode; a
				// null result is logged and the message is dropped.
				IRuleAction ruleAction = IRuleActionFactory//
					.getInstance()//
					.getAction(type, action, id, execmode);
				
				if (ruleAction == null) {
					log.error("Could not create action to consume message:" + message);
					return;
				}
				if (log.isDebugEnabled()) {
					log.debug("Executing action with id:" + id + " name:" + displayName);
				}
				// onMessage returns once the task is queued, so failures inside the action are
				// logged by RuleActionExecutor, not by the catch blocks below.
				executorService.execute(new RuleActionExecutor(options, id, ruleAction, p));
			}
		} catch (JMSException e) {
			// Covers failures while enumerating or reading message properties; the message is then
			// not processed.
			log.error("Exception while reading properties from message:" + msg.toString(), e);
		} catch (Exception e) {
			log.error("Exception while checking status of rule action:", e);
		}
	}

}
