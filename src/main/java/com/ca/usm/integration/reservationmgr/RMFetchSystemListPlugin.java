/*
 * When a physical system is chosen, builds a reservation create request from all request variables
 * and asks the Reservation Manager which resources can be reserved. One page of those resources is
 * returned as rows with system_id and system_name. Without a chosen physical system, it returns an
 * empty iterator and makes no service call.
 */
package com.ca.usm.integration.reservationmgr;

import com.ca.usm.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This webscript class fetches a list of systems from RM Web Service. 
 * For pagination to work, RM web service must add supports for pagination. 
 */

public class RMFetchSystemListPlugin extends AbstractRMPlugin {

    public Iterator<Map<String, Object>> getRows(List<String> displayFields, 
            int nBucketSize, int nBucketNumber) throws Exception {
    	// The results field is not reset on this early return, so getTotalRowCount keeps the
    	// previous count.
    	if (Util.isEmpty((String)variables.get("physical_system_id"))) {
			return new ArrayList<Map<String, Object>>().iterator();
		}
        // Invoke Reservation Manager Web Service
        List<ReservableResource> resources = reservationManager.getReservableResources(buildReservationRequest(variables));
        
        this.results = new ArrayList<Map<String, Object>>();
        
        int start = getStart(nBucketSize, nBucketNumber);
        int end = getEnd(nBucketSize, start, resources.size());
        
        int i = 0;
        for (ReservableResource resource : resources) {
            // A start beyond the resource count breaks out at once, and otherwise only indexes
            // from start up to end are kept.
            if (start > resources.size()) {
                break;
            }
            
            if (i >= end) {
                break;   
            }
            
            if (i >= start) {
                Map<String, Object> row = new HashMap<String, Object>();
                row.put("system_id", resource.getId());
                row.put("system_name", resource.getName());
                results.add(row);
            }
            i++;
        }
        
        return results.iterator();        
    }
    
   /**
    * The parameter hides the inherited variables field, so any map can be used to build a request.
    * The start and end times are read from epoch-millisecond strings, the user id is set as both
    * requester and requested-for user, and every variable is copied into the details.
    */
   ReservationCreateRequest buildReservationRequest(Map<String, Object> variables) {
        ReservationCreateRequest request = new ReservationCreateRequest();
	    // start_date_time and end_date_time must be numeric strings. A missing or non-numeric
	    // value makes Long.valueOf throw NumberFormatException, and "0" means the epoch instant.
	    Calendar startDateTime = this.getCalendarFromLong(Long.valueOf((String)variables.get("start_date_time")));
	    Calendar endDateTime = this.getCalendarFromLong(Long.valueOf((String)variables.get("end_date_time")));
	    request.setStartTime(startDateTime);
	    request.setEndTime(endDateTime);
	    // String.valueOf turns a missing user id into the text "null" rather than failing.
	    request.setRequestByUser(String.valueOf(variables.get("userid")));
	    request.setRequestForUser(String.valueOf(variables.get("userid")));
	    
	    Map<String, String> details = new HashMap<String, String>();
	    for (Map.Entry<String, Object> entry : variables.entrySet()) {
	    	// Every variable goes into the details as text, with null values becoming "null".
	    	details.put(entry.getKey(), String.valueOf(entry.getValue()));
	    }
	    request.setReservationDetails(details);
	    // user_name is added last, so it replaces any user_name variable copied above.
	    request.getReservationDetails().put("user_name", String.valueOf(variables.get("userid")));
	    return request;
    }
	    
    /**
     * The calendar uses the default time zone and locale, but it holds exactly the given instant.
     */
    private Calendar getCalendarFromLong(Long date) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(date));
        return c;
    }
}
