// Stand-in for the generated client of the process-automation server: an action on a tagged instance.
package com.ca.www.itpam;

public class ActionOnInstance {

	public static final ActionOnInstance archive = new ActionOnInstance("archive");

	private final String value;

	protected ActionOnInstance(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public String toString() {
		return value;
	}
}
