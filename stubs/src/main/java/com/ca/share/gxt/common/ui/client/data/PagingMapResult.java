// Stand-in for the shared web-UI library: one page of results as a map of data, offset and totalLength.
package com.ca.share.gxt.common.ui.client.data;

import java.util.HashMap;
import java.util.List;

public class PagingMapResult extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	public PagingMapResult(List<?> data, int offset, int totalLength) {
		put("data", data);
		put("offset", offset);
		put("totalLength", totalLength);
	}
}
