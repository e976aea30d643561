// Stand-in for the generated client of the process-automation server: a request or value bean.
package com.ca.www.itpam;

public class ControlInstance {

	private String tagId;
	private ActionOnInstance action;
	private Auth auth;

	public String getTagId() {
		return tagId;
	}

	public void setTagId(String tagId) {
		this.tagId = tagId;
	}

	public ActionOnInstance getAction() {
		return action;
	}

	public void setAction(ActionOnInstance action) {
		this.action = action;
	}

	public Auth getAuth() {
		return auth;
	}

	public void setAuth(Auth auth) {
		this.auth = auth;
	}
}
