// Stand-in for the identity/sign-in SDK: a named attribute passed with an authorization request.
package com.ca.eiam;

public class SafeAttr {

	private final String name;
	private final String value;

	public SafeAttr(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String toString() {
		return name + "=" + value;
	}
}
