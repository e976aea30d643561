/*
 * Fetches the system image list for the user and the selected org unit, or the default org unit
 * when none is selected, and returns one page of it as rows. Each row holds system_id and
 * system_name, plus every detail entry as an extra column.
 */
package com.ca.usm.integration.reservationmgr;

import com.ca.usm.util.Util;
import com.ca.usm.webservices.RMWebserviceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This webscript class fetches a list of system from RM Web Service. 
 * For pagination to work, RM web service must add supports for pagination. 
 */

public class RMFetchVMTemplateListPlugin extends AbstractRMPlugin {

    public RMFetchVMTemplateListPlugin() {
    }
	
    /**
     * Lets a caller supply the manager. The base class's initialize, if called later, replaces it.
     */
    public RMFetchVMTemplateListPlugin(RMWebserviceManager reservationManager) {
        super(reservationManager);
    }

    public Iterator<Map<String, Object>> getRows(List<String> displayFields, 
            int nBucketSize, int nBucketNumber) throws Exception {
    	String userId = (String)variables.get("userid");
    	String selectedOrgUnit = (String)variables.get("rm_orgunit");
        // An empty or missing org unit is replaced by the user's default, at the cost of one more
        // service call.
        if (Util.isEmpty(selectedOrgUnit)) {
            selectedOrgUnit = reservationManager.getDefaultOrgUnit(userId);
        }
        // Invoke Reservation Manager Web Service
        List<ReservableResource> templates = reservationManager.getSystemImageList(userId, selectedOrgUnit, false);
        
        this.results = new ArrayList<Map<String, Object>>();
        
        int start = getStart(nBucketSize, nBucketNumber);
        // Bounds use the full list size, and only indexes from start up to end become rows.
        int end = getEnd(nBucketSize, start, templates.size());
        
        int i = 0;
        for (ReservableResource template : templates) {
            // When start exceeds the list size, the loop stops before adding anything.
            if (start > templates.size()) {
                break;
            }
            
            if (i >= end) {
                break;   
            }
            
            if (i >= start) {
                Map<String, Object> row = new HashMap<String, Object>();
                row.put("system_id", template.getId());
                row.put("system_name", template.getName());
                // Details come after the id and name, so detail keys equal to system_id or
                // system_name take precedence.
                for (Map.Entry<String, String> detail : template.getDetails().entrySet()) {
                	row.put(detail.getKey(), detail.getValue());
                }
                results.add(row);
            }
            i++;
        }
        
        return results.iterator();        
    }
}
