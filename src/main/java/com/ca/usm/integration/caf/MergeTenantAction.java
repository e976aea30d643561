/*
 * A rule action that asks the CAF REST client to merge tenants. It then fulfils the request item
 * when the merge succeeds, or cancels the whole request when it fails.
 */
package com.ca.usm.integration.caf;

import com.ca.usm.ruleEngine.IRuleEngine;
import com.ca.usm.ruleEngine.action.IRuleAction;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MergeTenantAction implements IRuleAction {
	private static final Log log = LogFactory.getLog(MergeTenantAction.class);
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
		// The requester fields are only printed. Only the request id and the item id decide which
		// records are updated.
		String requestedBy = params.getProperty("req_by_user_id");
		String requestedFor = params.getProperty("req_for_user_id");
		String requestId = params.getProperty("request_id");
		String requestItemId = params.getProperty("id");

		System.out.println("Request created by(req_by_user_id): "+requestedBy+", Request created for(req_for_user_id): "+requestedFor+", RequestId(request_id): "+requestId+", RequestItemId(id): "+requestItemId);
		
		CafRestClient restClient = CafRestClient.getInstance();
		int ret = restClient.mergeTenants();
		// A return of 1 means success. Any other value cancels the request, and the response text
		// is passed on in both cases.
		if(ret == 1){
			RequestStatusUtil.fulfillRequestItem(Integer.valueOf(requestItemId),Integer.valueOf(requestId),restClient.getResponseString());
		}
		else{ //fail
			RequestStatusUtil.cancelRequest(Integer.valueOf(requestId), restClient.getResponseString());
		}
	}	
}
