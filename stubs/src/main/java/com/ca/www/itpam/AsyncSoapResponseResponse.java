// Stand-in for the generated client of the process-automation server: a request or value bean.
package com.ca.www.itpam;

public class AsyncSoapResponseResponse {

	private String status;

	public AsyncSoapResponseResponse() {
	}

	public AsyncSoapResponseResponse(String status) {
		this.status = status;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
