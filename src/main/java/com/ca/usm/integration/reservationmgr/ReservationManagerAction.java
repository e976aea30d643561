/*
 * Rule-engine action that approves or rejects a Reservation Manager reservation tied to a
 * subscription detail. The engine first feeds settings through setProperty, and the stored Mode
 * value chooses the path. run then loads the subscription detail named by the rule's id and hands
 * it, with a new web service manager, to approveReservation or rejectReservation. Both paths find
 * the reservation_id form row through the detail's related form subscription detail. Failures are
 * reported as a MAJOR system alert plus a log entry instead of being thrown.
 */
package com.ca.usm.integration.reservationmgr;

import com.ca.usm.billing.ServiceManager.RateItem;
import com.ca.usm.billing.ServiceManager.RequestItemForm;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.ruleEngine.IRuleEngine;
import com.ca.usm.ruleEngine.action.IRuleAction;
import com.ca.usm.util.Util;
import com.ca.usm.webservices.RMWebserviceManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class contains the functionality of approving and rejecting Reservation requests
 */
public class ReservationManagerAction implements IRuleAction {

    private static final Log log = LogFactory.getLog(SubscriptionDetails.class);
    private Properties actionProperties;
    private static final String MODE_APPROVE = "Approve";
    private static final String MODE_REJECT = "Reject";

    public ReservationManagerAction() {
        this.actionProperties = new Properties();
    }

    @Override
    public void setEngine(final IRuleEngine eng) {
    }

    @Override
    public void setProperty(String name, String value) {

        if (name == null) {
            name = "";
        }
        if (value == null) {
            value = "";
        }

        name = name.trim();
        value = value.trim();

        if (!name.equalsIgnoreCase("icaction")) {
            this.actionProperties.put(name, value);
        }
    }

    @Override
    public void run(final Properties properties) throws Exception {
        // Only rules whose category_class is the string "10" are handled; any other call returns
        // without contacting the service.
        if (!properties.getProperty("category_class").equals("10"))
            return;

        // get parameters from the rule properties
        final int requestID = Integer.parseInt((String) properties.get("request_id"));
        final int rmSubscriptionDetailID = Integer.parseInt((String) properties.get("id"));
        final RMWebserviceManager rmWebserviceManager = new RMWebserviceManager();
        final SubscriptionDetails sdObj =
                SubscriptionDetails.getSubscriptionDetails(rmSubscriptionDetailID);
        // Getting value from Mode properties of action field. The value is either Approve or Reject
        final String operation = actionProperties.getProperty("Mode");

        if (operation.equals(ReservationManagerAction.MODE_APPROVE)) {
            approveReservation(properties, rmWebserviceManager, sdObj);
        } else {
            if (operation.equals(ReservationManagerAction.MODE_REJECT)) {
                rejectReservation(requestID, properties, rmWebserviceManager, sdObj);
            }
        }
    }

    /**
     * The service rejection happens before the stored reservation_id is blanked, so if that call
     * throws, the id stays in the form row. The reserved_system_name_list value on the same form
     * detail is cleared afterwards. An error at that step leaves the id already blanked.
     */
    private void rejectReservation(final int requestID, final Properties properties,
            final RMWebserviceManager rmWebserviceManager, final SubscriptionDetails sdObj) {
        String reservationId = "";
        try {
            final IDataSource db = CommonDB.getDB();
            final SubscriptionDetails formSdObj =
                    SubscriptionDetails.getReservationRelatedFormSd(sdObj.getRequestID(),
                            sdObj.getOfferingID(), sdObj.getRatePlanID(), sdObj.getGroupID(),
                            sdObj.getSDRow());
            final int reservationFormSdId = formSdObj.getID();
            Object[] keys = {reservationFormSdId, "reservation_id"};
            // Form rows are keyed by the form detail's id together with the element name.
            DBObject reqItemForm = (DBObject) db.getObject("usm_request_item_form", keys);
            reservationId = reqItemForm.getString("form_elem_value", "");
            rmWebserviceManager.approveRejectRMReservation(reservationId, false);
            reqItemForm.put("form_elem_value", "");
            db.save(reqItemForm);

            // Clear the reserved system name list
            Object[] reservedNameKeys = {reservationFormSdId, "reserved_system_name_list"};
            reqItemForm = (DBObject) db.getObject("usm_request_item_form", reservedNameKeys);
            reqItemForm.put("form_elem_value", "");
            db.save(reqItemForm);

        }

        catch (final Exception e) {
            Util.logSystemAlertMessage(
                    "Error while rejecting CA Automation Suites Reservation Manager reservation",
                    "RULE_ACTION_FAILURE", this.actionProperties.getProperty("action_id"), Util.getHostName(),
                    properties.getProperty("domain"), "spadmin", "MAJOR", "Reservation ID:"
                            + reservationId, " Request ID:" + sdObj.getRequestID() + " Subscription ID:"
                            + sdObj.getID(), e.getMessage());
            log.error("Error while rejecting reservation:" + reservationId + " Request ID:"
                    + sdObj.getRequestID() + " Subscription ID:" + sdObj.getID(), e);
        }
    }

