package com.ca.usm.datasource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The driver that CaDBCPDataSource installs when none is set; connect only delegates.
 */
public class CaDbcpDriver extends DBJDBC {
	
	private static final Log log = LogFactory.getLog(CaDbcpDriver.class);
	
	/**
	 * Call super's <code>connect()</code>
	 *
	 * @exception Exception
	 *                if any error occurs
	 */
	@Override
	public void connect() throws Exception {
		super.connect();
	}
	
}
