package com.ca.usm.reporting.Plugins;

import com.ca.usm.billing.BillingDB;
import com.ca.usm.contentInterface.IncorrectDataException;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.reporting.IReportPlugin;
import com.ca.usm.reporting.ReportDB;
import com.ca.usm.reporting.ReportObject;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

/**
 * RequestChangeOrderCIReport contains the business logic for extracting the
 * ChangeOrder_CI information used to create a ChangeOrder_CI report.
 * <p>
 * The flags/options for the report are:
 * <ul>
 * <li>Date Range:</li>
 * </ul>
 * 
 */
public class RequestChangeOrderCIReport implements IReportPlugin {
	// Commons Logging
	private static final Log log = LogFactory
			.getLog(RequestChangeOrderCIReport.class);

	private static final String ORACLE_QUERY = "select req.request_id as req_id,ticket.request_item_id as req_item_id,"
			+ "chg.id as id,chg.persid as co_id,ticket.ref_num as ref_num,CI.resource_name as resource_name,class.name as class,family.name as family "
			+ "from usm_request req," + "usm_link_ticket_request_item ticket,"
			+ "mdbadmin.chg chg "
			+ "left outer join mdbadmin.lrel lrel on chg.persid = lrel.l_persid "
			+ "left outer join ca_owned_resource CI on SUBSTRC(lrel.r_persid,4,LENGTH(lrel.r_persid)) = CI.own_resource_uuid "
			+ "left outer join ca_resource_class class on CI.resource_class = class.id  "
			+ "left outer join ca_resource_family family on CI.resource_family = family.id "
			+ "where req.request_id = ticket.request_id "
			+ "and ticket.persid = chg.persid "
			+ "and (req.domain = ? or req.req_by_user_id = ?) "
			+ "and req.created_date between ? and ?";

	private static final String SQL_SERVER_QUERY = "select req.request_id as req_id,ticket.request_item_id as req_item_id,"
			+ "chg.id as id,chg.persid as co_id,ticket.ref_num as ref_num,CI.resource_name as resource_name,class.name as class,family.name as family "
			+ "from usm_request req,usm_link_ticket_request_item ticket,chg "
			+ "left outer join lrel on chg.persid = lrel.l_persid "
			+ "left outer join ca_owned_resource CI on ''0x''+ substring(lrel.r_persid,4,len(lrel.r_persid)) = master.dbo.fn_varbintohexstr(CI.own_resource_uuid) "
			+ "left outer join ca_resource_class class on CI.resource_class = class.id  "
			+ "left outer join ca_resource_family family on CI.resource_family = family.id "
			+ "where req.request_id = ticket.request_id "
			+ "and ticket.persid = chg.persid "
			+ "and (req.domain = ? or req.req_by_user_id = ?) "
			+ "and req.created_date between ? and ?";

	// Members
	// ==============================================================
	/** total row count of the report regardless of bucket size */
	private int m_totalRows = -1;
	private TimeZone m_timeZone = null;

	/** run flag is true if run within the right context */
	private boolean m_runFlag = true;

	Map<String, Object> m_variables = null;

