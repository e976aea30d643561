// Stand-in for the workflow engine's process parameter (name and value given when a process starts).
package com.ejbtech.processengine;

public class Parameter {

	private String name;
	private String value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
