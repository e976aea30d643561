package com.ca.usm.common;

import com.ca.usm.system.ApplicationLifecycleListener;

public class UsmTenantCacheListenerInitializer implements ApplicationLifecycleListener
{

    public void applicationStarted()
    {
	    UsmTenantCacheListener.getInstance();
    }

    public void applicationDestroyed()
    {
        //do nothing, but must be required to implement from interface
    }

}
