// Stand-in for the generated client of the reservation-manager server: a request, response or value bean.
package com.ca.dpm.axis.reservationmgr;

public class CheckSystemAvailabilityRequest {

	private String userName;
	private String orgUnitName;
	private boolean returnAlternateSystemsOnFailure;
	private boolean returnAvailableSystems;
	private SystemAvailabilityType details;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getOrgUnitName() {
		return orgUnitName;
	}

	public void setOrgUnitName(String orgUnitName) {
		this.orgUnitName = orgUnitName;
	}

	public boolean isReturnAlternateSystemsOnFailure() {
		return returnAlternateSystemsOnFailure;
	}

	public void setReturnAlternateSystemsOnFailure(boolean returnAlternateSystemsOnFailure) {
		this.returnAlternateSystemsOnFailure = returnAlternateSystemsOnFailure;
	}

	public boolean isReturnAvailableSystems() {
		return returnAvailableSystems;
	}

	public void setReturnAvailableSystems(boolean returnAvailableSystems) {
		this.returnAvailableSystems = returnAvailableSystems;
	}

	public SystemAvailabilityType getDetails() {
		return details;
	}

	public void setDetails(SystemAvailabilityType details) {
		this.details = details;
	}
}
