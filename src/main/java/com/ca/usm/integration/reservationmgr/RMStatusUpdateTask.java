/*
 * Closes out reservations whose end has passed. It loads finished reservations through a DAO built
 * on the CommonDB handle and marks those still CREATED or READY as COMPLETED with a fresh GMT
 * modification date. All saves are then committed at once, and the handle is freed in every case.
 */
package com.ca.usm.integration.reservationmgr;

import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.integration.reservationmgr.data.Reservation;
import com.ca.usm.scheduler.AlarmEntry;
import com.ca.usm.scheduler.AlarmListener;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RMStatusUpdateTask implements AlarmListener {
    private static final Log log = LogFactory.getLog(RMStatusUpdateTask.class);

    @Override
    public void handleAlarm(final AlarmEntry entry) {

        CommonDB db = null;
        try {
            db = CommonDB.getDB();

            // Get all reservations that completed before current date.
            final Reservation.Dao dao = db.buildDao(Reservation.Dao.class);
            final List<Reservation> reservations = dao.getFinishedReservations(new CADate(CADate.GMT));

            // Reservations still in CREATED or READY state are set to COMPLETED
            for (final Reservation r : reservations) {
                if ((r.getStatus() == Reservation.Status.CREATED)
                        || (r.getStatus() == Reservation.Status.READY)) {
                    r.setStatus(Reservation.Status.COMPLETED);
                    r.setLastModifiedDate(new CADate(CADate.GMT));
                    db.save(r);
                }
            }
            // Because there is one commit after the loop, a failure on any save rolls back every
            // change from this run. The null check below covers a failure inside getDB itself.
            db.commit();

        } catch (final Exception e) {

            if (db != null) {
                db.rollback();
            }
            log.error("Unexpected exception while updating status of reservations past end date", e);
        } finally {
            CommonDB.freeDB();
        }

    }
}
