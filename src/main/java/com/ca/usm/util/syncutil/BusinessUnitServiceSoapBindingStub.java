/*
 * Sends each business unit, news and login operation as a remote call and gives back the typed
 * result. Every public method packs its parameters, in declaration order, into an Object array and
 * hands it with the operation name to invoke. invoke builds a new Axis Call per request from the
 * endpoint, port name and credentials kept in the Stub base fields, so changes made to those
 * between calls apply to the next call. JavaUtils.convert then turns the deserialized object into
 * the declared return type.
 */
package com.ca.usm.util.syncutil;

import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.namespace.QName;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;
import org.apache.axis.utils.JavaUtils;

/**
 * Axis client of the project's own BusinessUnitService SOAP service (see soap.services.BusinessUnitImpl).
 * Every operation is one SOAP call to the endpoint address, in namespace urn:usmBusinessUnitService; the User, Account
 * and BusinessUnit beans are mapped by their simple names in that namespace. Faults come back as
 * AxisFault.
 */
public class BusinessUnitServiceSoapBindingStub extends org.apache.axis.client.Stub implements BusinessUnitImpl {

	/**
	 * Used both for the operation names and for the bean type names, so it has to match the
	 * namespace the service publishes.
	 */
	private static final String NAMESPACE = "urn:usmBusinessUnitService";

	public BusinessUnitServiceSoapBindingStub(URL endpointURL, javax.xml.rpc.Service service) throws AxisFault {
		// With no service given, a default Axis Service is created, because invoke always calls
		// createCall on this field.
		super.service = service == null ? new org.apache.axis.client.Service() : service;
		// Stored without any check; each invoke reads it as the target address.
		super.cachedEndpoint = endpointURL;
	}

	/**
	 * Builds a fresh Call on every request, so none of its settings carry over from one operation
	 * to the next. A ServiceException from createCall is rewrapped as an AxisFault, which is a
	 * RemoteException, so callers see one failure type.
	 */
	private Object invoke(String operation, Object[] args) throws RemoteException {
		try {
			Call call = (Call) super.service.createCall();
			call.setTargetEndpointAddress(super.cachedEndpoint);
			// Port name and credentials are copied only when set on the stub; a password without a
			// username is not sent.
			if (super.cachedPortName != null) {
				call.setPortName(super.cachedPortName);
			}
			if (super.cachedUsername != null) {
				call.setUsername(super.cachedUsername);
				call.setPassword(super.cachedPassword);
			}
			// For "getBusinessUnit" this gives {urn:usmBusinessUnitService}getBusinessUnit.
			call.setOperationName(new QName(NAMESPACE, operation));
			// Registered on every Call because the Call is new each time; these mappings let bean
			// arguments and results be serialized and read back.
			register(call, User.class);
			register(call, Account.class);
			register(call, BusinessUnit.class);
			return call.invoke(args);
		} catch (javax.xml.rpc.ServiceException e) {
			throw AxisFault.makeFault(e);
		}
	}

	private static void register(Call call, Class<?> bean) {
		// The type name is the simple name of the local subclass, so Account.class maps to
		// {urn:usmBusinessUnitService}Account, and renaming a bean class changes its name on the
		// wire.
		QName qname = new QName(NAMESPACE, bean.getSimpleName());
		call.registerTypeMapping(bean, qname, new BeanSerializerFactory(bean, qname), new BeanDeserializerFactory(bean, qname));
	}

	public BusinessUnit addContactToBusinessUnit(java.lang.String token, java.lang.String userId, User businessUnit) throws java.rmi.RemoteException, ContentAccessDeniedException, WebServiceException, InvalidFormatException, ItemNotFoundException, PropertyNotSetException {
		// The array order, token then userId then the User bean, is the parameter order sent to
		// the service.
		return (BusinessUnit) JavaUtils.convert(invoke("addContactToBusinessUnit", new Object[] { token, userId, businessUnit }), BusinessUnit.class);
	}

	public User getContactFromBusinessUnit(java.lang.String token, java.lang.String id) throws java.rmi.RemoteException, ContentAccessDeniedException, WebServiceException, InvalidFormatException, ItemNotFoundException, PropertyNotSetException {
		return (User) JavaUtils.convert(invoke("getContactFromBusinessUnit", new Object[] { token, id }), User.class);
	}

	public BusinessUnit removeContactFromBusinessUnit(java.lang.String token, java.lang.String id) throws java.rmi.RemoteException, ContentAccessDeniedException, WebServiceException, InvalidFormatException, ItemNotFoundException, PropertyNotSetException {
		return (BusinessUnit) JavaUtils.convert(invoke("removeContactFromBusinessUnit", new Object[] { token, id }), BusinessUnit.class);
	}

