package com.ca.usm.oblicore.openapi.framework;

/**
 * Id and name of a service component of a service definition or contract.
 */
public class ServiceComponent {

	private long id;
	private String name;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
