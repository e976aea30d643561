/*
 * Reports the reservations of one external system visible to one user as a page of rows. Each row
 * holds the reservation id, tracking id, start and end times as epoch-millisecond text, and the
 * status name.
 */
package com.ca.usm.integration.reservationmgr.plugins;

import com.ca.usm.datasource.CommonDB;
import com.ca.usm.integration.reservationmgr.data.Reservation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ReservationIdListPlugIn extends AbstractReservationPlugin {
    @Override
    public Iterator<Map<String, Object>> getRows(List<String> displayFields, int nBucketSize, int nBucketNumber) throws Exception {

        // Both values come from the report variables and are bound straight into the query; an
        // absent entry is passed as null.
        String externalSystemId = (String) variables.get("external_system_id");
        String userId = (String) variables.get("userid");

        CommonDB db = null;
        try {
            db = CommonDB.getDB();
            Reservation.Dao dao = db.buildDao(Reservation.Dao.class);
            List<Reservation> reservations = dao.findReservationsByExternalSystemByUser(externalSystemId, userId);  
            results = new ArrayList<Map<String, Object>>();

            // Rows at position i with start <= i < end are kept; e.g. start 10 and end 20 copy the
            // 11th through 20th reservations.
            int start = getStart(nBucketSize, nBucketNumber);
            int end = getEnd(nBucketSize, start, reservations.size());
            int i = 0;
            for (Reservation r : reservations) {
                // Leaves the loop once past the window, or at once when start lies beyond the
                // list.
                if (start > reservations.size() || i >= end) {
                    break;
                }
                if (i >= start) {
                    Map<String, Object> row = new HashMap<String, Object>();
                    row.put("id", r.getReservationId());
                    row.put("value", r.getTrackingId());
                    // A null start date, end date or status throws NullPointerException here,
                    // failing the whole page.
                    row.put("start_date_time", r.getStartDate().getTime().getTime() + "");
                    row.put("end_date_time", r.getEndDate().getTime().getTime() + "");
                    row.put("status", r.getStatus().toString());
                    results.add(row);
                }
                i++;
            }

        }catch (Exception e){
            throw e;
        }
        // results holds only this page, so getTotalRowCount afterwards counts the page's rows, not
        // every reservation found.
        return results.iterator();
    }
}
