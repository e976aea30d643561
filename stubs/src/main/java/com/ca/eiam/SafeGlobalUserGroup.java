// Stand-in for the identity/sign-in SDK: a global user group of the directory.
package com.ca.eiam;

import java.util.Collection;
import java.util.Map;

public class SafeGlobalUserGroup extends SafeStoredObject {

	private String description = "";

	public void soRetrieveByPrincipalName(String name) throws SafeException {
		SafeDirectory dir = directory();
		synchronized (dir) {
			SafeDirectory.Group g = dir.globalGroups.get(SafeDirectory.key(name));
			if (g == null) {
				throw notFound("global user group", name);
			}
			fill(g);
		}
	}

	void fill(SafeDirectory.Group g) {
		path = SafeDirectory.GROUP_FOLDER + g.name;
		description = g.description;
	}

	public String getPrincipalName() {
		return getName();
	}

	/** Directory link of the group, the value users carry in "memberOf". */
	public String getLink() {
		return link(getName());
	}

	static String link(String group) {
		return "cn=" + group + ",ou=groups";
	}

	Map<String, Collection<String>> filterValues() {
		Map<String, Collection<String>> m = super.filterValues();
		m.put("Description", one(description));
		return m;
	}
}
