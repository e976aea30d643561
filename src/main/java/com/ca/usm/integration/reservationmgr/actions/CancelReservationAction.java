/*
 * Rule action that marks each reservation stored for a subscription detail id as cancelled. run
 * loads the matching reservations through Reservation.Dao, saves those not yet cancelled with a
 * fresh GMT last-modified date, and commits once. Any exception inside the try rolls back and is
 * logged rather than rethrown.
 */
package com.ca.usm.integration.reservationmgr.actions;

import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.integration.reservationmgr.data.Reservation;
import com.ca.usm.ruleEngine.action.AbstractRuleAction;

import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * {@link CancelReservationAction} handles the cancellation and update of existing Reservation.
 *
 */
public class CancelReservationAction extends AbstractRuleAction {
	private static final Log log = LogFactory.getLog(CancelReservationAction.class);

	@Override
	public void run(Properties properties) throws Exception {
		// The id is parsed before the try, so a missing or non-numeric id throws out of run
		// instead of being logged.
		int reservationSdId = Integer.parseInt(properties.getProperty("id"));
		CommonDB db = null;
		try {
			db = CommonDB.getDB();
			Reservation.Dao dao = db.buildDao(Reservation.Dao.class);
			List<Reservation> reservations = dao.findReservationBySdId(reservationSdId);
			for (Reservation r: reservations) {
				// Already-cancelled rows are skipped, so their last-modified date stays unchanged.
				if (r.getStatus() != Reservation.Status.CANCELLED) {
					r.setStatus(Reservation.Status.CANCELLED);
					r.setLastModifiedDate(new CADate(CADate.GMT));
					db.save(r);
				}
			}
			db.commit();
		}
		catch (Exception e) {
			if (db != null) db.rollback();
			log.error("Error executing CancelReservationAction:", e);
		}
	}
}
