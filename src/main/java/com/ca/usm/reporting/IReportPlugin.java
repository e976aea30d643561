package com.ca.usm.reporting;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * getRows receives the requested field names plus a bucket size and a 1-based bucket number.
 * AbstractReportPlugin treats a negative size as "all rows".
 */
public interface IReportPlugin{

    /**
     * The Intialize method is called
     */
    public void initialize() throws InstantiationException;

    /**
     * The uninitialize method is called
     */
    public void uninitialize();

    /**
     * The setTimeZone method is called
     */
    public void setTimeZone(java.util.TimeZone tz);
    
    /**
     * The setVariables method is called
     */
    public void setVariables(java.util.Map<String,Object> vars);

    /**
     * The getRows method is called
     */
    public Iterator<Map<String,Object>> getRows(final List<String> fieldNames,final int nBucketSize,final int nBucketNumber) throws Exception;

    /**
     * Method to be implemented
     * This function may be used to specify the total row count for each bucket of data.
     * To be used when paging is enabled for ReportDataViews or for Dashboard Paging
     *
     * @return int
     *
     */
    public int getTotalRowCount();
}
