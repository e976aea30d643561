/*
 * Rule action that links a request to a reservation subscription detail, but only when no link
 * exists yet for that detail. run resolves the reservation detail and its related form detail, and
 * reads the tracking id from the form's dynamic reservation fields. It then writes one
 * usm_link_request_reservation row through createRequestReservationLink and commits. Failures roll
 * back and are logged, not rethrown.
 */
package com.ca.usm.integration.reservationmgr.actions;

import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.integration.reservationmgr.ReservationManagerOperations;
import com.ca.usm.integration.reservationmgr.data.RequestReservationLink;
import com.ca.usm.ruleEngine.action.AbstractRuleAction;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
*
* {@link CreateRequestReservationLinkAction} creates a record in usm_link_request_reservation table provided no link exists yet for the reservation subscription detail.
*
*/
public class CreateRequestReservationLinkAction extends AbstractRuleAction {
	private static final Log log = LogFactory.getLog(CreateRequestReservationLinkAction.class);

	@Override
	public void run(Properties properties) throws Exception {
		CommonDB db = null;
		try {
			// Fetch the reservation data from the service manager and the associated form reservation data
			int reservationSdId = Integer.parseInt((String)properties.get("id"));

			// Fetch the reservation subscription details
			SubscriptionDetails resSdObj = SubscriptionDetails.getSubscriptionDetails(reservationSdId);
			// The form detail is found from the reservation detail's request, offering, rate plan,
			// group and row, so the reservation detail must be loaded first.
			SubscriptionDetails formSdObj = SubscriptionDetails.getReservationRelatedFormSd(resSdObj.getRequestID(), resSdObj.getOfferingID(), resSdObj.getRatePlanID(), resSdObj.getGroupID(), resSdObj.getSDRow());
			
			// The second argument comes from the text_3 property, unlike the fixed values passed
			// by the other actions. A missing or non-numeric text_3 makes parseInt throw, and the
			// catch only logs it.
			Map<String, String> dynamicReservationFieldValues = ReservationManagerOperations.getDynamicReservationFieldValues(formSdObj, Integer.parseInt(properties.getProperty("text_3")));
			String reservationId = dynamicReservationFieldValues.get("tracking_id");
			// The database handle is taken only after the lookups. A failure before this point
			// leaves db null, so the catch skips rollback.
			db = CommonDB.getDB();
			// See if it's needed to create a request reservation link
			RequestReservationLink.Dao dao = db.buildDao(RequestReservationLink.Dao.class);
			List<RequestReservationLink> linksBySdId = dao.getLinksBySdId(reservationSdId);

		    // A non-empty result means this detail already has a link. Repeated runs therefore
		    // write nothing and do not commit.
		    if (linksBySdId.isEmpty()) {
		        createRequestReservationLink(db, resSdObj.getRequestID(), reservationSdId, reservationId, formSdObj.getID());
		        db.commit();
		    }
		}
		catch (Exception e) {
			if (db != null) db.rollback();
			log.error("Error executing CreateRequestReservationLinkAction:", e);
		}
	}
	
	/**
	 * Builds a new link object, fills its request id, reservation detail id, reservation id and
	 * form detail id, and saves it. The caller commits.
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
