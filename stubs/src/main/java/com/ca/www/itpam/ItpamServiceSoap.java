// Stand-in for the generated client of the process-automation server: the port interface.
package com.ca.www.itpam;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.xml.transform.Source;

public interface ItpamServiceSoap extends Remote {

	void checkServerStatus(CheckServerStatus parameters) throws RemoteException;

	CheckStartRequestStatusResponse checkStartRequestStatus(CheckStartRequestStatus parameters) throws RemoteException;

	CheckFlowResponse getProcessStatus(GetProcessStatus parameters) throws RemoteException;

	GetStartRequestFormResponse getStartRequestForm(GetStartRequestForm parameters) throws RemoteException;

	GetStartRequestFormsResponse getStartRequestForms(GetStartRequestForms parameters) throws RemoteException;

	ExecuteStartRequestResponse executeStartRequest(ExecuteStartRequest parameters) throws RemoteException;

	ControlProcessResponse controlProcess(ControlProcess parameters) throws RemoteException;

	ControlInstanceResponse controlInstance(ControlInstance parameters) throws RemoteException;

	GetProcessLogsResponse getProcessLogs(GetProcessLogs parameters) throws RemoteException;

	AsyncSoapResponseResponse asyncSoapResponse(AsyncSoapResponse parameters) throws RemoteException;

	void importObject(ImportFileParam importFileParam, Source object) throws RemoteException;

	ITPamVersionDetails getITPamVersionInfo(GetITPamVersion parameters) throws RemoteException;
}
