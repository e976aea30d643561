// Stand-in for the generated client of the process-automation server: a request or value bean.
package com.ca.www.itpam;

public class CheckFlowResponse {

	private CheckFlowResult checkFlowResult;

	public CheckFlowResponse() {
	}

	public CheckFlowResponse(CheckFlowResult checkFlowResult) {
		this.checkFlowResult = checkFlowResult;
	}

	public CheckFlowResult getCheckFlowResult() {
		return checkFlowResult;
	}

	public void setCheckFlowResult(CheckFlowResult checkFlowResult) {
		this.checkFlowResult = checkFlowResult;
	}
}
