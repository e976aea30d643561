// Stand-in for the generated client of the reservation-manager server: a request, response or value bean.
package com.ca.dpm.axis.reservationmgr;

public class CreateReservationRequest {

	private String userName;
	private String orgUnitName;
	private CreateReservationType details;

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

	public CreateReservationType getDetails() {
		return details;
	}

	public void setDetails(CreateReservationType details) {
		this.details = details;
	}
}
