// Stand-in for the generated client of the SLA server (contract service): a data bean.
package com.ca.usm.oblicore.openapi.contract;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfActionInfo {

	private List<ActionInfo> actionInfo;

	public List<ActionInfo> getActionInfo() {
		if (actionInfo == null) {
			actionInfo = new ArrayList<ActionInfo>();
		}
		return actionInfo;
	}
}
