package com.ca.usm.billing;

/**
 * Lifecycle contract whose initialize and uninitialize declare no exceptions.
 */
public interface IExtension {
	/**
	 * Initializes the extension.
	 */
	public void initialize();

	/**
	 * Uninitializes the extension.
	 */

	public void uninitialize();

	/**
	 * The isInitialized operation answers true if the component has been
	 * initialized successfully.
	 * 
	 * @return true if the component has been initialized.
	 */
	public boolean isInitialized();
}
