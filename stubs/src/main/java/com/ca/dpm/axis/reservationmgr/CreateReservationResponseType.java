// Stand-in for the generated client of the reservation-manager server: a request, response or value bean.
package com.ca.dpm.axis.reservationmgr;

public class CreateReservationResponseType {

	private Reservation createdReservation;

	public CreateReservationResponseType() {
	}

	public CreateReservationResponseType(Reservation createdReservation) {
		this.createdReservation = createdReservation;
	}

	public Reservation getCreatedReservation() {
		return createdReservation;
	}

	public void setCreatedReservation(Reservation createdReservation) {
		this.createdReservation = createdReservation;
	}
}