	public Account[] getAccountsFromBusinessUnit(java.lang.String token, java.lang.String id) throws java.rmi.RemoteException, ContentAccessDeniedException, WebServiceException, InvalidFormatException, ItemNotFoundException, PropertyNotSetException {
		// convert turns the deserialized array into an Account[] to match the declared result.
		return (Account[]) JavaUtils.convert(invoke("getAccountsFromBusinessUnit", new Object[] { token, id }), Account[].class);
	}

	public java.lang.String logIn(java.lang.String param0, java.lang.String param1, java.lang.String param2) throws java.rmi.RemoteException, WebServiceException {
		return (java.lang.String) JavaUtils.convert(invoke("logIn", new Object[] { param0, param1, param2 }), java.lang.String.class);
	}

	public void logOut(java.lang.String token) throws java.rmi.RemoteException {
		// The service's reply is discarded.
		invoke("logOut", new Object[] { token });
	}

	public java.lang.String logInToken(java.lang.String param1) throws java.rmi.RemoteException, WebServiceException {
		return (java.lang.String) JavaUtils.convert(invoke("logInToken", new Object[] { param1 }), java.lang.String.class);
	}

	public BusinessUnit deleteBusinessUnit(java.lang.String token, java.lang.String id) throws java.rmi.RemoteException, ContentAccessDeniedException, WebServiceException, InvalidFormatException, ItemNotFoundException, PropertyNotSetException {
		return (BusinessUnit) JavaUtils.convert(invoke("deleteBusinessUnit", new Object[] { token, id }), BusinessUnit.class);
	}

	public java.lang.String addNewsMessage(java.lang.String token, java.lang.String category, java.lang.String subject, java.lang.String body, java.lang.String startDate, java.lang.String endDate, java.lang.String urls, java.lang.String tenants, int getPriority, boolean ttlitbl) throws java.rmi.RemoteException, ContentAccessDeniedException, WebServiceException, InvalidFormatException, ItemNotFoundException, PropertyNotSetException {
		// getPriority and ttlitbl are autoboxed into an Integer and a Boolean in the argument
		// array, for example 3 and true become Integer 3 and Boolean.TRUE.
		return (java.lang.String) JavaUtils.convert(invoke("addNewsMessage", new Object[] { token, category, subject, body, startDate, endDate, urls, tenants, getPriority, ttlitbl }), java.lang.String.class);
	}

	public BusinessUnit getBusinessUnit(java.lang.String token, java.lang.String id) throws java.rmi.RemoteException, ContentAccessDeniedException, WebServiceException, InvalidFormatException, ItemNotFoundException, PropertyNotSetException {
		return (BusinessUnit) JavaUtils.convert(invoke("getBusinessUnit", new Object[] { token, id }), BusinessUnit.class);
	}

	public BusinessUnit createBusinessUnit(java.lang.String token, BusinessUnit newBu) throws java.rmi.RemoteException, ContentAccessDeniedException, WebServiceException, InvalidFormatException, ItemNotFoundException, PropertyNotSetException {
		return (BusinessUnit) JavaUtils.convert(invoke("createBusinessUnit", new Object[] { token, newBu }), BusinessUnit.class);
	}

	public java.lang.String addNewsMessages(java.lang.String token, java.lang.String category, java.lang.String subject, java.lang.String body, java.lang.String startDate, java.lang.String endDate, java.lang.String[] urls, java.lang.String[] tenants, int getPriority, boolean ttlitbl) throws java.rmi.RemoteException, ContentAccessDeniedException, WebServiceException, InvalidFormatException, ItemNotFoundException, PropertyNotSetException {
		// Same parameters as addNewsMessage except that urls and tenants are sent as String arrays
		// rather than single strings.
		return (java.lang.String) JavaUtils.convert(invoke("addNewsMessages", new Object[] { token, category, subject, body, startDate, endDate, urls, tenants, getPriority, ttlitbl }), java.lang.String.class);
	}

	public BusinessUnit editBusinessUnit(java.lang.String token, BusinessUnit emp) throws java.rmi.RemoteException, ContentAccessDeniedException, WebServiceException, InvalidFormatException, ItemNotFoundException, PropertyNotSetException {
		return (BusinessUnit) JavaUtils.convert(invoke("editBusinessUnit", new Object[] { token, emp }), BusinessUnit.class);
	}
}
