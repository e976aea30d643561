/*
 * Shared string constants for event component names, event levels and object event types.
 * EventManager treats every event type other than LEVEL_LOGICAL as non-logical, and it rewrites
 * the TYPE_OBJECT constants to ADDED, MODIFIED or DELETED when building event keys.
 */
package com.ca.usm.events;

public class Constants
{
    public static final String COMP_REGISTRY = "REGISTRY";
    public static final String COMP_BILLING = "BILLING";
    public static final String COMP_COMMON = "commondb";
    public static final String COMP_ERROR = "OTHER";
    public static final String COMP_LOGICAL = "LOGICAL";

    public static final String LEVEL_LOGICAL = "LOGICAL";
    public static final String LEVEL_DATABASE = "DATABASE";
	
	public static final String TYPE_OBJECT_CREATED = "OBJECT_CREATED";
	public static final String TYPE_OBJECT_CHANGED = "OBJECT_CHANGED";
	public static final String TYPE_OBJECT_DELETED = "OBJECT_DELETED";
	public static final String TYPE_OBJECT_MODIFIED = "OBJECT_MODIFIED";
	public static final String TYPE_ERROR_OCCURRED = "ERROR_OCCURRED";

}
