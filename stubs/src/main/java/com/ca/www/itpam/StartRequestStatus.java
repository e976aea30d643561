// Stand-in for the generated client of the process-automation server: a request or value bean.
package com.ca.www.itpam;

public class StartRequestStatus {

	private long interactionId;
	private Long processID;
	private String state;
	private String tagId;

	public long getInteractionId() {
		return interactionId;
	}

	public void setInteractionId(long interactionId) {
		this.interactionId = interactionId;
	}

	public Long getProcessID() {
		return processID;
	}

	public void setProcessID(Long processID) {
		this.processID = processID;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getTagId() {
		return tagId;
	}

	public void setTagId(String tagId) {
		this.tagId = tagId;
	}
}
