// Stand-in for the BI (report server) SDK: a signed-in report server session.
package com.crystaldecisions.sdk.framework;

public interface IEnterpriseSession {

	ILogonTokenMgr getLogonTokenMgr();
}
