// Stand-in for the generated client of the reservation-manager server: a request, response or value bean.
package com.ca.dpm.axis.reservationmgr;

public class CancelReservationRequest {

	private String id;
	private String userName;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
