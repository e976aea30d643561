// Stand-in for the generated client of the SLA server (repository service): how a target limits a metric.
package com.ca.usm.oblicore.openapi.repository;

public enum TargetLimitType {

	MINIMUM_LIMIT("MinimumLimit"), MAXIMUM_LIMIT("MaximumLimit");

	private final String value;

	TargetLimitType(String value) {
		this.value = value;
	}

	public String value() {
		return value;
	}
}