    /**
     * Acts only when the detail's rate item has item_type 15 and text_3 equal to 1, the same
     * markers the status listener's query selects on; otherwise nothing is sent. Unlike rejection,
     * approval leaves the stored reservation_id in place.
     */
    private void approveReservation(final Properties properties,
            final RMWebserviceManager rmWebserviceManager, final SubscriptionDetails sdObj) {
        String reservationId = "";
        final RateItem riReservation = sdObj.getRateItem();
        if (riReservation.getItemType() == 15
                && riReservation.getInteger("text_3", -1) == 1) {
            try {

                final IDataSource db = CommonDB.getDB();
                final SubscriptionDetails formSdObj =
                        SubscriptionDetails.getReservationRelatedFormSd(sdObj.getRequestID(),
                                sdObj.getOfferingID(), sdObj.getRatePlanID(), sdObj.getGroupID(),
                                sdObj.getSDRow());
                final Object[] keys = {formSdObj.getID(), "reservation_id"};
                final DBObject reqItemForm = (DBObject) db.getObject("usm_request_item_form", keys);
                reservationId = reqItemForm.getString("form_elem_value", "");
                rmWebserviceManager.approveRejectRMReservation(reservationId, true);
            }

            catch (final Exception e) {
                Util.logSystemAlertMessage(
                        "Error while approving CA Automation Suites Reservation Manager reservation",
                        "RULE_ACTION_FAILURE", this.actionProperties.getProperty("action_id"),
                        Util.getHostName(), properties.getProperty("domain"), "spadmin", "MAJOR",
                        "Reservation ID:" + reservationId, " Request ID:" + sdObj.getRequestID()
                                + " Subscription ID:" + sdObj.getID(), e.getMessage());
                log.error("Error while approving reservation:" + reservationId + " Request ID:"
                        + sdObj.getRequestID() + " Subscription ID:" + sdObj.getID(), e);
            }
        }
    }

    /**
     * Parses timestamp in MM/dd/yyyy format and converts to a Calendar object
     */
    public Calendar parseTimestamp(final String timestamp) throws Exception {
        // Calendar.getInstance uses the default time zone, so the result is midnight local time of
        // the parsed day. SimpleDateFormat is lenient by default, so a month of 13 rolls into the
        // next year instead of failing.
        final SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        final Date d = sdf.parse(timestamp);
        final Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        return cal;
    }

    /**
     * The action property named formElementName holds the form rate item name that is looked up.
     * Any exception is logged and yields an empty string.
     */
    public String getFormValueFromActionProperty(final int subscriptionDetailID,
            final String formElementName) {
        String value = "";

        try {
            value =
                    RequestItemForm.getFormRateItemValue(subscriptionDetailID, (String) this.actionProperties
                            .get(formElementName));
        } catch (final Exception e) {
            log.error("Error in returning form values.." + e.toString());
        }
        return value;
    }
}
