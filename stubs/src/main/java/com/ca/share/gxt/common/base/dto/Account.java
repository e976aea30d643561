// Stand-in for the shared web-UI library: an account reference.
package com.ca.share.gxt.common.base.dto;

public class Account extends BaseDto {
	private static final long serialVersionUID = 1L;
	private String id;
	private String name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
