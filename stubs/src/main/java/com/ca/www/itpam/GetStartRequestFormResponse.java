// Stand-in for the generated client of the process-automation server: a request or value bean.
package com.ca.www.itpam;

public class GetStartRequestFormResponse {

	private Pages pages;

	public GetStartRequestFormResponse() {
	}

	public GetStartRequestFormResponse(Pages pages) {
		this.pages = pages;
	}

	public Pages getPages() {
		return pages;
	}

	public void setPages(Pages pages) {
		this.pages = pages;
	}
}
