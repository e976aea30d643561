package com.ca.usm.contentInterface;

/**
 * Interface implemented by content engine plugins.
 */
public interface Plugin {
	/**
	 * Stores the PluginContext obj
	 * 
	 * @param obj
	 */
	public void setContext(PluginContext obj);

	/**
	 * Resets the context obj.
	 */
	public void clearContext();
}
