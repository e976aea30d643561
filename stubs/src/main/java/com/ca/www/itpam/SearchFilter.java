// Stand-in for the generated client of the process-automation server: a request or value bean.
package com.ca.www.itpam;

public class SearchFilter {

	private Keywords keywords;
	private LookUpPath lookUpPath;

	public Keywords getKeywords() {
		return keywords;
	}

	public void setKeywords(Keywords keywords) {
		this.keywords = keywords;
	}

	public LookUpPath getLookUpPath() {
		return lookUpPath;
	}

	public void setLookUpPath(LookUpPath lookUpPath) {
		this.lookUpPath = lookUpPath;
	}
}
