// Stand-in for the generated client of the process-automation server: a request or value bean.
package com.ca.www.itpam;

public class LogFilter {

	private String level;
	private Categories categories;

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public Categories getCategories() {
		return categories;
	}

	public void setCategories(Categories categories) {
		this.categories = categories;
	}
}
