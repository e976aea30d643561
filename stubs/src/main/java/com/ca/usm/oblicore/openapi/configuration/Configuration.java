// Stand-in for the generated client of the SLA server (configuration service): the service class. The WSDL
// address and name are ignored; the port is the in-process stand-in of the server (IConfigurationStandIn).
package com.ca.usm.oblicore.openapi.configuration;

import java.net.URL;

import javax.xml.namespace.QName;

public class Configuration {

	public Configuration(URL wsdlLocation, QName serviceName) {
	}

	public IConfiguration getWSHttpBindingIConfiguration() {
		return new IConfigurationStandIn();
	}
}
