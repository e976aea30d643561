/*
 * Shared codes: UDS error strings for the service's errors, and LOGIN_FAILED, the int session id
 * that marks a failed login.
 */
package com.ca.usm.webservices;

/**
 * Enumerated constants. 
 *
 */
public interface WebserviceConstant {
	  // UDS Error Codes
	  public static final String UDS_OK = "0";
	  public static final String USD_SYNTAX_ERROR_ATTR_NOT_FOUND = "103";
	  public static final String UDS_SERVER_BUSY = "1006";
      /**
       * retry throws a WebserviceException whose message is this same text once its retries run
       * out.
       */
      public static final String UDS_SERVER_GONE = "1007";
	  public static final String UDS_BAD_SESSION = "1010";
	  public static final String UDS_LOGIN_FAILURE = "1000";
	  public static final int LOGIN_FAILED = -1;
}
