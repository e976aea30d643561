package com.ca.usm.workflow.util;

/**
 * Pairs a call's result with an error code. Neither has a default, so either may be null.
 */
public class ActionResponse<T> {
	private T returnVal;
	private ITPAMResponseErrorCode errorCode;
	
	/**
	 * @return the returnVal
	 */
	public T getReturnVal() {
		return returnVal;
	}
	/**
	 * @param returnVal the returnVal to set
	 */
	public void setReturnVal(T returnVal) {
		this.returnVal = returnVal;
	}
	/**
	 * @return the errorCode
	 */
	public ITPAMResponseErrorCode getErrorCode() {
		return errorCode;
	}
	/**
	 * @param errorCode the errorCode to set
	 */
	public void setErrorCode(ITPAMResponseErrorCode errorCode) {
		this.errorCode = errorCode;
	}
	
	
}
