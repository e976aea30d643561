package com.ca.usm.slaprocessor;

import com.ca.usm.system.ApplicationLifecycleListener;

/**
 * ApplicationLifecycleListener that shuts down the SLAProcessor
 * when the application is destroyed.
 */
public class SLAProcessorIntitializer implements ApplicationLifecycleListener {

	/* (non-Javadoc)
	 * @see com.ca.usm.system.ApplicationLifecycleListener#applicationStarted()
	 */
	public void applicationStarted() {

	}

	/* (non-Javadoc)
	 * @see com.ca.usm.system.ApplicationLifecycleListener#applicationDestroyed()
	 */
	public void applicationDestroyed() {
		// applicationStarted does nothing, so the only lifecycle work is shutting down the
		// instance returned by getInstance.
		SLAProcessor instance = SLAProcessor.getInstance();
		instance.shutdown();
	}
}
