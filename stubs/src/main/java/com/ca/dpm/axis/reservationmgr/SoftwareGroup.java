// Stand-in for the generated client of the reservation-manager server: a request, response or value bean.
package com.ca.dpm.axis.reservationmgr;

public class SoftwareGroup {

	private String softwareGroupId;
	private String name;
	private String description;

	public String getSoftwareGroupId() {
		return softwareGroupId;
	}

	public void setSoftwareGroupId(String softwareGroupId) {
		this.softwareGroupId = softwareGroupId;
	}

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
