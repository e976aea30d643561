// Stand-in for the generated client of the process-automation server: a request or value bean.
package com.ca.www.itpam;

public class GetStartRequestForms {

	private Auth auth;
	private SearchFilter filter;

	public Auth getAuth() {
		return auth;
	}

	public void setAuth(Auth auth) {
		this.auth = auth;
	}

	public SearchFilter getFilter() {
		return filter;
	}

	public void setFilter(SearchFilter filter) {
		this.filter = filter;
	}
}
