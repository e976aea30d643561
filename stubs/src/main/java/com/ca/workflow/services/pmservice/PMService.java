// Stand-in for the workflow engine's process-manager client interface (process definitions,
// instances, actors).
package com.ca.workflow.services.pmservice;

import com.ejbtech.processengine.Parameter;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface PMService extends Remote {

	String logIn(String user, String password, String url) throws RemoteException, PMServiceException;

	String logInPM(String user, String password) throws RemoteException, PMServiceException;

	String logInToken(String token, String url) throws RemoteException, PMServiceException;

	String logInTokenPM(String token) throws RemoteException, PMServiceException;

	void logOut(String session) throws RemoteException, PMServiceException;

	boolean isLoggingEnabled(String session) throws RemoteException, PMServiceException;

	String[] getDefinitions(String session) throws RemoteException, PMServiceException;

	String[] getInputParametersArray(String session, String definitionId) throws RemoteException, PMServiceException;

	void lock(String session, String definitionId) throws RemoteException, PMServiceException;

	void unlock(String session, String definitionId) throws RemoteException, PMServiceException;

	void deleteDefinition(String session, String definitionId) throws RemoteException, PMServiceException;

	String start(String session, String definitionId, Parameter[] parameters) throws RemoteException, PMServiceException;

	String getInstance(String session, String instanceId) throws RemoteException, PMServiceException;

	String[] getInstances(String session, String definitionId, long from, long to) throws RemoteException, PMServiceException;

	String getInstanceHistory(String session, String instanceId) throws RemoteException, PMServiceException;

	String getStatus(String session, String instanceId) throws RemoteException, PMServiceException;

	String getStatusCode(String session, String instanceId) throws RemoteException, PMServiceException;

	void suspendInstance(String session, String instanceId) throws RemoteException, PMServiceException;

	void resumeInstance(String session, String instanceId) throws RemoteException, PMServiceException;

	void terminateInstance(String session, String instanceId) throws RemoteException, PMServiceException;

	void deleteInstance(String session, String instanceId) throws RemoteException, PMServiceException;

	void purgeInstances(String session, String definitionId, long from, long to) throws RemoteException, PMServiceException;

	void setExternalVariables(String session, String instanceId, String[] names, String[] values) throws RemoteException, PMServiceException;

	String getActor(String session, String actorName) throws RemoteException, PMServiceException;

	void putActors(String session, String actorsXml) throws RemoteException, PMServiceException;

	void updateActor(String session, String actorXml, String actorName) throws RemoteException, PMServiceException;
}
