/*
 * Remote service interface for managing business units, their contacts and accounts, and news
 * messages. Each call can throw RemoteException, and most also declare the service's access,
 * format, lookup and property exceptions. logIn and logInToken are the only methods without a
 * token parameter and return a String; logOut and every other method take a token string first.
 */
package com.ca.usm.util.syncutil;

public interface BusinessUnitImpl extends java.rmi.Remote {
	/**
	 * The contact is passed as a User in the parameter named businessUnit, and the updated
	 * BusinessUnit is returned.
	 */
	public BusinessUnit addContactToBusinessUnit(java.lang.String token,
			java.lang.String userId, User businessUnit)
			throws java.rmi.RemoteException, ContentAccessDeniedException,
			WebServiceException, InvalidFormatException, ItemNotFoundException,
			PropertyNotSetException;

	/**
	 * Returns one User for the given id rather than a list.
	 */
	public User getContactFromBusinessUnit(java.lang.String token,
			java.lang.String id) throws java.rmi.RemoteException,
			ContentAccessDeniedException, WebServiceException,
			InvalidFormatException, ItemNotFoundException,
			PropertyNotSetException;

	public BusinessUnit removeContactFromBusinessUnit(java.lang.String token,
			java.lang.String id) throws java.rmi.RemoteException,
			ContentAccessDeniedException, WebServiceException,
			InvalidFormatException, ItemNotFoundException,
			PropertyNotSetException;

	/**
	 * Returns an array of Account for the business unit with the given id.
	 */
	public Account[] getAccountsFromBusinessUnit(java.lang.String token,
			java.lang.String id) throws java.rmi.RemoteException,
			ContentAccessDeniedException, WebServiceException,
			InvalidFormatException, ItemNotFoundException,
			PropertyNotSetException;

	/**
	 * The three positional strings have no names beyond param0 to param2, and only RemoteException
	 * and WebServiceException are declared.
	 */
	public java.lang.String logIn(java.lang.String param0,
			java.lang.String param1, java.lang.String param2)
			throws java.rmi.RemoteException, WebServiceException;

	/**
	 * Takes the token but returns nothing and declares only RemoteException.
	 */
	public void logOut(java.lang.String token) throws java.rmi.RemoteException;

	public java.lang.String logInToken(java.lang.String param1)
			throws java.rmi.RemoteException, WebServiceException;

	/**
	 * Deletion returns a BusinessUnit rather than void.
	 */
	public BusinessUnit deleteBusinessUnit(java.lang.String token,
			java.lang.String id) throws java.rmi.RemoteException,
			ContentAccessDeniedException, WebServiceException,
			InvalidFormatException, ItemNotFoundException,
			PropertyNotSetException;

	/**
	 * urls and tenants are each one String here, whereas addNewsMessages takes them as arrays;
	 * both return a String.
	 */
	public java.lang.String addNewsMessage(java.lang.String token,
			java.lang.String category, java.lang.String subject,
			java.lang.String body,
			java.lang.String startDate, java.lang.String endDate,
			java.lang.String urls, java.lang.String tenants, int getPriority,
			boolean ttlitbl) throws java.rmi.RemoteException,
			ContentAccessDeniedException, WebServiceException,
			InvalidFormatException, ItemNotFoundException,
			PropertyNotSetException;

	public BusinessUnit getBusinessUnit(java.lang.String token,
			java.lang.String id) throws java.rmi.RemoteException,
			ContentAccessDeniedException, WebServiceException,
			InvalidFormatException, ItemNotFoundException,
			PropertyNotSetException;

	/**
	 * Takes the new BusinessUnit whole and returns a BusinessUnit.
	 */
	public BusinessUnit createBusinessUnit(java.lang.String token,
			BusinessUnit newBu) throws java.rmi.RemoteException,
			ContentAccessDeniedException, WebServiceException,
			InvalidFormatException, ItemNotFoundException,
			PropertyNotSetException;

	public java.lang.String addNewsMessages(java.lang.String token,
			java.lang.String category, java.lang.String subject,
			java.lang.String body,
			java.lang.String startDate, java.lang.String endDate,
			java.lang.String[] urls, java.lang.String[] tenants,
			int getPriority, boolean ttlitbl) throws java.rmi.RemoteException,
			ContentAccessDeniedException, WebServiceException,
			InvalidFormatException, ItemNotFoundException,
			PropertyNotSetException;

	/**
	 * The whole BusinessUnit is passed, not an id plus changed fields.
	 */
	public BusinessUnit editBusinessUnit(java.lang.String token, BusinessUnit emp)
			throws java.rmi.RemoteException, ContentAccessDeniedException,
			WebServiceException, InvalidFormatException, ItemNotFoundException,
			PropertyNotSetException;
}
