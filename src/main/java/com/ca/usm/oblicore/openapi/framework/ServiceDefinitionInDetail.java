/*
 * Plain data holder for a service definition's id, name, description and its list of included
 * ServiceComponent objects, with getters, setters and a one-line summary string.
 */
package com.ca.usm.oblicore.openapi.framework;

import java.util.List;

public class ServiceDefinitionInDetail {
	
	private long id;
	private String name;
	
	private String description;
	private List<ServiceComponent> includedServiceComponents;
	
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public List<ServiceComponent> getIncludedServiceComponents() {
		return includedServiceComponents;
	}
	/**
	 * Stores the caller's list reference itself, so later changes to that list show through the
	 * getter.
	 */
	public void setIncludedServiceComponents(
			List<ServiceComponent> includedServiceComponents) {
		this.includedServiceComponents = includedServiceComponents;
	}
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * Requires includedServiceComponents to be set: with a null list, size() throws
	 * NullPointerException.
	 */
	@Override
	public String toString() {
		return "Oblicore's ServiceDefinition -> ID is : "+id+", Name is :"+name+", Description is : "+description+", and included service components length is :"+includedServiceComponents.size();
	}
	

}
