/*
 * Lists the software available for the chosen system image and org unit and returns one page of
 * rows. Each row holds a software_id and software_name. When no image is chosen, an empty iterator
 * comes back without calling the service. An empty org unit falls back to the user's default org
 * unit. The page is cut in the iteration order of the returned map.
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
 * This webscript class fetches a list of software from RM Web Service. 
 * For pagination to work, RM web service must add supports for pagination. 
 */

public class RMFetchSoftwareListPlugin extends AbstractRMPlugin {

    public RMFetchSoftwareListPlugin() {
    }
    
    /**
     * Lets a caller supply the manager. The base class's initialize assigns a fresh manager, so
     * the supplied one stays in use only if initialize is not called afterwards.
     */
    public RMFetchSoftwareListPlugin(RMWebserviceManager reservationManager) {
        super(reservationManager);
    }

    public Iterator<Map<String, Object>> getRows(List<String> displayFields, 
            int nBucketSize, int nBucketNumber) throws Exception {
        String userId = (String)variables.get("userid");
        Object imageIdValue = variables.get("rm_imageid");
        // String.valueOf accepts a non-string id, so an Integer 7 becomes "7". A missing value
        // stays null rather than becoming "null", so the emptiness check below still catches it.
        String imageId = imageIdValue == null ? null : String.valueOf(imageIdValue);
        String selectedOrgUnit = (String)variables.get("rm_orgunit");
        
        // If System Image Id is not selected yet then don't call webservice
        if (Util.isEmpty(imageId)) {
        	// The results field is left as it was, so getTotalRowCount still reflects the previous
        	// call.
        	return new ArrayList<Map<String, Object>>().iterator();
        }
        
        if (Util.isEmpty(selectedOrgUnit)) {
            // The default org unit is fetched only when none was selected, which costs one more
            // service call.
            selectedOrgUnit = reservationManager.getDefaultOrgUnit(userId);
        }
        // Invoke Reservation Manager Web Service
        Map<String, String> templates = reservationManager.getSoftwareList(imageId, userId, selectedOrgUnit, false);
        
        this.results = new ArrayList<Map<String, Object>>();
        
        int start = getStart(nBucketSize, nBucketNumber);
        int end = getEnd(nBucketSize, start, templates.size());
        
        int i = 0;
        // Entries are counted in iteration order, and only those whose index lies from start up to
        // end are added.
        for (Map.Entry<String,String> template : templates.entrySet()) {
            if (start > templates.size()) {
                break;
            }
            
            if (i >= end) {
                break;   
            }
            
            if (i >= start) {
                Map<String, Object> row = new HashMap<String, Object>();
                // The map key becomes the id and the map value becomes the display name.
                row.put("software_id", template.getKey());
                row.put("software_name", template.getValue());
                results.add(row);
            }
            i++;
        }
        
        return results.iterator();         
    }
}
