/*
 * Report plugin that serves billing rows for one of four report types, paged into buckets. The
 * host calls setTimeZone and setVariables before getRows, since getRows reads and writes the
 * variables map it was given. getRows picks a query from REPORT_TYPE and records a total in
 * m_totalRows. It then copies only the requested bucket of rows into maps, and getTotalRowCount
 * reports the total from the latest getRows call.
 */
package com.ca.usm.reporting.Plugins.billing;

import com.ca.usm.billing.AccountManager.BillingAccount;
import com.ca.usm.billing.AccountManager.PaymentQ;
import com.ca.usm.billing.Adjustments.Adjustment;
import com.ca.usm.billing.StatementEngine.Statement;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.reporting.IReportPlugin;
import com.ca.usm.reporting.ReportDB;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BillingGeneric
		implements
			IReportPlugin
{

	private static final Log log = LogFactory.getLog(BillingGeneric.class);

	TimeZone m_timeZone = null;
	Map<String, Object> m_variables = null;
	int m_totalRows = 0;
	int m_reportType = 0;

	@Override
	public void initialize()
	        throws InstantiationException
	{

	}

	@Override
	public void uninitialize()
	{

	}

	@Override
	public void setTimeZone(TimeZone smTimeZone)
	{
		m_timeZone = smTimeZone;
	}

	@Override
	public void setVariables(Map<String, Object> variables)
	{
		// Keeps the caller's map itself, so the DISPLAY_FIELDS and TIMEZONE entries that getRows
		// adds are visible to the caller afterwards.
		m_variables = variables;
	}

	@Override
	public Iterator<Map<String, Object>> getRows(List<String> displayFields,
	        int nBucketSize, int nBucketNumber)
	        throws Exception
	{
		if (log.isDebugEnabled()) {
			log.debug("In getRows...");
			log.debug("Variables: " + m_variables.toString());
			log.debug("displayFields: " + displayFields.toString());
		}
		ReportDB db = new ReportDB();
		db.connect("commondb");

		Vector<String> clone = new Vector<String>();
		clone.addAll(displayFields);
		m_variables.put("DISPLAY_FIELDS", clone);
		m_variables.put("TIMEZONE", m_timeZone);

		Iterator<IDataObject> rows = null;
		String reportType = (String) m_variables.get("REPORT_TYPE");
		// The queries get a Hashtable copy of the variables, and a Hashtable rejects null keys and
		// values, so every entry, TIMEZONE included, must be non-null here.
		Hashtable<String, Object> vars = new Hashtable<String, Object>();
		vars.putAll(m_variables);
		if (reportType != null
		        && reportType.equalsIgnoreCase("accounting_details")) {
			ArrayList objs = BillingAccount
			        .queryBillingAccounts(db, vars);
			rows = objs.iterator();
			m_totalRows = objs.size();

		}
		else if (reportType != null
		        && reportType.equalsIgnoreCase("invoice_details")) {
			ArrayList objs = Statement.queryStatements(db, vars);
			rows = objs.iterator();
			m_totalRows = objs.size();

		}
		else if (reportType != null
		        && reportType.equalsIgnoreCase("payment_details")) {
			PaymentQ pq = new PaymentQ();
			rows = pq.queryPayments(db, vars);
			// For payments and adjustments the query returns an iterator rather than a list, so
			// the total comes from the connection's count instead of a list size.
			m_totalRows = db.getCount();

		}
		else if (reportType != null
		        && reportType.equalsIgnoreCase("adjustment_details")) {

			rows = Adjustment.queryAdjustments(db, vars);
			m_totalRows = db.getCount();

		}
		else {

			log.debug("Unknown REPORT_TYPE: " + reportType);
			ArrayList empty = new ArrayList();
			rows = empty.iterator();
			m_totalRows = 0;
		}

		log.trace("Done getRows: " + m_totalRows);

		LinkedList<Map<String, Object>> bucketRows = new LinkedList<Map<String, Object>>();

		// Buckets are numbered from 1: with size 10 and bucket 3, start is 20 and end is 30, so
		// rows 20 to 29 are kept and earlier rows are read and skipped.
		int start = (nBucketNumber - 1) * nBucketSize;
		int end = start + nBucketSize;

		// A size of -1 turns off the end bound, so every remaining row is read; with bucket 1 that
		// makes start 0 and returns all rows.
		for (int i = 0; rows.hasNext() && (i < end || nBucketSize == -1); i++) {

			IDataObject dataObject = rows.next();

			if (i >= start) {
				bucketRows.add(dataObject.toMap());
			}
		}

		return bucketRows.iterator();
	}

	@Override
	public int getTotalRowCount()
	{

		return m_totalRows;
	}
}
