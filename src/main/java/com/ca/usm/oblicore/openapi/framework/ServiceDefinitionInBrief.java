package com.ca.usm.oblicore.openapi.framework;

/**
 * Id and name of a service definition in the SLA server's catalog or portfolio.
 */
public class ServiceDefinitionInBrief {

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
