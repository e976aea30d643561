// Stand-in for the shared web-UI library: a list holding one page, with its offset and the total length.
package com.ca.share.gxt.common.ui.client.data;

import java.util.ArrayList;

public class PagingArrayList<T> extends ArrayList<T> {
	private static final long serialVersionUID = 1L;
	private int offset;
	private int totalLength;

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int getTotalLength() {
		return totalLength;
	}

	public void setTotalLength(int totalLength) {
		this.totalLength = totalLength;
	}
}
