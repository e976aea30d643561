package com.ca.usm.billing.util;

/**
 * Accounting engine application life cycle event listener.
 * 
 */
public interface AccountingLifecycleListener
{
	/**
	 * This function is called when the application has started.
	 */
	public void applicationStarted();
}
