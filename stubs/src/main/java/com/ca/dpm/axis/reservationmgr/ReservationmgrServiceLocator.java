// Stand-in for the generated client of the reservation-manager server: the locator. The address is
// ignored; every port is a ReservationmgrBindingStub bound to the in-process server, whose state is
// shared in the JVM.
package com.ca.dpm.axis.reservationmgr;

import java.net.URL;

import javax.xml.rpc.ServiceException;

public class ReservationmgrServiceLocator {

	public ReservationmgrPort getreservationmgr(URL portAddress) throws ServiceException {
		return new ReservationmgrBindingStub();
	}
}
