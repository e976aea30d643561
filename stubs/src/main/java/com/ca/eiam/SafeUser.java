// Stand-in for the identity/sign-in SDK: an application user with its application group memberships.
package com.ca.eiam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SafeUser extends SafeStoredObject {

	private final Set<String> groups = new LinkedHashSet<String>();
	private String storedName;

	public void soRetrieveByName(String name) throws SafeException {
		SafeDirectory dir = directory();
		synchronized (dir) {
			SafeDirectory.User u = dir.users.get(SafeDirectory.key(SafeDirectory.userName(name)));
			if (u == null || !u.appUser) {
				throw notFound("application user", name);
			}
			fill(dir, u);
		}
	}

	void fill(SafeDirectory dir, SafeDirectory.User u) {
		storedName = u.name;
		path = SafeDirectory.USER_FOLDER + u.name;
		groups.clear();
		groups.addAll(dir.appGroupsOf(u.name));
	}

	public void addGroup(String group) {
		groups.add(group);
	}

	public void delGroup(String group) {
		groups.remove(group);
	}

	public List<String> getGroupQ() {
		return new ArrayList<String>(groups);
	}

	public void soInsert() throws SafeException {
		SafeDirectory dir = directory();
		String name = getName();
		if (name == null || name.length() == 0) {
			throw new SafeException(SafeContext.BAD_REQUEST, "application user without a name");
		}
		synchronized (dir) {
			SafeDirectory.User u = dir.users.get(SafeDirectory.key(name));
			if (u != null && u.appUser) {
				throw new SafeException(SafeContext.ALREADY_EXISTS, "application user exists: " + name);
			}
			if (u == null) {
				u = new SafeDirectory.User();
				u.name = name;
				u.path = path;
				dir.users.put(SafeDirectory.key(name), u);
			}
			u.appUser = true;
			storedName = u.name;
			store(dir, u);
		}
	}

	public void soModify() throws SafeException {
		SafeDirectory dir = directory();
		synchronized (dir) {
			SafeDirectory.User u = stored(dir);
			store(dir, u);
		}
	}

	public void soRemove() throws SafeException {
		SafeDirectory dir = directory();
		synchronized (dir) {
			SafeDirectory.User u = stored(dir);
			groups.clear();
			store(dir, u);
			if (u.globalUser) {
				u.appUser = false;
			} else {
				dir.users.remove(SafeDirectory.key(u.name));
			}
		}
	}

	private SafeDirectory.User stored(SafeDirectory dir) throws SafeException {
		String name = storedName != null ? storedName : getName();
		SafeDirectory.User u = dir.users.get(SafeDirectory.key(name));
		if (u == null || !u.appUser) {
			throw notFound("application user", name);
		}
		return u;
	}

	/** Writes the group memberships of this object to the application groups. */
	private void store(SafeDirectory dir, SafeDirectory.User u) throws SafeException {
		for (String g : groups) {
			if (!dir.appGroups.containsKey(SafeDirectory.key(g))) {
				throw notFound("application user group", g);
			}
		}
		for (SafeDirectory.Group g : dir.appGroups.values()) {
			boolean member = false;
			for (String name : groups) {
				member |= name.equalsIgnoreCase(g.name);
			}
			if (member) {
				g.members.add(u.name);
			} else {
				g.members.remove(u.name);
			}
		}
		u.appGroups.clear();
		u.appGroups.addAll(groups);
	}

	Map<String, Collection<String>> filterValues() {
		Map<String, Collection<String>> m = super.filterValues();
		m.put("UserName", one(getName()));
		m.put("GroupMembership", new ArrayList<String>(groups));
		return m;
	}

	/** Prints as "/" and the user name. */
	public String toString() {
		return "/" + getName();
	}
}
