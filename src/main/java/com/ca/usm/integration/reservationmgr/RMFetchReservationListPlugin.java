/*
 * Returns exactly one row for the reservation whose id is in the "reservationId" variable. The row
 * holds that reservation's maximum end time twice: as epoch milliseconds in a string, and
 * formatted with the date and time formats of the tenant in "DOMAINID". The paging arguments are
 * not used.
 */
package com.ca.usm.integration.reservationmgr;

import com.ca.usm.common.Tenant;
import com.ca.usm.domain.tenant.service.TenantHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This webscript class fetches the maximum end time of a reservation from RM Web Service. 
 */

public class RMFetchReservationListPlugin extends AbstractRMPlugin {

    public Iterator<Map<String, Object>> getRows(List<String> displayFields, 
            int nBucketSize, int nBucketNumber) throws Exception {
    	String userId = (String)variables.get("userid");
    	// reservationId must be a numeric string, or Integer.valueOf throws NumberFormatException.
    	ReservationRequest templates = reservationManager.getReservationDetail(Integer.valueOf((String)variables.get("reservationId")), userId, "", (String)variables.get("DOMAINID"), false);
    	
    	results = new ArrayList<Map<String, Object>>();
    	Map<String, Object> row = new HashMap<String, Object>();
    	Tenant tenant = TenantHelper.getTenant(((String)variables.get("DOMAINID")));
        String dateFormat = tenant.getDateFormat();
        String timeFormat = tenant.getTimeFormat();
        // The tenant's two formats are joined with one space. For example, "MM/dd/yyyy" and
        // "HH:mm" form the pattern "MM/dd/yyyy HH:mm".
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat+" "+timeFormat);
    	// The raw milliseconds let callers compare times, and the formatted value is for display.
    	row.put("max_end_time_millis", String.valueOf(templates.getMaxEndTime().getTimeInMillis()));
    	row.put("max_end_time", formatter.format(templates.getMaxEndTime().getTime()));
    	results.add(row);
        
        return results.iterator();        
    }
}
