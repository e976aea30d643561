/*
 * Maps one row of the usm_sla_event table to an object that can be copied, sorted and flattened
 * into a column map. The three building constructors create either a one-time or a recurring event
 * and leave the id unset, so the persistence layer assigns it when the row is stored. The copy
 * constructor duplicates every field, including the id. compareTo orders events by start time and
 * then by duration, and toHashmap turns the fields into text values keyed by column name, with the
 * table name under the empty key.
 */
package com.ca.usm.slaprocessor.calendar.dao;

import java.io.Serializable;
import java.util.HashMap;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * An event of an SLA calendar (row of usm_sla_event). Times are epoch milliseconds. Type 0 is a
 * one-time event; type 1 recurs by its pattern until its expiration time (end_time); type 2 are
 * business hours, where the pattern is the weekday (1-7) and start/end are offsets from midnight.
 * Events sort by start time, then duration.
 */
@Entity
@Table(name = "usm_sla_event")
public class SLAEventEntity implements Serializable, Comparable<SLAEventEntity> {
	private static final long serialVersionUID = 1L;

	/**
	 * Every constructor except the copy constructor leaves the id null. The persistence provider
	 * fills it through the generator named system-uuid when the entity is persisted.
	 */
	@Id
	@GeneratedValue(generator = "system-uuid")
	@Column(name = "event_id", nullable = false)
	private String id;

	@Column(name = "domain")
	private String tenantId;

	@Column(name = "event_type", nullable = false)
	private int type;

	@Column(name = "start_time", nullable = false)
	private long startTime;

	@Column(name = "event_duration", nullable = false)
	private long duration;

	/**
	 * Boxed so it can be null: the one-time constructors never set it, and toHashmap then writes a
	 * null end_time.
	 */
	@Column(name = "end_time")
	private Long recurrentEventExpirationTime;

	@Column(name = "event_pattern")
	private String recurrentEventPattern;

	@Column(name = "event_time_zone")
	private String timeZone;

	@Column(name = "event_name", nullable = false)
	private String name;

	@Column(name = "event_desc")
	private String description;

	public SLAEventEntity() {
	}

	/**
	 * Copies every field including the id, so the copy carries the same row identity as e.
	 */
	public SLAEventEntity(SLAEventEntity e) {
		this.id = e.id;
		this.tenantId = e.tenantId;
		this.type = e.type;
		this.startTime = e.startTime;
		this.duration = e.duration;
		this.recurrentEventExpirationTime = e.recurrentEventExpirationTime;
		this.recurrentEventPattern = e.recurrentEventPattern;
		this.timeZone = e.timeZone;
		this.name = e.name;
		this.description = e.description;
	}

	/** A one-time event. */
	public SLAEventEntity(long startTime, long duration, String timeZone, String name, String description,
			String tenantId) {
		// Passes a null pattern, so a plain one-time event has no pattern, while the
		// seven-argument form can keep one.
		this(startTime, duration, timeZone, name, description, null, tenantId);
	}

	/** A one-time event that keeps the pattern of the recurring event it was taken from. */
	public SLAEventEntity(long startTime, long duration, String timeZone, String name, String description,
			String pattern, String tenantId) {
		// Always type 0 here; the recurring constructor chains to this one and then replaces the
		// type.
		this.type = 0;
		this.startTime = startTime;
		this.duration = duration;
		this.timeZone = timeZone;
		this.name = name;
		this.description = description;
		this.recurrentEventPattern = pattern;
		this.tenantId = tenantId;
	}

	/** A recurring event, repeating by pattern until endTime. */
	public SLAEventEntity(long startTime, long endTime, long duration, String timeZone, String name,
			String description, String pattern, String tenantId) {
		this(startTime, duration, timeZone, name, description, pattern, tenantId);
		// The chained constructor has just written type 0, so this line must follow it to mark the
		// event as recurring.
		this.type = 1;
		// endTime autoboxes into the Long field, so a recurring event built here always has a
		// non-null expiration.
		this.recurrentEventExpirationTime = endTime;
	}

	public String getId() {
		return id;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public Long getRecurrentEventExpirationTime() {
		return recurrentEventExpirationTime;
	}

	public void setRecurrentEventExpirationTime(Long recurrentEventExpirationTime) {
		this.recurrentEventExpirationTime = recurrentEventExpirationTime;
	}

	public String getRecurrentEventPattern() {
		return recurrentEventPattern;
	}

	public void setRecurrentEventPattern(String recurrentEventPattern) {
		this.recurrentEventPattern = recurrentEventPattern;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/** The columns by name, as text (null stays null); key "" holds the table name. */
	public HashMap<String, String> toHashmap() {
		HashMap<String, String> hMap = new HashMap<String, String>();
		// The empty key carries the table name alongside the column entries.
		hMap.put("", "usm_sla_event");
		hMap.put("event_id", id);
		hMap.put("event_type", Integer.toString(type));
		hMap.put("start_time", Long.toString(startTime));
		hMap.put("event_duration", Long.toString(duration));
		// Checked for null because the field is boxed; a one-time event maps end_time to null
		// rather than to text.
		hMap.put("end_time", recurrentEventExpirationTime == null ? null : recurrentEventExpirationTime.toString());
		hMap.put("event_name", name);
		hMap.put("event_desc", description);
		hMap.put("event_pattern", recurrentEventPattern);
		hMap.put("event_time_zone", timeZone);
		hMap.put("domain", tenantId);
		return hMap;
	}

	/**
	 * Compares with < and == rather than by subtraction, so large epoch values cannot overflow the
	 * result. For example, two events that both start at 1000, with durations 60000 and 30000,
	 * give 1 for the first against the second, so the shorter one sorts first. Two distinct events
	 * with equal start and duration compare as 0 even when their ids differ.
	 */
	public int compareTo(SLAEventEntity o) {
		if (startTime != o.startTime) {
			return startTime < o.startTime ? -1 : 1;
		}
		return duration < o.duration ? -1 : (duration == o.duration ? 0 : 1);
	}

	@Override
	public String toString() {
		return "SLAEventEntity[id=" + id + ", name=" + name + ", type=" + type + ", start=" + startTime + ", duration="
				+ duration + ", tz=" + timeZone + "]";
	}
}
