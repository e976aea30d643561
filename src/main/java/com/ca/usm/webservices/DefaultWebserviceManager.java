package com.ca.usm.webservices;

import java.rmi.Remote;
import java.util.HashMap;

/**
 * Keeps only the configured settings: it has no SOAP stub, login always returns 0, and the
 * connection test always fails.
 */
public class DefaultWebserviceManager extends AbstractWebserviceManager {

	/**
	 * Creates a new instance of <code>DefaultWebserviceManager</code>.
	 * Initialize with the configuration of the given group.
	 */
	public DefaultWebserviceManager(String prodCode,String domain,String groupName) {
		super( prodCode, domain, groupName);
		
		
	}

	/* (non-Javadoc)
	 * @see com.ca.usm.webservices.AbstractWebserviceManager#getSoapService()
	 */
	@Override
	public Remote getSoapService() throws WebserviceException {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.ca.usm.webservices.AbstractWebserviceManager#login()
	 */
	@Override
	public int login() throws WebserviceException {
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.ca.usm.webservices.AbstractWebserviceManager#testConnection(java.util.HashMap)
	 */
	@Override
	public boolean testConnection(HashMap<String, String> req)
			throws WebserviceException {
		return false;
	}
	public String getBaseURL()
	{
		return m_wsBaseURL.substring(0,m_wsBaseURL.length()-1);
	}

}
