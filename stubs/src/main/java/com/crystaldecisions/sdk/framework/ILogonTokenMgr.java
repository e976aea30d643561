// Stand-in for the BI (report server) SDK: issues logon tokens of a report server session.
package com.crystaldecisions.sdk.framework;

import com.crystaldecisions.sdk.exception.SDKException;

public interface ILogonTokenMgr {

	String createLogonToken(String clientComputer, int validMinutes, int validLogons) throws SDKException;
}
