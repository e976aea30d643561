/*
 * A rule action that imports LDAP users through the CAF REST client, using the attribute values
 * from the forms of a request. When the import succeeds it fulfils the request item; otherwise it
 * cancels the whole request.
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

public class ImportLDAPUsersAction implements IRuleAction {
	private static final Log log = LogFactory.getLog(ImportLDAPUsersAction.class);
	private IRuleEngine m_ruleEngine = null;

	@Override
	public void setEngine(IRuleEngine eng){
		m_ruleEngine = eng;
	}
	
	@Override
	public void setProperty(String name, String value){
		System.out.println("Received property name("+name+"), value ("+value+")");
		log.info("Received property name("+name+"), value ("+value+")");
	}	
	
	@Override
	public void run(Properties params) throws Exception {
		String requestedBy = params.getProperty("req_by_user_id");
		String requestedFor = params.getProperty("req_for_user_id");
		String requestId = params.getProperty("request_id");
		String requestItemId = params.getProperty("id");

		System.out.println("Request created by(req_by_user_id): "+requestedBy+", Request created for(req_for_user_id): "+requestedFor+", RequestId(request_id): "+requestId+", RequestItemId(id): "+requestItemId);
		
		String formData = params.getProperty("form_data_sd_row");
		System.out.println("FormData: "+formData);
		Properties formProps = new Properties();
		
		// The value NIL, in any letter case, marks a request with no form data. In that case
		// importUsers receives an empty Properties.
		if("NIL".compareToIgnoreCase(formData)!=0){
			System.out.println("Reading the form_data_sd_row");			
			List<FormReader> formReaders = FormUtil.getForms(params);
			for(FormReader singleFormReader : formReaders ){
				Map<String,String> formAttrVals = singleFormReader.getFormAttrValues();
				// The attributes of all forms are merged into one Properties. A name that appears
				// in several forms keeps the value from the last form.
				formProps.putAll(formAttrVals);
			}
		}

		CafRestClient restClient = CafRestClient.getInstance();
		int ret = restClient.importUsers(formProps);
		// Only a return of 1 counts as success. Either way, the client's last response text
		// becomes the status message.
		if(ret == 1){
			// Both ids must be numeric strings. Otherwise Integer.valueOf throws and run passes
			// the exception on to its caller.
			RequestStatusUtil.fulfillRequestItem(Integer.valueOf(requestItemId),Integer.valueOf(requestId),restClient.getResponseString());			
		}
		else{ //fail
			RequestStatusUtil.cancelRequest(Integer.valueOf(requestId), restClient.getResponseString());
		}
	}	
}
