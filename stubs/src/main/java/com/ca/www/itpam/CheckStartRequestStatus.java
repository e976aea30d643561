// Stand-in for the generated client of the process-automation server: a request or value bean.
package com.ca.www.itpam;

public class CheckStartRequestStatus {

	private Auth auth;
	private Long interactionId;
	private String tagId;

	public Auth getAuth() {
		return auth;
	}

	public void setAuth(Auth auth) {
		this.auth = auth;
	}

	public Long getInteractionId() {
		return interactionId;
	}

	public void setInteractionId(Long interactionId) {
		this.interactionId = interactionId;
	}

	public String getTagId() {
		return tagId;
	}

	public void setTagId(String tagId) {
		this.tagId = tagId;
	}
}
