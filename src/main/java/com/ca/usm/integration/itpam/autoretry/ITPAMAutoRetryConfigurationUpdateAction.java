/*
 * Reacts to a rule-engine run for a configuration change: when the changed setting is named
 * "autoretry", it passes the group name and new value to the queue manager's retry scheduler. The
 * task for that group is scheduled when the value is exactly "1" and cancelled otherwise.
 */
package com.ca.usm.integration.itpam.autoretry;

import com.ca.usm.integration.itpam.ITPAMQueueManager;
import com.ca.usm.ruleEngine.IRuleEngine;
import com.ca.usm.ruleEngine.action.IRuleAction;

import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * this class will listen to the itpam configuration changes
 *
 */

public class ITPAMAutoRetryConfigurationUpdateAction implements IRuleAction {
    Logger log = Logger.getLogger(ITPAMAutoRetryConfigurationUpdateAction.class);
    /**
     * The engine and any properties are ignored, because run needs nothing beyond its parameters.
     */
    public void setEngine(IRuleEngine engine) {
    }


    public void setProperty(String key, String value) {
    }

    public void run(Properties params) throws Exception {        
        // Changes to any other setting name are ignored.
        if ("autoretry".equals(params.getProperty("name"))) {            
            ITPAMQueueManager mgr = ITPAMQueueManager.getInstance();
            resetRetryCommand(mgr,params.getProperty("group_name"),params.getProperty("value")); 
        }        
    }
    
     private void resetRetryCommand(ITPAMQueueManager mgr, String groupName,String value){
         log.info("Autoretry updated for the "+groupName+". Do a schedule/cancel. autoretry value:"+value);
          // Only the exact string "1" enables retry, so null, "true" or "0" all lead to
          // cancelTask.
          boolean isRetryEnabled = "1".equals(value);
           if (isRetryEnabled){
                mgr.getRetryScheduler().scheduleTask(groupName);
           }else {
                mgr.getRetryScheduler().cancelTask(groupName);                    
           }         
      }    
 
}
