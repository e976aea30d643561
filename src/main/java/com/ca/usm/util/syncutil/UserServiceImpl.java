/*
 * Remote interface for a user-management web service that covers login and logout, finding,
 * creating, editing and deleting users, and assigning accounts and business unit roles to them.
 * logIn takes a user name, password and application and returns a String, and logInToken takes a
 * single token string. Every other call takes a security token as its first argument. Each call
 * can throw RemoteException, and the data calls also declare access-denied, format, not-found and
 * unset-property exceptions.
 */
package com.ca.usm.util.syncutil;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface UserServiceImpl extends Remote {
    public User getUser(String xsecurityToken, String userID) throws RemoteException, ContentAccessDeniedException, WebServiceException, InvalidFormatException, ItemNotFoundException, PropertyNotSetException;

    public User createUser(String xsecurityToken, User xuser) throws RemoteException, ContentAccessDeniedException, WebServiceException, InvalidFormatException, ItemNotFoundException, PropertyNotSetException;

    /**
     * Searches by first and last name and returns an array of matching users.
     */
    public User[] searchUsers(String xsecurityToken, String xfirstName, String xlastName) throws RemoteException, ContentAccessDeniedException, WebServiceException, InvalidFormatException, ItemNotFoundException, PropertyNotSetException;

    public User editUser(String xsecurityToken, User xuser) throws RemoteException, ContentAccessDeniedException, WebServiceException, InvalidFormatException, ItemNotFoundException, PropertyNotSetException;

    public String logIn(String xuserName, String xpassword, String xapplication) throws RemoteException, WebServiceException;

    public String logInToken(String xsecurityToken) throws RemoteException, WebServiceException;

    public void logOut(String xsecurityToken) throws RemoteException;

    /**
     * There are two delete routes: this one works by user ID, and deleteUserWithUUID works by
     * UUID. Both return a User.
     */
    public User deleteUser(String xsecurityToken, String xuserID) throws RemoteException, ContentAccessDeniedException, WebServiceException, InvalidFormatException, ItemNotFoundException, PropertyNotSetException;

    public User deleteUserWithUUID(String xsecurityToken, String xuserUUID) throws RemoteException, ContentAccessDeniedException, WebServiceException, InvalidFormatException, ItemNotFoundException, PropertyNotSetException;

    public User[] getAllUsers(String xsecurityToken) throws RemoteException, ContentAccessDeniedException, WebServiceException, InvalidFormatException, ItemNotFoundException, PropertyNotSetException;

    /**
     * Per-user lookups of accounts and role strings, the read side of the assign and remove calls
     * below.
     */
    public Account[] getAssignedAccounts(String xsecurityToken, String xuserID) throws RemoteException, ContentAccessDeniedException, WebServiceException, InvalidFormatException, ItemNotFoundException, PropertyNotSetException;

    public String[] getAssignedBusinessUnitRoles(String xsecurityToken, String xuserID) throws RemoteException, ContentAccessDeniedException, WebServiceException, InvalidFormatException, ItemNotFoundException, PropertyNotSetException;

    /**
     * The assign and remove calls take arrays of account IDs or role strings for one user and
     * return a User.
     */
    public User assignAccounts(String xsecurityToken, String xuserID, String[] xaccountIDs) throws RemoteException, ContentAccessDeniedException, WebServiceException, InvalidFormatException, ItemNotFoundException, PropertyNotSetException;

    public User assignBusinessUnitRoles(String xsecurityToken, String xuserID, String[] xbuRoles) throws RemoteException, ContentAccessDeniedException, WebServiceException, InvalidFormatException, ItemNotFoundException, PropertyNotSetException;

    public User removeUserFromAccounts(String xsecurityToken, String xuserID, String[] xaccountIDs) throws RemoteException, ContentAccessDeniedException, WebServiceException, InvalidFormatException, ItemNotFoundException, PropertyNotSetException;

    /**
     * Unlike assignBusinessUnitRoles, removing roles also takes a business unit name.
     */
    public User removeUserFromBusinessUnitRoles(String xsecurityToken, String xuserID, String[] xbuRoles, String xbuName) throws RemoteException, ContentAccessDeniedException, WebServiceException, InvalidFormatException, ItemNotFoundException, PropertyNotSetException;
}
