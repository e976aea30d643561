// Stand-in for the generated client of the SLA server (repository service): the service class. The WSDL address
// and name are ignored; the port is the in-process stand-in of the server (IRepositoryStandIn).
package com.ca.usm.oblicore.openapi.repository;

import java.net.URL;

import javax.xml.namespace.QName;

public class Repository {

	public Repository(URL wsdlLocation, QName serviceName) {
	}

	public IRepository getWSHttpBindingIRepository() {
		return new IRepositoryStandIn();
	}
}
