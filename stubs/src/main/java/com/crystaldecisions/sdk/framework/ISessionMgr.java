// Stand-in for the BI (report server) SDK: signs users on to the report server.
package com.crystaldecisions.sdk.framework;

import com.crystaldecisions.sdk.exception.SDKException;

public interface ISessionMgr {

	ITrustedPrincipal createTrustedPrincipal(String user, String server) throws SDKException;

	IEnterpriseSession logon(ITrustedPrincipal principal) throws SDKException;
}
