/*
 * Sends each user, account and role operation as a remote call and gives back the typed result.
 * The constructor stores the endpoint and the Axis service; every public method wraps its
 * parameters, in order, into an Object array for invoke, which creates a new Call per request
 * using the endpoint, port name and credentials held in the Stub base fields. The locator sets the
 * port name before handing out a stub. JavaUtils.convert maps each reply to the declared return
 * type.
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
 * Axis client of the project's own UserService SOAP service (see soap.services.UserServiceImpl).
 * Every operation is one SOAP call to the endpoint address, in namespace urn:usmUserService; the User, Account
 * and BusinessUnit beans are mapped by their simple names in that namespace. Faults come back as
 * AxisFault.
 */
public class UserServiceSoapBindingStub extends org.apache.axis.client.Stub implements UserServiceImpl {

	/**
	 * Shared by the operation names and the bean type names, so it must equal the namespace the
	 * service uses.
	 */
	private static final String NAMESPACE = "urn:usmUserService";

	public UserServiceSoapBindingStub(URL endpointURL, javax.xml.rpc.Service service) throws AxisFault {
		// A null service is replaced by a default Axis Service, since invoke calls createCall on
		// this field every time.
		super.service = service == null ? new org.apache.axis.client.Service() : service;
		// Kept unchecked; invoke reads it for every call.
		super.cachedEndpoint = endpointURL;
	}

	/**
	 * A new Call per request keeps one operation's settings out of the next. createCall's
	 * ServiceException becomes an AxisFault, itself a RemoteException, so callers handle a single
	 * failure type.
	 */
	private Object invoke(String operation, Object[] args) throws RemoteException {
		try {
			Call call = (Call) super.service.createCall();
			call.setTargetEndpointAddress(super.cachedEndpoint);
			// Only a port name set on the stub, as the locator does, is passed on.
			if (super.cachedPortName != null) {
				call.setPortName(super.cachedPortName);
			}
			// Credentials are sent only when a username is set; a password alone is dropped.
			if (super.cachedUsername != null) {
				call.setUsername(super.cachedUsername);
				call.setPassword(super.cachedPassword);
			}
			// For "getUser" this gives {urn:usmUserService}getUser.
			call.setOperationName(new QName(NAMESPACE, operation));
			// The Call is new each time, so these three bean mappings are registered again on
			// every request, letting bean arguments and results be serialized and read back.
			register(call, User.class);
			register(call, Account.class);
			register(call, BusinessUnit.class);
			return call.invoke(args);
		} catch (javax.xml.rpc.ServiceException e) {
			throw AxisFault.makeFault(e);
		}
	}

	private static void register(Call call, Class<?> bean) {
		// Uses the local subclass's simple name, so User.class maps to {urn:usmUserService}User;
		// renaming a bean class changes the type name sent.
		QName qname = new QName(NAMESPACE, bean.getSimpleName());
		call.registerTypeMapping(bean, qname, new BeanSerializerFactory(bean, qname), new BeanDeserializerFactory(bean, qname));
	}

	public User getUser(String xsecurityToken, String userID) throws RemoteException, ContentAccessDeniedException, WebServiceException, InvalidFormatException, ItemNotFoundException, PropertyNotSetException {
		// Argument order, token first and user ID second, is the parameter order on the wire.
		return (User) JavaUtils.convert(invoke("getUser", new Object[] { xsecurityToken, userID }), User.class);
	}

	public User createUser(String xsecurityToken, User xuser) throws RemoteException, ContentAccessDeniedException, WebServiceException, InvalidFormatException, ItemNotFoundException, PropertyNotSetException {
		return (User) JavaUtils.convert(invoke("createUser", new Object[] { xsecurityToken, xuser }), User.class);
	}

	public User[] searchUsers(String xsecurityToken, String xfirstName, String xlastName) throws RemoteException, ContentAccessDeniedException, WebServiceException, InvalidFormatException, ItemNotFoundException, PropertyNotSetException {
		// convert turns the deserialized array into a User[] for the declared result.
		return (User[]) JavaUtils.convert(invoke("searchUsers", new Object[] { xsecurityToken, xfirstName, xlastName }), User[].class);
	}

	public User editUser(String xsecurityToken, User xuser) throws RemoteException, ContentAccessDeniedException, WebServiceException, InvalidFormatException, ItemNotFoundException, PropertyNotSetException {
		return (User) JavaUtils.convert(invoke("editUser", new Object[] { xsecurityToken, xuser }), User.class);
	}

