// Stand-in for the generated client of the SLA server's older web services: the sign-in port.
package com.oblicore.www;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface OblicoreAuthSoap extends Remote {

	String createSessionContext(String userName, String organization) throws RemoteException;

	String authenticateUser(String userName, String organization) throws RemoteException;

	void clearSessionContext(String sessionID) throws RemoteException;
}
