// Stand-in for the generated client of the reservation-manager server: a request, response or value bean.
package com.ca.dpm.axis.reservationmgr;

import java.util.Calendar;

/**
 * equals and hashCode come from Object here, unlike a wsdl2java-generated Axis bean, which
 * compares field by field.
 */
public class ReservedSystem {

	private String systemName;
	private Calendar reservationStartTime;
	private Calendar reservationEndTime;
	private String poolName;
	private String orgUnitName;

	public String getSystemName() {
		return systemName;
	}

	public void setSystemName(String systemName) {
		this.systemName = systemName;
	}

	public Calendar getReservationStartTime() {
		return reservationStartTime;
	}

	public void setReservationStartTime(Calendar reservationStartTime) {
		this.reservationStartTime = reservationStartTime;
	}

	public Calendar getReservationEndTime() {
		return reservationEndTime;
	}

	public void setReservationEndTime(Calendar reservationEndTime) {
		this.reservationEndTime = reservationEndTime;
	}

	public String getPoolName() {
		return poolName;
	}

	public void setPoolName(String poolName) {
		this.poolName = poolName;
	}

	public String getOrgUnitName() {
		return orgUnitName;
	}

	public void setOrgUnitName(String orgUnitName) {
		this.orgUnitName = orgUnitName;
	}
}
