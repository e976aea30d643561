// Stand-in for the identity/sign-in SDK: the client context through which the application signs
// identities in, searches the directory, changes it and asks for authorization. The service runs
// in-process on the directory file read by SafeConfigurator (see SafeDirectory for its format).
package com.ca.eiam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SafeContext {

	static final int NO_SESSION = 1;
	static final int NOT_FOUND = 8;
	static final int BAD_REQUEST = 5;
	static final int ALREADY_EXISTS = 6;
	static final int NOT_SUPPORTED = 7;

	private String safLocation;
	private Locale locale = Locale.getDefault();
	private String backend;
	private int maxSearchSize = 0;
	private String application;
	private SafeSession session;

	public void setSafLocation(String safLocation) {
		this.safLocation = safLocation;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	/** Only this machine serves the stand-in; other hosts are refused. */
	public void setBackend(String backend) throws SafeException {
		if (!isLocal(backend)) {
			throw new SafeBackendServerException("sign-in service host not served here: " + backend);
		}
		this.backend = backend;
	}

	private static boolean isLocal(String host) {
		if (host == null || host.trim().length() == 0) {
			return true;
		}
		String h = host.trim().toLowerCase();
		int colon = h.indexOf(':');
		if (colon > 0) {
			h = h.substring(0, colon);
		}
		return h.equals("localhost") || h.equals("127.0.0.1") || h.equals("::1");
	}

	public void setMaxSearchSize(int maxSearchSize) {
		this.maxSearchSize = maxSearchSize;
	}

	SafeDirectory directory() throws SafeException {
		return SafeDirectory.get();
	}

	public void attach(String application, SafeSession session) throws SafeException {
		if (session == null || !session.isAuthenticated()) {
			throw new SafeException(NO_SESSION, "cannot attach a session that is not signed in");
		}
		this.application = application;
		this.session = session;
	}

	public void detach() {
		this.application = null;
		this.session = null;
	}

	public SafeSession getSession() {
		return session;
	}

	public void removeSession(SafeSession s) {
		s.end();
		if (s == session) {
			session = null;
		}
	}

	public String[] getApplicationNames() throws SafeException {
		checkSession();
		return application == null ? new String[0] : new String[] { application };
	}

	private void checkSession() throws SafeException {
		if (session == null || !session.isAuthenticated()) {
			throw new SafeException(NO_SESSION, "no signed-in session attached to the context");
		}
	}

	// ------------------------------------------------------------------ sign-in

	public SafeSession authenticateWithCertificate(SafeCertificate cert) throws SafeException {
		SafeDirectory dir = directory();
		synchronized (dir) {
			if (dir.certificateIdentity == null) {
				throw new SafePasswordException(SafePasswordException.BAD_CREDENTIALS,
						"no certificate identity in " + dir.source);
			}
			if (cert.getSubject() != null && !cert.getSubject().equalsIgnoreCase(dir.certificateIdentity)) {
				throw new SafePasswordException(SafePasswordException.BAD_CREDENTIALS,
						"certificate " + cert.getSubject() + " is not the application certificate");
			}
			return new SafeSession(dir, dir.certificateIdentity);
		}
	}

	public SafeSession authenticateWithPassword(String user, String password) throws SafeException {
		return new SafeSession(directory(), checkPassword(user, password));
	}

	public void fastAuthenticateWithPassword(String user, String password) throws SafeException {
		checkPassword(user, password);
	}

	private String checkPassword(String user, String password) throws SafeException {
		SafeDirectory dir = directory();
		synchronized (dir) {
			SafeDirectory.User u = dir.findUser(user);
			if (u == null || !u.globalUser || u.password == null || !u.password.equals(password)) {
				throw new SafePasswordException(SafePasswordException.BAD_CREDENTIALS, "wrong user name or password");
			}
			return u.name;
		}
	}

	public SafeSession authenticateWithArtifact(String artifact) throws SafeException {
		return new SafeSession(directory(), tokenIdentity(artifact));
	}

	public String fastAuthenticateWithArtifact(String artifact) throws SafeException {
		return tokenIdentity(artifact);
	}

	public SafeSession authenticateWithCredentials(String credentials) throws SafeException {
		return new SafeSession(directory(), tokenIdentity(credentials));
	}

	private String tokenIdentity(String token) throws SafeException {
		SafeDirectory dir = directory();
		synchronized (dir) {
			String identity = token == null ? null : dir.identityOf(token.trim());
			if (identity == null) {
				throw new SafePasswordException(SafePasswordException.BAD_CREDENTIALS, "unknown or ended token");
			}
			return identity;
		}
	}

	/** Windows challenge/response sign-in (see SafeDigest); code 16 asks for another round trip. */
	public SafeSession authenticateWithDigest(StringBuffer context, StringBuffer in, StringBuffer out)
			throws SafeException {
		SafeDirectory dir = directory();
		return new SafeSession(dir, SafeDigest.authenticate(dir, context, in, out));
	}

	public void changePassword(String user, String oldPassword, String newPassword) throws SafeException {
		SafeDirectory dir = directory();
		synchronized (dir) {
			String name = checkPassword(user, oldPassword);
			if (newPassword == null || newPassword.length() == 0) {
				throw new SafePasswordException(SafePasswordException.BAD_CREDENTIALS, "empty new password");
			}
			SafeDirectory.User u = dir.findUser(name);
			u.password = newPassword;
			u.attrs.put("ChangePasswordNextLogin", "false");
		}
	}

	/** The stand-in has no web pages of its own to launch. */
	public String generateURI(SafeSession s, SafeLaunchRequest request) throws SafeException {
		throw new SafeException(NOT_SUPPORTED, "no sign-in service pages for " + request);
	}

	// ------------------------------------------------------------------ state

	public boolean pingBackend() {
		try {
			directory();
			return true;
		} catch (SafeException e) {
			return false;
		}
	}

	public boolean pingEiam(String host, int timeout, int retries) throws SafeException {
		return isLocal(host) && pingBackend();
	}

	public boolean isFipsMode() {
		return false;
	}

	public boolean isExternalDirectory() {
		return false;
	}

	public boolean isSiteMinder() {
		return false;
	}

	/** Server information: the stand-in keeps its users in its own internal store. */
	public void pozInfo(List categoryq, List nameq, List fieldq, List valueq) throws SafeException {
		SafeDirectory dir = directory();
		categoryq.add("server info");
		nameq.add("directory");
		fieldq.add("userstore");
		valueq.add("<UserStore name=\"InternalUserStore\"><File>" + dir.source + "</File></UserStore>");
	}

	/** The directory is read once; changes are kept in memory, so there is nothing to refresh. */
	public void synchronize() throws SafeException {
		directory();
	}

	// ------------------------------------------------------------------ searches

	private <T extends SafeStoredObject> List<T> limit(List<T> found) {
		int max = maxSearchSize > 0 ? maxSearchSize : Integer.MAX_VALUE;
		return found.size() > max ? new ArrayList<T>(found.subList(0, max)) : found;
	}

	public List searchGlobalUsers(List<SafeFilter> filters) throws SafeException {
		SafeDirectory dir = directory();
		List<SafeGlobalUser> out = new ArrayList<SafeGlobalUser>();
		synchronized (dir) {
			for (SafeDirectory.User u : dir.users.values()) {
				if (u.globalUser) {
					SafeGlobalUser g = new SafeGlobalUser();
					g.setContext(this);
					g.fill(dir, u);
					if (SafeFilter.evaluate(filters, g.filterValues())) {
						out.add(g);
					}
				}
			}
		}
		return limit(out);
	}

	public List searchUsers(List<SafeFilter> filters) throws SafeException {
		SafeDirectory dir = directory();
		List<SafeUser> out = new ArrayList<SafeUser>();
		synchronized (dir) {
			for (SafeDirectory.User u : dir.users.values()) {
				if (u.appUser) {
					SafeUser a = new SafeUser();
					a.setContext(this);
					a.fill(dir, u);
					if (SafeFilter.evaluate(filters, a.filterValues())) {
						out.add(a);
					}
				}
			}
		}
		return limit(out);
	}

	public List searchGlobalUserGroups(List<SafeFilter> filters) throws SafeException {
		SafeDirectory dir = directory();
		List<SafeGlobalUserGroup> out = new ArrayList<SafeGlobalUserGroup>();
		synchronized (dir) {
			for (SafeDirectory.Group g : dir.globalGroups.values()) {
				SafeGlobalUserGroup o = new SafeGlobalUserGroup();
				o.setContext(this);
				o.fill(g);
				if (SafeFilter.evaluate(filters, o.filterValues())) {
					out.add(o);
				}
			}
		}
		return limit(out);
	}

	public List searchUserGroups(List<SafeFilter> filters) throws SafeException {
		SafeDirectory dir = directory();
		List<SafeUserGroup> out = new ArrayList<SafeUserGroup>();
		synchronized (dir) {
			for (SafeDirectory.Group g : dir.appGroups.values()) {
				SafeUserGroup o = new SafeUserGroup();
				o.setContext(this);
				o.fill(g);
				if (SafeFilter.evaluate(filters, o.filterValues())) {
					out.add(o);
				}
			}
		}
		return limit(out);
	}

	public List searchPolicies(List<SafeFilter> filters) throws SafeException {
		SafeDirectory dir = directory();
		List<SafePolicy> out = new ArrayList<SafePolicy>();
		synchronized (dir) {
			for (SafeDirectory.Policy p : dir.policies.values()) {
				SafePolicy o = new SafePolicy(p, this);
				if (SafeFilter.evaluate(filters, o.filterValues())) {
					out.add(o);
				}
			}
		}
		return limit(out);
	}

	/** Policies of the resource class that name the resource (wildcards included). */
	public List searchMatchingPoliciesByResource(String resourceClass, String resource) throws SafeException {
		SafeDirectory dir = directory();
		List<SafePolicy> out = new ArrayList<SafePolicy>();
		synchronized (dir) {
			for (SafeDirectory.Policy p : dir.policies.values()) {
				if (!p.resourceClass.equalsIgnoreCase(resourceClass)) {
					continue;
				}
				for (String r : p.resources) {
					if (SafeDirectory.wildcard(r, resource, true)) {
						out.add(new SafePolicy(p, this));
						break;
					}
				}
			}
		}
		return out;
	}

	/** Application, global and dynamic group names of an identity, in that order. */
	public List<String>[] obtainGroupsByIdentity(String identity) throws SafeException {
		SafeDirectory dir = directory();
		List<String>[] out = new List[3];
		synchronized (dir) {
			String name = SafeDirectory.userName(identity);
			out[0] = dir.appGroupsOf(name);
			out[1] = dir.globalGroupsOf(name);
			out[2] = new ArrayList<String>();
		}
		return out;
	}

	// ------------------------------------------------------------------ authorization

	public List<String> getAuthorizedActionQWithIdentity(String identity, String resourceClass, String resource,
			List<SafeAttr> attrs, Object reserved) throws SafeException {
		SafeDirectory dir = directory();
		synchronized (dir) {
			return dir.actions(identity, resourceClass, resource, attrs);
		}
	}

	public SafeAuthorizationResult authorizeWithIdentity(String identity, String action, String resourceClass,
			String resource, List<SafeAttr> attrs, Object reserved) throws SafeException {
		SafeDirectory dir = directory();
		List<String> reasons = new ArrayList<String>();
		synchronized (dir) {
			boolean ok = dir.authorize(identity, action, resourceClass, resource, attrs, reasons);
			SafeUtil.trace(3, "authorize " + identity + " " + action + " " + resourceClass + "/" + resource + ": " + ok);
			return new SafeAuthorizationResult(ok, reasons);
		}
	}

	public SafeAuthorizationResult authorizeWithIdentityDebug(String identity, String action, String resourceClass,
			String resource, List<SafeAttr> attrs, Object reserved) throws SafeException {
		return authorizeWithIdentity(identity, action, resourceClass, resource, attrs, reserved);
	}

	/** Batch authorization: the result lists (and output receives) the resources the action is granted on. */
	public SafeAuthorizationResult authorizeQWithIdentity(String identity, String action, String resourceClass,
			List<String> resources, List output, List<SafeAttr> attrs, Object reserved) throws SafeException {
		SafeDirectory dir = directory();
		List<String> granted = new ArrayList<String>();
		synchronized (dir) {
			if (resources != null) {
				for (String r : resources) {
					if (dir.authorize(identity, action, resourceClass, r, attrs, null)) {
						granted.add(r);
					}
				}
			}
		}
		if (output != null) {
			output.addAll(granted);
		}
		return new SafeAuthorizationResult(resources != null && granted.size() == resources.size(), granted);
	}

	public String toString() {
		return "SafeContext[" + (backend == null ? "local" : backend) + ", " + application + ", "
				+ (session == null ? "no session" : session.getIdentity()) + ", " + locale + ", " + safLocation + "]";
	}
}
