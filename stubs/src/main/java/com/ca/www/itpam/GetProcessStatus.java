// Stand-in for the generated client of the process-automation server: a request or value bean.
package com.ca.www.itpam;

public class GetProcessStatus {

	private Execflow flow;

	public Execflow getFlow() {
		return flow;
	}

	public void setFlow(Execflow flow) {
		this.flow = flow;
	}
}
