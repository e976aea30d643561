// Stand-in for the workflow engine's process-manager client: fault raised by the server, with its error id.
package com.ca.workflow.services.pmservice;

import org.apache.axis.AxisFault;

public class PMServiceException extends AxisFault {

	private final String errorID;

	public PMServiceException(String errorID, String message) {
		super(message);
		this.errorID = errorID;
	}

	public String getErrorID() {
		return errorID;
	}
}
