// Stand-in for the generated client of the service-desk server: the locator. The endpoint address is
// ignored; every port is the in-process server (USD_WebServiceStandIn), whose state is
// shared in the JVM.
package com.ca.www.UnicenterServicePlus.ServiceDesk;

import javax.xml.rpc.ServiceException;

public class USD_WebServiceLocator {

	public void setUSD_WebServiceSoapEndpointAddress(String address) {
	}

	public USD_WebServiceSoap getUSD_WebServiceSoap() throws ServiceException {
		return new USD_WebServiceStandIn();
	}
}
