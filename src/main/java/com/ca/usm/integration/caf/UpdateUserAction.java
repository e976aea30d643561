/*
 * Rule action that sends a request's form values to CafRestClient.updateUser and resolves the
 * request from the outcome. run logs the request ids from params. Unless form_data_sd_row is NIL
 * in any letter case, it unions the attribute maps of every FormReader from FormUtil.getForms into
 * one Properties for the call. A return of 1 fulfils the request item with the client's response
 * string, and any other return cancels the request, passing the same string.
 */
package com.ca.usm.integration.caf;

import com.ca.usm.ruleEngine.IRuleEngine;
import com.ca.usm.ruleEngine.action.FormReader;
import com.ca.usm.ruleEngine.action.IRuleAction;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateUserAction implements IRuleAction {
	
	/**
	 * 
	 * log variable for tracking any messages
	 */
	private static final Log log = LogFactory.getLog(UpdateUserAction.class);

	
	/**
     * Holds the rule engine to which the rule action is attached
     */
    private IRuleEngine m_ruleEngine = null;

	@Override
	public void setEngine(IRuleEngine eng) {
		m_ruleEngine = eng;
		
	}

	@Override
	public void setProperty(String name, String value) {
		// The value is echoed and logged but not saved, so it cannot affect run.
		System.out.println("Received property name(" + name + "), value ("
                + value + ")");
        log.info("Received property name(" + name + "), value ("
                + value + ")");
		
	}

	@Override
	public void run(Properties params) throws Exception {
		String requestedBy = params.getProperty("req_by_user_id");
		String requestedFor = params.getProperty("req_for_user_id");
		String requestId = params.getProperty("request_id");
		String requestItemId = params.getProperty("id");
		System.out.println("Request created by(req_by_user_id): "
				+ requestedBy + ", Request created for(req_for_user_id): "
				+ requestedFor + ", RequestId(request_id): " + requestId
				+ ", RequestItemId(id): " + requestItemId);
		String formData = params.getProperty("form_data_sd_row");
		System.out.println("FormData: " + formData);
		Properties formProps = new Properties();
		// A null form_data_sd_row makes this throw NullPointerException; NIL skips form reading
		// and the client receives no attributes.
		if (("NIL").compareToIgnoreCase(formData) != 0) {
			System.out.println("Reading the form_data_sd_row");
			List<FormReader> formReaders = FormUtil.getForms(params);
			for (FormReader singleFormReader : formReaders) {
				Map<String, String> formAttrVals = singleFormReader
						.getFormAttrValues();
				// Duplicate attribute names across forms resolve to the last form's value.
				formProps.putAll(formAttrVals);
			}
		}
		
		CafRestClient restClient = CafRestClient.getInstance();
		int ret = restClient.updateUser(formProps);
		if (ret == 1) {
			// Fulfilment happens only for a return of 1; both ids go through Integer.valueOf,
			// which throws NumberFormatException on bad input.
			RequestStatusUtil.fulfillRequestItem(Integer.valueOf(requestItemId), Integer.valueOf(requestId), restClient.getResponseString());
		} else {
			RequestStatusUtil.cancelRequest(Integer.valueOf(requestId), restClient.getResponseString());
		}
	}		
}
