package com.ca.usm.integration.itpam;

import com.ca.usm.system.ApplicationLifecycleListener;

/**
 * ITPAMQueueListener initializes and uninitializes the ITPAM queue manager
 * with the application lifecycle.
 */
public class ITPAMQueueListener implements ApplicationLifecycleListener
{


    /*
     * (non-Javadoc)
     * 
     * @see com.ca.usm.system.ApplicationLifecycleListener#applicationStarted()
     */
    @Override
    public void applicationStarted()
    {
        // initialize returns early once it has succeeded, so repeated start notifications do
        // nothing.
        ITPAMQueueManager.getInstance().initialize();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ca.usm.system.ApplicationLifecycleListener#applicationDestroyed()
     */
    @Override
    public void applicationDestroyed()
    {
        ITPAMQueueManager.getInstance().uninitialize();
    }

}
