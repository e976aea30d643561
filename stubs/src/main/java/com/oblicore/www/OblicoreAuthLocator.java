// Stand-in for the generated client of the SLA server's older web services: the locator. The address is
// ignored; the port is the in-process stand-in (OblicoreAuthStandIn), whose state is shared in the JVM.
package com.oblicore.www;

import java.net.URL;

import javax.xml.rpc.ServiceException;

public class OblicoreAuthLocator {

	public OblicoreAuthSoap getOblicoreAuthSoap(URL portAddress) throws ServiceException {
		return new OblicoreAuthStandIn();
	}
}
