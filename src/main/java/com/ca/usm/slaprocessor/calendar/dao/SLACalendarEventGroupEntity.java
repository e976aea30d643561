/*
 * JPA entity for a row of usm_sla_calendar_group, linking a calendar to the parent calendar it is
 * grouped under. The embedded Id holds both column values and is the only writer of those columns,
 * because both many-to-one associations map the same columns read-only. The two-argument
 * constructor fills the key and the associations together. Id equality and hashing compare both
 * strings.
 */
package com.ca.usm.slaprocessor.calendar.dao;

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

@Entity

@Table(name = "usm_sla_calendar_group")
@SuppressWarnings("unused")
public class SLACalendarEventGroupEntity implements java.io.Serializable {
    // Composite key: a calendar and the parent calendar it is grouped under
    @Embeddable
    public static class Id implements java.io.Serializable {
        private static final long serialVersionUID = 6997679261072200079L;

        @Column(name = "calendar_id")
        private String calendarId;

        @Column(name = "parent_calendar_id")
        private String parentCalendarId;

        public Id() {
            super();
        }

        /**
         * Parameter order is parent first, then calendar, the reverse of the field declaration
         * order, so callers must not swap them.
         */
        public Id(String parentId, String calendarId) {
            this.calendarId = calendarId;
            this.parentCalendarId = parentId;
        }

        @Override
        public int hashCode() {
            // Combines both fields with the usual 31 multiplier, treating null as 0; for example,
            // two Ids with both fields null hash to 31*(31*1+0)+0 = 961 and compare equal.
            final int prime = 31;
            int result = 1;
            result = prime * result
                    + ((calendarId == null) ? 0 : calendarId.hashCode());
            result = prime * result + ((parentCalendarId == null) ? 0 :
                    parentCalendarId.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            // A null argument fails instanceof and returns false, and subclass instances of Id can
            // still compare equal.
            if (!(obj instanceof Id)) {
                return false;
            }
            Id that = (Id) obj;
            return (Objects.equals(parentCalendarId, that.parentCalendarId)
                    && Objects.equals(calendarId, that.calendarId));
        }


    }

    private static final long serialVersionUID = 1L;
    private static final String FLD_PARENT_CALENDAR_ID = "parent_calendar_id";
    private static final String FLD_CALENDAR_ID = "calendar_id";

    @EmbeddedId
    private Id id = new Id();

    /**
     * Insertable and updatable are false, so the stored parent_calendar_id comes from the embedded
     * Id, not from this association.
     */
    @ManyToOne(targetEntity = SLACalendarEntity.class, fetch = FetchType.LAZY,
            cascade = {CascadeType.MERGE, CascadeType.PERSIST})
    @JoinColumn(name = "parent_calendar_id", nullable = false, updatable = false, insertable = false)
    private SLACalendarEntity calendarEventGroup;

    @ManyToOne(targetEntity = SLACalendarEntity.class, fetch = FetchType.LAZY,
        cascade = {CascadeType.MERGE, CascadeType.PERSIST})
    @JoinColumn(name = "calendar_id", nullable = false, updatable = false, insertable = false)
    private SLACalendarEntity calendar;

    public Id getId() {
        return id;
    }

    public SLACalendarEventGroupEntity() {
        super();
    }

    /**
     * The first argument becomes the parent and the second the child, and both must be non-null
     * because getId is called on each.
     */
    public SLACalendarEventGroupEntity(SLACalendarEntity eg, SLACalendarEntity c) {

        this.setCalendarId(c.getId());
        this.setParentCalendarId(eg.getId());
        this.calendar = c;
        this.calendarEventGroup = eg;
    }

    /**
     * Writes only the key field; the calendar association is not changed to match.
     */
    public void setCalendarId(String calendarId) {

        id.calendarId = calendarId;
    }

    public String getCalendarId() {

        return id.calendarId;
    }

    public void setParentCalendarId(String parentId) {

        id.parentCalendarId = parentId;
    }

    public String getParentCalendarId() {
        return id.parentCalendarId;
    }
}
