/*
 * Ties the service-request queue manager to the application lifecycle: its receivers start when
 * the application starts and are shut down when it is destroyed.
 */
package com.ca.usm.integration.servicepoint.ebl;

import com.ca.usm.system.ApplicationLifecycleListener;

public class EBLServiceRequestQueueListener implements ApplicationLifecycleListener{
	public void applicationStarted() {
		EBLServiceRequestQueueManager.getInstance().initilize();
		
	}

	public void applicationDestroyed() {
		EBLServiceRequestQueueManager.getInstance().uninitialize();
	}
}