	/**
	 * Implementation of <code>com.ca.usm.reporting.IReportPlugin</code>
	 * interface getRows method.
	 * 
	 */
	public Iterator<Map<String, Object>> getRows(List<String> displayFields,
			int bucketSize, int bucketNumber) throws Exception {
		// Enter the method
		String mName = "getRows";
		// Advanced logging
		log.trace("In RequestChangeOrderCIReport." + mName + "...");
		ReportDB rdb = new ReportDB();
		rdb.connect("commondb");
		BillingDB db = new BillingDB();
		db.connect("commondb");
		Vector<Map<String, Object>> vRows = new Vector<Map<String, Object>>();
		if (!m_runFlag) {
			log.debug("The metering report has not been run from the proper context.");
			rdb.disconnect();
			db.disconnect();
			return vRows.iterator();
		}
		// All changes inside the try are rolled back on exception
		try {
			String sDomain = "#^&*";
			if (m_variables.get("_domain_path") != null) {
				sDomain = (String) m_variables.get("_domain_path");
			}
			String sUserID = "#^&*";
			if (m_variables.get("userid") != null) {
				sUserID = (String) m_variables.get("userid");
			}
			String sStartDt = (String) m_variables.get("START_DATE");
			CADate dtStartDate = parseDate(sStartDt);

			String sEndDt = (String) m_variables.get("END_DATE");
			CADate dtEndDate = parseDate(sEndDt);
			int index = 0;
			// Query for the desired connection type
			Iterator iter = null;
			try {
				// Database request: 1 is Oracle, 2 is SQL Server
				int dbType = rdb.getType();
				String m_query = "";
				if (dbType == 1) {
					m_query = ORACLE_QUERY;
				} else if (dbType == 2) {
					m_query = SQL_SERVER_QUERY;
				}
				iter = rdb.executeSimpleQuery(m_query, Arrays.asList(new Object[] {
						sDomain, sUserID, dtStartDate, dtEndDate }));
				while (iter.hasNext()) {
					ReportObject results = new ReportObject("COLLECTION");
					DBObject obj = (DBObject) iter.next();
					index++;
					results.put("_index", Integer.valueOf(index));
					for (Iterator itrFields = obj.fields(); itrFields.hasNext();) {
						String fieldName = (String) itrFields.next();
						results.put(fieldName, obj.getString(fieldName));
					}
					vRows.addElement(results.toMap());
				}

				m_totalRows = vRows.size();
			} catch (Exception e) {
				iter = null;
				log.error("Exception occured getting rows... rolling back transaction ", e);
				if (rdb != null) {
					rdb.rollback();
				}
				throw e;
			} catch (Throwable th) {
				iter = null;
				log.error("Exception occured getting rows...rolling back transaction  ", th);
				if (rdb != null) {
					rdb.rollback();
				}
				throw new Exception(th);
			}
			rdb.commit();
			// Log incorrect parameters
		} catch (IncorrectDataException ignore) {
			log.error("Error:" + ignore.getMessage());
			if (rdb != null) {
				rdb.rollback();
			}
		} catch (Exception ex) {
			log.error("Exception occured in ProcessQuery. Rollback transaction", ex);
			if (rdb != null) {
				rdb.rollback();
			}
			throw ex;
		} finally {
			rdb.disconnect();
			db.disconnect();
		}
		if (log.isDebugEnabled()) {
			log.debug("Completed..." + mName);
			log.debug("Returning: " + vRows.toString());
		}
		return vRows.iterator();

	}

	/**
	 * Private helper to parse the date range parameters.
	 * 
	 * @param v
	 *            raw start/end date
	 * @return parsed/properly formatted date
	 */
	private CADate parseDate(Object v) throws Exception {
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

	/**
	 * Implementation of <code>com.ca.usm.reporting.IReportPlugin</code>
	 * interface getTotalRowCount method.
	 * 
	 */
	public int getTotalRowCount() {
		// Enter the method
		String mName = "getTotalRowCount";
		// Advanced logging
		log.trace("In RequestChangeOrderCIReport." + mName + "...");
		return m_totalRows;
	}

	/**
	 * Constructor.
	 * 
	 */
	public RequestChangeOrderCIReport() {
		return;
	}

	/**
	 * Implementation of
	 * <code>com.ca.usm.reporting.IReportPlugin</code> interfaces initialize
	 * method.
	 * 
	 */
	public void initialize() throws InstantiationException {
		return;
	}

	/**
	 * Ignores the given time zone.
	 * 
	 * @param smTimeZone
	 *            the user interface time zone
	 */
	public void setTimeZone(TimeZone smTimeZone) {
		return;
	}

	/**
	 * @param variables
	 *            sets the runtime variables.
	 */
	public void setVariables(Map<String, Object> variables) {
		m_variables = variables;
		return;
	}

	/**
	 * Implementation of
	 * <code>com.ca.usm.reporting.IReportPlugin</code> interfaces uninitialize
	 * method.
	 * 
	 */
	public void uninitialize() {
		return;
	}

}
