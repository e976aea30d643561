// Stand-in for the generated client of the SLA server (portfolio service): the service class. The WSDL address
// and name are ignored; the port is the in-process stand-in of the server (IPortfolioStandIn).
package com.ca.usm.oblicore.openapi.portfolio;

import java.net.URL;

import javax.xml.namespace.QName;

public class Portfolio {

	public Portfolio(URL wsdlLocation, QName serviceName) {
	}

	public IPortfolio getWSHttpBindingIPortfolio() {
		return new IPortfolioStandIn();
	}
}
