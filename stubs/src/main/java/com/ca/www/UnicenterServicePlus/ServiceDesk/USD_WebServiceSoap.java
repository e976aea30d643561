// Stand-in for the generated client of the service-desk server: the port interface.
package com.ca.www.UnicenterServicePlus.ServiceDesk;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.xml.rpc.holders.StringHolder;

public interface USD_WebServiceSoap extends Remote {

	int login(String username, String password) throws RemoteException;

	String loginServiceManaged(String policy, String encryptedPolicy) throws RemoteException;

	String getConfigurationMode(int sid) throws RemoteException;

	void logout(int sid) throws RemoteException;

	int impersonate(int sid, String userid) throws RemoteException;

	String getHandleForUserid(int sid, String userid) throws RemoteException;

	String getBopsid(int sid, String contact) throws RemoteException;

	String createRequest(int sid, String creatorHandle, String[] attrVals, String[] propertyValues, String template,
			String[] attributes, StringHolder newRequestHandle, StringHolder newRequestNumber) throws RemoteException;

	String updateObject(int sid, String objectHandle, String[] attrVals, String[] attributes) throws RemoteException;

	void logComment(int sid, String ticketHandle, String comment, int internalFlag) throws RemoteException;

	String attachURLLinkToTicket(int sid, String ticketHandle, String url, String attmntName, String description)
			throws RemoteException;
}
