// Stand-in for the identity/sign-in SDK: the sign-in service itself, run in-process. It reads
// users, groups, policies and the application certificate identity from a line-based file
// (normally ${usm.home}/eiam.config) and keeps every later change in memory only. Session tokens are
// signed with a digest of that file, so another process that reads the same file accepts them.
//
// File format, one entry a line, fields split by '|', '#' starts a comment line:
//   user|<name>|<password>|<Attr>=<value>;<Attr>=<value>...      (global user)
//   group|<name>|<member>,<member>...|<description>             (global user group)
//   appgroup|<name>|<member>,<member>...|<description>          (application user group)
//   policy|<name>|<resource class>|<resource>,...|<action>,...|<identity>,...[|<attr>=<value>;...]
//   certificate|<identity>                                      (identity of the application certificate)
// Resources may use '*' as a wildcard. Identities are "ug:<app group>", "gug:<global group>",
// "dug:<dynamic group>", "gu:<user>", "au:<user>" or a plain user name. The optional last policy
// field lists named attributes that the request must carry with these values.
package com.ca.eiam;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class SafeDirectory {

	static final String POLICY_FOLDER = "/custom/Policies/";
	static final String USER_FOLDER = "/custom/Users/";
	static final String GROUP_FOLDER = "/custom/Groups/";

	static final class User {
		String name;
		String path;
		String password;
		boolean appUser;
		boolean globalUser;
		final Map<String, String> attrs = new LinkedHashMap<String, String>();
		final Set<String> appGroups = new LinkedHashSet<String>();
	}

	static final class Group {
		String name;
		String description = "";
		boolean global;
		final Set<String> members = new LinkedHashSet<String>();
	}

	static final class Policy {
		String name;
		String path;
		String description = "";
		String resourceClass;
		boolean explicitDeny;
		boolean disabled;
		boolean preDeployment;
		final List<String> resources = new ArrayList<String>();
		final List<String> actions = new ArrayList<String>();
		final List<String> identities = new ArrayList<String>();
		final List<SafeFilter> filters = new ArrayList<SafeFilter>();

		Policy copy() {
			Policy p = new Policy();
			p.name = name;
			p.path = path;
			p.description = description;
			p.resourceClass = resourceClass;
			p.explicitDeny = explicitDeny;
			p.disabled = disabled;
			p.preDeployment = preDeployment;
			p.resources.addAll(resources);
			p.actions.addAll(actions);
			p.identities.addAll(identities);
			p.filters.addAll(filters);
			return p;
		}
	}

	private static SafeDirectory current = null;

	final Map<String, User> users = new LinkedHashMap<String, User>();
	final Map<String, Group> globalGroups = new LinkedHashMap<String, Group>();
	final Map<String, Group> appGroups = new LinkedHashMap<String, Group>();
	final Map<String, Policy> policies = new LinkedHashMap<String, Policy>();
	final Map<String, String> tokens = new LinkedHashMap<String, String>();
	/** Tokens of ended sessions. */
	final Set<String> ended = new HashSet<String>();
	/**
	 * Signs the tokens: the digest of the directory file, so that every process reading the same
	 * file accepts the tokens of the others, as they would all ask the one sign-in service.
	 */
	private byte[] tokenKey;
	String certificateIdentity = null;
	final String source;

	private SafeDirectory(String source) {
		this.source = source;
	}

	static synchronized void load(String file) throws SafeException {
		SafeDirectory dir = new SafeDirectory(file);
		File f = new File(file);
		if (!f.isFile()) {
			throw new SafeBackendServerException("sign-in directory file not found: " + file);
		}
		BufferedReader in = null;
		int lineNo = 0;
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			in = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				lineNo++;
				digest.update(line.getBytes(StandardCharsets.UTF_8));
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				dir.parse(line.split("\\|", -1));
			}
			dir.tokenKey = digest.digest();
		} catch (GeneralSecurityException e) {
			throw new SafeBackendServerException("cannot sign tokens: " + e.getMessage());
		} catch (IOException e) {
			throw new SafeBackendServerException("cannot read " + file + ": " + e.getMessage());
		} catch (RuntimeException e) {
			throw new SafeBackendServerException(file + " line " + lineNo + ": " + e.getMessage());
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				// nothing left to do
			}
		}
		current = dir;
	}

	/** The loaded directory; loads ${usm.home}/eiam.config when nothing was loaded yet. */
	static synchronized SafeDirectory get() throws SafeException {
		if (current == null) {
			load(System.getProperty("usm.home") + File.separator + "eiam.config");
		}
		return current;
	}

	private static String field(String[] f, int i) {
		return i < f.length ? f[i].trim() : "";
	}

	private static List<String> list(String s) {
		List<String> out = new ArrayList<String>();
		for (String v : s.split(",")) {
			if (v.trim().length() > 0) {
				out.add(v.trim());
			}
		}
		return out;
	}

	private void parse(String[] f) {
		String kind = field(f, 0).toLowerCase();
		if (kind.equals("user")) {
			User u = new User();
			u.name = field(f, 1);
			u.path = USER_FOLDER + u.name;
			u.password = field(f, 2);
			u.globalUser = true;
			for (String kv : field(f, 3).split(";")) {
				int eq = kv.indexOf('=');
				if (eq > 0) {
					u.attrs.put(kv.substring(0, eq).trim(), kv.substring(eq + 1).trim());
				}
			}
			users.put(key(u.name), u);
		} else if (kind.equals("group") || kind.equals("appgroup")) {
			Group g = new Group();
			g.name = field(f, 1);
			g.global = kind.equals("group");
			g.members.addAll(list(field(f, 2)));
			g.description = field(f, 3);
			(g.global ? globalGroups : appGroups).put(key(g.name), g);
			if (!g.global) {
				for (String m : g.members) {
					User u = users.get(key(m));
					if (u != null) {
						u.appUser = true;
						u.appGroups.add(g.name);
					}
				}
			}
		} else if (kind.equals("policy")) {
			Policy p = new Policy();
			p.name = field(f, 1);
			p.path = POLICY_FOLDER + p.name;
			p.resourceClass = field(f, 2);
			p.resources.addAll(list(field(f, 3)));
			p.actions.addAll(list(field(f, 4)));
			p.identities.addAll(list(field(f, 5)));
			for (String kv : field(f, 6).split(";")) {
				int eq = kv.indexOf('=');
				if (eq > 0) {
					p.filters.add(new SafeFilter(0, 0, "name:" + kv.substring(0, eq).trim(), 1, 1,
							"val:" + kv.substring(eq + 1).trim(), 0));
				}
			}
			p.description = "Policy " + p.name;
			policies.put(key(p.name), p);
		} else if (kind.equals("certificate")) {
			certificateIdentity = field(f, 1);
		} else {
			throw new IllegalArgumentException("unknown entry '" + kind + "'");
		}
	}

	static String key(String name) {
		return name == null ? "" : name.toLowerCase();
	}

	/** Strips a user identity prefix (gu:, au:, u:) from a name. */
	static String userName(String identity) {
		if (identity == null) {
			return null;
		}
		for (String p : new String[] { "gu:", "au:", "u:" }) {
			if (identity.startsWith(p)) {
				return identity.substring(p.length());
			}
		}
		return identity;
	}

	User findUser(String identity) {
		String name = userName(identity);
		User u = users.get(key(name));
		if (u == null && name != null) {
			for (User c : users.values()) {
				if (name.equalsIgnoreCase(c.attrs.get("EmailAddress"))) {
					return c;
				}
			}
		}
		return u;
	}

	/** Global group names of a user. */
	List<String> globalGroupsOf(String name) {
		List<String> out = new ArrayList<String>();
		for (Group g : globalGroups.values()) {
			for (String m : g.members) {
				if (m.equalsIgnoreCase(name)) {
					out.add(g.name);
				}
			}
		}
		return out;
	}

	/** Application group names of a user. */
	List<String> appGroupsOf(String name) {
		List<String> out = new ArrayList<String>();
		for (Group g : appGroups.values()) {
			for (String m : g.members) {
				if (m.equalsIgnoreCase(name)) {
					out.add(g.name);
				}
			}
		}
		return out;
	}

	/** Every identity that stands for the given one: the user itself and its groups. */
	Set<String> principals(String identity) {
		Set<String> out = new LinkedHashSet<String>();
		out.add(key(identity));
		User u = findUser(identity);
		if (u != null) {
			out.add(key(u.name));
			out.add(key("gu:" + u.name));
			out.add(key("au:" + u.name));
			out.add(key("u:" + u.name));
			for (String g : globalGroupsOf(u.name)) {
				out.add(key("gug:" + g));
			}
			for (String g : appGroupsOf(u.name)) {
				out.add(key("ug:" + g));
			}
		}
		return out;
	}

	/** Follows a user rename in every group membership. */
	void rename(String oldName, String newName) {
		for (Group g : globalGroups.values()) {
			if (g.members.remove(oldName)) {
				g.members.add(newName);
			}
		}
		for (Group g : appGroups.values()) {
			if (g.members.remove(oldName)) {
				g.members.add(newName);
			}
		}
	}

	/** A signed token: random part, identity, expiry time and signature. */
	String newToken(String identity) {
		String token = UUID.randomUUID() + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(identity.getBytes(StandardCharsets.UTF_8))
				+ "." + (System.currentTimeMillis() + SafeSession.LIFETIME);
		token = token + "." + sign(token);
		tokens.put(token, identity);
		return token;
	}

	/** The identity of a token this process made, or of an unexpired token signed with the same key. */
	String identityOf(String token) {
		String identity = tokens.get(token);
		if (identity != null || ended.contains(token)) {
			return identity;
		}
		String[] p = token.split("\\.");
		try {
			if (p.length != 4 || !MessageDigest.isEqual(p[3].getBytes(StandardCharsets.UTF_8),
					sign(p[0] + "." + p[1] + "." + p[2]).getBytes(StandardCharsets.UTF_8))
					|| Long.parseLong(p[2]) < System.currentTimeMillis()) {
				return null;
			}
			return new String(Base64.getUrlDecoder().decode(p[1]), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private String sign(String text) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(tokenKey, "HmacSHA256"));
			return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Named attribute filters of a policy must all hold for the request's attributes. */
	private static boolean filtersHold(Policy p, List<SafeAttr> attrs) {
		for (SafeFilter f : p.filters) {
			String col = strip(f.getCol());
			String val = strip(f.getVal());
			boolean found = false;
			if (attrs != null) {
				for (SafeAttr a : attrs) {
					if (a != null && col.equalsIgnoreCase(a.getName()) && f.matches(a.getValue() == null ? "" : a.getValue(), val)) {
						found = true;
					}
				}
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}

	private static String strip(String s) {
		int c = s == null ? -1 : s.indexOf(':');
		return c < 0 ? s : s.substring(c + 1);
	}

	static boolean wildcard(String pattern, String value, boolean ignoreCase) {
		if (pattern == null || value == null) {
			return false;
		}
		StringBuilder re = new StringBuilder(ignoreCase ? "(?is)" : "(?s)");
		for (char c : pattern.toCharArray()) {
			if (c == '*') {
				re.append(".*");
			} else if (c == '?') {
				re.append('.');
			} else {
				re.append(java.util.regex.Pattern.quote(String.valueOf(c)));
			}
		}
		return value.matches(re.toString());
	}

	/** Enabled policies of the class that cover the resource for one of the identity's principals. */
	List<Policy> applicable(String identity, String resourceClass, String resource, List<SafeAttr> attrs) {
		Set<String> who = principals(identity);
		List<Policy> out = new ArrayList<Policy>();
		for (Policy p : policies.values()) {
			if (p.disabled || p.preDeployment || !p.resourceClass.equalsIgnoreCase(resourceClass)) {
				continue;
			}
			boolean res = false;
			for (String r : p.resources) {
				res |= wildcard(r, resource, true);
			}
			boolean id = false;
			for (String i : p.identities) {
				id |= who.contains(key(i));
			}
			if (res && id && filtersHold(p, attrs)) {
				out.add(p);
			}
		}
		return out;
	}

	/** Actions granted to the identity on the resource; an explicit deny removes its actions. */
	List<String> actions(String identity, String resourceClass, String resource, List<SafeAttr> attrs) {
		Set<String> granted = new LinkedHashSet<String>();
		Set<String> denied = new LinkedHashSet<String>();
		for (Policy p : applicable(identity, resourceClass, resource, attrs)) {
			for (String a : p.actions) {
				(p.explicitDeny ? denied : granted).add(a);
			}
		}
		granted.removeAll(denied);
		return new ArrayList<String>(granted);
	}

	boolean authorize(String identity, String action, String resourceClass, String resource, List<SafeAttr> attrs, List<String> reasons) {
		boolean allowed = false;
		boolean deny = false;
		for (Policy p : applicable(identity, resourceClass, resource, attrs)) {
			boolean hasAction = false;
			for (String a : p.actions) {
				hasAction |= a.equalsIgnoreCase(action) || a.equals("*");
			}
			if (hasAction) {
				if (reasons != null) {
					reasons.add((p.explicitDeny ? "denied by policy " : "granted by policy ") + p.name);
				}
				if (p.explicitDeny) {
					deny = true;
				} else {
					allowed = true;
				}
			}
		}
		if (reasons != null && !allowed && !deny) {
			reasons.add("no policy grants " + action + " on " + resourceClass + "/" + resource + " to " + identity);
		}
		return allowed && !deny;
	}
}
