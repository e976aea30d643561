// Stand-in for the BI (report server) SDK entry point. No report server is part of this
// installation, so a sign-on is refused with an SDKException that names the server asked for.
package com.crystaldecisions.sdk.framework;

import com.crystaldecisions.sdk.exception.SDKException;

public class CrystalEnterprise {

	public static ISessionMgr getSessionMgr() throws SDKException {
		return new ISessionMgr() {

			public ITrustedPrincipal createTrustedPrincipal(final String user, final String server) throws SDKException {
				if (user == null || user.length() == 0) {
					throw new SDKException("trusted sign-on needs a user name");
				}
				return new ITrustedPrincipal() {
					public String toString() {
						return user + "@" + server;
					}
				};
			}

			public IEnterpriseSession logon(ITrustedPrincipal principal) throws SDKException {
				throw new SDKException("no report server is reachable for " + principal);
			}
		};
	}
}
