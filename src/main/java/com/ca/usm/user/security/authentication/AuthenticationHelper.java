/*
 * Static entry points that authenticate a user through EiamAuthHelper by password, by token, by
 * exported credentials or by a session identity, then apply local rules to the result. EIAM
 * results go through checkActiveStatus, which marks the result unauthenticated when the stored
 * user is inactive; the credential and token paths skip this for a result whose user ID is
 * InvalidEiamArtifact. After that check, a USER_LOCKOUT event is posted when the account control
 * value is 2. The domain-aware variants first ask ContactHelper.validateDomain, and when it
 * returns non-null they use that result instead.
 */
package com.ca.usm.user.security.authentication;

import com.ca.eiam.SafeSession;
import com.ca.usm.common.Configuration;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.events.EventManager;
import com.ca.usm.events.EventObject;
import com.ca.usm.httpfilter.SsoAuthFilter;
import com.ca.usm.user.User;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The <code>AuthenticationHelper</code> class provides helper methods to do
 * authentication.
 * 
 * 
 */
public class AuthenticationHelper {

	private static final Log log = LogFactory
			.getLog(AuthenticationHelper.class);

	/**
	 * Takes credentials such as those EIAMSecurityHandle exports from a session. A result whose
	 * user ID is InvalidEiamArtifact is returned as is, with no active-status or lockout checks.
	 */
	public static IAuthenticate authenticateWithCredentials(String credentials)
			throws Exception {
		IAuthenticate iAuth = EiamAuthHelper
				.authenticateUsingCredentials(credentials);
		if (!iAuth.getUserID().equals("InvalidEiamArtifact")){
			checkActiveStatus(iAuth.getUserID(), iAuth);
	        // Tested after checkActiveStatus, which may already have replaced the control value.
	        if (iAuth.getUserAccountControl() == 2){
	        	postUserLockOutEvent(iAuth.getUserID());
	        }
		}
		return iAuth;
	}

