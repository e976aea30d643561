// Stand-in for the identity/sign-in SDK: a signed-in session of one identity.
package com.ca.eiam;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SafeSession {

	/** Sessions last eight hours. */
	static final long LIFETIME = 8L * 60 * 60 * 1000;

	private final SafeDirectory dir;
	private final String identity;
	private final Date expireTime = new Date(System.currentTimeMillis() + LIFETIME);
	private final List<String> tokens = new ArrayList<String>();
	private boolean authenticated = true;

	SafeSession(SafeDirectory dir, String identity) {
		this.dir = dir;
		this.identity = identity;
	}

	public String getIdentity() {
		return identity;
	}

	public boolean isAuthenticated() {
		return authenticated && expireTime.after(new Date());
	}

	public Date getExpireTime() {
		return expireTime;
	}

	/** A token that signs the same identity in again (artifact). */
	public String exportSession() throws SafeException {
		return export();
	}

	/** A token that signs the same identity in again (credentials). */
	public String exportCredentials() throws SafeException {
		return export();
	}

	private String export() throws SafeException {
		if (!isAuthenticated()) {
			throw new SafeException(SafeContext.NO_SESSION, "session of " + identity + " has ended");
		}
		synchronized (dir) {
			String t = dir.newToken(identity);
			tokens.add(t);
			return t;
		}
	}

	void end() {
		authenticated = false;
		synchronized (dir) {
			for (String t : tokens) {
				dir.tokens.remove(t);
				dir.ended.add(t);
			}
		}
	}

	/** Attributes of the identity; "gu:<Attr>" names a global user attribute. */
	public List<String> getAttr(String name) {
		List<String> out = new ArrayList<String>();
		synchronized (dir) {
			SafeDirectory.User u = dir.findUser(identity);
			String key = name.startsWith("gu:") ? name.substring(3) : name;
			String v = u == null ? null : u.attrs.get(key);
			if (v == null && (key.equals("Suspended") || key.equals("ChangePasswordNextLogin"))) {
				v = "false";
			}
			if (v != null) {
				out.add(v);
			}
		}
		return out;
	}

	public List<String> getUserGroupQ() {
		synchronized (dir) {
			return dir.appGroupsOf(SafeDirectory.userName(identity));
		}
	}

	public List<String> getGlobalUserGroupQ() {
		synchronized (dir) {
			return dir.globalGroupsOf(SafeDirectory.userName(identity));
		}
	}

	/** The stand-in keeps no rule-based groups. */
	public List<String> getDynamicUserGroupQ() {
		return new ArrayList<String>();
	}
}
