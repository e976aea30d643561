// Stand-in for the generated client of the process-automation server: a request or value bean.
package com.ca.www.itpam;

public class Pages {

	private Page[] page;

	public Page[] getPage() {
		return page;
	}

	public void setPage(Page[] page) {
		this.page = page;
	}
}
