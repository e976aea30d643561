// Stand-in for the generated client of the SLA server (portfolio service): a data bean.
package com.ca.usm.oblicore.openapi.portfolio;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfValidationDetail {

	private List<ValidationDetail> validationDetail;

	public List<ValidationDetail> getValidationDetail() {
		if (validationDetail == null) {
			validationDetail = new ArrayList<ValidationDetail>();
		}
		return validationDetail;
	}
}
