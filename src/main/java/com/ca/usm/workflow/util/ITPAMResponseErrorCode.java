/*
 * Classifies failures from the process automation service: each constant holds a code string, a
 * retry flag and an optional exception class, and getErrorCode returns the first constant whose
 * class matches the throwable, otherwise the caller's default.
 */
package com.ca.usm.workflow.util;

import java.net.ConnectException;
import java.net.UnknownHostException;

public enum ITPAMResponseErrorCode {
	
	ITPAM_UNKNOWN_EXCEPTION_RETRY_POSSIBLE("ITPAM001",true,null),
	ITPAM_UNKNOWN_EXCEPTION_RETRY_NOT_POSSIBLE("ITPAM002",false,null),
	ITPAM_UNKNOWN_HOST("ITPAM003",true,UnknownHostException.class),
	ITPAM_CONNECT("ITPAM004",true,ConnectException.class);

	
	private ITPAMResponseErrorCode(String code,boolean retry,Class classType){
		this.code = code;
		this.retry = retry;
		this.classType = classType;
	}
	
	String code;
	boolean retry;
	Class classType;

	public boolean isRetryPossible(){
		return this.retry;
	}
	
	public String getCode(){
		return this.code;
	}
	
	public Class getClassType(){
		return this.classType;
	}
	
	
	public static ITPAMResponseErrorCode getErrorCode(Throwable e,ITPAMResponseErrorCode defaultVal){
		for(ITPAMResponseErrorCode code : ITPAMResponseErrorCode.values()){
			// The unknown-exception constants have no class, so they come back only as the
			// default.
			if(code.getClassType() != null && code.getClassType().isInstance(e)){
				return code;
			}
		}
		return defaultVal;
	}
}
