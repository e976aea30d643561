/*
 * Runs one rule action on an executor thread. Comma-separated options may set variable, delimiter
 * and repeat. When repeat=true and the named property has a value, the action runs once per
 * delimited piece with a cloned property set; otherwise it runs once with the original properties.
 * The thread's DB session and content info are always cleared afterwards.
 */
package com.ca.usm.ruleEngine.receiver;

import com.ca.usm.datasource.ThreadDbSession;
import com.ca.usm.ruleEngine.action.IRuleAction;
import com.ca.usm.util.Util;

import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class RuleActionExecutor implements Runnable {
	private static final Log log = LogFactory
			.getLog(RuleActionExecutor.class);
	private Properties props;
	private IRuleAction action;
	private String actionOptions;
	private String actionId;
	public RuleActionExecutor(String actionOptions, 
			String actionId, IRuleAction action, Properties props) {
		this.props = props;
		this.actionId = actionId;
		this.actionOptions = actionOptions;
		this.action = action;
	}

	@Override
	public void run() {
		try {
			executeAction();
		} finally {
			// Runs after every task, so the next task on this thread starts without this task's DB
			// session or content info.
			ThreadDbSession.endSession(); // end db session for this thread
			Util.clearContentInfo();
		}
	}
	private void executeAction() {
		try {
	    	if (log.isDebugEnabled()) {
	    		log.debug("Executing action id:" + actionId);
	    	}
			String variable = null;
			String delimiter = null;
			String repeat = null;
			// Options are split on commas, so a comma can never be given as the delimiter value.
			// For example, "variable=ids,delimiter=;,repeat=true" with ids="a;b" runs the action
			// twice.
			StringTokenizer tokens = new StringTokenizer(actionOptions,
					",", false);
			while (tokens.hasMoreTokens()) {
				String token = tokens.nextToken();
				int index = token.indexOf("=");
				if (index != -1) {
					if (token.startsWith("variable=")) {
						variable = token.substring(index + 1, token
								.length());
					} else if (token.startsWith("delimiter=")) {
						delimiter = token.substring(index + 1, token
								.length());
					} else if (token.startsWith("repeat=") ) {
						repeat = token.substring(index + 1, token
								.length());
					}
				}
			}
			// A missing or empty delimiter falls back to a comma.
			if (Util.isEmpty(delimiter)) {
				delimiter = ",";	
			}
			if (variable != null 
					&& delimiter != null 
					&& repeat != null 
					&& repeat.equalsIgnoreCase("true")) {
				String varValue = props.getProperty(variable);
				if (Util.isEmpty(varValue)) {
					action.run(props);
				} else {
					StringTokenizer tks = new StringTokenizer(
							varValue, delimiter, false);
					while (tks.hasMoreTokens()) {
						String tk = tks.nextToken();
						// Each run gets a clone with a single piece substituted, so the original
						// properties stay unchanged between runs.
						Properties newProps = (Properties) props.clone();
						newProps.setProperty(variable, tk);
						action.run(newProps);
					}
				}
			} else {
				action.run(props);
			}
	    	if (log.isDebugEnabled()) {
	    		log.debug("Completed action:" + actionId);
	    	}
		} catch (Throwable t) {
			log.error("Exception while executing action:" + actionId, t);
		}

	}

}
