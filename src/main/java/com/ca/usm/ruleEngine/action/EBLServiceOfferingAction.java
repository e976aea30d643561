/*
 * Rule action that reports a change to one service offering, named by offering_id, to EBL. A
 * cancelled offering, with status "0" and date_cancelled present, is turned into a deletion event
 * here and queued on the Spring bean eblServiceOfferingQueueManager. Every other change goes to
 * EBLUtil.executeOfferingMessage with the id and event type. Both paths stop early when
 * offering_id is missing or empty, or when the ES server list, read once at class load, is empty.
 */
package com.ca.usm.ruleEngine.action;

import com.ca.usm.integration.servicepoint.ebl.EBLServiceOfferingEvent;
import com.ca.usm.integration.servicepoint.ebl.EBLServiceOfferingObject;
import com.ca.usm.integration.servicepoint.ebl.EBLServiceOfferingQueueManager;
import com.ca.usm.integration.servicepoint.ebl.EBLUtil;
import com.ca.usm.integration.servicepoint.es.ESServer;
import com.ca.usm.ruleEngine.IRuleEngine;
import com.ca.usm.system.SpringApplicationContext;

import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EBLServiceOfferingAction implements IRuleAction {

	private static final Log log = LogFactory
			.getLog(EBLServiceOfferingAction.class);

	private static final String NIL = "NIL";

	private static final List<ESServer> serverList = EBLUtil.getESServerList();

	Properties eblServiceOfferingProperties = new Properties();

	@Override
	public void setEngine(IRuleEngine eng) {
		// we donot need this
	}

	@Override
	public void setProperty(String name, String value) {
		if (value == null)
			value = "";
		eblServiceOfferingProperties.setProperty(name, value);
	}

	@Override
	public void run(Properties params) throws Exception {

		String id = params.getProperty("offering_id");
		// Only its presence matters below: any non-null value, even an empty one, counts as
		// cancelled when status is "0".
		String date_cancelled = params
				.getProperty("date_cancelled");
		String status = params.getProperty("status");
		if (id == null || id.isEmpty())
			return;
		// return if servers are not set
		if (serverList.size() == 0 || serverList == null)
			return;
		String eventType = (params.getProperty("event_type") == null || NIL
				.equals(params.getProperty("event_type"))) ? ""
				: params.getProperty("event_type");

		if (status != null && status.equals("0") && date_cancelled != null) {
			// cancelled offering: send a deletion event carrying only id and status
			EBLServiceOfferingObject eblServiceOfferingObject = new EBLServiceOfferingObject.EBLServiceOfferingObjectBuilder(
					id, params.getProperty("status"), null, null,
					null, null, null, null, null, null, null, null, null, null,
					null, null).setCtg_source("catalog").setOptions(null)
					.setOption_groups(null).setFeatured_in_offering_id(null)
					.setFeature_sort_order(null)
					.setFeature_sort_order_type(null).setFeature_type(null)
					.build();

			// The event is typed "service_offering" and keeps the normalised event type, so a NIL
			// event_type is sent as "".
			EBLServiceOfferingEvent eblServiceOfferingEvent = new EBLServiceOfferingEvent(
					"service_offering", eventType,
					eblServiceOfferingObject);

			eblServiceOfferingEvent.setServiceOfferingId(id);
			log.info("Service Offering deletion Json Object for "
					+ eblServiceOfferingObject.getId() + " is "
					+ eblServiceOfferingObject.toString());

			// The queue manager is looked up from the Spring context on each cancellation rather
			// than held in a field, so the bean must be registered under this name whenever a
			// cancellation is run.
			EBLServiceOfferingQueueManager eblServiceOfferingQueueManager = (EBLServiceOfferingQueueManager) SpringApplicationContext
					.getBean("eblServiceOfferingQueueManager");

			eblServiceOfferingQueueManager.sendCommand(eblServiceOfferingEvent);
		} else {

			EBLUtil eblUtil = new EBLUtil();
			eblUtil.executeOfferingMessage(id, eventType);
		}
	}
}
