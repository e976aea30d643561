// Stand-in for the generated client of the process-automation server: a request or value bean.
package com.ca.www.itpam;

public class GetStartRequestForm {

	private Auth auth;
	private ObjLocation objLocation;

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
}
