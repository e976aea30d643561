// Stand-in for the identity/sign-in SDK: an access policy (resource class, resources, actions,
// identities and named-attribute filters).
package com.ca.eiam;

import java.util.ArrayList;
import java.util.List;

public class SafePolicy extends SafeStoredObject {

	private SafeDirectory.Policy data = new SafeDirectory.Policy();

	public SafePolicy() {
	}

	SafePolicy(SafeDirectory.Policy stored, SafeContext context) {
		this.data = stored.copy();
		this.path = stored.path;
		this.context = context;
	}

	public void soRetrieveByName(String name) throws SafeException {
		SafeDirectory dir = directory();
		synchronized (dir) {
			SafeDirectory.Policy p = dir.policies.get(SafeDirectory.key(nameOf(name)));
			if (p == null) {
				throw notFound("policy", name);
			}
			data = p.copy();
			path = p.path;
		}
	}

	private static String nameOf(String name) {
		return name == null ? null : name.substring(name.lastIndexOf('/') + 1);
	}

	public void soInsert() throws SafeException {
		SafeDirectory dir = directory();
		String name = getName();
		if (name == null || name.length() == 0) {
			throw new SafeException(SafeContext.BAD_REQUEST, "policy without a name");
		}
		synchronized (dir) {
			if (dir.policies.containsKey(SafeDirectory.key(name))) {
				throw new SafeException(SafeContext.ALREADY_EXISTS, "policy exists: " + name);
			}
			dir.policies.put(SafeDirectory.key(name), stored(name));
		}
	}

	public void soModify() throws SafeException {
		SafeDirectory dir = directory();
		String name = getName();
		synchronized (dir) {
			if (!dir.policies.containsKey(SafeDirectory.key(name))) {
				throw notFound("policy", name);
			}
			dir.policies.put(SafeDirectory.key(name), stored(name));
		}
	}

	private SafeDirectory.Policy stored(String name) {
		SafeDirectory.Policy p = data.copy();
		p.name = name;
		p.path = path;
		return p;
	}

	public String getDescription() {
		return data.description;
	}

	public void setDescription(String description) {
		data.description = description;
	}

	public String getResourceClassName() {
		return data.resourceClass;
	}

	public void setResourceClassName(String resourceClassName) {
		data.resourceClass = resourceClassName;
	}

	public List<String> getResourceQ() {
		return new ArrayList<String>(data.resources);
	}

	public void addResource(String resource) {
		if (!data.resources.contains(resource)) {
			data.resources.add(resource);
		}
	}

	public void removeResource(String resource) {
		data.resources.remove(resource);
	}

	public List<String> getActionQ() {
		return new ArrayList<String>(data.actions);
	}

	public void addAction(String action) {
		if (!data.actions.contains(action)) {
			data.actions.add(action);
		}
	}

	public List<String> getIdentityQ() {
		return new ArrayList<String>(data.identities);
	}

	public void addIdentity(String identity) {
		if (!data.identities.contains(identity)) {
			data.identities.add(identity);
		}
	}

	public List<SafeFilter> getFilterQ() {
		return new ArrayList<SafeFilter>(data.filters);
	}

	public void addFilter(SafeFilter filter) {
		data.filters.add(filter);
	}

	public boolean isExplicitDeny() {
		return data.explicitDeny;
	}

	public boolean isDisabled() {
		return data.disabled;
	}

	public boolean isPreDeployment() {
		return data.preDeployment;
	}
}
