/*
 * Rule action that finds the offerings linked to a rate plan and sends an EBL offering message for
 * each. run queries the database for the offering ids tied to rate_plan_id and collects them in a
 * list. It then calls EBLUtil.executeOfferingMessage once per id with the event type. The database
 * handle and ES server list are read once at class load and shared by all instances.
 */
package com.ca.usm.ruleEngine.action;

import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.integration.servicepoint.ebl.EBLUtil;
import com.ca.usm.integration.servicepoint.es.ESServer;
import com.ca.usm.ruleEngine.IRuleEngine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EBLServiceOptionsAction implements IRuleAction {

	private static final Log log = LogFactory
			.getLog(EBLServiceOptionsAction.class);

	private static final String NIL = "NIL";

	/**
	 * Static, so every instance queries through the same handle; when it is null no query runs and
	 * run sends nothing.
	 */
	private static CommonDB db = EBLUtil.getDB();

	private static final List<ESServer> serverList = EBLUtil.getESServerList();

	Properties eblServiceOptionsProperties = new Properties();

	@Override
	public void setEngine(IRuleEngine eng) {
		// we donot need this
	}

	@Override
	public void setProperty(String name, String value) {
		if (value == null)
			value = "";
		eblServiceOptionsProperties.setProperty(name, value);
	}

	@Override
	public void run(Properties params) throws Exception {

		// return if no servers are set
		if (serverList.size() == 0 || serverList == null)
			return;

		String ratePlanId = params
				.getProperty("rate_plan_id");

		Iterator<?> content = null; // returns content from db
		List<Object> subs = new ArrayList<Object>();
		String eventType = (params.getProperty("event_type") == null || NIL
				.equals(params.getProperty("event_type"))) ? ""
				: params.getProperty("event_type");
		StringBuffer sql = null;
		EBLUtil eblUtil = new EBLUtil();
		List<String> offeringsList = new ArrayList<String>();

		// A missing or empty rate_plan_id, or no database handle, leaves offeringsList empty, so
		// the loop below sends nothing.
		if (ratePlanId != null && !ratePlanId.isEmpty() && db != null) {

			// param rate_plan_id is not empty or null
			sql = new StringBuffer(
					"SELECT DISTINCT usm_offering.offering_id AS id \r\n"
							+ "FROM   usm_offering \r\n"
							+ "       LEFT JOIN usm_offering_ratedef_inclusion \r\n"
							+ "              ON usm_offering_ratedef_inclusion.parent_id = \r\n"
							+ "                 usm_offering.offering_id \r\n"
							+ "       LEFT JOIN usm_rate_definition \r\n"
							+ "              ON usm_rate_definition.item_id = \r\n"
							+ "                 usm_offering_ratedef_inclusion.child_id \r\n"
							+ "       LEFT JOIN usm_rate_plan \r\n"
							+ "              ON usm_rate_plan.rate_plan_id = usm_rate_definition.rate_plan_id \r\n"
							+ "WHERE  usm_rate_plan.rate_plan_id = ? \r\n"
							+ "       AND (( usm_rate_definition.rate_col = 0 \r\n"
							+ "              AND usm_rate_definition.rate_row <> 0 \r\n"
							+ "              AND usm_rate_definition.status = 1 )) ");

			// rate plan id is bound as a parameter instead of being pasted into the SQL
			subs.add(ratePlanId);
			// The query goes from offering through the inclusion table and rate definition to the
			// rate plan. It keeps only rate definitions with rate_col 0, a non-zero rate_row and
			// status 1, and DISTINCT returns each offering once even when several of its
			// definitions match.
			content = db.executeQuery(sql.toString(), subs);

			// collect the offerings using this rate plan and send message to EBL
			// processor
			while (content.hasNext()) {

				DBObject obj = (DBObject) content.next();
				offeringsList.add(obj.getString("id"));

			}
		}
		for (String offeringId : offeringsList) {

			// Each send has its own try, so an offering whose message fails is logged at info
			// level and the remaining offerings are still sent.
			try {
				eblUtil.executeOfferingMessage(offeringId, eventType);

			} catch (Exception e) {
				log.info("Exception occurred while EBL of offering Message : "
						+ e.getMessage());
			}

		}
	}
}
