// Stand-in for the generated client of the SLA server (contract service): a data bean.
package com.ca.usm.oblicore.openapi.contract;

import java.util.ArrayList;
import java.util.List;

public class ArrayOflong {

	private List<Long> values;

	public List<Long> getLong() {
		if (values == null) {
			values = new ArrayList<Long>();
		}
		return values;
	}
}
