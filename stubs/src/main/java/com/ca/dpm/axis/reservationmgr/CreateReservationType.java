// Stand-in for the generated client of the reservation-manager server: a request, response or value bean.
package com.ca.dpm.axis.reservationmgr;

import java.util.Calendar;

public class CreateReservationType {

	private String createFromTemplateId;
	private String createFromTemplateName;
	private String newTemplateName;
	private String newTemplateDescription;
	private Calendar startTime;
	private Calendar endTime;
	private String userName;
	private String adminPassword;
	private String emailAddress;
	private String notes;
	private String projectId;
	private String ticketId;
	private SystemRequest[] systemRequests;
	private SoftwareRequest[] softwareRequests;

	public String getCreateFromTemplateId() {
		return createFromTemplateId;
	}

	public void setCreateFromTemplateId(String createFromTemplateId) {
		this.createFromTemplateId = createFromTemplateId;
	}

	public String getCreateFromTemplateName() {
		return createFromTemplateName;
	}

	public void setCreateFromTemplateName(String createFromTemplateName) {
		this.createFromTemplateName = createFromTemplateName;
	}

	public String getNewTemplateName() {
		return newTemplateName;
	}

	public void setNewTemplateName(String newTemplateName) {
		this.newTemplateName = newTemplateName;
	}

	public String getNewTemplateDescription() {
		return newTemplateDescription;
	}

	public void setNewTemplateDescription(String newTemplateDescription) {
		this.newTemplateDescription = newTemplateDescription;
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

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getAdminPassword() {
		return adminPassword;
	}

	public void setAdminPassword(String adminPassword) {
		this.adminPassword = adminPassword;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getTicketId() {
		return ticketId;
	}

	public void setTicketId(String ticketId) {
		this.ticketId = ticketId;
	}

	public SystemRequest[] getSystemRequests() {
		return systemRequests;
	}

	public void setSystemRequests(SystemRequest[] systemRequests) {
		this.systemRequests = systemRequests;
	}

	public SoftwareRequest[] getSoftwareRequests() {
		return softwareRequests;
	}

	public void setSoftwareRequests(SoftwareRequest[] softwareRequests) {
		this.softwareRequests = softwareRequests;
	}
}
