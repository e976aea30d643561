package com.ca.usm.reporting.Plugins;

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

/**
 * This class is used for RequestsByYearAndMonthReport report.
 *
 */
public class RequestsByYearAndMonthReport implements IReportPlugin
{
    /**
     * Logger
     */
    private static final Log log = LogFactory.getLog(RequestsByYearAndMonthReport.class);

    /**
     * Query text for each supported database type.
     */

    private static final String ORACLE_QUERY = "select request_id, name, status, created_date, modified_date, completion_date, comments, priority, req_for_account_id, req_by_account_id, req_for_user_id, req_by_user_id,domain from usm_request where to_char(created_date,'YYYY')= ? and to_char(created_date,'MM') = ?";

    /**
     * Both queries bind year then month. Oracle compares against to_char text, so MONTH must be
     * two digits ("03", not "3"); SQL Server compares against the numbers from year() and month().
     */
    private static final String SQL_SERVER_QUERY = "select request_id, name, status, created_date, modified_date, completion_date, comments, priority, req_for_account_id, req_by_account_id, req_for_user_id, req_by_user_id,domain from usm_request where year(created_date)=? and month(created_date)=?";

    TimeZone m_timeZone = null;
    Map<String, Object> m_variables = null;
    /**
     * Stays -1 until a query completes, so getTotalRowCount returns -1 if it is called before
     * getRows or after getRows has failed.
     */
    private int m_totalRows = -1;
    private boolean m_runFlag = true;

    @Override
    public Iterator<Map<String, Object>> getRows(List<String> displayFields, int bucketSize, int bucketNumber)
            throws Exception {
        if (log.isDebugEnabled()) {
            log.debug("In getRows...");
            log.debug("variables: " + m_variables.toString());
            log.debug("displayFields: " + displayFields.toString());
            log.debug("bucketSize: " + bucketSize);
            log.debug("bucketNumber: " + bucketNumber);

        }
        ReportDB rdb = new ReportDB();
        rdb.connect("commondb");
        Vector<Map<String, Object>> vRows = new Vector<Map<String, Object>>();

        if (!m_runFlag) {
            log.debug("The catalog report has not been run from the proper context.");
            return vRows.iterator();
        }
        try {

            // A YEAR or MONTH value that is not a String throws ClassCastException here. The outer
            // catch logs it and rethrows it.
            String selectedYear = (String) m_variables.get("YEAR");
            String selectedMonth = (String) m_variables.get("MONTH");

            int index = 0;
            Iterator rowItr = null;
            try {
                int dbType = rdb.getType();
                String m_query = "";

                //Looking for Oracle Query
                if (dbType == 1) {
                    m_query = ORACLE_QUERY;
                } else//Looking for SQL Query
                if (dbType == 2) {
                    m_query = SQL_SERVER_QUERY;
                }

                // The parameter order must match the placeholders: year first, month second.
                rowItr = rdb.executeSimpleQuery(m_query, Arrays.asList(new Object[]{selectedYear, selectedMonth}));
                while (rowItr.hasNext()) {
                    ReportObject results = new ReportObject("COLLECTION");

                    DBObject obj = (DBObject) rowItr.next();
                    index++;
                    // _index is 1-based and counts every matching row, because bucketSize and
                    // bucketNumber are not applied.
                    results.put("_index", index);
                    Iterator<?> itrFields = obj.fields();

                    while (itrFields.hasNext()) {
                        final String fieldName = (String) itrFields.next();

                        // Every column, dates included, is stored as its string form.
                        results.put(fieldName, obj.getString(fieldName));

                    }
                    vRows.addElement(results.toMap());

                }
                // The total equals the number of rows returned, because the whole result is read
                // in one call.
                m_totalRows = vRows.size();

            } catch (Exception e) {
                rowItr = null;
                log.error("Exception occured getting rows... rolling back transaction ", e);
                if (rdb != null) {
                    rdb.rollback();
                }
                // The outer catch handles the rethrown exception: it rolls back again and rethrows
                // it to the caller.
                throw e;

            } catch (Throwable th) {
                rowItr = null;
                log.error("Exception occured getting rows...rolling back transaction  ", th);
                if (rdb != null) {
                    rdb.rollback();
                }
                throw new Exception(th);
            }

            rdb.commit();

        } catch (Exception ex) {
            log.error("Exception occured in ProcessQuery. Rollback transaction", ex);
            if (rdb != null) {
                rdb.rollback();
            }
            throw ex;
        }
        log.debug("Rows: " + vRows.toString());
        return vRows.iterator();
    }


    @Override
    
    public void setVariables(Map<String, Object> variables) {
        this.m_variables = variables;
    }

    /**
     * Retrieve the total number of rows for the report. This call is made after
     * <code>getRows</code> to retrieve the number of rows for the operation the
     * <code>getRows</code> call performed. This method is optional to implement
     * and is often used for reports where paging is done on a relational
     * database. Retrieving the total count while the call is made can often
     * result in better performance.
     *
     * @return Total number of rows the report gets without buckets.
     */
 
    @Override
    public int getTotalRowCount() {
        return m_totalRows;
    }

    /**
     * Set time zone.
     *
     * @param smTimeZone Time zone in which the report should be generated.
     */
   
    @Override
    public void setTimeZone(TimeZone smTimeZone) {
        m_timeZone = smTimeZone;
    }

    /**
     * Initialize the plug-in.
     *
     * @throws InstantiationException If the class cannot be instantiated.
     */
   
    @Override
    public void initialize() throws InstantiationException {

    }

    /**
     * Tidy-up resources and perform other shutdown operations.
     */
   
    @Override
    public void uninitialize() {

    }
}
