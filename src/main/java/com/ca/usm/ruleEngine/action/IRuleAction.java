/*
 * Contract for rule actions; IRuleActionFactory calls setEngine and setProperty on each action it
 * creates.
 */
package com.ca.usm.ruleEngine.action;

import com.ca.usm.ruleEngine.IRuleEngine;

import java.util.Properties;

public interface IRuleAction {
        void setEngine(IRuleEngine eng);
        void setProperty(String name,String value);
        void run(Properties params)throws Exception;
}
