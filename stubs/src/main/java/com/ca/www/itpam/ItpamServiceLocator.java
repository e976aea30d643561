// Stand-in for the generated client of the process-automation server: the locator. The address is
// ignored; every port is the in-process server (ItpamServiceStandIn), whose state is shared in the JVM.
package com.ca.www.itpam;

import java.net.URL;

import javax.xml.rpc.ServiceException;

public class ItpamServiceLocator implements ItpamService {

	public ItpamServiceSoap getItpamServiceSoap(URL portAddress) throws ServiceException {
		return new ItpamServiceStandIn();
	}
}
