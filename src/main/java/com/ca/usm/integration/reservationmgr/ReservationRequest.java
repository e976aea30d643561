package com.ca.usm.integration.reservationmgr;

import java.util.Calendar;

/**
 * A reservation of the reservation manager as the catalog shows it: id, template name, start and
 * end, the latest end it may be extended to, number of systems and status.
 */
public class ReservationRequest {

	public enum ReservationStatus {
		NOT_STARTED, STARTED, READY, EXPIRED, CANCELED, FAILED, UNKNOWN
	}

	private String id;
	private String name;
	private Calendar startTime;
	private Calendar endTime;
	private Calendar maxEndTime;
	private int numberOfResources;
	private ReservationStatus status = ReservationStatus.UNKNOWN;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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

	public Calendar getMaxEndTime() {
		return maxEndTime;
	}

	public void setMaxEndTime(Calendar maxEndTime) {
		this.maxEndTime = maxEndTime;
	}

	public int getNumberOfResources() {
		return numberOfResources;
	}

	public void setNumberOfResources(int numberOfResources) {
		this.numberOfResources = numberOfResources;
	}

	public ReservationStatus getStatus() {
		return status;
	}

	public void setStatus(ReservationStatus status) {
		this.status = status;
	}
}
