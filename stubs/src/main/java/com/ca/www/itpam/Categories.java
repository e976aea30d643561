// Stand-in for the generated client of the process-automation server: a request or value bean.
package com.ca.www.itpam;

public class Categories {

	private String[] category;

	public String[] getCategory() {
		return category;
	}

	public void setCategory(String[] category) {
		this.category = category;
	}
}
