// Stand-in for the generated client of the SLA server (portfolio service): a data bean.
package com.ca.usm.oblicore.openapi.portfolio;

import javax.xml.bind.JAXBElement;

public class PortfolioEntity {

	private Long entityId;
	private JAXBElement<String> entityName;
	private PortfolioEntityType entityType;

	public Long getEntityId() {
		return entityId;
	}

	public void setEntityId(Long entityId) {
		this.entityId = entityId;
	}

	public JAXBElement<String> getEntityName() {
		return entityName;
	}

	public void setEntityName(JAXBElement<String> entityName) {
		this.entityName = entityName;
	}

	public PortfolioEntityType getEntityType() {
		return entityType;
	}

	public void setEntityType(PortfolioEntityType entityType) {
		this.entityType = entityType;
	}
}
