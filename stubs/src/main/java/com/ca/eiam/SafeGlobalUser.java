// Stand-in for the identity/sign-in SDK: a global user of the directory with its attributes.
package com.ca.eiam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SafeGlobalUser extends SafeStoredObject {

	/** Attribute keys with their own getters; every other attribute is an extra attribute. */
	private static final List<String> KNOWN = Arrays.asList("FirstName", "LastName", "MiddleName", "EmailAddress",
			"Alias", "City", "Country", "State", "PostalCode", "Description", "JobTitle", "WorkPhoneNumber",
			"HomePhoneNumber", "MobilePhoneNumber", "FaxPhoneNumber", "Domain", "Suspended",
			"ChangePasswordNextLogin", "Address", "Comments");

	private String userName;
	private String password;
	private final Map<String, String> attrs = new LinkedHashMap<String, String>();
	private List<String> groups = new ArrayList<String>();
	private String storedName;

	public void soRetrieveByPrincipalName(String principalName) throws SafeException {
		SafeDirectory dir = directory();
		synchronized (dir) {
			SafeDirectory.User u = dir.users.get(SafeDirectory.key(SafeDirectory.userName(principalName)));
			if (u == null || !u.globalUser) {
				throw notFound("global user", principalName);
			}
			fill(dir, u);
		}
	}

	/** Finds the user by its name or its e-mail address. */
	public void soRetrieveByName(String name) throws SafeException {
		SafeDirectory dir = directory();
		synchronized (dir) {
			SafeDirectory.User u = dir.findUser(name);
			if (u == null || !u.globalUser) {
				throw notFound("global user", name);
			}
			fill(dir, u);
		}
	}

	void fill(SafeDirectory dir, SafeDirectory.User u) {
		storedName = u.name;
		userName = u.name;
		path = u.path;
		attrs.clear();
		attrs.putAll(u.attrs);
		groups = dir.globalGroupsOf(u.name);
		password = null;
	}

	public void soInsert() throws SafeException {
		SafeDirectory dir = directory();
		String name = userName != null ? userName : getName();
		if (name == null || name.length() == 0) {
			throw new SafeException(SafeContext.BAD_REQUEST, "global user without a name");
		}
		synchronized (dir) {
			SafeDirectory.User u = dir.users.get(SafeDirectory.key(name));
			if (u != null && u.globalUser) {
				throw new SafeException(SafeContext.ALREADY_EXISTS, "global user exists: " + name);
			}
			if (u == null) {
				u = new SafeDirectory.User();
				u.name = name;
				dir.users.put(SafeDirectory.key(name), u);
			}
			u.globalUser = true;
			u.path = path != null ? path : SafeDirectory.USER_FOLDER + name;
			u.password = password != null ? password : "";
			u.attrs.putAll(attrs);
			storedName = name;
			userName = name;
			path = u.path;
		}
	}

	public void soModify() throws SafeException {
		SafeDirectory dir = directory();
		synchronized (dir) {
			SafeDirectory.User u = stored(dir);
			String newName = userName != null ? userName : u.name;
			if (!newName.equalsIgnoreCase(u.name)) {
				if (dir.users.containsKey(SafeDirectory.key(newName))) {
					throw new SafeException(SafeContext.ALREADY_EXISTS, "global user exists: " + newName);
				}
				dir.users.remove(SafeDirectory.key(u.name));
				dir.rename(u.name, newName);
				u.name = newName;
				dir.users.put(SafeDirectory.key(newName), u);
			}
			if (path != null) {
				u.path = path;
			}
			if (password != null) {
				u.password = password;
			}
			u.attrs.clear();
			u.attrs.putAll(attrs);
			storedName = u.name;
		}
	}

	public void soRemove() throws SafeException {
		SafeDirectory dir = directory();
		synchronized (dir) {
			SafeDirectory.User u = stored(dir);
			if (u.appUser) {
				u.globalUser = false;
			} else {
				dir.users.remove(SafeDirectory.key(u.name));
			}
			for (SafeDirectory.Group g : dir.globalGroups.values()) {
				g.members.remove(u.name);
			}
		}
	}

	private SafeDirectory.User stored(SafeDirectory dir) throws SafeException {
		String name = storedName != null ? storedName : (userName != null ? userName : getName());
		SafeDirectory.User u = dir.users.get(SafeDirectory.key(name));
		if (u == null || !u.globalUser) {
			throw notFound("global user", name);
		}
		return u;
	}

	/** Moves the user to another folder path; its name becomes the last part of the path. */
	public void resetPath(String newPath) throws SafeException {
		setPath(newPath);
		userName = getName();
		soModify();
	}

	private String attr(String key) {
		String v = attrs.get(key);
		return v == null ? "" : v;
	}

	private static List<String> split(String v) {
		List<String> out = new ArrayList<String>();
		if (v != null) {
			for (String s : v.split(",")) {
				if (s.trim().length() > 0) {
					out.add(s.trim());
				}
			}
		}
		return out;
	}

	public String getPrincipalName() {
		return userName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getEmailAddress() {
		return attr("EmailAddress");
	}

	public void setEmailAddress(String v) {
		attrs.put("EmailAddress", v);
	}

	public String getFirstName() {
		return attr("FirstName");
	}

	public void setFirstName(String v) {
		attrs.put("FirstName", v);
	}

	public String getLastName() {
		return attr("LastName");
	}

	public void setLastName(String v) {
		attrs.put("LastName", v);
	}

	public String getMiddleName() {
		return attr("MiddleName");
	}

	public String getDomain() {
		return attr("Domain");
	}

	public String getAlias() {
		return attr("Alias");
	}

	public String getCity() {
		return attr("City");
	}

	public String getCountry() {
		return attr("Country");
	}

	public String getState() {
		return attr("State");
	}

	public String getPostalCode() {
		return attr("PostalCode");
	}

	public String getDescription() {
		return attr("Description");
	}

	public String getJobTitle() {
		return attr("JobTitle");
	}

	public String getWorkPhoneNumber() {
		return attr("WorkPhoneNumber");
	}

	public String getHomePhoneNumber() {
		return attr("HomePhoneNumber");
	}

	public String getMobilePhoneNumber() {
		return attr("MobilePhoneNumber");
	}

	public String getFaxPhoneNumber() {
		return attr("FaxPhoneNumber");
	}

	public List<String> getAddressQ() {
		return split(attrs.get("Address"));
	}

	public List<String> getCommentsQ() {
		return split(attrs.get("Comments"));
	}

	public List<String> getGroupQ() {
		return new ArrayList<String>(groups);
	}

	public boolean isSuspended() {
		return Boolean.parseBoolean(attr("Suspended"));
	}

	public boolean isChangePasswordNextLogin() {
		return Boolean.parseBoolean(attr("ChangePasswordNextLogin"));
	}

	public void setChangePasswordNextLogin(boolean v) {
		attrs.put("ChangePasswordNextLogin", Boolean.toString(v));
	}

	/** Attributes beyond the named ones, as name/value pairs. */
	public List<SafeAttr> getXAttrQ() {
		List<SafeAttr> out = new ArrayList<SafeAttr>();
		for (Map.Entry<String, String> e : attrs.entrySet()) {
			if (!KNOWN.contains(e.getKey())) {
				out.add(new SafeAttr(e.getKey(), e.getValue()));
			}
		}
		return out;
	}

	public List<SafeAttr> getXAttr(String name) {
		List<SafeAttr> out = new ArrayList<SafeAttr>();
		for (SafeAttr a : getXAttrQ()) {
			if (a.getName().equalsIgnoreCase(name)) {
				out.add(a);
			}
		}
		return out;
	}

	Map<String, Collection<String>> filterValues() {
		Map<String, Collection<String>> m = super.filterValues();
		m.put("cn", one(userName));
		m.put("UserName", one(userName));
		m.put("DisplayName", one((getFirstName() + " " + getLastName()).trim()));
		for (Map.Entry<String, String> e : attrs.entrySet()) {
			m.put(e.getKey(), one(e.getValue()));
		}
		List<String> member = new ArrayList<String>();
		for (String g : groups) {
			member.add(g);
			member.add(SafeGlobalUserGroup.link(g));
		}
		m.put("GroupMembership", member);
		m.put("memberOf", member);
		m.put("isMemberOf", member);
		return m;
	}
}
