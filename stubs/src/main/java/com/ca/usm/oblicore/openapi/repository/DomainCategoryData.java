// Stand-in for the generated client of the SLA server (repository service): a data bean.
package com.ca.usm.oblicore.openapi.repository;

import javax.xml.bind.JAXBElement;

public class DomainCategoryData {

	private Long entityID;
	private JAXBElement<String> name;
	private TargetLimitType defaultServiceComponentLevelTarget;

	public Long getEntityID() {
		return entityID;
	}

	public void setEntityID(Long entityID) {
		this.entityID = entityID;
	}

	public JAXBElement<String> getName() {
		return name;
	}

	public void setName(JAXBElement<String> name) {
		this.name = name;
	}

	public TargetLimitType getDefaultServiceComponentLevelTarget() {
		return defaultServiceComponentLevelTarget;
	}

	public void setDefaultServiceComponentLevelTarget(TargetLimitType defaultServiceComponentLevelTarget) {
		this.defaultServiceComponentLevelTarget = defaultServiceComponentLevelTarget;
	}
}
