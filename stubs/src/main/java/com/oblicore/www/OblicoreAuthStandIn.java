// Stand-in for the SLA server's older sign-in service, in process. Session contexts and sign-in tokens are
// kept in static memory shared in the JVM; the other older services accept only sessions made here.
package com.oblicore.www;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class OblicoreAuthStandIn implements OblicoreAuthSoap {

	private static final Map<String, String> sessions = new HashMap<String, String>();

	/** Whether the ID names an open session context or sign-in token. */
	static boolean isSession(String sessionID) {
		synchronized (sessions) {
			return sessionID != null && sessions.containsKey(sessionID);
		}
	}

	private static String open(String userName, String organization) throws RemoteException {
		if (userName == null || userName.trim().length() == 0) {
			throw new RemoteException("User name is required");
		}
		String id = UUID.randomUUID().toString();
		synchronized (sessions) {
			sessions.put(id, userName + "@" + (organization == null ? "" : organization));
		}
		return id;
	}

	public String createSessionContext(String userName, String organization) throws RemoteException {
		return open(userName, organization);
	}

	public String authenticateUser(String userName, String organization) throws RemoteException {
		return open(userName, organization);
	}

	public void clearSessionContext(String sessionID) throws RemoteException {
		synchronized (sessions) {
			if (sessions.remove(sessionID) == null) {
				throw new RemoteException("Unknown session " + sessionID);
			}
		}
	}
}
