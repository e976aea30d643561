/*
 * Fetches the reservations the user can cancel or extend within the selected org unit and returns
 * one page of them as rows. Each row holds the id, a display value, start and end times as
 * strings, the status text and the number of resources.
 */
package com.ca.usm.integration.reservationmgr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This webscript class fetches a list of reservation ids from RM Web Service. 
 * For pagination to work, RM web service must add supports for pagination. 
 */

public class RMFetchReservationIdListPlugin extends AbstractRMPlugin {

    public Iterator<Map<String, Object>> getRows(List<String> displayFields, 
            int nBucketSize, int nBucketNumber) throws Exception {
    	String userId = (String)variables.get("userid");
		String selectedOrgUnit = (String)variables.get("rm_orgunit");
		// A missing org unit is sent as an empty string instead of null. Unlike the other plugins,
		// this one never looks up a default org unit.
		if (selectedOrgUnit == null || selectedOrgUnit.length() == 0) {
			selectedOrgUnit = "";
		}
		
        // Invoke Reservation Manager Web Service
		List<ReservationRequest> reservations = reservationManager.getCancellableAndExtendableReservations(userId, selectedOrgUnit, false);
        
        this.results = new ArrayList<Map<String, Object>>();
        
        int start = getStart(nBucketSize, nBucketNumber);
        // The end bound is computed from the full reservation count, and the loop keeps only
        // indexes in the range from start up to end.
        int end = getEnd(nBucketSize, start, reservations.size());

        int i = 0;
        for (ReservationRequest reservation : reservations) {
            // When start lies past the list size, no row is added and an empty iterator comes
            // back.
            if (start > reservations.size()) {
                break;
            }
            
            if (i >= end) {
                break;   
            }
            
            if (i >= start) {
                Map<String, Object> row = new HashMap<String, Object>();
                row.put("id", reservation.getId());
                // A reservation named Build with id 42 shows as "Build (42)".
                row.put("value", reservation.getName() + " (" + reservation.getId() + ")");
                // The time value is reached through getTime().getTime() and concatenated with an
                // empty string to become a string.
                row.put("start_date_time", reservation.getStartTime().getTime().getTime()+"");
                row.put("end_date_time", reservation.getEndTime().getTime().getTime()+"");
                // The status is stored as its toString text, and the resource count is kept
                // unconverted.
                row.put("status", reservation.getStatus().toString());
                row.put("number_of_systems", reservation.getNumberOfResources());
                results.add(row);
            }
            i++;
        }
        
        return results.iterator();        
    }
}
