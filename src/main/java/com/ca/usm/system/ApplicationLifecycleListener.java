package com.ca.usm.system;

/**
 * Allow modules/services to be notified when the application starts and stops.  
 * Note: The notifications will be called in the order these modules/services are 
 * registered with the ContextListener class. The stop notification will be issued 
 * in the opposite order the modules were registered.
 */
public interface ApplicationLifecycleListener 
{
	/**
	 * Called each time when the EAR is started/reloaded. Each implementer
	 * of this interface will have to register itself with the ContextListener.
	 */
	public void applicationStarted();
	
	/**
	 * Called each time when the EAR is stopped or reloaded. Do cleanup and 
	 * release of resources here.
	 */
	public void applicationDestroyed();
}
