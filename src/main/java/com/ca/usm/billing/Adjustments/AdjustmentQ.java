/*
 * Builds and runs the adjustment search query for one domain. Optional status, type, value-type
 * and global filters are read from the variables table as numeric strings, and optional start and
 * end dates are parsed in the caller's time zone and converted to GMT. The SQL lists the matching
 * adjustments ordered by name and start date; a reporting data source gets the caller's display
 * field list plus an extra entry, while any other source simply runs the query.
 */
package com.ca.usm.billing.Adjustments;

import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.reporting.ReportDB;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AdjustmentQ
{
    private static final Log log = LogFactory.getLog(AdjustmentQ.class);

    public Iterator<IDataObject> queryAdjustments(IDataSource db, Hashtable<?,?> vars) throws Exception
    {
		if (log.isDebugEnabled()) {
			log.debug("In AdjustmentQ.queryAdjustments()...");
			log.debug("Variables: " + vars.toString());
		}		
        // DOMAIN is always applied as a filter and is passed through getQueryExpr; every other
        // filter is optional.
        String domain = (String)vars.get("DOMAIN");
        TimeZone tz   = (TimeZone)vars.get("TIMEZONE");
		CADate start = null;
		String start_date = (String)vars.get("START_DATE");
		if (null != start_date && 0 != start_date.length()) {
			// The date is read in the supplied zone and converted to GMT to match how dates are
			// stored.
			start = parseDate(start_date, tz).toGMT();
		}

		 CADate end;
		end = null;
			String end_date = (String)vars.get("END_DATE");
		if (null != end_date && 0 != end_date.length()) {
			end = parseDate(end_date, tz).toGMT();
		}

        // -1 means no filter; an empty or absent value keeps it, and a non-numeric one makes
        // parseInt throw.
        int billAdjStatus = -1;
        String bill_adj_status = (String)vars.get("BILL_ADJ_STATUS");
        if (null != bill_adj_status && 0 != bill_adj_status.length())
		{
            billAdjStatus = Integer.parseInt(bill_adj_status);
		}

        int billAdjType = -1;
        String bill_adj_type = (String)vars.get("BILL_ADJ_TYPE");
        if (null != bill_adj_type && 0 != bill_adj_type.length())
		{
            billAdjType = Integer.parseInt(bill_adj_type);
		}

        int billAdjValueType = -1;
        String bill_adj_value_type = (String)vars.get("BILL_ADJ_VALUE_TYPE");
        if (null != bill_adj_value_type && 0 != bill_adj_value_type.length())
		{
            billAdjValueType = Integer.parseInt(bill_adj_value_type);
		}

        int billAdjGlobal = -1;
        String bill_adj_global = (String)vars.get("BILL_ADJ_GLOBAL");
        if (null != bill_adj_global && 0 != bill_adj_global.length())
		{
            billAdjGlobal = Integer.parseInt(bill_adj_global);
		}

		StringBuffer sql = new StringBuffer();
		sql.append( "select adjustment_name, charge_type, adjustment_type, " );
		// enum_1 and enum_2 are returned under the names billing_cycle and period, the meanings
		// GeneralAdjustment gives them.
		sql.append( "value_type, value, active_date, enum_1 as billing_cycle, enum_2 as period" );
		sql.append( " from " ).append( "usm_adjustment" );
		sql.append( " where domain=" ).append( db.getQueryExpr(domain) );

		if (billAdjStatus != -1)
			sql.append( " and status=" ).append( billAdjStatus);
		if (billAdjType != -1)
			sql.append( " and adjustment_type=" ).append( billAdjType);
		if (billAdjValueType != -1)
			sql.append( " and value_type=" ).append( billAdjValueType);
		if (billAdjGlobal != -1)
			sql.append( " and global_adjustment=" ).append( billAdjGlobal);
		// Both bounds are inclusive and both compare start_date, so the range selects adjustments
		// by when they start.
		if( start != null )
			sql.append( " and start_date >= " ).append( db.getQueryExpr(start) );
		if( end != null )
			sql.append( " and start_date <= " ).append( db.getQueryExpr(end) );
		sql.append( " order by adjustment_name, start_date" );

		Iterator<IDataObject> iter = null;
		if (db instanceof ReportDB) {
			ReportDB rdb = (ReportDB)db;
		    // The caller's DISPLAY_FIELDS vector is modified in place by adding *, so it must be
		    // present and mutable for a report query.
		    Vector displayFields = (Vector)vars.get("DISPLAY_FIELDS");
		    displayFields.addElement("*");
		    rdb.setDisplayFields(displayFields);
		    iter = rdb.executeQuery(sql.toString());
		}
		else {
		    iter = db.executeQuery(sql.toString());
		}
		// The commit follows the query on both paths, before the iterator is returned.
		db.commit();

        return iter;
    }

    /**
     * Accepts a wv.Date, converted directly, or any object whose string form is a date; null and
     * empty both give null.
     */
    private CADate parseDate(Object v, TimeZone tz) throws Exception
    {
        if (v == null)
            return null;

        if (v instanceof wv.Date)
            return CADate.convert((wv.Date)v);

        String strDate = v.toString();
        if (strDate.length() == 0)
            return null;

        // date without time part: default to midnight
        if (strDate.length() <= 11)
            strDate += " 00:00:00";

        // With no zone supplied, the date is read as GMT.
        if (tz == null)
            tz = CADate.GMT;

        return new CADate(strDate, "MM/dd/yyyy HH:mm:ss", tz);
    }
}
