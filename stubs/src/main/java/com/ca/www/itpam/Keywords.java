// Stand-in for the generated client of the process-automation server: a request or value bean.
package com.ca.www.itpam;

public class Keywords {

	private String[] keyword;

	public String[] getKeyword() {
		return keyword;
	}

	public void setKeyword(String[] keyword) {
		this.keyword = keyword;
	}
}
