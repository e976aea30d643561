/*
 * Base class for account plugins. Initialize and Uninitialize do nothing here and are there for
 * subclasses such as the billing cycle and invoice plugins to override. The plugin id, class, type
 * and display name are held in fields that the public getters read.
 */
package com.ca.usm.billing.AccountManager;

import com.ca.usm.datasource.DBObject;

public abstract class CAccountPlugin implements IAccountPlugin {
	
	/**
	 * @see com.ca.usm.billing.AccountManager.IAccountPlugin#Initialize(com.ca.usm.datasource.DBObject)
	 */
	@Override
	public void Initialize(DBObject dobj)
			throws AcctPluginInitializationException {
		
	}

	/**
	 * @see com.ca.usm.billing.AccountManager.IAccountPlugin#Uninitialize()
	 */
	@Override
	public void Uninitialize() throws AcctPluginUnInitializationException {
		
	}

	/**
	 * @see com.ca.usm.billing.AccountManager.IAccountPlugin#getPluginID()
	 */
	@Override
	public String getPluginID() {
		
		return m_pid;
	}

	/**
	 * @see com.ca.usm.billing.AccountManager.IAccountPlugin#getPluginClass()
	 */
	@Override
	public String getPluginClass() {
		
		return m_pclass;
	}

	/**
	 * @see com.ca.usm.billing.AccountManager.IAccountPlugin#getPluginType()
	 */
	@Override
	public String getPluginType() {
		
		return m_ptype;
	}

	/**
	 * @see com.ca.usm.billing.AccountManager.IAccountPlugin#getPluginDisplayName()
	 */
	@Override
	public String getPluginDisplayName() {
		
		return m_pdisplayName;
	}
	
	/**
	 * The setters are package-private, so only classes in this package can assign the identity.
	 * Each getter returns null until its setter has run.
	 */
	void setPluginID(String pluginID){
		 m_pid = pluginID;
	 }
	
	void setPluginClass(String pluginClass){
		 m_pclass= pluginClass;
	 }
	
	void setPluginType(String pluginType){
		 m_ptype= pluginType;
	 }
	
	void setPluginDisplayName(String pluginDisplayName){
		 m_pdisplayName = pluginDisplayName;
	 }


	 private String m_pid  = null;
	 private String m_pclass = null;
	 private String m_pdisplayName = null;
	 private String m_ptype = null;

	
}
