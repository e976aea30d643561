// Stand-in for the generated client of the reservation-manager server: a request, response or value bean.
package com.ca.dpm.axis.reservationmgr;

public class ReservedSystemDetail {

	private ReservedSystem reservedSystem;

	public ReservedSystemDetail() {
	}

	public ReservedSystemDetail(ReservedSystem reservedSystem) {
		this.reservedSystem = reservedSystem;
	}

	public ReservedSystem getReservedSystem() {
		return reservedSystem;
	}

	public void setReservedSystem(ReservedSystem reservedSystem) {
		this.reservedSystem = reservedSystem;
	}
}
