// Stand-in for the generated client of the process-automation server: a request or value bean.
package com.ca.www.itpam;

public class ExecuteStartRequest {

	private Auth auth;
	private ObjLocation objLocation;
	private Params params;
	private Options options;

	public Auth getAuth() {
		return auth;
	}

	public void setAuth(Auth auth) {
		this.auth = auth;
	}

	public ObjLocation getObjLocation() {
		return objLocation;
	}

	public void setObjLocation(ObjLocation objLocation) {
		this.objLocation = objLocation;
	}

	public Params getParams() {
		return params;
	}

	public void setParams(Params params) {
		this.params = params;
	}

	public Options getOptions() {
		return options;
	}

	public void setOptions(Options options) {
		this.options = options;
	}
}
