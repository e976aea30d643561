// Stand-in for the generated client of the reservation-manager server: 0 = physical system, 1 = virtual
// system from an image.
package com.ca.dpm.axis.reservationmgr;

public class SystemRequestTypesEnum {

	private static final SystemRequestTypesEnum physical = new SystemRequestTypesEnum(0);
	private static final SystemRequestTypesEnum virtual = new SystemRequestTypesEnum(1);

	private final int value;

	private SystemRequestTypesEnum(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public static SystemRequestTypesEnum fromValue(int value) {
		if (value == 0) {
			return physical;
		}
		if (value == 1) {
			return virtual;
		}
		throw new IllegalArgumentException("Unknown system request type " + value);
	}

	public String toString() {
		return String.valueOf(value);
	}
}
