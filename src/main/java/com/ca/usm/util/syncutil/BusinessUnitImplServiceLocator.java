/*
 * Axis client Service that creates BusinessUnitServiceSoapBindingStub instances for the
 * BusinessUnitImpl interface. A mutable address string and WSDD port name are shared by all stub
 * factories here: getBusinessUnitService() parses the address into a URL and delegates to the URL
 * overload, and getPort(Class) builds a stub the same way. setEndpointAddress accepts only the
 * port name "BusinessUnitService" and updates that address, which affects stubs created afterwards
 * but not ones already handed out.
 */
package com.ca.usm.util.syncutil;

public class BusinessUnitImplServiceLocator extends
		org.apache.axis.client.Service implements
		com.ca.usm.util.syncutil.BusinessUnitImplService {

	public BusinessUnitImplServiceLocator() {
	}

	public BusinessUnitImplServiceLocator(
			org.apache.axis.EngineConfiguration config) {
		super(config);
	}

	public BusinessUnitImplServiceLocator(java.lang.String wsdlLoc,
			javax.xml.namespace.QName sName)
			throws javax.xml.rpc.ServiceException {
		super(wsdlLoc, sName);
	}

	/**
	 * Default endpoint, read when each stub is created and changed through
	 * setBusinessUnitServiceEndpointAddress or setEndpointAddress.
	 */
	private java.lang.String BusinessUnitService_address = "http://usm-host.example:8080/usm/services/BusinessUnitService";

	public java.lang.String getBusinessUnitServiceAddress() {
		return BusinessUnitService_address;
	}

	// The WSDD service name defaults to the port name.
	private java.lang.String BusinessUnitServiceWSDDServiceName = "BusinessUnitService";

	public java.lang.String getBusinessUnitServiceWSDDServiceName() {
		return BusinessUnitServiceWSDDServiceName;
	}

	public void setBusinessUnitServiceWSDDServiceName(java.lang.String name) {
		BusinessUnitServiceWSDDServiceName = name;
	}

	/**
	 * A malformed address surfaces as a ServiceException wrapping the MalformedURLException.
	 */
	public com.ca.usm.util.syncutil.BusinessUnitImpl getBusinessUnitService()
			throws javax.xml.rpc.ServiceException {
		java.net.URL endpoint;
		try {
			endpoint = new java.net.URL(BusinessUnitService_address);
		} catch (java.net.MalformedURLException e) {
			throw new javax.xml.rpc.ServiceException(e);
		}
		return getBusinessUnitService(endpoint);
	}

	/**
	 * If the stub constructor throws AxisFault, this returns null instead of throwing, so callers
	 * must check for null.
	 */
	public com.ca.usm.util.syncutil.BusinessUnitImpl getBusinessUnitService(
			java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
		try {
			com.ca.usm.util.syncutil.BusinessUnitServiceSoapBindingStub _stub = new com.ca.usm.util.syncutil.BusinessUnitServiceSoapBindingStub(
					portAddress, this);
			_stub
					.setPortName(getBusinessUnitServiceWSDDServiceName());
			return _stub;
		} catch (org.apache.axis.AxisFault e) {
			return null;
		}
	}

	public void setBusinessUnitServiceEndpointAddress(java.lang.String address) {
		BusinessUnitService_address = address;
	}

	/**
	 * For the given interface, get the stub implementation. If this service has
	 * no port for the given interface, then ServiceException is thrown.
	 */
	public java.rmi.Remote getPort(Class serviceEndpointInterface)
			throws javax.xml.rpc.ServiceException {
		// Any Throwable, including a malformed address or a null interface argument, is wrapped in
		// a ServiceException.
		try {
			if (com.ca.usm.util.syncutil.BusinessUnitImpl.class
					.isAssignableFrom(serviceEndpointInterface)) {
				com.ca.usm.util.syncutil.BusinessUnitServiceSoapBindingStub _stub = new com.ca.usm.util.syncutil.BusinessUnitServiceSoapBindingStub(
						new java.net.URL(BusinessUnitService_address), this);
				_stub
						.setPortName(getBusinessUnitServiceWSDDServiceName());
				return _stub;
			}
		} catch (java.lang.Throwable t) {
			throw new javax.xml.rpc.ServiceException(t);
		}
		// Reached when the requested interface is not BusinessUnitImpl or a subtype of it.
		throw new javax.xml.rpc.ServiceException(
				"There is no stub implementation for the interface:  "
						+ (serviceEndpointInterface == null ? "null"
								: serviceEndpointInterface.getName()));
	}

	/**
	 * For the given interface, get the stub implementation. If this service has
	 * no port for the given interface, then ServiceException is thrown.
	 */
	public java.rmi.Remote getPort(javax.xml.namespace.QName portName,
			Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
		// A null port name falls back to the lookup by interface.
		if (portName == null) {
			return getPort(serviceEndpointInterface);
		}
		java.lang.String inputPortName = portName.getLocalPart();
		// Only the local part is compared, so the namespace is ignored; any other name builds a
		// stub by interface and renames its port to the given QName.
		if ("BusinessUnitService".equals(inputPortName)) {
			return getBusinessUnitService();
		} else {
			java.rmi.Remote _stub = getPort(serviceEndpointInterface);
			((org.apache.axis.client.Stub) _stub).setPortName(portName);
			return _stub;
		}
	}

	public javax.xml.namespace.QName getServiceName() {
		return new javax.xml.namespace.QName("urn:usmBusinessUnitService",
				"BusinessUnitImplService");
	}

	/**
	 * Created on the first getPorts call and holds the single known port QName.
	 */
	private java.util.HashSet ports = null;

	public java.util.Iterator getPorts() {
		if (ports == null) {
			ports = new java.util.HashSet();
			ports
					.add(new javax.xml.namespace.QName("urn:usmBusinessUnitService",
							"BusinessUnitService"));
		}
		return ports.iterator();
	}

	/**
	 * Set the endpoint address for the specified port name.
	 */
	public void setEndpointAddress(java.lang.String portName,
			java.lang.String address) throws javax.xml.rpc.ServiceException {

		// Case-sensitive exact match on the local port name.
		if ("BusinessUnitService".equals(portName)) {
			setBusinessUnitServiceEndpointAddress(address);
		} else
		{ // Unknown Port Name
			throw new javax.xml.rpc.ServiceException(
					" Cannot set Endpoint Address for Unknown Port" + portName);
		}
	}

	/**
	 * Set the endpoint address for the specified port name.
	 */
	public void setEndpointAddress(javax.xml.namespace.QName portName,
			java.lang.String address) throws javax.xml.rpc.ServiceException {
		// The namespace is ignored; a null portName throws NullPointerException.
		setEndpointAddress(portName.getLocalPart(), address);
	}
}
