// Stand-in for the generated client of the process-automation server: a request or value bean.
package com.ca.www.itpam;

public class GetStartRequestFormsResponse {

	private StartRequests startRequests;

	public GetStartRequestFormsResponse() {
	}

	public GetStartRequestFormsResponse(StartRequests startRequests) {
		this.startRequests = startRequests;
	}

	public StartRequests getStartRequests() {
		return startRequests;
	}

	public void setStartRequests(StartRequests startRequests) {
		this.startRequests = startRequests;
	}
}
