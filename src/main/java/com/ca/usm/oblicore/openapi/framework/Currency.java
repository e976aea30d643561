package com.ca.usm.oblicore.openapi.framework;

/**
 * Currency sent when a contract is created: the SLA server's entity id and name.
 */
public class Currency {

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
