/*
 * Exports rows of a billing table, or the result of a caller-supplied SQL statement, writing each
 * row as one record named after the table parameter. checkParams first converts the from/to date
 * parameters in place; exportFile then builds or takes the query according to spec, streams the
 * rows to the writer and stores the row count in an export record. Importing does nothing and
 * returns the current report.
 */
package com.ca.usm.ix.billing;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.ix.IXException;
import com.ca.usm.ix.IXUtilReport;
import com.ca.usm.ix.ix;
import com.ca.usm.ix.ixPlugin;
import com.ca.usm.ix.ixReader;
import com.ca.usm.ix.ixWriter;

import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class ixTableDump extends ixPlugin {
	/**
	 * from and to are parsed with the start or end flag in the caller's domain and written back,
	 * so buildDateWhere later sees parsed values; any parse failure prints a message and returns
	 * false without running the base checks.
	 */
	public boolean checkParams(Map params) throws IXException {
		try {
			String domain = (String) params.get("domain");
			String from = (String) params.get("from");
			if (from != null)
				params.put("from", parseDate(from, true, domain));
			String to = (String) params.get("to");
			if (to != null)
				params.put("to", parseDate(to, false, domain));
		} catch (Throwable th) {
			System.err.println("Invalid date format!");
			return false;
		}

		return super.checkParams(params);
	}

	public Vector getFormats() {
		Vector formats = super.getFormats();
		formats.addElement("CSV");
		return formats;
	}

	public Object queryContent(String domain) throws Exception {
		IDataSource db = BillingManager.getBillingDB(domain);
		// Quotes are doubled; a null domain produces the literal condition domain='null'.
		String where = "domain='" + (domain == null ? null : domain.replace("'", "''")) + "'";
		return db.queryObjects("usm_fiscal_period", where);
	}

	/**
	 * fromdf and todf name the columns to compare; each bound is added only when both its column
	 * and its date are present. With fromdf=todf=created and both dates, the result is "created>=X
	 * AND created<=Y", X and Y coming from getQueryExpr.
	 */
	private String buildDateWhere(IDataSource db, Map props) throws Exception {
		StringBuffer where = new StringBuffer();
		String field = (String) props.get("fromdf");
		String from = (String) props.get("from");
		String to = (String) props.get("to");
		if (field != null && field.length() > 0 && from != null)
			where.append(field).append(">=").append(db.getQueryExpr(from));
		field = (String) props.get("todf");
		if (field != null && field.length() > 0 && to != null) {
			if (where.length() > 0)
				where.append(" AND ");
			where.append(field).append("<=").append(db.getQueryExpr(to));
		}
		return where.toString();
	}

	private String buildExportQuery(IDataSource db, Map props) throws Exception {
		String tablename = (String) props.get("table");
		StringBuffer sql = new StringBuffer("select ");
		Vector fields = (Vector) props.get("parsedfieldorder");
		// An empty column list becomes "*", and the vector stored in props is changed to hold it.
		if (fields.size() == 0)
			fields.addElement("*");
		for (int n = 0; n < fields.size(); n++) {
			if (n > 0)
				sql.append(", ");
			sql.append(fields.elementAt(n));
		}
		sql.append(" from ").append(tablename);
		String dowhere = (String) props.get("dowhere");
		String where = null;
		// dowhere "0" uses the date range, "1" the caller's raw where text, any other value
		// applies no filter.
		if (dowhere != null && dowhere.equalsIgnoreCase("0")) {
			where = buildDateWhere(db, props);
		} else if (dowhere != null && dowhere.equalsIgnoreCase("1")) {
			where = (String) props.get("where");
		}
		if (where != null && where.length() > 0)
			sql.append(" where ").append(where.toString());
		String sortby = (String) props.get("sort");
		if (sortby != null && sortby.length() > 0)
			sql.append(" order by ").append(sortby);

		return sql.toString();
	}

	public IXUtilReport exportFile(Map props) {
		IDataSource db = null;
		ixWriter util = null;
		int rows = 0;
		try {
			util = new ixWriter();
			util.initialize("IXDUMP", props);
			util.checkInstalled("Billing");

			BillingManager.connect("");

			db = BillingManager.getBillingDB("");
			String sql = null;
			String spec = (String) props.get("spec");
			// spec "0" builds the query from the parameters, "1" takes sql as given; any other
			// value leaves sql null and fails with "SQL empty.".
			if (spec != null && spec.equalsIgnoreCase("0"))
				sql = buildExportQuery(db, props);
			else if (spec != null && spec.equalsIgnoreCase("1"))
				sql = (String) props.get("sql");

			if (sql == null || sql.length() == 0)
				throw new Exception("SQL empty.");
			String tablename = (String) props.get("table");
			Iterator iter = db.executeQuery(sql.toString());
			while (iter.hasNext()) {
				try {
					DBObject obj = (DBObject) iter.next();
					Iterator ki = obj.fields();
					Iterator vi = obj.values();
					while (ki.hasNext())
						util.put((String) ki.next(), vi.next());
					util.export(tablename);
					rows++;
				} catch (Exception ex) {
					// A row error is rethrown only when stop-on-error is set; otherwise it is
					// logged, report is nulled, the export continues and that row is not counted.
					if (ix.isStopOnError())
						throw ex;
					util.error("Error account services", ex);
					report = null;
				}
			}

			db.commit();

			DBObject exportObj = ix.getExportRecord(props);
			if (exportObj != null) {
				exportObj.put("num_records", rows);
				db.save(exportObj);
				db.commit();
			}
			util.info("Exported " + rows + " row(s)", true);
		} catch (Exception ex) {
			util.critical("Error exporting account services", ex);
			if (db != null)
				db.rollback();
			report = null;
		} finally {
			if (util != null)
				util.release();
		}
		return report;
	}

	public IXUtilReport importFile(Map props) {
		return report;
	}

	public void importData(ixReader util) throws Exception {
	}
}
