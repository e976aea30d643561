/*
 * Rule action that hands one offering, named by the parent_id parameter, to
 * EBLUtil.executeOfferingMessage together with the event type. The ES server list is read once,
 * when the class loads, and shared by every instance; an empty list makes each run return without
 * sending.
 */
package com.ca.usm.ruleEngine.action;

import com.ca.usm.integration.servicepoint.ebl.EBLUtil;
import com.ca.usm.integration.servicepoint.es.ESServer;
import com.ca.usm.ruleEngine.IRuleEngine;

import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EBLOptionItemActionForOffering implements IRuleAction {

	private static final Log log = LogFactory
			.getLog(EBLOptionItemActionForOffering.class);

	private static final String NIL = "NIL";

	private static final List<ESServer> serverList = EBLUtil.getESServerList();

	Properties eblOptionItemProperties = new Properties();

	@Override
	public void setEngine(IRuleEngine eng) {
		// we donot need this
	}

	@Override
	public void setProperty(String name, String value) {
		// Properties refuses null values, so a null is stored as an empty string.
		if (value == null)
			value = "";
		eblOptionItemProperties.setProperty(name, value);
	}

	@Override
	public void run(Properties params) throws Exception {

		String id = params.getProperty("parent_id");
		if (id == null || id.isEmpty())
			return;
		// return if servers are not set
		if (serverList.size() == 0 || serverList == null)
			return;
		// A missing event_type and the "NIL" marker both become ""; any other value passes through
		// unchanged.
		String eventType = (params.getProperty("event_type") == null || NIL
				.equals(params.getProperty("event_type"))) ? ""
				: params.getProperty("event_type");

		EBLUtil eblUtil = new EBLUtil();
		eblUtil.executeOfferingMessage(id, eventType);
	}

}
