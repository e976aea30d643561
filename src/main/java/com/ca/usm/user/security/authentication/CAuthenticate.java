/*
 * A password authentication plugin that is also its own result type. processRequest reads
 * username, domain and pass from the properties, builds a fresh CAuthenticate, and fills it from
 * AuthenticationHelper.authenticate when the user exists locally. The plugin instance that handles
 * the request is not changed; only the returned object's fields are set. This type keeps no
 * security handle, and its context hooks do nothing.
 */
package com.ca.usm.user.security.authentication;

import com.ca.usm.contentInterface.PluginContext;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.user.User;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The <code>CAuthenticate</code> wraps the user authentication in its own role
 * 
 * 
 */

public class CAuthenticate implements IAuthPlugin, IAuthenticate {
	private static final Log log = LogFactory.getLog(CAuthenticate.class);
	protected String m_userid = null;
	protected String m_userpwd = null;
	protected boolean m_auth = false;
	protected boolean m_changepwd = false;
	protected int m_acontrol = 0;

	/**
	 * Process request introduced in this interface
	 * 
	 * @param props
	 *            additional properties for authentication
	 * @return CAuthentication object encapsulating authentication
	 */
	public IAuthenticate processRequest(Properties props) {
		log.trace("Processing authentication request...");
		// Returned on every path, so callers always get a non-null object that starts
		// unauthenticated with control 0.
		CAuthenticate authObj = new CAuthenticate();
		try {
			// retrieve the username, domain and password from props to be
			// used for authentication
			String username = props.getProperty("username");
			String domain = props.getProperty("domain");
			String userid = fetchUserID(username, domain);

			if (userid == null) {
				log.debug("Unable to get UserID ");
				return authObj;
			}

			String pwd = props.getProperty("pass");
			authObj.setUserID(userid);
			authObj.setPassword(pwd);
			// Set before the user lookup, so an unknown user still comes back with USER_CONTROL_OK
			// but unauthenticated.
			authObj.setUserAccountContol(USER_CONTROL_OK);

			User u = ContactHelper.getUser(userid);
			if (u != null) {
				// Only the control value and authenticated flag are copied from the helper's
				// result; the helper may also have posted a lockout event.
				IAuthenticate pwdAuth = AuthenticationHelper.authenticate(userid, pwd);
				authObj.setUserAccountContol(pwdAuth.getUserAccountControl());
				authObj.setAuthenticated(pwdAuth.isAuthenticated());
			}

		} catch (Exception e) {
			// The exception is logged, not thrown, and the partly filled object is returned.
			log.error(" Exception in Authenitcating " + e.toString(), e);
		}
		log.trace("Processed authentication request...");
		return authObj;
	}

	/**
	 * Joins username and domain: ("jdoe", "corp") gives "jdoe@corp", a null or empty domain gives
	 * "jdoe", and a null username gives null.
	 */
	private String fetchUserID(String username, String domain) {
		String id = null;
		try {
			log.debug("Fetching the userID for username: " + username
					+ " domain: " + domain);
			if (username == null)
				return null;
			if (domain == null)
				domain = "";
			if (domain.length() > 0) {
				id = username + "@" + domain;
			} else {
				id = username;
			}
		} catch (Exception e) {
			log.error(" Error fectching userID " + e.toString(), e);
		}

		return id;
	}

	public boolean isAuthenticated() {
		return m_auth;
	}

	public int getUserAccountControl() {
		return m_acontrol;
	}

	public String getUserID() {
		return m_userid;
	}

	public String getPassword() {
		return m_userpwd;
	}

	public void setAuthenticated(boolean auth) {
		m_auth = auth;
	}

	public void setUserID(String userID) {
		m_userid = userID;
	}

	public void setUserAccountContol(int control) {
		m_acontrol = control;
	}

	public void setPassword(String pwd) {
		m_userpwd = pwd;
	}

	/**
	 * Looks the user up again on each call, and returns null when the lookup throws.
	 */
	public User getUser() {
		try {
			return ContactHelper.getUser(getUserID());
		} catch (Exception e) {
			log.error("Exception getting user:" + getUserID(), e);
		}
		return null;
	}

	public void setSecurityHandle(SecurityHandle x) {
	}

	/**
	 * This type carries no security handle, and setSecurityHandle ignores its argument.
	 */
	public SecurityHandle getSecurityHandle() {
		return null;
	}

	public void setContext(PluginContext context) {
	}

	public void clearContext() {
	}

}
