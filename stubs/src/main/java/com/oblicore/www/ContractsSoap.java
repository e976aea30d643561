// Stand-in for the generated client of the SLA server's older web services: the contract-query port.
package com.oblicore.www;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ContractsSoap extends Remote {

	GetContractsAdvancedResponseGetContractsAdvancedResult getContractsAdvanced(String sessionID, String criteriaXML)
			throws RemoteException;
}
