/*
 * Rule action that sets the end date on the reservation identified by the form's tracking id. run
 * takes the end time from the related form's dynamic fields. If that value is empty or not a
 * number, it falls back to the request's created date. It then updates the row through
 * Reservation.Dao.updateEndDate with a GMT last-modified stamp. Lookups and parsing happen outside
 * the try, so their exceptions leave run.
 */
package com.ca.usm.integration.reservationmgr.actions;

import com.ca.usm.billing.ServiceManager.Request;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.integration.reservationmgr.ReservationManagerOperations;
import com.ca.usm.integration.reservationmgr.data.Reservation;
import com.ca.usm.ruleEngine.action.AbstractRuleAction;
import com.ca.usm.util.Util;

import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * {@link UpdateReservationEndDate} sets the end date on the reservation.
 *
 */
public class UpdateReservationEndDate extends AbstractRuleAction {

	private static final Log log = LogFactory.getLog(UpdateReservationEndDate.class);

	
	@Override
	public void run(Properties properties) throws Exception {
		
		int reservationSdId = Integer.parseInt((String)properties.get("id"));

		SubscriptionDetails resSdObj = SubscriptionDetails.getSubscriptionDetails(reservationSdId);
		SubscriptionDetails formSdObj = SubscriptionDetails.getReservationRelatedFormSd(resSdObj.getRequestID(), resSdObj.getOfferingID(), resSdObj.getRatePlanID(), resSdObj.getGroupID(), resSdObj.getSDRow());
		
		// Form fields are read with argument 2 here.
		Map<String, String> dynamicReservationFieldValues = ReservationManagerOperations.getDynamicReservationFieldValues(formSdObj, 2);
		String endDate = dynamicReservationFieldValues.get("end_date_time_fdms$$");
		// -1 marks that no end date was parsed. A form value of exactly -1 is therefore also
		// replaced by the fallback.
		long endDateTime = -1;
		if (!Util.isEmpty(endDate))
		{
			try {
				endDateTime = Long.parseLong(endDate);
				if(log.isDebugEnabled())
					log.debug("Found end data in form data:" + endDateTime);
			}
			catch (NumberFormatException e) {
				// A malformed value is only logged. endDateTime stays -1, so the fallback below
				// applies.
				log.error("Exception while parsing end date value for request: "+resSdObj.getRequestID());
			}
		}
		
		if (endDateTime==-1) {
			// No usable end date in the form data,
			// fall back to the request created date.
			Request reservationRequest = Request.getRequest(resSdObj.getRequestID());
			// The created date's millisecond value goes through the same CADate(long, true)
			// constructor as a parsed form value.
			endDateTime = reservationRequest.getCreatedDate().getTimeInMillis();
			if(log.isDebugEnabled())
				log.debug("No end date found in form data, using request created date instead:" + endDateTime);
		}
		
		CommonDB db = null;
        try
        {
        	db = CommonDB.getDB();
	        Reservation.Dao dao = db.buildDao(Reservation.Dao.class);
		    // The update is keyed by the form's tracking_id, not by the subscription detail id.
		    dao.updateEndDate(new CADate(endDateTime, true), new CADate(CADate.GMT), dynamicReservationFieldValues.get("tracking_id"));
		}
		catch(Exception ex) 
		{
			if(db != null) db.rollback();
			log.error("Error executing UpdateReservationEndDate:", ex);
		}
	}
}
