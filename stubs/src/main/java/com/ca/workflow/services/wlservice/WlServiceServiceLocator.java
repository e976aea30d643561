// Stand-in for the workflow engine's work-list client locator: hands out the in-process
// workflow server stand-in for a loopback address.
package com.ca.workflow.services.wlservice;

import java.net.URL;

import javax.xml.rpc.ServiceException;

public class WlServiceServiceLocator {

	public WLService getwlService(URL address) throws ServiceException {
		return WorkflowServer.forAddress(address).workList();
	}
}
