// Stand-in for the generated client of the process-automation server: a request or value bean.
package com.ca.www.itpam;

public class Params {

	private Param[] param;

	public Param[] getParam() {
		return param;
	}

	public void setParam(Param[] param) {
		this.param = param;
	}
}
