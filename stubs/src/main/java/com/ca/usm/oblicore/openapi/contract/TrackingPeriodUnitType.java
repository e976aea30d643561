// Stand-in for the generated client of the SLA server (contract service): the unit of a metric's tracking period.
package com.ca.usm.oblicore.openapi.contract;

public enum TrackingPeriodUnitType {

	HOUR("Hour"), DAY("Day"), WEEK("Week"), MONTH("Month"), QUARTER("Quarter"), YEAR("Year");

	private final String value;

	TrackingPeriodUnitType(String value) {
		this.value = value;
	}

	public String value() {
		return value;
	}
}
