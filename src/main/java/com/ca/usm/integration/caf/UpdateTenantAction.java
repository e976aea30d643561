/*
 * Rule action that hands a request's form values to CafRestClient.updateTenant and closes the
 * request based on what comes back. run reads the request ids from params. If form_data_sd_row is
 * anything but NIL (case ignored), it gathers the attribute maps of all forms from
 * FormUtil.getForms into one Properties and calls the client. A return of 1 fulfils the request
 * item using the client's response string; any other return cancels the request with that string.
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

public class UpdateTenantAction implements IRuleAction {
	
	/**
	 * 
	 * log variable for tracking any messages
	 */
	private static final Log log = LogFactory.getLog(UpdateTenantAction.class);

	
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
		// Properties given to this action are printed and logged only, never retained.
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
		// compareToIgnoreCase throws NullPointerException if form_data_sd_row is missing; NIL
		// means updateTenant is called with an empty Properties.
		if (("NIL").compareToIgnoreCase(formData) != 0) {
			System.out.println("Reading the form_data_sd_row");
			List<FormReader> formReaders = FormUtil.getForms(params);
			for (FormReader singleFormReader : formReaders) {
				Map<String, String> formAttrVals = singleFormReader
						.getFormAttrValues();
				// When forms share an attribute name, the form read last supplies the value.
				formProps.putAll(formAttrVals);
			}
		}
		CafRestClient restClient = CafRestClient.getInstance();
		int ret = restClient.updateTenant(formProps);
		if (ret == 1) {
			// Integer.valueOf throws NumberFormatException for missing or non-numeric ids; the
			// cancel branch parses request_id alone.
			RequestStatusUtil.fulfillRequestItem(Integer.valueOf(requestItemId), Integer.valueOf(requestId), restClient.getResponseString());
		} else {
			RequestStatusUtil.cancelRequest(Integer.valueOf(requestId), restClient.getResponseString());
		}
	}		
}
