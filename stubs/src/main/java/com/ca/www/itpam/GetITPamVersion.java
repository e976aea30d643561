// Stand-in for the generated client of the process-automation server: a request or value bean.
package com.ca.www.itpam;

public class GetITPamVersion {

	private Auth auth;

	public Auth getAuth() {
		return auth;
	}

	public void setAuth(Auth auth) {
		this.auth = auth;
	}
}
