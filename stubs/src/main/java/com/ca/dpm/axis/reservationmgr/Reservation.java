// Stand-in for the generated client of the reservation-manager server: a request, response or value bean.
package com.ca.dpm.axis.reservationmgr;

import java.util.Calendar;

/**
 * Only plain accessors: equals and hashCode come from Object here, unlike a wsdl2java-generated
 * Axis bean, which compares field by field; there is also no all-fields constructor.
 */
public class Reservation {

	private String reservationId;
	private String userName;
	private String orgUnitName;
	private String templateName;
	private Calendar startTime;
	private Calendar endTime;
	private ReservationJobStatusEnum jobStatus;
	private ReservationRequestStatusEnum requestStatus;

	public String getReservationId() {
		return reservationId;
	}

	public void setReservationId(String reservationId) {
		this.reservationId = reservationId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getOrgUnitName() {
		return orgUnitName;
	}

	public void setOrgUnitName(String orgUnitName) {
		this.orgUnitName = orgUnitName;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public Calendar getStartTime() {
		return startTime;
	}

	public void setStartTime(Calendar startTime) {
		this.startTime = startTime;
	}

	public Calendar getEndTime() {
		return endTime;
	}

	public void setEndTime(Calendar endTime) {
		this.endTime = endTime;
	}

	public ReservationJobStatusEnum getJobStatus() {
		return jobStatus;
	}

	public void setJobStatus(ReservationJobStatusEnum jobStatus) {
		this.jobStatus = jobStatus;
	}

	public ReservationRequestStatusEnum getRequestStatus() {
		return requestStatus;
	}

	public void setRequestStatus(ReservationRequestStatusEnum requestStatus) {
		this.requestStatus = requestStatus;
	}
}
