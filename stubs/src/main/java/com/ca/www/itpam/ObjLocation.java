// Stand-in for the generated client of the process-automation server: a request or value bean.
package com.ca.www.itpam;

public class ObjLocation {

	private String name;
	private String path;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
