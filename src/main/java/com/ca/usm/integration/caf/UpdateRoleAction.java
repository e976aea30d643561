/*
 * Rule action that pushes a request's form attributes to CafRestClient.updateRole and records the
 * result on the request. run pulls the request ids out of params. When form_data_sd_row is not NIL
 * (compared ignoring case), it combines the attribute maps of each FormReader returned by
 * FormUtil.getForms into one Properties for the client call. If updateRole returns 1 the request
 * item is fulfilled with the client's response string, and for any other return the request is
 * cancelled with it.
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

public class UpdateRoleAction implements IRuleAction {
	
	/**
	 * 
	 * log variable for tracking any messages
	 */
	private static final Log log = LogFactory.getLog(UpdateRoleAction.class);

	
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
		// Nothing passed in here is stored; the name and value only reach stdout and the log.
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
		// With no form_data_sd_row this comparison throws NullPointerException; the value NIL, in
		// any case, leaves formProps empty.
		if (("NIL").compareToIgnoreCase(formData) != 0) {
			System.out.println("Reading the form_data_sd_row");
			List<FormReader> formReaders = FormUtil.getForms(params);
			for (FormReader singleFormReader : formReaders) {
				Map<String, String> formAttrVals = singleFormReader
						.getFormAttrValues();
				// Attribute names shared by two forms end with the value of the later form.
				formProps.putAll(formAttrVals);
			}
		}
		
		CafRestClient restClient = CafRestClient.getInstance();
		int ret = restClient.updateRole(formProps);
		if (ret == 1) {
			// Only a return of exactly 1 fulfils; id and request_id must parse as integers, or
			// Integer.valueOf throws NumberFormatException.
			RequestStatusUtil.fulfillRequestItem(Integer.valueOf(requestItemId), Integer.valueOf(requestId), restClient.getResponseString());
		} else {
			RequestStatusUtil.cancelRequest(Integer.valueOf(requestId), restClient.getResponseString());
		}
	}		
}
