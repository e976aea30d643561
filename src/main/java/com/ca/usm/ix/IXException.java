package com.ca.usm.ix;

/**
 * <p>
 * Raise IXException and pass IXEnum to IXException; the error code and
 * message are taken from the IXEnum.
 * </p>
 * */
public class IXException extends Exception {
	private static final long serialVersionUID = 4037702162550640596L;
	String errorCode;
	String message;

	/**
	 * Copies the code and message from the given constant. A null constant throws
	 * NullPointerException here.
	 */
	public IXException(IXEnum e) {
		this.errorCode = e.getCode();
		this.message = e.getMessage();
	}

	public String getErrorCode() {
		return this.errorCode;
	}

	@Override
	public String getMessage() {
		return this.message;
	}

}
