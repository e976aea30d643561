// Stand-in for the generated client of the process-automation server: an action on a process (e.g. "abort").
package com.ca.www.itpam;

public class Action {

	private final String value;

	protected Action(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public String toString() {
		return value;
	}
}
