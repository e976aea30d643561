// Stand-in for the generated client of the process-automation server: a request or value bean.
package com.ca.www.itpam;

public class Execflow {

	private Auth auth;
	private String action;
	private String ROID;

	public Auth getAuth() {
		return auth;
	}

	public void setAuth(Auth auth) {
		this.auth = auth;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getROID() {
		return ROID;
	}

	public void setROID(String ROID) {
		this.ROID = ROID;
	}
}
