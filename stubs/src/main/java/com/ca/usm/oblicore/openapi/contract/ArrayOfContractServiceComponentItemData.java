// Stand-in for the generated client of the SLA server (contract service): a data bean.
package com.ca.usm.oblicore.openapi.contract;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfContractServiceComponentItemData {

	private List<ContractServiceComponentItemData> contractServiceComponentItemData;

	public List<ContractServiceComponentItemData> getContractServiceComponentItemData() {
		if (contractServiceComponentItemData == null) {
			contractServiceComponentItemData = new ArrayList<ContractServiceComponentItemData>();
		}
		return contractServiceComponentItemData;
	}
}
