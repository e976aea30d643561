// Stand-in for the generated client of the process-automation server: a request or value bean.
package com.ca.www.itpam;

public class Options {

	private boolean isAutoArchive;
	private String tagId;

	public boolean isIsAutoArchive() {
		return isAutoArchive;
	}

	public void setIsAutoArchive(boolean isAutoArchive) {
		this.isAutoArchive = isAutoArchive;
	}

	public String getTagId() {
		return tagId;
	}

	public void setTagId(String tagId) {
		this.tagId = tagId;
	}
}
