/*
 * Maps an incoming event-type string to an Event object: getEventType validates the text, picks
 * the first EventType whose toString() text occurs in it, and hands creation to that constant's
 * own get() through the private static helper.
 */
package com.ca.usm.oblicore.common.factory;

import com.ca.usm.oblicore.common.Event;
import com.ca.usm.oblicore.common.EventType;
import com.ca.usm.oblicore.exception.InvalidNameException;

/**
 * Retrieves the respective type object for the given class type
 */

public class OblicoreEventFactory
{
    public OblicoreEventFactory()
    {
    }

    public Event getEventType(String eventType) throws InvalidNameException
    {
        Event eventObj = null;
        // Null, empty or whitespace-only input is rejected with NullPointerException before any
        // matching is tried.
        if (eventType == null || eventType.trim().length() < 1)
        {
            throw new NullPointerException("Null Event Type is passed from Oblicore");
        }

        // This is a substring match checked in order, so text containing both names resolves to
        // RESOURCEASSIGNEMENT.
        if (eventType.contains(EventType.RESOURCEASSIGNEMENT.toString()))
        {
            eventObj = OblicoreEventFactory.get(EventType.RESOURCEASSIGNEMENT);
            return eventObj;
        }
        else if (eventType.contains(EventType.UPDATECONTRACTSTATUS.toString()))
        {
            eventObj = OblicoreEventFactory.get(EventType.UPDATECONTRACTSTATUS);
            return eventObj;
        }
        else
        {
            throw new InvalidNameException("Event Type: " + eventType + "is invalid");
        }
    }

    @SuppressWarnings(
    { "rawtypes", "unused" })
    private static Event get(EventType evntType)
    {
        return evntType.get();
    }

}
