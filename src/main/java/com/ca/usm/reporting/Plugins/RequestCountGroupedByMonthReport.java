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
 * This class pulls the request count of the selected year grouped by month.
 * 
 */  

public class RequestCountGroupedByMonthReport implements IReportPlugin {

    // Commons Logging
    // -=============================================================
    private static final Log log = LogFactory.getLog(RequestCountGroupedByMonthReport.class);

	private static final String ORACLE_QUERY = "select to_char(created_date,'MM') month, to_char(created_date,'YYYY') year, count(*) from usm_request where to_char(created_date,'YYYY')= ?" +
			" group by to_char(created_date,'MM'),to_char(created_date,'YYYY') order by to_char(created_date,'YYYY'),to_char(created_date,'MM')";
	private static final String SQL_SERVER_QUERY = "select year(created_date) as 'year', month(created_date) as 'month', count(*) as 'count' from usm_request where year(created_date)=?" +
			" group by year(created_date), MONTH(created_date) order by year(created_date), month(created_date)";

    // Members
    // ==============================================================
    /**
     * Reference to the user interface timezone.
     */
    TimeZone        m_timeZone      = null;
    /**
     * Reference to the variables set by the user at run-time.
     */
    Map<String, Object>    m_variables     = null;
    /** total row count of the report regardless of bucket size */
    private int             m_totalRows     = -1;
    /** run flag is true if run within the right context */
    private boolean         m_runFlag        = true;

    /**
     * Implementation of
     * <code>com.ca.usm.reporting.IReportPlugin</code> interfaces getRows
     * method.
     * 
     */
    public Iterator<Map<String, Object>> getRows(List<String> displayFields, int bucketSize, int bucketNumber)
            throws Exception
    {
        if (log.isDebugEnabled())
        {
            log.debug("In getRows...");
            log.debug("variables: "+ m_variables.toString());
            log.debug("displayFields: "+ displayFields.toString());
            log.debug("bucketSize: "+bucketSize);
            log.debug("bucketNumber: "+bucketNumber);
        }
        //Get the DB.
        ReportDB rdb = new ReportDB();
    	rdb.connect("commondb");
        //Build the return list
    	Vector<Map<String, Object>> vRows = new Vector<Map<String, Object>>();
        if (!m_runFlag)
        {
            log.debug("The catalog report has not been run from the proper context.");
            return vRows.iterator();
        }
        try
        {
           	String selectedYear = (String)m_variables.get("YEAR");
           	int index=0;
           	// Query for the desired connection type
			Iterator rowItr = null;
			try {
	             // Database request: 1 is Oracle, 2 is SQL Server
	    	     int dbType = rdb.getType();
	    	     String m_query = "";
	    		 if (dbType == 1)
	    		 {
	    			m_query = ORACLE_QUERY;
	    		 }
	    		 else if (dbType == 2)
	    		 {
	    			m_query = SQL_SERVER_QUERY;
	    		 }
	   			 rowItr = rdb.executeSimpleQuery(m_query,Arrays.asList(new Object[] { selectedYear }));
	   			 while(rowItr.hasNext()){
	   				ReportObject results = new ReportObject("COLLECTION");
					DBObject obj = (DBObject) rowItr.next();
					index++;
					results.put("_index", index);
					for(Iterator<?> itrFields = obj.fields();itrFields.hasNext();){
						String fieldName = (String) itrFields.next();
						results.put(fieldName,obj.getString(fieldName));
					}
					vRows.addElement(results.toMap());
	   			 }

		        m_totalRows = vRows.size();
			} catch (Exception e) {
				rowItr = null;
				log.error("Exception occured getting rows... rolling back transaction ", e);
				if (rdb != null) {
					rdb.rollback();
				}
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
         } //All database transactions throw exceptions
        catch (Exception ex)
        {
            // Log failure and rollback changes
            log.error("Exception occured in ProcessQuery. Rollback transaction", ex);
            if (rdb != null) {
				rdb.rollback();
			}
            throw ex;
        }
        if (log.isDebugEnabled()==true){
        	log.debug("Rows: "+vRows.toString());
        }
        return vRows.iterator();
    }

    /**
     * Implementation of
     * <code>com.ca.usm.reporting.IReportPlugin</code> interfaces
     * setVariables method.
     * 
     */
    public void setVariables(Map<String, Object> variables)
    {
        m_variables = variables;
    }

    /**
     * Implementation of
     * <code>com.ca.usm.reporting.IReportPlugin</code> interfaces
     * getTotalRowCount method.
     * 
     */
    public int getTotalRowCount()
    {
        return m_totalRows;
    }

    /**
     * Implementation of
     * <code>com.ca.usm.reporting.IReportPlugin</code> interfaces
     * setTimeZone method.
     * 
     */
    public void setTimeZone(TimeZone smTimeZone)
    {
        m_timeZone = smTimeZone;
    }

    /**
     * Implementation of
     * <code>com.ca.usm.reporting.IReportPlugin</code> interfaces
     * initialize method.
     * 
     */
    public void initialize() throws InstantiationException
    {
        return;
    }

    /**
     * Implementation of
     * <code>com.ca.usm.reporting.IReportPlugin</code> interfaces
     * uninitialize method.
     * 
     */
    public void uninitialize()
    {
        return;
    }

}
