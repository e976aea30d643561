// Stand-in for the generated client of the SLA server (portfolio service): a validation fault of one operation.
package com.ca.usm.oblicore.openapi.portfolio;

public class IPortfolioGetServiceDefinitionDetailsValidationFaultFaultFaultMessage extends Exception {

	private static final long serialVersionUID = 1L;

	private final ValidationFault faultInfo;

	public IPortfolioGetServiceDefinitionDetailsValidationFaultFaultFaultMessage(String message, ValidationFault faultInfo) {
		super(message);
		this.faultInfo = faultInfo;
	}

	public ValidationFault getFaultInfo() {
		return faultInfo;
	}
}
