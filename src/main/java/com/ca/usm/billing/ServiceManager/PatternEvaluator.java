package com.ca.usm.billing.ServiceManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills the placeholders of user-defined email texts. A placeholder is a name between two '$'
 * characters, e.g. $request_id$. In a mail field, a placeholder named in that field's pattern map
 * (catalogpatterns.properties for email_option_5_body) becomes the pattern's text, whose own
 * placeholders are then filled from the properties; any other placeholder becomes the property of
 * that name. Placeholders with no pattern and no property are left as they are.
 */
public class PatternEvaluator {

	private static final char DELIMITER = '$';
	private static final Pattern PLACEHOLDER = Pattern.compile("\\$([A-Za-z0-9_.]+)\\$");

	/**
	 * True when the value is one placeholder, e.g. "$request_id$".
	 */
	public static boolean containsPattern(String value) {
		return value != null && value.length() > 2 && value.charAt(0) == DELIMITER
				&& value.charAt(value.length() - 1) == DELIMITER && PLACEHOLDER.matcher(value).matches();
	}

	/**
	 * A copy of mailData with the placeholders of every field filled.
	 */
	@SuppressWarnings("rawtypes")
	public Map<String, String> evaluatePatterns(Map<String, String> mailData, Properties props, Map<String, Map> patterns) {
		Map<String, String> result = new HashMap<String, String>();
		for (Map.Entry<String, String> field : mailData.entrySet()) {
			Map fieldPatterns = patterns == null ? null : patterns.get(field.getKey());
			result.put(field.getKey(), fill(field.getValue(), props, fieldPatterns));
		}
		return result;
	}

	@SuppressWarnings("rawtypes")
	private static String fill(String text, Properties props, Map fieldPatterns) {
		if (text == null) {
			return null;
		}
		Matcher m = PLACEHOLDER.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String name = m.group(1);
			Object pattern = fieldPatterns == null ? null : fieldPatterns.get(name);
			String value;
			if (pattern != null) {
				value = fill(pattern.toString(), props, null);
			} else {
				value = props == null ? null : props.getProperty(name);
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : value));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
