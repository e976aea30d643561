// Stand-in for the generated client of the reservation-manager server: the kind of filter in a data request.
package com.ca.dpm.axis.reservationmgr;

public class FilterTypesEnum {

	public static final FilterTypesEnum cql = new FilterTypesEnum("DMTF:CQL");
	public static final FilterTypesEnum selectorSet = new FilterTypesEnum("SelectorSet");

	private final String value;

	private FilterTypesEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public static FilterTypesEnum fromString(String value) {
		if (cql.value.equals(value)) {
			return cql;
		}
		if (selectorSet.value.equals(value)) {
			return selectorSet;
		}
		throw new IllegalArgumentException("Unknown filter type " + value);
	}

	public String toString() {
		return value;
	}
}
