// Stand-in for the generated client of the SLA server (contract service): whether a metric is measured.
package com.ca.usm.oblicore.openapi.contract;

public enum MeasurabilityStatusType {

	ACTIVE("TXT_MEASURABILITY_STATUS_ACTIVE"), INACTIVE("TXT_MEASURABILITY_STATUS_INACTIVE");

	private final String value;

	MeasurabilityStatusType(String value) {
		this.value = value;
	}

	public String value() {
		return value;
	}
}
