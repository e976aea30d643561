/*
 * Reconciles pending reservation-backed subscription items with the Reservation Manager web
 * service. handleAlarm loads candidate subscription details from the database and keeps those
 * whose reservation_id is numeric. It then asks the service about those reservations and sets each
 * matching item's status from its rate definition's text_4 or text_5 column. The web service login
 * is a static value read from configuration. Any exception outside the per-item update ends the
 * pass and is logged, and the finally block releases both database handles after every run.
 */
package com.ca.usm.integration.reservationmgr;

import com.ca.usm.billing.BillingDB;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.common.Configuration;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.scheduler.AlarmEntry;
import com.ca.usm.scheduler.AlarmListener;
import com.ca.usm.soap.services.RequestServiceImpl;
import com.ca.usm.user.security.authentication.EiamAuthHelper;
import com.ca.usm.util.Util;
import com.ca.usm.webservices.RMWebserviceManager;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RMJobStatusAlarmListener implements AlarmListener {

    private static final Log log = LogFactory.getLog(RMJobStatusAlarmListener.class);
    /**
     * Static, so every listener instance shares one login; it is reloaded from configuration after
     * a remote failure.
     */
    private static String user = Configuration.getConfigurationValue("rm", "login");

    /**
     * Selects details a whose rate definition has item_type 15 and text_3 '1' and whose status is
     * 1000. Each is paired with a detail c in the same request and group whose rate definition has
     * item_type 14 and whose form row e holds reservation_id. A detail f in the same request and
     * group must also have a rate definition with rate_col 0, category 4 and category_class 10.
     * Columns text_4 and text_5 later supply the new statuses.
     */
    private static final String SELECT_COMPLETED_SUB_DETAILS =
            "select a.*, b.text_4, b.text_5, e.form_elem_value as reservation_id"
                    + " from usm_subscription_detail a, "
                    + "usm_rate_definition b, "
                    + "usm_subscription_detail c, "
                    + "usm_rate_definition d,"
                    + " usm_request_item_form e,"
                    + " usm_subscription_detail f,"
                    + " usm_rate_definition g "
                    + "where a.item_id = b.item_id and b.item_type=15 and "
                    + "c.item_id=d.item_id and d.item_type=14 and a.request_id=c.request_id"
                    + " and a.request_id = f.request_id and a.group_id=f.group_id"
                    + " and f.item_id=g.item_id and g.rate_col=0 and g.category=4"
                    + " and g.category_class=10 and a.group_id=c.group_id"
                    + " and a.status=1000 and c.id = e.subscription_detail_id"
                    + " and e.form_elem_name='reservation_id' and b.text_3='1'";

    @Override
    public void handleAlarm(final AlarmEntry entry) {
        try {
            final CommonDB db = CommonDB.getDB();
            final List<SubscriptionDetails> incompleteItems = getIncompleteReservationReqs(db);

            if (!incompleteItems.isEmpty()) {
                final ArrayList<String> reservationIds = new ArrayList<String>(incompleteItems.size());
                for (final SubscriptionDetails detail : incompleteItems) {
                    try {
                        // The parse only validates: the original string is sent on, so "042" is
                        // passed as "042", while "abc" is logged and dropped from the request. The
                        // item itself stays in incompleteItems.
                        Integer.parseInt(detail.getString("reservation_id"));
                        reservationIds.add(detail.getString("reservation_id"));
                    } catch (final NumberFormatException e) {
                        log.warn("Invalid reservation id:" + detail.getString("reservation_id")
                                + " for request:" + detail.getRequestID());
                    }
                }
                if (log.isDebugEnabled()) {
                    log.debug("Incomplete reservations:" + reservationIds);
                }
                // An empty map, including the one returned after a remote error, means no item is
                // touched this run.
                final Map<String, ReservationRequest> updatedReservations =
                        getReadyAndExpiredReservations(reservationIds);
                if (!updatedReservations.isEmpty()) {
                    final RequestServiceImpl rsUtil = new RequestServiceImpl();
                    updateSubDetailsStatus(updatedReservations, rsUtil, incompleteItems);
                }
            }
        } catch (final Exception e) {
            log.error("Error accessing CA Automation Suites Reservation Manager ...", e);
        } finally {
            CommonDB.freeDB();
            BillingDB.freeDB();
        }
    }

    /**
     * Walks every candidate detail and matches it to the service result by its reservation_id
     * string; -1 means no change. A failed status update is logged and the loop moves on, but a
     * non-numeric text_4 or text_5 throws out of the method and ends the pass.
     */
    private void updateSubDetailsStatus(final Map<String, ReservationRequest> updatedReservations,
            final RequestServiceImpl rsUtil, final List<SubscriptionDetails> subDetails) throws Exception {
        for (final SubscriptionDetails detail : subDetails) {
            final int subDetailId = detail.getID();
            final ReservationRequest reserveRequest =
                    updatedReservations.get(detail.getString("reservation_id"));
            if (reserveRequest == null) {
                continue;
            }
            int subDetailStatus = -1;
            // READY takes the target status from text_4. Any status other than READY, CANCELED,
            // FAILED or EXPIRED leaves -1, so the item is untouched.
            if (reserveRequest.getStatus() == ReservationRequest.ReservationStatus.READY) {
                subDetailStatus = Integer.valueOf(detail.getText4());
            } else if (reserveRequest.getStatus() == ReservationRequest.ReservationStatus.CANCELED
                    || reserveRequest.getStatus() == ReservationRequest.ReservationStatus.FAILED
                    || reserveRequest.getStatus() == ReservationRequest.ReservationStatus.EXPIRED) {

                // A reservation whose end time has already passed is not updated. A MAJOR system
                // alert is raised instead, and the item stays at status 1000, so the next run
                // selects it and raises the alert again.
                if (reserveRequest.getEndTime().before(Calendar.getInstance())) {
                    Util.logSystemAlertMessage(
                            "Reservation expired after end time but request is still pending fulfillment",
                            "RM_SYNC_FAILURE", "RMJobStatusAlarmListener", Util.getHostName(),
                            TenantHelper.getServiceProviderID(), "spadmin", "MAJOR",
                            "Reservation ID:" + reserveRequest.getId(), " Request ID:" + detail.getRequestID()
                                    + " Subscription ID:" + detail.getID(), "");
                } else {
                    // A canceled, failed or expired reservation whose end time is still ahead
                    // moves the item to the text_5 status.
                    subDetailStatus = Integer.valueOf(detail.getText5());
                }
            }

            if (subDetailStatus != -1) {
                try {
                    if (log.isDebugEnabled()) {
                        log.debug("Updating status of sd:" + subDetailId + " to: " + subDetailStatus
                                + " with reservation:" + detail.getString("reservation_id"));
                    }
                    // Each item is its own request-service call with a freshly created default
                    // EIAM artifact, so one failure does not stop the others.
                    rsUtil.updateRequestItemStatus(EiamAuthHelper.createEiamDefaultCertArtifact(),
                            2, subDetailId, subDetailStatus);
                } catch (final Exception e) {
                    log.error("Error updating Request Item Status..." + "Subscription ID:"
                            + subDetailId + ", Current Status:" + detail.getStatus()
                            + ", Updating Status:" + subDetailStatus, e);
                }
            }
        }
    }

    private Map<String, ReservationRequest> getReadyAndExpiredReservations(
            final List<String> reservationIds) {
        // On RemoteException the error is logged and the static login is reloaded for later runs.
        // The empty map built here is then returned, so the caller makes no updates.
        final RMWebserviceManager reservationManager = new RMWebserviceManager();
        Map<String, ReservationRequest> reservations = new HashMap<String, ReservationRequest>();
        try {
            reservations =
                    reservationManager.getActiveReservations(RMJobStatusAlarmListener.user, true,
                            reservationIds);
            if (log.isDebugEnabled()) {
                log.debug("Ready or Expired reservations:" + reservations);
            }

        } catch (final RemoteException e) {
            log.error("Error accessing CA Automation Suites Reservation Manager ...", e);
            RMJobStatusAlarmListener.user = Configuration.getConfigurationValue("rm", "login");
        }
        return reservations;
    }

    /**
     * Runs the fixed query with no bind parameters. Rows with an empty reservation_id are only
     * logged at debug level, and an empty list, never null, is returned when nothing qualifies.
     */
    private List<SubscriptionDetails> getIncompleteReservationReqs(final CommonDB db) throws Exception {
        final List<SubscriptionDetails> incompleteReqs = new ArrayList<SubscriptionDetails>();
        final Iterator<SubscriptionDetails> results =
                db.executeQuery("usm_subscription_detail",
                        SELECT_COMPLETED_SUB_DETAILS, new ArrayList<Object>(), 0, -1);
        while (results.hasNext()) {
            final SubscriptionDetails detail = results.next();
            if (!Util.isEmpty(detail.getString("reservation_id"))) {
                incompleteReqs.add(detail);
            } else if (log.isDebugEnabled()) {
                log.debug("Found request with empty reservation id:" + detail);
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("incomplete reservation requests:" + incompleteReqs);
        }
        return incompleteReqs;
    }

}
