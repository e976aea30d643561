// Stand-in for the workflow engine's work-list client: fault raised by the server, with its error id.
package com.ca.workflow.services.wlservice;

import org.apache.axis.AxisFault;

public class WLServiceException extends AxisFault {

	private final String errorID;

	public WLServiceException(String errorID, String message) {
		super(message);
		this.errorID = errorID;
	}

	public String getErrorID() {
		return errorID;
	}
}
