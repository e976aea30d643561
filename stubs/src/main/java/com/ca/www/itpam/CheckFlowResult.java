// Stand-in for the generated client of the process-automation server: a request or value bean.
package com.ca.www.itpam;

public class CheckFlowResult {

	private String ROID;
	private String flowState;
	private Params params;

	public String getROID() {
		return ROID;
	}

	public void setROID(String ROID) {
		this.ROID = ROID;
	}

	public String getFlowState() {
		return flowState;
	}

	public void setFlowState(String flowState) {
		this.flowState = flowState;
	}

	public Params getParams() {
		return params;
	}

	public void setParams(Params params) {
		this.params = params;
	}
}
