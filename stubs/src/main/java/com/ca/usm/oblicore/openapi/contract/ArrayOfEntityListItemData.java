// Stand-in for the generated client of the SLA server (contract service): a data bean.
package com.ca.usm.oblicore.openapi.contract;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfEntityListItemData {

	private List<EntityListItemData> entityListItemData;

	public List<EntityListItemData> getEntityListItemData() {
		if (entityListItemData == null) {
			entityListItemData = new ArrayList<EntityListItemData>();
		}
		return entityListItemData;
	}
}
