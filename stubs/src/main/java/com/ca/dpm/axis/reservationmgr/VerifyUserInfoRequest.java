// Stand-in for the generated client of the reservation-manager server: a request, response or value bean.
package com.ca.dpm.axis.reservationmgr;

public class VerifyUserInfoRequest {

	private String userName;
	private String[] userIdListToVerify;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String[] getUserIdListToVerify() {
		return userIdListToVerify;
	}

	public void setUserIdListToVerify(String[] userIdListToVerify) {
		this.userIdListToVerify = userIdListToVerify;
	}
}
