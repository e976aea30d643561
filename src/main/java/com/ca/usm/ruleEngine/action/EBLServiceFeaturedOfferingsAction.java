/*
 * Rule action that passes the offering named by featured_offering_id, with the event type, to
 * EBLUtil.executeOfferingMessage, the same call the option-item action makes for parent_id. The ES
 * server list is read once at class load and shared by all instances; when it is empty nothing is
 * sent.
 */
package com.ca.usm.ruleEngine.action;

import com.ca.usm.integration.servicepoint.ebl.EBLUtil;
import com.ca.usm.integration.servicepoint.es.ESServer;
import com.ca.usm.ruleEngine.IRuleEngine;

import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EBLServiceFeaturedOfferingsAction implements IRuleAction {

	private static final Log log = LogFactory
			.getLog(EBLServiceFeaturedOfferingsAction.class);

	private static final String NIL = "NIL";

	private static final List<ESServer> serverList = EBLUtil.getESServerList();

	Properties eblServiceFeaturedOfferingProperties = new Properties();

	@Override
	public void setEngine(IRuleEngine eng) {
		// we donot need this
	}

	@Override
	public void setProperty(String name, String value) {
		// Null becomes "" because Properties throws on a null value.
		if (value == null)
			value = "";
		eblServiceFeaturedOfferingProperties.setProperty(name, value);
	}

	@Override
	public void run(Properties params) throws Exception {

		String id = params.getProperty("featured_offering_id");
		if (id == null || id.isEmpty())
			return;
		// return if servers are not set
		if (serverList.size() == 0 || serverList == null)
			return;
		// NIL marks an empty event value, so it and a missing event_type both give "".
		String eventType = (params.getProperty("event_type") == null || NIL
				.equals(params.getProperty("event_type"))) ? ""
				: params.getProperty("event_type");

		EBLUtil eblUtil = new EBLUtil();
		eblUtil.executeOfferingMessage(id, eventType);

	}

}
