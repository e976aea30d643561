// Stand-in for the generated client of the reservation-manager server: the kind of server an image is
// provisioned on (value2: physical systems, value4: virtual machines).
package com.ca.dpm.axis.reservationmgr;

public class ProvisioningServerTypesEnum {

	public static final ProvisioningServerTypesEnum value2 = new ProvisioningServerTypesEnum(1);
	public static final ProvisioningServerTypesEnum value4 = new ProvisioningServerTypesEnum(3);

	private final int value;

	private ProvisioningServerTypesEnum(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public String toString() {
		return String.valueOf(value);
	}
}
