// Stand-in for the generated client of the SLA server (portfolio service): a data bean.
package com.ca.usm.oblicore.openapi.portfolio;

import javax.xml.bind.JAXBElement;

public class ServiceDefinitionData {

	private JAXBElement<String> contractName;
	private JAXBElement<String> description;
	private JAXBElement<ArrayOfContractServiceComponentItemData> includedServiceComponents;

	public JAXBElement<String> getContractName() {
		return contractName;
	}

	public void setContractName(JAXBElement<String> contractName) {
		this.contractName = contractName;
	}

	public JAXBElement<String> getDescription() {
		return description;
	}

	public void setDescription(JAXBElement<String> description) {
		this.description = description;
	}

	public JAXBElement<ArrayOfContractServiceComponentItemData> getIncludedServiceComponents() {
		return includedServiceComponents;
	}

	public void setIncludedServiceComponents(JAXBElement<ArrayOfContractServiceComponentItemData> includedServiceComponents) {
		this.includedServiceComponents = includedServiceComponents;
	}
}
