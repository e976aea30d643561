package com.ca.usm.integration.reservationmgr;

/**
 * A reservation manager call that failed; the error code, when the failure is a known one, tells
 * why.
 */
public class ReservationRequestException extends Exception {

	private static final long serialVersionUID = 1L;

	public enum ErrorCode {
		INVALID_REQUEST, NOT_AVAILABLE_FOR_REQUESTED_DATES, CANNOT_EXTEND
	}

	private ErrorCode errorCode;

	public ReservationRequestException(String message, Throwable cause) {
		super(message, cause);
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(ErrorCode errorCode) {
		this.errorCode = errorCode;
	}
}
