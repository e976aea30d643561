/*
 * Produces billing report rows of offering id, name, cost and tenant. getRows reads the domain
 * path and start and end dates from the map given to setVariables. It parses the dates in the zone
 * given to setTimeZone and converts them to GMT. It then queries the billing database for
 * transactions of the listed types posted in that window whose account domain path begins with the
 * given path. The domain id in each row is replaced by a tenant label that is built once per id
 * and cached for the rest of the call.
 */
package com.ca.usm.reporting.Plugins;

import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.reporting.IReportPlugin;
import com.ca.usm.reporting.ReportDB;
import com.ca.usm.reporting.ReportObject;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

/**
 * Operational contains the business logic for extracting and filtering the
 * information used to create an Operational report.
 */
public class BillOperational implements IReportPlugin {
	// Commons Logging
	private static final Log log = LogFactory
			.getLog(BillOperational.class);

	// Members
	// ==============================================================
	TimeZone m_timeZone = null;
	Map<String, Object> m_variables = null;
	/**
	 * getRows does not update this, so getTotalRowCount returns 0.
	 */
	int m_totalRows = 0;

	// Constructors/Initialization
	// ==========================================

	/**
	 * Constructor.
	 * 
	 */
	public BillOperational() {
	}

	/**
	 * Implementation of <code>com.ca.usm.reporting.IReportPlugin</code>
	 * interfaces initialize method.
	 * 
	 */
	public void initialize() throws InstantiationException {
	}

	/**
	 * Implementation of <code>com.ca.usm.reporting.IReportPlugin</code>
	 * interfaces uninitialize method.
	 * 
	 */
	public void uninitialize() {
	}

	/**
	 * Implementation of <code>com.ca.usm.reporting.IReportPlugin</code>
	 * interfaces setTimeZone method.
	 * 
	 */
	public void setTimeZone(TimeZone smTimeZone) {
		m_timeZone = smTimeZone;
	}

	/**
	 * Implementation of <code>com.ca.usm.reporting.IReportPlugin</code>
	 * interfaces setVariables method.
	 * 
	 */
	public void setVariables(Map<String, Object> variables) {
		m_variables = variables;
	}
	// Private helpers
	// =======================================================

	private CADate parseDate(Object v) throws Exception {
		// Null or empty input yields null. A string of 11 characters or fewer is taken as
		// date-only in MM/dd/yyyy form and gets midnight appended before it is parsed in
		// m_timeZone.
		if (v == null)
			return null;
		if (v instanceof Date)
			return CADate.convert((Date) v);
		String strDate = v.toString();
		if (strDate.length() == 0)
			return null;
		if (strDate.length() <= 11)
			strDate += " 00:00:00";
		return new CADate(strDate, "MM/dd/yyyy HH:mm:ss", m_timeZone);
	}

	public Iterator<Map<String, Object>> getRows(List<String> displayFields,
			int nBucketSize, int nBucketNumber) throws Exception {

		Vector<Map<String, Object>> rows = new Vector<Map<String, Object>>();
		CommonDB cmdb = CommonDB.getDB();

		// Get the filter parameters
		log.debug("In getRows: BillOperational");
		// setVariables must be called first, or this dereferences null.
		log.debug("Variables:" + m_variables.toString());

		String domainPath = (String) m_variables.get("DOMAIN_PATH");
		String usage = (String) m_variables.get("USAGE_TYPE");

		// Build Start Date and End Date filters
		CADate startDate = parseDate(m_variables.get("START_DATE"));
		CADate endDate = parseDate(m_variables.get("END_DATE"));

		// Convert to UTC
		startDate = startDate.toGMT();
		// Both dates must be present, because a null from parseDate fails here.
		endDate = endDate.toGMT();

		Vector<String> regProps = new Vector<String>();
		regProps.add("tenant_name");

		log.debug("Report type usage=" + usage);

		ReportDB db = new ReportDB();
		db.connect("billingdb");

		// The trailing wildcard makes LIKE match the path itself and every path beneath it.
		domainPath += "%";

		StringBuffer qry = new StringBuffer(
				"select o.offering_id,o.offering_name,t.cost,t.domain from usm_transaction t, usm_offering o, usm_account_domain ad where t.type in (2,3,4,6,7) and o.offering_id=t.enum_2 and o.status=1 and t.account_no=ad.account_no ");
		// Quotes in the domain path are doubled to keep the literal intact
		qry.append(" and ad.path like '").append(domainPath.replace("'", "''")).append("'");
		// Both bounds are inclusive.
		qry.append(" and post_date >= ").append(db.getQueryExpr(startDate));
		qry.append(" and post_date <= ").append(db.getQueryExpr(endDate));

		Iterator<?> i = db.queryObjects("COLLECTION", qry.toString());

		Hashtable<String, String> tenantNames = new Hashtable<String, String>();
		while (i.hasNext()) {
			ReportObject dbObj = (ReportObject) i.next();
			String tenID = (String) dbObj.get("domain");

			
			// The tenant is fetched for every row, but it is read only the first time its id is
			// seen.
			DBObject tObj = (DBObject) cmdb.getObject("usm_tenant", tenID);
			
			String d = tenantNames.get(tenID);

			if (d == null) {
				String tName = tObj.getString("tenant_name");
				// For example, tenant name "Sales" with id "42" gives the label "Sales__42".
				d = tName + "__" + tenID;
				tenantNames.put(tenID, d);
			}

			dbObj.put("domain", d);
			rows.add(dbObj.toMap());
		}

		// Commit runs before disconnect so the connection is released with the transaction ended.
		db.commit();
		tenantNames.clear();
		db.disconnect();

		log.debug("Done getRows");

		return rows.iterator();
	}

	public int getTotalRowCount() {
		return m_totalRows;
	}
}
