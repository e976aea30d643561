// Stand-in for the generated client of the SLA server (contract service): a validation fault of one operation.
package com.ca.usm.oblicore.openapi.contract;

public class IContractCreateContractFromServiceDefinitionValidationFaultFaultFaultMessage extends Exception {

	private static final long serialVersionUID = 1L;

	private final ValidationFault faultInfo;

	public IContractCreateContractFromServiceDefinitionValidationFaultFaultFaultMessage(String message, ValidationFault faultInfo) {
		super(message);
		this.faultInfo = faultInfo;
	}

	public ValidationFault getFaultInfo() {
		return faultInfo;
	}
}
