/*
 * Asks the Reservation Manager for the org units of the user in the "userid" variable and returns
 * one page of them as rows. Each org unit string serves as both its id and its name. Only indexes
 * from getStart up to, but not including, getEnd are kept.
 */
package com.ca.usm.integration.reservationmgr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This webscript class fetches a list of org units from RM Web Service. 
 * For pagination to work, RM web service must add supports for pagination. 
 */

public class RMFetchOrgUnitListPlugin extends AbstractRMPlugin {

    public Iterator<Map<String, Object>> getRows(List<String> displayFields, 
            int nBucketSize, int nBucketNumber) throws Exception {
        List<String> orgUnits = reservationManager.getOrgUnits((String)variables.get("userid"));
        
        // results is rebuilt on every call, and getTotalRowCount counts this list.
        this.results = new ArrayList<Map<String, Object>>();
        
        int start = getStart(nBucketSize, nBucketNumber);
        int end = getEnd(nBucketSize, start, orgUnits.size());
        
        int i = 0;
        for (String orgUnit : orgUnits) {
            // A start beyond the list size ends the loop on its first pass, giving an empty page.
            if (start > orgUnits.size()) {
                break;
            }
            
            if (i >= end) {
                break;   
            }
            
            // For example, with start 10 and end 20, items 10 through 19 become rows.
            if (i >= start) {
                Map<String, Object> row = new HashMap<String, Object>();
                row.put("orgunit_id", orgUnit);
                row.put("orgunit_name", orgUnit);
                results.add(row);
            }            
            i++;
        }
        
        return results.iterator();        
    }
}
