package com.ca.usm.billing.AccountManager;

import com.ca.usm.datasource.DBObject;

/**
 * Interface to inherit from when implementing a new account plugin.
 * 
 */
public interface IAccountPlugin
{
	/**
	 * The method that will be called to initialize the plugin.  All initialization for an object must be done here.
	 * 
	 * @param dbObject This represents the row in the database that is responsible for this object
	 * @throws AcctPluginInitializationException
	 */
	public abstract void Initialize(DBObject dbObject) throws AcctPluginInitializationException;

	/**
	 * The method that will be called to uninitialize the plugin.  All uninitialization for an object must be done here.
	 * 
	 * @throws AcctPluginUnInitializationException
	 */
	public abstract void Uninitialize() throws AcctPluginUnInitializationException;

	/**
	 * The method that will be called to return the pluginID for this plugin.
	 * 
	 * @return the plugin ID
	 */
	public abstract String getPluginID();

	/**
	 * The method that will be called to return the pluginClass for this plugin.
	 * 
	 * @return the plugin class
	 */
	public abstract String getPluginClass();

	/**
	 * The method that will be called to return the pluginType for this plugin.
	 * 
	 * @return the plugin type
	 */
	public abstract String getPluginType();
	
	/**
	 * The method that will be called to return the plugin display name for this plugin.
	 * This name is to identify the plugin name with the implementation (Payment terms, etc)
	 * It is the responsibility for the writer of a new plugin needs to provide a name specific 
	 * to the implementation.
	 */
	public abstract String getPluginDisplayName();
}
