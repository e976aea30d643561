// Stand-in for the generated client of the SLA server (contract service): a data bean.
package com.ca.usm.oblicore.openapi.contract;

import javax.xml.bind.JAXBElement;

public class EntityReferenceData {

	private Long entityID;
	private JAXBElement<String> entityName;

	public Long getEntityID() {
		return entityID;
	}

	public void setEntityID(Long entityID) {
		this.entityID = entityID;
	}

	public JAXBElement<String> getEntityName() {
		return entityName;
	}

	public void setEntityName(JAXBElement<String> entityName) {
		this.entityName = entityName;
	}
}
