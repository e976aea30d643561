// Stand-in for the identity/sign-in SDK: answer of an authorization request.
package com.ca.eiam;

import java.util.List;

public class SafeAuthorizationResult {

	private final boolean result;
	private final List<String> list;

	SafeAuthorizationResult(boolean result, List<String> list) {
		this.result = result;
		this.list = list;
	}

	public boolean getResult() {
		return result;
	}

	/** Authorized resource names for a batch request; the reasons for a single request. */
	public List<String> getList() {
		return list;
	}
}
