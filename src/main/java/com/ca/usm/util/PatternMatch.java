/*
 * Extracts a value from text with a regular expression, using only the first match: its capture
 * groups are joined in order, or, when the pattern has no groups, the trimmed text after the match
 * is returned.
 */
package com.ca.usm.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PatternMatch {
	private final static Log log = LogFactory
			.getLog(com.ca.usm.util.PatternMatch.class);

	public static void main(String args[]) {
		log.debug(getMatchingValue(args[0], args[1]));
	}

	public static String getMatchingValue(String inputPattern, String input) {
		log.trace("Input String : " + input);
		log.trace("Pattern : " + inputPattern);
		// Null or empty input, or a null or empty pattern, returns the input unchanged without
		// compiling anything.
		if(input!=null && !input.equals("")) {
		if (null == inputPattern || inputPattern.equals(""))
			return input;
		}else
		{
			return input;
		}

		StringBuffer value = new StringBuffer();
		Pattern pattern = Pattern.compile(inputPattern, Pattern.MULTILINE);

		// Create a matcher with an input string
		Matcher matcher = pattern.matcher(input);

		boolean result = matcher.find();

		if (result) {
			// Groups are joined with no separator, e.g. (\d+)-(\d+) on "a 12-34" gives "1234";
			// with no groups, "Total:" on "Total: 7 " gives "7".
			int groups = matcher.groupCount();
			log.debug("Number of groups : " + groups);
			for (int i = 1; i <= groups; i++) {
				value.append(matcher.group(i));
			}
			// Checking if pattern is without any group
			if (groups == 0)
				value.append(input.substring(matcher.end()).trim());

		} else {
			// With no match, the result is an empty string, not null.
			System.err.println("There was no match.");
		}
		String returnValue = value.toString();
		log.debug("Output String: " + returnValue);
		return returnValue;
	}
}
