/*
 * Mutable holder for the start and end time, the requestBy and requestFor users, and free-form
 * key/value details of a reservation to be created. It has no validation or behavior beyond its
 * accessors and toString.
 */
package com.ca.usm.integration.reservationmgr;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * This class holds information that will be used for creating a Reservation in Reservation Manager
 * This is used when a new reservation need to be created for a service.
 */
public class ReservationCreateRequest {

    /**
     * Calendars are stored and returned by reference, so changing one after setting it also
     * changes this request.
     */
    private Calendar startTime;
    private Calendar endTime;
    private String requestByUser;
    private String requestForUser;
    /**
     * Starts as an empty map, so both constructors give a usable details map.
     * getReservationDetails returns this live map, letting callers add entries in place; the
     * setter replaces the map and accepts null.
     */
    private Map<String, String> reservationDetails = new HashMap<String, String>();

    public ReservationCreateRequest() {
    }

    public ReservationCreateRequest(final Calendar startTime, final Calendar endTime,
            final String requestByUser, final String requestForUser) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.requestByUser = requestByUser;
        this.requestForUser = requestForUser;
    }

    public Calendar getStartTime() {
        return startTime;
    }

    public void setStartTime(final Calendar startTime) {
        this.startTime = startTime;
    }

    public Calendar getEndTime() {
        return endTime;
    }

    public void setEndTime(final Calendar endTime) {
        this.endTime = endTime;
    }

    public String getRequestByUser() {
        return requestByUser;
    }

    public void setRequestByUser(final String requestByUser) {
        this.requestByUser = requestByUser;
    }

    public String getRequestForUser() {
        return requestForUser;
    }

    public void setRequestForUser(final String requestForUser) {
        this.requestForUser = requestForUser;
    }

    public Map<String, String> getReservationDetails() {
        return this.reservationDetails;
    }

    public void setReservationDetails(final Map<String, String> reservationDetails) {
        this.reservationDetails = reservationDetails;
    }

    @Override
    public String toString() {
        // Calendars print through their own toString, which is long and field-by-field rather than
        // a short date.
        return "ReservationCreateRequest" + " [" + "endTime=" + this.endTime + ", " + "requestByUser="
                + this.requestByUser + ", " + "requestForUser=" + this.requestForUser + ", "
                + "reservationDetails=" + this.reservationDetails + ", " + "startTime="
                + this.startTime + "]";
    }
}
