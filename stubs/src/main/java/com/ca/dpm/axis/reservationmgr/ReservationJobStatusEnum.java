// Stand-in for the generated client of the reservation-manager server: the job status of a reservation.
// Values: 0 not started, 1-2 started, 3 ready, 4 failed, 5 canceled, 6 expired.
package com.ca.dpm.axis.reservationmgr;

public class ReservationJobStatusEnum {

	public static final ReservationJobStatusEnum value2 = new ReservationJobStatusEnum(0);
	public static final ReservationJobStatusEnum value5 = new ReservationJobStatusEnum(3);
	public static final ReservationJobStatusEnum value6 = new ReservationJobStatusEnum(4);
	public static final ReservationJobStatusEnum value7 = new ReservationJobStatusEnum(5);
	public static final ReservationJobStatusEnum value8 = new ReservationJobStatusEnum(6);

	private final int value;

	private ReservationJobStatusEnum(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public String toString() {
		return String.valueOf(value);
	}
}
