// Stand-in for the generated client of the process-automation server: a request or value bean.
package com.ca.www.itpam;

public class ExecuteStartRequestResponse {

	private StartRequestStatus startRequestStatus;

	public ExecuteStartRequestResponse() {
	}

	public ExecuteStartRequestResponse(StartRequestStatus startRequestStatus) {
		this.startRequestStatus = startRequestStatus;
	}

	public StartRequestStatus getStartRequestStatus() {
		return startRequestStatus;
	}

	public void setStartRequestStatus(StartRequestStatus startRequestStatus) {
		this.startRequestStatus = startRequestStatus;
	}
}
