package com.ca.usm.ruleEngine;

import com.ca.usm.ruleEngine.receiver.RuleActionParameterHelper;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The rule engine a rule action is handed: fills $name$ tokens from the properties of the event
 * that fired the action, and names the object the event is about.
 */
public class RuleEngine implements IRuleEngine {

	private static final Log log = LogFactory.getLog(RuleEngine.class);

	public String replaceTokens(String input, Properties inputParam) {
		return RuleActionParameterHelper.replaceTokens(input, inputParam);
	}

	/** The transaction name of the event: the table of the object for a database event. */
	public String getObjectType(Properties inputParam) {
		return inputParam.getProperty("event_name");
	}

	public String getObjectID(Properties inputParam) {
		return inputParam.getProperty("event_object_id");
	}

	public void log(String message, String functionName, String type) {
		String text = functionName + ": " + message;
		if ("ERROR".equalsIgnoreCase(type)) {
			log.error(text);
		} else if ("WARN".equalsIgnoreCase(type) || "WARNING".equalsIgnoreCase(type)) {
			log.warn(text);
		} else if ("DEBUG".equalsIgnoreCase(type)) {
			log.debug(text);
		} else {
			log.info(text);
		}
	}
}
