// Stand-in for the generated client of the process-automation server: a request or value bean.
package com.ca.www.itpam;

public class ControlInstanceResponse {

	private String actionStatus;

	public ControlInstanceResponse() {
	}

	public ControlInstanceResponse(String actionStatus) {
		this.actionStatus = actionStatus;
	}

	public String getActionStatus() {
		return actionStatus;
	}

	public void setActionStatus(String actionStatus) {
		this.actionStatus = actionStatus;
	}
}
