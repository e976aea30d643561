package com.ca.usm.integration.caf;

import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.domain.request.service.SubscriptionDetailsHelper;
import com.ca.usm.ruleEngine.action.FormReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads the forms of a request item for the administration actions of this package, in the same
 * way as the other integrations (sdm, itam): one FormReader per form row (subscription type 5) of
 * the request's offering, over the form data in form_data_sd_row. Form fields named
 * "ca_caf_attr_" + name are returned by name in getFormAttrValues.
 */
public class FormUtil {

	private static final Log log = LogFactory.getLog(FormUtil.class);

	static final String CAF_ATTR_PREFIX = "ca_caf_attr_";

	public static List<FormReader> getForms(Properties params) throws Exception {
		List<FormReader> formReaders = new ArrayList<FormReader>();
		HashMap<String, Object> inputs = new HashMap<String, Object>();
		inputs.put("request_id", params.getProperty("request_id"));
		inputs.put("offering_id", params.getProperty("offering_id"));
		inputs.put("group_id", params.getProperty("group_id"));
		inputs.put("rate_plan_id", params.getProperty("rate_plan_id"));
		inputs.put("sd_row", params.getProperty("sd_row"));
		inputs.put("subscription_type", SubscriptionDetails.TY_NEW_FORM_RATE_ITEM);
		List<SubscriptionDetails> forms = SubscriptionDetailsHelper.queryObject(inputs);
		String formData = params.getProperty("form_data_sd_row");
		for (SubscriptionDetails form : forms) {
			formReaders.add(new FormReader(String.valueOf(form.getID()), formData, CAF_ATTR_PREFIX, ""));
		}
		log.debug("Form attribute values: " + formReaders);
		return formReaders;
	}
}
