package com.ca.usm.integration.servicepoint.ebl;

import com.ca.usm.system.ApplicationLifecycleListener;

/**
 * Implements <code>ApplicationLifecycleListener</code> to start the EBL service offering queue listeners when the application starts and stop them when it is destroyed.
 */
public class EBLServiceOfferingQueueListener implements ApplicationLifecycleListener {

    @Override
    public void applicationStarted() {
        // Start and stop both go through the single shared manager instance, so stop acts on the
        // receivers that start created.
        EBLServiceOfferingQueueManager.getInstance().initilize();
    }

    @Override
    public void applicationDestroyed() {
        EBLServiceOfferingQueueManager.getInstance().uninitialize();
    }

}
