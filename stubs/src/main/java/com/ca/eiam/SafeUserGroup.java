// Stand-in for the identity/sign-in SDK: an application user group.
package com.ca.eiam;

import java.util.Collection;
import java.util.Map;

public class SafeUserGroup extends SafeStoredObject {

	private String description = "";

	public void soRetrieveByName(String name) throws SafeException {
		SafeDirectory dir = directory();
		synchronized (dir) {
			SafeDirectory.Group g = dir.appGroups.get(SafeDirectory.key(name));
			if (g == null) {
				throw notFound("application user group", name);
			}
			fill(g);
		}
	}

	void fill(SafeDirectory.Group g) {
		path = SafeDirectory.GROUP_FOLDER + g.name;
		description = g.description;
	}

	Map<String, Collection<String>> filterValues() {
		Map<String, Collection<String>> m = super.filterValues();
		m.put("Description", one(description));
		return m;
	}
}
