// Stand-in for the shared web-UI library: one page of a list (offset, limit, sort) and the total found.
package com.ca.share.gxt.common.base.config;

public class PagingConfig implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	public enum SortDir {
		ASC, DESC
	}

	private int offset;
	private int limit;
	private String sortProperty;
	private SortDir sortDir = SortDir.DESC;
	private int maxRecords;

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public String getSortProperty() {
		return sortProperty;
	}

	public void setSortProperty(String sortProperty) {
		this.sortProperty = sortProperty;
	}

	public SortDir getSortDir() {
		return sortDir;
	}

	public void setSortDir(SortDir sortDir) {
		this.sortDir = sortDir;
	}

	/** Total number of records that match, set by the service that filled the page. */
	public int getMaxRecords() {
		return maxRecords;
	}

	public void setMaxRecords(int maxRecords) {
		this.maxRecords = maxRecords;
	}
}
