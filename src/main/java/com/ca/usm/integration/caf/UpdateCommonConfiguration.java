/*
 * Rule action that turns a request's form fields into one Properties object and sends it to the
 * shared CafRestClient as a common configuration update. run skips form reading when
 * form_data_sd_row is NIL, ignoring case, and otherwise merges each form's attribute map in order.
 * The client's result code then decides the outcome: 1 fulfils the request item, any other value
 * cancels the request, and either way the client's response text is passed along.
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

public class UpdateCommonConfiguration implements IRuleAction {
    private static final Log log = LogFactory.getLog(UpdateCommonConfiguration.class);
    private IRuleEngine m_ruleEngine = null;

    @Override
    public void setEngine(IRuleEngine eng) {
        m_ruleEngine = eng;
    }

    @Override
    public void setProperty(String name, String value) {
        System.out.println("Received property name(" + name + "), value (" + value + ")");
        log.info("Received property name(" + name + "), value (" + value + ")");
        
    }
    
    @Override
    public void run(Properties params) throws Exception {
    	String requestedBy = params.getProperty("req_by_user_id");
    	String requestedFor = params.getProperty("req_for_user_id");
    	String requestId = params.getProperty("request_id");
    	String requestItemId = params.getProperty("id");
        System.out.println("Request created by(req_by_user_id): "+requestedBy+", Request created for(req_for_user_id): "+requestedFor
        		+", RequestId(request_id): "+requestId+", RequestItemId(id): "+requestItemId);
        String formData = params.getProperty("form_data_sd_row");
        System.out.println("FormData: "+formData);
        Properties formProps = new Properties();
        // form_data_sd_row must not be null, since compareToIgnoreCase throws on a null argument.
        if("NIL".compareToIgnoreCase(formData)!=0) {
        	System.out.println("Reading the form_data_sd_row");
        	List<FormReader>formReaders = FormUtil.getForms(params);
        	for (FormReader singleFormReader : formReaders){
        		Map<String,String> formAttrVals = singleFormReader.getFormAttrValues();
        		// When two forms share a field name, the value from the form read last is kept.
        		formProps.putAll(formAttrVals);
        	}
        }   
        
        CafRestClient restClient = CafRestClient.getInstance();
        int ret = restClient.updateCommonConfiguration(formProps);
        
        if(ret == 1) {
        	// requestItemId and requestId must hold integers; otherwise Integer.valueOf throws
        	// before any status call is made.
        	RequestStatusUtil.fulfillRequestItem(Integer.valueOf(requestItemId), Integer.valueOf(requestId), restClient.getResponseString());
        }else {
        	RequestStatusUtil.cancelRequest(Integer.valueOf(requestId), restClient.getResponseString());
        }
    }
}
