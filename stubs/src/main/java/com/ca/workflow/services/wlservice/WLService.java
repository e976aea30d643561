// Stand-in for the workflow engine's work-list client interface (work items of actors).
package com.ca.workflow.services.wlservice;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface WLService extends Remote {

	String logIn(String user, String password, String url) throws RemoteException, WLServiceException;

	String logInWL(String user, String password) throws RemoteException, WLServiceException;

	String logInToken(String token, String url) throws RemoteException, WLServiceException;

	String logInTokenWL(String token) throws RemoteException, WLServiceException;

	void logOut(String session) throws RemoteException, WLServiceException;

	boolean isEIAMEnabled(String session) throws RemoteException, WLServiceException;

	String getWorkItems(String session) throws RemoteException, WLServiceException;

	long completeActivity(String session, String variables, String workItemId) throws RemoteException, WLServiceException;

	String makeAssignment(String session, String action, String workItems, String workItemNames, String usersTo,
			String taskOwners, String assignedBy, String completedBefore, String dateFormat)
			throws RemoteException, WLServiceException;

	String getProcessAttributes(String session, String workItemId) throws RemoteException, WLServiceException;
}
