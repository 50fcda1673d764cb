package com.pelvitec.Z7.shared;

/**
 * A callback event type; the event id travels as "what"/"event-id" in callback Bundles.
 */
public interface Z7IDLCallbackType
{
    public int getEventId();
}
