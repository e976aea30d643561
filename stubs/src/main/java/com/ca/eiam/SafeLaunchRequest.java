// Stand-in for the identity/sign-in SDK: request for a page of the sign-in service's own web pages.
package com.ca.eiam;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SafeLaunchRequest {

	private int launchPage;
	private int launchAction;
	private Locale locale;
	private String returnSuccessURI;
	private String returnFailureURI;
	private final List<SafeAttr> attrs = new ArrayList<SafeAttr>();

	public void setLaunchPage(int launchPage) {
		this.launchPage = launchPage;
	}

	public void setLaunchAction(int launchAction) {
		this.launchAction = launchAction;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public void setReturnSuccessURI(String uri) {
		this.returnSuccessURI = uri;
	}

	public void setReturnFailureURI(String uri) {
		this.returnFailureURI = uri;
	}

	public void addAttr(SafeAttr attr) {
		attrs.add(attr);
	}

	public String toString() {
		return "page " + launchPage + ", action " + launchAction + ", locale " + locale + ", attrs " + attrs
				+ ", success " + returnSuccessURI + ", failure " + returnFailureURI;
	}
}
