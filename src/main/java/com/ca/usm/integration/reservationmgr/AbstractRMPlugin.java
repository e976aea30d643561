package com.ca.usm.integration.reservationmgr;

import com.ca.usm.reporting.AbstractReportPlugin;
import com.ca.usm.webservices.RMWebserviceManager;

import java.util.List;
import java.util.Map;

/**
 * An abstract plugin class to provide common services for all plugins related to Reservation Manager. 
 */

public abstract class AbstractRMPlugin extends AbstractReportPlugin {
    /**
     * List of result rows.
     */
    protected List<Map<String, Object>> results;
    
    /**
     * Reservation manager webservice manager.
     */
    protected RMWebserviceManager reservationManager;
    
    /**
     * Dummy constructor.
     */
    public AbstractRMPlugin() {
    }
    
    /**
     * Parameterized constructor.
     * @param reservationManager
     */
    public AbstractRMPlugin(RMWebserviceManager reservationManager) {
        this.reservationManager = reservationManager;
    }
    
    /* (non-Javadoc)
     * @see com.ca.usm.reporting.AbstractReportPlugin#initialize()
     */
    @Override
    public void initialize() throws InstantiationException {
        // Replaces any manager given to the constructor with a new instance.
        reservationManager = new RMWebserviceManager();
    }
    
    /**
     * Returns zero before getRows has run. Afterwards, results holds only the rows of the last
     * page built, so this counts that page.
     */
    @Override
    public int getTotalRowCount() {
        if (results == null) {
            return 0;
        }
        return results.size();
    }
}
