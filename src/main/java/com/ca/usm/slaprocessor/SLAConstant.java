/*
 * Holds the numeric and string codes for SLA activity, status, decision markers, calendar types,
 * calendar event types and event recurrence.
 */
package com.ca.usm.slaprocessor;

public interface SLAConstant {
   
	
	/**
	 * Each int group starts again at 0, so an int code is meaningful only together with the group
	 * it was read for.
	 */
	public static final int SLA_INACTIVE = 0;
	public static final int SLA_ACTIVE = 1;
	
	public static final int SLA_STATUS_CREATED = 0;
	public static final int SLA_STATUS_WARNED = 1;
	public static final int SLA_STATUS_VIOLATED = 2;
	public static final int SLA_STATUS_COMPLETED = 3;
	public static final int SLA_STATUS_PAUSED = 4;
	public static final int SLA_STATUS_RESUMED = 5;
	public static final int SLA_STATUS_CANCELED = 6;
	
	public static final int SLA_DECISION_MARKER_FALSE = 0;
	public static final int SLA_DECISION_MARKER_TRUE = 1;
	
	public static final int SLA_CALENDAR_TYPE_EVENT_GROUP = 0;
	public static final int SLA_CALENDAR_TYPE_OUTAGE_CALENDAR = 1;
	public static final int SLA_CALENDAR_TYPE_BUSINESS_HOUR = 2;
	
	public static final int SLA_CALENDAR_EVENT_TYPE_ONETIME = 0;
	public static final int SLA_CALENDAR_EVENT_TYPE_RECURRENCE = 1;
	public static final int SLA_CALENDAR_EVENT_TYPE_BUSINESS_HOUR = 2;
	
	/**
	 * Minute is the only recurrence code spelled out in full; the others are single letters, so
	 * matches must use these exact strings.
	 */
	public static final String SLA_EVENT_RECURRENT_TYPE_MINUTE = "minute";
	public static final String SLA_EVENT_RECURRENT_TYPE_HOURLY = "h";
	public static final String SLA_EVENT_RECURRENT_TYPE_DAILY = "d";
	public static final String SLA_EVENT_RECURRENT_TYPE_WEEKLY = "w";
	public static final String SLA_EVENT_RECURRENT_TYPE_MONTHLY = "m";
	public static final String SLA_EVENT_RECURRENT_TYPE_YEARLY = "y";
	
	/**
	 * -1 lies outside the range of any non-negative count or time, so it can mark a recurrence
	 * without an end.
	 */
	public static final long SLA_EVENT_RECURRENCE_NEVER_END = -1;
	
	public static final int SLA_DEF_INACTIVE = 0;
	public static final int SLA_DEF_ACTIVE = 1;
}
