// Stand-in for the generated client of the reservation-manager server: a request, response or value bean.
package com.ca.dpm.axis.reservationmgr;

public class AvailableResource {

	private System system;

	public AvailableResource() {
	}

	public AvailableResource(System system) {
		this.system = system;
	}

	public System getSystem() {
		return system;
	}

	public void setSystem(System system) {
		this.system = system;
	}
}
