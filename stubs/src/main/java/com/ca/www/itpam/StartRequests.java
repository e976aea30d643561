// Stand-in for the generated client of the process-automation server: a request or value bean.
package com.ca.www.itpam;

public class StartRequests {

	private StartRequest[] startRequest;

	public StartRequest[] getStartRequest() {
		return startRequest;
	}

	public void setStartRequest(StartRequest[] startRequest) {
		this.startRequest = startRequest;
	}
}
