package com.ca.usm.oblicore;

/**
 * A committed contract of the SLA server as read by ContractData: current version id, name and status.
 */
public class Contract {

	private int id;
	private String name;
	private String status;

	public int getID() {
		return id;
	}

	public void setID(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
