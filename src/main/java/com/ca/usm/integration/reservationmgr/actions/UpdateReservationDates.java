/*
 * Rule action that copies start and end times from a reservation's form into its stored
 * reservation rows when they differ. run gets the form fields through getReservationFormData and
 * parses the required start and the optional end. It saves only READY or CREATED reservations
 * whose dates changed, stamping a GMT last-modified date. One commit covers all saves, and any
 * exception rolls back and is logged.
 */
package com.ca.usm.integration.reservationmgr.actions;

import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.integration.reservationmgr.ReservationManagerOperations;
import com.ca.usm.integration.reservationmgr.data.Reservation;
import com.ca.usm.ruleEngine.action.AbstractRuleAction;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * {@link UpdateReservationDates} updates the start and end dates on the reservation.
 *
 */
public class UpdateReservationDates extends AbstractRuleAction {

	private static final Log log = LogFactory.getLog(UpdateReservationDates.class);

	@Override
	public void run(Properties properties) throws Exception {
		CommonDB db = null;
		try {
			int reservationSdId = Integer.parseInt((String) properties.get("id"));
			Map<String, String> dynamicReservationFieldValues = getReservationFormData(reservationSdId);
			// A missing start value makes parseLong throw, so no reservation is touched.
			CADate startDate = new CADate(Long.parseLong(dynamicReservationFieldValues.get("start_date_time_fdms$$")), true);
			String endDateFieldValue = dynamicReservationFieldValues.get("end_date_time_fdms$$");
			CADate endDate = null;
			if (endDateFieldValue != null) {
				endDate = new CADate(Long.parseLong(endDateFieldValue), true);
			}
			db = CommonDB.getDB();
			
			Reservation.Dao dao = db.buildDao(Reservation.Dao.class);
			List<Reservation> existingReservation = dao.findReservationBySdId(reservationSdId);
			if ((existingReservation != null) && (existingReservation.size() > 0)) {
				// The end-date test treats null as a value. A null stored end differs from a
				// non-null form end, and a non-null stored end differs from a null form end. Two
				// non-null ends differ when compareTo is non-zero. Two null ends count as
				// unchanged.
				for (Reservation r : existingReservation) {
					// Only ready or created reservations whose dates changed are updated
					if (((r.getStatus() == Reservation.Status.READY) || (r.getStatus() == Reservation.Status.CREATED)) && ((r.getStartDate().compareTo(startDate) != 0)
					|| ((r.getEndDate() == null) ? (endDate != null) : ((endDate == null) || (r.getEndDate().compareTo(endDate) != 0))))) {
						r.setStartDate(startDate);
						r.setEndDate(endDate);
						r.setLastModifiedDate(new CADate(CADate.GMT));
						db.save(r);
					}
				}
			}
			// The commit runs even when no row was saved.
			db.commit();
		} catch (Exception e) {
			if (db != null) {
				db.rollback();
			}
			log.error("Error executing CreateReservationAction:", e);
		}
	}
	
	/**
	 * Resolves the reservation detail, then its related form detail, and returns that form's
	 * dynamic fields read with argument 1, the same value CreateReservationAction uses.
	 */
	public Map<String, String> getReservationFormData(int reservationSdId) throws Exception {
		SubscriptionDetails resSdObj = SubscriptionDetails.getSubscriptionDetails(reservationSdId);
		SubscriptionDetails formSdObj = SubscriptionDetails.getReservationRelatedFormSd(resSdObj.getRequestID(), resSdObj.getOfferingID(), resSdObj.getRatePlanID(), resSdObj.getGroupID(), resSdObj.getSDRow());
		return ReservationManagerOperations.getDynamicReservationFieldValues(formSdObj, 1);
	}
}
