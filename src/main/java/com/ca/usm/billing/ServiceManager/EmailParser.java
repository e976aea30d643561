package com.ca.usm.billing.ServiceManager;

import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.common.Tenant;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.util.FileUtils;
import com.ca.usm.util.Util;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.MapUtils;

/**
 * In the Catalog BU there is an option to create a user defined email
 * notification. This class is used for parsing the body of the email based on
 * placeholders and the patterns defined in util/catalogpatterns.properties
 *
 */
public class EmailParser {

	/**
	 * Loaded by the first instance and reused by every later one.
	 */
	private static Map<String, Map> patternsMap = null;
	/**
	 * The properties file is read only the first time; later calls reuse this copy.
	 */
	private static Map<String, String> messagePatternsMap = null;


	public EmailParser() {
		if (patternsMap == null) {
			patternsMap = loadPatterns();
		}
	}


	/**
	 * Parse the email properties to the HTML pattern of an email
	 * @param mailData the data from the email
	 * @param reqData the catalog Request information
	 * @return the mailData parsed according to the patterns list.
	 */
	public Map<String, String> parseEmailProperties(	Map<String, String> mailData, Map<String, String> reqData) throws Exception {

		// Request data becomes Properties so that link replacement can add keys before the
		// patterns are evaluated.
		Properties props = MapUtils.toProperties(reqData);
		replaceApproveAndFulFillmentLinks(props);
		PatternEvaluator patternEvaluator = new PatternEvaluator();

		return patternEvaluator.evaluatePatterns(mailData, props,	patternsMap);
	}

	/**
	 * Modify Approve and Fulfillment links from the emails to point to the external root url
	 * (this is a configuration done via BU billing configs)
	 */
	public void replaceApproveAndFulFillmentLinks(Properties props) {
		String domain = props.getProperty("domain", "");
		String requestId = props.getProperty("request_id", "");
		// Without both a domain and a request id, no link is rewritten.
		if (Util.isEmpty(domain) || Util.isEmpty(requestId)) {
			return;
		}
		Tenant reqBU = TenantHelper.getTenant(domain);
		String catalogConfigBU = BillingConfig.getCatalogBusinessUnit(reqBU, true);

		BillingConfig bc = new BillingConfig();

		BillingConfigObject billCfgObj = bc.getBillingConfigObject(catalogConfigBU, "request", "request_details_link_for_emails");

		String hasExternalURL = "";

		if (null != billCfgObj) {
			hasExternalURL = billCfgObj.getValue();
		}

		// Both links become the trimmed configured root followed directly by the request id. For
		// example, " base/req/ " and "42" give "base/req/42". No separator is added, so the
		// configured value must supply one.
		if (!Util.isEmpty(hasExternalURL)) {
			props.put("REQUEST_APPROVE_DETAILS", hasExternalURL.trim()+
					requestId);
			props.put("REQUEST_FULFILLMENT_DETAILS", hasExternalURL.trim()+
					requestId);
		}
	}


	/**
	 * @return a map of ALL the patterns existing for emails
	 */
	public Map<String, Map> loadPatterns() {
		// Holds a single key, email_option_5_body, and only when its patterns loaded.
		Map<String, Map> patternsMap = new ConcurrentHashMap<String, Map>();

		// Load Option 5
		Map messagePatterns = loadMessagePatterns();
		if (messagePatterns != null) {
			patternsMap.put("email_option_5_body", messagePatterns);
		}

		return patternsMap;
	}

	/**
	 * @return a Map of Option 5 patterns from catalogpatterns.properties
	 */
	@SuppressWarnings("rawtypes")
	private Map loadMessagePatterns() {
		if (null == messagePatternsMap) {
			Properties prop = FileUtils.loadAsProperties("catalogpatterns.properties", "/com/ca/usm/util/", Util.class);
			// The property keys and values are copied into a new map.
			messagePatternsMap = new ConcurrentHashMap<String, String>((Map<String, String>)(Map)prop);
		}
		return messagePatternsMap;
	}
}
