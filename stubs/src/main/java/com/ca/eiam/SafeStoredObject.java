// Stand-in for the identity/sign-in SDK: common part of the objects kept by the sign-in service
// (users, groups, policies), each named by the last part of its folder path.
package com.ca.eiam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class SafeStoredObject {

	protected SafeContext context;
	protected String path;

	public void setContext(SafeContext context) {
		this.context = context;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getName() {
		if (path == null) {
			return null;
		}
		return path.substring(path.lastIndexOf('/') + 1);
	}

	SafeDirectory directory() throws SafeException {
		if (context == null) {
			throw new SafeException(SafeContext.NO_SESSION, "no context set on " + getClass().getSimpleName());
		}
		return context.directory();
	}

	static SafeException notFound(String what, String name) {
		return new SafeException(SafeContext.NOT_FOUND, what + " not found: " + name);
	}

	/** Column values searched by filters: "cn" is the name, the rest are the object's attributes. */
	Map<String, Collection<String>> filterValues() {
		Map<String, Collection<String>> m = new LinkedHashMap<String, Collection<String>>();
		m.put("cn", one(getName()));
		m.put("Name", one(getName()));
		return m;
	}

	static List<String> one(String v) {
		List<String> l = new ArrayList<String>();
		l.add(v == null ? "" : v);
		return l;
	}

	/** Prints as the folder path of the object. */
	public String toString() {
		return path == null ? "" : path;
	}
}
