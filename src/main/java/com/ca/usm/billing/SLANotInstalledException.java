/*
 * Checked exception with no state beyond an optional message.
 */
package com.ca.usm.billing;

public class SLANotInstalledException extends Exception {
	public SLANotInstalledException() {
		super();
	}

	public SLANotInstalledException(String str) {
		super(str);
	}
}
