/*
 * Maps one row of the usm_link_sla_calendar_event join table, which pairs a calendar with an
 * event. The row's key is the embedded Id holding both column values. The two many-to-one
 * associations read those same columns but never write them. So the stored values come from the
 * key fields, set through the constructor or the id setters, not from the associated entities.
 */
package com.ca.usm.slaprocessor.calendar.dao;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Entity linking an SLACalendarEntity to an SLAEventEntity.
 *
 */

@Entity
@Table(name = "usm_link_sla_calendar_event")

public class SLALinkCalendarEventEntity implements Serializable {


    private static final long serialVersionUID = 1L;
    private static final String CALENDARID = "calendar_id";
    private static final String EVENTID = "event_id";

    /**
     * Composite key of the link. Two keys are equal only when both ids match, with null equal to
     * null, and hashCode uses the same two fields.
     */
    @Embeddable
    public static class Id implements Serializable {


        private static final long serialVersionUID = 6997679261072200079L;
        @Column(name = CALENDARID)
        private String calendarId;
        @Column(name = EVENTID)
        private String eventId;

        /**
         * Empty constructor for the persistence provider, which fills the fields itself.
         */
        public Id(){

        }

        public Id(String calendarId, String eventId) {
            this.calendarId = calendarId;
            this.eventId = eventId;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Starting from 1, a null id adds 0, so an all-null key hashes to 31 * 31 = 961.
            result = prime * result + ((calendarId == null) ? 0 : calendarId.hashCode());
            result = prime * result + ((eventId == null) ? 0 : eventId.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if(this == obj) {
                return true;
            }
            if (!(obj instanceof Id)) {
                return false;
            }
            Id that = (Id) obj;

            return Objects.equals(this.eventId, that.eventId) &&
                Objects.equals(this.calendarId, that.calendarId);
        }
    }



    @EmbeddedId
    private Id id;

    /**
     * Insertable and updatable are false, so calendar_id is written only from the Id; persist and
     * merge cascade to the calendar.
     */
    @ManyToOne(targetEntity = SLACalendarEntity.class, fetch = FetchType.LAZY, cascade = { CascadeType.MERGE,
            CascadeType.PERSIST })
    @JoinColumn(name = CALENDARID, nullable = false, updatable = false, insertable = false)
    private SLACalendarEntity calendar;
    
    

    @ManyToOne(targetEntity = SLAEventEntity.class, fetch = FetchType.LAZY, cascade = { CascadeType.MERGE,
            CascadeType.PERSIST })
    @JoinColumn(name = EVENTID, nullable = false, updatable = false, insertable = false)
    private SLAEventEntity event;

    public Id getId() {
        return this.id;
    }
    
    /**
     * Creates the Id up front so the id setters and getters can reach into it.
     */
    public SLALinkCalendarEventEntity(){
        id = new Id();
    }

    /**
     * Both entities must be non-null and should already have ids, since their ids are copied into
     * the key once here.
     */
    public SLALinkCalendarEventEntity(SLACalendarEntity calendarEntity, SLAEventEntity eventEntity) {
        id = new Id();
        this.setCalendarId(calendarEntity.getId());
        this.setEventId(eventEntity.getId());
        this.calendar = calendarEntity;
        this.event = eventEntity;
    }

    public void setCalendar(SLACalendarEntity calendar) {
        this.calendar = calendar;
    }

    public SLACalendarEntity getCalendar() {
        return this.calendar;
    }

    public void setEvent(SLAEventEntity event) {
        this.event = event;
    }

    public SLAEventEntity getEvent() {
        return this.event;
    }

    /**
     * Changes the stored key; setCalendar alone does not.
     */
    public void setCalendarId(String calendarId) {
        this.id.calendarId = calendarId;
    }

    public String getCalendarId() {
        return this.id.calendarId;
    }

    public void setEventId(String eventId) {
        this.id.eventId = eventId;
    }

    public String getEventId() {
        return this.id.eventId;
    }

    /**
     * Uses both associated entities' toString, so with lazy fetching this may load them.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("[" + this.calendar + "] <- link -> [" + this.event + "]");
        return sb.toString();
    }

}
