// Stand-in for the generated client of the SLA server (portfolio service): a data bean.
package com.ca.usm.oblicore.openapi.portfolio;

import javax.xml.bind.JAXBElement;

public class ContractServiceComponentItemData {

	private JAXBElement<EntityReferenceData> contractServiceComponent;

	public JAXBElement<EntityReferenceData> getContractServiceComponent() {
		return contractServiceComponent;
	}

	public void setContractServiceComponent(JAXBElement<EntityReferenceData> contractServiceComponent) {
		this.contractServiceComponent = contractServiceComponent;
	}
}
