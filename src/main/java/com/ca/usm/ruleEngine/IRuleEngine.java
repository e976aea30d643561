/*
 * Declares token replacement, lookup of an object's type and id from properties, and logging for
 * rule processing.
 */
package com.ca.usm.ruleEngine;

import java.util.Properties;

public interface IRuleEngine {
	String replaceTokens(String input, Properties inputParam);

	String getObjectType(Properties inputParam);

	String getObjectID(Properties inputParam);

	void log(String log, String functionName, String type);

}
