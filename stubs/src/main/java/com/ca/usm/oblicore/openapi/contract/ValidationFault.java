// Stand-in for the generated client of the SLA server (contract service): a data bean.
package com.ca.usm.oblicore.openapi.contract;

import javax.xml.bind.JAXBElement;

public class ValidationFault {

	private JAXBElement<ArrayOfValidationDetail> details;

	public JAXBElement<ArrayOfValidationDetail> getDetails() {
		return details;
	}

	public void setDetails(JAXBElement<ArrayOfValidationDetail> details) {
		this.details = details;
	}
}
