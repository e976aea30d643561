// Stand-in for the generated client of the process-automation server: a request or value bean.
package com.ca.www.itpam;

public class ItpamValue {

	private String name;
	private String description;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
