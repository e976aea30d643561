/*
 * Base for reservation report plugins: a subclass fills results while building rows, and
 * getTotalRowCount reports its size, or 0 before any fill.
 */
package com.ca.usm.integration.reservationmgr.plugins;

import com.ca.usm.reporting.AbstractReportPlugin;

import java.util.List;
import java.util.Map;

public abstract class AbstractReservationPlugin extends AbstractReportPlugin {
    
    protected List<Map<String, Object>> results;

    @Override
    public void initialize() throws InstantiationException {
    }

    @Override
    public int getTotalRowCount() {
        if (results == null) {
            return 0;
        }
        return results.size();
    }    
    
}
