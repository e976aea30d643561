/*
 * Reads properties from C:/rm.txt and, for each comma-separated id in rid, calls the inherited
 * reservation manager's setReservationStatus as the userid property, which defaults to spadmin. It
 * always returns exactly one row: id 0 with error false on success, or id 1 with error true and
 * the exception message if reading the file or any call fails.
 */
package com.ca.usm.integration.reservationmgr;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public class RMSetReservationStatus extends AbstractRMPlugin {

    @Override
    public Iterator<Map<String, Object>> getRows(final List<String> displayFields, final int nBucketSize,
            final int nBucketNumber) throws Exception {
        final Map<String, Object> row = new HashMap<String, Object>();
        try {
            final Properties p = new Properties();
            final FileReader reader = new FileReader("C:/rm.txt");
            try {
                p.load(reader);
            } finally {
                reader.close();
            }
            final String userid = p.getProperty("userid", "spadmin");
            final String rids = p.getProperty("rid", "");
            // An empty or missing rid makes no calls but still returns the success row. Ids
            // handled before a failure keep their new status.
            final StringTokenizer ridTokens = new StringTokenizer(rids, ",");
            while (ridTokens.hasMoreTokens()) {
                final String rid = ridTokens.nextToken();
                reservationManager.setReservationStatus(userid, rid);
            }
            row.put("id", "0");
            row.put("error", "false");
            row.put("reason", "");
        } catch (final Exception e) {
            row.put("id", "1");
            row.put("error", "true");
            row.put("reason", e.getMessage());
        }
        results = new ArrayList<Map<String, Object>>();
        results.add(row);
        return results.iterator();
    }
}