	public static IAuthenticate authenticateWithToken(String artifact)
			throws Exception {
		try {
			IAuthenticate retAuth = EiamAuthHelper.authenticateUsingArtifact(artifact);
			if (!retAuth.getUserID().equals("InvalidEiamArtifact")) {
				checkActiveStatus(retAuth.getUserID(), retAuth);
				if (retAuth.getUserAccountControl() == 2)
					postUserLockOutEvent(retAuth.getUserID());
			}
			return retAuth;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * The single-argument call has already run the status and lockout checks, so these checks see
	 * the token result, not any domain result that replaces it.
	 */
	public static IAuthenticate authenticateWithToken(String artifact,
			String domain) throws Exception {
		try {
			IAuthenticate tempAuth = null;
			IAuthenticate retAuth = authenticateWithToken(artifact);
			// An invalid token gives a result without a security handle. Domain validation runs
			// only when it holds a session and a domain is given.
			SafeSession eiamSess = retAuth.getSecurityHandle() == null ? null
					: (SafeSession) retAuth.getSecurityHandle().getSession();
			if (eiamSess != null && domain != null) {
				tempAuth = ContactHelper.validateDomain(domain, retAuth
						.getUserID());
				if (tempAuth != null)
					retAuth = tempAuth;
			}
			return retAuth;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Do the authentication for the specified identity.
	 * 
	 * @param userid
	 *            User id.
	 * @param pwd
	 *            Password.
	 * 
	 * @throws Exception
	 */
	public static IAuthenticate authenticate(String userid, String pwd)
			throws Exception {
		return authenticate(userid, pwd, false);
	}

	/**
	 * useFastAuthenticate is passed to EIAM unchanged. The status check looks up the caller's
	 * userid, while the lockout event names the user ID that EIAM returned.
	 */
	public static IAuthenticate authenticate(String userid, String pwd,
			boolean useFastAuthenticate) throws Exception {
		try {
			IAuthenticate retAuth = EiamAuthHelper.authenticate(userid, pwd,
					useFastAuthenticate);
			checkActiveStatus(userid, retAuth);
			if (retAuth.getUserAccountControl() == 2)
				postUserLockOutEvent(retAuth.getUserID());
			return retAuth;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Throws for a null result. The user lookup is case sensitive only when
	 * userdefaults/useridcasesensitive is enabled. An inactive user leaves the result
	 * unauthenticated with control USER_CONTROL_INACTIVE; any other status leaves the result
	 * unchanged.
	 */
	public static void checkActiveStatus(String userid, IAuthenticate retAuth)
			throws Exception {
		if (retAuth == null) {
			throw new Exception(
					"User.checkActiveStatus - retAuth cannot be null");
		}
		User u = ContactHelper.getUser(userid, true, Configuration
				.isConfigurationEnabled("userdefaults", "useridcasesensitive"));
		if (u.getStatus() == User.USER_STATUS_INACTIVE) {
			retAuth.setAuthenticated(false);
			retAuth.setUserAccountContol(IAuthenticate.USER_CONTROL_INACTIVE);
			log.debug("checkActiveStatus() - USER ACCOUNT DELETED/INACTIVE - userid: "
					+ userid);
		}
	}

	/**
	 * Do the authentication for the specified identity.
	 * 
	 * @param userid
	 *            User id.
	 * @param pwd
	 *            Password.
	 * 
	 * @throws Exception
	 */
	public static IAuthenticate authenticate(String userid, String pwd,
			String domain) throws Exception {
		return authenticate(userid, pwd, domain, false);
	}

	/**
	 * A non-null validateDomain result is returned directly, and password authentication is
	 * skipped.
	 */
	public static IAuthenticate authenticate(String userid, String pwd,
			String domain, boolean useFastAuthenticate) throws Exception {
		try {
			IAuthenticate retAuth = null;
			retAuth = ContactHelper.validateDomain(domain, userid);
			if (retAuth == null) {
				retAuth = AuthenticationHelper.authenticate(userid, pwd,
						useFastAuthenticate);
				// For a full, non-fast authentication that has a session, getUserGroupQ is called
				// and its return value is discarded; fast authentication skips the call.
				if (!useFastAuthenticate && retAuth.getSecurityHandle() != null) {
					SafeSession ses = (SafeSession) retAuth.getSecurityHandle().getSession();
					if (ses != null) {
						ses.getUserGroupQ();
					}
				}
			}
			return retAuth;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * The session must be a SafeSession or the cast throws ClassCastException. Its identity is
	 * authenticated with bypassAuth false.
	 */
	public static IAuthenticate authenticateWithSess(Object session,
			String domain) throws Exception {
		return authenticateWithSess(((SafeSession) session).getIdentity(),
				domain, false);
	}

	public static IAuthenticate authenticateWithSess(String identity,
			String domain, boolean bypassAuth) throws Exception {
		try {
			IAuthenticate retAuth = null;
			// With ssoauthentication/strip_domain enabled, the identity is first rewritten by
			// SsoAuthFilter.getUserID, and the rewritten value is used for both the domain check
			// and EIAM.
			if (Configuration.isConfigurationEnabled("ssoauthentication",
					"strip_domain")) {
				identity = SsoAuthFilter.getUserID(identity);
			}
			retAuth = ContactHelper.validateDomain(domain, identity);
			if (retAuth == null) {
				retAuth = EiamAuthHelper.authenticateUsingSess(identity,
						bypassAuth);
				checkActiveStatus(identity, retAuth);
			}
			// Unlike the password path, this lockout check also covers a result that came from
			// validateDomain.
			if (retAuth.getUserAccountControl() == 2)
				postUserLockOutEvent(retAuth.getUserID());
			return retAuth;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Failures never reach the caller: a missing event manager is logged and skipped, and any
	 * exception is caught and logged.
	 */
	public static void postUserLockOutEvent(String targetUserId) {
		try {
			log.trace("In PostUserLockOutEvent...");
			EventManager evtMgr = EventManager.getEventManager();
			if (evtMgr == null) {
				log.error("Error Event Manager is not initialized cannot Post Event..");
				return;
			}
			String eType = "OBJECT_CHANGED";
			String userID = "SYSTEM_AUTH_ENGINE";
			// For target jdoe the description reads "LOGICAL: OBJECT_CHANGED for USM user: jdoe".
			String desc = "LOGICAL: " + eType + " for USM user: " + targetUserId;
			EventObject evtObj = new EventObject(userID, null,
					"LOGICAL", null,
					"USER_LOCKOUT", eType,
					"LOGICAL", desc,"user_id");
			// The target user is attached as a String detail under user_id, the same key name
			// given to the EventObject constructor.
			evtObj.addDetailForce("user_id", "String", null, targetUserId);
			evtMgr.postEvent(evtObj);
			log.trace("User Post Event Done...");
		} catch (Exception e) {
			log.error("Exception Posting Event..", e);
		}
	}
}
