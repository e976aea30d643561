// Stand-in for the workflow engine's process-manager client locator: hands out the in-process
// workflow server stand-in for a loopback address.
package com.ca.workflow.services.pmservice;

import com.ca.workflow.services.wlservice.WorkflowServer;

import java.net.URL;

import javax.xml.rpc.ServiceException;

public class PmServiceServiceLocator {

	public PMService getpmService(URL address) throws ServiceException {
		return WorkflowServer.forAddress(address).processManager();
	}
}
