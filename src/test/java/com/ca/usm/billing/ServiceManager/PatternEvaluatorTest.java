package com.ca.usm.billing.ServiceManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

public class PatternEvaluatorTest {

	@Test
	@SuppressWarnings("rawtypes")
	public void fillsPlaceholdersFromPatternsAndProperties() {
		Map<String, String> mail = new HashMap<String, String>();
		mail.put("email_option_5_body", "Request $request_id$ $approve_link$ $unknown$");
		mail.put("subject", "About $request_id$");
		Properties props = new Properties();
		props.setProperty("request_id", "42");
		props.setProperty("server_url", "http://localhost/usm");
		Map<String, String> bodyPatterns = new HashMap<String, String>();
		bodyPatterns.put("approve_link", "<a href=\"$server_url$/approve?id=$request_id$\">Approve</a>");
		Map<String, Map> patterns = new HashMap<String, Map>();
		patterns.put("email_option_5_body", bodyPatterns);

		Map<String, String> parsed = new PatternEvaluator().evaluatePatterns(mail, props, patterns);

		assertEquals("Request 42 <a href=\"http://localhost/usm/approve?id=42\">Approve</a> $unknown$",
				parsed.get("email_option_5_body"));
		assertEquals("About 42", parsed.get("subject"));
		assertTrue(PatternEvaluator.containsPattern("$request_id$"));
		assertFalse(PatternEvaluator.containsPattern("request_id"));
	}
}
