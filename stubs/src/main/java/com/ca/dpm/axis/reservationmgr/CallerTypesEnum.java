// Stand-in for the generated client of the reservation-manager server: who makes a data request.
package com.ca.dpm.axis.reservationmgr;

public class CallerTypesEnum {

	public static final CallerTypesEnum user = new CallerTypesEnum("user");
	public static final CallerTypesEnum admin = new CallerTypesEnum("admin");

	private final String value;

	private CallerTypesEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public String toString() {
		return value;
	}
}
