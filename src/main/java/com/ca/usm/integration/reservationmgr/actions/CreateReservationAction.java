/*
 * Rule action that creates a reservation record for a reservation subscription detail, or
 * refreshes the records already stored for it. run takes the reservation system from the detail's
 * rate item, and the tracking id and start and end times from the related form's dynamic fields.
 * It then either inserts a new usm_reservation row plus its request link, or resets dates and
 * status on the existing rows. Both paths share one transaction committed at the end. Any
 * exception rolls back and is logged.
 */
package com.ca.usm.integration.reservationmgr.actions;

import com.ca.usm.billing.ServiceManager.ReservationRateItem;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.integration.reservationmgr.ReservationManagerOperations;
import com.ca.usm.integration.reservationmgr.data.RequestReservationLink;
import com.ca.usm.integration.reservationmgr.data.Reservation;
import com.ca.usm.ruleEngine.action.AbstractRuleAction;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.UUID;

/**
 * 
 * {@link CreateReservationAction} creates a new reservation after validating that not one exists.
 *
 */
public class CreateReservationAction extends AbstractRuleAction {
	private static final Log log = LogFactory.getLog(CreateReservationAction.class);

	@Override
	public void run(Properties properties) throws Exception {
		CommonDB db = null;
		try {
			// Fetch the reservation data from the service manager and the associated form reservation data
			int reservationSdId = Integer.parseInt((String)properties.get("id"));

			// Fetch the reservation subscription details
			SubscriptionDetails resSdObj = SubscriptionDetails.getSubscriptionDetails(reservationSdId);
			// The cast requires the detail's rate item to be a ReservationRateItem. Any other type
			// throws ClassCastException, which the catch logs.
			ReservationRateItem reservationItem = (ReservationRateItem) resSdObj.getRateItem();
			String systemId = reservationItem.getReservationSystem();
			SubscriptionDetails formSdObj = SubscriptionDetails.getReservationRelatedFormSd(resSdObj.getRequestID(), resSdObj.getOfferingID(), resSdObj.getRatePlanID(), resSdObj.getGroupID(), resSdObj.getSDRow());
			
			Map<String, String> dynamicReservationFieldValues = ReservationManagerOperations.getDynamicReservationFieldValues(formSdObj, 1);
			String trackingId = dynamicReservationFieldValues.get("tracking_id");
			// The start field is required. If it is absent, Long.parseLong(null) throws
			// NumberFormatException and the whole action stops before any write.
			CADate startDate = new CADate(Long.parseLong(dynamicReservationFieldValues.get("start_date_time_fdms$$")), true);
			String endDateFieldValue = dynamicReservationFieldValues.get("end_date_time_fdms$$");
			CADate endDate = null;
			// The end field is optional. When it is absent, endDate stays null and is stored as
			// null.
			if (endDateFieldValue!=null) {
				endDate = new CADate(Long.parseLong(endDateFieldValue), true);
			}
			db = CommonDB.getDB();

			// See if it's needed to create a reservation entity

			Reservation.Dao dao = db.buildDao(Reservation.Dao.class);
			List<Reservation> existingReservation = dao.findReservationBySdId(reservationSdId);
		    // A null or empty lookup result means no reservation exists for this detail yet.
		    if (existingReservation == null || existingReservation.size() == 0) {
				// Created and last-modified dates both get the current GMT time. The link row
				// stores the reservation id generated inside createReservation, so the link can
				// only be written after that call returns.
				Reservation reservation = createReservation(db, systemId, trackingId, Reservation.Status.CREATED, startDate, endDate, new CADate(CADate.GMT), new CADate(CADate.GMT));
				createRequestReservationLink(db, resSdObj.getRequestID(), reservationSdId, reservation.getReservationId(), formSdObj.getID());
			}
			else {
				// Every existing reservation is reset to CREATED with the form's current dates,
				// whatever its previous status, including a cancelled one. No link is written on
				// this path.
				for (Reservation r : existingReservation) {
					r.setStartDate(startDate);
					r.setEndDate(endDate);
					r.setStatus(Reservation.Status.CREATED);
					r.setLastModifiedDate(new CADate(CADate.GMT));
					db.save(r);
				}
			}
			db.commit();
		}
		catch (Exception e) {
			if (db != null) db.rollback();
			log.error("Error executing CreateReservationAction:", e);
		}
	}
	
	/**
	 * Builds and saves one usm_reservation row and returns it so the caller can read its generated
	 * id. The caller commits.
	 */
	private Reservation createReservation(CommonDB db, String systemId, String trackingId, Reservation.Status status, CADate startDate, CADate endDate, CADate createdDate, CADate lastModifiedDate) throws Exception {
		Reservation reservation = (Reservation) db.newObject("usm_reservation");
		// The reservation id is a new wv.UUID rendered as a string, kept separate from the
		// tracking id.
		reservation.setReservationId(new UUID().toString());
		reservation.setSystemId(systemId);
		reservation.setTrackingId(trackingId);
		reservation.setStatus(status);
		reservation.setStartDate(startDate);
		reservation.setEndDate(endDate);
		reservation.setCreatedDate(createdDate);
		reservation.setLastModifiedDate(lastModifiedDate);

		if (log.isDebugEnabled())
			log.debug("Creating a usm_reservation record:" + reservation.toMap());

		db.save(reservation);
		return reservation;

	}
	
	/**
	 * Same steps as the link builder in CreateRequestReservationLinkAction: fill the four link
	 * fields and save without committing.
	 */
	private void createRequestReservationLink(CommonDB db, int requestId, int reservationSdId, String reservationId, int reservationFormId) throws Exception {
		RequestReservationLink reqReservationLink = (RequestReservationLink) db.newObject("usm_link_request_reservation");
		reqReservationLink.setRequestId(requestId);
		reqReservationLink.setReservationSdId(reservationSdId);
		reqReservationLink.setReservationId(reservationId);
		reqReservationLink.setReservationFormId(reservationFormId);
		if (log.isDebugEnabled()) 
			log.debug("Creating usm_link_request_reservation record:" + reqReservationLink.toMap());
		db.save(reqReservationLink);
	}

}