	public String logIn(String xuserName, String xpassword, String xapplication) throws RemoteException, WebServiceException {
		// Takes name, password and application, in that order, and returns the String the service
		// sends back.
		return (String) JavaUtils.convert(invoke("logIn", new Object[] { xuserName, xpassword, xapplication }), String.class);
	}

	public String logInToken(String xsecurityToken) throws RemoteException, WebServiceException {
		return (String) JavaUtils.convert(invoke("logInToken", new Object[] { xsecurityToken }), String.class);
	}

	public void logOut(String xsecurityToken) throws RemoteException {
		// The reply, if any, is ignored.
		invoke("logOut", new Object[] { xsecurityToken });
	}

	public User deleteUser(String xsecurityToken, String xuserID) throws RemoteException, ContentAccessDeniedException, WebServiceException, InvalidFormatException, ItemNotFoundException, PropertyNotSetException {
		return (User) JavaUtils.convert(invoke("deleteUser", new Object[] { xsecurityToken, xuserID }), User.class);
	}

	public User deleteUserWithUUID(String xsecurityToken, String xuserUUID) throws RemoteException, ContentAccessDeniedException, WebServiceException, InvalidFormatException, ItemNotFoundException, PropertyNotSetException {
		// Same shape as deleteUser; only the operation name differs.
		return (User) JavaUtils.convert(invoke("deleteUserWithUUID", new Object[] { xsecurityToken, xuserUUID }), User.class);
	}

	public User[] getAllUsers(String xsecurityToken) throws RemoteException, ContentAccessDeniedException, WebServiceException, InvalidFormatException, ItemNotFoundException, PropertyNotSetException {
		return (User[]) JavaUtils.convert(invoke("getAllUsers", new Object[] { xsecurityToken }), User[].class);
	}

	public Account[] getAssignedAccounts(String xsecurityToken, String xuserID) throws RemoteException, ContentAccessDeniedException, WebServiceException, InvalidFormatException, ItemNotFoundException, PropertyNotSetException {
		return (Account[]) JavaUtils.convert(invoke("getAssignedAccounts", new Object[] { xsecurityToken, xuserID }), Account[].class);
	}

	public String[] getAssignedBusinessUnitRoles(String xsecurityToken, String xuserID) throws RemoteException, ContentAccessDeniedException, WebServiceException, InvalidFormatException, ItemNotFoundException, PropertyNotSetException {
		// The reply is converted to a String array of role names as sent by the service.
		return (String[]) JavaUtils.convert(invoke("getAssignedBusinessUnitRoles", new Object[] { xsecurityToken, xuserID }), String[].class);
	}

	public User assignAccounts(String xsecurityToken, String xuserID, String[] xaccountIDs) throws RemoteException, ContentAccessDeniedException, WebServiceException, InvalidFormatException, ItemNotFoundException, PropertyNotSetException {
		// The account ID array travels as one parameter, the third.
		return (User) JavaUtils.convert(invoke("assignAccounts", new Object[] { xsecurityToken, xuserID, xaccountIDs }), User.class);
	}

	public User assignBusinessUnitRoles(String xsecurityToken, String xuserID, String[] xbuRoles) throws RemoteException, ContentAccessDeniedException, WebServiceException, InvalidFormatException, ItemNotFoundException, PropertyNotSetException {
		return (User) JavaUtils.convert(invoke("assignBusinessUnitRoles", new Object[] { xsecurityToken, xuserID, xbuRoles }), User.class);
	}

	public User removeUserFromAccounts(String xsecurityToken, String xuserID, String[] xaccountIDs) throws RemoteException, ContentAccessDeniedException, WebServiceException, InvalidFormatException, ItemNotFoundException, PropertyNotSetException {
		return (User) JavaUtils.convert(invoke("removeUserFromAccounts", new Object[] { xsecurityToken, xuserID, xaccountIDs }), User.class);
	}

	public User removeUserFromBusinessUnitRoles(String xsecurityToken, String xuserID, String[] xbuRoles, String xbuName) throws RemoteException, ContentAccessDeniedException, WebServiceException, InvalidFormatException, ItemNotFoundException, PropertyNotSetException {
		// Four parameters: token, user ID, the role array and the business unit name, sent in that
		// order.
		return (User) JavaUtils.convert(invoke("removeUserFromBusinessUnitRoles", new Object[] { xsecurityToken, xuserID, xbuRoles, xbuName }), User.class);
	}
}
