// Stand-in for the generated client of the reservation-manager server: a request, response or value bean.
package com.ca.dpm.axis.reservationmgr;

import java.util.Calendar;

public class SystemAvailabilityType {

	private Calendar startTime;
	private Calendar endTime;
	private String templateId;
	private String userName;
	private SystemRequest[] systemRequests;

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

	public String getTemplateId() {
		return templateId;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public SystemRequest[] getSystemRequests() {
		return systemRequests;
	}

	public void setSystemRequests(SystemRequest[] systemRequests) {
		this.systemRequests = systemRequests;
	}
}
