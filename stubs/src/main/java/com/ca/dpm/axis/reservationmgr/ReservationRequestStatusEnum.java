// Stand-in for the generated client of the reservation-manager server: the approval state of a
// reservation (0 pending, 1 approved, 2 rejected).
package com.ca.dpm.axis.reservationmgr;

public class ReservationRequestStatusEnum {

	public static final ReservationRequestStatusEnum pending = new ReservationRequestStatusEnum(0);
	public static final ReservationRequestStatusEnum approved = new ReservationRequestStatusEnum(1);
	public static final ReservationRequestStatusEnum rejected = new ReservationRequestStatusEnum(2);

	private final int value;

	private ReservationRequestStatusEnum(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public String toString() {
		return String.valueOf(value);
	}
}
