package com.ca.usm.util.syncutil;

/**
 * Axis locator that builds UserServiceSoapBindingStub instances for the single
 * UserService port.
 */
public class UserServiceImplServiceLocator extends
		org.apache.axis.client.Service implements
		com.ca.usm.util.syncutil.UserServiceImplService {

	public UserServiceImplServiceLocator() {
	}

	public UserServiceImplServiceLocator(
			org.apache.axis.EngineConfiguration config) {
		super(config);
	}

	public UserServiceImplServiceLocator(java.lang.String wsdlLoc,
			javax.xml.namespace.QName sName)
			throws javax.xml.rpc.ServiceException {
		super(wsdlLoc, sName);
	}

	/**
	 * Default endpoint; change it through setUserServiceEndpointAddress or
	 * setEndpointAddress before asking for a stub.
	 */
	private java.lang.String UserService_address = "http://localhost:8080/usm/services/UserService";

	public java.lang.String getUserServiceAddress() {
		return UserService_address;
	}

	// The WSDD service name defaults to the port name.
	private java.lang.String UserServiceWSDDServiceName = "UserService";

	public java.lang.String getUserServiceWSDDServiceName() {
		return UserServiceWSDDServiceName;
	}

	public void setUserServiceWSDDServiceName(java.lang.String name) {
		UserServiceWSDDServiceName = name;
	}

	/**
	 * A malformed address surfaces as ServiceException.
	 */
	public com.ca.usm.util.syncutil.UserServiceImpl getUserService()
			throws javax.xml.rpc.ServiceException {
		java.net.URL endpoint;
		try {
			endpoint = new java.net.URL(UserService_address);
		} catch (java.net.MalformedURLException e) {
			throw new javax.xml.rpc.ServiceException(e);
		}
		return getUserService(endpoint);
	}

	/**
	 * Returns null, not an exception, when the stub cannot be created, so callers must check the
	 * result.
	 */
	public com.ca.usm.util.syncutil.UserServiceImpl getUserService(
			java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
		try {
			com.ca.usm.util.syncutil.UserServiceSoapBindingStub _stub = new com.ca.usm.util.syncutil.UserServiceSoapBindingStub(
					portAddress, this);
			_stub
					.setPortName(getUserServiceWSDDServiceName());
			return _stub;
		} catch (org.apache.axis.AxisFault e) {
			return null;
		}
	}

	public void setUserServiceEndpointAddress(java.lang.String address) {
		UserService_address = address;
	}

	/**
	 * For the given interface, get the stub implementation. If this service has
	 * no port for the given interface, then ServiceException is thrown.
	 */
	public java.rmi.Remote getPort(Class serviceEndpointInterface)
			throws javax.xml.rpc.ServiceException {
		try {
			if (com.ca.usm.util.syncutil.UserServiceImpl.class
					.isAssignableFrom(serviceEndpointInterface)) {
				com.ca.usm.util.syncutil.UserServiceSoapBindingStub _stub = new com.ca.usm.util.syncutil.UserServiceSoapBindingStub(
						new java.net.URL(UserService_address), this);
				_stub
						.setPortName(getUserServiceWSDDServiceName());
				return _stub;
			}
		} catch (java.lang.Throwable t) {
			throw new javax.xml.rpc.ServiceException(t);
		}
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
		if ("UserService".equals(inputPortName)) {
			return getUserService();
		} else {
			// Other port names get the interface-based stub relabelled with the given QName.
			java.rmi.Remote _stub = getPort(serviceEndpointInterface);
			((org.apache.axis.client.Stub) _stub).setPortName(portName);
			return _stub;
		}
	}

	public javax.xml.namespace.QName getServiceName() {
		return new javax.xml.namespace.QName("urn:usmUserService",
				"UserServiceImplService");
	}

	/**
	 * Built lazily on first call to getPorts.
	 */
	private java.util.HashSet ports = null;

	public java.util.Iterator getPorts() {
		if (ports == null) {
			ports = new java.util.HashSet();
			ports
					.add(new javax.xml.namespace.QName("urn:usmUserService",
							"UserService"));
		}
		return ports.iterator();
	}

	/**
	 * Set the endpoint address for the specified port name.
	 */
	public void setEndpointAddress(java.lang.String portName,
			java.lang.String address) throws javax.xml.rpc.ServiceException {

		// Only the exact name "UserService" is accepted.
		if ("UserService".equals(portName)) {
			setUserServiceEndpointAddress(address);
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
		// Only the local part is used; the namespace is ignored.
		setEndpointAddress(portName.getLocalPart(), address);
	}
}
