// Stand-in for the generated client of the reservation-manager server: the port interface.
package com.ca.dpm.axis.reservationmgr;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ReservationmgrPort extends Remote {

	VerifyUserInfoResponseType verifyUserInfo(VerifyUserInfoRequest request) throws RemoteException;

	DataResponseType[] getData(GetDataRequestType request) throws RemoteException;

	CreateReservationResponseType createReservation(CreateReservationRequest request) throws RemoteException;

	AvailableResource[] checkSystemAvailability(CheckSystemAvailabilityRequest request) throws RemoteException;

	void approveReservation(ApproveReservationRequest request) throws RemoteException;

	void cancelReservation(CancelReservationRequest request) throws RemoteException;

	void extendReservation(ExtendReservationRequest request) throws RemoteException;

	void setReservationJobStatus(SetJobStatusRequest request) throws RemoteException;
}
