// Stand-in for the generated client of the reservation-manager server: a request, response or value bean.
package com.ca.dpm.axis.reservationmgr;

public class ApproveReservationRequest {

	private String id;
	private boolean isApproved;
	private String notification;
	private String userName;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isIsApproved() {
		return isApproved;
	}

	public void setIsApproved(boolean isApproved) {
		this.isApproved = isApproved;
	}

	public String getNotification() {
		return notification;
	}

	public void setNotification(String notification) {
		this.notification = notification;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
