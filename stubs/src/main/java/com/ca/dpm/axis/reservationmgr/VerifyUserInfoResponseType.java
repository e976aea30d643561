// Stand-in for the generated client of the reservation-manager server: a request, response or value bean.
package com.ca.dpm.axis.reservationmgr;

public class VerifyUserInfoResponseType {

	private boolean success;

	public VerifyUserInfoResponseType() {
	}

	public VerifyUserInfoResponseType(boolean success) {
		this.success = success;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}
}
