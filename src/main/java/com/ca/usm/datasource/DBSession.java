/*
 * Keeps connected data sources in a concurrent map keyed by lower-cased id. getDataSource reuses
 * or creates a source, connects it and stores it; the release methods disconnect sources and drop
 * them from the map.
 */
package com.ca.usm.datasource;

import com.ca.usm.billing.BillingDB;
import com.ca.usm.reporting.ReportDB;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * DBSession
 * 
 * 
 */

public class DBSession {

    /**
     * Keys are always lower-cased, so ids match regardless of case.
     */
    private Map<String, IDataSource> dataSources = new ConcurrentHashMap<String,IDataSource>();

    public IDataSource getDataSource(String id, boolean createNew) throws Exception {
        IDataSource ds = dataSources.get(id.toLowerCase());
        if (ds==null) {
            if ("commondb".equalsIgnoreCase(id.toLowerCase())){
            	ds = new CommonDB();
            }
            else if ("billingdb".equalsIgnoreCase(id.toLowerCase())){
            	ds = new BillingDB();
            }
            else{
            	// Any id other than commondb or billingdb, ignoring case, yields a ReportDB.
            	ds = new ReportDB();
            }
       }

        if (ds != null) {
            // Also runs for a source already in the map; the password is empty.
            ds.connect(id, "");
            dataSources.put(id.toLowerCase(), ds);
        }

        return ds;

    }

    public void releaseDataSource(String id, boolean remove) {
        IDataSource ds = dataSources.get(id.toLowerCase());
        if (ds != null) {
            ds.disconnect();

            dataSources.remove(id.toLowerCase());
        }
    }

    public void releaseAll() {
        // Removing entries during iteration does not throw on a ConcurrentHashMap.
        for (IDataSource ds : dataSources.values()) {
        	if (null != ds){
	            try {
	                // closes the db source
	                ds.disconnect();
	                // removes this data source from dataSources map
	                dataSources.remove(ds.getID().toLowerCase());
	            } catch (Exception e) {                
	            }
        	}
        }
    }
}
