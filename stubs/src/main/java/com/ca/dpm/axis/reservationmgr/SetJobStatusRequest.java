// Stand-in for the generated client of the reservation-manager server: a request, response or value bean.
package com.ca.dpm.axis.reservationmgr;

public class SetJobStatusRequest {

	private String userName;
	private String reservationId;
	private ReservationJobStatusEnum status;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getReservationId() {
		return reservationId;
	}

	public void setReservationId(String reservationId) {
		this.reservationId = reservationId;
	}

	public ReservationJobStatusEnum getStatus() {
		return status;
	}

	public void setStatus(ReservationJobStatusEnum status) {
		this.status = status;
	}
}
