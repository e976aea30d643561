// Stand-in for the generated client of the SLA server (contract service): the service class. The WSDL address
// and name are ignored; the port is the in-process stand-in of the server (IContractStandIn).
package com.ca.usm.oblicore.openapi.contract;

import java.net.URL;

import javax.xml.namespace.QName;

public class Contract {

	public Contract(URL wsdlLocation, QName serviceName) {
	}

	public IContract getWSHttpBindingIContract() {
		return new IContractStandIn();
	}
}
