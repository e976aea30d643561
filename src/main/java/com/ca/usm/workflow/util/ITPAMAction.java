package com.ca.usm.workflow.util;

import com.ca.usm.common.Configuration;
import com.ca.usm.integration.itpam.ITPAMCommand;
import com.ca.usm.integration.itpam.ITPAMQueueManager;
import com.ca.usm.ruleEngine.IRuleEngine;
import com.ca.usm.ruleEngine.action.IRuleAction;

import java.util.HashMap;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is an implementation of ITPAM Plugin. The purpose of this 
 * plugin is to add the processess to ITPAM queue.
 *
 */
public class ITPAMAction implements IRuleAction {
    
    /**
     * Log instance
     */
    private static final Log log = LogFactory.getLog(ITPAMAction.class);
 
    /**
     * ITPAM Process Defination name.
     */
    private String m_procDefName = null;
 
	/**
     * ITPAM Configuration name.
     */
    private String m_configurationName = null;
	
	/**
     * Properties set in Rules.
     */
    private Properties m_actionProperties = new Properties();
	
	 /**
     * Reference to the rule engine
     */
    IRuleEngine m_eng = null;
	
	 /**
     * Called by rule engine to specify the engine which calls back to this plugin
     * @param eng interface to the engine
     */
    public void setEngine(IRuleEngine eng){
        m_eng = eng;
    }
	
	/**
     * Set a property for the rule action. This can be called more than once for a name.
     *
     * @param name name of property
     * @param value value of property
     */
    public void setProperty(String name, String value){
		
        // null or empty property
        if(name == null){
            // A null name or value is treated as empty, so the trim and the name checks below
            // never see null.
            name = "";
        }
        if(value == null){
            value = "";
        }
		
        name = name.trim();
        value = value.trim();
		
        // Names match case-insensitively. procDefName and configName go to their own fields,
        // icaction is dropped, and any other name goes into m_actionProperties. A repeated name
        // keeps its last value.
        if(name.equalsIgnoreCase("procDefName")){
            m_procDefName = value;
        }
        else if(name.equalsIgnoreCase("configName")){
			m_configurationName = value;
        } else if(!name.equalsIgnoreCase("icaction")){
            m_actionProperties.put(name, value);
        }
		log.trace("rule action property: " + name + "=" + value);
    }
	
	public void run(Properties pe) throws Exception {
		log.debug("Message has been received, processing message to send it to queue");

		// These keys form the command payload. m_procDefName and m_configurationName stay null if
		// the rule never set them.
		HashMap<String, Object> props = new HashMap<String, Object>();
		props.put("properties", pe);
		props.put("m_actionProperties", m_actionProperties);
		props.put("m_procDefName", m_procDefName);
		props.put("m_configurationName", m_configurationName);

	//setting user id and domain name of the logged in user
		props.put("loggedInUserId", pe.getProperty("logged_in_user_id", ""));
		props.put("domain", pe.getProperty("logged_in_user_domain", ""));
		ITPAMCommand cmd = new ITPAMCommand();
		// The queue is chosen by configName, so actions with different configurations go to
		// different queues.
		String queueName = Configuration.createGroupName("itpam", m_configurationName);
		cmd.setQueue(queueName);
		cmd.setType(ITPAMCommand.ITPAMCommandType.CREATE);
		cmd.setProperties(props);
		// The guards skip building the log strings when debug or trace is off.
		if(log.isDebugEnabled()){
			log.debug("m_actionProperties: " + m_actionProperties);
			log.debug("Properties: " + pe);
			log.debug("Sending ITPAMCommand message to queue:" + queueName);
		}
		if(log.isTraceEnabled()){
			log.trace("ITPAMCommand" + cmd.toString());
		}
		ITPAMQueueManager.getInstance().sendCommand(cmd);
	}
}
